/*
 * Matches components against a filter by two indexes and an optional text condition, then reports
 * the text, bounds or description of the chosen range. Every value is reached through reflection,
 * so each read falls back to a default (null, 0, an empty string or the whole component's bounds)
 * when a method or field is missing. The first index is bounded by readSize and the second by
 * getCount. A range chosen by accepts(component, filter) or hitTest is stored per component in two
 * static weak maps. describeComponent and both getProperty overloads read that stored range, so
 * they only report a sub-range after one of those calls has stored one.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

/**
 * Holds no instance state; every instance shares the two static range maps, so a range stored by
 * one instance is visible to all.
 */
public class ComponentLocator4 implements ComboBoxHandler {

    private static final String EMPTY = "";

    /**
     * Keyed weakly by component, so an entry goes away once its component is collected; a null
     * value means no first index is known. Lookups use the component's equals and hashCode.
     */
    private static final Map startIndex = new WeakHashMap();
    /**
     * Companion to startIndex for the second index; setRange always writes both maps together.
     */
    private static final Map endIndex = new WeakHashMap();

    @Override
    public boolean accepts(Object component) {
        // Every public entry point first runs this check, so a null or non-matching component
        // gives false or null without touching the range maps.
        return component != null && "".equals(component.getClass().getName());
    }

