/*
 * Treats one cell of a JList as the target control. The cell index comes either from matches
 * (parsed from an index rule, or the first element whose text matches) or from describeComponent
 * (the cell under a screen point). It is stored as a client property on the component, and
 * findValue, describeSelectedItem and getPropertyValues read it back later. matches clears the
 * stored index before it tests anything, so an index recorded by an earlier call never survives a
 * failed match. Cell text is read by reflection through invokeGetter, and rectangles are converted
 * to screen coordinates and then scaled by ScreenScaling.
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

public class ListComponentHandler2 implements Matcher
{
	// 字段索引键名
	private static final String recordedIndexKey = "Indeed_Recorded_Index";

	@Override
	public Object[] findValue(Object matchedControl, Rule mr) {
		Object[] result = null;
		// A JList with no recorded index fails this test and falls to the Component branch, which
		// returns the bounds of the whole list.
		if (matchedControl instanceof JList && getRecordedIndex(matchedControl) != null) {
			JList matchedList = (JList) matchedControl;
			
			// 获取正确匹配的GROUP索引
			Integer index = getRecordedIndex(matchedControl);
			// The range is checked again because the model may have shrunk since the index was
			// recorded.
			if (index != null
					&& index >= 0
					&& index < matchedList.getModel().getSize()) {
				Rectangle rect = matchedList.getCellBounds(index, index);
				// getCellBounds gives null for an index it cannot resolve; result then stays null.
				if (rect != null) {
					// Cell bounds are in list coordinates, so the corner is converted to screen
					// coordinates.
					Point loc = rect.getLocation();
					// 转为屏幕坐标
					SwingUtilities.convertPointToScreen(loc, matchedList);
					rect.setLocation(loc);
					Rectangle screenRect = ScreenScaling
							.scaleRectangleToScreen(rect);
					result = new Object[] {
							matchedList,
							screenRect };
				}
			}
		} else if (matchedControl instanceof Component) {
			Component clickedComponent = (Component) matchedControl;
			Rectangle bounds = clickedComponent.getBounds();
			Point loc = new Point(0, 0);
			SwingUtilities.convertPointToScreen(loc, clickedComponent);
			bounds.setLocation(loc);
			Rectangle screenRect = ScreenScaling.scaleRectangleToScreen(bounds);

			result = new Object[] {
					clickedComponent,
					screenRect };
		}
		return result;
	}

	/**
	 * 获取Text属性值
	 * 
	 * @param obj
	 *            the obj
	 * @return the string
	 */
	private String textOf(Object obj) {
		// Reads the element's text by calling, through invokeGetter, the getter named by
		// PortListener.decryptString.
		return invokeGetter(obj, PortListener.decryptString(""));
	}

	@Override
	public String describeSelectedItem(Object matchedControl) {
		StringBuilder sb = new StringBuilder();
		sb.append(PortListener.decryptString("")).append(getTypeName());

		// 获取正确匹配的GROUP索引
		Integer index = getRecordedIndex(matchedControl);
		// With no recorded index the list's current selection is used; getSelectedIndex returns -1
		// when nothing is selected, and then the index part is left out.
		if (index == null || index < 0) {
			// 如果上次没有匹配成功，再试一次(不一定成功).
			if (matchedControl instanceof JList) {
				JList list = (JList) matchedControl;
				index = list.getSelectedIndex();
			}
		}
		if (index != null && index != -1) {
			sb.append(RuleParser.splitTokens("")).append(index);

			if (matchedControl instanceof JList) {
				JList list = (JList) matchedControl;
				if (index >= 0 && index < list.getModel().getSize()) {
					Object element = list.getModel().getElementAt(index);
					String text = textOf(element);
					// A null text, meaning the getter call failed, adds nothing.
					if (text != null) {
						sb.append(PortListener.decryptString("")).append(text);
					}
				}
			}

			sb.append(RuleParser.splitTokens(""));
		}
		return sb.toString();
	}

	@Override
	public boolean matches(Object control, Rule mr) {
		// Always clear the recorded index.
		setRecordedIndex(control, null);

		if (isList(control)) {
			// 类型检查
			if (mr.pattern == null
					|| mr.pattern.equals(PortListener.decryptString(""))
					|| mr.pattern.equals(getTypeName())) {

				// name(index) pairs.
				boolean hasInnerValueMatcher = mr.rules
						.containsKey(RuleParser.splitTokens(""))
						|| mr.rules.containsKey("text");
				if (control instanceof JList) {
					JList list = (JList) control;
					TextMatcher tm_index = (TextMatcher) mr.rules
							.get(PortListener.decryptString(""));
					TextMatcher tm_text = (TextMatcher) mr.rules
							.get("text");
					if (tm_index != null) {
						try {
							// For example, index text "2" on a five-element list checks element 2
							// against any text rule and records 2. Non-numeric text is logged at
							// debug level, and it and an out-of-range index both give false.
							int index = Integer.parseInt(tm_index.text);
							if (index >= 0 && index < list.getModel().getSize()) {

								if (tm_text != null) {
									Object element = list.getModel()
											.getElementAt(index);
									if (!tm_text
											.matches(textOf(element))) {
										return false;
									}
								}

								// 缓存成功匹配的索引.
								setRecordedIndex(control,
										Integer.valueOf(index));
								return true;
							}
						} catch (Exception e) {
							Log.logDebug(RuleParser.splitTokens("") + e.getMessage());
						}
						return false;
					} else if (tm_text != null) {
						ListModel model = list.getModel();
						// The first element whose text matches wins and its index is recorded.
						for (int i = 0; i < model.getSize(); i++) {
							if (tm_text
									.matches(textOf(model.getElementAt(i)))) {
								setRecordedIndex(control, Integer.valueOf(i));
								return true;
							}
						}
						return false;
					} else {
						// With neither sub-rule, any list that passes the type check matches and
						// no index is recorded.
						return true;
					}
				} else {
					return !hasInnerValueMatcher;
				}

			}
		}
		return false;
	}

	private Integer getRecordedIndex(Object control) {
		if (control instanceof JComponent) {
			JComponent c = (JComponent) control;
			// A value that is not an Integer is treated as absent.
			Object value = c.getClientProperty(recordedIndexKey);
			if (value instanceof Integer) {
				return (Integer) value;
			}
		}
		return null;
	}

	@Override
	public Object[] getPropertyValues(Object matchedControl,
			String propertyName) {
		// Controls that are not a JList return null for every property, even when isList accepts
		// them.
		if (matchedControl instanceof JList) {
			JList list = (JList) matchedControl;
			if ("count".equalsIgnoreCase(propertyName)) {
				return new Object[] { list.getModel().getSize() };
			} else if ("items".equalsIgnoreCase(propertyName)) {
				ListModel model = list.getModel();
				int size = model.getSize();
				String[] values = new String[size];
				for (int i = 0; i < size; i++) {
					// An entry is null when the getter call fails for that element.
					values[i] = textOf(model.getElementAt(i));
				}
				return values;
			} else if ("selection".equalsIgnoreCase(propertyName)) {
				Object element = list.getSelectedValue();
				return new Object[] { textOf(element) };
			} else if ("selectionindex".equalsIgnoreCase(propertyName)) {
				return new Object[] { list.getSelectedIndex() };
			}
			// The remaining properties use the recorded index, not the selection, and fall through
			// to null when it is missing or out of range.
			Integer index = getRecordedIndex(matchedControl);
			if ("text".equalsIgnoreCase(propertyName)) {
				if (index != null && index >= 0
						&& index < list.getModel().getSize()) {
					Object element = list.getModel().getElementAt(index);
					return new Object[] { textOf(element) };
				}
			}
			if (PortListener.decryptString("").equalsIgnoreCase(propertyName)) {
				if (index != null && index >= 0
						&& index < list.getModel().getSize()) {
					Object element = list.getModel().getElementAt(index);
					return new Object[] { invokeGetter(element, RuleParser
							.splitTokens("")) };
				}
			}
			if ("bounds".equalsIgnoreCase(propertyName)) {
				Rectangle rect = null;
				if (index != null && index >= 0
						&& index < list.getModel().getSize()) {
					// 不确定是否列表一定创建了所有的GROUP
					rect = list.getCellBounds(index, index);
				}
				// Falls back to the whole list when no valid index is recorded or getCellBounds
				// gave null.
				if (rect == null) {
					rect = list.getBounds();
					Point loc = new Point((0), (0));
					// 转为屏幕坐标
					SwingUtilities.convertPointToScreen(loc, list);
					rect.setLocation(loc);
				} else {
					Point loc = rect.getLocation();
					// 转为屏幕坐标
					SwingUtilities.convertPointToScreen(loc, list);
					rect.setLocation(loc);
				}
				rect = ScreenScaling.scaleRectangleToScreen(rect);
				return new Object[] { rect.x, rect.y, rect.width,
						rect.height };
			}
		}
		return null;
	}

	/**
	 * 记录索引.
	 * 
	 * @param control
	 *            the control
	 * @param index
	 *            the index
	 */
	private void setRecordedIndex(Object control, Integer index) {
		if (control instanceof JComponent) {
			JComponent c = (JComponent) control;
			// Passing null removes the key from the component's client properties.
			c.putClientProperty(recordedIndexKey, index);
		}
	}

	@Override
	public String getTypeName() {
		return RuleParser.splitTokens("");
	}

	/**
	 * Invoke getter or property method of the specified component.
	 * 
	 * @param component
	 *            the component
	 * @param method
	 *            the method name
	 * @return the string. null if the invocation fails for a method other
	 *         than the default one.
	 */
	private String invokeGetter(Object component, String method) {
		if (component == null) {
			// A null element yields a fixed string rather than null.
			return RuleParser.splitTokens("");
		}
		try {
			Class<?> clazz = component.getClass();
			// getMethod finds only public methods with no parameters, inherited ones included.
			Method m = clazz.getMethod(method, (Class<?>[]) null);
			Object value = m.invoke(component, (Object[]) null);
			if (value != null) {
				return value.toString();
			}
		} catch (Exception e) {
			// 如果是默认方法，则直接输出.
			if (RuleParser.splitTokens("").equals(method)) {
				return component.toString();
			}
			return null;
		}
		// Reached when the getter returned null.
		return PortListener.decryptString("");
	}

	@Override
	public Object[] describeComponent(Component component, int x, int y) {
		if (component instanceof JList) {
			JList list = (JList) component;
			// x and y are screen coordinates; they are converted to list coordinates so they can
			// be passed to locationToIndex.
			Point loc = new Point(x, y);
			// 转为窗口坐标
			SwingUtilities.convertPointFromScreen(loc, list);
			int index = list.locationToIndex(loc);
			if (index != -1) {
				Rectangle bounds = list.getCellBounds(index, index);
				// locationToIndex returns the nearest cell even for a point below the last one, so
				// contains confirms the point really lies inside that cell.
				if (bounds != null && bounds.contains(loc)) {
					// 记录组件控件索引
					setRecordedIndex(component, index);

					// 位置优化
					loc = new Point(bounds.x, bounds.y);
					SwingUtilities.convertPointToScreen(loc, list);
					bounds.setLocation(loc);

					bounds = ScreenScaling.scaleRectangleToScreen(bounds);

					return new Object[] { list, bounds };
				}
			}
		}
		// 没有，则清除记录
		setRecordedIndex(component, null);
		return null;
	}

	@Override
	public void setProperty(Object matchedControl, String propertyName,
			Object value) {

	}

	@Override
	public boolean isList(Object obj) {
		if (obj == null) {
			return false;
		}
		String className = obj.getClass().getName();
		// Recognition is by class name alone, with no instanceof check, so other methods still
		// test for JList themselves.
		return className.contains(PortListener.decryptString(""))
				|| className.endsWith(RuleParser.splitTokens(""));
	}

}
