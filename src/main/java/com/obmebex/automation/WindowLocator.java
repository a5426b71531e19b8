/*
 * Handles a component whose content is split into side-by-side cells, addressed by a zero-based
 * index or by letters (0 -> A). Filters, hit tests and property reads reach an inner object
 * through three reflective getter calls. They then call static methods on a class loaded through
 * the component's own class loader, which map a point to an index and an index to an x position.
 * The index picked by accepts(Object, Filter) or hitTest is kept per component in a shared weak
 * map, and getProperty and describeComponent read it back. Screen rectangles come from
 * component-relative bounds converted with SwingUtilities and then passed through
 * RectangleUtil.scaleRectangle.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

public class WindowLocator implements ComboBoxHandler
{
    /**
     * Keys are held weakly, so an entry goes away with its component; values may be null, which
     * reads the same as no entry.
     */
    private static final Map cachedIndex = new WeakHashMap();
    private static final String emptyText = "";


    @Override
    public String getHandlerName()
    {
        return StringDecoder.decode("");
    }


    @Override
    public boolean accepts(Object obj)
    {
        // A component with a non-null cached index is accepted without checking its class;
        // otherwise the class name must match a fixed name.
        if(obj == null)
        {
            return false;
        }
        else if(getCachedIndex(obj) != null)
        {
            return true;
        }
        else
        {
            String cname = obj.getClass().getName();
            return "".equals(cname);
        }
    }


    @Override
    public boolean accepts(Object obj, Filter filter)
    {
        // Clears any earlier index before the plain check, so acceptance here rests on the class
        // name alone and a rejected filter leaves no stale index.
        setCachedIndex(obj, null);
        if(!accepts(obj))
        {
            return false;
        }
        else if(filter.name != null && !filter.name.equals(TextDecoder.decode("")) && !filter.name.equals(getHandlerName()))
        {
            return false;
        }
        else
        {
            Condition indexCondition = filter.conditions.get(StringDecoder.decode(""));
            String indexValue = indexCondition != null ? indexCondition.expected : null;
            Condition lettersCondition = filter.conditions.get("");
            String lettersValue = lettersCondition != null ? lettersCondition.expected : null;
            // The index wins when both conditions are given. It must parse as an int, and any
            // letters must spell the same cell: "2" with "C" caches 2, while "2" with "B" rejects.
            // A non-numeric index rejects instead of throwing.
            if(indexValue != null)
            {
                try
                {
                    int index = Integer.parseInt(indexValue);
                    if(lettersValue != null)
                    {
                        if(!lettersValue.equals(toLetters(index)))
                        {
                            return false;
                        }
                    }

                    setCachedIndex(obj, index);
                    return true;
                }
                catch (NumberFormatException ex)
                {
                    return false;
                }
            }
            else if(lettersValue != null)
            {
                int index = fromLetters(lettersValue);
                if (index >= 0)
                {
                    setCachedIndex(obj, index);
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return true;
            }
        }
    }


    @Override
    public Object[] getProperty(Object obj, String name)
    {
        // No cached entry becomes -1. Then the letters property is null and the bounds property
        // falls back to the whole component.
        Integer index = getCachedIndex(obj);
        int intIndex = index != null ? index : -1;
        if("".equalsIgnoreCase(name))
        {
            return intIndex >= 0 ? new Object[]{ toLetters(intIndex) } : null;
        }
        else if("".equalsIgnoreCase(name))
        {
            // Cell bounds are used when an index is cached and findBounds succeeds. Otherwise the
            // component's own size at its screen origin is used. Both branches convert to screen
            // coordinates before scaling.
            Rectangle rect = null;
            if(intIndex >= 0)
            {
                rect = findBounds(obj, intIndex);
            }
            if(rect == null)
            {
                rect = ((Component)obj).getBounds();
                Point point = new Point(0, 0);
                SwingUtilities.convertPointToScreen(point, (Component)obj);
                rect.setLocation(point);
            }
            else
            {
                Point point = new Point(rect.x, rect.y);
                SwingUtilities.convertPointToScreen(point, (Component)obj);
                rect.setLocation(point);
            }
            rect = RectangleUtil.scaleRectangle(rect);
            return new Object[]{ rect.x, rect.y, rect.width, rect.height };
        }
        else if("".equalsIgnoreCase(name) || TextDecoder.decode("").equalsIgnoreCase(name))
        {
            try
            {
                Object instance = getInnerObject(obj);
                if(instance == null)
                {
                    return null;
                }
                else
                {
                    Method method = instance.getClass().getMethod(StringDecoder.decode(""), new Class[0]);
                    Integer res = (Integer)method.invoke(instance, new Object[0]);
                    return new Object[]{ res.intValue() + 1 };
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                return null;
            }
        }
        return null;
    }


    @Override
    public Object[] getProperty(Object obj, Filter filter)
    {
        // Only the plain acceptance check runs here, so the index must already be cached by an
        // earlier filter or hit test; a missing or negative index gives null.
        if(!accepts(obj))
        {
            return null;
        }

        Integer index = getCachedIndex(obj);
        if(index == null || index < 0)
        {
            return null;
        }

        // Unlike the bounds property of getProperty, there is no whole-component fallback: without
        // cell bounds the result is null.
        Rectangle rectangle = findBounds(obj, index.intValue());
        if(rectangle == null)
        {
            return null;
        }

        Point point = new Point(rectangle.x, rectangle.y);
        SwingUtilities.convertPointToScreen(point, (Component)obj);
        rectangle.setLocation(point);
        rectangle = RectangleUtil.scaleRectangle(rectangle);
        return new Object[]{ obj, rectangle };
    }


    @Override
    public Object[] hitTest(Component comp, int x, int y)
    {
        try
        {
            // The lookup method is given the point in the component's own coordinates, together
            // with the inner object.
            Point point = new Point(x, y);
            SwingUtilities.convertPointFromScreen(point, comp);
            Log.logDebug(TextDecoder.decode("") + point);
            Object instance = getInnerObject(comp);
            Log.logDebug(StringDecoder.decode("") + (instance != null ? instance.getClass().getName() : TextDecoder.decode("")));
            if(instance != null)
            {
                ClassLoader loader = comp.getClass().getClassLoader();
                Class clazz = loader.loadClass(StringDecoder.decode(""));
                Method mIsPartOfComp = null;
                // Takes the first method found with the fixed name and exactly two parameters.
                // Parameter types are not checked, so an unsuitable match fails at invoke and ends
                // in the catch.
                for(Method meth : clazz.getMethods())
                {
                    if(TextDecoder.decode("").equals(meth.getName()) && meth.getParameterTypes().length == 2)
                    {
                        mIsPartOfComp = meth;
                        break;
                    }
                }
                Log.logDebug(StringDecoder.decode("") + (mIsPartOfComp != null));
                if(mIsPartOfComp != null)
                {
                    // A non-negative result is the cell under the point. It is cached here but
                    // cleared again below if its bounds cannot be found.
                    int index = (Integer)mIsPartOfComp.invoke(null, new Object[]{instance, point });
                    Log.logDebug(TextDecoder.decode("") + index);
                    if(index >= 0)
                    {
                        setCachedIndex(comp, index);
                        Rectangle rect = findBounds(comp, index);
                        Log.logDebug(StringDecoder.decode("") + rect);
                        if(rect != null)
                        {
                            point = new Point(rect.x, rect.y);
                            SwingUtilities.convertPointToScreen(point, comp);
                            rect.setLocation(point);
                            rect = RectangleUtil.scaleRectangle(rect);
                            return new Object[]{ comp, rect };
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.logInfo(TextDecoder.decode("") + ex);
            ex.printStackTrace();
        }
        // A miss, missing bounds or an exception all end here, setting the entry to null so no
        // stale cell is reported for this component.
        setCachedIndex(comp, null);
        return null;
    }


    @Override
    public void setProperty(Object obj, String propertyName, Object value)
    {
        // no-op

    }


    @Override
    public String describeComponent(Object obj)
    {
        Integer index = getCachedIndex(obj);
        // Gives an empty string unless a non-negative index is cached; otherwise joins the handler
        // name, the numeric index and its letters.
        return index != null && index >= 0 ? StringDecoder.decode("") + getHandlerName() + TextDecoder.decode("") + index + StringDecoder.decode("") + "" + TextDecoder.decode("") + toLetters(index) + StringDecoder.decode("") : "";
    }


    /**
     * Finds a static method by name whose second parameter is int or Integer and calls it for
     * index and index + 1; the difference is the width. The rectangle spans the component's full
     * height from y = 0 in component coordinates. Example: positions 40 and 95 give Rectangle(40,
     * 0, 55, height). Any reflective error gives null.
     */
    private Rectangle findBounds(Object obj, int index)
    {
        try
        {
            Object inner = getInnerObject(obj);
            ClassLoader loader = obj.getClass().getClassLoader();
            Class clazz = loader.loadClass(StringDecoder.decode(""));
            Method mBounds = null;
            for(Method meth : clazz.getMethods())
            {
                if(TextDecoder.decode("").equals(meth.getName()))
                {
                    Log.logDebug(StringDecoder.decode("") + meth);
                    Class[] parTypes = meth.getParameterTypes();
                    if(parTypes.length == 2 && (parTypes[1] == int.class || parTypes[1] == Integer.class))
                    {
                        mBounds = meth;
                        break;
                    }
                }
            }
            if(mBounds == null)
            {
                Log.logDebug(TextDecoder.decode(""));
                return null;
            }
            // The x position of the next index marks the right edge of this one.
            int startX = (Integer)mBounds.invoke(null, new Object[]{inner, index });
            int endX = (Integer)mBounds.invoke(null, new Object[]{inner, index + 1 });
            int width = endX - startX;
            int height = ((Component)obj).getHeight();
            int startY = 0;
            return new Rectangle(startX, startY, width, height);
        }
        catch (Exception ex)
        {
            return null;
        }
    }


    /**
     * Each getter is looked up on the runtime class of the previous result. A null at any step
     * throws NullPointerException and a missing method throws NoSuchMethodException, both passed
     * to the caller.
     */
    private Object getInnerObject(Object obj) throws Exception
    {
        Object outer = obj.getClass().getMethod(TextDecoder.decode(""), new Class[0]).invoke(obj, new Object[0]);
        Object middle = outer.getClass().getMethod(StringDecoder.decode(""), new Class[0]).invoke(outer, new Object[0]);
        return middle.getClass().getMethod(TextDecoder.decode(""), new Class[0]).invoke(middle, new Object[0]);
    }


    // Converts a zero-based index to letters: 0 -> A, 25 -> Z, 26 -> AA.
    private String toLetters(int intIndex)
    {
        // Shifting to one-based lets each step take one letter with (index - 1) % 26 and carry
        // (index - 1) / 26, a base-26 count with no zero digit. Example: 27 -> 28, 27 % 26 = 1
        // gives 'B', carry 27 / 26 = 1, 0 gives 'A', so "AB". A negative input skips the loop and
        // gives an empty string.
        int index = 1 + intIndex;
        StringBuilder builder = new StringBuilder();
        while(index > 0)
        {
            builder.insert(0, (char)('A' + ((index - 1) % ('Z' - 'A' + 1))));
            index = (index - 1) / ('Z' - 'A' + 1);
        }
        return builder.toString();
    }


    // Inverse of toLetters; returns -1 for empty or non A-Z input.
    private int fromLetters(String pos)
    {
        if(pos == null || pos.isEmpty())
        {
            return -1;
        }
        int index = 0;
        for(int i = 0; i < pos.length(); ++i)
        {
            char ch = pos.charAt(i);
            if(ch < 'A' || ch > 'Z')
            {
                return -1;
            }
            else
            {
                // Each letter adds a digit from 1 to 26, and the final -1 returns to zero-based.
                // Strings of seven or more letters can exceed the int range and wrap.
                index = index * ('Z' - 'A' + 1) + (1 + ch - 'A');
            }
        }
        return index - 1;
    }


    private Integer getCachedIndex(Object obj)
    {
        // Gives null both when there is no entry and when the entry was set to null.
        return (Integer) cachedIndex.get(obj);
    }


    private void setCachedIndex(Object obj, Integer index)
    {
        cachedIndex.put(obj, index);
    }
}
