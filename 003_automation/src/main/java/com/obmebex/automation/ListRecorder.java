/*
 * Records and replays a single JList item for automation rules. matches picks an item from the
 * rule's index and text entries and stores that item's index as a client property on the list.
 * describeComponent stores the index of the item under a screen point in the same property.
 * getPropertyValues, findValue and describeSelectedItem read the stored index back to report the
 * item's text or screen rectangle, so one of the first two must run first. Without a stored index
 * they fall back to whole-list bounds, null or an empty string, and every rectangle is converted
 * to screen coordinates and passed through ScreenScaling.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * ListRecorder handles recording and matching JList components.
 */
public class ListRecorder implements Matcher {

	// JList class name
	private static final String LIST_CLASS_NAME = "javax.swing.JList";
	/**
	 * Client property key holding the recorded item index as an Integer on the JList; storing null
	 * clears it, and getRecordedIndex reads a missing value as -1.
	 */
	private static final String LIST_INDEX_PROPERTY = "Indeed_Recorded_JList_Index";

	/**
	 * Returns the type name that this handler matches.
	 */
	@Override
	public String getTypeName() {
		return i.l1l1ll1ll1l("");
	}

	/**
	 * Checks if the component is a JList.
	 */
	@Override
	public boolean isList(Object component) {
		return component instanceof JList;
	}

	/**
	 * Matches a component against a rule.
	 * Records the matched index so getPropertyValues can use the correct item.
	 */
	@Override
	public boolean matches(Object component, Rule rule) {

		if (!isList(component)) {
			return false;
		}
		// A null pattern accepts any JList; otherwise the pattern must equal one of four accepted
		// names, one of them the fully qualified class name.
		if (rule.pattern != null) {
			if (!rule.pattern.equals(i.l1l1ll1ll1l("")) 
				&& !rule.pattern.equals(getTypeName()) 
				&& !rule.pattern.equals(U.l1l1ll1ll1l(""))
				&& !rule.pattern.equals(LIST_CLASS_NAME)) {
				return false;
			}
		}
		JList list = (JList) component;
		TextMatcher indexMatcher = (TextMatcher) rule.rules.get(i.l1l1ll1ll1l(""));
		TextMatcher textMatcher = (TextMatcher) rule.rules.get("text");
		int matchedIndex = -1;
		String matchedValue = null;
		// A non-numeric index entry throws NumberFormatException, which is caught and logged
		// below; that case, an out-of-range index and a null element all leave matchedIndex at -1.
		if (indexMatcher != null) {
			try {
				int index = Integer.parseInt(indexMatcher.text);
				if (index >= 0 && index < list.getModel().getSize()) {
					Object element = list.getModel().getElementAt(index);
					if (element == null) {
						// matchedValue remains null
					}
					if (element != null) {
						matchedValue = element.toString();
						matchedIndex = index;
					}
				}
			} catch (Exception e) {
				Log.logDebug(U.l1l1ll1ll1l("") + e.getMessage());
			}
		}
		if (textMatcher != null) {
			int finalIndex;
			// With both entries, the text must match the item at the given index: index "2"
			// holding "Blue" against a text rule for "Red" yields -1, so the rule fails. With text
			// only, the first matching item wins, and null elements are compared as "".
			if (indexMatcher != null) {
				finalIndex = (matchedIndex != -1 && matchedValue != null && textMatcher.matches2(matchedValue)) 
					? matchedIndex : -1;
			} else {
				finalIndex = -1;
				for (int i = 0; i < list.getModel().getSize(); i++) {
					Object element = list.getModel().getElementAt(i);
					if (textMatcher.matches2(element != null ? element.toString() : "")) {
						finalIndex = i;
						break;
					}
				}
			}
			matchedIndex = finalIndex;
		}
		if (matchedIndex != -1) {
			setRecordedIndex(list, Integer.valueOf(matchedIndex));
			return true;
		}
		// A rule with neither entry matches the list as a whole and clears the stored index, so
		// later reads describe the entire list.
		if (indexMatcher == null && textMatcher == null) {
			setRecordedIndex(list, null);
			return true;
		}
		// An index or text entry that finds nothing fails without changing the index stored by an
		// earlier call.
		return false;
	}

	/**
	 * Property writes are not supported.
	 */
	@Override
	public void setProperty(Object component, String propertyName, Object propertyValue) {
	}

