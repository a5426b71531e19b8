/*
 * Adapts AWT java.awt.List components to the ComboBoxHandler interface for locating and inspecting
 * list items. accepts(obj, filter) checks a filter against a list and records the chosen item
 * index in a static weak map keyed by the list. describeComponent and both getProperty methods
 * read that cached index, falling back to the list's selection or the filter's index condition. An
 * accepts check should therefore run before the reads it informs, and entries disappear once a
 * list is garbage collected.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.List;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

public class ListAccessor implements ComboBoxHandler
{
    /**
     * Maps each List instance to the item index last chosen by accepts. WeakHashMap holds keys
     * weakly, so the map does not keep discarded lists alive. The map is static and shared by
     * every ListAccessor.
     */
    private static Map cachedIndex;
    
    static {
        ListAccessor.cachedIndex = new WeakHashMap();
    }
    
    @Override
    public boolean accepts(final Object obj) {
        return obj instanceof List;
    }
    
    @Override
    public String describeComponent(final Object component) {
        if (!(component instanceof List)) {
            return null;
        }
        final List list = (List)component;
        // A cached index takes priority; without one, the current selection is described, and with
        // no selection the method returns null.
        int index = this.getCachedIndex(list);
        if (index == -1) {
            index = list.getSelectedIndex();
        }
        try {
            if (index == -1) {
                return null;
            }
            final String itemtext = list.getItem(index);
            if (itemtext == null) {
                return null;
            }
            return new StringBuilder().insert(0, StringDecoder.decodeString("")).append(this.getHandlerName()).append(WeakKeyMap.decryptString("")).append(index).append(StringDecoder.decodeString("")).append(itemtext).append(WeakKeyMap.decryptString("")).toString();
        }
        catch (Exception e) {
            return null;
        }
    }
    
    @Override
    public Object[] getProperty(final Object listobj, final String property) {
        if (!(listobj instanceof List)) {
            return null;
        }
        final List list = (List)listobj;
        if ("text".equalsIgnoreCase(property)) {
            // text reads only the cached index, not the current selection, so it is null until
            // accepts has stored an in-range index.
            final int index = this.getCachedIndex(list);
            if (index < 0 || index >= list.getItemCount()) {
                return null;
            }
            return new Object[] { list.getItem(index) };
        }
        if ("bounds".equalsIgnoreCase(property)) {
            final Rectangle bounds = list.getBounds();
            // The bounds origin is replaced by the list's on-screen position, found by converting
            // (0,0) from list coordinates, before RectangleUtil.scaleRectangle adjusts it; width
            // and height come from getBounds.
            final Point locationOnScreen = new Point(0, 0);
            SwingUtilities.convertPointToScreen(locationOnScreen, list);
            bounds.setLocation(locationOnScreen);
            final Rectangle b = RectangleUtil.scaleRectangle(bounds);
            return new Object[] { b.x, b.y, b.width, b.height };
        }
        // Any of these three property names returns the item count.
        if ("count".equalsIgnoreCase(property) || StringDecoder.decodeString("").equalsIgnoreCase(property) || WeakKeyMap.decryptString("").equalsIgnoreCase(property)) {
            return new Object[] { list.getItemCount() };
        }
        if ("selection".equalsIgnoreCase(property)) {
            return new Object[] { list.getSelectedItem() };
        }
        if ("selectionindex".equalsIgnoreCase(property)) {
            return new Object[] { list.getSelectedIndex() };
        }
        if ("items".equalsIgnoreCase(property)) {
            // items returns the list's item array as the property values.
            return list.getItems();
        }
        return null;
    }
    
    /**
     * Properties cannot be set; every call is ignored.
     */
    @Override
    public void setProperty(final Object component, final String property, Object value) {
    }
    
    @Override
    public Object[] getProperty(final Object listobj, final Filter filter) {
        if (!this.accepts(listobj)) {
            return null;
        }
        final List list = (List)listobj;
        int index = this.getCachedIndex(list);
        if (index == -1) {
            // With no cached index, the index is read from the filter's condition; non-numeric
            // text is ignored and leaves -1.
            final Condition c = filter.conditions.get(StringDecoder.decodeString(""));
            if (c != null) {
                try {
                    index = Integer.parseInt(c.expected);
                }
                catch (Exception ex) {}
            }
        }
        // Whatever index is resolved, the method returns the list itself in a one-element array.
        if (index < 0 || index >= list.getItemCount()) {
            return new Object[] { list };
        }
        return new Object[] { list };
    }
    
    private int getCachedIndex(final Object listobj) {
        // A missing entry, or one reset by storing null, reads as -1.
        final Integer index = (Integer) ListAccessor.cachedIndex.get(listobj);
        if (index != null) {
            return index;
        }
        return -1;
    }
    
    private void setCachedIndex(final Object listobj, final Integer index) {
        ListAccessor.cachedIndex.put(listobj, index);
    }
    
    @Override
    public String getHandlerName() {
        return WeakKeyMap.decryptString("");
    }
    
    /**
     * Hit testing within the list is not supported and always returns null.
     */
    @Override
    public Object[] hitTest(final Component comp, final int x, final int y) {
        return null;
    }
    
    @Override
    public boolean accepts(final Object obj, final Filter filter) {
        if (!this.accepts(obj)) {
            return false;
        }
        final List list = (List)obj;
        // A named filter passes only if its name is one of the listed names, including
        // getHandlerName(); a null name skips this check.
        if (filter.name != null && !filter.name.equals(StringDecoder.decodeString("")) && !filter.name.equals(this.getHandlerName()) && !filter.name.equals(WeakKeyMap.decryptString("")) && !filter.name.equals(StringDecoder.decodeString(""))) {
            return false;
        }
        int index = -1;
        // An index condition must parse to an in-range item, and that item must satisfy any text
        // condition. For example, "2" on a three-item list checks item 2 and caches 2, while "3"
        // or "x" rejects the list. Without an index condition, the text condition is not checked
        // here.
        Condition condition = filter.conditions.get(WeakKeyMap.decryptString(""));
        if (condition != null) {
            try {
                final int r = Integer.parseInt(condition.expected);
                if (r < 0 || r >= list.getItemCount()) {
                    return false;
                }
                condition = filter.conditions.get("text");
                if (condition != null && !condition.matches2(list.getItem(r))) {
                    return false;
                }
                index = r;
            }
            catch (Exception ex) {
                return false;
            }
        }
        // Each accepted list updates the cache: a resolved index is stored, otherwise the entry is
        // reset to null so that an index from an earlier filter is not reused.
        if (index != -1) {
            this.setCachedIndex(list, index);
        }
        else {
            this.setCachedIndex(list, null);
        }
        return true;
    }
}
