package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * JTree row recorder/handler for Swing JTree.
 * Remembers the recorded row index as a client property of the tree and uses mouse events for interaction.
 */
public class TreeRowRecorder implements ComboBoxHandler, Callback {

    private static final String EMPTY_TEXT = "";
    private static final String ROW_PROPERTY_KEY = "Indeed_Recorded_Row";

    @Override
    public Object[] hitTest(Component component, int screenX, int screenY) {
        JTree tree = (JTree) component;

        try {
            // Translate screen point to tree-local coordinates.
            Point p = new Point(screenX, screenY);
            SwingUtilities.convertPointFromScreen(p, tree);

            // Find the row at that location.
            int row = tree.getRowForLocation(p.x, p.y);
            if (row >= 0) {
                setRecordedRow(component, row);

                // Compute a screen-space bounding rectangle for the row,
                // falling back to the entire tree if row bounds are not available.
                Rectangle bounds = tree.getRowBounds(row);
                Rectangle screenBounds = (bounds != null) ? toScreenBounds(bounds, tree) : getScreenBounds(tree);
                return new Object[] { component, screenBounds };
            }
        } catch (Exception e) {
            Log.logDebug(StringDecoder.decode("") + e);
        }

        setRecordedRow(component, null);
        return null;
    }

    private void setRecordedRow(Object component, Integer row) {
        if (component instanceof JComponent) {
            ((JComponent) component).putClientProperty(ROW_PROPERTY_KEY, row);
        }
    }

    /**
     * Scroll the recorded row into view and return the tree with the row's screen bounds.
     */
    @Override
    public Object[] getProperty(Object component, Filter regex) {
        if (!accepts(component)) {
            return null;
        }

        JTree tree = (JTree) component;
        Integer row = getRecordedRow(component);
        if (row == null || row < 0 || row >= tree.getRowCount()) {
            return null;
        }

        tree.scrollRowToVisible(row);
        Rectangle bounds = tree.getRowBounds(row);
        if (bounds != null) {
            Rectangle screenBounds = toScreenBounds(bounds, tree);
            return new Object[] { component, screenBounds };
        }
        return null;
    }

    /**
     * Setting properties is not supported.
     *
     * @param component The JTree component
     * @param property The property name to set
     * @param value The value to set
     */
    @Override
    public void setProperty(Object component, String property, Object value) {
        // Not supported
    }

    private Integer getRecordedRow(Object component) {
        if (component instanceof JComponent) {
            JComponent jc = (JComponent) component;
            Object value = jc.getClientProperty(ROW_PROPERTY_KEY);
            if (value instanceof Integer) {
                return (Integer) value;
            }
        }
        return null;
    }

    /**
     * Get property from JTree component.
     * Returns the class name, bounds, row count, selection, row text or component description,
     * depending on the property name.
     * 
     * @param component The JTree component to query
     * @param property The property name to retrieve
     * @return Array with property value, or null if not found
     */
    @Override
    public Object[] getProperty(Object component, String property) {
        JTree tree = (JTree) component;

        try {
            // Returns the tree's class name
            if (TextDecoder.decode("").equalsIgnoreCase(property)) {
                return new Object[] { tree.getClass().getName() };
            }

            // Handle bounds property - returns { x, y, width, height } array
            if ("bounds".equalsIgnoreCase(property) || StringDecoder.decode("").equalsIgnoreCase(property)) {
                Integer row = getRecordedRow(component);
                if (row == null || row < 0) {
                    Rectangle screenBounds = getScreenBounds(tree);
                    return new Object[] { screenBounds.x, screenBounds.y, screenBounds.width, screenBounds.height };
                }

                Rectangle rowBounds = tree.getRowBounds(row);
                if (rowBounds != null) {
                    Rectangle screenBounds = toScreenBounds(rowBounds, tree);
                    return new Object[] { screenBounds.x, screenBounds.y, screenBounds.width, screenBounds.height };
                }
            }

            // Handle count property - returns visible row count
            if ("count".equalsIgnoreCase(property) || "rowcount".equalsIgnoreCase(property)) {
                return new Object[] { tree.getRowCount() };
            }

            // Handle selection property - returns selected path as string
            if ("selection".equalsIgnoreCase(property) || TextDecoder.decode("").equalsIgnoreCase(property)) {
                TreePath selectionPath = tree.getSelectionPath();
                return new Object[] { selectionPath == null ? null : selectionPath.toString() };
            }

            // Handle text property - returns text of recorded row
            if ("text".equalsIgnoreCase(property)) {
                Integer row = getRecordedRow(component);
                if (row != null && row >= 0) {
                    TreePath path = tree.getPathForRow(row);
                    if (path != null) {
                        Object lastComponent = path.getLastPathComponent();
                        if (lastComponent != null) {
                            return new Object[] { lastComponent.toString() };
                        }
                    }
                }
            }

            // Returns the full component description
            if (StringDecoder.decode("").equalsIgnoreCase(property)) {
                return new Object[] { describeComponent(component) };
            }

            return null;

        } catch (Exception e) {
            Log.logDebug(TextDecoder.decode("") + e);
            return null;
        }
    }

