/*
 * Matches Swing components that implement both JComponent and Accessible, and selects one child of
 * such a component by storing the child's index as a client property on it. describeComponent and
 * matches set or clear that index. describeSelectedItem, getPropertyValues and findValue then read
 * it to act on the chosen child instead of the whole component. Child text, bounds, index and
 * count come first from reflective getters on the component's own class. When those fail, they
 * come from the component's accessibility tree. Every bounds result is converted to screen
 * coordinates and passed through ScreenScaling before it is returned.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleComponent;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleSelection;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Matcher for accessible Swing components whose children are addressed by an index
 * that is recorded as a client property on the component.
 */
public class AccessibleRecorder implements Matcher {
	/**
	 * Key of the client property that carries the selected child index between calls; a stored
	 * value that is not an Integer reads as no index.
	 */
	private static final String INDEX_PROPERTY = "Indeed_Recorded_Accessible_Index";

	@Override
	public String getTypeName() {
		return StringDecoder.decode("");
	}

	@Override
	public boolean isList(Object component) {
		// A component missing either interface is never treated as a list.
		if (!(component instanceof JComponent) || !(component instanceof Accessible)) {
			return false;
		}

		// Standard Swing widgets count as lists only after a child index has been recorded on
		// them.
		if (component instanceof AbstractButton || component instanceof JTextComponent
				|| component instanceof JComboBox || component instanceof JList
				|| component instanceof JTable || component instanceof JTree
				|| component instanceof JTabbedPane || component instanceof JScrollBar
				|| component instanceof JSlider || component instanceof JProgressBar
				|| component instanceof JSeparator || component instanceof JSplitPane
				|| component instanceof JSpinner || component instanceof JInternalFrame) {
			return getRecordedIndex((JComponent) component) != null;
		}

		// Any other class counts at once unless its name starts with one of the decoded prefixes,
		// in which case it too needs a recorded index.
		final String name = component.getClass().getName();
		if (!(name.startsWith(StringDecoder.decode(""))
				|| name.startsWith(StringDecoder.decode(""))
				|| name.startsWith(StringDecoder.decode(""))
				|| name.startsWith(StringDecoder.decode("")))) {
			return true;
		}
		return getRecordedIndex((JComponent) component) != null;
	}

	@Override
	public String describeSelectedItem(Object component) {
		if (!(component instanceof JComponent)) {
			return "";
		}
		JComponent comp = (JComponent) component;
		Integer recordedIndex = getRecordedIndex(comp);
		StringBuilder sb = new StringBuilder();
		sb.append(StringDecoder.decode("")).append(component.getClass().getSimpleName());
		// Without a recorded index the result is just the decoded prefix and the simple class
		// name. With one, the child's reflective text is tried, then its accessible name; missing
		// or empty text shows the index instead.
		if (recordedIndex != null) {
			String childText = getChildTextReflective(comp, recordedIndex);
			if (childText == null) {
				childText = getChildName(comp, recordedIndex);
			}
			if (childText != null && !childText.isEmpty()) {
				sb.append(StringDecoder.decode("")).append(childText).append(StringDecoder.decode(""));
			} else {
				sb.append(StringDecoder.decode("")).append(recordedIndex).append(StringDecoder.decode(""));
			}
		}
		return sb.toString();
	}

