package com.obmebex.automation.awtmonitor;

import com.obmebex.automation.Log;
import com.obmebex.automation.TextDecoder;

import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class ComponentWatcher implements Lifecycle
{
    public static boolean isAvailable ()
    {
        try
        {
            Internals.loadClass (TextDecoder.decode (""));
            Internals.loadClass (Internals.decodeString (""));
            return true;
        }
        catch (final Throwable t)
        {
            return false;
        }
    }

    public static void runOnEventThread (final Runnable action) throws Exception
    {
        if (action == null)
        {
            throw new IllegalArgumentException (
                    Internals.decodeString (""));
        }
        callOnEventThread (new RunnableTask (action));
    }

    ComponentWatcher (final WindowTracker host)
    {
        m_host = host;
    }

    public void start () throws Exception
    {
        if (!isAvailable ())
        {
            throw new IllegalStateException (
                    Internals.decodeString (""));
        }
        removeStaleProxies ();
        m_timer = new Timer (TextDecoder.decode (""), true);
        m_timer.schedule (new GuardedTimerTask (this), 500L, 500L);
    }

    public void stop ()
    {
        m_stopped = true;
        final Timer timer = m_timer;
        m_timer = null;
        if (timer != null)
        {
            timer.cancel ();
        }
        try
        {
            callOnEventThread (new ClearTask (this));
        }
        catch (final Throwable t)
        {
            Log.logNotice (Internals.decodeString ("")
                    + t);
            m_proxies.clear ();
        }
    }

    final InvocationRecord wrapComponent (final Object peer) throws Exception
    {
        final Class iface_WindowListener = Internals.loadClass
            (TextDecoder.decode ("")); 
        final Class cls_AWTEvent = Internals.loadClass
            (Internals.decodeString (""));
        final Class cls_Toolkit = Internals.loadClass
            (TextDecoder.decode (""));
        final Class cls_AWTEventFields = Internals.loadClass
            (Internals.decodeString (""));
        final Class cls_WindowEvent = Internals.loadClass
            (TextDecoder.decode (""));
        final InvocationHandler handler = new ProxyHandler (this);
        ClassLoader loader = iface_WindowListener.getClassLoader ();
        if (loader == null) loader = ComponentWatcher.class.getClassLoader ();
        final Object listenerProxy = Proxy.newProxyInstance (loader,
                new Class[] { iface_WindowListener }, handler);
        final Object[] events = new Object[] {
                getStaticField (cls_AWTEventFields, 
                        Internals.decodeString ("")),
                getStaticField (cls_AWTEventFields,
                        TextDecoder.decode ("")),
                getStaticField (cls_AWTEventFields,
                        Internals.decodeString ("")),
                getStaticField (cls_WindowEvent,
                        TextDecoder.decode ("")) };
        final Method m_addEventListener =  cls_Toolkit.getMethod
            (Internals.decodeString (""),
                        new Class[] { cls_AWTEvent, iface_WindowListener });
        
        final Method m_removeEventListener =  cls_Toolkit.getMethod
            (TextDecoder.decode (""),
                        new Class[] { cls_AWTEvent, iface_WindowListener });

        int i = 0;
        try
        {
            // the index advances before the call, so a failed registration is rolled back too
            for (; i < events.length;)
            {
                m_addEventListener.invoke (peer, new Object[] 
                                                            { events[i++], listenerProxy });
            }
        }
        catch (final Throwable e)
        {
            for (int j = 0; j < i; j++)
            {
                try
                {
                    m_removeEventListener.invoke (peer, new Object[] 
                                                                     { events[j], listenerProxy });
                }
                catch (final Throwable p)
                {
                    // swallow
                }
            }
            if (e instanceof Exception)
            {
                throw (Exception) e;
            }
            else
            {
                throw new Exception (
                        Internals.decodeString (""), e);
            }
        }
        return new InvocationRecord (peer, listenerProxy, events);
    }

    final void removeStaleProxies () throws Exception
    {
        callOnEventThread (new StaleProxyCleaner (this));
    }

    void fireEvents (final InvocationRecord record)
    {
        if (record == null)
        {
            return;
        }
        try
        {
            final Class iWindowEvent = Internals.loadClass (TextDecoder.decode (""));
            final Class iProcessEvent = Internals.loadClass (Internals.decodeString (""));
            final Class cAWTEvent = Internals.loadClass (TextDecoder.decode (""));
            final Method m = (Method) cAWTEvent.getMethod 
                (Internals.decodeString (""),
                        new Class[] { iProcessEvent, iWindowEvent });
            for (int i = 0; i < record.eventTypes.length; i++)
            {
                m.invoke (record.peer, new Object[] { record.eventTypes[i],
                        record.listener });
            }
        }
        catch (final Throwable t)
        {
            Log.logDebug (TextDecoder.decode ("")
                    + t);
        }
    }

    private static Object getStaticField (final Class clazz,
            final String fieldName) throws Exception
    {
        final Field f = clazz.getField (fieldName);
        return f.get (null);
    }

    public static Object[] getSnapshot () throws Exception
    {
        if (!isAvailable ())
        {
            return new Object[0];
        }
        try
        {
            return (Object[]) callOnEventThread (new ObjectCollector ());
        }
        catch (final Exception e)
        {
            Log.logDebug (TextDecoder.decode ("")
                    + e);
            return new Object[0];
        }
    }

    final void processEvent (final Object event)
    {
        if (event == null || m_host.isFailed())
        {
            return;
        }

        try
        {
            final Class iWindowEvent = Internals.loadClass (Internals
                    .decodeString (""));
            if (iWindowEvent.isInstance (event))
            {
                final Method hasFlag = event.getClass ().getMethod
                       (TextDecoder.decode (""),
                                new Class[] {});
                Object o = hasFlag.invoke (event, new Object[] {});
                String title = o == null ? "" : o.toString ();
                if ( (Internals.decodeString ("").equals (title))
                        || (TextDecoder.decode ("").
                                equals (title))
                        || (Internals.decodeString ("").
                                equals (title)))
                {
                    final String displayName = (TextDecoder.decode ("")
                                      .equals (title) ?
                            (Internals.decodeString (""))
                            : (TextDecoder.decode ("")));
                    m_host.setTitle (displayName);
                    return;
                }
                else 
                {
                    return;
                }
            }

            final Class iWindowListener = Internals.loadClass 
            (Internals.decodeString (""));
            if (!iWindowListener.isInstance (event))
            {
                return;
            }

            final Method m_getPeer = Internals.loadClass 
            (TextDecoder.decode (""))
                    .getMethod (Internals.decodeString (""),
                            new Class[] {});
            Object component = m_getPeer.invoke (event, new Object[] {});
            final Class cls_Component = Internals.loadClass 
            (TextDecoder.decode (""));
            if (!cls_Component.isInstance (component))
            {
                final Method m_getComponent = Internals.loadClass 
                (Internals.decodeString (""))
                        .getMethod (TextDecoder
                                .decode (""), new Class[] {});
                component = m_getComponent.invoke (event, new Object[] {});
            }
            if (!cls_Component.isInstance (component))
            {
                return;
            }
            final Object enclosingContainer = getEnclosingObject (component);
            final Rectangle bounds = getBounds (component);
            m_host.update (component, enclosingContainer, bounds,
                                    component.getClass ().getName ());
        }
        catch (final Throwable t)
        {
            Log.logDebug (Internals.decodeString ("")
                    + t);
        }
    }

    static List getWindows () throws Exception
    {
        final Class clazz = Internals.loadClass 
                                   (Internals.decodeString (""));
        Method m = null;
        try
        {
            m = clazz.getMethod (TextDecoder.decode (""),
                    new Class[] {});
        }
        catch (final NoSuchMethodException e)
        {
            try
            {
                m = clazz.getDeclaredMethod (Internals
                        .decodeString (""), new Class[] {});
                m.setAccessible (true);
            }
            catch (final NoSuchMethodException p)
            {
                m = clazz.getDeclaredMethod (
                        TextDecoder.decode (""),
                        new Class[] {});
                m.setAccessible (true);
            }
        }
        final Object result = m.invoke (null, new Object[] {});
        final List list = Internals.toList (result);
        return list;
    }

    private static Object callOnEventThread (final ThrowingAction action)
            throws Exception
    {
        final Class clazz = Internals.loadClass 
                                   (TextDecoder.decode (""));
        Method m_isDispatchThread = clazz.getMethod
   (Internals.decodeString (""), new Class[] {});
        final Object result = m_isDispatchThread.invoke (null, new Object[] {});
        if (Boolean.TRUE.equals (result))
        {
            return action.call ();
        }
        final Object[] results = new Object[1];
        final Throwable[] error = new Throwable[1];
        final CountDownLatch latch = new CountDownLatch (1);
        final LatchedTaskRunner r = new LatchedTaskRunner (results, action,
                error, latch);
        final Method m_invokeAndWait = clazz.getMethod
                                          (TextDecoder.decode (""),
                new Class[] { Runnable.class });
        m_invokeAndWait.invoke (null, new Object[] { r });
        if (!latch.await (ComponentWatcher.timeoutSeconds, TimeUnit.SECONDS))
        {
            throw new Exception (
                    Internals.decodeString (""));
        }
        if (error[0] instanceof Exception)
        {
            throw (Exception) error[0];
        }
        if (error[0] != null)
        {
            throw new Exception (
                    TextDecoder.decode (""),
                    error[0]);
        }
        return results[0];
    }

    private static Object getEnclosingObject (final Object component)
            throws Exception
    {
    	Object peer;
        final Object parent = Internals.loadClass (TextDecoder
                                 .decode (""))
                                 .getMethod (Internals.decodeString (""),
                        new Class[] {}).invoke (component, new Object[] {});
        if (parent == null)
        {
            peer = null;
        }
        else
        {
            peer = Internals.loadClass 
            (TextDecoder.decode (""))
            .getMethod (Internals.decodeString (""),
                            new Class[] {}).invoke (parent, new Object[] {});
        }

        return peer;
    }

    // a failed lookup counts as flagged
    static boolean hasFlag (final Object window)
    {
        try
        {
            final Method m_isShowing =  window.getClass ().getMethod
                    (TextDecoder.decode (""),
                            new Class[] {});
            final Object showing = m_isShowing.invoke (window, new Object[] {});
            return Boolean.TRUE.equals (showing);
        }
        catch (final Throwable t)
        {
            return true;
        }
    }

    static Object unwrap (final Object window)
    {
        Object peer;
        try
        {
            final Method m_getComponent =  Internals.loadClass
                    (Internals.decodeString (""))
                    .getMethod (TextDecoder.decode (""),
                            new Class[] {});
            peer = m_getComponent.invoke (window, new Object[] {});
        }
        catch (final Throwable e)
        {
            peer = null;
        }
        return peer;
    }

    private static Rectangle getBounds (final Object component)
    {
        try
        {
            final Class cls_Component = Internals.loadClass 
                                  (TextDecoder.decode (""));
            final Class cls_Container = Internals.loadClass 
                             (Internals.decodeString (""));

            final Method m_getParent = cls_Component.getMethod
                                            (TextDecoder.decode (""),
                    new Class[] {});
            final Object parent = m_getParent.invoke (component, new Object[] {});
            Method o =  cls_Component.getMethod
                                            (Internals.decodeString (""),
                                                    new Class[] { cls_Container });
            Object xs = o.invoke (component, new Object[] { parent });
            if (xs == null)
            {
                return new Rectangle (0,0,0,0);
            }

            final int x = (int) getDoubleProperty (xs,
                    TextDecoder.decode (""));
            final int y = (int) getDoubleProperty (xs,
                    Internals.decodeString (""));
            final int width = (int) getDoubleProperty (xs,
                    TextDecoder.decode (""));
            final int height = (int) getDoubleProperty (xs,
                    Internals.decodeString (""));
            return new Rectangle (x, y, width, height);
        }
        catch (final Throwable t)
        {
            return new Rectangle (0,0,0,0);
        }
    }

    private static double getDoubleProperty (final Object object,
            final String name) throws Exception
    {
        final Class cls = object.getClass ();
        final Method m = cls.getMethod (name, new Class[] {});
        final Number n = (Number) m.invoke (object, new Object[] {});
        return n.doubleValue ();
    }

    private Timer m_timer;

    final WindowTracker m_host;

    final IdentityHashMap m_proxies = new IdentityHashMap ();

    volatile boolean m_stopped;

    private static final long timeoutSeconds = 5;
}
