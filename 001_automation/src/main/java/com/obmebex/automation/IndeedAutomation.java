package com.obmebex.automation;

import com.obmebex.automation.awtmonitor.Internals;
import com.obmebex.automation.awtmonitor.SessionRegistry;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.peer.ComponentPeer;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

public class IndeedAutomation {
    static String libPath;
    static SocketServerThread worker;
    static Field peerHandleField = null;
    static Class peerClass = null;
    static Class peerMethodClass = null;
    static Method getPeerMethod = null;
    static Method lockMethod = null;
    static Method unlockMethod = null;
    static Method getHandleMethod = null;
    static IndeedAutomation instance;
    static final ArrayList listeners = new ArrayList();
    static Map windowHandles;
    static Map frameHandles;
    static boolean useFallback = false; // enables the peer based lookups when the native call returns 0

    public IndeedAutomation() {
        String str1, ln, peerName;

        Log.logMessage(LabelledFilter.decode("")+StringDecoder.getDefault());

        try {
            peerName = System.getProperty(Internals.decodeString((Object) ""));
            Log.logMessage(LabelledFilter.decode("")+((peerName != null) ? (peerName) : (Internals.decodeString((Object) "")))+LabelledFilter.decode(""));
            libPath = System.getProperty(Internals.decodeString((Object) ""));
            if (libPath == null) libPath = System.getProperty(LabelledFilter.decode(""));
            selectLibraryPath();
            Log.logMessage(Internals.decodeString((Object) "")+libPath);
            Log.logMessage(LabelledFilter.decode("")+getProcessId());
            str1 = System.getProperty(Internals.decodeString((Object) ""));
            Log.logMessage(LabelledFilter.decode("")+str1);
            useFallback = (str1 != null && (str1.startsWith(Internals.decodeString((Object) "")) ||
                                            str1.startsWith(LabelledFilter.decode(""))));
        } catch (Throwable _ignored) {
            Log.logInfo(Internals.decodeString((Object) "")+_ignored);
        }

        try {
            frameHandles = Collections.synchronizedMap(new WeakHashMap());
            windowHandles = Collections.synchronizedMap(new WeakHashMap());
            final Thread t = Thread.currentThread();
            final ThreadGroup g = t.getThreadGroup();
            AccessibleTreeReader.describe();

            ln = g.getName();
            if (ln.equals(LabelledFilter.decode(""))) {
                Log.logMessage(Internals.decodeString((Object) ""));
                new AutomationStarter(this).run();
            } else { // search the child groups, waiting up to 10 sec in the matching one
                final ThreadGroup[] groups = new ThreadGroup[g.activeGroupCount()+1];
                int count = g.enumerate(groups), i = 0;
                boolean found = false;
                for (int j = 0; j < count; j++) {
                    ln = groups[j].getName();
                    if (ln.equals(LabelledFilter.decode(""))) {
                        final Thread n = new Thread(groups[j], new AutomationStarter(this));
                        Log.logMessage(Internals.decodeString((Object) ""));
                        n.start();
                        n.join(10000);
                        i = j;
                        found = true;
                        break;
                    } else
                        scanThreadGroup(groups[j], true);
                }
                if (!found) {
                    Log.logMessage(LabelledFilter.decode("")+g.getName());
                    new AutomationStarter(this).run();
                } else {
                    scanThreadGroup(groups[i], false);
                }
            }
        } catch (Throwable e) {
            Log.logInfo(Internals.decodeString((Object) "") + e);
            e.printStackTrace(System.out);
        }
    }

    private void selectLibraryPath() {
        final String[] paths = libPath.split(LabelledFilter.decode(""));
        for (int i = 0; i < paths.length; i++) {
            final File file = new File(paths[i]+Internals.decodeString((Object) ""));
            if (file.exists() && !file.isDirectory()) {
                libPath = paths[i];
                return;
            }
        }
    }

