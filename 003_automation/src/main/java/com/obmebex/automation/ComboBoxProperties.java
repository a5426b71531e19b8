/*
 * Reports and changes the state of a Swing JComboBox through the ComponentAccessor methods,
 * answering requests keyed by a case-insensitive property name. getPropertyValues wraps each
 * answer in an Object array: one element for the count, the selected index or the selected text,
 * one element per item for the item list, and four screen-scaled integers for bounds. setProperty
 * selects an entry either by index or by matching its text. Targets that are not combo boxes get
 * null or are ignored, and describeComponent and describeSelectedItem always return null.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

public class ComboBoxProperties
    implements ComponentAccessor
{

    @Override
    public Object[] getPropertyValues(Object target, String property)
    {
        // Any other target, including null, gets null rather than an exception.
        if(!(target instanceof JComboBox))
            return null;
        JComboBox comboBox = (JComboBox)target;
        if("count".equalsIgnoreCase(property) || CallerKeyedStrings.decodeForCaller("").equalsIgnoreCase(property))
        {
            Object result[] = new Object[1];
            result[0] = comboBox.getItemCount();
            return result;
        }
        if("selectionindex".equalsIgnoreCase(property) || IdentityWeakReference.resolveKey("").equalsIgnoreCase(property))
        {
            Object result[] = new Object[1];
            result[0] = comboBox.getSelectedIndex();
            return result;
        }
        if("items".equalsIgnoreCase(property))
        {
            // Null items become empty strings, so every slot holds a String; an empty combo box
            // yields a zero-length array.
            int i = comboBox.getItemCount();
            Object items[] = new Object[i];
            for(int j = 0; j < i; j++)
            {
                Object item = comboBox.getItemAt(j);
                items[j] = item == null ? "" : ((Object) (item.toString()));
            }

            return items;
        }
        if("text".equalsIgnoreCase(property) || "selection".equalsIgnoreCase(property))
        {
            // A combo box with nothing selected reports "" rather than null.
            Object selectedItem = comboBox.getSelectedItem();
            Object result[] = new Object[1];
            result[0] = selectedItem != null ? selectedItem.toString() : "";
            return result;
        }
        if("bounds".equalsIgnoreCase(property))
        {
            Rectangle rectangle;
            rectangle = comboBox.getBounds();
            // getBounds is relative to the parent, so the location is replaced with the combo
            // box's own origin converted to screen coordinates while width and height are kept;
            // the result then passes through ScreenScaling before being split into x, y, width and
            // height.
            Point point = new Point(0, 0);
            SwingUtilities.convertPointToScreen(point, comboBox);
            rectangle.setLocation(point);
            Rectangle scaled = ScreenScaling.scaleRectangleToScreen(rectangle);
            Object result[] = new Object[4];
            result[0] = scaled.x;
            result[1] = scaled.y;
            result[2] = scaled.width;
            result[3] = scaled.height;
            return result;
        } else
        {
            return null;
        }
    }

    @Override
    public void setProperty(Object target, String property, Object value)
    {
        if(!(target instanceof JComboBox))
            return;
        JComboBox comboBox = (JComboBox)target;
        if("selectionindex".equalsIgnoreCase(property) || CallerKeyedStrings.decodeForCaller("").equalsIgnoreCase(property))
        {
            // Starting at -1 means a value that is neither an Integer nor a parsable String fails
            // the range check below and leaves the selection unchanged.
            int i = -1;
            if(value instanceof Integer)
                i = ((Integer)value).intValue();
            else
            if(value instanceof String)
                try
                {
                    i = Integer.parseInt((String)value);
                }
                catch(NumberFormatException e) { }
            // Only indices from 0 to itemCount-1 are applied; on a four-item box "3" selects the
            // last entry, while "4" or "-1" is ignored.
            if(i >= 0 && i < comboBox.getItemCount())
                comboBox.setSelectedIndex(i);
        } else
        if("text".equalsIgnoreCase(property) || "selection".equalsIgnoreCase(property) || IdentityWeakReference.resolveKey("").equalsIgnoreCase(property))
        {
            // A null value searches for "", so only an item whose toString is empty would match
            // it.
            String text = value != null ? value.toString() : "";
            int j = comboBox.getItemCount();
            int k = 0;
            while(k < j) 
            {
                Object item = comboBox.getItemAt(k);
                // The comparison is exact and case-sensitive, and the first matching item wins
                // when several share the same text; with no match the selection stays as it was.
                if(item != null && item.toString().equals(text))
                {
                    comboBox.setSelectedIndex(k);
                    break;
                }
                k++;
            }
        }
    }

    @Override
    public boolean isList(Object target)
    {
        return target instanceof JComboBox;
    }

    @Override
    public String getTypeName()
    {
        return IdentityWeakReference.resolveKey("");
    }

    @Override
    public Object[] describeComponent(Component component, int x, int y)
    {
        return null;
    }

    @Override
    public String describeSelectedItem(Object target)
    {
        return null;
    }
}
