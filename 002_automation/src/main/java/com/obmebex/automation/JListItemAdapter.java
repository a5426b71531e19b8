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
 * Supports JList elements, as well as items in a list. Items within a list are matched by
 * index. Text matching within lists is also allowed. If an exact match on the index is
 * possible and there is no text to match, then an exact match on the index is allowed
 * regardless of the contents.
 */
public class JListItemAdapter implements ResultHandler {

    private static final String recordedIndexKey = "Indeed_Recorded_Index";

    @Override
    public Object[] findAt(Component parent, int x, int y) {
        if (parent instanceof JList){
            JList list = (JList)parent;

            // get location of point on the screen
            Point pt = new Point(x, y);
            SwingUtilities.convertPointFromScreen(pt, list);

            // find the index of the row at this location and ensure it is valid
            int index = list.locationToIndex(pt);
            if (index != -1) {
                // extract the cell
                Rectangle bounds = list.getCellBounds(index, index);
                if (bounds != null && bounds.contains(pt)){
                    setRecordedIndex(parent, index);
                    
                    // get the location of the cell on screen
                    Point ptOnScreen = new Point(bounds.x, bounds.y);
                    SwingUtilities.convertPointToScreen(ptOnScreen, list);
                    bounds.setLocation(ptOnScreen);
                    
                    // return the list and the scaled bounds of the cell
                    return new Object[]{list, DisplayScale.scaleRectangle(bounds)};
                }
            }
        }

        // reset the list's recorded index
        setRecordedIndex(parent, null);

        return null;
    }

    private void setRecordedIndex(Object parent, Integer index) {
        if (parent instanceof JComponent){
            JComponent comp = (JComponent)parent;
            comp.putClientProperty(recordedIndexKey, index);
        }
    }

    @Override
    public boolean canHandle(final Object obj, ConfigBlock block){
        setRecordedIndex(obj, null);

        // Check if the object is supported
        if (!isSupported(obj)){
            return false;
        }

        // Check if the NAME matcher matches (ONLY for component)
        // We can handle anything that matches the name. 
        if (block.name != null && !block.name.equals(IdentityWeakReference.deriveKey(""))
                && !block.name.equals(getName())){
            return false;
        }
        
        // first, check if this contains an item entry. If so, demand that the item matches.
        boolean isValid = false;
        
        if (block.entries.containsKey(MessageStrings.decode("")) || block.entries.containsKey("text")){
            isValid = true;
        }
        
        // non-JList objects are OK only if no item entries are declared
        if (!(obj instanceof JList)){
            return !isValid;
        }

        final JList list = (JList)obj;
        final StringMatcher matcher = (StringMatcher) block.entries.get(IdentityWeakReference.deriveKey(""));
        final StringMatcher textMatcher = (StringMatcher) block.entries.get("text");

        if (matcher != null){
            try {
                // extract the index, and validate it
                int index = Integer.parseInt(matcher.value);
                if (index < 0 || index >= list.getModel().getSize()){
                    return false;
                }

                // if there's a text matcher to check, check it
                if (textMatcher != null){
                    String strValue = valueToString(list.getModel().getElementAt(index));
                    boolean valid = textMatcher.matches(strValue);
                    if (valid){
                        setRecordedIndex(obj, index);
                    }
                    return valid;
                }
                else {
                    // No text matcher, so we are good with an exact index match
                    setRecordedIndex(obj, index);
                    return true;
                }
            }
            catch (Exception ex){
                ConsoleLogger.logDebug(MessageStrings.decode("") + ex.getMessage());
            }

            return false;
        }

        // there is no index match, but there may be a text match
        else if (textMatcher != null){
            ListModel model = list.getModel();
            for (int i = 0; i < model.getSize(); i++){
                String text = valueToString(model.getElementAt(i));
                if (textMatcher.matches(text)){
                    setRecordedIndex(obj, i);
                    return true;
                }
            }

            // no match found
            return false;
        }
        else {
            // no matchers found
            return true;
        }
    }

    @Override
    public Object[] handleCall(final Object obj, ConfigBlock block) {
        // Handle if the object is a JList with a recorded index
        if (obj instanceof JList && getRecordedIndex(obj) != null){
            JList list = (JList)obj;
            
            // see if we know an index on this object
            Integer index = getRecordedIndex(obj);

            // return the appropriate location
            if (index != null && index >= 0 && index < list.getModel().getSize()){
                Rectangle bounds = list.getCellBounds(index, index);
                if (bounds != null){
                    Point ptOnScreen = bounds.getLocation();
                    SwingUtilities.convertPointToScreen(ptOnScreen, list);
                    bounds.setLocation(ptOnScreen);
                    return new Object[]{list, DisplayScale.scaleRectangle(bounds)};
                }
            }
        }
        // Handle if the object is an item in a list, or a JList with no recorded index
        else if (obj instanceof Component){
            Rectangle bounds = ((Component)obj).getBounds();
            Point ptOnScreen = new Point(0, 0);

            // convert the component's origin to screen
            SwingUtilities.convertPointToScreen(ptOnScreen, (Component)obj);
            bounds.setLocation(ptOnScreen);
            
            // return the component and its scaled bounds
            return new Object[] {(Component)obj, DisplayScale.scaleRectangle(bounds)};
        }

        // non-recognized items are null
        return null;
    }