	@Override
	public Object[] describeComponent(Component component, int relX, int relY) {
		if (!(component instanceof JComponent)) {
			return null;
		}
		JComponent comp = (JComponent)component;
		Point point = new Point(relX, relY);
		// relX and relY are taken as screen coordinates and converted into the component's own
		// space, so every lookup below works in component coordinates.
		SwingUtilities.convertPointFromScreen(point, comp);
		// Strategy 1: reflective index lookup at the point
		Integer index = getIndexAtReflective(comp, point.x, point.y);
		// A negative index counts as a miss. The index is recorded before its bounds are known; if
		// neither bounds lookup succeeds, control falls through to strategy 2, which replaces or
		// clears it.
		if (index != null && index >= 0) {
			setRecordedIndex(comp, index);
			Rectangle bounds = getChildBoundsReflective(comp, index);
			if (bounds == null) {
				bounds = getChildBounds(comp, index);
			}
			if (bounds != null) {
				return toScreenArray((JComponent) component, bounds);
			}
		}
		// Strategy 2: Accessibility-based child detection
		if (component instanceof Accessible) {
			AccessibleContext ctx = ((Accessible) component).getAccessibleContext();
			if (ctx != null) {
				Accessible target = null;
				// Try AccessibleComponent.getAccessibleAt()
				AccessibleComponent accComp = ctx.getAccessibleComponent();
				if (accComp != null) {
					try {
						// An exception from getAccessibleAt leaves target null, so the bounds scan
						// below runs instead.
						target = accComp.getAccessibleAt(point);
					} catch (Exception ignored) {
					}
				}
				// A hit on the component itself is not a child hit. In that case the direct
				// children are scanned and the first one whose bounds contain the point is taken.
				if (target == null || target == component) {
					// Fallback: iterate accessible children and check bounds
					int childCount = ctx.getAccessibleChildrenCount();
					for (int i = 0; i < childCount; i++) {
						Accessible child = ctx.getAccessibleChild(i);
						if (child == null) {
							continue;
						}
						AccessibleContext childCtx = child.getAccessibleContext();
						if (childCtx == null) {
							continue;
						}
						AccessibleComponent childComp = childCtx.getAccessibleComponent();
						if (childComp == null) {
							continue;
						}
						Rectangle childBounds = childComp.getBounds();
						if (childBounds != null && childBounds.contains(point)) {
							target = child;
							break;
						}
					}
				}
				if (target != null && target != component) {
					// getAccessibleAt returns an object, not a position, so the index is found by
					// identity in the direct child list; a target that is not a direct child gets
					// no index here.
					int count = ctx.getAccessibleChildrenCount();
					for (int i = 0; i < count; i++) {
						Accessible child = ctx.getAccessibleChild(i);
						if (child == target) {
							setRecordedIndex(comp, i);
							Rectangle bounds = null;
							AccessibleContext childCtx = target.getAccessibleContext();
							if (childCtx != null) {
								AccessibleComponent accComp2 = childCtx.getAccessibleComponent();
								if (accComp2 != null) {
									bounds = accComp2.getBounds();
								}
							}
							if (bounds != null) {
								return toScreenArray((JComponent) component, bounds);
							}
							// A matched child without bounds ends the search, and the index is
							// cleared below.
							break;
						}
					}
				}
			}
		}
		// Every path that returns no bounds ends here and clears the index, so a stale child
		// choice cannot leak into later reads.
		setRecordedIndex(comp, null);
		return null;
	}

	@Override
	public boolean matches(Object component, Rule r) {
		if (!(component instanceof JComponent) || !(component instanceof Accessible)) {
			return false;
		}
		JComponent comp = (JComponent) component;
		// The old index is cleared first, so a failed match always leaves the component with no
		// selected child.
		setRecordedIndex(comp, null);
		// Type match
		String pattern = r.pattern;
		// A null pattern, the decoded pattern or this matcher's type name skips the class check.
		// Any other pattern must equal the simple or the fully qualified class name.
		if (pattern != null && !pattern.equals(StringDecoder.decode(""))
				&& !pattern.equals(getTypeName())) {
			String clName = component.getClass().getSimpleName();
			String fullName = component.getClass().getName();
			if (!pattern.equals(clName) && !pattern.equals(fullName)) {
				return false;
			}
		}
		// Text and index criteria
		TextMatcher textMatcher = (TextMatcher) r.rules.get("text");
		TextMatcher indexMatcher = (TextMatcher) r.rules.get(StringDecoder.decode(""));
		// No text or index criteria - type match is sufficient
		if (textMatcher == null && indexMatcher == null) {
			return true;
		}
		// Scan children for text/index match
		Integer childCount = getReflectedCount(comp);
		// The reflective count is used when either getter succeeds; the accessible child count is
		// used otherwise. With a count of 0 the loop never runs, and any text or index criterion
		// fails.
		int count = (childCount != null) ? childCount : getChildCount(comp);
		for (int i = 0; i < count; i++) {
			boolean matched = true;
			if (indexMatcher != null) {
				// The index criterion is tested against the decimal text of i, so child 3 is
				// tested as "3".
				String idxStr = String.valueOf(i);
				if (!indexMatcher.matches(idxStr)) {
					matched = false;
				}
			}
			if (matched && textMatcher != null) {
				String childText = getChildTextReflective(comp, i);
				if (childText == null) {
					childText = getChildName(comp, i);
				}
				// A child with no text from either source is tested as the empty string.
				if (childText == null) {
					childText = "";
				}
				if (!textMatcher.matches(childText)) {
					matched = false;
				}
			}
			if (matched) {
				// The first child that meets every criterion present wins, and its index is
				// recorded for later reads. For example, with both criteria set, child 2 matches
				// only if "2" and its text both pass.
				setRecordedIndex(comp, i);
				return true;
			}
		}
		return false;
	}

	@Override
	public void setProperty(Object component, String key, Object value) {
		// Property writes are not supported
	}

