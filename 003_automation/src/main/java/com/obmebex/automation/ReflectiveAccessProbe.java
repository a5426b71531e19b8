/*
 * Matches list-like Swing components against a Rule and reports on a matched cell, reaching the
 * component's methods and fields only through reflection. matches parses row and column indices
 * from the rule and scans cell text through readTextAt. It records the matched row and column per
 * component in two static weak maps, and describeComponent records a cell under a screen point the
 * same way. getPropertyValues, describeSelectedItem and getMatchBounds read those maps, so they
 * report a specific cell only after matches or describeComponent has stored one for the same
 * component. Cell rectangles come from getCellBounds in component coordinates and are converted to
 * screen coordinates and scaled by ScreenScaling before being returned.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

/**
 * Generic Java state probe using reflection.
 * Contains no vendor-specific imports. All vendor behavior used here is accessed through reflection.
 */
public class ReflectiveAccessProbe implements Matcher {

  /**
   * Returned by the text readers when no text can be obtained, so those readers give an empty
   * string rather than null.
   */
  private static final String EMPTY = "";
  // Cache the last matched cell so getPropertyValues can return bounds for it
  private static final Map cachedRow = new WeakHashMap();
  /**
   * Both maps are keyed by the component object and are static, so every instance of this class
   * shares them; a WeakHashMap lets an entry disappear once its component is no longer referenced
   * elsewhere, and a null value means no cell is recorded.
   */
  private static final Map cachedColumn = new WeakHashMap();

  @Override
  public String getTypeName() {
    // matches also accepts a rule whose pattern equals this returned name.
    return HeartbeatConfig.unscramble("");
  }

  /**
   * Invokes a public no-argument method on the component; a missing method or any failure,
   * including one thrown by the method, yields null, which callers treat as having no delegate.
   */
  private static Object getDelegate(Object list) {
    try {
      Method m = list.getClass().getMethod(HeartbeatConfig.unscramble(""), new Class[0]);
      return m.invoke(list, new Object[0]);
    } catch (Throwable t) { return null; }
  }

  /**
   * Compares the exact runtime class name, so a subclass of the expected class is not recognised;
   * null gives false.
   */
  @Override
  public boolean isList(Object component) {
    if (component == null) return false;
    String cn = component.getClass().getName();
    return "".equals(cn);
  }

