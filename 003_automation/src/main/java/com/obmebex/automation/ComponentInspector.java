/*
 * Inspects one kind of table-like Swing component for a UI automation matcher, reaching its data
 * only through reflection, with every method, field and class name fetched at run time from
 * ClassFilter.unscramble or LookupStrings.resolveKey. matches tests a Rule against the component:
 * it finds the inner data control with resolveNode, works out row and column counts, scans cells
 * through readCell, and records the hit row and column per component in two static weak maps via
 * cacheIndices. getPropertyValues, describeSelectedItem and the Rule-based getPropertyValues read
 * those cached indices, so they report a cell only after matches or describeComponent has run for
 * the same object. Rectangles handed back are converted to screen coordinates with SwingUtilities
 * and then passed through ScreenScaling.
 */
package com.obmebex.automation;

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

public class ComponentInspector implements Matcher {

	/**
	 * Argument passed to LookupStrings.resolveKey throughout, and also compared directly against
	 * class names, type names and property names in isList, resolveNode and getPropertyValues.
	 */
	private static final String emptyString = "";

	/**
	 * Builds a rows-by-cols snapshot by calling readCell once per cell. The counts come from
	 * getRowCount and getColumnCount, which return 0 on any failure, so an object that cannot be
	 * read gives an empty array. Cells whose read fails hold null.
	 */
	private String[][] getTable(Object object) {
    	int rows = getRowCount(object);
    	int cols = getColumnCount(object);
    	
    	String[][] table = new String[rows][cols];
    	
    	for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				table[row][col] = readCell(object, row, col);
			}
		}
		return table;
    }
    
    @Override
    public String getTypeName() {
		// Name that matches accepts in rule.pattern and that describeSelectedItem puts at the
		// start of its description.
		return ClassFilter.unscramble("");
    }

    /**
     * Turns one cell into text by trying strategies in order and returning at the first that
     * succeeds. A two-int method on object gives the raw cell value, and null there gives null.
     * Next come: a no-arg method on that value, used only when it yields a Date; a one-arg method
     * on object, used when the value is an instance of a class loaded by name; a three-arg method
     * on object; and finally the no-arg method on the value again, converted with toString. Null
     * is returned when every step fails.
     */
    private String readCell(Object object, int row, int col) {
    	if (object == null)
    		return null;
    	
        try {
            // 先尝试调用统一的API
            Method method =
                    object.getClass().getMethod(ClassFilter.unscramble(""),
                        new Class[] { int.class, int.class });
            // row and col are autoboxed to Integer because Method.invoke takes an Object array.
            Object ret = method.invoke(object, new Object[] { row, col });
            if (ret == null) {
                return null;
            }
            
            // 尝试调用ret的无参方法，结果为日期时格式化
            try {
	            // When this no-arg call yields something other than a Date, nothing is returned
	            // here; the same call is made again in the last step.
	            method =
	                    ret.getClass().getMethod(LookupStrings.resolveKey(emptyString), new Class[0]);
	            // setAccessible is needed because the value's class may be non-public; invoking
	            // even a public method through a non-public class otherwise throws
	            // IllegalAccessException.
	            method.setAccessible(true);
	            Object text = method.invoke(ret, new Object[0]);
	            if (text instanceof Date) { // Date类特殊处理
	            	SimpleDateFormat format = new SimpleDateFormat(ClassFilter.unscramble(""));
	            	return format.format(text);
	            }
			} catch (Throwable e) {
			}
            
            // ret是指定类型的实例时，交给object的单参数方法处理
            try {
            	// Class.forName throws if the class is not loadable, and the empty catch then
            	// moves on to the three-arg strategy.
            	Class<?> cs = Class.forName(LookupStrings.resolveKey(emptyString));
            	if (cs.isInstance(ret)) {
            		method = object.getClass().getMethod(ClassFilter.unscramble(""), cs);
            		Object ret2 = method.invoke(object, new Object[] { ret });
            		// A null result from the one-arg method becomes an empty string here, whereas
            		// a null raw value at the start gives null.
            		return ret2 != null ? ret2.toString() : "";
            	}
			} catch (Throwable e) {
			}
            
            // 在object的公有方法中按名字查找三个参数的方法
            method = null;
            try {
            	// Takes the first public method with the looked-up name and exactly three
            	// parameters. getMethods returns methods in no fixed order, so with several such
            	// overloads which one is picked is not defined.
            	for (Method m : object.getClass().getMethods()) {
            		if (LookupStrings.resolveKey(emptyString).equals(m.getName())) {
            			Class<?>[] types = m.getParameterTypes();
            			if (types.length == 3) {
            				method = m;
            				break;
            			}
            		}
            	}
            	
			} catch (Throwable e) {
				DebugLog.logDebug(ClassFilter.unscramble("") + e);
			}
            
            // Exact-signature lookup (loaded class, int, int), made when the scan above found
            // nothing.
            if (method == null) {
	            try {
					Class<?> cs = Class.forName(LookupStrings.resolveKey(emptyString));
					method =
					        object.getClass().getMethod(ClassFilter.unscramble(""),
					            new Class[] { cs, int.class, int.class });
				} catch (Throwable e) {
					DebugLog.logDebug(LookupStrings.resolveKey(emptyString) + e);
				}
            }
            
            // 假定至少有一个方法可以适配
            try {
            	if (method != null) {
            		Class<?>[] types = method.getParameterTypes();
            		// Checking that the value fits the first parameter avoids an
            		// IllegalArgumentException from invoke; when it does not fit, control falls to
            		// the last strategy.
            		if (types.length <= 0 || types[0].isInstance(ret))
            		{
            			ret = method.invoke(object, new Object[] { ret, row, col });
    		            return ret == null ? emptyString : ret.toString();
            		}
            	}
			} catch (Throwable e) {
				DebugLog.logDebug(ClassFilter.unscramble("") + e);
			}
            
            // 最后直接调用ret的无参方法
            try {
	            // Last resort: the same no-arg name used in the Date step, with a null result
	            // mapped to the empty-string constant.
	            method = ret.getClass().getMethod(LookupStrings.resolveKey(emptyString), new Class[0]);
	            method.setAccessible(true);
	            ret = method.invoke(ret, new Object[0]);
	            return ret == null ? emptyString : ret.toString();
			} catch (Throwable e) {
				DebugLog.logDebug(ClassFilter.unscramble("") + e);
			}
            
            // Reached when the last strategy throws as well.
            return null;
        }
        catch (Exception e) {
            // Catches failures of the initial two-int lookup or call, such as
            // NoSuchMethodException or InvocationTargetException.
            DebugLog.logDebug(LookupStrings.resolveKey(emptyString) + e);
        }
        return null;
    }

    /**
     * Per-component cache of the matched row, filled by cacheIndices. Keys are held weakly, so
     * entries disappear once a component is garbage collected. Values are Integer or null.
     */
    private static final Map cachedRowIndex = new WeakHashMap();
    private static final Map cachedColumnIndex = new WeakHashMap();

    /**
     * Returns null both for a component that was never cached and for one cached with no row, so
     * callers cannot tell these two cases apart.
     */
    private Integer getCachedRow(Object object) {
        return (Integer) cachedRowIndex.get(object);
    }

    /**
     * Collects index ranges reported by object. A no-arg method returns a collection; its size
     * comes from another no-arg method and its items from an int-index method. Each range gives
     * its begin and end through two no-arg methods, both inclusive. For example, ranges 2..4 and
     * 3..5 give [2, 3, 4, 5]. The HashSet drops duplicates and the result is sorted ascending. If
     * an exception stops the walk, the indices gathered so far are still returned.
     */
    private int[] getIndices(Object object) {
        Set<Integer> set = new HashSet<Integer>();
        try {
            Method method = object.getClass().getMethod(LookupStrings.resolveKey(emptyString),
                new Class[0]);
            Object ranges = method.invoke(object, new Object[0]);
            if (ranges != null) {
                method = ranges.getClass().getMethod(ClassFilter.unscramble(""), new Class[0]);
                // The cast unboxes; a result that is not an Integer throws ClassCastException,
                // which the catch below logs.
                int size = (Integer) method.invoke(ranges, new Object[0]);
                method = ranges.getClass().getMethod(LookupStrings.resolveKey(emptyString),
                    new Class[] { int.class });
                for (int i = 0; i < size; i++) {
                    Object range = method.invoke(ranges, new Object[] { i });
                    if (range != null) {
                        Method m1 =
                                range.getClass().getMethod(ClassFilter.unscramble(""), new Class[0]);
                        Method m2 =
                                range.getClass().getMethod(LookupStrings.resolveKey(emptyString),
                                    new Class[0]);
                        int begin = (Integer) m1.invoke(range, new Object[0]);
                        int end = (Integer) m2.invoke(range, new Object[0]);
                        // The inclusive bound means a range with begin greater than end adds
                        // nothing.
                        for (int j = begin; j <= end; j++) {
                            set.add(j);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            DebugLog.logDebug(ClassFilter.unscramble("") + e);
        }
        
        int[] ret = new int[set.size()];
        int index = 0;
        for (int v : set) {
            ret[index++] = v;
        }
        Arrays.sort(ret);
        return ret;
    }

    /**
     * Walks from cs up through its superclasses with getDeclaredField, so private fields declared
     * on any ancestor are found. The walk ends when getSuperclass returns null past Object, and
     * null is returned.
     */
    private Field findField(Class<?> cs, String name) {
    	Class<?> current = cs, parent = cs;
    	while (parent != null) {
    		try {
	    		Field field =
	                        current.getDeclaredField(name);
	    		return field;
			} catch (NoSuchFieldException e) {
				parent = current.getSuperclass();
				current = parent;
			}
    	}
    	return null;
    }
    
    /**
     * Calls a two-int method and casts the result to Rectangle; callers treat it as being in the
     * component's own coordinates and convert it to screen. Any failure, including a failed cast,
     * gives null.
     */
    private Rectangle getCellBounds(Object object, int row, int col) {
    	try
		{
		    Method m = object.getClass().getMethod(ClassFilter.unscramble(""),
		        new Class[] { int.class, int.class });
		    return (Rectangle) m.invoke(object, new Object[] { row, col });
		}
		catch (Exception e1)
		{
		    DebugLog.logDebug(LookupStrings.resolveKey(emptyString) + e1);
		}
		return null;
    }

    /**
     * Returns the rows whose cells satisfy a filter. The filter text is wrapped in a prefix and
     * suffix, parsed by RuleParser, and only the first rule is used. Keys that parse as integers
     * become column indices; other keys are skipped. For example, keys "0" and "2" keep the rows
     * where both column 0 and column 2 match. No rules, or no numeric key, gives an empty array.
     */
    private int[] filterRows(Object object, String filter) {
        List<Rule> rules =
                RuleParser.parseRules(LookupStrings.resolveKey(emptyString) + filter + ClassFilter.unscramble(""));
        if (rules == null || rules.isEmpty())
            return new int[0];

        Rule rule = rules.get(0);
        // Keys such as "1" and "01" both map to column 1, and the later entry replaces the earlier
        // one.
        Map<Integer, TextMatcher> map = new HashMap<Integer, TextMatcher>();
        for (Map.Entry<String, TextMatcher> entry : rule.rules.entrySet()) {
            int column = 0;
            try {
                column = Integer.parseInt(entry.getKey());
            }
            catch (NumberFormatException e) {
                continue;
            }
            map.put(column, entry.getValue());
        }

        if (map.isEmpty())
            return new int[0];

        List<Integer> ret = new ArrayList<Integer>();
        int rows = getRowCount(object);
        for (int row = 0; row < rows; row++) {
            boolean matches = true;

            for (Map.Entry<Integer, TextMatcher> entry : map.entrySet()) {
                int column = entry.getKey();
                String s = readCell(object, row, column);
                // matches2 receives null when readCell fails; how that counts is up to
                // TextMatcher.
                if (!entry.getValue().matches2(s)) {
                    matches = false;
                    break;
                }
            }
            // Rows are added in ascending order, so the array needs no sort.
            if (matches)
                ret.add(row);
        }

        int[] a = new int[ret.size()];
        int i = 0;
        for (int v : ret)
            a[i++] = v;

        return a;
    }

    /**
     * A result that is not an Integer, a null object, or any exception all count as zero columns.
     */
    private int getColumnCount(Object object) {
    	if (object == null)
    		return 0;
    	
        try {
            Method method = object.getClass().getMethod(ClassFilter.unscramble(""), new Class[0]);
            Object ret = method.invoke(object, new Object[0]);
            if (ret instanceof Integer)
                return (Integer) ret;
            else
                return 0;
        }
        catch (Exception e) {
            DebugLog.logDebug(LookupStrings.resolveKey(emptyString) + e);
        }
        return 0;
    }

	@Override
	public boolean matches(Object object, Rule rule)
	{
	    // Rejects objects that isList does not accept and rules whose pattern is neither null, the
	    // looked-up name, nor getTypeName.
	    if (!isList(object))
	        return false;
	
	    if (rule.pattern != null && !rule.pattern.equals(LookupStrings.resolveKey(emptyString)) && !rule.pattern.equals(getTypeName()))
	        return false;
	
	    // Clears this component's cached row and column first, so a failed match leaves no indices
	    // from an earlier call.
	    cacheIndices(object, null, null);
	    
	    TextMatcher rowMatcher = rule.rules.get(ClassFilter.unscramble(""));
	    // The column matcher has a second key, tried when the first is absent.
	    TextMatcher colMather = rule.rules.get(LookupStrings.resolveKey(emptyString));
	    if (colMather == null)
	    	colMather = rule.rules.get(ClassFilter.unscramble(""));
	    // The value matcher is stored under the empty-string constant key.
	    TextMatcher valueMatcher = rule.rules.get(emptyString);
	    
	    // 取出object内部的数据控件
	    Object jlist = resolveNode(object);
	    
	    // 先取出当前有多少行, 多少列

        int rowCount = -1;
        // rowCount starts at -1 to mark it as unknown. getRowCount never fails below 0 except on a
        // negative reported count, so the field fallback below mostly runs when jlist is null.
        if (jlist != null) {
            rowCount = getRowCount(jlist);
        }
        try {
	        // 尝试通过object的字段取得行数
	        if (rowCount < 0) {
	        	// Fallback: a field found by name anywhere in the class hierarchy holds an object
	        	// that is asked for the count by one no-arg method, or by another if the first
	        	// does not exist.
	        	Field f = findField(object.getClass(), LookupStrings.resolveKey(emptyString));
	        	if (f != null) {
	        		f.setAccessible(true);
	        		Object obj = f.get(object);
	        		if (obj != null) {
	        			try {
	        				Method m = obj.getClass().getMethod(ClassFilter.unscramble(""), new Class[0]);
	        				// A result that is not an Integer throws ClassCastException, which
	        				// only the outer catch handles, leaving rowCount unchanged.
	        				Integer value = (Integer) m.invoke(obj, new Object[0]);
	        				if (value != null)
	        					rowCount = value;
	        			} catch (NoSuchMethodException e)
	        			{
	        				// 改用另一个无参方法
	        				try {
	        					Method m = obj.getClass().getMethod(LookupStrings.resolveKey(emptyString), new Class[0]);
		        				Integer value = (Integer) m.invoke(obj, new Object[0]);
		        				if (value != null)
		        					rowCount = value;
		        			} catch (Exception e2)
		        			{
		        				
		        			}
	        			}
	        		}
	        	}        	
	        }
		} catch (Exception e1)
		{

		}
        
        // 无法取得时按0行处理
        if (rowCount < 0)
        	rowCount = 0;
        
        // The fallback test here is colCount <= 0, unlike rowCount < 0 for rows, so a data control
        // that reports zero columns still triggers the field lookup.
        int colCount = 0;
        if (jlist != null) {
            colCount = getColumnCount(jlist);
        }
        
        try {
            // 尝试通过object的字段取得列数
	        if (colCount <= 0) {
	        	Field f = findField(object.getClass(), ClassFilter.unscramble(""));
	        	if (f != null) {
	        		f.setAccessible(true);
	        		Object obj = f.get(object);
	        		if (obj != null) {
	        			try {
	        				Method m = obj.getClass().getMethod(LookupStrings.resolveKey(emptyString), new Class[0]);
	        				Integer value = (Integer) m.invoke(obj, new Object[0]);
	        				if (value != null)
	        					colCount = value;
	        			} catch (NoSuchMethodException e)
	        			{
	        				// 改用另一个无参方法
	        				try {
	        					Method m = obj.getClass().getMethod(ClassFilter.unscramble(""), new Class[0]);
		        				Integer value = (Integer) m.invoke(obj, new Object[0]);
		        				if (value != null)
		        					colCount = value;
		        			} catch (Exception e2)
		        			{
		        				
		        			}
	        			}
	        		}
	        	}        	
	        }
		} catch (Exception e1)
		{

		}
        
        // Logs the component's identity hash in hex together with the two counts.
        DebugLog.logDebug(String.format(LookupStrings.resolveKey(emptyString), Integer.toHexString(object.hashCode()), rowCount, colCount));
        
        /* 有valueMatcher时：行列都给定则只检查该单元格；只给定行或列则沿该行或该列查找；
         * 		都没给定则遍历全部单元格。找到第一个匹配即保存索引并返回true，否则返回false。
         * 没有valueMatcher时：只保存给定的行列索引并返回true。
         */
	    int r = -1, c = -1;
	    if (rowMatcher != null) {
	    	try {
				// A negative index counts from the end: with rowCount 5, r = -1 becomes 4. When
				// rowCount is 0, -1 stays -1 and the range check below is skipped, so the row
				// counts as not given.
				r = Integer.parseInt(rowMatcher.text);
				if (r < 0)
					r += rowCount;
			} catch (NumberFormatException e) {
				DebugLog.logDebug(ClassFilter.unscramble("") + rowMatcher.text);
				return false;
			}
		    if (rowCount > 0 && (r < 0 || r >= rowCount)) {
		    	DebugLog.logDebug(LookupStrings.resolveKey(emptyString) + r + ClassFilter.unscramble("") + (rowCount - 1) +
	                    LookupStrings.resolveKey(emptyString));
                return false;
            }
	    }
	    
	    if (colMather != null) {
		    try {
				// With colCount 3, c = -1 becomes 2. The range check always applies here, so any
				// given column fails when colCount is 0.
				c = Integer.parseInt(colMather.text);
				if (c < 0)
					c += colCount;
			} catch (NumberFormatException e) {
				DebugLog.logDebug(ClassFilter.unscramble("") + colMather.text);
				return false;
			}
		    if (c < 0 || c >= colCount) {
                DebugLog.logDebug(LookupStrings.resolveKey(emptyString) + c + ClassFilter.unscramble("") + (colCount - 1) +
                    LookupStrings.resolveKey(emptyString));
                return false;
            }
	    }
	    
	    if (valueMatcher != null) {
	    	if (jlist == null)
	    	{
		    	DebugLog.logDebug(ClassFilter.unscramble(""));
		    	return false;
	    	}
	    	
	    	// The first match wins: a single cell when both indices are set, a row scanned left to
	    	// right, a column scanned top to bottom, or all cells in row-major order. On a miss
	    	// the cache stays cleared from the earlier call.
	    	if (r != -1 && c != -1) {
	            String s = readCell(jlist, r, c);
	            DebugLog.logDebug(LookupStrings.resolveKey(emptyString) + r + ClassFilter.unscramble("") + c + LookupStrings.resolveKey(emptyString) + s
	                    + ClassFilter.unscramble("") + valueMatcher.text);
	            boolean ret = valueMatcher.matches2(s);
	            if (ret) {
	                cacheIndices(object, r, c);
	                return true;
	            }
	            return false;
	    	} else if (r != -1) {
	    		for (c = 0; c < colCount; c++) {
	    			String s = readCell(jlist, r, c);
	    			boolean ret = valueMatcher.matches2(s);
	    			if (ret) {
	    				cacheIndices(object, r, c);
	    				return true;
	    			}
	    		}
	    		DebugLog.logDebug(LookupStrings.resolveKey(emptyString) + r);
	    		return false;
	    	}	else if (c != -1) {
	            for (r = 0; r < rowCount; r++) {
	                String s = readCell(jlist, r, c);
	    			boolean ret = valueMatcher.matches2(s);
	    			if (ret) {
	    				cacheIndices(object, r, c);
	    				return true;
	    			}
	            }
	            DebugLog.logDebug(ClassFilter.unscramble("") + c);
	            return false;
	    	} else {
	    		// Row-major order: every column of row 0 is checked before row 1.
	    		for (r = 0; r < rowCount; r++) {
	    			for (c = 0; c < colCount; c++) {
	    	            String s = readCell(jlist, r, c);
	    				boolean ret = valueMatcher.matches2(s);
	    				if (ret) {
	    					cacheIndices(object, r, c);
	    					return true;
	    				}
	    			}
	    		}
	    		DebugLog.logDebug(LookupStrings.resolveKey(emptyString));
	    		return false;
	    	}
	    }
	
	    // Without a value matcher the given indices are stored as they are, and -1 becomes null,
	    // so the match succeeds even when no row or column was given.
	    cacheIndices(object, r!=-1?r:null, c!=-1?c:null);
	
	    return true;
	}

    // 取出object内部的数据控件：先调用无参方法，再按字段名或字段类型查找
	private static Object resolveNode(Object object)
	{
	    // When the no-arg method exists, its result is returned even if null, and no field search
	    // is made. Exceptions other than NoSuchMethodException, such as InvocationTargetException,
	    // go to the outer catch and give null.
	    try {
	    	try {
	    		Method m = object.getClass().getMethod(LookupStrings.resolveKey(emptyString), new Class[0]);
	    		return m.invoke(object, new Object[0]);
		    }
	    	catch (NoSuchMethodException e)
	    	{
	    		DebugLog.logDebug(ClassFilter.unscramble(""));
	    	}
	    	
	    	// 沿类层次逐级查找字段
	    	Class<?> cs = object.getClass();
	    	Class<?> parent = cs;
	        while (cs != null) {
	    		try {
					// 按给定的字段名
					Field f = parent.getDeclaredField(LookupStrings.resolveKey(emptyString));
					f.setAccessible(true);
			    	return f.get(object);
				} catch (NoSuchFieldException e) {
				}
	    		
				// 按字段类型
				for (Field f : parent.getDeclaredFields()) {
					if (f.getType().getName().equals(emptyString)) {
						f.setAccessible(true);
				    	return f.get(object);
					}
				}
	    		
				cs = parent.getSuperclass();
				parent = cs;
	        }
	        
	        // 找不到
	    	DebugLog.logDebug(ClassFilter.unscramble(""));
	    	return null;
    	} 
	    catch (Exception e) {
	    	// The failure is both logged and printed to standard error.
	    	DebugLog.logDebug(LookupStrings.resolveKey(emptyString) + e.toString());
	    	e.printStackTrace();
	    }
	    
	    return null;
	}

    /**
     * One readCell per column of the given row; cells that fail are null in the array.
     */
    private String[] getRowValues(Object object, int row) {
        String[] ret = new String[getColumnCount(object)];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = readCell(object, row, i);
        }
        return ret;
    }
	
	@Override
	public boolean isList(Object object)
	{
	    if (object == null)
	        return false;
	
	    // Compares the exact runtime class name, so subclasses of the target class are not
	    // accepted.
	    if (emptyString.equals(object.getClass().getName()))
	        return true;
	
	    return false;
	}

    /**
     * Writes every cell to a new temp file and returns its absolute path. Cells in a row are
     * joined by a separator that is not written after the last column, and each row is followed by
     * a terminator. Null cells are written as the empty-string constant. A cell that contains any
     * of three substrings is wrapped in a prefix and suffix, with one substring replaced inside
     * it. The file is not deleted here.
     */
    private String dumpToTempFile(Object object) {
        try {
            File file = File.createTempFile(ClassFilter.unscramble(""), LookupStrings.resolveKey(emptyString));
            FileWriter writer = new FileWriter(file);
            int rowCount = getRowCount(object);
            int colCount = getColumnCount(object);
            for (int r = 0; r < rowCount; r++) {
                for (int c = 0; c < colCount; c++) {
                    String s = readCell(object, r, c);
                    if (s == null)
                        s = emptyString;
                    if (s.contains(ClassFilter.unscramble("")) || s.contains(LookupStrings.resolveKey(emptyString)) ||
                        s.contains(ClassFilter.unscramble(""))) {
                        s = LookupStrings.resolveKey(emptyString) + s.replace(ClassFilter.unscramble(""), LookupStrings.resolveKey(emptyString)) +
                            ClassFilter.unscramble("");
                    }
                    writer.write(s);
                    if (c < colCount - 1)
                        writer.write(LookupStrings.resolveKey(emptyString));
                }
                writer.write(ClassFilter.unscramble(""));
            }
            writer.close();
            return file.getAbsolutePath();
        }
        catch (IOException e) {
            DebugLog.logDebug(LookupStrings.resolveKey(emptyString) + e.toString());
        }
        return null;
    }

	/**
	 * Builds the component's type name plus an optional detail section made from the cached
	 * indices. Row and column parts appear when their cached value is set and is not -1. The cell
	 * text is added when row and column are both cached, the inner control resolves and the text
	 * is non-empty. Separators go in only after an earlier part, and the section is wrapped only
	 * when it is non-empty.
	 */
	@Override
	public String describeSelectedItem(Object object)
	{
        StringBuilder b = new StringBuilder();
        b.append(LookupStrings.resolveKey(emptyString));
        b.append(getTypeName());
        StringBuilder b1 = new StringBuilder();
        Integer row = getCachedRow(object);
        Integer col = getCachedColumn(object);
        if (row != null && row != -1)
        	b1.append(ClassFilter.unscramble("")).append(row);
        if (col != null && col != -1) {
        	if (b1.length() > 0)
            	b1.append(LookupStrings.resolveKey(emptyString));
            b1.append(ClassFilter.unscramble("")).append(col);
            
            Object o = resolveNode(object);
            if (o != null && row != null && row != -1) {
	            String s = readCell(o, row, col);
	            if (s != null && s.length() > 0) {
	            	if (b1.length() > 0)
		            	b1.append(LookupStrings.resolveKey(emptyString));
	            	b1.append(ClassFilter.unscramble("")).append(s);
	            }
        	}
        }
        
        if (b1.length() > 0)
        	b.append(LookupStrings.resolveKey(emptyString)).append(b1).append(ClassFilter.unscramble(""));
        return b.toString();
	}

	@Override
	public void setProperty(Object object, String name, Object value)
	{
	    // Only one property name, compared case-insensitively, has an effect; value is ignored and
	    // the inner control's contents are selected through selectItem.
	    if (ClassFilter.unscramble("").equalsIgnoreCase(name)) {
	    	Object o = resolveNode(object);
	    	if (o != null)
	    		selectItem(o);
	    }
	}

	@Override
	public Object[] getPropertyValues(Object object, Rule rule)
	{
	    // 基本条件检查
	    if (!isList(object))
	        return null;
	
	    // The rule argument is not consulted; the result depends only on the cached indices.
	    Integer nRow = getCachedRow(object);
	    Integer nCol = getCachedColumn(object);
	    if (nRow == null || nCol == null || nRow < 0 || nCol < 0)
	        return new Object[] { object }; // 无具体的选项
	
	    Object list = resolveNode(object);
	    if (list == null) {
	    }
	
	    // 首先，滚动到对应项
	    scrollTo(object, nRow);
	    
	    // Returns the component plus the cell rectangle in scaled screen coordinates, or the
	    // component alone when no bounds are available.
	    Rectangle rectangle = getCellBounds(object, nRow, nCol);
	    if (rectangle != null) {
	        Point point = new Point(rectangle.x, rectangle.y);
	        SwingUtilities.convertPointToScreen(point, (Component) object);
	        rectangle.setLocation(point);
	        rectangle = ScreenScaling.scaleRectangleToScreen(rectangle);
	        return new Object[] { object, rectangle };
	    }
	    else {
	        return new Object[] { object }; // 无具体的选项
	    }
	}

	private Integer getCachedColumn(Object object)
	{
	    return (Integer) cachedColumnIndex.get(object);
	}

	/**
	 * A null object, a result that is not an Integer, or any exception all count as zero rows.
	 */
	private int getRowCount(Object object) {
		if (object == null)
			return 0;
		
        try {
            Method method = object.getClass().getMethod(ClassFilter.unscramble(""), new Class[0]);
            Object ret = method.invoke(object, new Object[0]);
            if (ret instanceof Integer)
                return (Integer) ret;
        }
        catch (Exception e) {
            DebugLog.logDebug(LookupStrings.resolveKey(emptyString) + e);
        }
        	        
        return 0;
    }

	// 内部调用，滚动到指定行
	private void scrollTo(Object object, int row) {
        // Scrolls the inner control to the given row at column 0 with its two-int method. Only
        // when that method does not exist does it fall back to scrollRectToVisible on the outer
        // component, if that is a JComponent. Other exceptions are just logged.
        try {
            // 先取出内部的数据控件
            Object list = resolveNode(object);
            if (list == null)
                return;

            // 先尝试数据控件上带行列参数的方法
            try {
                Method method = list.getClass().getMethod(ClassFilter.unscramble(""), new Class[] { int.class, int.class });
                method.invoke(list, new Object[] { row, 0 });
            }
            catch (NoSuchMethodException e) {
            	// 否则用JComponent的scrollRectToVisible
            	if (object instanceof JComponent) {
            		JComponent comp = (JComponent) object;
            		Rectangle rc = getCellBounds(object, row, 0);
            		if (rc != null) {
            			comp.scrollRectToVisible(rc);
            		}
            	}
            }
        }
        catch (Exception e) {
            DebugLog.logDebug(LookupStrings.resolveKey(emptyString) + e);
        }
	}
	
    // 内部调用，选择控件中的内容
	private void selectItem(Object object) {
        // Gets a model from the control and calls a no-arg method on it. If that method does not
        // exist, the range 0,0 to rows-1,columns-1 is passed to a four-int model method, followed
        // by a no-arg call on the control; for example, 3 rows and 2 columns give (0, 0, 2, 1). A
        // control with no rows or no columns is left untouched.
        try {
            // 调用无参方法取得模型对象
            Method method =
                    object.getClass().getMethod(LookupStrings.resolveKey(emptyString), new Class[0]);
            Object model = method.invoke(object, new Object[0]);
            if (model == null)
                return;

            try {
                // 先尝试模型自身的无参方法
                method =
                        model.getClass().getMethod(ClassFilter.unscramble(""), new Class[0]);
                method.invoke(model, new Object[0]);
            } catch (NoSuchMethodException e)
            {
            	// 如无，则选中从第一行第一列到最后一行最后一列的范围
            	int rows = getRowCount(object);
            	int columns = getColumnCount(object);
            	
            	if (rows > 0 && columns > 0) {
                	try
					{
					    method =
					            model.getClass().getMethod(LookupStrings.resolveKey(emptyString),
					                new Class[] { int.class, int.class, int.class, int.class });
					    method.invoke(model,
					        new Object[] { 0, 0, rows - 1, columns - 1 });
					    
					    // 再调用object自身的无参方法
					    method =
					            object.getClass().getMethod(ClassFilter.unscramble(""), new Class[0]);
					    method.invoke(object, new Object[0]);
					}
					catch (Exception e1)
					{
		  		      DebugLog.logDebug(LookupStrings.resolveKey(emptyString) + e1);
					}
            	}
            	
            }
        }
        catch (Exception e) {
            DebugLog.logDebug(ClassFilter.unscramble("") + e);
        }
	}

	@Override
	public Object[] describeComponent(Component parent, int x, int y)
	{
	    // parent is already typed as Component, so this check only rejects null.
	    if (!(parent instanceof Component))
	        return null;
	
	    // 把屏幕坐标转换为相对于parent的坐标
	    try {
	        Component parentComponent = parent;
	        Point point = new Point(x, y);
	        // point becomes parent-relative for the cell lookup, while x and y stay in screen
	        // coordinates for the child test below.
	        SwingUtilities.convertPointFromScreen(point, parentComponent);
	        DebugLog.logDebug(LookupStrings.resolveKey(emptyString) + point);
	
	        // 取出内部的数据控件
	        Object list = resolveNode(parent);
	        if (list == null)
	            return null;
	
	        try {
		        // 判断子组件
		        Method method =
		                list.getClass().getMethod(ClassFilter.unscramble(""), new Class[0]);
		        // A no-arg method on the inner control gives an object whose boolean flag, when
		        // true, exposes a child component. If that child is visible and contains the
		        // screen point, the child and its screen bounds are returned ahead of any cell.
		        Object ret = method.invoke(list, new Object[0]);
		        if (ret != null) {
		        	method =
		        			ret.getClass().getMethod(LookupStrings.resolveKey(emptyString), new Class[0]);
		        	boolean b = (Boolean) method.invoke(ret, new Object[0]);
		        	if (b) {
		        		method = ret.getClass().getMethod(ClassFilter.unscramble(""), new Class[0]);
		        		Component comp = (Component) method.invoke(ret, new Object[0]);
		        		if (comp != null && comp.isVisible()) {
		        			Point point2 = new Point(x, y);
		        	        SwingUtilities.convertPointFromScreen(point2, comp);
		        	        if (comp.contains(point2)) {
			        			DebugLog.logDebug(LookupStrings.resolveKey(emptyString) + comp.getClass().getName());
				        		// getBounds supplies the size; the location is replaced by the
				        		// child's own origin converted to screen.
				        		Rectangle rect = comp.getBounds();
				        		point = new Point(0, 0);
				        		SwingUtilities.convertPointToScreen(point, comp);
				        		rect.setLocation(point);
				        		rect = ScreenScaling.scaleRectangleToScreen(rect);
				        		return new Object[] { comp, rect };
		        	        }
		        		}
		        	}
		        }
	        } catch (Exception e1)
	        {
	        	DebugLog.logDebug(ClassFilter.unscramble("") + e1);
	        }
	        
	        // 按坐标取得单元格
	        try {
	            Method method =
	                    parent.getClass().getMethod(LookupStrings.resolveKey(emptyString), new Class[] { int.class,
	                        int.class });
	
	            // A two-int method maps the parent-relative point to a cell object, whose row and
	            // column are read from two public int fields. A null cell clears the cache and
	            // gives null.
	            Object ret = method.invoke(parent, new Object[] { point.x, point.y });
	            int rowIndex = -1;
	            int colIndex = -1;
	            if (ret == null) {
	                cacheIndices(parent, rowIndex, colIndex);
	                return null;
	            }
	            else {
	                Field f;
	                f = ret.getClass().getField(ClassFilter.unscramble(""));
	                rowIndex = f.getInt(ret);
	                f = ret.getClass().getField(LookupStrings.resolveKey(emptyString));
	                colIndex = f.getInt(ret);
	                // Caching here means later getPropertyValues calls refer to the cell under the
	                // point.
	                cacheIndices(parent, rowIndex, colIndex);
	                
                    StringBuilder builder = new StringBuilder();
                    builder.append(ClassFilter.unscramble("")).append(rowIndex);
                    builder.append(LookupStrings.resolveKey(emptyString)).append(colIndex);
                    
                    // 取得单元格的矩形
                    Rectangle rectangle = getCellBounds(parent, rowIndex, colIndex);
                    if (rectangle != null) {
                    	builder.append(ClassFilter.unscramble("")).append(rectangle);
                        
                        // 转换矩形，然后返回
                        Point point3 = new Point(rectangle.x, rectangle.y);
                        SwingUtilities.convertPointToScreen(point3, parentComponent);
                        rectangle.setLocation(point3);
                        rectangle = ScreenScaling.scaleRectangleToScreen(rectangle);
                    }
                    
                    // The cell text is read from the inner control and used only in the log line.
                    String cellText = readCell(list, rowIndex, colIndex);
                    if (cellText != null) {
                    	builder.append(LookupStrings.resolveKey(emptyString)).append(cellText);
                    }
	                DebugLog.logDebug(builder.toString());
	
	                return new Object[] { parentComponent, rectangle };
	            }
	        }
	        catch (Exception e) {
	            // 此处不记录日志
	        }
	    }
	    catch (Exception e) {
	        DebugLog.logDebug(ClassFilter.unscramble("") + e);
	    }
	
	    return null;
	}

	@Override
	public Object[] getPropertyValues(Object object, String name) 
	{
	    // 友好的调试信息
	    DebugLog.logDebug(ClassFilter.unscramble("") + name);
	
	    // 逐个属性检查，属性名大小写不敏感
	    try {
	        // Dispatches on the property name, mostly compared case-insensitively; the first
	        // branch that matches wins. Every branch returns a one-element array except the
	        // rectangle branch, and any exception gives null.
	        if (emptyString.equalsIgnoreCase(name) || emptyString.equals(name)) {
	        	// 调用内部控件的无参方法
	        	Object node = resolveNode(object);
	        	if (node != null) {
	        		Method m = node.getClass().getMethod(LookupStrings.resolveKey(emptyString), new Class<?>[0]);
	        		Object val = m.invoke(node, new Object[0]);
	        		DebugLog.logDebug(ClassFilter.unscramble("") + val);
	        		
	                return new Object[] { val };
	        	}

	        	DebugLog.logDebug(LookupStrings.resolveKey(emptyString));
	            return null;
	        }
	        else if (ClassFilter.unscramble("").equalsIgnoreCase(name)) {
	            // Row and column branches return the cached index boxed, or null when nothing is
	            // cached.
	            Integer index = getCachedRow(object);
	            if (index != null) {
	                return new Object[] { index };
	            }
	            return null;
	        }
	        else if (LookupStrings.resolveKey("").equalsIgnoreCase(name) || ClassFilter.unscramble("").equalsIgnoreCase(name)) {
	            Integer index = getCachedColumn(object);
	            if (index != null) {
	                return new Object[] { index };
	            }
	            return null;
	        }
	        else if (LookupStrings.resolveKey("").equalsIgnoreCase(name)) {
	            Integer index = getCachedRow(object);
	            if (index != null) {
	            	Object node = resolveNode(object);
	            	if (node != null) {
	                    // Joins every cell of the cached row; for the column branch below, every
	                    // cell of the cached column.
	                    String[] values = getRowValues(node, index);
	                    return new Object[] { ArrayJoiner.joinStrings(values) };
	            	}
	            }
	            return null;
	        }
	        else if (ClassFilter.unscramble("").equalsIgnoreCase(name) || LookupStrings.resolveKey("")
	            .equalsIgnoreCase(name)) {
	            Integer index = getCachedColumn(object);
	            if (index != null) {
	            	Object node = resolveNode(object);
	            	if (node != null) {
	                    String[] values = getColumnValues(node, index);
	                    return new Object[] { ArrayJoiner.joinStrings(values) };
	            	}
	            }
	            return null;
	        }
	        else if (emptyString.equalsIgnoreCase(name) || ClassFilter.unscramble("").equals(name)) {
	        	// 调用内部控件的无参方法
	        	Object node = resolveNode(object);
	        	if (node != null) {
	        		Method m = node.getClass().getMethod(LookupStrings.resolveKey(emptyString), new Class<?>[0]);
	        		Object val = m.invoke(node, new Object[0]);
	        		DebugLog.logDebug(ClassFilter.unscramble("") + val);
	
                    return new Object[] { val };
	        	}

	        	DebugLog.logDebug(LookupStrings.resolveKey(emptyString));
	            return null;
	        }
	        else if (emptyString.equalsIgnoreCase(name)) {
	            Integer index0 = getCachedRow(object);
	            Integer index1 = getCachedColumn(object);
	            // Needs both cached indices to be non-negative before reading that one cell's text
	            // from the inner control.
	            if (index0 != null && index1 != null && index0 >= 0 && index1 >= 0) {
	            	// 返回当前值
	            	Object node = resolveNode(object);
	            	if (node != null) {
	            		String val = readCell(node, index0, index1);
	            		DebugLog.logDebug(ClassFilter.unscramble("") + val);
	                    return new Object[] { val };
	            	}
	            }
	            return null;
	        }
	        else if (emptyString.equalsIgnoreCase(name)) {
	            Integer index0 = getCachedRow(object);
	            Integer index1 = getCachedColumn(object);
	            if (index0 != null && index1 != null && index0 >= 0 && index1 >= 0) {
		            // Returns x, y, width and height of the cached cell in scaled screen
		            // coordinates, or null when its bounds cannot be read.
		            Rectangle rectangle = getCellBounds(object, index0, index1);
		            if (rectangle != null)
		            {
			            DebugLog.logDebug(LookupStrings.resolveKey(emptyString) + rectangle);
		                Point location = new Point(rectangle.x, rectangle.y);
		                SwingUtilities.convertPointToScreen(location, (Component) object);
		                rectangle.setLocation(location);
		                rectangle = ScreenScaling.scaleRectangleToScreen(rectangle);
		                return new Object[] { rectangle.x, rectangle.y, rectangle.width, rectangle.height };
		            }
		            else {
		            	return null;
		            }
	            }
	            
	            // 否则返回当前控件的矩形
	            if (object instanceof Component) {
	            	Component comp = (Component) object;
	            	Rectangle rectangle = comp.getBounds();
	        		Point point = new Point(0, 0);
	        		SwingUtilities.convertPointToScreen(point, comp);
	        		rectangle.setLocation(point);
	                rectangle = ScreenScaling.scaleRectangleToScreen(rectangle);
	                return new Object[] { rectangle.x, rectangle.y, rectangle.width, rectangle.height };
	            }
	            
	            return null;
	            
	        } else if (ClassFilter.unscramble("").equalsIgnoreCase(name)) {
	        	String description = describeSelectedItem(object);
	        	return new Object[] { description };
	        }
	        else if	(LookupStrings.resolveKey("").equalsIgnoreCase(name)) {
	        	Object node = resolveNode(object);
	        	if (node == null)
	        		return null;
	        	String[][] table = getTable(node);
	        	// Returns the whole table as a single string built by ArrayJoiner.joinStringTable
	        	// from getTable.
	        	return new Object[] { ArrayJoiner.joinStringTable(table) };
	        }
	        else if (ClassFilter.unscramble("").equalsIgnoreCase(name)) {
	            Object node = resolveNode(object);
	            if (node == null)
	                return null;
	            return new Object[] { dumpToTempFile(node) };
	        }
	        else if (emptyString.equalsIgnoreCase(name)) {
	            Object node = resolveNode(object);
	            if (node == null)
	                return null;
	            // Returns the sorted int array from getIndices itself, not a joined string.
	            return new Object[] { getIndices(node) };
	        }
	        else if (name != null && name.startsWith(LookupStrings.resolveKey(emptyString))) {
	            // Everything after the first seven characters of the name is the filter text; the
	            // matching row numbers come back joined by ArrayJoiner.joinInts.
	            String filter = name.substring(7);
	            Object node = resolveNode(object);
	            if (node == null)
	                return null;
	            return new Object[] { ArrayJoiner.joinInts(filterRows(node, filter)) };
	        }
	    }
	    catch (Exception e) {
	        DebugLog.logDebug(ClassFilter.unscramble("") + e.toString());
	        e.printStackTrace();
	    }
	    return null;
	}

    private String[] getColumnValues(Object object, int c) {
        // One readCell per row of the given column; cells that fail are null in the array.
        String[] ret = new String[getRowCount(object)];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = readCell(object, i, c);
        }
        return ret;
    }

    /**
     * Stores null for both a null index and -1, so the key stays present with a null value and the
     * getCached methods return null, the same as for a component never cached. Each call
     * overwrites both maps for the object.
     */
    private void cacheIndices(Object object, Integer row1, Integer col1) {
        // 设置缓存的东东
        if (row1 != null && row1 != -1)
            cachedRowIndex.put(object, row1);
        else
            cachedRowIndex.put(object, null);
        if (col1 != null && col1 != -1)
            cachedColumnIndex.put(object, col1);
        else
            cachedColumnIndex.put(object, null);
    }

}
