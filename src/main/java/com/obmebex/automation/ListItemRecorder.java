/*
 * Lets an automation layer find, describe and read single items of a Swing JList. The chosen item
 * position is kept as a client property on the list itself. accepts(component, filter) and hitTest
 * set or clear that index, and getProperty and describeComponent read it back to report item text,
 * a second reflective value or on-screen bounds. accepts(component, filter) clears the index
 * first, then takes it from an index condition or from the first item whose text matches a text
 * condition. Reported bounds are converted to screen coordinates and passed through
 * RectangleUtil.scaleRectangle.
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

public class ListItemRecorder implements ComboBoxHandler {

    /**
     * Client property key for the chosen item index, so the index is stored on each list component
     * rather than in this handler.
     */
    private static final String recordedIndexKey = "Indeed_Recorded_Index";

    @Override
    public boolean accepts(Object o) {
        // Null is rejected before getClass; any other object must have a class name starting with
        // one of two decoded prefixes.
        if (o == null) { return false; }

        String className = o.getClass().getName();
        if (!className.startsWith(StringDecoder.decode("")) && !className.startsWith(TextDecoder.decode(""))) { return false; }

        return true;
    }

    @Override
    public String getHandlerName() { return TextDecoder.decode(""); }

    @Override
    public Object[] getProperty(Object component, String propertyName) {
        // Any component that is not a JList gets null for every property name.
        if (!(component instanceof JList)) { return null; }
        JList list = (JList)component;

        // The first four property names read the model or the selection directly and never use the
        // recorded index.
        if ("count".equalsIgnoreCase(propertyName)) {
            return new Object[] { list.getModel().getSize() };

        } else if ("items".equalsIgnoreCase(propertyName)) {
            // The array is sized to the model at call time, and each entry is whatever getItemText
            // returns, which can be null when reflection fails.
            String[] items = new String[list.getModel().getSize()];
            for (int i = 0; i < items.length; i++) {
                items[i] = this.getItemText(list.getModel().getElementAt(i));
            }
            return items;

        } else if ("selection".equalsIgnoreCase(propertyName)) {
            // getSelectedValue is null when nothing is selected, and invokeGetter then returns its
            // decoded default instead of calling a method.
            Object value = list.getSelectedValue();
            return new Object[] { this.getItemText(value) };

        } else if ("selectionindex".equalsIgnoreCase(propertyName)) {
            // JList reports -1 here when nothing is selected.
            return new Object[] { list.getSelectedIndex() };
        }

        // Without a valid recorded index these fall through to the remaining checks
        if ("text".equalsIgnoreCase(propertyName)) {
            // The index must be non-null and in 0..size-1; with 3 items a recorded 3 is ignored,
            // and the name then matches none of the later checks, so null is returned.
            Integer index = this.getRecordedIndex(component);
            if (index != null && index.intValue() >= 0 && index.intValue() < list.getModel().getSize()) {
                Object value = list.getModel().getElementAt(index.intValue());
                return new Object[] { this.getItemText(value) };
            }
        }

        // Uses the same index check as "text" but reads a different reflective getter from the
        // item.
        if (TextDecoder.decode("").equalsIgnoreCase(propertyName)) {
            Integer index = this.getRecordedIndex(component);
            if (index != null && index.intValue() >= 0 && index.intValue() < list.getModel().getSize()) {
                Object value = list.getModel().getElementAt(index.intValue());
                return new Object[] { this.invokeGetter(value, StringDecoder.decode("")) };
            }
        }

        if ("bounds".equalsIgnoreCase(propertyName)) {
            Rectangle bounds = null;
            Integer index = this.getRecordedIndex(component);
            if (index != null && index.intValue() >= 0 && index.intValue() < list.getModel().getSize()) {
                // getCellBounds can return null, which triggers the whole-list fallback below.
                bounds = list.getCellBounds(index.intValue(), index.intValue());
            }
            
            if (bounds == null) {
                // getBounds is relative to the parent, so its location is replaced by the list's
                // own origin in screen coordinates, keeping width and height.
                bounds = list.getBounds();
                Point offset = new Point(0, 0);
                SwingUtilities.convertPointToScreen(offset, list);
                bounds.setLocation(offset);
            } else {
                // Cell bounds are relative to the list, so only the top-left corner is converted
                // to screen coordinates.
                Point offset = bounds.getLocation();
                SwingUtilities.convertPointToScreen(offset, list);
                bounds.setLocation(offset);
            }

            bounds = RectangleUtil.scaleRectangle(bounds);
            // Returns four boxed ints, whereas the filter overload returns the Rectangle itself.
            return new Object[] { bounds.x, bounds.y, bounds.width, bounds.height };
        }

        return null;
    }

    @Override
    public Object[] getProperty(Object component, Filter filter) {
        // The filter argument is not read; a non-list Component is reported with its own screen
        // bounds and the filter plays no part.
        if (!(component instanceof JList)) {
            if (component instanceof Component) {
                Component c = (Component)component;
                Rectangle bounds = c.getBounds();
                Point offset = new Point(0, 0);
                SwingUtilities.convertPointToScreen(offset, c);
                bounds.setLocation(offset);
                bounds = RectangleUtil.scaleRectangle(bounds);
                return new Object[] { component, bounds };

            } else {
                return null;
            }
        }
        JList list = (JList)component;

        Integer index = this.getRecordedIndex(component);
        // Null when no valid index is stored, as after accepts succeeded with no index or text
        // condition.
        if (index == null || index.intValue() < 0 || index.intValue() >= list.getModel().getSize()) { return null; }

        Rectangle bounds = list.getCellBounds(index.intValue(), index.intValue());
        if (bounds == null) { return null; }
        
        Point offset = bounds.getLocation();
        SwingUtilities.convertPointToScreen(offset, list);
        bounds.setLocation(offset);

        bounds = RectangleUtil.scaleRectangle(bounds);
        return new Object[] { component, bounds };
    }

    @Override
    public boolean accepts(Object component, Filter filter) {
        // Clearing the index before any check means every false result, and a true result without
        // conditions, leave no index from an earlier call.
        if (!this.accepts(component)) { return false; }

        this.setRecordedIndex(component, null);

        // A filter name, when present, must equal one decoded name or this handler's name.
        if (filter.name != null && !filter.name.equals(StringDecoder.decode("")) && !filter.name.equals(this.getHandlerName())) {
            return false;
        }

        // A component that is not a list is accepted only when the filter has neither an index nor
        // a text condition.
        boolean conditionsSupported = filter.conditions.containsKey(TextDecoder.decode("")) || filter.conditions.containsKey("text");
        if (!(component instanceof JList)) {
            return !conditionsSupported;
        }

        JList list = (JList)component;
        Condition indexCondition = (Condition)filter.conditions.get(StringDecoder.decode(""));
        Condition textCondition = (Condition)filter.conditions.get("text");

        if (indexCondition != null) {
            try {
                // A non-numeric expected value throws NumberFormatException, which the catch below
                // turns into false.
                int index = Integer.parseInt(indexCondition.expected);
                if (index < 0 || index >= list.getModel().getSize()) { return false; }

                // With both conditions, index "2" and a text condition pass only if item 2's text
                // matches it.
                if (textCondition != null) {
                    String text = this.getItemText(list.getModel().getElementAt(index));
                    if (!textCondition.matches2(text)) { return false; }
                }

                this.setRecordedIndex(component, Integer.valueOf(index));
                return true;
            } catch (Exception e) {
                return false;
            }
        } else if (textCondition != null) {
            ListModel model = list.getModel();
            // Scans in model order and records the first match, so later duplicates are never
            // selected.
            for (int i = 0; i < model.getSize(); i++) {
                String text = this.getItemText(model.getElementAt(i));
                if (textCondition.matches2(text)) {
                    this.setRecordedIndex(component, Integer.valueOf(i));
                    return true;
                }
            }
            return false;

        } else {
            // Accepted with no index recorded.
            return true;
        }
    }

    @Override
    public void setProperty(Object component, String property, Object propertyValue) {
    }

    @Override
    public String describeComponent(Object component) {
        StringBuilder description = new StringBuilder();
        description.append(TextDecoder.decode("") + this.getHandlerName());
        
        Integer index = this.getRecordedIndex(component);
        // With no recorded index, or a negative one, the current selection is used; -1 from an
        // empty selection is skipped by the next check.
        if ((index == null || index.intValue() < 0) && component instanceof JList) { index = ((JList)component).getSelectedIndex(); }

        if (index != null && index.intValue() != -1) {
            description.append(StringDecoder.decode("")).append(index);

            if (component instanceof JList) {
                JList list = (JList)component;
                // The range check keeps a recorded index that is no longer inside the model from
                // reaching getElementAt.
                if (index.intValue() >= 0 && index.intValue() < list.getModel().getSize()) {
                    String text = this.getItemText(list.getModel().getElementAt(index));
                    if (text != null) {
                        description.append(TextDecoder.decode("")).append(text);
                    }
                }
            }
            description.append(StringDecoder.decode(""));
        }

        return description.toString();
    }

    @Override
    public Object[] hitTest(Component component, int x, int y) {
        if (component instanceof JList) {
            JList list = (JList)component;

            Point point = new Point(x, y);
            // The x and y arguments are screen coordinates and are converted into list coordinates
            // first.
            SwingUtilities.convertPointFromScreen(point, list);
            int index = list.locationToIndex(point);
            if (index != -1) {
                Rectangle bounds = list.getCellBounds(index, index);
                // locationToIndex returns the nearest cell even for a point below the last item,
                // so contains confirms the point is really inside that cell.
                if (bounds != null && bounds.contains(point)) {
                    // Recording the hit makes later getProperty and describeComponent calls refer
                    // to this item.
                    this.setRecordedIndex(component, Integer.valueOf(index));
                    Point offset = new Point(bounds.x, bounds.y);
                    SwingUtilities.convertPointToScreen(offset, list);
                    bounds.setLocation(offset);
                    bounds = RectangleUtil.scaleRectangle(bounds);
                    return new Object[] { list, bounds };
                }
            }
        }
        // Any miss clears the stored index, so a stale hit is never reported.
        this.setRecordedIndex(component, null);
        return null;
    }

    // Calls a no-argument method on the item by reflection and returns its result as text
    private String invokeGetter(Object target, String methodName) {
        // A null item returns the decoded default without any reflection.
        if (target == null) { return StringDecoder.decode(""); }

        try {
            // getMethod finds only public methods, inherited ones included.
            Method method = target.getClass().getMethod(methodName, new Class[0]);
            Object value = method.invoke(target, new Object[0]);
            if (value != null) { return value.toString(); }

        } catch (Exception e) {
            // A missing method, an access error or an exception thrown by the getter falls back to
            // toString only for one method name, otherwise null.
            return StringDecoder.decode("").equals(methodName) ? target.toString() : null;
        }
        // Reached when the getter returned null.
        return TextDecoder.decode("");
    }

    private String getItemText(Object target) {
        return this.invokeGetter(target, TextDecoder.decode(""));
    }

    private Integer getRecordedIndex(Object component) {
        // Objects that are not JComponents, and values that are missing or not Integer, give null.
        if (component instanceof JComponent) {
            Object value = ((JComponent)component).getClientProperty(ListItemRecorder.recordedIndexKey);
            if (value instanceof Integer) { return (Integer)value; }
        }
        return null;
    }

    private void setRecordedIndex(Object component, Integer index) {
        // Passing null to putClientProperty removes the property, which is how the index is
        // cleared.
        if (component instanceof JComponent) {
            ((JComponent)component).putClientProperty(ListItemRecorder.recordedIndexKey, index);
        }
    }
}