    @Override
    public boolean accepts(Object component, Filter filter) {
        // Delegates to the one-argument check; a rejected component returns false before the
        // stored range is cleared.
        if (!accepts(component)) return false;

        // A filter name passes if it is null, equals the resolved name or equals this handler's
        // name; any other name rejects the component.
        if (filter.name != null && !filter.name.equals(Messages.Resolver.lookupName(EMPTY)) && !filter.name.equals(getHandlerName())) {
            return false;
        }

        // Clears any earlier range before evaluation, so every rejecting return below leaves the
        // component with no stored range.
        setRange(component, null, null);

        // Picks the first-index condition, the second-index condition and the text condition from
        // the filter; the second-index lookup tries a second key when the first key is absent.
        Condition consServerIdx  = filter.conditions.get(IdentityWeakRef.decodeString(""));
        Condition consText       = filter.conditions.get(Messages.Resolver.lookupName(""));
        if (consText == null)
            consText       = filter.conditions.get(IdentityWeakRef.decodeString(""));
        Condition consMatch      = filter.conditions.get("");

        Object model = readValue(component);
        int size  = readSize(component);
        // The count is only asked for when readValue finds an object; otherwise it is 0, which
        // later means "count unknown".
        int count = model != null ? getCount(component) : 0;

        Log.logDebug(String.format(Messages.Resolver.lookupName(""),
                                   Integer.toHexString(component.hashCode()), size, count));

        int startIndex = -1;
        if (consServerIdx != null) {
            try {
                startIndex = Integer.parseInt(consServerIdx.expected);
                if (startIndex < 0) {
                    // This allows negative (context sensitive) startIndex like -1 that is size - 1.
                    if (size <= 0) {
                        Log.logDebug(new StringBuilder(IdentityWeakRef.decodeString("")).append(startIndex).append(Messages.Resolver.lookupName("")).append(size).append(IdentityWeakRef.decodeString("")).toString());
                        return false;
                    }
                    // Example: expected -2 with size 5 gives 5 + (-2) = 3.
                    startIndex = size + startIndex;
                }
            }
            catch (NumberFormatException e) {
                Log.logDebug(new StringBuilder(Messages.Resolver.lookupName("")).append(consServerIdx.expected).toString());
                return false;
            }
            // The bounds check only runs when size is positive; with an unknown size, any
            // non-negative index is kept. Example: -7 with size 5 becomes -2 and is rejected here.
            if (size > 0 && (startIndex < 0 || startIndex >= size)) {
                Log.logDebug(new StringBuilder(IdentityWeakRef.decodeString("")).append(startIndex).append(Messages.Resolver.lookupName("")).append(size - 1).append(IdentityWeakRef.decodeString("")).toString());
                return false;
            }
        }

        int endIndex = -1;
        if (consText != null) {
            try {
                endIndex = Integer.parseInt(consText.expected);
                if (endIndex < 0) {
                    // This allows negative (context sensitive) endIndex like -1 that is count - 1.
                    if (count <= 0) {
                        Log.logDebug(new StringBuilder(Messages.Resolver.lookupName("")).append(endIndex).append(IdentityWeakRef.decodeString("")).append(count).append(Messages.Resolver.lookupName("")).toString());
                        return false;
                    }
                    // Example: expected -1 with count 4 gives index 3; a value such as -9 turns
                    // negative and fails the range check below when count is positive.
                    endIndex = count + endIndex;
                }
            }
            catch (NumberFormatException e) {
                Log.logDebug(new StringBuilder(IdentityWeakRef.decodeString("")).append(consText.expected).toString());
                return false;
            }
            if (count > 0 && (endIndex < 0 || endIndex >= count)) {
                Log.logDebug(new StringBuilder(Messages.Resolver.lookupName("")).append(endIndex).append(IdentityWeakRef.decodeString("")).append(count - 1).append(Messages.Resolver.lookupName("")).toString());
                return false;
            }
        }

        if (consMatch != null) {
            String value;
            // With both indexes fixed, only one text is read and compared, and the range is stored
            // only when it matches.
            if (startIndex != -1 && endIndex != -1) {
                value = readText(component, startIndex, endIndex);
                Log.logDebug(new StringBuilder(IdentityWeakRef.decodeString("")).append(startIndex).append(Messages.Resolver.lookupName("")).append(endIndex).append(IdentityWeakRef.decodeString("")).append(value).toString());
                if (consMatch.matches2(value)) {
                    setRange(component, startIndex, endIndex);
                    return true;
                }
                else {
                    return false;
                }
            }
            else if (startIndex != -1) {
                // With only the first index fixed, each second index from 0 to count - 1 is tried
                // and the first match wins; with count 0 the loop never runs and the filter fails.
                for (int endIdx=0; endIdx<count; endIdx++) {
                    value = readText(component, startIndex, endIdx);
                    if (consMatch.matches2(value)) {
                        setRange(component, startIndex, endIdx);
                        return true;
                    }
                }
                Log.logDebug(new StringBuilder(Messages.Resolver.lookupName("")).append(consMatch.expected).append(IdentityWeakRef.decodeString("")).append(startIndex).toString());
                return false;
            }

            int sizeRange  = size  > 0 ? size  : 1;
            int countRange = count > 0 ? count : 255;

            // Note that sizeRange and countRange are not indexes.
            for (int startIdx=0; startIdx<sizeRange; startIdx++) {
                int consecutive = 0;
                for (int endIdx=0; endIdx<countRange; endIdx++) {
                    if (endIndex != -1 && endIdx != endIndex) continue;
                    value = readText(component, startIdx, endIdx);
                    if (consMatch.matches2(value)) {
                        setRange(component, startIdx, endIdx);
                        return true;
                    }
                    // Without a known count, stop after more than 20 empty texts in a row.
                    if (count == 0) {
                        if (value == null || value.isEmpty()) {
                            // Example: with count 0, the 21st empty read in a row makes
                            // consecutive 21 and ends the inner loop for this first index; any
                            // non-empty text resets the run.
                            if (++consecutive > 20) break;
                        }
                        else {
                            consecutive = 0;
                        }
                    }
                }
            }

            Log.logDebug(new StringBuilder(Messages.Resolver.lookupName("")).append(consMatch.expected).append(IdentityWeakRef.decodeString("")).toString());
            return false;
        }

        // With no text condition, the parsed indexes are stored as is; an index whose condition is
        // absent is stored as null, and setRange also turns -1 into null.
        setRange(component, consServerIdx != null ? startIndex : null, consText != null ? endIndex : null);
        return true;
    }

    @Override
    public String getHandlerName() {
        // The resolved handler name, which accepts(component, filter) also compares the filter
        // name against.
        return IdentityWeakRef.decodeString("");
    }

