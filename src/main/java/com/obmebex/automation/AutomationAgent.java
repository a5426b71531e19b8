/*
 * Loads into a running Java process, either through main or through agentmain, sends its output to
 * a log file and records JRE details. It then finds the process's top-level windows and maps each
 * one to its native Windows handle. Setup runs in a thread group named "main" when one can be
 * found, and register threads repeat the window scan in other groups. A global AWT listener then
 * adds windows, and the parents of applets, as they send events. The two weak, synchronized maps
 * are the shared state that GetWindows, GetWindow, GetApplet and GetChildren read. Handles come
 * from JNA, with reflective peer lookups as fallbacks on 1.2 and 1.3 runtimes; the reflected
 * members are cached in static fields.
 */
package com.obmebex.automation;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

/**
 * The constructor does all the setup, and run is empty; the instance is kept in _inst.
 */
public class AutomationAgent implements Runnable {

    /**
     * Assigned by RunSocketServer. SetupRunner skips both the window scan and the server start
     * once it is non-null, so a later setup run does nothing.
     */
    static SocketServer srv;

    /**
     * Components are weak keys, mapped to their HWND. The values do not refer back to the keys, so
     * collected components drop out of the maps. They are synchronized, as the AWT listener adds to
     * them while socket requests read them.
     */
    static Map appletMap;
    /**
     * The paths shown put an entry only when its handle is non-zero and not already stored as a
     * value.
     */
    static Map windowMap;

    //maintain a global reference to the agent
    //so that the runtime won't GC it.
    static AutomationAgent _inst;

    /**
     * True when java.version starts with "1.2" or "1.3"; it turns on the reflective fallbacks in
     * getHandle.
     */
    static boolean isClassicJava = false;
    /**
     * Starts as the whole boot library path and is narrowed by EnsureCorrectJrePath; here it is
     * only printed.
     */
    static String jrePath;

    /**
     * Found on the first getHandleClassic call that succeeds and reused afterwards; while the
     * field is still null, each call repeats the class search.
     */
    static Field WComponentPeer_hwnd = null;
    static Class WComponentPeer = null;

    /**
     * Set only once the getDrawingSurfaceInfo lookup has succeeded, so a null here makes
     * getHandleClassicAlt return 0.
     */
    static Class WCanvasPeer = null;
    /**
     * The DrawingSurfaceInfo methods are looked up on the class of the first non-null info object
     * and reused for later ones.
     */
    static java.lang.reflect.Method WCanvasPeer_getDrawingSurfaceInfo = null;
    static java.lang.reflect.Method DrawingSurfaceInfo_lock = null;
    static java.lang.reflect.Method DrawingSurfaceInfo_unlock = null;
    static java.lang.reflect.Method DrawingSurfaceInfo_getHwnd = null;

