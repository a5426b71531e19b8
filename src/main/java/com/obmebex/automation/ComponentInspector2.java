/*
 * Answers numbered automation requests about a running AWT/Swing user interface. It lists windows,
 * finds components by rule query or by screen point, reads and writes properties, measures bounds,
 * drives trees, tables and lists, and synthesizes mouse events. execute hands the object to
 * invokeAndWait so run executes on the event dispatch thread, and invokeCommand picks a branch by
 * command code, leaving the answer in result and any exception in error. Many branches first offer
 * the component to the registered accessor handlers and fall back to built-in Swing handling when
 * none answers. Query lookups choose matching roots from the agent's window and applet tables,
 * then descend through children rule by rule. Point lookups pick a window under the point and
 * hit-test inward through root panes and viewports, sharing lastWindow and a per-class ignore
 * cache across calls.
 */
package com.obmebex.automation;

import com.obmebex.automation.awtmonitor.Internals;
import com.sun.jna.Pointer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.AbstractButton;
import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Works as a ReflectionHandler and as a Runnable, so execute can pass the object itself to
 * invokeAndWait; the static fields below are shared by every instance and every thread that uses
 * the class.
 */
public class ComponentInspector2 extends ReflectionHandler implements Runnable {
    /**
     * Identity of the ignored-class list the cache was last filled for; isIgnoredClass compares by
     * reference, so replacing the list with one of equal contents still clears the cache.
     */
    private static List cachedEnabledNames;
    /**
     * Window most recently chosen by findWindowAt or findWindowAtPoint; those methods set it to
     * null when their candidate list comes out empty.
     */
    private static Window lastWindow;
    /**
     * Maps a fully qualified class name to Boolean.TRUE or Boolean.FALSE as computed by
     * isIgnoredClass; every read, write and clear of it synchronizes on the map itself.
     */
    private static final Map ignoreClassCache;
    /**
     * Command codes; each constant's value equals the command number it names in invokeCommand,
     * where the same numbers appear as literals.
     */
    static final int CODE_9 = 9;
    static final int CODE_10 = 10;
    static final int CODE_11 = 11;
    static final int CODE_12 = 12;
    static final int CODE_13 = 13;
    static final int CODE_5 = 5;
    static final int CODE_6 = 6;
    static final int CODE_7 = 7;
    static final int CODE_96 = 96;
    static final int CODE_97 = 97;
    static final int CODE_98 = 98;
    static final int CODE_99 = 99;
    static final int CODE_0 = 0;
    static final int CODE_2 = 2;
    static final int CODE_3 = 3;
    static final int CODE_4 = 4;

    static {
        // Every handler loop in this class stops at the first accessor that accepts the component
        // and gives a usable answer, so the order in which handlers yields these accessors decides
        // which one wins when several accept the same component.
        register(new ComponentLocator4());
        register(new ScrollHelper());
        register(new ComponentProbe());
        register(new TreeRowRecorder());
        register(new ListItemAccessor());
        register(new ListItemRecorder());
        register(new ListItemHandler());
        register(new WindowLocator());
        register(new CellHandler());
        register(new ComponentInspector());
        register(new ComboBoxPropertyAccessor());
        register(new TabbedPaneAdapter());
        register(new ComponentPropertyAccessor());
        register(new BizFlowCellHandler());
        register(new ComponentLocator2());
        register(new ComponentLocator());
        register(new TabbedPaneHandler2());
        register(new TabbedPaneAccessor());
        register(new TabbedPaneHandler());
        register(new JTableHandler());
        register(new TableHeaderAdapter());
        register(new JTreeAccessor());
        register(new JListRecorder());
        register(new ListAccessor());
        register(new ComboBoxAdapter());
        register(new AccessibleNodeAdapter());
        register(new ComponentLocator3());
        register(new TextLocator());
        register(new AccessibleTreeInspector());
        // Initial values for the shared lookup state; the cache map must exist before the first
        // hit test reaches isIgnoredClass.
        lastWindow = null;
        ignoreClassCache = new HashMap();
        cachedEnabledNames = null;
    }

    /**
     * Label placed in the third slot of a hit result: the component's own name when it is set and
     * non-empty, otherwise its short class name, so an unnamed JButton yields JButton.
     */
    private static String getComponentName(Component c) {
        String name = c.getName();
        if (name != null && name.length() > 0) {
            return name;
        } else {
            name = getComponentClassName(c);
            return name;
        }
    }

    /**
     * Finds the deepest visible, non-ignored component under a point given in this container's
     * coordinates. Children are checked in getComponents order and the first one containing the
     * point wins; its location is subtracted before recursing, so a point (15,25) in a container
     * whose child sits at (10,20) becomes (5,5) in the child. Returns null when the container
     * itself misses the point, and the container when no child qualifies or any error occurs.
     */
    private static Component findComponentIn(Container container, int x, int y) {
        if (!container.contains(x, y)) {
            return null;
        } else {
            try {
                if (container.getComponentCount() > 0) {
                    Component[] components = container.getComponents();
                    int i = 0;

                    for (int count = components.length; i < count; ++i) {
                        Component component = components[i];
                        // Invisible children are skipped even when their bounds contain the point.
                        if (component != null && component.isVisible()) {
                            // getLocation is in the container's coordinates, so subtracting it
                            // moves the point into the child's own space for the contains test and
                            // the recursion.
                            Point componentLocation = component.getLocation();
                            if (component.contains(x - componentLocation.x, y - componentLocation.y)) {
                                // An ignored child is logged and passed over, so the search
                                // continues with later siblings instead of stopping at it.
                                if (isIgnoredClass(component)) {
                                    Log.logDebug(WeakKeyMap.decryptString("") + component.getClass().getName());
                                } else {
                                    // A non-container child ends the descent; a container
                                    // recurses, and that call returns the container itself when
                                    // none of its own children is hit.
                                    return component instanceof Container ? findComponentIn((Container) component,
                                            x - componentLocation.x, y - componentLocation.y) : component;
                                }
                            }
                        }
                    }
                }

                return container;
            } catch (Throwable t) {
                // Any failure while walking the children degrades to reporting this container
                // rather than no hit at all.
                return container;
            }
        }
    }

    /**
     * Short class name used in filters and ids. getSimpleName is empty for anonymous classes, so
     * those fall back to the binary name after its last package dot, turning com.x.Panel$1 into
     * Panel$1.
     */
    private static String getComponentClassName(Component c) {
        String className = c.getClass().getSimpleName();
        if (className == null || className.length() == 0) {
            className = c.getClass().getName();
            int index = className.lastIndexOf(0x2e);
            if (index != -1) {
                // 5 % 4 is 1, so the substring starts just after the dot itself.
                className = className.substring(index + 5 % 4);
            }
        }

        return className;
    }

    /**
     * Decides whether a component satisfies one rule. Its short class name must match the filter
     * name directly or through matchesTypeName; then every condition except two reserved keys must
     * accept the component's current property value. A property that reads as null is absent from
     * the map, so its condition is tested against null. Failures are logged with the offending
     * values, and windows and applet roots also log every verdict.
     */
    private boolean isMatchingFilter(Component c, Filter filter) {
        String className = getComponentClassName(c);
        // The name check runs first, so no reflective property read happens for components of the
        // wrong class.
        boolean matches = filter.matchesName(className) || matchesTypeName(filter.name, className);
        if (!matches) {
            return false;
        }

        // collect the current values of all filtered properties
        Map properties = new HashMap();
        Iterator it = filter.conditions.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            // Two reserved keys are skipped here and in the checks below; they are never read as
            // component properties.
            if (ObjectIdCache.decodeString("").equals(key)) {
                continue;
            }
            if (WeakKeyMap.decryptString("").equals(key)) {
                continue;
            }
            String propValue = this.getComponentProperty(c, key);
            if (propValue != null) {
                properties.put(key, propValue);
            }
        }