	@Override
	public Object[] getPropertyValues(Object component, String key) {
		if (!(component instanceof JComponent)) {
			return null;
		}
		JComponent comp = (JComponent) component;
		Integer recordedIndex = getRecordedIndex(comp);
		// The result is {x, y, width, height} in scaled screen coordinates. Without a recorded
		// index, or when the child's bounds are missing, the whole component's rectangle from its
		// own origin is used.
		if ("bounds".equalsIgnoreCase(key)) {
			// bounds - return child bounds if recorded index available, else component bounds
			Rectangle bounds = null;
			if (recordedIndex != null) {
				bounds = getChildBoundsReflective(comp, recordedIndex);
				if (bounds == null) {
					bounds = getChildBounds(comp, recordedIndex);
				}
				if (bounds != null) {
					return toScreenBounds(comp, bounds);
				}
			}
			return toScreenBounds(comp, new Rectangle(0, 0, comp.getWidth(), comp.getHeight()));
		}
		if ("text".equalsIgnoreCase(key)) {
			// text - recorded child text first, then a reflective getter, then the accessible name
			String value = null;
			// With a recorded index the result is always a one-element array, possibly holding "",
			// and the component-level sources below are never consulted.
			if (recordedIndex != null) {
				value = getChildTextReflective(comp, recordedIndex);
				if (value == null) {
					value = getChildName(comp, recordedIndex);
				}
				if (value == null) {
					value = getChildDescription(comp, recordedIndex);
				}
				return new Object[]{value != null ? value : ""};
			}
			// Reflective text getter on the component itself
			try {
				// Looks up a public no-argument getter by decoded name; any failure, including a
				// missing method, falls through to the accessible name.
				Method method = comp.getClass().getMethod(StringDecoder.decode(""));
				Object textVal = method.invoke(comp);
				if (textVal != null) {
					return new Object[]{textVal.toString()};
				}
			} catch (Exception ignored) {
			}
			// Accessible name fallback
			AccessibleContext ctx = comp.getAccessibleContext();
			if (ctx != null && ctx.getAccessibleName() != null) {
				return new Object[]{ctx.getAccessibleName()};
			}
			// Null when no text source answered.
			return null;
		}
		if ("count".equalsIgnoreCase(key)) {
			// count
			Integer count = getReflectedCount(comp);
			if (count == null) {
				count = getChildCount(comp);
			}
			return new Object[]{count != null ? count : 0};
		}
		// Only the first selected accessible child is reported, by its accessible name. A selected
		// child without a context gives "", and an empty selection falls through to null.
		if ("selection".equalsIgnoreCase(key)) {
			// selection
			AccessibleContext ctx = comp.getAccessibleContext();
			if (ctx != null) {
				AccessibleSelection sel = ctx.getAccessibleSelection();
				if (sel != null && sel.getAccessibleSelectionCount() > 0) {
					Accessible selected = sel.getAccessibleSelection(0);
					if (selected != null) {
						AccessibleContext selCtx = selected.getAccessibleContext();
						return new Object[]{selCtx != null ? selCtx.getAccessibleName() : ""};
					}
				}
			}
		}
		// Unrecognised keys, and a selection query with nothing selected, return null.
		return null;
	}

	@Override
	public Object[] findValue(Object component, Rule r) {
		// Bounds of the recorded child, else of the component itself
		if (!(component instanceof JComponent)) {
			return null;
		}
		JComponent comp = (JComponent) component;
		Integer recordedIndex = getRecordedIndex(comp);
		// Unlike getPropertyValues, this returns {component, Rectangle}, the same shape as
		// describeComponent.
		if (recordedIndex != null) {
			Rectangle bounds = getChildBoundsReflective(comp, recordedIndex);
			if (bounds == null) {
				bounds = getChildBounds(comp, recordedIndex);
			}
			if (bounds != null) {
				return toScreenArray(comp, bounds);
			}
		}
		return toScreenArray(comp, new Rectangle(0, 0, comp.getWidth(), comp.getHeight()));
	}

	// === Internal helpers ===

	private Rectangle getChildBoundsReflective(JComponent comp, int index) {
		// getMethod sees only public methods. A missing method, an invocation error or a
		// non-Rectangle result all give null, so callers fall back to the accessibility tree.
		try {
			Method method = comp.getClass().getMethod(StringDecoder.decode(""),
					new Class<?>[]{int.class});
			return (Rectangle) method.invoke(comp, index);
		}
		catch (Exception ignored) {
			return null;
		}
	}

