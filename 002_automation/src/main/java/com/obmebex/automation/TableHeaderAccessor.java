/*
 * Maps a JTableHeader to one column, either from a screen point or from a configuration block, and
 * reports that column's header text and screen bounds plus the column count. A single client
 * property holds the chosen column. findAt and canHandle write it, and handleCall, describe and
 * findChildren read it. Unlike the tabbed-pane accessor, a miss in findAt and an unrecorded column
 * in handleCall both return null instead of the whole component.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

/**
 * Accessor for JTableHeader.
 *
 */
public class TableHeaderAccessor
implements ResultHandler {

    private static final String tableHeaderClassName = "javax.swing.table.JTableHeader";
    private static final String recordedColumnKey = "Indeed_Recorded_Header_Col";

    @Override
    public boolean isSupported(Object component) {
        return component instanceof JTableHeader;
    }

    @Override
    public Object[] handleCall(Object baseObject, ConfigBlock subBlock) {
        // The result needs a column recorded by findAt or by a successful canHandle; without one
        // it is null.
        if (!isSupported(baseObject)) { return null; }
        JTableHeader table = (JTableHeader) baseObject;
        Integer idx = getRecordedColumn(table);

        if (idx == null) { return null; }

        // Any exception while getting or converting the header rectangle is logged, and the method
        // returns null.
        try {
            Rectangle bnd = table.getHeaderRect(idx);
            if (bnd == null) { return null; }
            Point screenLoc = new Point(bnd.x, bnd.y);
            SwingUtilities.convertPointToScreen(screenLoc, table);
            bnd.setLocation(screenLoc);
            bnd = DisplayScale.scaleRectangle(bnd);
            return new Object[] { table, bnd };
        } catch (Exception ex) {
            Logger.logDebug( StringResources.getMessage("") + ex.getMessage());           
        }

        return null;
    }

    @Override
    public Object[] findAt(Component parent, int screenx, int screeny) {
        // scan this table header looking for the column that contains the specified 
        // point.  If we find one, then return it.

        if (!(parent instanceof JTableHeader)) { return null; }

        JTableHeader tableHeader = (JTableHeader) parent;
        Point loc = new Point(screenx, screeny);
        // The point is converted into header coordinates. columnAtPoint gives -1 when it lies past
        // the last column.
        SwingUtilities.convertPointFromScreen(loc, tableHeader);

        int col = tableHeader.columnAtPoint(loc);
        if (col >= 0) {
            // The hit column is stored so that handleCall, describe and findChildren refer to it.
            setRecordedColumn(tableHeader, col);

            Rectangle bnd = tableHeader.getHeaderRect(col);
            Point screenLoc = new Point(bnd.x, bnd.y);
            SwingUtilities.convertPointToScreen(screenLoc, tableHeader);
            bnd.setLocation(screenLoc);
            bnd = DisplayScale.scaleRectangle(bnd);
            return new Object[] { tableHeader, bnd };
        } else {
            // On a miss the stale column is cleared and nothing is returned, not even the header.
            setRecordedColumn(tableHeader, null);
            return null;
        }
    }

    @Override
    public void setProperty(Object element, String propertyName, Object propertyValue) {
    }

    /**
     * Determines if this handler can handle the target object.  It may look at both
     * the target object and the config block.
     */
    @Override
    public boolean canHandle(Object target, ConfigBlock subBlock) {
        // Unsupported targets are rejected before the cast, unlike the tabbed-pane version.
        if (!isSupported(target)) { return false; }
        JTableHeader table = (JTableHeader) target;
        // Clearing first means any false return leaves no column recorded.
        setRecordedColumn(table, null);

        // first task is to determine if we can do the job based only
        // on classname and text content.
        if (subBlock.name != null) {
            // A null name skips the check. Otherwise four names are accepted: two message strings,
            // getName2(), and the header's class name.
            if (!subBlock.name.equals(StringResources.getMessage("")) &&
                !subBlock.name.equals(getName2()) &&
                !subBlock.name.equals(StringResources.getMessage("")) &&
                !subBlock.name.equals(tableHeaderClassName)) {

                return false;
            }
        }

        StringMatcher indexEntry = (StringMatcher) subBlock.entries.get(StringResources.getMessage(""));
        StringMatcher textEntry = (StringMatcher) subBlock.entries.get("text");

        int matchedIndex = -1;
        if (indexEntry != null) {
            try {
                // With 4 columns, "3" matches, while "4" or a non-number returns false, here
                // without logging.
                int idx = Integer.parseInt(indexEntry.value);
                if (idx >= 0 && idx < table.getColumnModel().getColumnCount()) {
                    matchedIndex = idx;
                } else {
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }
            
        }

        // Header values are compared through toString(), and a null header value counts as "".
        // Without an index, the first matching column wins; with an index, that column must also
        // match.
        textEntry : {
            if (textEntry != null) {
                if (matchedIndex == -1) {
                    int colCnt = table.getColumnModel().getColumnCount();
                    matchedIndex = -1;
                    for (int j = 0; j < colCnt; j++) {
                        Object ob = table.getColumnModel().getColumn(j).getHeaderValue();            
                        String cellText = (ob != null ? ob.toString() : "");
                        if(textEntry.matches(cellText)) {
                            matchedIndex = j;
                            break textEntry;
                        }
                    }

                    return false;
                } else {
                    Object ob = table.getColumnModel().getColumn(matchedIndex).getHeaderValue();            
                    String cellText = (ob != null ? ob.toString() : "");
                    if (!textEntry.matches(cellText)) {
                        return false;
                    }
                }
            }
        }

        // With neither entry the call succeeds without recording a column, so a following
        // handleCall returns null.
        if (matchedIndex != -1) { setRecordedColumn(table, matchedIndex); }
        return true;

    }

    /**
     * Describes the specific element and how it was selected from the parent.
     */
    @Override
    public String describe(Object element) {
        if (element instanceof JTableHeader) {
            JTableHeader table = (JTableHeader) element;

            // There is no fallback to a selection here. With no recorded column, or if the lookup
            // throws, the description is "".
            Integer col = getRecordedColumn(table);
            int idx = (col != null) ? col : -1;

            if (idx != -1) {
                try {
                    Object ob = table.getColumnModel().getColumn(idx).getHeaderValue();            
                    String cellText = (ob != null ? ob.toString() : "");
                    String retval = StringResources.getMessage("") + getName2() + StringResources.getMessage("") + idx + StringResources.getMessage("") + cellText + StringResources.getMessage("");
                    return retval;
                } catch (Exception ex) { return ""; }
            }
        }

        return "";
    }




    @Override
    public String getName2() {
        return StringResources.getMessage("");
    }

    private void setRecordedColumn(JTableHeader table, Integer col) {
        table.putClientProperty(recordedColumnKey, col);
    }

    private Integer getRecordedColumn(JTableHeader table) {
        Object val = table.getClientProperty(recordedColumnKey);
        if ((val instanceof Integer)) {
            return (Integer) val;
        } else {
            return null;
        }
    }

    /**
     * Retrieves the values of the requested property of the header.  Returns null
     * for an unknown property.
     */
    @Override
    public Object[] findChildren(Object baseObject, String type) {

        if (!(baseObject instanceof JTableHeader)) { return null; }
        JTableHeader table = (JTableHeader) baseObject;

        Integer col = getRecordedColumn(table);
        // Only the recorded column is used; there is no separate matched index.
        int idx = (col != null ? col : -1);

        if ("text".equalsIgnoreCase(type)) {
            String text = "";
            if (idx >= 0 && idx < table.getColumnModel().getColumnCount()) {
                Object ob = table.getColumnModel().getColumn(idx).getHeaderValue();            
                text = (ob != null ? ob.toString() : ""); 
                return new Object[] { text };
            }

            // With no valid recorded column, text gives null rather than falling back.
            return null;
        } else if ("bounds".equalsIgnoreCase(type)) {
            Rectangle bounds = null;
            // A valid column gives its header rectangle; otherwise the whole header's bounds are
            // used. Both are placed at their screen origin and then scaled.
            if (idx >= 0 && idx < table.getColumnModel().getColumnCount()) {
                bounds = table.getHeaderRect(idx);
            }
            if (bounds == null) {
                bounds = table.getBounds();
                Point screenLoc = new Point(0, 0);
                SwingUtilities.convertPointToScreen(screenLoc, table);
                bounds.setLocation(screenLoc);
            } else {
                Point screenLoc = new Point(bounds.x, bounds.y);
                SwingUtilities.convertPointToScreen(screenLoc, table);
                bounds.setLocation(screenLoc);
            }
            bounds = DisplayScale.scaleRectangle(bounds);

            return new Object[] { bounds.x, bounds.y, bounds.width, bounds.height };

        } else if ("count".equalsIgnoreCase(type) ||
                   StringResources.getMessage("").equalsIgnoreCase(type) ||
                   StringResources.getMessage("").equalsIgnoreCase(type)) {
            return new Object[] { table.getColumnModel().getColumnCount() };
        } else if ("items".equalsIgnoreCase(type)) {
            int colCnt = table.getColumnModel().getColumnCount();
            // Each entry is a header value's string, with "" for null; no columns gives an empty
            // array.
            Object[] children = new Object[colCnt];
            for (int j = 0; j < colCnt; j++) {
                Object ob = table.getColumnModel().getColumn(j).getHeaderValue();
                children[j] = (ob != null ? ob.toString() : "");
            }
            return children;
        }

        // Unknown types return null.
        return null;
    }


}