    final void trackWindows() {
        Log.logMessage(Internals.decodeString((Object) ""));

        final Toolkit tk = Toolkit.getDefaultToolkit();

        try {
            final Method m = Window.class.getMethod(LabelledFilter.decode(""), new Class[]{});
            final Window allWindows[] = (Window[]) m.invoke(null, new Object[]{});
            Log.logMessage(Internals.decodeString((Object) "")+allWindows.length);
            for (int i = 0; i < allWindows.length; i++) {
                final Window w = allWindows[i];
                final int h = findHandle(w);
                if (h != 0) {
                    Log.logMessage(LabelledFilter.decode("")+h+Internals.decodeString((Object) "")+w.getClass());
                    if (!windowHandles.containsValue(new Integer(h)))
                        windowHandles.put(w, new Integer(h));
                }
            }
        } catch (Exception _ignored) { // reflective lookup failed, use the frames instead
            final Frame[] f = Frame.getFrames();
            for (int i = 0; i < f.length; i++) {
                final Frame w = f[i];
                final int h = findHandle(w);
                if (h != 0) {
                    Log.logMessage(LabelledFilter.decode("")+h+Internals.decodeString((Object) "")+w.getClass());
                    if (!windowHandles.containsValue(new Integer(h)))
                        windowHandles.put(w, new Integer(h));
                }
            }
        }

        final ClickAutomationListener listener = new ClickAutomationListener(this);
        tk.addAWTEventListener(listener, AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    void scanThreadGroup(ThreadGroup g, boolean doJoin) {
        if (doJoin) {
            try {
            final Thread n = new Thread(g, new AutomationWaiter(this));
            Log.logMessage(LabelledFilter.decode("")+g.getName());
            n.start();
            n.join(10000);
            } catch (InterruptedException e) {
            }
        }
        final ThreadGroup[] groups = new ThreadGroup[g.activeGroupCount()+1];
        final int count = g.enumerate(groups);
        for (int j = 0; j < count; j++) {
            final ThreadGroup n = groups[j];
                scanThreadGroup(n, true);
        }
    }

    static void collectChildComponents(Container container, ArrayList results) {
        final int count = container.getComponentCount();
        for (int k = 0; k < count; k++) {
            final Component component = container.getComponent(k);
            String cln = component.getClass().getName();
            if ((cln.equals(Internals.decodeString((Object) ""))||cln.equals(LabelledFilter.decode(""))) && component instanceof Container) {
                if (((Container)component).getComponentCount() == 1) { // unwrap wrapper pane
                    final Component child = ((Container)component).getComponent(0);
                    // a wrapper whose inner component differs in size is left out
                    if (child.getWidth() == component.getWidth() && child.getHeight() == component.getHeight()) // inner is same size
                        collectChildComponents((Container)component, results);
                } else
                    results.add(component);
            } else
                results.add(component);
        }
    }

    public static Component findWindowByHandle(int h1) {
        final Object set[] = frameHandles.entrySet().toArray();
        for (int i = 0; i < set.length; i++) {
            final Map.Entry e = (Map.Entry) set[i];
            final Object v = e.getValue();
            if (v instanceof Integer) {
                final int h2 = ((Integer) v).intValue();
                if (h1 == h2) return (Component) e.getKey();
            }
        }
        Log.logMessage(LabelledFilter.decode("")+h1);
        return null;
    }

    public static Component findComponentByHandle(int h1) {
        if (windowHandles != null) {
        final Object set[] = windowHandles.entrySet().toArray();
        for (int i = 0; i < set.length; i++) {
            final Map.Entry e = (Map.Entry) set[i];
            final Object v = e.getValue();
            if (v instanceof Integer) {
                final int h2 = ((Integer) v).intValue();
                if (h1 == h2) return (Component) e.getKey();
            }
        }
        }
        if (frameHandles != null) {
        final Object set[] = frameHandles.entrySet().toArray();
        for (int i = 0; i < set.length; i++) {
            final Map.Entry e = (Map.Entry) set[i];
            final Object v = e.getValue();
            if (v instanceof Integer) {
                final int h2 = ((Integer) v).intValue();
                if (h1 == h2) return (Component) e.getKey();
            }
        }
        }
        return null;
    }

    public static int findHandle(Component component) {
        int handle = 0;

        if (component == null) return handle;

        try {
            handle = getHWND(component, libPath);
            if (handle == 0 && useFallback) {
                handle = getPeerFieldHandle(component);
            }
            if (handle == 0 && useFallback) {
                handle = getPeerHandle(component);
            }
        } catch (Throwable _ignored) {
            Log.logInfo(Internals.decodeString((Object) "")+_ignored+LabelledFilter.decode("")+component);
            handle = 0;
        }
        return handle;
    }

    // the handle is read between the widget's lock and unlock calls
    public static int getPeerHandle(Component component) {
        if (component == null) return 0;

        int handle = 0;
        ComponentPeer p;
        boolean failed = false;

        try {
            p = component.getPeer();
            if (p == null) return handle;
            if (getPeerMethod == null) {
                Class c = p.getClass();
                while (true) {
                    if (c.getName().equals(Internals.decodeString((Object) ""))) {
                        try {
                            getPeerMethod = c.getMethod(LabelledFilter.decode(""), new Class[]{});
                            getPeerMethod.setAccessible(true);
                            peerMethodClass = c;
                            break;
                        } catch (Throwable _ignored) {
                            failed = true;
                            break;
                        }
                    }
                    c = c.getSuperclass();
                    if (c == null) break;
                }
                if (c == null) return handle;
            }
            if (peerMethodClass != null && peerMethodClass.isInstance(p) && !failed) {
                final Object widget = getPeerMethod.invoke(p, new Object[]{});

                if (getHandleMethod == null && widget != null) {
                    lockMethod = widget.getClass().getMethod(Internals.decodeString((Object) ""), (Class[]) null);
                    unlockMethod = widget.getClass().getMethod(LabelledFilter.decode(""), (Class[]) null);
                    getHandleMethod = widget.getClass().getMethod(Internals.decodeString((Object) ""), (Class[]) null);
                    getHandleMethod.setAccessible(true);
                }

                try {
                    lockMethod.invoke(widget, (Object[]) null);
                    final Integer i = (Integer) getHandleMethod.invoke(widget, (Object[]) null);
                    handle = i.intValue();
                } finally {
                    unlockMethod.invoke(widget, (Object[]) null);
                }
            }
        } catch (Throwable _ignored) {
            Log.logInfo(LabelledFilter.decode("")+component+Internals.decodeString((Object) "")+_ignored);
            handle = 0;
        }
        return handle;
    }

    public static int getPeerFieldHandle(Component component) {
        int handle = 0;

        if (component == null) return handle;

        ComponentPeer p;
        boolean failed = false;

        try {
            p = component.getPeer();
            if (p == null)
                return handle;
            if (peerHandleField == null) {
                Class c = p.getClass();
                while (true) {
                    if (c.getName().equals(Internals.decodeString((Object) ""))) {
                        try {
                            peerClass = c;
                            peerHandleField = c.getDeclaredField(LabelledFilter.decode(""));
                            peerHandleField.setAccessible(true);
                            break;
                        } catch (Throwable _ignored) {
                            failed = true;
                            break;
                        }
                    }
                    c = c.getSuperclass();
                    if (c == null) break;
                }
                if (c == null) return handle;
            }
            if (!peerClass.isInstance(p) || failed)
                return handle;
            long h = peerHandleField.getLong(p);
            handle = (int) h;
        } catch (Throwable e) {
            handle = 0;
            if (!failed) {
                Log.logInfo(Internals.decodeString((Object) "")+component+LabelledFilter.decode("")+e);
            }
        }
        return handle;
    }

    public static native int getHWND(Component component, String path);

    public static native int getProcessId();

    public static Object[] getChildren(Object o) {
        Container component, container = null;
        final ArrayList container_widgets = new ArrayList();
        String cln;

        if (!(o instanceof Container)) {
            return new Object[0];
        }
        container = (Container) o;

        if (container instanceof RootPaneContainer) {
            final RootPaneContainer root = (RootPaneContainer) container;
            final Container rp = root.getContentPane().getParent();
            final int count = rp.getComponentCount();
            for (int k = 0; k < count; k++) {
                final Component child = rp.getComponent(k);
                if (child == root.getContentPane()) continue;
                if (child instanceof JPanel && ((JPanel)child).getComponentCount() == 1)
                    container_widgets.add(((JPanel)child).getComponent(0));
                else
                    container_widgets.add(child);
            }
            if (root.getGlassPane() instanceof Container) {
                component = (Container) root.getGlassPane();
                if (component.isVisible() && component.getComponentCount() > 0)
                    collectChildComponents(component, container_widgets);
            }

            component = root.getContentPane();

            if (component != null && component.getComponentCount() > 0 && component.getWidth() > 0) { // zero-size panel skipped
                container = component;
            }
        }

        cln = container.getClass().getName();
        if (cln.equals(Internals.decodeString((Object) ""))||cln.equals(LabelledFilter.decode(""))) {
            if (container.getComponentCount() >= 3) {
                if (container.getComponentCount() == 3) {
                    component = (Container) container.getComponent(2);
                    container = component;
                } else if (container.getComponentCount() == 4) {
                    container_widgets.add(container.getComponent(1));
                    container = (Container) container.getComponent(3);
                }
            }
        }

        collectChildComponents(container, container_widgets);

        return container_widgets.toArray();
    }

    public static Object[]getTrackedComponents() {
        final ArrayList l = new ArrayList();
        if (windowHandles != null) l.addAll(windowHandles.values());
        if (frameHandles != null) l.addAll(frameHandles.values());
        return l.toArray();
    }

    final void startWorker() throws InterruptedException {
        worker = new SocketServerThread(this);
        worker.start();
        worker.waitForStart();
    }

    public static void Init() {
        try {
            ConfigLoader.init();
            try {
                SecManager.Disable();
            } catch (Throwable _ignored) {
                Log.logMessage(Internals.decodeString((Object) ""));
            }
            Log.logMessage(LabelledFilter.decode(""));
            instance = new IndeedAutomation();
        } catch (Throwable sf) {
            Log.logInfo(LabelledFilter.decode("")+sf);
            sf.printStackTrace();
        } finally {
            try {
                SecManager.Enable();
            } catch (Throwable t) {
            }
            Log.logMessage(Internals.decodeString((Object) ""));
        }
    }

    public static void Shutdown() {
        try {
            SessionRegistry.closeAll();
        } catch (Throwable t) {
            Log.logNotice(Internals.decodeString((Object) "")+t);
        }
        final SocketServerThread wk = worker;
        worker = null;
        try {
            if (wk != null) wk.stopServer();
        } catch (Throwable t) {
            Log.logNotice(LabelledFilter.decode("")+t);
        }
        Object list[];
        synchronized(listeners) {
            list = listeners.toArray();
            listeners.clear();
        }
        if (list.length > 0) {
            try {
                final Toolkit tk = Toolkit.getDefaultToolkit();
                for (int i = 0; i < list.length; i++)
                    tk.removeAWTEventListener((AWTEventListener)list[i]);
            } catch (Throwable t) {
                Log.logNotice(Internals.decodeString((Object) "")+t);
            }
        }

        if (windowHandles != null) windowHandles.clear();
        if (frameHandles != null) frameHandles.clear();

        instance = null;
    }

}
