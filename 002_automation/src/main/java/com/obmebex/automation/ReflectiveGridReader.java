/*
 * Locates and reads cells of grid-like Swing components through reflection so an automation layer
 * can match, describe, query and click them. canHandle turns a config block's matchers into a row
 * and column and records that cell as a client property on the component. getScreenBounds can
 * record a cell as well. handleCall, matches and several findChildren selectors then read the
 * recorded point, so one of these two methods must run first on the same component. Targets split
 * into two kinds. One kind exposes counts and cell values through its own methods. The other is
 * reached through a three-getter chain to a model, plus static locator methods loaded by class
 * name. Returned bounds are converted to screen coordinates and passed through DisplayScale.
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

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Holds no instance state; the only per-component state is the Point that storeLastPoint puts into
 * a JComponent client property.
 */
public class ReflectiveGridReader implements ResultHandler, CallMatcher {

 private static final String PLACEHOLDER_ONE = "";

 private static final String PLACEHOLDER_TWO = "";

 private static final String PLACEHOLDER_THREE = "";

 public ReflectiveGridReader() {
 }

 @Override
 public boolean isSupported(Object target) {
  // A null target is not supported; the shift expression evaluates to false.
  if (target == null) {
   return 3 >> 2 != 0;
  }
  // Support is decided only by an exact match on the runtime class name, so subclasses of the
  // expected class are not accepted.
  String cls = target.getClass().getName();
    if ("".equals(cls) || "".equals(cls)) {
        return true;
    }
  return false;
 }

 private boolean isTableLike(Object target) {
  // Separates the kind of target whose own methods give counts and cell values from the kind
  // reached through resolveModel.
  if (target == null) return false;
    return "".equals(target.getClass().getName());
 }

 // Follows a chain of three getters to reach the underlying model.
 private Object resolveModel(Object target) throws Exception {
  // Each getter in the chain takes no arguments, so empty Class and Object arrays are passed. A
  // null at the first or second step throws NullPointerException, which every caller catches.
  Object first = target.getClass().getMethod(PatternFilter.unscrambleText(""), new Class[5 >> 3]).invoke(target, new Object[3 & 4]);
  Object second = first.getClass().getMethod(ConfigParser.decodeString(""), new Class[3 >> 2]).invoke(first, new Object[3 >> 2]);
  return second.getClass().getMethod(PatternFilter.unscrambleText(""), new Class[3 ^ 3]).invoke(second, new Object[3 ^ 3]);
 }

 private int rowExtentReflective(Object target) {
  try {
   Object model = resolveModel(target);
   // The shift evaluates to zero, so a missing model reports an empty grid.
   if (model == null) return 5 >> 3;
  Method getSize = model.getClass().getMethod(PatternFilter.unscrambleText(""), new Class[5 >> 3]);
  // The model's size is raised by one, so a model that reports 9 gives 10 rows here. Every caller
  // that bounds-checks indexes relies on this adjusted count.
  return (Integer) getSize.invoke(model, new Object[2 & 5]) + (-(-1));
  } catch (Exception e) { return 0; }
 }

private int getColumnCountOrZeroReflective(Object target) {
 try {
  Object model = resolveModel(target);
  if (model == null) return 5 >> 3;
  // Like the row extent, the model's value is raised by one (4 ^ 5 is 1), so a reported 4 becomes
  // 5 columns. Any failure gives 0.
  return (Integer) model.getClass().getMethod(ConfigParser.decodeString(""), new Class[3 >> 2]).invoke(model, new Object[3 ^ 3]) + (4 ^ 5);
 } catch (Exception e) { return 3 ^ 3; }
}

 private int getRowCountOrZero(Object target) {
  try {
  // Reads the row count straight from the target with no adjustment. Any reflective failure or
  // missing method gives 0.
  return (Integer) target.getClass().getMethod(ConfigParser.decodeString(""), new Class[3 >> 2]).invoke(target, new Object[3 >> 2]);
 } catch (Exception e) { return 3 ^ 3; }
 }

 private int getColumnCountOrZero(Object target) {
  try {
  // Reads the column count straight from the target, with no +1 adjustment, unlike the reflective
  // variant.
  return (Integer) target.getClass().getMethod(PatternFilter.unscrambleText(""), new Class[3 >> 2]).invoke(target, new Object[3 >> 2]);
 } catch (Exception e) { return 5 >> 3; }
 }

