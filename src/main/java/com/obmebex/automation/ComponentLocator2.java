/*
 * Resolves a screen point to the component under it inside a container and returns that component
 * with its screen bounds. hitTest converts the point and tries findComponentAt first. If that
 * finds only the container, it falls back to a hit-test method found by reflection. Any component
 * found is first offered to the other registered accessors in ReflectionHandler.handlers, and the
 * first non-null result they give replaces this class's own answer. Descriptions and properties
 * are not supported: those methods return null or do nothing.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.util.Iterator;

import javax.swing.SwingUtilities;

public class ComponentLocator2 implements Accessor
{
    private static final String EMPTY_STRING = "";

    @Override
    public String getHandlerName()
    {
        return Worker.decodeString("");
    }

    @Override
    public boolean accepts(Object obj)
    {
        if(obj != null && "".equals(obj.getClass().getName()))
            return true;
        return false;
    }

    @Override
    public Object[] hitTest(Component root, int x, int y)
    {
        // Only containers can be searched; any other root yields null.
        if(!(root instanceof Container))
            return null;
        Container parent = (Container)root;
        try
        {
            com.obmebex.automation.Log.logDebug((new StringBuilder()).append(SystemInfo.decodeString("")).append(x).append(Worker.decodeString("")).append(y).append(SystemInfo.decodeString("")).append(parent.getClass().getName()).toString());
            java.awt.Point relPoint = new java.awt.Point(x, y);
            // targetPoint is the same Point object, so after the in-place conversion below it also
            // holds container-relative coordinates.
            java.awt.Point targetPoint = relPoint;
            SwingUtilities.convertPointFromScreen(relPoint, parent);
            com.obmebex.automation.Log.logDebug((new StringBuilder()).append(Worker.decodeString("")).append(targetPoint).toString());
            Component component;
            // Finding the container itself counts as a miss, so the reflective fallback gets a
            // chance.
            if((component = parent.findComponentAt(relPoint)) != null && component != parent)
            {
                com.obmebex.automation.Log.logDebug((new StringBuilder()).append(SystemInfo.decodeString("")).append(component.getClass().getName()).toString());
                Object child;
                // The original screen x and y, not the converted point, are handed on to other
                // accessors.
                if((child = probeChildren(component, x, y)) != null)
                    return (Object[])child;
                com.obmebex.automation.Log.logDebug(Worker.decodeString(""));
                return screenBoundsOf(component);
            }
            com.obmebex.automation.Log.logDebug(SystemInfo.decodeString(""));
            if((component = findTargetAt(parent, targetPoint)) != null && component != parent)
            {
                com.obmebex.automation.Log.logDebug((new StringBuilder()).append(Worker.decodeString("")).append(component.getClass().getName()).toString());
                Object child;
                if((child = probeChildren(component, x, y)) != null)
                    return (Object[])child;
                com.obmebex.automation.Log.logDebug(SystemInfo.decodeString(""));
                return screenBoundsOf(component);
            }
            com.obmebex.automation.Log.logDebug(Worker.decodeString(""));
        }
        catch(Throwable t)
        {
            com.obmebex.automation.Log.logDebug((new StringBuilder()).append(SystemInfo.decodeString("")).append(t).toString());
        }
        return null;
    }

    /**
     * Returns {component, rectangle}. getBounds is relative to the parent, so the origin is
     * converted through the parent, or through the component itself when it has no parent. For
     * example, bounds (10,20,80,25) in a parent whose screen origin is (100,200) give
     * (110,220,80,25) before scaleRectangle.
     */
    private Object[] screenBoundsOf(Component component)
    {
        Rectangle boundsRel = component.getBounds();
        java.awt.Point boundsLoc;
        SwingUtilities.convertPointToScreen(boundsLoc = new java.awt.Point(boundsRel.x, boundsRel.y), component.getParent() != null ? component.getParent() : component);
        Rectangle boundsAbs = RectangleUtil.scaleRectangle(boundsAbs = new Rectangle(boundsLoc.x, boundsLoc.y, boundsRel.width, boundsRel.height));
        Object omatch[] = new Object[2];
        omatch[1] = boundsAbs;
        omatch[0] = component;
        return omatch;
    }

    // Looks up a declared hit-test method on the container by reflection
    private Component findTargetAt(Container root, java.awt.Point pt)
    {
        try
        {
            // getDeclaredMethod sees only methods declared on the exact runtime class, not
            // inherited ones. setAccessible allows a private method to be called.
            Method hittest = root.getClass().getDeclaredMethod(SystemInfo.decodeString(""), new Class[] {
                Point.class
            });
            hittest.setAccessible(true);
            Object candidate = null;
            Object params[] = new Object[1];
            params[0] = pt;
            // A non-Component result, including null, is treated as no hit.
            if(!((candidate = hittest.invoke(root, params)) instanceof Component))
                return null;
            return (Component)candidate;
        }
        catch(Throwable t)
        {
            com.obmebex.automation.Log.logDebug((new StringBuilder()).append(Worker.decodeString("")).append(t).toString());
        }
        return null;
    }

    /**
     * Walks the registered accessors in iteration order and skips this instance, so it cannot call
     * back into itself. It returns the first non-null hitTest result from an accessor that accepts
     * comp.
     */
    private Object[] probeChildren(Component comp, int x, int y)
    {
        try
        {
            if(comp == null)
                return null;
            Iterator itr = ReflectionHandler.handlers.iterator();
            do
            {
                if(!itr.hasNext())
                    break;
                Accessor accessor;
                if((accessor = (Accessor)itr.next()) == this)
                    continue;
                if(accessor.accepts(comp))
                {
                    com.obmebex.automation.Log.logDebug((new StringBuilder()).append(Worker.decodeString("")).append(accessor.getHandlerName()).append(SystemInfo.decodeString("")).append(comp.getClass().getName()).toString());
                    Object matches[];
                    if((matches = accessor.hitTest(comp, x, y)) != null)
                    {
                        com.obmebex.automation.Log.logDebug((new StringBuilder()).append(Worker.decodeString("")).append(accessor.getHandlerName()).toString());
                        return matches;
                    }
                    com.obmebex.automation.Log.logDebug((new StringBuilder()).append(SystemInfo.decodeString("")).append(accessor.getHandlerName()).toString());
                }
            } while(true);
        }
        catch(Throwable t)
        {
            com.obmebex.automation.Log.logDebug((new StringBuilder()).append(Worker.decodeString("")).append(t).toString());
        }
        return null;
    }

    @Override
    public String describeComponent(Object item)
    {
        return null;
    }

    @Override
    public Object[] getProperty(Object comp, String proptype)
    {
        return null;
    }

    @Override
    public void setProperty(Object comp, String proptype, Object value)
    {
    }
}