    @Override
    public String describeComponent(Object component) {
        // Starts with the handler name and adds a bracketed section only when at least one stored
        // index is set.
        StringBuilder sb = new StringBuilder();
        sb.append(Messages.Resolver.lookupName("")).append(getHandlerName());

        StringBuilder stexts = new StringBuilder();
        Integer startIndex = getStartIndex(component);
        Integer endIndex = getEndIndex(component);
        if (startIndex != null && startIndex != -1) {
            stexts.append(IdentityWeakRef.decodeString("")).append(startIndex);
        }
        if (endIndex != null && endIndex != -1) {
            if (stexts.length() > 0) stexts.append(Messages.Resolver.lookupName("")); // separator
            stexts.append(IdentityWeakRef.decodeString("")).append(endIndex);
            // Reads the text at both indexes when the first is known, and falls back to reading by
            // the second index alone when that gives nothing. Text is appended only when it is
            // non-empty.
            String value = null;
            if (startIndex != null && startIndex != -1) {
                value = readText(component, startIndex, endIndex);
            }
            if (value == null || value.isEmpty()) {
                value = readTextAt(component, endIndex);
            }
            if (value != null && !value.isEmpty()) stexts.append(Messages.Resolver.lookupName("")).append(value);
        }
        if (stexts.length() > 0) {
            sb.append(IdentityWeakRef.decodeString("")).append(stexts).append(Messages.Resolver.lookupName(""));
        }
        return sb.toString();
    }

    /**
     * Uses the component's own size with its origin converted to screen coordinates. A failure
     * during conversion is ignored, and the rectangle is still built from the point and then
     * passed through RectangleUtil.scaleRectangle.
     */
    private static Rectangle getScreenBounds(Component component) {
        Rectangle bounds = component.getBounds();
        Point point = new Point(0, 0);
        try {
            SwingUtilities.convertPointToScreen(point, component);
        }
        catch (Throwable e) {
        }
        return RectangleUtil.scaleRectangle(new Rectangle(point.x, point.y, bounds.width, bounds.height));
    }

    /**
     * Tries three sources in order: a no-arg method on the readValue object, accepted when it
     * returns a non-negative Integer; then a field found by findField, whose value is asked
     * through up to three no-arg methods; and finally 0.
     */
    private int getCount(Object model) {
        Object result;
        if ((result = readValue(model)) != null) {
            try {
                Object value = result.getClass().getMethod(IdentityWeakRef.decodeString(""), new Class[] {}).invoke(result, new Object[] {});
                int count;
                // A non-Integer result throws ClassCastException here, which the empty catch
                // absorbs so the field-based path is tried next.
                if (value != null && (count = ((Integer) value).intValue()) >= 0) {
                    return count;
                }
            }
            catch (Exception e) {
            }
        }
        try {
            Field field = findField(model.getClass(), Messages.Resolver.lookupName(""));
            if (field == null) return 0;
            field.setAccessible(true);
            if ((result = field.get(model)) == null) {
                return 0;
            }

            // Each later method is tried only when the previous one does not exist. Any other
            // failure, such as a cast error or an invocation error, goes to the outer catch, which
            // logs it and returns 0.
            try {
                Integer value = (Integer) result.getClass().getMethod(IdentityWeakRef.decodeString(""), new Class[] {}).invoke(result, new Object[] {});
                return value != null ? (Integer) value : 0;
            }
            catch (NoSuchMethodException e) {
                try {
                    Integer value = (Integer) result.getClass().getMethod(Messages.Resolver.lookupName(""), new Class[] {}).invoke(result, new Object[] {});
                    return value != null ? (Integer) value : 0;
                }
                catch (NoSuchMethodException e2) {
                    try {
                        Integer value = (Integer) result.getClass().getMethod(IdentityWeakRef.decodeString(""), new Class[] {}).invoke(result, new Object[] {});
                        return value != null ? (Integer) value : 0;
                    }
                    catch (NoSuchMethodException e3) {
                        return 0;
                    }
                }
            }
        }
        catch (Exception e) {
            Log.logDebug(new StringBuilder(Messages.Resolver.lookupName("")).append(e).toString());
            return 0;
        }
    }

