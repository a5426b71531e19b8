package com.obmebex.automation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import target.SwingTarget;

/**
 * The Swing jobs, with the agent started in this JVM as a host starts it (agentmain), and each
 * request run through the dispatcher the worker creates for its key (ComponentInspector2 below 100).
 */
public class SwingJobsTest {
    static SwingTarget app;

    @BeforeClass
    public static void start() throws Exception {
        app = SwingTarget.open();
        AutomationAgent.agentmain(null, null);
    }

    static UiDispatch call(int code, Object... args) {
        UiDispatch d = new ComponentInspector2(code, args);
        d.safeInvoke();
        return d;
    }

    static Object[] result(int code, Object... args) {
        UiDispatch d = call(code, args);
        assertNull(String.valueOf(d.ResultException), d.ResultException);
        return d.Result;
    }

    static int handle(java.awt.Component c) {
        return (int) Pointer.nativeValue(AutomationAgent.getHandle(c).getPointer());
    }

    static List<Object> list(int code, Object... args) {
        return Arrays.asList(result(code, args));
    }

    static void settle() throws Exception {
        Thread.sleep(300);
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    public void agentRegistersWindowsAtStartAndLater() throws Exception {
        assertTrue(AutomationAgent.windowMap.containsKey(app.frame));
        JFrame later = new JFrame("later");
        later.setBounds(300, 300, 120, 80);
        later.setVisible(true);
        settle();
        assertTrue(AutomationAgent.windowMap.containsKey(later));
        assertTrue(Arrays.asList(AutomationAgent.GetWindows()).contains((long) handle(later)));
        later.dispose();
    }

    @Test
    public void listWindowsAndFindByHandle() {
        Object[] windows = result(0);
        assertTrue(Arrays.asList(windows).contains((long) handle(app.frame)));
        assertEquals(Arrays.asList(app.frame, "javax.swing.JFrame", "java.awt.Frame", "java.awt.Window"),
                list(2, handle(app.frame)));
        // An unknown handle falls back to the first registered window.
        assertNotNull(result(2, 12345)[0]);
    }

    @Test
    public void appletWindowByHandle() throws Exception {
        Frame host = new Frame("applet host");
        host.add(new Applet());
        host.setBounds(520, 40, 160, 120);
        host.setVisible(true);
        settle();
        assertEquals(Arrays.asList(host, "java.awt.Frame", "java.awt.Window", "java.awt.Container"),
                list(3, handle(host)));
        assertArrayEquals(new Object[] {null}, result(3, 12345));
        host.dispose();
    }

    @Test
    public void childrenWithTheirClassNames() {
        Object[] expected = AutomationAgent.GetChildren(app.frame);
        assertEquals(3, expected.length);
        List<Object> children = list(4, app.frame);
        int at = children.indexOf(app.tabs);
        assertEquals(Arrays.asList("javax.swing.JTabbedPane", "javax.swing.JComponent", "java.awt.Container",
                "java.awt.Component", "java.lang.Object"), children.subList(at + 1, at + 6));
        assertTrue(children.contains(app.editor));
    }

    @Test
    public void handlerPropertiesOfEachKind() {
        assertEquals(Arrays.asList(3), list(5, app.table, "rowcount"));
        assertEquals(Arrays.asList(2), list(5, app.table, "columncount"));
        assertEquals(Arrays.asList("A", "B"), list(5, app.table.getTableHeader(), "items"));
        assertEquals(Arrays.asList(5), list(5, app.tree, "count"));
        assertEquals(Arrays.asList("root", "fruit", "apple", "pear", "stone"), list(5, app.tree, "items"));
        assertEquals(Arrays.asList("one", "two", "three"), list(5, app.list, "items"));
        assertEquals(Arrays.asList(-1), list(5, app.list, "selectionindex"));
        assertEquals(Arrays.asList("red", "green", "blue"), list(5, app.awtList, "items"));
        assertEquals(Arrays.asList("Table", "Tree", "Lists"), list(5, app.tabs, "items"));
        assertEquals(Arrays.asList("Table"), list(5, app.tabs, "selection"));
        assertEquals(Arrays.asList("small", "medium", "large"), list(5, app.combo, "items"));
        Point at = app.combo.getLocationOnScreen();
        assertEquals(Arrays.asList(at.x, at.y, app.combo.getWidth(), app.combo.getHeight()),
                list(5, app.combo, "bounds"));
        // No handler answers for a label: the reflective getter does.
        assertEquals(Arrays.asList("A label"), list(5, app.label, "getText"));
    }

    @Test
    public void setPropertyThroughHandlerAndSetter() throws Exception {
        result(6, app.combo, "selectionindex", 2);
        assertEquals("large", app.combo.getSelectedItem());
        result(6, app.combo, "text", "medium");
        assertEquals("medium", app.combo.getSelectedItem());
        assertEquals(0, result(6, app.label, "setText", "changed").length);
        assertEquals("changed", app.label.getText());
    }

    @Test
    public void treeChildIndices() {
        assertEquals(Arrays.asList(0, 1), list(10, app.tree));
        assertEquals(Arrays.asList(0, 1), list(10, app.tree, 0));
        assertEquals(0, result(10, app.tree, 1).length);
    }

    @Test
    public void hitTestThenCellText() throws Exception {
        SwingUtilities.invokeAndWait(() -> app.tabs.setSelectedIndex(0));
        Rectangle cell = app.table.getCellRect(1, 1, false);
        Point p = app.table.getLocationOnScreen();
        Object[] hit = result(99, p.x + cell.x + 2, p.y + cell.y + 2);
        assertSame(app.table, hit[0]);
        assertEquals(new Rectangle(p.x + cell.x, p.y + cell.y, cell.width, cell.height), hit[1]);
        // The hit test recorded the cell, which the table handler's text now reads.
        assertEquals(Arrays.asList("b2"), list(5, app.table, "text"));
        assertArrayEquals(new Object[] {null}, result(99, -5000, -5000));
    }

    @Test
    public void filterMatchRecordsItsItemForThatComponentOnly() throws Exception {
        // The index condition's name is a hidden string, "".
        Filter second = new Filter();
        second.conditions.put("", new Condition("", "1"));
        java.awt.List other = new java.awt.List();
        other.add("x");
        other.add("y");
        assertTrue(new ListAccessor().accepts(app.awtList, second));
        assertEquals(Arrays.asList("green"), list(5, app.awtList, "text"));
        assertNull(new ListAccessor().getProperty(other, "text"));

        Filter byText = new Filter();
        byText.conditions.put("text", new Condition("", "b2"));
        assertTrue(new JTableHandler().accepts(app.table, byText));
        assertEquals(Arrays.asList("b2"), list(5, app.table, "text"));
        byText.conditions.put("text", new Condition("", "none"));
        assertFalse(new JTableHandler().accepts(app.table, byText));
    }

    @Test
    public void filterMatchWithoutItemGivesTheComponentsScreenBounds() throws Exception {
        SwingUtilities.invokeAndWait(() -> app.tabs.setSelectedIndex(2));
        settle();
        Rectangle onScreen = new Rectangle(app.list.getLocationOnScreen(), app.list.getSize());
        ListItemAccessor items = new ListItemAccessor();
        assertTrue(items.accepts(app.list, new Filter()));
        assertEquals(Arrays.asList(app.list, onScreen), Arrays.asList(items.getProperty(app.list, new Filter())));
        JListRecorder recorder = new JListRecorder();
        assertTrue(recorder.accepts(app.list, new Filter()));
        assertEquals(onScreen, recorder.getProperty(app.list, new Filter())[1]);
        // A filter check on a component the handler does not take is a plain no.
        assertFalse(new TableHeaderAdapter().accepts(app.table, new Filter()));
        assertFalse(new TextLocator().accepts(null, new Filter()));
    }

    @Test
    public void scrollTableCellWithoutAScrollPane() {
        // The scroll command's name is a hidden string, "".
        JTable table = new JTable(3, 2);
        new JPanel().add(table);
        result(9, table, "", 2, 1);
    }

    @Test
    public void pathOfComponent() {
        // A component under no registered window gets the id the dispatcher builds.
        assertEquals(Arrays.asList("JLabel0"), list(98, new JLabel("free")));
        assertEquals(Arrays.asList(""), list(98, "not a component"));
        // Under a registered window the application name is read with a hidden property key.
        assertTrue(call(98, app.label).ResultException.getMessage().contains("key can't be empty"));
    }

    @Test
    public void workerAnswersOnTheAgentsPort() throws Exception {
        try (Socket s = new Socket("127.0.0.1", 10000 + AutomationAgent.getProcessId() % 40000)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            SocketRequestHandler reader = new SocketRequestHandler(null);
            out.writeInt(SocketRequestHandler.MAGIC_HEADER);
            out.writeByte(0);
            out.writeShort(0);
            out.writeInt(SocketRequestHandler.MAGIC_HEADER);
            out.writeByte(10);
            out.writeShort(2);
            reader.writeValue(out, app.tree);
            reader.writeValue(out, 0);
            for (Object[] expected : new Object[][] {AutomationAgent.GetWindows(), {0, 1}}) {
                assertEquals(SocketRequestHandler.MAGIC_HEADER, in.readInt());
                assertEquals(1, in.readByte());
                Object[] got = new Object[in.readShort()];
                for (int i = 0; i < got.length; i++) got[i] = reader.readValue(in);
                assertArrayEquals(expected, got);
            }
        }
    }

    @Test
    public void serverStopsWhenNoPortCanBeBound() throws Exception {
        List<ServerSocket> taken = new ArrayList<>();
        for (int fails = 0; fails < 5; fails++) {
            try {
                taken.add(new ServerSocket(10000 + (AutomationAgent.getProcessId() + 3333 * fails) % 40000, 3,
                        InetAddress.getByName("127.0.0.1")));
            } catch (IOException alreadyTheAgents) {
            }
        }
        try {
            SocketServer server = new SocketServer(null);
            server.start();
            server.join(5000);
            assertFalse(server.isAlive());
        } finally {
            for (ServerSocket s : taken) s.close();
        }
    }

    @Test
    public void unknownCodeIsAnError() {
        UiDispatch d = call(50);
        assertNull(d.Result);
        assertEquals("50", d.ResultException.getMessage());
    }
}
