/*
 * Records and replays a single JTree node for automation rules, keeping a TreePath in a client
 * property on the tree where ListRecorder keeps an index. matches first clears any stored path. If
 * the rule has a text entry, it then searches the model depth-first for the first node whose text
 * matches and stores that node's path. describeComponent stores the path of the node under a
 * screen point. findValue, getPropertyValues and describeSelectedItem read the stored path back.
 * Node text comes from the tree's cell renderer when that returns a JLabel, and from
 * String.valueOf(node) otherwise.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Handles recording and matching JTree components.
 */
public class TreeAdapter implements Matcher {

	private static final String TREE_CLASS_NAME = "javax.swing.JTree";
	/**
	 * Client property key holding the recorded TreePath; storing null clears it.
	 */
	private static final String TREE_PATH_PROPERTY = "Indeed_Recorded_Tree_Path";

	@Override
	public String getTypeName() {
		return B.l1l1ll1ll1l("");
	}

	@Override
	public boolean isList(Object component) {
		return component instanceof JTree;
	}

	@Override
	public boolean matches(Object component, Rule rule) {
		if (!isList(component)) {
			return false;
		}

		JTree tree = (JTree) component;
		// Clearing before any check ensures that a failed match, whether from a wrong pattern or
		// unmatched text, leaves no path from an earlier match behind.
		setRecordedPath(tree, null);

		if (rule.pattern != null) {
			if (!rule.pattern.equals(B.l1l1ll1ll1l(""))
					&& !rule.pattern.equals(getTypeName())
					&& !rule.pattern.equals(i.l1l1ll1ll1l(""))
					&& !rule.pattern.equals(TREE_CLASS_NAME)) {
				return false;
			}
		}

		TextMatcher textMatcher = (TextMatcher) rule.rules.get("text");
		if (textMatcher != null) {
			TreePath path = findPath(tree, textMatcher);
			if (path != null) {
				setRecordedPath(tree, path);
				return true;
			}
			return false;
		}

		// A rule without a text entry matches the tree itself, and the stored path stays null.
		return true;
	}

	@Override
	public Object[] describeComponent(Component component, int screenX, int screenY) {
		if (!(component instanceof JTree)) {
			return null;
		}

		JTree tree = (JTree) component;
		Point screenPoint = new Point(screenX, screenY);
		SwingUtilities.convertPointFromScreen(screenPoint, tree);

		// getPathForLocation returns null when the point is on no node, and then there is no
		// description at all, not a whole-tree rectangle as for lists.
		TreePath path = tree.getPathForLocation(screenPoint.x, screenPoint.y);
		if (path == null) {
			setRecordedPath(tree, null);
			return null;
		}

		setRecordedPath(tree, path);
		Rectangle bounds = tree.getPathBounds(path);
		// getPathBounds returns null when the path is not displayable, for example under a
		// collapsed ancestor.
		if (bounds == null) {
			setRecordedPath(tree, null);
			return null;
		}

		Point pt = new Point(bounds.x, bounds.y);
		SwingUtilities.convertPointToScreen((Point) pt, tree);
		bounds.setLocation(pt);
		return new Object[] { tree, ScreenScaling.scaleRectangleToScreen(bounds) };
	}

