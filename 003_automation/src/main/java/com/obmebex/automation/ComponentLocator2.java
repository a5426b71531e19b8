/*
 * Finds and measures one item inside a list-like Swing component, and keeps the chosen item as a
 * zero-based index in a static weak map keyed by the target object. Either matches() or
 * describeComponent() must run first to store that index. matches() takes the index from a rule,
 * and describeComponent() takes it from a screen point via a reflectively found helper method.
 * findValue(), getPropertyValues() and describeSelectedItem() then read the stored index.
 * findBounds() turns the index into a rectangle in component coordinates, which callers move to
 * screen coordinates and scale.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

public class ComponentLocator2 implements Matcher {
    /**
     * Shared by every instance. Keys are weakly held, so an entry disappears once its component is
     * collected. A stored null value reads the same as no entry.
     */
    private static final Map cachedIndex = new WeakHashMap();
    private static final String EMPTY_STRING = "";

    public ComponentLocator2() {
    }

    /**
     * Property writes are accepted and ignored.
     */
    @Override
    public void setProperty(Object target, String name, Object value) {
    }

    private Integer getCachedIndex(Object component) {
        return (Integer) cachedIndex.get(component);
    }

    @Override
    public boolean isList(Object target) {
        // Any target with a stored index counts as a list without the class-name check. matches()
        // clears the index first, so its own call falls through to the name comparison.
        if (target == null) {
            return false;
        } else if (this.getCachedIndex(target) != null) {
            return true;
        } else {
            String className = target.getClass().getName();
            return "".equals(className);
        }
    }

    private void setCachedIndex(Object target, Integer index) {
        cachedIndex.put(target, index);
    }

    // Follows a chain of three no-argument getters, resolved reflectively by name.
    private Object getInnerValue(Object target) throws Exception {
        Method getter;
        // A missing method or a null intermediate value throws here. Every caller in this class
        // wraps the call in a catch of Exception.
        Object value = target.getClass().getMethod(PortListener.decryptString(""), new Class[0]).invoke(target, new Object[0]);
        getter = value.getClass().getMethod(ClassFilter.unscramble(""), new Class[0]);
        value = getter.invoke(value, new Object[0]);
        getter = value.getClass().getMethod(PortListener.decryptString(""), new Class[0]);
        value = getter.invoke(value, new Object[0]);
        return value;
    }

    @Override
    public String getTypeName() {
        return PortListener.decryptString("");
    }

    @Override
    public boolean matches(Object target, Rule rule) {
        // Clearing first means a failed or non-numeric match leaves no stale index from an earlier
        // lookup.
        this.setCachedIndex(target, (Integer) null);
        if (!this.isList(target)) {
            return false;
        } else if (rule.pattern == null || rule.pattern.equals(ClassFilter.unscramble("")) || rule.pattern.equals(this.getTypeName())) {
            // An index rule takes priority over a position rule. The index is zero-based and the
            // position one-based, so index text "2" is checked against a position matcher with
            // "3".
            TextMatcher indexMatcher = (TextMatcher) rule.rules.get(PortListener.decryptString(""));
            TextMatcher positionMatcher = (TextMatcher) rule.rules.get("");
            if (indexMatcher != null) {
                try {
                    // Non-numeric index text throws NumberFormatException and yields false,
                    // leaving the index cleared.
                    int index = Integer.parseInt(indexMatcher.text);
                    if (positionMatcher != null && !positionMatcher.matches2(String.valueOf(index + 1))) {
                        return false;
                    }

                    this.setCachedIndex(target, Integer.valueOf(index));
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            } else if (positionMatcher != null) {
                String positionText = positionMatcher.text;

                try {
                    // Position text "3" stores index 2. Zero, negative or non-numeric text is
                    // rejected.
                    int position = Integer.parseInt(positionText);
                    if (position > 0) {
                        this.setCachedIndex(target, Integer.valueOf(position - 1));
                        return true;
                    } else {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    Log.logDebug(ClassFilter.unscramble("") + e);
                    return false;
                }
            } else {
                // Without an index or position rule, any list matches but no index is stored, so
                // findValue() later returns null.
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Scans the helper class's public methods for the first one with the expected name, exactly
     * two parameters and an int or Integer second parameter. Any failure, including a
     * non-Component target, is logged and yields null.
     */
    private Rectangle findBounds(Object target, int index) {
        try {
            Object inner = this.getInnerValue(target);
            Class helperClass = target.getClass().getClassLoader().loadClass(ClassFilter.unscramble(""));
            Method[] methods = helperClass.getMethods();
            Method offsetMethod = null;
            Method[] candidates = methods;
            int count = methods.length;

            for (int i = 0; i < count; ++i) {
                Method candidate = candidates[i];
                if (PortListener.decryptString("").equals(candidate.getName())) {
                    Log.logDebug(ClassFilter.unscramble("") + candidate);
                    Class[] parameterTypes = candidate.getParameterTypes();
                    if (parameterTypes.length == 2 && (parameterTypes[1] == Integer.TYPE || parameterTypes[1] == Integer.class)) {
                        offsetMethod = candidate;
                        break;
                    }
                }
            }

            if (offsetMethod == null) {
                Log.logDebug(PortListener.decryptString(""));
                return null;
            } else {
                // Invoked with a null receiver, so the method must be static. Offsets at index and
                // index + 1 give the item's top and bottom. For example, 40 and 60 give a
                // rectangle at y 40 with height 20, spanning the full component width from x 0.
                int top = ((Integer) offsetMethod.invoke((Object) null, new Object[]{inner, Integer.valueOf(index)})).intValue();
                int bottom = ((Integer) offsetMethod.invoke((Object) null, new Object[]{inner, Integer.valueOf(index + 1)})).intValue();
                int height = bottom - top;
                int width = ((Component) target).getWidth();
                return new Rectangle(0, top, width, height);
            }
        } catch (Exception e) {
            Log.logDebug(ClassFilter.unscramble("") + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the component and the scaled screen rectangle of the item under the given screen
     * point, or null.
     */
    @Override
    public Object[] describeComponent(Component component, int screenX, int screenY) {
        try {
            Point point = new Point(screenX, screenY);
            SwingUtilities.convertPointFromScreen(point, component);
            Log.logDebug(PortListener.decryptString("") + point);
            Object inner = this.getInnerValue(component);
            Log.logDebug(ClassFilter.unscramble("") + (inner != null ? inner.getClass().getName() : PortListener.decryptString("")));
            if (inner != null) {
                Class helperClass = component.getClass().getClassLoader().loadClass(ClassFilter.unscramble(""));
                Method[] methods = helperClass.getMethods();
                Method lookupMethod = null;
                Method[] candidates = methods;
                int count = methods.length;

                for (int i = 0; i < count; ++i) {
                    Method candidate = candidates[i];
                    // Takes the first public helper method with the expected name and two
                    // parameters, without checking their types.
                    if (PortListener.decryptString("").equals(candidate.getName()) && candidate.getParameterTypes().length == 2) {
                        lookupMethod = candidate;
                        break;
                    }
                }

                Log.logDebug(ClassFilter.unscramble("") + (lookupMethod != null));
                if (lookupMethod != null) {
                    // The helper maps the inner value and the local point to an item index. A
                    // negative result means no item is at that point.
                    int index = ((Integer) lookupMethod.invoke((Object) null, new Object[]{inner, point})).intValue();
                    Log.logDebug(PortListener.decryptString("") + index);
                    if (index >= 0) {
                        // Stored before measuring, so the index survives even though a later
                        // failure clears it again.
                        this.setCachedIndex(component, Integer.valueOf(index));
                        Rectangle bounds = this.findBounds(component, index);
                        Log.logDebug(ClassFilter.unscramble("") + bounds);
                        if (bounds != null) {
                            // Only the origin is converted to screen coordinates. Width and height
                            // stay, and ScreenScaling then adjusts the whole rectangle.
                            Point location = new Point(bounds.x, bounds.y);
                            SwingUtilities.convertPointToScreen(location, component);
                            bounds.setLocation(location);
                            Rectangle scaled = ScreenScaling.scaleRectangleToScreen(bounds);
                            return new Object[]{component, scaled};
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.logDebug(PortListener.decryptString("") + e);
            e.printStackTrace();
        }

        // Every path that finds nothing clears the cached index.
        this.setCachedIndex(component, (Integer) null);
        return null;
    }

    /**
     * Performs no lookup of its own and depends entirely on the index stored by a previous
     * matches() or describeComponent() call. It returns the same pair shape as
     * describeComponent().
     */
    @Override
    public Object[] findValue(Object target, Rule rule) {
        if (!this.isList(target)) {
            return null;
        } else {
            Integer index = this.getCachedIndex(target);
            if (index != null && index.intValue() >= 0) {
                Rectangle bounds = this.findBounds(target, index.intValue());
                if (bounds != null) {
                    Point location = new Point(bounds.x, bounds.y);
                    SwingUtilities.convertPointToScreen(location, (Component) target);
                    bounds.setLocation(location);
                    Rectangle scaled = ScreenScaling.scaleRectangleToScreen(bounds);
                    return new Object[]{target, scaled};
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    @Override
    public Object[] getPropertyValues(Object target, String property) {
        // -1 stands for no stored index.
        int index = -1;
        Integer cached = this.getCachedIndex(target);
        if (cached != null) {
            index = cached.intValue();
        }

        Object value;
        try {
            // For either of two property names, returns the inner value's no-argument getter
            // result plus one, so 4 gives 5. A reflective failure is printed and falls through to
            // the checks below.
            if ("".equalsIgnoreCase(property) || "".equalsIgnoreCase(property)) {
                Object inner = this.getInnerValue(target);
                if (inner != null) {
                    Method countMethod = inner.getClass().getMethod(ClassFilter.unscramble(""), new Class[0]);
                    value = countMethod.invoke(inner, new Object[0]);
                    return new Object[]{((Integer) value).intValue() + 1};
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns the one-based position as text, so stored index 2 gives "3".
        if ("".equalsIgnoreCase(property) && index != -1) {
            return new Object[]{String.valueOf(index + 1)};
        } else if ("".equalsIgnoreCase(property)) {
            // With a stored index, returns the item's scaled screen x, y, width and height.
            // Without one, a Component target reports its own size placed at its screen origin.
            if (index != -1) {
                value = this.findBounds(target, index);
                if (value != null) {
                    Point origin = new Point(((Rectangle) value).x, ((Rectangle) value).y);
                    SwingUtilities.convertPointToScreen(origin, (Component) target);
                    ((Rectangle) value).setLocation(origin);
                    Rectangle scaled = ScreenScaling.scaleRectangleToScreen((Rectangle) value);
                    return new Object[]{scaled.x, scaled.y, scaled.width, scaled.height};
                }
            } else if (target instanceof Component) {
                Rectangle bounds = ((Component) target).getBounds();
                Point origin = new Point(0, 0);
                SwingUtilities.convertPointToScreen(origin, (Component) target);
                bounds.setLocation(origin);
                Rectangle scaled = ScreenScaling.scaleRectangleToScreen(bounds);
                return new Object[]{scaled.x, scaled.y, scaled.width, scaled.height};
            }

            // Reached when findBounds() fails or the target is not a Component.
            return null;
        } else {
            return null;
        }
    }

    @Override
    public String describeSelectedItem(Object target) {
        // Combines the type name, the zero-based index and the one-based position into text.
        // Returns an empty string when no index is stored.
        Integer index = this.getCachedIndex(target);
        return index != null && index.intValue() != -1 ? ClassFilter.unscramble("") + this.getTypeName() + PortListener.decryptString("") + index + ClassFilter.unscramble("") + (index.intValue() + 1) + PortListener.decryptString("") : "";
    }
}
