/*
 * Exposes a Swing JTree through the ResultHandler interface. canHandle (by rendered text) and
 * findAt (by screen point) locate one node and store its TreePath as a client property on the tree
 * itself; describe, findChildren and handleCall then read that stored path. Keeping the path on
 * the tree means each tree holds its own selection, and canHandle clears it before every match.
 * Node text comes from the tree's cell renderer when that yields a JLabel, otherwise from the
 * node's string form. Rectangles are converted from tree coordinates to screen coordinates and
 * then passed through DisplayScale.scaleRectangle.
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

// Handles JTree components. The node found at a location or by a text
// match is kept as a client property on the tree.
public class JTreeAccessor implements ResultHandler {
	private static final String PATH_KEY = "Indeed_Recorded_Tree_Path";
	private static final String TREE_CLASS_NAME = "javax.swing.JTree";

	@Override
	public boolean isSupported(Object result) {
		return result instanceof JTree;
	}

	@Override
	public String getName2() {
		return SocketListenerThread.xorWithCallerName("");
	}

	@Override
	public String describe(Object target) {
		// Returns an empty string rather than null both for non-trees and when no node has been
		// recorded.
		if (!(target instanceof JTree)) return "";
		JTree tree = (JTree) target;
		TreePath recorded = getRecordedPath(tree);
		if (recorded == null) return "";
		String text = nodeText(tree, recorded.getLastPathComponent());
		return SocketListenerThread.xorWithCallerName("") + getName2()
			+ WeakKeyMap.decodeString("") + "text"
			+ SocketListenerThread.xorWithCallerName("") + text
			+ WeakKeyMap.decodeString("");
	}

	@Override
	public void setProperty(Object target, String name, Object value) {
	}

	@Override
	public Object[] findChildren(Object parent, String childTag) {
		if (!(parent instanceof JTree)) return null;
		JTree tree = (JTree) parent;
		TreePath recorded = getRecordedPath(tree);
		if ("text".equalsIgnoreCase(childTag)) {
			if (recorded == null) return null;
			return new Object[] { nodeText(tree,
				recorded.getLastPathComponent()) };
		}
		// Falls back to the whole tree's rectangle at its screen origin when no path is recorded,
		// or when getPathBounds gives null because the recorded row is not currently viewable.
		if ("bounds".equalsIgnoreCase(childTag)) {
			Rectangle rect = null;
			if (recorded != null) rect = tree.getPathBounds(recorded);
			if (rect == null) {
				rect = tree.getBounds();
				Point loc = new Point(0, 0);
				SwingUtilities.convertPointToScreen(loc, tree);
				rect.setLocation(loc);
			} else {
				Point loc = new Point(rect.x, rect.y);
				SwingUtilities.convertPointToScreen(loc, tree);
				rect.setLocation(loc);
			}
			rect = DisplayScale.scaleRectangle(rect);
			return new Object[] { rect.x, rect.y, rect.width, rect.height };
		}
		// getRowCount counts only displayed rows, so nodes under collapsed parents are excluded; a
		// collapsed visible root with three children counts as 1.
		if ("count".equalsIgnoreCase(childTag)
			|| WeakKeyMap.decodeString("").equalsIgnoreCase(childTag)) {
			return new Object[] { tree.getRowCount() };
		}
		if ("selection".equalsIgnoreCase(childTag)) {
			Object selected = tree.getLastSelectedPathComponent();
			return new Object[] { selected == null ? null
				: nodeText(tree, selected) };
		}
		// Reports the first selected row index, or -1 when nothing is selected.
		if ("selectionindex".equalsIgnoreCase(childTag)) {
			int[] rows = tree.getSelectionRows();
			return new Object[] { (rows != null && rows.length > 0) ? rows[0]
				: -1 };
		}
		// Unlike count, this walks the whole model in pre-order, including collapsed nodes and the
		// root even if the tree hides it.
		if ("items".equalsIgnoreCase(childTag)) {
			List<String> items = new ArrayList<String>();
			TreeModel model = tree.getModel();
			Object root = model.getRoot();
			if (root != null) collectItems(tree, model, root, items);
			return items.toArray();
		}
		return null;
	}

	@Override
	public Object[] findAt(Component start, int x, int y) {
		if (!(start instanceof JTree)) return null;
		JTree tree = (JTree) start;
		Point client = new Point(x, y);
		SwingUtilities.convertPointFromScreen(client, tree);
		// getPathForLocation yields null when the point is not over a node, which leads to the
		// recorded path being cleared below.
		TreePath path = tree.getPathForLocation(client.x, client.y);
		if (path != null) {
			setRecordedPath(tree, path);
			Rectangle rect = tree.getPathBounds(path);
			if (rect != null) {
				Point loc = new Point(rect.x, rect.y);
				SwingUtilities.convertPointToScreen(loc, tree);
				rect.setLocation(loc);
				rect = DisplayScale.scaleRectangle(rect);
				return new Object[] { tree, rect };
			}
		}
		// Reached both when no node is under the point and when its bounds are null, so no stale
		// path survives a miss.
		setRecordedPath(tree, null);
		return null;
	}

	@Override
	public boolean canHandle(Object target, ConfigBlock match) {
		if (!isSupported(target)) return false;
		JTree tree = (JTree) target;
		// Cleared first so a failed match cannot leave a path from an earlier call on this tree.
		setRecordedPath(tree, null);
		// A null name accepts any tree; otherwise the name must equal one of the listed values,
		// the JTree class name among them.
		if (match.name != null
			&& !match.name.equals(SocketListenerThread
				.xorWithCallerName(""))
			&& !match.name.equals(getName2())
			&& !match.name.equals(WeakKeyMap.decodeString(""))
			&& !match.name.equals(TREE_CLASS_NAME)) {
			return false;
		}
		StringMatcher searchText = match.entries.get("text");
		if (searchText != null) {
			TreePath path = findPath(tree, searchText);
			if (path != null) {
				setRecordedPath(tree, path);
				return true;
			}
			return false;
		}
		// Without a text criterion the tree matches as a whole and no node path is recorded.
		return true;
	}

	@Override
	public Object[] handleCall(Object origResult, ConfigBlock returned) {
		JTree tree = (JTree) origResult;
		TreePath recorded = getRecordedPath(tree);
		// makeVisible expands the ancestors first, so a node inside a collapsed branch still gets
		// non-null bounds.
		if (recorded != null) {
			try {
				tree.makeVisible(recorded);
				Rectangle rect = tree.getPathBounds(recorded);
				if (rect == null) return null;
				Point loc = new Point(rect.x, rect.y);
				SwingUtilities.convertPointToScreen(loc, tree);
				rect.setLocation(loc);
				rect = DisplayScale.scaleRectangle(rect);
				return new Object[] { tree, rect };
			} catch (Exception ex) {
				return null;
			}
		}
		// With no recorded path, the returned block's text drives a fresh search; the path found
		// here is used but not recorded.
		StringMatcher searchText = returned.entries.get("text");
		if (searchText == null) return null;
		TreePath path = findPath(tree, searchText);
		if (path == null) return null;
		try {
			tree.makeVisible(path);
			Rectangle rect = tree.getPathBounds(path);
			if (rect == null) return null;
			Point loc = new Point(rect.x, rect.y);
			SwingUtilities.convertPointToScreen(loc, tree);
			rect.setLocation(loc);
			rect = DisplayScale.scaleRectangle(rect);
			return new Object[] { tree, rect };
		} catch (Exception ex) {
			return null;
		}
	}

	// Depth-first search. Returns the matching TreePath or null.
	private TreePath findPath(JTree tree, StringMatcher searchText) {
		TreeModel model = tree.getModel();
		Object root = model.getRoot();
		if (root == null) return null;
		return findPathFrom(tree, model, root, searchText,
			new TreePath(root));
	}

	/**
	 * Tests a node before its children, so the first match in pre-order wins: for root A with
	 * children B and C, A is tried, then B and all of B's subtree, then C. The search covers
	 * collapsed nodes too, and recursion depth equals tree depth.
	 */
	private TreePath findPathFrom(JTree tree, TreeModel model, Object node,
			StringMatcher searchText, TreePath currentPath) {
		String displayed = nodeText(tree, node);
		if (searchText.matches2(displayed)) return currentPath;
		int childCount = model.getChildCount(node);
		for (int i = 0; i < childCount; i++) {
			Object child = model.getChild(node, i);
			TreePath result = findPathFrom(tree, model, child, searchText,
				currentPath.pathByAddingChild(child));
			if (result != null) return result;
		}
		return null;
	}

	/**
	 * Renders as unselected, collapsed, unfocused row 0, so the text ignores the node's real
	 * display state; null nodes give null and renderer exceptions fall back to String.valueOf.
	 */
	private String nodeText(JTree tree, Object node) {
		if (node == null) return null;
		try {
			TreeCellRenderer renderer = tree.getCellRenderer();
			boolean leaf = tree.getModel().isLeaf(node);
			Component c = renderer.getTreeCellRendererComponent(tree, node,
				false, false, leaf, 0, false);
			if (c instanceof JLabel) {
				return ((JLabel) c).getText();
			}
		} catch (Exception ignore) {
		}
		return String.valueOf(node);
	}

	private void collectItems(JTree tree, TreeModel model, Object node, List<String> out) {
		out.add(nodeText(tree, node));
		int n = model.getChildCount(node);
		for (int i = 0; i < n; i++) {
			collectItems(tree, model, model.getChild(node, i), out);
		}
	}

	private TreePath getRecordedPath(JTree tree) {
		Object v = tree.getClientProperty(PATH_KEY);
		// Anything stored under the key that is not a TreePath is treated as no recorded path.
		return v instanceof TreePath ? (TreePath) v : null;
	}

	private void setRecordedPath(JTree tree, TreePath path) {
		tree.putClientProperty(PATH_KEY, path);
	}
}
