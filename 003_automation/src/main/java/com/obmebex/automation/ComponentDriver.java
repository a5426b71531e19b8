/*
 * Drives Swing grid components through reflection for an automation layer. It matches a cell by
 * row, column or cell text, answers named properties, finds a cell's on-screen rectangle and sends
 * clicks to it. The chosen cell is stored as a Point(row, column) client property on the
 * JComponent. matches and describeComponent write that point, and findValue, accept,
 * describeSelectedItem and most of getPropertyValues read it, so those reads depend on an earlier
 * match or describe call. Components that isDirectGrid accepts are read through methods on the
 * component itself. Others go through the object that getModelObject returns, with pixel positions
 * found by static methods of a helper class loaded from the component's class loader. Reflection
 * failures are mostly caught and turned into null, empty strings, zero counts or false.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Keeps no per-instance state; per-component state lives only in the marker client property, so
 * one instance can serve many grids.
 */
public class ComponentDriver implements PropertyAccessor, ComponentProbe {
    private static final String KEY_ONE = "";
    private static final String KEY_TWO = "";
    private static final String KEY_THREE = "";

    // True for the grid class whose cells are read directly from the component instead of through its model
    private boolean isDirectGrid(Object component) {
        if (component == null) return false;
        String name = component.getClass().getName();
        // The class name must match exactly, so a subclass of the direct grid takes the
        // model-backed path instead.
        return ("") .equals(name);
    }

    /**
     * Column count comes from the component itself for the direct grid and from the model
     * otherwise; both paths give 0 when reflection fails.
     */
    private int getColumnCount(Object component) {
        if (isDirectGrid(component)) {
            return getColumnCountProperty(component);
        }
        return getColumnCountFromModel(component);
    }

    /**
     * Property lookup used only for the direct grid, which getPropertyValues sends here. Answers
     * are wrapped in an array; an unknown name or a missing marker yields null.
     */
    private Object[] queryAttribute(Object component, String propertyName) {
        try {
            // The first two name groups return the raw result of a no-arg getter on the component,
            // wrapped in a one-element array.
            if (("").equalsIgnoreCase(propertyName)) {
                Method m = component.getClass().getMethod(KeyDecoder.resolveKey(""), new Class[0]);
                return new Object[] {m.invoke(component, new Object[0])};
            }
            if (("").equalsIgnoreCase(propertyName) ||
                StringDecoder.decryptString("").equalsIgnoreCase(propertyName)) {
                Method m = component.getClass().getMethod(KeyDecoder.resolveKey(""), new Class[0]);
                return new Object[] {m.invoke(component, new Object[0])};
            }
            // Returns the formatted text of the marked cell; with no marker this branch falls
            // through to null.
            if (("").equalsIgnoreCase(propertyName)) {
                Point p = getMarkerPoint(component);
                if (p != null) {
                    return new Object[] {formatCellValue(component, p.x, p.y)};
                }
            } else if (("").equalsIgnoreCase(propertyName)) {
                Point p = getMarkerPoint(component);
                if (p != null) {
                    // findChildBounds already returns screen coordinates, so only
                    // RectangleUtil.scaleRectangleToScreen is applied here.
                    Rectangle r = findChildBounds(component, p.x, p.y);
                    if (r != null) {
                        Rectangle rs = RectangleUtil.scaleRectangleToScreen(r);
                        return new Object[] {rs.x, rs.y, rs.width, rs.height};
                    }
                } else if (component instanceof Component) {
                    // getBounds is relative to the parent, so its location is replaced with the
                    // component's screen origin while the size is kept; e.g. a 300x200 component
                    // shown at screen (50,80) gives 50, 80, 300, 200 before scaling.
                    Rectangle r = ((Component) component).getBounds();
                    Point p2 = new Point(0, 0);
                    SwingUtilities.convertPointToScreen(p2, (Component) component);
                    r.setLocation(p2);
                    Rectangle rs = RectangleUtil.scaleRectangleToScreen(r);
                    return new Object[] {rs.x, rs.y, rs.width, rs.height};
                }
            }
        } catch (Exception e) {
            // Any reflection failure is logged and reported as null, the same as an unknown name.
            DebugLog.logDebug(StringDecoder.decryptString("") + e);
        }
        return null;
    }