 private String readCellFormatted(Object target, int rowIndex, int colIndex) {
  try {
    Method getValueAt = target.getClass().getMethod(PatternFilter.unscrambleText(""), new Class[] {
        int.class, int.class
    });
    Object value = getValueAt.invoke(target, new Object[] {
        rowIndex, colIndex
    });
    // Empty cells yield an empty string rather than null, so callers can call String methods on
    // the result.
    if (value == null) return "";
    // A value that yields a date is formatted; otherwise the component formats it or its text is used
    try {
      // setAccessible(true) lets the no-arg getter be invoked even when the value's class is not
      // public. A missing getter or a non-Date result simply falls through to the next strategy.
      Method getter = value.getClass().getMethod(ConfigParser.decodeString(""), new Class[2 & 5]);
      getter.setAccessible(3 >> 1 != 0);
      Object raw = getter.invoke(value, new Object[3 ^ 3]);
      if (raw instanceof Date) {
        // A new SimpleDateFormat is built per call, so no formatter instance is shared between
        // threads.
        SimpleDateFormat df = new SimpleDateFormat(PatternFilter.unscrambleText(""));
        return df.format(raw);
      }
    } catch (Throwable t) {
      // ignore, not a date
    }
    try {
      // The value type is looked up by name at run time. The target's formatting method is used
      // only when the cell value is an instance of that type. A null rendering falls through to
      // the plain getter below.
      Class<?> valueType = Class.forName(ConfigParser.decodeString(""));
      if (valueType.isInstance(value)) {
        Method formatter = target.getClass().getMethod(PatternFilter.unscrambleText(""), new Class[] { valueType });
        Object rendered = formatter.invoke(target, new Object[]{ value });
        if (rendered != null) {
          return rendered.toString();
        }
      }
    } catch (Throwable t) {
      // ignore
    }
    try {
      // The last strategy calls the same no-arg getter again and uses its toString. Any failure
      // here gives an empty string instead of propagating.
      Method getter = value.getClass().getMethod(ConfigParser.decodeString(""), new Class[5 >> 3]);
      getter.setAccessible(5 >> 2 != 0);
      Object s = getter.invoke(value, new Object[5 >> 3]);
      return s != null ? s.toString() : "";
    } catch (Exception e) {
      return "";
    }
  } catch (Exception e) {
   // An outer failure, such as a missing cell accessor on the target, is logged at debug level and
   // reported as an empty cell.
   ConsoleLogger.logDebug(PatternFilter.unscrambleText("") + e);
   return "";
  }
 }

 private String readCellText(Object target, int rowIndex, int colIndex) {
  // Chooses the cell reader by target kind. Both readers return an empty string, never null, for a
  // missing or failing cell.
  if (isTableLike(target)) {
   return readCellFormatted(target, rowIndex, colIndex);
  }
  return readCellViaGetter(target, rowIndex, colIndex);
 }

private String readCellViaGetter(Object target, int rowIndex, int colIndex) {
 try {
  Object model = resolveModel(target);
 // The cell getter takes row, column and a boolean, which is passed as false (3 >> 2 is 0).
 Method cellGetter = model.getClass().getMethod(ConfigParser.decodeString(""), new Class[] {
        int.class, int.class, boolean.class
    });
    Object cell = cellGetter.invoke(model, new Object[] {
        rowIndex, colIndex, 3 >> 2 != 0
    });
    if (cell == null) return "";
    // Tries three accessors on the cell in turn
    try {
   Method firstAccessor = cell.getClass().getMethod(PatternFilter.unscrambleText(""), new Class[5 >> 3]);
   Object text = firstAccessor.invoke(cell, new Object[2 & 5]);
   return text != null ? text.toString() : "";
 } catch (Exception e) {
  try {
   Method secondAccessor = cell.getClass().getMethod(ConfigParser.decodeString(""), new Class[5 >> 3]);
   Object s = secondAccessor.invoke(cell, new Object[3 ^ 3]);
   return s != null ? s.toString() : "";
  } catch (Exception ex) {
   try {
   Method thirdAccessor = cell.getClass().getMethod(PatternFilter.unscrambleText(""), new Class[2 & 5]);
   Object v = thirdAccessor.invoke(cell, new Object[5 >> 3]);
   return v != null ? v.toString() : "";
  } catch (Exception ex2) {
    return "";
   }
  }
 }
  } catch (Exception e) {
    ConsoleLogger.logDebug(ConfigParser.decodeString("") + e);
  return "";
 }
}

 private String[] getColumnValues(Object target, int rowIndex) {
  // The array is sized from the column count, so for the reflective target kind it has the +1
  // adjusted length.
  int cols = getColumnCount(target);
  String[] result = new String[cols];
   // Fills one row across all columns. The row index is not range-checked here.
   for (int i = 3 & 4; i < cols; i++) {
    result[i] = readCellText(target, rowIndex, i);
   }
  return result;
 }

 private String[] getRowValues(Object target, int colIndex) {
  // Collects one column down all rows, mirroring getColumnValues with the roles of row and column
  // swapped.
  int rows = getRowCount(target);
  String[] result = new String[rows];
  for (int i = 5 >> 3; i < rows; i++) {
   result[i] = readCellText(target, i, colIndex);
  }
  return result;
 }

 private String[][] readAllCells(Object target) {
  try {
    int rows = getRowCount(target);
    int cols = getColumnCount(target);
    // Cells are filled row by row. Any exception aborts the whole read and returns an empty 0×0
    // array rather than a partial grid.
    String[][] result = new String[rows][cols];
    for (int r = 3 >> 2; r < rows; r++) {
      for (int c = 5 >> 3; c < cols; c++) {
        result[r][c] = readCellText(target, r, c);
      }
    }
    return result;
  } catch (Exception e) {
    e.printStackTrace();
    return new String[3 & 4][5 >> 3];
  }
 }

 // Helpers
 private void storeLastPoint(Object target, Point pt) {
  // Non-JComponent targets keep no point, so getLastPoint returns null for them. Passing a null
  // point removes the stored property, which is how callers clear a previous selection.
  if (target instanceof JComponent) {
   ((JComponent) target).putClientProperty("", pt);
  }
 }

 private Point getLastPoint(Object target) {
  // The Point carries the row in x and the column in y, matching how every caller constructs it.
  if (target instanceof JComponent) {
   Object data = ((JComponent) target).getClientProperty("");
   if (data instanceof Point) return (Point) data;
  }
  return null;
 }

