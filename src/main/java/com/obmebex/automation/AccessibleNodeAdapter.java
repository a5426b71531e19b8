/*
 * Adapts accessible Swing and AWT containers (lists, tables, trees, tab lists, toolbars, combo
 * boxes, menus and headers) so an automation layer can address their individual children by index.
 * hitTest turns a screen point into a child index plus screen bounds, trying reflective index and
 * bounds methods, a private cell method for one exact class, an item scan and then the
 * accessibility API, and records the index in a weak per-component cache. describeComponent,
 * getProperty(Object, String) and setProperty read that cached index and work on the chosen child,
 * so they see a child only after hitTest has found one. accepts(Object, Filter) matches components
 * by class name, child label, text and component name, and can write the child index it found back
 * into the filter. Every public method first checks accepts(Object).
 */
package com.obmebex.automation;

import com.obmebex.automation.text.NameDecoder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleComponent;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleEditableText;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleValue;
import javax.swing.SwingUtilities;

/**
 * All instances share the static index cache, so an index recorded through one instance is seen by
 * every other instance.
 */
public class AccessibleNodeAdapter implements ComboBoxHandler {
    // Child index last hit on each component, used to address that child later
    private static final Map indexCache = new WeakHashMap();

    /**
     * The name is produced by the decoder on every call rather than kept in a field.
     */
    @Override
    public String getHandlerName() {
        return StringDecoder.decodeString("");
    }

    /**
     * Applies the filter in stages: the basic acceptance check, a class-name match, then either an
     * explicit child index or a search over child labels, and finally text and component-name
     * conditions. A successful index or label match returns straight away, so in those cases the
     * text and name conditions are never checked.
     */
    @Override
    public boolean accepts(Object obj, Filter filter) {
        if (!accepts(obj)) {
            return false;
        }
        // A match on either the simple name or the end of the full name is enough. For example,
        // for javax.swing.JList both "JList" and "List" pass, because the full name ends with
        // "List".
        if (!obj.getClass().getSimpleName().equals(filter.name)
                && !obj.getClass().getName().endsWith(filter.name)) {
            return false;
        }
        // An explicit index condition takes priority over the label search. When the expected
        // value is missing or not a number, parsing throws and the catch rejects the component.
        boolean hasIndex = filter.conditions != null
                && filter.conditions.containsKey(NameDecoder.lookupName((Object) ""));
        // The label condition is read under its own key and is null when the filter has no
        // conditions at all.
        Condition labelCondition = filter.conditions != null ? (Condition) filter.conditions.get("") : null;
        if (hasIndex) {
            try {
                int index = Integer.parseInt(((Condition) filter.conditions.get(StringDecoder.decodeString(""))).expected);
                // If there is no label condition, a valid index on its own is enough to accept the
                // component.
                return labelCondition == null || labelCondition.matches(getChildLabel(obj, index));
            } catch (Exception e) {
                return false;
            }
        }
        int childCount;
        // The first child, in index order, whose label satisfies the condition wins. For example,
        // with children labelled "Open" and "Save" and a condition matching "Save", index 1 is
        // stored. A later call with the same filter then takes the explicit-index branch. Because
        // filter.conditions is changed in place, the caller's filter keeps this entry.
        if (labelCondition != null && (childCount = getAccessibleChildCount(obj)) > 0) {
            for (int index = 0; index < childCount; index++) {
                if (labelCondition.matches(getChildLabel(obj, index))) {
                    // Remember the matching child so later lookups can address it directly
                    filter.conditions.put(NameDecoder.lookupName((Object) ""),
                            new Condition(StringDecoder.decodeString(""), String.valueOf(index)));
                    return true;
                }
            }
        }
        // Text is resolved in order: accessible name, then two reflective no-arg getters. Results
        // that are not Strings are ignored, and reflection failures are swallowed so the next
        // source can be tried.
        if (filter.conditions != null) {
            String text = null;
            AccessibleContext accessibleContext;
            if (obj instanceof Accessible && (accessibleContext = ((Accessible) obj).getAccessibleContext()) != null) {
                text = accessibleContext.getAccessibleName();
            }
            if (text == null || text.length() == 0) {
                try {
                    Object result = obj.getClass().getMethod(NameDecoder.lookupName((Object) ""), new Class[0])
                            .invoke(obj, new Object[0]);
                    if (result instanceof String) {
                        text = (String) result;
                    }
                } catch (Exception e) {
                }
            }
            if (text == null || text.length() == 0) {
                try {
                    Object result = obj.getClass().getMethod(StringDecoder.decodeString(""), new Class[0])
                            .invoke(obj, new Object[0]);
                    if (result instanceof String) {
                        text = (String) result;
                    }
                } catch (Exception e) {
                }
            }
            Condition textCondition = (Condition) filter.conditions.get("");
            // When a text condition exists and no text could be resolved from any source, the
            // component is rejected rather than accepted.
            if (textCondition != null && (text == null || !textCondition.matches(text))) {
                return false;
            }
            // The name condition applies only to AWT Components, so other accepted objects skip
            // it. A component whose getName() is null fails the condition.
            Condition nameCondition = (Condition) filter.conditions.get(NameDecoder.lookupName((Object) ""));
            String name;
            if (nameCondition != null && obj instanceof Component
                    && ((name = ((Component) obj).getName()) == null || !nameCondition.matches(name))) {
                return false;
            }
        }
        // The component is accepted when there were no conditions, or when every condition that
        // applied passed.
        return true;
    }