    public AutomationAgent() {

        try {

            String arch = System.getProperty("sun.arch.data.model");

            // The property may be absent, and then "32" is printed.
            System.out.println("platform is '" + (arch != null ? arch : "32") + "'");

            jrePath = System.getProperty("sun.boot.library.path");
            // If sun.boot.library.path is null, split throws inside EnsureCorrectJrePath. The
            // catch below then skips the process and version lines, so isClassicJava stays false.
            EnsureCorrectJrePath();

            System.out.println("JRE-PATH: " + jrePath);
            System.out.println("process: " + getProcessId());

            String javaVersion = System.getProperty("java.version");

            System.out.println("java ver: " + javaVersion);

            // For example, "1.3.1_20" gives true, while "1.8.0_202" or a missing property gives
            // false.
            isClassicJava = (javaVersion != null) && (javaVersion.startsWith("1.3") || javaVersion.startsWith("1.2"));

        } catch (Throwable ex) {
            // A failure here is only logged; the maps and the window setup in the second block
            // still run.
            System.out.println("init failed: " + ex);
        }

        try {

            //setup the window / applet map
            appletMap = Collections.synchronizedMap(new WeakHashMap());
            windowMap = Collections.synchronizedMap(new WeakHashMap());

            // If the calling thread is already in a group named "main", setup runs inline.
            // Otherwise that group is searched for among the caller's subgroups.
            final ThreadGroup myGroup = Thread.currentThread().getThreadGroup();

            //ensure the SWT dispatcher thread is initialized
            SwtUiDispatch.EnsureInit();

            if (myGroup.getName().equals("main")) {
                System.out.println("setup from tg main (direct)");
                new SetupRunner().run();
            } else {
                boolean done = false;
                // The extra slot gives enumerate some room; groups beyond the array length are
                // silently left out.
                final ThreadGroup[] tgs = new ThreadGroup[myGroup.activeGroupCount() + 1];

                int tgsLen = myGroup.enumerate(tgs); //recursively collects all sub-groups

                for (int i = 0; i < tgsLen; i++) {
                    final ThreadGroup tg = tgs[i];
                    // Groups that come before "main" in the array get a register thread in
                    // themselves and in all their subgroups. Because of the break, groups after
                    // "main" are never visited.
                    if (!tg.getName().equals("main")) {
                        StartWindowRegisterInAllSubGroups(tg, true);
                        continue;
                    }
                    final ThreadGroup mainThreadGroup = tg;
                    // The setup thread is created in the main group, so the threads it starts
                    // belong to that group.
                    final Thread setupThread = new Thread(mainThreadGroup, new SetupRunner());
                    System.out.println("setup from tg main");
                    setupThread.start();
                    //wait for the setup to complete
                    //before we start spawning off threads in its group
                    setupThread.join(10000);
                    // self is false because SetupRunner has already scanned from the main group,
                    // so only its subgroups get register threads.
                    StartWindowRegisterInAllSubGroups(tg, false);
                    done = true;
                    break;
                }

                // Reached when no subgroup is named "main"; setup then runs on the caller's own
                // thread.
                if (!done) {
                    System.out.println("tg main not found, running fallback setup from tg " + myGroup.getName());
                    new SetupRunner().run();
                }
            }
        } catch (Throwable ex) {
            // This also catches an InterruptedException from join, which ends the loop early.
            System.out.println("init part II failed: " + ex);
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Entry point when attached at runtime; agentArgs and inst are ignored, and main receives
     * null.
     */
    public static void agentmain(String agentArgs, Instrumentation inst)
            throws Exception {

        System.out.println("Agent loaded");
        main(null);
    }

    /**
     * Output is redirected before anything else so that all later prints go to the log. Enable
     * sits in finally, so it runs even if the constructor throws.
     */
    public static void main(String[] args) {

        try {
            // The relative name resolves against the process's working directory, and PrintStream
            // truncates an existing file. If it can't be opened, output stays on the previous
            // stream.
            final String fileName = "automation.log";

            try {
                final PrintStream out = new PrintStream(fileName);

                System.setOut(out);
            } catch (FileNotFoundException e) {
                System.out.println("" + e);
            }

            SecManager.Disable();

            System.out.println("main entry point");

            _inst = new AutomationAgent();
        } finally {
            SecManager.Enable();
            System.out.println("init complete");
        }
    }

    /**
     * toArray on the synchronized entry set takes the map's lock, so it copies a consistent
     * snapshot. Each handle is returned as a boxed long. The order follows WeakHashMap iteration,
     * not the order of registration.
     */
    public static Object[] GetWindows() {
        Object[] windowSet = windowMap.entrySet().toArray();
        Object[] handles = new Object[windowSet.length];

        for (int i = 0; i < windowSet.length; i++) {
            Map.Entry entry = (Map.Entry) windowSet[i];
            System.out.println(entry.getValue());
            System.out.println(Pointer.nativeValue((((WinDef.HWND) entry.getValue()).getPointer())));
            handles[i] = Pointer.nativeValue(((WinDef.HWND) entry.getValue()).getPointer());
        }

        return handles;
    }

    /**
     * The handle is recomputed for each key instead of using the stored value. If nothing matches,
     * the first snapshot entry is returned, so null comes back only when the map is empty. For
     * example, an unknown handle with two windows registered returns whichever window iterates
     * first.
     */
    public static Component GetWindow(int hwnd) {
        Object[] windowSet = windowMap.entrySet().toArray();

        for (int i = 0; i < windowSet.length; i++) {
            Map.Entry entry = (Map.Entry) windowSet[i];
            if (getHandle((Component) entry.getKey()).equals(new WinDef.HWND(new Pointer(hwnd)))) {
                return (Component) entry.getKey();
            }
        }

        if (windowSet.length > 0) {
            return (Component) ((Map.Entry) windowSet[0]).getKey();
        }
        return null;
    }

    /**
     * The same match as GetWindow, but with no fallback: an unknown handle is logged and null is
     * returned.
     */
    public static Component GetApplet(int hwnd) {
        Object[] appletSet = appletMap.entrySet().toArray();

        for (int i = 0; i < appletSet.length; i++) {
            Map.Entry entry = (Map.Entry) appletSet[i];
            if (getHandle((Component) entry.getKey()).equals(new WinDef.HWND(new Pointer(hwnd)))) {
                return (Component) entry.getKey();
            }
        }

        System.out.println("could not find applet for hwnd: " + hwnd);
        return null;
    }

    /**
     * A non-Container returns an empty array. For a root pane container, the result holds the
     * siblings of the content pane, then the children of a visible, non-empty glass pane, then the
     * children of the chosen main container.
     */
    public static Object[] GetChildren(Object comp) {

        ArrayList result = new ArrayList();

        if (comp instanceof Container) {

            Container cont = (Container) comp;

            if (cont instanceof RootPaneContainer) {
                //special case for Swing JFrame (and similar)
                //to make sure we get everything under the content pane

                RootPaneContainer frame = (RootPaneContainer) cont;

                // The content pane itself is skipped here, because its children are added at the
                // end when it becomes the main container.
                Container parentPane = frame.getContentPane().getParent();

                int childNum = parentPane.getComponentCount();

                for (int i = 0; i < childNum; i++) {

                    Component cand = parentPane.getComponent(i);

                    if (cand == frame.getContentPane()) continue;

                    // A JPanel with exactly one child is replaced by that child, which removes one
                    // wrapper level.
                    if (cand instanceof JPanel && ((JPanel) cand).getComponentCount() == 1) {
                        result.add(((JPanel) cand).getComponent(0));
                    } else {
                        result.add(cand);
                    }
                }

                if (frame.getGlassPane() instanceof Container) { //some swing apps place the GUI on the glass pane
                    Container glassPane = (Container) frame.getGlassPane();
                    if (glassPane.isVisible() && glassPane.getComponentCount() > 0) {
                        AddContainerChildren(glassPane, result);
                    }
                }

                Container newContCand = frame.getContentPane();

                //and only use it as the new main container if it contains valid child items
                if (newContCand != null && newContCand.getComponentCount() > 0 && newContCand.getWidth() > 0) {
                    cont = newContCand;
                }
            }

            //Oracle Forms apps seem to have a strange additional container here
            //but we don't want that one
            String fullTypeName = cont.getClass().getName();
            // With exactly 3 children, the third child becomes the container that gets listed.
            // With exactly 4, the second child is added directly and the fourth becomes the
            // container. With more than 4, cont stays as it is.
            if ((fullTypeName.equals("oracle.forms.engine.Main") || fullTypeName.equals("oracle.ewt.swing.JBufferedFrame")) && cont.getComponentCount() >= 3) {
                if (cont.getComponentCount() == 3) {
                    cont = (Container) cont.getComponent(2);
                } else if (cont.getComponentCount() == 4) {
                    result.add(cont.getComponent(1));
                    cont = (Container) cont.getComponent(3);
                }
            }

            AddContainerChildren(cont, result);

            return result.toArray();
        }

        return new Object[0]; //no children
    }

    /**
     * Appends the direct children of cont. A child whose class has one of the listed names and
     * that has exactly one child is flattened by recursing into it. If that single child's size
     * differs from the wrapper's, neither of them is added: a 200x100 wrapper around a 200x100
     * child yields the child, while a 180x100 child yields nothing.
     */
    static void AddContainerChildren(Container cont, ArrayList result) {

        int childNum = cont.getComponentCount();

        for (int i = 0; i < childNum; i++) {

            Component childComp = cont.getComponent(i);

            String fullTypeName = childComp.getClass().getName();
            if ((fullTypeName.equals("oracle.ewt.lwAWT.LWComponent") || fullTypeName.equals("oracle.ewt.EwtComponent"))
                    && childComp instanceof Container && ((Container) childComp).getComponentCount() == 1) {
                //these lightweight components are just meaningless wrappers
                //so we flatten the resulting tree to make the GUI model better approximate
                //what is actually shown on the screen
                Component onlyChild = ((Container) childComp).getComponent(0);
                if (onlyChild.getWidth() == childComp.getWidth() && onlyChild.getHeight() == childComp.getHeight()) {
                    AddContainerChildren((Container) childComp, result);
                }
                continue;
            }

            result.add(childComp);
        }
    }

    /**
     * A zero pointer means "no handle", and callers test for it with new Pointer(0). The result
     * comes from JNA first. On classic runtimes, the peer's hwnd field is tried next and the
     * drawing surface after that. Any throwable is logged and turned into a zero handle.
     */
    public static WinDef.HWND getHandle(final Component target) {

        if (target == null) {
            return new WinDef.HWND(new Pointer(0));
        }

        try {
            //Get HWND of the component
            WinDef.HWND hwnd = new WinDef.HWND();
            Pointer pointer = Native.getComponentPointer(target);
            hwnd.setPointer(pointer);

            if (pointer.equals(new Pointer(0)) && isClassicJava) {
                hwnd.setPointer(new Pointer(getHandleClassic(target)));
            }

            // This checks the pointer as it stands after the previous step, so the alternate
            // lookup runs only when the classic one also gave 0.
            if (hwnd.getPointer().equals(new Pointer(0)) && isClassicJava) {
                hwnd.setPointer(new Pointer(getHandleClassicAlt(target)));
            }

            return hwnd;
        } catch (Throwable t) {
            System.out.println("getHWND failed: " + t + " on component: " + target);
            return new WinDef.HWND(new Pointer(0));
        }
    }

    /**
     * Reads the long hwnd field declared in sun.awt.windows.WComponentPeer from the component's
     * peer through reflection. The cast to int keeps the low 32 bits.
     */
    public static int getHandleClassic(Component target) { //For Java 1.3 and lower
        if (target == null) {
            return 0;
        }

        boolean hwndPropNotFound = false;

        try {
            Object peer = target.getPeer();

            // getPeer returns null for a component that has no peer yet, for example one that was
            // never made displayable.
            if (peer == null) {
                return 0;
            }

            if (WComponentPeer_hwnd == null) {

                Class clz = peer.getClass();

                do {

                    // Walks up from the peer's class, because the field is declared on an ancestor
                    // class.
                    if (clz.getName().equals("sun.awt.windows.WComponentPeer")) {

                        try {

                            WComponentPeer = clz;
                            WComponentPeer_hwnd = clz.getDeclaredField("hwnd");
                            WComponentPeer_hwnd.setAccessible(true);
                            break;

                        } catch (Throwable t) {
                            hwndPropNotFound = true;
                            break;
                        }
                    }

                } while ((clz = clz.getSuperclass()) != null);

                //peer class hierarchy has no WComponentPeer
                if (clz == null) {
                    return 0;
                }
            }

            // The cached class may come from an earlier peer, so peers that aren't of that type
            // return 0.
            if (!WComponentPeer.isInstance(peer) || hwndPropNotFound) {
                return 0;
            }

            long hwnd = WComponentPeer_hwnd.getLong(peer);

            return (int) hwnd;
        } catch (Throwable t) {

            //hwnd property not found is not fatal
            if (!hwndPropNotFound) {
                System.out.println(" error in getHandleClassic: " + target + " " + t);
            }

            return 0;
        }
    }

    /**
     * Calls the peer's getDrawingSurfaceInfo, locks the info object, reads getHWnd and unlocks it.
     * The int result comes from unboxing the Integer that getHWnd returns.
     */
    public static int getHandleClassicAlt(Component target) { //fallback for Java 1.3 and lower
        if (target == null) {
            return 0;
        }

        boolean gdsNotFound = false;

        try {
            Object peer = target.getPeer();

            if (peer == null) {
                return 0;
            }

            if (WCanvasPeer_getDrawingSurfaceInfo == null) {

                Class clz = peer.getClass();

                do {

                    if (clz.getName().equals("sun.awt.windows.WCanvasPeer")) {
                        try {
                            WCanvasPeer_getDrawingSurfaceInfo = clz.getMethod("getDrawingSurfaceInfo");
                            WCanvasPeer_getDrawingSurfaceInfo.setAccessible(true);

                            WCanvasPeer = clz;

                            break;
                        } catch (Throwable t) {
                            gdsNotFound = true;
                            break;
                        }
                    }

                } while ((clz = clz.getSuperclass()) != null);

                //peer class hierarchy has no WCanvasPeer
                if (clz == null) {
                    return 0;
                }
            }

            // If getMethod failed, WCanvasPeer is still null, so this returns 0 even though the
            // hierarchy contained the class.
            if (WCanvasPeer == null || !WCanvasPeer.isInstance(peer) || gdsNotFound) {
                return 0;
            }

            Object drawingSurfaceInfo = WCanvasPeer_getDrawingSurfaceInfo.invoke(peer);

            if (DrawingSurfaceInfo_getHwnd == null && drawingSurfaceInfo != null) {
                DrawingSurfaceInfo_lock = drawingSurfaceInfo.getClass().getMethod("lock");
                DrawingSurfaceInfo_unlock = drawingSurfaceInfo.getClass().getMethod("unlock");
                DrawingSurfaceInfo_getHwnd = drawingSurfaceInfo.getClass().getMethod("getHWnd");
                DrawingSurfaceInfo_getHwnd.setAccessible(true);
            }

            try {
                DrawingSurfaceInfo_lock.invoke(drawingSurfaceInfo);
                int hwnd = (Integer) DrawingSurfaceInfo_getHwnd.invoke(drawingSurfaceInfo);

                return hwnd;

            } finally {
                // Unlocking in finally releases the lock even when getHWnd throws.
                DrawingSurfaceInfo_unlock.invoke(drawingSurfaceInfo);
            }

        } catch (Throwable t) {
            System.out.println("error in getHandleClassicAlt: " + target + " " + t);
            return 0;
        }
    }

    public static int getProcessId() {
        // Printed once during construction.
        return Kernel32.Instance.GetCurrentProcessId();
    }

    protected static void Log(String message) {
        System.out.println(message);
    }

    /**
     * Does nothing; the work happens in the constructor and in the inner runnables.
     */
    public void run() {

    }

    /**
     * Keeps the first ';'-separated entry that contains a file named jawt.dll. For "A;B", where
     * only B holds it, jrePath becomes "B"; if no entry matches, the full list stays.
     */
    private void EnsureCorrectJrePath() {
        String[] splittedJrePaths = jrePath.split(";");

        for (int i = 0; i < splittedJrePaths.length; i++) {
            String path = splittedJrePaths[i];
            File f = new File(path.concat("\\jawt.dll"));
            if (f.exists() && !f.isDirectory()) {
                jrePath = path;
                break;
            }
        }
    }

    /**
     * enumerate is recursive and each subgroup recurses again, so a nested group can be scanned
     * more than once. The containsValue checks keep these repeats from storing a handle twice.
     */
    void StartWindowRegisterInAllSubGroups(ThreadGroup tg, boolean self) {

        if (self) {
            try {
                final Thread regThread = new Thread(tg, new WindowRegisterRunner());
                System.out.println("window reg started in tg " + tg.getName());
                regThread.start();
                // Each wait lasts up to 10 seconds, one after another, so the total time grows
                // with the number of groups. An interrupt skips the wait, but the subgroups are
                // still visited.
                regThread.join(10000);
            } catch (InterruptedException e) {
            }
        }

        final ThreadGroup[] tgs = new ThreadGroup[tg.activeGroupCount() + 1];
        int tgsLen = tg.enumerate(tgs);

        for (int i = 0; i < tgsLen; i++) {
            StartWindowRegisterInAllSubGroups(tgs[i], true);
        }
    }

    /**
     * srv is assigned before start, so a later SetupRunner sees it as non-null. The caller blocks
     * until waitStartupComplete returns.
     */
    private void RunSocketServer() throws InterruptedException {

        srv = new SocketServer(this);
        srv.start();
        srv.waitStartupComplete();
    }

    /**
     * Registers every existing window that has a non-zero handle not yet stored, then adds a
     * global listener for component, window and paint events. Each call adds one more listener.
     */
    private void SetupInitialWindows() {

        System.out.println("retrieving windows");
        final Toolkit tk = Toolkit.getDefaultToolkit();

        try {
            // Called through reflection so that a runtime without Window.getWindows lands in the
            // catch below, which lists only frames.
            final java.lang.reflect.Method m = Window.class.getMethod("getWindows");
            final Window[] windows = (Window[]) m.invoke(null);

            System.out.println("window count: " + windows.length);

            for (int i = 0; i < windows.length; i++) {
                final Component target = windows[i];

                System.out.println();

                WinDef.HWND hwnd = getHandle(target);

                System.out.println("window hwnd: " + hwnd);
                System.out.println("window: " + target);

                System.out.println("window RECT: " + target.getBounds());
                System.out.println("window class: " + target.getClass());

                // A synchronizedMap uses itself as its lock, so this block makes the check and the
                // put one step with respect to the listener, which locks the same map.
                synchronized (windowMap) {
                    if (!hwnd.getPointer().equals(new Pointer(0)) && !windowMap.containsValue(hwnd)) {
                        windowMap.put(target, hwnd);
                    }
                }
            }
        } catch (Exception ex) {
            final Frame[] frames = Frame.getFrames();

            //fallback when getWindows isn't available
            for (int i = 0; i < frames.length; i++) {
                final Component target = frames[i];
                WinDef.HWND hwnd = getHandle(target);

                System.out.println("registering initial frame hwnd: " + hwnd + " comp: " + target.getClass());

                synchronized (windowMap) {
                    if (!hwnd.getPointer().equals(new Pointer(0)) && !windowMap.containsValue(hwnd)) {
                        windowMap.put(target, hwnd);
                    }
                }
            }
        }

        //listen to component, window and paint events
        tk.addAWTEventListener(new GlobalAwtListener(),
                AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK | AWTEvent.PAINT_EVENT_MASK);
    }

    /**
     * Scans windows and then starts the server, in that order, so the maps are filled before any
     * request arrives. An interrupt while waiting for the server is only logged.
     */
    class SetupRunner implements Runnable {

        public void run() {
            try {

                if (srv == null) {
                    SetupInitialWindows();

                    RunSocketServer();
                }

            } catch (InterruptedException ex) {
                System.out.println("failed to setup runner");
                System.out.println(ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Scans windows only and never starts the server. Any failure is logged and ends the thread.
     */
    class WindowRegisterRunner implements Runnable {

        public void run() {
            try {
                SetupInitialWindows();
            } catch (Throwable ex) {
                System.out.println("failed to register initial windows (indirect)");
                ex.printStackTrace();
            }
        }
    }

    private class GlobalAwtListener implements AWTEventListener {

        /**
         * Enable runs in finally, so every Disable is paired, even on an exception.
         */
        public void eventDispatched(AWTEvent evt) {

            SecManager.Disable();

            try {

                Container target;
                target = null;

                // The cast assumes a Component source. A ClassCastException is an Exception, so it
                // is caught and logged below.
                Component src = (Component) evt.getSource();
                Component srcParent = src.getParent();

                if (src instanceof java.applet.Applet) {
                    target = (java.applet.Applet) src;
                }

                // The parent test comes second, so an applet parent wins over an applet source. A
                // button inside an applet registers the applet's parent.
                if (srcParent instanceof java.applet.Applet) {
                    target = (java.applet.Applet) srcParent;
                }

                if (target != null) {
                    // The applet's parent is stored, not the applet. A null parent gets a zero
                    // handle and isn't stored.
                    target = target.getParent();
                    WinDef.HWND hwnd = getHandle(target);

                    if (!hwnd.getPointer().equals(new Pointer(0)) && !appletMap.containsValue(hwnd)) {
                        System.out.println("registering new Applet hwnd: " + hwnd + " comp: " + target.getClass());
                        appletMap.put(target, hwnd);
                    }

                    // Applet events return here and never reach windowMap.
                    return;
                }

                //General rules:
                //When we get to a window, that is what we typically want.
                //Otherwise we fall back to a regular container.

                //Some events have the window in the source, others in the parent of the source.
                if (src instanceof Window) {
                    target = (Window) src;
                } else if (srcParent instanceof Window && (srcParent.isVisible() || target == null)) {
                    target = (Window) srcParent;
                }

                //no window found, so fall back to a plain container
                if (target == null) {
                    // Starts with the source itself. A visible parent container then replaces it:
                    // an event from a JButton in a visible JPanel registers the panel.
                    if (src instanceof Container) {
                        target = (Container) src;
                    }
                    //the visible containing container takes precedence
                    if (srcParent instanceof Container && (srcParent.isVisible() || target == null)) {
                        target = (Container) srcParent;
                    }
                }

                if (target != null) {

                    // The same non-zero and not-yet-stored rule as SetupInitialWindows, under the
                    // same lock.
                    WinDef.HWND hwnd = getHandle(target);

                    synchronized (windowMap) {
                        if (!hwnd.getPointer().equals(new Pointer(0)) && !windowMap.containsValue(hwnd)) {
                            System.out.println("registering new Window hwnd: " + hwnd + " comp: " + target.getClass());
                            windowMap.put(target, hwnd);
                        }
                    }
                }
            } catch (Exception e) {
                // Only Exceptions are caught and logged; Errors pass to the caller after Enable
                // has run.
                System.out.println("unexpected error in GlobalAWTListener: " + e);
            } finally {
                SecManager.Enable();
            }
        }

    }
}