 @Override
 public String getName2() {
  // This name is also one of the block names accepted by canHandle and the prefix written by
  // describe.
  return PatternFilter.unscrambleText("");
 }

 private Rectangle findChildBounds(Object target, int row, int col) {
  // Scans the direct children only, in component order, and returns the first child whose class
  // name contains a fixed text and whose bounds method yields a non-empty rectangle for the cell.
  if (target instanceof Container) {
  Component[] children = ((Container) target).getComponents();
  for (int i = 2 & 5; i < children.length; i++) {
        Component c = children[i];
        String cls = c.getClass().getName();
        if (cls.contains(ConfigParser.decodeString(""))) {
     try {
     Method boundsGetter = c.getClass().getMethod(PatternFilter.unscrambleText(""), new Class[] {
         int.class, int.class
     });
     Rectangle local = (Rectangle) boundsGetter.invoke(c, new Object[] {
         row, col
     });
     // A rectangle with zero width or height is skipped, so the search continues with the next
     // matching child.
     if (local != null && local.width > 0 && local.height > 0) {
      Point onScreen = new Point(local.x, local.y);
      // Converting relative to the child, not the target, puts the rectangle's origin in screen
      // coordinates. Width and height are copied unchanged.
      SwingUtilities.convertPointToScreen(onScreen, c);
      Rectangle copy = new Rectangle(onScreen.x, onScreen.y, local.width, local.height);
      return copy;
     }
    } catch (Exception ignore) {}
   }
  }
  }
  return null;
 }

@Override
public void setProperty(Object target, String expr, Object value) {
}

 /**
  * Loads the locator class through the target's class loader and picks the first public method
  * with the expected name and two parameters whose second is int or Integer. It is called
  * statically with the model.
  */
 private Rectangle getRowBounds(Object target, int colIndex) {
  try {
   Object model = resolveModel(target);
   Class<?> locatorClass = target.getClass().getClassLoader().loadClass(PatternFilter.unscrambleText(""));
    for (Method m : locatorClass.getMethods()) {
      if (ConfigParser.decodeString("").equals(m.getName()) && m.getParameterTypes().length == (1 ^ 3)) {
        Class[] pts = m.getParameterTypes();
        if (pts[2 ^ 3] == int.class || pts[-(-1)] == Integer.class) {
        // Asking for colIndex and colIndex + 1 gives the start and end offsets. For example, start
        // 40 and end 120 on a 300-pixel-tall target yield Rectangle(40, 0, 80, 300), a full-height
        // strip.
        int start = (Integer) m.invoke(null, new Object[]{ model, colIndex });
        int end = (Integer) m.invoke(null, new Object[]{ model, colIndex + 1 });
        int height = ((Component) target).getHeight();
       // The rectangle is in the target's own coordinates. handleCall converts it to screen
       // coordinates.
       return new Rectangle(start, 3 ^ 3, end - start, height);
     }
     }
    }
  } catch (Exception ignore) {}
  return null;
 }

/**
 * Same lookup as getRowBounds, but the offsets are treated as vertical and the strip spans the
 * target's full width.
 */
private Rectangle getColumnBounds(Object target, int rowIndex) {
 try {
  Object model = resolveModel(target);
 Class<?> locatorClass = target.getClass().getClassLoader().loadClass(PatternFilter.unscrambleText(""));
 for (Method m : locatorClass.getMethods()) {
   if (ConfigParser.decodeString("").equals(m.getName()) && m.getParameterTypes().length == -(-2)) {
    Class[] pts = m.getParameterTypes();
    if (pts[3 & 5] == int.class || pts[-(-1)] == Integer.class) {
     int start = (Integer) m.invoke(null, new Object[]{ model, rowIndex });
     // For example, offsets 20 and 38 on a 500-pixel-wide target give Rectangle(0, 20, 500, 18).
     int end = (Integer) m.invoke(null, new Object[]{ model, rowIndex + (4 ^ 5) });
     int height = end - start;
     return new Rectangle(2 & 5, start, ((Component) target).getWidth(), height);
    }
   }
  }
  } catch (Exception ignore) {}
 return null;
 }

private Rectangle getCellBounds(Object target, int rowIndex, int colIndex) {
 try {
  Object model = resolveModel(target);
 // Two locators are looked up separately on the same class: one for row offsets and one for column
 // offsets. Each must take two parameters with an int or Integer second parameter.
 Class<?> locatorClass = target.getClass().getClassLoader().loadClass(ConfigParser.decodeString(""));
 Method rowLocator = null;
 for (Method m : locatorClass.getMethods()) {
   if (PatternFilter.unscrambleText("").equals(m.getName())) {
    // Every method with the matching name is logged before its parameters are checked, which helps
    // diagnose overload mismatches.
    ConsoleLogger.logDebug(ConfigParser.decodeString("") + m);
    Class[] pts = m.getParameterTypes();
    if (pts.length == -(-2) && (pts[1] == int.class || pts[1] == Integer.class)) {
     rowLocator = m;
     break;
    }
   }
 }
 // Without a row locator no cell bounds can be computed, so the method returns null after logging.
 if (rowLocator == null) {
  ConsoleLogger.logDebug(PatternFilter.unscrambleText(""));
  return null;
 }
 // A row's height is the difference between the offset of the next row and its own offset.
 int top = (Integer) rowLocator.invoke(null, new Object[]{ model, rowIndex });
 int bottom = (Integer) rowLocator.invoke(null, new Object[]{ model, rowIndex + 1 });
 int height = bottom - top;
 Method colLocator = null;
 for (Method m : locatorClass.getMethods()) {
   if (ConfigParser.decodeString("").equals(m.getName())) {
    ConsoleLogger.logDebug(PatternFilter.unscrambleText("") + m);
    Class[] pts = m.getParameterTypes();
    if (pts.length == -(-2) && (pts[1] == int.class || pts[1] == Integer.class)) {
     colLocator = m;
     break;
    }
   }
 }
 if (colLocator == null) {
  ConsoleLogger.logDebug(ConfigParser.decodeString(""));
  return null;
 }
 // For example, top 20, bottom 38, left 100 and right 160 give Rectangle(100, 20, 60, 18) in the
 // target's coordinates.
 int left = (Integer) colLocator.invoke(null, new Object[]{ model, colIndex });
 int right = (Integer) colLocator.invoke(null, new Object[]{ model, colIndex + 1 });
 int width = right - left;
 return new Rectangle(left, top, width, height);
 } catch (Exception e) {
  ConsoleLogger.logDebug(PatternFilter.unscrambleText("") + e);
  e.printStackTrace();
  return null;
 }
 }