	private Rectangle getChildBounds(JComponent comp, int index) {
		AccessibleContext ctx = comp.getAccessibleContext();
		if (ctx == null) {
			return null;
		}
		// Out-of-range indices are rejected here rather than passed to getAccessibleChild.
		if (index < 0 || index >= ctx.getAccessibleChildrenCount()) {
			return null;
		}
		Accessible child = ctx.getAccessibleChild(index);
		if (child == null) {
			return null;
		}
		AccessibleContext childCtx = child.getAccessibleContext();
		if (childCtx == null) {
			return null;
		}
		AccessibleComponent accComp = childCtx.getAccessibleComponent();
		// Per the accessibility API these bounds are relative to the parent, which is why callers
		// convert them through the component's screen position.
		return accComp != null ? accComp.getBounds() : null;
	}

	private Integer getIndexAtReflective(JComponent comp, int x, int y) {
		try {
			Method method = comp.getClass().getMethod(StringDecoder.decode(""),
					new Class<?>[]{int.class, int.class});
			// The coordinates are autoboxed for the reflective call. A failure gives null, and a
			// null returned by the method itself passes through; describeComponent treats both as
			// a miss.
			return (Integer) method.invoke(comp, x, y);
		}
		catch (Exception ignored) {
			return null;
		}
	}

	private Integer getReflectedCount(JComponent comp) {
		// Two reflective count getters, tried in turn
		try {
			// If the first getter is missing, fails or returns a non-Integer, the second is tried;
			// null is returned only when both fail.
			Method method = comp.getClass().getMethod(StringDecoder.decode(""));
			return (Integer) method.invoke(comp);
		}
		catch (Exception ignored) {
		}
		try {
			Method method = comp.getClass().getMethod(StringDecoder.decode(""));
			return (Integer) method.invoke(comp);
		}
		catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Try to get text of a child at given index via a reflective getter.
	 */
	private String getChildTextReflective(JComponent comp, int index) {
		try {
			Method method = comp.getClass().getMethod(StringDecoder.decode(""),
					new Class<?>[]{int.class});
			Object value = method.invoke(comp, index);
			// A non-String return value throws ClassCastException, which is caught and turned into
			// null.
			return (String) value;
		}
		catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Get accessible name of a child at given index.
	 */
	private String getChildName(JComponent comp, int index) {
		AccessibleContext ctx = comp.getAccessibleContext();
		if (ctx == null) {
			return null;
		}
		if (index < 0 || index >= ctx.getAccessibleChildrenCount()) {
			return null;
		}
		Accessible child = ctx.getAccessibleChild(index);
		if (child == null) {
			return null;
		}
		AccessibleContext childCtx = child.getAccessibleContext();
		return childCtx != null ? childCtx.getAccessibleName() : null;
	}

	/**
	 * Get accessible description of a child at given index.
	 */
	private String getChildDescription(JComponent comp, int index) {
		AccessibleContext ctx = comp.getAccessibleContext();
		if (ctx == null) {
			return null;
		}
		if (index < 0 || index >= ctx.getAccessibleChildrenCount()) {
			return null;
		}
		Accessible child = ctx.getAccessibleChild(index);
		if (child == null) {
			return null;
		}
		AccessibleContext childCtx = child.getAccessibleContext();
		return childCtx != null ? childCtx.getAccessibleDescription() : null;
	}

	/**
	 * Get accessible child count for the component (generic container).
	 */
	private Integer getChildCount(JComponent comp) {
		AccessibleContext ctx = comp.getAccessibleContext();
		// Returns 0 rather than null when the component has no accessible context.
		return ctx != null ? ctx.getAccessibleChildrenCount() : 0;
	}

	private Integer getRecordedIndex(JComponent comp) {
		Object val = comp.getClientProperty(INDEX_PROPERTY);
		return val instanceof Integer ? (Integer) val : null;
	}

	private void setRecordedIndex(JComponent comp, Integer index) {
		// A null index removes the client property, which getRecordedIndex then reads as no
		// selection.
		comp.putClientProperty(INDEX_PROPERTY, index);
	}

	private Object[] toScreenArray(JComponent comp, Rectangle r) {
		// {component, scaled screen bounds}
		Point screenOrigin = new Point(r.x, r.y);
		SwingUtilities.convertPointToScreen(screenOrigin, comp);
		r.setLocation(screenOrigin);
		Rectangle scaled = ScreenScaling.scaleRectangleToScreen(r);
		return new Object[]{comp, scaled};
	}

	private Object[] toScreenBounds(JComponent comp, Rectangle r) {
		if (r == null) {
			return null;
		}
		Point screenOrigin = new Point(r.x, r.y);
		SwingUtilities.convertPointToScreen(screenOrigin, comp);
		r.setLocation(screenOrigin);
		r = ScreenScaling.scaleRectangleToScreen(r);
		// Like toScreenArray, but it returns the four scaled numbers instead of the component and
		// a Rectangle.
		return new Object[]{r.x, r.y, r.width, r.height};
	}
}