	/**
	 * Gets property values from the component.
	 */
	@Override
	public Object[] getPropertyValues(Object component, String propertyName) {

		if (!(component instanceof JList)) {
			return null;
		}
		JList list = (JList) component;

		// Returns null when no index is recorded or the model has shrunk below the stored index
		// since it was recorded.
		if ("text".equalsIgnoreCase(propertyName)) {
			int index = getRecordedIndex(list);
			if (index < 0 || index >= list.getModel().getSize()) {
				return null;
			}
			Object o = list.getModel().getElementAt(index);
			return new Object[] { o != null ? o.toString() : "" };
		}
		// getCellBounds gives list-relative coordinates, so only its origin is converted to the
		// screen. getBounds is relative to the parent, so its location is replaced with the list's
		// own screen origin. The result is four Integers: x, y, width, height.
		if ("bounds".equalsIgnoreCase(propertyName)) {
			Rectangle r = null;
			int index = getRecordedIndex(list);
			if (index >= 0 && index < list.getModel().getSize()) {
				r = list.getCellBounds(index, index);
			}
			if (r == null) {
				r = list.getBounds();
				Point pt = new Point(0, 0);
				SwingUtilities.convertPointToScreen((Point) pt, list);
				r.setLocation(pt);
			} else {
				Point pt = new Point(r.x, r.y);
				SwingUtilities.convertPointToScreen((Point) pt, list);
				r.setLocation(pt);
			}
			r = ScreenScaling.scaleRectangleToScreen(r);
			return new Object[] { r.x, r.y, r.width, r.height };
		}
		if ("count".equalsIgnoreCase(propertyName) || U.l1l1ll1ll1l("").equalsIgnoreCase(propertyName)) {
			return new Object[] { list.getModel().getSize() };
		}
		if ("selection".equalsIgnoreCase(propertyName) || i.l1l1ll1ll1l("").equalsIgnoreCase(propertyName)) {
			int index = list.getSelectedIndex();
			if (index >= 0) {
				Object o = list.getModel().getElementAt(index);
				return new Object[] { o != null ? o.toString() : "" };
			}
			// getSelectedIndex is -1 when nothing is selected, giving a single null entry rather
			// than a null array.
			return new Object[] { null };
		}
		if ("selectionindex".equalsIgnoreCase(propertyName) || U.l1l1ll1ll1l("").equalsIgnoreCase(propertyName)) {
			return new Object[] { list.getSelectedIndex() };
		}
		// The array is as long as the model, with null elements reported as "".
		if ("items".equalsIgnoreCase(propertyName)) {
			int size = list.getModel().getSize();
			Object[] items = new Object[size];
			for (int i = 0; i < size; i++) {
				Object o = list.getModel().getElementAt(i);
				items[i] = o != null ? o.toString() : "";
			}
			return items;
		}
		return null;
	}

	/**
	 * Returns a description of the recorded item.
	 */
	@Override
	public String describeSelectedItem(Object component) {

		// The description is built only from a recorded index; a missing index, or a lookup that
		// throws because the model has changed, gives "".
		int index = getRecordedIndex(component);
		if (index != -1) {
			JList list = (JList) component;
			try {
				Object o = list.getModel().getElementAt(index);
				String selectedValue = o != null ? o.toString() : "";
				return i.l1l1ll1ll1l("") + getTypeName() + U.l1l1ll1ll1l("") + index + i.l1l1ll1ll1l("")
						+ selectedValue + U.l1l1ll1ll1l("");
			} catch (Exception e) {
				return "";
			}
		}
		return "";
	}

	/**
	 * Finds a value in the component matching the rule.
	 */
	@Override
	public Object[] findValue(Object componentToFind, Rule rule) {

		if (!isList(componentToFind)) {
			return null;
		}
		JList list = (JList) componentToFind;
		// Returns the list together with the recorded cell's screen rectangle, or with the whole
		// list's rectangle when no cell is recorded or getCellBounds returns null.
		int index = getRecordedIndex(list);
		if (index >= 0) {
			Rectangle r = list.getCellBounds(index, index);
			if (r != null) {
				Point pt = new Point(r.x, r.y);
				SwingUtilities.convertPointToScreen((Point) pt, list);
				r.setLocation(pt);
				r = ScreenScaling.scaleRectangleToScreen(r);
				return new Object[] { list, r };
			}
		}
		Rectangle bounds = list.getBounds();
		Point pt = new Point(0, 0);
		SwingUtilities.convertPointToScreen(pt, list);
		bounds.setLocation(pt);
		return new Object[] { list, ScreenScaling.scaleRectangleToScreen(bounds) };
	}

	/**
	 * Describes a component at a specific position.
	 */
	@Override
	public Object[] describeComponent(Component component, int x, int y) {

		if (!(component instanceof JList)) {
			return null;
		}
		JList list = (JList) component;
		Point pt = new Point(x, y);
		SwingUtilities.convertPointFromScreen((Point) pt, list);

		// locationToIndex returns the nearest cell even for a point below the last item, so the
		// contains check records an item only when the point lies on its cell.
		int index = list.locationToIndex(pt);
		if (index >= 0) {
			Rectangle r = list.getCellBounds(index, index);
			if (r != null && r.contains(pt)) {
				setRecordedIndex(list, Integer.valueOf(index));
				pt = new Point(r.x, r.y);
				SwingUtilities.convertPointToScreen((Point) pt, list);
				r.setLocation(pt);
				r = ScreenScaling.scaleRectangleToScreen(r);
				return new Object[] { list, r };
			}
		}
		// A point off every cell clears the stored index, so the whole list is recorded.
		setRecordedIndex(list, null);
		Rectangle bounds = list.getBounds();
		pt = new Point(0, 0);
		SwingUtilities.convertPointToScreen((Point) pt, list);
		bounds.setLocation(pt);
		return new Object[] { list, ScreenScaling.scaleRectangleToScreen(bounds) };
	}

	/**
	 * Sets the recorded index for a component.
	 */
	private void setRecordedIndex(Object component, Integer index) {
		// Only a JComponent can carry client properties; any other object is ignored here and
		// reads back as -1 below.
		if (component instanceof JComponent) {
			((JComponent) component).putClientProperty(LIST_INDEX_PROPERTY, index);
		}
	}

	/**
	 * Gets the recorded index for a component.
	 */
	private int getRecordedIndex(Object component) {
		if (component instanceof JComponent) {
			Object index = ((JComponent) component).getClientProperty(LIST_INDEX_PROPERTY);
			if (index instanceof Integer) {
				return (Integer) index;
			}
		}
		return -1;
	}

}
