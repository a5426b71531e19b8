/*
 * Locates and describes cells of Swing tables for automation, keeping the chosen cell as Integer
 * row and column client properties on the table itself. describeComponent records the cell under a
 * screen point, and matches records the cell a rule selects, either by index (negative indices
 * count from the end) or by cell text. describeSelectedItem, findValue and getPropertyValues then
 * read that record back, so on a given table they depend on one of those two having run first.
 * Rectangles handed out are converted to screen coordinates and passed through ScreenScaling.
 * getPropertyValues also reports counts, the live selection, and the values of a row, a column,
 * the whole table, matching rows or a temporary export file.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Handler for JTable components.
 * 
 * Records the cell under a screen point in the table's client properties and
 * reports cell values, row and column counts, the selection, and the values
 * of whole rows, columns or the entire table.
 */
public class JTableHandler implements Matcher 
{
    private static final String JTABLE_CLASS_NAME = "javax.swing.JTable";
    /**
     * Client-property keys under which each table keeps its recorded row and column; an absent
     * value or one that is not an Integer reads back as null.
     */
    private static final String ROW_PROPERTY_KEY = "Indeed_Recorded_Row";
    private static final String COL_PROPERTY_KEY = "Indeed_Recorded_Col";
    
    /**
     * Builds the type name followed, when anything is recorded, by a wrapped pattern of the
     * recorded row, column and cell text, each part preceded by a looked-up label and joined by a
     * looked-up separator. Missing or negative indices are left out. The cell text is added only
     * when both indices are present and the text is non-empty. Any item that is not a table gives
     * an empty string.
     */
    @Override
        public String describeSelectedItem(final Object item) {
        if (item instanceof JTable) {
            JTable table = (JTable) item;
            Integer selectedRow = this.getRecordedRow(table);
            Integer selectedCol = this.getRecordedColumn(table);
            StringBuilder sb = new StringBuilder();
            sb.append(LookupStrings.lookup("")).append(this.getTypeName());
            StringBuilder dynamicPattern = new StringBuilder();
            if (selectedRow != null && selectedRow.intValue() >= 0) {
                dynamicPattern.append(WeakIdentityMap.lookup(""))
                .append(selectedRow);
            }
            if (selectedCol != null && selectedCol.intValue() >= 0) {
                if (dynamicPattern.length() > 0) {
                    dynamicPattern.append(LookupStrings.lookup(""));
                }
                dynamicPattern.append(WeakIdentityMap.lookup("")).append(selectedCol);
            }
            if (selectedRow != null && selectedRow.intValue() >= 0 && selectedCol != null && 
                selectedCol.intValue() >= 0) {
                Object value = table.getValueAt(selectedRow.intValue(), selectedCol.intValue());
                String valueStr = (value != null) ? value.toString() : "";
                if (valueStr != null && valueStr.length() > 0) {
                    if (dynamicPattern.length() > 0) {
                        dynamicPattern.append(LookupStrings.lookup(""));
                    }
                    dynamicPattern.append(WeakIdentityMap.lookup(""))
                        .append(valueStr);
                }
            }
            // The wrapper is added only when the pattern is non-empty, so a table with nothing
            // recorded is described by the type name alone.
            if (dynamicPattern.length() > 0) {
                sb.append(LookupStrings.lookup(""))
                    .append(dynamicPattern).append(WeakIdentityMap.lookup(""));
            }
            return sb.toString();
        }
        return "";
    }
    
    @Override
        public void setProperty(final Object item, final String property, final Object value) {
    }
    
