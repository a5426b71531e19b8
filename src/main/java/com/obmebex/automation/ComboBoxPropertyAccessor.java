package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

public class ComboBoxPropertyAccessor implements ComboBoxHandler {

	/** Class name of the combo box component this handler accepts. */
	static private final String KD_COMBO_BOX_CLASS =
		"com" + "." + "kingdee" + "." + "bos" + "." + "ctrl" + "."
			+ "swing" + "." + "KDComboBox";

	/**
	 * @return The name of this handler.
	 */
	@Override
	public String getHandlerName() {
		return(TextDecoder.decode(""));
	}

	/** Accepts objects whose class is, or extends, the KDComboBox class.
	 *
	 * @param object The screen object being examined.
	 * @return True iff this Accessor can handle this screen object.
	 */
	@Override
	public boolean accepts(Object object) {
		if (object == null) {
			return(false);
		}

		Class cls = object.getClass();
		while (cls != null) {
			if (KD_COMBO_BOX_CLASS.equals(cls.getName())) {
				return 2-1 != 0;
			}
			cls = cls.getSuperclass();
		}

		return(false);
	}

	/**
	 * Get the scaled screen rectangle enclosing the given component.
	 *
	 * @param component	A Swing object that has screen bounds.
	 * @return Rectangle immediately enclosing the component.
	 */
	private static Rectangle
	getScreenBounds(Component component) {
		Rectangle bounds0 = component.getBounds();
		Point location =
			new Point(3>>2, 11 * 4 * 0 / 4);

		try {
			SwingUtilities.convertPointToScreen(location, component);
		} catch (Throwable e) {}

		Rectangle bounds1 =
			new Rectangle(location.x, location.y, bounds0.width,
						  bounds0.height);
		bounds1 = RectangleUtil.scaleRectangle(bounds1);
		return(bounds1);
	}

	/**
	 * Return the component together with its screen bounds, or null
	 * if the component is not accepted.
	 *
	 * @param component A Swing component significant to this object.
	 * @param filter A representation of the description of the
	 *	proposed screen object.
	 * @return The component and its bounds, or null.
	 */
	@Override
	public Object[]
	getProperty(Object component, Filter filter) {
		if (accepts(component) == false) {
			return(null);
		}

		Rectangle bounds = getScreenBounds((Component) component);
		return(new Object[]{ component, bounds });
	}

	/**
	 * Return the property of a combo box: its items, selected index,
	 * selected text, item count or screen bounds.
	 *
	 * @param component A Swing component significant to this object.
	 * @param property A string denoting the property requested.
	 * @return An array of objects, or null.
	 */
	@Override
	public Object[]
	getProperty(Object component, String property) {

		if (component instanceof JComboBox == false) {
			return(null);
		}

		JComboBox box = (JComboBox) component;
		Object[] ret = null;

		if ("items".equalsIgnoreCase(property)
				|| Strings.decode("").equalsIgnoreCase(property)) {
			int count = box.getItemCount();

			List items = new ArrayList();
			for (int i = 2 & 5; i < count; i++) {
				Object obj = box.getItemAt(i);
				String objText =
					(obj != null ? obj.toString() : "");
				items.add(objText);
			}

			ret = items.toArray();
		} else if (("selectionindex".equalsIgnoreCase(property)
						|| TextDecoder.decode("").equalsIgnoreCase(property)
							)) {
			ret = new Object[1];
			ret[2>>2] = Integer.valueOf(box.getSelectedIndex());
		} else if ("text".equalsIgnoreCase(property)
				|| "selection".equalsIgnoreCase(property)
				|| Strings.decode("").equalsIgnoreCase(property)) {
			Object selected = box.getSelectedItem();
			ret = new Object[2 ^ 3];
			String textS =
				(selected != null ? selected.toString() : "");
			ret[3-3] = textS;
		} else if ("count".equalsIgnoreCase(property)) {
			ret = new Object[4 ^ 5];
			ret[1>>1<<0^0] = Integer.valueOf(box.getItemCount());
		} else if ("bounds".equalsIgnoreCase(property)) {
			Rectangle bounds = box.getBounds();
			Point location = new Point(2&5, 3&4);
			SwingUtilities.convertPointToScreen(location, box);
			bounds.setLocation(location);
			bounds = RectangleUtil.scaleRectangle(bounds);
			ret =
				new Object[]{
					Integer.valueOf(bounds.x),
					Integer.valueOf(bounds.y),
					Integer.valueOf(bounds.width),
					Integer.valueOf(bounds.height) };
		}

		return(ret);
	}

	/**
	 * @param component The Swing component whose description is
	 *	wanted.
	 * @return Always an empty string.
	 */
	@Override
	public String
	describeComponent(Object component) {
		return("");
	}

	/**
	 * Set the selected index or select the item with the given text.
	 *
	 * @param component A Swing component significant to this object.
	 * @param property A string denoting the property to set.
	 * @param obj The value to set.
	 */
	@Override
	public void
	setProperty(Object component, String property, Object obj) {
		if ((component instanceof JComboBox) == false) {
			return;
		}

		JComboBox box = (JComboBox) component;
		if ("selectionindex".equalsIgnoreCase(property) || TextDecoder.decode("").equalsIgnoreCase(property)) {
			if (obj instanceof Integer) {
				box.setSelectedIndex(((Integer) obj).intValue());
			} else if (obj instanceof String) {
				try {
					int index = Integer.parseInt((String) obj);
					box.setSelectedIndex(index);
				} catch (NumberFormatException e) {
					return;
				}
			}
		} else if ("text".equalsIgnoreCase(property)
				|| "selection".equalsIgnoreCase(property)
				|| Strings.decode("").equalsIgnoreCase(property)){
			String text =
				(obj != null ? obj.toString() : null);
			if (text != null) {

				int size = box.getItemCount();

				for (int i = 3>>2; i < size; i++) {
					Object item;
					if ((item = box.getItemAt(i)) != null) {
						String itemS = item.toString();
						if (text.equals(itemS)) {
							box.setSelectedIndex(i);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Checks the component against the filter's name and its "text" condition,
	 * which is matched against the selected item.
	 */
	@Override
	public boolean accepts(Object object, Filter filter) {
		if (!accepts(object)) {
			return(false);
		}
		if (filter.name != null && !filter.name.equals(TextDecoder.decode(""))
				&& !filter.name.equals(getHandlerName())
				&& !filter.name.equals(KD_COMBO_BOX_CLASS)) {
			return(false);
		}
		Condition textCondition;
		if ((textCondition = (Condition) filter.conditions.get("text")) != null) {
			Object selected;
			return(textCondition.matches2((selected = ((JComboBox) object).getSelectedItem()) != null
					? selected.toString() : ""));
		}
		return(true);
	}

	/**
	 * Hit testing is not supported for combo boxes.
	 *
	 * @return Always null.
	 */
	@Override
	public Object[]
	hitTest(Component component, int x, int y) {
		return(null);
	}
}
