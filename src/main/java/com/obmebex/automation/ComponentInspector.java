/*
 * Finds cells in a grid-like Swing component that is reached through reflection, reports each
 * cell's screen rectangle and value, and clicks on cells. There are two kinds of target. A
 * "wrapped" component has a class name that matches a fixed name and is read through its own
 * getters. Any other component is read through a model reached by three chained getters
 * (resolveInnerValue) and through static geometry helpers on a class loaded by name. The chosen
 * cell is shared between calls as a Point (x is the row, y is the column) stored in a client
 * property of the JComponent. accepts(obj, descriptor) and hitTest write that Point, and
 * getProperty, describeComponent and handle read it, so a matching or hit-test call must come
 * first. Every rectangle returned to callers goes through RectangleUtil.scaleRectangle.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Keeps no per-cell state in its own fields. The chosen cell lives on each inspected component, so
 * one instance can serve many components.
 */
public class ComponentInspector implements ComboBoxHandler, Callback {
    private static final String EMPTY_KEY_ONE = "";
    private static final String EMPTY_KEY_TWO = "";
    private static final String EMPTY_KEY_THREE = "";

    @Override
    public String getHandlerName() {
        // The name is decoded on each call. accepts(obj, descriptor) compares against it, and
        // describeComponent puts it at the start of the locator.
        return StringDecoder.decodeString("");
    }

    @Override
    public boolean accepts(Object obj) {
        // A null object is rejected here rather than failing later on getClass.
        if (obj == null) {
            return false;
        }
        // Matching is by exact runtime class name against two fixed names, so a subclass with a
        // different name is not accepted.
        String className = obj.getClass().getName();
        return "".equals(className)
            || "".equals(className);
    }

    @Override
    public boolean accepts(Object obj, Filter descriptor) {
        // Clears any stored cell first. A descriptor that fails leaves no stale cell behind for
        // later getProperty or handle calls.
        storeClientPoint(obj, null);
        if (!accepts(obj)) return false;
        // A null descriptor name places no constraint. Otherwise the name must equal one of three
        // accepted names, the handler name being one of them.
        if (descriptor.name != null && !descriptor.name.equals(ObjectIdCache.decodeString("")) 
            && !descriptor.name.equals(getHandlerName()) 
            && !descriptor.name.equals(StringDecoder.decodeString(""))) return false;
        // Up to three conditions are read: a row index, a column index, and a test on cell text.
        // Any of them may be missing.
        Condition rowCond = (Condition)descriptor.conditions.get(ObjectIdCache.decodeString(""));
        Condition colCond = (Condition)descriptor.conditions.get(StringDecoder.decodeString(""));
        Condition textCond = (Condition) descriptor.conditions.get("");

        int row = -1;
        int col = -1;
        // The row index is bounded by getColumnCount and the column index by getRowCount. These
        // are the same bounds that getAllValues and dumpToTempFile use.
        int totalRows = getColumnCount(obj);
        int totalCols = getRowCount(obj);

        try {
            if (rowCond != null) {
                row = Integer.parseInt(rowCond.expected);
                // A negative index counts from the end. With 10 rows, -1 becomes 9 and -10 becomes
                // 0.
                if (row < 0) row = totalRows + row;
            }
            if (colCond != null) {
                col = Integer.parseInt(colCond.expected);
                if (col < 0) col = totalCols + col;
            }
        } catch (NumberFormatException e) {
            // An index that is not a number rejects the whole descriptor instead of being ignored.
            return false;
        }

        // When both indices are given, the cell must lie inside the grid. If there is a text
        // condition, it must also match that single cell.
        if (row >= 0 && col >= 0) {
            if (row < totalRows && col < totalCols) {
                if (textCond != null) {
                    String value = getCellValue(obj, row, col);
                    if (!textCond.matches2(value)) return false;
                }
                Point client = new Point(row, col);
                storeClientPoint(obj, client);
                return true;
            } else {
                return false;
            }
        } else if (textCond != null && row >= 0 && col < 0) {
            if (row >= totalRows) return false;
            for (int c = 0; c < totalCols; c++) {
                String cell = getCellValue(obj, row, c);
                if (textCond.matches2(cell)) {
                    Point client = new Point(row, c);
                    storeClientPoint(obj, client);
                    return true;
                }
            }
            return false;
        } else if (textCond != null && col >= 0 && row < 0) {
            if (col >= totalCols) return false;
            for (int r = 0; r < totalRows; r++) {
                String cell = getCellValue(obj, r, col);
                if (textCond.matches2(cell)) {
                    Point client = new Point(r, col);
                    storeClientPoint(obj, client);
                    return true;
                }
            }
            return false;
        } else if (textCond != null && row < 0 && col < 0) {
            for (int r = 0; r < totalRows; r++) {
                for (int c = 0; c < totalCols; c++) {
                    String cell = getCellValue(obj, r, c);
                    if (textCond.matches2(cell)) {
                        Point client = new Point(r, c);
                        storeClientPoint(obj, client);
                        return true;
                    }
                }
            }
            return false;
        } else {
            // This branch is reached only without a text condition. The point is stored even when
            // it holds -1 entries, which later readers treat as "no row" or "no column".
            Point client = new Point(row, col);
            storeClientPoint(obj, client);
            // A row alone succeeds when it is in range, and a column alone likewise. No index at
            // all accepts the whole component and stores (-1,-1). Both indices given with one of
            // them negative fall through to false.
            if (rowCond != null && colCond == null) {
                return row >= 0 && row < totalRows;
            } else if (colCond != null && rowCond == null) {
                return col >= 0 && col < totalCols;
            } else if (rowCond == null && colCond == null) {
                return true;
            }
            return false;
        }
    }
    