  /**
   * Rejects non-list components and foreign patterns, clears the cached cell, resolves optional
   * row and column indices from the rule's entries, then searches cell text; a successful search
   * stores the matched cell for later property reads.
   */
  @Override
  public boolean matches(Object list, Rule rule) {
    if (!isList(list)) { return false; }
    // A null pattern passes, as does either of the two accepted names; anything else fails before
    // any cached state is touched.
    if (rule.pattern != null && !rule.pattern.equals(ClassFilter.unscramble("")) &&
        !rule.pattern.equals(getTypeName())) {
      return false;
    }
    // Clearing first ensures that a failed match leaves no cell stored by an earlier call for this
    // component.
    setCachedCell(list, null, null);

    TextMatcher rowM = (TextMatcher) rule.rules.get(HeartbeatConfig.unscramble(""));
    TextMatcher colM = (TextMatcher) rule.rules.get(ClassFilter.unscramble(""));
    // When the first column key is absent, a second key is consulted in its place.
    if (colM == null) {
      colM = (TextMatcher) rule.rules.get(HeartbeatConfig.unscramble("")); // alias
    }
    TextMatcher textM = (TextMatcher) rule.rules.get("");

    Object delegate = getDelegate(list);
    int rows = callIntMethod(list);
    // The column count is read only when a delegate exists; otherwise it is 0, which the later
    // loops treat as an unknown column count.
    int cols = (delegate != null) ? getCount(list) : 0;
    Log.logDebug(String.format(ClassFilter.unscramble(""), Integer.toHexString(list.hashCode()), rows, cols));

    // Resolve row/column indices if provided
    int riParsed = -1, ciParsed = -1;
    if (rowM != null) {
      try {
        riParsed = Integer.parseInt(rowM.text);
        if (riParsed < 0) {
          // A negative index counts back from the end: with 10 rows, "-1" becomes 9, while "-11"
          // becomes -1 and is rejected by the range check below; with an unknown row count any
          // negative index fails.
          if (rows > 0) riParsed = rows + riParsed;
          else {
            Log.logDebug(HeartbeatConfig.unscramble("") + riParsed + ClassFilter.unscramble("") + rows + HeartbeatConfig.unscramble(""));
            return false;
          }
        }
      } catch (NumberFormatException e) {
        // Text that is not an integer makes the whole match fail rather than being ignored.
        Log.logDebug(ClassFilter.unscramble("") + rowM.text);
        return false;
      }
      // The range check applies only when the row count is known, so with 0 rows any non-negative
      // index is accepted unchecked.
      if (rows > 0 && (riParsed < 0 || riParsed >= rows)) {
        Log.logDebug(HeartbeatConfig.unscramble("") + riParsed + ClassFilter.unscramble("") + (rows-1) + HeartbeatConfig.unscramble("") );
        return false;
      }
    }
    if (colM != null) {
      try {
        ciParsed = Integer.parseInt(colM.text);
        if (ciParsed < 0) {
          if (cols > 0) ciParsed = cols + ciParsed;
          else {
            Log.logDebug(ClassFilter.unscramble("") + ciParsed + HeartbeatConfig.unscramble("") + cols + ClassFilter.unscramble(""));
            return false;
          }
        }
      } catch (NumberFormatException e) {
        Log.logDebug(HeartbeatConfig.unscramble("") + colM.text);
        return false;
      }
      if (cols > 0 && (ciParsed < 0 || ciParsed >= cols)) {
        Log.logDebug(ClassFilter.unscramble("") + ciParsed + HeartbeatConfig.unscramble("") + (cols-1) + ClassFilter.unscramble("") );
        return false;
      }
    }

    // Match cell text, at the given row/column when provided
    if (textM != null) {
      // With both indices given, exactly one cell is read and compared.
      if (riParsed != -1 && ciParsed != -1) {
        String val = readTextAt(list, riParsed, ciParsed);
        Log.logDebug(HeartbeatConfig.unscramble("") + riParsed + ClassFilter.unscramble("") + ciParsed + HeartbeatConfig.unscramble("") + val);
        if (textM.matches(val)) {
          setCachedCell(list, riParsed, ciParsed);
          return true;
        }
        return false;
      } else if (riParsed != -1) {
        // With only a row given, each column of that row is tried in order and the first match
        // wins; when the column count is 0 the loop never runs and the match fails.
        for (int c = 0; c < cols; c++) {
          if (textM.matches(readTextAt(list, riParsed, c))) {
            setCachedCell(list, riParsed, c);
            return true;
          }
        }
        Log.logDebug(ClassFilter.unscramble("") + textM.text + HeartbeatConfig.unscramble("") + riParsed);
        return false;
      } else {
        int emptyStreak = 0;
        // With no row index every row is scanned; an unknown row count scans only row 0, and an
        // unknown column count allows up to 255 columns.
        int maxRows = rows > 0 ? rows : 1;
        int maxCols = cols > 0 ? cols : 255;
        for (int r = 0; r < maxRows; r++) {
          emptyStreak = 0;
          for (int c = 0; c < maxCols; c++) {
            // A given column restricts each row's scan to that one column.
            if (ciParsed != -1 && c != ciParsed) continue;
            String s2 = readTextAt(list, r, c);
            if (textM.matches(s2)) {
              setCachedCell(list, r, c);
              return true;
            }
            // Without a known column count, stop after a run of empty cells
            if (cols == 0) {
              // The streak is reset at the start of each row, so more than 20 consecutive null or
              // empty cells (the 21st) ends only the current row's scan, not the search.
              if (s2 == null || s2.isEmpty()) emptyStreak++; else emptyStreak = 0;
              if (emptyStreak > 20) break;
            }
          }
        }
        Log.logDebug(ClassFilter.unscramble("") + textM.text + HeartbeatConfig.unscramble(""));
        return false;
      }
    }

    // No text filter: succeed and cache any given indices for getPropertyValues
    setCachedCell(list, rowM != null ? riParsed : null, colM != null ? ciParsed : null);
    // Without a text filter the match succeeds; indices that were not given were left at -1, and
    // setCachedCell stores those as null.
    return true;
  }

  /**
   * Invokes a named no-argument method; a non-Integer result or any exception yields 0, which
   * matches treats as an unknown row count.
   */
  private int callIntMethod(Object o) {
    try {
      Object v = o.getClass().getMethod(ClassFilter.unscramble(""), new Class[0]).invoke(o, new Object[0]);
      return (v instanceof Integer) ? ((Integer) v).intValue() : 0;
    } catch (Exception e) { return 0; }
  }

