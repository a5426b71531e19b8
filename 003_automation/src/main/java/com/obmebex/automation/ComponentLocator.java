/*
 * Matches rules to single items inside a list-like component and reports the screen bounds, letter
 * label and description of the located item. matches and describeComponent pick an item index and
 * store it in a static weak map keyed by component. findValue, describeSelectedItem and
 * getPropertyValues then read that index, so one of the first two must run for the component
 * beforehand. Item geometry is read by reflection: resolveDelegate walks three accessors from the
 * component, and static methods of a class loaded through the component's class loader turn that
 * delegate into item coordinates or an item index. Local rectangles are moved to screen
 * coordinates and passed through ScreenScaling before they are returned.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

/**
 * Locates single items inside a component, remembers the index of the last
 * located item and reports its label, bounds and selection.
 */
public class ComponentLocator implements Matcher {
	
	/**
	 * Shared by all instances; weak keys let an entry go once its component is collected. A key
	 * stored with a null value reads back as null, the same as having no entry, so only a non-null
	 * index counts as a located item.
	 */
	private static final Map cachedIndex = new WeakHashMap();
	private static final String EMPTY_TEXT = "";

	public ComponentLocator() {}

	@Override
	public boolean matches(Object component, Rule rule) {
		// Clears any earlier index first, so a rule that fails below leaves no stale item for
		// findValue or describeSelectedItem.
		cachedIndex.put(component, null);
		if (!isList(component)) return false;
		
		// A null pattern passes; any other pattern must equal the decoded text or this locator's
		// type name.
		if (rule.pattern != null && !rule.pattern.equals(TextDecoder.decode("")) && !rule.pattern.equals(getTypeName())) {
			return false;
		}
		
		TextMatcher nameM = (TextMatcher) rule.rules.get(StringDecoder.decode(""));
		TextMatcher valueM = (TextMatcher) rule.rules.get(EMPTY_TEXT);
		// A missing matcher yields null, which turns off that criterion below.
		String nameVal = nameM != null ? nameM.text : null;
		String valueVal = valueM != null ? valueM.text : null;
		
		// A numeric index takes precedence; a label given as well must agree with it, e.g. index
		// "2" passes only with label "C". Index text that is not an integer fails the whole match.
		if (nameVal != null) {
			try {
				int idx = Integer.parseInt(nameVal);
				if (valueVal != null && !valueVal.equals(toLabel(idx))) {
					return false;
				}
				cachedIndex.put(component, idx);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		
		if (valueVal != null) {
			// A label alone selects its item, e.g. "AB" becomes index 27; anything parseLabel
			// rejects fails the match.
			int idx = parseLabel(valueVal);
			if (idx >= 0) {
				cachedIndex.put(component, idx);
				return true;
			}
			return false;
		}
		
		// With neither criterion any list matches, but no index is cached, so findValue then
		// returns null.
		return true;
	}
	
	@Override
	public String getTypeName() {
		return StringDecoder.decode("");
	}
	
	@Override
	public Object[] findValue(Object component, Rule rule) {
		if (!isList(component)) return null;
		
		// Relies on the index left by an earlier matches or describeComponent call.
		Integer idx = getCachedIndex(component);
		if (idx == null || idx < 0) return null;
		
		Rectangle bounds = getBoundsForIndex(component, idx);
		if (bounds != null) {
			Point screenPt = new Point(bounds.x, bounds.y);
			SwingUtilities.convertPointToScreen(screenPt, (Component) component);
			bounds.setLocation(screenPt);
			return new Object[]{component, ScreenScaling.scaleRectangleToScreen(bounds)};
		}
		return null;
	}
	
	@Override
	public String describeSelectedItem(Object component) {
		Integer idx = getCachedIndex(component);
		// With no located item the description is EMPTY_TEXT; otherwise it joins the type name,
		// the index and its letter label.
		if (idx == null || idx < 0) return EMPTY_TEXT;
		return StringDecoder.decode("") + getTypeName() + TextDecoder.decode("") + idx + StringDecoder.decode("") + EMPTY_TEXT + TextDecoder.decode("") + toLabel(idx) + StringDecoder.decode("");
	}
	
	@Override
	public boolean isList(Object component) {
		if (component == null) return false;
		// A component with a cached index counts as a list before its class name is checked.
		if (getCachedIndex(component) != null) return true;
		String name = component.getClass().getName();
		return "".equals(name);
	}
	
	private void setCachedIndex(Object component, Integer index) {
		cachedIndex.put(component, index);
	}
	
	private Integer getCachedIndex(Object component) {
		return (Integer) cachedIndex.get(component);
	}
	
	/**
	 * Picks the first public method with the looked-up name whose second parameter is an int, and
	 * calls it statically with the delegate. It gives the start coordinate of an item, so the item
	 * spans from its own start to the next item's start: starts 40 and 65 give Rectangle(40, 0,
	 * 25, height). Any reflective failure gives null.
	 */
	private Rectangle getBoundsForIndex(Object component, int index) {
		try {
			Object delegate = resolveDelegate(component);
			Class<?> lookupClass = component.getClass().getClassLoader().loadClass(StringDecoder.decode(""));
			Method coordMethod = null;
			for (Method m : lookupClass.getMethods()) {
				if (TextDecoder.decode("").equals(m.getName())) {
					Log.logDebug(StringDecoder.decode("") + m);
					Class<?>[] params = m.getParameterTypes();
					if (params.length == 2 && (params[1] == int.class || params[1] == Integer.class)) {
						coordMethod = m;
						break;
					}
				}
			}
			if (coordMethod == null) {
				Log.logDebug(TextDecoder.decode(""));
				return null;
			}
			int start = (Integer) coordMethod.invoke(null, delegate, index);
			int end = (Integer) coordMethod.invoke(null, delegate, index + 1);
			int width = end - start;
			// The rectangle always starts at y 0 and takes the full component height; only the
			// horizontal extent varies by item.
			int height = ((Component) component).getHeight();
			return new Rectangle(start, 0, width, height);
		} catch (Exception e) {
			return null;
		}
	}
	
	// Follows a chain of three no-argument accessors starting at the component.
	private Object resolveDelegate(Object component) throws Exception {
		// A missing accessor throws, and a null from the first or second accessor fails on the
		// next lookup; only the third may return null, which callers check.
		Method firstAccessor = component.getClass().getMethod(TextDecoder.decode(""), new Class[0]);
		Object first = firstAccessor.invoke(component, new Object[0]);
		
		Method secondAccessor = first.getClass().getMethod(StringDecoder.decode(""), new Class[0]);
		Object second = secondAccessor.invoke(first, new Object[0]);
		
		Method thirdAccessor = second.getClass().getMethod(TextDecoder.decode(""), new Class[0]);
		return thirdAccessor.invoke(second, new Object[0]);
	}
	
	@Override
	public Object[] describeComponent(Component component, int x, int y) {
		try {
			Point pt = new Point(x, y);
			SwingUtilities.convertPointFromScreen(pt, component);
			Log.logDebug(TextDecoder.decode("") + pt);
			
			Object delegate = resolveDelegate(component);
			Log.logDebug(StringDecoder.decode("") + (delegate != null ? delegate.getClass().getName() : TextDecoder.decode("")));
			
			if (delegate != null) {
				Class<?> lookupClass = component.getClass().getClassLoader().loadClass(StringDecoder.decode(""));
				Method locateMethod = null;
				for (Method m : lookupClass.getMethods()) {
					// Only the name and a parameter count of two are checked; the parameter types
					// are not.
					if (TextDecoder.decode("").equals(m.getName()) && m.getParameterTypes().length == 2) {
						locateMethod = m;
						break;
					}
				}
				Log.logDebug(StringDecoder.decode("") + (locateMethod != null));
				if (locateMethod != null) {
					int itemIndex = (Integer) locateMethod.invoke(null, delegate, pt);
					Log.logDebug(TextDecoder.decode("") + itemIndex);
					if (itemIndex >= 0) {
						// Cached before bounds are computed, but when bounds are null control
						// falls through to the clearing below, so an index stays cached only when
						// its bounds were found.
						setCachedIndex(component, itemIndex);
						Rectangle bounds = getBoundsForIndex(component, itemIndex);
						Log.logDebug(StringDecoder.decode("") + bounds);
						if (bounds != null) {
							Point screenPt = new Point(bounds.x, bounds.y);
							SwingUtilities.convertPointToScreen(screenPt, component);
							bounds.setLocation(screenPt);
							Rectangle scaledBounds = ScreenScaling.scaleRectangleToScreen(bounds);
							return new Object[]{component, scaledBounds};
						}
					}
				}
			}
		} catch (Exception e) {
			Log.logError(TextDecoder.decode("") + e);
			e.printStackTrace();
		}
		// Every path that does not return bounds, exceptions included, ends here with no located
		// item.
		setCachedIndex(component, null);
		return null;
	}
	
	@Override
	public void setProperty(Object component, String key, Object value) {
		// Properties cannot be set on this kind of component.
	}
	
	@Override
	public Object[] getPropertyValues(Object component, String key) {
		Integer idxObj = getCachedIndex(component);
		// -1 stands for no located item.
		int idx = idxObj != null ? idxObj.intValue() : -1;
		
		if (EMPTY_TEXT.equalsIgnoreCase(key)) {
			// The label branch needs a located item and returns null without one.
			if (idx >= 0) {
				return new Object[]{toLabel(idx)};
			}
			return null;
		} else if (EMPTY_TEXT.equalsIgnoreCase(key)) {
			Rectangle bounds = null;
			if (idx >= 0) {
				bounds = getBoundsForIndex(component, idx);
			}
			if (bounds == null) {
				bounds = ((Component) component).getBounds();
				Point screenPt = new Point(0, 0);
				SwingUtilities.convertPointToScreen(screenPt, (Component) component);
				bounds.setLocation(screenPt);
			} else {
				Point screenPt = new Point(bounds.x, bounds.y);
				SwingUtilities.convertPointToScreen(screenPt, (Component) component);
				bounds.setLocation(screenPt);
			}
			bounds = ScreenScaling.scaleRectangleToScreen(bounds);
			return new Object[]{bounds.x, bounds.y, bounds.width, bounds.height};
		} else if (EMPTY_TEXT.equalsIgnoreCase(key) || TextDecoder.decode("").equalsIgnoreCase(key)) {
			try {
				Object delegate = resolveDelegate(component);
				if (delegate == null) return null;
				
				Method indexGetter = delegate.getClass().getMethod(StringDecoder.decode(""), new Class[0]);
				Integer reportedIndex = (Integer) indexGetter.invoke(delegate, new Object[0]);
				// Reported as 1-based.
				return new Object[]{reportedIndex + 1};
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	// Converts a 0-based index to a letter label: A..Z, AA, AB, ...
	private String toLabel(int index) {
		// Bijective base 26: the index is made 1-based and each digit decremented before taking
		// the remainder. Index 27 gives 28, then 27 % 26 = 1 as 'B', 27 / 26 = 1, then 0 as 'A',
		// so "AB"; index 25 gives "Z".
		index = index + 1;
		StringBuilder sb = new StringBuilder();
		while (index > 0) {
			index--;
			char c = (char) ('A' + index % 26);
			sb.insert(0, c);
			index /= 26;
		}
		return sb.toString();
	}
	
	// Inverse of toLabel; returns -1 for anything that is not an upper-case letter label.
	private int parseLabel(String label) {
		if (label == null || label.isEmpty()) return -1;
		int value = 0;
		for (int i = 0; i < label.length(); i++) {
			char c = label.charAt(i);
			if (c < 'A' || c > 'Z') return -1;
			// Each letter counts 1 to 26: "AB" gives 1, then 1 * 26 + 2 = 28, returned as 27.
			value = value * 26 + (c - 'A' + 1);
		}
		return value - 1;
	}
}
