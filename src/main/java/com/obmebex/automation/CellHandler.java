/*
 * Locates single rows (cells) inside a Swing component for an automation layer. It reaches the row
 * geometry through static methods found by name on a class loaded from the component's own class
 * loader, each called with an object that getAccessibleRoot reaches from the component through
 * three getters. A static weak map holds one row index per component: accepts(component, filter)
 * clears it and then sets it from the filter's conditions, hitTest sets it from a screen point or
 * clears it, and the other methods read it. Every rectangle handed out is built from the offsets
 * of row and row+1, moved to screen coordinates and passed through RectangleUtil.scaleRectangle.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

/** Handler for indexed cells of a component, located through reflective
 *  calls on the component's accessible root.  The selected index is cached.
 */
public class CellHandler implements ComboBoxHandler {
    private static final String EMPTY = "";
    /**
     * Static and shared by every instance. Keys are held weakly, so an entry disappears once its
     * component is otherwise unreachable. A stored null value reads the same as a missing key.
     */
    private static final Map cachedIndex = new WeakHashMap();

    public CellHandler() {
    }
    
    @Override
    public void setProperty(Object component, String name, Object value) {
    }

    @Override
    public String getHandlerName() {
        return StringDecoder.decode("");
    }

    @Override
    public boolean accepts(Object component) {
        if (component == null) {
            return false;
        }
        // Any cached index counts, including a negative one; otherwise the class name must equal
        // EMPTY.
        Integer index = getCachedIndex(component);
        return index != null 
            || EMPTY.equals(component.getClass().getName());
    }

    private Integer getCachedIndex(Object component) {
        return (Integer) cachedIndex.get(component);
    }

    @Override
    public Object[] getProperty(Object component, Filter f) {
        if (!accepts(component)) {
            return null;
        }
        Integer index = getCachedIndex(component);
        // A missing or negative index, such as -1, yields no rectangle.
        if (index != null && index.intValue() >= 0) {
            Rectangle bounds = getCellBounds(component, index.intValue());
            if (bounds != null) {
                Point p = new Point(bounds.x, bounds.y);
                // The cast needs an AWT Component; a ClassCastException is not caught here.
                SwingUtilities.convertPointToScreen(p, (Component) component);
                bounds.setLocation(p);
                bounds = RectangleUtil.scaleRectangle(bounds);
                return new Object[] { component, bounds };
            }
        }
        return null;
    }
    
