/*
 * Matches rows of a Swing JTree against a rule and then acts on the matched row. Both `matches`
 * and the screen-point `findValue` store the chosen row index as a client property on the tree
 * itself. The rule-based `findValue`, `getPropertyValues`, `accept` and `describeSelectedItem`
 * read that property back, so one of the first two must run before them. `matches` clears the
 * stored row before testing, so a failed match leaves nothing behind. `accept` turns the stored
 * row into a selection or into synthetic mouse events at the row's centre.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Matcher and call filter for JTree rows. The matched row is remembered in a
 * client property of the tree and used by later lookups and calls.
 */
public class RecordedRowTreeHandler implements Matcher, CallFilter
{
	// Client property key holding the recorded row
	private static final String ROW_KEY = "Indeed_Recorded_Row";

	/**
	 * Returns null unless `found` is a JComponent whose property holds an Integer; callers treat
	 * null as no recorded row.
	 */
	private Integer getRecordedRow(Object found)
	{
		Object res = null;
		if ((found instanceof JComponent))
			res = ((JComponent) found).getClientProperty(ROW_KEY);
		return (res instanceof Integer) ? (Integer) res : null;
	}

	/**
	 * Non-JComponents are ignored; with a null `recordedRow`, Swing removes the property.
	 */
	private void setRecordedRow(Object found, Integer recordedRow)
	{
		if (found instanceof JComponent)
			((JComponent) found).putClientProperty(ROW_KEY, recordedRow);
	}

	@Override
	public Object[] findValue(Component comp, int x, int y)
	{
		// The cast sits outside the try, so a non-tree component throws instead of returning null.
		JTree tree = (JTree) comp;
		try {
			// Find the row at the given screen location and remember it
			Point p = new Point(x, y);
			// Converts the screen point to tree coordinates; `getRowForLocation` gives -1 when the
			// point is over no row, which clears the row below.
			SwingUtilities.convertPointFromScreen(p, tree);
			int row = tree.getRowForLocation(p.x, p.y);
			if (row >= 0) {
				setRecordedRow(comp, row);
				Rectangle b = tree.getRowBounds(row);
				if (b != null) {
					b = toScreenRect(b, tree);
				} else {
					b = getScreenBounds(tree);
				}
				return new Object[] { tree, b };
			}
		} catch (Exception ex) {
			Log.logDebug(ClassFilter.unscramble("") + ex);
		}

		// Reached on a miss or a caught exception, so a stale row from an earlier lookup never
		// survives.
		setRecordedRow(comp, null);

		return null;
	}

	@Override
	public void setProperty(Object found, String property, Object newValue)
	{
	}

	@Override
	public String getTypeName()
	{
		return ClassFilter.unscramble("");
	}

	@Override
	public Object[] findValue(Object found, Rule rule)
	{
		if (!isList(found)) {
			return null;
		}

		JTree tree = (JTree) found;

		// Scroll to the recorded row and return its screen bounds
		Integer recorded_row = getRecordedRow(found);
		if (recorded_row != null) {
			// The tree may have collapsed since recording: a stored row 5 in a tree now showing 3
			// rows returns null.
			if (recorded_row >= 0 && recorded_row < tree.getRowCount()) {
				// Scrolling comes first so the bounds read next match where the row now sits on
				// screen.
				tree.scrollRowToVisible(recorded_row);
				Rectangle b = tree.getRowBounds(recorded_row);
				if (b != null) {
					b = toScreenRect(b, tree);
					return new Object[] { tree, b };
				}
			}
		}

		return null;
	}

	/**
	 * Converts JTree row bounds to a scaled screen rectangle.
	 * @return screen rect of the row
	 */
	private static Rectangle toScreenRect(Rectangle r, Component anchor)
	{
		Point p = new Point(r.x, r.y);
		try {
			SwingUtilities.convertPointToScreen(p, anchor);
		} catch (Throwable t) {
			// ignore it
		}
		return ScreenScaling.scaleRectangleToScreen(new Rectangle(p.x, p.y, r.width, r.height));
	}