    /**
     * Builds a row-major matrix of every cell value. Any exception gives an empty 0x0 array
     * instead of a partial one.
     */
    private String[][] getAllValues(Object obj) {
        try {
            int rows = getColumnCount(obj);
            int cols = getRowCount(obj);
            String[][] result = new String[rows][cols];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    result[r][c] = getCellValue(obj, r, c);
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return new String[0][0];
        }
    }
    
    /**
     * Collects the values of column col across every row, top to bottom.
     */
    private String[] getRowValues(Object obj, int col) {
        int count = getColumnCount(obj);
        String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            values[i] = getCellValue(obj, i, col);
        }
        return values;
    }
    
    /**
     * Collects the values of row row across every column, left to right.
     */
    private String[] getColumnValues(Object obj, int row) {
        int count = getRowCount(obj);
        String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            values[i] = getCellValue(obj, row, i);
        }
        return values;
    }

    /**
     * Returns {component, scaled screen rectangle} for the stored cell, or null when the component
     * is not accepted or nothing can be measured.
     */
    @Override
    public Object[] getProperty(Object obj, Filter descriptor) {
        if (!accepts(obj)) return null;
        Point client = getClientPoint(obj);
        // A missing stored point behaves like -1 for both row and column.
        int row = client != null ? client.x : -1;
        int col = client != null ? client.y : -1;
        boolean wrapped = isWrappedComponent(obj);
        Rectangle rect = null;
        if (wrapped) {
            if (row >= 0 && col >= 0) {
                try {
                    // For a wrapped component, a two-int method is called with the cell before it
                    // is measured. A failure there is ignored so that the bounds lookup still
                    // runs.
                    Method method = obj.getClass().getMethod(ObjectIdCache.decodeString(""), new Class[]{int.class, int.class});
                    method.invoke(obj, new Object[]{row, col});
                } catch (Exception e) {
                    // ignore
                }
                // findChildBounds already returns screen coordinates, so only scaling is applied
                // here.
                rect = findChildBounds(obj, row, col);
                if (rect != null) {
                    rect = RectangleUtil.scaleRectangle(rect);
                    return new Object[]{ obj, rect };
                }
            }
            // A wrapped component needs both row and column. A row or a column alone gives null
            // here.
            return null;
        } else {
            // Both bounds come from the model size plus one. totalCols limits the row index and
            // totalRows limits the column index.
            int totalCols = getColumnCountFallback(obj);
            int totalRows = getCount(obj);
            // Chooses a single cell, a full-width row band, or a full-height column band,
            // depending on which indices are non-negative. An index out of range leaves rect null.
            if (row >= 0 && col >= 0) {
                if (row < totalCols && col < totalRows) {
                    rect = findCellBounds(obj, row, col);
                }
            } else if (row >= 0) {
                if (row < totalCols) {
                    rect = findRowBounds(obj, row);
                }
            } else if (col >= 0) {
                if (col < totalRows) {
                    rect = findColumnBounds(obj, col);
                }
            }
            if (rect != null) {
                // Scrolls a copy of the rectangle into view first. The conversion below works on
                // rect itself, still in component coordinates.
                if (obj instanceof JComponent) {
                    ((JComponent) obj).scrollRectToVisible(new Rectangle(rect));
                }
                // Converts only the top-left corner to screen coordinates. Width and height stay
                // unchanged. For example, (10,20) inside a component at screen (300,400) becomes
                // (310,420).
                Point p = new Point(rect.x, rect.y);
                SwingUtilities.convertPointToScreen(p, (Component) obj);
                rect.setLocation(p);
                rect = RectangleUtil.scaleRectangle(rect);
                return new Object[]{obj, rect};
            }
            return null;
        }
    }
    
    @Override
    public Object[] getProperty(Object obj, String propName) {
        // Stored row index (p.x).
        if (ObjectIdCache.decodeString("").equalsIgnoreCase(propName)) {
            Point p = getClientPoint(obj);
            return p != null ? new Object[]{ p.x } : null;
        }
        // Stored column index (p.y).
        if (StringDecoder.decodeString("").equalsIgnoreCase(propName) || ObjectIdCache.decodeString("").equalsIgnoreCase(propName)) {
            Point p = getClientPoint(obj);
            return p != null ? new Object[]{ p.y } : null;
        }
        // Values of the stored row, joined into one string.
        if (StringDecoder.decodeString("").equalsIgnoreCase(propName)) {
            Point p = getClientPoint(obj);
            return p != null ? new Object[]{ ReflectionUtils2.stringArrayToString(getColumnValues(obj, p.x)) } : null;
        }
        // Values of the stored column, joined into one string.
        if (ObjectIdCache.decodeString("").equalsIgnoreCase(propName) || StringDecoder.decodeString("").equalsIgnoreCase(propName)) {
            Point p = getClientPoint(obj);
            return p != null ? new Object[]{ ReflectionUtils2.stringArrayToString(getRowValues(obj, p.y)) } : null;
        }
        // Wrapped components answer every remaining name through invokeGetter. Each branch below
        // runs only for other components.
        if (isWrappedComponent(obj)) {
            return invokeGetter(obj, propName);
        }
        if ("".equalsIgnoreCase(propName)) {
            try {
                Object inner = resolveInnerValue(obj);
                if (inner == null) return null;
                Method method = inner.getClass().getMethod(ObjectIdCache.decodeString(""), new Class[0]);
                Integer size = (Integer) method.invoke(inner, new Object[0]);
                // Reports the model size plus one, the same count that getCount and
                // getColumnCountFallback use. A size of 4 gives 5.
                return new Object[]{ size + 1 };
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        if ("".equalsIgnoreCase(propName) || StringDecoder.decodeString("").equalsIgnoreCase(propName)) {
            try {
                Object inner = resolveInnerValue(obj);
                if (inner == null) return null;
                Method method = inner.getClass().getMethod(ObjectIdCache.decodeString(""), new Class[0]);
                Integer size = (Integer) method.invoke(inner, new Object[0]);
                return new Object[]{ size + 1 };
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        // Text of the stored cell, taken from the model cell through getCellText.
        if ("".equalsIgnoreCase(propName)) {
            Point p = getClientPoint(obj);
            return p != null ? new Object[]{ getCellText(obj, p.x, p.y) } : null;
        }
        // Screen bounds as x, y, width and height. With a stored cell these are the cell's bounds,
        // and null if the cell cannot be measured. Without a stored cell they are the whole
        // component's size placed at its screen origin.
        if ("".equalsIgnoreCase(propName)) {
            Point p = getClientPoint(obj);
            if (p != null) {
                Rectangle r = findCellBounds(obj, p.x, p.y);
                if (r != null) {
                    Point p0 = new Point(r.x, r.y);
                    SwingUtilities.convertPointToScreen(p0, (Component) obj);
                    r.setLocation(p0);
                    r = RectangleUtil.scaleRectangle(r);
                    return new Object[]{ r.x, r.y, r.width, r.height };
                }
            } else if (obj instanceof Component) {
                Rectangle r = ((Component) obj).getBounds();
                Point p0 = new Point(0, 0);
                SwingUtilities.convertPointToScreen(p0, (Component) obj);
                r.setLocation(p0);
                r = RectangleUtil.scaleRectangle(r);
                return new Object[]{ r.x, r.y, r.width, r.height };
            }
            return null;
        }
        // The whole grid as one string, built from getAllValues.
        if (StringDecoder.decodeString("").equalsIgnoreCase(propName)) {
            return new Object[]{ ReflectionUtils2.deepArrayToString(getAllValues(obj)) };
        }
        // Writes the grid to a temporary file and returns its absolute path, or null when writing
        // fails.
        if (ObjectIdCache.decodeString("").equalsIgnoreCase(propName)) {
            return new Object[]{ dumpToTempFile(obj) };
        }
        // The text after the first seven characters is treated as a row selector. The result is
        // the indices of matching rows as one string.
        if (propName != null && propName.startsWith(StringDecoder.decodeString(""))) {
            String selector = propName.substring(7);
            int[] rows = findMatchingRows(obj, selector);
            return new Object[]{ ReflectionUtils2.intArrayToString(rows) };
        }
        return null;
    }
    
    /**
     * Maps a screen point to a cell. On success it stores that cell and returns {component, scaled
     * screen rectangle}. Otherwise it clears the stored cell and returns null.
     */
    @Override
    public Object[] hitTest(Component component, int x, int y) {
        try {
            Point p = new Point(x, y);
            // The geometry helpers work in component coordinates, so the screen point is converted
            // first.
            SwingUtilities.convertPointFromScreen(p, component);
            Log.logDebug(ObjectIdCache.decodeString("") + p);
            Object delegate = resolveInnerValue(component);
            Log.logDebug(StringDecoder.decodeString("") + (delegate != null ? delegate.getClass().getName() : ObjectIdCache.decodeString("")));
            if (delegate != null) {
                int rowVal = -1, colVal = -1;
                // The helper class is loaded through the component's own class loader so that it
                // resolves next to the component's classes.
                Class<?> modelClass = component.getClass().getClassLoader().loadClass(StringDecoder.decodeString(""));
                Method rowMethod = null;
                // Takes the first public method with this name and two parameters, without
                // checking the parameter types. It is called as a static method with (model,
                // point).
                for (Method m : modelClass.getMethods()) {
                    if (ObjectIdCache.decodeString("").equals(m.getName()) && m.getParameterTypes().length == 2) {
                        rowMethod = m;
                        break;
                    }
                }
                Log.logDebug(StringDecoder.decodeString("") + (rowMethod != null));
                if (rowMethod != null) {
                    // The result is unboxed to int. A null return throws, and the catch below
                    // handles it like any other failure.
                    rowVal = (Integer) rowMethod.invoke(null, new Object[]{ delegate, p });
                }
                Log.logDebug(ObjectIdCache.decodeString("") + rowVal);
                Method colMethod = null;
                for (Method m : modelClass.getMethods()) {
                    if (StringDecoder.decodeString("").equals(m.getName()) && m.getParameterTypes().length == 2) {
                        colMethod = m;
                        break;
                    }
                }
                Log.logDebug(ObjectIdCache.decodeString("") + (colMethod != null));
                if (colMethod != null) {
                    colVal = (Integer) colMethod.invoke(null, new Object[]{ delegate, p });
                }
                Log.logDebug(StringDecoder.decodeString("") + colVal);
                // Both the row and the column must be found. If only one is found, the stored cell
                // is cleared.
                if (rowVal >= 0 && colVal >= 0) {
                    p = new Point(rowVal, colVal);
                    storeClientPoint(component, p);
                    Rectangle cellBounds = findCellBounds(component, rowVal, colVal);
                    Log.logDebug(ObjectIdCache.decodeString("") + cellBounds);
                    if (cellBounds != null) {
                        p = new Point(cellBounds.x, cellBounds.y);
                        SwingUtilities.convertPointToScreen(p, component);
                        cellBounds.setLocation(p);
                        cellBounds = RectangleUtil.scaleRectangle(cellBounds);
                        return new Object[]{ component, cellBounds };
                    }
                }
            }
        } catch (Exception e) {
            Log.logDebug(StringDecoder.decodeString("") + e);
            e.printStackTrace();
        }
        // Every miss or failure ends here, so a failed hit test never leaves an older cell stored.
        storeClientPoint(component, null);
        return null;
    }

    @Override
    public String describeComponent(Object obj) {
        Point p = getClientPoint(obj);
        if (p == null) {
            // no stored cell: fall back to the component's current selection
            try {
                if (isWrappedComponent(obj)) {
                    Method rowMethod = obj.getClass().getMethod(ObjectIdCache.decodeString(""), new Class[0]);
                    Method colMethod = obj.getClass().getMethod(StringDecoder.decodeString(""), new Class[0]);
                    Integer row = (Integer) rowMethod.invoke(obj, new Object[0]);
                    Integer col = (Integer) colMethod.invoke(obj, new Object[0]);
                    // Here the Integer results are null-checked. In the other branch, a null
                    // result throws on unboxing and the empty catch leaves p null.
                    if (row != null && col != null && row.intValue() >= 0 && col.intValue() >= 0) {
                        p = new Point(row.intValue(), col.intValue());
                    }
                } else {
                    Method rowMethod = obj.getClass().getMethod(ObjectIdCache.decodeString(""), new Class[0]);
                    Method colMethod = obj.getClass().getMethod(StringDecoder.decodeString(""), new Class[0]);
                    Integer row = (Integer) rowMethod.invoke(obj, new Object[0]);
                    Integer col = (Integer) colMethod.invoke(obj, new Object[0]);
                    if (row.intValue() >= 0 && col.intValue() >= 0) {
                        p = new Point(row.intValue(), col.intValue());
                    }
                }
            } catch (Exception e) {}
        }
        if (p != null) {
            StringBuilder locator = new StringBuilder();
            locator.append(ObjectIdCache.decodeString("")).append(getHandlerName());
            StringBuilder attributes = new StringBuilder();
            // Only non-negative coordinates are written. A stored point (3,-1) gives a row
            // attribute only.
            if (p.x >= 0) {
                attributes.append(StringDecoder.decodeString("")).append(p.x);
            }
            if (p.y >= 0) {
                if (attributes.length() > 0) {
                    attributes.append(ObjectIdCache.decodeString(""));
                }
                attributes.append(StringDecoder.decodeString("")).append(p.y);
            }
            // Cell text is read even when one coordinate is -1. An empty or null text adds
            // nothing.
            String text = getCellValue(obj, p.x, p.y);
            if (text != null && text.length() > 0) {
                if (attributes.length() > 0) {
                    attributes.append(ObjectIdCache.decodeString(""));
                }
                attributes.append(StringDecoder.decodeString("")).append(text);
            }
            // The bracketed part is added only when at least one attribute exists. Otherwise the
            // locator is just the prefix and the handler name.
            if (attributes.length() > 0) {
                locator.append(ObjectIdCache.decodeString("")).append(attributes).append(StringDecoder.decodeString(""));
            }
            return locator.toString();
        }
        return "";
    }
    
    /**
     * Reads the cell from the same client-property key that storeClientPoint writes. A
     * non-JComponent, or a value that is not a Point, gives null.
     */
    private Point getClientPoint(Object obj) {
        if (obj instanceof JComponent) {
            Object prop = ((JComponent) obj).getClientProperty("");
            if (prop instanceof Point) {
                return (Point) prop;
            }
        }
        return null;
    }
    
    /**
     * Property reads for wrapped components, grouped into four name sets. An unknown name or any
     * reflection failure gives null.
     */
    private Object[] invokeGetter(Object obj, String propName) {
        try {
            if ("".equalsIgnoreCase(propName)) {
                Method method = obj.getClass().getMethod(StringDecoder.decodeString(""), new Class[0]);
                return new Object[]{ method.invoke(obj, new Object[0]) };
            } else if ("".equalsIgnoreCase(propName) || ObjectIdCache.decodeString("").equalsIgnoreCase(propName)) {
                Method method = obj.getClass().getMethod(StringDecoder.decodeString(""), new Class[0]);
                return new Object[]{ method.invoke(obj, new Object[0]) };
            } else if ("".equalsIgnoreCase(propName)) {
                Point p = getClientPoint(obj);
                return p != null ? new Object[]{ getFormattedValue(obj, p.x, p.y) } : null;
            } else if ("".equalsIgnoreCase(propName)) {
                Point p = getClientPoint(obj);
                if (p != null) {
                    // findChildBounds already works in screen coordinates, so no conversion is
                    // needed before scaling.
                    Rectangle bounds = findChildBounds(obj, p.x, p.y);
                    if (bounds != null) {
                        bounds = RectangleUtil.scaleRectangle(bounds);
                        return new Object[]{ bounds.x, bounds.y, bounds.width, bounds.height };
                    }
                } else if (obj instanceof Component) {
                    Rectangle bounds = ((Component) obj).getBounds();
                    Point p0 = new Point(0, 0);
                    SwingUtilities.convertPointToScreen(p0, (Component) obj);
                    bounds.setLocation(p0);
                    bounds = RectangleUtil.scaleRectangle(bounds);
                    return new Object[]{ bounds.x, bounds.y, bounds.width, bounds.height };
                }
                return null;
            }
        } catch (Exception e) {
            Log.logDebug(ObjectIdCache.decodeString("") + e);
        }
        return null;
    }

    // Follows a chain of three reflective getters to reach the backing model.
    private Object resolveInnerValue(Object obj) throws Exception {
        // Every step uses a public no-argument getter. A missing getter throws, and a null first
        // or second link throws when the next getter is looked up. Callers catch these. Only the
        // final value may come back as null.
        Method firstGetter = obj.getClass().getMethod(StringDecoder.decodeString(""), new Class[0]);
        Object first = firstGetter.invoke(obj, new Object[0]);
        Method secondGetter = first.getClass().getMethod(ObjectIdCache.decodeString(""), new Class[0]);
        Object second = secondGetter.invoke(first, new Object[0]);
        Method thirdGetter = second.getClass().getMethod(StringDecoder.decodeString(""), new Class[0]);
        return thirdGetter.invoke(second, new Object[0]);
    }

    /**
     * The model size plus one. It is 0 when the model is null or any reflective step fails, so
     * loops over it simply do not run.
     */
    private int getColumnCountFallback(Object obj) {
        try {
            Object delegate = resolveInnerValue(obj);
            if (delegate == null) return 0;
            Method method = delegate.getClass().getMethod(StringDecoder.decodeString(""), new Class[0]);
            // For example, a reported size of 9 gives 10.
            return (Integer) method.invoke(delegate, new Object[0]) + 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Supplies the bound on the row index in accepts, getAllValues, findMatchingRows and
     * dumpToTempFile.
     */
    private int getColumnCount(Object obj) {
        if (isWrappedComponent(obj)) {
            return getRowTotal(obj);
        }
        return getColumnCountFallback(obj);
    }

    /**
     * Supplies the bound on the column index in the same callers.
     */
    private int getRowCount(Object obj) {
        if (isWrappedComponent(obj)) {
            return getSizeValue(obj);
        } else {
            return getCount(obj);
        }
    }

    private int getSizeValue(Object obj) {
        try {
            Method method = obj.getClass().getMethod(StringDecoder.decodeString(""), new Class[0]);
            // The cast unboxes the reflective result. A non-Integer result throws and gives 0.
            return (int) method.invoke(obj, new Object[0]);
        } catch (Exception e) {
            return 0;
        }
    }

    private int getRowTotal(Object obj) {
        try {
            Method method = obj.getClass().getMethod(ObjectIdCache.decodeString(""), new Class[0]);
            return (Integer) method.invoke(obj, new Object[0]);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns a cell rectangle in component coordinates from boundary positions. top =
     * position(row), bottom = position(row+1), and the columns work the same way. It returns null
     * when a helper is missing or any call fails.
     */
    private Rectangle findCellBounds(Object component, int row, int col) {
        try {
            Object delegate = resolveInnerValue(component);
            Class<?> modelClass = component.getClass().getClassLoader().loadClass(ObjectIdCache.decodeString(""));
            Method rowHeightMethod = null;
            // Picks the first static method with this name whose second of two parameters is int
            // or Integer. Every candidate seen is logged.
            for (Method m : modelClass.getMethods()) {
                if (StringDecoder.decodeString("").equals(m.getName())) {
                    Log.logDebug(ObjectIdCache.decodeString("") + m);
                    if (m.getParameterTypes().length == 2 &&
                        (m.getParameterTypes()[1] == int.class || m.getParameterTypes()[1] == Integer.class)) {
                        rowHeightMethod = m;
                        break;
                    }
                }
            }
            if (rowHeightMethod == null) {
                Log.logDebug(StringDecoder.decodeString(""));
                return null;
            }
            Object[] args1 = new Object[]{ delegate, row };
            // The method is called with a null receiver, so it must be static. It is called with
            // (model, index).
            int top = (int) rowHeightMethod.invoke(null, args1);
            Object[] args2 = new Object[]{ delegate, row + 1 };
            int bottom = (int) rowHeightMethod.invoke(null, args2);
            // For example, boundaries 40 and 60 give a height of 20.
            int height = bottom - top;
            Method colWidthMethod = null;
            for (Method m : modelClass.getMethods()) {
                if (ObjectIdCache.decodeString("").equals(m.getName())) {
                    Log.logDebug(StringDecoder.decodeString("") + m);
                    if (m.getParameterTypes().length == 2 &&
                        (m.getParameterTypes()[1] == int.class || m.getParameterTypes()[1] == Integer.class)) {
                        colWidthMethod = m;
                        break;
                    }
                }
            }
            if (colWidthMethod == null) {
                Log.logDebug(ObjectIdCache.decodeString(""));
                return null;
            }
            Object[] args3 = new Object[]{ delegate, col };
            int left = (int) colWidthMethod.invoke(null, args3);
            Object[] args4 = new Object[]{ delegate, col + 1 };
            int right = (int) colWidthMethod.invoke(null, args4);
            // For example, boundaries 100 and 180 give a width of 80 and the rectangle
            // (100,40,80,20).
            int width = right - left;
            return new Rectangle(left, top, width, height);
        } catch (Exception e) {
            Log.logDebug(StringDecoder.decodeString("") + e);
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Checks only direct children whose class name contains a fixed fragment. Each is asked for
     * the rectangle of (x,y), and the first non-empty result is returned in screen coordinates.
     * Children that throw are skipped.
     */
    private Rectangle findChildBounds(Object component, int x, int y) {
        if (component instanceof Container) {
            Component[] components = ((Container) component).getComponents();
            for (Component comp : components) {
                if (comp.getClass().getName().contains(ObjectIdCache.decodeString(""))) {
                    try {
                        Method method = comp.getClass().getMethod(StringDecoder.decodeString(""), new Class[]{int.class, int.class});
                        Object result = method.invoke(comp, new Object[]{x, y});
                        // A zero-width or zero-height result is treated as "not here", and the
                        // scan moves on to the next child.
                        if (result instanceof Rectangle && ((Rectangle) result).width > 0 && ((Rectangle) result).height > 0) {
                            Point p = new Point(((Rectangle) result).x, ((Rectangle) result).y);
                            SwingUtilities.convertPointToScreen(p, comp);
                            return new Rectangle(p.x, p.y, ((Rectangle) result).width, ((Rectangle) result).height);
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fetches the model cell through a three-argument lookup with a false flag, then reads its
     * text from the first of three getters that exists. A null cell or a null value gives an empty
     * string.
     */
    private String getCellText(Object component, int row, int col) {
        try {
            Object delegate = resolveInnerValue(component);
            // A null model makes this lookup throw, and the outer catch then returns an empty
            // string.
            Method method = delegate.getClass().getMethod(ObjectIdCache.decodeString(""), int.class, int.class, boolean.class);
            Object cell = method.invoke(delegate, new Object[]{row, col, false});
            if (cell == null) return "";
            try {
                Method getVal = cell.getClass().getMethod(StringDecoder.decodeString(""), new Class[0]);
                Object val = getVal.invoke(cell, new Object[0]);
                return val != null ? val.toString() : "";
            } catch (Exception e1) {
                try {
                    Method getDisplay = cell.getClass().getMethod(ObjectIdCache.decodeString(""), new Class[0]);
                    Object disp = getDisplay.invoke(cell, new Object[0]);
                    return disp != null ? disp.toString() : "";
                } catch (Exception e2) {
                    try {
                        Method getProp = cell.getClass().getMethod(StringDecoder.decodeString(""), new Class[0]);
                        Object prop = getProp.invoke(cell, new Object[0]);
                        return prop != null ? prop.toString() : "";
                    } catch (Exception e3) {
                        return "";
                    }
                }
            }
        } catch (Exception e) {
            Log.logDebug(ObjectIdCache.decodeString("") + e);
            return "";
        }
    }
    
    /**
     * Returns a full-width band for one row: x is 0, the width is the component width, and the
     * height comes from the row boundaries. Failures give null without logging.
     */
    private Rectangle findRowBounds(Object component, int row) {
        try {
            Object delegate = resolveInnerValue(component);
            Class<?> modelClass = component.getClass().getClassLoader().loadClass(StringDecoder.decodeString(""));
            Method rowHeightMethod = null;
            for (Method m : modelClass.getMethods()) {
                if (ObjectIdCache.decodeString("").equals(m.getName()) &&
                    m.getParameterTypes().length == 2 &&
                    (m.getParameterTypes()[1] == int.class || m.getParameterTypes()[1] == Integer.class)) {
                    rowHeightMethod = m;
                    break;
                }
            }
            if (rowHeightMethod != null) {
                Object[] args1 = new Object[]{ delegate, row };
                int top = (int) rowHeightMethod.invoke(null, args1);
                Object[] args2 = new Object[]{ delegate, row + 1 };
                int bottom = (int) rowHeightMethod.invoke(null, args2);
                int height = bottom - top;
                int width = ((Component) component).getWidth();
                return new Rectangle(0, top, width, height);
            }
        } catch (Exception e) {
            // ignore
        }
        return null;
    }
    
    /**
     * Returns a full-height band for one column: y is 0, the height is the component height, and
     * the width comes from the column boundaries.
     */
    private Rectangle findColumnBounds(Object component, int col) {
        try {
            Object delegate = resolveInnerValue(component);
            Class<?> modelClass = component.getClass().getClassLoader().loadClass(StringDecoder.decodeString(""));
            Method colWidthMethod = null;
            for (Method m : modelClass.getMethods()) {
                if (ObjectIdCache.decodeString("").equals(m.getName()) &&
                    m.getParameterTypes().length == 2 &&
                    (m.getParameterTypes()[1] == int.class || m.getParameterTypes()[1] == Integer.class)) {
                    colWidthMethod = m;
                    break;
                }
            }
            if (colWidthMethod != null) {
                Object[] args1 = new Object[]{ delegate, col };
                int left = (int) colWidthMethod.invoke(null, args1);
                Object[] args2 = new Object[]{ delegate, col + 1 };
                int right = (int) colWidthMethod.invoke(null, args2);
                int width = right - left;
                int height = ((Component) component).getHeight();
                return new Rectangle(left, 0, width, height);
            }
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    /**
     * Exact class-name match, with null treated as not wrapped. This choice picks the reading path
     * in every dispatching helper.
     */
    private boolean isWrappedComponent(Object obj) {
        return obj != null && "".equals(obj.getClass().getName());
    }

    private int getCount(Object obj) {
        try {
            Object delegate = resolveInnerValue(obj);
            if (delegate == null) return 0;
            Method method = delegate.getClass().getMethod(ObjectIdCache.decodeString(""), new Class[0]);
            int size = (Integer) method.invoke(delegate, new Object[0]);
            // The reported size plus one, as in getColumnCountFallback. A size of 4 gives 5.
            return size + 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Wrapped components are read through their own value method, and others through the model
     * cell.
     */
    private String getCellValue(Object obj, int row, int col) {
        if (isWrappedComponent(obj)) {
            return getFormattedValue(obj, row, col);
        } else {
            return getCellText(obj, row, col);
        }
    }
    
    /**
     * Reads the raw value with a two-int method, then tries three renderings in order. First, a
     * getter whose result is a Date is formatted with a pattern. Second, if the value is an
     * instance of a type loaded by name, the component maps it. Third, another getter's result is
     * turned into a string. A Throwable in either of the first two steps moves on to the next.
     */
    private String getFormattedValue(Object wrapped, int row, int col) {
        try {
            Method m = wrapped.getClass().getMethod(StringDecoder.decodeString(""), int.class, int.class);
            Object val = m.invoke(wrapped, row, col);
            if (val == null) return "";
            try {
                Method dateGetter = val.getClass().getMethod(ObjectIdCache.decodeString(""), new Class[0]);
                // setAccessible lets a public method be invoked when it is declared on a
                // non-public class.
                dateGetter.setAccessible(true);
                Object dateValue = dateGetter.invoke(val, new Object[0]);
                if (dateValue instanceof Date) {
                    // A fresh formatter is made per call, so no SimpleDateFormat instance is
                    // shared between threads.
                    SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decodeString(""));
                    return sdf.format(dateValue);
                }
            } catch (Throwable t) {}
            try {
                // Class.forName here resolves through this class's own loader, not the
                // component's.
                Class<?> valueType = Class.forName(ObjectIdCache.decodeString(""));
                if (valueType.isInstance(val)) {
                    Method m2 = wrapped.getClass().getMethod(StringDecoder.decodeString(""), new Class[]{valueType});
                    Object mapped = m2.invoke(wrapped, new Object[]{val});
                    // A null mapping falls through to the raw getter below instead of returning an
                    // empty string.
                    if (mapped != null) {
                        return mapped.toString();
                    }
                }
            } catch (Throwable t) {}
            try {
                Method valueGetter = val.getClass().getMethod(ObjectIdCache.decodeString(""), new Class[0]);
                valueGetter.setAccessible(true);
                Object raw = valueGetter.invoke(val, new Object[0]);
                return raw != null ? raw.toString() : "";
            } catch (Exception e) {
                return "";
            }
        } catch (Exception e) {
            Log.logDebug(StringDecoder.decodeString("") + e);
            return "";
        }
    }

    /**
     * A null point removes the client property, which is how callers clear the stored cell. A
     * component that is not a JComponent cannot remember a cell.
     */
    private void storeClientPoint(Object obj, Point point) {
        if (obj instanceof JComponent) {
            ((JComponent) obj).putClientProperty("", point);
        }
    }

    /**
     * Wraps the fragment in fixed text and parses it as rules, using only the first filter.
     * Condition keys that parse as integers become column indices, and other keys are ignored. A
     * row matches only when every column condition holds. For example, keys "0" and "2" require
     * both columns 0 and 2 to match. Row indices are returned in ascending order.
     */
    private int[] findMatchingRows(Object wrapped, String formulaFragment) {
        List<Filter> filters = RuleParser.parseRules(ObjectIdCache.decodeString("") + formulaFragment + StringDecoder.decodeString(""));
        // An unparsable selector, or one with no numeric keys below, gives an empty array rather
        // than null.
        if (filters == null || filters.isEmpty()) {
            return new int[0];
        }
        Filter filter = filters.get(0);
        Map<Integer, Condition> colConds = new HashMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) (Set) filter.conditions.entrySet()) {
            try {
                int col = Integer.parseInt((String) entry.getKey());
                colConds.put(col, (Condition) entry.getValue());
            } catch (NumberFormatException ignored) {}
        }
        if (colConds.isEmpty()) {
            return new int[0];
        }
        // Rows run up to the same bound that accepts uses.
        int totalRows = getColumnCount(wrapped);
        List<Integer> matches = new ArrayList<>();
        for (int row = 0; row < totalRows; row++) {
            boolean ok = true;
            for (Map.Entry<Integer, Condition> entry : colConds.entrySet()) {
                int col = entry.getKey();
                String value = getCellValue(wrapped, row, col);
                Condition cond = entry.getValue();
                if (!cond.matches2(value)) {
                    ok = false;
                    break;
                }
            }
            if (ok) matches.add(row);
        }
        int[] result = new int[matches.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = matches.get(i);
        }
        return result;
    }

    /**
     * Writes one line per row, with cells joined by a fixed separator. A cell containing any of
     * three fixed substrings is wrapped in fixed text after one substring is replaced. Returns the
     * file's absolute path, or null on failure.
     */
    private String dumpToTempFile(Object wrapped) {
        try {
            File temp = File.createTempFile(StringDecoder.decodeString(""), ObjectIdCache.decodeString(""));
            FileWriter writer = new FileWriter(temp);
            int rows = getColumnCount(wrapped);
            int cols = getRowCount(wrapped);
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    String value = getCellValue(wrapped, row, col);
                    if (value.contains(StringDecoder.decodeString("")) || value.contains(ObjectIdCache.decodeString("")) || value.contains(StringDecoder.decodeString(""))) {
                        value = ObjectIdCache.decodeString("") + value.replace(StringDecoder.decodeString(""), ObjectIdCache.decodeString("")) + StringDecoder.decodeString("");
                    }
                    writer.write(value);
                    // The separator goes only between cells, so no separator follows the last cell
                    // of a row.
                    if (col < cols - 1) {
                        writer.write(ObjectIdCache.decodeString(""));
                    }
                }
                // The row terminator is written after every row, including the last.
                writer.write(StringDecoder.decodeString(""));
            }
            writer.close();
            return temp.getAbsolutePath();
        } catch (Exception e) {
            Log.logDebug(ObjectIdCache.decodeString("") + e.toString());
            return null;
        }
    }

    /**
     * Writes are not supported, so every property set is dropped.
     */
    @Override
    public void setProperty(Object obj, String propName, Object value) {
        // ignore
    }

    /**
     * Sends a mouse click to the stored cell for one of four action names. One name gives a double
     * click, another gives a right-button popup click, and the others give a single left click.
     * Returns true only when a click was dispatched.
     */
    @Override
    public boolean handle(Object ctx, String action, Object[] params) {
        if (!accepts(ctx)) return false;
        Point p = getClientPoint(ctx);
        // Without a stored cell there is nothing to click. A call to accepts(obj, descriptor) or
        // hitTest must come first.
        if (p == null) return false;
        Rectangle bounds = null;
        boolean handled = false;
        if (ObjectIdCache.decodeString("").equalsIgnoreCase(action) || StringDecoder.decodeString("").equalsIgnoreCase(action)
            || ObjectIdCache.decodeString("").equalsIgnoreCase(action) || StringDecoder.decodeString("").equalsIgnoreCase(action)) {
            bounds = findCellBounds(ctx, p.x, p.y);
            if (bounds != null) {
                // The click point is the cell centre in component coordinates, with no screen
                // conversion. Bounds (100,40,80,20) give (140,50).
                int clickX = bounds.x + bounds.width / 2;
                int clickY = bounds.y + bounds.height / 2;
                int clickCount = 1;
                boolean popup = false;
                int button = 1;
                // left button mask
                int modifiers = 16;
                if (ObjectIdCache.decodeString("").equalsIgnoreCase(action)) {
                    clickCount = 2;
                } else if (StringDecoder.decodeString("").equalsIgnoreCase(action)) {
                    popup = true;
                    // right button mask
                    modifiers = 4;
                    button = 3;
                }
                // The event time is the current time in milliseconds.
                ComponentInspector2.dispatchMouseClick((Component) ctx, clickX, clickY, clickCount, popup, button, modifiers, System.currentTimeMillis());
                handled = true;
            }
        }
        return handled;
    }
}