    /**
     * Returns {target, scaled screen rectangle} for the child under the screen point, or null.
     * Strategies run in a fixed order and each later one runs only while index is still -1. The
     * index is cached whenever one is found, even if no rectangle was found, in which case null is
     * still returned.
     */
    @Override
    public Object[] hitTest(Component comp, int x, int y) {
        if (!accepts(comp)) {
            return null;
        }
        // The hit may be moved up to an enclosing accepted container, and all later lookups then
        // work on that container.
        Component target = findAccessibleAncestor(comp);
        if (!(target instanceof Accessible)) {
            return null;
        }
        // screenPoint is kept for the last fallback, which compares against child screen bounds.
        // localPoint is converted into target coordinates; if conversion throws, localPoint keeps
        // the screen values.
        Point screenPoint = new Point(x, y);
        Point localPoint = new Point(x, y);
        try {
            SwingUtilities.convertPointFromScreen(localPoint, target);
        } catch (Exception e) {
        }
        int index = -1;
        Rectangle rectangle = null;
        // Any exception in this block, such as a non-Integer return hitting a cast, abandons every
        // reflective strategy that remains. The accessibility-API fallbacks below still run.
        try {
            // Several public one-argument Point methods are tried in sequence, and the first one
            // that exists is used to map the point to an index.
            Method indexMethod = findMethod(target.getClass(), StringDecoder.decodeString(""), Point.class);
            if (indexMethod == null) {
                indexMethod = findMethod(target.getClass(), NameDecoder.lookupName((Object) ""), Point.class);
            }
            if (indexMethod == null) {
                indexMethod = findMethod(target.getClass(), StringDecoder.decodeString(""), Point.class);
            }
            if (indexMethod == null) {
                indexMethod = findMethod(target.getClass(), NameDecoder.lookupName((Object) ""), Point.class);
            }
            if (indexMethod == null) {
                indexMethod = findMethod(target.getClass(), StringDecoder.decodeString(""), Point.class);
            }
            if (indexMethod != null) {
                int foundIndex = ((Integer) indexMethod.invoke(target, localPoint)).intValue();
                if (foundIndex != -1) {
                    index = foundIndex;
                    // A bounds method may take an (int, int) range or a single index. The
                    // two-argument form is called with (index, index), which asks for a range of
                    // one item.
                    Method boundsMethod = findMethod(target.getClass(), NameDecoder.lookupName((Object) ""), Integer.TYPE, Integer.TYPE);
                    if (boundsMethod == null) {
                        boundsMethod = findMethod(target.getClass(), StringDecoder.decodeString(""), Integer.TYPE);
                    }
                    if (boundsMethod == null) {
                        boundsMethod = findMethod(target.getClass(), NameDecoder.lookupName((Object) ""), Integer.TYPE);
                    }
                    if (boundsMethod != null) {
                        if (boundsMethod.getParameterTypes().length == 2) {
                            rectangle = (Rectangle) boundsMethod.invoke(target, index, index);
                        } else {
                            rectangle = (Rectangle) boundsMethod.invoke(target, index);
                        }
                    }
                }
            }
            if (index == -1) {
                // Second strategy: an index lookup from separate x and y ints. A result that is
                // not an Integer leaves index at -1, and the bounds lookup is then skipped.
                Method indexAtMethod = findMethod(target.getClass(), StringDecoder.decodeString(""), Integer.TYPE, Integer.TYPE);
                if (indexAtMethod == null) {
                    indexAtMethod = findMethod(target.getClass(), NameDecoder.lookupName((Object) ""), Integer.TYPE, Integer.TYPE);
                }
                if (indexAtMethod == null) {
                    indexAtMethod = findMethod(target.getClass(), StringDecoder.decodeString(""), Integer.TYPE, Integer.TYPE);
                }
                if (indexAtMethod != null) {
                    Object result = indexAtMethod.invoke(target, localPoint.x, localPoint.y);
                    if (result instanceof Integer) {
                        index = (Integer) result;
                    }
                    if (index != -1) {
                        Method boundsMethod = findMethod(target.getClass(), NameDecoder.lookupName((Object) ""), Integer.TYPE);
                        if (boundsMethod == null) {
                            boundsMethod = findMethod(target.getClass(), StringDecoder.decodeString(""), Integer.TYPE, Integer.TYPE);
                        }
                        if (boundsMethod == null) {
                            boundsMethod = findMethod(target.getClass(), NameDecoder.lookupName((Object) ""), Integer.TYPE);
                        }
                        if (boundsMethod != null) {
                            if (boundsMethod.getParameterTypes().length == 2) {
                                rectangle = (Rectangle) boundsMethod.invoke(target, index, index);
                            } else {
                                rectangle = (Rectangle) boundsMethod.invoke(target, index);
                            }
                        }
                    }
                }
            }
            // Runs only for one exact class name. A declared, possibly non-public four-int method
            // is made accessible and asked for the cell under a 1x1 area at the point. The y of
            // the returned rectangle is treated as a row number and checked against a row-count
            // getter. The same method is then called with (0, row, span, 1) to get a rectangle for
            // the whole row. For example, a hit in row 3 with span 5 asks for (0, 3, 5, 1).
            // Failures here are caught locally, so the item scan below still runs.
            if (index == -1 && StringDecoder.decodeString("").equals(target.getClass().getName())) {
                try {
                    Method hitMethod = target.getClass().getDeclaredMethod(NameDecoder.lookupName((Object) ""),
                            Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE);
                    hitMethod.setAccessible(true);
                    Rectangle hitRectangle = (Rectangle) hitMethod.invoke(target, localPoint.x, localPoint.y, 1, 1);
                    if (hitRectangle != null) {
                        int row = hitRectangle.y;
                        int rowCount = (Integer) target.getClass().getMethod(StringDecoder.decodeString(""), new Class[0])
                                .invoke(target, new Object[0]);
                        if (row >= 0 && row < rowCount) {
                            index = row;
                            Method rowMethod = target.getClass().getDeclaredMethod(NameDecoder.lookupName((Object) ""),
                                    Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE);
                            rowMethod.setAccessible(true);
                            int span = (Integer) target.getClass().getMethod(StringDecoder.decodeString(""), new Class[0])
                                    .invoke(target, new Object[0]);
                            rectangle = (Rectangle) rowMethod.invoke(target, 0, index, span, 1);
                        }
                    }
                } catch (Exception e) {
                }
            }
            // Item scan: each item from a count getter and an index getter is turned into a
            // rectangle, and the first one that contains localPoint wins. Item bounds are assumed
            // to be in target coordinates.
            if (index == -1) {
                Method countMethod = findMethod(target.getClass(), NameDecoder.lookupName((Object) ""), new Class[0]);
                if (countMethod == null) {
                    countMethod = findMethod(target.getClass(), StringDecoder.decodeString(""), new Class[0]);
                }
                if (countMethod != null) {
                    int count = (Integer) countMethod.invoke(target, new Object[0]);
                    Method itemMethod = findMethod(target.getClass(), NameDecoder.lookupName((Object) ""), Integer.TYPE);
                    if (itemMethod == null) {
                        itemMethod = findMethod(target.getClass(), StringDecoder.decodeString(""), Integer.TYPE);
                    }
                    if (itemMethod != null) {
                        for (int itemIndex = 0; itemIndex < count; itemIndex++) {
                            Object item = itemMethod.invoke(target, itemIndex);
                            Rectangle itemRectangle;
                            if (item != null && (itemRectangle = toRectangle(item)) != null
                                    && itemRectangle.contains(localPoint)) {
                                index = itemIndex;
                                rectangle = itemRectangle;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // The accessibility-API fallbacks run outside the reflective try block, so they still work
        // when reflection failed.
        AccessibleContext accessibleContext = ((Accessible) target).getAccessibleContext();
        AccessibleComponent accessibleComponent;
        if (index == -1 && accessibleContext != null
                && (accessibleComponent = accessibleContext.getAccessibleComponent()) != null) {
            try {
                // The child returned at the point is rejected if it is the target itself or has a
                // negative index in its parent. Its screen location is converted back into target
                // coordinates because the final step converts the rectangle to screen coordinates
                // again.
                Accessible accessibleAt = accessibleComponent.getAccessibleAt(localPoint);
                AccessibleContext childContext;
                int indexInParent;
                AccessibleComponent childComponent;
                if (accessibleAt != null && accessibleAt != target
                        && (childContext = accessibleAt.getAccessibleContext()) != null
                        && (indexInParent = childContext.getAccessibleIndexInParent()) >= 0
                        && (childComponent = childContext.getAccessibleComponent()) != null) {
                    Point locationOnScreen = childComponent.getLocationOnScreen();
                    Dimension size = childComponent.getSize();
                    if (locationOnScreen != null && size != null) {
                        index = indexInParent;
                        Point childPoint = new Point(locationOnScreen.x, locationOnScreen.y);
                        try {
                            SwingUtilities.convertPointFromScreen(childPoint, target);
                        } catch (Exception e) {
                        }
                        rectangle = new Rectangle(childPoint.x, childPoint.y, size.width, size.height);
                    }
                }
            } catch (Exception e) {
            }
        }
        // Last fallback: showing children are scanned in order and compared in screen coordinates
        // using the unconverted screenPoint.
        if (index == -1 && accessibleContext != null) {
            int childCount = accessibleContext.getAccessibleChildrenCount();
            for (int childIndex = 0; childIndex < childCount; childIndex++) {
                Accessible accessibleChild = accessibleContext.getAccessibleChild(childIndex);
                AccessibleContext childContext;
                AccessibleComponent childComponent;
                if (accessibleChild != null && (childContext = accessibleChild.getAccessibleContext()) != null
                        && (childComponent = childContext.getAccessibleComponent()) != null
                        && childComponent.isShowing()) {
                    Point locationOnScreen = childComponent.getLocationOnScreen();
                    Dimension size = childComponent.getSize();
                    if (locationOnScreen != null && size != null
                            && new Rectangle(locationOnScreen.x, locationOnScreen.y, size.width, size.height).contains(screenPoint)) {
                        index = childContext.getAccessibleIndexInParent();
                        // A child's reported index is used unless it is -1 or out of range. For
                        // example, a child at loop position 2 that reports 7 among 5 children gets
                        // index 2.
                        if (index == -1 || index >= childCount) {
                            index = childIndex;
                        }
                        Point childPoint = new Point(locationOnScreen.x, locationOnScreen.y);
                        try {
                            SwingUtilities.convertPointFromScreen(childPoint, target);
                        } catch (Exception e) {
                        }
                        rectangle = new Rectangle(childPoint.x, childPoint.y, size.width, size.height);
                        break;
                    }
                }
            }
        }
        // Only the rectangle's top-left corner is converted to screen coordinates, and width and
        // height are kept. The rectangle then goes through RectangleUtil.scaleRectangle before it
        // is returned.
        if (index != -1) {
            setIndex(target, index);
            if (rectangle != null) {
                Point screenLocation = new Point(rectangle.x, rectangle.y);
                try {
                    SwingUtilities.convertPointToScreen(screenLocation, target);
                } catch (Exception e) {
                }
                return new Object[]{target, RectangleUtil.scaleRectangle(
                        new Rectangle(screenLocation.x, screenLocation.y, rectangle.width, rectangle.height))};
            }
        }
        return null;
    }

    /**
     * Only classes whose names match one of two decoded patterns are redirected. For those, the
     * nearest accepted ancestor is returned. Any other class, or a class with no accepted
     * ancestor, returns the component unchanged.
     */
    private Component findAccessibleAncestor(Component comp) {
        String name = comp.getClass().getName();
        if (!(name.contains(NameDecoder.lookupName((Object) "")) || name.endsWith(StringDecoder.decodeString("")))) {
            return comp;
        }
        Container parent = comp.getParent();
        while (parent != null) {
            if (accepts(parent)) {
                return parent;
            }
            parent = parent.getParent();
        }
        return comp;
    }

    /**
     * A no-arg bounds getter is preferred. Otherwise a location getter and a size getter are
     * combined. Returns null if either is missing or returns null, or if a return type does not
     * match its cast, since that exception is caught.
     */
    private Rectangle toRectangle(Object obj) {
        try {
            Method boundsMethod = findMethod(obj.getClass(), NameDecoder.lookupName((Object) ""), new Class[0]);
            if (boundsMethod != null) {
                return (Rectangle) boundsMethod.invoke(obj, new Object[0]);
            }
            Method locationMethod = findMethod(obj.getClass(), StringDecoder.decodeString(""), new Class[0]);
            Method sizeMethod = findMethod(obj.getClass(), NameDecoder.lookupName((Object) ""), new Class[0]);
            if (locationMethod == null || sizeMethod == null) {
                return null;
            }
            Point point = (Point) locationMethod.invoke(obj, new Object[0]);
            Dimension dimension = (Dimension) sizeMethod.invoke(obj, new Object[0]);
            if (point == null || dimension == null) {
                return null;
            }
            return new Rectangle(point.x, point.y, dimension.width, dimension.height);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the scaled screen bounds of the child whose index is in the filter, as {obj,
     * rectangle}, or {obj, null} when the index is missing, unparsable or negative, or when no
     * bounds can be found. Null is returned only when obj is not accepted, which separates
     * "unsupported" from "no bounds".
     */
    @Override
    public Object[] getProperty(Object obj, Filter filter) {
        if (!accepts(obj)) {
            return null;
        }
        if (filter.conditions != null && filter.conditions.containsKey(StringDecoder.decodeString(""))) {
            int index = -1;
            try {
                index = Integer.parseInt(((Condition) filter.conditions.get(NameDecoder.lookupName((Object) ""))).expected);
            } catch (Exception e) {
            }
            // Reflective bounds are in component coordinates and need obj to be a Component to be
            // converted. Any other accepted object goes straight to the accessible-child path.
            if (index >= 0) {
                Rectangle rectangle = getBounds(obj, index);
                if (rectangle != null && (obj instanceof Component)) {
                    Point point = new Point(rectangle.x, rectangle.y);
                    try {
                        SwingUtilities.convertPointToScreen(point, (Component) obj);
                    } catch (Exception e) {
                    }
                    Rectangle screenRectangle = new Rectangle(point.x, point.y, rectangle.width, rectangle.height);
                    Object[] result = new Object[2];
                    result[0] = obj;
                    result[1] = RectangleUtil.scaleRectangle(screenRectangle);
                    return result;
                }
                if (obj instanceof Accessible) {
                    AccessibleContext accessibleContext = ((Accessible) obj).getAccessibleContext();
                    if (accessibleContext != null && index < accessibleContext.getAccessibleChildrenCount()) {
                        Accessible accessibleChild = accessibleContext.getAccessibleChild(index);
                        if (!(accessibleChild == null || accessibleChild.getAccessibleContext() == null)) {
                            AccessibleComponent accessibleComponent = accessibleChild.getAccessibleContext().getAccessibleComponent();
                            if (accessibleComponent != null) {
                                // Accessible child locations are already in screen coordinates, so
                                // here the rectangle is scaled without any conversion.
                                Point locationOnScreen = accessibleComponent.getLocationOnScreen();
                                Dimension size = accessibleComponent.getSize();
                                if (!(locationOnScreen == null || size == null)) {
                                    Rectangle screenRectangle = new Rectangle(locationOnScreen.x, locationOnScreen.y, size.width, size.height);
                                    Object[] result = new Object[2];
                                    result[0] = obj;
                                    result[1] = RectangleUtil.scaleRectangle(screenRectangle);
                                    return result;
                                }
                            }
                        }
                    }
                }
                return new Object[]{obj, null};
            }
        }
        return new Object[]{obj, null};
    }

    /**
     * Looks up bounds in order: a range or single-index bounds method, then the bounds of the item
     * at that index. Because both share one try, an exception from the bounds method also skips
     * the item lookup.
     */
    private Rectangle getBounds(Object obj, int index) {
        Rectangle rectangle = null;
        try {
            Method boundsMethod = findMethod(obj.getClass(), StringDecoder.decodeString(""), Integer.TYPE, Integer.TYPE);
            if (boundsMethod == null) {
                boundsMethod = findMethod(obj.getClass(), NameDecoder.lookupName((Object) ""), Integer.TYPE);
            }
            if (boundsMethod == null) {
                boundsMethod = findMethod(obj.getClass(), StringDecoder.decodeString(""), Integer.TYPE);
            }
            if (boundsMethod != null) {
                if (boundsMethod.getParameterTypes().length == 2) {
                    Object[] args = new Object[2];
                    args[0] = Integer.valueOf(index);
                    args[1] = Integer.valueOf(index);
                    rectangle = (Rectangle) boundsMethod.invoke(obj, args);
                } else {
                    rectangle = (Rectangle) boundsMethod.invoke(obj, Integer.valueOf(index));
                }
            }
            if (rectangle == null) {
                Method itemMethod = findMethod(obj.getClass(), NameDecoder.lookupName((Object) ""), Integer.TYPE);
                if (itemMethod == null) {
                    itemMethod = findMethod(obj.getClass(), StringDecoder.decodeString(""), Integer.TYPE);
                }
                if (itemMethod != null) {
                    Object item = itemMethod.invoke(obj, Integer.valueOf(index));
                    if (item != null) {
                        rectangle = toRectangle(item);
                    }
                }
            }
        } catch (Exception e) {
        }
        // The private cell-rectangle method is tried only when nothing was found and the class
        // name matches one exact name. It is called with (0, index, count, 1) so the rectangle
        // covers the full width of that row.
        if (rectangle != null || !NameDecoder.lookupName((Object) "").equals(obj.getClass().getName())) {
            return rectangle;
        }
        try {
            Method countMethod = obj.getClass().getMethod(StringDecoder.decodeString(""), new Class[0]);
            int count = ((Integer) countMethod.invoke(obj, new Object[0])).intValue();
            Method declaredMethod = obj.getClass().getDeclaredMethod(NameDecoder.lookupName((Object) ""),
                    Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE);
            declaredMethod.setAccessible(true);
            Object[] args = new Object[4];
            args[0] = 0;
            args[1] = Integer.valueOf(index);
            args[2] = Integer.valueOf(count);
            args[3] = 1;
            return (Rectangle) declaredMethod.invoke(obj, args);
        } catch (Exception e) {
            return rectangle;
        }
    }

    /**
     * Builds a text locator for the cached child: the class's simple name, a separator, the index,
     * an optional label part, and a closing suffix. Returns null until hitTest has cached a
     * non-negative index for this component.
     */
    @Override
    public String describeComponent(Object obj) {
        if (!accepts(obj)) {
            return null;
        }
        Integer index = getIndex(obj);
        if (index == null || index.intValue() < 0) {
            return null;
        }
        if (!(obj instanceof Accessible)) {
            return null;
        }
        if (((Accessible) obj).getAccessibleContext() == null) {
            return null;
        }
        String simpleName = obj.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so a decoded fallback is used instead.
        if (simpleName == null || simpleName.isEmpty()) {
            simpleName = StringDecoder.decodeString("");
        }
        StringBuilder sb = new StringBuilder(simpleName);
        String childLabel = getChildLabel(obj, index.intValue());
        sb.append(NameDecoder.lookupName((Object) "")).append(index);
        // When ConfigLoader.verboseEnabled is set, labels that match a decoded pattern are left
        // out. Any label that is kept has one decoded substring replaced by another before it is
        // appended.
        if (childLabel != null && !childLabel.isEmpty()
                && (!ConfigLoader.verboseEnabled || !childLabel.matches(StringDecoder.decodeString("")))) {
            sb.append(NameDecoder.lookupName((Object) ""))
                    .append(childLabel.replace(StringDecoder.decodeString(""), NameDecoder.lookupName((Object) "")));
        }
        sb.append(StringDecoder.decodeString(""));
        return sb.toString();
    }

    /**
     * Label sources are tried in order until one gives non-blank text: the child's accessible
     * name, its description, its current value, its display getters, then the container's own
     * display getters, then an item fetched by index. Because the container is tried before the
     * item getter, the result can describe the container rather than the child.
     */
    private String getChildLabel(Object obj, int index) {
        String label = null;
        AccessibleContext accessibleContext;
        Accessible accessibleChild;
        if (obj instanceof Accessible && (accessibleContext = ((Accessible) obj).getAccessibleContext()) != null
                && index < accessibleContext.getAccessibleChildrenCount()
                && (accessibleChild = accessibleContext.getAccessibleChild(index)) != null) {
            AccessibleContext childContext = accessibleChild.getAccessibleContext();
            if (childContext != null) {
                label = trimToNull(childContext.getAccessibleName());
                if (label == null) {
                    label = trimToNull(childContext.getAccessibleDescription());
                }
                AccessibleValue accessibleValue;
                if (label == null && (accessibleValue = childContext.getAccessibleValue()) != null
                        && accessibleValue.getCurrentAccessibleValue() != null) {
                    label = trimToNull(accessibleValue.getCurrentAccessibleValue().toString());
                }
            }
            if (label == null) {
                label = getDisplayText(accessibleChild);
            }
        }
        if (label == null) {
            label = getDisplayText(obj);
        }
        if (label == null) {
            try {
                Method itemMethod = findMethod(obj.getClass(), StringDecoder.decodeString(""), Integer.TYPE);
                if (itemMethod == null) {
                    itemMethod = findMethod(obj.getClass(), NameDecoder.lookupName((Object) ""), Integer.TYPE);
                }
                if (itemMethod != null) {
                    Object item = itemMethod.invoke(obj, Integer.valueOf(index));
                    if (item != null) {
                        AccessibleContext itemContext;
                        // The item's accessible name is assigned inside the condition. Its
                        // description is tried only when that name is blank. For items that are
                        // not Accessible, this step leaves the label null.
                        if ((item instanceof Accessible)
                                && (itemContext = ((Accessible) item).getAccessibleContext()) != null
                                && (label = trimToNull(itemContext.getAccessibleName())) == null) {
                            label = trimToNull(itemContext.getAccessibleDescription());
                        }
                        if (label == null) {
                            label = getDisplayText(item);
                        }
                        if (label == null) {
                            label = trimToNull(item.toString());
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return trimToNull(label);
    }

    /**
     * Six no-arg getters are tried in order, and the first one giving non-blank text wins. Each
     * getter is guarded on its own, so one that throws does not stop the rest.
     */
    private String getDisplayText(Object obj) {
        if (obj == null) {
            return null;
        }
        for (String methodName : new String[]{StringDecoder.decodeString(""), NameDecoder.lookupName((Object) ""),
                StringDecoder.decodeString(""), NameDecoder.lookupName((Object) ""),
                StringDecoder.decodeString(""), NameDecoder.lookupName((Object) "")}) {
            try {
                Method method = findMethod(obj.getClass(), methodName, new Class[0]);
                if (method != null) {
                    Object value = method.invoke(obj, new Object[0]);
                    if (value != null) {
                        String text = trimToNull(value.toString());
                        if (text != null) {
                            return text;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Only public methods, inherited ones included, are found. A missing method gives null instead
     * of an exception, which lets each fallback chain above move on quietly.
     */
    private Method findMethod(Class cls, String name, Class... parameterTypes) {
        try {
            return cls.getMethod(name, parameterTypes);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An object must be Accessible and its class name must start with one of two decoded prefixes.
     * It is then accepted if its accessible role is one of the listed container roles, or if its
     * lowercased class name contains one of the decoded fragments. A null context skips the role
     * check and leaves only the name test.
     */
    @Override
    public boolean accepts(Object obj) {
        if (obj == null || !(obj instanceof Accessible)) {
            return false;
        }
        String name = obj.getClass().getName();
        if (!name.startsWith(NameDecoder.lookupName((Object) "")) && !name.startsWith(StringDecoder.decodeString(""))) {
            return false;
        }
        AccessibleContext accessibleContext = ((Accessible) obj).getAccessibleContext();
        if (accessibleContext != null) {
            AccessibleRole accessibleRole = accessibleContext.getAccessibleRole();
            if (accessibleRole == AccessibleRole.LIST || accessibleRole == AccessibleRole.TABLE || accessibleRole == AccessibleRole.TREE || accessibleRole == AccessibleRole.PAGE_TAB_LIST || accessibleRole == AccessibleRole.TOOL_BAR || accessibleRole == AccessibleRole.COMBO_BOX || accessibleRole == AccessibleRole.MENU || accessibleRole == AccessibleRole.POPUP_MENU || accessibleRole == AccessibleRole.ROW_HEADER || accessibleRole == AccessibleRole.COLUMN_HEADER) {
                return true;
            }
        }
        String lowerCase = name.toLowerCase();
        if (lowerCase.contains(NameDecoder.lookupName((Object) "")) || lowerCase.contains(StringDecoder.decodeString("")) || lowerCase.contains(NameDecoder.lookupName((Object) "")) || lowerCase.contains(StringDecoder.decodeString("")) || lowerCase.contains(NameDecoder.lookupName((Object) "")) || lowerCase.contains(StringDecoder.decodeString("")) || lowerCase.contains(NameDecoder.lookupName((Object) "")) || lowerCase.contains(StringDecoder.decodeString("")) || lowerCase.contains(NameDecoder.lookupName((Object) ""))) {
            return true;
        }
        return false;
    }

    /**
     * Returns a one-element array holding the value, or null when the object is not accepted, has
     * no context, or the property cannot be resolved. Property names are compared without regard
     * to case.
     */
    @Override
    public Object[] getProperty(Object obj, String property) {
        if (!accepts(obj)) {
            return null;
        }
        AccessibleContext accessibleContext = ((Accessible) obj).getAccessibleContext();
        if (accessibleContext == null) {
            return null;
        }
        Object target = obj;
        Integer index = getIndex(obj);
        // The cached index is checked against the current child count, since children may have
        // changed since hitTest. When it is out of range, the container itself is used.
        if (index != null && index.intValue() >= 0 && index.intValue() < accessibleContext.getAccessibleChildrenCount()) {
            Accessible accessibleChild = accessibleContext.getAccessibleChild(index.intValue());
            if (!(accessibleChild == null || accessibleChild.getAccessibleContext() == null)) {
                accessibleContext = accessibleChild.getAccessibleContext();
                target = accessibleChild;
            }
        }
        if (NameDecoder.lookupName((Object) "").equalsIgnoreCase(property)) {
            Object[] result = new Object[1];
            result[0] = accessibleContext.getAccessibleName();
            return result;
        } else if (StringDecoder.decodeString("").equalsIgnoreCase(property)) {
            Object[] result = new Object[1];
            result[0] = accessibleContext.getAccessibleDescription();
            return result;
        } else if (NameDecoder.lookupName((Object) "").equalsIgnoreCase(property)) {
            AccessibleRole accessibleRole = accessibleContext.getAccessibleRole();
            String roleName = null;
            if (accessibleRole != null) {
                // The role is reported as its display string, which AccessibleRole localizes for
                // the default locale.
                roleName = accessibleRole.toDisplayString();
            }
            Object[] result = new Object[1];
            result[0] = roleName;
            return result;
        } else if (StringDecoder.decodeString("").equalsIgnoreCase(property) || NameDecoder.lookupName((Object) "").equalsIgnoreCase(property) || "".equalsIgnoreCase(property)) {
            Object[] result = new Object[1];
            result[0] = Integer.valueOf(accessibleContext.getAccessibleChildrenCount());
            return result;
        } else if (StringDecoder.decodeString("").equalsIgnoreCase(property)) {
            Object[] result = new Object[1];
            result[0] = Integer.valueOf(accessibleContext.getAccessibleIndexInParent());
            return result;
        } else {
            // For these keys the current accessible value is returned as a string. One key falls
            // back to the accessible name when there is no value. The other falls through to the
            // reflective getters.
            if ("".equalsIgnoreCase(property) || NameDecoder.lookupName((Object) "").equalsIgnoreCase(property)) {
                AccessibleValue accessibleValue = accessibleContext.getAccessibleValue();
                if (!(accessibleValue == null || accessibleValue.getCurrentAccessibleValue() == null)) {
                    Object[] result = new Object[1];
                    result[0] = accessibleValue.getCurrentAccessibleValue().toString();
                    return result;
                } else if ("".equalsIgnoreCase(property)) {
                    Object[] result = new Object[1];
                    result[0] = accessibleContext.getAccessibleName();
                    return result;
                }
            }
            // Getters are tried on the target object (the container or the cached child) first,
            // then on its accessible context.
            Object targetValue = readProperty(target, property);
            if (targetValue != null) {
                Object[] result = new Object[1];
                result[0] = targetValue;
                return result;
            }
            Object contextValue = readProperty(accessibleContext, property);
            if (contextValue != null) {
                Object[] result = new Object[1];
                result[0] = contextValue;
                return result;
            }
            return null;
        }
    }

    /**
     * Null values and objects that are not accepted are ignored without any error. Like
     * getProperty, this works on the cached child whenever the cached index is still in range.
     */
    @Override
    public void setProperty(Object obj, String property, Object value) {
        if (accepts(obj) && value != null) {
            AccessibleContext accessibleContext = ((Accessible) obj).getAccessibleContext();
            if (accessibleContext != null) {
                Object target = obj;
                Integer index = getIndex(obj);
                if (index != null && index.intValue() >= 0 && index.intValue() < accessibleContext.getAccessibleChildrenCount()) {
                    Accessible accessibleChild = accessibleContext.getAccessibleChild(index.intValue());
                    if (!(accessibleChild == null || accessibleChild.getAccessibleContext() == null)) {
                        accessibleContext = accessibleChild.getAccessibleContext();
                        target = accessibleChild;
                    }
                }
                if ("".equalsIgnoreCase(property) || NameDecoder.lookupName((Object) "").equalsIgnoreCase(property)) {
                    // Editable text takes priority. Otherwise the value must parse as a double. A
                    // non-numeric value returns without change and without trying the reflective
                    // setters.
                    AccessibleEditableText accessibleEditableText = accessibleContext.getAccessibleEditableText();
                    if (accessibleEditableText != null) {
                        accessibleEditableText.setTextContents(value.toString());
                        return;
                    }
                    AccessibleValue accessibleValue = accessibleContext.getAccessibleValue();
                    if (accessibleValue != null) {
                        try {
                            accessibleValue.setCurrentAccessibleValue(Double.valueOf(Double.parseDouble(value.toString())));
                            return;
                        } catch (NumberFormatException e) {
                            return;
                        }
                    }
                }
                // A setter is tried on the target first and then on its accessible context. The
                // result of the second attempt is ignored.
                if (!invokeSetter(target, property, value)) {
                    invokeSetter(accessibleContext, property, value);
                    return;
                }
                return;
            }
        }
    }

    /**
     * The setter name is a decoded prefix followed by the property name with its first letter
     * uppercased. For example, "visible" becomes the prefix followed by "Visible". The first
     * public one-argument method with that name is used. Because getMethods returns methods in no
     * particular order, which overload gets picked is not fixed.
     */
    private boolean invokeSetter(Object obj, String property, Object value) {
        Object argument;
        Method method;
        if (obj == null || property == null || property.isEmpty()) {
            return false;
        }
        String setterName = StringDecoder.decodeString("") + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        try {
            for (Method candidate : obj.getClass().getMethods()) {
                if (candidate.getName().equals(setterName) && candidate.getParameterTypes().length == 1) {
                    Class<?> cls = candidate.getParameterTypes()[0];
                    // Values are converted from their string form for int, boolean and double
                    // parameters, so "42" becomes Integer 42 and "true" becomes Boolean.TRUE. A
                    // failed conversion or invocation is caught and gives false, and no other
                    // overload is tried.
                    if (cls == Integer.TYPE || cls == Integer.class) {
                        argument = Integer.valueOf(value.toString());
                        method = candidate;
                    } else if (cls == Boolean.TYPE || cls == Boolean.class) {
                        argument = Boolean.valueOf(value.toString());
                        method = candidate;
                    } else if (cls == Double.TYPE || cls == Double.class) {
                        argument = Double.valueOf(value.toString());
                        method = candidate;
                    } else {
                        argument = value;
                        if (cls == String.class) {
                            argument = value.toString();
                        }
                        method = candidate;
                    }
                    method.invoke(obj, new Object[]{argument});
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Two getter prefixes are tried with the capitalized property name. The second is used only if
     * the first one is missing or throws. If the first getter exists and returns null, that null
     * is returned.
     */
    private Object readProperty(Object obj, String property) {
        if (obj == null || property == null || property.isEmpty()) {
            return null;
        }
        String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        try {
            return obj.getClass().getMethod(StringDecoder.decodeString("") + suffix, new Class[0]).invoke(obj, new Object[0]);
        } catch (Exception e) {
            try {
                return obj.getClass().getMethod(NameDecoder.lookupName((Object) "") + suffix, new Class[0]).invoke(obj, new Object[0]);
            } catch (Exception e1) {
                return null;
            }
        }
    }

    /**
     * The accessibility child count is used when it is positive. Otherwise reflective count
     * getters are tried. A missing getter, a non-Integer result or a failure all give 0.
     */
    private int getAccessibleChildCount(Object obj) {
        AccessibleContext accessibleContext;
        int childCount;
        if (obj instanceof Accessible && (accessibleContext = ((Accessible) obj).getAccessibleContext()) != null
                && (childCount = accessibleContext.getAccessibleChildrenCount()) > 0) {
            return childCount;
        }
        try {
            Method countMethod = findMethod(obj.getClass(), StringDecoder.decodeString(""), new Class[0]);
            if (countMethod == null) {
                countMethod = findMethod(obj.getClass(), NameDecoder.lookupName((Object) ""), new Class[0]);
            }
            if (countMethod == null) {
                countMethod = findMethod(obj.getClass(), StringDecoder.decodeString(""), new Class[0]);
            }
            Object result;
            if (countMethod == null || !((result = countMethod.invoke(obj, new Object[0])) instanceof Integer)) {
                return 0;
            }
            return (Integer) result;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns null when hitTest has never stored an index for this object or the entry has been
     * collected.
     */
    private Integer getIndex(Object obj) {
        Integer index;
        synchronized (indexCache) {
            index = (Integer) indexCache.get(obj);
        }
        return index;
    }

    /**
     * Called only from hitTest, so the cached index always comes from the most recent successful
     * hit on the component.
     */
    private void setIndex(Component component, int index) {
        synchronized (indexCache) {
            indexCache.put(component, Integer.valueOf(index));
        }
    }

    /**
     * Surrounding whitespace is removed, and an empty result becomes null. For example, "  Save "
     * gives "Save" and "   " gives null, so callers need only one null check to move on to the
     * next fallback.
     */
    private String trimToNull(String str) {
        if (str == null) {
            return null;
        }
        String trimmed = str.trim();
        if (trimmed.length() == 0) {
            return null;
        }
        return trimmed;
    }
}
