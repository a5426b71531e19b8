/*
 * Finds rows inside one exact component class by reading, through reflection, a private map field
 * whose values are row objects that hold a bounds Rectangle and a text field. findAt turns a
 * screen point into the row that contains it, or the nearest row within range. handleCall and
 * canHandle pick a row with a StringMatcher instead. The chosen text is kept as a JComponent
 * client property, and matches, findChildren and describe read it back later. They use it to find
 * the row again, click its center, report its screen bounds or build a description. A component
 * that is not a JComponent never keeps a stored value, so those later calls fall back or return
 * nothing.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Locates rows of a component by reading its private layout map through reflection.
 */
public class ComponentLocator2 implements ResultHandler, CallMatcher
{


    private static final String STORED_VALUE_PROPERTY = "";
    private static final String SUPPORTED_CLASS_NAME = "";

    @Override
    public void setProperty(Object component, String property, Object value)
    {
        // properties cannot be set on this component
    }

    /**
     * Converts the screen point into component coordinates, then scans every row. The first row
     * whose bounds contain the point wins at once; otherwise the row with the closest center is
     * kept as a candidate. Returns the component and the row's screen bounds after DisplayScale
     * scaling. On a miss, or on any reflection or cast failure, it clears the stored value and
     * returns null.
     */
    @Override
    public Object[] findAt(Component comp, int x, int y)
    {
        try
        {
            Point point = new Point(x, y);
            // The point is changed in place; row bounds are in component coordinates, so the
            // comparison below needs this conversion first.
            SwingUtilities.convertPointFromScreen(point, comp);

            Field kkfLayoutMap = comp.getClass().getDeclaredField(MessageStrings.decode(""));
            kkfLayoutMap.setAccessible(true);
            // Only the map's values are used; a field that is not a Map throws ClassCastException,
            // which ends up in the catch below.
            Map layoutMap = (Map) kkfLayoutMap.get(comp);

            String strValue = null;
            if (layoutMap != null)
            {
                Object bestContainedObj = null;
                Rectangle bestContainedRow = null;
                // Starting at MAX_VALUE lets the first row with a finite distance become the
                // candidate.
                double bestDistance = Double.MAX_VALUE;

                Iterator iter = layoutMap.values().iterator();
                while (iter.hasNext())
                {
                    Object rowObj = iter.next();
                    if (rowObj == null) continue;
                    Class rowCls = rowObj.getClass();

                    // getDeclaredField sees only fields declared on the row's own class. A row
                    // class without it throws, and that aborts the whole scan rather than skipping
                    // the row.
                    Field kkfBounds = rowCls.getDeclaredField(KeyStrings.decode(""));
                    kkfBounds.setAccessible(true);
                    Rectangle rowBounds = (Rectangle) kkfBounds.get(rowObj);
                    if (rowBounds == null)
                    {
                        continue;
                    }
                    // Rectangle.contains is half-open: a point on the right or bottom edge, such
                    // as x == x + width, is outside the row.
                    if (rowBounds.contains(point))
                    {
                        Field kkfText = rowCls.getDeclaredField(MessageStrings.decode(""));
                        kkfText.setAccessible(true);
                        Object text = kkfText.get(rowObj);
                        // A null text is stored as an empty string, so a hit always leaves a
                        // non-null stored value.
                        strValue = text == null ? "" : text.toString();
                        this.setStoredValue(comp, strValue);

                        Point location = new Point(rowBounds.x, rowBounds.y);
                        SwingUtilities.convertPointToScreen(location, comp);
                        Rectangle bounds = DisplayScale.scaleRectangle(new Rectangle(location.x, location.y, rowBounds.width, rowBounds.height));
                        return new Object[]{comp, bounds};
                    }
                    else if (rowBounds != null)
                    {
                        // Euclidean distance from the point to the row center. For a row
                        // (0,0,100,20) and point (50,40), the center is (50,10), so dx=0, dy=30
                        // and the distance is 30.
                        double rowCenterX = rowBounds.getCenterX();
                        double rowCenterY = rowBounds.getCenterY();

                        double dx = point.x - rowCenterX;
                        double dy = point.y - rowCenterY;
                        double distance = Math.sqrt((dx * dx) + (dy * dy));

                        // Strict less-than means that on a tie the row met earlier in map
                        // iteration order stays the candidate.
                        if (distance < bestDistance)
                        {
                            // The row text is read only when a row becomes the new best candidate,
                            // not for every row.
                            Field kkfRowTextField = rowCls.getDeclaredField(KeyStrings.decode(""));
                            kkfRowTextField.setAccessible(true);

                            Object textObj = kkfRowTextField.get(rowObj);

                            bestContainedObj = textObj;
                            bestContainedRow = rowBounds;
                            bestDistance = distance;
                        }
                    }
                }

                if (bestContainedRow != null)
                {
                    // The allowed distance is the larger side of the row. For the row above,
                    // max(100,20)=100, so distance 30 is accepted; a point at (50,130) is at
                    // distance 120 and is rejected.
                    double maxRadius = Math.max(bestContainedRow.getWidth(), bestContainedRow.getHeight());

                    // accept the nearest row only when the point lies close enough to it
                    if (bestDistance <= maxRadius)
                    {
                        strValue = bestContainedObj == null ? "" : bestContainedObj.toString();
                        this.setStoredValue(comp, strValue);

                        Point location = new Point(bestContainedRow.x, bestContainedRow.y);
                        SwingUtilities.convertPointToScreen(location, comp);
                        Rectangle bounds = DisplayScale.scaleRectangle(new Rectangle(location.x, location.y, bestContainedRow.width, bestContainedRow.height));
                        return new Object[]{comp, bounds};
                    }
                }
            }

        }
        catch (Exception e)
        {
            // The failure is only logged at debug level; control falls through to the clearing and
            // null return below.
            ConsoleLogger.logDebug(MessageStrings.decode("") + e.getMessage());
        }
        // Clearing the value here stops a stale row from an earlier lookup being used by describe
        // or matches.
        this.setStoredValue(comp, null);
        return null;
    }