        // All remaining conditions must hold; the loop stops at the first failing one, so later
        // conditions in iteration order are not evaluated.
        boolean result = true;
        Iterator it2 = filter.conditions.entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry entry = (Map.Entry) it2.next();
            String propName = (String) entry.getKey();
            if (ObjectIdCache.decodeString("").equals(propName) || WeakKeyMap.decryptString("").equals(propName)) {
                continue;
            }
            if (ObjectIdCache.decodeString("").equals(propName)) {
                continue;
            }
            String propValue = (String) properties.get(propName);
            Condition condition = (Condition) entry.getValue();
            if (!condition.matches2(propValue)) {
                result = false;
                break;
            }
        }

        // Diagnostic only: rebuilds the list of failing conditions with actual and expected values
        // for the debug log, without changing the result.
        if (!result) {
            String name = c.getName();
            String text = this.getComponentProperty(c, "");
            StringBuilder sb = new StringBuilder();
            sb.append(WeakKeyMap.decryptString("")).append(className).append(ObjectIdCache.decodeString(""));
            if (name != null) {
                sb.append(WeakKeyMap.decryptString("")).append(name);
            }
            // Text of 50 characters or more is left out of the log line.
            if (text != null && text.length() < 50) {
                sb.append(ObjectIdCache.decodeString("")).append(text);
            }
            sb.append(WeakKeyMap.decryptString(""));
            Iterator it3 = filter.conditions.keySet().iterator();
            while (it3.hasNext()) {
                String pname = (String) it3.next();
                if (ObjectIdCache.decodeString("").equals(pname)) {
                    continue;
                }
                if (WeakKeyMap.decryptString("").equals(pname)) {
                    continue;
                }
                Condition cond = (Condition) filter.conditions.get(pname);
                String actualValue = (String) properties.get(pname);
                if (!cond.matches2(actualValue)) {
                    sb.append(ObjectIdCache.decodeString("")).append(pname)
                            .append(WeakKeyMap.decryptString(""))
                            .append(actualValue == null ? ObjectIdCache.decodeString("") : actualValue)
                            .append(WeakKeyMap.decryptString(""))
                            .append(cond.operator).append(ObjectIdCache.decodeString(""))
                            .append(cond.expected).append(WeakKeyMap.decryptString(""));
                }
            }
            Log.logDebug(sb.toString());
        }

        // Root candidates are logged whether or not they matched, since findElements picks its
        // starting windows and applets through these checks.
        if (c instanceof Window || AutomationAgent.appletMap != null && AutomationAgent.appletMap.containsKey(c)) {
            String name = c.getName();
            String text = this.getComponentProperty(c, "");
            Log.logDebug(ObjectIdCache.decodeString("") + className + WeakKeyMap.decryptString("") + name
                    + ObjectIdCache.decodeString("") + text + WeakKeyMap.decryptString("") + filter
                    + ObjectIdCache.decodeString("") + result);
        }

        return result;
    }

    /**
     * Hit-tests screen point (x,y) inside target and returns a triple of component, scaled screen
     * bounds and display name. The root pane is searched first, then target as a plain container;
     * if neither yields a hit, or the point cannot be converted, target itself is returned with
     * its own bounds.
     */
    private static Object[] hitTest(Component target, int x, int y) {
        Point pt = new Point(x, y);

        try {
            // pt becomes target-relative; if the conversion throws, target is reported with its
            // own bounds.
            SwingUtilities.convertPointFromScreen(pt, target);
        } catch (Throwable t) {
            return newHitResultWithBounds(target, getScaledScreenBounds(target));
        }

        if (target instanceof RootPaneContainer) {
            try {
                JRootPane root = ((RootPaneContainer) target).getRootPane();
                if (root != null) {
                    // The point is converted again relative to the root pane, whose origin can
                    // differ from the window's because of insets.
                    Point rootPt = new Point(x, y);
                    SwingUtilities.convertPointFromScreen(rootPt, root);
                    // hitTestInViewport never returns null for a non-null component, so any
                    // component the root pane yields ends the search here.
                    Object result = hitTestInViewport(findComponentIn(root, rootPt.x, rootPt.y), x, y);
                    if (result != null) {
                        return (Object[]) result;
                    }
                }
            } catch (Throwable t) {
            }
        }

        if (target instanceof Container) {
            try {
                // Same descent without the root pane, for containers that are not
                // RootPaneContainers or when the root pane missed the point.
                Component deepTarget = findComponentIn((Container) target, pt.x, pt.y);
                Object result = hitTestInViewport(deepTarget, x, y);
                if (result != null) {
                    return (Object[]) result;
                }

                Component hit = findComponentIn((Container) target, pt.x, pt.y);
                result = hitTestInViewport(hit, x, y);
                if (result != null) {
                    return (Object[]) result;
                }
            } catch (Throwable t) {
            }
        }

        return newHitResultWithBounds(target, getScaledScreenBounds(target));
    }

    /**
     * Refines a component found by findComponentIn. For a JViewport the search continues inside
     * the scrolled view; otherwise, and when the view yields nothing new, each accepting accessor
     * may return a more precise component and rectangle pair. Returns null only when target is
     * null.
     */
    private static Object[] hitTestInViewport(Component target, int x, int y) {
        if (target == null) {
            return null;
        } else if (target instanceof JViewport) {
            try {
                JViewport vp = (JViewport) target;
                Component view = vp.getView();
                // A view that is missing or not showing is not searched, and the viewport itself
                // goes on to the accessors below.
                if (view != null && view.isShowing()) {
                    Point vpPt = new Point(x, y);
                    SwingUtilities.convertPointFromScreen(vpPt, vp);
                    Point viewPos = vp.getViewPosition();
                    // Adds the scroll offset to map viewport coordinates into view coordinates: a
                    // point at (50,60) in a viewport whose view position is (0,300) lands at
                    // (50,360) in the view.
                    Point viewPt = new Point(vpPt.x + viewPos.x, vpPt.y + viewPos.y);
                    boolean viewContains = view.contains(viewPt);
                    Component deepTarget = null;
                    // Containers are searched by findComponentIn, which also applies the ignore
                    // list; a non-container view counts only if it contains the point.
                    if (view instanceof Container) {
                        deepTarget = findComponentIn((Container) view, viewPt.x, viewPt.y);
                    } else if (viewContains) {
                        deepTarget = view;
                    }

                    // Landing on the viewport again adds nothing, so that case falls through to
                    // the accessors for the viewport itself.
                    if (deepTarget != null && deepTarget != target) {
                        Iterator inner = ComponentInspector2.handlers.iterator();

                        while (inner.hasNext()) {
                            Accessor innerAcc = (Accessor) inner.next();
                            if (innerAcc.accepts(deepTarget)) {
                                Object[] innerHit = innerAcc.hitTest(deepTarget, x, y);
                                // Only a two-element answer whose first element is a component is
                                // used; its second element is cast to Rectangle and used as
                                // returned, without going through getScaledScreenBounds.
                                if (innerHit != null && innerHit.length == 2 && innerHit[0] instanceof Component) {
                                    return newHitResultWithBounds((Component) innerHit[0], (Rectangle) innerHit[1]);
                                }
                            }
                        }

                        // No accessor refined the deeper view component, so it is reported with
                        // its own scaled screen bounds.
                        return newHitResultWithBounds(deepTarget, getScaledScreenBounds(deepTarget));
                    }
                }
            } catch (Throwable t) {
            }
        }

        // Non-viewport targets, and viewports whose view gave no distinct hit, are offered to the
        // accessors directly; the first accepting accessor with a well-formed answer wins.
        Iterator it = ComponentInspector2.handlers.iterator();

        while (it.hasNext()) {
            Accessor acc = (Accessor) it.next();
            if (acc.accepts(target)) {
                Object[] result = acc.hitTest(target, x, y);
                if (result != null && result.length == 2 && result[0] instanceof Component) {
                    return newHitResultWithBounds((Component) result[0], (Rectangle) result[1]);
                }
            }
        }

        return newHitResultWithBounds(target, getScaledScreenBounds(target));
    }

    /**
     * Two-element pair that addComponentHit appends to query results.
     */
    private static Object[] newHitResult(Component target, Rectangle screenBounds) {
        return new Object[]{target, screenBounds};
    }

    /**
     * Three-element form returned by the hit tests; the extra name comes from getComponentName.
     */
    private static Object[] newHitResultWithBounds(Component target, Rectangle screenBounds) {
        return new Object[]{target, screenBounds, getComponentName(target)};
    }

    /**
     * Screen rectangle of c: the screen position of its origin with its own width and height,
     * passed through RectangleUtil.scaleRectangle. If the conversion to screen fails, the origin
     * stays at (0,0) while the size is kept.
     */
    private static Rectangle getScaledScreenBounds(Component c) {
        Rectangle bounds = c.getBounds();
        Point loc = new Point(0, 0);

        try {
            SwingUtilities.convertPointToScreen(loc, c);
        } catch (Throwable t) {
        }

        Rectangle screenBounds = new Rectangle(loc.x, loc.y, bounds.width, bounds.height);
        return RectangleUtil.scaleRectangle(screenBounds);
    }

    /**
     * Resolves the component under screen point (x,y). A non-zero targetHash is looked up in the
     * agent's window and applet tables first and used only while it is showing; otherwise the
     * window search, then the applet search, supplies the start. Returns null when none of them
     * finds anything, and otherwise the hit-test triple.
     */
    private static Object[] findElementAt(int x, int y, int targetHash) {
        Object target = null;
        // Zero means no hint was given, matching the default the command 99 branch uses.
        if (targetHash != 0) {
            target = findComponentByHash(targetHash);
            if (target instanceof Component && !((Component) target).isShowing()) {
                target = null;
            }
        }

        if (target == null) {
            target = findWindowAt(x, y);
        }

        if (target == null) {
            target = findComponentAtPoint(x, y);
        }

        if (target == null) {
            return null;
        } else {
            Object[] result = hitTest((Component) target, x, y);
            return result;
        }
    }

    /**
     * Returns the first showing window in the agent's window table whose class name contains a
     * fixed substring and whose screen rectangle contains (x,y). The entry set is copied to an
     * array before the scan, and the table's iteration order decides among several hits.
     */
    private static Window findWindowContaining(int x, int y) {
        Object[] values = null;
        if (AutomationAgent.windowMap == null) {
            return null;
        } else {
            values = AutomationAgent.windowMap.entrySet().toArray();
            if (values == null) {
                return null;
            } else {
                for (int i = 0; i < values.length; ++i) {
                    Object key = ((Map.Entry) values[i]).getKey();
                    if (key instanceof Window) {
                        Window w = (Window) key;
                        if (w != null && w.isShowing() && w.getClass().getName().indexOf(ObjectIdCache
                                .decodeString("")) != -1) {
                            // Only the window's size is taken from getBounds; its position comes
                            // from the screen conversion below.
                            Rectangle bounds = w.getBounds();
                            Point screenOrigin = new Point(0, 0);

                            try {
                                SwingUtilities.convertPointToScreen(screenOrigin, w);
                            } catch (Throwable t) {
                                // A window whose screen position cannot be computed is skipped.
                                continue;
                            }

                            if ((new Rectangle(screenOrigin.x, screenOrigin.y, bounds.width, bounds.height)).contains(x, y)) {
                                return w;
                            }
                        }
                    }
                }

                return null;
            }
        }
    }

    /**
     * Picks the window under screen point (x,y). A window passing findWindowContaining's
     * class-name test wins outright; otherwise every showing window in the agent's table whose
     * screen rectangle contains the point is collected, sorted with RecordComparator, and the
     * first is chosen. Without a window table, or when nothing is found, Window.getWindows is
     * searched only when Internals.hasBlockedProperty() is true.
     */
    private static Window findWindowAt(int x, int y) {
        if (AutomationAgent.windowMap == null) {
            return Internals.hasBlockedProperty() ? findWindowAtPoint(x, y) : null;
        } else {
            Window hit = findWindowContaining(x, y);
            if (hit != null) {
                // A window found by the class-name test is remembered and returned without
                // sorting.
                lastWindow = hit;
                return hit;
            } else {
                Object[] values = AutomationAgent.windowMap.entrySet().toArray();
                if (values == null) {
                    return null;
                } else {
                    ArrayList list = new ArrayList();

                    Rectangle bounds;
                    Point screenOrigin;
                    for (int i = 0; i < values.length; ++i) {
                        Object key = ((Map.Entry) values[i]).getKey();
                        if (key instanceof Window) {
                            Window w = (Window) key;
                            if (w != null && w.isShowing()) {
                                bounds = w.getBounds();
                                if (bounds.contains(x - bounds.x + bounds.x, y - bounds.y + bounds.y)) {
                                }

                                screenOrigin = new Point(0, 0);

                                try {
                                    SwingUtilities.convertPointToScreen(screenOrigin, w);
                                } catch (Throwable t) {
                                    continue;
                                }

                                // The screen rectangle from the converted origin and the window
                                // size is the test that decides membership.
                                Rectangle screen = new Rectangle(screenOrigin.x, screenOrigin.y, bounds.width, bounds.height);
                                if (screen.contains(x, y)) {
                                    list.add(new Record(w));
                                }
                            }
                        }
                    }

                    if (list.isEmpty()) {
                        lastWindow = null;
                        return Internals.hasBlockedProperty() ? findWindowAtPoint(x, y) : null;
                    } else {
                        Collections.sort(list, new RecordComparator());
                        Window window = ((Record) list.get(0)).win;
                        Window prevWindow = window;
                        lastWindow = window;
                        return prevWindow;
                    }
                }
            }
        }
    }

    /**
     * Fallback window search over Window.getWindows, using each showing window's screen rectangle.
     * If enumerating windows throws, Frame.getFrames is used instead, with getBounds taken as the
     * rectangle. Candidates are ordered by RecordComparator, and the first becomes both lastWindow
     * and the result.
     */
    private static Window findWindowAtPoint(int x, int y) {
        ArrayList list = new ArrayList();

        try {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; ++i) {
                Window window = windows[i];
                if (window != null && window.isShowing()) {
                    Point screenOrigin = new Point(0, 0);

                    try {
                        SwingUtilities.convertPointToScreen(screenOrigin, window);
                    } catch (Throwable t) {
                        continue;
                    }

                    if ((new Rectangle(screenOrigin.x, screenOrigin.y, window.getWidth(), window.getHeight()))
                            .contains(x, y)) {
                        list.add(new Record(window));
                    }
                }
            }
        } catch (Throwable t) {
            // Frame.getFrames yields frames only, so dialogs are not found on this path.
            Frame[] awtFrames = Frame.getFrames();

            for (int i = 0; i < awtFrames.length; ++i) {
                Frame frame = awtFrames[i];
                if (frame != null && frame.isShowing() && frame.getBounds().contains(x, y)) {
                    list.add(new Record(frame));
                }
            }
        }

        if (list.isEmpty()) {
            lastWindow = null;
            return null;
        } else {
            Collections.sort(list, new RecordComparator());
            Window window = ((Record) list.get(0)).win;
            Window prevWindow = window;
            lastWindow = window;
            return prevWindow;
        }
    }

    /**
     * Searches the agent's applet table for showing components whose screen rectangle contains
     * (x,y) and returns the one with the longest parent chain, so a nested component beats one
     * that contains it. Because the comparison is >=, a later entry of equal depth replaces an
     * earlier one.
     */
    private static Component findComponentAtPoint(int x, int y) {
        if (AutomationAgent.appletMap == null) {
            return null;
        } else {
            Object[] values = AutomationAgent.appletMap.entrySet().toArray();
            Component component = null;
            int maxDepth = -1;
            if (values == null) {
                return null;
            } else {
                for (int i = 0; i < values.length; ++i) {
                    Object key = ((Map.Entry) values[i]).getKey();
                    if (key instanceof Component) {
                        Component w = (Component) key;
                        if (w != null && w.isShowing()) {
                            Rectangle bounds = w.getBounds();
                            Point screenOrigin = new Point(0, 0);

                            try {
                                SwingUtilities.convertPointToScreen(screenOrigin, w);
                            } catch (Throwable t) {
                                continue;
                            }

                            Rectangle screen = new Rectangle(screenOrigin.x, screenOrigin.y, bounds.width, bounds.height);
                            if (screen.contains(x, y)) {
                                int depth = getComponentDepth(w);
                                if (depth >= maxDepth) {
                                    maxDepth = depth;
                                    component = w;
                                }
                            }
                        }
                    }
                }

                return component;
            }
        }
    }

    // number of owners above the window, used by Record for sorting
    static int getWindowDepth(Window window) {
        // The count includes the window itself: a window with no owner gives 1, and a dialog owned
        // by it gives 2.
        Window ancestor = window;
        Window ptr = window;

        int depth;
        for (depth = 0; ancestor != null; ++depth) {
            ancestor = ptr.getOwner();
            ptr = ancestor;
        }

        return depth;
    }

    private static int getComponentDepth(Component component) {
        // Counts the component and all its parents: a component with no parent gives 1, and a
        // direct child of a top-level window gives 2.
        Component ancestor = component;
        Component ptr = component;

        int depth;
        for (depth = 0; ancestor != null; ++depth) {
            ancestor = ptr.getParent();
            ptr = ancestor;
        }

        return depth;
    }

    /**
     * Visibility as used in filters: the component must be showing and, when a JViewport is among
     * its ancestors, its bounds mapped into the nearest such viewport must overlap the viewport's
     * area from (0,0) to its width and height, so a row scrolled out of view reads false. Only the
     * nearest viewport is checked.
     */
    private boolean isComponentVisibleOnScreen(Component component) {
        boolean result = component.isShowing();
        Container parent = component.getParent();
        Container ancestor = parent;

        while (parent != null && result) {
            if (ancestor instanceof JViewport) {
                JViewport viewport = (JViewport) ancestor;
                Rectangle effectiveBounds = SwingUtilities
                        .convertRectangle(component.getParent(), component.getBounds(), viewport);
                Rectangle visibleRect = new Rectangle(0, 0, viewport.getWidth(), viewport.getHeight());
                // The conditional yields true or false: 5 % 4 != 0 is always true and 1 == 0
                // always false.
                result = result && visibleRect.intersects(effectiveBounds) ? 5 % 4 != 0 : 1 == 0;
                break;
            }

            parent = ancestor.getParent();
            ancestor = parent;
        }

        return result;
    }

    /**
     * Reads one property for filter matching, as a string. A few reserved keys are answered
     * directly: name, text through getComponentText, enabled state, on-screen visibility and
     * AbstractButton selection. Any other key is resolved by reflection on a no-arg method whose
     * name is built from the key. Returns null when no method is found, the call fails or it
     * returns null.
     */
    private String getComponentProperty(Component component, String property) {
        if (property == null) {
            return null;
        } else if (property.equals(WeakKeyMap.decryptString(""))) {
            return component.getName();
        } else if (property.equals("")) {
            // The empty key is the text property, which is why isMatchingFilter asks for "" when
            // it logs a component's text.
            return getComponentText(component);
        } else if (property.equals(ObjectIdCache.decodeString(""))) {
            return String.valueOf(component.isEnabled());
        } else if (property.equals(WeakKeyMap.decryptString(""))) {
            return String.valueOf(this.isComponentVisibleOnScreen(component));
        } else if (property.equals(ObjectIdCache.decodeString(""))) {
            // Components that are not AbstractButtons report false rather than null.
            boolean selected = component instanceof AbstractButton && ((AbstractButton) component).getModel()
                    .isSelected() ? 4 % 3 != 0 : 1 == 0;
            return String.valueOf(selected);
        } else {
            try {
                // try the getter, then the boolean getter, then the plain method name
                String methodName = WeakKeyMap.decryptString("") + Character.toUpperCase(property.charAt(0))
                        + property.substring(5 % 4);
                Method method = null;

                try {
                    // Each lookup failure is swallowed so the next name form is tried.
                    method = ReflectionUtils2.getMethod(component, methodName, new Class[]{});
                } catch (Exception e) {
                }

                if (method == null) {
                    methodName = ObjectIdCache.decodeString("") + Character.toUpperCase(property.charAt(0))
                            + property.substring(1);

                    try {
                        method = ReflectionUtils2.getMethod(component, methodName, new Class[]{});
                    } catch (Exception e) {
                    }
                }

                if (method == null) {
                    try {
                        method = ReflectionUtils2.getMethod(component, property, new Class[]{});
                    } catch (Exception e) {
                    }
                }

                if (method != null) {
                    Object value = method.invoke(component, new Object[]{});
                    // The value is compared as a string, so conditions see toString forms such as
                    // true or 42.
                    if (value != null) {
                        return value.toString();
                    }
                }
            } catch (Exception e) {
            }

            return null;
        }
    }

    /**
     * Normalized text for matching and ids: getComponentLabel's result trimmed, null when blank,
     * cut to 100 characters plus a fixed suffix when longer, then with one fixed substring
     * replaced. A label of 130 characters keeps its first 100.
     */
    private static String getComponentText(Component component) {
        String text = getComponentLabel(component);
        if (text != null) {
            text = text.trim();
            if (text.length() == 0) {
                text = null;
                return text;
            }

            if (text.length() > 100) {
                text = text.substring(0, 100) + ObjectIdCache.decodeString("");
            }

            text = text.replace(WeakKeyMap.decryptString(""), ObjectIdCache.decodeString(""));
        }

        return text;
    }

    /**
     * First non-empty label among: the title of a frame or dialog, getText of a button, label or
     * text component, two reflective no-arg methods whose result must be a String, and the
     * accessible name. Empty strings count as missing, so the result is never an empty string.
     */
    private static String getComponentLabel(Component c) {
        String label = null;
        if (c instanceof Frame) {
            label = ((Frame) c).getTitle();
        } else if (c instanceof Dialog) {
            label = ((Dialog) c).getTitle();
        } else if (c instanceof AbstractButton) {
            label = ((AbstractButton) c).getText();
        } else if (c instanceof JLabel) {
            label = ((JLabel) c).getText();
        } else if (c instanceof JTextComponent) {
            label = ((JTextComponent) c).getText();
        }

        if (label == null || label.length() == 0) {
            try {
                // getMethod finds only public methods, inherited ones included; any failure, a
                // missing method among them, moves on to the next source.
                Method method = c.getClass().getMethod(ObjectIdCache.decodeString(""), new Class[0]);
                Object result = method.invoke(c, new Object[0]);
                if (result instanceof String) {
                    label = (String) result;
                }
            } catch (Throwable t) {
            }
        }

        if (label == null || label.length() == 0) {
            try {
                Method method = c.getClass().getMethod(WeakKeyMap.decryptString(""), new Class[]{});
                Object result = method.invoke(c, new Object[0]);
                if (result instanceof String) {
                    label = (String) result;
                }
            } catch (Throwable t) {
            }
        }

        if (label == null || label.length() == 0) {
            if (c instanceof Accessible) {
                AccessibleContext context = ((Accessible) c).getAccessibleContext();
                if (context != null) {
                    label = context.getAccessibleName();
                }
            }
        }

        return label != null && label.length() > 0 ? label : null;
    }

    /**
     * Runs a rule query and returns a flat array of component and rectangle pairs, {null} when a
     * root was selected but no target found below it, or null when nothing matched. rules[0] picks
     * the roots and later rules descend through children. Roots come from three stages: visible
     * windows in the agent's window table, then applet components, then all windows found by
     * resolveWindowHits; a later stage runs only when earlier ones produced no hits and left
     * canCollect false.
     */
    private Object[] findElements(String query) {
        Log.logDebug(ObjectIdCache.decodeString("") + query);
        // RuleParser.parseRules turns the query into Filter objects, one per level of the search.
        List rules = RuleParser.parseRules(query);
        if (rules.isEmpty()) {
            Log.logDebug(WeakKeyMap.decryptString(""));
            return null;
        } else {
            int rootIndex = -1;

            Filter targetFilter;
            // The first rule carrying a marker key becomes the root rule; one key is removed from
            // its conditions, and any rules before it are dropped.
            for (int i = 0; i < rules.size(); ++i) {
                targetFilter = (Filter) rules.get(i);
                if (targetFilter.conditions != null && targetFilter.conditions
                        .containsKey(ObjectIdCache.decodeString(""))) {
                    rootIndex = i;
                    targetFilter.conditions.remove(WeakKeyMap.decryptString(""));
                    break;
                }
            }

            if (rootIndex > 0) {
                Log.logDebug(ObjectIdCache.decodeString("")
                        + rootIndex + WeakKeyMap.decryptString(""));
                // subList is a view on the parsed list; with three rules and rootIndex 1, two
                // rules remain and the marked one becomes rules[0].
                rules = rules.subList(rootIndex, rules.size());
            }

            Log.logDebug(ObjectIdCache.decodeString("")
                    + rules.size() + WeakKeyMap.decryptString(""));
            targetFilter = (Filter) rules.get(0);
            Log.logDebug(ObjectIdCache.decodeString("")
                    + targetFilter.name + WeakKeyMap.decryptString("") + targetFilter.priority);
            // A missing priority of -1 becomes 0, so by default only the first matching root is
            // used; priority 2 selects the third.
            int targetPriority = targetFilter.priority != -1 ? targetFilter.priority : 0;

            ArrayList potentialTargets = new ArrayList();
            boolean canCollect = false;
            ArrayList filteredWindows = new ArrayList();
            Iterator it;
            if (AutomationAgent.windowMap != null) {
                // Iterates over a copy of the window table's keys.
                it = new ArrayList(AutomationAgent.windowMap.keySet()).iterator();

                while (it.hasNext()) {
                    Object key = it.next();
                    if (key instanceof Window) {
                        Window wnd = (Window) key;
                        // Only visible windows are matched against the root rule.
                        if (wnd.isVisible()) {
                            boolean matches = this.isMatchingFilter(wnd, targetFilter);
                            Log.logDebug(ObjectIdCache.decodeString("")
                                    + wnd.getClass().getName() + WeakKeyMap.decryptString("") + matches);
                            if (matches) {
                                filteredWindows.add(wnd);
                            }
                        }
                    }
                }
            }

            int priorityCounter;
            boolean level;
            if (!filteredWindows.isEmpty()) {
                // priorityCounter is the position among matching windows only, so a priority
                // counts matches, not table entries.
                for (priorityCounter = 0; priorityCounter < filteredWindows.size(); ++priorityCounter) {
                    Window filteredWindow = (Window) filteredWindows.get(priorityCounter);
                    level = targetPriority == -1 || priorityCounter == targetPriority;
                    if (level) {
                        canCollect = true;
                        Log.logDebug(ObjectIdCache.decodeString("") + priorityCounter + WeakKeyMap
                                .decryptString(""));
                        // With a single rule the root itself is the target; otherwise
                        // collectChildHits matches rules[1] onward below it.
                        if (rules.size() == 1) {
                            addComponentHit(potentialTargets, filteredWindow, null);
                        } else {
                            this.collectChildHits(filteredWindow, rules, 1, potentialTargets);
                        }
                    }
                }
            }

            // Window hits are returned as they are; the applet and enumerated-window stages run
            // only when this stage selected no root.
            if (!potentialTargets.isEmpty()) {
                return potentialTargets.toArray();
            } else if (canCollect) {
                Log.logDebug(ObjectIdCache.decodeString(""));
                // A selected root with no targets below it yields {null}, distinct from the plain
                // null returned when no root matched at all.
                return new Object[]{null};
            } else {
                if (AutomationAgent.appletMap != null) {
                    Object[] objs = AutomationAgent.appletMap.entrySet().toArray();
                    Log.logDebug(WeakKeyMap.decryptString("") + objs.length);
                    priorityCounter = 0;

                    // Applet components are counted by matches too; canCollect is set on any match
                    // here, even one skipped by priority, so a matching applet prevents the final
                    // stage.
                    for (int n = 0; n < objs.length; ++n) {
                        Object key = ((Map.Entry) objs[n]).getKey();
                        if (key instanceof Component) {
                            Component cmp = (Component) key;
                            boolean matches = this.isMatchingFilter(cmp, targetFilter);
                            Log.logDebug(ObjectIdCache.decodeString("")
                                    + cmp.getClass().getName() + WeakKeyMap.decryptString("") + matches);
                            if (matches) {
                                canCollect = true;
                                level = targetPriority == -1 || priorityCounter == targetPriority;
                                if (level) {
                                    Log.logDebug(ObjectIdCache.decodeString("") + priorityCounter + WeakKeyMap
                                            .decryptString(""));
                                    if (rules.size() == 1) {
                                        addComponentHit(potentialTargets, cmp, null);
                                    } else {
                                        this.collectChildHits(cmp, rules, 1, potentialTargets);
                                    }
                                }

                                ++priorityCounter;
                            }
                        }
                    }
                } else {
                    Log.logDebug(ObjectIdCache.decodeString(""));
                }

                if (!potentialTargets.isEmpty()) {
                    return potentialTargets.toArray();
                } else if (canCollect) {
                    Log.logDebug(WeakKeyMap.decryptString(""));
                    return new Object[]{null};
                } else {
                    Log.logDebug(ObjectIdCache.decodeString(""));
                    // Last stage: windows enumerated through AWT rather than the agent's tables,
                    // searched by resolveWindowHits.
                    Object[] hits = this.resolveWindowHits(rules, targetFilter, targetPriority);
                    if (hits != null) {
                        return hits;
                    } else {
                        Log.logDebug(WeakKeyMap.decryptString(""));
                        return null;
                    }
                }
            }
        }
    }

    /**
     * Appends to results the hits for rules[level] onward below parent. Each child is visited in
     * spreadIndices order and tested against rules[level]; at the last level a match becomes a
     * hit, otherwise the search continues below it with level+1. When no direct child succeeds,
     * the same rule is tried one container deeper, so a rule can match at any depth below parent.
     * A filter with a priority stops after its first successful child.
     */
    private void collectChildHits(Component parent, List rules, int level, List results) {
        // Guard for callers that advance past the last rule; nothing is added.
        if (level >= rules.size()) {
            Log.logDebug(ObjectIdCache.decodeString("") + level + WeakKeyMap
                    .decryptString(""));
        } else {
            Filter filter = (Filter) rules.get(level);
            Log.logDebug(ObjectIdCache.decodeString("") + level + WeakKeyMap.decryptString("")
                    + (rules.size() - 1) + ObjectIdCache.decodeString("") + filter.name);
            Component[] childComponents = null;
            if (parent instanceof Container) {
                Container root = (Container) parent;
                childComponents = root.getComponents();
            }

            // Non-containers have no children to match, so nothing is added.
            if (childComponents == null) {
                Log.logDebug(WeakKeyMap.decryptString(""));
            } else {
                Log.logDebug(ObjectIdCache.decodeString("") + childComponents.length + WeakKeyMap
                        .decryptString(""));
                boolean haveChildFilters = false;
                // The marker key lets this rule be skipped when none of parent's children
                // satisfies it, as done after the loop.
                if (filter.conditions != null && filter.conditions.containsKey(ObjectIdCache.decodeString(""))) {
                    haveChildFilters = true;
                }

                int endPriority = filter.priority;
                // A filter with an explicit priority wants one target, so the loops below break
                // after the first success; without one every match is collected.
                boolean priorityMatch = endPriority != -1;

                // The order of visiting children comes from spreadIndices, given the filter's
                // priority and the child count.
                int[] order = this.spreadIndices(endPriority, childComponents.length);
                boolean bottomOut = false;

                for (int n = 0; n < order.length; ++n) {
                    int i = order[n];
                    Component cmp = childComponents[i];
                    boolean subComplete = false;
                    boolean matches;
                    boolean stopCollection;
                    // At the last rule, accessors that are ComboBoxHandlers and accept both the
                    // child and the filter may resolve an item inside it; the first such accessor
                    // handles the child and no further check runs for it.
                    if (level == rules.size() - 1) {
                        Iterator it = handlers.iterator();

                        while (it.hasNext()) {
                            Accessor acc = (Accessor) it.next();
                            if (!(acc instanceof ComboBoxHandler) || !acc.accepts(cmp)
                                    || !((ComboBoxHandler) acc).accepts(cmp, filter)) {
                                continue;
                            }

                            Log.logDebug(WeakKeyMap.decryptString("") + cmp.getClass().getName());
                            Object[] itemValue = ((ComboBoxHandler) acc).getProperty(cmp, filter);
                            if (itemValue != null) {
                                // Answer shapes: {component, rectangle, ...} gives one hit with
                                // that rectangle, {component, ...} gives one hit with computed
                                // bounds, anything else is appended element by element, and null
                                // makes the child itself the hit.
                                if (itemValue.length >= 2 && itemValue[0] instanceof Component && itemValue[1] instanceof Rectangle) {
                                    addComponentHit(results, (Component) itemValue[0], (Rectangle) itemValue[1]);
                                } else if (itemValue.length >= 1 && itemValue[0] instanceof Component) {
                                    addComponentHit(results, (Component) itemValue[0], null);
                                } else {
                                    for (int k = 0; k < itemValue.length; ++k) {
                                        results.add(itemValue[k]);
                                    }
                                }
                            } else {
                                addComponentHit(results, cmp, null);
                            }
                            // Being handled by an accessor counts as success even when the answer
                            // appended nothing.
                            subComplete = true;
                            break;
                        }
                    }

                    if (subComplete) {
                        bottomOut = true;
                        if (priorityMatch) {
                            break;
                        }
                    } else {
                        // Children no accessor took are matched against the rule as usual.
                        matches = this.isMatchingFilter(cmp, filter);
                        if (matches) {
                            Log.logDebug(ObjectIdCache.decodeString("") + cmp.getClass().getName());
                            if (level == rules.size() - 1) {
                                Log.logDebug(WeakKeyMap.decryptString(""));
                                stopCollection = true;
                                addComponentHit(results, cmp, null);
                                bottomOut = stopCollection;
                            } else {
                                // Success one level down is detected by growth of results, so hits
                                // already collected from earlier siblings do not count.
                                int oldSize = results.size();
                                this.collectChildHits(cmp, rules, level + 1, results);
                                if (results.size() > oldSize) {
                                    bottomOut = true;
                                }
                                stopCollection = bottomOut;
                            }

                            // With a priority the first successful child ends the scan; without
                            // one every matching child is explored.
                            if (stopCollection && priorityMatch) {
                                break;
                            }
                        }
                    }
                }

                // Nothing matched: a rule with the marker key is passed over and the next rule is
                // tried against the same parent. Hits found this way do not set bottomOut, so the
                // deeper search below still runs.
                if (!bottomOut && haveChildFilters && level + 1 < rules.size()) {
                    Log.logDebug(ObjectIdCache.decodeString("") + filter.name + WeakKeyMap
                            .decryptString(""));
                    this.collectChildHits(parent, rules, level + 1, results);
                }

                // Two fixed filter names count as wildcards.
                boolean wildcard = ObjectIdCache.decodeString("").equals(filter.name) || WeakKeyMap
                        .decryptString("").equals(filter.name);
                // A wildcard rule without the marker key may also be passed over; here hits from
                // the skip do count and suppress the deeper search.
                if (!bottomOut && !haveChildFilters && wildcard && level + 1 < rules.size()) {
                    Log.logDebug(ObjectIdCache.decodeString("") + filter.name + WeakKeyMap
                            .decryptString(""));
                    int lastResultsSize = results.size();
                    this.collectChildHits(parent, rules, level + 1, results);
                    if (results.size() > lastResultsSize) {
                        bottomOut = true;
                    }
                }

                // Still nothing: the same level is repeated inside each child container, so
                // rules[level] may match a grandchild or deeper. With a priority, the first child
                // subtree that adds hits ends the call.
                if (!bottomOut) {
                    Log.logDebug(ObjectIdCache.decodeString("") + filter.name + WeakKeyMap
                            .decryptString(""));

                    for (int n = 0; n < order.length; ++n) {
                        int i = order[n];
                        Component cmp = childComponents[i];
                        if (cmp instanceof Container) {
                            int lastResultsSize = results.size();
                            this.collectChildHits(cmp, rules, level, results);
                            if (results.size() > lastResultsSize && priorityMatch) {
                                return;
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Adds every displayable component that matches targetFilter, anywhere in the windows from
     * getAllWindows, walking each window's tree depth-first.
     */
    private void collectComponents(Filter targetFilter, List components) {
        Object[] windows = this.getAllWindows();

        for (int i = 0; i < windows.length; ++i) {
            Object windowObj = windows[i];
            if (windowObj instanceof Component) {
                Component window = (Component) windowObj;
                this.collectMatchingChildren(window, targetFilter, components);
            }
        }

    }

    /**
     * Enumerates top-level windows from three sources: a Window method found by reflection,
     * Frame.getFrames, and addFrameWindows. Each source is guarded on its own so a failing one
     * does not stop the others; addDisplayableComponent drops duplicates by identity and windows
     * that are not displayable.
     */
    private Object[] getAllWindows() {
        ArrayList list = new ArrayList();

        try {
            // The method is looked up by name at run time and called as a static method with
            // invoke(null).
            Method getWindowsMethod = Window.class.getMethod(ObjectIdCache.decodeString(""), new Class[0]);
            Window[] windows = (Window[]) getWindowsMethod.invoke(null, new Object[0]);
            if (windows != null) {
                for (int i = 0; i < windows.length; ++i) {
                    this.addDisplayableComponent(list, windows[i]);
                }
            }
        } catch (Throwable t) {
        }

        try {
            Frame[] awtFrames = Frame.getFrames();
            if (awtFrames != null) {
                for (int i = 0; i < awtFrames.length; ++i) {
                    this.addDisplayableComponent(list, awtFrames[i]);
                }
            }
        } catch (Throwable t) {
        }

        this.addFrameWindows(list);
        return list.toArray();
    }

    /**
     * Reflectively loads a class and a static no-arg method on it whose result must be a Set, plus
     * a declared static Window method taking an instance of that class. Each non-null element of
     * the set is passed to that Window method and the returned windows are added. A failure in the
     * setup ends the whole step silently; a failure for one element skips only that element.
     */
    private void addFrameWindows(List list) {
        try {
            Class frameClass = Class.forName(WeakKeyMap.decryptString(""));
            Method frameMethod = frameClass.getMethod(ObjectIdCache.decodeString(""), new Class[0]);
            Method winMethod = Window.class.getDeclaredMethod(WeakKeyMap.decryptString(""), new Class[]{frameClass});
            // getDeclaredMethod can return a non-public method, which needs setAccessible before
            // it can be invoked.
            winMethod.setAccessible(true);
            Object framesConst = frameMethod.invoke(null, new Object[0]);
            if (!(framesConst instanceof Set)) {
                return;
            }

            Iterator it = ((Set) framesConst).iterator();
            while (it.hasNext()) {
                Object cont = it.next();
                if (cont == null) {
                    continue;
                }

                try {
                    Window[] subs = (Window[]) winMethod.invoke(null, new Object[]{cont});
                    if (subs != null) {
                        for (int i = 0; i < subs.length; ++i) {
                            this.addDisplayableComponent(list, subs[i]);
                        }
                    }
                } catch (Throwable t) {
                }
            }
        } catch (Throwable t) {
        }

    }

    /**
     * Uses an identity check, not equals, so distinct windows that compare equal are all kept; the
     * scan is linear in the list size.
     */
    private void addDisplayableComponent(List list, Component component) {
        if (component != null && component.isDisplayable()) {
            for (int i = 0; i < list.size(); ++i) {
                if (list.get(i) == component) {
                    return;
                }
            }

            list.add(component);
        }

    }

    /**
     * Depth-first walk: a displayable matching component is added once, then its children from
     * AutomationAgent.GetChildren are visited. A component already in the list returns early, so
     * its subtree is not visited again; a non-displayable component skips its whole subtree.
     */
    private void collectMatchingChildren(Component component, Filter filter, List components) {
        if (component != null && component.isDisplayable()) {
            if (this.isMatchingFilter(component, filter)) {
                for (int i = 0; i < components.size(); ++i) {
                    if (components.get(i) == component) {
                        return;
                    }
                }

                components.add(component);
            }

            // Children come from AutomationAgent.GetChildren rather than getComponents, so the
            // walk follows whatever that method reports.
            Object[] children = AutomationAgent.GetChildren(component);
            if (children == null) {
                return;
            }

            for (int i = 0; i < children.length; ++i) {
                Object c = children[i];
                if (c instanceof Component) {
                    this.collectMatchingChildren((Component) c, filter, components);
                }
            }
        }

    }

    /**
     * Final-stage search over all enumerated windows: every component matching targetFilter
     * anywhere in the window trees is a candidate root, and i counts them in discovery order so
     * the priority picks the i-th. Returns hits, {null} when a root was selected but nothing found
     * below it, or null.
     */
    private Object[] resolveWindowHits(List rules, Filter targetFilter, int targetPriority) {
        List components = new ArrayList();
        this.collectComponents(targetFilter, components);
        if (components.isEmpty()) {
            Log.logDebug(ObjectIdCache.decodeString(""));
            return null;
        }

        List results = new ArrayList();
        boolean matched = false;
        for (int i = 0; i < components.size(); ++i) {
            Component component = (Component) components.get(i);
            // With the default priority of 0, only the first matching component is expanded.
            if (targetPriority == -1 || i == targetPriority) {
                matched = true;
                Log.logDebug(WeakKeyMap.decryptString("") + i + ObjectIdCache.decodeString("")
                        + component.getClass().getName());
                if (rules.size() == 1) {
                    addComponentHit(results, component, null);
                } else {
                    this.collectChildHits(component, rules, 1, results);
                }
            }
        }

        if (!results.isEmpty()) {
            return results.toArray();
        }
        if (matched) {
            Log.logDebug(WeakKeyMap.decryptString(""));
            return new Object[]{null};
        }
        return null;
    }

    /**
     * Tells whether a component's class is on the configured ignore list. Entries match as
     * substrings of the fully qualified class name, so an entry Foo ignores both com.a.Foo and
     * com.a.FooPanel. Answers are cached per class name until ConfigLoader.ignoredClassNames is
     * replaced by another list object; a null list ignores nothing.
     */
    private static boolean isIgnoredClass(Component component) {
        if (component == null) {
            return false;
        }
        String name = component.getClass().getName();
        // The list is read once so the identity check and the scan below use the same list.
        List ignored = ConfigLoader.ignoredClassNames;
        // drop cached answers when the configured list was replaced
        if (ignored != cachedEnabledNames) {
            synchronized (ignoreClassCache) {
                ignoreClassCache.clear();
            }
            cachedEnabledNames = ignored;
        }
        // A cached Boolean is unboxed on return.
        synchronized (ignoreClassCache) {
            Boolean cached = (Boolean) ignoreClassCache.get(name);
            if (cached != null) {
                return cached;
            }
        }
        boolean ignore = false;
        if (ignored != null) {
            for (int i = 0; i < ignored.size(); ++i) {
                if (name.indexOf((String) ignored.get(i)) != -1) {
                    ignore = true;
                    break;
                }
            }
        }
        // Negative answers are cached too, so a class absent from the list is scanned only once
        // per list.
        synchronized (ignoreClassCache) {
            ignoreClassCache.put(name, ignore ? Boolean.TRUE : Boolean.FALSE);
        }
        return ignore;
    }

    /**
     * Appends a hit to a flat results list as two elements, component then rectangle, so callers
     * read results in pairs. A null bounds is replaced by the component's scaled screen bounds.
     */
    private static void addComponentHit(List results, Component comp, Rectangle bounds) {
        Rectangle effectiveBounds = bounds != null ? bounds : getScaledScreenBounds(comp);
        Object[] hit = newHitResult(comp, effectiveBounds);

        for (int i = 0; i < hit.length; ++i) {
            results.add(hit[i]);
        }

    }

    /**
     * Runs this request on the event dispatch thread and waits for it. An exception thrown inside
     * run arrives wrapped in InvocationTargetException and is stored as is; a throwable that is
     * not an Exception, such as the Error invokeAndWait throws when called on the event dispatch
     * thread itself, is wrapped in an Exception before it is stored.
     */
    @Override
    public void execute() {
        try {
            SwingUtilities.invokeAndWait(this);
        } catch (Throwable t) {
            Log.logMessage(ObjectIdCache.decodeString(""));
            t.printStackTrace();
            if (t instanceof Exception) {
                this.error = (Exception) t;
            } else {
                this.error = new Exception(WeakKeyMap.decryptString(""), t);
            }
        }

    }

    /**
     * Body executed on the event dispatch thread through execute; it delegates to the inherited
     * validate.
     */
    @Override
    public void run() {
        this.validate();
    }

    /**
     * Dispatches one command code with its argument array. The superclass gets the first chance;
     * otherwise error is cleared and the matching branch fills result, usually with a small Object
     * array. Unknown codes return false. Any exception in a branch, such as a wrong argument type,
     * is stored in error and the method still returns true.
     */
    @Override
    public boolean invokeCommand(int command, Object[] values) {
        // A command the superclass handles is not seen here; result and error stay as the
        // superclass left them.
        if (super.invokeCommand(command, values)) {
            return true;
        }
        // error is cleared for each command so a failure from an earlier command on this object
        // does not linger.
        this.error = null;
        try {
            if (command == 0) {
                // Command 0: the agent's list of windows.
                this.result = AutomationAgent.GetWindows();
                return true;
            }
            // Command 98: a path string for the component in values[0], or an empty string when it
            // is not a component.
            if (command == 98) {
                Object value = values[0];
                if (value instanceof Component) {
                    this.result = new Object[]{this.buildComponentPath((Component) value)};
                    return true;
                }
                this.result = new Object[]{""};
                return true;
            }
            // Command 97: rule query in values[0]; findElements describes the three result shapes.
            if (command == 97) {
                this.result = this.findElements((String) values[0]);
                return true;
            }
            if (command == 99) {
                // hit test at screen coordinates, optionally starting from a known handle
                if (values != null && values.length >= 2 && values[0] instanceof Integer && values[1] instanceof Integer) {
                    int x = (Integer) values[0];
                    int y = (Integer) values[1];
                    int targetHash = 0;
                    if (values.length >= 3 && values[2] instanceof Integer) {
                        targetHash = (Integer) values[2];
                    }
                    Object[] hit = null;
                    try {
                        // Any throwable from the lookup counts as no hit.
                        hit = findElementAt(x, y, targetHash);
                    } catch (Throwable e) {
                    }
                    // A hit needs a component in its first slot; otherwise the answer is {null}.
                    if (hit != null && hit.length >= 2 && hit[0] != null) {
                        this.result = hit;
                        return true;
                    }
                    this.result = new Object[]{null};
                    return true;
                }
                this.result = new Object[]{null};
                return true;
            }
            // Command 2: window by the integer handle in values[0], returned with the names of its
            // class and of its two nearest superclasses.
            if (command == 2) {
                Component component = AutomationAgent.GetWindow(((Integer) values[0]).intValue());
                if (component != null) {
                    // Bounds are logged for diagnosis only.
                    Log.logMessage(component.getBounds().toString());
                    this.result = new Object[]{component, component.getClass().getName(),
                            component.getClass().getSuperclass().getName(),
                            component.getClass().getSuperclass().getSuperclass().getName()};
                    return true;
                }
                this.result = new Object[]{null};
                return true;
            }
            // Command 3: the same answer for a component from the applet table.
            if (command == 3) {
                Component component = AutomationAgent.GetApplet(((Integer) values[0]).intValue());
                if (component != null) {
                    this.result = new Object[]{component, component.getClass().getName(),
                            component.getClass().getSuperclass().getName(),
                            component.getClass().getSuperclass().getSuperclass().getName()};
                    return true;
                }
                this.result = new Object[]{null};
                return true;
            }
            // Command 4: each child of values[0] is followed by the fully qualified names of its
            // class and every superclass up to java.lang.Object, so a JButton child adds
            // javax.swing.JButton, javax.swing.AbstractButton, javax.swing.JComponent,
            // java.awt.Container, java.awt.Component and java.lang.Object after itself.
            if (command == 4) {
                Object value = values[0];
                if (value != null && value instanceof Component) {
                    Object[] children = AutomationAgent.GetChildren(value);
                    ArrayList resultList = new ArrayList();

                    for (int i = 0; i < children.length; ++i) {
                        Object child = children[i];
                        resultList.add(child);

                        for (Class c = child.getClass(); c != null; c = c.getSuperclass()) {
                            resultList.add(c.getName());
                        }
                    }

                    this.result = resultList.toArray();
                }
                return true;
            }
            if (command == 5) {
                // property read
                Object value = values[0];
                String prop = (String) values[1];
                // Default answer when neither an accessor nor a built-in property produces a
                // value.
                this.result = new Object[]{null};
                boolean handled = false;

                Iterator it = handlers.iterator();
                while (it.hasNext()) {
                    Accessor acc = (Accessor) it.next();
                    Object[] accResult;
                    // An accessor that accepts but returns null does not stop the loop; the next
                    // one is asked.
                    if (acc.accepts(value) && (accResult = acc.getProperty(value, prop)) != null) {
                        handled = true;
                        this.result = accResult;
                        break;
                    }
                }

                if (!handled) {
                    // Built-in properties, checked in order: name, field name through
                    // ReflectionUtils2, frame or dialog title, accessible name, description and
                    // role, pressed and selected button state, combo box editor text, table
                    // header, and label text for the empty key.
                    if (prop.equals(ObjectIdCache.decodeString("")) && value instanceof Component) {
                        this.result = new Object[]{((Component) value).getName()};
                        return true;
                    }
                    if (prop.equals(WeakKeyMap.decryptString("")) && value instanceof Component) {
                        this.result = new Object[]{ReflectionUtils2.findComponentFieldName(value)};
                        return true;
                    }
                    if (prop.equals(ObjectIdCache.decodeString("")) && value instanceof Frame) {
                        this.result = new Object[]{((Frame) value).getTitle()};
                        return true;
                    }
                    if (prop.equals(WeakKeyMap.decryptString("")) && value instanceof Dialog) {
                        this.result = new Object[]{((Dialog) value).getTitle()};
                        return true;
                    }
                    // The accessible lookups leave {null} when the component has no accessible
                    // context.
                    if (prop.equals(ObjectIdCache.decodeString("")) && value instanceof Component) {
                        AccessibleContext ac = ((Component) value).getAccessibleContext();
                        if (ac != null) {
                            this.result = new Object[]{ac.getAccessibleName()};
                        }
                        return true;
                    }
                    if (prop.equals(WeakKeyMap.decryptString("")) && value instanceof Component) {
                        AccessibleContext ac = ((Component) value).getAccessibleContext();
                        if (ac != null) {
                            this.result = new Object[]{ac.getAccessibleDescription()};
                        }
                        return true;
                    }
                    if (prop.equals(ObjectIdCache.decodeString("")) && value instanceof Component) {
                        AccessibleContext ac = ((Component) value).getAccessibleContext();
                        if (ac != null && ac.getAccessibleRole() != null) {
                            this.result = new Object[]{ac.getAccessibleRole().toDisplayString()};
                        }
                        return true;
                    }
                    // Pressed and selected states answer for any value, reporting false for
                    // non-buttons.
                    if (prop.equals(WeakKeyMap.decryptString(""))) {
                        boolean pressed = value instanceof AbstractButton
                                && ((AbstractButton) value).getModel().isPressed();
                        this.result = new Object[]{toBoolean(pressed)};
                        return true;
                    }
                    if (prop.equals(ObjectIdCache.decodeString(""))) {
                        boolean selected = value instanceof AbstractButton
                                && ((AbstractButton) value).getModel().isSelected();
                        this.result = new Object[]{toBoolean(selected)};
                        return true;
                    }
                    // Editor text is empty, not null, for a value that is not a combo box or an
                    // editor with no item.
                    if (prop.equals(WeakKeyMap.decryptString(""))) {
                        String text = "";
                        if (value instanceof JComboBox) {
                            ComboBoxEditor editor = ((JComboBox) value).getEditor();
                            if (editor != null) {
                                Object item = editor.getItem();
                                if (item != null) {
                                    text = item.toString();
                                }
                            }
                        }
                        this.result = new Object[]{text};
                        return true;
                    }
                    if (prop.equals(ObjectIdCache.decodeString("")) && value instanceof JTable) {
                        JTableHeader header = ((JTable) value).getTableHeader();
                        this.result = new Object[]{header};
                        return true;
                    }
                    if (prop.equals("") && value instanceof Component) {
                        String label = getComponentLabel((Component) value);
                        if (label != null) {
                            this.result = new Object[]{label};
                        }
                        return true;
                    }
                    // Any other key is called as a no-arg method found by ReflectionUtils2 under
                    // exactly that name; a missing method or a null return leaves {null}.
                    try {
                        Method m = ReflectionUtils2.getMethod(value, prop, new Class[0]);
                        Object resultx;
                        if (m != null && (resultx = m.invoke(value, new Object[0])) != null) {
                            this.result = new Object[]{resultx};
                        }
                        return true;
                    } catch (Exception e) {
                        this.result = new Object[]{null};
                        return true;
                    }
                }
                return true;
            }
            if (command == 7) {
                // geometry and state queries
                Object value = values[0];
                String prop = (String) values[1];
                // Command 7 logs every requested key.
                Log.logMessage(WeakKeyMap.decryptString("") + prop);
                if (prop.equals(ObjectIdCache.decodeString("")) && value instanceof Component) {
                    // Native handle from AutomationAgent.getHandle, cast to int, which keeps only
                    // the low 32 bits of the pointer value.
                    this.result = new Object[]{(int) Pointer.nativeValue(AutomationAgent.getHandle((Component) value).getPointer())};
                    return true;
                }
                // Screen rectangle, after scaling, as four integers x, y, width and height.
                if (prop.equals(WeakKeyMap.decryptString("")) && value instanceof Component) {
                    Rectangle bounds = ((Component) value).getBounds();
                    Point pt = new Point(0, 0);
                    // getBounds supplies only the size; the screen position comes from converting
                    // the component's origin.
                    SwingUtilities.convertPointToScreen(pt, (Component) value);
                    Rectangle rc = RectangleUtil.scaleRectangle(new Rectangle(pt.x, pt.y, bounds.width, bounds.height));
                    this.result = new Object[]{rc.x, rc.y, rc.width, rc.height};
                    return true;
                }
                // Same rectangle clipped to the parent JViewport's screen area, so a component
                // scrolled partly out of view reports only its visible part: a view 400 high at
                // screen y 100, inside a viewport spanning y 150 to 350, yields y 150 and height
                // 200.
                if (prop.equals(ObjectIdCache.decodeString("")) && value instanceof Component) {
                    Rectangle bounds = ((Component) value).getBounds();
                    Point pt = new Point(0, 0);
                    SwingUtilities.convertPointToScreen(pt, (Component) value);
                    Rectangle rc = new Rectangle(pt.x, pt.y, bounds.width, bounds.height);
                    if (((Component) value).getParent() instanceof JViewport) {
                        JViewport viewport = (JViewport) ((Component) value).getParent();
                        Rectangle viewportBounds = viewport.getBounds();
                        Point viewportOrigin = new Point(0, 0);
                        SwingUtilities.convertPointToScreen(viewportOrigin, viewport);
                        // getBounds gives the viewport's position in its own parent; its screen
                        // origin replaces that so both rectangles share screen coordinates.
                        viewportBounds.x = viewportOrigin.x;
                        viewportBounds.y = viewportOrigin.y;
                        rc = rc.intersection(viewportBounds);
                    }
                    rc = RectangleUtil.scaleRectangle(rc);
                    this.result = new Object[]{rc.x, rc.y, rc.width, rc.height};
                    return true;
                }
                // Reports whether the value has a parent; non-components report false.
                if (prop.equals(WeakKeyMap.decryptString(""))) {
                    if (value instanceof Component) {
                        this.result = new Object[]{toBoolean(((Component) value).getParent() != null)};
                        return true;
                    }
                    this.result = new Object[]{toBoolean(false)};
                    return true;
                }
                // Same rule as isComponentVisibleOnScreen, returned as a Boolean.
                if (prop.equals(ObjectIdCache.decodeString("")) && value instanceof Component) {
                    Component component = (Component) value;
                    boolean showing = component.isShowing();
                    Container parent = component.getParent();

                    while (parent != null && showing) {
                        if (parent instanceof JViewport) {
                            JViewport viewport = (JViewport) parent;
                            Rectangle visibleBounds = SwingUtilities.convertRectangle(component.getParent(),
                                    component.getBounds(), viewport);
                            Rectangle visibleRect = new Rectangle(0, 0, viewport.getWidth(), viewport.getHeight());
                            showing = showing && visibleRect.intersects(visibleBounds);
                            break;
                        }
                        parent = parent.getParent();
                    }

                    this.result = new Object[]{toBoolean(showing)};
                    return true;
                }
                // These two expect a Component; another value raises ClassCastException, which the
                // outer catch stores in error.
                if (prop.equals(WeakKeyMap.decryptString(""))) {
                    this.result = new Object[]{toBoolean(((Component) value).isEnabled())};
                    return true;
                }
                if (prop.equals(ObjectIdCache.decodeString(""))) {
                    this.result = new Object[]{toBoolean(((Component) value).hasFocus())};
                    return true;
                }
                if (prop.equals(WeakKeyMap.decryptString("")) && value instanceof JTabbedPane) {
                    // Tab title at the index in values[2].
                    int index = (Integer) values[2];
                    this.result = new Object[]{((JTabbedPane) value).getTitleAt(index)};
                    return true;
                }
                if (prop.equals(ObjectIdCache.decodeString("")) && value instanceof JTabbedPane) {
                    int index = (Integer) values[2];
                    // getBoundsAt is relative to the tabbed pane, not the screen; a null answer
                    // becomes four zeros.
                    Rectangle bounds = ((JTabbedPane) value).getBoundsAt(index);
                    if (bounds != null) {
                        Rectangle rc = RectangleUtil.scaleRectangle(bounds);
                        this.result = new Object[]{rc.x, rc.y, rc.width, rc.height};
                        return true;
                    }
                    this.result = new Object[]{0, 0, 0, 0};
                    return true;
                }
                if (prop.equals(WeakKeyMap.decryptString("")) && value instanceof JTableHeader) {
                    int index = (Integer) values[2];
                    // Header rectangle for the column index in values[2], in header coordinates.
                    Rectangle headerRect = ((JTableHeader) value).getHeaderRect(index);
                    if (headerRect != null) {
                        Rectangle rc = RectangleUtil.scaleRectangle(headerRect);
                        this.result = new Object[]{rc.x, rc.y, rc.width, rc.height};
                        return true;
                    }
                    this.result = new Object[]{0, 0, 0, 0};
                    return true;
                }
                if (prop.equals(ObjectIdCache.decodeString("")) && value instanceof JList) {
                    int index = (Integer) values[2];
                    // Cell bounds of list row values[2] in list coordinates; getCellBounds answers
                    // null for an invalid index, which gives four zeros.
                    Rectangle cellBounds = ((JList) value).getCellBounds(index, index);
                    if (cellBounds != null) {
                        Rectangle rc = RectangleUtil.scaleRectangle(cellBounds);
                        this.result = new Object[]{rc.x, rc.y, rc.width, rc.height};
                        return true;
                    }
                    this.result = new Object[]{0, 0, 0, 0};
                    return true;
                }
                if (prop.equals(WeakKeyMap.decryptString("")) && value instanceof JList) {
                    int index = (Integer) values[2];
                    // Item at values[2] as text; a later branch returns the item object itself.
                    this.result = new Object[]{((JList) value).getModel().getElementAt(index).toString()};
                    return true;
                }
                if (prop.equals(ObjectIdCache.decodeString("")) && value instanceof JList) {
                    // Number of items in the list model.
                    this.result = new Object[]{((JList) value).getModel().getSize()};
                    return true;
                }
                if (prop.equals(WeakKeyMap.decryptString("")) && value instanceof JList) {
                    int index = (Integer) values[2];
                    this.result = new Object[]{((JList) value).getModel().getElementAt(index)};
                    return true;
                }
                if (prop.equals(ObjectIdCache.decodeString("")) && value instanceof JList) {
                    int index = (Integer) values[2];
                    JList list2 = (JList) value;
                    // Renderer component prepared as it would paint row values[2], with that row's
                    // selection state and no focus; renderers are shared, so its state reflects
                    // that row only until the renderer is used again.
                    Component rendererComponent = list2.getCellRenderer().getListCellRendererComponent(list2,
                            list2.getModel().getElementAt(index), index, list2.isSelectedIndex(index), false);
                    this.result = new Object[]{rendererComponent};
                    return true;
                }
                if (prop.equals(WeakKeyMap.decryptString("")) && value instanceof JTree) {
                    // Root node of the tree model.
                    Object root = ((JTree) value).getModel().getRoot();
                    this.result = new Object[]{root};
                }
                return true;
            }
            if (command == 6) {
                // property write
                try {
                    // Command 6 writes values[2] to property values[1] on values[0].
                    Object value = values[0];
                    String prop = (String) values[1];
                    Object valuex = values[2];
                    Iterator it = handlers.iterator();
                    // Every accepting accessor gets the write, not just the first, and the
                    // built-in handling below runs afterwards regardless.
                    while (it.hasNext()) {
                        Accessor acc = (Accessor) it.next();
                        if (acc.accepts(value)) {
                            acc.setProperty(value, prop, valuex);
                        }
                    }

                    // Selection of an AbstractButton takes a Boolean; other values are left
                    // untouched for this key.
                    if (prop.equals(ObjectIdCache.decodeString(""))) {
                        if (value instanceof AbstractButton) {
                            ((AbstractButton) value).getModel().setSelected((Boolean) valuex);
                        }
                    } else if (prop.equals(WeakKeyMap.decryptString("")) && value instanceof JComboBox) {
                        ComboBoxEditor editor = ((JComboBox) value).getEditor();
                        if (editor != null) {
                            editor.setItem(valuex);
                        }
                    } else {
                        // Generic write: a method named exactly as the key, taking the value's
                        // class as mapped by ReflectionUtils2.toPrimitive; a null value or a
                        // missing method ends in the catch with {null}.
                        ReflectionUtils2.getMethod(value, prop,
                                new Class[]{ReflectionUtils2.toPrimitive(valuex.getClass())}).invoke(value, valuex);
                    }
                    // An empty array marks success and {null} marks failure.
                    this.result = new Object[0];
                    return true;
                } catch (Exception e) {
                    this.result = new Object[]{null};
                    return true;
                }
            }
            if (command == 9) {
                // scroll into view / focus
                Object value = values[0];
                String prop = (String) values[1];
                if (value instanceof Component) {
                    Component component = (Component) value;
                    // Walks up from the component: each JViewport ancestor scrolls the current
                    // rectangle into view, then the viewport itself becomes the rectangle to
                    // reveal in the next outer viewport, so nested scroll panes all move. Each
                    // JTabbedPane ancestor selects the child through which the walk arrived.
                    if (prop.equals(ObjectIdCache.decodeString(""))) {
                        Container parent = component.getParent();
                        Container previous = null;
                        while (parent != null) {
                            if (parent instanceof JViewport) {
                                JViewport viewport = (JViewport) parent;
                                viewport.scrollRectToVisible(SwingUtilities.convertRectangle(component.getParent(),
                                        component.getBounds(), viewport));
                                component = viewport;
                            }
                            if (parent instanceof JTabbedPane) {
                                JTabbedPane tabbed = (JTabbedPane) parent;
                                try {
                                    // previous is the tabbed pane's child on the path; when it is
                                    // not one of its tabs, the exception is ignored.
                                    tabbed.setSelectedComponent(previous);
                                } catch (Exception e) {
                                }
                            }
                            previous = parent;
                            parent = parent.getParent();
                        }
                    } else if (prop.equals(WeakKeyMap.decryptString(""))) {
                        // The other key requests focus for the component.
                        component.requestFocus();
                    }
                }

                // For a table with a row and column in values[2] and values[3], the cell rectangle
                // including its spacing is scrolled into view.
                if (value instanceof JTable && values.length > 2) {
                    JTable table = (JTable) value;
                    if (prop.equals(ObjectIdCache.decodeString(""))) {
                        int row = (Integer) values[2];
                        int col = (Integer) values[3];
                        Container viewport = table.getParent();
                        Rectangle rc = table.getCellRect(row, col, true);
                        table.scrollRectToVisible(rc);
                        return true;
                    }
                }
                return true;
            }
            if (command == 10) {
                // child indices of a tree node
                Object value = values[0];
                if (value instanceof JTree) {
                    TreeModel model = ((JTree) value).getModel();
                    // values[1] onward are child indices from the root, resolved by
                    // resolveTreePath.
                    Object[] path = this.resolveTreePath(model, values, 1);
                    Object lastNode = path[path.length - 1];
                    int numChildren = model.getChildCount(lastNode);
                    // Leaves report no children even when the model counts some.
                    if (model.isLeaf(lastNode)) {
                        numChildren = 0;
                    }

                    // The answer lists indices 0 to n-1, so a node with three children gives {0,
                    // 1, 2}.
                    this.result = new Object[numChildren];

                    for (int i = 0; i < numChildren; ++i) {
                        this.result[i] = Integer.valueOf(i);
                    }
                }
                return true;
            }
            if (command == 11) {
                // tree node and table cell queries
                Object value = values[0];
                String prop = (String) values[1];
                if (value instanceof JTree) {
                    JTree tree = (JTree) value;
                    // The path starts at values[2]; the empty key returns the node's toString text
                    // and another key the node object.
                    Object[] nodes = this.resolveTreePath(tree.getModel(), values, 2);
                    // One TreePath serves the bounds, selection, visibility and expansion queries.
                    TreePath path = new TreePath(nodes);
                    Object lastNode = nodes[nodes.length - 1];
                    if (prop.equals("")) {
                        this.result = new Object[]{lastNode.toString()};
                        return true;
                    }
                    if (prop.equals(WeakKeyMap.decryptString(""))) {
                        this.result = new Object[]{lastNode};
                        return true;
                    }
                    if (prop.equals(ObjectIdCache.decodeString(""))) {
                        // Path bounds are in tree coordinates and null when a parent on the path
                        // is collapsed; that case gives four zeros.
                        Rectangle bounds = tree.getPathBounds(path);
                        if (bounds != null) {
                            Rectangle rc = RectangleUtil.scaleRectangle(bounds);
                            this.result = new Object[]{rc.x, rc.y, rc.width, rc.height};
                            return true;
                        }
                        this.result = new Object[]{0, 0, 0, 0};
                        return true;
                    }
                    if (prop.equals(WeakKeyMap.decryptString(""))) {
                        this.result = new Object[]{toBoolean(tree.isPathSelected(path))};
                        return true;
                    }
                    if (prop.equals(ObjectIdCache.decodeString(""))) {
                        // isVisible on a path means all its parents are expanded, not that it is
                        // scrolled into view.
                        this.result = new Object[]{toBoolean(tree.isVisible(path))};
                        return true;
                    }
                    if (prop.equals(WeakKeyMap.decryptString(""))) {
                        // Expansion is checked by row; a path that is not viewable has row -1.
                        int row = tree.getRowForPath(path);
                        this.result = new Object[]{toBoolean(tree.isExpanded(row))};
                    }
                    return true;
                }

                if (value instanceof JTable) {
                    JTable table = (JTable) value;
                    if (prop.equals(ObjectIdCache.decodeString(""))) {
                        // Row rectangle spanning the first to the last column: with the row
                        // starting at x 0 and a last cell at x 300 of width 100, the width is 400.
                        int row = (Integer) values[2];
                        Rectangle rc = table.getCellRect(row, 0, true);
                        Rectangle lastCell = table.getCellRect(row, table.getColumnCount() - 1, true);
                        rc = RectangleUtil.scaleRectangle(new Rectangle(rc.x, rc.y, lastCell.x + lastCell.width - rc.x, rc.height));
                        this.result = new Object[]{rc.x, rc.y, rc.width, rc.height};
                        return true;
                    }
                    if (prop.equals(WeakKeyMap.decryptString(""))) {
                        int col = (Integer) values[2];
                        // Column rectangle spanning all rows, built the same way from the first
                        // and last row.
                        Rectangle rc = table.getCellRect(0, col, true);
                        Rectangle lastCell = table.getCellRect(table.getRowCount() - 1, col, true);
                        rc = RectangleUtil.scaleRectangle(new Rectangle(rc.x, rc.y, rc.width, lastCell.y + lastCell.height - rc.y));
                        this.result = new Object[]{rc.x, rc.y, rc.width, rc.height};
                        return true;
                    }
                    if (prop.equals(ObjectIdCache.decodeString(""))) {
                        // Single cell rectangle for row values[2] and column values[3], in table
                        // coordinates.
                        Rectangle rc = RectangleUtil.scaleRectangle(table.getCellRect(((Integer) values[2]).intValue(),
                                ((Integer) values[3]).intValue(), true));
                        this.result = new Object[]{rc.x, rc.y, rc.width, rc.height};
                        return true;
                    }
                    if (prop.equals(WeakKeyMap.decryptString(""))) {
                        int row = (Integer) values[2];
                        int col = (Integer) values[3];
                        // View indices are converted to model indices, since sorting and moved
                        // columns make them differ; the row goes through convertRowIndex.
                        row = convertRowIndex(table, row);
                        col = table.convertColumnIndexToModel(col);
                        Object cellValue = table.getModel().getValueAt(row, col);
                        if (cellValue != null) {
                            this.result = new Object[]{cellValue.toString()};
                            return true;
                        }
                        this.result = new Object[]{null};
                        return true;
                    }
                    if (prop.equals(ObjectIdCache.decodeString(""))) {
                        int row = (Integer) values[2];
                        int col = (Integer) values[3];
                        row = convertRowIndex(table, row);
                        col = table.convertColumnIndexToModel(col);
                        // Same lookup, returning the value object instead of its text.
                        Object objval = table.getModel().getValueAt(row, col);
                        if (objval != null) {
                            this.result = new Object[]{objval};
                            return true;
                        }
                        this.result = new Object[]{null};
                        return true;
                    }
                    if (prop.equals(WeakKeyMap.decryptString(""))) {
                        int row = (Integer) values[2];
                        int col = (Integer) values[3];
                        // The renderer is fetched with view indices and prepared as unselected and
                        // unfocused.
                        Object value2 = table.getValueAt(row, col);
                        TableCellRenderer renderer = table.getCellRenderer(row, col);
                        if (renderer != null) {
                            Component cmp = renderer.getTableCellRendererComponent(table, value2, false, false, row, col);
                            this.result = new Object[]{cmp};
                            return true;
                        }
                        this.result = new Object[]{null};
                        return true;
                    }
                }
                return true;
            }
            if (command == 96) {
                // mouse action, synthesized unless a handler takes it
                Object value = values[0];
                String prop = (String) values[1];
                boolean handled = false;
                Iterator it = handlers.iterator();
                while (it.hasNext()) {
                    Accessor acc = (Accessor) it.next();
                    // Callback accessors may perform the action themselves; the first that reports
                    // success ends the branch with TRUE.
                    if (acc.accepts(value) && acc instanceof Callback && ((Callback) acc).handle(value, prop, values)) {
                        this.result = new Object[]{Boolean.TRUE};
                        handled = true;
                        break;
                    }
                }

                if (!handled) {
                    if (value instanceof Component) {
                        Component c = (Component) value;
                        // The default point is the component's center, so an 80 by 20 button is
                        // clicked at (40,10); values[2] and values[3] override it.
                        int x = c.getWidth() / 2;
                        int y = c.getHeight() / 2;
                        if (values.length > 3 && values[2] instanceof Integer && values[3] instanceof Integer) {
                            x = (Integer) values[2];
                            y = (Integer) values[3];
                        }
                        int clicks = 1;
                        boolean popupTrigger = false;
                        int button = 1;
                        int mod = InputEvent.BUTTON1_MASK;
                        // One action name doubles the click count; another sends button 3 with the
                        // popup-trigger flag.
                        if (ObjectIdCache.decodeString("").equalsIgnoreCase(prop)) {
                            clicks = 2;
                        } else if (WeakKeyMap.decryptString("").equalsIgnoreCase(prop)) {
                            popupTrigger = true;
                            mod = InputEvent.BUTTON3_MASK;
                            button = 3;
                        }

                        // All events of one action share this timestamp.
                        long time = System.currentTimeMillis();
                        // Only the listed action names dispatch events; any other name sends
                        // nothing yet still reports TRUE below.
                        if (popupTrigger || clicks > 1 || ObjectIdCache.decodeString("").equalsIgnoreCase(prop)
                                || WeakKeyMap.decryptString("").equalsIgnoreCase(prop)
                                || ObjectIdCache.decodeString("").equalsIgnoreCase(prop)) {
                            // Press-only and release-only names send half a click; a release that
                            // is neither a double nor a popup click is followed by MOUSE_CLICKED.
                            if (WeakKeyMap.decryptString("").equalsIgnoreCase(prop)) {
                                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, time, mod, x, y, clicks,
                                        popupTrigger, button));
                            } else if (ObjectIdCache.decodeString("").equalsIgnoreCase(prop)) {
                                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, time, mod, x, y, clicks,
                                        popupTrigger, button));
                                if (clicks == 1 && !popupTrigger) {
                                    c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, time, mod, x, y, clicks,
                                            popupTrigger, button));
                                }
                            } else {
                                // Otherwise the full enter, press, release, click and exit
                                // sequence is sent.
                                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_ENTERED, time, 0, x, y, 0, false, 0));
                                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, time, mod, x, y, clicks,
                                        popupTrigger, button));
                                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, time, mod, x, y, clicks,
                                        popupTrigger, button));
                                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, time, mod, x, y, clicks,
                                        popupTrigger, button));
                                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_EXITED, time, 0, x, y, 0, false, 0));
                            }
                        }

                        this.result = new Object[]{Boolean.TRUE};
                        return true;
                    }
                    // Non-components report FALSE.
                    this.result = new Object[]{Boolean.FALSE};
                }
                return true;
            }
            // Command 12 is accepted and does nothing.
            if (command == 12) {
                return true;
            }
            if (command == 13) {
                // tree node actions
                Object value = values[0];
                String prop = (String) values[1];
                Object valuex = values[2];
                if (value instanceof JTree) {
                    JTree tree = (JTree) value;
                    // The path starts at values[3]; values[2] holds the Boolean argument.
                    Object[] nodes = this.resolveTreePath(tree.getModel(), values, 3);
                    TreePath path = new TreePath(nodes);
                    if (prop.equals(WeakKeyMap.decryptString(""))) {
                        // Expands or collapses the path's current row, chosen by the Boolean in
                        // values[2].
                        int row = tree.getRowForPath(path);
                        if ((Boolean) valuex) {
                            tree.expandRow(row);
                            return true;
                        }
                        tree.collapseRow(row);
                        return true;
                    }
                    if (prop.equals(ObjectIdCache.decodeString(""))) {
                        // makeVisible expands the parents first so the row exists before scrolling
                        // to it.
                        tree.makeVisible(path);
                        tree.scrollRowToVisible(tree.getRowForPath(path));
                        return true;
                    }
                    if (prop.equals(WeakKeyMap.decryptString(""))) {
                        // Adds the path to, or removes it from, the selection while keeping other
                        // selected paths.
                        if ((Boolean) valuex) {
                            tree.addSelectionPath(path);
                            return true;
                        }
                        tree.removeSelectionPath(path);
                        return true;
                    }
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            this.error = e;
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Sends the full enter, press, release, click and exit sequence straight to the component, all
     * with the given time; the enter and exit events carry no modifiers, clicks or button.
     */
    public static void dispatchMouseClick(Component component, int x, int y, int clickCount, boolean popupTrigger,
            int button, int modifiers, long when) {
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_ENTERED, when, 0, x, y, 0, false, 0));
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, when, modifiers, x, y, clickCount,
                popupTrigger, button));
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_RELEASED, when, modifiers, x, y, clickCount,
                popupTrigger, button));
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, when, modifiers, x, y, clickCount,
                popupTrigger, button));
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_EXITED, when, 0, x, y, 0, false, 0));
    }

    // builds the node path from the root by following the child indices found from the given offset on
    Object[] resolveTreePath(TreeModel model, Object[] values, int offset) {
        // Path length is one root plus one slot per argument from offset: with offset 2 and values
        // {tree, key, 0, 3}, the result is {root, child 0, child 3 of that child}.
        Object node = model.getRoot();
        Object[] path = new Object[values.length - offset + 1];
        path[0] = node;
        for (int i = offset; i < values.length; ++i) {
            // Long indices are accepted too; other argument types leave a null slot and keep the
            // current node.
            if (values[i] instanceof Integer) {
                node = model.getChild(node, (Integer) values[i]);
                path[i - offset + 1] = node;
            } else if (values[i] instanceof Long) {
                node = model.getChild(node, ((Long) values[i]).intValue());
                path[i - offset + 1] = node;
            }
        }
        return path;
    }

    /**
     * Maps a view row to a model row through a public table method found by name with one int
     * parameter; when that method is missing or fails, the error is logged and the row returned
     * unchanged. Negative rows and a null table are returned as given.
     */
    private static int convertRowIndex(JTable table, int offset) {
        if (offset >= 0 && table != null) {
            try {
                Class tableClass = table.getClass();
                Method m = tableClass.getMethod(ObjectIdCache.decodeString(""), new Class[]{Integer.TYPE});
                Object x = offset;
                Object result = m.invoke(table, new Object[]{x});
                offset = ((Integer) result).intValue();
            } catch (NoSuchMethodException e) {
                Log.logMessage(WeakKeyMap.decryptString("") + e);
            } catch (IllegalAccessException e) {
                Log.logMessage(ObjectIdCache.decodeString("") + e);
            } catch (InvocationTargetException e) {
                Log.logMessage(WeakKeyMap.decryptString("") + e);
            }

            return offset;
        } else {
            return offset;
        }
    }

    /**
     * Builds one path segment: short class name, the position among the parent's children, then
     * text and name when present, each with fixed separators. Text is left out when
     * ReflectionUtils2.isSkippable says so, and with verbose mode on, text or a name matching a
     * fixed pattern is left out. A component without a parent gets position 0.
     */
    private String buildComponentId(Component component) {
        String className = getComponentClassName(component);
        String componentText = getComponentText(component);
        String stableName = component.getName();
        // An empty name is treated like no name.
        if (stableName != null && stableName.length() == 0) {
            stableName = null;
        }

        int index = 0;
        Container parent = component.getParent();
        if (parent != null) {
            Component[] siblings = parent.getComponents();

            for (int i = 0; i < siblings.length; ++i) {
                Component sibling = siblings[i];
                if (sibling == component) {
                    index = i;
                    break;
                }
            }
        }

        // Segment layout: class name, a fixed separator, a position marker with the index, the
        // optional text and name parts, then a fixed closing string.
        StringBuilder id = new StringBuilder();
        id.append(className);
        id.append(WeakKeyMap.decryptString(""));
        id.append(ObjectIdCache.decodeString("")).append(index);
        // Text is included when it is non-null, not skippable, and verbose mode is off or the text
        // does not match the fixed pattern.
        if (componentText != null && !ReflectionUtils2.isSkippable(componentText) && (!ConfigLoader.verboseEnabled || !componentText
                .matches(WeakKeyMap.decryptString("")))) {
            id.append(ObjectIdCache.decodeString(""))
                    .append(componentText.replace(WeakKeyMap.decryptString(""), ObjectIdCache
                            .decodeString("")));
        }

        if (stableName != null && stableName.length() > 0 && (!ConfigLoader.verboseEnabled || !stableName
                .matches(WeakKeyMap.decryptString("")))) {
            id.append(ObjectIdCache.decodeString("")).append(stableName.replace(WeakKeyMap.decryptString(""),
                    ObjectIdCache.decodeString("")));
        }

        id.append(WeakKeyMap.decryptString(""));
        return id.toString();
    }

    /**
     * Builds a path by walking up from the component, prepending one segment per level, until a
     * component present in the agent's window or applet table ends the walk. Only the starting
     * component may take its segment from an accessor's describeComponent; all other levels use
     * buildComponentId.
     */
    private String buildComponentPath(Component component) {
        StringBuilder path = new StringBuilder();
        Component current = component;
        while (current != null) {
            boolean hasOwnHandle = AutomationAgent.windowMap != null && AutomationAgent.windowMap.containsKey(current)
                    || AutomationAgent.appletMap != null && AutomationAgent.appletMap.containsKey(current);

            String subId = null;
            Log.logDebug(WeakKeyMap.decryptString("") + current.getClass().getName());
            // Accessors are asked only for the starting component; the first non-empty
            // describeComponent answer is used.
            if (current == component) {
                Iterator it = handlers.iterator();

                while (it.hasNext()) {
                    Accessor acc = (Accessor) it.next();
                    if (acc.accepts(current)) {
                        Log.logDebug(ObjectIdCache.decodeString("") + acc.getHandlerName() + WeakKeyMap
                                .decryptString("") + acc.getClass().getSimpleName() + ObjectIdCache
                                .decodeString(""));
                        String sId = acc.describeComponent(current);
                        if (sId != null && !sId.isEmpty()) {
                            subId = sId;
                            Log.logDebug(WeakKeyMap.decryptString("") + subId);
                            break;
                        }

                        Log.logDebug(ObjectIdCache.decodeString(""));
                    }
                }
            }

            if (subId == null) {
                subId = this.buildComponentId(current);
            }

            // A component with its own handle gets the application name inserted before the last
            // closing bracket of its segment, or appended between fixed strings when there is
            // none; an empty application name adds nothing.
            if (hasOwnHandle) {
                String appName = ReflectionUtils2.getApplicationName();
                Log.logDebug(WeakKeyMap.decryptString("") + appName);
                if (subId != null && appName.length() > 0) {
                    int bracketPos = subId.lastIndexOf(0x5d);
                    if (bracketPos != -1) {
                        subId = subId.substring(0, bracketPos) + ObjectIdCache.decodeString("") + appName + ""
                                + subId.substring(bracketPos);
                    } else {
                        subId = subId + WeakKeyMap.decryptString("") + appName + ObjectIdCache.decodeString("");
                    }
                }
            }

            if (subId != null) {
                // Segments that do not begin with a fixed prefix get a separator placed in front.
                if (!subId.startsWith(WeakKeyMap.decryptString(""))) {
                    path.insert(0, ObjectIdCache.decodeString("") + subId);
                } else {
                    path.insert(0, subId);
                }
            }

            // The walk stops at the first component with its own handle; without one it ends at
            // the top of the parent chain.
            if (hasOwnHandle) {
                break;
            }
            current = current.getParent();
        }

        return path.toString();
    }

    /**
     * Compares a rule name with a class name. A null or wildcard rule name matches anything, a
     * null class name matches nothing, and equal strings match. Otherwise each must contain its
     * fixed separator after its first character, and the parts before those separators are
     * compared.
     */
    static boolean matchesTypeName(String componentName, String componentId) {
        if (componentName != null && !WeakKeyMap.decryptString("").equals(componentName)) {
            if (componentId == null) {
                // 1 == 0 is false, and 4 % 3 != 0 below is true.
                return 1 == 0;
            } else if (componentName.equals(componentId)) {
                return true;
            } else {
                int nameIndex = componentName.indexOf(ObjectIdCache.decodeString(""));
                int idIndex = componentId.indexOf(WeakKeyMap.decryptString(""));
                if (nameIndex > 0 && idIndex > 0) {
                    return componentName.substring(0, nameIndex).equals(componentId.substring(0, idIndex));
                }
                return false;
            }
        } else {
            return 4 % 3 != 0;
        }
    }

    /**
     * Looks a handle up in the window table, then in the applet table; failures in either lookup
     * are ignored, and null means neither table knew it.
     */
    private static Component findComponentByHash(int targetHash) {
        try {
            Component component = AutomationAgent.GetWindow(targetHash);
            if (component != null) {
                return component;
            }
        } catch (Throwable t) {
        }

        try {
            Component component = AutomationAgent.GetApplet(targetHash);
            if (component != null) {
                return component;
            }
        } catch (Throwable t) {
        }

        return null;
    }

    /**
     * True only when the short class name equals className and, where given, the name and the
     * normalized text from getComponentText match exactly.
     */
    private boolean matchesAllProperties(Component component, String className, String name, String text) {
        String componentClassName = getComponentClassName(component);
        if (!componentClassName.equals(className)) {
            return 1 == 0;
        } else if (name != null && !name.equals(component.getName())) {
            return 1 == 0;
        } else {
            return text == null || text.equals(getComponentText(component));
        }
    }

    /**
     * Returns the shared Boolean constants rather than new objects.
     */
    static Boolean toBoolean(boolean flag) {
        return flag ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Passes the command code and argument array to the superclass.
     */
    public ComponentInspector2(int opCode, Object[] data) {
        super(opCode, data);
    }
}