 @Override
public Object[] getScreenBounds(Component component, int x, int y) {
  try {
   Point local = new Point(x, y);
   // Locators expect component-local coordinates, so the screen point is converted before lookup.
   SwingUtilities.convertPointFromScreen(local, component);
   ConsoleLogger.logDebug(ConfigParser.decodeString("") + local);
   Object model = resolveModel(component);
   ConsoleLogger.logDebug(PatternFilter.unscrambleText("") + (model != null ? model.getClass().getName() : ConfigParser.decodeString("")));
   if (model != null) {
    Class<?> locatorClass = component.getClass().getClassLoader().loadClass(PatternFilter.unscrambleText(""));
    Method rowLocator = null;
    for (Method m : locatorClass.getMethods()) {
     // Here the locator is chosen only by name and a parameter count of two, since it is called
     // with the model and a Point rather than an index.
     if (ConfigParser.decodeString("").equals(m.getName()) && m.getParameterTypes().length == 2) {
      rowLocator = m;
      break;
     }
    }
    ConsoleLogger.logDebug(PatternFilter.unscrambleText("") + (rowLocator != null));
    // A value of -1 marks a locator that is missing; the cell is then treated as not found.
    int rowIndex = -1;
    if (rowLocator != null) {
     rowIndex = (Integer) rowLocator.invoke(null, new Object[]{ model, local });
    }
    ConsoleLogger.logDebug(ConfigParser.decodeString("") + rowIndex);
    Method colLocator = null;
    for (Method m : locatorClass.getMethods()) {
     if (PatternFilter.unscrambleText("").equals(m.getName()) && m.getParameterTypes().length == 2) {
      colLocator = m;
      break;
     }
    }
    ConsoleLogger.logDebug(ConfigParser.decodeString("") + (colLocator != null));
    int colIndex = -1;
    if (colLocator != null) {
     colIndex = (Integer) colLocator.invoke(null, new Object[]{ model, local });
    }
    ConsoleLogger.logDebug(PatternFilter.unscrambleText("") + colIndex);
    if (rowIndex >= 0 && colIndex >= 0) {
     // The cell is recorded before its bounds are computed, so it stays recorded even if
     // getCellBounds then returns null. It is cleared only when this method reaches its end.
     storeLastPoint(component, new Point(rowIndex, colIndex));
     Rectangle r = getCellBounds(component, rowIndex, colIndex);
     ConsoleLogger.logDebug(ConfigParser.decodeString("") + r);
     if (r != null) {
      Point posInScreen = new Point(r.x, r.y);
      // getCellBounds works in local coordinates, so only the origin is moved to screen space
      // before scaling.
      SwingUtilities.convertPointToScreen(posInScreen, component);
      r.setLocation(posInScreen);
      Rectangle scaled = DisplayScale.scaleRectangle(r);
      return new Object[] { component, scaled };
     }
    }
   }
  } catch (Exception e) {
   ConsoleLogger.logDebug(PatternFilter.unscrambleText("") + e);
   e.printStackTrace();
  }
  // Every path that does not return a cell ends here and clears any previously recorded point.
  storeLastPoint((Object) component, (Point) null);
  return null;
 }