    private Integer getRecordedIndex(Object obj){
        if (obj instanceof JComponent){
            Object value = ((JComponent)obj).getClientProperty(recordedIndexKey);
            if (value instanceof Integer){
                return (Integer)value;
            }
        }
        return null;
    }

    @Override
    public String describe(Object obj) {
        StringBuilder halbuilder;
        (halbuilder = new StringBuilder()).append(IdentityWeakReference.deriveKey("") + getName());
        Integer index = getRecordedIndex(obj);
        // fall back to the current selection when no index was recorded
        if ((index == null || index < 0) && obj instanceof JList) {
            index = ((JList)obj).getSelectedIndex();
        }
        if (index != null && index != -1) {
            halbuilder.append(MessageStrings.decode("")).append(index);
            if (obj instanceof JList) {
                final JList list = (JList)obj;
                if (index >= 0 && index < list.getModel().getSize()) {
                    final String strValue;
                    if ((strValue = this.valueToString(list.getModel().getElementAt(index))) != null) {
                        halbuilder.append(IdentityWeakReference.deriveKey("")).append(strValue);
                    }
                }
            }
            halbuilder.append(MessageStrings.decode(""));
        }
        return halbuilder.toString();
    }

    @Override
    public void setProperty(Object obj, String propertyName, Object value) {
    }

    @Override
    public Object[] findChildren(Object obj, String property) {
        if (obj instanceof JList) {
            JList list = (JList)obj;
            if ("count".equalsIgnoreCase(property)) {
                return new Object[]{list.getModel().getSize()};
            }
            else if ("items".equalsIgnoreCase(property)) {
                ListModel model = list.getModel();
                String[] items = new String[model.getSize()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = this.valueToString(model.getElementAt(i));
                }
                return items;
            }
            else if ("selection".equalsIgnoreCase(property)) {
                Object value = list.getSelectedValue();
                return new Object[]{this.valueToString(value)};
            }
            else if ("selectionindex".equalsIgnoreCase(property)) {
                return new Object[] {list.getSelectedIndex()};
            }
            else if ("text".equalsIgnoreCase(property)) {
                // Try to get the text at the recorded index
                Integer index = this.getRecordedIndex(obj);
                if (index != null && index >= 0 && index < list.getModel().getSize()) {
                    Object itemObj = list.getModel().getElementAt(index);
                    return new Object[]{this.valueToString(itemObj)};
                }
            }
            else if (IdentityWeakReference.deriveKey("").equalsIgnoreCase(property)) {
                Integer index = this.getRecordedIndex(obj);
                if (index != null && index >= 0 && index < list.getModel().getSize()) {
                    Object itemObj = list.getModel().getElementAt(index);
                    return new Object[]{this.invokeGetter(itemObj, MessageStrings.decode(""))};
                }
            }
            else if ("bounds".equalsIgnoreCase(property)) {
                Rectangle rect = null;

                // get the recorded index
                Integer index = this.getRecordedIndex(obj);

                // If the index is valid then return the cell bounds.
                if (index != null && index >= 0 && index < list.getModel().getSize()){
                    rect = list.getCellBounds(index, index);
                }

                // if still null, use exterior bounds of the component
                if (rect == null){
                    rect = list.getBounds();
                    Point ptOnSCreen = new Point(0, 0);
                    SwingUtilities.convertPointToScreen(ptOnSCreen, list);
                    rect.setLocation(ptOnSCreen);
                }
                else {
                    // get location within the list's bounds
                    Point ptOnScreen = rect.getLocation();
                    SwingUtilities.convertPointToScreen(ptOnScreen, list);
                    rect.setLocation(ptOnScreen);
                }

                // scale the rectangle and return value
                rect = DisplayScale.scaleRectangle(rect);
                return new Object[]{rect.x, rect.y, rect.width, rect.height};
            }
        }

        return null;
    }

    /**
     * Converts a list value to a string by reflectively invoking a no-argument method on it.
     * @return The string form of the invoked method's result
     */
    private String valueToString(Object obj) {
        return invokeGetter(obj, IdentityWeakReference.deriveKey(""));
    }

    @Override
    public boolean isSupported(Object obj) {
        if (obj == null){
            return false;
        }
        
        // determine if the class name matches a supported type
        String className = obj.getClass().getName();
        if (className.contains(IdentityWeakReference.deriveKey("")) ||
                className.endsWith(MessageStrings.decode(""))){
            return true;
        }
        else {
           return false;
        }
    }

    @Override
    public String getName() {
        return MessageStrings.decode("");
    }

    private String invokeGetter(Object obj, String methodName){
        if (obj == null){
            return MessageStrings.decode("");
        }
        
        try {
            // try to call the getter and return the value if it is good
            Method getter = obj.getClass().getMethod(methodName, new Class[]{});
            Object resultObj = getter.invoke(obj, new Object[] {});
            if (resultObj != null){
                return resultObj.toString();
            }
        }
        catch (Exception e) {
            // for this method name, fall back to the object's toString
            if (MessageStrings.decode("").equals(methodName)){
                return obj.toString();
            }

            // in all other cases, return null
            return null;
        }

        // the getter returned null
        return IdentityWeakReference.deriveKey("");
    }
}
