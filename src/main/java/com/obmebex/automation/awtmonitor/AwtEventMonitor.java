/*
 * Installs a global AWT event listener that turns key presses and mouse activity into updates for
 * one WindowTracker session, and also gathers displayable windows and applets. start and stop hand
 * listener registration and removal to the event dispatch thread through runOnEdt. runOnEdt runs a
 * task inline when already on that thread, and otherwise waits for it with invokeAndWait and
 * rethrows its failure. handleEvent, reached through dispatchSafely, asks ComponentInspector2 to
 * resolve the component at the mouse's screen point. It falls back to the event source and its own
 * bounds. The listenerInstalled flag is shared with the registration task so a repeated start does
 * not add the listener again while the flag is set.
 */
package com.obmebex.automation.awtmonitor;

import com.obmebex.automation.ComponentInspector2;
import com.obmebex.automation.Log;
import com.obmebex.automation.SecManager;
import com.obmebex.automation.StringDecoder;
import com.obmebex.automation.TextDecoder;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/** Live AWT monitoring backend that reports the component under the mouse to its session. */
public final class AwtEventMonitor implements Lifecycle {
    /**
     * Receives every update and title change; its failed state also gates event handling and
     * listener registration.
     */
    final WindowTracker session;
    /**
     * Final, so every registration uses this one listener instance.
     */
    final AWTEventListener listener = new EventForwarder(this);
    /**
     * Volatile because the registration task writes it on the event dispatch thread while other
     * threads may read it.
     */
    volatile boolean listenerInstalled;

    AwtEventMonitor(WindowTracker session) {
        this.session = session;
    }

    /**
     * Throws in a headless environment before any registration is tried; any exception from the
     * registration task propagates to the caller.
     */
    @Override public void start() throws Exception {
        if (GraphicsEnvironment.isHeadless())
            throw new IllegalStateException(TextDecoder.decode(""));
        runOnEdt(new ListenerRegistrar(this));
    }

    @Override public void stop() {
        // Failures are logged rather than thrown, so stopping never passes an error to the caller.
        try {
            runOnEdt(new ListenerDetachTask(this));
        } catch (Throwable t) {
            Log.logNotice(StringDecoder.decode("") + t);
        }
    }

    /**
     * Does nothing once the session has failed. An Escape, F1 or F2 press only changes the session
     * title: Escape sets one text, and F1 or F2 set another. Every other key event is dropped, and
     * only move, drag and press mouse events from a Component produce an update.
     */
    private void handleEvent(AWTEvent event) {
        if (session.isFailed()) return;
        if (event instanceof KeyEvent && event.getID() == KeyEvent.KEY_PRESSED) {
            int keyCode = ((KeyEvent) event).getKeyCode();
            if (keyCode == KeyEvent.VK_ESCAPE || keyCode == KeyEvent.VK_F1 || keyCode == KeyEvent.VK_F2) {
                session.setTitle(keyCode == KeyEvent.VK_ESCAPE ? TextDecoder.decode("") : StringDecoder.decode(""));
            }
            return;
        }
        if (!(event instanceof MouseEvent)) return;
        int id = event.getID();
        // Releases, clicks, enter and exit events are dropped, so updates follow pointer movement
        // and presses only.
        if (id != MouseEvent.MOUSE_MOVED && id != MouseEvent.MOUSE_DRAGGED && id != MouseEvent.MOUSE_PRESSED) return;
        Object eventSource = event.getSource();
        if (!(eventSource instanceof Component)) return;
        Component component = (Component) eventSource;
        Object root = rootOf(component);
        // A null point means no screen position could be found, which skips the inspector and uses
        // the source component directly.
        Point point = mouseScreenPoint((MouseEvent) event, component);
        if (point != null) {
            try {
                Object[] parameters = new Object[] { new Integer(point.x), new Integer(point.y) };
                // The screen point goes in as two boxed integers. The answer is used only if the
                // call succeeded, reported no error and returned at least a Component followed by
                // a Rectangle.
                ComponentInspector2 inspector = new ComponentInspector2(99, parameters);
                boolean invoked = inspector.invokeCommand(99, parameters);
                Object[] values = inspector.result;
                if (invoked && inspector.error == null && values != null && values.length >= 2 && values[0] instanceof Component && values[1] instanceof Rectangle) {
                    Component resolved = (Component) values[0];
                    Rectangle bounds = (Rectangle) values[1];
                    // The root passed on is still the event source's root, even when the inspector
                    // resolves a different component.
                    session.update(resolved, root, bounds, resolved.getClass().getName());
                    return;
                }
            } catch (Throwable t) {
                // An inspector failure is logged at debug level and falls through to the
                // source-component fallback below.
                Log.logDebug(TextDecoder.decode("") + t);
            }
        }
        Rectangle bounds = boundsOf(component);
        session.update(component, root, bounds, component.getClass().getName());
    }