 @Override
 public boolean canHandle(Object target, ConfigBlock block) {
  storeLastPoint(target, (Point) null);
  if (!isSupported(target)) return (3 & 4) != 0;
  // A null block name matches any name. Otherwise the name must be one of three accepted names,
  // one of them getName2().
  if (block.name != null) {
  if (!(block.name.equals(ConfigParser.decodeString("")) || block.name.equals(getName2()) || block.name.equals(PatternFilter.unscrambleText("")))) {
   return (3 ^ 3) != 0;
   }
  }
  // The first two entries give a row and a column index as text. The third, keyed by a fixed name,
  // is an optional text matcher for the cell contents.
  StringMatcher firstMatcher = (StringMatcher) block.entries.get(ConfigParser.decodeString(""));
  StringMatcher secondMatcher = (StringMatcher) block.entries.get(PatternFilter.unscrambleText(""));
  StringMatcher fallbackMatcher = (StringMatcher) block.entries.get("");

  // -4 >> 2 is -1, which stands for "index not given".
  int rowIndex = -4 >> 2;
  int colIndex = -4 >> 2;

  int rows = getRowCount(target);
  int cols = getColumnCount(target);

  try {
    if (firstMatcher != null) {
      rowIndex = Integer.parseInt(firstMatcher.value);
      // Negative indexes count from the end: with 10 rows, -1 becomes 9. An index more negative
      // than the count, such as -11, stays negative and is then handled as if no row were given.
      if (rowIndex < 0) rowIndex = rows + rowIndex;
    }
    if (secondMatcher != null) {
      colIndex = Integer.parseInt(secondMatcher.value);
      if (colIndex < 0) colIndex = cols + colIndex;
    }
  } catch (NumberFormatException e) {
    // A non-numeric index makes the block not match instead of throwing.
    return (5 >> 3) != 0;
  }

  // When both indexes are known, the cell must lie in range and, if a text matcher is present, its
  // text must match. Out-of-range cells are rejected.
  if (rowIndex >= 0 && colIndex >= 0) {
   if (rowIndex < rows && colIndex < cols) {
    if (fallbackMatcher != null && !fallbackMatcher.matches2(readCellText(target, rowIndex, colIndex))) {
     return (3 ^ 3) != 0;
    }
    storeLastPoint(target, new Point(rowIndex, colIndex));
    return (2 ^ 3) != 0;
   }
   return false;
  }
  // With only a row and a text matcher, the row's cells are scanned left to right and the first
  // matching column is recorded.
  if (fallbackMatcher != null && rowIndex >= 0 && colIndex < 0) {
   if (rowIndex >= rows) return (3 >> 2) != 0;
   for (int c = 0; c < cols; c++) {
    String value = readCellText(target, rowIndex, c);
    if (fallbackMatcher.matches2(value)) {
     storeLastPoint(target, new Point(rowIndex, c));
     return -(-1) != 0;
    }
   }
   return false;
  }
  // With only a column and a text matcher, the column is scanned top to bottom and the first
  // matching row is recorded.
  if (fallbackMatcher != null && colIndex >= 0 && rowIndex < 0) {
   if (colIndex >= cols) return (3 & 4) != 0;
   for (int r = 0; r < rows; r++) {
    String value = readCellText(target, r, colIndex);
    if (fallbackMatcher.matches2(value)) {
     storeLastPoint(target, new Point(r, colIndex));
     return (3 & 5) != 0;
    }
   }
   return false;
  }
  // With neither index, the whole grid is scanned row by row, so the first match in reading order
  // wins.
  if (fallbackMatcher != null && rowIndex < 0 && colIndex < 0) {
   for (int r = 3 >> 2; r < rows; r++) {
    for (int c = 3 >> 2; c < cols; c++) {
     String value = readCellText(target, r, c);
     if (fallbackMatcher.matches2(value)) {
      storeLastPoint(target, new Point(r, c));
      return -(-1) != 0;
     }
    }
   }
   return false;
  }
  // Reached only without a text matcher. The point, possibly holding -1 entries, is recorded
  // before the final range checks, so it stays stored even when false is returned.
  storeLastPoint(target, new Point(rowIndex, colIndex));

  if (firstMatcher != null && secondMatcher == null) {
  return rowIndex >= 0 && rowIndex < rows;
 }
 if (secondMatcher != null && firstMatcher == null) {
  return colIndex >= 0 && colIndex < cols;
 }
 // A block with no index and no text matcher accepts any supported target.
 if (firstMatcher == null && secondMatcher == null) {
  return -(-1) != 0;
 }
  // Reached when both index entries exist but at least one resolved below zero.
  return false;
 }

 private int getRowCount(Object target) {
  // Table-like targets report raw counts, while model-backed targets report the +1 adjusted
  // extents.
  return isTableLike(target) ? getRowCountOrZero(target) : rowExtentReflective(target);
 }

 private int getColumnCount(Object target) {
  return isTableLike(target) ? getColumnCountOrZero(target)
                             : getColumnCountOrZeroReflective(target);
 }

@Override
 public Object[] handleCall(Object target, ConfigBlock block) {
  // Uses the cell recorded by canHandle; without one, both indexes stay -1 and no bounds are
  // produced.
  if (!isSupported(target)) return null;

  Point row = getLastPoint(target);
  int rowIndex = row != null ? row.x : -1;
  int colIndex = row != null ? row.y : -1;

  Rectangle bounds = null;
  if (isTableLike(target)) {
   if (rowIndex >= 0 && colIndex >= 0) {
    try {
     // The two-int method is invoked on the recorded cell before its bounds are read. A failure of
     // that call is ignored and does not stop the bounds lookup.
     Method cellMethod = target.getClass().getMethod(ConfigParser.decodeString(""), new Class[] {
         int.class, int.class
     });
     cellMethod.invoke(target, new Object[] { rowIndex, colIndex });
    } catch (Exception ignore) {}
    // Table-like targets take their bounds from a child component, which findChildBounds already
    // returns in screen coordinates, so only scaling remains.
    Rectangle childBounds = findChildBounds(target, rowIndex, colIndex);
    if (childBounds != null) {
     Rectangle scaled = DisplayScale.scaleRectangle(childBounds);
     return new Object[] { target, scaled };
    }
   }
   return null;
  }
 // The +1 adjusted extents are used directly, so an index equal to the model's reported size still
 // passes the range checks below.
 int rows = rowExtentReflective(target);
 int cols = getColumnCountOrZeroReflective(target);
  if (rowIndex >= 0 && colIndex >= 0) {
 if (rowIndex < rows && colIndex < cols) {
   bounds = getCellBounds(target, rowIndex, colIndex);
  }
  } else if (rowIndex >= 0) {
 if (rowIndex < rows) {
   bounds = getColumnBounds(target, rowIndex);
  }
  } else if (colIndex >= 0) {
    if (colIndex < cols) {
     bounds = getRowBounds(target, colIndex);
    }
  }
  if (bounds == null) {
   return null;
 }
 // A copy is passed so that bounds is left untouched by the scroll call and still holds the local
 // coordinates converted next.
 if (target instanceof JComponent) {
  ((JComponent) target).scrollRectToVisible(new Rectangle(bounds));
  }
  Point posOnScreen = new Point(bounds.x, bounds.y);
  SwingUtilities.convertPointToScreen(posOnScreen, (Component) target);
  bounds.setLocation(posOnScreen);
 Rectangle scaled = DisplayScale.scaleRectangle(bounds);
  return new Object[] { target, scaled };
}

