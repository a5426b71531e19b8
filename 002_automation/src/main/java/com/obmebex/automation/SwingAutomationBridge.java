/*
 * Finds, describes and clicks one cell inside a supported component through reflection, and keeps
 * the chosen cell as a Point client property on that component. canHandle turns a config block's
 * index and text entries into a cell and stores it. matches, handleCall, describe and findChildren
 * then read that stored point back. handleCall scrolls the cell into view and returns the
 * component with the cell's screen rectangle after display scaling, while findAt maps a screen
 * point back to a cell and stores it. So canHandle or findAt has to run first, and canHandle
 * clears any earlier point as soon as it is called.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;

import javax.swing.SwingUtilities;

public class SwingAutomationBridge implements ResultHandler, CallMatcher {
    /**
     * Shared key under which storeClientPoint and getClientPoint keep the cell, so each component
     * holds at most one resolved point at a time.
     */
    private static final String CELL_POINT_KEY = "";

    public SwingAutomationBridge() {
        // no-op
    }

    // Last resolved cell coordinates are stored on the component as a client property
    private void storeClientPoint(Object component, Point point) {
        // Objects that are not JComponents get nothing stored, so getClientPoint later returns
        // null for them; passing a null point removes the property.
        if(component instanceof javax.swing.JComponent) {
            ((javax.swing.JComponent) component).putClientProperty(CELL_POINT_KEY, point);
        }
    }

    private Point getClientPoint(Object component) {
        if(component instanceof javax.swing.JComponent) {
            Object p = ((javax.swing.JComponent) component).getClientProperty(CELL_POINT_KEY);
            // A missing property or a value of any other type both give null, which callers treat
            // as "no cell resolved".
            if(p instanceof Point) return (Point) p;
        }
        return null;
    }

    @Override
    public boolean isSupported(Object component) {
        // Support is a substring test on the runtime class's fully qualified name rather than an
        // instanceof check, so any class whose name contains the text is accepted.
        if(component == null) return false;
        String name = component.getClass().getName();
        return name.contains(StringDecryptor.decodeString(""));
    }

    @Override
    public boolean matches(Object component, String value, Object[] args) {
        if(!isSupported(component)) return false;
        // Without a point stored by canHandle or findAt there is nothing to act on, so the call
        // fails.
        Point p = getClientPoint(component);
        if(p == null) return false;
        ConsoleLogger.logDebug(MessageStrings.decode("") + value + StringDecryptor.decodeString("") + p.x + MessageStrings.decode("") + p.y + StringDecryptor.decodeString("") + SwingUtilities.isEventDispatchThread());

        // Point.x carries the first coordinate and Point.y the second, in the order canHandle or
        // findAt stored them.
        int px = p.x;
        int py = p.y;
        // Scroll the matched cell into view before clicking
        boolean scrolled = scrollToPoint(component, px, py);
        ConsoleLogger.logDebug(MessageStrings.decode("") + scrolled);

        // Only three action values, compared ignoring case, lead to a click; scrolling above has
        // already happened for any value, and any other value returns false.
        if (StringDecryptor.decodeString("").equalsIgnoreCase(value) || MessageStrings.decode("").equalsIgnoreCase(value) || StringDecryptor.decodeString("").equalsIgnoreCase(value)) {
            // Use cell bounds for the click point inside the cell
            java.awt.Rectangle cellBounds = null;
            // Picks the bounds call from which coordinates are known, passing -1 for a missing
            // one; if both are negative, cellBounds stays null and no click is sent.
            if(px>=0 && py>=0) cellBounds = getCellBounds(component, px, py);
            else if(px>=0 && py<0) cellBounds = getCellBounds(component, px, -1);
            else if(py>=0) cellBounds = getCellBounds(component, -1, py);
            ConsoleLogger.logDebug(MessageStrings.decode("") + cellBounds);
            if(cellBounds != null && component instanceof java.awt.Component) {
                try {
                    // The screen location is fetched only for the debug log; the exception thrown
                    // when the component is not showing is swallowed so the click still proceeds.
                    java.awt.Point compLoc = ((java.awt.Component) component).getLocationOnScreen();
                    ConsoleLogger.logDebug(StringDecryptor.decodeString("") + compLoc);
                } catch (Exception e) {
                    // Ignore
                }

                // Use cell bounds center as click point
                int sx = cellBounds.x + cellBounds.width/2;
                // The click point is the cell centre in component coordinates, e.g. bounds x=0,
                // y=32, w=100, h=16 give (50, 40).
                int sy = cellBounds.y + cellBounds.height/2;
                ConsoleLogger.logDebug(MessageStrings.decode("") + sx + StringDecryptor.decodeString("") + sy);
                // The second action value asks for 2 single clicks, the third sets dblClick with 3
                // double clicks, and the first uses 1 and 1.
                int singleClicks = MessageStrings.decode("").equalsIgnoreCase(value) ? 2 : 1;
                boolean dblClick = StringDecryptor.decodeString("").equalsIgnoreCase(value);
                int doubleClicks = dblClick ? 3 : 1;
                long now = System.currentTimeMillis();
                ComponentFinder.dispatchMouseEvents((java.awt.Component) component, sx, sy, singleClicks, dblClick, doubleClicks, 0, now);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canHandle(Object component, ConfigBlock block) {
        // Clearing first means a rejected block never leaves a stale cell from an earlier call for
        // matches or handleCall to use.
        storeClientPoint(component, null);
        if(!isSupported(component)) return false;
        // A null block name, or one equal to the decoded default, passes; any other name has to
        // match this handler's own name.
        if(block.name != null && !block.name.equals(StringDecryptor.decodeString("") +
                "") && !block.matchesName(getName())) return false;
        // The casts assume these entries are StringMatchers; an entry of another type throws
        // ClassCastException out of this method.
        StringMatcher rowM = (StringMatcher) block.entries.get(MessageStrings.decode(""));
        StringMatcher colM = (StringMatcher) block.entries.get(StringDecryptor.decodeString(""));
        StringMatcher textM = (StringMatcher) block.entries.get("");
        int rowVal = -1;
        int colVal = -1;
        // Counts are read up front; a failed lookup gives 0, which makes the search loops below
        // run zero times.
        int colCount = getColumnCount(component);
        int rowCount = getRowCount(component);
        try {
            // A non-numeric index rejects the block, while a negative number parses but is then
            // treated the same as an absent index.
            if(rowM != null && rowM.value != null) rowVal = Integer.parseInt(rowM.value);
            if(colM != null && colM.value != null) colVal = Integer.parseInt(colM.value);
        } catch (NumberFormatException e) {
            return false;
        }
        // Direct both
        if(rowVal >= 0 && colVal >= 0) {
            // If text also provided, verify value
            if(textM != null) {
                // With both indices given, text is only checked, not searched; a mismatch rejects
                // the block.
                String actual = readCellText(component, rowVal, colVal);
                if(!textM.matches2(actual)) return false;
            }
            storeClientPoint(component, new Point(rowVal, colVal));
            return true;
        }

        // Text with first coordinate only -> search along the second coordinate
        if(textM != null && rowVal >= 0 && colVal < 0) {
            // First try the coordinate with no second index
            String firstText = readCellText(component, rowVal, -1);
            // Only the first coordinate is known, so it tries a second index of -1 first and then
            // 0 up to rowCount-1. For example, rowVal=2 with rowCount=3 tries (2,-1), (2,0),
            // (2,1), (2,2), and the first hit is stored.
            if(textM.matches2(firstText)) { storeClientPoint(component, new Point(rowVal, -1)); return true; }
            for(int r=0;r<rowCount;r++) {
                String actual = readCellText(component, rowVal, r);
                if(textM.matches2(actual)) { storeClientPoint(component, new Point(rowVal, r)); return true; }
            }
            return false;
        }
        // Text with second coordinate only -> search along the first coordinate
        if(textM != null && colVal >= 0 && rowVal < 0) {
            // Only the second coordinate is known, so the first coordinate runs from 0 to
            // colCount-1, and the lowest match wins.
            for(int c=0;c<colCount;c++) {
                String actual = readCellText(component, c, colVal);
                if(textM.matches2(actual)) { storeClientPoint(component, new Point(c, colVal)); return true; }
            }
            return false;
        }
        // Text only everything -> search entire table
        if(textM != null && rowVal < 0 && colVal < 0) {
            // Full scan ordered by first coordinate; for each c it tries -1 and then every second
            // index, so a match at a lower c always beats any match at a higher one.
            for(int c=0;c<colCount;c++) {
                // Fast path: no second index first
                String firstText = readCellText(component, c, -1);
                if(textM.matches2(firstText)) { storeClientPoint(component, new Point(c, -1)); return true; }
                for(int r=0;r<rowCount;r++) {
                    String actual = readCellText(component, c, r);
                    if(textM.matches2(actual)) { storeClientPoint(component, new Point(c, r)); return true; }
                }
            }
            return false;
        }
        // Single dimension only
        if(rowM != null && colM == null) { storeClientPoint(component, new Point(rowVal, -1)); return true; }
        if(colM != null && rowM == null) { storeClientPoint(component, new Point(-1, colVal)); return true; }
        // No info
        if(rowM == null && colM == null) return true;
        // Reached when both index entries exist without text but at least one of them is null or
        // negative.
        return false;
    }

    @Override
    public Object[] handleCall(Object component, ConfigBlock block) {
        if(!isSupported(component)) return null;
        Point p = getClientPoint(component);
        // With no stored point both targets become -1, which routes handleCall to the 0,0 fallback
        // below.
        int targetX = p != null ? p.x : -1;
        int targetY = p != null ? p.y : -1;
        ConsoleLogger.logDebug(MessageStrings.decode("") + targetX + StringDecryptor.decodeString("") + targetY + MessageStrings.decode("") + SwingUtilities.isEventDispatchThread());
        // Cell bounds before scrolling, for logging
        java.awt.Rectangle cellBounds = null;
        // These pre-scroll bounds are only logged; the bounds actually returned are recomputed
        // after scrolling.
        if(targetX >= 0 && targetY >= 0) {
            cellBounds = getCellBounds(component, targetX, targetY);
        }
        ConsoleLogger.logDebug(StringDecryptor.decodeString("") + cellBounds);
        // Scroll to point before computing the click bounds
        boolean scrolled = scrollToPoint(component, targetX, targetY);
        ConsoleLogger.logDebug(MessageStrings.decode("") + scrolled);
        // The counts matter only for the fallback, which needs at least one row and one column.
        int colCount = getColumnCount(component);
        int rowCount = getRowCount(component);
        Rectangle cellRect = null;
        // Computed after scrolling, so the rectangle reflects the component's state after the
        // scroll has been applied.
        if (targetX >= 0 && targetY >= 0) {
            cellRect = getCellBounds(component, targetX, targetY);
        } else if (targetX >= 0) {
            cellRect = getCellBounds(component, targetX, -1);
        } else if (targetY >= 0) {
            cellRect = getCellBounds(component, -1, targetY);
        } else if (colCount > 0 && rowCount > 0) {
            // fallback to cell 0,0
            cellRect = getCellBounds(component, 0, 0);
        }
        ConsoleLogger.logDebug(StringDecryptor.decodeString("") + cellRect);
        if (cellRect != null) {
            // Works on a copy so that moving it to screen coordinates does not alter the rectangle
            // returned by the reflective call.
            java.awt.Rectangle r = new Rectangle(cellRect);
            // Convert cell bounds from component-relative to screen coordinates
            try {
                java.awt.Point compLoc = ((java.awt.Component) component).getLocationOnScreen();
                ConsoleLogger.logDebug(MessageStrings.decode("") + compLoc);
            } catch (Exception e) {
                // Ignore
            }
            java.awt.Point screenPoint = new java.awt.Point(r.x, r.y);
            // Adds the component's on-screen origin, e.g. a cell at (0,32) in a component placed
            // at screen (200,100) becomes (200,132).
            javax.swing.SwingUtilities.convertPointToScreen(screenPoint, (java.awt.Component)component);
            ConsoleLogger.logDebug(StringDecryptor.decodeString("") + screenPoint);
            r.setLocation(screenPoint);
            // Apply display scaling to the screen bounds
            r = DisplayScale.scaleRectangle(r);
            ConsoleLogger.logDebug(MessageStrings.decode("") + r);
            // The caller receives the component together with the scaled screen rectangle; null
            // means no bounds could be obtained.
            return new Object[]{component, r};
        }
        return null;
    }

    @Override
    public String getName() {
        return MessageStrings.decode("");
    }

    @Override
    public String describe(Object component) {
        Point p = getClientPoint(component);
        if(p == null) return "";
        // The cell is read again at describe time, so the text reflects the current content rather
        // than what matched.
        String val = readCellText(component, p.x, p.y);
        String shortVal = "";
        // The value is kept only when it is non-empty and isPlainText rejects it, with one decoded
        // substring replaced before it is appended.
        if(val != null && val.length() > 0 && !ReflectionUtil.isPlainText(val)) {
            shortVal = val.replace(StringDecryptor.decodeString(""), MessageStrings.decode(""));
        }
        StringBuilder sb = new StringBuilder(getName());
        boolean first = true;
        // The first flag chooses the opening separator for the first part and the joining
        // separator for later ones.
        if(p.x != -1) { sb.append(first ? MessageStrings.decode("") + "" : StringDecryptor.decodeString("")).append(StringDecryptor.decodeString("")).append(p.x); first = false; }
        if(p.y != -1) {
            sb.append(first ? StringDecryptor.decodeString("") + "" : MessageStrings.decode("")).append(MessageStrings.decode("")).append(p.y); first = false; }
        if(!shortVal.isEmpty()) { sb.append(first ? MessageStrings.decode("") + "" : StringDecryptor.decodeString("")).append(StringDecryptor.decodeString("")).append(shortVal); first = false; }
        // When no part was appended, the bare name is returned without the closing suffix.
        if (first) return getName();
        sb.append(MessageStrings.decode(""));
        return sb.toString();
    }

    @Override
    public void setProperty(Object component, String n, Object value) {
        // no-op
    }

    @Override
    public Object[] findChildren(Object container, String name) {
        // Dispatches on the requested property name, and the first matching branch wins; each
        // result is a one-element array.
        if(StringDecryptor.decodeString("").equalsIgnoreCase(name)) {
            // Coordinate lookups need a stored point and return null without one.
            Point p = getClientPoint(container);
            if(p != null) return new Object[]{p.x};
            return null;
        }
        if(MessageStrings.decode("").equalsIgnoreCase(name) || StringDecryptor.decodeString("").equalsIgnoreCase(name)) {
            Point p = getClientPoint(container);
            if(p != null) return new Object[]{p.y};
            return null;
        }
        if("".equalsIgnoreCase(name) || "".equalsIgnoreCase(name)) {
            // Counts need no stored point; a reflection failure yields [0] rather than null.
            return new Object[]{getColumnCount(container)};
        }
        if("".equalsIgnoreCase(name) || MessageStrings.decode("").equalsIgnoreCase(name)) {
            return new Object[]{getRowCount(container)};
        }
        if("".equalsIgnoreCase(name) || StringDecryptor.decodeString("").equalsIgnoreCase(name)) {
            // The text branch reads the stored cell; with no point it falls through to the final
            // null.
            Point p = getClientPoint(container);
            if(p != null) return new Object[]{readCellText(container, p.x, p.y)};
        }
        return null;
    }

    @Override
    public Object[] findAt(Component container, int screenX, int screenY) {
        if(!isSupported(container)) return null;
        try {
            ConsoleLogger.logDebug(MessageStrings.decode("") + screenX + StringDecryptor.decodeString("") + screenY);
            java.awt.Point screenPt = new java.awt.Point(screenX, screenY);
            // Subtracts the component's on-screen origin, so the looked-up method receives
            // component-relative coordinates.
            javax.swing.SwingUtilities.convertPointFromScreen(screenPt, container);
            int clientX = screenPt.x;
            int clientY = screenPt.y;
            // Looks up a public two-int method by name on the runtime class, then reads two no-arg
            // accessors on the object it returns; any missing method or non-Integer result lands
            // in the catch.
            java.lang.reflect.Method m = container.getClass().getMethod(MessageStrings.decode(""), new Class[]{int.class, int.class});
            Object tableCell = m.invoke(container, clientX, clientY);
            if(tableCell != null) {
                java.lang.reflect.Method getCol = tableCell.getClass().getMethod(StringDecryptor.decodeString(""));
                java.lang.reflect.Method getRow = tableCell.getClass().getMethod(MessageStrings.decode(""));
                int col = (Integer) getCol.invoke(tableCell);
                int row = (Integer) getRow.invoke(tableCell);
                // -9999 from either accessor is treated as meaning no cell lies under the point.
                if(col != -9999 && row != -9999) {
                    // Stored as (col, row), with the first accessor's result as x, which matches,
                    // handleCall and describe then read back.
                    storeClientPoint(container, new Point(col, row));
                    java.awt.Rectangle rect = getCellBounds(container, col, row);
                    String value = readCellText(container, col, row);
                    if(value != null && value.length() > 0) {
                        ConsoleLogger.logInfo(StringDecryptor.decodeString("") + col + MessageStrings.decode("") + row + StringDecryptor.decodeString("") + value + MessageStrings.decode(""));
                    }
                    // Without bounds the point stored above is cleared below, so a failed lookup
                    // leaves nothing behind.
                    if(rect != null) {
                        java.awt.Rectangle scrRect = new Rectangle(rect);
                        java.awt.Point rp = new Point(scrRect.x, scrRect.y);
                        javax.swing.SwingUtilities.convertPointToScreen(rp, container);
                        scrRect.setLocation(rp);
                        // Apply display scaling to the screen bounds
                        scrRect = DisplayScale.scaleRectangle(scrRect);
                        return new Object[]{container, scrRect};
                    }
                }
            }
        } catch(Exception e) {
            ConsoleLogger.logMessage(StringDecryptor.decodeString("") + e.getMessage());
            e.printStackTrace();
        }
        // Every failure path, including exceptions, ends here and removes any stored point.
        storeClientPoint(container, null);
        return null;
    }
    
    /**
     * Attempts to get the bounds of a specific cell through reflection
     * on the object returned by the component's accessor.
     */
    final java.awt.Rectangle getCellBounds(Object object, int col, int row) {
        // Two-step reflection: a no-arg accessor on the component, then a two-int method on its
        // result. Any failure, including a null intermediate, is logged and gives null.
        try {
            java.lang.reflect.Method getCellRect = object.getClass().getMethod(MessageStrings.decode(""), 
                    new Class[]{});
            getCellRect.setAccessible(true);
            Object scrollPane = getCellRect.invoke(object);
            java.lang.reflect.Method getRect = scrollPane.getClass().getMethod(StringDecryptor.decodeString(""), 
                    new Class[]{int.class, int.class});
            getRect.setAccessible(true);
            return (java.awt.Rectangle) getRect.invoke(scrollPane, col, row);
        } catch (Exception e) {
            ConsoleLogger.logDebug(MessageStrings.decode("") + e.getMessage());
            return null;
        }
    }

    private boolean scrollToPoint(Object component, int x, int y) {
        // A negative first coordinate skips scrolling entirely and reports false, so cells stored
        // as (-1, y) are never scrolled into view.
        if (x < 0) return false;
        // One-element array that lets the task hand back its outcome; it is read only after the
        // task has run.
        final boolean[] result = {false};
        Runnable r = new ScrollIntoViewTask(this, x, y, component, result);
        try {
            if (javax.swing.SwingUtilities.isEventDispatchThread()) {
                // Runs directly on the event dispatch thread, because invokeAndWait throws an
                // Error when called from that thread.
                r.run();
            } else {
                // 1. Scroll
                javax.swing.SwingUtilities.invokeAndWait(r);
                
                // Off the event thread there are three blocking steps: the scroll, a second task,
                // a 100 ms pause, and then a third task.
                javax.swing.SwingUtilities.invokeAndWait(new TargetRunnable(this));
                
                Thread.sleep(100);
                
                javax.swing.SwingUtilities.invokeAndWait(new OwnerTask(this));
            }
        } catch (Exception e) {
            // Interruption or a task failure is only logged; the result keeps whatever value the
            // scroll task set before the failure.
            ConsoleLogger.logDebug(StringDecryptor.decodeString("") + e.getMessage());
        }
        return result[0];
    }

    private String readCellText(Object component, int x, int y) {
        try {
            // Reaches the inner object through a no-arg accessor, then tries two-int value methods
            // on it in turn.
            Method getTableCellRendererComponent = component.getClass().getMethod(MessageStrings.decode(""), new Class[]{});
            Object cell = getTableCellRendererComponent.invoke(component);
            ConsoleLogger.logDebug(StringDecryptor.decodeString("") + (cell != null ? cell.getClass().getName() : MessageStrings.decode("")));
            
            try {
                 Method text = cell.getClass().getMethod(StringDecryptor.decodeString(""), int.class, int.class);
                 Object val = text.invoke(cell, x, y);
                 if(val != null) return val.toString();
            } catch (Exception ignore) {}

            // Without a second index, retry with index 0
            if (y == -1) {
                 try {
                    Method text = cell.getClass().getMethod(MessageStrings.decode(""), int.class, int.class);
                    Object val = text.invoke(cell, x, 0);
                    if(val != null) return val.toString();
                 } catch (Exception ignore) {}
            }

            try {
                // A negative first index gets one more try with the original indices and returns
                // empty if that yields null.
                if(x < 0) {
                    Method text = cell.getClass().getMethod(StringDecryptor.decodeString(""), new Class[]{int.class, int.class});
                    Object val = text.invoke(cell, x, y);
                    if(val != null) return val.toString();
                    return "";
                }
                if(y >= 0) {
                    // A non-negative second index that failed above is not retried and reads as
                    // empty.
                    return "";
                }
                // Fallback for a negative second index
                Method text = cell.getClass().getMethod(MessageStrings.decode(""), new Class[]{int.class, int.class});
                Object val = text.invoke(cell, x, y);
                if(val == null) return "";
                return val.toString();
            } catch (Exception e) {
                ConsoleLogger.logDebug(StringDecryptor.decodeString("") + e.getMessage());
            }
        } catch (Exception e) {
            ConsoleLogger.logDebug(MessageStrings.decode("") + e.getMessage());
        }
        // Failures give an empty string rather than null, so the matchers in canHandle get an
        // empty string for unreadable cells.
        return "";
    }

    /**
     * Count through the same accessor, with 0 on any failure, which turns every search loop in
     * canHandle into a no-op.
     */
    private int getRowCount(Object component) {
        try {
            Method getTableCellRendererComponent = component.getClass().getMethod(MessageStrings.decode(""), new Class[]{});
            Object tableCellRendererComponent = getTableCellRendererComponent.invoke(component);
            Method getRowCount = tableCellRendererComponent.getClass().getMethod(StringDecryptor.decodeString(""), new Class[]{});
            return (Integer) getRowCount.invoke(tableCellRendererComponent);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same lookup chain as getRowCount, reading the other count; 0 on failure.
     */
    private int getColumnCount(Object component) {
        try {
            Method getTableCellRendererComponent = component.getClass().getMethod(MessageStrings.decode(""), new Class[]{});
            Object tableCellRendererComponent = getTableCellRendererComponent.invoke(component);
            Method getColumnCount = tableCellRendererComponent.getClass().getMethod(StringDecryptor.decodeString(""), new Class[]{});
            return (Integer) getColumnCount.invoke(tableCellRendererComponent);
        } catch (Exception e) {
            return 0;
        }
    }
}