  /**
   * Prefers the delegate's count and falls back to an object held in a field of the component,
   * trying up to three method names on it. Each later name is tried only when the previous method
   * does not exist; any other failure is logged and gives 0.
   */
  private int getCount(Object target) {
    // Ask the delegate for its count first
    Object delegate = getDelegate(target);
    if (delegate != null) {
      try {
        Method m = delegate.getClass().getMethod(HeartbeatConfig.unscramble(""), new Class[0]);
        Integer v = (Integer) m.invoke(delegate, new Object[0]);
        // A negative or null count from the delegate is not trusted and falls through to the
        // field-based lookup; a non-Integer result is swallowed the same way.
        if (v != null && v.intValue() >= 0) return v.intValue();
      } catch (Exception ignore) {}
    }
    // Otherwise read the count from the value of a field
    try {
      // findField also searches superclasses and private fields, so the field may be declared on
      // any ancestor.
      Field f = findField(target.getClass(), ClassFilter.unscramble(""));
      if (f != null) {
        f.setAccessible(true);
        Object list = f.get(target);
        if (list != null) {
          try {
            Method m2 = list.getClass().getMethod(HeartbeatConfig.unscramble(""), new Class[0]);
            Integer v2 = (Integer) m2.invoke(list, new Object[0]);
            if (v2 != null) return v2.intValue();
          } catch (NoSuchMethodException ex) {
            try {
              Method m3 = list.getClass().getMethod(ClassFilter.unscramble(""), new Class[0]);
              Integer v3 = (Integer) m3.invoke(list, new Object[0]);
              if (v3 != null) return v3.intValue();
            } catch (NoSuchMethodException ex2) {
              try {
                Method m4 = list.getClass().getMethod(HeartbeatConfig.unscramble(""), new Class[]{});
                Integer v4 = (Integer) m4.invoke(list, new Object[]{});
                if (v4 != null) return v4.intValue();
              } catch (NoSuchMethodException ignore) {}
            }
          }
        }
      }
    } catch (Exception ex) {
      Log.logDebug(ClassFilter.unscramble("") + ex);
    }
    // 0 is returned when nothing yields a count.
    return 0;
  }

  /**
   * Walks from the given class up through each superclass and returns the first field declared
   * with that name, whatever its visibility; null once the chain ends without one.
   */
  private Field findField(Class c, String name) {
    Class cc = c;
    while (cc != null) {
      try {
        Field f = cc.getDeclaredField(name);
        return f;
      } catch (NoSuchFieldException nf) {
        cc = cc.getSuperclass();
      }
    }
    return null;
  }

  /**
   * Reads text by chaining reflective calls: a field of the component, a method taking the row,
   * then a method taking the column, then a no-argument method whose result is turned into a
   * string. A null anywhere in the chain or any exception falls back to readText, which uses only
   * the column and ignores the row.
   */
  private String readTextAt(Object component, int r, int c) {
    // Read the cell through a field of the component
    try {
      Field f = findField(component.getClass(), HeartbeatConfig.unscramble(""));
      if (f != null) {
        f.setAccessible(true);
        Object delegate = f.get(component);
        if (delegate != null) {
          Method mAt = delegate.getClass().getMethod(ClassFilter.unscramble(""), new Class[]{int.class});
          Object cell = mAt.invoke(delegate, new Object[]{Integer.valueOf(r)});
          if (cell != null) {
            Method text = cell.getClass().getMethod(HeartbeatConfig.unscramble(""), new Class[]{int.class});
            Object label = text.invoke(cell, new Object[]{Integer.valueOf(c)});
            if (label != null) {
              try {
                Object s = label.getClass().getMethod(ClassFilter.unscramble(""), new Class[0]).invoke(label, new Object[0]);
                // A null result from the final call returns the empty string directly instead of
                // using the column fallback.
                return s != null ? s.toString() : EMPTY;
              } catch (Exception ignore) { }
            }
          }
        }
      }
    } catch (Exception e) {
      Log.logDebug(HeartbeatConfig.unscramble("") + e);
    }

    // Fall back to reading the column label from the delegate
    return readText(component, c);
  }

