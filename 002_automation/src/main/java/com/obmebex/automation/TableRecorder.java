/*
 * Lets an automation layer find, describe and read cells of Swing JTables. canHandle resolves a
 * config block's row, column and text entries to a cell, and findAt resolves a screen point to
 * one. Both store the chosen row and column as client properties on the table itself. handleCall,
 * findChildren and describe read those stored indices back to compute scaled screen bounds, return
 * cell, row, column or whole-table values, or build a description string. Because the state lives
 * on the JTable, canHandle or findAt must run first for the other methods to target a cell;
 * otherwise they fall back to whole-table results or null.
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
 * Has no instance fields: all per-table state sits in each table's client properties, so one
 * instance can serve any number of tables.
 */
public class TableRecorder implements ResultHandler {

    /**
     * Fully qualified class name accepted as a config block name in canHandle, next to the other
     * accepted aliases.
     */
    private static final String JTABLE_CLASS_NAME = "javax.swing.JTable";
    /**
     * Client-property key for the recorded row index; the accessors below use the same literal
     * text, so both must change together.
     */
    private static final String RECORDED_ROW_KEY = "Indeed_Recorded_Row";
    private static final String RECORDED_COL_KEY = "Indeed_Recorded_Col";

    @Override
    public boolean isSupported(Object obj) {
        // Accepts JTable and any subclass of it.
        return obj instanceof JTable;
    }

    @Override
    public String getName2() {
        return ConfigParser.decode("");
    }

