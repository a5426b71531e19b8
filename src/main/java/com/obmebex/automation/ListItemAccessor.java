/*
 * Exposes the items of a Swing JList to an automation layer by matching the list against a filter,
 * reading its properties, locating items on screen and describing it. The index of the item picked
 * by the filter form of accepts or by hitTest is stored as a client property on the component
 * itself. getProperty, describeComponent and the bounds lookups read that index back, so
 * item-specific queries depend on an earlier successful match or hit. Cell and component
 * rectangles are converted from list coordinates to screen coordinates and then passed through
 * RectangleUtil.scaleRectangle.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

public class ListItemAccessor implements ComboBoxHandler
{
    // Client property holding the index of the list item last matched or hit
    private static final String RECORDED_INDEX_KEY = "Indeed_Recorded_Index";

    @Override
    public Object[] getProperty(final Object component, final Filter filter)
    {
        // Falls back to the whole component's screen rectangle when the component is not a list or
        // no item index has been recorded; an object that is not a Component yields null.
        if (!(component instanceof JList) || getRecordedIndex(component) == null)
        {
            if (component instanceof Component)
            {
                final Component awtComponent = (Component) component;
                final Rectangle bounds = awtComponent.getBounds();
                final Point point = new Point(0, 0);
                // Converting the origin (0,0) gives the component's top-left corner on screen,
                // whereas getBounds alone is relative to the parent.
                SwingUtilities.convertPointToScreen(point, awtComponent);
                bounds.setLocation(point);
                return new Object[] { awtComponent, RectangleUtil.scaleRectangle(bounds) };
            }
            return null;
        }

        final JList list = (JList) component;
        final Integer idx = getRecordedIndex(component);
        // The recorded index is checked against the current model size because the model can
        // change after recording; an out-of-range index yields null here rather than the
        // whole-list rectangle.
        if (idx != null && idx.intValue() >= 0 && idx.intValue() < list.getModel().getSize())
        {
            // getCellBounds returns list-relative coordinates, which are shifted to screen
            // coordinates before scaling.
            final Rectangle cellBounds = list.getCellBounds(idx.intValue(), idx.intValue());
            if (cellBounds != null)
            {
                final Point location = cellBounds.getLocation();
                SwingUtilities.convertPointToScreen(location, list);
                cellBounds.setLocation(location);
                return new Object[] { list, RectangleUtil.scaleRectangle(cellBounds) };
            }
        }
        return null;
    }

    @Override
    public boolean accepts(final Object component, final Filter filter)
    {
        // Clears any earlier recorded index, so a failed match leaves no stale item for later
        // getProperty calls.
        setRecordedIndex(component, null);
        if (!accepts(component)) return false;
        // The filter name passes when it is null, equals the Utils.decodeString value, or equals
        // this handler's name.
        if (filter.name != null && !filter.name.equals(Utils.decodeString("")) && !filter.name.equals(getHandlerName())) return false;

        final boolean hasConstraint = filter.conditions.containsKey(Messages.lookupName("")) || filter.conditions.containsKey("text");
        // Components that pass the class check but are not lists match only when the filter
        // carries neither constraint key, since they have no items to test.
        if (!(component instanceof JList)) return !hasConstraint;

        final JList list = (JList) component;
        final Condition indexCond = (Condition) filter.conditions.get(Utils.decodeString(""));
        final Condition textCond = (Condition) filter.conditions.get("text");

        // An index condition takes precedence over a text search, and when both are present the
        // text must match the item at that index. For example, expected "2" on a three-item list
        // checks item 2 and records 2, while "3" fails the range check.
        if (indexCond != null)
        {
            try
            {
                // A non-numeric expected value throws NumberFormatException, which the catch below
                // logs at debug level and turns into a non-match.
                final int idx = Integer.parseInt(indexCond.expected);
                if (idx < 0 || idx >= list.getModel().getSize()) return false;
                if (textCond != null && !textCond.matchesText(getItemText(list.getModel().getElementAt(idx)))) return false;
                setRecordedIndex(component, Integer.valueOf(idx));
                return true;
            }
            catch (Exception e)
            {
                Log.logDebug(Messages.lookupName("") + e.getMessage());
                return false;
            }
        }

        if (textCond != null)
        {
            final ListModel model = list.getModel();
            // The linear scan records only the first matching item; later duplicates are never
            // considered.
            for (int i = 0; i < model.getSize(); i++)
            {
                if (textCond.matchesText(getItemText(model.getElementAt(i))))
                {
                    setRecordedIndex(component, Integer.valueOf(i));
                    return true;
                }
            }
            return false;
        }

        // With no item constraints, any list that passed the earlier checks matches and no index
        // is recorded.
        return true;
    }

    @Override
    public void setProperty(final Object component, final String name, final Object value)
    {
    }

    /**
     * Calls a public no-argument method by reflection and returns its result as a string. A null
     * item yields the Messages.lookupName value, and a null result yields the Utils.decodeString
     * value. A reflective failure yields item.toString() only when getterName equals the
     * Messages.lookupName value; otherwise it yields null, so callers must handle null.
     */
    private String invokeStringGetter(final Object item, final String getterName)
    {
        if (item == null) return Messages.lookupName("");
        try
        {
            // getMethod finds only public methods, including inherited ones; a missing or throwing
            // getter ends in the catch block.
            final Object value = item.getClass().getMethod(getterName, new Class[0]).invoke(item, new Object[0]);
            if (value != null) return value.toString();
        }
        catch (Exception ignored)
        {
            if (Messages.lookupName("").equals(getterName))
            {
                return item.toString();
            }
            return null;
        }
        return Utils.decodeString("");
    }

    @Override
    public Object[] getProperty(final Object component, final String name)
    {
        // Each name is compared case-insensitively, and non-list components or unmatched names
        // produce null.
        if (!(component instanceof JList)) return null;
        final JList list = (JList) component;

        if ("count".equalsIgnoreCase(name))
        {
            return new Object[] { Integer.valueOf(list.getModel().getSize()) };
        }

        if ("items".equalsIgnoreCase(name))
        {
            final ListModel model = list.getModel();
            // Holds one entry per model element in model order; an empty model gives an empty
            // array, not null.
            final String[] out = new String[model.getSize()];
            for (int i = 0; i < out.length; i++)
            {
                out[i] = getItemText(model.getElementAt(i));
            }
            return out;
        }

        if ("selection".equalsIgnoreCase(name))
        {
            // getSelectedValue returns null when nothing is selected, which invokeStringGetter
            // maps to its null-item value.
            return new Object[] { getItemText(list.getSelectedValue()) };
        }

        if ("selectionindex".equalsIgnoreCase(name))
        {
            return new Object[] { Integer.valueOf(list.getSelectedIndex()) };
        }

        // This branch and the next one need a valid recorded index; without one they fall through
        // to the remaining checks.
        if ("text".equalsIgnoreCase(name))
        {
            final Integer idx = getRecordedIndex(component);
            if (idx != null && idx.intValue() >= 0 && idx.intValue() < list.getModel().getSize())
            {
                return new Object[] { getItemText(list.getModel().getElementAt(idx.intValue())) };
            }
        }

        if (Utils.decodeString("").equalsIgnoreCase(name))
        {
            final Integer idx = getRecordedIndex(component);
            if (idx != null && idx.intValue() >= 0 && idx.intValue() < list.getModel().getSize())
            {
                return new Object[] { invokeStringGetter(list.getModel().getElementAt(idx.intValue()), Messages.lookupName("")) };
            }
        }

        if ("bounds".equalsIgnoreCase(name))
        {
            Rectangle rect = null;
            final Integer idx = getRecordedIndex(component);
            if (idx != null && idx.intValue() >= 0 && idx.intValue() < list.getModel().getSize())
            {
                rect = list.getCellBounds(idx.intValue(), idx.intValue());
            }
            // Without a valid recorded cell, the whole list's screen rectangle is used, unlike the
            // filter form of getProperty, which returns null in that case.
            if (rect == null)
            {
                rect = list.getBounds();
                final Point point = new Point(0, 0);
                SwingUtilities.convertPointToScreen(point, list);
                rect.setLocation(point);
            }
            else
            {
                final Point point = rect.getLocation();
                SwingUtilities.convertPointToScreen(point, list);
                rect.setLocation(point);
            }
            // Returns four boxed ints in the order x, y, width, height rather than a Rectangle.
            final Rectangle scaled = RectangleUtil.scaleRectangle(rect);
            return new Object[] { Integer.valueOf(scaled.x), Integer.valueOf(scaled.y),
                Integer.valueOf(scaled.width), Integer.valueOf(scaled.height) };
        }

        return null;
    }

    @Override
    public Object[] hitTest(final Component component, final int screenX, final int screenY)
    {
        if (component instanceof JList)
        {
            final JList list = (JList) component;
            final Point listScreenPoint = new Point(screenX, screenY);
            SwingUtilities.convertPointFromScreen(listScreenPoint, list);

            // locationToIndex can return the nearest cell for a point beyond the last item, so the
            // contains test below rejects points outside every cell.
            final int index = list.locationToIndex(listScreenPoint);
            if (index != -1)
            {
                final Rectangle bounds = list.getCellBounds(index, index);
                if (bounds != null && bounds.contains(listScreenPoint))
                {
                    setRecordedIndex(component, Integer.valueOf(index));
                    final Point point = new Point(bounds.x, bounds.y);
                    SwingUtilities.convertPointToScreen(point, list);
                    bounds.setLocation(point);
                    final Rectangle scaled = RectangleUtil.scaleRectangle(bounds);
                    return new Object[] { list, scaled };
                }
            }
        }

        // Every miss clears the recorded index, including a point inside the list but outside all
        // cells.
        setRecordedIndex(component, null);
        return null;
    }

    @Override
    public String getHandlerName()
    {
        return Messages.lookupName("");
    }

    private String getItemText(final Object item)
    {
        return invokeStringGetter(item, Utils.decodeString(""));
    }

    @Override
    public String describeComponent(final Object component)
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(Utils.decodeString("")).append(getHandlerName());

        Integer index = getRecordedIndex(component);
        // With no recorded index, the list's current selection is described instead; a selection
        // index of -1 suppresses the index section.
        if ((index == null || index.intValue() < 0) && component instanceof JList)
        {
            index = Integer.valueOf(((JList) component).getSelectedIndex());
        }

        if (index != null && index.intValue() != -1)
        {
            sb.append(Messages.lookupName("")).append(index);
            if (component instanceof JList)
            {
                final JList list = (JList) component;
                if (index.intValue() >= 0 && index.intValue() < list.getModel().getSize())
                {
                    final String text = getItemText(list.getModel().getElementAt(index.intValue()));
                    // Null text from a failed getter is left out of the description.
                    if (text != null)
                    {
                        sb.append(Utils.decodeString("")).append(text);
                    }
                }
            }
            sb.append(Messages.lookupName(""));
        }
        return sb.toString();
    }

    /**
     * Only a JComponent can carry the index; for other objects this does nothing, and
     * getRecordedIndex returns null for them.
     */
    private void setRecordedIndex(final Object component, final Integer index)
    {
        if (component instanceof JComponent)
        {
            ((JComponent) component).putClientProperty(RECORDED_INDEX_KEY, index);
        }
    }

    @Override
    public boolean accepts(final Object component)
    {
        if (component == null) return false;
        final String className = component.getClass().getName();
        // Matching is by class name alone, so a class that is not a JList can pass; such
        // components then get whole-component bounds.
        return className.contains(Utils.decodeString("")) || className.endsWith(Messages.lookupName(""));
    }

    private Integer getRecordedIndex(final Object component)
    {
        if (!(component instanceof JComponent)) return null;
        final Object value = ((JComponent) component).getClientProperty(RECORDED_INDEX_KEY);
        // Any value under the key that is not an Integer counts as no recorded index.
        return value instanceof Integer ? (Integer) value : null;
    }
}