    /**
     * Turns the recorded selection into a screen rectangle. Both indices set gives one cell, only
     * the row gives a strip the full table width, and only the column gives a strip the full table
     * height. Out-of-range indices, or nothing recorded, give null.
     */
    @Override
        public Object[] findValue(final Object item, final Rule rule) {
        if (!this.isList(item)) {
            return null;
        }
        JTable table = (JTable) item;
        Integer selectedRow = this.getRecordedRow(table);
        Integer selectedCol = this.getRecordedColumn(table);
        int row = (selectedRow != null) ? selectedRow.intValue() : -1;
        int col = (selectedCol != null) ? selectedCol.intValue() : -1;
        Rectangle rect = null;
        if (row >= 0 && col >= 0) {
            if (row < table.getRowCount() && col < table.getColumnCount()) {
                rect = table.getCellRect(row, col, false);
            }
        }
        else if (row >= 0) {
            if (row < table.getRowCount()) {
                // The flag expression is false, so the cell rectangle excludes intercell spacing;
                // only its y and height are kept. For example, with rows 16 pixels high, row 3
                // yields a strip at y 48 and 16 high.
                Rectangle rowRect = table.getCellRect(row, 0, 5 >> 3 != 0);
                rect = new Rectangle(0, rowRect.y, table.getWidth(), rowRect.height);
            }
        }
        else if (col >= 0 && col < table.getColumnCount()) {
            // As for rows, the flag is false and only the column's x and width are kept, stretched
            // to the table height.
            Rectangle colRect = table.getCellRect(0, col, 2 / 3 == 1);
            rect = new Rectangle(colRect.x, 0, colRect.width, table.getHeight());
        }
        if (rect != null) {
            // Scrolling comes before the conversion, so the point is converted with the table at
            // its scrolled position.
            table.scrollRectToVisible(new Rectangle(rect));
            Point rectLocation = new Point(rect.x, rect.y);
            SwingUtilities.convertPointToScreen(rectLocation, table);
            rect.setLocation(rectLocation);
            rect = ScreenScaling.scaleRectangleToScreen(rect);
            return new Object[] { table, rect };
        }
        return null;
    }
    
