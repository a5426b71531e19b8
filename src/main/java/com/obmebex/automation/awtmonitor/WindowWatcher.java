/*
 * start works through reflection: it loads SWT's Listener, Control and Display, takes the default
 * Display, makes a proxy Listener backed by this object and installs it with addFilter. SWT calls
 * reach invoke, which sends handleEvent to report, and report writes the control, its shell, its
 * screen bounds and class name into the session. Filter changes go through onDisplayThread, which
 * stores the Display method in pending and hands this object to syncExec, so run is the body the
 * display thread executes.
 */
package com.obmebex.automation.awtmonitor;

import com.obmebex.automation.Log;
import com.obmebex.automation.SwtUiDispatch;

import java.awt.Rectangle;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Live SWT monitoring backend, the sibling of AwtEventMonitor and ComponentWatcher: a mouse-move filter on the SWT
 * display reports the control under the mouse to its session. SWT is reached by reflection, as SwtUiDispatch does.
 */
final class WindowWatcher implements Lifecycle, InvocationHandler, Runnable {
    /** SWT.MouseMove */
    static final int MOUSE_MOVE = 5;

    final WindowTracker session;
    private Class listenerClass;
    private Class controlClass;
    private Object display;
    private Object listener;
    private Method pending;
    private Throwable pendingError;

    WindowWatcher(WindowTracker session) {
        this.session = session;
    }

    @Override public void start() throws Exception {
        // Checked before any reflective lookup; the exception's message is the session kind.
        if (!SwtUiDispatch.IsSwtAvailable)
            throw new IllegalStateException(String.valueOf(session.kind));
        listenerClass = Internals.loadClass("org.eclipse.swt.widgets.Listener");
        controlClass = Internals.loadClass("org.eclipse.swt.widgets.Control");
        display = Internals.loadClass("org.eclipse.swt.widgets.Display").getMethod("getDefault").invoke(null);
        // Defined in the SWT Listener's own class loader, so the proxy implements exactly the
        // Listener type the display takes.
        listener = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[] { listenerClass }, this);
        onDisplayThread("addFilter");
    }

    @Override public void stop() {
        // Null means start failed before the proxy existed, so there is no filter to remove.
        if (listener == null) return;
        try {
            onDisplayThread("removeFilter");
        } catch (Throwable t) {
            // Logged, not thrown, so stop always returns normally.
            Log.logNotice(String.valueOf(t));
        }
    }

    /** Display.addFilter and removeFilter must be called on the display's own thread. */
    private synchronized void onDisplayThread(String methodName) throws Exception {
        // A disposed display is skipped silently, so adding or removing the filter does nothing
        // once it is gone.
        if (Boolean.TRUE.equals(display.getClass().getMethod("isDisposed").invoke(display))) return;
        // synchronized keeps pending and pendingError tied to one call while run uses them on the
        // display thread.
        pending = display.getClass().getMethod(methodName, int.class, listenerClass);
        pendingError = null;
        display.getClass().getMethod("syncExec", Runnable.class).invoke(display, this);
        // What run caught is rethrown: an Exception as is, including the InvocationTargetException
        // that wraps a failure inside addFilter or removeFilter, and anything else wrapped in a
        // new Exception.
        if (pendingError instanceof Exception) throw (Exception) pendingError;
        if (pendingError != null) throw new Exception(pendingError);
    }

    @Override public void run() {
        try {
            // Calls addFilter or removeFilter with MOUSE_MOVE and the proxy; a failure is stored
            // for onDisplayThread instead of escaping into the display thread.
            pending.invoke(display, new Integer(MOUSE_MOVE), listener);
        } catch (Throwable t) {
            pendingError = t;
        }
    }

    @Override public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("handleEvent") && args != null && args.length == 1) {
            report(args[0]);
            return null;
        }
        // hashCode and equals go by identity, so the proxy equals only itself and never calls back
        // into this object's state.
        if (name.equals("hashCode")) return new Integer(System.identityHashCode(proxy));
        if (name.equals("equals")) return Boolean.valueOf(args != null && args.length == 1 && proxy == args[0]);
        if (name.equals("toString")) return getClass().getName();
        return null;
    }

    private void report(Object event) {
        // Once the session has failed, events are ignored.
        if (session.isFailed()) return;
        try {
            Object widget = event.getClass().getField("widget").get(event);
            // Events from widgets that are not Controls are dropped.
            if (!controlClass.isInstance(widget)) return;
            Object shell = controlClass.getMethod("getShell").invoke(widget);
            // toDisplay(0, 0) is the control's top-left corner in display coordinates and getSize
            // its width and height in x and y; a control at (120, 40) sized 80 by 20 gives
            // Rectangle(120, 40, 80, 20).
            Object origin = controlClass.getMethod("toDisplay", int.class, int.class).invoke(widget, new Integer(0), new Integer(0));
            Object size = controlClass.getMethod("getSize").invoke(widget);
            Rectangle bounds = new Rectangle(coordinate(origin, "x"), coordinate(origin, "y"), coordinate(size, "x"), coordinate(size, "y"));
            session.update(widget, shell, bounds, widget.getClass().getName());
        } catch (Throwable t) {
            // Only logged at debug level; the session is not marked failed and the next event
            // tries again.
            Log.logDebug(String.valueOf(t));
        }
    }

    private static int coordinate(Object point, String name) throws Exception {
        return point.getClass().getField(name).getInt(point);
    }
}