    @Override
    public boolean canHandle(Object obj, ConfigBlock config) {
        if (!this.isSupported(obj)) {
            return false;
        }
        JTable table = (JTable) obj;
        // Clears earlier results first, so a failed match never leaves a stale cell from a
        // previous call behind.
        this.setRecordedRow(table, null);
        this.setRecordedColumn(table, null);

        // A block passes this filter when its name is null or equals one of the accepted aliases,
        // the handler's own name or the JTable class name; any other name rejects it.
        if (config.name != null
                && !config.name.equals(StringCodec.decode(""))
                && !config.name.equals(this.getName2())
                && !config.name.equals(ConfigParser.decode(""))
                && !config.name.equals(TableRecorder.JTABLE_CLASS_NAME)) {
            return false;
        }

        // Row and column entries are looked up under decoded keys, and their values are parsed as
        // integers rather than matched as patterns.
        StringMatcher rowMatcher = config.entries.get(StringCodec.decode(""));
        StringMatcher columnMatcher = config.entries.get(ConfigParser.decode(""));

        int targetRow = -1;
        int targetColumn = -1;

        // Negative indices count back from the end of the table
        try {
            if (rowMatcher != null) {
                targetRow = Integer.parseInt(rowMatcher.value);
                if (targetRow < 0) {
                    // Example: with 10 rows, -1 becomes 9 and -10 becomes 0, while -11 becomes -1
                    // and then fails the range checks below.
                    targetRow = table.getRowCount() + targetRow;
                }
            }
            if (columnMatcher != null) {
                targetColumn = Integer.parseInt(columnMatcher.value);
                if (targetColumn < 0) {
                    targetColumn = table.getColumnCount() + targetColumn;
                }
            }
        } catch (NumberFormatException e) {
            // A non-numeric row or column value rejects the whole block.
            return false;
        }

        boolean matches = false;
        // Both indices given: an out-of-range pair returns false at once and skips the text
        // search; otherwise any text entry is compared with the cell, a null cell counting as
        // empty text.
        if (targetRow >= 0 && targetColumn >= 0) {
            if (targetRow < table.getRowCount() && targetColumn < table.getColumnCount()) {
                StringMatcher textMatcher = config.entries.get("text");
                if (textMatcher != null) {
                    Object value = table.getValueAt(targetRow, targetColumn);
                    String cellText = (value != null) ? value.toString() : "";
                    matches = textMatcher.matches2(cellText);
                } else {
                    matches = true;
                }
            } else {
                return false;
            }
        } else if (rowMatcher != null && columnMatcher == null) {
            if (targetRow >= 0 && targetRow < table.getRowCount()) {
                matches = true;
            }
        } else if (columnMatcher != null && rowMatcher == null) {
            if (targetColumn >= 0 && targetColumn < table.getColumnCount()) {
                matches = true;
            }
        } else if (rowMatcher == null && columnMatcher == null) {
            // Neither index given: it matches only when there is no text entry, and both recorded
            // indices become -1.
            matches = config.entries.get("text") == null;
        }
        if (matches) {
            // An absent index is stored as -1, which every reader treats the same as a missing
            // property.
            this.setRecordedRow(table, targetRow);
            this.setRecordedColumn(table, targetColumn);
            return true;
        }
        // Without row/column, search the whole table for a cell matching the text
        StringMatcher textMatcher2 = config.entries.get("text");
        // Runs only when neither index resolved to a non-negative value; cells are scanned row by
        // row, left to right, and the first match wins.
        if (textMatcher2 != null && targetRow < 0 && targetColumn < 0) {
            for (int row = 0; row < table.getRowCount(); ++row) {
                for (int col = 0; col < table.getColumnCount(); ++col) {
                    Object value2 = table.getValueAt(row, col);
                    String cellText2 = (value2 != null) ? value2.toString() : "";
                    if (textMatcher2.matches2(cellText2)) {
                        this.setRecordedRow(table, row);
                        this.setRecordedColumn(table, col);
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public Object[] handleCall(Object obj, ConfigBlock call) {
        if (!this.isSupported(obj)) {
            return null;
        }
        JTable table = (JTable) obj;
        Integer recordedRow = this.getRecordedRow(table);
        Integer recordedCol = this.getRecordedColumn(table);
        // A missing property counts as -1, which selects the whole-row, whole-column or no-bounds
        // branch below.
        int row = (recordedRow != null) ? recordedRow : -1;
        int col = (recordedCol != null) ? recordedCol : -1;
        Rectangle bounds = null;
        // Both indices give one cell; a row alone gives a strip across the full table width; a
        // column alone gives a strip down the full table height.
        if (row >= 0 && col >= 0) {
            if (row < table.getRowCount() && col < table.getColumnCount()) {
                bounds = table.getCellRect(row, col, false);
            }
        } else if (row >= 0) {
            if (row < table.getRowCount()) {
                Rectangle cellRect = table.getCellRect(row, 0, false);
                // Example: if row 2's cell is at y=32 with height 16 in a table 400 wide, the
                // strip is (0, 32, 400, 16).
                bounds = new Rectangle(0, cellRect.y, table.getWidth(), cellRect.height);
            }
        } else if (col >= 0 && col < table.getColumnCount()) {
            Rectangle cellRect2 = table.getCellRect(0, col, false);
            bounds = new Rectangle(cellRect2.x, 0, cellRect2.width, table.getHeight());
        }
        if (bounds != null) {
            // Scrolls the target into view before its location is converted to screen coordinates;
            // passing a copy keeps bounds out of the scroll call's reach.
            table.scrollRectToVisible(new Rectangle(bounds));
            Point p = new Point(bounds.x, bounds.y);
            SwingUtilities.convertPointToScreen(p, table);
            bounds.setLocation(p);
            // The screen rectangle goes through DisplayScale.scaleRectangle before it is returned
            // with the table.
            Rectangle scaledBounds = DisplayScale.scaleRectangle(bounds);
            return new Object[]{table, scaledBounds};
        }
        return null;
    }

    @Override
    public Object[] findChildren(Object obj, String name) {
        if (!(obj instanceof JTable)) {
            return null;
        }
        JTable table = (JTable) obj;
        Integer recRow = this.getRecordedRow(table);
        Integer recCol = this.getRecordedColumn(table);
        int row = (recRow != null) ? recRow : -1;
        int col = (recCol != null) ? recCol : -1;
        // The property name is compared case-insensitively. Cell text needs both recorded indices;
        // a row or column alone yields null.
        if ("text".equalsIgnoreCase(name)) {
            if (row >= 0 && col >= 0) {
                Object value = table.getValueAt(row, col);
                return new Object[]{(value != null) ? value.toString() : ""};
            }
            return null;
        } else if ("bounds".equalsIgnoreCase(name)) {
            Rectangle bounds = null;
            if (row >= 0 && col >= 0) {
                bounds = table.getCellRect(row, col, false);
            }
            // With no recorded cell, it falls back to the whole table's size, placed at the
            // table's screen origin.
            if (bounds == null) {
                bounds = table.getBounds();
                Point p = new Point(0, 0);
                SwingUtilities.convertPointToScreen(p, table);
                bounds.setLocation(p);
            } else {
                Point p = new Point(bounds.x, bounds.y);
                SwingUtilities.convertPointToScreen(p, table);
                bounds.setLocation(p);
            }
            Rectangle scaledBounds = DisplayScale.scaleRectangle(bounds);
            // The bounds come back as four separate integers: x, y, width and height.
            return new Object[]{scaledBounds.x, scaledBounds.y, scaledBounds.width, scaledBounds.height};
        } else if ("rowcount".equalsIgnoreCase(name)
                || "rowcount".equalsIgnoreCase(name)
                || StringCodec.decode("").equalsIgnoreCase(name)) {
            return new Object[]{table.getRowCount()};
        } else if ("columncount".equalsIgnoreCase(name)
                || ConfigParser.decode("").equalsIgnoreCase(name)
                || StringCodec.decode("").equalsIgnoreCase(name)) {
            return new Object[]{table.getColumnCount()};
        } else if ("selectionrow".equalsIgnoreCase(name)) {
            // Passes JTable's own result through, which is -1 when nothing is selected.
            return new Object[]{table.getSelectedRow()};
        } else if ("selectioncolumn".equalsIgnoreCase(name)) {
            return new Object[]{table.getSelectedColumn()};
        } else if ("selection".equalsIgnoreCase(name)) {
            int selRow = table.getSelectedRow();
            int selCol = table.getSelectedColumn();
            if (selRow >= 0 && selCol >= 0) {
                Object value2 = table.getValueAt(selRow, selCol);
                return new Object[]{(value2 != null) ? value2.toString() : ""};
            }
            // Returns an array holding null rather than null itself, so "no selection" differs
            // from an unknown property name.
            return new Object[]{null};
        } else if (ConfigParser.decode("").equalsIgnoreCase(name)) {
            // Recorded indices are returned only when set; -1 and a missing property both give
            // null.
            return (row != -1) ? new Object[]{row} : null;
        } else if (StringCodec.decode("").equalsIgnoreCase(name)
                || ConfigParser.decode("").equalsIgnoreCase(name)) {
            return (col != -1) ? new Object[]{col} : null;
        } else if (StringCodec.decode("").equalsIgnoreCase(name)) {
            return (row != -1) ? new Object[]{ReflectionUtil.joinEscaped(this.getRowValues(table, row))} : null;
        } else if (ConfigParser.decode("").equalsIgnoreCase(name)
                || StringCodec.decode("").equalsIgnoreCase(name)) {
            return (col != -1) ? new Object[]{ReflectionUtil.joinEscaped(this.getColumnValues(table, col))} : null;
        } else if (ConfigParser.decode("").equalsIgnoreCase(name)) {
            return new Object[]{ReflectionUtil.joinRows(this.getAllValues(table))};
        } else if (StringCodec.decode("").equalsIgnoreCase(name)) {
            return new Object[]{this.exportToTempFile(table)};
        } else if (name != null && name.startsWith(ConfigParser.decode(""))) {
            String findSpec = name.substring(7);
            int[] matchingRows = this.findMatchingRows(table, findSpec);
            return new Object[]{ReflectionUtil.joinInts(matchingRows)};
        }
        // Unknown property names give null.
        return null;
    }

    private int[] findMatchingRows(JTable table, String findSpec) {
        // Wraps the spec in decoded delimiters so it parses as a config block; only the first
        // parsed block is used.
        List<ConfigBlock> configs = ConfigParser.parseConfig(StringCodec.decode("") + findSpec + ConfigParser.decode(""));
        if (configs == null || configs.isEmpty()) {
            return new int[0];
        }
        ConfigBlock findConfig = configs.get(0);
        // Only entries keyed by a column index take part in the search
        Map<Integer, StringMatcher> colMatchers = new HashMap<>();
        for (Map.Entry<String, StringMatcher> entry : findConfig.entries.entrySet()) {
            try {
                // Keys that are not integers are skipped without error.
                int colIdx = Integer.parseInt(entry.getKey());
                colMatchers.put(colIdx, entry.getValue());
            } catch (NumberFormatException e2) {}
        }
        // With no numeric keys, no rows are returned, rather than every row.
        if (colMatchers.isEmpty()) {
            return new int[0];
        }
        int rowCount = table.getRowCount();
        List<Integer> matchingRows = new ArrayList<>();
        for (int row = 0; row < rowCount; ++row) {
            boolean rowMatches = true;
            // A row is kept only if every column matcher accepts it, e.g. {0: a, 2: b} keeps rows
            // whose column 0 matches a and whose column 2 matches b.
            for (Map.Entry<Integer, StringMatcher> entry2 : colMatchers.entrySet()) {
                Object value = table.getValueAt(row, entry2.getKey());
                String cellText = (value != null) ? value.toString() : "";
                if (!entry2.getValue().matches2(cellText)) {
                    rowMatches = false;
                    break;
                }
            }
            if (rowMatches) {
                matchingRows.add(row);
            }
        }
        // Copies the list into an int array, keeping rows in ascending order.
        int[] result = new int[matchingRows.size()];
        for (int i = 0; i < matchingRows.size(); ++i) {
            result[i] = matchingRows.get(i);
        }
        return result;
    }

    @Override
    public String describe(Object obj) {
        if (obj instanceof JTable) {
            JTable table = (JTable) obj;
            Integer row = this.getRecordedRow(table);
            Integer col = this.getRecordedColumn(table);
            StringBuilder sb = new StringBuilder();
            // Starts with a decoded prefix and the handler name, then adds row, column and text
            // properties only when they are recorded.
            sb.append(StringCodec.decode("")).append(this.getName2());
            StringBuilder props = new StringBuilder();
            if (row != null && row >= 0) {
                props.append(ConfigParser.decode("")).append(row);
            }
            if (col != null && col >= 0) {
                // Separators go only between properties, never before the first one.
                if (props.length() > 0) {
                    props.append(StringCodec.decode(""));
                }
                props.append(ConfigParser.decode("")).append(col);
            }
            // Cell text is added only when both indices are recorded and the text is non-empty.
            if (row != null && row >= 0 && col != null && col >= 0) {
                Object value = table.getValueAt(row, col);
                String text = (value != null) ? value.toString() : "";
                if (text != null && text.length() > 0) {
                    if (props.length() > 0) {
                        props.append(StringCodec.decode(""));
                    }
                    props.append(ConfigParser.decode("")).append(text);
                }
            }
            if (props.length() > 0) {
                sb.append(StringCodec.decode("")).append(props).append(ConfigParser.decode(""));
            }
            return sb.toString();
        }
        // Non-table objects give an empty string.
        return "";
    }

    @Override
    public Object[] findAt(Component root, int x, int y) {
        if (!(root instanceof JTable)) {
            return null;
        }
        JTable table = (JTable) root;
        Point p = new Point(x, y);
        SwingUtilities.convertPointFromScreen(p, table);
        int row = table.rowAtPoint(p);
        int col = table.columnAtPoint(p);
        if (row >= 0 && col >= 0) {
            this.setRecordedRow(table, row);
            this.setRecordedColumn(table, col);
            // Converts and scales the cell like handleCall does, but without scrolling it into
            // view.
            Rectangle bounds = table.getCellRect(row, col, false);
            Point cellLocation = new Point(bounds.x, bounds.y);
            SwingUtilities.convertPointToScreen(cellLocation, table);
            bounds.setLocation(cellLocation);
            Rectangle scaledBounds = DisplayScale.scaleRectangle(bounds);
            return new Object[]{table, scaledBounds};
        }
        // A miss clears the recorded cell, so later calls do not target the previously found one.
        this.setRecordedRow(table, null);
        this.setRecordedColumn(table, null);
        return null;
    }

    private void setRecordedRow(JTable table, Integer row) {
        // Putting null removes the client property, which getRecordedRow then reports as null.
        table.putClientProperty("Indeed_Recorded_Row", row);
    }

    private Integer getRecordedRow(JTable table) {
        Object obj = table.getClientProperty("Indeed_Recorded_Row");
        // An absent value, or one that is not an Integer, gives null.
        return (obj instanceof Integer) ? ((Integer) obj) : null;
    }

    private void setRecordedColumn(JTable table, Integer col) {
        table.putClientProperty("Indeed_Recorded_Col", col);
    }

    private Integer getRecordedColumn(JTable table) {
        Object obj = table.getClientProperty("Indeed_Recorded_Col");
        return (obj instanceof Integer) ? ((Integer) obj) : null;
    }

    @Override
    public void setProperty(Object obj, String key, Object value) {
    }

    /**
     * Collects one column top to bottom, with null cells turned into empty strings; the array
     * length equals the row count.
     */
    private String[] getColumnValues(JTable table, int col) {
        int rowCount = table.getRowCount();
        String[] values = new String[rowCount];
        for (int i = 0; i < rowCount; ++i) {
            Object value = table.getValueAt(i, col);
            values[i] = (value != null) ? value.toString() : "";
        }
        return values;
    }

    /**
     * Collects one row left to right, with null cells turned into empty strings; the array length
     * equals the column count.
     */
    private String[] getRowValues(JTable table, int row) {
        int colCount = table.getColumnCount();
        String[] values = new String[colCount];
        for (int i = 0; i < colCount; ++i) {
            Object value = table.getValueAt(row, i);
            values[i] = (value != null) ? value.toString() : "";
        }
        return values;
    }

    private String[][] getAllValues(JTable table) {
        int rowCount = table.getRowCount();
        int colCount = table.getColumnCount();
        // Row-major copy of all cell texts: values[i][j] holds row i, column j.
        String[][] values = new String[rowCount][colCount];
        for (int i = 0; i < rowCount; ++i) {
            for (int j = 0; j < colCount; ++j) {
                Object value = table.getValueAt(i, j);
                values[i][j] = (value != null) ? value.toString() : "";
            }
        }
        return values;
    }

    private String exportToTempFile(JTable table) {
        try {
            // Writes every cell into a newly created temporary file and returns its absolute path.
            File tempFile = File.createTempFile(StringCodec.decode(""), ConfigParser.decode(""));
            FileWriter fw = new FileWriter(tempFile);
            int rowCount = table.getRowCount();
            int colCount = table.getColumnCount();
            for (int i = 0; i < rowCount; ++i) {
                for (int j = 0; j < colCount; ++j) {
                    Object value = table.getValueAt(i, j);
                    String text = (value != null) ? value.toString() : "";
                    // Cells holding special characters are quoted and their quotes escaped
                    if (text.contains(StringCodec.decode("")) || text.contains(ConfigParser.decode(""))
                            || text.contains(StringCodec.decode(""))) {
                        // Wraps the text in decoded quote strings and replaces each inner
                        // occurrence with its escaped form.
                        text = ConfigParser.decode("")
                                + text.replace(StringCodec.decode(""), ConfigParser.decode(""))
                                + StringCodec.decode("");
                    }
                    fw.write(text);
                    // The cell separator goes between cells only, never after a row's last cell,
                    // and each row ends with a decoded terminator.
                    if (j < colCount - 1) {
                        fw.write(ConfigParser.decode(""));
                    }
                }
                fw.write(StringCodec.decode(""));
            }
            fw.close();
            return tempFile.getAbsolutePath();
        } catch (Exception e) {
            // Any failure while creating or writing the file gives null instead of a path.
            return null;
        }
    }
}
