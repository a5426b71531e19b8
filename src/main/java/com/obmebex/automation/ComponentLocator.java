package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Handles a component that keeps its entries, each with a value and a boundary,
 * in a private map that is read through reflection.
 */
public class ComponentLocator implements ComboBoxHandler, Callback {
    private final static String blankKey = "";
    private final static String blankValue = "";

    @Override
    public boolean accepts(Object object, Filter filter) {
        // clear the tag left from an earlier match.
        setClientTag(object, null);

        if (!accepts(object)) {
            return false;
        } else if (filter.name != null && !filter.name.equals(TempInspectableObject.splitTopLevel("")) && !getHandlerName().equals(filter.name)) {
            return false;
        }
        Condition condition = (Condition) filter.conditions.get(blankKey);
        if (condition != null) {
            // Match the condition against the values in the component's map
            Rectangle r = findBounds(object, condition);
            if (r != null) {
                // store the matched value as the client property.
                setClientTag(object, condition.expected);
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean accepts(Object object) {
        return object != null && "".equals(object.getClass().getName());
    }

    /**
     * A tag is dynamically populated at hit test.
     * This method sets the tag as a client property of the component.
     */
    private void setClientTag(Object object, String tag) {
        if (object instanceof JComponent) {
            JComponent c = (JComponent) object;
            c.putClientProperty(blankKey, tag);
        }
    }

    @Override
    public String getHandlerName() {
        return ObjectIdCache.decodeString("");
    }

    /**
     * Builds an identifier from the tag or, without a tag, from the current selection.
     *
     * @param object
     * @return the identifier, or an empty string if nothing identifies the object
     */
    @Override
    public String describeComponent(Object object) {
        String tag = getClientTag(object);
        if (tag == null || tag.isEmpty()) {
            try {
                Object selection = object.getClass().getMethod(ObjectIdCache.decodeString(""), new Class[0])
                        .invoke(object, new Object[0]);
                if (selection != null) {
                    if (selection instanceof TreePath) {
                        Object last = ((TreePath) selection).getLastPathComponent();
                        if (last != null) {
                            tag = last.toString();
                        }
                    } else if (selection.getClass().getName().equals(TempInspectableObject.splitTopLevel(""))) {
                        tag = selection.toString();
                        try {
                            Method method = selection.getClass().getMethod(ObjectIdCache.decodeString(""), new Class[0]);
                            Object text = method.invoke(selection, new Object[0]);
                            if (text != null) {
                                tag = text.toString();
                            }
                        } catch (Exception e) {
                            // keep the value found so far.
                        }
                    }
                }
            } catch (Exception e) {
                // no selection available.
            }
        }
        if (tag != null && !tag.isEmpty()) {
            return TempInspectableObject.splitTopLevel("") + getHandlerName() + ObjectIdCache.decodeString("")
                    + tag + TempInspectableObject.splitTopLevel("");
        }
        return "";
    }

    /**
     * @param object
     * @return the tag stored as a client property of the object. The tag is used
     * to identify the entry in combination with a filter condition.
     */
    private String getClientTag(Object object) {
        if (object instanceof JComponent) {
            JComponent c = (JComponent) object;
            return (String) c.getClientProperty(blankKey);
        } else {
            return null;
        }
    }

    /**
     * Find the bounds of the object and return the bound matching the condition.
     *
     * @param object
     * @param condition
     * @return null if nothing matches the condition
     */
    private Rectangle findBounds(Object object, Condition condition) {
        try {
            // get hash of cached strings and boundaries
            Field dataHash = object.getClass().getDeclaredField(TempInspectableObject.splitTopLevel(""));
            dataHash.setAccessible(true);
            Map<String, Object> hash = (Map<String, Object>) dataHash.get(object);
            if (hash != null) {
                for (Object entry : hash.values()) {
                    if (entry == null) {
                        continue;
                    }
                    Field stringField = entry.getClass().getDeclaredField(ObjectIdCache.decodeString(""));
                    stringField.setAccessible(true);
                    String value = stringField.get(entry) != null ? stringField.get(entry).toString() : blankKey;
                    if (condition.matches2(value)) {
                        Field boundsField = entry.getClass().getDeclaredField(TempInspectableObject.splitTopLevel(""));
                        boundsField.setAccessible(true);
                        return (Rectangle) boundsField.get(entry);
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a property of the component, partly through Java Reflection.
     *
     * @param object
     * @param property
     * @return the property values, or null if the property is not available
     */
    @Override
    public Object[] getProperty(Object object, String property) {
        if ("".equalsIgnoreCase(property) ||
                TempInspectableObject.splitTopLevel("").equalsIgnoreCase(property)) {
            try {
                Field dataCacheField = object.getClass().getDeclaredField(ObjectIdCache.decodeString(""));
                dataCacheField.setAccessible(true);
                Map<String, Object> cache = (Map<String, Object>) dataCacheField.get(object);
                return new Object[]{cache != null ? cache.size() : 0};

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("".equalsIgnoreCase(property)) {
            String tag = getClientTag(object);
            if (tag != null) {
                return new Object[]{tag};
            }

            // Return the last component of the selected path.
            try {
                Method method = object.getClass().getMethod(TempInspectableObject.splitTopLevel(""), new Class[0]);
                Object result = method.invoke(object, new Object[0]);
                if (result == null || !(result instanceof TreePath)) {
                    return null;
                }
                Object selected = ((TreePath) result).getLastPathComponent();
                return new Object[]{selected != null ? selected.toString() : null};
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("".equalsIgnoreCase(property)) {
            // Get the bounds from the client property where it is stored during HitTest, or the swing Component.
            String tag = getClientTag(object);
            if (tag != null) {
                Rectangle r = findBounds(object, new Condition(ObjectIdCache.decodeString(""), tag));
                if (r != null) {
                    // convert to screen coords, then to desktop coords, and return.
                    try {
                        Point loc = new Point(r.x, r.y);
                        SwingUtilities.convertPointToScreen(loc, (Component) object);
                        r = new Rectangle(r);
                        r.setLocation(loc);
                        // return a screen coord.
                        Rectangle s = RectangleUtil.scaleRectangle(r);
                        return new Object[]{s.x, s.y, s.width, s.height};
                    } catch (Exception e) {
                        return null;
                    }
                }

            } else if (object instanceof Component) {
                Rectangle r = ((Component) object).getBounds();
                Point loc = new Point(0, 0);
                SwingUtilities.convertPointToScreen(loc, (Component) object);
                r.setLocation(loc);
                r = RectangleUtil.scaleRectangle(r);
                return new Object[]{r.x, r.y, r.width, r.height};
            }
        } else if ("".equalsIgnoreCase(property)) {
            // return the text of the property's getter.
            try {
                Method method = object.getClass().getMethod(TempInspectableObject.splitTopLevel(""), new Class[0]);
                Object text = method.invoke(object, new Object[0]);
                return new Object[]{text != null ? text.toString() : null};
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (ObjectIdCache.decodeString("").equalsIgnoreCase(property)) {
            // read an object from the component, then a value from that object.
            try {
                Method method = object.getClass().getMethod(TempInspectableObject.splitTopLevel(""), new Class[0]);
                Object comboBox = method.invoke(object, new Object[0]);
                if (comboBox == null) {
                    return null;
                }
                method = comboBox.getClass().getMethod(ObjectIdCache.decodeString(""), new Class[0]);
                Object text = method.invoke(comboBox, new Object[0]);
                return new Object[]{text != null ? text.toString() : null};
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Playback raw property. Not implemented for components.
     *
     * @param object
     * @param property
     * @param value
     */
    @Override
    public void setProperty(Object object, String property, Object value) {
    }

    /**
     * Match the entry under the point and store its value as the tag of the component.
     *
     * @param component
     * @param xLoc      in screen coords
     * @param yLoc      in screen coords
     */
    @Override
    public Object[] hitTest(Component component, int xLoc, int yLoc) {
        try {
            // Get the value entries and match them to the component.
            Point loc = new Point(xLoc, yLoc);
            SwingUtilities.convertPointFromScreen(loc, component);
            Field dataHash = component.getClass().getDeclaredField(TempInspectableObject.splitTopLevel(""));
            dataHash.setAccessible(true);
            Map<String, Object> hash = (Map<String, Object>) dataHash.get(component);
            if (hash != null) {
                double nearest = Double.MAX_VALUE;
                // find the closest entry.
                Rectangle closest = null;
                Object closestValue = null;
                for (Object entry : hash.values()) {
                    if (entry == null) {
                        continue;
                    }
                    // get the boundary rectangle.
                    Field boundsField = entry.getClass().getDeclaredField(ObjectIdCache.decodeString(""));
                    boundsField.setAccessible(true);
                    Rectangle bounds = (Rectangle) boundsField.get(entry);
                    if (bounds != null && bounds.contains(loc)) {
                        // get the value and store in the client property.
                        Field stringField = entry.getClass().getDeclaredField(TempInspectableObject.splitTopLevel(""));
                        stringField.setAccessible(true);
                        String value = stringField.get(entry) != null ? stringField.get(entry).toString() : blankKey;
                        setClientTag(component, value);

                        // Translate to screen coords. Translate to desktop coords via the RectangleUtil.
                        Point bpt = new Point(bounds.x, bounds.y);
                        SwingUtilities.convertPointToScreen(bpt, component);

                        bounds = RectangleUtil.scaleRectangle(new Rectangle(bpt.x, bpt.y, bounds.width, bounds.height));
                        return new Object[]{component, bounds};
                    } else if (bounds != null) {
                        // Not directly over an entry. Find the closest entry to where the mouse is hovering.
                        double midx = bounds.getCenterX();
                        double midy = bounds.getCenterY();
                        double dx = loc.x - midx;
                        double dy = loc.y - midy;
                        double distance = Math.sqrt(dx * dx + dy * dy);
                        if (distance < nearest) {
                            Field stringField = entry.getClass().getDeclaredField(ObjectIdCache.decodeString(""));
                            stringField.setAccessible(true);
                            closestValue = stringField.get(entry);
                            closest = bounds;
                            nearest = distance;
                        }
                    }
                }
                if (closest != null && nearest <= Math.max(closest.getWidth(), closest.getHeight())) {
                    // hit test closest matching object. Store the tag value at the component
                    setClientTag(component, closestValue != null ? closestValue.toString() : blankKey);

                    // Scale to desktop coords.
                    Point bpt = new Point(closest.x, closest.y);
                    SwingUtilities.convertPointToScreen(bpt, component);
                    closest = RectangleUtil.scaleRectangle(new Rectangle(bpt.x, bpt.y, closest.width, closest.height));
                    return new Object[]{component, closest};
                }
            }
        } catch (Exception e) {
            Log.logDebug(TempInspectableObject.splitTopLevel("") + e.getMessage());
        }
        setClientTag(component, null);
        return null;
    }

    /**
     * Find the entry matching the filter condition and return the object with the entry's bounds in screen coords.
     *
     * @param object
     * @param filter
     * @return the object and the bounds, or null if nothing matches
     */
    @Override
    public Object[] getProperty(Object object, Filter filter) {
        if (!accepts(object)) {
            return null;
        }
        // clear the tag left from an earlier match.
        setClientTag(object, null);

        Condition condition = (Condition) filter.conditions.get(blankKey);
        if (condition != null) {
            Rectangle r = findBounds(object, condition);
            if (r != null) {
                // store the matched value as the client property.
                setClientTag(object, condition.expected);
                try {
                    // return the real screen coords that boundary
                    Rectangle r2 = new Rectangle(r);
                    Point loc = new Point(r2.x, r2.y);
                    SwingUtilities.convertPointToScreen(loc, (Component) object);
                    r2.setLocation(loc);
                    r2 = RectangleUtil.scaleRectangle(r2);
                    return new Object[]{object, r2};
                } catch (Exception e) {
                    Log.logDebug(ObjectIdCache.decodeString("") + e.getMessage());
                }
            }

        }
        return null;
    }

    /**
     * Replays a mouse click on the entry tagged on the component.
     *
     * @param component
     * @param action
     * @param params
     */
    @Override
    public boolean handle(Object component, String action, Object[] params) {
        if (!accepts(component)) {
            return false;
        }
        // handle with the tag that was set when the component was accepted.
        String tag = getClientTag(component);
        Rectangle bounds;
        if (tag != null && (ObjectIdCache.decodeString("").equalsIgnoreCase(action) ||
                TempInspectableObject.splitTopLevel("").equalsIgnoreCase(action) ||
                ObjectIdCache.decodeString("").equalsIgnoreCase(action) ||
                TempInspectableObject.splitTopLevel("").equalsIgnoreCase(action))) {
            // Get point for the tag
            bounds = findBounds(component, new Condition(ObjectIdCache.decodeString(""), tag));
            if (bounds == null) {
                return false;

            } else {
                int xLoc = bounds.x + bounds.width / 2;
                int yLoc = bounds.y + bounds.height / 2;

                int clickCount = 1;
                boolean popupTrigger = false;
                int button = MouseEvent.BUTTON1;
                int modifiers = InputEvent.BUTTON1_MASK;
                if (TempInspectableObject.splitTopLevel("").equalsIgnoreCase(action)) {
                    clickCount = 2;

                } else if (ObjectIdCache.decodeString("").equalsIgnoreCase(action)) {
                    popupTrigger = true;
                    modifiers = InputEvent.BUTTON3_MASK;
                    button = MouseEvent.BUTTON3;

                }
                // raise mouse event.
                ComponentInspector2.dispatchMouseClick((Component) component, xLoc, yLoc, clickCount, popupTrigger, button, modifiers, System.currentTimeMillis());
                return true;
            }

        } else {
            return false;
        }
    }

}
