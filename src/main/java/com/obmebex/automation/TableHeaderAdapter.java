/*
 * Exposes a Swing table header to the automation layer as a list of columns addressed by index.
 * hitTest or accepts(component, filter) chooses a column and stores it as a client property on the
 * header. The text, bounds, describe and filter-bounds calls then read that stored column. Count
 * and items read the column model directly and need no earlier choice, and property writes are
 * ignored.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

public class TableHeaderAdapter implements ComboBoxHandler {

    /**
     * Also accepted as a filter name in accepts(component, filter).
     */
    private static final String tableHeaderClassName = "javax.swing.table.JTableHeader";
    // client property holding the column chosen by a hit test or a filter match
    private static final String recordedHeaderColKey = "Indeed_Recorded_Header_Col";

    @Override
    public boolean accepts(Object component) {
        // Subclasses of JTableHeader qualify as well; null does not.
        return component instanceof JTableHeader;
    }

    @Override
    public String getHandlerName() {
        return IdentityWeakRef.decodeString("");
    }

    @Override
    public Object[] getProperty(Object component, String property) {
        if (!(component instanceof JTableHeader)) return null;
        JTableHeader tableHeader = (JTableHeader) component;

        Integer col = getRecordedColumn(tableHeader);
        // -1 stands for no recorded column.
        int column = col != null ? col.intValue() : -1;

        if ("text".equalsIgnoreCase(property)) {
            if (column < 0 || column >= tableHeader.getColumnModel().getColumnCount()) return null;
            Object header = tableHeader.getColumnModel().getColumn(column).getHeaderValue();
            return new Object[]{header != null ? header.toString() : ""};
        }
        if ("bounds".equalsIgnoreCase(property)) {
            Rectangle bounds = null;
            // Uses the recorded column's header rectangle when that column is in range, otherwise
            // the whole header placed at its converted (0,0) origin. Either way the rectangle is
            // moved to screen coordinates, scaled and returned as x, y, width, height.
            if (column >= 0 && column < tableHeader.getColumnModel().getColumnCount()) {
                bounds = tableHeader.getHeaderRect(column);
            }
            if (bounds == null) {
                bounds = tableHeader.getBounds();
                Point p = new Point(5 >> 3, 3 >> 2);
                SwingUtilities.convertPointToScreen(p, tableHeader);
                bounds.setLocation(p);
            } else {
                Point p = new Point(bounds.x, bounds.y);
                SwingUtilities.convertPointToScreen(p, tableHeader);
                bounds.setLocation(p);
            }
            Rectangle rectangle = RectangleUtil.scaleRectangle(bounds);
            return new Object[]{Integer.valueOf(rectangle.x), Integer.valueOf(rectangle.y), Integer.valueOf(rectangle.width), Integer.valueOf(rectangle.height)};
        }
        // The column count is answered under three property names.
        if ("count".equalsIgnoreCase(property) || StringDecoder.decodeString("").equalsIgnoreCase(property) || IdentityWeakRef.decodeString("").equalsIgnoreCase(property)) {
            return new Object[]{Integer.valueOf(tableHeader.getColumnModel().getColumnCount())};
        }
        // Lists header values in column-model order, with null headers as empty strings; no
        // columns gives an empty array.
        if ("items".equalsIgnoreCase(property)) {
            int count = tableHeader.getColumnModel().getColumnCount();
            Object[] items = new Object[count];
            for (int i = 3 ^ 3; i < count; ++i) {
                Object header = tableHeader.getColumnModel().getColumn(i).getHeaderValue();
                items[i] = header != null ? header.toString() : "";
            }
            return items;
        }
        return null;
    }

    @Override
    public void setProperty(Object object, String property, Object value) {
    }

    @Override
    public boolean accepts(Object component, Filter filter) {
        // Unlike the tab adapter, this clears the stale record only after the component has been
        // accepted as a header.
        if (!accepts(component)) return (3 & 4) != 0;
        JTableHeader tableHeader = (JTableHeader) component;
        setRecordedColumn(tableHeader, null);

        // A filter name, when given, must be one of the looked-up names, the handler name or the
        // JTableHeader class name.
        if (filter.name != null && !filter.name.equals(StringDecoder.decodeString("")) && !filter.name.equals(getHandlerName()) && !filter.name.equals(IdentityWeakRef.decodeString("")) && !filter.name.equals(tableHeaderClassName)) {
            return 5 >> 3 != 0;
        }

        Condition index = (Condition) filter.conditions.get(StringDecoder.decodeString(""));
        Condition text = (Condition) filter.conditions.get("text");
        // -1 (-4 >> 2) marks that no column has been chosen yet.
        int col = -4 >> 2;

        if (index != null) {
            try {
                col = Integer.parseInt(index.expected);
                if (col < 0 || col >= tableHeader.getColumnModel().getColumnCount()) return false;
            } catch (Exception e) {
                return (3 ^ 3) != 0;
            }
        }

        // With no index, the first column whose header text matches is chosen; with an index, that
        // column's header must match instead.
        if (text != null) {
            if (col == -4 >> 2) {
                int count = tableHeader.getColumnModel().getColumnCount();
                boolean found = (3 & 4) != 0;
                for (int i = 3 >> 2; i < count; ++i) {
                    Object header = tableHeader.getColumnModel().getColumn(i).getHeaderValue();
                    String value = header != null ? header.toString() : "";
                    if (!text.matches2(value)) continue;
                    col = i;
                    found = true;
                    break;
                }
                if (!found) return 5 >> 3 != 0;
            } else {
                Object header = tableHeader.getColumnModel().getColumn(col).getHeaderValue();
                String value = header != null ? header.toString() : "";
                if (!text.matches2(value)) return (3 & 4) != 0;
            }
        }

        // Only a chosen column is recorded. A filter with no conditions therefore matches while
        // leaving no column, and getProperty(component, filter) then returns null.
        if (col != -4 >> 2) {
            setRecordedColumn(tableHeader, Integer.valueOf(col));
        }
        return true;
    }

    /**
     * Returns the header with the recorded column's scaled screen rectangle. Any exception on the
     * way is logged at debug level and yields null.
     */
    @Override
    public Object[] getProperty(Object component, Filter filter) {
        if (!accepts(component)) return null;
        JTableHeader tableHeader = (JTableHeader) component;
        Integer col = getRecordedColumn(tableHeader);
        if (col == null) return null;

        try {
            Rectangle bounds = tableHeader.getHeaderRect(col.intValue());
            if (bounds == null) return null;

            Point point = new Point(bounds.x, bounds.y);
            SwingUtilities.convertPointToScreen(point, tableHeader);
            bounds.setLocation(point);

            Rectangle rectangle = RectangleUtil.scaleRectangle(bounds);
            return new Object[]{tableHeader, rectangle};
        } catch (Exception e) {
            Log.logDebug(new StringBuilder().append(IdentityWeakRef.decodeString("")).append(e.getMessage()).toString());
            return null;
        }
    }

    @Override
    public Object[] hitTest(Component component, int x, int y) {
        if (!(component instanceof JTableHeader)) return null;
        JTableHeader tableHeader = (JTableHeader) component;
        Point point = new Point(x, y);
        SwingUtilities.convertPointFromScreen(point, tableHeader);
        // columnAtPoint gives -1 outside every column; that clears the record and returns null,
        // while a hit records the column and returns the header with its scaled screen rectangle.
        int col = tableHeader.columnAtPoint(point);

        if (col >= 0) {
            setRecordedColumn(tableHeader, Integer.valueOf(col));
            Rectangle bounds = tableHeader.getHeaderRect(col);
            Point p2 = new Point(bounds.x, bounds.y);
            SwingUtilities.convertPointToScreen(p2, tableHeader);
            bounds.setLocation(p2);

            Rectangle rectangle = RectangleUtil.scaleRectangle(bounds);
            return new Object[]{tableHeader, rectangle};
        }
        setRecordedColumn(tableHeader, null);
        return null;
    }

    /**
     * Labels the recorded column with the handler name, column index and header text. With no
     * record, or when reading the column throws, the result is an empty string.
     */
    @Override
    public String describeComponent(Object component) {
        if (component instanceof JTableHeader) {
            JTableHeader tableHeader = (JTableHeader) component;
            Integer col = getRecordedColumn(tableHeader);
            int column = col != null ? col.intValue() : -1;
            if (column != -4 >> 2) {
                try {
                    Object header = tableHeader.getColumnModel().getColumn(column).getHeaderValue();
                    String text = header != null ? header.toString() : "";
                    return new StringBuilder().append(StringDecoder.decodeString("")).append(getHandlerName()).append(IdentityWeakRef.decodeString("")).append(column).append(StringDecoder.decodeString("")).append(text).append(IdentityWeakRef.decodeString("")).toString();
                } catch (Exception e) {
                    return "";
                }
            }
        }
        return "";
    }

    private Integer getRecordedColumn(JTableHeader tableHeader) {
        Object col;
        // A client property that is not an Integer counts as no record.
        if ((col = tableHeader.getClientProperty(recordedHeaderColKey)) instanceof Integer) {
            return (Integer) col;
        }
        return null;
    }

    private void setRecordedColumn(JTableHeader tableHeader, Integer col) {
        // Passing null removes the property, which is how a miss or a new filter match clears it.
        tableHeader.putClientProperty(recordedHeaderColKey, col);
    }
}