    @Override
    public Object[] hitTest(Component owner, int x, int y) {
        try {
            Point p = new Point(x, y);
            // The index lookup works in the owner's local coordinates, so the screen point is
            // converted first.
            SwingUtilities.convertPointFromScreen(p, owner);
            Log.logDebug(StringDecoder.decode("") + p);
            Object root = getAccessibleRoot(owner);
            Log.logDebug(TextDecoder.decode("") + (root != null ? root.getClass().getName() : StringDecoder.decode("")));
            if (root != null) {
                // Find the two-argument method giving the cell index at a point
                Class type = owner.getClass().getClassLoader()
                    .loadClass(TextDecoder.decode(""));
                // Takes the first public method with the decoded name and exactly two parameters,
                // without checking their types; it is invoked with a null target, so it must be
                // static.
                Method indexOfPoint = null;
                Method[] methods = type.getMethods();
                for (int i=0, max=methods.length;i < max;i++) {
                    Method mth = methods[i];
                    if (StringDecoder.decode("").equals(mth.getName())) {
                        if (mth.getParameterTypes().length == 2) {
                            indexOfPoint = mth;
                            break;
                        }
                    }
                }
                Log.logDebug(TextDecoder.decode("") + (indexOfPoint != null));
                if (indexOfPoint != null) {
                    // A non-Integer or null result throws, and the catch below absorbs it.
                    int cellIndex = (Integer)
                        indexOfPoint.invoke(null, new Object[] { root, p });
                    Log.logDebug(StringDecoder.decode("") + cellIndex);
                    if (cellIndex >= 0) {
                        // The index is stored before the bounds exist; if they come back null,
                        // control falls through to the clearing call at the end.
                        setCachedIndex(owner, cellIndex);
                        Rectangle bounds = getCellBounds(owner, cellIndex);
                        Log.logDebug(TextDecoder.decode("") + bounds);
                        if (bounds != null) {
                            p = new Point(bounds.x, bounds.y);
                            SwingUtilities.convertPointToScreen(p, owner);
                            bounds.setLocation(p);
                            bounds = RectangleUtil.scaleRectangle(bounds);
                            return new Object[] { owner, bounds };
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            Log.logDebug(StringDecoder.decode("") + e);
            // Reflection and lookup failures are logged and swallowed, so the method still returns
            // null.
            e.printStackTrace();
        }

        // Every path that returns no rectangle ends here, including exceptions and negative
        // indices. The index cached above therefore survives only on success.
        setCachedIndex(owner, null);
        return null;
    }

    @Override
    public String describeComponent(Object component) {
        Integer index = getCachedIndex(component);
        // Only null and -1 give EMPTY; other negative values are still described. For a cached 4,
        // the text carries both 4 and 5 (zero-based and one-based).
        return index == null || index.intValue() == -1
            ? EMPTY
            : TextDecoder.decode("") + getHandlerName() + 
            StringDecoder.decode("") + index + TextDecoder.decode("")
            + (index.intValue() + 1) + StringDecoder.decode("");
    }

    /** Locate the rectangle bounding the cell with the given row.
    */
    private Rectangle getCellBounds(Object component, int row) {
        try {
            Object root = getAccessibleRoot(component);
            Class type = component.getClass().getClassLoader()
                .loadClass(TextDecoder.decode(""));
            Method method = null;
            Method[] methods = type.getMethods();
            // method holds each candidate in turn and is reset to null at the end of each pass
            // unless the loop breaks. A non-null value after the loop means the name matched,
            // there were two parameters and the second is int or Integer.
            for (int i=0, max=methods.length;i < max;i++) {
                method = methods[i];
                if (StringDecoder.decode("").equals(method.getName())) {
                    Log.logDebug(TextDecoder.decode("") + method);
                    Class[] params = method.getParameterTypes();
                    if (params.length == 2) {
                        if (params[1] == Integer.TYPE
                            || params[1] == Integer.class) {
                            break;
                        }
                    }
                }
                method = null;
            }
            if (method == null) {
                Log.logDebug(StringDecoder.decode(""));
                return null;
            }
            // Row height is the next row's start minus this row's start; starts of 40 and 58 give
            // Rectangle(0, 40, width, 18). The rectangle spans the component's full width from
            // local x 0.
            int start = ((Integer)method.invoke(null, new Object[] {
                root, row })).intValue();
            int end = ((Integer)method.invoke(null, new Object[] {
                root, row+1 })).intValue();
            Rectangle bounds =
                new Rectangle(0, start, ((Component)component).getWidth(),
                              end - start);
            return bounds;
        }
        catch(Exception e) {
            Log.logDebug(TextDecoder.decode("") + e);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean accepts(Object component, Filter f) {
        // Clearing first means a rejected filter leaves no index behind. It also leaves the
        // one-argument accepts only its class-name test to pass on.
        setCachedIndex(component, null);
        if (!accepts(component)) {
            return false;
        }

        // If type restricted, only apply to the handler's name
        if (f.name != null
            && !f.name.equals(TextDecoder.decode(""))
            && !f.name.equals(getHandlerName())) {
            return false;
        }
        
        // The second lookup uses EMPTY as its key.
        Condition nameCondition = (Condition)f.conditions.get(StringDecoder.decode(""));
        Condition indexCondition = (Condition)f.conditions.get(EMPTY);
        
        // If there's a name filter, the name value *must* match a string
        // representation of the row index
        if (nameCondition != null) {
            try {
                // The name condition carries a zero-based index that is cached as is, while the
                // index condition is checked against one-based text. For an expected value of "2",
                // the index condition must match "3" and 2 is cached. A negative number is not
                // rejected here.
                int index = Integer.parseInt(nameCondition.expected);
                if (indexCondition != null) {
                    if (!indexCondition.matches(EMPTY + (index + 1))) {
                        return false;
                    }
                }
                setCachedIndex(component, index);
                return true;
            }
            catch (NumberFormatException e) {
                // Non-numeric text rejects the filter, and the cache stays cleared.
                return false;
            }
        }
        
        if (indexCondition != null) {
            // If there's no name filter, the displayed name must be an index
            String name = indexCondition.expected;
            try {
                // Without a name condition, the expected text is one-based: "3" caches 2, while
                // "0" and negative numbers are rejected.
                int index = Integer.parseInt(name);
                if (index <= 0) {
                    return false;
                }
                setCachedIndex(component, index-1);
                return true;
            }
            catch (NumberFormatException e) {
                Log.logDebug(TextDecoder.decode("") + e);
                return false;
            }
        }        
        // Nothing further to filter
        return true;
    }

    /**
     * Follows three reflective getter calls from the component to its root object.
     */
    private Object getAccessibleRoot(Object component) throws Exception {
        // Each step calls a public no-argument method on the previous result. A null at any step
        // raises an exception that every caller catches.
        Object context = component.getClass().
            getMethod(StringDecoder.decode(""), new Class[0])
            .invoke(component, new Object[0]);
        Object ac = context.getClass().
            getMethod(TextDecoder.decode(""), new Class[0])
            .invoke(context, new Object[0]);
        Object root = ac.getClass().
            getMethod(StringDecoder.decode(""), new Class[0])
            .invoke(ac, new Object[0]);
        return root;
    }

    private void setCachedIndex(Object component, Integer index) {
        cachedIndex.put(component, index);
    }

    @Override
    public Object[] getProperty(Object component, String property) {
        Integer index = getCachedIndex(component);
        // -1 stands for no cached index.
        int i = index != null ? index.intValue() : -1;
        if (EMPTY.equalsIgnoreCase(property)
            || EMPTY.equalsIgnoreCase(property)) {
            try {
                Object root;
                if ((root = getAccessibleRoot(component)) != null) {
                    Integer size = (Integer)
                        root.getClass()
                        .getMethod(TextDecoder.decode(""), new Class[0])
                        .invoke(root, new Object[0]);
                    // The method returns the reflected size plus one. A failure only prints the
                    // trace and falls through to the checks below.
                    return new Object[] { size.intValue() + 1 };
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        if (EMPTY.equalsIgnoreCase(property) && i != -1) {
            // Returns the index as one-based text, so a cached 0 gives "1".
            return new Object[] { EMPTY + (i + 1) };
        }
        else if(EMPTY.equalsIgnoreCase(property)) {
            if (i != -1) {
                // A cached index gives that row's scaled screen bounds as four boxed ints.
                Rectangle bounds = getCellBounds(component, i);
                if (bounds != null) {
                    Point p = new Point(bounds.x, bounds.y);
                    SwingUtilities.convertPointToScreen(p, (Component) component);
                    bounds.setLocation(p);
                    bounds = RectangleUtil.scaleRectangle(bounds);
                    return new Object[] {
                        bounds.x, bounds.y, bounds.width, bounds.height };
                }
            }
            else if (component instanceof Component) {
                // Without an index, the whole component's size is used, with its location replaced
                // by the component's screen origin.
                Rectangle bounds = ((Component)component).getBounds();
                Point p = new Point(0, 0);
                SwingUtilities.convertPointToScreen(p, 
                                                    (Component) component);
                bounds.setLocation(p);
                bounds = RectangleUtil.scaleRectangle(bounds);
                return new Object[] { bounds.x, bounds.y, 
                                      bounds.width, bounds.height };
            }
        }
        // Reached when no property test matches or no bounds could be computed.
        return null;
    }
}