  /**
   * Asks the delegate for text by column index; a null result, a missing delegate or any exception
   * gives the empty string, so this method never returns null.
   */
  private String readText(Object component, int c) {
    Object delegate = getDelegate(component);
    if (delegate != null) {
      try {
        Method m = delegate.getClass().getMethod(HeartbeatConfig.unscramble(""), new Class[]{int.class});
        Object s = m.invoke(delegate, new Object[]{Integer.valueOf(c)});
        if (s != null) return s.toString();
        return EMPTY;
      } catch (Exception e) {
        return EMPTY;
      }
    }
    return EMPTY;
  }

  /**
   * Builds a description from a prefix and the type name, followed by a bracketed part holding the
   * cached row, the cached column and that cell's text; the bracketed part is omitted when neither
   * index is cached. For row 3 and column 1 the text of cell (3, 1) is read, and if it is empty
   * the column-only text is used instead.
   */
  @Override
  public String describeSelectedItem(Object component) {
    StringBuilder sb = new StringBuilder();
    sb.append(ClassFilter.unscramble("") ).append(getTypeName());
    StringBuilder extra = new StringBuilder();
    Integer row = getCachedRow(component);
    Integer col = getCachedColumn(component);
    
    if (row != null && row != -1) {
      extra.append(HeartbeatConfig.unscramble("")).append(row);
    }
    if (col != null && col != -1) {
      if (extra.length() > 0) extra.append(ClassFilter.unscramble(""));
      extra.append(HeartbeatConfig.unscramble("")).append(col);
      
      // Use the matched row and column for reading text
      String cell = null;
      if (row != null && row != -1) {
        cell = readTextAt(component, row, col);
      }
      // An empty read at the row and column, or no cached row, falls back to the column-only text.
      if ((cell == null || cell.isEmpty())) {
        cell = readText(component, col);
      }
      if (cell != null && !cell.isEmpty()) {
        extra.append(ClassFilter.unscramble("")).append(cell);
      }
    }
    if (extra.length() > 0) {
      sb.append(HeartbeatConfig.unscramble("")).append(extra).append(ClassFilter.unscramble(""));
    }
    return sb.toString();
  }

