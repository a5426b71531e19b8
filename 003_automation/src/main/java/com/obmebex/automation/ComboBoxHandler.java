/*
 * Adapts a Swing JComboBox to the Matcher rule engine. isList recognises a control by the class
 * name held in kdComboBoxClassName, checked on its class and every superclass. matches then checks
 * the rule pattern and, if the rule has a "text" entry, the text of the selected item.
 * getPropertyValues reads the items, selected index, selected text, item count or screen bounds,
 * and setProperty selects an item by index or by exact text. Every screen rectangle is built from
 * the component's own origin converted to screen coordinates and then passed through
 * ScreenScaling.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

public class ComboBoxHandler implements Matcher {

	/**
	 * Fully qualified class name that isList compares against the control's class and each
	 * superclass; matches also accepts it as a rule pattern.
	 */
	private static final String kdComboBoxClassName = "com.kingdee.bos.ctrl.swing.KDComboBox";

	@Override
	public Object[] getPropertyValues(Object component, String propertyName) {
		// A control that is not a JComboBox gives null, the same result as an unknown property
		// name.
		if (!(component instanceof JComboBox)) {
			return null;
		}
		JComboBox comboBox = (JComboBox) component;
		if ("items".equalsIgnoreCase(propertyName)
				|| RuleParser.splitTokens("").equalsIgnoreCase(propertyName)) {
			int count = comboBox.getItemCount();
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				Object item = comboBox.getItemAt(i);
				// Null items become empty strings, so the array length always equals getItemCount.
				list.add(item == null ? "" : item.toString());
			}
			return list.toArray();
		} else if ("selectionindex".equalsIgnoreCase(propertyName)
				|| WeakIdentityMap.resolveKey("")
						.equalsIgnoreCase(propertyName)) {
			return new Object[] { comboBox.getSelectedIndex() };
		} else if ("text".equalsIgnoreCase(propertyName)
				|| "selection".equalsIgnoreCase(propertyName)
				|| RuleParser.splitTokens("")
						.equalsIgnoreCase(propertyName)) {
			Object item = comboBox.getSelectedItem();
			return new Object[] { item == null ? "" : item.toString() };
		} else if ("count".equalsIgnoreCase(propertyName)) {
			return new Object[] { comboBox.getItemCount() };
		} else if ("bounds".equalsIgnoreCase(propertyName)) {
			Rectangle rect = comboBox.getBounds();
			// getBounds is relative to the parent, so its location is replaced by the combo's own
			// origin in screen coordinates while width and height are kept.
			Point p = new Point((0), (0));
			SwingUtilities.convertPointToScreen(p, comboBox);
			rect.setLocation(p);
			rect = ScreenScaling.scaleRectangleToScreen(rect);
			// Four boxed ints in x, y, width, height order.
			return new Object[] { rect.x, rect.y, rect.width, rect.height };
		}
		return null;
	}

	@Override
	public void setProperty(Object matchedControl, String propertyName,
			Object value) {
		if (!(matchedControl instanceof JComboBox)) {
			return;
		}
		JComboBox comboBox = (JComboBox) matchedControl;
		if ("selectionindex".equalsIgnoreCase(propertyName)
				|| WeakIdentityMap.resolveKey("")
						.equalsIgnoreCase(propertyName)) {
			// An Integer is applied directly and a String is parsed; other types are ignored, and
			// an unparsable string is dropped without error.
			if (value instanceof Integer) {
				comboBox.setSelectedIndex((Integer) value);
				return;
			} else if (value instanceof String) {
				try {
					comboBox.setSelectedIndex(Integer.parseInt((String) value));
				} catch (NumberFormatException e) {
					return;
				}
			}
		} else if ("text".equalsIgnoreCase(propertyName)
				|| "selection".equalsIgnoreCase(propertyName)
				|| RuleParser.splitTokens("")
						.equalsIgnoreCase(propertyName)) {
			String text = value == null ? null : value.toString();
			if (text != null) {
				int count = comboBox.getItemCount();
				for (int i = (0); i < count; i++) {
					Object obj = comboBox.getItemAt(i);
					// Exact, case-sensitive comparison of toString; the first match wins, so among
					// duplicates the lowest index is selected, and no match leaves the selection
					// unchanged.
					if (obj != null && text.equals(obj.toString())) {
						comboBox.setSelectedIndex(i);
						return;
					}
				}
			}
		}
	}

	@Override
	public Object[] findValue(Object matchedControl, Rule mr) {
		if (!isList(matchedControl)) {
			return null;
		}
		// Pairs the control with its scaled screen rectangle; the rule argument is not consulted.
		return new Object[] { matchedControl, getScreenBounds((Component) matchedControl) };
	}

	@Override
	public String describeSelectedItem(Object matchedControl) {
		return "";
	}

	private static Rectangle getScreenBounds(Component component) {
		Rectangle r = component.getBounds();
		Point loc = new Point((0), (0));
		// If conversion throws, loc stays at (0,0) and the rectangle keeps only the component's
		// size.
		try {
			SwingUtilities.convertPointToScreen(loc, component);
		} catch (Throwable e) {

		}
		return ScreenScaling.scaleRectangleToScreen(new Rectangle(loc.x,
				loc.y, r.width, r.height));
	}

	@Override
	public boolean isList(Object obj) {
		if (obj == null) {
			return false;
		}
		// 匹配特殊的组合框类名
		Class<?> clazz = obj.getClass();
		// Walking superclasses lets subclasses of the named class match too; interfaces are never
		// checked.
		while (clazz != null) {
			if (kdComboBoxClassName.equals(clazz.getName())) {
				return true;
			}
			clazz = clazz.getSuperclass();
		}
		return false;
	}

	@Override
	public boolean matches(Object control, Rule mr) {
		if (!isList(control)) {
			return false;
		}
		// 类型检查
		if (mr.pattern == null
				|| mr.pattern.equals(WeakIdentityMap.resolveKey(""))
				|| mr.pattern.equals(getTypeName())
				|| mr.pattern.equals(kdComboBoxClassName)) {
			// Without a "text" rule the type check alone decides; with one, the selected item's
			// text (empty when nothing is selected) must match.
			TextMatcher tm = (TextMatcher) mr.rules.get("text");
			if (tm != null) {
				Object selectedItem = ((JComboBox) control).getSelectedItem();
				String text = selectedItem == null ? "" : selectedItem
						.toString();
				return tm.matches(text);
			}
			return true;
		}
		return false;
	}

	@Override
	public Object[] describeComponent(Component component, int x, int y) {
		// 目前没有实现
		return null;
	}

	@Override
	public String getTypeName() {
		return WeakIdentityMap.resolveKey("");
	}

}