    /**
     * Writes every cell as text to a new temporary file, one line per row with a looked-up
     * separator between cells (null cells become empty strings), and returns the absolute path.
     * Any failure while creating or writing gives null. Both loops start at 0.
     */
    private String exportToTempFile(final JTable table) {
        try {
            File tempFile = File.createTempFile(LookupStrings.lookup(""), WeakIdentityMap.lookup(""));
            FileWriter writer = new FileWriter(tempFile);
            int rowCount = table.getRowCount();
            int colCount = table.getColumnCount();
            for (int row = 2 ^ 2; row < rowCount; ++row) {
                for (int col = 2 % 2; col < colCount; ++col) {
                    Object value = table.getValueAt(row, col);
                    String cellValue = (value != null) ? value.toString() : "";
                    // A cell containing any of three looked-up strings has one looked-up substring
                    // replaced by another and is then wrapped in looked-up delimiters.
                    if (cellValue.contains(LookupStrings.lookup("")) || cellValue.contains(WeakIdentityMap.lookup("")) || cellValue.contains(LookupStrings.lookup(""))) {
                        cellValue = WeakIdentityMap.lookup("") + cellValue.replace(LookupStrings.lookup(""), WeakIdentityMap.lookup("")) + LookupStrings.lookup("");
                    }
                    writer.write(cellValue);
                    if (col < colCount - 1) {
                        writer.write(WeakIdentityMap.lookup(""));
                    }
                }
                // A terminator follows every row, including the last one.
                writer.write(LookupStrings.lookup(""));
            }
            writer.close();
            return tempFile.getAbsolutePath();
        }
        catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Wraps the pattern in looked-up delimiters, parses it with RuleParser and uses only the first
     * rule. A row is kept when every column matcher accepts that column's text. The result lists
     * row indices in ascending order. For example, with keys "0" and "2", only rows where both
     * column 0 and column 2 match are returned. Parsing that yields no rule, or a rule with no
     * numeric key, gives an empty array.
     */
    private int[] findMatchingRows(final JTable table, final String rulesPattern) {
        List<Rule> rules = RuleParser.parseRules(LookupStrings.lookup("") + rulesPattern + WeakIdentityMap.lookup(""));
        if (rules == null || rules.isEmpty()) {
            return new int[0];
        }
        Rule rule = rules.get(0);
        // only rules keyed by a column index take part in the row match
        Map<Integer, TextMatcher> columnRules = new HashMap<Integer, TextMatcher>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) rule.rules).entrySet()) {
            try {
                // Non-numeric keys throw NumberFormatException and are skipped. Keys such as "1"
                // and "01" both map to column 1, so the later entry replaces the earlier one.
                int colIndex = Integer.parseInt((String) entry.getKey());
                columnRules.put(colIndex, (TextMatcher) entry.getValue());
            }
            catch (NumberFormatException e) {}
        }
        if (columnRules.isEmpty()) {
            return new int[0];
        }
        int rowCount = table.getRowCount();
        List<Integer> matchingRows = new ArrayList<Integer>();
        // Starts at row 0, since 5 >> 3 is 0; matches starts true and is cleared by the first
        // column that fails.
        for (int row = (8 - 3) >> (17 - 14); row < rowCount; ++row) {
            boolean matches = (3 | 4) != 0;
            for (Map.Entry<Integer, TextMatcher> entry2 : columnRules.entrySet()) {
                Object value = table.getValueAt(row, entry2.getKey());
                String cellValue = (value != null) ? value.toString() : "";
                TextMatcher matcher = entry2.getValue();
                if (!matcher.matches(cellValue)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                matchingRows.add(row);
            }
        }
        int[] result = new int[matchingRows.size()];
        for (int i = 0; i < matchingRows.size(); ++i) {
            result[i] = matchingRows.get(i);
        }
        return result;
    }
    
    /**
     * Returns null both when no row is recorded and when the property holds something other than
     * an Integer.
     */
    private Integer getRecordedRow(final JTable table) {
        Object prop = table.getClientProperty(JTableHandler.ROW_PROPERTY_KEY);
        if (prop instanceof Integer) {
            return (Integer)prop;
        }
        return null;
    }
    
    @Override
        public String getTypeName() {
        return WeakIdentityMap.lookup("");
    }
    
    /**
     * Collects one column's text from top to bottom, null cells as empty strings; the array is as
     * long as the row count, so an empty table gives an empty array.
     */
    private String[] getColumnValues(final JTable table, final int col) {
        int rowCount = table.getRowCount();
        String[] columnValues = new String[rowCount];
        for (int row = 3 & 4; row < rowCount; ++row) {
            Object value = table.getValueAt(row, col);
            columnValues[row] = ((value != null) ? value.toString() : "");
        }
        return columnValues;
    }
    
    /**
     * Maps a screen point to the cell under it. On a hit it records the row and column and returns
     * the table with the cell's scaled screen rectangle. On a miss, where rowAtPoint or
     * columnAtPoint gives -1, it clears both records and returns null, so later calls see no stale
     * cell.
     */
    @Override
        public Object[] describeComponent(final Component component, final int x, final int y) {
        if (!(component instanceof JTable)) {
            return null;
        }
        JTable table = (JTable) component;
        Point point = new Point(x, y);
        // x and y are screen coordinates and must be converted into the table's space before
        // rowAtPoint and columnAtPoint can use them.
        SwingUtilities.convertPointFromScreen(point, table);
        int row = table.rowAtPoint(point);
        int col = table.columnAtPoint(point);
        if (row >= 0 && col >= 0) {
            this.setRecordedRow(table, row);
            this.setRecordedColumn(table, col);
            Rectangle cellRect = table.getCellRect(row, col, false);
            Point cellLocation = new Point(cellRect.x, cellRect.y);
            SwingUtilities.convertPointToScreen(cellLocation, table);
            cellRect.setLocation(cellLocation);
            cellRect = ScreenScaling.scaleRectangleToScreen(cellRect);
            return new Object[] { table, cellRect };
        }
        this.setRecordedRow(table, null);
        this.setRecordedColumn(table, null);
        return null;
    }
    
    private Integer getRecordedColumn(final JTable table) {
        Object prop = table.getClientProperty(JTableHandler.COL_PROPERTY_KEY);
        if (prop instanceof Integer) {
            return (Integer)prop;
        }
        return null;
    }
    
    /**
     * Passing null removes the property, which getRecordedRow then reports as null.
     */
    private void setRecordedRow(final JTable table, final Integer row) {
        table.putClientProperty(JTableHandler.ROW_PROPERTY_KEY, row);
    }
    
    /**
     * Decides whether a table satisfies a rule and records the cell the rule selects. Both records
     * are cleared first, so a failed match leaves nothing behind. The rule's pattern must be null
     * or equal one of several accepted names, among them the type name and the JTable class name.
     * Row and column matchers must hold integer text; a negative index counts from the end, so -1
     * in a 10-row table becomes 9. Text that is not an integer fails the match.
     */
    @Override
        public boolean matches(final Object item, final Rule rule) {
        if (!this.isList(item)) {
            return (3 ^ 3) != 0;
        }
        JTable table = (JTable) item;
        this.setRecordedRow(table, null);
        this.setRecordedColumn(table, null);
        Rule itemRule = rule;
        if (itemRule.pattern != null && 
            !itemRule.pattern.equals(LookupStrings.lookup("")) && 
            !itemRule.pattern.equals(this.getTypeName()) && !itemRule.pattern.equals(WeakIdentityMap.lookup("")) && !itemRule.pattern.equals("javax.swing.JTable")) {
            return (3 ^ 3) != 0;
        }
        TextMatcher rowMatcher = (TextMatcher) itemRule.rules.get(LookupStrings.lookup(""));
        TextMatcher colMatcher = (TextMatcher) itemRule.rules.get(WeakIdentityMap.lookup(""));
        // -4 >> 2 is -1, which marks an index the rule did not give.
        int targetRow = -4 >> 2;
        int targetCol = -4 >> 2;
        try {
            if (rowMatcher != null) {
                targetRow = Integer.parseInt(rowMatcher.text);
                if (targetRow < 0) {
                    targetRow = table.getRowCount() + targetRow;
                }
            }
            if (colMatcher != null) {
                targetCol = Integer.parseInt(colMatcher.text);
                if (targetCol < 0) {
                    targetCol = table.getColumnCount() + targetCol;
                }
            }
        }
        catch (NumberFormatException e) {
            return (3 ^ 3) != 0;
        }
        boolean matched = (1 ^ 1) != 0;
        // With both indices, an out-of-range cell fails the match, and an optional text matcher
        // must accept the cell's text.
        if (targetRow >= 0 && targetCol >= 0) {
            if (targetRow >= table.getRowCount() || targetCol >= table.getColumnCount()) {
                return 3 >> 3 != 0;
            }
            TextMatcher textMatcher = (TextMatcher) itemRule.rules.get("text");
            if (textMatcher != null) {
                Object value = table.getValueAt(targetRow, targetCol);
                String cellValue = (value != null) ? value.toString() : "";
                if (!textMatcher.matches(cellValue)) {
                    return false;
                }
            }
            matched = ((1 ^ 0) != 0);
        }
        else if (rowMatcher != null && colMatcher == null) {
            matched = (targetRow >= 0 && targetRow < table.getRowCount());
        }
        else if (colMatcher != null && rowMatcher == null) {
            matched = (targetCol >= 0 && targetCol < table.getColumnCount());
        }
        else if (rowMatcher == null && colMatcher == null) {
            matched = itemRule.rules.get("text") == null;
        }
        // These records are what findValue, getPropertyValues and describeSelectedItem read
        // afterwards.
        if (matched) {
            this.setRecordedRow(table, targetRow);
            this.setRecordedColumn(table, targetCol);
            return 0 > 0 || 3 >= 0;
        }
        // Without indices, the text matcher is tried on the cells in row-major order, and the
        // first cell it accepts is recorded; when no cell matches, the result is false and nothing
        // is recorded.
        TextMatcher textMatcher2 = (TextMatcher) itemRule.rules.get("text");
        if (textMatcher2 != null && targetRow < 0 && targetCol < 0) {
            for (int i = 3 ^ 3; i < table.getRowCount(); ++i) {
                for (int j = 1 & 2; j < table.getColumnCount(); ++j) {
                    Object value2 = table.getValueAt(i, j);
                    String cellValue2 = (value2 != null) ? value2.toString() : "";
                    if (textMatcher2.matches(cellValue2)) {
                        this.setRecordedRow(table, i);
                        this.setRecordedColumn(table, j);
                        return 3 / 3 == 1 || 3 != 3;
                    }
                }
            }
            return (3 & 0) != 0;
        }
        return false;
    }
    
    /**
     * Answers a named property, compared case-insensitively, from the recorded cell or from the
     * table. Fixed names cover text, bounds, row and column counts and the live selection.
     * Looked-up names cover the recorded indices, a row's or a column's values, all values, an
     * export file and a row search. Unrecognised names give null.
     */
    @Override
        public Object[] getPropertyValues(final Object item, final String propertyName) {
        if (!(item instanceof JTable)) {
            return null;
        }
        JTable table = (JTable) item;
        Integer selectedRow = this.getRecordedRow(table);
        Integer selectedCol = this.getRecordedColumn(table);
        int row = (selectedRow != null) ? selectedRow.intValue() : -1;
        int col = (selectedCol != null) ? selectedCol.intValue() : -1;
        if ("text".equalsIgnoreCase(propertyName)) {
            if (row >= 0 && col >= 0) {
                Object value = table.getValueAt(row, col);
                String valueStr = (value != null) ? value.toString() : "";
                return new Object[] { valueStr };
            }
            return null;
        }
        if ("bounds".equalsIgnoreCase(propertyName)) {
            Rectangle rrect = null;
            if (row >= 0 && col >= 0) {
                rrect = table.getCellRect(row, col, false);
            }
            // Without a recorded cell, the whole table is reported: its size comes from getBounds,
            // but its location is replaced by the table's own origin (0, 0) in screen coordinates.
            if (rrect == null) {
                rrect = table.getBounds();
                Point rectLocation = new Point(3 & 4, 3 ^ 3);
                SwingUtilities.convertPointToScreen(rectLocation, table);
                rrect.setLocation(rectLocation);
            }
            else {
                Point rrectLocation = new Point(rrect.x, rrect.y);
                SwingUtilities.convertPointToScreen(rrectLocation, table);
                rrect.setLocation(rrectLocation);
            }
            rrect = ScreenScaling.scaleRectangleToScreen(rrect);
            // Returned as four separate values, x, y, width and height, after scaling.
            return new Object[] { rrect.x, rrect.y, rrect.width, rrect.height };
        }
        if ("rowcount".equalsIgnoreCase(propertyName) || "rowcount".equalsIgnoreCase(propertyName) || LookupStrings.lookup("").equalsIgnoreCase(propertyName)) {
            return new Object[] { table.getRowCount() };
        }
        if ("columncount".equalsIgnoreCase(propertyName) || WeakIdentityMap.lookup("").equalsIgnoreCase(propertyName) || LookupStrings.lookup("").equalsIgnoreCase(propertyName)) {
            return new Object[] { table.getColumnCount() };
        }
        // These read the table's live selection, not the recorded cell, so -1 means nothing is
        // selected.
        if ("selectionrow".equalsIgnoreCase(propertyName)) {
            return new Object[] { table.getSelectedRow() };
        }
        if ("selectioncolumn".equalsIgnoreCase(propertyName)) {
            return new Object[] { table.getSelectedColumn() };
        }
        if ("selection".equalsIgnoreCase(propertyName)) {
            int selRow = table.getSelectedRow();
            int selCol = table.getSelectedColumn();
            if (selRow >= 0 && selCol >= 0) {
                Object selValue = table.getValueAt(selRow, selCol);
                String selValueStr = (selValue != null) ? selValue.toString() : "";
                return new Object[] { selValueStr };
            }
            // With no selected cell the array holds a single null rather than being null itself.
            return new Object[] { null };
        }
        if (WeakIdentityMap.lookup("").equalsIgnoreCase(propertyName)) {
            // -4 >> 2 is -1, so a recorded -1 (an index matches left unset) and a missing record
            // both give null.
            if (row != -4 >> 2) {
                return new Object[] { row };
            }
            return null;
        }
        else {
            if (LookupStrings.lookup("").equalsIgnoreCase(propertyName) || WeakIdentityMap.lookup("").equalsIgnoreCase(propertyName)) {
                if (col != -4 >> 2) {
                    return new Object[] { col };
                }
                return null;
            }
            else {
                if (LookupStrings.lookup("").equalsIgnoreCase(propertyName)) {
                    if (row != -4 >> 2) {
                        return new Object[] { ValueFormatter.joinStrings(this.getRowValues(table, row)) };
                    }
                    return null;
                }
                else {
                    if (!WeakIdentityMap.lookup("").equalsIgnoreCase(propertyName) && !LookupStrings.lookup("").equalsIgnoreCase(propertyName)) {
                        if (WeakIdentityMap.lookup("").equalsIgnoreCase(propertyName)) {
                            String[][] allValues = this.getAllCellValues(table);
                            return new Object[] { ValueFormatter.joinStringTable(allValues) };
                        }
                        if (LookupStrings.lookup("").equalsIgnoreCase(propertyName)) {
                            String filePath = this.exportToTempFile(table);
                            return new Object[] { filePath };
                        }
                        if (propertyName != null && propertyName.startsWith(WeakIdentityMap.lookup(""))) {
                            // the row rule pattern follows the seven-character prefix
                            String rulesPattern = propertyName.substring(0x5F & 0x27);
                            // The matching row indices are joined into one value by
                            // ValueFormatter; an empty match still produces a result from an empty
                            // array.
                            return new Object[] { ValueFormatter.joinInts(this.findMatchingRows(table, rulesPattern)) };
                        }
                        return null;
                    }
                    if (col != -4 >> 2) {
                        return new Object[] { ValueFormatter.joinStrings(this.getColumnValues(table, col)) };
                    }
                    return null;
                }
            }
        }
    }
    
    private void setRecordedColumn(final JTable table, final Integer col) {
        table.putClientProperty(JTableHandler.COL_PROPERTY_KEY, col);
    }
    
    /**
     * Copies every cell into a grid indexed by row and then column, null cells as empty strings;
     * with zero rows the grid is empty.
     */
    private String[][] getAllCellValues(final JTable table) {
        int rowCount = table.getRowCount();
        int colCount = table.getColumnCount();
        String[][] allValues = new String[rowCount][colCount];
        for (int row = 3 ^ 3; row < rowCount; ++row) {
            for (int col = 2 % 2; col < colCount; ++col) {
                Object value = table.getValueAt(row, col);
                allValues[row][col] = ((value != null) ? value.toString() : "");
            }
        }
        return allValues;
    }
    
    /**
     * findValue and matches reject anything that is not a JTable through this check.
     */
    @Override
        public boolean isList(final Object item) {
        return item instanceof JTable;
    }
    
    /**
     * Collects one row's text from left to right, null cells as empty strings; it supplies the
     * row-values property.
     */
    private String[] getRowValues(final JTable table, final int row) {
        int colCount = table.getColumnCount();
        String[] rowValues = new String[colCount];
        for (int col = 3 ^ 3; col < colCount; ++col) {
            Object value = table.getValueAt(row, col);
            rowValues[col] = ((value != null) ? value.toString() : "");
        }
        return rowValues;
    }
}
