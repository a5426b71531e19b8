/*
 * Exposes one combo box class, and any subclass of it, as an automation control. Its item list,
 * item count, selected index, selected text and screen bounds can be read, and its selection can
 * be set by index or by item text. isSupported gates canHandle and handleCall, while findChildren
 * and setProperty only require a JComboBox. Screen bounds come from converting the control's
 * origin to screen coordinates and scaling through DisplayScale. findAt always returns null, so
 * these controls are not located by screen point here.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/**
 * Virtual control locator for KDComboBox, recognized by class name
 * (including subclasses). Provides items/count/selection/bounds properties
 * and selection by index or by item text.
 */
public class ComboBoxLocator implements ResultHandler {

    private static final String KD_COMBO_BOX_CLASS = "com.kingdee.bos.ctrl.swing.KDComboBox";

    @Override
    public boolean isSupported(Object control) {
        if (control == null) {
            return false;
        }
        // Check by class name, including superclasses
        Class<?> clazz = control.getClass();
        // Walks the superclass chain so subclasses are accepted; for a direct subclass the first
        // pass fails and the second matches the constant.
        while (clazz != null) {
            if (KD_COMBO_BOX_CLASS.equals(clazz.getName())) {
                return true;
            }
            clazz = clazz.getSuperclass();
        }
        return false;
    }

    @Override
    public String getName2() {
        return IdentityWeakReference.deriveKey("");
    }

    @Override
    public boolean canHandle(Object control, ConfigBlock config) {
        if (!isSupported(control)) {
            return false;
        }
        // A null name accepts any combo; otherwise the name must equal one of the accepted names
        // or the class constant.
        if (config.name != null) {
            if (!config.name.equals(IdentityWeakReference.deriveKey(""))
                    && !config.name.equals(getName2())
                    && !config.name.equals(KD_COMBO_BOX_CLASS)) {
                return false;
            }
        }
        StringMatcher innerMatcher = (StringMatcher) config.entries.get("text");
        if (innerMatcher != null) {
            // The matcher sees the selected item's toString, or an empty string when nothing is
            // selected, so matching is against the current selection and not against any listed
            // item.
            JComboBox combo = (JComboBox) control;
            Object sel = combo.getSelectedItem();
            String text = sel != null ? sel.toString() : "";
            return innerMatcher.matches2(text);
        }
        return true;
    }

    @Override
    public Object[] handleCall(Object control, ConfigBlock config) {
        if (!isSupported(control)) {
            return null;
        }
        // Return the control together with its screen bounds
        Rectangle screenBounds = getScreenBounds((Component) control);
        return new Object[]{control, screenBounds};
    }

    @Override
    public Object[] findChildren(Object control, String property) {
        if (!(control instanceof JComboBox)) {
            return null;
        }
        JComboBox combo = (JComboBox) control;

        // Null entries become empty strings, so the array length always equals getItemCount.
        if ("items".equalsIgnoreCase(property) || SocketListenerThread.xorWithCallerName("").equalsIgnoreCase(property)) {
            int count = combo.getItemCount();
            List<String> items = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                Object item = combo.getItemAt(i);
                items.add(item != null ? item.toString() : "");
            }
            return items.toArray();
        }

        if ("selectionindex".equalsIgnoreCase(property) || IdentityWeakReference.deriveKey("").equalsIgnoreCase(property)) {
            // getSelectedIndex gives -1 when nothing is selected.
            return new Object[]{combo.getSelectedIndex()};
        }

        if ("text".equalsIgnoreCase(property) || "selection".equalsIgnoreCase(property) || SocketListenerThread.xorWithCallerName("").equalsIgnoreCase(property)) {
            Object sel = combo.getSelectedItem();
            String text = sel != null ? sel.toString() : "";
            return new Object[]{text};
        }

        if ("count".equalsIgnoreCase(property)) {
            return new Object[]{combo.getItemCount()};
        }

        if ("bounds".equalsIgnoreCase(property)) {
            Rectangle bounds = combo.getBounds();
            java.awt.Point loc = new java.awt.Point(0, 0);
            SwingUtilities.convertPointToScreen(loc, combo);
            // The parent-relative location is replaced by the screen origin, found by converting
            // (0,0), while width and height are kept.
            bounds.setLocation(loc);
            Rectangle scaled = DisplayScale.scaleRectangle(bounds);
            return new Object[]{scaled.x, scaled.y, scaled.width, scaled.height};
        }

        return null;
    }

    @Override
    public void setProperty(Object control, String key, Object value) {
        if (!(control instanceof JComboBox)) {
            return;
        }
        JComboBox combo = (JComboBox) control;

        if ("selectionindex".equalsIgnoreCase(key) || IdentityWeakReference.deriveKey("").equalsIgnoreCase(key)) {
            if (value instanceof Integer) {
                // JComboBox throws IllegalArgumentException for an index below -1 or at or above
                // the item count; it is not caught here, so it reaches the caller.
                combo.setSelectedIndex(((Integer) value).intValue());
            } else if (value instanceof String) {
                try {
                    // A non-numeric string leaves the selection unchanged.
                    combo.setSelectedIndex(Integer.parseInt((String) value));
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
            return;
        }

        if ("text".equalsIgnoreCase(key) || "selection".equalsIgnoreCase(key) || SocketListenerThread.xorWithCallerName("").equalsIgnoreCase(key)) {
            String text = value != null ? value.toString() : null;
            if (text != null) {
                int count = combo.getItemCount();
                // The match is exact and case-sensitive on toString; the first matching index is
                // selected, and no match leaves the selection unchanged.
                for (int i = 0; i < count; i++) {
                    Object item = combo.getItemAt(i);
                    if (item != null && text.equals(item.toString())) {
                        combo.setSelectedIndex(i);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public String describe(Object control) {
        // Always an empty string, whatever the control's state.
        return "";
    }

    /**
     * Get the control's bounding rectangle in screen coordinates
     */
    private static Rectangle getScreenBounds(Component control) {
        Rectangle bounds = control.getBounds();
        java.awt.Point loc = new java.awt.Point(0, 0);
        try {
            // If conversion fails, loc stays (0,0), so the result keeps the control's size but is
            // placed at the screen origin before scaling.
            SwingUtilities.convertPointToScreen(loc, control);
        } catch (Throwable t) {
            // ignore conversion failures
        }
        Rectangle screenBounds = new Rectangle(loc.x, loc.y, bounds.width, bounds.height);
        return DisplayScale.scaleRectangle(screenBounds);
    }

    @Override
    public Object[] findAt(Component control, int screenX, int screenY) {
        return null;
    }
}
