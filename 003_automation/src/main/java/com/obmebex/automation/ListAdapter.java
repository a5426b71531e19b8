package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/** Adapter for JList controls. */
public class ListAdapter implements Matcher {
    
    /** JComponent client property key for storing recorded item index. */
    private static final String recordedIndexKey = "Indeed_Recorded_Index";
    
    /**
     * Return the description (with item index) of the recorded or selected
     * item of the list.
     * 
     * @param component list component.
     * @return string description of the item.
     */
    @Override
    public String describeSelectedItem(final Object component) {
        final StringBuilder sb = new StringBuilder();
        sb.append(StringDecoder.decode("") + getTypeName());
        Integer index = getRecordedIndex(component);
        if (index == null || index < 0) {
            if (component instanceof JList) {
                index = ((JList) component).getSelectedIndex();
            }
        }
        if (index != null && index != -1) {
            sb.append(TextDecoder.decodeText("")).append(index);
            if (component instanceof JList) {
                final JList list = (JList) component;
                if (index >= 0 && index < list.getModel().getSize()) {
                    final String text = valueToString(list.getModel().getElementAt(index));
                    if (text != null) sb.append(StringDecoder.decode("")).append(text);
                }
            }
            sb.append(TextDecoder.decodeText(""));
        }
        return sb.toString();
    }
    
    /**
     * Compute value of a property for the specified component in domain of this
     * adapter. Returns null if the property is not supported or not known. The
     * supported properties include the following:
     * <ul>
     * <li>count</li>
     * <li>items</li>
     * <li>selection</li>
     * <li>selectionindex</li>
     * <li>text - display text of the recorded list item</li>
     * <li>bounds</li>
     * </ul>
     * 
     * @param component object to query.
     * @param propertyName name of the property.
     * @return computed property value represented as array of scalars or
     *         <code>null</code> if property value is not known.
     */
    @Override
    public Object[] getPropertyValues(final Object component, final String propertyName) {
        if (!(component instanceof JList))
            return null;
        final JList list = (JList) component;
        if ("count".equalsIgnoreCase(propertyName))
            return new Object[] { list.getModel().getSize() };
        else if ("items".equalsIgnoreCase(propertyName)) {
            final ListModel model = list.getModel();
            final String[] result = new String[model.getSize()];
            for (int i = 0; i < result.length; i++) {
                result[i] = valueToString(model.getElementAt(i));
            }
            return result;
        }
        else if ("selection".equalsIgnoreCase(propertyName)) {
            final Object value = list.getSelectedValue();
            return new Object[] { valueToString(value) };
        }
        else if ("selectionindex".equalsIgnoreCase(propertyName))
            return new Object[] { list.getSelectedIndex() };
        else {
            // list item properties
            if ("text".equalsIgnoreCase(propertyName)) {
                final Integer index = getRecordedIndex(component);
                if (index != null && index >= 0 && index < list.getModel().getSize()) {
                    final Object value = list.getModel().getElementAt(index);
                    return new Object[] { valueToString(value) };
                }
            }
            if (StringDecoder.decode("").equalsIgnoreCase(propertyName)) {
                final Integer index = getRecordedIndex(component);
                if (index != null && index >= 0 && index < list.getModel().getSize()) {
                    final Object value = list.getModel().getElementAt(index);
                    return new Object[] { invokeGetter(value, TextDecoder.decodeText("")) };
                }
            }
            if ("bounds".equalsIgnoreCase(propertyName)) {
                Rectangle listItemBounds = null;
                final Integer index = getRecordedIndex(component);
                if (index != null && index >= 0 && index < list.getModel().getSize()) {
                    listItemBounds = list.getCellBounds(index, index);
                }
                if (listItemBounds == null) {
                    listItemBounds = list.getBounds();
                    final Point listLocationOnScreen = new Point(0, 0);
                    SwingUtilities.convertPointToScreen(listLocationOnScreen, list);
                    listItemBounds.setLocation(listLocationOnScreen);
                }
                else {
                    final Point listLocationOnScreen = listItemBounds.getLocation();
                    SwingUtilities.convertPointToScreen(listLocationOnScreen, list);
                    listItemBounds.setLocation(listLocationOnScreen);
                }
                final Rectangle scaledBounds = ScreenScale.scaleRectangleToScreen(listItemBounds);
                return new Object[] { scaledBounds.x, scaledBounds.y, scaledBounds.width, scaledBounds.height };
            }
        }
        return null;
    }
    