    /**
     * Checks text case-insensitively against a chain of names, and the first branch that matches
     * decides the answer. Results are a one-element array, or a four-element x, y, width, height
     * array. Null comes back when no branch applies, when a lookup fails (the stack trace is
     * printed), or when a reflective result is unusable.
     */
    @Override
    public Object[] findChildren(Object component, String text)
    {
        if ("".equalsIgnoreCase(text) || MessageStrings.decode("").equalsIgnoreCase(text))
        {
            try
            {
                Field f = component.getClass().getDeclaredField(KeyStrings.decode(""));
                f.setAccessible(true);
                Map layoutMap = (Map) f.get(component);
                // The answer is the number of rows, and a null map counts as zero.
                return new Object[]{layoutMap != null ? layoutMap.size() : 0};
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if ("".equalsIgnoreCase(text))
        {
            // The stored row text takes priority over calling the component's no-argument method.
            String storedValue = getStoredValue(component);
            if (storedValue != null)
            {
                return new Object[]{storedValue};
            }
            try
            {
                Method method = component.getClass().getMethod(MessageStrings.decode(""), new Class[0]);
                Object findResult = method.invoke(component, new Object[0]);
                if (findResult == null || !(findResult instanceof TreePath))
                {
                    return null;
                }

                // Only the last element of the TreePath is reported, as its toString.
                Object lastPathComponent = ((TreePath) findResult).getLastPathComponent();
                return new Object[]{lastPathComponent != null ? lastPathComponent.toString() : null};
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if ("".equalsIgnoreCase(text))
        {
            String storedValue = getStoredValue(component);
            if (storedValue != null)
            {
                // Finds the stored row again by its text. If several rows share that text,
                // findRectangle returns the first one in map iteration order.
                Rectangle rowBounds = findRectangle(component, new StringMatcher(KeyStrings.decode(""), storedValue));
                if (rowBounds != null)
                {
                    try
                    {
                        // findRectangle returns the row's own Rectangle, so it is copied first;
                        // otherwise moving it to screen coordinates would change the row object
                        // itself.
                        rowBounds = new Rectangle(rowBounds);
                        Point position = new Point(rowBounds.x, rowBounds.y);
                        SwingUtilities.convertPointToScreen(position, (Component) component);
                        rowBounds.setLocation(position);
                        rowBounds = DisplayScale.scaleRectangle(rowBounds);
                        return new Object[]{rowBounds.x, rowBounds.y, rowBounds.width, rowBounds.height};
                    }
                    catch (Exception xe)
                    {
                    }
                }
            }
            else if (component instanceof Component)
            {
                // With no stored row, the whole component is reported. getBounds gives a fresh
                // Rectangle whose location is replaced by the component's screen origin.
                Rectangle bounds = ((Component) component).getBounds();
                Point position = new Point(0, 0);
                SwingUtilities.convertPointToScreen(position, (Component) component);
                bounds.setLocation(position);
                bounds = DisplayScale.scaleRectangle(bounds);
                return new Object[]{bounds.x, bounds.y, bounds.width, bounds.height};
            }
        }
        else if ("".equalsIgnoreCase(text))
        {
            try
            {
                Method method = component.getClass().getMethod(MessageStrings.decode(""), new Class[0]);
                Object findResult = method.invoke(component, new Object[0]);
                // Reports the no-argument method's result as a string, or a null element when it
                // returned null.
                return new Object[]{findResult != null ? findResult.toString() : null};
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (KeyStrings.decode("").equalsIgnoreCase(text))
        {
            try
            {
                Method method = component.getClass().getMethod(MessageStrings.decode(""), new Class[0]);
                Object findResult = method.invoke(component, new Object[0]);
                if (findResult == null)
                {
                    return null;
                }
                // Calls a second no-argument method on the first call's result and reports that
                // value's string.
                method = findResult.getClass().getMethod(KeyStrings.decode(""), new Class[0]);
                Object valueresult = method.invoke(findResult, new Object[0]);
                return new Object[]{valueresult != null ? valueresult.toString() : null};
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Support needs the exact runtime class name, so subclasses of that class are not supported.
     */
    @Override
    public boolean isSupported(Object component)
    {
        if (component == null) return false;
        String className = component.getClass().getName();
        return "".equals(className);
    }

    @Override
    public Object[] handleCall(Object component, ConfigBlock params)
    {
        if (!isSupported(component))
        {
            return null;
        }

        // Clearing first means a failed match leaves no stored value behind.
        setStoredValue(component, null);

        StringMatcher matcher = (StringMatcher) params.entries.get("");
        if (matcher != null)
        {
            Rectangle rowBounds = findRectangle(component, matcher);
            if (rowBounds != null)
            {
                // The stored value is the matcher's value, not the text read from the row. It is
                // set before the cast and conversion, so it stays set even if those throw.
                setStoredValue(component, matcher.value);
                try
                {
                    // Copied so the row's own Rectangle is not moved to screen coordinates.
                    rowBounds = new Rectangle(rowBounds);
                    Point location = new Point(rowBounds.x, rowBounds.y);

                    SwingUtilities.convertPointToScreen(location, (Component) component);
                    rowBounds.setLocation(location);
                    Rectangle bounds = DisplayScale.scaleRectangle(rowBounds);
                    return new Object[]{component, bounds};
                }
                catch (Exception xe)
                {
                    ConsoleLogger.logDebug(KeyStrings.decode("") + xe.getMessage());
                }
            }
        }
        return null;
    }

    @Override
    public String describe(Object component)
    {
        // When there is no stored text, a reflective call supplies it instead. A TreePath gives
        // its last element, and an object of one named class gives its own string, replaced by a
        // second method's result when that is non-null. Every failure is ignored, and empty text
        // produces an empty description.
        String text = getStoredValue(component);
        if (text == null || text.isEmpty())
        {
            try
            {
                Method method = component.getClass().getMethod(KeyStrings.decode(""), new Class[0]);
                Object findResult = method.invoke(component, new Object[0]);
                if (findResult != null)
                {
                    if ((findResult instanceof TreePath))
                    {
                        Object lastPathComponent = ((TreePath) findResult).getLastPathComponent();
                        if (lastPathComponent != null)
                        {
                            text = lastPathComponent.toString();
                        }
                    }
                    else
                    if (findResult.getClass().getName().equals(MessageStrings.decode("")))
                    {
                        text = findResult.toString();
                        try
                        {
                            method = findResult.getClass().getMethod(KeyStrings.decode(""), new Class[0]);
                            findResult = method.invoke(findResult, new Object[0]);
                            if (findResult != null)
                            {
                                text = findResult.toString();
                            }
                        }
                        catch (Exception e3)
                        {

                        }
                    }
                }
            }
            catch (Exception e)
            {

            }

        }

        if (text != null && !text.isEmpty())
        {
            // The description is built from a decoded prefix, this handler's name, a separator,
            // the row text and a decoded suffix.
            return MessageStrings.decode("") + getName2() + KeyStrings.decode("") + text + MessageStrings.decode("");
        }
        return "";
    }

    @Override
    public String getName2()
    {
        return KeyStrings.decode("");
    }

    private String getStoredValue(Object component)
    {
        if (component instanceof JComponent)
        {
            // The client property is cast to String; a component that is not a JComponent never
            // has a stored value.
            return (String) ((JComponent) component).getClientProperty("");
        }
        return null;
    }

    /**
     * Returns the Rectangle of the first row whose text field satisfies the matcher, in map
     * iteration order. The object returned is the row's own instance, so callers copy it before
     * changing it. Any failure, including a missing field or a non-Rectangle value, gives null.
     */
    private Rectangle findRectangle(Object component, StringMatcher matcher)
    {
        try
        {
            Field kkfLayoutMap = component.getClass().getDeclaredField(MessageStrings.decode(""));
            kkfLayoutMap.setAccessible(true);
            Map layoutMap = (Map) kkfLayoutMap.get(component);
            if (layoutMap != null)
            {
                Iterator iter = layoutMap.values().iterator();
                while (iter.hasNext())
                {
                    Object rowObj = iter.next();
                    if (rowObj == null) continue;

                    Field kkfBounds = rowObj.getClass().getDeclaredField(KeyStrings.decode(""));
                    kkfBounds.setAccessible(true);

                    Object textObj = kkfBounds.get(rowObj);
                    // A null text field is matched as an empty string.
                    String text = textObj != null ? textObj.toString() : "";
                    if (matcher.matches2(text))
                    {
                        Field kkf = rowObj.getClass().getDeclaredField(MessageStrings.decode(""));
                        kkf.setAccessible(true);
                        textObj = kkf.get(rowObj);
                        return (java.awt.Rectangle) textObj;
                    }
                }
            }

        }
        catch (Exception e)
        {
        }
        return null;
    }

    private void setStoredValue(Object component, String value)
    {
        // Passing null removes the client property; components that are not JComponents are
        // ignored.
        if (component instanceof JComponent)
        {
            ((JComponent) component).putClientProperty("", value);
        }
    }

    /**
     * Acts only when a row is stored and text is one of four action names. It finds the row again
     * and sends mouse events to its center in component coordinates, then returns true. It returns
     * false in every other case, including when the row can no longer be found.
     */
    @Override
    public boolean matches(Object component, String text, Object[] params)
    {
        if (!isSupported(component))
        {
            return false;
        }
        String storedValue = getStoredValue(component);
        if (storedValue != null)
        {
            if (KeyStrings.decode("").equalsIgnoreCase(text)
                    || MessageStrings.decode("").equalsIgnoreCase(text)
                    || KeyStrings.decode("").equalsIgnoreCase(text)
                    || MessageStrings.decode("").equalsIgnoreCase(text))
            {
                Rectangle bounds = findRectangle(component, new StringMatcher(KeyStrings.decode(""), storedValue));
                if (bounds != null)
                {
                    // Integer division: bounds (10,20,101,21) give cx=10+50=60 and cy=20+10=30.
                    int cx = bounds.x + (bounds.width / 2);
                    int cy = bounds.y + (bounds.height / 2);
                    // The default is one left click; 16 and 4 equal InputEvent.BUTTON1_MASK and
                    // BUTTON3_MASK. One name turns this into a double click, another into a right
                    // click with button 3.
                    int clicks = 1;
                    boolean rightClick = false;
                    int button = 1;
                    int modifiers = 16;
                    if (MessageStrings.decode("").equalsIgnoreCase(text))
                    {
                        clicks = 2;
                    }
                    else if (KeyStrings.decode("").equalsIgnoreCase(text))
                    {
                        rightClick = true;
                        modifiers = 4;
                        button = 3;
                    }
                    ComponentFinder.dispatchMouseEvents((Component) component, cx, cy, clicks, rightClick, button, modifiers, System.currentTimeMillis());
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean canHandle(Object component, ConfigBlock args)
    {
        // Cleared before the support check, so even a JComponent of another class loses its stored
        // value.
        setStoredValue(component, null);

        if (!isSupported(component))
        {
            return false;
        }

        // A null name, the decoded wildcard name or this handler's own name lets the call through;
        // any other name rejects it.
        if (args.name != null && !args.name.equals(MessageStrings.decode("") ) && !getName2().equals(args.name))
        {
            return false;
        }

        StringMatcher matcher = (StringMatcher) args.entries.get("");
        if (matcher != null)
        {
            Rectangle bounds = findRectangle(component, matcher);
            if (bounds != null)
            {
                setStoredValue(component, matcher.value);
                return true;
            }
            return false;
        }
        // With no matcher, any supported component is accepted and no value is stored.
        return true;
    }
}
