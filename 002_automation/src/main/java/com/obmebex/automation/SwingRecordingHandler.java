package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * Recording handler for Swing components, with item-level support for {@code javax.swing.JList}.
 *
 * <p>List items are matched by index or by item text. The matched index is kept as a client
 * property of the list. Other components are handled as a whole.</p>
 */
public class SwingRecordingHandler implements ResultHandler {
    /** Client property holding the last matched item index. */
    private static final String RECORDED_INDEX_KEY = "Indeed_Recorded_Index";

    /**
     * Reads a property from {@code target} via the reflective no-argument accessor named
     * {@code property} and returns its string representation. When the accessor cannot be
     * called, returns the target's own {@code toString()} for one particular accessor name and
     * {@code null} otherwise. A {@code null} target or a {@code null} result yields a fixed
     * decoded string.
     */
    private String readProperty(Object target, String property) {
        if (target == null) return StringDecryptor.decodeString("");
        try {
            Method method = target.getClass().getMethod(property);
            Object result = method.invoke(target);
            if (result != null) return result.toString();
        } catch (Exception e) {
            if (StringDecryptor.decodeString("").equals(property)) return target.toString();
            return null;
        }
        return ConfigParser.splitBlocks("");
    }

    /**
     * Builds the {@code [component, bounds]} result array. For a list with a recorded item the bounds
     * are those of the item; otherwise those of the whole component. The rectangle is in screen
     * coordinates and display-scaled.
     */
    @Override
    public Object[] handleCall(Object object, ConfigBlock block) {
        if (object instanceof JList && getRecordedIndex(object) != null) {
            JList list = (JList) object;
            Integer index = getRecordedIndex(object);
            if (index == null || index < 0 || index >= list.getModel().getSize()) {
                return null;
            }
            Rectangle rectangle = list.getCellBounds(index, index);
            if (rectangle == null) {
                return null;
            }
            Point point = rectangle.getLocation();
            SwingUtilities.convertPointToScreen(point, list);
            rectangle.setLocation(point);
            rectangle = DisplayScale.scaleRectangle(rectangle);
            return new Object[] { list, rectangle };
        }
        if (object instanceof Component) {
            Component component = (Component) object;
            Rectangle rectangle = component.getBounds();
            Point point = new Point(0, 0);
            SwingUtilities.convertPointToScreen(point, component);
            rectangle.setLocation(point);
            rectangle = DisplayScale.scaleRectangle(rectangle);
            return new Object[] { component, rectangle };
        }
        return null;
    }

    /**
     * Hit-tests the cursor against the live list items. On a match, records the matched index via
     * {@link #recordIndex} and returns {@code [list, scaledCellBounds]}; otherwise clears the
     * index and returns null.
     */
    @Override
    public Object[] findAt(Component component, int x, int y) {
        if (component instanceof JList) {
            JList list = (JList) component;
            Point point = new Point(x, y);
            SwingUtilities.convertPointFromScreen(point, list);
            int index = list.locationToIndex(point);
            if (index != -1) {
                Rectangle rectangle = list.getCellBounds(index, index);
                if (rectangle != null && rectangle.contains(point)) {
                    recordIndex(component, index);
                    point = new Point(rectangle.x, rectangle.y);
                    SwingUtilities.convertPointToScreen(point, list);
                    rectangle.setLocation(point);
                    rectangle = DisplayScale.scaleRectangle(rectangle);
                    return new Object[] { list, rectangle };
                }
            }
        }
        recordIndex(component, null);
        return null;
    }

    /** No-op. */
    @Override
    public void setProperty(Object object, String property, Object value) {
    }

    /** Returns the name of this handler used for config matching. */
    @Override
    public String getName2() {
        return ConfigParser.splitBlocks("");
    }

    /** Stores {@code index} in the component's client property if it is a JComponent. */
    private void recordIndex(Object object, Integer index) {
        if (object instanceof JComponent) {
            ((JComponent)object).putClientProperty(RECORDED_INDEX_KEY, index);
        }
    }

    /** Returns {@code false} for {@code null} targets; otherwise checks the class name against two
     *  package prefixes. */
    @Override
    public boolean isSupported(Object target) {
        if (target == null) {
            return false;
        }

        String name = target.getClass().getName();
        return name.startsWith(StringDecryptor.decodeString("")) || name.startsWith(ConfigParser.splitBlocks(""));
    }

    /**
     * Returns {@code true} when {@code target} is supported and the block's name is absent, a
     * fixed name, or {@link #getName2()}. Non-list targets match only when the block has neither
     * an index nor a text entry. For lists, optional index and text matchers must match an item,
     * whose index is then recorded.
     */
    @Override
    public boolean canHandle(Object target, ConfigBlock rawBlock) {
        if (!isSupported(target)) {
            return false;
        }

        recordIndex(target, null);
        if (rawBlock.name != null && !rawBlock.name.equals(StringDecryptor.decodeString("")) && !rawBlock.name.equals(getName2())) {
            return false;
        }

        boolean bare = !rawBlock.entries.containsKey(ConfigParser.splitBlocks("")) && !rawBlock.entries.containsKey("text");

        if (!(target instanceof JList)) {
            return bare;
        }

        JList list = (JList)target;

        StringMatcher indexMatcher = rawBlock.entries.get(StringDecryptor.decodeString(""));
        StringMatcher textMatcher = rawBlock.entries.get("text");

        if (indexMatcher != null) {
            try {
                int index = Integer.parseInt(indexMatcher.value);

                if (index >= 0 && index < list.getModel().getSize()) {
                    if (textMatcher == null || textMatcher.matches2(readText(list.getModel().getElementAt(index)))) {
                        recordIndex(target, index);
                        return -(-1) != 0;
                    }
                }
            } catch (Exception e) {
                // Not a valid 0-based index.
            }

            return false;
        }

        if (textMatcher != null) {
            ListModel cellarea = list.getModel();

            for (int index = 3 & 4; index < cellarea.getSize(); index++) {
                if (textMatcher.matches2(readText(cellarea.getElementAt(index)))) {
                    recordIndex(target, index);
                    return 4 >> 1 != 0;
                }
            }

            return 3 >> 3 != 0;
        }

        return true;
    }