    /** Convert object value to string. */
    private String valueToString(final Object value) {
        return invokeGetter(value, StringDecoder.decode(""));
    }
    
    /**
     * Return the component together with its scaled screen bounds; for a list
     * with a recorded item index the bounds are those of that item.
     * 
     * @param component component object.
     * @param rule matching rule.
     * @return array with the component object and its scaled screen bounds.
     */
    @Override
    public Object[] findValue(final Object component, final Rule rule) {
        if (component instanceof JList) {
            final JList list = (JList) component;
            final Integer index = getRecordedIndex(component);
            if (index != null && index >= 0 && index < list.getModel().getSize()) {
                // recorded element
                final Rectangle listItemBounds = list.getCellBounds(index, index);
                if (listItemBounds != null) {
                    final Point listItemLocationOnScreen = listItemBounds.getLocation();
                    SwingUtilities.convertPointToScreen(listItemLocationOnScreen, list);
                    listItemBounds.setLocation(listItemLocationOnScreen);
                    final Rectangle scaledBounds = ScreenScale.scaleRectangleToScreen(listItemBounds);
                    return new Object[] { list, scaledBounds };
                }
            }
            else if (index == null) {
                // entire list component
                final Rectangle listBounds = list.getBounds();
                final Point listLocationOnScreen = new Point(0, 0);
                SwingUtilities.convertPointToScreen(listLocationOnScreen, list);
                listBounds.setLocation(listLocationOnScreen);
                final Rectangle scaledBounds = ScreenScale.scaleRectangleToScreen(listBounds);
                return new Object[] { list, scaledBounds };
            }
        }
        else if (component instanceof Component) {
            final Component textComponent = (Component) component;
            final Rectangle screenBounds = textComponent.getBounds();
            final Point componentLocationOnScreen = new Point(0, 0);
            SwingUtilities.convertPointToScreen(componentLocationOnScreen, textComponent);
            screenBounds.setLocation(componentLocationOnScreen);
            final Rectangle scaledBounds = ScreenScale.scaleRectangleToScreen(screenBounds);
            return new Object[] { textComponent, scaledBounds };
        }
        return null;
    }
    
    @Override
    public boolean matches(final Object component, final Rule matchingRule) {
        setRecordedIndex(component, null);
        if (!isList(component))
            return false;
        // check pattern matching
        if (matchingRule.pattern != null 
            && !matchingRule.pattern.equals(TextDecoder.decodeText(""))
            && !matchingRule.pattern.equals(getTypeName())) {
            return false;
        }
        boolean checkItems = matchingRule.rules.containsKey(StringDecoder.decode(""))
                || matchingRule.rules.containsKey("text");
        if (!(component instanceof JList)) {
            // not a list: matches only when there are no item rules
            return !checkItems;
        }
        final JList list = (JList) component;
        final TextMatcher indexMatcher = 
            (TextMatcher) matchingRule.rules.get(TextDecoder.decodeText(""));
        final TextMatcher textMatcher = (TextMatcher) matchingRule.rules.get("text");
        if (indexMatcher != null) {
            // has index rule
            try {
                final int index = Integer.parseInt(indexMatcher.text);
                if (index >= 0 && index < list.getModel().getSize()) {
                    // index match
                    if (textMatcher == null)
                        ; // match all by index
                    else {
                        // match also text at the index
                        final Object item = list.getModel().getElementAt(index);
                        if (!textMatcher.matches(valueToString(item)))
                            return false;
                    }
                    // record index
                    setRecordedIndex(component, index);
                    return true;
                }
            }
            catch (final Exception e) {
                // do nothing, return false
            }
            return false;
        }
        else if (textMatcher != null) {
            // apply matching rule to each list item
            final ListModel model = list.getModel();
            for (int i = 0; i < model.getSize(); i++) {
                if (textMatcher.matches(valueToString(model.getElementAt(i)))) {
                    // record index
                    setRecordedIndex(component, i);
                    return true;
                }
            }
            return false;
        }
        else
            // match all list components without any additional rules
            return true;
    }
    
