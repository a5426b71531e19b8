/*
 * Adapts AWT java.awt.List components to the ResultHandler contract. canHandle accepts a list when
 * the block's name is null or matches one of several accepted names. If the block has an index
 * entry, that index must lie in range and any text entry must match the item there. canHandle then
 * records that index, or clears it, in a static weak map keyed by the list instance. findChildren,
 * handleCall and describe read that map, so they depend on a preceding canHandle call for the same
 * list; when no index is stored they see -1.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.List;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

/**
 * Adapts AWT lists to the server interface.
 */
public class ListAdapter implements ResultHandler {
    /** Cached index. */
    private static final Map cachedIndex = new WeakHashMap();

    @Override
    public boolean canHandle(Object component, ConfigBlock block) {
        if (!isSupported(component)) {
            return false;
        }
        List list = (List)component;
        // A null block name passes; any other name must equal one of the accepted names or the
        // block is rejected.
        if (block.name != null && !block.name.equals(IdentityWeakReference.deriveKey("")) 
          && !block.name.equals(getName2()) && !block.name.equals(OperatorNames.decodeString("")) 
          && !block.name.equals(IdentityWeakReference.deriveKey(""))) {
            return false;
        }
        // The index entry is optional; without it index stays -1 and the cached index is cleared
        // below.
        StringMatcher indexPattern = (StringMatcher)block.entries.get(OperatorNames.decodeString(""));
        int index = -1;
        if (indexPattern != null) {
            try {
                int parsed = Integer.parseInt(indexPattern.value);
                // Out-of-range indexes reject the block, e.g. index 3 on a list with 3 items fails
                // because valid indexes are 0 to 2.
                if (parsed < 0 || parsed >= list.getItemCount()) {
                    return false;
                }
                StringMatcher textPattern = (StringMatcher)block.entries.get("text");
                if (textPattern != null) {
                    if (!textPattern.matches2(list.getItem(parsed))) {
                        return false;
                    }
                }
                index = parsed;
            } catch (Exception e) {
                return false;
            }
        }
        // Storing null rather than leaving the old entry means a stale index from an earlier match
        // can't leak into later calls.
        if (index != -1) {
            setCachedIndex(list, index);
        } else {
            setCachedIndex(list, null);
        }
        return true;
    }

    @Override
    public boolean isSupported(Object component) {
        return component instanceof List;
    }
    
    /**
     * Both a missing key and a stored null come back as -1.
     */
    private int getCachedIndex(Object component) {
        Integer index = (Integer) cachedIndex.get(component);
        if (index != null) {
            return index.intValue();
        }
        return -1;
    }

    @Override
    public Object[] findChildren(Object component, String value) {
        if (!(component instanceof List)) {
            return null;
        }
        List list = (List)component;
        if ("text".equalsIgnoreCase(value)) {
            int index = getCachedIndex(list);
            // The index is checked again because items may have been removed since canHandle
            // stored it.
            if (index >= 0 && index < list.getItemCount()) {
                return new Object[] { list.getItem(index) };
            } else {
                return null;
            }
        } else if ("bounds".equalsIgnoreCase(value)) {
            Rectangle bounds = list.getBounds();
            Point p = new Point(0, 0);
            // getBounds is relative to the parent, so the list's own origin (0,0) is converted to
            // screen coordinates and replaces the location.
            SwingUtilities.convertPointToScreen(p, list);
            bounds.setLocation(p);
            Rectangle r = DisplayScale.scaleRectangle(bounds);
            return new Object[] { r.x, r.y, r.width, r.height };
        } else if ("count".equalsIgnoreCase(value) || IdentityWeakReference.deriveKey("").equalsIgnoreCase(value)
          || OperatorNames.decodeString("").equalsIgnoreCase(value)) {
            return new Object[] { list.getItemCount() };
        } else if ("selection".equalsIgnoreCase(value)) {
            return new Object[] { list.getSelectedItem() };
        } else if ("selectionindex".equalsIgnoreCase(value)) {
            return new Object[] { list.getSelectedIndex() };
        } else if ("items".equalsIgnoreCase(value)) {
            // Returns the item strings themselves rather than wrapping them in a single-element
            // array like the other cases.
            return list.getItems();
        }
        return null;
    }
    
    @Override
    public Object[] handleCall(Object component, ConfigBlock block) {
        if (!isSupported(component)) {
            return null;
        }
        List list = (List)component;
        int index = getCachedIndex(list);

        // Without a cached index, the block's own entry is parsed; a parse failure leaves index at
        // -1.
        if (index == -1) {
            StringMatcher indexPattern = (StringMatcher)block.entries.get(IdentityWeakReference.deriveKey(""));
            if (indexPattern != null) {
                try {
                    index = Integer.parseInt(indexPattern.value);
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
        if (index >= 0 && index < list.getItemCount()) {
            return new Object[] { list };
        }
        return new Object[] { list };
    }

    @Override
    public String getName2() {
        return OperatorNames.decodeString("");
    }

    @Override
    public void setProperty(Object component, String key, Object value) {
        // N/A
    }

    @Override
    public Object[] findAt(Component component, int i, int i2) {
        // N/A
        return null;
    }

    @Override
    public String describe(Object component) {
        if (component instanceof List) {
            List list = (List)component;
            int index = getCachedIndex(list);
            // Falls back to the current selection; with no cached index and no selection there is
            // nothing to describe.
            if (index == -1) {
                index = list.getSelectedIndex();
            }
            if (index == -1) {
                return null;
            }
            try {
                // getItem throws when the index is out of range, which the catch turns into a null
                // result.
                String text = list.getItem(index);
                if (text == null) {
                    return null;
                }
                return IdentityWeakReference.deriveKey("") + getName2() + OperatorNames.decodeString("") + index 
                       + IdentityWeakReference.deriveKey("") + text + OperatorNames.decodeString("");
            } catch (Exception e) {
                // Ignore
            }            
        }
        return null;
    }

    /**
     * The map is static, so all adapter instances share it; weak keys let an entry vanish once its
     * list is no longer referenced.
     */
    private void setCachedIndex(Object component, Integer index) {
        ListAdapter.cachedIndex.put(component, index);
    }
}
