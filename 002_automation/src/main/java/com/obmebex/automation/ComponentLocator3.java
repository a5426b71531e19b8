/*
 * Locates, describes and measures an indexed sub-element inside one component class, working only
 * through reflection on declared methods and fields with decoded names. The chosen index is kept
 * as a JComponent client property, and that shared state links the calls: canHandle and findAt set
 * or clear it, and describe, findChildren and handleCall read it. Rectangles handed out are
 * converted from component to screen coordinates and then passed through
 * DisplayScale.scaleRectangle. Most reflective failures turn into null, empty or fallback results
 * instead of exceptions.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class ComponentLocator3 implements ResultHandler {

	private static final String EMPTY_TEXT_A = "";
	private static final String EMPTY_TEXT_B = "";
	
	@Override
	public boolean isSupported(Object target) {
		if (target != null) {
			String name = target.getClass().getName();		
			// The class name must match exactly, so a subclass of the matched class is rejected.
			if ("".equals(name)) 			
				return true;
		}
		return false;
	}

	@Override
	public boolean canHandle(Object component, ConfigBlock block) {
		// Clears any index left by an earlier call, so a failed match never leaves a stale index
		// behind.
		setIndexProperty(component, null);
		if (!isSupported(component)) return false;
		// A null block name accepts any block; otherwise the name must be one of the two accepted
		// names.
		if (block.name != null && 
				!block.name.equals(KeyDecoder.decode("")) && 
				!block.name.equals(getName2())) return false;
		StringMatcher value = (StringMatcher)block.entries.get(NameDecoder.decode(""));  
		StringMatcher text = (StringMatcher)block.entries.get(""); 

		// A numeric entry takes priority over a text scan. For example, a value of "2" with a text
		// entry requires the text at index 2 to match before 2 is stored. A value that does not
		// parse, such as "abc", returns false and gets no text-scan fallback.
		if (value != null) {
			try {
				int ind = Integer.parseInt(value.value);
				if (text != null) {
					if (!text.matches2(getTextAt(component, ind))) return false;
				}
				setIndexProperty(component, new Integer(ind));
				return true;
			} catch (Exception ex) {
				return false;
			}
		}
		// Scans indices 0 to n-1 and stores the first one whose text matches; when countChildren
		// fails it returns 0, so this path yields false.
		if (text != null) {
			int n = countChildren(component);
			for (int i = 0; i < n; i++) {
				if (text.matches2(getTextAt(component, i))) {
					setIndexProperty(component, new Integer(i));
					return true;
				}
			}
			return false;
		}
		// With neither entry present the block matches and no index is stored.
		return true;
	}	

	
	/**
	 * getDeclaredMethod sees only methods declared on the concrete class, not inherited ones. A
	 * null result keeps EMPTY_TEXT_B, while any exception yields EMPTY_TEXT_A.
	 */
	private String getTextAt(Object component, int index) {		
		String text = EMPTY_TEXT_B;
		try {
			Method method = component.getClass().getDeclaredMethod(KeyDecoder.decode(""), 
					new Class[]{Integer.TYPE});
			method.setAccessible(true);
			Object v = method.invoke(component, new Object[]{ new Integer(index) });
			if (v != null) text = v.toString();
		} catch (Exception ex) {
			text = EMPTY_TEXT_A;
		}
		return text;
	}

	/**
	 * Returns 0 on any failure, including a ClassCastException when the method does not return an
	 * Integer.
	 */
	private int countChildren(Object component) {
		try {
			Method method = component.getClass().getDeclaredMethod(NameDecoder.decode(""),	
					new Class[0]);
			method.setAccessible(true);
			Object ret = method.invoke(component, new Object[0]);
			return ((Integer)ret).intValue();
		} catch (Exception ex) {
			return 0;
		}
	}

	@Override
	public String describe(Object component) {
		Integer index = getIndexProperty(component);
		// A stored index takes precedence; only a missing or negative one falls back to the
		// reflective selection call.
		if (index == null || index.intValue() < 0) {
			// no stored index: fall back to the component's own selection
			try {
				Method method = component.getClass().getDeclaredMethod(KeyDecoder.decode(""), new Class[0]);
				method.setAccessible(true);
				Integer selected = (Integer)method.invoke(component, new Object[0]);
				if (selected != null) index = selected;
			} catch (Exception ex) {
			}
		}
		if (index != null && index.intValue() >= 0) {
			try {
				Method method = component.getClass().getDeclaredMethod(NameDecoder.decode(""), new Class[0]);
				method.setAccessible(true);
				int count = ((Integer)method.invoke(component, new Object[0])).intValue();
				// An index at or beyond the element count gives an empty description rather than
				// an exception.
				if (index.intValue() >= count) return "";
				method = component.getClass().getDeclaredMethod(KeyDecoder.decode(""), new Class[] { Integer.TYPE });
				method.setAccessible(true);
				Object v = method.invoke(component, new Object[] { index });
				String text = v != null ? v.toString() : "";
				// Joins decoded separators around the handler name, the index and the element
				// text.
				return NameDecoder.decode("") + getName2() + KeyDecoder.decode("") + index + 
						NameDecoder.decode("") + text + KeyDecoder.decode("");
			} catch (Exception ex) {
				return "";
			}
		}
		return "";
	}

	@Override
	public void setProperty(Object component, String name, Object value) {
	}

	
	/**
	 * Returns null for a non-JComponent or for a property that is not an Integer, and every caller
	 * treats that as no selection.
	 */
	private Integer getIndexProperty(Object component) {
		if (component instanceof JComponent) {
			Object ret = ((JComponent)component).getClientProperty(EMPTY_TEXT_A);
			if (ret instanceof Integer) return (Integer)ret;
		}
		return null;
	}

	/**
	 * Passing null removes the client property, which is how canHandle and findAt clear the
	 * selection.
	 */
	private void setIndexProperty(Object component, Integer index) {		
		if (component instanceof JComponent) {
			((JComponent)component).putClientProperty(EMPTY_TEXT_A, index);			
		}
	}
	
	@Override
	public String getName2() {
		return NameDecoder.decode("");
	}


	@Override
	public Object[] findAt(Component base, int x, int y) {
		try {
			Point p = new Point(x, y);
			// The incoming point is in screen coordinates and is converted to component
			// coordinates before any hit test.
			SwingUtilities.convertPointFromScreen(p, base);
			Class cls = base.getClass();
			Field field = cls.getDeclaredField(NameDecoder.decode(""));			
			field.setAccessible(true);
			// The start index comes from a field and the end index from a method; together they
			// form the half-open range that the loop below scans.
			int startIndex = ((Integer)field.get(base)).intValue();

			Method method = cls.getDeclaredMethod(KeyDecoder.decode(""), new Class[0]);
			method.setAccessible(true);
			int endIndex = ((Integer)method.invoke(base, new Object[0])).intValue();

			method = cls.getDeclaredMethod(NameDecoder.decode(""), new Class[] { Integer.TYPE });
			method.setAccessible(true);

			Method method2 = cls.getDeclaredMethod(KeyDecoder.decode(""), new Class[] { Integer.TYPE });
			method2.setAccessible(true);

			field = cls.getDeclaredField(NameDecoder.decode(""));
			field.setAccessible(true);
			int rowHeight = ((Integer)field.get(base)).intValue();

			// Only points whose y is at most the row height are tested; any other point falls
			// through to clearing the index.
			if (p.y <= rowHeight) {
				for (int i = startIndex; i < endIndex; i++) {
					int rowStart = ((Integer)method.invoke(base, new Object[]{ new Integer(i) })).intValue();
					int rowWidth = ((Integer)method2.invoke(base, new Object[]{ new Integer(i) })).intValue();
					// The hit test is half-open: with rowStart 40 and rowWidth 30, x from 40 to 69
					// matches but 70 does not.
					if (p.x >= rowStart && p.x < rowStart + rowWidth) {
						setIndexProperty(base, new Integer(i));
						// The hit rectangle starts at y 0 and spans the full row height, and its
						// origin is then moved to screen coordinates.
						Rectangle rect = new Rectangle(rowStart, 0, rowWidth, rowHeight);
						p = new Point(rect.x, rect.y);
						SwingUtilities.convertPointToScreen(p, base);
						rect.setLocation(p);											
						rect = DisplayScale.scaleRectangle(rect);
						return new Object[]{ base, rect };
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Reached on a miss or after an exception, so findAt never leaves an old index in place
		// when it returns null.
		setIndexProperty(base, null);
		return null;
	}

	/**
	 * Builds the rectangle from the x and width methods at the index plus a height field read with
	 * getInt. Any failure returns null.
	 */
	private Rectangle getBoundsAt(Object component, int index) {
		Rectangle rect = null;
		try {
			Class cls = component.getClass();			
			Method method = cls.getDeclaredMethod(NameDecoder.decode(""), new Class[] { Integer.TYPE });
			method.setAccessible(true);
			int x = ((Integer)method.invoke(component, new Object[]{ new Integer(index) })).intValue();

			method = cls.getDeclaredMethod(KeyDecoder.decode(""), new Class[] { Integer.TYPE });
			method.setAccessible(true);
			int sx = ((Integer)method.invoke(component, new Object[]{ new Integer(index) })).intValue();

			Field field = cls.getDeclaredField(NameDecoder.decode(""));
			field.setAccessible(true);
			int y = field.getInt(component);

			rect = new Rectangle(x, 0, sx, y);
		} catch (Exception ex) {
			rect = null;
		}
		return rect;
	}

	@Override
	public Object[] findChildren(Object component, String type) {
		// Each of these two type branches returns a one-element array holding the result of a
		// no-argument declared method. If the call throws, the stack trace is printed and control
		// falls through to the checks below.
		if ("".equalsIgnoreCase(type) || 
				KeyDecoder.decode("").equalsIgnoreCase(type)) {
			try {
				Method method = component.getClass().getDeclaredMethod(NameDecoder.decode(""), 
						new Class[0]);
				method.setAccessible(true);
				return new Object[] { method.invoke(component, new Object[0]) };
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if ("".equalsIgnoreCase(type) || 
				KeyDecoder.decode("").equalsIgnoreCase(type)) {
			try {
				Method method = component.getClass().getDeclaredMethod(NameDecoder.decode(""), 
						new Class[0]);
				method.setAccessible(true);
				return new Object[]{ method.invoke(component, new Object[0])};
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Returns the element object at the stored index; when no index is stored or the call
		// throws, the next block runs.
		if (EMPTY_TEXT_B.equalsIgnoreCase(type)) {
			Integer index = getIndexProperty(component);
			if (index != null && index.intValue() >= 0) {
				try {
					Method method = component.getClass().getDeclaredMethod(KeyDecoder.decode(""), new Class[] { Integer.TYPE });
					method.setAccessible(true);
					return new Object[] { method.invoke(component, new Object[] { index }) };
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} 
		// Reached for the same type only when the previous block did not return. It gives the
		// screen bounds of the indexed element, or of the whole component when no index is stored.
		if (EMPTY_TEXT_B.equalsIgnoreCase(type)) {
			Integer index = getIndexProperty(component);
			if (index != null && index.intValue() >= 0) {
				Rectangle rect = getBoundsAt(component, index.intValue());
				if (rect != null) {
					Point p = new Point(rect.x, rect.y);
					SwingUtilities.convertPointToScreen(p, (Component)component);
					rect.setLocation(p);
					rect = DisplayScale.scaleRectangle(rect);
					// Bounds are returned as four boxed ints in the order x, y, width, height, not
					// as a Rectangle.
					return new Object[] { rect.x, rect.y, rect.width, rect.height };
				}
			} else if (component instanceof Component) {
				// Keeps the component's size but replaces its parent-relative location with the
				// component's own origin on screen.
				Rectangle rect = ((Component)component).getBounds();				
				Point p = new Point(0, 0);
				SwingUtilities.convertPointToScreen(p, (Component)component);
				rect.setLocation(p);
				rect = DisplayScale.scaleRectangle(rect);
				return new Object[] { rect.x, rect.y, rect.width, rect.height };
			}
		}
		return null;
	}

	/** Returns {component, screen bounds of the stored index} */
	@Override
	public Object[] handleCall(Object component, ConfigBlock block) {
		// Unlike findChildren, this returns null when no index is stored or its bounds can't be
		// read, and never falls back to the whole component.
		if (!isSupported(component)) return null;
		Integer index = getIndexProperty(component);
		Rectangle rect = null;
		if (index != null && index.intValue() >= 0) {
			rect = getBoundsAt(component, index.intValue());
			if (rect != null) {				
				Point p = new Point(rect.x, rect.y);
				SwingUtilities.convertPointToScreen(p, (Component)component);
				rect.setLocation(p);
				rect = DisplayScale.scaleRectangle(rect);
				return new Object[] { component, rect };
			}
		}
		return null;
	}

}
