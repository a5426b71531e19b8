/*
 * Identifies and locates a single row in a Swing JList for an automation layer. accepts(Object,
 * Filter) resolves index and text conditions to one row, and hitTest maps a screen point to a row.
 * Both record the chosen row index as a client property on the list, or clear it. The getProperty
 * overloads and describeComponent read that recorded index back, so their per-row answers depend
 * on one of those calls having run on the same list first. Screen rectangles are built by
 * converting the cell or list origin to screen coordinates and passing the result through
 * RectangleUtil.scaleRectangle.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.SwingUtilities;

public class JListRecorder implements ComboBoxHandler {

    /**
     * Key of the client property that carries the recorded row index between calls; because it
     * lives on the list itself, each list keeps its own index.
     */
    private static final String CLIENT_PROPERTY_KEY = "Indeed_Recorded_JList_Index";
    private static final String JLIST_CLASS_NAME = "javax.swing.JList";

    /**
     * A null index clears the recorded row; items that are not JComponents are ignored without
     * error.
     */
    private void storeIndex(Object item, Integer index) {
        if (item instanceof JComponent) {
            ((JComponent) item).putClientProperty(CLIENT_PROPERTY_KEY, index);
        }
    }

    @Override
    public String getHandlerName() {
        return StringDecoder.decode("");
    }

    @Override
    public boolean accepts(Object item, Filter filter) {
        if (!accepts(item)) return false;
        // A null filter name passes; a non-null one must equal one of these accepted names, one of
        // them the full JList class name.
        if (filter.name != null &&
                !filter.name.equals(StringDecoder.decode("")) &&
                !filter.name.equals(getHandlerName()) &&
                !filter.name.equals(TextDecoder.decode("")) &&
                !filter.name.equals(JLIST_CLASS_NAME)) return false;
        JList list = (JList) item;

        Condition indexCondition = filter.conditions.get(StringDecoder.decode(""));
        Condition textCondition = filter.conditions.get("text");

        int indexMatch = -1;
        String indexText = null;
        // The expected value must parse as an integer naming an existing, non-null row; for
        // example, "7" against a 5-row model leaves indexMatch at -1. Parse failures are only
        // logged.
        if (indexCondition != null) {
            try {
                int idx = Integer.parseInt(indexCondition.expected);
                if (idx >= 0 && idx < list.getModel().getSize()) {
                    Object elem = list.getModel().getElementAt(idx);
                    if (elem != null) {
                        indexText = elem.toString();
                        indexMatch = idx;
                    }
                }
            } catch (Exception ex) {
                Log.logDebug(TextDecoder.decode("") + ex.getMessage());
            }
        }

        int finalIndex = -1;
        if (textCondition != null) {
            if (indexCondition != null) {
                // Both index and text: require both to match
                if (indexMatch != -1 && indexText != null && textCondition.matches2(indexText)) {
                    finalIndex = indexMatch;
                }
            } else {
                // Text only: find first matching index
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    Object elem = list.getModel().getElementAt(i);
                    // Null elements compare as an empty string, so a text condition that matches
                    // "" can select a null row.
                    String itemText = (elem != null) ? elem.toString() : "";
                    if (textCondition.matches2(itemText)) {
                        finalIndex = i;
                        break;
                    }
                }
            }
        } else if (indexCondition != null && indexMatch != -1) {
            finalIndex = indexMatch;
        }

        // A resolved row is recorded on the list and the filter is accepted.
        if (finalIndex != -1) {
            storeIndex(list, finalIndex);
            return true;
        }
        // With neither condition, the whole list matches and any earlier row is cleared, so later
        // bounds fall back to the whole list. When a condition was given but no row resolved, the
        // previously recorded index is left in place and false is returned.
        if (indexCondition == null && textCondition == null) {
            storeIndex(list, null);
            return true;
        }
        return false;
    }

    @Override
    public Object[] getProperty(Object component, Filter filter) {
        if (!accepts(component)) return null;
        JList list = (JList) component;

        // No recorded row gives -1 here; a null result from getCellBounds also falls through to
        // whole-list bounds.
        int index = getRecordedIndex(list);
        if (index >= 0) {
            Rectangle bounds = list.getCellBounds(index, index);
            if (bounds != null) {
                // Cell bounds are in list coordinates, so only their origin is converted; for
                // example, a cell at (0,40) in a list whose origin is at screen (200,300) becomes
                // (200,340).
                Point screenPoint = new Point(bounds.x, bounds.y);
                SwingUtilities.convertPointToScreen(screenPoint, list);
                bounds.setLocation(screenPoint);
                return new Object[]{list, RectangleUtil.scaleRectangle(bounds)};
            }
        }

        // getBounds is relative to the parent, so only its size is kept and its location is
        // replaced with the list's own screen origin.
        Rectangle bounds = list.getBounds();
        Point screenPoint = new Point(0, 0);
        SwingUtilities.convertPointToScreen(screenPoint, list);
        bounds.setLocation(screenPoint);

        return new Object[]{list, RectangleUtil.scaleRectangle(bounds)};
    }

    @Override
    public Object[] hitTest(Component component, int x, int y) {
        if (!(component instanceof JList)) return null;
        JList list = (JList) component;

        Point screenPoint = new Point(x, y);
        // x and y arrive in screen coordinates and are converted to list coordinates.
        // locationToIndex can return the nearest row for a point outside every cell, which is why
        // containment is checked below.
        SwingUtilities.convertPointFromScreen(screenPoint, list);
        int index = list.locationToIndex(screenPoint);

        if (index >= 0) {
            Rectangle itemBounds = list.getCellBounds(index, index);
            if (itemBounds != null && itemBounds.contains(screenPoint)) {
                storeIndex(list, index);
                Point relPoint = new Point(itemBounds.x, itemBounds.y);
                SwingUtilities.convertPointToScreen(relPoint, list);
                itemBounds.setLocation(relPoint);

                return new Object[]{list, RectangleUtil.scaleRectangle(itemBounds)};
            }
        }
        // A point outside every cell clears the recorded row, so later per-row queries use the
        // whole list.
        storeIndex((Object) list, (Integer) null);
        Rectangle bounds = list.getBounds();
        Point listPoint = new Point(0, 0);
        SwingUtilities.convertPointToScreen(listPoint, list);
        bounds.setLocation(listPoint);
        return new Object[]{list, RectangleUtil.scaleRectangle(bounds)};
    }

    @Override
    public void setProperty(Object component, String property, Object value) {
    }

    @Override
    public Object[] getProperty(Object component, String property) {
        if (!(component instanceof JList)) return null;
        JList list = (JList) component;
        if ("text".equalsIgnoreCase(property)) {
            // Text comes only from a recorded index that is still within the model; otherwise null
            // is returned.
            int index = getRecordedIndex(list);
            if (index >= 0 && index < list.getModel().getSize()) {
                Object elem = list.getModel().getElementAt(index);
                return new Object[]{elem != null ? elem.toString() : ""};
            }
            return null;
        }
        // Returns the screen rectangle as four scaled numbers, using the recorded row when valid
        // and the whole list otherwise.
        if ("bounds".equalsIgnoreCase(property)) {
            int index = getRecordedIndex(list);
            Rectangle rect = null;
            if (index >= 0 && index < list.getModel().getSize()) {
                rect = list.getCellBounds(index, index);
            }
            if (rect == null) {
                rect = list.getBounds();
                Point screenPoint = new Point(0, 0);
                SwingUtilities.convertPointToScreen(screenPoint, list);
                rect.setLocation(screenPoint);
            } else {
                Point screenPoint = new Point(rect.x, rect.y);
                SwingUtilities.convertPointToScreen(screenPoint, list);
                rect.setLocation(screenPoint);
            }
            Rectangle scaled = RectangleUtil.scaleRectangle(rect);
            return new Object[]{scaled.x, scaled.y, scaled.width, scaled.height};
        }
        if ("count".equalsIgnoreCase(property) || TextDecoder.decode("").equalsIgnoreCase(property)) {
            return new Object[]{list.getModel().getSize()};
        }
        if ("selection".equalsIgnoreCase(property) || StringDecoder.decode("").equalsIgnoreCase(property)) {
            // Reads the live selection, not the recorded index; with nothing selected, an array
            // holding one null is returned.
            int selectedIndex = list.getSelectedIndex();
            if (selectedIndex >= 0) {
                Object selectedItem = list.getModel().getElementAt(selectedIndex);
                return new Object[]{selectedItem != null ? selectedItem.toString() : ""};
            } else {
                return new Object[]{null};
            }
        }
        if ("selectionIndex".equalsIgnoreCase(property) || TextDecoder.decode("").equalsIgnoreCase(property)) {
            // Gives -1 when nothing is selected.
            return new Object[]{list.getSelectedIndex()};
        }
        // Every element becomes its string form, with null elements as "".
        if ("items".equalsIgnoreCase(property)) {
            int size = list.getModel().getSize();
            Object[] items = new Object[size];
            for (int i = 0; i < size; i++) {
                Object elem = list.getModel().getElementAt(i);
                items[i] = elem != null ? elem.toString() : "";
            }
            return items;
        }

        // Unrecognized property names yield null.
        return null;
    }

    @Override
    public boolean accepts(Object component) {
        return component instanceof JList;
    }

    /**
     * Returns -1 when nothing is recorded; any value that is not an Integer is treated the same
     * way.
     */
    private int getRecordedIndex(Object item) {
        if (item instanceof JComponent) {
            Object value = ((JComponent) item).getClientProperty(CLIENT_PROPERTY_KEY);
            if (value instanceof Integer) return (Integer) value;
        }
        return -1;
    }
    @Override
    public String describeComponent(Object component) {
        // With no recorded row the description is empty. Otherwise it joins the handler name, the
        // index and the row text, and it falls back to "" if reading the element throws.
        int index = getRecordedIndex(component);
        if (index == -1) return "";
        JList list = (JList) component;
        try {
            Object selected = list.getModel().getElementAt(index);
            String selText = selected != null ? selected.toString() : "";
            return StringDecoder.decode("") + getHandlerName() + TextDecoder.decode("") + index
                    + StringDecoder.decode("") + selText + TextDecoder.decode("");
        } catch (Exception e) {

        }
        return "";
    }
}
