/*
 * Treats each cell of one graph control class as a virtual control for automation. canHandle picks
 * a cell whose text satisfies the config's text matcher and stores that text as a client property
 * on the control. handleCall, findChildren, matches and describe then read the stored text and
 * find the cell again by scanning the control's items, so canHandle or findAt must have recorded a
 * cell first. The control's methods are reached only through reflection. Cell rectangles are moved
 * from control coordinates to screen coordinates and then passed through DisplayScale before they
 * are returned.
 */
package com.obmebex.automation;

import java.awt.Rectangle;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Handles BizFlowGraph controls and treats the individual cells of the graph
 * as virtual controls. The text of the recorded cell is kept as a client
 * property on the control and used to find the cell again on screen.
 */
public class CellLocator implements ResultHandler, CallMatcher {

    /**
     * Client property key under which the recorded cell text is kept on the control; setCellText
     * with null removes the entry, because putClientProperty drops a key whose value is null.
     */
    private static final String CELL_TEXT_KEY = "Indeed_Recorded_Cell_Text";
    private static final String BIZ_FLOW_GRAPH_CLASS = "nc.ui.pub.bizflow.BizFlowGraph";

    @Override
    public boolean isSupported(Object control) {
        // Only the runtime class name is compared, so a subclass of the graph class is not
        // supported.
        return control != null && BIZ_FLOW_GRAPH_CLASS.equals(control.getClass().getName());
    }