  /**
   * Dispatches on the property name, ignoring case; the first matching branch wins. Results are
   * one-element arrays, except for bounds, which are x, y, width and height. A non-list component,
   * an unrecognised name, a branch that finds nothing, or any exception, including a failed cast
   * to Component, gives null.
   */
  @Override
  public Object[] getPropertyValues(Object component, String propertyName) {
    if (!isList(component)) return null;
    
    try {
      // Handle type/class property
      if (ClassFilter.unscramble("").equalsIgnoreCase(propertyName)) {
        return new Object[] { component.getClass().getName() };
      }
      // Handle all visible text in the list as a single concatenated string
      if (HeartbeatConfig.unscramble("").equalsIgnoreCase(propertyName)) {
        // Each element is read with row 0 and the loop counter as the column, so the joined string
        // holds the cells of the first row, one per counted item.
        int count = getCount(component);
        String[] parts = new String[count];
        for (int r = 0; r < count; r++) {
          parts[r] = readTextAt(component, 0, r);
        }
        return new Object[] { ReflectionUtils.joinStrings(parts) };
      }
      // Values read from the delegate
      Object delegate = null;
      // When a delegate is found, its no-argument method result is returned as the value;
      // otherwise the remaining checks continue.
      if ("".equalsIgnoreCase(propertyName) || "".equalsIgnoreCase(propertyName)) {
        delegate = getDelegate(component);
      }
      if (delegate != null) {
        Method m = delegate.getClass().getMethod(ClassFilter.unscramble(""), new Class[0]);
        Object result = m.invoke(delegate, new Object[0]);
        return new Object[] { result };
      }
      if ("".equalsIgnoreCase(propertyName) || HeartbeatConfig.unscramble("").equalsIgnoreCase(propertyName)) {
        delegate = getDelegate(component);
        if (delegate != null) {
          Method m = delegate.getClass().getMethod(ClassFilter.unscramble(""), new Class[0]);
          Object result = m.invoke(delegate, new Object[0]);
          return new Object[] { result };
        }
      }
      // Handle column index property
      if (HeartbeatConfig.unscramble("").equalsIgnoreCase(propertyName) || ClassFilter.unscramble("").equalsIgnoreCase(propertyName)) {
        // Returns the cached column, or falls through to later checks when none is cached.
        Integer col = getCachedColumn(component);
        if (col != null) {
          return new Object[] { col };
        }
      }
      // Handle cell value property
      if ("".equalsIgnoreCase(propertyName)) {
        Integer col = getCachedColumn(component);
        Integer row = getCachedRow(component);
        // A cell value needs a cached column; the row is optional, and without it only the
        // column-based text is read.
        if (col != null && col != -1) {
          // Use the matched row and column for reading text
          if (row != null && row != -1) {
            String val = readTextAt(component, row, col);
            return new Object[] { val };
          }
          // Fallback to column-only reading
          String val = readText(component, col);
          return new Object[] { val };
        }
      }
      // Bounds of the cached cell, or of the whole component when no cell is cached
      if ("".equalsIgnoreCase(propertyName) || HeartbeatConfig.unscramble("").equalsIgnoreCase(propertyName)) {
        Integer row = getCachedRow(component);
        Integer col = getCachedColumn(component);
        // Unless both row and column are cached, the whole component's screen bounds are returned
        // instead of a cell's.
        if (row == null || col == null || row == -1 || col == -1) {
          Rectangle bounds = getScreenBounds((Component) component);
          return new Object[] { Integer.valueOf(bounds.x), Integer.valueOf(bounds.y), Integer.valueOf(bounds.width), Integer.valueOf(bounds.height) };
        }
        Rectangle cellBounds = getCellBounds(component, row.intValue(), col.intValue());
        // When no cell rectangle can be computed, the method falls through and ends up returning
        // null unless a later name check applies.
        if (cellBounds != null) {
          // Convert component coordinates to absolute screen coordinates
          Point componentScreenPos = new Point(cellBounds.x, cellBounds.y);
          // The point is converted in place from the component's coordinate space to screen
          // coordinates; width and height are carried over unchanged before scaling.
          SwingUtilities.convertPointToScreen(componentScreenPos, (Component) component);

          // Scale to actual screen pixels
          Rectangle screenBounds = ScreenScaling.scaleRectangleToScreen(new Rectangle(
              componentScreenPos.x, componentScreenPos.y,
              cellBounds.width, cellBounds.height));

          return new Object[] { Integer.valueOf(screenBounds.x), Integer.valueOf(screenBounds.y),
              Integer.valueOf(screenBounds.width), Integer.valueOf(screenBounds.height) };
        }
      }
      // Returns the same text that describeSelectedItem builds, so it reflects whatever cell is
      // currently cached.
      if (ClassFilter.unscramble("").equalsIgnoreCase(propertyName)) {
        String selectedDescription = describeSelectedItem(component);
        return new Object[] { selectedDescription };
      }
    } catch (Exception e) {
      Log.logDebug(HeartbeatConfig.unscramble("") + e);
    }
    return null;
  }

  /**
   * Takes only the size from getBounds and places it at the component's origin converted to screen
   * coordinates; if that conversion throws, the origin stays at (0, 0) but the size is still used.
   */
  private static Rectangle getScreenBounds(Component c) {
    Rectangle b = c.getBounds();
    Point p = new Point(0, 0);
    try {
      SwingUtilities.convertPointToScreen(p, c);
    } catch (Throwable ignore) {
    }

    Rectangle screenBounds = new Rectangle(p.x, p.y, b.width, b.height);
    return ScreenScaling.scaleRectangleToScreen(screenBounds);
  }

  /**
   * Does nothing.
   */
  @Override
  public void setProperty(Object module, String propertyName, Object value) {
  }

  /**
   * Screen bounds of the cached cell, paired with the component.
   */
  @Override
  public Object[] getMatchBounds(Object component, Rule rule) {
    // A cached column of 0 or more is required; a missing or negative cached row is treated as row
    // 0. The rectangle from getCellBounds is moved to screen coordinates in place and then scaled.
    if (!isList(component)) {
      return null;
    }
    Integer col = getCachedColumn(component);
    if (col != null && col.intValue() >= 0) {
      Integer row = getCachedRow(component);
      Rectangle bounds = getCellBounds(component, row != null && row.intValue() >= 0 ? row.intValue() : 0, col);
      if (bounds != null) {
        Point p = new Point(bounds.x, bounds.y);
        SwingUtilities.convertPointToScreen(p, (Component) component);
        bounds.setLocation(p);
        Rectangle screenBounds = ScreenScaling.scaleRectangleToScreen(bounds);
        return new Object[] { component, screenBounds };
      }
    }
    return null;
  }

