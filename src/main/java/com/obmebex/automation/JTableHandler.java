/*
 * Lets an automation layer find, describe and read the cells, rows and columns of Swing JTables
 * through the ComboBoxHandler interface. The filter-based accepts overload and hitTest locate a
 * target and store its row and column as client properties on the table itself. describeComponent
 * and both getProperty overloads read that stored cell back, so a locating call must run first for
 * cell-specific results. Cell text is always read through getValueAt, with null cells shown as
 * empty strings, and screen rectangles pass through RectangleUtil.scaleRectangle before they are
 * returned.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * The class has only static constants, so all per-table state lives in each table's client
 * properties and one handler instance can serve many tables.
 */
public class JTableHandler implements ComboBoxHandler {
    
    // Client property keys holding the last recorded cell of a table.
    private static final String ROW_PROPERTY = "Indeed_Recorded_Row";
    /**
     * A filter name equal to this fully qualified class name is accepted, as are the handler name
     * and two decoded names in accepts.
     */
    private static final String JTABLE_CLASS_NAME = "javax.swing.JTable";
    private static final String COL_PROPERTY = "Indeed_Recorded_Col";
    
    
    /**
     * Reads one row across every column at view indices, mapping null cells to empty strings; the
     * row-values property passes the stored row here.
     */
    private String[] getRowValues(JTable table, int row) {
        int colCount = table.getColumnCount();
        String[] values = new String[colCount];
        for (int j = 0; j < colCount; j++) {
            Object value = table.getValueAt(row, j);
            values[j] = value != null ? value.toString() : "";
        }
        return values;
    }
    
    
    /**
     * Passing null removes the property, so getRecordedRow then returns null.
     */
    private void setRecordedRow(JTable table, Integer row) {
        table.putClientProperty(ROW_PROPERTY, row);
    }
    
    
    /**
     * Builds an array whose length is the row count, so a table with zero rows yields an empty
     * array.
     */
    private String[] getColumnValues(JTable table, int col) {
        int rowCount = table.getRowCount();
        String[] values = new String[rowCount];
        for (int i = 0; i < rowCount; i++) {
            Object value = table.getValueAt(i, col);
            values[i] = value != null ? value.toString() : "";
        }
        return values;
    }
    
    
    /**
     * Passing null removes the property, so getRecordedCol then returns null.
     */
    private void setRecordedCol(JTable table, Integer col) {
        table.putClientProperty(COL_PROPERTY, col);
    }
    
    
    /**
     * Non-table components describe as an empty string; for tables the text is a decoded prefix
     * and the handler name, plus a bracketed attribute part taken from the stored cell.
     */
    @Override
    public String describeComponent(Object component) {
        if (!(component instanceof JTable)) return "";
        
        JTable table = (JTable) component;
        
        Integer row = getRecordedRow(table);
        Integer col = getRecordedCol(table);
        
        StringBuilder properties = new StringBuilder();
        properties.append(StringCodec.decode("")).append(getHandlerName());
        
        StringBuilder attrs = new StringBuilder();
        
        // Only a stored index of zero or more is added, so the -1 that accepts stores for an axis
        // without a condition is skipped just like null.
        if (row != null && row >= 0) {
            attrs.append(StringCipher.decryptString("")).append(row);
        }
        
        if (col != null && col >= 0) {
            // A decoded separator goes only between attributes, never before the first one.
            if (attrs.length() > 0) {
                attrs.append(StringCodec.decode(""));
            }
            attrs.append(StringCipher.decryptString("")).append(col);
        }
        
        // Cell text is added only when both indices are stored and the text is non-empty, after
        // two decoded substitutions are made in it.
        if (row != null && row >= 0 && col != null && col >= 0) {
            Object value = table.getValueAt(row, col);
            String val = value != null ? value.toString() : "";
            if (val != null && !val.isEmpty()) {
                if (attrs.length() > 0) {
                    attrs.append(StringCodec.decode(""));
                }
                attrs.append(StringCipher.decryptString("")).append(val.replace(StringCodec.decode(""), StringCipher.decryptString("")).replace(StringCodec.decode(""), StringCipher.decryptString("")));
            }
        }
        
        // Decoded delimiters are added only when some attribute was written, so a table with no
        // stored cell describes as the prefix and name alone.
        if (attrs.length() > 0) {
            properties.append(StringCodec.decode("")).append(attrs).append(StringCipher.decryptString(""));
        }
        
        return properties.toString();
    }
    
    
    /**
     * The filter text is wrapped in decoded delimiters so that RuleParser.parseRules reads it as a
     * rule, and only the first parsed filter is used; a null or empty parse yields no rows.
     */
    private int[] findMatchingRows(JTable table, String filter) {
        List<Filter> parsed = RuleParser.parseRules(StringCodec.decode("") + filter + StringCipher.decryptString(""));
        if (parsed == null || parsed.isEmpty()) {
            return new int[0];
        }
        Filter fp = parsed.get(0);
        // Separate column conditions (numeric keys) from property conditions.
        Map<Integer, Condition> colConditions = new HashMap<Integer, Condition>();
        // Keys that parse as integers name columns, so conditions keyed 0 and 2 test columns 0 and
        // 2; a non-numeric key throws and is dropped.
        for (Map.Entry<String, Condition> entry : fp.conditions.entrySet()) {
            try {
                int idx = Integer.parseInt(entry.getKey());
                colConditions.put(idx, entry.getValue());
            } catch (NumberFormatException e) { /* skip property keys */ }
        }
        if (colConditions.isEmpty()) {
            // No column conditions found — return empty.
            return new int[0];
        }
        int rowCount = table.getRowCount();
        java.util.List<Integer> matched = new java.util.ArrayList<Integer>();
        // A row is kept only if every column condition passes matches2, and the first failing
        // column ends the checks for that row; rows come back in ascending order.
        for (int r = 0; r < rowCount; r++) {
            boolean rowMatches = true;
            for (Map.Entry<Integer, Condition> colEntry : colConditions.entrySet()) {
                int colIdx = colEntry.getKey();
                Condition cond = colEntry.getValue();
                Object v = table.getValueAt(r, colIdx);
                String cellValue = (v != null) ? v.toString() : "";
                if (!cond.matches2(cellValue)) {
                    rowMatches = false;
                    break;
                }
            }
            if (rowMatches) {
                matched.add(r);
            }
        }
        // Copies the boxed list into a primitive array in the same order.
        int[] result = new int[matched.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = matched.get(i);
        }
        return result;
    }
    
    
    /**
     * Checks the type only; unlike the filter overload, it leaves the stored cell untouched.
     */
    @Override
    public boolean accepts(Object component) {
        return component instanceof JTable;
    }
    
    
    /**
     * Returns null when the property is absent or not an Integer, and can return -1 when accepts
     * stored it.
     */
    private Integer getRecordedCol(JTable table) {
        Object prop = table.getClientProperty(COL_PROPERTY);
        if (prop instanceof Integer) {
            return (Integer) prop;
        }
        return null;
    }
    
    
    /**
     * Accepts a table when the filter name fits and its row and column conditions resolve, storing
     * the resolved cell for later reads.
     */
    @Override
    public boolean accepts(Object component, Filter filter) {
        if (!accepts(component)) return false;
        
        JTable table = (JTable) component;
        
        // Clearing first means a rejected filter leaves no cell behind from an earlier match.
        setRecordedRow(table, null);
        setRecordedCol(table, null);
        
        // A null name, or one equal to any of four accepted names, passes; every other name
        // rejects the table.
        if (filter.name != null && !filter.name.equals(StringCodec.decode("")) &&
            !filter.name.equals(getHandlerName()) &&
            !filter.name.equals(StringCipher.decryptString("")) &&
            !filter.name.equals(JTABLE_CLASS_NAME)) {
            return false;
        }
        
        // Row and column conditions are looked up under decoded keys, and their expected values
        // must be integers.
        Condition rowCondition = filter.conditions.get(StringCodec.decode(""));
        Condition colCondition = filter.conditions.get(StringCipher.decryptString(""));
        
        int targetRow = -1;
        int targetCol = -1;
        
        boolean hasRowCondition = (rowCondition != null);
        boolean hasColCondition = (colCondition != null);
        
        try {
            if (hasRowCondition) {
                // Negative indices count from the end: with 10 rows, -1 resolves to 9 and -3 to 7,
                // while -12 stays at -2 and fails the range checks below.
                targetRow = Integer.parseInt(rowCondition.expected);
                if (targetRow < 0) {
                    targetRow = table.getRowCount() + targetRow;
                }
            }
            
            if (hasColCondition) {
                targetCol = Integer.parseInt(colCondition.expected);
                if (targetCol < 0) {
                    targetCol = table.getColumnCount() + targetCol;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        
        // With both conditions, the cell must be in range and pass any text condition. Row-only
        // and column-only filters just check range, ignore text and leave the other index at -1. A
        // filter with neither condition matches only when it has no text condition either.
        boolean matches = false;
        
        if (hasRowCondition && hasColCondition) {
            // Both row and col — match the exact cell.
            if (targetRow >= 0 && targetRow < table.getRowCount() &&
                targetCol >= 0 && targetCol < table.getColumnCount()) {
                Condition textCondition = filter.conditions.get("text");
                if (textCondition != null) {
                    Object value = table.getValueAt(targetRow, targetCol);
                    String val = value != null ? value.toString() : "";
                    if (!textCondition.matches2(val)) {
                        return false;
                    }
                }
                matches = true;
            }
        } else if ((hasRowCondition && !hasColCondition)) {
            // Row-only match.
            matches = (targetRow >= 0 && targetRow < table.getRowCount());
        } else if ((hasColCondition && !hasRowCondition)) {
            // Column-only match.
            matches = (targetCol >= 0 && targetCol < table.getColumnCount());
        } else if (!hasRowCondition && !hasColCondition) {
            // No row/col filters — generic match; a text condition searches the cells below.
            matches = filter.conditions.get("text") == null;
        }
        
        // The stored indices may be -1 here, and the readers treat that as absent.
        if (matches) {
            setRecordedRow(table, targetRow);
            setRecordedCol(table, targetCol);
            return true;
        }
        
        // Before giving up, search all cells by text when no row or column was resolved.
        Condition textCondition = filter.conditions.get("text");
        // Scans rows top to bottom and cells left to right, and stores the first cell whose text
        // passes. It also runs when a given index still resolved below zero on both axes.
        if (textCondition != null && targetRow < 0 && targetCol < 0) {
            for (int r = 0; r < table.getRowCount(); r++) {
                for (int c = 0; c < table.getColumnCount(); c++) {
                    Object value = table.getValueAt(r, c);
                    String val = value != null ? value.toString() : "";
                    if (textCondition.matches2(val)) {
                        setRecordedRow(table, r);
                        setRecordedCol(table, c);
                        return true;
                    }
                }
            }
            return false;
        }
        
        return false;
    }
    
    
    /**
     * The filter argument is not read: the rectangle depends only on the cell stored by an earlier
     * accepts or hitTest, and indices that have gone out of range since then give null.
     */
    @Override
    public Object[] getProperty(Object component, Filter filter) {
        if (!accepts(component)) return null;
        
        JTable table = (JTable) component;
        
        Integer row = getRecordedRow(table);
        Integer col = getRecordedCol(table);
        
        int r = (row != null) ? row : -1;
        int c = (col != null) ? col : -1;
        
        Rectangle bounds = null;
        
        // A stored cell gives that cell's rectangle; a row alone gives a strip as wide as the
        // table; a column alone gives a strip as tall as the table, placed using row 0's
        // rectangle.
        if (r >= 0 && c >= 0) {
            if (r < table.getRowCount() && c < table.getColumnCount()) {
                bounds = table.getCellRect(r, c, false);
            }
        } else if (r >= 0) {
            if (r < table.getRowCount()) {
                Rectangle rowBounds = table.getCellRect(r, 0, false);
                bounds = new Rectangle(0, rowBounds.y, table.getWidth(), rowBounds.height);
            }
        } else if (c >= 0) {
            if (c < table.getColumnCount()) {
                Rectangle colBounds = table.getCellRect(0, c, false);
                bounds = new Rectangle(colBounds.x, 0, colBounds.width, table.getHeight());
            }
        }
        
        if (bounds != null) {
            // Scrolling uses a copy, so that bounds stays in table coordinates for the screen
            // conversion that follows.
            table.scrollRectToVisible(new Rectangle(bounds));
            Point location = new Point(bounds.x, bounds.y);
            SwingUtilities.convertPointToScreen(location, table);
            bounds.setLocation(location);
            
            // The result pairs the table with the scaled screen rectangle.
            Rectangle scaledBounds = RectangleUtil.scaleRectangle(bounds);
            
            Object[] result = new Object[2];
            result[0] = table;
            result[1] = scaledBounds;
            return result;
        }
        
        return null;
    }
    
    
    /**
     * x and y are screen coordinates, converted to table coordinates before rowAtPoint and
     * columnAtPoint, which return -1 when the point lies off the cells.
     */
    @Override
    public Object[] hitTest(Component component, int x, int y) {
        if (!(component instanceof JTable)) return null;
        
        JTable table = (JTable) component;
        Point p = new Point(x, y);
        SwingUtilities.convertPointFromScreen(p, table);
        
        int row = table.rowAtPoint(p);
        int col = table.columnAtPoint(p);
        
        if (row >= 0 && col >= 0) {
            // A hit stores the cell, so a later getProperty reads the same cell that was pointed
            // at.
            setRecordedRow(table, row);
            setRecordedCol(table, col);
            Rectangle bounds = table.getCellRect(row, col, false);
            Point location = new Point(bounds.x, bounds.y);
            SwingUtilities.convertPointToScreen(location, table);
            bounds.setLocation(location);
            Rectangle scaledBounds = RectangleUtil.scaleRectangle(bounds);
            Object[] result = new Object[2];
            result[0] = table;
            result[1] = scaledBounds;
            return result;
        }
        
        // A miss clears the stored cell, so later reads do not reuse an earlier hit.
        setRecordedRow(table, null);
        setRecordedCol(table, null);
        return null;
    }
    
    
    /**
     * Writes every cell to a new temporary file as delimited text, one table row per line, and
     * returns the file's absolute path, or null if any step throws.
     */
    private String exportToTempFile(JTable table) {
        try {
            java.io.File tempFile = java.io.File.createTempFile(StringCodec.decode(""), StringCipher.decryptString(""));
            java.io.FileWriter writer = new java.io.FileWriter(tempFile);
            int rows = table.getRowCount();
            int cols = table.getColumnCount();
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    Object value = table.getValueAt(i, j);
                    String val = value != null ? value.toString() : "";
                    // A value that contains any of three decoded characters is wrapped in decoded
                    // delimiters, with one decoded sequence replaced inside it.
                    if (val.contains(StringCodec.decode("")) || val.contains(StringCipher.decryptString("")) || val.contains(StringCodec.decode(""))) {
                        val = StringCipher.decryptString("") + val.replace(StringCodec.decode(""), StringCipher.decryptString("")) + StringCodec.decode("");
                    }
                    writer.write(val);
                    // The separator goes between cells only, so no line ends with one.
                    if (j < cols - 1) {
                        writer.write(StringCipher.decryptString(""));
                    }
                }
                writer.write(StringCodec.decode(""));
            }
            writer.close();
            return tempFile.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
    
    
    /**
     * Returns null when the property is absent or not an Integer, and can return -1 when accepts
     * stored it.
     */
    private Integer getRecordedRow(JTable table) {
        Object prop = table.getClientProperty(ROW_PROPERTY);
        if (prop instanceof Integer) {
            return (Integer) prop;
        }
        return null;
    }
    
    
    /**
     * Snapshots the whole grid, row-major, at view indices.
     */
    private String[][] getCellValues(JTable table) {
        int rowCount = table.getRowCount();
        int colCount = table.getColumnCount();
        String[][] values = new String[rowCount][colCount];
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < colCount; j++) {
                Object value = table.getValueAt(i, j);
                values[i][j] = value != null ? value.toString() : "";
            }
        }
        return values;
    }
    
    
    /**
     * Names are compared case-insensitively in a fixed order and the first match wins; a null or
     * unknown name returns null.
     */
    @Override
    public Object[] getProperty(Object component, String property) {
        if (!(component instanceof JTable)) return null;
        
        JTable table = (JTable) component;
        
        Integer row = getRecordedRow(table);
        Integer col = getRecordedCol(table);
        
        int r = (row != null) ? row : -1;
        int c = (col != null) ? col : -1;
        
        // Text needs both stored indices; otherwise the result is null.
        if ("text".equalsIgnoreCase(property)) {
            if (r >= 0 && c >= 0) {
                Object value = table.getValueAt(r, c);
                return new Object[]{value != null ? value.toString() : ""};
            }
            return null;
        }
        
        if ("bounds".equalsIgnoreCase(property)) {
            Rectangle bounds = null;
            if (r >= 0 && c >= 0) {
                bounds = table.getCellRect(r, c, false);
            }
            // With no stored cell, the rectangle is the table's size placed at the table's screen
            // origin; either way the result is four scaled integers: x, y, width, height.
            if (bounds == null) {
                bounds = table.getBounds();
                Point location = new Point(0, 0);
                SwingUtilities.convertPointToScreen(location, table);
                bounds.setLocation(location);
            } else {
                Point location = new Point(bounds.x, bounds.y);
                SwingUtilities.convertPointToScreen(location, table);
                bounds.setLocation(location);
            }
            Rectangle scaledBounds = RectangleUtil.scaleRectangle(bounds);
            return new Object[]{scaledBounds.x, scaledBounds.y, scaledBounds.width, scaledBounds.height};
        }
        
        // Counts and the selection entries below ignore the stored cell and read the table
        // directly.
        if ("rowcount".equalsIgnoreCase(property) ||
            "rowcount".equalsIgnoreCase(property) ||
            StringCodec.decode("").equalsIgnoreCase(property)) {
            return new Object[]{table.getRowCount()};
        }
        
        if ("columncount".equalsIgnoreCase(property) ||
            StringCipher.decryptString("").equalsIgnoreCase(property) ||
            StringCodec.decode("").equalsIgnoreCase(property)) {
            return new Object[]{table.getColumnCount()};
        }
        
        if ("selectionrow".equalsIgnoreCase(property)) {
            return new Object[]{table.getSelectedRow()};
        }
        
        if ("selectioncolumn".equalsIgnoreCase(property)) {
            return new Object[]{table.getSelectedColumn()};
        }
        
        if ("selection".equalsIgnoreCase(property)) {
            int selRow = table.getSelectedRow();
            int selCol = table.getSelectedColumn();
            if (selRow >= 0 && selCol >= 0) {
                Object value = table.getValueAt(selRow, selCol);
                return new Object[]{value != null ? value.toString() : ""};
            }
            // An empty selection returns a one-element array holding null, not null itself.
            return new Object[]{null};
        }
        
        // Index properties return the stored value only when it is not -1, and a missing stored
        // value maps to -1 above.
        if (StringCipher.decryptString("").equalsIgnoreCase(property)) {
            if (r != -1) {
                return new Object[]{r};
            }
            return null;
        }
        
        if (StringCodec.decode("").equalsIgnoreCase(property) || StringCipher.decryptString("").equalsIgnoreCase(property)) {
            if (c != -1) {
                return new Object[]{c};
            }
            return null;
        }
        
        // Row and column values are serialized into one string by ReflectionUtils2.
        if (StringCodec.decode("").equalsIgnoreCase(property)) {
            if (r != -1) {
                String[] rowValues = getRowValues(table, r);
                return new Object[]{ReflectionUtils2.stringArrayToString(rowValues)};
            }
            return null;
        }
        
        if (StringCipher.decryptString("").equalsIgnoreCase(property) || StringCodec.decode("").equalsIgnoreCase(property)) {
            if (c != -1) {
                String[] colValues = getColumnValues(table, c);
                return new Object[]{ReflectionUtils2.stringArrayToString(colValues)};
            }
            return null;
        }
        
        // The whole grid needs no stored cell and is serialized as nested arrays.
        if (StringCipher.decryptString("").equalsIgnoreCase(property)) {
            String[][] cellValues = getCellValues(table);
            return new Object[]{ReflectionUtils2.deepArrayToString(cellValues)};
        }
        
        // The path inside the array is null when the export throws.
        if (StringCodec.decode("").equalsIgnoreCase(property)) {
            String path = exportToTempFile(table);
            return new Object[]{path};
        }
        
        // Row indices matching the filter text that follows the prefix.
        if (property != null && property.startsWith(StringCipher.decryptString(""))) {
            // Everything after the seventh character is the filter text, and the matched row
            // indices come back as one string.
            String filterText = property.substring(7);
            int[] matched = findMatchingRows(table, filterText);
            return new Object[]{ReflectionUtils2.intArrayToString(matched)};
        }
        
        return null;
    }
    
    
    /**
     * Writes are accepted and ignored for every property, so callers get no error.
     */
    @Override
    public void setProperty(Object component, String property, Object value) {
    }
    
    
    /**
     * This name is also one of the filter names accepts allows, and it forms the second part of
     * every description.
     */
    @Override
    public String getHandlerName() {
        return StringCipher.decryptString("");
    }
}
