package com.obmebex.automation;

import com.obmebex.automation.awtmonitor.Internals;
import com.obmebex.automation.awtmonitor.Resolver;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/**
 * Adapter for JComboBox.
 */
public class ComboBoxAdapter implements Accessor {
    /**
     * Whether the given object is a JComboBox.
     */
    @Override
    public boolean accepts(Object object) {
        return object instanceof JComboBox;
    }

    /**
     * Not supported; always returns null.
     */
    @Override
    public Object[] hitTest(Component component, int x, int y) {
        return null;
    }

    /**
     * Not supported; always returns null.
     */
    @Override
    public String describeComponent(Object object) {
        return null;
    }

    /**
     * Return the name of this handler.
     */
    @Override
    public String getHandlerName() {
        return Resolver.lookupName("");
    }

    /**
     * Set properties of the combo box:
     *
     * selected index --> the selected index is set; ignored if wrong range.
     *
     * text | selection -> the selected item is the one with the specified text; if none found,
     * it is ignored.
     */
    @Override
    public void setProperty(Object object, String name, Object eval) {
        if (!(object instanceof JComboBox)) {
            return;
        }
        JComboBox comboBox = (JComboBox) object;
        if (PropertyNames.selectionIndexKey.equalsIgnoreCase(name) || Internals.lookupName((Object)"").equalsIgnoreCase(name)) {
            int n = -1;
            if (eval instanceof Integer) {
                n = ((Integer) eval).intValue();
            } else if (eval instanceof String) {
                try {
                    n = Integer.parseInt((String) eval);
                } catch (NumberFormatException ex) {
                    // ignore
                }
            }
            if (n >= 0 && n < comboBox.getItemCount()) {
                comboBox.setSelectedIndex(n);
            }
        } else if (PropertyNames.textKey.equalsIgnoreCase(name) || PropertyNames.selectionKey.equalsIgnoreCase(name) ||
                   Resolver.lookupName("").equalsIgnoreCase(name)) {
            if (eval != null) {
                eval = eval.toString();
            } else {
                eval = "";
            }

            int count = comboBox.getItemCount();
            for (int index = 0; index < count; index ++) {
                Object currentItem = comboBox.getItemAt(index);
                if (currentItem != null && currentItem.toString().equals(eval)) {
                        comboBox.setSelectedIndex(index);
                        return;
                }
            }
        }
    }

    /**
     * Get properties of the combo box;
     * count -> returns count as an Integer,
     * selectionindex -> the selected index (int)
     * items -> an array of strings, all of the items in the combo box.
     * text | selection -> returns the current selection as a string
     * bounds -> the screen bounds as x, y, width, height
     */
    @Override
    public Object[] getProperty(Object object, String name) {
        if (!(object instanceof JComboBox)) {
            return null;
        }
        JComboBox comboBox = (JComboBox) object;
        if (PropertyNames.countKey.equalsIgnoreCase(name) || Internals.lookupName((Object)"").equalsIgnoreCase(name)) {
            return new Object[] { new Integer(comboBox.getItemCount()) };
        } else if (PropertyNames.selectionIndexKey.equalsIgnoreCase(name) ||
                   Resolver.lookupName("").equalsIgnoreCase(name)) {
            return new Object[] { new Integer(comboBox.getSelectedIndex()) };
        } else if (PropertyNames.itemsKey.equalsIgnoreCase(name)) {
            int size = comboBox.getItemCount();
            Object[] values = new Object[size];
            for (int i = 0; i < size; i ++) {
                Object item = comboBox.getItemAt(i);
                String value;
                if (item != null) {
                    value = item.toString();
                } else {
                    value = "";
                }
                values[i] = value;
            }
            return values;
        } else if (PropertyNames.textKey.equalsIgnoreCase(name) || PropertyNames.selectionKey.equalsIgnoreCase(name)) {
            String value = null;
            Object selectedItem = comboBox.getSelectedItem();
            if (selectedItem != null) value = selectedItem.toString();
            else {
                value = "";
            }
            return new Object[] { value };
        } else if (PropertyNames.boundsKey.equalsIgnoreCase(name)) {
            Rectangle bounds = comboBox.getBounds();
            Point p = new Point(0, 0);
            SwingUtilities.convertPointToScreen(p, comboBox);
            bounds.setLocation(p);
            bounds = RectangleUtil.scaleRectangle(bounds);
            return new Object[] { new Integer(bounds.x), new Integer(bounds.y),
                    new Integer(bounds.width), new Integer(bounds.height) };
        }
        return null;
    }
}