	/**
	 * Return screen bounds of this component
	 * @return screen bounds of this component
	 */
	private static Rectangle getScreenBounds(Component c)
	{
		// `getBounds` gives a position relative to the parent, so only its size is kept and the
		// origin comes from converting (0,0).
		Rectangle r = c.getBounds();
		Point p = new Point(0, 0);
		try {
			SwingUtilities.convertPointToScreen(p, c);
		} catch (Throwable t) {
			// ignore it
		}
		return ScreenScaling.scaleRectangleToScreen(new Rectangle(p.x, p.y, r.width, r.height));
	}

	/*
	 * Returns the values of the given property; bounds are x, y, width, height
	 */
	@Override
	public Object[] getPropertyValues(Object found, String property)
	{
		try {
			JTree tree = (JTree) found;
			if (PortListener.decryptString("").equalsIgnoreCase(property)) {
				return new Object[] { tree.getClass().getName() };
			}
			if ("bounds".equalsIgnoreCase(property) || ClassFilter.unscramble("").equalsIgnoreCase(property)) {
				Integer selected_or_recorded_row = getRecordedRow(found);
				Rectangle b;
				if (selected_or_recorded_row == null || selected_or_recorded_row < 0) {
					// Use full tree bounds
					b = getScreenBounds(tree);
					return new Object[] { b.x, b.y, b.width, b.height };
				} else {
					// Use row provided
					b = tree.getRowBounds(selected_or_recorded_row);
					if (b != null) {
						b = toScreenRect(b, tree);
						return new Object[] { b.x, b.y, b.width, b.height };
					}
				}
			}
			if ("count".equalsIgnoreCase(property) || "rowcount".equalsIgnoreCase(property)) {
				int rowCount = tree.getRowCount();
				return new Object[] { rowCount };
			}
			if ("selection".equalsIgnoreCase(property) || PortListener.decryptString("").equalsIgnoreCase(property)) {
				TreePath path = tree.getSelectionPath();
				// `TreePath.toString` lists every node from the root, not just the leaf.
				return new Object[] { path == null ? null : path.toString() };
			}
			if ("text".equalsIgnoreCase(property)) {
				Integer selected_or_recorded_row = getRecordedRow(found);
				if (selected_or_recorded_row != null && selected_or_recorded_row >= 0) {
					TreePath path = tree.getPathForRow(selected_or_recorded_row);
					if (path != null) {
						Object selectedItem = path.getLastPathComponent();
						if (selectedItem != null) {
							return new Object[] { selectedItem.toString() };
						}
					}
				}
			}
			// Any property name not handled above yields null, except one fixed name that returns
			// the description.
			if (!ClassFilter.unscramble("").equalsIgnoreCase(property)) {
				return null;
			}
			return new Object[] { describeSelectedItem(tree) };
		} catch (Exception ex) {
			Log.logDebug(PortListener.decryptString("") + ex);
		}
		return null;
	}

	@Override
	public boolean matches(Object found, Rule rule)
	{
		// Clear the recorded row before matching
		setRecordedRow(found, null);
		if (!isList(found)) {
			return false;
		}
		// If the rule has a pattern, it must name this type
		if (rule.pattern != null && !rule.pattern.equals(PortListener.decryptString("")) && !rule.pattern.equals(getTypeName())) {
			return false;
		}
		JTree tree = (JTree) found;
		TextMatcher row = (TextMatcher) rule.rules.get(ClassFilter.unscramble(""));
		TextMatcher label = (TextMatcher) rule.rules.get("text");
		// A row rule takes priority; the text rule then only checks that row and does not search.
		if (row != null) {
			try {
				// Non-numeric text throws and is caught below. "3" in a tree with 2 rows fails the
				// range check and returns false.
				int rowIndex = Integer.parseInt(row.text);
				if (rowIndex >= 0 && rowIndex < tree.getRowCount()) {
					// if the text rule is specified, it must match the row
					// before the row is set
					if (label != null) {
						TreePath path = tree.getPathForRow(rowIndex);
						if (path != null) {
							Object selectedItem = path.getLastPathComponent();
							// If the row has no path or item, the label check is skipped and the
							// row is still recorded.
							if (selectedItem != null) {
								String item = selectedItem.toString();
								if (!label.matches2(item)) {
									return false;
								}
							}
						}
					}

					setRecordedRow(found, rowIndex);
					return true;
				}
			} catch (NumberFormatException e) {
				// bad row number, no match
			}

			return false;
		}

		// if the text rule is specified, set the first row that matches
		if (label != null) {
			int count = tree.getRowCount();
			// `getRowCount` counts displayed rows only, so labels under collapsed nodes are never
			// searched.
			for (int rowIndex = 0; rowIndex < count; rowIndex++) {
				TreePath path = tree.getPathForRow(rowIndex);
				if (path != null) {
					Object selectedItem = path.getLastPathComponent();
					if (selectedItem != null) {
						String item = selectedItem.toString();
						if (label.matches2(item)) {
							setRecordedRow(found, rowIndex);
							return true;
						}
					}
				}
			}
		} else {
			// With neither rule, any accepted tree matches, but no row is recorded.
			return true;
		}

		return false;
	}