    /**
     * Returns 0 when the method is missing, throws or yields anything but an Integer, so callers
     * treat 0 as "size unknown".
     */
    private int readSize(Object component) {
        Object result;
        try {
            result = component.getClass().getMethod(Messages.Resolver.lookupName(""), new Class[] {}).invoke(component, new Object[] {});
        }
        catch (Exception e) {
            return 0;
        }
        if (!(result instanceof Integer)) {
        	return 0;
        }
        return ((Integer) result).intValue();
    }

    /**
     * Walks field value, then get(startIndex), then get(endIndex), then a no-arg text method. A
     * missing field, a null link or any exception falls back to readTextAt, which uses only
     * endIndex.
     */
    private String readText(Object component, int startIndex, int endIndex) {
        try {
            Field field = findField(component.getClass(), IdentityWeakRef.decodeString(""));
            if (field != null) {
                field.setAccessible(true);
                Object componentManager = field.get(component);
                if (componentManager != null) {
                    Method get0 = componentManager.getClass().getMethod(Messages.Resolver.lookupName(""), new Class[] { int.class });
                    Object elements = get0.invoke(componentManager, new Object[] { startIndex });
                    if (elements != null) {
                        Method get1 = elements.getClass().getMethod(IdentityWeakRef.decodeString(""), new Class[] { int.class });
                        Object element = get1.invoke(elements, new Object[] { endIndex });
                        if (element != null) {
                            try {
                                Method textMethod = element.getClass().getMethod(Messages.Resolver.lookupName(""), new Class[] {});
                                Object text = textMethod.invoke(element, new Object[] {});
                                // A null text becomes an empty string, and a failing text method
                                // leads to the readTextAt fallback below.
                                return text != null ? text.toString() : "";
                            }
                            catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Log.logDebug(new StringBuilder(IdentityWeakRef.decodeString("")).append(e).toString());
        }
        return readTextAt(component, endIndex);
    }

    /**
     * Catches Throwable, so any failure, including errors raised inside the invoked method, comes
     * back as null.
     */
    private static Object readValue(Object component) {
        try {
            return component.getClass().getMethod(IdentityWeakRef.decodeString(""), new Class[] {}).invoke(component, new Object[] {});
        }
        catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns an empty string rather than null whenever the readValue object is missing or the
     * indexed call fails.
     */
    private String readTextAt(Object component, int index) {
        Object componentManager;
        if ((componentManager = readValue(component)) != null) {
            try {
                Method getAt = componentManager.getClass().getMethod(IdentityWeakRef.decodeString(""), new Class[] { int.class });
                Object text = getAt.invoke(componentManager, new Object[] { index });
                return text != null ? text.toString() : "";
            }
            catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    /**
     * @return Object[] { component, screen bounds of the current text range }, or null if no range is set.
     */
    @Override
    public Object[] getProperty(Object component, Filter filter) {
        // Needs a stored second index of 0 or more. A missing first index defaults to 0, and the
        // component must be a java.awt.Component for the point conversion.
        if (!accepts(component)) return null;

        Integer startIndex, endIndex;
        Rectangle rectangle;
        if ((endIndex  = getEndIndex(component)) != null && endIndex >= 0 &&
            (rectangle = readBounds(component,
                                    (startIndex = getStartIndex(component)) != null && startIndex >= 0 ? startIndex :
                                    0, endIndex)) != null) {
            Point point = new Point(rectangle.x, rectangle.y);
            // readBounds gives coordinates relative to the component, so only the origin is moved
            // to screen space; width and height stay unchanged.
            SwingUtilities.convertPointToScreen(point, (Component) component);
            rectangle.setLocation(point);
            return new Object[] { component, RectangleUtil.scaleRectangle(rectangle) };
        }
        return null;
    }

    @Override
    public Object[] getProperty(Object component, String propertyName) {
        // Property names are checked in a fixed order and the first fitting branch returns. A
        // branch whose extra condition fails falls through to the later checks, and no match gives
        // null.
        if (!accepts(component)) return null;

        try {
            if (Messages.Resolver.lookupName("").equalsIgnoreCase(propertyName)) {
                return new Object[] { component.getClass().getName() };
            }
            if (IdentityWeakRef.decodeString("").equalsIgnoreCase(propertyName)) {
                int count = getCount(component);
                // Builds one string per second index, always reading with first index 0, then
                // joins them with ReflectionUtils2.stringArrayToString; with count 0 the array is
                // empty.
                String[] strings = new String[count];
                for (int index=0; index<count; index++)
                    strings[index] = readText(component, 0, index);
                return new Object[] { ReflectionUtils2.stringArrayToString(strings) };
            }

            Object componentManager;
            if (("".equalsIgnoreCase(propertyName) || "".equalsIgnoreCase(propertyName)) &&
                (componentManager = readValue(component)) != null) {
                Method method = componentManager.getClass().getMethod(Messages.Resolver.lookupName(""), new Class[] {});
                return new Object[] { method.invoke(componentManager, new Object[] {}) };
            }
            if (("".equalsIgnoreCase(propertyName) || IdentityWeakRef.decodeString("").equalsIgnoreCase(propertyName)) &&
                (componentManager = readValue(component)) != null) {
                Method method = componentManager.getClass().getMethod(Messages.Resolver.lookupName(""), new Class[] {});
                return new Object[] { method.invoke(componentManager, new Object[] {}) };
            }
            Integer endIndex;
            if ((IdentityWeakRef.decodeString("").equalsIgnoreCase(propertyName) ||
                 Messages.Resolver.lookupName("").equalsIgnoreCase(propertyName)) &&
                (endIndex = getEndIndex(component)) != null) {
                return new Object[] { endIndex };
            }
            if ("".equalsIgnoreCase(propertyName)) {
                Integer startIndex;
                // Returns the text only when a second index is stored; otherwise this branch does
                // nothing and the later checks still run.
                if ((endIndex   = getEndIndex(component))   != null && endIndex   != -1) {
                    if ((startIndex = getStartIndex(component)) != null && startIndex != -1) {
                        return new Object[] { readText(component, startIndex, endIndex) };
                    }
                    else {
                        return new Object[] { readTextAt(component, endIndex) };
                    }
                }
            }
            if ("".equalsIgnoreCase(propertyName) ||
                IdentityWeakRef.decodeString("").equalsIgnoreCase(propertyName)) {
                Integer startIndex = getStartIndex(component);
                endIndex = getEndIndex(component);
                // Without a complete stored range, the whole component's screen bounds are
                // returned as four numbers.
                if (startIndex == null || endIndex == null || startIndex == -1 || endIndex == -1) {
                    Rectangle rect = getScreenBounds((Component) component);
                    return new Object[] { rect.x, rect.y, rect.width, rect.height };
                }
                Rectangle rectangle;
                // When readBounds returns null, nothing is returned here and control moves on to
                // the describeComponent check.
                if ((rectangle = readBounds(component, startIndex, endIndex)) != null) {
                    Point point = new Point(rectangle.x, rectangle.y);
                    SwingUtilities.convertPointToScreen(point, (Component) component);
                    Rectangle scaled = RectangleUtil.scaleRectangle(new Rectangle(point.x, point.y, rectangle.width, rectangle.height));
                    return new Object[] { scaled.x, scaled.y, scaled.width, scaled.height };
                }
            }
            if (Messages.Resolver.lookupName("").equalsIgnoreCase(propertyName)) {
                return new Object[] { describeComponent(component) };
            }
        }
        catch (Exception e) {
            Log.logDebug(new StringBuilder(IdentityWeakRef.decodeString("")).append(e).toString());
        }
        return null;
    }

    @Override
    public void setProperty(Object component, String propertyName, Object propertyValue) {
    }

    /**
     * Walks from the given class up through its superclasses and returns the first declared field
     * with that name, whatever its visibility. Returns null once the chain ends.
     */
    private Field findField(Class clazz, String fieldName) {
        Class superClass = clazz;
        while (superClass != null) {
            try {
                return clazz.getDeclaredField(fieldName);
            }
            catch (NoSuchFieldException e) {
                superClass = clazz = clazz.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Tries, in order, a three-argument method with true, a two-argument method, and a calculation
     * from internal fields. A later way is tried only when the earlier one throws, so a null
     * returned by the first method is passed back as is.
     */
    private Rectangle  readBounds(Object component, int startIndex, int endIndex) {
        try {
            return (Rectangle) component.getClass().getMethod(Messages.Resolver.lookupName(""), new Class[] { int.class, int.class, boolean.class }).invoke(component, new Object[] { startIndex, endIndex, true });
        }
        catch (Exception e) {
            try {
                return (Rectangle) component.getClass().getMethod(IdentityWeakRef.decodeString(""), new Class[] { int.class, int.class }).invoke(component, new Object[] { startIndex, endIndex });
            }
            catch (Exception e2) {
                try {
                    // Fall back to computing the bounds from the component's internal fields.
                    Class clazz = component.getClass();
                    Field left   = findField(clazz, Messages.Resolver.lookupName("")),
                          top    = findField(clazz, IdentityWeakRef.decodeString("")),
                          width  = findField(clazz, Messages.Resolver.lookupName("")),
                          height = findField(clazz, IdentityWeakRef.decodeString(""));

                    // Any of the four fields missing means the bounds cannot be computed, and null
                    // is returned.
                    if (left == null || top == null || width == null || height == null) return null;

                    left.setAccessible(true); top.setAccessible(true); width.setAccessible(true); height.setAccessible(true);
                    int l = left.getInt(component), t = top.getInt(component);
                    Object renderer   = width.get(component),
                           highlighter = height.get(component);
                    if (renderer == null || highlighter == null) return null;

                    Method left0  = renderer.getClass().getMethod(Messages.Resolver.lookupName(""), new Class[] { int.class, int.class }),
                           left1  = highlighter.getClass().getMethod(IdentityWeakRef.decodeString(""), new Class[] { int.class, int.class }),
                           width0 = renderer.getClass().getMethod(Messages.Resolver.lookupName(""), new Class[] { int.class }),
                           height1 = highlighter.getClass().getMethod(IdentityWeakRef.decodeString(""), new Class[] { int.class });

                    int x = 0, y = 0, w, h;
                    // x stays 0 unless endIndex is above the int field l. Example: l 2 and
                    // endIndex 5 invokes the first object's method with (2, 4); y follows the same
                    // rule with t and startIndex.
                    if (endIndex   > l) x               = (int) left0.invoke(renderer, new Object[] { l, endIndex - 1 });
                    if (startIndex > t) y               = (int) left1.invoke(highlighter, new Object[] { t, startIndex - 1 });
                                        w               = (int) width0.invoke(renderer, new Object[] { endIndex });
                                        h               = (int) height1.invoke(highlighter, new Object[] { startIndex });

                    // The rectangle is relative to the component; callers convert its origin to
                    // screen coordinates.
                    return new Rectangle(x, y, w, h);
                }
                catch (Exception e3) {
                    Log.logDebug(Messages.Resolver.lookupName("") + e3);
                }
            }
        }
        return null;
    }

    private Integer getStartIndex(Object component) {
        // Null when no range is stored or the component was never evaluated.
        return (Integer) startIndex.get(component);
    }

    private Integer getEndIndex(Object component) {
        return (Integer) endIndex.get(component);
    }

    private void setRange(Object component, Integer startIndex, Integer endIndex) {
        // Stores -1 and null alike as null, so readers only need a null check. The extra -1 tests
        // elsewhere guard values passed in directly.
        ComponentLocator4.startIndex.put(component, startIndex != null && startIndex != -1 ? startIndex : null);
        ComponentLocator4.endIndex.put(component, endIndex   != null && endIndex   != -1 ? endIndex   : null);
    }

    /**
     * Finds the text range under the given screen point.
     * {@inheritDoc}
     */
    @Override
    public Object[] hitTest(Component component, int screenX, int screenY) {
        try {
            Point point = new Point(screenX, screenY);
            // Example: screen point (500, 300) on a component whose origin is at screen (400, 200)
            // becomes (100, 100).
            SwingUtilities.convertPointFromScreen(point, component);

            Log.logDebug(new StringBuilder(Messages.Resolver.lookupName("")).append(point).toString());

            Object tag = null;
            try {
                // Only a missing method triggers the second lookup; any other failure is logged
                // and leaves tag null.
                Method method = component.getClass().getMethod(IdentityWeakRef.decodeString(""), new Class[] { int.class, int.class });
                tag = method.invoke(component, new Object[] { point.x, point.y });
            }
            catch (NoSuchMethodException e) {
                Log.logDebug(Messages.Resolver.lookupName(""));
                try {
                    Method method = component.getClass().getMethod(IdentityWeakRef.decodeString(""), new Class[] { int.class, int.class });
                    tag = method.invoke(component, new Object[] { point.x, point.y });
                }
                catch (Exception e2) {
                    Log.logDebug(new StringBuilder(Messages.Resolver.lookupName("")).append(e2).toString());
                }
            }
            catch (Exception e) {
                Log.logDebug(new StringBuilder(IdentityWeakRef.decodeString("")).append(e).toString());
            }

            Log.logDebug(new StringBuilder(Messages.Resolver.lookupName("")).append(tag).toString());

            int startIndex = -1, endIndex = -1;
            if (tag != null) {
                try {
                    // Both indexes come from public int fields of the returned object; any failure
                    // keeps them at -1, which skips the bounds step.
                    Field f1 = tag.getClass().getField(IdentityWeakRef.decodeString("")),
                          f2 = tag.getClass().getField(Messages.Resolver.lookupName(""));

                    startIndex = f1.getInt(tag);
                    endIndex   = f2.getInt(tag);

                    Log.logDebug(new StringBuilder(IdentityWeakRef.decodeString("")).append(startIndex).append(Messages.Resolver.lookupName("")).append(endIndex).toString());
                }
                catch (Throwable e) {
                    Log.logDebug(new StringBuilder(IdentityWeakRef.decodeString("")).append(e).toString());
                }
            }

            Rectangle bounds = null;
            if (startIndex != -1 && endIndex != -1) {
                try {
                    Rectangle textBounds;
                    if ((textBounds = readBounds(component, startIndex, endIndex)) != null) {
                        Point point2 = new Point(textBounds.x, textBounds.y);
                        SwingUtilities.convertPointToScreen(point2, component);
                        bounds = RectangleUtil.scaleRectangle(new Rectangle(point2.x, point2.y, textBounds.width, textBounds.height));
                        String text = readText(component, startIndex, endIndex);
                        Log.logDebug(new StringBuilder(Messages.Resolver.lookupName("")).append(bounds).append(IdentityWeakRef.decodeString("")).append(text).toString());
                        // The range is stored only when its bounds could be computed, so a later
                        // getProperty(component, filter) can report the same rectangle.
                        setRange(component, startIndex, endIndex);
                    }
                }
                catch (Throwable e) {
                        Log.logDebug(new StringBuilder(Messages.Resolver.lookupName("")).append(e).toString());
                }
            }

            if (bounds == null) {
                // Any failure to find a range falls back to the whole component, so a result is
                // returned for every point unless an exception escapes.
                bounds = getScreenBounds(component);
                // The range is kept in static fields, so it has to be reset here.
                setRange(component, null, null);
            }

            return new Object[] { component, bounds };
        }
        catch (Exception e) {
            Log.logDebug(new StringBuilder(IdentityWeakRef.decodeString("")).append(e).toString());
            // Reached only when an error escapes the inner handlers, for example from the screen
            // point conversion.
            return null;
        }
    }
}
