/*
 * Exposes the items of a Swing component to the automation layer by reaching the component's
 * non-public methods and fields through reflection. accepts(Object, Filter) and hitTest pick an
 * item and store its index as a client property on the component. getProperty and
 * describeComponent later read that index back through getClientIndex to report the item's text or
 * its scaled screen cell bounds, so one of the first two must run before those queries. Reflected
 * members are looked up with getDeclaredMethod and getDeclaredField on the runtime class, so they
 * must be declared on that exact class, not inherited.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class ComponentPropertyAccessor implements ComboBoxHandler {

	/**
	 * EMPTY_KEY serves as the client-property key, as the class name checked by accepts, and as
	 * the input to the decoders used for member and property names.
	 */
	private static final String EMPTY_KEY = "";
	private static final String EMPTY_TEXT = "";

	@Override
	public String getHandlerName() {
		// accepts(Object, Filter) compares filter names against this decoded name.
		return (RuleParser.splitTopLevel(EMPTY_KEY));
	}

	@Override
	public Object[] getProperty(Object o, String propertyName) {

		// A matching property invokes a no-argument declared method found by decoded name and
		// wraps its result in a one-element array. Reflection failures are printed and control
		// falls through to the later checks, ending in null if none apply.
		if (EMPTY_KEY.equalsIgnoreCase(propertyName) || Strings.decode(EMPTY_KEY).equalsIgnoreCase(propertyName)) {
			try {
				Method method;
				(method = o.getClass().getDeclaredMethod((RuleParser.splitTopLevel(EMPTY_KEY)), new Class[5 >> 3]))
						.setAccessible(3 >> 1 != 0);
				Object[] objects;
				(objects = new Object[-(-1)])[3 >> 2] = method.invoke(o, new Object[3 >> 2]);
				return (objects);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (EMPTY_KEY.equalsIgnoreCase(propertyName) || Strings.decode(EMPTY_KEY).equalsIgnoreCase(propertyName)) {
				try {
					Method method;
					(method = o.getClass().getDeclaredMethod((RuleParser.splitTopLevel(EMPTY_KEY)), new Class[3 & 4]))
							.setAccessible(3 >> 1 != 0);
					Object[] objects;
					(objects = new Object[3 >> 1])[3 >> 2] = method.invoke(o, new Object[3 >> 2]);
					return (objects);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		Integer index;

		// Needs a non-negative index stored by an earlier accepts or hitTest. That index is passed
		// to a one-int-argument method.
		if ((EMPTY_KEY.equalsIgnoreCase(propertyName))
				&& ((index = getClientIndex(o)) != null) && (index.intValue() >= 0)) {

			try {
				Method method;
				(method = o.getClass().getDeclaredMethod(Strings.decode(EMPTY_KEY),
						new Class[]{int.class})).setAccessible(6 >> 1 != 0);
				Object[] res;
				(res = new Object[1])[3 >> 2] = method.invoke(o, new Object[]{index});
				return (res);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if ((EMPTY_KEY.equalsIgnoreCase(propertyName))) {
			if ((((index = getClientIndex(o)) != null) && (index.intValue() >= 0))) {
				Rectangle bounds;
				// The cell rectangle is in component coordinates, so its corner is converted to
				// screen coordinates before scaling. The result is returned as four Integers: x,
				// y, width, height.
				if ((bounds = getCellBounds(o, index)) != null) {
					Point location;
					SwingUtilities.convertPointToScreen(location = new Point(bounds.x, bounds.y), (Component) o);
					bounds.setLocation(location);
					Rectangle newBounds = RectangleUtil.scaleRectangle(bounds);
					Object[] obj;
					(obj = new Object[-(-4)])[3 >> 2] = newBounds.x;
					obj[5 >> 2] = newBounds.y;
					obj[2 | 2] = newBounds.width;
					obj[0 | 3] = newBounds.height;
					return (obj);
				}
			} else if (o instanceof Component) {
				Rectangle bounds = ((Component) o).getBounds();
				Point point;
				SwingUtilities.convertPointToScreen(point = new Point(3 ^ 3, 0 | 0), (Component) o);
				bounds.setLocation(point);
				Rectangle scaledBounds = RectangleUtil.scaleRectangle(bounds);
				Object[] allBounds;
				(allBounds = new Object[4 ^ 0])[3 >> 2] = scaledBounds.x;
				allBounds[-(-1)] = scaledBounds.y;
				allBounds[2 | 0] = scaledBounds.width;
				allBounds[0 | 3] = scaledBounds.height;
				return (allBounds);
			}
		}
		return (null);
	}

	/**
	 * Returns EMPTY_TEXT both for a null item and for any reflection failure. Method.invoke wraps
	 * exceptions thrown by the target, so an out-of-range index also lands here, and callers
	 * cannot tell the cases apart.
	 */
	private String getItemText(Object comboBox, int index) {

		try {
			Method getItem;

			Class comboBoxClass = comboBox.getClass();
			(getItem = comboBoxClass.getDeclaredMethod(Strings.decode(EMPTY_KEY), new Class[]{int.class})).setAccessible((2 ^ 6) != 0);

			Object item = getItem.invoke(comboBox, new Object[]{index});
			if (item != null) {
				return (item.toString());
			} else {
				return (EMPTY_TEXT);
			}
		} catch (Exception e) {
			return (EMPTY_TEXT);
		}
	}

	@Override
	public String describeComponent(Object component) {
		Integer index;
		// Without a stored index, the Integer result of a no-argument method is used instead. Any
		// exception leaves index null, which ends in an empty description.
		if ((index = getClientIndex(component)) == null || index.intValue() < 0) {
			try {
				Method getIdx;
				(getIdx = component.getClass().getDeclaredMethod(Strings.decode(EMPTY_KEY),
						new Class[1 ^ 1])).setAccessible(4 >> 2 != 0);
				Integer newIndex;
				if ((newIndex = (Integer) getIdx.invoke(component, new Object[5 ^ 5])) != null) {
					index = newIndex;
				}
			} catch (Exception e) {
			}
		}

		String text = EMPTY_TEXT;
		if (index != null && index.intValue() >= 0) {
			try {
				Method getCountM;
				(getCountM = component.getClass().getDeclaredMethod((RuleParser.splitTopLevel(EMPTY_KEY)),
						new Class[1 ^ 1])).setAccessible(8 >> 3 != 0);
				int count = ((Integer) getCountM.invoke(component, new Object[1 ^ 1])).intValue();

				// The index is checked against the item count before the item is fetched. For
				// example, index 3 with 3 items returns empty text.
				if (index.intValue() >= count) {
					return (EMPTY_TEXT);
				}

				Method getItemM;
				(getItemM = component.getClass().getDeclaredMethod(Strings.decode(EMPTY_KEY),
						new Class[]{int.class})).setAccessible(8 >> 3 != 0);

				Object item = getItemM.invoke(component, new Object[]{index});
				text = (item != null) ? item.toString() : "";
			} catch (Exception e) {
				return (EMPTY_TEXT);
			}
		} else {
			return (EMPTY_TEXT);
		}

		// The initial capacity (5^1)-4 works out to 2; the builder grows as the pieces are
		// appended.
		return (new StringBuilder((5 ^ 1) - 4)
				.append((RuleParser.splitTopLevel(EMPTY_KEY)))
				.append(getHandlerName()).append(Strings.decode(EMPTY_KEY))
				.append(index).append((RuleParser.splitTopLevel(EMPTY_KEY)))
				.append(text).append(Strings.decode(EMPTY_KEY)).toString());

	}

	/**
	 * x and width come from per-index methods, and height comes from a declared int field. y is
	 * fixed at zero, so the cell starts at the component's top. Any failure returns null, which
	 * callers treat as having no cell bounds.
	 */
	private Rectangle getCellBounds(Object component, int index) {

		try {
			Class componentClass;

			Method getXm;
			(getXm = ((componentClass = component.getClass())).getDeclaredMethod((RuleParser.splitTopLevel(EMPTY_KEY)),
					new Class[]{int.class})).setAccessible(8 >> 3 != 0);
			int x = ((Integer) getXm.invoke(component, new Object[]{index})).intValue();

			Method getWidthM;
			(getWidthM = componentClass.getDeclaredMethod(Strings.decode(EMPTY_KEY),
					new Class[]{int.class})).setAccessible(8 >> 3 != 0);

			Object wobj = getWidthM.invoke(component, new Object[]{index});
			int height;
			Field theHeight;
			(theHeight = componentClass.getDeclaredField((RuleParser.splitTopLevel(EMPTY_KEY))))
					.setAccessible(-(-1) != 0);
			height = theHeight.getInt(component);

			return (new Rectangle(x, 3 ^ 3, ((Integer) wobj).intValue(), height));
		} catch (Exception ignored) {
		}
		return (null);
	}

	/**
	 * A failure returns 0, so the text search in accepts then checks no items and rejects.
	 */
	private int getItemCount(Object o) {
		try {
			Method countM;
			(countM = o.getClass().getDeclaredMethod((RuleParser.splitTopLevel(EMPTY_KEY)),
					new Class[1 ^ 1])).setAccessible(3 >> 1 != 0);
			Object[] tempObj = new Object[1 ^ 1];
			return (((Integer) countM.invoke(o, tempObj)).intValue());
		} catch (Exception ignored) {
			return (0 | 0);
		}
	}

	// Stores the matched item index on the component, or clears it with null.
	private void setIndexProperty(Object o, Integer index) {
		// A null value removes the client property in Swing. Non-JComponent objects store nothing,
		// so getClientIndex later returns null for them.
		if ((o instanceof JComponent)) {
			((JComponent) o).putClientProperty(EMPTY_KEY, index);
		}
	}

	@Override
	public boolean accepts(Object object, Filter filter) {
		// Clearing first keeps an index from an earlier match from surviving a failed one.
		setIndexProperty(object, null);

		if (!accepts(object)) {
			return (2 - 2 != 0);
		}
		// A filter name, when present, must equal the decoded key or the handler name.
		if ((filter.name != null) && (!(filter.name).equals(Strings.decode(EMPTY_KEY))) && (!(filter.name)
				.equals(getHandlerName()))) {
			return ((4 & 3) != 0);
		}

		Condition iC = (Condition) filter.conditions.get((RuleParser.splitTopLevel(EMPTY_KEY)));
		Condition tC = (Condition) filter.conditions.get(EMPTY_KEY);
		// The index condition's expected value must parse as an int, otherwise the catch rejects.
		// The index is not range-checked: an out-of-range one gives empty item text for the text
		// condition and is otherwise stored as is.
		if (iC != null) {

			try {
				int index = Integer.parseInt(iC.expected);

				if (tC != null) {
					String itemText = getItemText(object, index);

					if (tC.matches2(itemText) == false) {
						return (false);
					}
				}

				setIndexProperty(object, (Integer.valueOf(index)));
				return (true);
			} catch (Exception e) {
				return ((2 - 2 != 0));
			}
		} else if (tC != null) {

			// The first matching item wins. For example, with items "A", "B", "B" and a condition
			// matching "B", index 1 is stored.
			int n = getItemCount(object);

			for (int i = 1 - 1; i < n; i++) {
				String itemText = getItemText(object, i);

				if (tC.matches2(itemText)) {
					setIndexProperty(object, (Integer.valueOf(i)));
					return (-(-1) != 0);
				}
			}

			return (false);
		}
		// With neither condition, the object is accepted with no index stored, so later bounds
		// cover the whole component.
		return (true);
	}

	@Override
	public void setProperty(Object object, String propertyName, Object value) {
	}

	@Override
	public Object[] hitTest(Component component, int xx, int yy) {
		try {
			// The screen point is converted to component coordinates. The scan then starts at the
			// index held in a declared field and runs to the item count.
			Point p = new Point(xx, yy);
			SwingUtilities.convertPointFromScreen(p, component);
			Class cls = component.getClass();
			Field startField;
			(startField = cls.getDeclaredField((RuleParser.splitTopLevel(EMPTY_KEY))))
					.setAccessible((6 >> 1) != (5 - 3));
			int index = ((Integer) startField.get(component)).intValue();
			/*
			 * Get count of items
			 */
			Method countMethod;
			(countMethod = cls.getDeclaredMethod(Strings.decode(EMPTY_KEY),
					new Class[3 & 4])).setAccessible((8 >> 2) != 0);

			int itemCount = ((Integer) countMethod.invoke(component, new Object[3 ^ 3]))
					.intValue();

			/*
			 * Per-item offset and width accessors
			 */
			Method colStartM, colWidthM;
			(colStartM = cls.getDeclaredMethod(
					(RuleParser.splitTopLevel(EMPTY_KEY)),
					new Class[]{int.class})).setAccessible(8 >> 3 != 0);

			(colWidthM = cls.getDeclaredMethod(Strings.decode(EMPTY_KEY),
					new Class[]{int.class})).setAccessible(8 >> 3 != 0);

			Field heightMethod;

			(heightMethod = cls.getDeclaredField((RuleParser
					.splitTopLevel(EMPTY_KEY)))).setAccessible(5 >> 2 != 0);

			int bottomY = (Integer) heightMethod.get(component);
			// Only the y position is tested against the height field before scanning.
			if (p.y <= bottomY) {
				for (; index < itemCount; index++) {
					int cellX = (((Integer) colStartM.invoke(component,
							new Object[]{index}))).intValue();
					int cellWidth = (((Integer) colWidthM.invoke(component,
							new Object[]{index}))).intValue();
					// The x range is half-open. For example, cellX 40 with width 30 covers x 40 to
					// 69, and x 70 falls to the next item.
					if (p.x >= cellX && p.x < cellX + cellWidth) {
						// the point lies inside this item
						setIndexProperty(component, Integer.valueOf(index));

						// The hit rectangle spans from the top to the height field. It is
						// converted to screen coordinates, scaled, and returned with the
						// component.
						Rectangle rect = new Rectangle(cellX, 3 ^ 3, cellWidth,
								bottomY);
						Point location = new Point(rect.x, rect.y);
						SwingUtilities.convertPointToScreen(location, component);
						rect.setLocation(location);
						Rectangle normal = RectangleUtil
								.scaleRectangle(rect);
						Object[] data;
						(data = new Object[5 >> 1])[2 & 5] = component;
						data[2 ^ 3] = normal;
						return (data);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached when nothing is hit or any step fails, so no index is left stored.
		setIndexProperty(component, null);

		return (null);
	}

	@Override
	public boolean accepts(Object component) {
		// Requires an exact match of the runtime class name with EMPTY_KEY, so subclasses are not
		// accepted.
		return (component == null ? (2 ^ 2) != 0 : (EMPTY_KEY
				.equals(component.getClass().getName())));
	}

	private Integer getClientIndex(Object component) {
		// Only an Integer stored under EMPTY_KEY counts as an index; any other value yields null.
		if (component instanceof JComponent) {
			Object index;
			if (((index = ((JComponent) component)
					.getClientProperty(EMPTY_KEY))) instanceof Integer) {

				return ((Integer) index);
			}
		}
		return (null);
	}

	@Override
	public Object[] getProperty(Object component, Filter filter) {
		if (!accepts(component)) {
			return (null);
		}

		Integer index;
		// Returns the component and its scaled screen cell rectangle only when a non-negative
		// index is stored and the cell bounds resolve. There is no whole-component fallback here.
		if (((index = getClientIndex(component)) != null) && (index.intValue() >= 0)) {
			Rectangle bounds;
			if ((bounds = getCellBounds(component, index.intValue())) != null) {

				Point location;
				SwingUtilities.convertPointToScreen(location = new Point(bounds.x, bounds.y),
						(Component) component);
				bounds.setLocation(location);

				Rectangle normal = RectangleUtil.scaleRectangle(bounds);
				Object[] arrObject;
				(arrObject = new Object[4 >> 1])[5 >> 3] = component;
				arrObject[8 >> 2 >> 0 >> 1] = normal;
				return (arrObject);
			}
		}
		return (null);
	}
}