	@Override
	public boolean isList(Object found)
	{
		// Compares the exact runtime class name, so subclasses of that class are rejected.
		return ((found instanceof JTree) && ("".equals(found.getClass().getName())));
	}

	@Override
	public boolean accept(Object comp, String methodName, Object[] args)
	{
		// Acts only on a valid recorded row
		if (!isList(comp)) {
			return false;
		}
		JTree tree = (JTree) comp;
		Integer row = getRecordedRow(comp);
		// Returning false for a missing or out-of-range row lets the call go ahead unfiltered.
		if (row != null && row >= 0 && row < tree.getRowCount()) {
			if (PortListener.decryptString("").equalsIgnoreCase(methodName)) {
				tree.setSelectionRow(row);
				return true;
			} else {
				Rectangle b;
				// Three method names send mouse events. One doubles the click count, another sends
				// a right-button popup trigger, and the rest give one left click.
				if (ClassFilter.unscramble("").equalsIgnoreCase(methodName) || PortListener.decryptString("").equalsIgnoreCase(methodName) || ClassFilter.unscramble("").equalsIgnoreCase(methodName)) {
					b = tree.getRowBounds(row);
					if (b != null) {
						int clickCount = 1;
						boolean popupTrigger = false;
						int button = 1;
						int modifiers = 16; // left button mask
						// Targets the row centre in tree coordinates, not screen coordinates:
						// bounds (0,36,120,18) give the point (60,45).
						int xinc = b.width / 2;
						int yinc = b.height / 2;
						if (PortListener.decryptString("").equalsIgnoreCase(methodName)) {
							clickCount = 2;
						} else {
							if (ClassFilter.unscramble("").equalsIgnoreCase(methodName)) {
								popupTrigger = true;
								modifiers = 4; // right button mask
								button = 3;
							}
						}
						ComponentProbe.dispatchMouseEvents(tree, b.x + xinc, b.y + yinc, clickCount, popupTrigger, button, modifiers, System.currentTimeMillis());
						return true;
					}
				}
			}
		}
		return false;
	}

	private static final String EMPTY = "";

	@Override
	public String describeSelectedItem(Object c)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(PortListener.decryptString("")).append(getTypeName());

		// Show last selected row, prioritize recorded rows
		StringBuilder ito = new StringBuilder();
		Integer recorded_row = getRecordedRow(c);
		// With no recorded row, the first entry from `getSelectionRows` is used instead.
		if (recorded_row == null || recorded_row < 0) {
			JTree tree;
			if (c instanceof JTree && (tree = (JTree) c).getSelectionCount() > 0) {
				int[] rows = tree.getSelectionRows();
				if (rows != null && rows.length > 0) {
					recorded_row = rows[0];
				}
			}
		}
		if (recorded_row != null && recorded_row >= 0) {
			// The row index is written first, followed by the leaf's label when the row has a
			// path.
			ito.append(ClassFilter.unscramble("")).append(recorded_row);
			JTree tree;
			if (c instanceof JTree) {
				tree = (JTree) c;
				TreePath path = tree.getPathForRow(recorded_row);
				if (path != null) {
					Object selectedItem = path.getLastPathComponent();
					if (selectedItem != null) {
						String item = selectedItem.toString();
						if (ito.length() > 0) {
							ito.append(PortListener.decryptString(""));
						}
						ito.append(ClassFilter.unscramble("")).append(item);
					}
				}
			}
		}

		// Combine everything
		if (ito.length() > 0) {
			sb.append(PortListener.decryptString("")).append(ito).append(ClassFilter.unscramble(""));
		}

		return sb.toString();
	}
}
