/*
 * Adapts JTableHeader to the same recording and replay flow, treating each column header as one
 * item. describeComponent and matches record a column index as a client property on the header.
 * describeSelectedItem, getPropertyValues and findValue read it back to report that column's title
 * or its screen rectangle, scaled through ScreenScaling. Only JTableHeader instances, including
 * subclasses, are recognised, and column positions follow the header's column model, that is, view
 * order.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

public class TableHeaderAdapter implements Matcher {
    private static final String HEADER_COLUMN_PROPERTY = "Indeed_Recorded_Header_Col";
    private static final String HEADER_CLASS_NAME = "javax.swing.table.JTableHeader";

    @Override
    public String getTypeName() {
        return StringDecoder.decode("");
    }

    @Override
    public boolean isList(Object list) {
        return list instanceof JTableHeader;
    }

    @Override
    public String describeSelectedItem(Object list) {
        if (!(list instanceof JTableHeader)) return "";
        JTableHeader header = (JTableHeader) list;
        Integer recordedColumn = getRecordedColumn(header);
        int section = recordedColumn != null ? recordedColumn.intValue() : -1;
        // Only a recorded column produces a description; without one the result is empty.
        if (section == -1) return "";
        try {
            Object headerValue = header.getColumnModel().getColumn(section).getHeaderValue();
            // A null header value becomes an empty title rather than failing.
            String text = headerValue != null ? headerValue.toString() : "";
            return StringDecoder.decode("") + getTypeName() + StringDecoder.decode("") + section + StringDecoder.decode("") + text + StringDecoder.decode("");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public Object[] getPropertyValues(Object list, String property) {
        if (!(list instanceof JTableHeader)) return null;
        JTableHeader header = (JTableHeader) list;
        Integer recordedColumn = getRecordedColumn(header);
        int section = recordedColumn != null ? recordedColumn.intValue() : -1;
        if ("text".equalsIgnoreCase(property)) {
            // Text needs a recorded column within the current column count; otherwise the result
            // is null.
            if (section < 0 || section >= header.getColumnModel().getColumnCount()) return null;
            Object headerValue = header.getColumnModel().getColumn(section).getHeaderValue();
            return new Object[]{headerValue != null ? headerValue.toString() : ""};
        } else if ("bounds".equalsIgnoreCase(property)) {
            Rectangle bounds = null;
            if (section >= 0 && section < header.getColumnModel().getColumnCount()) {
                bounds = header.getHeaderRect(section);
            }
            // The bounds fall back to the whole header, with origin (0,0) converted to screen
            // space, when no valid column is recorded; for a column only the header-relative
            // corner from getHeaderRect is converted.
            if (bounds == null) {
                bounds = header.getBounds();
                Point origin = new Point(0, 0);
                SwingUtilities.convertPointToScreen(origin, header);
                bounds.setLocation(origin);
            } else {
                Point origin = new Point(bounds.x, bounds.y);
                SwingUtilities.convertPointToScreen(origin, header);
                bounds.setLocation(origin);
            }
            bounds = ScreenScaling.scaleRectangleToScreen(bounds);
            return new Object[]{Integer.valueOf(bounds.x), Integer.valueOf(bounds.y), Integer.valueOf(bounds.width), Integer.valueOf(bounds.height)};
        } else if ("count".equalsIgnoreCase(property) || StringDecoder.decode("").equalsIgnoreCase(property) || StringDecoder.decode("").equalsIgnoreCase(property)) {
            return new Object[]{Integer.valueOf(header.getColumnModel().getColumnCount())};
        } else if ("items".equalsIgnoreCase(property)) {
            // Lists every column's header text in column model order, using empty strings for null
            // values; a header with no columns yields an empty array.
            int columns = header.getColumnModel().getColumnCount();
            Object[] result = new Object[columns];
            for (int i = 0;i < columns;i++) {
                Object headerValue = header.getColumnModel().getColumn(i).getHeaderValue();
                result[i] = headerValue != null ? headerValue.toString() : "";
            }
            return result;
        }
        return null;
    }

    @Override
    public void setProperty(Object list, String property, Object value) {
    }

    @Override
    public Object[] describeComponent(Component component, int screenX, int screenY) {
        if (!(component instanceof JTableHeader)) return null;
        JTableHeader header = (JTableHeader) component;
        Point converted = new Point(screenX, screenY);
        SwingUtilities.convertPointFromScreen(converted, header);
        // columnAtPoint returns -1 for points outside every column, and then any earlier record is
        // cleared and null is returned.
        int column = header.columnAtPoint(converted);
        if (column >= 0) {
            storeColumnIndex(header, Integer.valueOf(column));
            Rectangle bounds = header.getHeaderRect(column);
            Point origin = new Point(bounds.x, bounds.y);
            SwingUtilities.convertPointToScreen(origin, header);
            bounds.setLocation(origin);
            bounds = ScreenScaling.scaleRectangleToScreen(bounds);
            return new Object[]{header, bounds};
        } else {
            storeColumnIndex(header, null);
        }
        return null;
    }

    @Override
    public boolean matches(Object list, Rule rule) {
        if (!isList(list)) return false;
        JTableHeader header = (JTableHeader) list;
        // Clearing before any check means a rejected rule never leaves an earlier column recorded.
        storeColumnIndex(header, null);
        // The pattern passes when it is null or equal to the type name, the header class name or
        // one of the other accepted names.
        if (rule.pattern != null && !rule.pattern.equals(StringDecoder.decode("")) && !rule.pattern.equals(getTypeName()) && !rule.pattern.equals(StringDecoder.decode("")) && !rule.pattern.equals(HEADER_CLASS_NAME)) return false;
        TextMatcher indexMatcher = (TextMatcher) rule.rules.get(StringDecoder.decode(""));
        TextMatcher textMatcher = (TextMatcher) rule.rules.get("text");
        int matchedColumn = -1;
        if (indexMatcher != null) {
            try {
                // The index must parse and lie in range; any exception, including a
                // NumberFormatException from a null or non-numeric text, rejects the rule.
                int index = Integer.parseInt(indexMatcher.text);
                if (index < 0 || index >= header.getColumnModel().getColumnCount()) return false;
                matchedColumn = index;
            } catch (Exception ex) {
                return false;
            }
        }
        if (textMatcher != null) {
            // With a text rule and no index, the first column whose header text matches is chosen.
            // With both rules, the indexed column's text must also match, so index 2 with text
            // Price fails if column 2 reads Qty.
            if (matchedColumn == -1) {
                boolean found = false;
                int columns = header.getColumnModel().getColumnCount();
                for (int i = 0;i < columns;i++) {
                    Object headerValue = header.getColumnModel().getColumn(i).getHeaderValue();
                    String text = headerValue != null ? headerValue.toString() : "";
                    if (textMatcher.matches(text)) {
                        matchedColumn = i;
                        found = true;
                        break;
                    }
                }
                if (!found) return false;
            } else {
                Object headerValue = header.getColumnModel().getColumn(matchedColumn).getHeaderValue();
                String text = headerValue != null ? headerValue.toString() : "";
                if (!textMatcher.matches(text)) return false;
            }
        }
        // A rule with neither matcher accepts the header but leaves no column recorded.
        if (matchedColumn != -1) {
            storeColumnIndex(header, Integer.valueOf(matchedColumn));
        }
        return true;
    }

    @Override
    public Object[] findValue(Object list, Rule rule) {
        if (!isList(list)) return null;
        JTableHeader header = (JTableHeader) list;
        // Uses only the recorded column and ignores the rule.
        Integer recordedColumn = getRecordedColumn(header);
        if (recordedColumn == null) return null;
        try {
            Rectangle bounds = header.getHeaderRect(recordedColumn);
            if (bounds == null) return null;
            Point origin = new Point(bounds.x, bounds.y);
            SwingUtilities.convertPointToScreen(origin, header);
            bounds.setLocation(origin);
            bounds = ScreenScaling.scaleRectangleToScreen(bounds);
            return new Object[]{header, bounds};
        } catch (Exception e) {
            Log.logDebug(StringDecoder.decode("") + e.getMessage());
            return null;
        }
    }

    private void storeColumnIndex(JTableHeader header, Integer value) {
        // Putting null removes the property, which is how a miss or a new match attempt clears the
        // record.
        header.putClientProperty(HEADER_COLUMN_PROPERTY, value);
    }

    private Integer getRecordedColumn(JTableHeader header) {
        Object property = header.getClientProperty(HEADER_COLUMN_PROPERTY);
        return property instanceof Integer ? (Integer) property : null;
    }
}
