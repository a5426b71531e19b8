/*
 * Static helpers for the awtmonitor classes: a check of session kinds, class loading through the
 * context class loader that ReflectionUtils finds, and conversion of arrays or collections to a
 * list.
 */
package com.obmebex.automation.awtmonitor;

import com.obmebex.automation.ReflectionUtils;
import com.obmebex.automation.StringDecoder;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Internals extends StringDecoder {
    /** No part holds a body for this; where the other parts reach this branch they go on as if false. */
    public static boolean hasBlockedProperty() {
        return false;
    }

    /** The session kinds SessionRegistry can start a monitor for: AWT/Swing, JavaFX and SWT. */
    static void validateKind(int kind) {
        // Only 0, 100 and 200 pass; any other kind, for example 50, throws
        // IllegalArgumentException with "50" as its message.
        if (kind != 0 && kind != 100 && kind != 200)
            throw new IllegalArgumentException(String.valueOf(kind));
    }

    static Class loadClass(String name) throws ClassNotFoundException {
        // Loads and initializes the class through ReflectionUtils.findContextClassLoader rather
        // than this class's own loader; WindowWatcher loads its SWT types this way.
        return Class.forName(name, true, ReflectionUtils.findContextClassLoader());
    }

    /** An array or a collection as a list; anything else as an empty list. */
    static List toList(Object value) {
        // Always a new ArrayList: a collection's elements are copied in, and null or a non-array
        // object gives an empty list.
        ArrayList list = new ArrayList();
        if (value instanceof Collection) {
            list.addAll((Collection) value);
        } else if (value != null && value.getClass().isArray()) {
            // Array.get boxes primitive elements, so an int[] {1, 2} becomes the Integers 1 and 2.
            for (int i = 0; i < Array.getLength(value); i++) list.add(Array.get(value, i));
        }
        return list;
    }
}