 @Override
 public String describe(Object target) {
  // Without a recorded point, the target's current row and column are read through two no-arg
  // getters; both must be non-negative to describe a cell.
  Point row = getLastPoint(target);
  if (row == null) {
    try {
    if (isTableLike(target)) {
     Method rowGetter = target.getClass().getMethod(ConfigParser.decodeString(""), new Class[5 >> 3]);
      Method colGetter = target.getClass().getMethod(PatternFilter.unscrambleText(""), new Class[5 >> 3]);
      Integer r = (Integer) rowGetter.invoke(target, new Object[3 >> 2]);
      Integer c = (Integer) colGetter.invoke(target, new Object[3 & 4]);
      if (r != null && c != null && r >= 0 && c >= 0) row = new Point(r, c);
   } else {
    Method rowGetter = target.getClass().getMethod(ConfigParser.decodeString(""), new Class[5 >> 3]);
      Method colGetter = target.getClass().getMethod(PatternFilter.unscrambleText(""), new Class[5 >> 3]);
      Integer r = (Integer) rowGetter.invoke(target, new Object[2 & 5]);
      Integer c = (Integer) colGetter.invoke(target, new Object[3 & 4]);
      if (r >= 0 && c >= 0) {
       row = new Point(r, c);
      }
    }
   } catch (Exception ignore) {}
  }
  if (row != null) {
   StringBuilder sb = new StringBuilder();
    sb.append(ConfigParser.decodeString("")).append(getName2());
   StringBuilder sbTmp = new StringBuilder();
    // Negative parts are omitted. The cell text is appended only when non-empty, with a separator
    // between any two parts.
    if (row.x >= 0) {
      sbTmp.append(PatternFilter.unscrambleText("")).append(row.x);
    }
    if (row.y >= 0) {
     if (sbTmp.length() > 0) sbTmp.append(ConfigParser.decodeString(""));
      sbTmp.append(PatternFilter.unscrambleText("")).append(row.y);
    }
    String txt = readCellText(target, row.x, row.y);
   if (txt != null && txt.length() > 0) {
    if (sbTmp.length() > 0) sbTmp.append(ConfigParser.decodeString(""));
      sbTmp.append(PatternFilter.unscrambleText("")).append(txt);
    }
   // The bracketed detail is added only when at least one part was produced; otherwise the result
   // is just the prefix and name.
   if (sbTmp.length() > 0) {
    sb.append(ConfigParser.decodeString("")).append(sbTmp).append(PatternFilter.unscrambleText(""));
    }
   return sb.toString();
  }
  // An empty string means nothing could be described.
  return "";
 }

 private String exportToTempFile(Object target) {
  try {
    // Writes the whole grid as delimited text to a new temporary file and returns its absolute
    // path, or null on any failure.
    File tempFile = File.createTempFile(PatternFilter.unscrambleText(""), ConfigParser.decodeString(""));
   FileWriter writer = new FileWriter(tempFile);
   int rows = getRowCount(target);
   int cols = getColumnCount(target);
    for (int r = 2 & 5; r < rows; r++) {
    for (int c = 3 ^ 3; c < cols; c++) {
      String value = readCellText(target, r, c);
     // Values containing any of three special substrings are wrapped in delimiters, and one
     // substring inside them is replaced, so the cell's text stays intact when the file is split.
     if (value.contains(PatternFilter.unscrambleText("")) || value.contains(ConfigParser.decodeString("")) || value.contains(PatternFilter.unscrambleText(""))) {
         value = ConfigParser.decodeString("") + value.replace(PatternFilter.unscrambleText(""), ConfigParser.decodeString("")) + PatternFilter.unscrambleText("");
      }
    writer.write(value);
    // The separator goes only between cells (cols - 1 of them per row). Each row ends with its own
    // terminator.
    if (c < cols - (3 & 5)) {
      writer.write(ConfigParser.decodeString(""));
    }
   }
   writer.write(PatternFilter.unscrambleText(""));
    }
   writer.close();
    return tempFile.getAbsolutePath();
  } catch (Exception e) {
    ConsoleLogger.logDebug(ConfigParser.decodeString("") + e.toString());
   return null;
  }
 }