    /**
     * Get handler name.
     * 
     * @return The name identifier for this handler
     */
    @Override
    public String getHandlerName() {
        return StringDecoder.decode("");
    }

    /**
     * Translate a row bounds rectangle from tree-local coordinates to global screen coordinates.
     * 
     * @param rowBounds The row bounds in tree coordinates
     * @param tree The JTree component
     * @return Screen coordinates rectangle
     */
    private static Rectangle toScreenBounds(Rectangle rowBounds, Component tree) {
        // Translate tree-local row bounds into global screen coordinates.
        Point topLeft = new Point(rowBounds.x, rowBounds.y);
        try {
            SwingUtilities.convertPointToScreen(topLeft, tree);
        } catch (Throwable ignored) {
            // If conversion fails, we'll fall back to tree-local coordinates below.
        }

        // Only the origin is converted; the row's width and height are kept.
        return RectangleUtil.scaleRectangle(new Rectangle(topLeft.x, topLeft.y, rowBounds.width, rowBounds.height));
    }

    /**
     * Get bounds of entire tree component in screen coordinates.
     * 
     * @param tree The JTree component
     * @return Bounds rectangle in screen coordinates
     */
    private static Rectangle getScreenBounds(Component tree) {
        // Fallback: use component bounds in screen coordinates when row bounds are unavailable.
        Rectangle fallback = tree.getBounds();
        Point origin = new Point(0, 0);
        try {
            SwingUtilities.convertPointToScreen(origin, tree);
        } catch (Throwable ignored) {
            // If conversion fails, we'll use component-local coordinates.
        }

        Rectangle screenBounds = new Rectangle(origin.x, origin.y, fallback.width, fallback.height);
        return RectangleUtil.scaleRectangle(screenBounds);
    }

    /**
     * Describe JTree component with the handler name and, when a row is recorded or selected,
     * the row index and the text of its node.
     * 
     * @param component The JTree component to describe
     * @return Formatted description string
     */
    @Override
    public String describeComponent(final Object component) {
        StringBuilder sb = new StringBuilder();
        sb.append(TextDecoder.decode("")).append(getHandlerName());

        StringBuilder other = new StringBuilder();

        Integer recordedRow = getRecordedRow(component);
        if ((recordedRow == null || recordedRow < 0) && component instanceof JTree) {
            JTree tree = (JTree) component;
            if (tree.getSelectionCount() > 0) {
                int[] selectedRows = tree.getSelectionRows();
                if (selectedRows != null && selectedRows.length > 0) {
                    recordedRow = selectedRows[0];
                }
            }
        }

        if (recordedRow != null && recordedRow >= 0) {
            other.append(StringDecoder.decode("")).append(recordedRow);
            if (component instanceof JTree) {
                JTree tree = (JTree) component;
                TreePath path = tree.getPathForRow(recordedRow);
                if (path != null) {
                    Object lastComponent = path.getLastPathComponent();
                    if (lastComponent != null) {
                        if (other.length() > 0) {
                            other.append(TextDecoder.decode(""));
                        }
                        other.append(StringDecoder.decode("")).append(lastComponent.toString());
                    }
                }
            }
        }

        if (other.length() > 0) {
            sb.append(TextDecoder.decode("")).append(other).append(StringDecoder.decode(""));
        }
        return sb.toString();
    }

