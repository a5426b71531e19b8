/*
 * Finds and reads the cells of a grid-like Swing component entirely through reflection, with every
 * method, field and class name resolved at run time through Resolver or Internals.
 * accepts(component, filter) checks a component against row, column and value conditions from a
 * Filter and records the matched row and column in two static weak maps keyed by component.
 * hitTest records a selection the same way from a screen point, or returns an embedded child
 * component instead. getProperty, describeComponent and the filter-based getProperty read that
 * recorded selection to return cell text, screen bounds, rows or columns, so they return nothing
 * useful until accepts or hitTest has run for that component. Most reflective failures are logged
 * at debug level and turned into 0, null or an empty result rather than thrown.
 */
package com.obmebex.automation;

import com.obmebex.automation.awtmonitor.Internals;
import com.obmebex.automation.awtmonitor.Resolver;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Instances hold no fields of their own; all per-component selection lives in the two static maps,
 * so every instance reads and writes the same selection.
 */
public class ComponentProbe implements ComboBoxHandler {

    /**
     * dumpToTempFile writes this in place of a null cell, because Writer.write(String) throws
     * NullPointerException on null.
     */
    private static final String EMPTY_TEXT = "";

    /**
     * The name is resolved at run time; accepts(component, filter) compares filter.name against
     * it, and describeComponent prints it.
     */
    @Override
    public String getHandlerName() {
        return Resolver.lookupName("");
    }

    /**
     * Calls a public no-argument method on the model, found by a run-time name. It returns 0 for a
     * null model, a non-Integer result or any reflective failure, including an exception thrown
     * inside the invoked method, so callers can loop from 0 to the result without further checks.
     */
    private int getRowCount(Object model) {
        if (model == null) return 0;
        try {
            final Method m = model.getClass().getMethod(Resolver.lookupName(""));
            final Object res = m.invoke(model);
            // instanceof is also false for null, so a method that returns null counts as zero
            // rows.
            return (res instanceof Integer) ? (Integer) res : 0;
        } catch (Exception ex) {
            Log.logDebug(Internals.lookupName("") + ex);
            return 0;
        }
    }

    /**
     * Uses the same pattern as getRowCount with its own looked-up method name. Because it falls
     * back to 0, readAllCells and accepts see an empty grid instead of an error.
     */
    private int getColumnCount(Object model) {
        if (model == null) return 0;
        try {
            final Method m = model.getClass().getMethod(Resolver.lookupName(""));
            final Object res = m.invoke(model);
            return (res instanceof Integer) ? (Integer) res : 0;
        } catch (Exception ex) {
            Log.logDebug(Internals.lookupName("") + ex);
            return 0;
        }
    }