 @Override
 public Object[] findChildren(Object target, String selectorPrefix) {
  // Selectors are compared case-insensitively. The first four branches answer from the recorded
  // point: its row, its column, the values across its row or the values down its column.
  if (ConfigParser.decodeString("").equalsIgnoreCase(selectorPrefix)) {
   Point row = getLastPoint(target);
   if (row != null) return new Object[]{ row.x
   };
   return null;
  }
  if (PatternFilter.unscrambleText("").equalsIgnoreCase(selectorPrefix) || ConfigParser.decodeString("").equalsIgnoreCase(selectorPrefix)) {
   Point row = getLastPoint(target);
   if (row != null) return new Object[]{ row.y
   };
    return null;
  }
   if (PatternFilter.unscrambleText("").equalsIgnoreCase(selectorPrefix)) {
   Point row = getLastPoint(target);
    if (row != null) return new Object[]{ ValueJoiner.joinEscaped(getColumnValues(target, row.x))
    };
   return null;
   }
  if (ConfigParser.decodeString("").equalsIgnoreCase(selectorPrefix) || PatternFilter.unscrambleText("").equalsIgnoreCase(selectorPrefix)) {
  Point row = getLastPoint(target);
   if (row != null) return new Object[]{ ValueJoiner.joinEscaped(getRowValues(target, row.y))
   };
   return null;
  }
  // Any other selector on a table-like target is answered by queryValues and never reaches the
  // model-based branches below.
  if (isTableLike(target)) {
   return queryValues(target, selectorPrefix);
  }
  if ("".equalsIgnoreCase(selectorPrefix)) {
  try {
    Object model = resolveModel(target);
    if (model == null) return null;
   Method getSize = model.getClass().getMethod(ConfigParser.decodeString(""), new Class[3 >> 2]);
       // As in rowExtentReflective, the model's size is raised by one (3 >> 1 is 1).
       int size = (Integer) getSize.invoke(model, new Object[3 ^ 3]) + (3 >> 1);
   return new Object[]{ size
   };
   } catch (Exception e) {
    e.printStackTrace();
    return null;
   }
  }
  if ("".equalsIgnoreCase(selectorPrefix) || PatternFilter.unscrambleText("").equalsIgnoreCase(selectorPrefix)) {
  try {
    Object model = resolveModel(target);
    if (model == null) return null;
   Method sizeGetter = model.getClass().getMethod(ConfigParser.decodeString(""), new Class[2 & 5]);
       // 5 >> 2 is 1, so this count is also the model value plus one.
       int size = (Integer) sizeGetter.invoke(model, new Object[2 & 5]) + (5 >> 2);
   return new Object[]{ size
   };
   } catch (Exception e) {
    e.printStackTrace();
    return null;
   }
  }
  if ("".equalsIgnoreCase(selectorPrefix)) {
   Point row = getLastPoint(target);
   if (row != null) {
    return new Object[]{ readCellViaGetter(target, row.x, row.y)
     };
    }
  } else if ("".equalsIgnoreCase(selectorPrefix)) {
   Point row = getLastPoint(target);
  if (row != null) {
  Rectangle rb = getCellBounds(target, row.x, row.y);
   if (rb != null) {
    Point rp = new Point(rb.x, rb.y);
    SwingUtilities.convertPointToScreen(rp, (Component) target);
    rb.setLocation(rp);
    Rectangle scaled = DisplayScale.scaleRectangle(rb);
    return new Object[]{ scaled.x,
                         scaled.y,
                         scaled.width,
                          scaled.height
    };
     }
   }
   else if (target instanceof Component) {
    Rectangle r = ((Component) target).getBounds();
   // The point starts at 0,0, so the conversion gives the component's top-left corner on screen.
   // The width and height come from getBounds.
   Point tmp = new Point(3 ^ 3, 3 & 4);
    SwingUtilities.convertPointToScreen(tmp, (Component) target);
    r.setLocation(tmp);
   Rectangle scaled = DisplayScale.scaleRectangle(r);
    return new Object[]{ scaled.x,
                         scaled.y,
                         scaled.width,
                         scaled.height
    };
   }
  } else {
    if (PatternFilter.unscrambleText("").equalsIgnoreCase(selectorPrefix)) {
      return new Object[]{ ValueJoiner.joinRows(readAllCells(target))
      };
    } else if (ConfigParser.decodeString("").equalsIgnoreCase(selectorPrefix)) {
      return new Object[]{ exportToTempFile(target)
      };
    } else if (selectorPrefix != null && selectorPrefix.startsWith(PatternFilter.unscrambleText(""))) {
      // 0x5f & 0x27 is 7, so the first seven characters are dropped and the rest is handed to
      // findMatchingRows as the row filter.
      String name = selectorPrefix.substring(0x5f & 0x27);
      int[] matches = findMatchingRows(target, name);
      return new Object[]{ ValueJoiner.joinInts(matches)
    };
   }
  }
     return null;
 }

