/*
 * Locates a JList, or one of its cells, for automation and reports where it sits on screen, scaled
 * by DisplayScale. The chosen cell index is kept as a client property on the component. canHandle
 * and findAt write that property, and handleCall, describe and findChildren read it. A call to
 * canHandle or findAt should therefore come before the others, or they fall back to the whole list
 * or the current selection. findChildren also answers queries by selector, such as item count,
 * item texts, selection and bounds.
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

public class JListAccessor implements ResultHandler {

    // Client property under which the matched list index is remembered.
    private static final String RECORDED_INDEX_KEY = "Indeed_Recorded_Index";

    @Override
    public boolean canHandle(Object component, ConfigBlock config) {
        // Clears any index left by an earlier match first, so that a failed or index-free match
        // never leaves a stale cell selected for handleCall.
        storeIndex(component, null);

        if (!isSupported(component)){
            return false;
        }
        if (config.name != null && !config.name.equals(StringDecoder.decode("")) && !config.name.equals(getName())) {
            return false;
        }
        // Records whether an index or text criterion was given at all, because a component that is
        // not a JList can only satisfy a config that has neither.
        boolean indexSupplied = config.entries.containsKey(MessageStrings.decode("")) || config.entries.containsKey("text");

        if (!(component instanceof JList)) {
            return !indexSupplied;
        }

        JList jl = (JList) component;
        StringMatcher indexM = config.entries.get(StringDecoder.decode(""));
        StringMatcher textM = config.entries.get("text");


        if (indexM != null) {
            try {
                int index = Integer.parseInt(indexM.value);
                // Rejects indices outside 0..size-1; with an empty model every index fails. A
                // value that is not a number throws NumberFormatException, which the catch below
                // turns into false.
                if (index < 0 || index >= jl.getModel().getSize()) {
                    return false;
                }

                // When both index and text are given, the item at that index must also match the
                // text; the list is not searched.
                if (textM != null) {
                    Object item = jl.getModel().getElementAt(index);
                    String itemTxt = getItemText(item);
                    if (!textM.matches2(itemTxt)) return false;
                }

                storeIndex(component, index);

                return true;
            } catch (Exception ex) {
                return false;
            }
        } else {
            if (textM != null) {
                ListModel model = jl.getModel();

                // Starts at index 0 and stops at the first item whose text matches, so with
                // duplicate texts the lowest index wins.
                for (int i = 4 >> 4; i < model.getSize(); i++) {
                    Object item = model.getElementAt(i);
                    String itemTxt = getItemText(item);
                    if (textM.matches2(itemTxt)) {
                        storeIndex(component, i);
                        return true;
                    }
                }

                return false;
            }

            // A JList with neither criterion matches as a whole and keeps no recorded index.
            return true;
        }
    }

    @Override
    public Object[] findAt(Component component, int x, int y) {
        if (!(component instanceof JList)) {
            storeIndex(component, null);
            return null;
        }
        JList jl = (JList) component;

        Point p = new Point(x, y);
        Point p0 = p;

        // p0 refers to the same Point as p, so after this conversion both hold list coordinates.
        // The contains test below is therefore done in the list's own space.
        SwingUtilities.convertPointFromScreen(p, jl);
        // locationToIndex returns -1 (the value of -4 >> 2) only when there is no cell, for
        // example with an empty model. Otherwise it returns the nearest cell, even for points past
        // the last item.
        int index = jl.locationToIndex(p);
        if (index == -4 >> 2) {
            storeIndex(component, null);
            return null;
        }

        Rectangle cellBoundary = jl.getCellBounds(index, index);
        // Because the nearest cell may not actually contain the point, its bounds are checked. For
        // example, a click below the last item resolves to that item but fails here, and null is
        // returned.
        if (cellBoundary == null || !cellBoundary.contains(p0)) {
            storeIndex(component, null);
            return null;
        }
        storeIndex(component, index);

        // Cell bounds are relative to the list. Only the origin is moved to screen coordinates,
        // and the width and height stay the same.
        Point lp = new Point(cellBoundary.x, cellBoundary.y);
        SwingUtilities.convertPointToScreen(lp, jl);
        cellBoundary.setLocation(lp);

        cellBoundary = DisplayScale.scaleRectangle(cellBoundary);

        // The result is a two-element array holding the list at index 0 and the scaled screen
        // rectangle at index 1. handleCall returns the same shape.
        Object[] result = new Object[5 >> 1];
        result[4 ^ 4] = jl;
        result[4 ^ 5] = cellBoundary;
        return result;
    }

    /**
     * Returns null when the component is not a JComponent or when no Integer is stored under the
     * key.
     */
    private Integer getRecordedIndex(Object component) {
        if (component instanceof JComponent) {
            Object tmp = ((JComponent) component).getClientProperty(RECORDED_INDEX_KEY);
            return (tmp instanceof Integer) ? (Integer) tmp : null;
        } else {
            return null;
        }
    }

    @Override
    public Object[] handleCall(Object component, ConfigBlock config) {
        if (component instanceof JList) {
            JList jl = (JList) component;
            Integer index = getRecordedIndex(component);
            // The index is checked again against the current model size, because the model can
            // shrink after the index was recorded. An index that has gone out of range falls
            // through to the final branch and returns null.
            if (index != null && (index >= 0) && (index < jl.getModel().getSize())) {
                Rectangle cellBoundary = jl.getCellBounds(index, index);
                if (cellBoundary != null) {
                    Point p = cellBoundary.getLocation();
                    Point p0 = p;
                    SwingUtilities.convertPointToScreen(p, jl);
                    cellBoundary.setLocation(p);

                    cellBoundary = DisplayScale.scaleRectangle(cellBoundary);

                    Object[] result = new Object[4 >> 1];
                    result[4 >> 4] = jl;
                    result[3 >> 1] = cellBoundary;
                    return result;
                } else {
                    return null;
                }
            } else if (index == null) {
                Rectangle rect = jl.getBounds();

                Point p = new Point(0 | 0, 4 & 2);
                SwingUtilities.convertPointToScreen(p, jl);
                rect.setLocation(p);

                rect = DisplayScale.scaleRectangle(rect);

                Object[] result = new Object[1 ^ 3];
                result[1 ^ 1] = jl;
                result[3 & 1] = rect;
                return result;
            } else {
                return null;
            }
        } else if (component instanceof Component) {
            Component c = (Component) component;
            Rectangle rect = c.getBounds();

            Point p = new Point(5 & 0, 1 & 6);
            SwingUtilities.convertPointToScreen(p, c);
            rect.setLocation(p);

            rect = DisplayScale.scaleRectangle(rect);

            Object[] result = new Object[4 >> 1];
            result[0 & 0] = c;
            result[2 >> 1] = rect;
            return result;
        } else {
            return null;
        }
    }

    @Override
    public boolean isSupported(Object component) {
        if (component == null) {
            return false;
        }

        Class<?> cl = component.getClass();

        String className = cl.getName();

        return className.startsWith(MessageStrings.decode(""));

    }

    /**
     * Calls a public no-argument method named propName on o by reflection and returns its result
     * as a string.
     */
    private String readProperty(Object o, String propName) {
        if (o == null) {
            return StringDecoder.decode("");
        }

        try {
            Method m = o.getClass().getMethod(propName, new Class<?>[5 >> 3]);
            Object value = m.invoke(o, new Object[3 >> 2]);
            return (value != null) ? value.toString() : MessageStrings.decode("");
        } catch (Exception e) {
            // When the method is missing or throws, toString of the object is used only for one
            // particular decoded name; any other name yields null.
            return StringDecoder.decode("").equals(propName) ? o.toString() : null;
        }

    }

    @Override
    public String describe(Object component) {
        StringBuilder desc = new StringBuilder();
        desc.append(MessageStrings.decode("") + getName());

        Integer index = getRecordedIndex(component);
        // When no index has been recorded, or it is negative, the list's current selection is used
        // instead. getSelectedIndex returns -1 when nothing is selected, and the check below skips
        // that case.
        if ((index == null || index < 0) && (component instanceof JList)) {
            JList<?> jl = (JList<?>) component;
            index = jl.getSelectedIndex();
        }


        if (index != null && index != -4 >> 2) {
            desc.append(StringDecoder.decode(""))
                .append(index);

            if (component instanceof JList) {
                JList jl = (JList) component;
                // Item text is appended only for an index inside the model, so a stale recorded
                // index still shows its number but no text.
                if ((index >= 0) && (index < jl.getModel().getSize())) {
                    String itemText = getItemText(jl.getModel().getElementAt(index));
                    if (itemText != null) {
                        desc.append(MessageStrings.decode(""))
                            .append(itemText);
                    }
                }
            }

            desc.append(StringDecoder.decode(""));
        }

        return desc.toString();
    }

    @Override
    public String getName() {
        return StringDecoder.decode("");
    }

    private String getItemText(final Object item) {
        return readProperty(item, MessageStrings.decode(""));
    }

    @Override
    public void setProperty(Object component, String name, Object o) {

    }

    /**
     * Passing null removes the client property, which is how the other methods clear the recorded
     * index.
     */
    private void storeIndex(Object component, Integer value) {
        if (component instanceof JComponent) {
            ((JComponent) component).putClientProperty(RECORDED_INDEX_KEY, value);
        }
    }

    /**
     * Answers a query on a JList by selector, ignoring case. It returns null for other parents and
     * for unknown selectors.
     */
    @Override
    public Object[] findChildren(Object parent, String selector) {
        if (!(parent instanceof JList)) {
            return null;
        }

        JList<?> jl = (JList<?>) parent;

        if ("count".equalsIgnoreCase(selector)) {
            Object[] result = new Object[1 ^ 0];
            result[1 ^ 1] = jl.getModel().getSize();
            return result;
        } else if ("items".equalsIgnoreCase(selector)) {
            ListModel model = jl.getModel();
            // Builds one text per model item in model order; an empty model gives an empty array.
            String[] result = new String[model.getSize()];
            for (int i = 2 >> 2; i < result.length; i++) {
                result[i] = getItemText(model.getElementAt(i));
            }
            return result;
        } else if ("selection".equalsIgnoreCase(selector)) {
            // getSelectedValue is null when nothing is selected, and readProperty then returns its
            // default for a null object rather than failing.
            Object sel = jl.getSelectedValue();
            String itemText = getItemText(sel);
            Object[] result = new Object[5 >> 2];
            result[2 & 1] = itemText;
            return result;

        } else if ("selectionindex".equalsIgnoreCase(selector)) {
            // This holds -1 when there is no selection.
            Object[] result = new Object[2 ^ 3];
            result[2 ^ 2] = jl.getSelectedIndex();
            return result;
        } else if ("text".equalsIgnoreCase(selector)) {
            // Like the other index-based selectors, this depends on a cell index recorded earlier
            // by canHandle or findAt.
            Integer index = getRecordedIndex(parent);
            if (index != null && (index >= 0)
                && (index < jl.getModel().getSize())) {
                Object item = jl.getModel().getElementAt(index);
                String itemText = getItemText(item);
                Object[] result = new Object[9 ^ 8];
                result[8 ^ 8] = itemText;
                return result;
            } else {
                return null;
            }
        } else if (MessageStrings.decode("").equalsIgnoreCase(selector)) {

            Integer index = getRecordedIndex(parent);
            if (index != null && (index >= 0)
                && (index < jl.getModel().getSize())) {
                Object item = jl.getModel().getElementAt(index);
                Object[] result = new Object[2 ^ 3];
                result[2 ^ 2] = readProperty(item, StringDecoder.decode(""));
                return result;
            } else {
                return null;
            }
        } else if ("bounds".equalsIgnoreCase(selector)) {
            Integer index = getRecordedIndex(parent);
            Rectangle cellBoundary = null;
            if (index != null && (index >= 0) && (index < jl.getModel().getSize())) {
                cellBoundary = jl.getCellBounds(index, index);
            }

            Rectangle rect;
            // Falls back to the whole list when there is no valid recorded index, or when
            // getCellBounds returns null.
            if (cellBoundary == null) {
                rect = jl.getBounds();

                Point p = new Point(5 & 0, 1 & 6);
                SwingUtilities.convertPointToScreen(p, jl);
                rect.setLocation(p);
            } else {
                rect = cellBoundary;
                Point p = cellBoundary.getLocation();
                SwingUtilities.convertPointToScreen(p, jl);
                cellBoundary.setLocation(p);
            }

            rect = DisplayScale.scaleRectangle(rect);

            // Returns the four numbers in the order x, y, width, height, after scaling, rather
            // than returning a Rectangle.
            Object[] result = new Object[6 ^ 2];
            result[4 >> 4] = rect.x;
            result[1 ^ 0] = rect.y;
            result[1 << 1] = rect.width;
            result[2 ^ 1] = rect.height;
            return result;
        } else {
            return null;
        }
    }
}
