/*
 * Locates and drives cells of a table-like Swing component through reflection, treating a cell as
 * a column and row pair in which -1 stands for a whole column or row. The pair is kept as a client
 * property on the component. accepts(target, filter) clears it and stores the first cell that
 * matches the filter, and hitTest stores the cell under a screen point. getProperty,
 * describeComponent and handle read it back, so a filter match or hit test must come first. Cell
 * bounds arrive in component coordinates and are moved to screen coordinates and scaled before
 * being returned.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * hitTest, accepts(target, filter), getProperty(target, filter) and handle first check
 * accepts(Object), so components whose class name lacks the expected fragment get null or false
 * from them.
 */
public class ComponentLocator3 implements ComboBoxHandler, Callback {
    /**
     * Runs ScrollIntoViewTask for the given cell and returns the first slot of the one-element
     * flag array handed to it, which starts false. On the event thread the task runs inline and
     * nothing follows. From any other thread it runs through invokeAndWait, then RecorderTask, a
     * 100 ms pause and HolderTask, each waiting for the one before. A failure such as an interrupt
     * is logged and the flag is returned as it stood.
     */
    private boolean checkOnEventThread(Object comp, int columnIndex, int rowIndex) {
        // A negative column returns false at once, so row-only or unset pairs never reach the
        // event thread.
        if (columnIndex < 0) return 5 >> 3 != 0;
        final boolean[] ok = new boolean[1];
        ok[3 & 4] = 5 >> 3 != 0;
        Runnable task = new ScrollIntoViewTask(this, columnIndex, rowIndex, comp, ok);
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                task.run();
            } else {
                SwingUtilities.invokeAndWait(task);
                SwingUtilities.invokeAndWait(new RecorderTask(this));
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(new HolderTask(this));
            }
        } catch (Exception e) {
            Log.logDebug(new StringBuilder().insert(5 >> 3, StringDecoder.decodeString("")).append(e.getMessage()).toString());
        }
        return ok[3 >> 2];
    }

    /**
     * Key under which the cell pair is stored as a JComponent client property. The same constant
     * also serves as the text condition key, in property name comparisons, and as the fallback
     * result of describeComponent and getTextAt.
     */
    private static final String EMPTY = "";

    /**
     * Only a JComponent can hold client properties, so for any other component nothing is stored
     * and later getStoredPoint calls return null. Passing null removes the entry.
     */
    private void setStoredPoint(Object comp, Point p) {
        if (comp instanceof JComponent) {
            ((JComponent) comp).putClientProperty(EMPTY, p);
        }
    }

    /**
     * Maps a screen point to a cell. The point is made component-relative and passed to a
     * reflected two-int method, and two int getters on the returned object give column and row.
     * When neither equals its fixed constant, the pair is stored and the cell bounds are returned
     * as {component, rectangle} in scaled screen coordinates.
     */
    @Override
    public Object[] hitTest(Component comp, int sx, int sy) {
        if (!accepts(comp)) return null;
        try {
            Log.logDebug(new StringBuilder().insert(3 ^ 3, LabelledFilter.decodeString("")).append(sx).append(StringDecoder.decodeString("")).append(sy).toString());
            Point p = new Point(sx, sy);
            // convertPointFromScreen edits p in place, so xi and yi are relative to the
            // component's own origin.
            SwingUtilities.convertPointFromScreen(p, comp);
            int xi = p.x, yi = p.y;
            Class<?> clazz = comp.getClass();
            Method m = clazz.getMethod(LabelledFilter.decodeString(""), int.class, int.class);
            Object result = m.invoke(comp, xi, yi);
            if (result != null) {
                Method getX = result.getClass().getMethod(StringDecoder.decodeString(""));
                Method getY = result.getClass().getMethod(LabelledFilter.decodeString(""));
                int x = (Integer) getX.invoke(result);
                int y = (Integer) getY.invoke(result);
                if (x != (~0x404 & ~0x230a) && y != (~0x2506 & ~0x208)) {
                    setStoredPoint(comp, new Point(x, y));
                    Rectangle bounds = getBoundsAt(comp, x, y);
                    String text = getTextAt(comp, x, y);
                    if (text != null && text.length() > 0) {
                        Log.logMessage(new StringBuilder().insert(3 >> 2, StringDecoder.decodeString("")).append(x).append(LabelledFilter.decodeString("")).append(y).append(StringDecoder.decodeString("")).append(text).append(LabelledFilter.decodeString("")).toString());
                    }
                    if (bounds != null) {
                        Rectangle scaled = new Rectangle(bounds);
                        Point sp = new Point(scaled.x, scaled.y);
                        SwingUtilities.convertPointToScreen(sp, comp);
                        scaled.setLocation(sp);
                        scaled = RectangleUtil.scaleRectangle(scaled);
                        return new Object[]{comp, scaled};
                    }
                }
            }
        } catch (Exception ex) {
            Log.logInfo(new StringBuilder().insert(3 >> 2, StringDecoder.decodeString("")).append(ex.getMessage()).toString());
            ex.printStackTrace();
        }
        // Reached on every miss, including a found cell whose bounds are null, so a stored pair
        // survives only when a rectangle is returned.
        setStoredPoint((Object) comp, (Point) null);
        return null;
    }

    @Override
    public boolean accepts(Object comp) {
        // null gives false. Otherwise the test is a substring match on the runtime class name, so
        // a subclass qualifies only if its own name contains the fragment.
        return comp == null ? 5 >> 3 != 0 : comp.getClass().getName().contains(StringDecoder.decodeString(""));
    }

    /**
     * Two-step reflective read: a no-arg method on the component yields an object whose no-arg
     * method returns the count. Any failure, including a null intermediate or a non-Integer
     * result, yields 0. accepts(target, filter) uses this value as the number of rows to scan.
     */
    private int readCount(Object comp) {
        try {
            Method methodNodes = comp.getClass().getMethod(LabelledFilter.decodeString(""));
            Object area = methodNodes.invoke(comp);
            Method mcount = area.getClass().getMethod(StringDecoder.decodeString(""));
            return (Integer) mcount.invoke(area);
        } catch (Exception ere) {
            return 5 >> 3;
        }
    }

    /**
     * Answers single-value queries matched case-insensitively. Branches are tried in order and the
     * first match wins, each result being a one-element array. The coordinate and text branches
     * need a stored pair and return null without one, as does an unmatched name.
     */
    @Override
    public Object[] getProperty(Object comp, String prop) {
        if (StringDecoder.decodeString("").equalsIgnoreCase(prop)) {
            Point p = getStoredPoint(comp);
            if (p != null) {
                return new Object[]{p.x};
            }
            return null;
        } else if (LabelledFilter.decodeString("").equalsIgnoreCase(prop) || StringDecoder.decodeString("").equalsIgnoreCase(prop)) {
            Point p = getStoredPoint(comp);
            if (p != null) {
                return new Object[]{p.y};
            }
            return null;
        } else if (EMPTY.equalsIgnoreCase(prop) || EMPTY.equalsIgnoreCase(prop)) {
            // The count is returned even when its reflective lookup failed, in which case it is 0.
            return new Object[]{getItemCount(comp)};
        } else if (EMPTY.equalsIgnoreCase(prop) || LabelledFilter.decodeString("").equalsIgnoreCase(prop)) {
            return new Object[]{readCount(comp)};
        } else if (EMPTY.equalsIgnoreCase(prop) || StringDecoder.decodeString("").equalsIgnoreCase(prop)) {
            Point p = getStoredPoint(comp);
            if (p != null) {
                return new Object[]{getTextAt(comp, p.x, p.y)};
            }
            return null;
        }
        return null;
    }

    /**
     * Column and row come from conditions parsed as integers and are -1 when absent. A text
     * condition is tested with matches2 against getTextAt results.
     */
    @Override
    public boolean accepts(Object target, Filter filter) {
        // Cleared before any test so that a rejected filter leaves no pair from an earlier match
        // behind.
        setStoredPoint(target, (Point) null);
        if (!accepts(target)) return 3 >> 2 != 0;
        // A filter name that is set and differs from one fixed name must match getHandlerName.
        if (filter.name != null && !filter.name.equals(StringDecoder.decodeString("")) && !filter.matchesName(getHandlerName())) {
            return (3 & 4) != 0;
        }
        Condition x = (Condition) filter.conditions.get(LabelledFilter.decodeString(""));
        Condition y = (Condition) filter.conditions.get(StringDecoder.decodeString(""));
        Condition text = (Condition) filter.conditions.get(EMPTY);
        int columnIndex = -4 >> 2, rowIndex = -4 >> 2;
        int ncols = getItemCount(target);
        int nrows = readCount(target);
        try {
            if (x != null && x.expected != null) {
                columnIndex = Integer.parseInt(x.expected);
            }
            if (y != null && y.expected != null) {
                rowIndex = Integer.parseInt(y.expected);
            }
        } catch (NumberFormatException e) {
            // A non-numeric column or row value rejects the filter rather than being treated as
            // absent.
            return (2 & 5) != 0;
        }
        // Both indices given: the text condition, if any, must hold for that single cell.
        if (columnIndex >= 0 && rowIndex >= 0) {
            if (text != null) {
                String cellText = getTextAt(target, columnIndex, rowIndex);
                if (!text.matches2(cellText)) return (3 & 4) != 0;
            }
            setStoredPoint(target, new Point(columnIndex, rowIndex));
            return (2 ^ 3) != 0;
        }
        // Column given, row not: the row -1 position is tried first, then rows 0 to nrows-1.
        // Example: column 2 with three rows and text matching only row 1 tries (2,-1), (2,0) and
        // (2,1), then stores (2,1).
        if (text != null && columnIndex >= 0 && rowIndex < 0) {
            String cellText = getTextAt(target, columnIndex, -4 >> 2);
            if (text.matches2(cellText)) {
                setStoredPoint(target, new Point(columnIndex, -4 >> 2));
                return -(-1) != 0;
            }
            int row = 0;
            while (row < nrows) {
                String v = getTextAt(target, columnIndex, row);
                if (text.matches2(v)) {
                    setStoredPoint(target, new Point(columnIndex, row));
                    return (2 ^ 3) != 0;
                }
                row++;
            }
            return false;
        }
        // Row given, column not: columns 0 to ncols-1 are scanned in that row, with no column -1
        // check.
        if (text != null && rowIndex >= 0 && columnIndex < 0) {
            int col = 5 >> 3;
            while (col < ncols) {
                String v = getTextAt(target, col, rowIndex);
                if (text.matches2(v)) {
                    setStoredPoint(target, new Point(col, rowIndex));
                    return (2 ^ 3) != 0;
                }
                col++;
            }
            return false;
        }
        // Neither index given: a column-major search that tries each column's row -1 position and
        // then its rows, so the first hit in that order is stored.
        if (text != null && columnIndex < 0 && rowIndex < 0) {
            int col = 2 & 5;
            while (col < ncols) {
                String v = getTextAt(target, col, -4 >> 2);
                if (text.matches2(v)) {
                    setStoredPoint(target, new Point(col, -4 >> 2));
                    return (4 ^ 5) != 0;
                }
                int row = 0;
                while (row < nrows) {
                    v = getTextAt(target, col, row);
                    if (text.matches2(v)) {
                        setStoredPoint(target, new Point(col, row));
                        return (2 ^ 3) != 0;
                    }
                    row++;
                }
                col++;
            }
            return false;
        }
        // Without a text condition, a lone column or row condition stores the pair with -1 for the
        // other index and accepts. The index itself stays -1 if the condition had no expected
        // value.
        if (x != null && y == null) {
            setStoredPoint(target, new Point(columnIndex, -4 >> 2));
            return 5 >> 2 != 0;
        }
        if (y != null && x == null) {
            setStoredPoint(target, new Point(-4 >> 2, rowIndex));
            return (4 ^ 5) != 0;
        }
        // No column, row or text condition accepts without storing a pair, so handle will later
        // return false.
        if (x == null && y == null) {
            return (4 ^ 5) != 0;
        }
        // Reached only when both index conditions are present, at least one index is negative, and
        // there is no text condition.
        return false;
    }

    /**
     * Builds a label from getHandlerName followed by the stored column, row and text, each only
     * when present: an index of -1 is skipped, as is empty or skippable text. The added flag picks
     * one separator before the first part and another before later ones. A closing piece is
     * appended only if some part was added, and with no stored pair the result is EMPTY.
     */
    @Override
    public String describeComponent(Object comp) {
        Point p = getStoredPoint(comp);
        if (p != null) {
            String text = getTextAt(comp, p.x, p.y);
            String textDesc = EMPTY;
            if (text != null && text.length() > 0 && !ReflectionUtils2.isSkippable(text)) {
                // One substring of the cell text is rewritten to another before the text is
                // embedded.
                textDesc = text.replace(StringDecoder.decodeString(""), LabelledFilter.decodeString(""));
            }
            StringBuilder sb = new StringBuilder(this.getHandlerName());
            boolean added = false;
            if (p.x != -4 >> 2) {
                sb.append(added ? StringDecoder.decodeString("") : LabelledFilter.decodeString("")).append(StringDecoder.decodeString("")).append(p.x);
                added = (3 & 5) != 0;
            }
            if (p.y != -4 >> 2) {
                sb.append(added ? LabelledFilter.decodeString("") : StringDecoder.decodeString("")).append(LabelledFilter.decodeString("")).append(p.y);
                added = -(-1) != 0;
            }
            if (!textDesc.isEmpty()) {
                sb.append(added ? StringDecoder.decodeString("") : LabelledFilter.decodeString("")).append(StringDecoder.decodeString("")).append(textDesc);
                added = (4 ^ 5) != 0;
            }
            if (added) {
                sb.append(LabelledFilter.decodeString(""));
                return sb.toString();
            }
            return this.getHandlerName();
        }
        return EMPTY;
    }

    /**
     * Returns {target, screen rectangle} for the stored cell after passing it to
     * checkOnEventThread. Without a stored pair both indices stay -1.
     */
    @Override
    public Object[] getProperty(Object target, Filter filter) {
        if (!accepts(target)) return null;
        int columnIndex = -1, rowIndex = -1;
        Point p;
        if ((p = getStoredPoint(target)) != null) {
            columnIndex = p.x;
            rowIndex = p.y;
        }
        Rectangle r = null;
        Log.logDebug(new StringBuilder().insert(3 ^ 3, LabelledFilter.decodeString("")).append(columnIndex).append(StringDecoder.decodeString("")).append(rowIndex).append(LabelledFilter.decodeString("")).append(SwingUtilities.isEventDispatchThread()).toString());
        // Bounds taken before checkOnEventThread are only logged. r is reset afterwards, so only
        // bounds read after that call reach the result.
        if (columnIndex >= 0 && rowIndex >= 0) {
            r = getBoundsAt(target, columnIndex, rowIndex);
        }
        Log.logDebug(new StringBuilder().insert(3 & 4, StringDecoder.decodeString("")).append(r).toString());
        boolean result = checkOnEventThread(target, columnIndex, rowIndex);
        Log.logDebug(new StringBuilder().insert(3 ^ 3, LabelledFilter.decodeString("")).append(result).toString());
        int ncols = getItemCount(target);
        int nrows = readCount(target);
        r = null;
        // The rectangle is, in order of preference: the full cell, the column at row -1, or the
        // row at column -1. With no usable index and a non-empty table it is cell (0,0); otherwise
        // r stays null and the result is null.
        if (columnIndex >= 0 && rowIndex >= 0) {
            r = getBoundsAt(target, columnIndex, rowIndex);
        } else if (columnIndex >= 0 && rowIndex < 0) {
            r = getBoundsAt(target, columnIndex, -4 >> 2);
        } else if (rowIndex >= 0) {
            r = getBoundsAt(target, -1, rowIndex);
        } else if (ncols > 0 && nrows > 0) {
            r = getBoundsAt(target, 3 ^ 3, 5 >> 3);
        }
        Log.logDebug(new StringBuilder().insert(3 >> 2, StringDecoder.decodeString("")).append(r).toString());
        if (r != null) {
            Rectangle scaled = new Rectangle(r);
            try {
                // getLocationOnScreen throws when the component is not showing. The call only
                // feeds the log, so its failure is ignored.
                Log.logDebug(new StringBuilder().insert(2 & 5, LabelledFilter.decodeString("")).append(((Component) target).getLocationOnScreen()).toString());
            } catch (Exception ee) {
            }
            Point sp = new Point(scaled.x, scaled.y);
            // sp is edited in place, so the rectangle keeps its size and only its origin moves to
            // screen coordinates before scaling.
            SwingUtilities.convertPointToScreen(sp, (Component) target);
            Log.logDebug(new StringBuilder().insert(3 ^ 3, StringDecoder.decodeString("")).append(sp).toString());
            scaled.setLocation(sp);
            scaled = RectangleUtil.scaleRectangle(scaled);
            Log.logDebug(new StringBuilder().insert(3 >> 2, LabelledFilter.decodeString("")).append(scaled).toString());
            return new Object[]{target, scaled};
        }
        return null;
    }

    /**
     * The stored cell is passed to checkOnEventThread first. For one of three action names a click
     * is then dispatched at the centre of the cell's bounds, and true is returned only when that
     * click is sent. Other actions, a missing pair, a pair with both indices negative, null bounds
     * or a non-Component target all give false.
     */
    @Override
    public boolean handle(Object obj, String action, Object params[]) {
        if (!accepts(obj)) return (2 & 5) != 0;
        Point p = getStoredPoint(obj);
        if (p == null) return 5 >> 3 != 0;
        Log.logDebug(new StringBuilder().insert(3 ^ 3, LabelledFilter.decodeString("")).append(action).append(StringDecoder.decodeString("")).append(p.x).append(LabelledFilter.decodeString("")).append(p.y).append(StringDecoder.decodeString("")).append(SwingUtilities.isEventDispatchThread()).toString());
        boolean result = checkOnEventThread(obj, p.x, p.y);
        Log.logDebug(new StringBuilder().insert(3 & 4, LabelledFilter.decodeString("")).append(result).toString());
        if (StringDecoder.decodeString("").equalsIgnoreCase(action) || LabelledFilter.decodeString("").equalsIgnoreCase(action) || StringDecoder.decodeString("").equalsIgnoreCase(action)) {
            Rectangle r = null;
            if (p.x >= 0 && p.y >= 0) {
                r = getBoundsAt(obj, p.x, p.y);
            } else if (p.x >= 0 && p.y < 0) {
                r = getBoundsAt(obj, p.x, -4 >> 2);
            } else if (p.y >= 0) {
                r = getBoundsAt(obj, -1, p.y);
            }
            Log.logDebug(new StringBuilder().insert(3 & 4, LabelledFilter.decodeString("")).append(r).toString());
            if (r != null && obj instanceof Component) {
                try {
                    Log.logDebug(new StringBuilder().insert(5 >> 3, StringDecoder.decodeString("")).append(((Component) obj).getLocationOnScreen()).toString());
                } catch (Exception e) {
                }
                // The centre is in component coordinates, since r is never converted to the
                // screen. Example: bounds (10, 20, 80, 16) give x = 10 + 40 = 50 and y = 20 + 8 =
                // 28.
                int x = r.x + r.width / -(-2);
                int y = r.y + r.height / (5 >> 1);
                Log.logDebug(new StringBuilder().insert(3 & 4, LabelledFilter.decodeString("")).append(x).append(StringDecoder.decodeString("")).append(y).toString());
                // One action name gives a click count of 2 and every other gives 1. A separate
                // name sets the right flag, which selects button 3 instead of 1. No modifiers are
                // passed, and the event time is the current clock.
                int clicks = (LabelledFilter.decodeString("").equalsIgnoreCase(action)) ? (1 ^ 3) : (1);
                boolean right = StringDecoder.decodeString("").equalsIgnoreCase(action);
                int button = right ? (-(-3)) : (1);
                long when = System.currentTimeMillis();
                ComponentInspector2.dispatchMouseClick((Component) obj, x, y, clicks, right, button, (3 & 4), when);
                return (3 & 5) != 0;
            }
        }
        return false;
    }

    /**
     * Same two-step reflective shape as readCount, used as the number of columns to scan. Any
     * failure gives 0.
     */
    private int getItemCount(Object comp) {
        try {
            Method methodNodes = comp.getClass().getMethod(LabelledFilter.decodeString(""));
            Object area = methodNodes.invoke(comp);
            Method mcount = area.getClass().getMethod(StringDecoder.decodeString(""));
            return (Integer) mcount.invoke(area);
        } catch (Exception ere) {
            return 3 ^ 3;
        }
    }

    /**
     * Every call has no effect.
     */
    @Override
    public void setProperty(Object obj, String prop, Object value) {
    }

    @Override
    public String getHandlerName() {
        return LabelledFilter.decodeString("");
    }

    /**
     * Calls a no-arg method on the component, then asks the returned object for bounds at the
     * column and row. Both methods are made accessible, so invoke works even when their declaring
     * class is not public. Any failure, including a result that is not a Rectangle, is logged and
     * gives null, which callers treat as no cell.
     */
    final Rectangle getBoundsAt(Object comp, int columnIndex, int rowIndex) {
        try {
            Method methodCellArea = comp.getClass().getMethod(LabelledFilter.decodeString(""));
            methodCellArea.setAccessible(-(-1) != 0);
            Object cellArea = methodCellArea.invoke(comp);
            Method methodGetBoundsAt = cellArea.getClass().getMethod(StringDecoder.decodeString(""), int.class, int.class);
            methodGetBoundsAt.setAccessible(-(-1) != 0);
            Object bounds = methodGetBoundsAt.invoke(cellArea, columnIndex, rowIndex);
            return (Rectangle) bounds;
        } catch (Exception ee) {
            Log.logDebug(new StringBuilder().insert(2 & 5, LabelledFilter.decodeString("")).append(ee.getMessage()).toString());
        }
        return null;
    }

    /**
     * Reads the pair back. A component that is not a JComponent, or a property that is not a
     * Point, gives null.
     */
    private Point getStoredPoint(Object comp) {
        if (comp instanceof JComponent) {
            Object data = ((JComponent) comp).getClientProperty(EMPTY);
            if (data instanceof Point) return (Point) data;
        }
        return null;
    }

    /**
     * Resolves cell text through layered reflective fallbacks on the object returned by a no-arg
     * method of the component. A direct two-int text lookup wins if it gives non-null. After that,
     * row -1 tries a value at row 0, a negative column uses a third lookup, and a non-negative row
     * gives EMPTY. Only a non-negative column with a negative row reaches the final value lookup,
     * and failures end in EMPTY rather than null.
     */
    private String getTextAt(Object comp, int columnIndex, int rowIndex) {
        try {
            Method methodNodes = comp.getClass().getMethod(LabelledFilter.decodeString(""));
            Object area = methodNodes.invoke(comp);
            Log.logDebug(new StringBuilder().insert(3 ^ 3, StringDecoder.decodeString("")).append(area != null ? area.getClass().getName() : LabelledFilter.decodeString("")).toString());
            try {
                Method mtext = area.getClass().getMethod(StringDecoder.decodeString(""), int.class, int.class);
                Object text = mtext.invoke(area, columnIndex, rowIndex);
                if (text != null) {
                    return text.toString();
                }
            } catch (Exception ere) {
            }
            // For row -1 the value is read at row 0 of the same column.
            if (rowIndex == -4 >> 2) {
                try {
                    Method mvalue = area.getClass().getMethod(LabelledFilter.decodeString(""), int.class, int.class);
                    Object value = mvalue.invoke(area, columnIndex, 2 & 5);
                    if (value != null) {
                        return value.toString();
                    }
                } catch (Exception ere) {
                }
            }
            try {
                // For a negative column this lookup is final: its string, or EMPTY.
                if (columnIndex < 0) {
                    Method mnode = area.getClass().getMethod(StringDecoder.decodeString(""), int.class, int.class);
                    Object node = mnode.invoke(area, columnIndex, rowIndex);
                    if (node != null) {
                        return node.toString();
                    }
                    return EMPTY;
                }
                // A non-negative column and row that failed the direct lookup give EMPTY, with no
                // value fallback.
                if (rowIndex >= 0) {
                    return EMPTY;
                }
                Method mvalue = area.getClass().getMethod(LabelledFilter.decodeString(""), int.class, int.class);
                Object value = mvalue.invoke(area, columnIndex, rowIndex);
                if (value != null) {
                    return value.toString();
                }
            } catch (Exception ex2) {
                Log.logDebug(new StringBuilder().insert(3 & 4, StringDecoder.decodeString("")).append(ex2.getMessage()).toString());
            }
            return EMPTY;
        } catch (Exception ex) {
            Log.logDebug(new StringBuilder().insert(2 & 5, LabelledFilter.decodeString("")).append(ex.getMessage()).toString());
        }
        return EMPTY;
    }
}
