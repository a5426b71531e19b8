/*
 * Resolves a list-like Swing component, found by its exact runtime class name, to one of its items
 * and reports that item's rectangle in scaled screen coordinates. Nearly everything is reached by
 * reflection, and each step has fallbacks: methods or fields are looked up by fixed names, and
 * failures are logged and turn into null, 0 or -1 results. The chosen item index is kept per
 * component in the static weak map lastIndex. canHandle and findAt write that index, and describe,
 * findChildren and handleCall read it. A component must therefore pass canHandle or findAt before
 * handleCall can return an item rectangle.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

public class ComponentScroller implements ResultHandler {
    private static final String emptyString = "";

    /**
     * Index chosen by the last successful match or hit test, per component.
     */
    private static final Map lastIndex = new WeakHashMap();

    @Override
    public String getName2() {
        return StringDecryptor.decodeString("");
    }

    @Override
    public boolean isSupported(final Object resultObj) {
        // Null is rejected before getClass is called. The class name must match exactly, so a
        // subclass with a different name is not supported.
        return resultObj != null && "".equals(resultObj.getClass().getName());
    }

    @Override
    public boolean canHandle(Object resultObj, final ConfigBlock block) {
        if (!isSupported(resultObj)) {
            return false;
        }
        // Name doesn't match this handler
        if (block.name != null 
                && !block.name.equals(ConfigParser.splitBlocks(""))
                && !block.name.equals(getName2())) {
            return false;
        }
        // Clear any stored index
        setLastIndex(resultObj, null);
        // The stored index has already been cleared at this point, so every false return below
        // leaves the component with no index rather than one left over from an earlier match. m1
        // and m2 are the two optional index entries of the block, read by fixed keys.
        StringMatcher m1 = (StringMatcher) block.entries.get(StringDecryptor.decodeString(""));

        StringMatcher m2 = (StringMatcher) block.entries.get("");
        // No index given: accept.
        if (m1 == null && m2 == null) {
            return true;
        }
        // The item count is needed to validate the index.
        int count = getItemCount(resultObj);
        ConsoleLogger.logDebug(String.format(
                ConfigParser.splitBlocks(""), Integer.toHexString(resultObj.hashCode()), count));
        // queryOk records whether one of the two values parsed. Since a parse failure in m1
        // returns at once, the m2 parse below only runs when m1 is absent.
        boolean queryOk = false;
        int idx = -1;

        // A zero-based index; it takes precedence over m2.
        if (m1 != null) {
            try {
                // Example: with count 5, a value of -1 becomes 4 and -6 becomes -1, which the
                // range check below rejects. Only m1 gets this count-from-the-end treatment.
                idx = Integer.parseInt(m1.value);
                // Negative values count from the end
                if (idx < 0) {
                    idx = count + idx;
                }
                queryOk = true;
            } catch (NumberFormatException e) {
                ConsoleLogger.logDebug(StringDecryptor.decodeString("") + m1.value);
                return false;
            }
        }

        // A one-based index
        if (!queryOk && m2 != null) {
            try {
                // Example: "3" gives index 2, while "0" gives -1 and fails the range check.
                idx = Integer.parseInt(m2.value) - 1;
                queryOk = true;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        if (queryOk) {
            // When count is 0, as getItemCount returns when nothing can be read, every index is
            // rejected here.
            if (idx < 0 || idx >= count) {
                ConsoleLogger.logDebug(new StringBuilder().append(ConfigParser.splitBlocks("")).append(idx)
                        .append(StringDecryptor.decodeString(""))
                        .append(count - 1).append(ConfigParser.splitBlocks("")).toString());
                return false;
            }
            // Verify the one-based index against m2, if present
            if (m2 != null) {
                // The one-based form of the index must satisfy m2's matcher. For example, m1 "2"
                // and m2 present means m2 must accept "3". With m1 absent, m2 checks the string
                // rebuilt from its own parsed value.
                String accepts = String.valueOf(idx + 1);
                if (!m2.matches2(accepts)) {
                    ConsoleLogger.logDebug(StringDecryptor.decodeString("")
                            + m2.value + ConfigParser.splitBlocks("") + accepts);
                    return false;
                }
            }
            // Remember the index so describe(), etc. are aware of it
            setLastIndex(resultObj, idx);
            return true;
        }
        return false;
    }

    /**
     * Converts the component's origin to screen coordinates and keeps its width and height, then
     * applies DisplayScale. Conversion errors are swallowed, so the point then stays at (0,0),
     * which is relative to the component.
     */
    private static Rectangle screenBoundsOf(Component component) {
        final Rectangle bounds = ((Component) component).getBounds();
        // Both expressions evaluate to 0, so this is the component's own origin.
        final Point point = new Point(0x2 & 0x5, 0x3 >> 0x2);
        try {
            SwingUtilities.convertPointToScreen(point, (Component) component);
        } catch (Throwable e) {
        }
        return DisplayScale.scaleRectangle(new Rectangle(point.x, point.y,
                bounds.width, bounds.height));
    }

    /**
     * -0x4 >> 0x2 evaluates to -1. A null index and -1 are both stored as a null mapping, so
     * readers only need to check for null or -1. Keys are held weakly, so entries vanish once the
     * component is no longer reachable.
     */
    private void setLastIndex(final Object resultObj, Integer idx) {
        if (idx == null || idx.intValue() == -0x4 >> 0x2) {
            lastIndex.put(resultObj, null);
        } else {
            lastIndex.put(resultObj, idx);
        }
    }

    private Integer getStoredIndex(final Object resultObj) {
        return (Integer) lastIndex.get(resultObj);
    }

    @Override
    public String describe(Object resultObj) {
        final StringBuilder sb = new StringBuilder();
        // The fixed prefix and the handler name always appear. The index part is added only when
        // an index is stored.
        sb.append(ConfigParser.splitBlocks("")).append(getName2());
        Integer idx = getStoredIndex(resultObj);
        // The stored index is written in both forms, since 0x4 ^ 0x5 is 1. For example, stored 2
        // yields "2" and then "3" between fixed text pieces.
        if (idx != null && idx.intValue() != -0x4 >> 0x2) {
            sb.append(StringDecryptor.decodeString("")).append(idx)
                    .append(ConfigParser.splitBlocks("")).append(idx
                            .intValue() + (0x4 ^ 0x5))
                    .append(StringDecryptor.decodeString(""));
        }
        return sb.toString();
    }

    @Override
    public Object[] findAt(Component list, int screenx, int screeny) {
        Object[] ret = null;
        try {
            ConsoleLogger.logDebug(String.format(ConfigParser.splitBlocks(""), Integer
                    .toHexString(list.hashCode())));
            // Convert input point from screen coordinates to the list's
            // coordinates
            Point point = new Point(screenx, screeny);
            SwingUtilities.convertPointFromScreen(point, (Component) list);

            // Try to obtain the element under this point, with a fallback
            // lookup method.
            Method method = null;
            // getMethod finds only public methods, including inherited ones. Failing to find the
            // first name is expected and leads to the second lookup.
            try {
                Class<?> cls = ((Component) list).getClass();
                method = cls.getMethod(StringDecryptor.decodeString(""),
                        new Class[] { int.class, int.class });
            } catch (NoSuchMethodException e1) {
            }

            if (method == null) {
                try {
                    Class<?> cls = ((Component) list).getClass();
                    method = cls.getMethod(ConfigParser.splitBlocks(""),
                            new Class[] { int.class, int.class });
                } catch (NoSuchMethodException e1) {
                    ConsoleLogger.logDebug(StringDecryptor.decodeString(""));
                    return null;
                }
            }

            Object cellObj = method.invoke(list, point.x, point.y);
            // Both indices start at -1. Only idx1 decides whether an item rectangle is attempted.
            // idx2 is passed on even if its field could not be read.
            int idx1 = -0x4 >> 0x2;
            int idx2 = -0x4 >> 0x2;
            if (cellObj != null) {
                Class<?> cls = cellObj.getClass();
                try {
                    Field field = cls.getField(ConfigParser.splitBlocks(""));
                    idx1 = field.getInt(cellObj);
                } catch (Throwable e) {
                    ConsoleLogger.logDebug(StringDecryptor.decodeString("") + e);
                }
                try {
                    Field field = cls.getField(ConfigParser.splitBlocks(""));
                    idx2 = field.getInt(cellObj);
                } catch (Throwable e1) {
                    ConsoleLogger.logDebug(StringDecryptor.decodeString("") + e1);
                }
            }

            Rectangle rect = null;
            if (idx1 != -0x4 >> 0x2) {
                try {
                    Rectangle itemRect = (Rectangle) getItemRect((Object) list, idx1, idx2);

                    // Convert to screen coordinates
                    if (itemRect != null) {
                        Point ppp = new Point(itemRect.x, itemRect.y);
                        SwingUtilities.convertPointToScreen(ppp,
                                (Component) list);
                        rect = DisplayScale.scaleRectangle(new Rectangle(
                                ppp.x, ppp.y, itemRect.width, itemRect.height));
                        // The hit index is remembered only once a rectangle was found. Otherwise
                        // the fallback below clears it.
                        setLastIndex(list, idx1);
                    }
                } catch (Throwable e) {
                    ConsoleLogger.logDebug(new StringBuilder().append(ConfigParser.splitBlocks(""))
                            .append(e).toString());
                }
            }

            // Fall back to the component's bounds and clear the index
            if (rect == null) {
                // On any failure to get an item rectangle, the whole component's screen bounds are
                // reported instead.
                rect = screenBoundsOf(list);
                setLastIndex((Object) list, (Integer) null);
            }
            ret = new Object[] { list, rect };
        } catch (Exception e) {
            ConsoleLogger.logDebug(new StringBuilder().append(StringDecryptor.decodeString(""))
                    .append(e).toString());
        }
        return ret;
    }

    /**
     * Estimates how many items are populated. A no-arg call on the viewport gives a container
     * whose entry count is h. Each entry is read by index, and its inclusive range max - min + 1
     * is added to the total. Example: ranges 0..4 and 10..12 give 5 + 3 = 8, which is capped at 6
     * if the item count is 6. The method returns -1 if the container is null or a reflective step
     * throws.
     */
    private int measureContent(Object viewport, Object list) {
        int ret = -1;
        try {
            Method m = viewport.getClass().getMethod(ConfigParser.splitBlocks(""),
                    new Class[] {});
            Object ret1 = m.invoke(viewport, new Object[] {});
            int cnt = getItemCount(list);

            if (ret1 != null) {
                Integer h = (Integer) ret1.getClass().getMethod(StringDecryptor.decodeString(""),
                        new Class[] {}).invoke(ret1, new Object[] {});

                Method m3 = ret1.getClass().getMethod(ConfigParser.splitBlocks(""),
                        new Class[] { int.class });

                // Sum the extents of all items; a flagged item means the
                // full item count is used instead.
                int estimatedSize = 0x5 >> 0x3;
                // Null entries are skipped and add nothing to the total.
                for (int idx = 0x3 ^ 0x3; idx < h.intValue(); idx++) {
                    Object value = m3.invoke(ret1, idx);
                    if (value == null) {
                        continue;
                    }
                    Method m4 = value.getClass().getMethod(StringDecryptor.decodeString(""),
                            new Class[] {});
                    int top = ((Integer) m4.invoke(value, new Object[] {}))
                            .intValue();

                    // 0x1a & 0x6d is 8 and -(-4) is 4, so either bit 8 or bit 4 in the entry's int
                    // stops the sum and makes the item count the answer.
                    if ((top & (0x1a & 0x6d)) != 0 || (top & -(-4)) != 0) {
                        estimatedSize = cnt;
                        break;
                    }

                    Method m5 = value.getClass().getMethod(ConfigParser.splitBlocks(""),
                            new Class[] {});
                    Method m6 = value.getClass().getMethod(StringDecryptor.decodeString(""),
                            new Class[] {});

                    Integer min = (Integer) m5.invoke(value, new Object[] {});
                    Integer max = (Integer) m6.invoke(value, new Object[] {});

                    if (min != null && max != null) {
                        estimatedSize += max.intValue() - min.intValue() + 1;
                    }
                }

                // The sum never exceeds the item count, even when ranges overlap or extend past
                // it.
                if (estimatedSize > cnt) {
                    estimatedSize = cnt;
                }
                ConsoleLogger.logDebug(
                        new StringBuilder().append(ConfigParser.splitBlocks("")).append(h)
                                .append(StringDecryptor.decodeString(""))
                                .append(estimatedSize).toString());
                return estimatedSize;
            }
        } catch (Exception e) {
            ConsoleLogger.logDebug(
                    new StringBuilder().append(ConfigParser.splitBlocks("")).append(e).toString());
        }
        return ret;
    }

    /**
     * A query dispatcher. matchstring is compared case-insensitively against fixed names in turn,
     * and the first branch that returns wins. A branch that finds nothing, such as no stored index
     * or no rectangle, falls through to the later comparisons. The method ends with null, which is
     * also the result after any exception.
     */
    @Override
    public Object[] findChildren(final Object resultObj,
            final String matchstring) {
        try {
            if (StringDecryptor.decodeString("").equalsIgnoreCase(matchstring)) {
                return new Object[] { resultObj.getClass().getName() };
            }

            if ("".equalsIgnoreCase(matchstring) || "".equalsIgnoreCase(matchstring)) {
                return new Object[] { getItemCount(resultObj) };
            }

            // This returns the one-based stored index as a string, for example stored 4 gives "5".
            // With no index stored it falls through.
            if ("".equalsIgnoreCase(matchstring)) {
                Integer idx = getStoredIndex(resultObj);
                if (idx != null && idx.intValue() != -0x4 >> 0x2) {
                    return new Object[] { String.valueOf(idx.intValue() + (0x4 ^ 0x5)) };
                }
            }

            // The result is four Integers ordered x, y, width and height in scaled screen
            // coordinates. These are the component's bounds when no index is stored, and otherwise
            // the bounds of the stored item with second index 0. If getItemRect gives null, the
            // call falls through.
            if ("".equalsIgnoreCase(matchstring)
                    || ConfigParser.splitBlocks("").equalsIgnoreCase(matchstring)) {
                Integer idx = getStoredIndex(resultObj);
                if (idx == null || idx.intValue() == -0x4 >> 0x2) {
                    Rectangle bounds = (Rectangle) screenBoundsOf((Component) resultObj);
                    return new Object[] { bounds.x, bounds.y, bounds.width, bounds.height };
                }
                Rectangle rect = (Rectangle) getItemRect((Object) resultObj, idx, 0x3 ^ 0x3);

                // Convert to screen coordinates
                if (rect != null) {
                    Point ppp = new Point(rect.x, rect.y);
                    SwingUtilities.convertPointToScreen(ppp, (Component) resultObj);
                    final Rectangle bounds = DisplayScale.scaleRectangle(new Rectangle(ppp.x, ppp.y, rect.width, rect.height));
                    return new Object[] { bounds.x, bounds.y, bounds.width, bounds.height };
                }
            }

            if (StringDecryptor.decodeString("").equalsIgnoreCase(matchstring)) {
                return new Object[] { describe(resultObj) };
            }

            // The viewport is filled first so that measureContent sees populated content. The
            // result may be -1 if measuring fails, and with no viewport the query returns null.
            if (ConfigParser.splitBlocks("").equalsIgnoreCase(matchstring)) {
                Object viewport = findViewport(resultObj);
                if (viewport != null) {
                    ensureVisible(viewport, resultObj);
                    int size = measureContent(viewport, resultObj);
                    return new Object[] { size };
                }
            }
        } catch (Exception e) {
            ConsoleLogger.logDebug(new StringBuilder().append(StringDecryptor.decodeString(""))
                    .append(e).toString());
        }
        return null;
    }

    /**
     * This has the same side effects as the matching findChildren query, but the measured size is
     * discarded. Other property names and the value argument have no effect.
     */
    @Override
    public void setProperty(Object resultObj, final String property,
            final Object value) {
        if (ConfigParser.splitBlocks("").equalsIgnoreCase(property)) {
            Object viewport = findViewport(resultObj);
            if (viewport != null) {
                ensureVisible(viewport, resultObj);
                measureContent(viewport, resultObj);
            }
        }
    }

    /**
     * This relies on an index stored earlier by canHandle or findAt. The item is scrolled into
     * view before its rectangle is read, so the rectangle reflects the layout after scrolling. The
     * method returns null when the object is unsupported, no index is stored, or no rectangle is
     * found.
     */
    @Override
    public Object[] handleCall(Object resultObj,
            final ConfigBlock block) {

        if (!isSupported(resultObj)) {
            return null;
        }

        Integer idx = getStoredIndex(resultObj);
        if (idx != null && idx.intValue() >= 0) {
            // Make sure the item is visible
            scrollToIndex(resultObj, idx.intValue());
            // 0x2 & 0x5 evaluates to 0, which is passed as the second index.
            Rectangle bounds = (Rectangle) getItemRect((Object) resultObj, idx.intValue(), 0x2 & 0x5);
            if (bounds != null) {
                // Convert to screen coordinates
                Point point = new Point(bounds.x, bounds.y);
                SwingUtilities.convertPointToScreen(point, (Component) resultObj);
                // The rectangle keeps its width and height, and only its location is replaced by
                // the screen-converted point before scaling.
                bounds.setLocation(point);

                bounds = DisplayScale.scaleRectangle(bounds);
                return new Object[] { resultObj, bounds };
            }
        }
        return null;
    }

    /**
     * Returns the number of items, from the viewport if possible, otherwise
     * from the component's model field.
     */
    private int getItemCount(Object resultObj) {
        // A viewport count is used only if it is non-negative. A negative value, a failed call or
        // a failed cast all fall through to the model field.
        Object viewport = findViewport(resultObj);
        if (viewport != null) {
            try {
                Method m = viewport.getClass().getMethod(ConfigParser.splitBlocks(""),
                        new Class[] {});
                Object ret = m.invoke(viewport, new Object[] {});
                int cnt = ((Integer) ret).intValue();
                if (cnt >= 0) {
                    return cnt;
                }
            } catch (Exception e) {
                // Unable to obtain the value
            }
        }

        try {
            // findField searches superclasses too, so the model field may be declared in any
            // ancestor class.
            Field field = findField(resultObj.getClass(),
                    StringDecryptor.decodeString(""));
            if (field == null) {
                return 0;
            }

            // 0x3 >> 0x1 is 1, so this calls setAccessible(true), which lets a private field be
            // read.
            field.setAccessible(0x3 >> 0x1 != 0);
            Object modelObj = field.get(resultObj);
            if (modelObj == null) {
                return 0;
            }
            try {
                // Two count methods are tried on the model in order. A missing first method, or a
                // null result from it, moves on to the second method. A missing second method or a
                // null from it yields 0.
                Method method = modelObj.getClass().getMethod(ConfigParser.splitBlocks(""),
                        new Class[] {});
                Integer value = (Integer) method.invoke(modelObj, new Object[] {});
                if (value != null) {
                    ConsoleLogger.logDebug(String.format(
                            StringDecryptor.decodeString(""), value));
                    return value;
                }
            } catch (NoSuchMethodException e) {
            }

            try {
                Method method = modelObj.getClass().getMethod(
                        ConfigParser.splitBlocks(""), new Class[] {});
                Integer value = (Integer) method.invoke(modelObj, new Object[] {});
                if (value == null) {
                    return 0;
                }
                ConsoleLogger.logDebug(String.format(
                        StringDecryptor.decodeString(""), value));
                return value;
            } catch (NoSuchMethodException e) {
                return 0;
            }
        } catch (Exception e) {
            // Any other reflective or cast failure is logged and reported as a count of 0.
            ConsoleLogger.logDebug(new StringBuilder().append(ConfigParser.splitBlocks("")).append(e)
                    .toString());
            return 0;
        }
    }

    /**
     * Walks from the given class up through its superclasses and returns the first declared field
     * with the name, whatever its access. The result is null once the walk passes Object, or when
     * cls is null to begin with.
     */
    private Field findField(Class<?> cls, String name) {
        while (cls != null) {
            try {
                return cls.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Tries four sources in order and returns the first non-null one. These are a public no-arg
     * method, two declared fields, and finally an ancestor container whose class name contains a
     * fixed text. Every failure is swallowed, so the result is simply null.
     */
    private static Object findViewport(final Object resultObj) {
        try {
            Method m = resultObj.getClass().getMethod(ConfigParser.splitBlocks(""),
                    new Class[] {});
            Object viewport = m.invoke(resultObj, new Object[] {});
            if (viewport != null) {
                return viewport;
            }
        } catch (Throwable e) {
        }

        try {
            // Unlike findField, getDeclaredField looks only at the runtime class itself, so a
            // field inherited from a superclass is not found here.
            Field field = resultObj.getClass().getDeclaredField(StringDecryptor.decodeString(""));
            field.setAccessible(0x3 >> 0x1 != 0);
            Object ret = field.get(resultObj);
            if (ret != null) {
                return ret;
            }
        } catch (Exception e) {
        }

        try {
            Field field = resultObj.getClass().getDeclaredField(ConfigParser.splitBlocks(""));
            field.setAccessible(-(-0x1) != 0);
            Object ret = field.get(resultObj);
            if (ret != null) {
                return ret;
            }
        } catch (Exception e) {
        }

        // Walk up the parent chain for a matching container.
        if (resultObj instanceof Component) {
            Container parent = ((Component) resultObj).getParent();
            while (parent != null) {
                if (parent.getClass().getName().contains(StringDecryptor.decodeString(""))) {
                    return parent;
                }
                parent = parent.getParent();
            }
        }

        return null;
    }

    /**
     * Gets an item rectangle in the component's own coordinates. The first attempt is a public
     * (int,int,boolean) method called with true, and the second a public (int,int) method. Any
     * exception in either attempt, including a failed cast, moves on to computing the rectangle
     * from fields.
     */
    private Rectangle getItemRect(final Object resultObj, int idx1, int idx2) {
        Class<?> cls = resultObj.getClass();

        try {
            Method m = cls.getMethod(ConfigParser.splitBlocks(""), new Class[] {
                    int.class, int.class, boolean.class });
            Object ret = m.invoke(resultObj, new Object[] { idx1, idx2,
                    (0x3 & 0x5) != 0 });
            return (Rectangle) ret;
        } catch (Exception e) {
        }

        try {
            Method m = cls.getMethod(StringDecryptor.decodeString(""), new Class[] { int.class,
                    int.class });
            Object ret = m.invoke(resultObj, new Object[] { idx1, idx2 });
            return (Rectangle) ret;
        } catch (Exception e) {
        }

        // Otherwise compute the rectangle from the component's fields.
        try {
            // All four fields must be found somewhere in the class hierarchy, or no rectangle is
            // produced.
            Field yField = findField(cls, ConfigParser.splitBlocks(""));
            Field widthsField = findField(cls, StringDecryptor.decodeString(""));
            Field colField = findField(cls, ConfigParser.splitBlocks(""));
            Field heightField = findField(cls, StringDecryptor.decodeString(""));

            if (yField == null || widthsField == null || colField == null
                    || heightField == null) {
                return null;
            }

            yField.setAccessible((0x2 ^ 0x3) != 0);
            widthsField.setAccessible(0x3 >> 0x1 != 0);
            colField.setAccessible(0x3 >> 0x1 != 0);
            heightField.setAccessible((0x3 & 0x5) != 0);

            // The int from widthsField is the starting index for measuring y. colField's value is
            // only required to be non-null and is not used after this check.
            int yFieldValue = widthsField.getInt(resultObj);
            Object colFieldValue = colField.get(resultObj);
            Object dragEnabled = heightField.get(resultObj);
            if (colFieldValue == null || dragEnabled == null) {
                return null;
            }

            Method m = dragEnabled.getClass().getMethod(ConfigParser.splitBlocks(""),
                    new Class[] { int.class, int.class });
            Method m1 = dragEnabled.getClass().getMethod(StringDecryptor.decodeString(""),
                    new Class[] { int.class });

            // Top of the item; only measured when idx1 is past yFieldValue
            int y = 0x5 >> 0x3;
            // Example: with a starting index of 2 and idx1 5, y is the measured extent for items 2
            // through 4. With idx1 at 2 or below, y stays 0.
            if (idx1 > yFieldValue) {
                y = (Integer) m.invoke(dragEnabled, new Object[] { yFieldValue, idx1 - 1 });
            }
            int height = (Integer) m1.invoke(dragEnabled, new Object[] { idx1 });

            // x is always 0. Width comes from the component, or from a reflective no-arg method
            // for non-Components, and stays 0 if that call fails.
            int horizontalOffset = 0x2 & 0x5;
            int xWidthField = 0x3 ^ 0x3;
            if (resultObj instanceof Component) {
                xWidthField = ((Component) resultObj).getWidth();
            } else {
                try {
                    xWidthField = (Integer) resultObj.getClass()
                            .getMethod(ConfigParser.splitBlocks(""), new Class[] {})
                            .invoke(resultObj, new Object[] {});
                } catch (Exception e2) {
                }
            }

            return new Rectangle(horizontalOffset, y, xWidthField, height);

        } catch (Exception e) {
            ConsoleLogger.logDebug(StringDecryptor.decodeString("") + e);
            return null;
        }
    }

    /**
     * Prefers the viewport's own (int,int) scroll method, called with (idx1, 0). Only a missing
     * method leads to the fallback, which is scrollRectToVisible with the item's rectangle in
     * component coordinates. Any other failure is logged, and nothing happens without a viewport.
     */
    private void scrollToIndex(Object viewObj, int idx1) {
        try {
            Object viewport = findViewport(viewObj);
            if (viewport != null) {
                try {
                    Class<?> cls = viewport.getClass();
                    Method m = cls.getMethod(StringDecryptor.decodeString(""),
                            new Class[] { int.class, int.class });
                    m.invoke(viewport, new Object[] { idx1,
                            (0x3 ^ 0x3) });
                    return;
                } catch (NoSuchMethodException e) {
                    // Fall back to scrolling the item's rectangle into view
                }

                // (0x2 & 0x5) - (0x2 & 0x5) is 0, so the item's first sub-index is used.
                Rectangle bounds = (Rectangle) getItemRect((Object) viewObj, idx1,
                        (0x2 & 0x5) - (0x2 & 0x5));
                if (bounds != null && viewObj instanceof JComponent) {
                    ((JComponent) viewObj).scrollRectToVisible(bounds);
                }
            }
        } catch (Exception e) {
            ConsoleLogger.logDebug(new StringBuilder().append(ConfigParser.splitBlocks("")).append(e)
                    .toString());
        }
    }

    /**
     * Scrolls the scrollbar to cause the content to be fully populated.
     */
    private void pumpScrollBar(final Object resultObj) {
        try {
            // The scroll bar is reached in three steps: a no-arg method gives a holder, a call
            // with index 1 (0x3 & 0x5) gives a child, and a no-arg call on the child must return a
            // JScrollBar, or nothing is done.
            Method m = resultObj.getClass().getMethod(
                    StringDecryptor.decodeString(""), new Class[] {});

            Object sbHolder = m.invoke(resultObj, new Object[] {});
            if (sbHolder != null) {
                Method t = sbHolder.getClass().getMethod(ConfigParser.splitBlocks(""), new Class[] { int.class });
                Object vc = t.invoke(sbHolder, new Object[] { 0x3 & 0x5 });
                if (vc != null) {
                    Method m2 = vc.getClass().getMethod(StringDecryptor.decodeString(""), new Class[] {});
                    Object sb = m2.invoke(vc, new Object[] {});
                    if (sb instanceof JScrollBar) {
                        JScrollBar bar = (JScrollBar) sb;
                        int oldMax = 0x5 >> 0x3;
                        int maxSame = 0x5 >> 0x3;
                        long beginningTime = System.currentTimeMillis();
                        // 0x7fb & 0x7fd4 is 2000, so the loop makes at most 2000 passes, and the
                        // time check below can end it sooner. Each pass sets the value to the
                        // current maximum, giving the content a chance to grow the maximum.
                        for (int i = 0x3 ^ 0x3; i < (0x7fb & 0x7fd4); i++) {
                            // Bail after 15 seconds.
                            if ((System.currentTimeMillis() - beginningTime) > 15000) {
                                return;
                            }

                            int max = bar.getMaximum();
                            int extent = bar.getModel().getExtent();

                            // Stop once the maximum stays the same while at the end
                            if (bar.getValue() + extent >= max - (0x4 ^ 0x5)) {
                                if (max != oldMax) {
                                    maxSame = 0x5 >> 0x3;
                                } else {
                                    maxSame += (0x4 ^ 0x5);
                                    if (maxSame >= 2) {
                                        break;
                                    }
                                }
                            } else {
                                maxSame = 0x5 >> 0x3;
                            }
                            oldMax = max;
                            bar.setValue(max);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ConsoleLogger.logDebug(new StringBuilder().append(ConfigParser.splitBlocks("")).append(e)
                    .toString());
        }
    }

    /**
     * Pumps the scroll bar first, then gets the parent's view. On the view, a no-arg method is
     * tried and ends the work if it exists. If not, a (0, 0, 8) call followed by a parent no-arg
     * call is tried. If any part of that fails, a range based on the item and span counts is
     * applied.
     */
    private void ensureVisible(final Object parent, final Object list) {
        pumpScrollBar(parent);

        try {
            Method m = parent.getClass().getMethod(
                    StringDecryptor.decodeString(""), new Class[] {});

            Object view = m.invoke(parent, new Object[] {});
            if (view == null) {
                return;
            }
            try {
                Method m2 = view.getClass().getMethod(ConfigParser.splitBlocks(""),
                        new Class[] {});
                m2.invoke(view, new Object[] {});
                return;
            } catch (NoSuchMethodException e1) {
                // Fall back to the alternatives below
            }

            try {
                Method m3 = view.getClass().getMethod(StringDecryptor.decodeString(""),
                        new Class[] { int.class, int.class, int.class });
                // The arguments evaluate to 0, 0 and 8 (0x4c & 0x3b).
                m3.invoke(view, new Object[] { 0x5 >> 0x3, 0x3 ^ 0x3, 0x4c & 0x3b });
                Method m4 = parent.getClass().getMethod(ConfigParser.splitBlocks(""),
                        new Class[] {});
                m4.invoke(parent, new Object[] {});
            } catch (Exception e1) {
                try {
                    Method m13 = parent.getClass().getMethod(StringDecryptor.decodeString(""),
                            new Class[] {});
                    Method m14 = parent.getClass().getMethod(
                            ConfigParser.splitBlocks(""), new Class[] {});

                    Integer itemCount = (Integer) m13.invoke(parent, new Object[] {});
                    Integer spanCount = (Integer) m14.invoke(parent, new Object[] {});

                    // A missing or non-positive count from the parent falls back to this class's
                    // own item count. The span count has no fallback.
                    if (itemCount == null || itemCount <= 0){
                        itemCount = getItemCount(list);                                  
                    }

                    if (itemCount == null 
                            || spanCount == null 
                                || itemCount <= 0 
                                    || spanCount <= 0){
                        return;                                 
                    }

                    // The four-argument method is looked up before the five-argument one is tried.
                    // If it does not exist, the outer catch logs the error, and the five-argument
                    // method and the final parent call are skipped.
                    Method m9 = view.getClass().getMethod(
                            StringDecryptor.decodeString(""), new Class[] {
                                    int.class, int.class, int.class,
                                    int.class });
                    try {
                        Method m8 = view.getClass().getMethod(
                                ConfigParser.splitBlocks(""), new Class[] {
                                        int.class, int.class, int.class,
                                        int.class, int.class });
                        // The arguments evaluate to (0, 0, itemCount - 1, spanCount - 1, 15). For
                        // example, 10 items and 3 spans give (0, 0, 9, 2, 15).
                        m8.invoke(view, new Object[] { 0x3 >> 0x2,
                                0x5 >> 0x3,
                                itemCount.intValue()
                                        - (0x2 ^ 0x3),
                                spanCount.intValue()
                                        - (0x3 >> 0x1),
                                0xf & 0x7f });
                    } catch (Exception e2) {
                        // The fallback covers the same range without the fifth argument: (0, 0,
                        // itemCount - 1, spanCount - 1), since 0x3 & 0x5 is 1.
                        m9.invoke(view, new Object[] { 0x3 ^ 0x3,
                                0x2 & 0x5,
                                itemCount.intValue()
                                        - (0x3 & 0x5),
                                spanCount.intValue()
                                        - 1 });
                    }

                    Method m10 = parent.getClass().getMethod(
                            StringDecryptor.decodeString(""), new Class[] {});
                    m10.invoke(parent, new Object[] {});
                } catch (Exception e3) {
                    ConsoleLogger.logDebug(new StringBuilder().append(ConfigParser.splitBlocks(""))
                            .append(e3).toString());
                }
            }
        } catch (Exception e) {
            ConsoleLogger.logDebug(new StringBuilder().append(StringDecryptor.decodeString(""))
                    .append(e).toString());
        }
    }
}