  /**
   * Both null and -1 are stored as a null mapping, so the getters return null both for a cleared
   * cell and for a component that was never matched.
   */
  private void setCachedCell(Object list, Integer row, Integer column) {
    if (row != null && row != -1) {
      cachedRow.put(list, row);
    } else {
      cachedRow.put(list, null);
    }
    if (column != null && column != -1) {
      cachedColumn.put(list, column);
    } else {
      cachedColumn.put(list, null);
    }
  }

  /**
   * Returns null when no row is recorded for this component.
   */
  private Integer getCachedRow(Object list) {
    return (Integer) cachedRow.get(list);
  }

  private Integer getCachedColumn(Object list) {
    return (Integer) cachedColumn.get(list);
  }

  /**
   * Tries two public bounds methods, the first called with true as its third argument, then
   * computes the rectangle from the component's fields. Each strategy runs only if the one before
   * it threw; the result is in component coordinates, which callers convert to screen coordinates.
   */
  private Rectangle getCellBounds(Object list, int row, int col) {
    try {
      // Try the (int, int, boolean) bounds method first
      Method boundsMethod = list.getClass().getMethod(ClassFilter.unscramble(""),
          new Class[]{int.class, int.class, boolean.class});
      return (Rectangle) boundsMethod.invoke(list, new Object[]{row, col, true});
    } catch (Exception e) {
      try {
        // Then the (int, int) variant
        Method boundsMethod = list.getClass().getMethod(HeartbeatConfig.unscramble(""),
            new Class[]{int.class, int.class});
        return (Rectangle) boundsMethod.invoke(list, new Object[]{row, col});
      } catch (Exception e2) {
        // Final fallback: compute from the component's fields
        try {
          Class<?> clazz = list.getClass();
          Field ivarStartX = findField(clazz, ClassFilter.unscramble(""));
          Field ivarStartY = findField(clazz, HeartbeatConfig.unscramble(""));
          Field ivarColumnTable = findField(clazz, ClassFilter.unscramble(""));
          Field ivarRowTable = findField(clazz, HeartbeatConfig.unscramble(""));

          // If any of the four fields is missing, no rectangle can be computed and null is
          // returned.
          if (ivarStartX == null || ivarStartY == null || ivarColumnTable == null || ivarRowTable == null) {
            return null;
          }

          ivarStartX.setAccessible(true);
          ivarStartY.setAccessible(true);
          ivarColumnTable.setAccessible(true);
          ivarRowTable.setAccessible(true);

          int iStartX = ivarStartX.getInt(list);
          int iStartY = ivarStartY.getInt(list);
          Object columnTable = ivarColumnTable.get(list);
          Object rowTable = ivarRowTable.get(list);
          if (columnTable == null || rowTable == null) return null;

          Method getColumnsWidth = columnTable.getClass().getMethod(ClassFilter.unscramble(""), new Class[]{int.class, int.class});
          Method getRowsHeight = rowTable.getClass().getMethod(HeartbeatConfig.unscramble(""), new Class[]{int.class, int.class});
          Method getColumnWidth = columnTable.getClass().getMethod(ClassFilter.unscramble(""), new Class[]{int.class});
          Method getRowHeight = rowTable.getClass().getMethod(HeartbeatConfig.unscramble(""), new Class[]{int.class});

          int colStartX = 0;
          int rowStartY = 0;
          // For a start column of 2 and col 5, x is the value returned for the column range 2 to
          // 4; when col is not greater than the start column, x stays 0. Rows work the same way.
          if (col > iStartX) {
            colStartX = ((Integer) getColumnsWidth.invoke(columnTable, new Object[]{Integer.valueOf(iStartX), Integer.valueOf(col - 1)})).intValue();
          }
          if (row > iStartY) {
            rowStartY = ((Integer) getRowsHeight.invoke(rowTable, new Object[]{Integer.valueOf(iStartY), Integer.valueOf(row - 1)})).intValue();
          }
          int width = ((Integer) getColumnWidth.invoke(columnTable, new Object[]{Integer.valueOf(col)})).intValue();
          int height = ((Integer) getRowHeight.invoke(rowTable, new Object[]{Integer.valueOf(row)})).intValue();
          // The width and height are those of the single requested column and row.
          return new Rectangle(colStartX, rowStartY, width, height);
        } catch (Exception ex) {
          Log.logDebug(ClassFilter.unscramble("") + ex);
          return null;
        }
      }
    }
  }

