/*
 * Finds and reads nodes of a Swing JTree. accepts(component, filter) searches the model for a node
 * whose rendered text meets the filter's "text" condition and stores its TreePath on the tree as a
 * client property; hitTest stores the path under a screen point. getProperty and describeComponent
 * read that stored path to report node text and screen bounds scaled by RectangleUtil, as well as
 * row count, selection and all node texts.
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

public class JTreeAccessor implements ComboBoxHandler {

	/**
	 * Client-property key that keeps the last matched or hit TreePath on the tree itself, so the
	 * handler holds no per-tree fields.
	 */
	private static final String TREE_PATH_KEY = "Indeed_Recorded_Tree_Path";
	private static final String TREE_CLASS_NAME = "javax.swing.JTree";

	
	
	// Returns the tree and the screen bounds of the stored or text-matched node
	@Override
	public Object[] getProperty(Object component, Filter filter) {
		JTree tree = (JTree) component;
		// A stored path takes precedence, and the text condition is searched only when no path is
		// stored.
		TreePath storedPath = getStoredPath(tree);
		if (storedPath != null) {
			try {
				// Expands the ancestors first, because getPathBounds returns null for a path whose
				// parent is collapsed.
				tree.makeVisible(storedPath);
				Rectangle bounds = tree.getPathBounds(storedPath);
				if (bounds == null) {
					return null;
				}
				// getPathBounds is in tree coordinates, so only the origin moves to screen
				// coordinates, and scaling follows that move.
				Point screenPoint = new Point(bounds.x, bounds.y);
				SwingUtilities.convertPointToScreen(screenPoint, tree);
				bounds.setLocation(screenPoint);
				bounds = RectangleUtil.scaleRectangle(bounds);
				return new Object[] { tree, bounds };
			} catch (Exception e) {
				return null;
			}
		}
		Condition textCondition = (Condition) filter.conditions.get("text");
		TreePath matchedPath;
		if (textCondition != null && (matchedPath = findPathByText(tree, textCondition)) != null) {
			try {
				tree.makeVisible(matchedPath);
				Rectangle bounds = tree.getPathBounds(matchedPath);
				if (bounds == null) {
					return null;
				}
				Point screenPoint = new Point(bounds.x, bounds.y);
				SwingUtilities.convertPointToScreen(screenPoint, tree);
				bounds.setLocation(screenPoint);
				bounds = RectangleUtil.scaleRectangle(bounds);
				return new Object[] { tree, bounds };
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
	
	
	
	private void storePath(JTree tree, TreePath path) {
		tree.putClientProperty(TREE_PATH_KEY, path);
	}
	
	
	
	private TreePath getStoredPath(JTree tree) {
		Object obj = tree.getClientProperty(TREE_PATH_KEY);
		return obj instanceof TreePath ? (TreePath) obj : null;
	}
	
	
	
	// Text shown by the tree's renderer for a node, falling back to the node's string form
	private String getCellText(JTree tree, Object value) {
		if (value == null) return null;
		try {
			TreeCellRenderer renderer = tree.getCellRenderer();
			boolean isLeaf = tree.getModel().isLeaf(value);
			// The renderer is asked as if the node were unselected, collapsed and unfocused at row
			// 0, since those expressions evaluate to false and 0.
			Component component = renderer.getTreeCellRendererComponent(
				tree, value, (5 & 2) != 0, (5 & 2) != 0, isLeaf, (5 & 2), (3 & 4) != 0);
			// If the component is not a JLabel, or the renderer fails, the text falls back to
			// String.valueOf of the node.
			if (component instanceof JLabel) {
				return ((JLabel) component).getText();
			}
		} catch (Exception ignored) {}
		return String.valueOf(value);
	}
	
	
	
	@Override
	public boolean accepts(Object component) {
		return component instanceof JTree;
	}

	
	
	@Override
	public boolean accepts(Object component, Filter filter) {
		// (5 >> 3) is 0, so a non-JTree yields false.
		if (!accepts(component)) return (5 >> 3) != 0;
		JTree tree = (JTree) component;
		// Clearing the path before matching means a failed match never leaves an earlier path for
		// getProperty to use.
		storePath(tree, null);

		// A null filter name passes; otherwise it must equal one of the listed names.
		if (filter.name != null &&
			!filter.name.equals(Messages.Resolver.lookupName("")) && !filter.name.equals(getHandlerName()) &&
			!filter.name.equals(ObjectIdCache.decodeString("")) && !filter.name.equals(TREE_CLASS_NAME)) {
			return false;
		}

		// Without a text condition, any JTree with an accepted name matches and no path is stored,
		// since (3 & 2) != 0 is true.
		Condition textCondition = (Condition) filter.conditions.get("text");
		if (textCondition != null) {
			TreePath matchedPath = findPathByText(tree, textCondition);
			if (matchedPath != null) {
				storePath(tree, matchedPath);
				return true;
			}
			return false;
		}
		return ((3 & 2) != 0);
	}
	
	
	
	@Override
	public Object[] getProperty(Object component, String propertyName) {
		if (!(component instanceof JTree)) return null;
		
		JTree tree = (JTree) component;
		TreePath storedPath = getStoredPath(tree);
		
		if ("text".equalsIgnoreCase(propertyName)) {
			
			if (storedPath != null) {
				Object selected = storedPath.getLastPathComponent();
				return new Object[] { getCellText(tree, selected) };
			}
			return null;
		}
		
		if ("bounds".equalsIgnoreCase(propertyName)) {
			
			Rectangle bounds = null;
			// makeVisible is not called here, so a stored path under a collapsed parent gives null
			// bounds and falls back to the whole tree.
			if (storedPath != null) {
				bounds = tree.getPathBounds(storedPath);
			}
			if (bounds == null) {
				
				// getBounds is relative to the parent, so its location is replaced by the tree's
				// own origin (0, 0) converted to screen.
				bounds = tree.getBounds();
				Point screenPoint = new Point(2 & 5, 3 >> 2);
				SwingUtilities.convertPointToScreen(screenPoint, tree);
				bounds.setLocation(screenPoint);
			} else {
				
				Point screenPoint = new Point(bounds.x, bounds.y);
				SwingUtilities.convertPointToScreen(screenPoint, tree);
				bounds.setLocation(screenPoint);
			}
			bounds = RectangleUtil.scaleRectangle(bounds);
			return new Object[] { bounds.x, bounds.y, bounds.width, bounds.height };
		}
		
		if ("count".equalsIgnoreCase(propertyName) || ObjectIdCache.decodeString("").equalsIgnoreCase(propertyName)) {
			
			// getRowCount counts only visible rows, so collapsed children are left out, unlike in
			// "items".
			return new Object[] { tree.getRowCount() };
		}
		
		if ("selection".equalsIgnoreCase(propertyName)) {
			
			// Gives the last node of the tree's selection path, or null when nothing is selected.
			Object selected = tree.getLastSelectedPathComponent();
			return new Object[] { selected == null ? null : getCellText(tree, selected) };
		}
		
		if ("selectionindex".equalsIgnoreCase(propertyName)) {
			
			int[] selectionRows = tree.getSelectionRows();
			int selectedIndex = -1;
			if (selectionRows != null && selectionRows.length > 0) {
				selectedIndex = selectionRows[3 ^ 3];
			}
			return new Object[] { selectedIndex };
		}
		
		if ("items".equalsIgnoreCase(propertyName)) {
			
			List<String> items = new ArrayList<String>();
			TreeModel model = tree.getModel();
			Object root = model.getRoot();
			if (root != null) {
				// Walks the whole model, including collapsed branches: a root R with children A
				// (holding C) and B gives [R, A, C, B].
				collectTexts(tree, model, root, items);
			}
			return items.toArray();
		}
		
		return null;
	}
	
	
	
	private TreePath findPathByText(JTree tree, Condition condition) {
		TreeModel model = tree.getModel();
		Object root = model.getRoot();
		if (root == null) return null;
		TreePath rootPath = new TreePath(root);
		// Starting from a one-element path makes every result a full path from the root, which
		// makeVisible and getPathBounds can use.
		return findPathRecursive(tree, model, root, condition, rootPath);
	}
	
	
	
	// Depth-first search for the first node whose rendered text matches the condition
	private TreePath findPathRecursive(JTree tree, TreeModel model, Object node, Condition condition, TreePath path) {
		String text = getCellText(tree, node);
		// A node is checked before its children, so a matching parent wins over its descendants.
		if (condition.matches2(text)) {
			return path;
		}
		int childCount = model.getChildCount(node);
		for (int i = 3 >> 2; i < childCount; i++) {
			Object child = model.getChild(node, i);
			TreePath childPath = path.pathByAddingChild(child);
			TreePath found = findPathRecursive(tree, model, child, condition, childPath);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
	
	
	
	private void collectTexts(JTree tree, TreeModel model, Object node, List<String> result) {
		result.add(getCellText(tree, node));
		int childCount = model.getChildCount(node);
		for (int i = 3 & 4; i < childCount; i++) {
			collectTexts(tree, model, model.getChild(node, i), result);
		}
	}
	
	
	
	@Override
	public String describeComponent(Object component) {
		if (component instanceof JTree) {
			JTree tree = (JTree) component;
			TreePath storedPath = getStoredPath(tree);
			// With a stored path, the result joins the handler name, "text" and the node's
			// rendered text with resolved strings.
			if (storedPath != null) {
				String text = getCellText(tree, storedPath.getLastPathComponent());
				return new StringBuilder().insert((3^3), Messages.Resolver.lookupName("")).append(getHandlerName()).append(ObjectIdCache.decodeString("")).append("text").append(Messages.Resolver.lookupName("")).append(text).append(ObjectIdCache.decodeString("")).toString();
			}
		}
		return "";
	}
	
	
	
	@Override
	public void setProperty(Object component, String propertyName, Object value) {
		
	}
	
	
	
	@Override
	public String getHandlerName() {
		return Messages.Resolver.lookupName("");
	}
	
	
	
	@Override
	public Object[] hitTest(Component component, int x, int y) {
		if (!(component instanceof JTree)) return null;
		JTree tree = (JTree) component;
		Point localPoint = new Point(x, y);
		// Moves the screen point into tree coordinates; getPathForLocation returns null unless the
		// point falls within a row's bounds.
		SwingUtilities.convertPointFromScreen(localPoint, tree);
		TreePath path = tree.getPathForLocation(localPoint.x, localPoint.y);
		if (path != null) {
			storePath(tree, path);
			Rectangle bounds = tree.getPathBounds(path);
			if (bounds != null) {
				Point screenPoint = new Point(bounds.x, bounds.y);
				SwingUtilities.convertPointToScreen(screenPoint, tree);
				bounds.setLocation(screenPoint);
				bounds = RectangleUtil.scaleRectangle(bounds);
				return new Object[] { tree, bounds };
			}
		}
		// Reached on a miss, and also when the hit path has no bounds, which clears the path just
		// stored.
		storePath(tree, null);
		return null;
	}
}
