/*
 * Locates an indexed entry inside a Swing component and reports its screen rectangle. It reaches
 * the component's inner node through three reflective getters and calls a static helper class
 * loaded with the component's own class loader. findAt turns a screen point into an entry index,
 * and canHandle turns a config block's index or one-based number into one; both store the result
 * in a static weak map keyed by target. handleCall, describe and findChildren read that stored
 * index, so they depend on an earlier findAt or canHandle for the same target.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

public class NodeLocator implements ResultHandler
{

    public NodeLocator()
    {
    }

    /**
     * Returns the component and the entry's scaled screen rectangle for screen point (i, j), and
     * records the entry's index. Any miss or exception clears the recorded index and returns null,
     * because only the success path returns early.
     */
    @Override
    public Object[] findAt(Component component, int i, int j)
    {
        try
        {
            Point point = new Point(i, j);
            // The helper is given component-relative coordinates, so the screen point is converted
            // in place first.
            SwingUtilities.convertPointFromScreen(point, component);
            Logger.logDebug((new StringBuilder()).insert(3 ^ 3, StringDecryptor.decodeString("")).append(point).toString());
            Object node = resolveNode(component);
            Logger.logDebug((new StringBuilder()).insert(2 & 5, SocketListenerThread.xorWithCallerName("")).append(node == null ? StringDecryptor.decodeString("") : node.getClass().getName()).toString());
            if(node != null)
            {
                ClassLoader classloader = component.getClass().getClassLoader();
                // Resolved through the component's class loader, so the helper is looked up among
                // classes visible to that loader rather than this class's.
                Class lookupClass = classloader.loadClass(SocketListenerThread.xorWithCallerName(""));
                Method method = null;
                // Takes the first public method whose name matches and that has exactly two
                // parameters (1 ^ 3); it is invoked with a null receiver, so an instance method
                // would throw and land in the catch.
                for(Method candidate : lookupClass.getMethods())
                    if(StringDecryptor.decodeString("").equals(candidate.getName()) && candidate.getParameterTypes().length == (1 ^ 3))
                    {
                        method = candidate;
                        break;
                    }

                Logger.logDebug((new StringBuilder()).insert(3 >> 2, SocketListenerThread.xorWithCallerName("")).append(method != null).toString());
                if(method != null)
                {
                    int index = ((Integer)method.invoke(null, new Object[] {
                        node, point
                    })).intValue();
                    Logger.logDebug((new StringBuilder()).insert(2 & 5, StringDecryptor.decodeString("")).append(index).toString());
                    // A negative result means no entry lies under the point, and control falls
                    // through to the cleanup below.
                    if(index >= 0)
                    {
                        setLastIndex(component, Integer.valueOf(index));
                        Rectangle rectangle = getBoundsAt(component, index);
                        Logger.logDebug((new StringBuilder()).insert(3 ^ 3, SocketListenerThread.xorWithCallerName("")).append(rectangle).toString());
                        if(rectangle != null)
                        {
                            // getBoundsAt works in component coordinates; only the origin is moved
                            // to screen space, while width and height stay unchanged.
                            Point screenPoint = new Point(rectangle.x, rectangle.y);
                            SwingUtilities.convertPointToScreen(screenPoint, component);
                            rectangle.setLocation(screenPoint);
                            Rectangle scaled = DisplayScale.scaleRectangle(rectangle);
                            return (new Object[] {
                                component, scaled
                            });
                        }
                    }
                }
            }
        }
        catch(Exception exception)
        {
            Logger.logDebug((new StringBuilder()).insert(3 & 4, StringDecryptor.decodeString("")).append(exception).toString());
            exception.printStackTrace();
        }
        // Every failure path reaches this line, so a stale index from an earlier lookup is not
        // left behind for this component.
        setLastIndex(component, null);
        return null;
    }

    @Override
    public String getName2()
    {
        return StringDecryptor.decodeString("");
    }

    /**
     * Ignores the config block and rebuilds the rectangle from the index recorded by the last
     * canHandle or findAt on this target; a missing or negative index gives null.
     */
    @Override
    public Object[] handleCall(Object target, ConfigBlock configblock)
    {
        if(!isSupported(target))
            return null;
        Integer integer = getLastIndex(target);
        if(integer != null && integer.intValue() >= 0)
        {
            Rectangle rectangle = getBoundsAt(target, integer.intValue());
            if(rectangle != null)
            {
                Point point = new Point(rectangle.x, rectangle.y);
                SwingUtilities.convertPointToScreen(point, (Component)target);
                rectangle.setLocation(point);
                Rectangle scaled = DisplayScale.scaleRectangle(rectangle);
                return (new Object[] {
                    target, scaled
                });
            }
        }
        return null;
    }

    /**
     * Has no effect for any input.
     */
    @Override
    public void setProperty(Object target, String s, Object value)
    {
    }

    @Override
    public boolean canHandle(Object target, ConfigBlock configblock)
    {
        // Clearing first means a rejected block leaves no index, which also makes isSupported fall
        // back to its class-name check.
        setLastIndex(target, null);
        if(!isSupported(target))
            return 3 >> 2 != 0;
        // A named block is accepted only when its name equals one of two identifiers, the second
        // being getName2(); a null name passes.
        if(configblock.name != null && !configblock.name.equals(SocketListenerThread.xorWithCallerName("")) && !configblock.name.equals(getName2()))
            return (3 ^ 3) != 0;
        StringMatcher indexMatcher = (StringMatcher)configblock.entries.get(StringDecryptor.decodeString(""));
        StringMatcher numberMatcher = (StringMatcher)configblock.entries.get("");
        // An explicit zero-based index takes precedence, and an unparseable one rejects the block.
        // When a number entry is also present it must accept index + 1; for example, index 4
        // requires the number matcher to accept "5".
        if(indexMatcher != null)
            try
            {
                int i = Integer.parseInt(indexMatcher.value);
                if(numberMatcher != null && !numberMatcher.matches(String.valueOf(i + (4 ^ 5))))
                    return false;
                setLastIndex(target, Integer.valueOf(i));
                return true;
            }
            catch(NumberFormatException e)
            {
                return (2 & 5) != 0;
            }
        if(numberMatcher != null)
            try
            {
                // Zero and negative numbers are rejected; for example, number 3 is stored as index
                // 2.
                int j = Integer.parseInt(numberMatcher.value);
                if(j <= 0)
                    return false;
                // one-based number to zero-based index
                setLastIndex(target, Integer.valueOf(j - -(-1)));
                return true;
            }
            catch(NumberFormatException e)
            {
                Logger.logDebug((new StringBuilder()).insert(5 >> 3, SocketListenerThread.xorWithCallerName("")).append(e).toString());
                return false;
            }
        // With neither entry the block matches and no index is recorded.
        return true;
    }

    // Follows a chain of three no-argument getters reflectively.
    private Object resolveNode(Object target)
        throws Exception
    {
        Method firstGetter = target.getClass().getMethod(StringDecryptor.decodeString(""), new Class[3 >> 2]);
        // Each getter's result becomes the receiver of the next. A null at the first or second
        // level throws NullPointerException, which every caller catches, while a null final result
        // is returned as is.
        Object level1 = firstGetter.invoke(target, new Object[5 >> 3]);
        Method secondGetter = level1.getClass().getMethod(SocketListenerThread.xorWithCallerName(""), new Class[5 >> 3]);
        Object level2 = secondGetter.invoke(level1, new Object[3 & 4]);
        Method thirdGetter = level2.getClass().getMethod(StringDecryptor.decodeString(""), new Class[3 ^ 3]);
        Object result = thirdGetter.invoke(level2, new Object[2 & 5]);
        return result;
    }

    @Override
    public boolean isSupported(Object target)
    {
        // Null is rejected, and any target with a recorded index counts as supported whatever its
        // class.
        if(target == null)
            return 3 >> 2 != 0;
        if(getLastIndex(target) != null)
            return (2 ^ 3) != 0;
        return "".equals(target.getClass().getName());
    }

    /**
     * Computes entry i's rectangle in component coordinates: y is the helper's offset for i,
     * height is the offset for i + 1 minus that, x is 0 and width is the component's full width.
     * For example, offsets 40 and 58 give (0, 40, width, 18). Returns null when no matching helper
     * method exists or any step throws.
     */
    private Rectangle getBoundsAt(Object target, int i)
    {
        try
        {
            Object node = resolveNode(target);
            ClassLoader classloader = target.getClass().getClassLoader();
            Class lookupClass = classloader.loadClass(SocketListenerThread.xorWithCallerName(""));
            Method method = null;
            for(Method candidate : lookupClass.getMethods())
            {
                if(!StringDecryptor.decodeString("").equals(candidate.getName()))
                    continue;
                Logger.logDebug((new StringBuilder()).insert(2 & 5, SocketListenerThread.xorWithCallerName("")).append(candidate).toString());
                Class parameterTypes[] = candidate.getParameterTypes();
                // Requires exactly two parameters whose second is int or Integer, matching the
                // (node, index) call below.
                if(parameterTypes.length != -(-2) || parameterTypes[2 ^ 3] != Integer.TYPE && parameterTypes[4 ^ 5] != Integer.class)
                    continue;
                method = candidate;
                break;
            }

            if(method == null)
            {
                Logger.logDebug(StringDecryptor.decodeString(""));
                return null;
            }
            int top = ((Integer)method.invoke(null, new Object[] {
                node, Integer.valueOf(i)
            })).intValue();
            // For the last entry this queries one past it; if the helper throws there, the catch
            // turns the result into null.
            int bottom = ((Integer)method.invoke(null, new Object[] {
                node, Integer.valueOf(i + (3 >> 1))
            })).intValue();
            int height = bottom - top;
            int width = ((Component)target).getWidth();
            return new Rectangle(3 & 4, top, width, height);
        }
        catch(Exception exception)
        {
            Logger.logDebug((new StringBuilder()).insert(2 & 5, SocketListenerThread.xorWithCallerName("")).append(exception).toString());
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Produces text only for a recorded index other than -1 (-4 >> 2). The text combines
     * getName2(), the zero-based index and the one-based number; for example, index 2 appears
     * alongside 3.
     */
    @Override
    public String describe(Object target)
    {
        Integer integer = getLastIndex(target);
        if(integer != null && integer.intValue() != -4 >> 2)
            return (new StringBuilder()).insert(2 & 5, SocketListenerThread.xorWithCallerName("")).append(getName2()).append(StringDecryptor.decodeString("")).append(integer).append(SocketListenerThread.xorWithCallerName("")).append(integer.intValue() + -(-1)).append(StringDecryptor.decodeString("")).toString();
        else
            return "";
    }

    @Override
    public Object[] findChildren(Object target, String s)
    {
        // -1 stands for no recorded index; the later comparisons use -4 >> 2, which also evaluates
        // to -1.
        int i = getLastIndex(target) == null ? -1 : getLastIndex(target).intValue();
        // This branch reports a reflective no-argument getter's value on the node plus one; for
        // example, a getter returning 9 yields 10. Exceptions are printed and fall through to the
        // checks below.
        if("".equalsIgnoreCase(s) || "".equalsIgnoreCase(s))
            try
            {
                Object node = resolveNode(target);
                if(node != null)
                {
                    Method method = node.getClass().getMethod(SocketListenerThread.xorWithCallerName(""), new Class[3 & 4]);
                    Integer integer = (Integer)method.invoke(node, new Object[2 & 5]);
                    return (new Object[] {
                        Integer.valueOf(integer.intValue() + (4 ^ 5))
                    });
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        // Returns the recorded index as its one-based number, in string form.
        if("".equalsIgnoreCase(s) && i != -4 >> 2)
            return (new Object[] {
                String.valueOf(i + (3 >> 1))
            });
        // With a recorded index this gives the entry's scaled screen x, y, width and height, or
        // null if its bounds cannot be computed. With none it gives the whole component's size at
        // its screen origin, converted from (0, 0).
        if("".equalsIgnoreCase(s))
            if(i != -4 >> 2)
            {
                Rectangle rectangle = getBoundsAt(target, i);
                if(rectangle != null)
                {
                    Point point = new Point(rectangle.x, rectangle.y);
                    SwingUtilities.convertPointToScreen(point, (Component)target);
                    rectangle.setLocation(point);
                    Rectangle scaled = DisplayScale.scaleRectangle(rectangle);
                    return (new Object[] {
                        Integer.valueOf(scaled.x), Integer.valueOf(scaled.y), Integer.valueOf(scaled.width), Integer.valueOf(scaled.height)
                    });
                }
            } else
            if(target instanceof Component)
            {
                Rectangle bounds = ((Component)target).getBounds();
                Point point = new Point(3 ^ 3, 3 & 4);
                SwingUtilities.convertPointToScreen(point, (Component)target);
                bounds.setLocation(point);
                Rectangle scaledBounds = DisplayScale.scaleRectangle(bounds);
                return (new Object[] {
                    Integer.valueOf(scaledBounds.x), Integer.valueOf(scaledBounds.y), Integer.valueOf(scaledBounds.width), Integer.valueOf(scaledBounds.height)
                });
            }
        return null;
    }

    /**
     * Storing null keeps the key with a null value, which getLastIndex reads the same as an absent
     * key.
     */
    private void setLastIndex(Object target, Integer integer)
    {
        lastIndex.put(target, integer);
    }

    private Integer getLastIndex(Object target)
    {
        return (Integer) lastIndex.get(target);
    }

    private static final String empty = "";
    /**
     * Static, so all instances share it; weak keys let an entry disappear once its target is
     * otherwise unreachable.
     */
    private static final Map lastIndex = new WeakHashMap();
}
