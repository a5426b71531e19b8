/*
 * Lets a Swing list act as a set of addressable items by storing one chosen item index on the
 * component itself, as a client property. The index is written by accepts(Object, Filter) when a
 * filter picks an item by index or text, and by hitTest when a screen point lands on a cell.
 * describeComponent and both getProperty variants then read it to report the item, its text or its
 * screen bounds. Every call to accepts(Object, Filter) and every missed hit test clears the index
 * first, so a match or hit test must come before the queries that depend on it.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

public class ListItemHandler implements ComboBoxHandler {
	/**
	 * Client property key for the recorded index; because it lives on each JComponent, every list
	 * keeps its own index.
	 */
	private static final String RECORDED_INDEX_KEY = "Indeed_Recorded_Index";

	/**
	 * Reads the item text through invokeGetter; null passes straight through, so callers must
	 * handle a missing text.
	 */
	private String elementText(Object element) {
		String value = invokeGetter(element, WeakKeyMap.decryptString(""));
		return value != null ? value : null;
	}

	/**
	 * Returns the handler name.
	 * 
	 * @return the name of this handler
	 */
	@Override
	public String getHandlerName() {
		return IdentityWeakRef.decodeString("");
	}

	/**
	 * Describes the component, including the recorded or selected index.
	 * 
	 * @param comp
	 *            the comp
	 * 
	 * @return string
	 */
	@Override
	public String describeComponent(Object comp) {
		StringBuilder sb = new StringBuilder();
		sb.append(WeakKeyMap.decryptString("") + getHandlerName());
		// A recorded index wins; the selection is used only when none is recorded or it is
		// negative, and getSelectedIndex gives -1 for no selection, which the next check skips.
		Integer index = getRecordedIndex(comp);
		if ((index == null || index < 0) && comp instanceof JList) {
			index = ((JList) comp).getSelectedIndex();
		}
		if (index != null && index != -1) {
			sb.append(IdentityWeakRef.decodeString("")).append(index);
			if (comp instanceof JList) {
				JList list = (JList) comp;
				// The recorded index can be stale if the model shrank since it was stored, so it
				// is range-checked before getElementAt.
				if (index >= 0 && index < list.getModel().getSize()) {
					Object element = list.getModel().getElementAt(index);
					String text = elementText(element);
					if (text != null) {
						sb.append(WeakKeyMap.decryptString("")).append(text);
					}
				}
			}
			sb.append(IdentityWeakRef.decodeString(""));
		}
		return sb.toString();
	}

	@Override
	public Object[] hitTest(Component comp, int x, int y) {
		// x and y are screen coordinates. locationToIndex returns the nearest cell even for a
		// point past the last item, so the cell bounds must also contain the point: on a 3-item
		// list, a click below the last row gives index 2, fails the contains check, and ends at
		// the clearing call below.
		if (comp instanceof JList) {
			JList list = (JList) comp;
			Point pos = new Point(x, y);
			SwingUtilities.convertPointFromScreen(pos, list);
			int index = list.locationToIndex(pos);
			if (index != -1) {
				Rectangle bounds = list.getCellBounds(index, index);
				if (bounds != null && bounds.contains(pos)) {
					setRecordedIndex(comp, index);
					// Cell bounds are in list coordinates; only the origin is moved to the screen
					// before scaling, and the size is kept.
					Point p = new Point(bounds.x, bounds.y);
					SwingUtilities.convertPointToScreen(p, list);
					bounds.setLocation(p);
					bounds = RectangleUtil.scaleRectangle(bounds);
					return new Object[] { list, bounds };
				}
			}
		}
		// Clearing makes later describe and property calls fall back to the selection or the whole
		// list.
		setRecordedIndex(comp, null);
		return null;
	}

	/**
	 * Returns the object together with its screen bounds; for a list, the bounds of the recorded item.
	 * 
	 * @param object
	 *            the object
	 * @param filter
	 *            the filter
	 * 
	 * @return the object and its bounds, or null
	 */
	@Override
	public Object[] getProperty(Object object, Filter filter) {
		// A valid recorded index gives that cell's bounds, no recorded index gives the whole list,
		// and an out-of-range index gives null.
		if (object instanceof JList) {
			JList list = (JList) object;
			Integer index = getRecordedIndex(object);
			if (index != null && index >= 0 && index < list.getModel().getSize()) {
				Rectangle bounds = list.getCellBounds(index, index);
				if (bounds != null) {
					Point p = bounds.getLocation();
					SwingUtilities.convertPointToScreen(p, list);
					bounds.setLocation(p);
					bounds = RectangleUtil.scaleRectangle(bounds);
					return new Object[] { list, bounds };
				}
			} else if (index == null) {
				// getBounds is relative to the parent, so its location is replaced with the list's
				// own origin on screen.
				Rectangle bounds = list.getBounds();
				Point p = new Point(0, 0);
				SwingUtilities.convertPointToScreen(p, list);
				bounds.setLocation(p);
				bounds = RectangleUtil.scaleRectangle(bounds);
				return new Object[] { list, bounds };
			}
			return null;
		}
		if (object instanceof Component) {
			Component component = (Component) object;
			Rectangle bounds = component.getBounds();
			Point p = new Point(0, 0);
			SwingUtilities.convertPointToScreen(p, component);
			bounds.setLocation(p);
			bounds = RectangleUtil.scaleRectangle(bounds);
			return new Object[] { component, bounds };
		}
		return null;
	}

	@Override
	public void setProperty(Object reference, String propertyName, Object value) {
	}

	/**
	 * Gets the recorded index.
	 * 
	 * @param comp
	 *            the comp
	 * 
	 * @return the recordedIndex
	 */
	private Integer getRecordedIndex(Object comp) {
		Object result = null;
		if (comp instanceof JComponent) {
			result = ((JComponent) comp).getClientProperty(RECORDED_INDEX_KEY);
		}
		return result instanceof Integer ? (Integer) result : null;
	}

	/**
	 * Property names are compared ignoring case; a non-list or an unknown name returns null.
	 */
	@Override
	public Object[] getProperty(Object object, String property) {
		if (!(object instanceof JList)) {
			return null;
		}

		JList list = (JList) object;
		if ("count".equalsIgnoreCase(property)) {
			return new Object[] { list.getModel().getSize() };

		} else if ("items".equalsIgnoreCase(property)) {
			ListModel model = list.getModel();
			// One entry per model element, any of which may be null when the item has no text.
			String[] items = new String[model.getSize()];
			for (int i = 0; i < items.length; i++) {
				Object element = model.getElementAt(i);
				items[i] = elementText(element);
			}
			return items;

		} else if ("selection".equalsIgnoreCase(property)) {
			Object value = list.getSelectedValue();
			return new Object[] { elementText(value) };

		} else if ("selectionindex".equalsIgnoreCase(property)) {
			return new Object[] { list.getSelectedIndex() };
		}

		// This and the next property need a valid recorded index; without one they fall through to
		// the bounds check and then to null.
		if ("text".equalsIgnoreCase(property)) {
			Integer index = getRecordedIndex(object);
			if (index != null && index >= 0 && index < list.getModel().getSize()) {
				Object item = list.getModel().getElementAt(index);
				return new Object[] { elementText(item) };
			}
		}
		if (WeakKeyMap.decryptString("").equalsIgnoreCase(property)) {
			Integer index = getRecordedIndex(object);
			if (index != null && index >= 0 && index < list.getModel().getSize()) {
				Object item = list.getModel().getElementAt(index);
				return new Object[] { invokeGetter(item, IdentityWeakRef.decodeString("")) };
			}
		}
		// Always answers with four numbers x, y, width, height, using the whole list whenever no
		// usable cell bounds exist.
		if ("bounds".equalsIgnoreCase(property)) {
			Rectangle bounds = null;

			Integer index = getRecordedIndex(object);
			if (index == null || index < 0 || index >= list.getModel().getSize()) {
				bounds = null;

			} else {
				bounds = list.getCellBounds(index, index);
			}

			if (bounds == null) {
				bounds = list.getBounds();
				Point p = new Point(0, 0);
				SwingUtilities.convertPointToScreen(p, list);
				bounds.setLocation(p);

			} else {
				Point p = bounds.getLocation();
				SwingUtilities.convertPointToScreen(p, list);
				bounds.setLocation(p);
			}

			bounds = RectangleUtil.scaleRectangle(bounds);

			return new Object[] { bounds.x, bounds.y, bounds.width, bounds.height };

		}

		return null;
	}

	/**
	 * Matches on class name prefix alone; null is rejected.
	 */
	@Override
	public boolean accepts(Object reference) {
		if (reference == null) {
			return false;
		}
		String taClass = reference.getClass().getName();
		return taClass.startsWith(WeakKeyMap.decryptString(""));
	}

	@Override
	public boolean accepts(Object comp, Filter filter) {
		// Cleared up front so a rejected component never keeps an index from an earlier match.
		setRecordedIndex(comp, null);
		if (!accepts(comp)) {
			return false;
		}
		if ((filter.name != null) && !filter.name.equals(IdentityWeakRef.decodeString("")) && !filter.name.equals(getHandlerName())) {
			return false;
		}
		// A component that is not a list is accepted only when the filter asks for no item.
		boolean matchesExpectedConditions = filter.conditions.containsKey(WeakKeyMap.decryptString("")) || filter.conditions.containsKey("text");

		if (!(comp instanceof JList)) {
			return !matchesExpectedConditions;
		}
		JList list = (JList) comp;
		Condition indexCondition = (Condition) filter.conditions.get(IdentityWeakRef.decodeString(""));
		Condition allTextCondition = (Condition) filter.conditions.get("text");
		if (indexCondition != null) {
			try {
				// A non-numeric expected value throws and is caught below as a mismatch; on a
				// 3-item list an expected "5" fails the range check and returns false.
				int index = Integer.parseInt(indexCondition.expected);
				if (index < 0 || index >= list.getModel().getSize()) {
					return false;
				}
				if (allTextCondition != null) {
					Object element = list.getModel().getElementAt(index);
					String text = elementText(element);
					if (!allTextCondition.matches(text)) {
						return false;
					}
				}
				setRecordedIndex(comp, index);
				return true;

			} catch (Exception e) {
				return false;
			}
		}
		if (allTextCondition != null) {
			// Scans in model order, so the first item whose text matches is the one recorded.
			ListModel model = list.getModel();
			for (int i = 0; i < model.getSize(); i++) {
				Object element = model.getElementAt(i);
				String text = elementText(element);
				if (allTextCondition.matches(text)) {
					setRecordedIndex(comp, i);
					return true;
				}
			}
			return false;
		}
		// With no item conditions the list is accepted with no recorded index, so the Filter
		// variant of getProperty returns whole-list bounds.
		return true;
	}

	/**
	 * Sets the recorded index.
	 * 
	 * @param comp
	 *            the comp
	 * @param recordedIndex
	 *            the recordedIndex to set
	 */
	private void setRecordedIndex(Object comp, Integer recordedIndex) {
		// Passing null removes the client property, which reads back as null in getRecordedIndex.
		if (comp instanceof JComponent) {
			((JComponent) comp).putClientProperty(RECORDED_INDEX_KEY, recordedIndex);
		}
	}

	/**
	 * Calls a public no-argument method by name. A null item and a getter that returns null each
	 * give a fixed fallback string; a failed call gives the item's toString for one specific name
	 * and null for all others.
	 */
	private String invokeGetter(Object item, String property) {
		if (item == null) {
			return IdentityWeakRef.decodeString("");
		}
		try {
			Method method = item.getClass().getMethod(property, new Class[0]);
			Object text = method.invoke(item, new Object[0]);
			if (text != null) {
				return text.toString();
			}
		} catch (Exception e) {
			if (IdentityWeakRef.decodeString("").equals(property)) {
				return item.toString();
			}
			return null;
		}
		return WeakKeyMap.decryptString("");
	}
}
