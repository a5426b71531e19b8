package com.obmebex.automation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The base dispatcher's jobs, run as the worker runs them: construct, safeInvoke, read Result. */
public class UiDispatchTest {

    public static class Base {
        String label = "first";
    }

    public static class Holder extends Base {
        public Object part = "inner";

        public String getLabel() { return label; }

        public void setLabel(String value) { label = value; }

        public String join(String text, int times) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < times; i++) sb.append(text);
            return sb.toString();
        }
    }

    static UiDispatch run(int code, Object... args) {
        UiDispatch d = new UiDispatch(code, args);
        d.safeInvoke();
        return d;
    }

    @Test
    public void pingAndVersion() {
        for (int code : new int[] {1, 101, 201}) {
            assertArrayEquals(new Object[] {"Pong"}, run(code).Result);
        }
        assertArrayEquals(new Object[] {null}, run(16).Result);
    }

    @Test
    public void invokeByNameConvertsArguments() {
        Holder h = new Holder();
        assertEquals("ababab", run(8, h, "join", "ab", 3).Result[0]);
        run(8, h, "setLabel", "second");
        assertEquals("second", run(8, h, "getLabel").Result[0]);
        // A method that does not exist ends as { null }, not as an error.
        UiDispatch missing = run(8, h, "noSuchMethod");
        assertArrayEquals(new Object[] {null}, missing.Result);
        assertNull(missing.ResultException);
    }

    @Test
    public void invokeSpecialNames() {
        Holder h = new Holder();
        assertEquals(Holder.class.getName(), run(8, h, "#CLAZZ").Result[0]);
        assertEquals("part", run(8, h.part, "#CLAZZMEMBERNAME", h).Result[0]);
        assertEquals(Arrays.asList(h, Holder.class.getName(), Base.class.getName(), Object.class.getName()),
                Arrays.asList(run(8, h, "#LINEAGE").Result));
        String[] array = {"x", "y"};
        assertArrayEquals(array, run(8, array, "#ARRAYITEMS").Result);
        assertArrayEquals(array, run(8, Arrays.asList(array), "#ARRAYITEMS").Result);
        assertEquals("y", run(8, array, "#ARRAYITEM", 1).Result[0]);
        assertEquals("y", run(8, Arrays.asList(array), "#ARRAYITEM", 1).Result[0]);
    }

    @Test
    public void namesOfPropertiesAndMethods() {
        String names = (String) run(14, new Holder()).Result[0];
        assertTrue(names, names.contains("F:part:java.lang.Object;"));
        assertTrue(names, names.contains("G:getLabel:java.lang.String;"));
        assertTrue(names, names.contains("S:setLabel:java.lang.String;"));
        assertTrue(names, names.contains("M:join:java.lang.String,java.lang.String,int;"));
        // The superclass's fields follow.
        assertTrue(names, names.contains("F:label:java.lang.String;"));
        assertTrue(names, names.contains("G:getClass:java.lang.Class;"));
        // A null target lists Object alone.
        assertTrue(((String) run(14, (Object) null).Result[0]).startsWith("M:"));
    }

    @Test
    public void readFieldUpTheHierarchy() {
        assertEquals("first", run(15, new Holder(), "label").Result[0]);
        assertArrayEquals(new Object[] {null}, run(15, new Holder(), "absent").Result);
    }

    @Test
    public void unknownCodeEndsInError() {
        UiDispatch d = run(50, new Object());
        assertNull(d.Result);
        assertEquals("UiDispatch: unknown function 50", d.ResultException.getMessage());
    }
}