    // Uses the model getter, or falls back to a declared field of the component's class hierarchy
    private static Object getModel(Object component) {
        // The outer try catches failures of the getter call itself and of the field reads, such as
        // an IllegalAccessException or an exception from setAccessible. In those cases it logs,
        // prints the stack trace and returns null.
        try {
            try {
                final Method getModel = component.getClass().getMethod(Internals.lookupName(""));
                return getModel.invoke(component);
            } catch (NoSuchMethodException nsme) {
                Log.logDebug(Resolver.lookupName(""));
                // The walk starts at the runtime class and climbs through its superclasses, so a
                // private field declared in any ancestor is found; getDeclaredField by itself sees
                // only one class.
                Class<?> cls = component.getClass();
                while (cls != null) {
                    try {
                        // At each level a field with a fixed run-time name is tried first.
                        final Field f = cls.getDeclaredField(Internals.lookupName(""));
                        f.setAccessible(true);
                        return f.get(component);
                    } catch (NoSuchFieldException nsfe) {
                        // If no field has that name, the first declared field at this level whose
                        // type name equals the literal is taken. getDeclaredFields returns fields
                        // in no specified order, so when several fields qualify, which one is
                        // chosen is not fixed.
                        for (Field ff : cls.getDeclaredFields()) {
                            if (ff.getType().getName().equals("")) {
                                ff.setAccessible(true);
                                return ff.get(component);
                            }
                        }
                        // The search climbs only after both checks fail at this level. When the
                        // superclass of Object (null) is reached, the loop ends and null is
                        // returned.
                        cls = cls.getSuperclass();
                    }
                }
                Log.logDebug(Resolver.lookupName(""));
                return null;
            }
        } catch (Exception e) {
            Log.logDebug(Internals.lookupName("") + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the array the compiler builds for the varargs call, so resultWith(a, b) gives a
     * two-element Object[]. An int[] argument is not an Object[], so resultWith(rows) gives a
     * one-element array that holds the int array.
     */
    private Object[] resultWith(Object... elems) {
        return elems;
    }

    /**
     * Prefers a two-int method on the model, called with (row, 0). Only when the model lacks that
     * method does it fall back to the component's cell bounds for column 0 and
     * scrollRectToVisible, which needs a JComponent. Any other exception is logged and otherwise
     * ignored.
     */
    private void scrollRowIntoView(Object component, int row) {
        try {
            Object model = getModel(component);
            if (model == null) return;
            try {
                final Method scroll = model.getClass().getMethod(Resolver.lookupName(""), Integer.TYPE, Integer.TYPE);
                scroll.invoke(model, row, 0);
                return;
            } catch (NoSuchMethodException nsme) {
                if (component instanceof JComponent) {
                    Rectangle r = getCellBounds(component, row, 0);
                    if (r != null) {
                        ((JComponent) component).scrollRectToVisible(r);
                    }
                }
            }
        } catch (Exception e) {
            Log.logDebug(Internals.lookupName("") + e);
        }
    }

    /**
     * Calls a two-int method on the component by run-time name and casts the result to Rectangle;
     * callers treat the rectangle as component-local and convert its origin to the screen. Any
     * failure, including a ClassCastException for a non-Rectangle result, gives null.
     */
    private Rectangle getCellBounds(Object component, int row, int col) {
        try {
            final Method m = component.getClass().getMethod(Resolver.lookupName(""), Integer.TYPE, Integer.TYPE);
            return (Rectangle) m.invoke(component, row, col);
        } catch (Exception e) {
            Log.logDebug(Internals.lookupName("") + e);
            return null;
        }
    }

    // Tries several ways in turn to turn the cell value into text
    private String getCellText(Object component, int row, int col) {
        // The steps run in a fixed order and the first one that succeeds wins: a Date value is
        // formatted, then a one-argument converter on the component is tried, then a
        // three-argument one, then a plain getter on the cell object. A null from a converter or
        // getter becomes "", while null means the cell object or the last step could not be read,
        // so callers can tell empty text apart from failure.
        if (component == null) return null;
        try {
            Method cellGetter = component.getClass().getMethod(Resolver.lookupName(""), Integer.TYPE, Integer.TYPE);
            Object tableCellRenderer = cellGetter.invoke(component, row, col);
            if (tableCellRenderer == null) {
                return null;
            }

            // The value read here is returned only when it is a Date. Any other value is dropped,
            // and the later steps read the cell again in their own way.
            Object value = null;
            try {
                Method valueGetter = tableCellRenderer.getClass().getMethod(Internals.lookupName(""));
                // setAccessible lets the call go through when the cell object's class is not
                // public even though the method is; if it is refused, the Throwable catch moves on
                // to the next step.
                valueGetter.setAccessible(true);
                value = valueGetter.invoke(tableCellRenderer);

                if (value instanceof Date) {
                    // A new formatter is built on each call, so no SimpleDateFormat instance,
                    // which is not thread-safe, is shared between calls.
                    final SimpleDateFormat sdf = new SimpleDateFormat(Resolver.lookupName(""));
                    return sdf.format(value);
                }
            } catch (Throwable t) {
            }
            try {
                // Class.forName throws when the named class cannot be loaded; the empty catch then
                // skips straight to the three-argument search.
                Class<?> renderComp = Class.forName(Internals.lookupName(""));
                if (renderComp.isInstance(tableCellRenderer)) {
                    Method getter = component.getClass().getMethod(Resolver.lookupName(""), renderComp);
                    value = getter.invoke(component, tableCellRenderer);
                    return value != null ? value.toString() : "";
                }
            } catch (Throwable t) {
            }
            Method slow = null;
            try {
                // getMethods lists public methods, inherited ones included, in no specified order,
                // so when several overloads share the name and take three parameters, whichever is
                // listed first is used.
                for (Method m : component.getClass().getMethods()) {
                    if (Internals.lookupName("").equals(m.getName()) && m.getParameterTypes().length == 3) {
                        slow = m;
                        break;
                    }
                }
            } catch (Throwable t) {
                Log.logDebug(Resolver.lookupName("") + t);
            }
            // The explicit-signature lookup is a second chance that runs only when the name scan
            // found nothing.
            if (slow == null) {
                try {
                    Class<?> renderComp = Class.forName(Internals.lookupName(""));
                    Method getter = component.getClass().getMethod(Resolver.lookupName(""), renderComp, Integer.TYPE, Integer.TYPE);
                    slow = getter;
                } catch (Throwable t) {
                    Log.logDebug(Internals.lookupName("") + t);
                }
            }

            try {
                if (slow != null) {
                    final Class<?>[] pt = slow.getParameterTypes();
                    // The isInstance check avoids an IllegalArgumentException when the chosen
                    // overload's first parameter is a type the cell object is not; in that case
                    // the code falls through to the plain getter.
                    final boolean compatible = pt.length <= 0 || pt[0].isInstance(tableCellRenderer);
                    if (compatible) {
                        Object replace = slow.invoke(component, tableCellRenderer, row, col);
                        return replace != null ? replace.toString() : "";
                    }
                }
            } catch (Throwable t) {
                Log.logDebug(Resolver.lookupName("") + t);
            }
            try {
                // This is the last resort. Unlike the earlier steps, a failure here ends the
                // method with null instead of falling through.
                Method textGetter = tableCellRenderer.getClass().getMethod(Internals.lookupName(""));
                textGetter.setAccessible(true);
                Object v = textGetter.invoke(tableCellRenderer);
                return v != null ? v.toString() : "";
            } catch (Throwable t) {
                Log.logDebug(Resolver.lookupName("") + t);
                return null;
            }
        } catch (Exception e) {
            Log.logDebug(Internals.lookupName("") + e);
            return null;
        }
    }

    /**
     * Builds one entry per column, sized by getColumnCount, so zero columns give an empty array.
     * An entry is null wherever getCellText fails.
     */
    private String[] readRowValues(Object model, int row) {
        int cols = getColumnCount(model);
        String[] values = new String[cols];
        for (int col = 0; col < cols; col++) values[col] = getCellText(model, row, col);
        return values;
    }

    /**
     * Builds one entry per row, sized by getRowCount, with the same null-per-failure rule as
     * readRowValues.
     */
    private String[] readColumnValues(Object model, int col) {
        int rows = getRowCount(model);
        String[] values = new String[rows];
        for (int row = 0; row < rows; row++) values[row] = getCellText(model, row, col);
        return values;
    }

    /**
     * Keys are weak, so an entry goes away once its component is no longer strongly reachable. The
     * map is static and unsynchronized, and it is written by accepts and hitTest. It is a raw map,
     * so getSelectedRow must cast.
     */
    private static final Map selectedRow = new WeakHashMap();
    /**
     * Holds the column half of the selection; setSelection always writes it together with
     * selectedRow.
     */
    private static final Map selectedColumn = new WeakHashMap();

    // A value of -1 clears the stored index
    private void setSelection(Object component, Integer row, Integer col) {
        // Both null and -1 store null rather than removing the key; get returns null either way.
        // Other negatives such as -2 are stored as given. For example, setSelection(c, 3, -1)
        // records row 3 and clears the column.
        if (row == null || row.intValue() == -1) {
            selectedRow.put(component, null);
        } else {
            selectedRow.put(component, row);
        }
        if (col == null || col.intValue() == -1) {
            selectedColumn.put(component, null);
        } else {
            selectedColumn.put(component, col);
        }
    }

    /**
     * Returns null when no row was recorded or the row was cleared, so every caller checks for
     * null before unboxing.
     */
    private Integer getSelectedRow(Object component) {
        return (Integer) selectedRow.get(component);
    }

    private Integer getSelectedColumn(Object component) {
        return (Integer) selectedColumn.get(component);
    }

    /**
     * First tries a no-argument method on the model's selection model. Only if that method is
     * missing does it select the full grid with a four-int call, for example (0, 0, 4, 2) for 5
     * rows and 3 columns, and then call a no-argument method on the model. The fallback is skipped
     * when either count is 0, which also covers a failed count. The static selection maps are not
     * touched here.
     */
    private void resetSelection(Object model) {
        try {
            final Method getSelectionModel = model.getClass().getMethod(Internals.lookupName(""));
            Object selectionModel = getSelectionModel.invoke(model);
            if (selectionModel == null) return;
            try {
                Method clear = selectionModel.getClass().getMethod(Resolver.lookupName(""));
                clear.invoke(selectionModel);
                return;
            } catch (NoSuchMethodException e) {
                int rows = getRowCount(model);
                int cols = getColumnCount(model);
                if (rows > 0 && cols > 0) {
                    try {
                        Method setRange = selectionModel.getClass().getMethod(Internals.lookupName(""), Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE);
                        setRange.invoke(selectionModel, 0, 0, rows - 1, cols - 1);
                        Method fireTable = model.getClass().getMethod(Resolver.lookupName(""));
                        fireTable.invoke(model);
                    } catch (Exception ex) {
                        Log.logDebug(Internals.lookupName("") + ex);
                    }
                }
            }
        } catch (Exception ex) {
            Log.logDebug(Resolver.lookupName("") + ex);
        }
    }

    /**
     * The point is converted to component-local coordinates once, for the cell lookup. The model
     * is first asked for an embedded object; if that object accepts and its visible child contains
     * the point, the child and its scaled screen bounds are returned and the stored selection is
     * left unchanged. Otherwise a two-int hit method on the component gives a result with public
     * row and column fields, which are recorded. The component is then returned with its scaled
     * cell bounds, or with null in the second slot when bounds are unavailable.
     */
    @Override
    public Object[] hitTest(Component component, int x, int y) {
        if (!(component instanceof Component)) return null;
        Component comp = component;
        try {
            Point p = new Point(x, y);
            // convertPointFromScreen changes p in place, so p now holds local coordinates, while x
            // and y stay in screen coordinates for the child check below.
            SwingUtilities.convertPointFromScreen(p, comp);
            Log.logDebug(Internals.lookupName("") + p);
            Object model = getModel(component);
            if (model == null) return null;
            try {

                Method getComponentFromPoint = model.getClass().getMethod(Resolver.lookupName(""));
                Object complex = getComponentFromPoint.invoke(model);
                if (complex != null) {
                    Method accepts = complex.getClass().getMethod(Internals.lookupName(""));
                    // Unboxing throws on a null or non-Boolean result; the catch below then skips
                    // to the cell path.
                    boolean accept = (Boolean) accepts.invoke(complex);
                    if (accept) {
                        Method getComponent = complex.getClass().getMethod(Resolver.lookupName(""));
                        Component lowerComponent = (Component) getComponent.invoke(complex);
                        if (lowerComponent != null && lowerComponent.isVisible()) {
                            Point d = new Point(x, y);
                            Point d2 = d;
                            // A fresh point built from the original screen coordinates is
                            // converted into the child's space, because contains expects
                            // child-local coordinates; p is relative to the outer component.
                            SwingUtilities.convertPointFromScreen(d, lowerComponent);
                            if (lowerComponent.contains(d)) {
                                Log.logDebug(Internals.lookupName("") + lowerComponent.getClass().getName());
                                // getBounds is relative to the parent, so its location is replaced
                                // by the child's origin converted to screen coordinates, keeping
                                // the width and height.
                                final Rectangle bounds = lowerComponent.getBounds();
                                final Point point = new Point(0, 0);
                                SwingUtilities.convertPointToScreen(point, lowerComponent);
                                bounds.setLocation(point);
                                Rectangle rr = RectangleUtil.scaleRectangle(bounds);
                                return resultWith(lowerComponent, rr);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in the embedded-child path is logged and falls through to the cell
                // lookup instead of ending the call.
                Log.logDebug(Resolver.lookupName("") + e);
            }
            try {
                Method hitTest = component.getClass().getMethod(Internals.lookupName(""), Integer.TYPE, Integer.TYPE);
                Object hitTestResult = hitTest.invoke(component, p.x, p.y);
                // A null hit result clears the stored selection for this component, so later
                // property reads do not return an earlier cell.
                if (hitTestResult == null) {
                    setSelection(component, null, null);
                    return null;
                }
                Field rowField = hitTestResult.getClass().getField(Resolver.lookupName(""));
                Field colField = hitTestResult.getClass().getField(Internals.lookupName(""));
                // getField finds only public fields, and getInt needs a field type that widens to
                // int; otherwise an exception leads to the silent null return.
                int row = rowField.getInt(hitTestResult);
                int col = colField.getInt(hitTestResult);
                setSelection(component, row, col);
                StringBuilder sb = new StringBuilder();
                sb.append(Resolver.lookupName("")).append(row).append(Internals.lookupName("")).append(col);
                // Cell bounds are component-local, so only their origin is converted to screen
                // coordinates before RectangleUtil.scaleRectangle is applied.
                Rectangle rr = getCellBounds(component, row, col);
                if (rr != null) {
                    sb.append(Resolver.lookupName("")).append(rr);
                    Point point = new Point(rr.x, rr.y);
                    SwingUtilities.convertPointToScreen(point, comp);
                    rr.setLocation(point);
                    rr = RectangleUtil.scaleRectangle(rr);
                }
                // The text read here only goes into the debug log; it does not change the returned
                // value.
                String cellText = getCellText(model, row, col);
                if (cellText != null) {
                    sb.append(Internals.lookupName("")).append(cellText);
                }
                Log.logDebug(sb.toString());
                return resultWith(comp, rr);
            } catch (Exception e) {
                // A failure after setSelection has run leaves the newly recorded row and column in
                // place while the call returns null.
                return null;
            }
        } catch (Exception ex) {
            Log.logDebug(Resolver.lookupName("") + ex);
            return null;
        }
    }

    /**
     * Reads how many ranges the selection model holds, then each range's minimum and maximum. All
     * indices go into a set, so overlapping ranges count each row once, and the result is sorted.
     * For example, ranges 2..4 and 3..5 give [2, 3, 4, 5]. A reflective failure stops the
     * collection but keeps the indices gathered so far, and a null selection model gives an empty
     * array.
     */
    private int[] collectRowIndices(Object model) {
        Set<Integer> rows = new HashSet<>();
        try {
            Method getSelectionModel = model.getClass().getMethod(Internals.lookupName(""));
            Object selectionModel = getSelectionModel.invoke(model);
            if (selectionModel != null) {
                Method count = selectionModel.getClass().getMethod(Resolver.lookupName(""));
                int n = (Integer) count.invoke(selectionModel);
                Method getRange = selectionModel.getClass().getMethod(Internals.lookupName(""), Integer.TYPE);
                for (int i = 0; i < n; i++) {
                    Object range = getRange.invoke(selectionModel, i);
                    if (range != null) {
                        Method minM = range.getClass().getMethod(Resolver.lookupName(""));
                        Method maxM = range.getClass().getMethod(Internals.lookupName(""));
                        int min = (Integer) minM.invoke(range);
                        int max = (Integer) maxM.invoke(range);
                        // The upper bound is inclusive, and a range whose max is below its min
                        // adds nothing.
                        for (int r = min; r <= max; r++) rows.add(r);
                    }
                }
            }
        } catch (Exception ex) {
            Log.logDebug(Resolver.lookupName("") + ex);
        }
        int[] arr = new int[rows.size()];
        int idx = 0;
        for (Integer r : rows) arr[idx++] = r;
        Arrays.sort(arr);
        return arr;
    }

    /**
     * Fills a rows-by-columns array in row-major order; a zero count on either side gives no
     * cells, and any cell whose text cannot be read stays null.
     */
    private String[][] readAllCells(Object model) {
        int rows = getRowCount(model);
        int cols = getColumnCount(model);
        String[][] all = new String[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) all[r][c] = getCellText(model, r, c);
        }
        return all;
    }

    /**
     * File.createTempFile creates a new, uniquely named file in the default temporary directory.
     * The file is not deleted here; its absolute path is returned for the caller. Cells are joined
     * with a looked-up separator and each row ends with another looked-up string. FileWriter uses
     * the platform default charset. On IOException it returns null, even though the file may
     * already have been created.
     */
    private String dumpToTempFile(Object model) {
        try {
            File tmp = File.createTempFile(Resolver.lookupName(""), Internals.lookupName(""));
            FileWriter fw = new FileWriter(tmp);
            int rows = getRowCount(model);
            int cols = getColumnCount(model);
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    String v = getCellText(model, r, c);
                    // A cell whose text could not be read is written as an empty field.
                    String safe = v == null ? EMPTY_TEXT : v;
                    // A cell that contains any of the looked-up substrings is wrapped between
                    // looked-up strings, with one substring replaced inside it before wrapping.
                    if (safe.contains(Resolver.lookupName("")) || safe.contains(Internals.lookupName("")) || safe.contains(Resolver.lookupName(""))) {
                        safe = Internals.lookupName("") + safe.replace(Resolver.lookupName(""), Internals.lookupName("")) + Resolver.lookupName("");
                    }
                    fw.write(safe);
                    // The separator goes only between cells, so a row with 3 columns gets two
                    // separators and none after the last cell.
                    if (c < cols - 1) fw.write(Internals.lookupName(""));
                }
                fw.write(Resolver.lookupName(""));
            }
            fw.close();
            return tmp.getAbsolutePath();
        } catch (IOException ioe) {
            Log.logDebug(Internals.lookupName("") + ioe.toString());
            return null;
        }
    }

    /**
     * Rejects on class name, then on filter name, then clears the stored selection and reads the
     * row, column and value conditions. It counts rows and columns with field fallbacks, resolves
     * negative indices from the end, checks ranges, and finally searches for a matching cell. On
     * success it records the matched or requested cell; every rejection after the clearing step
     * leaves this component with no selection.
     */
    @Override
    public boolean accepts(Object component, Filter filter) {
        if (!accepts(component)) return false;
        if (filter.name != null && !filter.name.equals(Internals.lookupName("")) && !filter.name.equals(getHandlerName())) {
            return false;
        }
        // The selection is cleared first so that a component rejected below keeps nothing from an
        // earlier match.
        setSelection(component, null, null);
        Condition rowCond = (Condition) filter.conditions.get(Resolver.lookupName(""));
        Condition colCond = (Condition) filter.conditions.get(Internals.lookupName(""));
        // The column condition may be stored under either of two keys; the first key wins when
        // both are present.
        if (colCond == null) colCond = (Condition) filter.conditions.get(Resolver.lookupName(""));
        Condition valueCond = (Condition) filter.conditions.get("");

        Object model = getModel(component);
        // The -1 marker survives only when getModel returned null, because getRowCount itself
        // falls back to 0 rather than -1.
        int rowCount = -1;
        if (model != null) {
            rowCount = getRowCount(model);
        }
        try {
            if (rowCount < 0) {
                // Looks for a field of that name anywhere in the class hierarchy and tries one
                // no-argument count method on its value, then a second one if the first is
                // missing. A null field value leaves the count at -1.
                Field f = findDeclaredField(component.getClass(), Internals.lookupName(""));
                if (f != null) {
                    f.setAccessible(true);
                    Object val = f.get(component);
                    if (val != null) {
                        try {
                            Method rc = val.getClass().getMethod(Resolver.lookupName(""));
                            Integer c = (Integer) rc.invoke(val);
                            if (c != null) rowCount = c;
                        } catch (NoSuchMethodException e) {
                            try {
                                Method size = val.getClass().getMethod(Internals.lookupName(""));
                                Integer c = (Integer) size.invoke(val);
                                if (c != null) rowCount = c;
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }
        // A count that is still unknown becomes 0, so the loops below never run on a negative
        // bound.
        if (rowCount < 0) rowCount = 0;

        // Unlike the row fallback, the column fallback also runs when a model exists but reports
        // zero columns.
        int colCount = model == null ? 0 : getColumnCount(model);
        if (colCount <= 0) {
            try {
                Field f = findDeclaredField(component.getClass(), Resolver.lookupName(""));
                if (f != null) {
                    f.setAccessible(true);
                    Object val = f.get(component);
                    if (val != null) {
                        try {
                            Method cc = val.getClass().getMethod(Internals.lookupName(""));
                            Integer c = (Integer) cc.invoke(val);
                            if (c != null) colCount = c;
                        } catch (NoSuchMethodException e) {
                            try {
                                Method alt = val.getClass().getMethod(Resolver.lookupName(""));
                                Integer c = (Integer) alt.invoke(val);
                                if (c != null) colCount = c;
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
            } catch (Exception ignore) {
            }
        }
        // The component is identified in the log by its hash code in hexadecimal.
        Log.logDebug(String.format(Internals.lookupName(""), Integer.toHexString(component.hashCode()), rowCount, colCount));

        int targetRow = -1;
        if (rowCond != null) {
            try {
                // Negative indices count from the end: with 10 rows, "-1" becomes 9, and "-11"
                // becomes -1, which the range check rejects. A non-numeric condition rejects the
                // component outright.
                targetRow = Integer.parseInt(rowCond.expected);
                if (targetRow < 0) targetRow = rowCount + targetRow;
            } catch (NumberFormatException nfe) {
                Log.logDebug(Resolver.lookupName("") + rowCond.expected);
                return false;
            }
            // With zero rows the range check is skipped, so the parsed index is kept as it is.
            if (rowCount > 0 && (targetRow < 0 || targetRow >= rowCount)) {
                Log.logDebug(Internals.lookupName("") + targetRow + Resolver.lookupName("") + (rowCount - 1) + Internals.lookupName(""));
                return false;
            }
        }
        int targetCol = -1;
        if (colCond != null) {
            try {
                targetCol = Integer.parseInt(colCond.expected);
                if (targetCol < 0) targetCol = colCount + targetCol;
            } catch (NumberFormatException nfe) {
                Log.logDebug(Resolver.lookupName("") + colCond.expected);
                return false;
            }
            // Columns get no such exemption, so with zero columns every column condition fails.
            // With 4 columns, "-2" becomes 2 and is kept, while "4" is rejected.
            if (targetCol < 0 || targetCol >= colCount) {
                Log.logDebug(Internals.lookupName("") + targetCol + Resolver.lookupName("") + (colCount - 1) + Internals.lookupName(""));
                return false;
            }
        }
        // A value condition needs a model. The branches differ in which of the row and column are
        // fixed, and each records the first matching cell it finds.
        if (valueCond != null) {
            if (model == null) {
                Log.logDebug(Resolver.lookupName(""));
                return false;
            }
            // With both indices fixed, only that one cell is tested against the value condition.
            if (targetRow != -1 && targetCol != -1) {
                String cellText = getCellText(model, targetRow, targetCol);
                Log.logDebug(Internals.lookupName("") + targetRow + Resolver.lookupName("") + targetCol + Internals.lookupName("") + cellText + Resolver.lookupName("") + valueCond.expected);
                if (valueCond.matches2(cellText)) {
                    setSelection(component, targetRow, targetCol);
                    return true;
                }
                return false;
            } else if (targetRow != -1) {
                // The scan runs across the fixed row from column 0, so the lowest matching column
                // is recorded.
                for (int c = 0; c < colCount; c++) {
                    String cellText = getCellText(model, targetRow, c);
                    if (valueCond.matches2(cellText)) {
                        setSelection(component, targetRow, c);
                        return true;
                    }
                }
                Log.logDebug(Internals.lookupName("") + targetRow);
                return false;
            } else if (targetCol != -1) {
                // The scan runs down the fixed column from row 0, so the lowest matching row is
                // recorded.
                for (int r = 0; r < rowCount; r++) {
                    String cellText = getCellText(model, r, targetCol);
                    if (valueCond.matches2(cellText)) {
                        setSelection(component, r, targetCol);
                        return true;
                    }
                }
                Log.logDebug(Resolver.lookupName("") + targetCol);
                return false;
            } else {
                // Scans in row-major order. In a 2x2 grid where cells (0,1) and (1,0) both match,
                // (0,1) is recorded.
                for (int r = 0; r < rowCount; r++) {
                    for (int c = 0; c < colCount; c++) {
                        String cellText = getCellText(model, r, c);
                        if (valueCond.matches2(cellText)) {
                            setSelection(component, r, c);
                            return true;
                        }
                    }
                }
                Log.logDebug(Internals.lookupName(""));
                return false;
            }
        }
        // Without a value condition, the parsed indices are recorded. A missing condition passes
        // null, which clears that half, so a filter with neither condition still returns true but
        // records no cell.
        setSelection(component, rowCond != null ? targetRow : null, colCond != null ? targetCol : null);
        return true;
    }

    /**
     * Walks from the given class up through its superclasses and returns the first, most derived,
     * field with exactly that name. It returns null once Object has been passed.
     */
    private Field findDeclaredField(Class<?> root, String name) {
        Class<?> cls = root;
        while (cls != null) {
            try {
                return cls.getDeclaredField(name);
            } catch (NoSuchFieldException nsfe) {
                cls = cls.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Dispatches on name, mostly through case-insensitive comparisons with run-time names. The
     * first matching branch wins, and a name that matches no branch yields null. Branches that
     * depend on the selection return null until accepts or hitTest has recorded one. Any exception
     * is logged, printed and turned into null.
     */
    @Override
    public Object[] getProperty(Object component, String name) {
        Log.logDebug(Resolver.lookupName("") + name);
        try {
            if ("".equalsIgnoreCase(name) || "".equals(name)) {
                Object model = getModel(component);
                if (model != null) {
                    // The object returned by a no-argument method on the model is passed back as a
                    // single element, whatever its type.
                    Method getMatrix = model.getClass().getMethod(Internals.lookupName(""));
                    Object matrix = getMatrix.invoke(model);
                    Log.logDebug(Resolver.lookupName("") + matrix);
                    return resultWith(matrix);
                }
                Log.logDebug(Internals.lookupName(""));
                return null;
            }
            if (Resolver.lookupName("").equalsIgnoreCase(name)) {
                // Returns the recorded row as a boxed Integer, or null when no row is recorded.
                Integer row = getSelectedRow(component);
                if (row != null) return resultWith(row);
                return null;
            }
            if (Internals.lookupName("").equalsIgnoreCase(name) || Resolver.lookupName("").equalsIgnoreCase(name)) {
                Integer col = getSelectedColumn(component);
                if (col != null) return resultWith(col);
                return null;
            }
            if (Internals.lookupName("").equalsIgnoreCase(name)) {
                Integer rowIndex = getSelectedRow(component);
                if (rowIndex != null) {
                    Object model = getModel(component);
                    if (model != null) {
                        // Reads the recorded row across all columns and joins the values with
                        // ReflectionUtils2.stringArrayToString.
                        String[] rowValues = readRowValues(model, rowIndex);
                        return resultWith(ReflectionUtils2.stringArrayToString(rowValues));
                    }
                }
                return null;
            }
            if (Resolver.lookupName("").equalsIgnoreCase(name) || Internals.lookupName("").equalsIgnoreCase(name)) {
                Integer colIndex = getSelectedColumn(component);
                if (colIndex != null) {
                    Object model = getModel(component);
                    if (model != null) {
                        // Reads the recorded column down all rows and joins the values the same
                        // way.
                        String[] colValues = readColumnValues(model, colIndex);
                        return resultWith(ReflectionUtils2.stringArrayToString(colValues));
                    }
                }
                return null;
            }
            if ("".equalsIgnoreCase(name) || Resolver.lookupName("").equals(name)) {
                Object model = getModel(component);
                if (model != null) {
                    Method getMatrix = model.getClass().getMethod(Internals.lookupName(""));
                    Object matrix = getMatrix.invoke(model);
                    Log.logDebug(Resolver.lookupName("") + matrix);
                    return resultWith(matrix);
                }
                Log.logDebug(Internals.lookupName(""));
                return null;
            }
            if ("".equalsIgnoreCase(name)) {
                Integer row = getSelectedRow(component);
                Integer col = getSelectedColumn(component);
                // A missing or negative index on either side gives null instead of reading a cell.
                if (row == null || col == null || row < 0 || col < 0) {
                    return null;
                }
                Object model = getModel(component);
                if (model != null) {
                    String text = getCellText(model, row, col);
                    Log.logDebug(Resolver.lookupName("") + text);
                    return resultWith(text);
                }
                return null;
            }
            if ("".equalsIgnoreCase(name)) {
                Integer row = getSelectedRow(component);
                Integer col = getSelectedColumn(component);
                // Without a full selection, this falls back to the whole component's bounds,
                // converted to screen coordinates and scaled. The fallback needs a Component; any
                // other object gives null.
                if (row == null || col == null || row < 0 || col < 0) {
                    if (component instanceof Component) {
                        Rectangle bounds = ((Component) component).getBounds();
                        Point po = new Point(0, 0);
                        SwingUtilities.convertPointToScreen(po, ((Component) component));
                        bounds.setLocation(po);
                        Rectangle scaled = RectangleUtil.scaleRectangle(bounds);
                        // The result is four separate numbers, x, y, width and height, not a
                        // Rectangle.
                        return resultWith(scaled.x, scaled.y, scaled.width, scaled.height);
                    }
                    return null;
                }
                // With a full selection, the cell's local bounds are moved to screen coordinates
                // and scaled the same way.
                Rectangle bounds = getCellBounds(component, row, col);
                if (bounds == null) return null;
                Log.logDebug(Internals.lookupName("") + bounds);
                Point local = new Point(bounds.x, bounds.y);
                SwingUtilities.convertPointToScreen(local, ((Component) component));
                bounds.setLocation(local);
                Rectangle scaled = RectangleUtil.scaleRectangle(bounds);
                return resultWith(scaled.x, scaled.y, scaled.width, scaled.height);
            }
            if (Resolver.lookupName("").equalsIgnoreCase(name)) {
                // Returns the same text that describeComponent builds, wrapped as a single
                // element.
                String desc = describeComponent(component);
                return resultWith(desc);
            }
            if (Internals.lookupName("").equalsIgnoreCase(name)) {
                Object model = getModel(component);
                if (model == null) return null;
                String[][] all = readAllCells(model);
                return resultWith(ReflectionUtils2.deepArrayToString(all));
            }
            if (Resolver.lookupName("").equalsIgnoreCase(name)) {
                Object model = getModel(component);
                if (model == null) return null;
                // If writing failed, the array holds a single null instead of a path.
                String path = dumpToTempFile(model);
                return resultWith(path);
            }
            if ("".equalsIgnoreCase(name)) {
                Object model = getModel(component);
                if (model == null) return null;
                // The sorted row indices come back as one element holding an int array.
                int[] rows = collectRowIndices(model);
                return resultWith(rows);
            }
            if (name != null && name.startsWith(Internals.lookupName(""))) {
                // The rest of the name after a fixed-length prefix is treated as an expression,
                // and the matching rows are joined with ReflectionUtils2.intArrayToString.
                String expr = name.substring(7);
                Object model = getModel(component);
                if (model == null) return null;
                int[] hits = findMatchingIndices(model, expr);
                return resultWith(ReflectionUtils2.intArrayToString(hits));
            }
            return null;
        } catch (Exception e) {
            Log.logDebug(Resolver.lookupName("") + e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns only the component unless a full, non-negative selection is recorded. In that case
     * it scrolls the row into view before reading the cell bounds, so the conversion to screen
     * coordinates happens after any scrolling. The component is returned with its scaled cell
     * bounds, or alone when the bounds are unavailable.
     */
    @Override
    public Object[] getProperty(Object component, Filter filter) {
        if (!accepts(component)) return null;
        Integer row = getSelectedRow(component);
        Integer column = getSelectedColumn(component);
        if (row != null && column != null && row >= 0 && column >= 0) {
            Object model = getModel(component);
            if (model != null) {
            }
            scrollRowIntoView(component, row);
            Rectangle cb = getCellBounds(component, row, column);
            if (cb != null) {
                Point local = new Point(cb.x, cb.y);
                SwingUtilities.convertPointToScreen(local, ((Component) component));
                cb.setLocation(local);
                Rectangle s = RectangleUtil.scaleRectangle(cb);
                return resultWith(component, s);
            }
        }
        return resultWith(component);
    }

    /**
     * Only one looked-up name has any effect: it resets the model's selection model through
     * resetSelection. The row and column recorded by this class stay as they were.
     */
    @Override
    public void setProperty(Object component, String name, Object value) {
        if (Resolver.lookupName("").equalsIgnoreCase(name)) {
            Object model = getModel(component);
            if (model != null) {
                resetSelection(model);
            }
        }
    }

    /**
     * Starts with a looked-up label and the handler name. A wrapped section follows only when
     * there is something to show. The row part needs a recorded row other than -1, and the column
     * part needs a column. Cell text is added only when both are recorded and the text is
     * non-empty, with separators only between parts. For example, row 2 with no column gives just
     * the row part, and no cell is read.
     */
    @Override
    public String describeComponent(Object component) {
        StringBuilder sb = new StringBuilder();
        sb.append(Internals.lookupName("")).append(getHandlerName());
        StringBuilder inner = new StringBuilder();
        Integer r = getSelectedRow(component);
        Integer c = getSelectedColumn(component);
        if (r != null && r.intValue() != -1) inner.append(Resolver.lookupName("")).append(r);
        if (c != null && c.intValue() != -1) {
            if (inner.length() > 0) inner.append(Internals.lookupName(""));
            inner.append(Resolver.lookupName("")).append(c);
            Object model = getModel(component);
            if (model != null && r != null && r.intValue() != -1) {
                String text = getCellText(model, r, c);
                if (text != null && text.length() > 0) {
                    if (inner.length() > 0) inner.append(Internals.lookupName(""));
                    inner.append(Resolver.lookupName("")).append(text);
                }
            }
        }
        if (inner.length() > 0) sb.append(Internals.lookupName("")).append(inner).append(Resolver.lookupName(""));
        return sb.toString();
    }

    /**
     * The class name must match exactly, so subclasses of the expected component are not accepted;
     * null is rejected before getClass is called.
     */
    @Override
    public boolean accepts(Object component) {
        if (component == null) return false;
        if ("".equals(component.getClass().getName())) return true;
        return false;
    }

    // Returns the rows whose cells match every numbered column condition of the parsed expression
    private int[] findMatchingIndices(Object model, String expr) {
        // The expression is wrapped with looked-up strings and parsed with RuleParser, and only
        // the first parsed Filter is used.
        List<?> rules = RuleParser.parseRules(Internals.lookupName("") + expr + Resolver.lookupName(""));
        if (rules == null || rules.isEmpty()) return new int[0];
        Filter f = (Filter) rules.get(0);
        Map<Integer, Condition> colConds = new HashMap<>();
        // Keys that parse as integers become column conditions; every other key is silently
        // dropped, so an expression with no numeric keys yields an empty array rather than every
        // row.
        for (Map.Entry<?, ?> e : ((Map<?, ?>) f.conditions).entrySet()) {
            try {
                int col = Integer.parseInt((String) e.getKey());
                colConds.put(col, (Condition) e.getValue());
            } catch (NumberFormatException ignore) {
            }
        }
        if (colConds.isEmpty()) return new int[0];
        int rows = getRowCount(model);
        List<Integer> matches = new ArrayList<>();
        // Every row is tested. The conditions sit in a HashMap, so the order in which they are
        // checked is unspecified, but the first failing condition ends that row. With conditions
        // on columns 0 and 2, row 1 matches only if both of its cells match.
        for (int ri = 0; ri < rows; ri++) {
            boolean all = true;
            for (Map.Entry<Integer, Condition> ce : colConds.entrySet()) {
                String val = getCellText(model, ri, ce.getKey());
                if (!ce.getValue().matches2(val)) {
                    all = false;
                    break;
                }
            }
            if (all) matches.add(ri);
        }
        // Rows were scanned upward from 0, so the copied indices are already in ascending order.
        int[] arr = new int[matches.size()];
        for (int i = 0; i < matches.size(); i++) arr[i] = matches.get(i);
        return arr;
    }

}