  /**
   * Converts a screen point to component coordinates and asks the component, through one of two
   * methods, for an object whose public fields give the row and column. It then computes that
   * cell's scaled screen rectangle and caches the cell. When no cell is found it returns the
   * component's screen bounds and clears the cache; the result is the component paired with the
   * rectangle, or null on failure.
   */
  @Override
  /**
   * Standard matcher interface
   */
  public Object[] describeComponent(Component component, int screenX, int screenY) {
      try {
          // Convert from real screen coordinates to component coordinates
          Point componentPoint = new Point(screenX, screenY);
          // convertPointFromScreen alters the point in place, so it holds component-local
          // coordinates afterwards.
          SwingUtilities.convertPointFromScreen(componentPoint, component);
          Log.logDebug(ClassFilter.unscramble("") + componentPoint);
          
          // Look up the row/column at the point by reflection
          Object rowColPoint = null;
          try {
              Method m = component.getClass().getMethod(HeartbeatConfig.unscramble(""), new Class[]{int.class, int.class});
              rowColPoint = m.invoke(component, new Object[]{componentPoint.x, componentPoint.y});
          } catch (NoSuchMethodException e1) {
              // The second method is tried only when the first does not exist; any other failure
              // from the first is logged and leaves the lookup result null.
              Log.logDebug(ClassFilter.unscramble(""));
              try {
                  Method m = component.getClass().getMethod(HeartbeatConfig.unscramble(""), new Class[]{int.class, int.class});
                  rowColPoint = m.invoke(component, new Object[]{componentPoint.x, componentPoint.y});
              } catch (Exception e2) {
                  Log.logDebug(ClassFilter.unscramble("") + e2);
              }
          } catch (Exception e) {
              Log.logDebug(HeartbeatConfig.unscramble("") + e);
          }
          
          Log.logDebug(ClassFilter.unscramble("") + rowColPoint);
          
          int row = -1, col = -1;
          // Read row/column from the public fields of the returned object
          if (rowColPoint != null) {
              try {
                  Field xField = rowColPoint.getClass().getField(HeartbeatConfig.unscramble(""));
                  Field yField = rowColPoint.getClass().getField(ClassFilter.unscramble(""));
                  // The first field is read as the row and the second as the column; if a field is
                  // missing both stay -1, and the cell lookup below is skipped.
                  row = xField.getInt(rowColPoint);
                  col = yField.getInt(rowColPoint);
                  Log.logDebug(HeartbeatConfig.unscramble("") + row + ClassFilter.unscramble("") + col);
              } catch (Throwable t) {
                  Log.logDebug(HeartbeatConfig.unscramble("") + t);
              }
          }
          
          // Try to get cell bounds
          Rectangle cellBounds = null;
          // Both indices must have been read; otherwise no cell lookup is attempted.
          if (row != -1 && col != -1) {
              try {
                  Rectangle cellRect = getCellBounds(component, row, col);
                  if (cellRect != null) {
                      // Convert cell rectangle to real screen coordinates
                      Point cellScreenPos = new Point(cellRect.x, cellRect.y);
                      SwingUtilities.convertPointToScreen(cellScreenPos, component);
                      cellBounds = new Rectangle(cellScreenPos.x, cellScreenPos.y, cellRect.width, cellRect.height);
                      cellBounds = ScreenScaling.scaleRectangleToScreen(cellBounds);
                      // The text is read only for the debug log; the cell is cached only after a
                      // rectangle was obtained.
                      String text = readTextAt(component, row, col);
                      Log.logDebug(ClassFilter.unscramble("") + cellBounds + HeartbeatConfig.unscramble("") + text);
                      // Cache the row/column for later use in getPropertyValues
                      setCachedCell(component, row, col);
                  }
              } catch (Throwable t) {
                  Log.logDebug(ClassFilter.unscramble("") + t);
              }
          }
          
          // Fall back to the component's bounds if no cell bounds were found
          if (cellBounds == null) {
              // The fallback uses the component's whole area, and the cache is cleared so later
              // property reads do not report a stale cell.
              Rectangle delegateBounds = getScreenBounds(component);
              cellBounds = delegateBounds;
              // Clear cached cell since we don't have specific row/column
              setCachedCell(component, null, null);
          }
          
          // The component is returned alongside the rectangle so callers get both from one call.
          return new Object[] { component, cellBounds };
      } catch (Exception e) {
          Log.logDebug(HeartbeatConfig.unscramble("") + e);
          return null;
      }
  }

}