    @Override
    public boolean canHandle(Object control, ConfigBlock config) {
        // clear any stale cell-text from a previous attempt
        setCellText(control, null);
        if (!isSupported(control)) {
            return false;
        }
        // A null name accepts any graph; otherwise the name must equal one of the accepted names,
        // getName2(), or the graph class name.
        if (config.name != null && !config.name.equals(MessageStrings.decode(""))
                && !config.name.equals(getName2()) && !config.name.equals(BIZ_FLOW_GRAPH_CLASS)) {
            return false;
        }
        // Without a text matcher the whole control matches and no cell text is recorded, so
        // handleCall later returns null for it.
        StringMatcher inner = (StringMatcher) config.entries.get("text");
        if (inner != null) {
            Object matched = findMatchingItem(control, inner);
            if (matched != null) {
                // cache the matched text so later lookups can find the cell
                setCellText(control, textOf(control, matched));
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public Object[] handleCall(Object control, ConfigBlock config) {
        if (!isSupported(control)) {
            return null;
        }
        // Depends on text stored earlier by canHandle or findAt; the cell is searched again on
        // each call, so the result follows the graph's current layout.
        String cellText = getCellText(control);
        if (cellText == null) {
            return null;
        }
        Rectangle bounds = findCellBounds(control, cellText);
        if (bounds == null) {
            return null;
        }
        // Only the origin is converted: a cell at (10,20) in a control whose origin is at
        // (300,400) on screen becomes (310,420), while width and height stay unchanged until
        // scaling.
        java.awt.Point screenPoint = new java.awt.Point(bounds.x, bounds.y);
        SwingUtilities.convertPointToScreen(screenPoint, (java.awt.Component) control);
        bounds.setLocation(screenPoint);
        Rectangle scaled = DisplayScale.scaleRectangle(bounds);
        return new Object[]{ control, scaled };
    }

    @Override
    public Object[] findChildren(Object control, String key) {
        if (!isSupported(control)) {
            return null;
        }
        String cachedText = getCellText(control);

        // Yields the cached cell text as a one-element array, or null when no cell has been
        // recorded.
        if ("text".equalsIgnoreCase(key)) {
            if (cachedText != null) {
                return new Object[]{ cachedText };
            }
        } else if ("bounds".equalsIgnoreCase(key)) {
            if (cachedText == null) {
                // fall back to the whole-control bounds
                java.awt.Component comp = (java.awt.Component) control;
                // getBounds is relative to the parent, so its location is replaced by the
                // control's screen origin, found by converting (0,0).
                Rectangle b = comp.getBounds();
                java.awt.Point screenPoint = new java.awt.Point(0, 0);
                SwingUtilities.convertPointToScreen(screenPoint, comp);
                b.setLocation(screenPoint);
                b = DisplayScale.scaleRectangle(b);
                // Bounds are returned as four separate ints (x, y, width, height), not as a
                // Rectangle.
                return new Object[]{ b.x, b.y, b.width, b.height };
            }
            Rectangle bounds = findCellBounds(control, cachedText);
            if (bounds != null) {
                java.awt.Point screenPoint = new java.awt.Point(bounds.x, bounds.y);
                SwingUtilities.convertPointToScreen(screenPoint, (java.awt.Component) control);
                bounds.setLocation(screenPoint);
                Rectangle scaled = DisplayScale.scaleRectangle(bounds);
                return new Object[]{ scaled.x, scaled.y, scaled.width, scaled.height };
            }
        }
        return null;
    }

    @Override
    public Object[] findAt(java.awt.Component control, int screenX, int screenY) {
        if (!isSupported(control)) {
            return null;
        }
        try {
            java.awt.Point p = new java.awt.Point(screenX, screenY);
            // The screen point is turned into control coordinates before the lookup, the reverse
            // of the conversion applied to returned bounds.
            SwingUtilities.convertPointFromScreen(p, (java.awt.Component) control);
            // look up the cell under the point via reflection
            java.lang.reflect.Method m = control.getClass().getMethod(
                    IdentityWeakReference.deriveKey(""), new Class[]{ Double.TYPE, Double.TYPE });
            // The lookup method takes two double parameters, so the int coordinates are boxed as
            // Double.
            Object cell = m.invoke(control, new Object[]{ new Double(p.x), new Double(p.y) });
            if (cell == null) {
                return null;
            }
            String cellText = textOf(control, cell);
            if (cellText == null || cellText.length() <= 0) {
                return null;
            }
            // Recording the text here lets later handleCall, findChildren and matches calls find
            // this same cell by its text.
            setCellText(control, cellText);
            Rectangle bounds = toRectangle(control, cell);
            if (bounds == null) {
                return null;
            }
            java.awt.Point screen = new java.awt.Point(bounds.x, bounds.y);
            SwingUtilities.convertPointToScreen(screen, (java.awt.Component) control);
            bounds.setLocation(screen);
            Rectangle scaled = DisplayScale.scaleRectangle(bounds);
            return new Object[]{ control, scaled };
        } catch (Exception ex) {
            ConsoleLogger.logDebug(
                    MessageStrings.decode("") + ex.getMessage());
            return null;
        }
    }

    @Override
    public void setProperty(Object control, String key, Object value) {
        // no settable properties
    }

    @Override
    public boolean matches(Object control, String key, Object[] args) {
        if (!isSupported(control)) {
            return false;
        }
        String cellText = getCellText(control);
        if (cellText == null) {
            return false;
        }
        // Only the listed key names trigger a mouse action; any other key, or a cell that can no
        // longer be found, returns false without dispatching events.
        if (IdentityWeakReference.deriveKey("").equalsIgnoreCase(key)
                || MessageStrings.decode("").equalsIgnoreCase(key)
                || IdentityWeakReference.deriveKey("").equalsIgnoreCase(key)) {
            Rectangle bounds = findCellBounds(control, cellText);
            if (bounds != null) {
                // The key tested here gives button value 2; the key tested for dbl gives click
                // count 3 and duration 4; any other accepted key gives button 1, one click and
                // duration 16.
                int button = MessageStrings.decode("").equalsIgnoreCase(key) ? 2 : 1;
                boolean dbl = IdentityWeakReference.deriveKey("").equalsIgnoreCase(key);
                int clickCount = dbl ? 3 : 1;
                int eventDuration = dbl ? 4 : 16;
                // Events are aimed at the cell centre in control coordinates; for bounds
                // (40,60,100,30) the target is (90,75).
                ComponentFinder.dispatchMouseEvents(
                        (java.awt.Component) control,
                        bounds.x + bounds.width / 2,
                        bounds.y + bounds.height / 2,
                        button, dbl, clickCount, eventDuration, System.currentTimeMillis());
                return true;
            }
        }
        return false;
    }

    // ---- Helpers --------------------------------------------------

    /** Stores the recorded cell text on the control via client property. */
    private void setCellText(Object control, String text) {
        // Controls that are not JComponents cannot hold client properties, so nothing is stored
        // and getCellText returns null for them.
        if (control instanceof JComponent) {
            ((JComponent) control).putClientProperty(CELL_TEXT_KEY, text);
        }
    }

    /** Retrieves the recorded cell text, or null if not set. */
    private String getCellText(Object control) {
        if (control instanceof JComponent) {
            return (String) ((JComponent) control).getClientProperty(CELL_TEXT_KEY);
        }
        return null;
    }

    @Override
    public String getName2() {
        return MessageStrings.decode("");
    }

    @Override
    public String describe(Object control) {
        String cellText = getCellText(control);
        if (cellText != null && cellText.length() > 0) {
            // A description is produced only once a non-empty cell text is recorded; otherwise the
            // result is null.
            return IdentityWeakReference.deriveKey("") + getName2()
                    + MessageStrings.decode("") + cellText
                    + IdentityWeakReference.deriveKey("");
        }
        return null;
    }

    /**
     * Retrieves the text of a cell via reflection, first from the cell itself,
     * then from the control, and finally falls back to the cell's toString().
     */
    private String textOf(Object control, Object cell) {
        try {
            Object label = cell.getClass().getMethod(
                    MessageStrings.decode(""), new Class[0]).invoke(cell, new Object[0]);
            if (label instanceof String) {
                return (String) label;
            }
        } catch (Exception ignored) {
            // fall through
        }
        try {
            java.lang.reflect.Method m = control.getClass().getMethod(
                    IdentityWeakReference.deriveKey(""), new Class[]{ Object.class });
            Object label = m.invoke(control, new Object[]{ cell });
            if (label instanceof String) {
                return (String) label;
            }
        } catch (Exception ignored) {
            // fall through
        }
        // Last resort; the cell is non-null here because every caller checks it before calling.
        return cell.toString();
    }

    /**
     * Asks the control for the bounds of a cell via reflection and converts
     * the result to a Java Rectangle.
     */
    private Rectangle toRectangle(Object control, Object cell) {
        try {
            java.lang.reflect.Method m = control.getClass().getMethod(
                    MessageStrings.decode(""), new Class[]{ Object.class });
            Object result = m.invoke(control, new Object[]{ cell });
            // getBounds returns the smallest integer rectangle that encloses the result; any other
            // result type, or a failure, gives null.
            if (result instanceof java.awt.geom.Rectangle2D) {
                return ((java.awt.geom.Rectangle2D) result).getBounds();
            }
            if (result instanceof Rectangle) {
                return (Rectangle) result;
            }
        } catch (Exception ex) {
            ConsoleLogger.logDebug(
                    IdentityWeakReference.deriveKey("") + ex.getMessage());
        }
        return null;
    }

    /** Returns the first item of the control whose text matches the text matcher. */
    private Object findMatchingItem(Object control, StringMatcher textMatcher) {
        try {
            // Items are read by reflection through a collection getter, its size and an index
            // accessor; the first non-null item whose text matches wins, so with duplicate texts
            // the lowest index is chosen.
            Method getCollection = control.getClass().getMethod(
                    MessageStrings.decode(""), new Class[0]);
            Object collection = getCollection.invoke(control, new Object[0]);
            // The size result is cast to Integer; any other return type throws, which is logged
            // and turns into null.
            int count = ((Integer) collection.getClass().getMethod(
                    IdentityWeakReference.deriveKey(""), new Class[0]).invoke(collection, new Object[0])).intValue();
            Method get = collection.getClass().getMethod(
                    MessageStrings.decode(""), new Class[]{ Integer.TYPE });
            for (int i = 0; i < count; i++) {
                Object cell = get.invoke(collection, new Object[]{ new Integer(i) });
                if (cell != null) {
                    String text = textOf(control, cell);
                    if (text != null && textMatcher.matches2(text)) {
                        return cell;
                    }
                }
            }
        } catch (Exception ex) {
            ConsoleLogger.logDebug(
                    IdentityWeakReference.deriveKey("") + ex.getMessage());
        }
        return null;
    }

    /**
     * Finds the bounding rectangle, relative to the control, of the cell
     * with the given text using findMatchingItem() and toRectangle().
     */
    private Rectangle findCellBounds(Object control, String cellText) {
        // Wraps the recorded text in a new matcher so that the same item scan used by canHandle
        // finds the cell again.
        StringMatcher textMatcher =
                new StringMatcher(MessageStrings.decode(""), cellText);
        Object cell = findMatchingItem(control, textMatcher);
        if (cell != null) {
            return toRectangle(control, cell);
        }
        return null;
    }

}