    /**
     * Check if this handler accepts the component with specified filter.
     * 
     * @param component The component to check
     * @param regex The filter conditions
     * @return true if component matches filter criteria
     */
    @Override
    public boolean accepts(Object component, Filter regex) {
        setRecordedRow(component, null);
        if (!accepts(component)) {
            return false;
        }

        if (regex.name != null && !regex.name.equals(TextDecoder.decode("")) && !regex
                .name.equals(getHandlerName())) {
            return false;
        }

        JTree tree = (JTree) component;
        Condition rowCondition = (Condition) regex.conditions.get(StringDecoder.decode(""));
        Condition textCondition = (Condition) regex.conditions.get("text");

        if (rowCondition != null) {
            try {
                int row = Integer.parseInt(rowCondition.expected);
                if (row < 0 || row >= tree.getRowCount()) {
                    return false;
                }
                if (textCondition != null) {
                    TreePath path = tree.getPathForRow(row);
                    if (path != null) {
                        Object lastComponent = path.getLastPathComponent();
                        if (lastComponent != null) {
                            if (!textCondition.matches2(lastComponent.toString())) {
                                return false;
                            }
                        }
                    }
                }
                setRecordedRow(component, row);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        if (textCondition != null) {
            int rowCount = tree.getRowCount();
            for (int i = 0; i < rowCount; i++) {
                TreePath path = tree.getPathForRow(i);
                if (path != null) {
                    Object lastComponent = path.getLastPathComponent();
                    if (lastComponent != null) {
                        if (textCondition.matches2(lastComponent.toString())) {
                            setRecordedRow(component, i);
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Check if this handler accepts the component.
     * 
     * @param component The component to check
     * @return true if this is a JTree of the expected class
     */
    @Override
    public boolean accepts(Object component) {
        if (component instanceof JTree && EMPTY_TEXT.equals(component.getClass().getName())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean handle(Object component, String action, Object[] args) {
        if (!accepts(component)) {
            return false;
        }

        JTree tree = (JTree) component;
        Integer row = getRecordedRow(component);
        if (row == null || row < 0 || row >= tree.getRowCount()) {
            return false;
        }

        if (TextDecoder.decode("").equalsIgnoreCase(action)) {
            tree.setSelectionRow(row);
            return true;
        } else if (StringDecoder.decode("").equalsIgnoreCase(action) ||
                   TextDecoder.decode("").equalsIgnoreCase(action) ||
                   StringDecoder.decode("").equalsIgnoreCase(action)) {
            Rectangle bounds = tree.getRowBounds(row);
            if (bounds != null) {
                int x = bounds.x + bounds.width / 2;
                int y = bounds.y + bounds.height / 2;
                int clickCount = 1;
                boolean right = false;
                int button = 1;
                int modifiers = InputEvent.BUTTON1_MASK;

                if (TextDecoder.decode("").equalsIgnoreCase(action)) {
                    clickCount = 2;
                } else if (StringDecoder.decode("").equalsIgnoreCase(action)) {
                    right = true;
                    modifiers = InputEvent.BUTTON3_MASK;
                    button = 3;
                }

                ComponentInspector2.dispatchMouseClick(tree, x, y,
                        clickCount, right, button, modifiers, System.currentTimeMillis());
                return true;
            }
        }

        return false;
    }
}