    @Override
    public boolean matches(Object comp, RequestContext ctx) {
        // Clears the earlier marker first, so a rejection by type, pattern, bad number, range or
        // text leaves no stale cell for findValue or accept.
        setMarkerPoint(comp, null);
        if (!isList(comp)) {
            return false;
        }
        // A null pattern passes; otherwise it must equal one of three accepted names, one of them
        // getTypeName().
        if (ctx.pattern != null &&
            (!ctx.pattern.equals(StringDecoder.decryptString("")) &&
             !ctx.pattern.equals(getTypeName())) &&
            !ctx.pattern.equals(KeyDecoder.resolveKey(""))) {
            return false;
        }
        // Three optional matchers: row index, column index and cell text. The counts are read once
        // up front for the range checks and scans below.
        PropertyMatcher rowm = (PropertyMatcher) ctx.rules.get(StringDecoder.decryptString(""));
        PropertyMatcher colm = (PropertyMatcher) ctx.rules.get(KeyDecoder.resolveKey(""));
        PropertyMatcher cm = (PropertyMatcher) ctx.rules.get("");
        int r = -1;
        int c = -1;
        int rc = getRowCount(comp);
        int cc = getColumnCount(comp);
        try {
            if (rowm != null) {
                // A negative index counts from the end: with 10 rows, -1 becomes 9 and -10 becomes
                // 0.
                r = Integer.parseInt(rowm.text);
                if (r < 0) {
                    r += rc;
                }
            }
            if (colm != null) {
                c = Integer.parseInt(colm.text);
                if (c < 0) {
                    c += cc;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        // When both indices are given, the exact cell must be in range and, if a text matcher
        // exists, its text must match.
        if (r >= 0 && c >= 0) {
            if (r >= rc || c >= cc) {
                return false;
            }
            if (cm != null) {
                String value = getCellText(comp, r, c);
                if (!cm.matches2(value)) {
                    return false;
                }
            }
            setMarkerPoint(comp, new Point(r, c));
            return true;
        } else if (cm != null && r >= 0 && c < 0) {
            if (r >= rc) {
                return false;
            }
            for (int sc = 0; sc < cc; sc++) {
                String value = getCellText(comp, r, sc);
                if (cm.matches2(value)) {
                    setMarkerPoint(comp, new Point(r, sc));
                    return true;
                }
            }
            return false;
        } else if (cm != null && c >= 0 && r < 0) {
             if (c >= cc) {
                 return false;
             }
             for (int sr = 0; sr < rc; sr++) {
                 String value = getCellText(comp, sr, c);
                 if (cm.matches2(value)) {
                     setMarkerPoint(comp, new Point(sr, c));
                     return true;
                 }
             }
             return false;
        } else if (cm != null && r < 0 && c < 0) {
            for (int sr = 0; sr < rc; sr++) {
                for (int sc = 0; sc < cc; sc++) {
                    String value = getCellText(comp, sr, sc);
                    if (cm.matches2(value)) {
                        setMarkerPoint(comp, new Point(sr, sc));
                        return true;
                    }
                }
            }
            return false;
        }
        // No text matcher from here on. The marker may hold -1 for an unspecified row or column,
        // which findValue reads as a whole-column or whole-row selection. It is set before the
        // range checks below, so it stays set even when they return false.
        setMarkerPoint(comp, new Point(r, c));
        if (rowm != null && colm == null) {
            if (r >= 0 && r < rc) {
                return true;
            }
            return false;
        } else if (colm != null && rowm == null) {
            if (c >= 0 && c < cc) {
                return true;
            }
            return false;
        } else if (rowm == null && colm == null) {
            // With no criteria at all, any component that isList accepts matches, with marker
            // (-1,-1).
            return true;
        }
        // Reached when both row and column were given but at least one is still negative after
        // counting from the end.
        return false;
    }

    /**
     * Row count from the model is the reflected integer plus one; a null model or any reflection
     * failure gives 0.
     */
    private int getRowCountFromModel(Object component) {
        try {
            Object table = getModelObject(component);
            if (table == null) {
                return 0;
            }
            return ((Integer) table.getClass()
                    .getMethod(KeyDecoder.resolveKey(""), new Class[0])
                    .invoke(table, new Object[0])).intValue() + 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same scheme as the row count: the reflected integer plus one, or 0 on a null model or
     * failure.
     */
    private int getColumnCountFromModel(Object component) {
        try {
            Object table = getModelObject(component);
            if (table == null) {
                return 0;
            }
            return ((Integer) table.getClass()
                    .getMethod(StringDecoder.decryptString(""), new Class[0])
                    .invoke(table, new Object[0])).intValue() + 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Walks three no-arg getters in a chain, from the component to an intermediate object, then to
     * the table model, then to the object returned. A null at either intermediate step throws
     * NullPointerException, which each caller catches; the final result itself may be null.
     */
    private Object getModelObject(Object component) throws Exception {
        Object dataModel = component.getClass()
                .getMethod(KeyDecoder.resolveKey(""), new Class[0])
                .invoke(component, new Object[0]);
        Object tableModel = dataModel.getClass()
                .getMethod(StringDecoder.decryptString(""), new Class[0])
                .invoke(dataModel, new Object[0]);
        return tableModel.getClass()
                .getMethod(KeyDecoder.resolveKey(""), new Class[0])
                .invoke(tableModel, new Object[0]);
    }

    /**
     * Writes the whole grid to a new temp file as delimited text and returns the file's absolute
     * path, or null on any failure.
     */
    private String dumpGridToTempFile(Object component) {
        try {
            File file = File.createTempFile(
                    KeyDecoder.resolveKey(""),
                    StringDecoder.decryptString(""));
            FileWriter fw = new FileWriter(file);
            int rowCount = getRowCount(component);
            int columnCount = getColumnCount(component);
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < columnCount; col++) {
                    String s = getCellText(component, row, col);
                    // A cell containing any of three special substrings is wrapped in a prefix and
                    // suffix, with one substring replaced inside it, before it is written.
                    if (s.contains(KeyDecoder.resolveKey("")) ||
                        s.contains(StringDecoder.decryptString("")) ||
                        s.contains(KeyDecoder.resolveKey("")))
                    {
                        s = StringDecoder.decryptString("")
                                + s.replace(KeyDecoder.resolveKey(""), StringDecoder.decryptString(""))
                                + KeyDecoder.resolveKey("");
                    }
                    fw.write(s);
                    // The separator goes only between columns; the row terminator follows every
                    // row, including the last.
                    if (col < columnCount - 1) {
                        fw.write(StringDecoder.decryptString(""));
                    }
                }
                fw.write(KeyDecoder.resolveKey(""));
            }
            fw.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            DebugLog.logDebug(StringDecoder.decryptString("") + e.toString());
            return null;
        }
    }

    /**
     * Snapshot of every cell as text, sized by the dispatched row and column counts. Any exception
     * yields a 0x0 array rather than a partly filled one.
     */
    private String[][] readAllCells(Object component) {
        try {
            int rowCount = getRowCount(component);
            int columnCount = getColumnCount(component);
            String[][] result = new String[rowCount][columnCount];
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < columnCount; col++) {
                    result[row][col] = getCellText(component, row, col);
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String[0][0];
    }

    /**
     * Direct-grid column count from a no-arg getter on the component, 0 on failure; unlike the
     * model path, no one is added.
     */
    private int getColumnCountProperty(Object component) {
        try {
            return ((Integer) component.getClass().getMethod(KeyDecoder.resolveKey(""), new Class[0])
                    .invoke(component, new Object[0])).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Dispatches like getColumnCount: the direct grid uses its own getter, other grids use the
     * model.
     */
    private int getRowCount(Object component) {
        if (isDirectGrid(component)) {
            return getRowCountProperty(component);
        }
        return getRowCountFromModel(component);
    }

    private int[] findRowsMatching(Object component, String pattern) {
        // The pattern is wrapped in a fixed prefix and suffix to form a rule string for
        // RuleParser; only the first parsed rule is used.
        List rules = RuleParser.parseRules(StringDecoder.decryptString("") + pattern + KeyDecoder.resolveKey(""));
        if (rules != null && !rules.isEmpty()) {
            RequestContext rule = (RequestContext) rules.get(0);
            Map map = new HashMap();
                 Iterator it = rule.rules.entrySet().iterator();
                 while(it.hasNext()) {
                     Map.Entry entry = (Map.Entry) it.next();
                     try {
                         // Keys that parse as integers become column indices; other keys are
                         // dropped without notice.
                         map.put(new Integer(Integer.parseInt((String) entry.getKey())),
                               entry.getValue());
                     } catch (NumberFormatException e) {
                     }
                 }
                 // With no numeric column keys no row is returned, rather than every row.
                 if (map.isEmpty()) {
                     return new int[0];
                 }
                 int rowCount = getRowCount(component);
                 ArrayList list = new ArrayList();
            // A row is kept only if every column matcher accepts its cell, and the first failure
            // stops checking that row; e.g. keys 0 and 2 keep the rows whose columns 0 and 2 both
            // match.
            for (int row = 0; row < rowCount; row++) {
                boolean matches = true;
                it = map.entrySet().iterator();
                while(it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String value = getCellText(component, row, ((Integer) entry.getKey()).intValue());
                    if (!((PropertyMatcher) entry.getValue()).matches2(value)) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    list.add(new Integer(row));
                }
            }
                 // Indices come out in ascending row order.
                 int[] rowValues = new int[list.size()];
            for (int i = 0; i < rowValues.length; i++) {
                rowValues[i] = ((Integer) list.get(i)).intValue();
            }
                 return rowValues;
        }
        return new int[0];
    }

    /**
     * Asks each direct child whose class name contains a fixed fragment for a rectangle through a
     * two-int method. The first non-empty answer is returned in screen coordinates, otherwise
     * null.
     */
    private Rectangle findChildBounds(Object component, int x, int y) {
        if (component instanceof Container) {
            Component[] names = ((Container) component).getComponents();
            int limit = names.length;
            for (int idx = 0; idx < limit; idx++) {
                Component sub = names[idx];
                if (sub.getClass().getName().contains(StringDecoder.decryptString(""))) {
                    try {
                        Method m = sub.getClass().getMethod(KeyDecoder.resolveKey(""),
                          new Class[] {Integer.TYPE, Integer.TYPE});
                        Rectangle r = (Rectangle) m.invoke(sub, new Object[] {new Integer(x), new Integer(y)});
                        // Null or zero-sized rectangles, and children whose call throws, are
                        // skipped so the next matching child can answer.
                        if (r != null && r.width > 0 && r.height > 0) {
                            Point p = new Point(r.x, r.y);
                            SwingUtilities.convertPointToScreen(p, sub);
                            return new Rectangle(p.x, p.y, r.width, r.height);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
             return null;
    }

    @Override
    public Object[] describeComponent(Component component, int x, int y) {
        try {
            Point p = new Point(x, y);
            // The screen point is made component-local before the helper lookups.
            SwingUtilities.convertPointFromScreen(p, component);
            DebugLog.logDebug(StringDecoder.decryptString("") + p);
            Object table = getModelObject(component);
            DebugLog.logDebug(KeyDecoder.resolveKey("") + (table != null ? table.getClass().getName() : StringDecoder.decryptString("")));
            if (table != null) {
                // The helper class is loaded through the component's own class loader, so it comes
                // from the same class space as the component.
                Class tableClass = component.getClass()
                        .getClassLoader()
                        .loadClass(KeyDecoder.resolveKey(""));
                Method mRow = null;
                Method[] m = tableClass.getMethods();
                // Takes the first public method with the given name and two parameters. It is
                // invoked with a null receiver, so it must be static, and it receives the model
                // and the local point.
                for (int i = 0; i < m.length; i++) {
                    Method method = m[i];
                    if ((StringDecoder.decryptString("")).equals(method.getName())) {
                        Class[] param = method.getParameterTypes();
                        if (param.length == 2) {
                            mRow = method;
                            break;
                        }
                    }
                }
                DebugLog.logDebug(KeyDecoder.resolveKey("") + (mRow != null));
                // -1 stands for no row found, including when the lookup method is missing.
                int row = -1;
                if (mRow != null) {
                    row = ((Integer) mRow.invoke(null, new Object[] {table, p})).intValue();
                }
                DebugLog.logDebug(StringDecoder.decryptString("") + row);
                Method mCol = null;
                m = tableClass.getMethods();
                for (int i = 0; i < m.length; i++) {
                    Method method = m[i];
                    if ((KeyDecoder.resolveKey("")).equals(method.getName())) {
                        Class[] param = method.getParameterTypes();
                        if (param.length == 2) {
                            mCol = method;
                            break;
                        }
                    }
                }
                DebugLog.logDebug(StringDecoder.decryptString("") + (mCol != null));
                int col = -1;
                if (mCol != null) {
                    col = ((Integer) mCol.invoke(null, new Object[] {table, p})).intValue();
                }
                DebugLog.logDebug(KeyDecoder.resolveKey("") + col);
                // The marker is set before the bounds are computed; if no rectangle results,
                // execution reaches the clearing step below.
                if (row >= 0 && col >= 0) {
                    setMarkerPoint(component, new Point(row, col));
                    Rectangle r = getCellBounds(component, row, col);
                    DebugLog.logDebug(StringDecoder.decryptString("") + r);
                    if (r != null) {
                        Point p2 = new Point(r.x, r.y);
                        SwingUtilities.convertPointToScreen(p2, component);
                        r.setLocation(p2);
                        Rectangle rs = RectangleUtil.scaleRectangleToScreen(r);
                        return new Object[] {component, rs};
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.logDebug(KeyDecoder.resolveKey("") + e);
            e.printStackTrace();
        }
        // Every path that does not return a rectangle clears the marker, so later calls do not act
        // on a stale cell.
        setMarkerPoint(component, null);
        return null;
    }

    // Full-width strip of one row, located through the table model's position lookup
    private Rectangle getRowBounds(Object component, int row) {
        try {
            Object tableModel = getModelObject(component);
            Class tableClass = component.getClass()
                    .getClassLoader()
                    .loadClass(KeyDecoder.resolveKey(""));
            Method m = null;
            Method[] methods = tableClass.getMethods();
            {
                // method is reset to null after each entry that does not match, so it is non-null
                // after the loop only when the break found a method taking (model, int).
                Method method = null;
                for (int i = 0; i < methods.length; i++) {
                    method = methods[i];
                    if ((StringDecoder.decryptString("")).equals(method.getName())) {
                        Class[] param = method.getParameterTypes();
                        if (param.length == 2) {
                            if (param[1] == Integer.TYPE || param[1] == (Class) Integer.class) {
                                m = method;
                                break;
                            }
                        }
                    }
                    method = null;
                }
                if (method != null) {
                    // The positions of row and row+1 give this row's top and the next row's top;
                    // e.g. 40 and 60 yield y=40 and height 20, spanning the full component width
                    // in local coordinates.
                    int rowStart = ((Integer) m.invoke(null, new Object[] {tableModel, new Integer(row)})).intValue();
                    int rowEnd = ((Integer) m.invoke(null, new Object[] {tableModel, new Integer(row + 1)})).intValue();
                    int height = rowEnd - rowStart;
                    int width = ((Component) component).getWidth();
                    return new Rectangle(0, rowStart, width, height);
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Direct-grid row count from a no-arg getter on the component, 0 on failure.
     */
    private int getRowCountProperty(Object component) {
        try {
            return ((Integer) component.getClass().getMethod(StringDecoder.decryptString(""), new Class[0])
                    .invoke(component, new Object[0])).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public String getTypeName() {
        return KeyDecoder.resolveKey("");
    }

    @Override
    public Object[] getPropertyValues(Object component, String name) {
        Point p;
        if (StringDecoder.decryptString("").equalsIgnoreCase(name)) {
            p = getMarkerPoint(component);
            if (p != null) {
                // Marker x holds the row index and y the column index.
                return new Object[] {new Integer(p.x)};
            }
        } else if (KeyDecoder.resolveKey("").equalsIgnoreCase(name) ||
                   StringDecoder.decryptString("").equalsIgnoreCase(name))
        {
            p = getMarkerPoint(component);
            if (p != null) {
                return new Object[] {new Integer(p.y)};
            }
        } else if (KeyDecoder.resolveKey("").equalsIgnoreCase(name)) {
            p = getMarkerPoint(component);
            if (p != null) {
                // The marked row's cells, taken across the dispatched column count, are joined by
                // ReflectionUtils.joinStrings.
                String[] values = getRowValues(component, p.x);
                return new Object[] {ReflectionUtils.joinStrings(values)};
            }
        } else if (StringDecoder.decryptString("").equalsIgnoreCase(name) ||
                KeyDecoder.resolveKey("").equalsIgnoreCase(name))
        {
            p = getMarkerPoint(component);
            if (p != null) {
                String[] values = getColumnValues(component, p.y);
                return new Object[] {ReflectionUtils.joinStrings(values)};
            }
        } else if (isDirectGrid(component)) {
            return queryAttribute(component, name);
        } else if (("").equalsIgnoreCase(name)) {
            try {
                Object tableModel = getModelObject(component);
                if (tableModel == null) {
                    return null;
                }
                // Count names are answered from the model as the reflected integer plus one, as
                // the count helpers do, but a failure gives null here instead of 0.
                return new Object[] {new Integer(((Integer) tableModel.getClass()
                     .getMethod(StringDecoder.decryptString(""), new Class[0])
                     .invoke(tableModel, new Object[0])).intValue() + 1)
                };
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else if (("").equalsIgnoreCase(name) ||
                KeyDecoder.resolveKey("").equalsIgnoreCase(name)) {
            try {
                Object tableModel = getModelObject(component);
                if (tableModel == null) {
                    return null;
                }
                return new Object[] {new Integer(((Integer) tableModel.getClass()
                    .getMethod(StringDecoder.decryptString(""), new Class[0])
                    .invoke(tableModel, new Object[0])).intValue() + 1)
                };
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else if (("").equalsIgnoreCase(name)) {
            p = getMarkerPoint(component);
            if (p != null) {
                // Unlike the direct grid, this reads the raw model value through getCellValue
                // rather than the dispatching getCellText.
                return new Object[] {getCellValue(component, p.x, p.y)};
            }
        } else if (("").equalsIgnoreCase(name)) {
            p = getMarkerPoint(component);
            if (p != null) {
                // The cell rectangle is component-local, so it is moved to screen coordinates
                // before scaling; with no marker, the whole component's bounds are reported
                // instead.
                Rectangle r = getCellBounds(component, p.x, p.y);
                if (r != null) {
                    Point p2 = new Point(r.x, r.y);
                    SwingUtilities.convertPointToScreen(p2, (Component) component);
                    r.setLocation(p2);
                    Rectangle rs = RectangleUtil.scaleRectangleToScreen(r);
                    return new Object[] {rs.x, rs.y, rs.width, rs.height};
                }
            } else if (component instanceof Component) {
                Rectangle r = ((Component) component).getBounds();
                Point p2 = new Point(0, 0);
                SwingUtilities.convertPointToScreen(p2, (Component) component);
                r.setLocation(p2);
                Rectangle rs = RectangleUtil.scaleRectangleToScreen(r);
                return new Object[] {rs.x, rs.y, rs.width, rs.height};
            }
        } else if (KeyDecoder.resolveKey("").equalsIgnoreCase(name)) {
            // The whole grid is joined as one table string; a failed read gives an empty table.
            String[][] cells = readAllCells(component);
            return new Object[] {ReflectionUtils.joinStringTable(cells)};
        } else if (StringDecoder.decryptString("").equalsIgnoreCase(name)) {
            // Returns the temp file's path, or an array holding null if writing failed.
            String filename = dumpGridToTempFile(component);
            return new Object[] {filename};
        } else if (name != null && name.startsWith(KeyDecoder.resolveKey(""))) {
            // Drops the first seven characters of the name; the rest is the row pattern, and the
            // answer is the joined indices of the matching rows.
            String pattern = name.substring(7);
            int[] rows = findRowsMatching(component, pattern);
            return new Object[] {ReflectionUtils.joinInts(rows)};
        }
        return null;
    }

    @Override
    public boolean isList(Object component) {
        if (component == null) {
            return false;
        }
        String compClassName = component.getClass().getName();
        if (("") .equals(compClassName) || ("") .equals(compClassName))
        {
            return true;
        }
        return false;
    }

    /**
     * Stores or clears (with null) the selected cell on the component. Objects that are not
     * JComponents cannot hold it, so later reads of it return null.
     */
    private void setMarkerPoint(Object component, Point p) {
        if (component instanceof JComponent) {
            ((JComponent) component).putClientProperty("", p);
        }
    }

    @Override
    public Object[] findValue(Object comp, RequestContext ctx) {
        if (!isList(comp)) {
            return null;
        }
        Point p = getMarkerPoint(comp);
        int r = p != null ? p.x : -1;
        int c = p != null ? p.y : -1;
        if (isDirectGrid(comp)) {
            // Only a fully specified cell is handled for the direct grid; a row-only or
            // column-only marker gives null.
            if (r >= 0 && c >= 0) {
                try {
                    Method m = comp.getClass().getMethod(StringDecoder.decryptString(""),
                                new Class[] {Integer.TYPE, Integer.TYPE});
                    // A two-int method is invoked on the component with the marked cell; its
                    // result and any failure are ignored, and the child bounds are read
                    // afterwards.
                    m.invoke(comp, new Object[] {new Integer(r), new Integer(c)});
                } catch (Exception e) {
                }
                Rectangle rectangle = findChildBounds(comp, r, c);
                if (rectangle != null) {
                    // findChildBounds has already converted to screen coordinates, so only scaling
                    // remains.
                    Rectangle rs = RectangleUtil.scaleRectangleToScreen(rectangle);
                    return new Object[] {comp, rs};
                }
            }
            return null;
        }
        // Model counts are used directly here, with no direct-grid dispatch.
        int rowCount = getRowCountFromModel(comp);
        int colCount = getColumnCountFromModel(comp);
        Rectangle rectangle = null;
        // The marker picks the shape: a cell when both are set, the whole row when only the row
        // is, the whole column when only the column is; e.g. marker (3,-1) from a row-only match
        // yields the strip for row 3.
        if (r >= 0 && c >= 0) {
            if (r < rowCount && c < colCount) {
                rectangle = getCellBounds(comp, r, c);
            }
        } else if (r >= 0) {
            if (r < rowCount) {
                rectangle = getRowBounds(comp, r);
            }
        } else if (c >= 0) {
            if (c < colCount) {
                rectangle = getColumnBounds(comp, c);
            }
        }
        if (rectangle != null) {
            if (comp instanceof JComponent) {
                ((JComponent) comp).scrollRectToVisible(new Rectangle(rectangle));
            }
            // The conversion comes after scrolling, so the screen position reflects where the
            // component sits once scrolled.
            Point p2 = new Point(rectangle.x, rectangle.y);
            SwingUtilities.convertPointToScreen(p2, (Component) comp);
            rectangle.setLocation(p2);
            Rectangle rs = RectangleUtil.scaleRectangleToScreen(rectangle);
            return new Object[] {comp, rs};
        }
        return null;
    }

    // Full-height strip of one column, located through the table model's position lookup
    private Rectangle getColumnBounds(Object component, int col) {
        try {
            Object tableModel = getModelObject(component);
            Class tableClass = component.getClass()
                    .getClassLoader()
                    .loadClass(KeyDecoder.resolveKey(""));
            Method m = null;
            Method[] methods = tableClass.getMethods();
            Method method = null;
            for (int i = 0; i < methods.length; i++) {
                method = methods[i];
                if ((StringDecoder.decryptString("")).equals(method.getName())) {
                    Class[] param = method.getParameterTypes();
                    if (param.length == 2) {
                        if (param[1] == Integer.TYPE || param[1] == (Class) Integer.class) {
                            m = method;
                            break;
                        }
                    }
                }
                method = null;
            }
            if (method != null) {
                // E.g. column edges at 100 and 180 give x=100 and width 80, over the full
                // component height.
                int colStart = ((Integer) m.invoke(null, new Object[] {tableModel, new Integer(col)})).intValue();
                int colEnd = ((Integer) m.invoke(null, new Object[] {tableModel, new Integer(col + 1)})).intValue();
                int width = colEnd - colStart;
                int height = ((Component) component).getHeight();
                return new Rectangle(colStart, 0, width, height);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Single place that picks the cell reader: formatting for the direct grid, model values
     * otherwise.
     */
    private String getCellText(Object component, int row, int col) {
        if (isDirectGrid(component)) {
            return formatCellValue(component, row, col);
        }
        return getCellValue(component, row, col);
    }

    /**
     * Component-local rectangle of one cell, built from the row-position and column-position
     * lookups on the helper class. Returns null when either lookup method is missing or reflection
     * fails.
     */
    private Rectangle getCellBounds(Object component, int row, int col) {
        try {
            Object tableModel = getModelObject(component);
            Class tableClass = component.getClass()
                    .getClassLoader()
                    .loadClass(StringDecoder.decryptString(""));
            Method m = null;
            Method[] methods = tableClass.getMethods();
            {
                Method method = null;
                for (int i = 0; i < methods.length; i++) {
                    method = methods[i];
                    if ((KeyDecoder.resolveKey("")).equals(method.getName())) {
                        DebugLog.logDebug(StringDecoder.decryptString("") + method);
                        Class[] param = method.getParameterTypes();
                        if (param.length == 2) {
                            if (param[1] == Integer.TYPE || param[1] == (Class) Integer.class) {
                                m = method;
                                break;
                            }
                        }
                    }
                    method = null;
                }
                if (method == null) {
                    DebugLog.logDebug(KeyDecoder.resolveKey(""));
                    return null;
                }
                // Height is the gap between the tops of row and row+1.
                int rowStart = ((Integer) m.invoke(null, new Object[] {tableModel, new Integer(row)})).intValue();
                int rowEnd = ((Integer) m.invoke(null, new Object[] {tableModel, new Integer(row + 1)})).intValue();
                int rowHeight = rowEnd - rowStart;
                Method mc = null;
                 methods = tableClass.getMethods();
                 {
                     method = null;
                     for (int i = 0; i < methods.length; i++) {
                         method = methods[i];
                         if ((StringDecoder.decryptString("")).equals(method.getName())) {
                             DebugLog.logDebug(KeyDecoder.resolveKey("") + method);
                             Class[] param = method.getParameterTypes();
                             if (param.length == 2) {
                                 if (param[1] == Integer.TYPE || param[1] == (Class) Integer.class) {
                                     mc = method;
                                     break;
                                 }
                             }
                         }
                         method = null;
                     }
                     if (mc == null) {
                         DebugLog.logDebug(StringDecoder.decryptString(""));
                         return null;
                     }
                     int cellStart = ((Integer) mc.invoke(null, new Object[] {tableModel, new Integer(col)})).intValue();
                     int cellEnd = ((Integer) mc.invoke(null, new Object[] {tableModel, new Integer(col + 1)})).intValue();
                     int cellWidth = cellEnd - cellStart;
                      
                    // E.g. row tops 40 and 60 and column edges 100 and 180 give Rectangle(100, 40,
                    // 80, 20).
                    return new Rectangle(cellStart, rowStart, cellWidth, rowHeight);
                }
            }
        } catch (Exception e) {
            DebugLog.logDebug(KeyDecoder.resolveKey("") + e);
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String describeSelectedItem(Object component) {
        Point p = getMarkerPoint(component);
        if (p == null) {
            try {
                if (isDirectGrid(component)) {
                    Method getRow = component.getClass().getMethod(StringDecoder.decryptString(""), new Class[0]);
                    Method getColumn = component.getClass()
                            .getMethod(KeyDecoder.resolveKey(""), new Class[0]);
                    Integer row = (Integer) getRow.invoke(component, new Object[0]);
                    Integer col = (Integer) getColumn.invoke(component, new Object[0]);
                    // The direct-grid path tolerates null results. On the other path a null throws
                    // and is caught, leaving no position; both paths need non-negative values.
                    if (row != null && col != null && row.intValue() >= 0 && col.intValue() >= 0) {
                        p = new Point(row.intValue(), col.intValue());
                    }
                } else {
                    Method getRow = component.getClass().getMethod(StringDecoder.decryptString(""), new Class[0]);
                    Method getColumn = component.getClass()
                            .getMethod(KeyDecoder.resolveKey(""), new Class[0]);
                    Integer row = (Integer) getRow.invoke(component, new Object[0]);
                    Integer col = (Integer) getColumn.invoke(component, new Object[0]);
                    if (row.intValue() >= 0 && col.intValue() >= 0) {
                        p = new Point(row.intValue(), col.intValue());
                    }
                }
            } catch (Exception e) {
            }
        }
        if (p != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(StringDecoder.decryptString("")).append(getTypeName());
            StringBuilder rowsb = new StringBuilder();
            // Each part is added only when present and is separated from earlier parts, so a
            // row-only marker gives the row part without a column part.
            if (p.x >= 0) {
                rowsb.append(KeyDecoder.resolveKey("")).append(p.x);
            }
            if (p.y >= 0) {
                if (rowsb.length() > 0) {
                    rowsb.append(StringDecoder.decryptString(""));
                }
                rowsb.append(KeyDecoder.resolveKey("")).append(p.y);
            }
            String cellText = getCellText(component, p.x, p.y);
            if (cellText != null && cellText.length() > 0) {
                if (rowsb.length() > 0) {
                    rowsb.append(StringDecoder.decryptString(""));
                }
                rowsb.append(KeyDecoder.resolveKey("")).append(cellText);
            }
            // The bracket is left out when no part was added.
            if (rowsb.length() > 0) {
                sb.append(StringDecoder.decryptString("")).append(rowsb).append(KeyDecoder.resolveKey(""));
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Text of every row in one column, sized by the dispatched row count.
     */
    private String[] getColumnValues(Object component, int col) {
        int rowCount = getRowCount(component);
        String[] values = new String[rowCount];
        for (int i = 0; i < rowCount; i++) {
            values[i] = getCellText(component, i, col);
        }
        return values;
    }

    /**
     * Reads the cell stored by setMarkerPoint; anything that is not a Point, or a component that
     * is not a JComponent, gives null.
     */
    private Point getMarkerPoint(Object component) {
        if (component instanceof JComponent) {
            Object p = ((JComponent) component).getClientProperty("");
            if (p instanceof Point) {
                return (Point) p;
            }
        }
        return null;
    }

    /**
     * Text of every column in one row, sized by the dispatched column count.
     */
    private String[] getRowValues(Object component, int row) {
        int colCount = getColumnCount(component);
        String[] values = new String[colCount];
        for (int i = 0; i < colCount; i++) {
            values[i] = getCellText(component, row, i);
        }
        return values;
    }

    @Override
    public boolean accept(Object component, String propertyName, Object[] arguments) {
        if (!isList(component)) {
            return false;
        }
        Point p = getMarkerPoint(component);
        if (p == null) {
            return false;
        } else {
            Rectangle r;
            if (!StringDecoder.decryptString("").equalsIgnoreCase(propertyName) &&
                !KeyDecoder.resolveKey("").equalsIgnoreCase(propertyName) &&
                !StringDecoder.decryptString("").equalsIgnoreCase(propertyName) &&
                !KeyDecoder.resolveKey("").equalsIgnoreCase(propertyName))
            {
                return false;
            }
            r = getCellBounds(component, p.x, p.y);
            if (r == null) {
                return false;
            }
            // Cell center in component coordinates, e.g. Rectangle(100,40,80,20) gives (140,50);
            // the component is passed along, so the point stays relative to it.
            int x = r.x + r.width / 2;
            int y = r.y + r.height / 2;
            int clickCount = 1;
            boolean popupTrigger = false;
            int button = 1;
            // 16 is the first mouse button's mask, 4 the third's
            int modifiers = 16;
            // One name doubles the click and another makes a third-button popup trigger; the other
            // two accepted names keep the single first-button click.
            if (StringDecoder.decryptString("").equalsIgnoreCase(propertyName)) {
                clickCount = 2;
            } else if (KeyDecoder.resolveKey("").equalsIgnoreCase(propertyName)) {
                popupTrigger = true;
                modifiers = 4;
                button = 3;
            }
            MouseInjector.dispatchMouseEvents((Component) component,
                    x, y, clickCount, popupTrigger, button, modifiers, System.currentTimeMillis());
            return true;
        }
    }

    /**
     * Text of one model-backed cell, read through a (row, column, boolean) getter on the model
     * called with false, then turned into text by a no-arg getter on the result.
     */
    private String getCellValue(Object component, int row, int col) {
        int rowValue = row;
        try {
            Object tableModel = getModelObject(component);
            Method getValueAt = tableModel.getClass()
                                    .getMethod(StringDecoder.decryptString(""), new Class[] {Integer.TYPE, Integer.TYPE,
                                                           Boolean.TYPE});
            Object result = getValueAt.invoke(tableModel, new Object[] {new Integer(rowValue),
                                new Integer(col),
                                Boolean.FALSE
                                });
            if (result == null) {
                return "";
            } else {
                // The fallback getters run only when the previous one throws; a getter that
                // returns null ends with an empty string instead of trying the next.
                try {
                    Object value = result.getClass()
                       .getMethod(KeyDecoder.resolveKey(""), new Class[0])
                       .invoke(result, new Object[0]);
                    if (value != null) {
                        return value.toString();
                    }
                } catch (Exception e) {
                    try {
                        Object value = result.getClass()
                           .getMethod(StringDecoder.decryptString(""), new Class[0])
                           .invoke(result, new Object[0]);
                        if (value != null) {
                            return value.toString();
                        }
                    } catch (Exception e2) {
                        try {
                            Object value = result.getClass()
                               .getMethod(KeyDecoder.resolveKey(""), new Class[0])
                               .invoke(result, new Object[0]);
                            if (value != null) {
                                return value.toString();
                            }
                        } catch (Exception e3) {
                            return "";
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Model lookup failures are logged and give an empty string.
            DebugLog.logDebug(StringDecoder.decryptString("") + e);
        }
        return "";
    }

    @Override
    public void setProperty(Object component, String property, Object value) {
    }

    /**
     * Text of one direct-grid cell from a two-int getter on the component, tried in three steps. A
     * Date value is formatted with a fixed SimpleDateFormat pattern, an instance of one loaded
     * class is rendered by a one-argument method on the component, and otherwise the no-arg
     * getter's value is turned into a string. Null or failure gives an empty string.
     */
    private String formatCellValue(Object component, int row, int col) {
        int rowValue = row;
        try {
            Method getValueAt = component.getClass().getMethod(KeyDecoder.resolveKey(""),
                    new Class[] {Integer.TYPE, Integer.TYPE});
            Object result = getValueAt.invoke(component, new Object[] {new Integer(rowValue), new Integer(col)});
            if (result == null) {
                return "";
            } else {
                try {
                    Method m = result.getClass().getMethod(StringDecoder.decryptString(""), new Class[0]);
                    // setAccessible lets the call succeed even when the result's class is not
                    // public.
                    m.setAccessible(true);
                    Object value = m.invoke(result, new Object[0]);
                    // Only a Date is formatted here; any other value falls through, and the same
                    // getter is called again in the last step.
                    if (value instanceof Date) {
                        SimpleDateFormat sdf = new SimpleDateFormat(KeyDecoder.resolveKey(""));
                        return sdf.format(value);
                    }
                } catch (Throwable ce) {
                }
                try {
                    Class cellClass = Class.forName(StringDecoder.decryptString(""));
                    if (cellClass.isInstance(result)) {
                        Method m = component.getClass().getMethod(KeyDecoder.resolveKey(""),
                                new Class[] {cellClass});
                        Object value = m.invoke(component, new Object[] {result});
                        if (value != null) {
                            return value.toString();
                        }
                    }
                } catch (Throwable ce) {
                }
                try {
                    Method m = result.getClass().getMethod(StringDecoder.decryptString(""), new Class[0]);
                    m.setAccessible(true);
                    Object value = m.invoke(result, new Object[0]);
                    if (value != null) {
                        return value.toString();
                    }
                    return "";
                } catch (Exception e) {
                    return "";
                }
            }
        } catch (Exception e) {
            DebugLog.logDebug(KeyDecoder.resolveKey("") + e);
            return "";
        }
    }
}
