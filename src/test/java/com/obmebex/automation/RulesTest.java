package com.obmebex.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.junit.Test;

/** The rules the jobs rest on: filter parsing and matching, window order, object ids, the worker's values. */
public class RulesTest {

    @Test
    public void parserSplitsOnItsHiddenSeparator() {
        assertTrue(RuleParser.parseRules(null).isEmpty());
        assertTrue(RuleParser.parseRules("").isEmpty());
        // The line separator is a hidden string, "": every non-blank character is a line of its own.
        List<?> filters = RuleParser.parseRules("ab c");
        assertEquals(3, filters.size());
        assertEquals("c", ((Filter) filters.get(2)).name);
        assertEquals(-1, ((Filter) filters.get(2)).priority);
        // An opening bracket with no closing one still gives its rule.
        assertEquals(1, RuleParser.parseRules("[").size());
    }

    @Test
    public void filterMatchesNameAndValues() {
        Filter f = new Filter();
        assertTrue(f.matchesName("javax.swing.JTable"));
        f.name = "JTable";
        assertTrue(f.matchesName("javax.swing.JTable"));
        assertTrue(f.matchesName("JTable"));
        assertFalse(f.matchesName("javax.swing.JTree"));
        f.conditions.put("text", new Condition("", "cell"));
        Map<String, String> values = new HashMap<String, String>();
        values.put("text", "cell");
        assertTrue(f.matchesValues("JTable", values));
        assertFalse(f.matchesValues("JTree", values));
        values.put("text", "other");
        assertFalse(f.matchesValues("JTable", values));
    }

    @Test
    public void conditionOperators() {
        // Operator names are hidden strings: "" is equality, and no other operator matches anything.
        Condition equal = new Condition("", "abc");
        assertTrue(equal.matches("abc"));
        assertFalse(equal.matchesText("abcd"));
        assertTrue(new Condition("", "").matches(null));
        assertFalse(new Condition("~", "abc").matches("abc"));
    }

    @Test
    public void windowsOrderedByOwnerDepthModalityAndSize() {
        JFrame owner = new JFrame();
        owner.setSize(400, 400);
        JDialog owned = new JDialog(owner);
        owned.setSize(500, 500);
        JFrame small = new JFrame();
        small.setSize(100, 100);
        JDialog modal = new JDialog((JFrame) null, true);
        modal.setSize(600, 600);
        List<Record> records = new ArrayList<Record>();
        for (java.awt.Window w : new java.awt.Window[] {owner, small, modal, owned}) records.add(new Record(w));
        Collections.sort(records, new RecordComparator());
        List<java.awt.Window> order = new ArrayList<java.awt.Window>();
        for (Record r : records) order.add(r.win);
        // Both dialogs have an owner (Swing gives the ownerless one a shared frame), the modal one ranks first.
        assertEquals(Arrays.asList(modal, owned, small, owner), order);
    }

    @Test
    public void objectIdsAreStableUntilCleared() {
        ObjectIdCache cache = new ObjectIdCache();
        String a = new String("x");
        String b = new String("x");
        assertEquals(100, cache.idFor(a));
        assertEquals(101, cache.idFor(b));
        assertEquals(100, cache.idFor(a));
        assertSame(b, cache.getObject(101));
        assertNull(cache.getObject(7));
        cache.clear();
        assertNull(cache.getObject(100));
        assertEquals(100, cache.idFor(b));
    }

    @Test
    public void weakKeyMapCountsItsEntries() {
        WeakKeyMap map = new WeakKeyMap();
        assertTrue(map.isEmpty());
        String key = new String("k");
        map.put(key, "v");
        String other = new String("k");
        map.put(other, "w");
        assertEquals(2, map.size());
        assertFalse(map.isEmpty());
        Iterator entries = map.entrySet().iterator();
        assertTrue(entries.hasNext() && entries.hasNext());
        entries.next();
        assertTrue(entries.hasNext());
        assertEquals(Arrays.asList("v", "w"), Arrays.asList(map.get(key), map.get(other)));
    }

    @Test
    public void workerValuesRoundTrip() throws IOException {
        SocketRequestHandler worker = new SocketRequestHandler(null);
        Object target = new Object();
        Object[] values = {7, (short) 3, 1.5f, 2.25, 9L, true, new Rectangle(1, 2, 3, 4), new Point(5, 6),
                new Dimension(7, 8), null, target};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object v : values) worker.writeValue(out, v);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        List<Object> read = new ArrayList<Object>();
        for (int i = 0; i < values.length; i++) read.add(worker.readValue(in));
        values[1] = 3;
        assertEquals(Arrays.asList(values), read);
        assertSame(target, read.get(10));
        try {
            worker.readValue(new DataInputStream(new ByteArrayInputStream(new byte[] {0x20})));
            throw new AssertionError("unknown tag read");
        } catch (IOException expected) {
        }
        // The charset name is a hidden string, so no string can be written.
        try {
            worker.writeValue(out, "text");
            throw new AssertionError("string written");
        } catch (IllegalArgumentException expected) {
        }
        assertNotEquals(0, bytes.size());
    }
}