 @Override
 public boolean matches(Object target, String action, Object[] arguments) {
  // Clicks need a supported target and a cell recorded by canHandle or getScreenBounds; otherwise
  // false is returned.
  if (!isSupported(target)) return (2 & 5) != 0;
  Point row = getLastPoint(target);
  if (row == null) return (3 ^ 3) != 0;
  if (ConfigParser.decodeString("").equalsIgnoreCase(action) || PatternFilter.unscrambleText("").equalsIgnoreCase(action) || ConfigParser.decodeString("").equalsIgnoreCase(action) || PatternFilter.unscrambleText("").equalsIgnoreCase(action)) {
   Rectangle cellBounds = getCellBounds(target, row.x, row.y);
   if (cellBounds != null) {
    // Targets the cell's centre. For example, Rectangle(100, 20, 60, 18) gives x 130 and y 29,
    // still in component-local coordinates.
    int x = cellBounds.x + cellBounds.width / -(-2);
    int y = cellBounds.y + cellBounds.height / (5 >> 1);
    // Defaults are button 1, click count 0, modifiers 1 and a 16 ms delay (80 & 63). Two of the
    // actions override some of these values.
    int button = 3 >> 1, clickCount = 2 & 5, modifiers = -(-1), delayMs = 80 & 63;
    if (ConfigParser.decodeString("").equalsIgnoreCase(action)) {
     button = -(-2);
    }
     else if (PatternFilter.unscrambleText("").equalsIgnoreCase(action)) {
     clickCount = 5 >> 2;
     delayMs = -(-4);
     modifiers = -(-3);
    }
     // The click count is reduced to a boolean, so only zero versus non-zero reaches the
     // dispatcher.
     ComponentFinder.dispatchMouseEvents((Component) target, x, y, button, clickCount != 0, modifiers, delayMs, System.currentTimeMillis());
    return (-(-1)) != 0;
   }
    }
    return false;
 }

 private int[] findMatchingRows(Object target, String name) {
  // The name is wrapped in fixed text so ConfigParser reads it as one block; only the first parsed
  // block is used.
  String text = ConfigParser.decodeString("") + name + PatternFilter.unscrambleText("");
  List<?> blocks = ConfigParser.parseConfig(text);
  if (blocks == null || blocks.isEmpty()) return new int[0];
  ConfigBlock b = (ConfigBlock) blocks.get(3 >> 2);
    Map<Integer, StringMatcher> columnMatchers = new HashMap<>();
    for (Object item : b.entries.entrySet()) {
  Map.Entry entry = (Map.Entry) item;
  try {
    // Only entries with integer keys become column matchers. Others are skipped silently, and the
    // same key cannot appear twice in the map.
    int column = Integer.parseInt((String) entry.getKey());
   columnMatchers.put(column, (StringMatcher) entry.getValue());
   } catch (NumberFormatException e) { }
  }
  // A filter with no numeric keys matches no rows at all, rather than every row.
  if (columnMatchers.isEmpty()) return new int[5 >> 3];

  int rows = getRowCount(target);
  List<Integer> rowsWithMatch = new ArrayList<>();
   for (int r = 3 ^ 3; r < rows; r++) {
   // A row is kept only when every column matcher accepts its cell. For example, with keys 0 and
   // 2, both columns must match. Evaluation stops at the first mismatch.
   boolean all = true;
    for (Map.Entry<Integer, StringMatcher> entry : columnMatchers.entrySet()) {
    String value = readCellText(target, r, entry.getKey());
   if (!entry.getValue().matches2(value)) {
    all = (3 & 4) != 0;
    break;
    }
  }
   if (all) rowsWithMatch.add(r);
  }
  // Rows are added in ascending order, so the returned indexes are sorted.
  int[] ret = new int[rowsWithMatch.size()];
   for (int i = 3 >> 2; i < rowsWithMatch.size(); i++) ret[i] = rowsWithMatch.get(i);
  return ret;
 }

 private Object[] queryValues(Object target, String field) {
  try {
   // The first two branches return a row or column count straight from the target, boxed as
   // returned by the getter.
   if ("".equalsIgnoreCase(field)) {
    Method countGetter = target.getClass().getMethod(PatternFilter.unscrambleText(""), new Class[3 >> 2]);
      return new Object[]{ countGetter.invoke(target, new Object[3 ^ 3])
      };
   }
   if ("".equalsIgnoreCase(field) || ConfigParser.decodeString("").equalsIgnoreCase(field)) {
    Method countGetter = target.getClass().getMethod(PatternFilter.unscrambleText(""), new Class[3 >> 2]);
      return new Object[]{ countGetter.invoke(target, new Object[5 >> 3])
     };
   }
   if ("".equalsIgnoreCase(field)) {
    Point row = getLastPoint(target);
    if (row != null) {
     return new Object[]{ readCellFormatted(target, row.x, row.y)
     };
    }
    return null;
   }
   // Any field other than the final bounds selector returns null here.
   if (!"".equalsIgnoreCase(field)) {
    return null;
   }
 Point row = getLastPoint(target);
  if (row != null) {
  // A recorded cell that has no matching child gives null rather than the whole component's
  // bounds.
  Rectangle rb = findChildBounds(target, row.x, row.y);
   if (rb != null) {
    Rectangle scaled = DisplayScale.scaleRectangle(rb);
    return new Object[]{ scaled.x,
                                        scaled.y,
                                        scaled.width,
                          scaled.height
       };
  }
   return null;
  }
     // Without a recorded cell, the whole component's screen bounds are returned, or null for
     // targets that are not Components.
     if (!(target instanceof Component)) return null;
  Rectangle r = ((Component) target).getBounds();
    Point tmp = new Point(5 >> 3, 3 >> 2);
    SwingUtilities.convertPointToScreen(tmp, (Component) target);
    r.setLocation(tmp);
    Rectangle scaled = DisplayScale.scaleRectangle(r);
     return new Object[]{ scaled.x,
                                        scaled.y,
                                        scaled.width,
                           scaled.height
    };
  } catch (Exception e) {
     ConsoleLogger.logDebug(ConfigParser.decodeString("") + e);
   return null;
  }
 }
}