	@Override
	public Object[] findValue(Object componentToFind, Rule rule) {
		JTree tree = (JTree) componentToFind;
		TreePath path = getRecordedPath(tree);

		// With no recorded path, the node is found again by searching with the rule's text entry.
		if (path == null) {
			TextMatcher textMatcher = (TextMatcher) rule.rules.get("text");
			if (textMatcher != null) {
				path = findPath(tree, textMatcher);
			}
		}

		if (path == null) {
			return null;
		}

		try {
			// makeVisible expands every ancestor, so getPathBounds can return a rectangle for a
			// node inside a collapsed branch; this changes the tree's expansion state.
			tree.makeVisible(path);
			Rectangle bounds = tree.getPathBounds(path);
			if (bounds == null) {
				return null;
			}
			Point pt = new Point(bounds.x, bounds.y);
			SwingUtilities.convertPointToScreen((Point) pt, tree);
			bounds.setLocation(pt);
			return new Object[] { componentToFind, ScreenScaling.scaleRectangleToScreen(bounds) };
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void setProperty(Object component, String propertyName, Object propertyValue) {
	}

	@Override
	public Object[] getPropertyValues(Object component, String propertyName) {
		if (!(component instanceof JTree)) {
			return null;
		}

		JTree tree = (JTree) component;
		TreePath path = getRecordedPath(tree);

		if ("text".equalsIgnoreCase(propertyName)) {
			if (path != null) {
				Object node = path.getLastPathComponent();
				return new Object[] { getNodeText(tree, node) };
			}
			return null;
		}

		// The rectangle is the recorded node's path bounds converted to the screen, or the tree's
		// own screen rectangle, scaled and returned as x, y, width, height.
		if ("bounds".equalsIgnoreCase(propertyName)) {
			Rectangle bounds = null;
			if (path != null) {
				bounds = tree.getPathBounds(path);
			}
			if (bounds == null) {
				bounds = tree.getBounds();
				Point pt = new Point(0, 0);
				SwingUtilities.convertPointToScreen((Point) pt, tree);
				bounds.setLocation(pt);
			} else {
				Point pt = new Point(bounds.x, bounds.y);
				SwingUtilities.convertPointToScreen((Point) pt, tree);
				bounds.setLocation(pt);
			}
			Rectangle scaled = ScreenScaling.scaleRectangleToScreen(bounds);
			return new Object[] { scaled.x, scaled.y, scaled.width, scaled.height };
		}

		if ("count".equalsIgnoreCase(propertyName) || i.l1l1ll1ll1l("").equalsIgnoreCase(propertyName)) {
			// getRowCount counts only displayed rows, so nodes under collapsed parents are not
			// included.
			return new Object[] { tree.getRowCount() };
		}

		if ("selection".equalsIgnoreCase(propertyName)) {
			Object selected = tree.getLastSelectedPathComponent();
			return new Object[] { selected == null ? null : getNodeText(tree, selected) };
		}

		if ("selectionindex".equalsIgnoreCase(propertyName)) {
			int[] rows = tree.getSelectionRows();
			// The first selected row is reported, or -1 when getSelectionRows is null or empty.
			return new Object[] { rows == null || rows.length <= 0 ? -1 : rows[0] };
		}

		// Every node in the model is listed in preorder, including the root and nodes in collapsed
		// branches.
		if ("items".equalsIgnoreCase(propertyName)) {
			List items = new ArrayList();
			TreeModel model = tree.getModel();
			Object root = model.getRoot();
			if (root != null) {
				collectItems(tree, model, root, items);
			}
			return items.toArray();
		}

		return null;
	}

	@Override
	public String describeSelectedItem(Object component) {
		if (component instanceof JTree) {
			JTree tree = (JTree) component;
			TreePath path = getRecordedPath(tree);
			if (path != null) {
				String text = getNodeText(tree, path.getLastPathComponent());
				return B.l1l1ll1ll1l("") + getTypeName() + i.l1l1ll1ll1l("") + "text" + B.l1l1ll1ll1l("") + text
						+ i.l1l1ll1ll1l("");
			}
		}
		return "";
	}

	/**
	 * The search is depth-first and preorder, with the root tested first and the first match
	 * returned: for root "Files" with children "A" (child "x") and "B", text matching "x" yields
	 * Files/A/x before "B" is visited.
	 */
	private TreePath findPath(JTree tree, TextMatcher textMatcher) {
		TreeModel model = tree.getModel();
		Object root = model.getRoot();
		if (root == null) {
			return null;
		}
		return findPathMatching(tree, model, root, textMatcher, new TreePath(root));
	}

	private TreePath findPathMatching(JTree tree, TreeModel model, Object node, TextMatcher textMatcher, TreePath path) {
		if (textMatcher.matches2(getNodeText(tree, node))) {
			return path;
		}

		int childCount = model.getChildCount(node);
		for (int i = 0; i < childCount; i++) {
			Object child = model.getChild(node, i);
			TreePath childPath = path.pathByAddingChild(child);
			TreePath match = findPathMatching(tree, model, child, textMatcher, childPath);
			if (match != null) {
				return match;
			}
		}
		return null;
	}

	/**
	 * Adds each node before its children, recursing through the whole model.
	 */
	private void collectItems(JTree tree, TreeModel model, Object node, List items) {
		items.add(getNodeText(tree, node));
		int childCount = model.getChildCount(node);
		for (int i = 0; i < childCount; i++) {
			collectItems(tree, model, model.getChild(node, i), items);
		}
	}

	private String getNodeText(JTree tree, Object node) {
		if (node == null) {
			return null;
		}
		try {
			TreeCellRenderer renderer = tree.getCellRenderer();
			boolean leaf = tree.getModel().isLeaf(node);
			// The renderer is asked for an unselected, collapsed, unfocused cell at row 0, so the
			// returned text does not depend on the node's actual display state.
			Component component = renderer.getTreeCellRendererComponent(tree, node, false, false, leaf, 0, false);
			if (component instanceof JLabel) {
				return ((JLabel) component).getText();
			}
		} catch (Exception ignored) {
			// Fall through to toString below.
		}
		return String.valueOf(node);
	}

	private void setRecordedPath(JTree tree, TreePath path) {
		tree.putClientProperty(TREE_PATH_PROPERTY, path);
	}

	private TreePath getRecordedPath(JTree tree) {
		Object path = tree.getClientProperty(TREE_PATH_PROPERTY);
		return path instanceof TreePath ? (TreePath) path : null;
	}
}