    /**
     * Get recorded item index of the list from client property.
     * 
     * @param component list component.
     * @return index stored as client property of the list component.
     */
    private Integer getRecordedIndex(final Object component) {
        if (component instanceof JComponent) {
            final Object value 
                = ((JComponent) component).getClientProperty(recordedIndexKey);
            if (value instanceof Integer)
                return (Integer) value;
        }
        return null;
    }
    
    @Override
    public boolean isList(final Object component) {
        if (component == null)
            return false;
        else    
            return component.getClass().getName().startsWith(StringDecoder.decode(""));
    }
    
    @Override
    public String getTypeName() {
        return TextDecoder.decodeText("");
    }
    
    @Override
    public void setProperty(final Object component, final String propertyName, 
            final Object propertyValue) {
        // read-only
    }
    
    /**
     * Invoke the public method named accessorName without parameters on obj and
     * return its result converted to string. A null object or a null result
     * gives a fixed text. If the method cannot be invoked, returns the
     * toString representation of the object for one special accessor name and
     * <code>null</code> otherwise.
     */
    private String invokeGetter(final Object obj, final String accessorName) {
        if (obj == null)
            return TextDecoder.decodeText("");
        else try {
            final Method propertyMethod 
                = obj.getClass().getMethod(accessorName, new Class[0]);
            Object propertyValue = propertyMethod.invoke(
                    obj, new Object[0]);
            if (propertyValue != null)
                return propertyValue.toString();
        } catch (final Exception e) {
            if (TextDecoder.decodeText("").equals(accessorName))
                return obj.toString();
            else
                return null;
        }
        return StringDecoder.decode("");
    }
    
    /**
     * Store recorded item index as a client property of list component.
     * 
     * @param component list component.
     * @param index index to store.
     */
    private void setRecordedIndex(final Object component, final Integer index) {
        if (component instanceof JComponent) {
            ((JComponent) component).putClientProperty(recordedIndexKey, index);
        }
    }

    /**
     * Ask adapter to provide list item description for the selected coordinates.
     * 
     * @param component component object to investigate.
     * @param x X screen coordinate.
     * @param y Y screen coordinate.
     * @return array of 2 elements - list and scaled screen bounds of the item.
     */
    @Override
    public Object[] describeComponent(final Component component, final int x, final int y) {
        if (component instanceof JList) {
            final JList list = (JList) component;
            final Point locationOnScreen = new Point(x, y);
            SwingUtilities.convertPointFromScreen(locationOnScreen, list);
            final int index = list.locationToIndex(locationOnScreen);
            if (index != -1) {
                // report index and cell bounds
                final Rectangle boundsOfIndex = list.getCellBounds(index, index);
                if (boundsOfIndex != null && boundsOfIndex.contains(locationOnScreen)) {
                    setRecordedIndex(component, index);
                    final Point listItemLocationOnScreen 
                        = new Point(boundsOfIndex.x, boundsOfIndex.y);
                    SwingUtilities.convertPointToScreen(listItemLocationOnScreen, list);
                    boundsOfIndex.setLocation(listItemLocationOnScreen);
                    final Rectangle scaledBounds = ScreenScale.scaleRectangleToScreen(boundsOfIndex);
                    return new Object[] { list, scaledBounds };
                }
            }
        }
        setRecordedIndex(component, null);
        return null;
    }
}