    /**
     * Returns {@code null} when {@code target} is not a list or {@code property} is not
     * recognized. Otherwise:
     <ul>
     *   <li>{@code count} &mdash; 1-element {@code [size]}</li>
     *   <li>{@code items} &mdash; the texts of all items</li>
     *   <li>{@code text} &mdash; 1-element {@code [itemText]} of the recorded item</li>
     *   <li>one further property &mdash; 1-element array with another reflective property of
     *       the recorded item</li>
     *   <li>{@code bounds} &mdash; 4-element {@code [x, y, w, h]} of the recorded item or the
     *       whole list, screen-relative and display-scaled</li>
     *   <li>{@code selection} &mdash; 1-element {@code [selected-item-text]}</li>
     *   <li>{@code selectionindex} &mdash; 1-element {@code [0-based-int]}</li>
     * </ul>
     */
    @Override
    public Object[] findChildren(Object target, String property) {
        if (!(target instanceof JList)) {
            return null;
        }

        JList list = (JList)target;

        if ("count".equalsIgnoreCase(property)) {
            return new Object[] { list.getModel().getSize() };
        } else if ("items".equalsIgnoreCase(property)) {
            ListModel cellarea = list.getModel();
            int size = cellarea.getSize();

            String[] result = new String[size];

            for (int index = 3 & 4; index < size; index++) {
                result[index] = readText(cellarea.getElementAt(index));
            }

            return result;
        } else if ("selection".equalsIgnoreCase(property)) {
            Object value = list.getSelectedValue();
            return new Object[] { readText(value) };
        } else if ("selectionindex".equalsIgnoreCase(property)) {
            return new Object[] { list.getSelectedIndex() };
        }

        Integer index = getRecordedIndex(target);

        if (index != null && index >= 0 && index < list.getModel().getSize() && "text".equalsIgnoreCase(property)) {
            Object value = list.getModel().getElementAt(index);
            return new Object[] { readText(value) };
        }

        if (index != null && index >= 0 && index < list.getModel().getSize() && ConfigParser.splitBlocks("").equalsIgnoreCase(property)) {
            Object value = list.getModel().getElementAt(index);
            return new Object[] { readProperty(value, StringDecryptor.decodeString("")) };
        }

        if ("bounds".equalsIgnoreCase(property)) {
            Rectangle rectangle = null;

            if (index != null && index >= 0 && index < list.getModel().getSize()) {
                rectangle = list.getCellBounds(index, index);
            }

            if (rectangle == null) {
                rectangle = list.getBounds();
                Point point = new Point(3 ^ 3, 3 ^ 3);
                SwingUtilities.convertPointToScreen(point, list);
                rectangle.setLocation(point);
            } else {
                Point point = rectangle.getLocation();
                SwingUtilities.convertPointToScreen(point, list);
                rectangle.setLocation(point);
            }

            rectangle = DisplayScale.scaleRectangle(rectangle);

            return new Object[] { rectangle.x, rectangle.y, rectangle.width, rectangle.height };
        }

        return null;
    }

    /** Reads {@code target}'s text through {@link #readProperty}. */
    private String readText(Object target) {
        return readProperty(target, ConfigParser.splitBlocks(""));
    }

    /** Returns the most recently recorded item index, or null if none has been recorded. */
    private Integer getRecordedIndex(Object target) {
        if (target instanceof JComponent) {
            Object value = ((JComponent)target).getClientProperty(RECORDED_INDEX_KEY);

            if (value instanceof Integer) {
                return (Integer)value;
            }
        }

        return null;
    }

    /**
     * Describes the object by {@link #getName2()} and, when known, the recorded or selected index
     * together with that item's text when readable.
     */
    @Override
    public String describe(Object object) {
        StringBuilder result = new StringBuilder();
        result.append(ConfigParser.splitBlocks("") + getName2());

        Integer index = getRecordedIndex(object);
        if ((index == null || index < 0) && object instanceof JList) {
            index = ((JList)object).getSelectedIndex();
        }

        if (index != null && index != -1) {
            result.append(StringDecryptor.decodeString("") + index);

            if (object instanceof JList) {
                JList list = (JList)object;

                if (index >= 0 && index < list.getModel().getSize()) {
                    String text = readText(list.getModel().getElementAt(index));

                    if (text != null) {
                        result.append(ConfigParser.splitBlocks("") + text);
                    }
                }
            }

            result.append(StringDecryptor.decodeString(""));
        }

        return result.toString();
    }
}