    /**
     * Uses the event's own screen coordinates when they can be read. Otherwise it adds the event's
     * component-relative offset to the component's screen location: a component at (100, 50) and
     * an event at (7, 3) give (107, 53). Returns null when the screen location also throws, as
     * getLocationOnScreen does for a component that is not showing.
     */
    private static Point mouseScreenPoint(MouseEvent event, Component component) {
        try {
            return new Point(event.getXOnScreen(), event.getYOnScreen());
        } catch (Throwable ignored) {}
        try {
            Point componentPoint = component.getLocationOnScreen();
            return new Point(componentPoint.x + event.getX(), componentPoint.y + event.getY());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Gives screen-based bounds when the component is on screen. Otherwise it falls back to bounds
     * relative to the parent, so the two cases use different coordinate origins.
     */
    private static Rectangle boundsOf(Component component) {
        try {
            Point componentPoint = component.getLocationOnScreen();
            return new Rectangle(componentPoint.x, componentPoint.y, component.getWidth(), component.getHeight());
        } catch (Throwable ignored) {
            Rectangle localBounds = component.getBounds();
            return new Rectangle(localBounds.x, localBounds.y, localBounds.width, localBounds.height);
        }
    }

    /**
     * Walks up the parent chain and returns the first Window or Applet found. If there is none, it
     * returns the topmost ancestor reached, which for a parentless component is the component
     * itself.
     */
    private static Object rootOf(Component component) {
        Component cursor = component;
        Component fallback = component;
        while (cursor != null) {
            fallback = cursor;
            if (cursor instanceof Window || cursor instanceof Applet)
                return cursor;
            cursor = cursor.getParent();
        }
        return fallback;
    }

    /**
     * Adds only displayable applets nested inside the container, by delegating to collectApplets.
     */
    static void collectWindowsFrom(Container container, ArrayList windows, IdentityHashMap seen) {
        collectApplets(container, windows, seen);
    }

    /**
     * Returns an empty array when headless; otherwise the collector's result is cast, so it must
     * be an Object array.
     */
    public static Object[] listWindows() throws Exception {
        if (GraphicsEnvironment.isHeadless()) return new Object[0];
        return (Object[]) runOnEdt(new AwtWindowCollector());
    }

    /**
     * Runs the task inline on the event dispatch thread, because invokeAndWait throws when called
     * from that thread. Elsewhere, result and failure come back through one-element arrays that
     * EdtInvoker fills. Exceptions are rethrown unchanged, and other throwables such as errors are
     * wrapped in a new Exception.
     */
    private static Object runOnEdt(ThrowingSupplier task) throws Exception {
        if (EventQueue.isDispatchThread()) return task.call();
        final Object[] result = new Object[1];
        final Throwable[] failure = new Throwable[1];
        EventQueue.invokeAndWait(new EdtInvoker(result, task, failure));
        if (failure[0] instanceof Exception) throw (Exception) failure[0];
        if (failure[0] != null) throw new Exception(StringDecoder.decode(""), failure[0]);
        return result[0];
    }

    /**
     * Recurses depth-first through every child container, so applets at any depth are found. The
     * identity map stops an applet from being added twice by calls that share the map.
     */
    private static void collectApplets(Container container, ArrayList windows, IdentityHashMap seen) {
        Component[] children = container.getComponents();
        for (int i = 0; i < children.length; i++) {
            Component child = children[i];
            if (child instanceof Applet && child.isDisplayable() && !seen.containsKey(child)) {
                seen.put(child, Boolean.TRUE);
                windows.add(child);
            }
            if (child instanceof Container) collectApplets((Container) child, windows, seen);
        }
    }

    /** Reflectively asks a platform class for its contexts and gathers the windows of each one. */
    static void collectContextWindows(ArrayList windows, IdentityHashMap seen) {
        try {
            // The class and method names are decoded at run time. The listing method is called as
            // a static no-argument method, and the per-context one as a static Window method
            // taking one context.
            Class contextClass = Class.forName(StringDecoder.decode(""));
            Method listContexts = contextClass.getDeclaredMethod(TextDecoder.decode(""), new Class[0]);
            listContexts.setAccessible(true);
            Object contexts = listContexts.invoke(null, new Object[0]);
            // Any result other than a Set ends collection without adding windows.
            if (!(contexts instanceof Set)) return;
            Method windowsOfContext = Window.class.getDeclaredMethod(StringDecoder.decode(""), new Class[] { contextClass });
            windowsOfContext.setAccessible(true);
            Iterator it = ((Set) contexts).iterator();
            while (it.hasNext()) {
                Object found = windowsOfContext.invoke(null, new Object[] { it.next() });
                if (found instanceof Window[]) addWindows(windows, seen, (Window[]) found);
            }
        } catch (Throwable t) {
            Log.logDebug(TextDecoder.decode("") + t);
        }
    }

    /**
     * A null array adds nothing. Null windows, windows neither displayable nor showing, and
     * windows already in the identity map are skipped.
     */
    static void addWindows(ArrayList windows, IdentityHashMap seen, Window[] candidates) {
        if (candidates == null) return;
        for (int i = 0; i < candidates.length; i++) {
            Window window = candidates[i];
            if (window != null && (window.isDisplayable() || window.isShowing()) && !seen.containsKey(window)) {
                seen.put(window, Boolean.TRUE);
                windows.add(window);
            }
        }
    }

    /**
     * The finally block runs Enable even when handling throws, so each Disable is paired with an
     * Enable.
     */
    final void dispatchSafely(AWTEvent event) {
        SecManager.Disable();
        try {
            handleEvent(event);
        } finally {
            SecManager.Enable();
        }
    }

}
