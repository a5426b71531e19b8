/*
 * Handles Swing components whose runtime class name is exactly nc.ui.pub.bizflow.BizFlowGraph. It
 * finds a cell of the graph by its text and keeps that text in a JComponent client property; later
 * calls use the kept text to click the cell, report its screen bounds or describe it.
 * accepts(component, filter) and hitTest write the property, while handle, getProperty and
 * describeComponent only read it, so they return false or null until one of the writers has stored
 * text. Graph and cell objects are reached through reflection with method names from TextDecoder
 * and StringDecoder, and reflection failures are mostly turned into null or false.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class BizFlowCellHandler implements ComboBoxHandler, Callback {
    /**
     * Client property key for the matched cell's text; storeCellText and loadCellText use the same
     * literal.
     */
    private static final String CELL_TEXT_PROPERTY = "Indeed_Recorded_Cell_Text";
    /**
     * Runtime class name this handler accepts; accepts compares against the same literal.
     */
    private static final String BIZFLOW_GRAPH_CLASS = "nc.ui.pub.bizflow.BizFlowGraph";

    /**
     * Clears the stored text first, so a rejection or a failed match leaves no text from an
     * earlier call behind.
     */
    @Override
    public boolean accepts(Object component, Filter filter) {
        this.storeCellText(component, (String) null);
        if (!this.accepts(component)) {
            // (2 & 5) is 0, so this returns false.
            return (2 & 5) != 0;
        } else {
            // A null filter name, or one equal to the name from TextDecoder.decodeString, places
            // no restriction; any other name must equal the handler name or the graph class name.
            if (filter.name != null && !filter.name.equals(TextDecoder.decodeString(""))
                    && !this.getHandlerName().equals(filter.name)
                    && !"nc.ui.pub.bizflow.BizFlowGraph".equals(filter.name)) {
                return (2 & 5) != 0;
            } else {
                Condition cond;
                // Without a "text" condition every accepted graph matches, but no cell text is
                // stored, so later handle and getProperty calls find nothing.
                if ((cond = (Condition) filter.conditions.get("text")) != null) {
                    Object cell;
                    if ((cell = this.findMatchingCell(component, cond)) != null) {
                        // Remembers the text of the first matching cell; (3 & 5) is 1, so the
                        // result is true.
                        this.storeCellText(component, this.readCellText(component, cell));
                        return (3 & 5) != 0;
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * Tries three text sources in turn: a no-argument method on the cell, then a one-argument
     * method on the graph given the cell, then cell.toString(); an exception or a non-String
     * result moves on to the next source.
     */
    private String readCellText(Object component, Object cell) {
        try {
            Object o0;
            // new Class[3 & 4] and new Object[5 >> 3] are empty arrays, so this looks up and calls
            // a method with no parameters.
            if ((o0 = cell.getClass().getMethod(TextDecoder.decodeString(""), new Class[3 & 4]).invoke(cell,
                    new Object[5 >> 3])) instanceof String) {
                return (String) o0;
            }
        } catch (Exception e) {
        }

        try {
            Object o0;
            if ((o0 = component.getClass().getMethod(StringDecoder.decode(""), new Class[]{Object.class}).invoke(component,
                    new Object[]{cell})) instanceof String) {
                return (String) o0;
            }
        } catch (Exception e) {
        }

        return cell.toString();
    }

    /**
     * Only the exact class name matches, so a subclass of the graph is rejected; (2 ^ 3) is 1, so
     * a match yields true.
     */
    @Override
    public boolean accepts(Object component) {
        return component != null && "nc.ui.pub.bizflow.BizFlowGraph".equals(component.getClass().getName()) ? (2 ^ 3) != 0
                : false;
    }

    /**
     * Clicks the cell remembered by the last accepts or hitTest call when methodName equals one of
     * three names, ignoring case; it returns false if the component is not a graph, no text is
     * stored, the name is unknown or the cell is no longer found.
     */
    @Override
    public boolean handle(Object component, String methodName, Object[] args) {
        if (!this.accepts(component)) {
            return (3 & 4) != 0;
        } else {
            String cellText;
            if ((cellText = this.loadCellText(component)) == null) {
                return (3 & 4) != 0;
            } else {
                Rectangle r;
                // Short-circuit evaluation runs the bounds lookup only for a recognized name, so r
                // is assigned only on that path.
                if (!StringDecoder.decode("").equalsIgnoreCase(methodName)
                        && !TextDecoder.decodeString("").equalsIgnoreCase(methodName)
                        && !StringDecoder.decode("").equalsIgnoreCase(methodName)
                        || (r = this.findCellBounds(component, cellText)) == null) {
                    return false;
                }
                // 1 ^ 3 is 2, giving a double click for this name and a single click otherwise.
                int clickCount = TextDecoder.decodeString("").equalsIgnoreCase(methodName) ? 1 ^ 3 : 1;
                boolean rightClick = StringDecoder.decode("").equalsIgnoreCase(methodName);
                // Right clicks use button 3 with modifier 4 and other clicks button 1 with
                // modifier 16, the AWT BUTTON3_MASK and BUTTON1_MASK values.
                int button = rightClick ? -(-3) : 1;
                int modifiers = rightClick ? -(-4) : 16;
                // Clicks the centre of the cell rectangle as returned, without screen conversion:
                // with r = (40, 10, 60, 20) the point is (40 + 60/2, 10 + 20/2) = (70, 20).
                ComponentInspector2.dispatchMouseClick((Component) component, r.x + r.width / (1 ^ 3),
                        r.y + r.height / (5 >> 1), clickCount, rightClick, button, modifiers,
                        System.currentTimeMillis());

                return 3 >> 1 != 0;
            }
        }
    }

    /**
     * Searches again with a Condition built from the stored text, so when several cells share that
     * text the first one in list order is used.
     */
    private Rectangle findCellBounds(Object component, String cellText) {
        Object cell;
        return (cell = this.findMatchingCell(component, new Condition(TextDecoder.decodeString(""), cellText))) != null
                ? this.toScreenBounds(component, cell)
                : null;
    }

    /**
     * Asks the graph for the cell's bounds through a one-argument method; getProperty and hitTest
     * treat the result as graph-relative and convert it to screen coordinates themselves.
     */
    private Rectangle toScreenBounds(Object component, Object cell) {
        try {
            Method method;
            Object o0;
            // A Rectangle2D result is rounded outward to an integer Rectangle by getBounds; any
            // other result gives null.
            if ((o0 = (method = component.getClass().getMethod(TextDecoder.decodeString(""),
                    new Class[]{Object.class})).invoke(component, new Object[]{cell})) instanceof Rectangle2D) {
                return ((Rectangle2D) o0).getBounds();
            } else {
                return !(o0 instanceof Rectangle) ? null : (Rectangle) o0;
            }
        } catch (Exception e) {
            Log.logDebug(StringDecoder.decode("") + e.getMessage());
            return null;
        }
    }

    /**
     * Non-Swing components are skipped; a null value removes the client property, as
     * putClientProperty does with null.
     */
    private void storeCellText(Object component, String value) {
        if (component instanceof JComponent) {
            ((JComponent) component).putClientProperty("Indeed_Recorded_Cell_Text", value);
        }

    }

    /**
     * Returns the graph and the scaled screen rectangle of the remembered cell, or null when no
     * text is stored or the cell is gone.
     */
    @Override
    public Object[] getProperty(Object component, Filter filter) {
        if (!this.accepts(component)) {
            return null;
        } else {
            String cell;
            Rectangle r;
            if ((cell = this.loadCellText(component)) != null && (r = this.findCellBounds(component, cell)) != null) {
                Point p;
                // Moves the top-left corner from graph to screen coordinates before scaling: a
                // cell at (10, 5) in a graph whose origin is at (100, 200) on screen becomes (110,
                // 205), and a scale of 1.5 then gives (165, 307).
                SwingUtilities.convertPointToScreen(p = new Point(r.x, r.y), (Component) component);
                r.setLocation(p);
                Rectangle sr = RectangleUtil.scaleRectangle(r);
                return new Object[]{component, sr};
            } else {
                return null;
            }
        }
    }

    private String loadCellText(Object component) {
        return component instanceof JComponent
                ? (String) ((JComponent) component).getClientProperty("Indeed_Recorded_Cell_Text")
                : null;
    }

    /**
     * Null unless non-empty text is stored; otherwise the handler name and the text are joined
     * with pieces from StringDecoder and TextDecoder.
     */
    @Override
    public String describeComponent(Object component) {
        String cell;
        return (cell = this.loadCellText(component)) != null && cell.length() > 0
                ? StringDecoder.decode("") + this.getHandlerName() + TextDecoder.decodeString("")
                + cell + StringDecoder.decode("")
                : null;
    }

    @Override
    public void setProperty(Object component, String propertyName, Object value) {
    }

    @Override
    public String getHandlerName() {
        return TextDecoder.decodeString("");
    }

    /**
     * Gets a cell list from the graph, its size from a no-argument method whose result must be an
     * Integer, and each element through an int-parameter method, returning the first non-null cell
     * whose text satisfies cond; any failure, including a missing method or a wrong return type,
     * is logged and gives null.
     */
    private Object findMatchingCell(Object component, Condition cond) {
        try {
            Method listMethod;
            Object cellList;
            int cellCount = (Integer) (cellList = (listMethod = component.getClass().getMethod(TextDecoder.decodeString(""),
                    new Class[2 & 5])).invoke(component, new Object[3 ^ 3]))
                    .getClass().getMethod(StringDecoder.decode(""), new Class[3 & 4])
                    .invoke(cellList, new Object[2 & 5]);
            Method itemMethod = cellList.getClass().getMethod(TextDecoder.decodeString(""), new Class[]{Integer.TYPE});

            // 5 >> 3 is 0, so indexes 0 to cellCount - 1 are scanned, and a count of 0 or less
            // scans nothing.
            for (int i = 5 >> 3; i < cellCount; ++i) {
                Object cell;
                if ((cell = itemMethod.invoke(cellList, new Object[]{i})) != null) {
                    String txt;
                    if ((txt = this.readCellText(component, cell)) != null && cond.matches(txt)) {
                        return cell;
                    }
                }
            }
        } catch (Exception e) {
            Log.logDebug(StringDecoder.decode("") + e.getMessage());
        }

        return null;
    }

    /**
     * "text" returns the stored text, and "bounds" returns scaled x, y, width and height as four
     * Integers; other names or missing data give null.
     */
    @Override
    public Object[] getProperty(Object component, String propertyName) {
        if (!this.accepts(component)) {
            return null;
        } else {
            String cell = this.loadCellText(component);
            if ("text".equalsIgnoreCase(propertyName)) {
                if (cell != null) {
                    return new Object[]{cell};
                }
            } else if ("bounds".equalsIgnoreCase(propertyName)) {
                // With no remembered cell the whole graph is measured; getBounds is relative to
                // the parent, so its location is replaced by the screen position of the graph's
                // own origin.
                if (cell == null) {
                    Rectangle r = ((Component) component).getBounds();
                    Point p;
                    SwingUtilities.convertPointToScreen(p = new Point(0, 0), (Component) component);
                    r.setLocation(p);
                    r = RectangleUtil.scaleRectangle(r);
                    return new Object[]{r.x, r.y, r.width, r.height};
                }

                Rectangle r;
                // If text is stored but no cell matches it any more, the result is null rather
                // than the graph's bounds.
                if ((r = this.findCellBounds(component, cell)) != null) {
                    Point p;
                    SwingUtilities.convertPointToScreen(p = new Point(r.x, r.y), (Component) component);
                    r.setLocation(p);
                    Rectangle sr = RectangleUtil.scaleRectangle(r);
                    return new Object[]{sr.x, sr.y, sr.width, sr.height};
                }
            }

            return null;
        }
    }

    /**
     * Finds the cell under a screen point, remembers its text so that later handle and getProperty
     * calls target it, and returns the graph with that cell's scaled screen rectangle.
     */
    @Override
    public Object[] hitTest(Component component, int x, int y) {
        if (!this.accepts(component)) {
            return null;
        } else {
            try {
                Point p;
                // The incoming point is converted from screen to graph coordinates as given,
                // without unscaling.
                SwingUtilities.convertPointFromScreen(p = new Point(x, y), component);
                Method method = component.getClass().getMethod(StringDecoder.decode(""),
                        new Class[]{Double.TYPE, Double.TYPE});
                Object cell;
                String txt;
                if ((cell = method.invoke(component, new Object[]{(double) p.x, (double) p.y})) != null
                        && (txt = this.readCellText(component, cell)) != null && txt.length() > 0) {
                    // The text is stored before the bounds lookup, so it stays remembered even
                    // when the bounds are missing and null is returned.
                    this.storeCellText(component, txt);
                    Rectangle r;
                    if ((r = this.toScreenBounds(component, cell)) == null) {
                        return null;
                    }

                    Point p1 = new Point(r.x, r.y);
                    SwingUtilities.convertPointToScreen(p1, component);
                    r.setLocation(p1);
                    Rectangle sr = RectangleUtil.scaleRectangle(r);
                    return new Object[]{component, sr};
                }
            } catch (Exception e) {
                // Any reflection failure is logged at debug level and ends in null.
                Log.logDebug(TextDecoder.decodeString("") + e.getMessage());
            }

            return null;
        }
    }
}
