/*
 * Answers numbered automation commands against a running Swing interface: dispatch takes a command
 * code and an argument array, sets the inherited result or error field, and returns whether the
 * command was taken. A static list of bridge handlers is consulted before the built-in Swing logic
 * for hit tests, property reads and writes, clicks, path descriptions and path matching. Component
 * paths are built upward from a component to a registered window or component, and resolved
 * downward by matching parsed config blocks against class names and properties. Screen rectangles
 * pass through DisplayScale before they are returned, and check runs run, which calls validate, on
 * the Swing event dispatch thread and waits for it.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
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
 * Constructed with a command code and an argument array that go straight to ReflectiveInvoker; the
 * inherited result and error fields, which every branch of dispatch shares, carry the outcome of
 * one command back to the caller.
 */
public class ComponentFinder extends ReflectiveInvoker implements Runnable {
    /** Static initializer for listeners. */
    static {
        // Registration order is consultation order: the hit-test, property-read, click and path
        // loops stop at the first handler that supports the target and gives a usable answer, so
        // an earlier entry wins over later ones for the same component; the property-write loop
        // instead calls every supporting handler.
        addListener(new ComponentTextReader());
        addListener(new ComponentScroller());
        addListener(new ReflectiveComponentScraper());
        addListener(new TreeRowAccessor());
        addListener(new JListItemAdapter());
        addListener(new SwingRecordingHandler());
        addListener(new JListAccessor());
        addListener(new ReflectiveLocator());
        addListener(new NodeLocator());
        addListener(new ReflectiveGridReader());
        addListener(new ComboBoxLocator());
        addListener(new TabPaneAccessor());
        addListener(new ComponentLocator3());
        addListener(new CellLocator());
        addListener(new ComponentLocator());
        addListener(new ComponentLocator2());
        addListener(new TabPaneController());
        addListener(new TabbedPaneBridge());
        addListener(new TabbedPaneAccessor());
        addListener(new TableRecorder());
        addListener(new TableHeaderAccessor());
        addListener(new JTreeAccessor());
        addListener(new JListItemRecorder());
        addListener(new ListAdapter());
        addListener(new ComboBoxPropertyAdapter());
        addListener(new AccessibleLocator());
        addListener(new SwingAutomationBridge());
        addListener(new EditorPaneAccessor());
        addListener(new AccessibilityProbe());
    }

    /**
     * Written only by findWindowAtPoint: set to the window it picks, or to null when no registered
     * window contains the point. Being static, it is shared by every instance.
     */
    private static Window lastHitWindow;

    public ComponentFinder(int command, Object[] args) {
        super(command, args);
    }

    /**
     * Starts from getDisplayText, so it yields null wherever that does; longer texts are cut to a
     * leading prefix and given a suffix from the string table, and the same substring replacement
     * is applied to every non-empty result, whether cut or not.
     */
    private static String getComponentText(Component comp) {
        String text = getDisplayText(comp);
        if (text != null && text.length() > 0) {
            if (text.length() > (0x7c & 0x67)) {
                text = text.substring(3 >> 2, 0x6c & 0x77) + OperatorNames.text("");
            }
            text = text.replace(StringTable.text(""), OperatorNames.text(""));
            return text;
        }
        return null;
    }

    /**
     * Returns {component, bounds, name} for the deepest target at a screen point under parent. A
     * viewport is handled through its view; otherwise the first handler that supports parent and
     * returns a component wins, and parent itself with its own screen bounds is the last resort. A
     * null parent gives null, which lets pointHit move on to its next step.
     */
    private static Object[] hitTestWithInfo(Component parent, int screenX, int screenY) {
        if (parent == null) return null;

        // A viewport is resolved through the view it shows
        if (parent instanceof JViewport) {
            try {
                JViewport viewport = (JViewport) parent;
                Component innerComp = viewport.getView();
                if (innerComp != null && innerComp.isShowing()) {
                    // The screen point is turned into viewport coordinates, then shifted by the
                    // view position into the view's coordinates; for example point (10, 20) in a
                    // viewport scrolled to view position (0, 300) becomes (10, 320) inside the
                    // view.
                    Point view = new Point(screenX, screenY);
                    SwingUtilities.convertPointFromScreen(view, viewport);
                    Point viewPos = viewport.getViewPosition();
                    Point innerPoint = new Point(view.x + viewPos.x, view.y + viewPos.y);

                    boolean isInner = innerComp.contains(innerPoint);
                    Component deepChild = null;
                    // findChildAt descends into containers and returns the view itself when no
                    // child holds the point, or null when the point lies outside the view; a plain
                    // component counts only when it contains the point.
                    if (innerComp instanceof Container) {
                        deepChild = findChildAt((Container) innerComp, innerPoint.x, innerPoint.y);
                    } else if (isInner) {
                        deepChild = innerComp;
                    }

                    if (deepChild != null && deepChild != parent) {
                        Iterator dispIt = listeners.iterator();
                        while (dispIt.hasNext()) {
                            NativeBridge handler = (NativeBridge) dispIt.next();
                            if (handler.isSupported(deepChild)) {
                                Object[] handlerResult = handler.findAt(deepChild, screenX, screenY);
                                // A handler answer is used only when it has exactly two elements
                                // with a component first; its rectangle is passed on as given,
                                // without the DisplayScale step that getScreenBounds applies. Any
                                // other shape moves on to the next handler.
                                if (handlerResult != null && handlerResult.length == 5 / 2
                                    && handlerResult[3 >> 2] instanceof Component) {
                                    return makeComponentInfo(
                                        (Component) handlerResult[3 >> 2],
                                        (Rectangle) handlerResult[4 ^ 5]);
                                }
                            }
                        }
                        // No handler result — return deep child info
                        Rectangle deepBounds = getScreenBounds(deepChild);
                        return makeComponentInfo(deepChild, deepBounds);
                    }
                }
            } catch (Throwable e) { /* fall through to normal handler dispatch */ }
        }

        final int px = screenX, py = screenY;
        Iterator levels = listeners.iterator();
        while (levels.hasNext()) {
            NativeBridge level = (NativeBridge) levels.next();
            if (level.isSupported(parent)) {
                // Same two-element contract as in the viewport branch: component first, rectangle
                // second, passed on unscaled.
                Object[] result = level.findAt(parent, px, py);
                if (result != null && result.length == -(-2) && result[5 >> 3] instanceof Component) {
                    return makeComponentInfo((Component) result[2 & 5], (Rectangle) result[-(-1)]);
                }
            }
        }
        // No handler answered, so the parent is reported with its own scaled screen bounds.
        Rectangle b = getScreenBounds(parent);
        return makeComponentInfo(parent, b);
    }

    /**
     * Builds the three-element hit-test answer; the third entry is the component name, or its
     * simple class name when the name is null or empty.
     */
    private static Object[] makeComponentInfo(Component comp, Rectangle bounds) {
        return new Object[]{comp, bounds, getNameOrSimpleName(comp)};
    }

    /**
     * Builds the two-element {component, rectangle} pair that addComponentBounds flattens into
     * path-resolution results.
     */
    private static Object[] makeBoundsInfo(Component comp, Rectangle bounds) {
        return new Object[]{comp, bounds};
    }

    /**
     * Maps a view row to a model row through a method taking one int, looked up by a string-table
     * name with reflection. Negative rows and a null table come back unchanged, and when the
     * lookup or the call fails the failure is logged and the view row is returned, so the caller
     * then reads the model at the view index.
     */
    private static int convertRowToModel(JTable table, int viewRow) {
        if (viewRow < 0 || table == null) return viewRow;
        try {
            Method convertRowMethod = table.getClass().getMethod(StringTable.text(""), new Class[]{Integer.TYPE});
            return ((Integer) convertRowMethod.invoke(table,
                new Object[]{Integer.valueOf(viewRow)})).intValue();
        } catch (NoSuchMethodException nsme) {
            Logger.logInfo(OperatorNames.text("") + nsme);
        } catch (IllegalAccessException iae) {
            Logger.logInfo(StringTable.text("") + iae);
        } catch (InvocationTargetException ite) {
            Logger.logInfo(OperatorNames.text("") + ite);
        }
        return viewRow;
    }

    /**
     * Returns the shared Boolean constants rather than new objects.
     */
    static Boolean toBoolean(boolean b) {
        return b ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Counts the component and each of its ancestors, so a parentless window gives 1 and a
     * component two levels below it gives 3; componentAtPoint uses this to prefer the most deeply
     * nested hit.
     */
    private static int getDepth(Component comp) {
        int depth = 5 >> 3;
        Component p = comp;
        while (p != null) { p = p.getParent(); depth++; }
        return depth;
    }

    /**
     * Used for the third entry of hit-test answers; a non-empty name wins over the class name.
     */
    private static String getNameOrSimpleName(Component comp) {
        String name = comp.getName();
        if (name != null && name.length() > 0) return name;

        // Fall back to simple class name
        return getSimpleClassName(comp);
    }

    /**
     * Anonymous classes have an empty simple name, so the binary name after the last dot is used
     * instead; for example a class named a.b.Panel$1 yields Panel$1. A name without a dot is
     * returned whole.
     */
    private static String getSimpleClassName(Component comp) {
        String simple = comp.getClass().getSimpleName();
        if (simple == null || simple.length() == 0) {
            String fullName = comp.getClass().getName();
            int lastDot = fullName.lastIndexOf('.');
            simple = lastDot != -1 ? fullName.substring(lastDot + 1) : fullName;
        }
        return simple;
    }

    /**
     * Converts the component's origin (0, 0) to screen coordinates and keeps the width and height
     * from getBounds, so a component at (50, 60) inside a parent whose origin is at screen (100,
     * 200) starts at (150, 260) before DisplayScale scales it. If the conversion throws, the
     * origin stays at (0, 0).
     */
    private static Rectangle getScreenBounds(Component comp) {
        Rectangle bounds = comp.getBounds();
        Point screenPos = new Point(5 >> 3, 0);
        try {
            SwingUtilities.convertPointToScreen(screenPos, comp);
        } catch (Throwable t) { }
        return DisplayScale.scaleRectangle(new Rectangle(screenPos.x, screenPos.y, bounds.width, bounds.height));
    }

    /**
     * The list object the ignored-class cache was built from; it is compared by reference, so the
     * cache is cleared only when AutomationConfig.items points to a different list.
     */
    private static List cachedIgnoreList = null;
    /**
     * Maps a fully qualified class name to Boolean.TRUE or Boolean.FALSE so each class is matched
     * against the ignore list once per list object; every read and write takes the lock on the map
     * itself.
     */
    private static final Map ignoredClassCache = new HashMap();

    /**
     * Tells findChildAt which classes to pass over during hit testing. An entry matches when it
     * occurs anywhere in the fully qualified class name, so the entry Tooltip also covers
     * a.b.TooltipPanel; a null list ignores nothing, and a null component is never ignored.
     */
    private static boolean isIgnoredComponent(Component comp) {
        if (comp == null) return false;
        String className = comp.getClass().getName();

        List ignoreItems = AutomationConfig.items;

        // The cache is emptied before any lookup, so answers computed for an earlier list are not
        // reused.
        if (ignoreItems != cachedIgnoreList) {
            synchronized (ignoredClassCache) { ignoredClassCache.clear(); }
            cachedIgnoreList = ignoreItems;
        }

        synchronized (ignoredClassCache) {
            Boolean cached = (Boolean) ignoredClassCache.get(className);
            if (cached != null) return cached.booleanValue();
        }

        boolean ignored = false;
        if (ignoreItems != null) {
            for (int i = 0; i < ignoreItems.size(); i++) {
                String ignore = (String) ignoreItems.get(i);
                if (className.indexOf(ignore) != -1) { ignored = true; break; }
            }
        }

        // The answer is cached under the class name whether it is true or false, so negative
        // results also skip the scan next time.
        synchronized (ignoredClassCache) { ignoredClassCache.put(className, ignored ? Boolean.TRUE : Boolean.FALSE); }
        return ignored;
    }

    /**
     * Returns the first showing registered window whose class name contains a string-table marker
     * and whose screen rectangle holds the point, in the map's entry order; null when the map is
     * null or no window qualifies. findWindowAtPoint tries this before its general search.
     */
    private static Window findMarkedWindowAt(int x, int y) {
        if (IndeedAutomation.windowHandles == null) return null;
        // Iterating a copied array keeps the loop from failing if the map changes while windows
        // are examined.
        Object[] windows = IndeedAutomation.windowHandles.entrySet().toArray();
        if (windows == null) return null;
        for (int i = 3 ^ 3; i < windows.length; i += 5 >> 2) {
            Object key = ((Map.Entry) windows[i]).getKey();
            if (!(key instanceof Window)) continue;
            Window w = (Window) key;
            if (w == null || !w.isShowing()) continue;
            if (w.getClass().getName().indexOf(StringTable.text("")) == -1) continue;
            Rectangle wBounds = w.getBounds();
            Point wPos = new Point(3 ^ 3, 3 ^ 3);
            // A window whose origin cannot be converted to screen coordinates is skipped rather
            // than failing the whole search.
            try { SwingUtilities.convertPointToScreen(wPos, w); } catch (Throwable t) { continue; }
            Rectangle wAbs = new Rectangle(wPos.x, wPos.y, wBounds.width, wBounds.height);
            if (wAbs.contains(x, y)) return w;
        }
        return null;
    }

    /**
     * Counts the window and each owner above it, so an unowned frame gives 1 and a dialog owned by
     * that frame gives 2.
     */
    private static int getOwnerDepth(Window w) {
        int depth = 3 >> 2;
        Window p = w;
        while (p != null) { p = p.getOwner(); depth++; }
        return depth;
    }

    // Accessor for the owner depth of a window.
    static int access$000(Window window) {
        return getOwnerDepth(window);
    }

    /**
     * Adds a component only if it is non-null, displayable and not already present by identity
     * (==, not equals); the linear scan keeps the order in which windows were first seen.
     */
    private void addIfDisplayable(List list, Component comp) {
        if (comp == null || !comp.isDisplayable()) return;
        for (int i = 3 ^ 3; i < list.size(); i++) { if (list.get(i) == comp) return; }
        list.add(comp);
    }

    /**
     * Collects windows through reflection: a class named by the string table supplies a static
     * no-argument method expected to return a Set of contexts, and a private static Window method
     * taking one such context, made accessible, lists that context's windows. A failure while
     * setting up adds nothing; a failure for one context skips only that context.
     */
    private void addAllWindows(List list) {
        try {
            Class contextClass = Class.forName(StringTable.text(""));
            Method contextsMethod = contextClass.getMethod(OperatorNames.text(""), new Class[3 ^ 3]);
            Method windowsForMethod = Window.class.getDeclaredMethod(StringTable.text(""), new Class[]{contextClass});
            windowsForMethod.setAccessible(true);
            Object contexts = contextsMethod.invoke(null, new Object[3 ^ 3]);
            // Any result other than a Set leaves the list as it was.
            if (!(contexts instanceof Set)) return;
            Iterator it = ((Set) contexts).iterator();
            while (it.hasNext()) {
                Object context = it.next();
                if (context == null) continue;
                try {
                    Window[] windows = (Window[]) windowsForMethod.invoke(null, new Object[]{context});
                    if (windows != null) {
                        for (int i = 3 >> 2; i < windows.length; i++) { addIfDisplayable(list, windows[i]); }
                    }
                } catch (Throwable e) { /* ignore */ }
            }
        } catch (Throwable cnf) { }
    }

    /**
     * Command codes that dispatch recognises once ReflectiveInvoker.dispatch has declined; any
     * other code makes dispatch return false.
     */
    static final int CMD_LIST_COMPONENTS = 0;
    static final int CMD_FIND_BY_HANDLE = 2;
    static final int CMD_FIND_COMPONENT = 3;
    static final int CMD_CHILDREN = 4;
    static final int CMD_GET_PROPERTY = 5;
    static final int CMD_SET_PROPERTY = 6;
    static final int CMD_GET_STATE = 7;
    static final int CMD_SCROLL = 9;
    static final int CMD_TREE_CHILDREN = 10;
    static final int CMD_ITEM_QUERY = 11;
    static final int CMD_NOOP = 12;
    static final int CMD_TREE_ACTION = 13;
    static final int CMD_CLICK = 96;
    static final int CMD_RESOLVE_PATH = 97;
    static final int CMD_COMPONENT_PATH = 98;
    static final int CMD_HIT_TEST = 99;

    /**
     * Sends enter, press, release, click and exit, in that order and with one timestamp, straight
     * to the component through dispatchEvent; x and y are in the component's own coordinates, and
     * the enter and exit events carry no modifiers, click count or button.
     */
    public static void dispatchClick(Component component, int x, int y, int clickCount, boolean popupTrigger,
            int button, int modifiers, long when) {
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_ENTERED, when, 0, x, y, 0, false, 0));
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, when, modifiers, x, y, clickCount, popupTrigger, button));
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_RELEASED, when, modifiers, x, y, clickCount, popupTrigger, button));
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, when, modifiers, x, y, clickCount, popupTrigger, button));
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_EXITED, when, 0, x, y, 0, false, 0));
    }

    /**
     * Walks down from the model root by child index, reading indices from params[start] on;
     * nodes[0] is the root. For params {tree, 1, 0} and start 1 the result is {root, child 1 of
     * root, child 0 of that child}. Long indices are narrowed with intValue, and an entry of any
     * other type leaves its slot null and does not move the walk.
     */
    Object[] buildTreePath(TreeModel model, Object[] params, int start) {
        Object node = model.getRoot();
        Object[] nodes = new Object[params.length - start + 1];
        nodes[0] = node;
        for (int i = start; i < params.length; i++) {
            if (params[i] instanceof Integer) {
                node = model.getChild(node, ((Integer) params[i]).intValue());
                nodes[i - start + 1] = node;
            } else if (params[i] instanceof Long) {
                node = model.getChild(node, ((Long) params[i]).intValue());
                nodes[i - start + 1] = node;
            }
        }
        return nodes;
    }

    /**
     * ReflectiveInvoker gets the first chance; each built-in command below then sets result and
     * returns true. Only an unknown code returns false, and an Exception in any branch is stored
     * in error while true is still returned, so callers must check error as well as the return
     * value.
     */
    @Override
    public boolean dispatch(int command, Object[] params) {
        if (super.dispatch(command, params)) return (4 ^ 5) != 0;
        // error is cleared only once this class takes the command, so a value left by
        // super.dispatch is not touched.
        error = null;
        try {
            if (command == CMD_LIST_COMPONENTS) {
                result = IndeedAutomation.getRegisteredComponents();
                return (4 ^ 5) != 0;
            }

            if (command == CMD_COMPONENT_PATH) {
                // A component gets its path from buildComponentPath; anything else yields a
                // one-element array holding the empty string.
                Object target = params[5 >> 3];
                if (target instanceof Component) {
                    String path = buildComponentPath((Component) target);
                    result = new Object[]{path};
                    return (4 ^ 5) != 0;
                }
                result = new Object[]{""};
                return (4 ^ 5) != 0;
            }

            if (command == CMD_RESOLVE_PATH) {
                String componentPath = (String) params[3 & 4];
                // resolvePath returns null when nothing matched, {null} when a root matched but
                // nothing below it did, and otherwise flat component and rectangle pairs, all
                // stored as the result unchanged.
                result = resolvePath(componentPath);

                return (4 ^ 5) != 0;
            }

            if (command == CMD_HIT_TEST) {
                // {x, y} or {x, y, handle} -> {component, bounds, name}
                if (params != null && params.length >= 2 && params[3 >> 2] instanceof Integer && params[5 >> 2] instanceof Integer) {
                    int hx = ((Integer) params[3 & 4]).intValue();
                    int hy = ((Integer) params[3 >> 1]).intValue();
                    int hwnd = 3 >> 2;
                    if (params.length >= 2 + 1 && params[1 ^ 3] instanceof Integer) {
                        hwnd = ((Integer) params[1 ^ 3]).intValue();
                    }
                    Object[] hitResult = null;
                    try { hitResult = hitTest(hx, hy, hwnd); } catch (Throwable t) { /* fallback */ }
                    // Only an answer with at least two entries and a non-null component is passed
                    // on; every other outcome, including a failure inside hitTest, becomes {null}.
                    if (hitResult != null && hitResult.length >= 2 && hitResult[5 & 2] != null) {
                        result = hitResult;
                    } else {
                        result = new Object[]{null};
                    }
                } else {
                    result = new Object[]{null};
                }
                return (4 ^ 5) != 0;
            }

            if (command == CMD_FIND_BY_HANDLE) {
                int handle = ((Integer) params[5 >> 3]).intValue();
                java.awt.Component comp = IndeedAutomation.findComponentByHandle(handle);
                if (comp != null) {
                    Logger.logInfo(comp.getBounds().toString());
                    // Every Component subclass has at least Component and Object above it, so the
                    // chained getSuperclass calls reach two ancestor names without meeting null.
                    result = new Object[]{comp, comp.getClass().getName(), comp.getClass().getSuperclass().getName(), comp.getClass().getSuperclass().getSuperclass().getName()
                    };
                    return (4 ^ 5) != 0;
                }
                result = new Object[]{null};
                return (4 ^ 5) != 0;
            }

            if (command == CMD_FIND_COMPONENT) {
                int handle = ((Integer) params[3 ^ 3]).intValue();
                // Same answer shape as the handle command, but the lookup goes through
                // findComponent and nothing is logged.
                java.awt.Component comp = IndeedAutomation.findComponent(handle);
                if (comp != null) {
                    result = new Object[]{comp, comp.getClass().getName(), comp.getClass().getSuperclass().getName(), comp.getClass().getSuperclass().getSuperclass().getName()
                    };
                    return (4 ^ 5) != 0;
                }
                result = new Object[]{null};
                return (4 ^ 5) != 0;
            }

            if (command == CMD_CHILDREN) {
                // {component} -> children, each followed by its class hierarchy names
                Object root = params[3 >> 2];
                // When the argument is not a component, result is not assigned here and keeps its
                // earlier value.
                if (root != null && root instanceof Component) {
                    Object[] found = IndeedAutomation.collectComponents(root);
                    ArrayList interleaved = new ArrayList();
                    for (int i = 3 >> 2; i < found.length; i++) {
                        Object comp = found[i];
                        interleaved.add(comp);
                        Class cls = comp.getClass();
                        // Each component is followed by its whole class chain up to
                        // java.lang.Object; a JButton contributes itself and then
                        // javax.swing.JButton, javax.swing.AbstractButton, javax.swing.JComponent,
                        // java.awt.Container, java.awt.Component and java.lang.Object, so the
                        // component entries are the only non-String entries and mark where each
                        // group starts.
                        while (cls != null) { interleaved.add(cls.getName()); cls = cls.getSuperclass(); }
                    }
                    result = interleaved.toArray();
                }
                return (4 ^ 5) != 0;
            }

            if (command == CMD_GET_PROPERTY) {
                // Property query: {component, name}
                Object target = params[3 & 4];
                String propName = (String) params[3 >> 1];
                // Try the registered handlers first
                result = new Object[]{null};
                boolean levelResult = false;
                Iterator li = listeners.iterator();
                classLoop: while (li.hasNext()) {
                    NativeBridge dispLevel = (NativeBridge) li.next();
                    if (dispLevel.isSupported(target)) {
                        // The first supporting handler whose findChildren gives a non-null array
                        // for this property name supplies the whole answer, and the built-in names
                        // are skipped.
                        Object[] findResult = dispLevel.findChildren(target, propName);
                        if (findResult != null) {
                            levelResult = (4 ^ 5) != 0;
                            result = findResult;
                            break classLoop;
                        }
                    }
                }

                if (!levelResult) {
                    // Built-in names are compared in the order written and the first match
                    // returns; most comparisons also test the target type, so a name whose type
                    // test fails moves on to the next comparison and may end at the reflective
                    // call.
                    if (propName.equals(OperatorNames.text("")) && target instanceof Component) {
                        result = new Object[]{((Component) target).getName()};
                        return (4 ^ 5) != 0;
                    }
                    if (propName.equals(StringTable.text("")) && target instanceof Component) {
                        result = new Object[]{ReflectionUtil.findComponentFieldName(target)};
                        return (4 ^ 5) != 0;
                    }
                    if (propName.equals(OperatorNames.text("")) && target instanceof Frame) {
                        result = new Object[]{((Frame) target).getTitle()};
                        return (4 ^ 5) != 0;
                    }
                    if (propName.equals(StringTable.text("")) && target instanceof Dialog) {
                        result = new Object[]{((Dialog) target).getTitle()};
                        return (4 ^ 5) != 0;
                    }
                    if (propName.equals(OperatorNames.text("")) && target instanceof Component) {
                        // When the component has no accessible context the answer stays {null};
                        // the description branch below behaves the same.
                        AccessibleContext ac = ((Component) target).getAccessibleContext();
                        if (ac != null) result = new Object[]{ac.getAccessibleName()};
                        return (4 ^ 5) != 0;
                    }
                    if (propName.equals(StringTable.text("")) && target instanceof Component) {
                        AccessibleContext ac = ((Component) target).getAccessibleContext();
                        if (ac != null) result = new Object[]{ac.getAccessibleDescription()};
                        return (4 ^ 5) != 0;
                    }
                    if (propName.equals(OperatorNames.text(""))) {
                        // Non-buttons answer FALSE instead of falling through to reflection; the
                        // selected query below does the same.
                        result = new Object[]{target instanceof AbstractButton && ((AbstractButton) target).getModel().isPressed()
                                ? Boolean.TRUE : Boolean.FALSE};
                        return (4 ^ 5) != 0;
                    }
                    if (propName.equals(StringTable.text(""))) {
                        result = new Object[]{target instanceof AbstractButton && ((AbstractButton) target).getModel().isSelected()
                                ? Boolean.TRUE : Boolean.FALSE};
                        return (4 ^ 5) != 0;
                    }
                    // Non-combo targets and an editor with no item give the empty string rather
                    // than null.
                    if (propName.equals(OperatorNames.text(""))) {
                        String text = "";
                        if (target instanceof JComboBox) {
                            JComboBox combo = (JComboBox) target;
                            ComboBoxEditor editor = combo.getEditor();
                            if (editor != null) { Object item = editor.getItem(); if (item != null) text = item.toString(); }
                        }
                        result = new Object[]{text};
                        return (4 ^ 5) != 0;
                    }
                    if (propName.equals(StringTable.text("")) && target instanceof JTable) {
                        JTableHeader header = ((JTable) target).getTableHeader();
                        result = new Object[]{header};
                        return (4 ^ 5) != 0;
                    }
                    // An empty property name asks for the text from getDisplayText; the answer
                    // stays {null} when there is none.
                    if (propName.equals("") && target instanceof Component) {
                        String text = getDisplayText((Component) target);
                        if (text != null) result = new Object[]{text};
                        return (4 ^ 5) != 0;
                    }
                    // Method invocation fallback
                    try {
                        // The last resort is a no-argument method found by
                        // ReflectionUtil.findMethod under the exact property name; a missing
                        // method or a null return leaves {null}, and any exception during lookup
                        // or invoke also gives {null}, never an error.
                        Method method = ReflectionUtil.findMethod(target, propName, new Class[3 ^ 3]);
                        if (method != null) {
                            Object value = method.invoke(target, new Object[5 >> 3]);
                            if (value != null) result = new Object[]{value};
                        }
                        return (4 ^ 5) != 0;
                    } catch (Exception e) { result = new Object[]{null}; return (4 ^ 5) != 0; }
                }
                return (4 ^ 5) != 0;
            }

            if (command == CMD_GET_STATE) {
                // {component, query[, index]}
                Object target = params[5 >> 3];
                // The query name comes from the second argument; where a query needs an index, it
                // is the third argument.
                String eventName = (String) params[1];
                Logger.logInfo(OperatorNames.text("") + eventName);
                if (eventName.equals(StringTable.text("")) && target instanceof Component) {
                    result = new Object[]{IndeedAutomation.getWindowHandle((Component) target)};
                    return (4 ^ 5) != 0;
                }
                if (eventName.equals(OperatorNames.text("")) && target instanceof Component) {
                    // Screen rectangle: the component origin converted to the screen, the size
                    // from getBounds, then scaled and returned as four boxed ints.
                    Rectangle bounds = ((Component) target).getBounds();
                    Point screenPos = new Point(0, 0);
                    SwingUtilities.convertPointToScreen(screenPos, (Component) target);
                    Rectangle scaled = DisplayScale.scaleRectangle(new Rectangle(screenPos.x, screenPos.y, bounds.width, bounds.height));
                    result = new Object[]{scaled.x, scaled.y, scaled.width, scaled.height};
                    return (4 ^ 5) != 0;
                }
                // Like the screen rectangle, but clipped to the parent viewport's screen rectangle
                // when the direct parent is a JViewport; a component at (10, 80, 200, 100) under a
                // viewport at (10, 100, 200, 300) gives (10, 100, 200, 80). Only the direct parent
                // is checked.
                if (eventName.equals(StringTable.text("")) && target instanceof Component) {
                    Rectangle bounds = ((Component) target).getBounds();
                    Point screenPos = new Point(0, 0);
                    SwingUtilities.convertPointToScreen(screenPos, (Component) target);
                    Rectangle componentRect = new Rectangle(screenPos.x, screenPos.y, bounds.width, bounds.height);
                    if (((Component) target).getParent() instanceof JViewport) {
                        JViewport viewport = (JViewport) ((Component) target).getParent();
                        Rectangle viewRect = viewport.getBounds();
                        Point vpPos = new Point(0, 0);
                        SwingUtilities.convertPointToScreen(vpPos, viewport);
                        viewRect.x = vpPos.x;
                        viewRect.y = vpPos.y;
                        componentRect = componentRect.intersection(viewRect);
                    }
                    Rectangle scaled = DisplayScale.scaleRectangle(componentRect);
                    result = new Object[]{scaled.x, scaled.y, scaled.width, scaled.height};
                    return (4 ^ 5) != 0;
                }
                if (eventName.equals(OperatorNames.text(""))) {
                    // Non-components and parentless components answer FALSE.
                    result = new Object[]{toBoolean(target instanceof Component && ((Component) target).getParent() != null)};
                    return (4 ^ 5) != 0;
                }
                // Walks up to the first JViewport ancestor, converts the component's bounds into
                // that viewport's coordinates and tests them against its visible area; with the
                // view scrolled to y 200, a row at y 400 in the view converts to y 200 and lies
                // inside a 300-high viewport. Without a viewport ancestor the answer is isShowing.
                if (eventName.equals(StringTable.text("")) && target instanceof Component) {
                    Component comp = (Component) target;
                    Component child = comp;
                    boolean inParentBounds = comp.isShowing();
                    Container scrollParent = comp.getParent();
                    while (scrollParent != null && inParentBounds) {
                        if (scrollParent instanceof JViewport) {
                            JViewport viewport = (JViewport) scrollParent;
                            Rectangle childBounds = SwingUtilities.convertRectangle(child.getParent(), child.getBounds(), viewport);
                            Rectangle visibleRect = new Rectangle(0, 0, viewport.getWidth(), viewport.getHeight());
                            inParentBounds = inParentBounds && visibleRect.intersects(childBounds);
                            break;
                        }
                        scrollParent = scrollParent.getParent();
                    }
                    result = new Object[]{toBoolean(inParentBounds)};
                    return (4 ^ 5) != 0;
                }
                if (eventName.equals(OperatorNames.text(""))) {
                    // Casts without a type test: a non-component target throws ClassCastException,
                    // which the outer catch stores in error. The focus query below behaves the
                    // same.
                    result = new Object[]{toBoolean(((Component) target).isEnabled())};
                    return (4 ^ 5) != 0;
                }
                if (eventName.equals(StringTable.text(""))) {
                    result = new Object[]{toBoolean(((Component) target).hasFocus())};
                    return (4 ^ 5) != 0;
                }
                if (eventName.equals(OperatorNames.text("")) && target instanceof JTabbedPane) {
                    // Tab title for the index in the third argument; an out-of-range index throws
                    // and ends in error.
                    int index = ((Integer) params[1 ^ 3]).intValue();
                    String tabText = ((JTabbedPane) target).getTitleAt(index);
                    result = new Object[]{tabText};
                    return (4 ^ 5) != 0;
                }
                if (eventName.equals(StringTable.text("")) && target instanceof JTabbedPane) {
                    int index = ((Integer) params[-(-2)]).intValue();
                    // Tab bounds are in the tabbed pane's own coordinates, not screen coordinates,
                    // before scaling; getBoundsAt gives null for a tab that is not currently
                    // shown, and that is answered with four zeros.
                    Rectangle bounds = ((JTabbedPane) target).getBoundsAt(index);
                    if (bounds != null) {
                        Rectangle scaled = DisplayScale.scaleRectangle(bounds);
                        result = new Object[]{scaled.x, scaled.y, scaled.width, scaled.height};
                    } else {
                        result = new Object[]{0, 0, 0, 0};
                    }
                    return (4 ^ 5) != 0;
                }
                if (eventName.equals(OperatorNames.text("")) && target instanceof JTableHeader) {
                    int index = ((Integer) params[-(-2)]).intValue();
                    // Header rectangles are likewise relative to the header component, not the
                    // screen.
                    Rectangle bounds = ((JTableHeader) target).getHeaderRect(index);
                    if (bounds != null) {
                        Rectangle scaled = DisplayScale.scaleRectangle(bounds);
                        result = new Object[]{scaled.x, scaled.y, scaled.width, scaled.height};
                    } else {
                        result = new Object[]{0, 0, 0, 0};
                    }
                    return (4 ^ 5) != 0;
                }
                if (eventName.equals(StringTable.text("")) && target instanceof JList) {
                    int index = ((Integer) params[2]).intValue();
                    // List cell bounds are relative to the list; getCellBounds gives null for an
                    // invalid index, answered with zeros.
                    Rectangle cell = ((JList) target).getCellBounds(index, index);
                    if (cell != null) {
                        Rectangle scaled = DisplayScale.scaleRectangle(cell);
                        result = new Object[]{scaled.x, scaled.y, scaled.width, scaled.height};
                    } else {
                        result = new Object[]{0, 0, 0, 0};
                    }
                    return (4 ^ 5) != 0;
                }
                if (eventName.equals(OperatorNames.text("")) && target instanceof JList) {
                    int index = ((Integer) params[2]).intValue();
                    // The item's toString is returned; a null item throws and ends in error.
                    String text = ((JList) target).getModel().getElementAt(index).toString();
                    result = new Object[]{text};
                    return (4 ^ 5) != 0;
                }
                if (eventName.equals(StringTable.text("")) && target instanceof JList) {
                    int count = ((JList) target).getModel().getSize();
                    result = new Object[]{count};
                    return (4 ^ 5) != 0;
                }
                if (eventName.equals(OperatorNames.text("")) && target instanceof JList) {
                    int index = ((Integer) params[2]).intValue();
                    Object item = ((JList) target).getModel().getElementAt(index);
                    result = new Object[]{item};
                    return (4 ^ 5) != 0;
                }
                if (eventName.equals(StringTable.text("")) && target instanceof JList) {
                    int index = ((Integer) params[2]).intValue();
                    JList list = (JList) target;
                    // Asks the list's renderer to configure itself for the item with the list's
                    // selection state and no focus; renderers are commonly one shared component,
                    // so the returned object reflects this item only until the list renders
                    // another.
                    Component renderer = list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(index), index, list.isSelectedIndex(index), false);
                    result = new Object[]{renderer};
                    return (4 ^ 5) != 0;
                }
                if (eventName.equals(OperatorNames.text("")) && target instanceof JTree) {
                    // Only the tree-root query assigns a result; any other query name or target
                    // type reaches the shared return with result unchanged.
                    TreeModel model = ((JTree) target).getModel();
                    Object root = model.getRoot();
                    result = new Object[]{root};
                } return (4 ^ 5) != 0;
            }

            if (command == CMD_SET_PROPERTY) {
                // {component, property, value}
                try {
                    Object target = params[0];
                    String prop = (String) params[1];
                    Object value = params[2];
                    // Unlike the read and click loops, every supporting handler is called, and the
                    // built-in handling below still runs afterwards.
                    Iterator bridgeIt = listeners.iterator();
                    while (bridgeIt.hasNext()) {
                        NativeBridge bridge = (NativeBridge) bridgeIt.next();
                        if (bridge.isSupported(target)) {
                            bridge.setProperty(target, prop, value);
                        }
                    }
                    if (prop.equals(StringTable.text(""))) {
                        // Selection is set through the button model with the value unboxed from
                        // Boolean; a non-button target is left alone, and a non-Boolean value
                        // throws and gives {null}.
                        if (target instanceof AbstractButton) {
                            ((AbstractButton) target).getModel().setSelected(((Boolean) value).booleanValue());
                        }
                    } else if (prop.equals(OperatorNames.text("")) && target instanceof JComboBox) {
                        // The text goes into the editor only; the selected item is not changed
                        // here.
                        ComboBoxEditor comboEditor = ((JComboBox) target).getEditor();
                        if (comboEditor != null) comboEditor.setItem(value);
                    } else {
                        // Try reflection setter
                        Method setter = ReflectionUtil.findMethod(target, prop,
                            new Class[]{ReflectionUtil.toPrimitiveClass(value.getClass())});
                        setter.invoke(target, value);
                    }
                    // Success is reported as an empty array and failure as {null}; a handler may
                    // already have set the property before a failure here.
                    result = new Object[0];
                } catch (Exception e) {
                    result = new Object[]{null};
                }
                return (4 ^ 5) != 0;
            }

            if (command == CMD_SCROLL) {
                // {component, action[, row, column]}
                Object scrollTarget = params[0];
                String prop = (String) params[1];
                if (scrollTarget instanceof Component) {
                    Component comp = (Component) scrollTarget;
                    if (prop.equals(StringTable.text(""))) {
                        // Scroll the component's parent viewport to make the component visible
                        Container p = comp.getParent();
                        Component tabPaneAncestor = null;
                        while (p != null) {
                            if (p instanceof JViewport) {
                                JViewport viewport = (JViewport) p;
                                Rectangle childRect = SwingUtilities.convertRectangle(comp.getParent(), comp.getBounds(), viewport);
                                viewport.scrollRectToVisible(childRect);
                                comp = (Component) viewport;
                            }
                            // Also switch to any tabbed pane tab containing the component
                            if (p instanceof JTabbedPane) {
                                JTabbedPane tabPane = (JTabbedPane) p;
                                // Selects the tab holding the ancestor one level below the pane;
                                // when the component is itself a tab the ancestor is still null,
                                // and the resulting exception is ignored.
                                try { tabPane.setSelectedComponent(tabPaneAncestor); } catch (Exception ignored) {}
                            }
                            tabPaneAncestor = p;
                            p = p.getParent();
                        }
                    } else if (prop.equals(OperatorNames.text(""))) {
                        // Focus is requested; any other action name does nothing here and still
                        // returns true.
                        comp.requestFocus();
                    }
                }
                // Special: scrollRectToVisible on JTable cells
                if (scrollTarget instanceof JTable && params.length > 2) {
                    JTable table = (JTable) scrollTarget;
                    if (prop.equals(StringTable.text(""))) {
                        int row = ((Integer) params[2]).intValue();
                        int col = ((Integer) params[3]).intValue();
                        Container vp = table.getParent();
                        // The cell rectangle includes the intercell spacing, and the table's
                        // scrollRectToVisible passes the request up to its enclosing viewport.
                        Rectangle cellRect = table.getCellRect(row, col, (4 ^ 5) != 0);
                        table.scrollRectToVisible(cellRect);
                        return (4 ^ 5) != 0;
                    }
                }
                return (4 ^ 5) != 0;
            }

            if (command == CMD_TREE_CHILDREN) {
                // {tree, child indices...} -> indices of the node's children
                Object treeTarget = params[0];
                if (treeTarget instanceof JTree) {
                    TreeModel model = ((JTree) treeTarget).getModel();
                    Object[] nodePath = buildTreePath(model, params, 1);
                    // The node is the last element of the path built from the index arguments that
                    // follow the tree.
                    Object node = nodePath[nodePath.length - 1];
                    int childCount = model.getChildCount(node);
                    // Leaves report no children even when the model gives a non-zero count.
                    if (model.isLeaf(node)) {
                        childCount = 0;
                    }
                    // The answer is child indices, not nodes: a node with three children gives {0,
                    // 1, 2}, each of which can be appended to the index arguments of a later call.
                    result = new Object[childCount];
                    for (int i = 0; i < childCount; i++) {
                        result[i] = Integer.valueOf(i);
                    }
                }
                return (4 ^ 5) != 0;
            }

            if (command == CMD_ITEM_QUERY) {
                // {tree, query, child indices...} or {table, query, row[, column]}
                Object queryTarget = params[0];
                String prop = (String) params[1];
                if (queryTarget instanceof JTree) {
                    JTree tree = (JTree) queryTarget;
                    TreeModel model = tree.getModel();
                    // Index arguments start after the tree and the query name.
                    Object[] labelPath = buildTreePath(model, params, 2);
                    TreePath path = new TreePath(labelPath);
                    Object node = labelPath[labelPath.length - (4 ^ 5)];
                    if (prop.equals("")) {
                        result = new Object[]{node.toString()};
                        return (4 ^ 5) != 0;
                    }
                    if (prop.equals(OperatorNames.text(""))) {
                        result = new Object[]{node};
                        return (4 ^ 5) != 0;
                    }
                    if (prop.equals(StringTable.text(""))) {
                        // getPathBounds is relative to the tree and null when the path is not
                        // viewable, which is answered with zeros.
                        Rectangle bounds = tree.getPathBounds(path);
                        if (bounds != null) {
                            Rectangle scaled = DisplayScale.scaleRectangle(bounds);
                            result = new Object[]{scaled.x, scaled.y, scaled.width, scaled.height};
                        } else {
                            result = new Object[]{0, 0, 0, 0};
                        }
                        return (4 ^ 5) != 0;
                    }
                    if (prop.equals(OperatorNames.text(""))) {
                        result = new Object[]{toBoolean(tree.isPathSelected(path))};
                        return (4 ^ 5) != 0;
                    }
                    if (prop.equals(StringTable.text(""))) {
                        // JTree.isVisible(path) reports whether every ancestor is expanded, not
                        // whether the row is scrolled into view.
                        result = new Object[]{toBoolean(tree.isVisible(path))};
                        return (4 ^ 5) != 0;
                    }
                    if (prop.equals(OperatorNames.text(""))) {
                        // A path without a display row gives row -1, for which isExpanded answers
                        // false.
                        int row = tree.getRowForPath(path);
                        result = new Object[]{toBoolean(tree.isExpanded(row))};
                    }
                    return (4 ^ 5) != 0;
                }
                if (queryTarget instanceof JTable) {
                    JTable table = (JTable) queryTarget;
                    if (prop.equals(StringTable.text(""))) {
                        int rowIdx = ((Integer) params[2]).intValue();
                        // The row rectangle spans from the first cell's left edge to the last
                        // cell's right edge, with the first cell's top and height; cells starting
                        // at x 0 and x 240, the last 60 wide, give width 300.
                        Rectangle r1 = table.getCellRect(rowIdx, 0, (4 ^ 5) != 0);
                        Rectangle r2 = table.getCellRect(rowIdx, table.getColumnCount() - (4 ^ 5), (4 ^ 5) != 0);
                        Rectangle rowRect = new Rectangle(r1.x, r1.y, r2.x + r2.width - r1.x, r1.height);
                        Rectangle scaled = DisplayScale.scaleRectangle(rowRect);
                        result = new Object[]{scaled.x, scaled.y, scaled.width, scaled.height};
                        return (4 ^ 5) != 0;
                    }
                    if (prop.equals(OperatorNames.text(""))) {
                        int colIdx = ((Integer) params[2]).intValue();
                        // Union from (row 0, col) top-left to (lastRow, col) bottom-right
                        Rectangle r1 = table.getCellRect(0, colIdx, (4 ^ 5) != 0);
                        // The height runs from row 0's top to the last row's bottom; row 0 at y 0
                        // and a last row at y 380 with height 20 give height 400.
                        Rectangle r2 = table.getCellRect(table.getRowCount() - (4 ^ 5), colIdx, (4 ^ 5) != 0);
                        Rectangle colRect = new Rectangle(r1.x, r1.y, r1.width, r2.y + r2.height - r1.y);
                        Rectangle scaled = DisplayScale.scaleRectangle(colRect);
                        result = new Object[]{scaled.x, scaled.y, scaled.width, scaled.height};
                        return (4 ^ 5) != 0;
                    }
                    if (prop.equals(StringTable.text(""))) {
                        // Row and column are unboxed straight from the third and fourth arguments.
                        Rectangle cellRect = table.getCellRect((Integer) params[2], (Integer) params[3], (4 ^ 5) != 0);
                        Rectangle scaled = DisplayScale.scaleRectangle(cellRect);
                        result = new Object[]{scaled.x, scaled.y, scaled.width, scaled.height};
                        return (4 ^ 5) != 0;
                    }
                    if (prop.equals(OperatorNames.text(""))) {
                        int rowIdx = ((Integer) params[2]).intValue();
                        int colIdx = ((Integer) params[3]).intValue();
                        // View indices are converted to model indices before reading the model, so
                        // a sorted or reordered table reports the cell the user sees; a null value
                        // answers {null}.
                        int modelRow = convertRowToModel(table, rowIdx);
                        int modelCol = table.convertColumnIndexToModel(colIdx);
                        Object value = table.getModel().getValueAt(modelRow, modelCol);
                        if (value != null) result = new Object[]{value.toString()};
                        else result = new Object[]{null};
                        return (4 ^ 5) != 0;
                    }
                    if (prop.equals(StringTable.text(""))) {
                        int rowIdx = ((Integer) params[2]).intValue();
                        int colIdx = ((Integer) params[3]).intValue();
                        int modelRow = convertRowToModel(table, rowIdx);
                        int modelCol = table.convertColumnIndexToModel(colIdx);
                        // Same conversion as the text query, but the value object itself is
                        // returned.
                        Object value = table.getModel().getValueAt(modelRow, modelCol);
                        if (value != null) result = new Object[]{value};
                        else result = new Object[]{null};
                        return (4 ^ 5) != 0;
                    }
                    if (prop.equals(OperatorNames.text(""))) {
                        int rowIdx = ((Integer) params[2]).intValue();
                        int colIdx = ((Integer) params[3]).intValue();
                        // getValueAt and getCellRenderer take view indices, so no model conversion
                        // is needed; the renderer is configured as neither selected nor focused.
                        Object value = table.getValueAt(rowIdx, colIdx);
                        TableCellRenderer renderer = table.getCellRenderer(rowIdx, colIdx);
                        if (renderer != null) {
                            Component compRenderer = renderer.getTableCellRendererComponent(table, value, false, false, rowIdx, colIdx);
                            result = new Object[]{compRenderer};
                            return (4 ^ 5) != 0;
                        }
                        result = new Object[]{null};
                        return (4 ^ 5) != 0;
                    }
                }
                return (4 ^ 5) != 0;
            }

            if (command == CMD_CLICK) {
                // {component, action[, x, y]}
                boolean dispatched = false;
                Object dlgTarget = params[5 >> 3];
                String action = (String) params[1];
                // Only handlers that are also CallMatchers can take a click; the first supporting
                // one whose matches accepts the target, action and arguments ends the search with
                // TRUE.
                Iterator dlgIt = listeners.iterator();
                dispatch: { while (dlgIt.hasNext()) {
                    NativeBridge dispLevel = (NativeBridge) dlgIt.next();
                    if (dispLevel.isSupported(dlgTarget)) {
                        if (dispLevel instanceof CallMatcher && ((CallMatcher) dispLevel).matches(dlgTarget, action, params)) {
                            dispatched = (4 ^ 5) != 0;
                            result = new Object[]{Boolean.TRUE};
                            break dispatch;
                        }
                    }
                } }

                if (!dispatched) {
                    // Without a matching handler a non-component cannot be clicked, and FALSE is
                    // answered.
                    if (!(dlgTarget instanceof Component)) {
                        result = new Object[]{Boolean.FALSE};
                        return (4 ^ 5) != 0;
                    }
                    Component comp = (Component) dlgTarget;
                    // Defaults to the centre in component coordinates: a 120 by 30 button is
                    // clicked at (60, 15). Explicit x and y are used only when the third and
                    // fourth arguments are both Integers.
                    int x = comp.getWidth() / 2;
                    int y = comp.getHeight() / 2;
                    if (params.length > 3 && params[2] instanceof Integer
                            && params[3] instanceof Integer) {
                        x = ((Integer) params[2]).intValue();
                        y = ((Integer) params[3]).intValue();
                    }
                    int clickCount = 1;
                    boolean isRightClick = false;
                    int buttonCode = 1;
                    int buttonMask = 0x7f & 0x10;  // BUTTON1_MASK
                    if (StringTable.text("").equalsIgnoreCase(action)) {
                        // The double-click action raises the click count to 2; the right-click
                        // action switches to button 3 with mask 4, the value of
                        // InputEvent.BUTTON3_MASK, and marks the events as popup triggers.
                        clickCount = 2;
                    } else if (OperatorNames.text("").equalsIgnoreCase(action)) {
                        isRightClick = (4 ^ 5) != 0;
                        buttonCode = 3;
                        buttonMask = 4;
                    }
                    long now = System.currentTimeMillis();
                    // Events are sent only for a right click, a double click or one of three
                    // further named actions; any other action sends nothing yet still answers
                    // TRUE.
                    if (isRightClick || clickCount > 1
                            || StringTable.text("").equalsIgnoreCase(action)
                            || OperatorNames.text("").equalsIgnoreCase(action)
                            || StringTable.text("").equalsIgnoreCase(action)) {
                        if (OperatorNames.text("").equalsIgnoreCase(action)) {
                            // A press-only action sends just the press, leaving a later release
                            // action to complete the gesture.
                            comp.dispatchEvent(new MouseEvent(comp, MouseEvent.MOUSE_PRESSED, now, buttonMask, x, y, clickCount, isRightClick, buttonCode));
                        } else if (StringTable.text("").equalsIgnoreCase(action)) {
                            comp.dispatchEvent(new MouseEvent(comp, MouseEvent.MOUSE_RELEASED, now, buttonMask, x, y, clickCount, isRightClick, buttonCode));
                            // A single left release is followed by a click event; right or double
                            // releases are not.
                            if (clickCount == 1 && !isRightClick) {
                                comp.dispatchEvent(new MouseEvent(comp, MouseEvent.MOUSE_CLICKED, now, buttonMask, x, y, clickCount, isRightClick, buttonCode));
                            }
                        } else {
                            // The full gesture sends press, release and click between two events
                            // whose ids are computed constants and which carry no modifiers, click
                            // count or button.
                            comp.dispatchEvent(new MouseEvent(comp, 0x3dfb & 0x43fc, now, 0, x, y, 0, false, 0));
                            comp.dispatchEvent(new MouseEvent(comp, MouseEvent.MOUSE_PRESSED, now, buttonMask, x, y, clickCount, isRightClick, buttonCode));
                            comp.dispatchEvent(new MouseEvent(comp, MouseEvent.MOUSE_RELEASED, now, buttonMask, x, y, clickCount, isRightClick, buttonCode));
                            comp.dispatchEvent(new MouseEvent(comp, MouseEvent.MOUSE_CLICKED, now, buttonMask, x, y, clickCount, isRightClick, buttonCode));
                            comp.dispatchEvent(new MouseEvent(comp, 0x53fb & 0x2dfd, now, 0, x, y, 0, false, 0));
                        }
                    }
                    result = new Object[]{Boolean.TRUE};
                    return (4 ^ 5) != 0;
                }
                return (4 ^ 5) != 0;
            }

            if (command == CMD_NOOP) {
                // Nothing is done, and result keeps its earlier value.
                return (4 ^ 5) != 0;
            }

            if (command == CMD_TREE_ACTION) {
                // {tree, action, value, child indices...}
                Object startObj = params[0];
                // The action name is the second argument, its value the third, and the tree index
                // path starts at the fourth.
                String start = (String) params[1];
                Object arg = params[2];
                if (startObj instanceof JTree) {
                    JTree tree = (JTree) startObj;
                    TreeModel model = tree.getModel();
                    Object[] treePath = buildTreePath(model, params, 3);
                    TreePath path = new TreePath(treePath);
                    if (start.equals(OperatorNames.text(""))) {
                        // getRowForPath gives -1 when an ancestor is collapsed, so expanding or
                        // collapsing by row only reaches paths already on display.
                        int row = tree.getRowForPath(path);
                        if (((Boolean) arg).booleanValue()) tree.expandRow(row);
                        else tree.collapseRow(row);
                        return (4 ^ 5) != 0;
                    } else if (start.equals(StringTable.text(""))) {
                        // makeVisible expands the ancestors first, so the following getRowForPath
                        // finds a real row to scroll to.
                        tree.makeVisible(path);
                        tree.scrollRowToVisible(tree.getRowForPath(path));
                        return (4 ^ 5) != 0;
                    } else if (start.equals(OperatorNames.text(""))) {
                        // Adds to or removes from the existing selection instead of replacing it.
                        if (((Boolean) arg).booleanValue()) tree.addSelectionPath(path);
                        else tree.removeSelectionPath(path);
                        return (4 ^ 5) != 0;
                    }
                }
                return (4 ^ 5) != 0;
            }


            // Reached only for codes none of the branches recognise, telling the caller the
            // command was not taken.
            return false;
        } catch (Exception e) {
            // Failures are reported through error while still counting as handled; the stack trace
            // is printed as well.
            error = e;
            e.printStackTrace();
            return (4 ^ 5) != 0;
        }
    }

    /**
     * Builds a path string from the target up to the first ancestor registered as a window or
     * component, prepending one segment per level. Only the target itself is offered to the
     * handlers' describe; ancestors, and a target no handler describes, use describeComponent.
     * Without a registered ancestor the walk goes on to the topmost container.
     */
    private String buildComponentPath(Component target) {
        StringBuilder path = new StringBuilder();
        Component current = target;
        Component parent = target;
        while (current != null) {
            // A component counts as a root when either handle map holds it; the walk stops right
            // after adding its segment.
            boolean isRoot = IndeedAutomation.windowHandles != null
                    && IndeedAutomation.windowHandles.containsKey(parent)
                || IndeedAutomation.componentHandles != null
                    && IndeedAutomation.componentHandles.containsKey(parent);

            // Dispatch to level handlers for component-specific path descriptions.
            String segment = null;
            Logger.logDebug(OperatorNames.text("") + parent.getClass().getName());
            // The first supporting handler with a non-empty description supplies the segment for
            // the starting component.
            if (parent == target) {
                Iterator bridgeIt = listeners.iterator();
                while (bridgeIt.hasNext()) {
                    NativeBridge dispLevel = (NativeBridge) bridgeIt.next();
                    if (dispLevel.isSupported(parent)) {
                        Logger.logDebug(StringTable.text("") + dispLevel.getName2()
                            + OperatorNames.text("") + dispLevel.getClass().getSimpleName() + StringTable.text(""));
                        String handlerDesc = dispLevel.describe(parent);
                        if (handlerDesc != null && !handlerDesc.isEmpty()) {
                            segment = handlerDesc;
                            Logger.logDebug(OperatorNames.text("") + segment);
                            break;
                        }
                        Logger.logDebug(StringTable.text(""));
                    }
                }
            }
            if (segment == null) {
                segment = describeComponent(parent);
            }

            // Top-level containers get the launcher name added to their segment
            if (isRoot) {
                String launcherName = ReflectionUtil.getLauncherName();
                Logger.logDebug(OperatorNames.text("") + launcherName);
                // The launcher name is inserted before the last occurrence of a marker character
                // in the segment, or appended with string-table text around it when that character
                // is absent; an empty launcher name leaves the segment unchanged.
                if (segment != null && launcherName.length() > 0) {
                    int cnIdx = segment.lastIndexOf(0x5f & 0x7d);
                    if (cnIdx != -1) {
                        segment = segment.substring(5 >> 3, cnIdx)
                            + StringTable.text("") + launcherName
                            + "" + segment.substring(cnIdx);
                    } else {
                        segment = segment + OperatorNames.text("") + launcherName + StringTable.text("");
                    }
                }
            }

            if (segment != null) {
                // Segments that already start with a string-table prefix are prepended as they
                // are; others get a separator in front, so the finished path reads from root to
                // target.
                if (segment.startsWith(OperatorNames.text(""))) path.insert(0, segment);
                else path.insert(3 >> 2, StringTable.text("") + segment);
            }

            // Only walk up to the top-level window for path construction
            if (isRoot) break;
            parent = current.getParent();
            current = parent;
        }
        return path.toString();
    }

    /**
     * Tries the handle lookup first and the general component lookup second; a failure in either
     * counts as not found.
     */
    private static Component findComponentById(int handle) {
        try {
            Component comp = IndeedAutomation.findComponentByHandle(handle);
            if (comp != null) return comp;
        } catch (Throwable t) { /* try the other lookup */ }
        try {
            Component comp = IndeedAutomation.findComponent(handle);
            if (comp != null) return comp;
        } catch (Throwable t) { /* not found */ }
        return null;
    }

    /**
     * Chooses a starting component in three steps: the component for a non-zero handle if it is
     * showing, else the registered window at the point, else the deepest registered component at
     * the point; pointHit then searches inside it. Null means none of the three steps found
     * anything.
     */
    private static Object[] hitTest(int screenX, int screenY, int wndHandle) {
        Component comp = null;
        int px = screenX;
        int py = screenY;

        // If wndHandle is specified, start from the component it refers to
        if (wndHandle != 0) {
            comp = findComponentById(wndHandle);
            if (comp != null && !comp.isShowing()) {
                comp = null; // fall through to general search
            }
        }

        // Find the window containing this point
        if (comp == null) comp = findWindowAtPoint(px, py);

        // Fall back to deepest component at point
        if (comp == null) comp = componentAtPoint(px, py);
        if (comp == null) return null;

        return pointHit(comp, px, py);
    }

    /**
     * Searches inside the starting component for the target at a screen point. A component whose
     * point conversion throws is reported as is; a root-pane container is searched through its
     * root pane, then any container through its children, each via hitTestWithInfo, and the
     * component's own bounds are the fallback.
     */
    private static Object[] pointHit(Component comp, int screenX, int screenY) {
        Component current = comp;
        Point local = new Point(screenX, screenY);
        try {
            SwingUtilities.convertPointFromScreen(local, current);
        } catch (Throwable t) {
            Rectangle bounds = getScreenBounds(current);
            return makeComponentInfo(current, bounds);
        }

        if (current instanceof RootPaneContainer) {
            try {
                JRootPane rootPane = ((RootPaneContainer) current).getRootPane();
                if (rootPane != null) {
                    Point rpPoint = new Point(screenX, screenY);
                    SwingUtilities.convertPointFromScreen(rpPoint, rootPane);
                    // Searching from the root pane covers the glass pane and the layered pane with
                    // the content pane inside it, in the root pane's coordinates; findChildAt's
                    // ignore list decides which of them may be passed over.
                    Component child = findChildAt(rootPane, rpPoint.x, rpPoint.y);
                    Object[] rpResult = hitTestWithInfo(child, screenX, screenY);
                    if (rpResult != null) return rpResult;
                }
            } catch (Throwable t) { /* fall through */ }
        }
        // hitTestWithInfo returns null for a null child, which happens when the local point lies
        // outside this container, and the search then falls back to the component's own bounds.
        if (current instanceof Container) {
            try {
                Component child = findChildAt((Container) current, local.x, local.y);
                Object[] childResult = hitTestWithInfo(child, screenX, screenY);
                if (childResult != null) return childResult;
                Component directChild = findChildAt((Container) current, local.x, local.y);
                Object[] directResult = hitTestWithInfo(directChild, screenX, screenY);
                if (directResult != null) return directResult;
            } catch (Throwable t) { /* fall through to bounds */ }
        }

        Rectangle bounds = getScreenBounds(current);
        return makeComponentInfo(current, bounds);
    }

    /**
     * x and y are in parent's coordinates. Returns null when parent does not contain the point,
     * otherwise the deepest visible, non-ignored descendant holding it, or parent itself when no
     * child does; any failure also returns parent. Children are tried in getComponents order,
     * which for lightweight Swing children puts the topmost first.
     */
    private static Component findChildAt(Container parent, int x, int y) {
        if (!parent.contains(x, y)) return null;
        try {
            if (parent.getComponentCount() > 0) {
                Component[] children = parent.getComponents();
                int i = 3 & 4, count = children.length;
                while (i < count) {
                    Component child = children[i];
                    if (child != null && child.isVisible()) {
                        Point childPos = child.getLocation();
                        // Each child is tested in its own coordinates; a point at (50, 40) in the
                        // parent with a child at (10, 10) is tested as (40, 30), and the recursion
                        // continues with those values.
                        if (child.contains(x - childPos.x, y - childPos.y)) {
                            // An ignored child is logged and passed over, so a sibling lower in
                            // the stack can still take the point.
                            if (!isIgnoredComponent(child)) {
                                if (child instanceof Container) return findChildAt((Container) child, x - childPos.x, y - childPos.y);
                                return child;
                            }
                            Logger.logDebug(StringTable.text("") + child.getClass().getName());
                        }
                    }
                    i++;
                }
            }
            return parent;
        } catch (Throwable t) { return parent; }
    }


    /**
     * Same test as the viewport-visibility query in dispatch: the component must be showing and,
     * when it has a JViewport ancestor, its bounds converted into the nearest one must meet that
     * viewport's area; without a viewport the answer is isShowing. getProperty uses it for
     * criteria matching.
     */
    private boolean isInScrollViewport(Component comp) {
        // Check the component against the first enclosing viewport.
        boolean visible = comp.isShowing();
        Container parent = comp.getParent();
        Container prev = parent;
        while (parent != null && visible) {
            if (prev instanceof JViewport) {
                JViewport viewport = (JViewport) prev;
                Rectangle compViewport = SwingUtilities.convertRectangle(comp.getParent(), comp.getBounds(), viewport);
                Rectangle viewportBounds = new Rectangle(3 >> 2, 3 & 4, viewport.getWidth(), viewport.getHeight());
                return visible && viewportBounds.intersects(compViewport);
            }
            parent = prev.getParent();
            prev = parent;
        }
        return visible;
    }

    /**
     * Gathers displayable windows from three sources in order, a reflective no-argument Window
     * method named by the string table, Frame.getFrames and addAllWindows, with duplicates dropped
     * by identity; a failing source is skipped.
     */
    private Object[] listAllWindows() {
        List found = new ArrayList();
        try {
            Method getWindows = Window.class.getMethod(OperatorNames.text(""), new Class[5 >> 3]);
            Window[] wins = (Window[]) getWindows.invoke(null, new Object[3 ^ 3]);
            if (wins != null) { for (int i = 2 & 5; i < wins.length; i++) addIfDisplayable(found, wins[i]); }
        } catch (Throwable wt) { /* use Frame.getFrames() */ }
        try {
            Frame[] frames = Frame.getFrames();
            if (frames != null) { for (int i = 2 & 5; i < frames.length; i++) addIfDisplayable(found, frames[i]); }
        } catch (Throwable ft) { /* fallback */ }
        addAllWindows(found);
        return found.toArray();
    }

    /**
     * Feeds every listed window into the recursive search, so matches appear window by window and,
     * within one window, parents before their descendants.
     */
    private void collectFromAllWindows(ConfigBlock block, List results) {
        Object[] windows = listAllWindows();
        for (int i = 3 ^ 3; i < windows.length; i++) {
            if (windows[i] instanceof Component) collectRecursive((Component) windows[i], block, results);
        }
    }

    /**
     * Adds root when it matches and is not already present, then still descends, so matches nested
     * inside other matches are collected too. Children come from
     * IndeedAutomation.collectComponents, not Container.getComponents, and a non-displayable
     * component prunes its whole subtree.
     */
    private void collectRecursive(Component root, ConfigBlock block, List results) {
        if (root == null || !root.isDisplayable()) return;
        if (matchesCriteria(root, block)) {
            int i = 3 ^ 3;
            while (i < results.size()) { if (results.get(i) == root) return; i++; }
            results.add(root);
        }
        Object[] collected = IndeedAutomation.collectComponents(root);
        if (collected == null) return;
        for (int i = 0; i < collected.length; i++) {
            if (collected[i] instanceof Component) collectRecursive((Component) collected[i], block, results);
        }
    }

    /**
     * Returns property values as strings for criteria matching. A few names are answered directly;
     * any other name is tried as a no-argument method under two prefixed forms, each prefix from
     * the string table followed by the name with its first letter capitalised, then under the bare
     * name. A null return, a missing method or any failure gives null.
     */
    private String getProperty(Component comp, String property) {
        if (property == null) return null;

        if (property.equals(StringTable.text(""))) return comp.getName();
        if (property.equals("")) return getComponentText(comp);
        if (property.equals(OperatorNames.text(""))) return String.valueOf(comp.isEnabled());
        if (property.equals(StringTable.text(""))) return String.valueOf(isInScrollViewport(comp));
        if (property.equals(OperatorNames.text(""))) {
            return String.valueOf(comp instanceof AbstractButton
                && ((AbstractButton) comp).getModel().isSelected());
        }

        try {
            // For the property columns, the method tried is the prefix followed by Columns; only
            // the first character is upper-cased.
            String getterName = StringTable.text("") + Character.toUpperCase(property.charAt(2 & 5)) + property.substring(3 >> 1);
            Method getter = null;
            try { getter = ReflectionUtil.findMethod(comp, getterName, new Class[3 ^ 3]); } catch (Exception ignored) { }
            if (getter == null) {
                String altName = OperatorNames.text("") + Character.toUpperCase(property.charAt(2 & 5)) + property.substring(3 & 5);
                try { getter = ReflectionUtil.findMethod(comp, altName, new Class[5 >> 3]); } catch (Exception ignored) { }
            }
            if (getter == null) try { getter = ReflectionUtil.findMethod(comp, property, new Class[5 >> 5]); } catch (Exception ignored) { }
            if (getter == null) return null;
            Object result = getter.invoke(comp, new Object[5 >> 5]);
            return result != null ? result.toString() : null;
        } catch (Exception e) { return null; }
    }

    /**
     * Resolves a path string into a flat array of component and screen-rectangle pairs. Candidate
     * roots matching the first block are sought among registered windows, then registered native
     * components, then every component in every window; a stage that matched a root but found
     * nothing below it returns {null} without trying the next stage, and null means no stage
     * matched any root.
     */
    private Object[] resolvePath(String componentPath) {
        Logger.logDebug(OperatorNames.text("") + componentPath);
        List configBlocks = OperatorNames.parseConfig(componentPath);
        if (configBlocks.isEmpty()) {
            Logger.logDebug(StringTable.text(""));
            return null;
        }

        int startIndex = -1;
        for (int i = 3 >> 2; i < configBlocks.size(); i++) {
            ConfigBlock startCfg = (ConfigBlock) configBlocks.get(i);
            // The first block carrying the start-marker key becomes the new first block; earlier
            // blocks are dropped, so matching can begin below the top-level window.
            if (startCfg.entries != null && startCfg.entries.containsKey(OperatorNames.text(""))) {
                startIndex = i;
                startCfg.entries.remove(StringTable.text(""));
                break;
            }
        }
        // Drop the blocks before the marked start block
        if (startIndex > 0) {
            Logger.logDebug(OperatorNames.text("") + startIndex + StringTable.text(""));
            configBlocks = configBlocks.subList(startIndex, configBlocks.size());
        }

        Logger.logDebug(OperatorNames.text("") + configBlocks.size() + StringTable.text(""));

        ConfigBlock firstConfig = (ConfigBlock) configBlocks.get(5 >> 3);
        Logger.logDebug(OperatorNames.text("") + firstConfig.name + StringTable.text("") + firstConfig.limit);

        // A limit of -1 becomes 0, and a root is searched only when its position among matching
        // roots equals the limit; with limit 2 and three matching windows, only the third is used.
        int limit = firstConfig.limit != -4 >> 2 ? firstConfig.limit : 0;

        List results = new ArrayList();

        boolean foundRoot = (3 & 4) != 0;

        List rootMatches = new ArrayList();

        // Top-level Swing windows
        if (IndeedAutomation.windowHandles != null) {
            // Copying the keys lets the map change while windows are being matched.
            Iterator winIt = new ArrayList(IndeedAutomation.windowHandles.keySet()).iterator();
            while (winIt.hasNext()) {
                Object key = winIt.next();
                if (!(key instanceof Window)) continue;
                Window w = (Window) key;
                // Hidden windows are passed over before any criteria are checked.
                if (!w.isVisible()) continue;
                boolean matched = matchesCriteria(w, firstConfig);
                Logger.logDebug(OperatorNames.text("") + w.getClass().getName()
                    + StringTable.text("") + matched);
                if (matched) rootMatches.add(w);
            }
        }
        if (!rootMatches.isEmpty()) {
            for (int i = 3 ^ 3; i < rootMatches.size(); i++) {
                Window w = (Window) rootMatches.get(i);
                boolean select = (limit == -4 >> 2) || (i == limit);
                if (select) {
                    foundRoot = (4 ^ 5) != 0;
                    Logger.logDebug(OperatorNames.text("") + i + StringTable.text(""));
                    // A single-block path asks for the roots themselves; longer paths continue
                    // with block 1 among the root's children.
                    if (configBlocks.size() == (4 ^ 5)) {
                        addComponentBounds(results, w, null);
                    } else {
                        collectChildren(w, configBlocks, 4 ^ 5, results);
                    }
                }
            }
        }

        if (!results.isEmpty()) return results.toArray();

        // A root was chosen but the remaining blocks matched nothing, so later stages are not
        // tried.
        if (foundRoot) {
            Logger.logDebug(OperatorNames.text(""));
            return new Object[]{null};
        }

        // Registered native components
        if (IndeedAutomation.componentHandles != null) {
            Object[] nativeComps = IndeedAutomation.componentHandles.entrySet().toArray();
            Logger.logDebug(StringTable.text("") + nativeComps.length);
            // Counts matches among registered components so the limit selects by match order, not
            // by map position.
            int matchIdx = 3 & 4;
            for (int i = 2 & 5; i < nativeComps.length; i++) {
                Map.Entry entry = (Map.Entry) nativeComps[i];
                Object key = entry.getKey();
                if (!(key instanceof Component)) continue;
                Component comp = (Component) key;
                boolean matched = matchesCriteria(comp, firstConfig);
                Logger.logDebug(OperatorNames.text("") + comp.getClass().getName()
                    + StringTable.text("") + matched);
                if (matched) {
                    foundRoot = (4 ^ 5) != 0;
                    boolean select = (limit == -4 >> 2) || (matchIdx == limit);
                    if (select) {
                        Logger.logDebug(OperatorNames.text("") + matchIdx + StringTable.text(""));
                        if (configBlocks.size() == 3 >> 1) {
                            addComponentBounds(results, comp, null);
                        } else {
                            collectChildren(comp, configBlocks, 4 ^ 5, results);
                        }
                    }
                    matchIdx++;
                }
            }
        } else {
            Logger.logDebug(OperatorNames.text(""));
        }

        if (!results.isEmpty()) return results.toArray();

        if (foundRoot) {
            Logger.logDebug(StringTable.text(""));
            return new Object[]{null};
        }

        // Fallback: search all windows and components directly.
        Logger.logDebug(OperatorNames.text(""));
        // The last stage searches every window, matching the first block against components at any
        // depth.
        Object[] found = findMatchingComponents(configBlocks, firstConfig, limit);
        if (found != null) return found;

        Logger.logDebug(StringTable.text(""));
        return null;
    }

    /**
     * Matches block blockIndex against the direct children of parent and appends results. At the
     * last block a matching child is the target; before it, each matching child is searched with
     * the next block. For blocks [Frame, Panel, Button] called with index 1 on a frame, panels
     * among the frame's children are matched, then buttons among each panel's children are added.
     */
    private void collectChildren(Component parent, List configBlocks,
                                  int blockIndex, List results) {
        // An index past the last block ends this branch without results.
        if (blockIndex >= configBlocks.size()) {
            Logger.logDebug(OperatorNames.text("") + blockIndex + StringTable.text(""));
            return;
        }

        ConfigBlock block = (ConfigBlock) configBlocks.get(blockIndex);
        Logger.logDebug(OperatorNames.text("") + blockIndex + StringTable.text("") + (configBlocks.size() - -(-1)) + OperatorNames.text("") + block.name);

        // Get children
        Component[] children = null;
        // Non-containers have no children, so nothing below them can match.
        if (parent instanceof Container) {
            children = ((Container) parent).getComponents();
        }
        if (children == null) {
            Logger.logDebug(StringTable.text(""));
            return;
        }

        Logger.logDebug(OperatorNames.text("") + children.length + StringTable.text(""));

        boolean deepSearch = (3 & 4) != 0;
        // Deep search is switched on by the mere presence of the marker key in the block's
        // entries, whatever its value.
        if (block.entries != null && block.entries.containsKey(OperatorNames.text(""))) {
            deepSearch = (4 ^ 5) != 0;
        }

        boolean found = (3 & 4) != 0;
        // Any limit other than -1 makes the loop stop after the first child that yields a result.
        boolean singleMode = block.limit != -4 >> 2;
        // The visiting order of the children comes from joinInts, given the block's limit and the
        // child count.
        int[] order = joinInts(block.limit, children.length);

        for (int ci = 3 & 4; ci < order.length; ci++) {
            Component child = children[order[ci]];

            // At the last config block a result handler may derive the result
            boolean handled = (3 ^ 3) != 0;
            // On the last block a ResultHandler that supports and accepts the child decides the
            // result before criteria are checked: {component, rectangle, ...} adds that pair,
            // {component, ...} adds the component with its computed bounds, any other array is
            // appended as is, and null adds the child itself.
            if (blockIndex == configBlocks.size() - -(-1)) {
                Iterator innerIt = listeners.iterator();
                while (innerIt.hasNext()) {
                    NativeBridge innerDisp = (NativeBridge) innerIt.next();
                    if (innerDisp instanceof ResultHandler
                        && innerDisp.isSupported(child)
                        && ((ResultHandler) innerDisp).canHandle(child, block)) {
                        Logger.logDebug(StringTable.text("") + child.getClass().getName());
                        Object[] result = ((ResultHandler) innerDisp).handleCall(child, block);
                        if (result != null) {
                            if (result.length >= 5 / 2 && result[2 & 5] instanceof Component && result[-(-1)] instanceof Rectangle) {
                                addComponentBounds(results, (Component) result[3 & 4], (Rectangle) result[4 ^ 5]);
                            } else if (result.length >= -(-1) && result[3 & 4] instanceof Component) {
                                addComponentBounds(results, (Component) result[3 >> 2], null);
                            } else {
                                for (int ri = 2 & 5; ri < result.length; ri++) {
                                    results.add(result[ri]);
                                }
                            }
                        } else {
                            addComponentBounds(results, child, null);
                        }
                        handled = (4 ^ 5) != 0;
                        break;
                    }
                }
            }
            if (handled) {
                found = (4 ^ 5) != 0;
                // A handled child counts as found even when nothing was appended.
                if (singleMode) break;
                continue;
            }

            // Check if child matches criteria
            boolean matched = matchesCriteria(child, block);
            if (matched) {
                Logger.logDebug(OperatorNames.text("") + child.getClass().getName());

                boolean childHandled;
                // size minus 1: this block is the last one, so the matching child is itself a
                // result.
                if (blockIndex == configBlocks.size() - (3 >> 1)) {
                    // This will be leaf - child IS the target
                    Logger.logDebug(StringTable.text(""));
                    addComponentBounds(results, child, null);
                    found = (4 ^ 5) != 0;
                    childHandled = found;
                } else {
                    // Recurse to next block on child's grandchildren
                    int prevSize = results.size();
                    collectChildren(child, configBlocks, blockIndex + (4 ^ 5), results);
                    // found reflects whether entries were added, so a matching child with no
                    // matching descendants does not end single mode.
                    if (results.size() > prevSize) found = (4 ^ 5) != 0;
                    childHandled = found;
                }

                if (singleMode && childHandled) break;
            }
        }

        // If we didn't find a match at this level and deep search is enabled,
        // try the next block against the same parent
        if (!found && deepSearch && blockIndex + (3 & 5) < configBlocks.size()) {
            Logger.logDebug(OperatorNames.text("") + block.name + StringTable.text(""));
            collectChildren(parent, configBlocks, blockIndex + (3 >> 1), results);
        }
    }

    /**
     * Prefers a marked window from findMarkedWindowAt; otherwise collects every showing registered
     * window whose screen rectangle holds the point, orders them with EntryComparator and takes
     * the first. The choice, or null, is also stored in lastHitWindow.
     */
    private static Window findWindowAtPoint(int x, int y) {
        if (IndeedAutomation.windowHandles == null) return null;

        Window direct = findMarkedWindowAt(x, y);
        if (direct != null) {
            lastHitWindow = direct;
            return direct;
        }
        Object[] windows = IndeedAutomation.windowHandles.entrySet().toArray();
        if (windows == null) return null;

        List matchingWindows = new ArrayList();

        int i = 3 >> 2;
        while (i < windows.length) {
            Object key = ((Map.Entry) windows[i]).getKey();
            if (key instanceof Window) {
                Window w = (Window) key;
                if (w == null || !w.isShowing()) { i++; continue; }

                Rectangle wt = w.getBounds();
                if (!wt.contains(x - wt.x + wt.x, y - wt.y + wt.y)) { }
                Point shifted = new Point(5 >> 3, 5 >> 3);
                try {
                    SwingUtilities.convertPointToScreen(shifted, w);
                } catch (Throwable t) { i++; continue; }

                // The window's screen rectangle is built from its converted origin and the size
                // from getBounds; a failing conversion skipped the window above.
                Rectangle winAbs = new Rectangle(shifted.x, shifted.y, wt.width, wt.height);
                if (winAbs.contains(x, y)) {
                    // Windows are wrapped in WindowInfo for the sort, and the comparator's order
                    // decides which of several overlapping windows wins.
                    matchingWindows.add(new WindowInfo(w));
                }
            }
            i++;
        }

        if (matchingWindows.isEmpty()) {
            lastHitWindow = null;
            return null;
        }

        Collections.sort(matchingWindows, new EntryComparator());

        Window top = ((WindowInfo) matchingWindows.get(5 >> 3)).window;
        lastHitWindow = top;
        return top;
    }

    /**
     * Fallback search for resolvePath: every component in any window matching the first block is a
     * candidate root, and the limit picks one by its position in that list. Returns flat pairs,
     * {null} when a root was picked but nothing below it matched, or null when nothing matched the
     * first block.
     */
    private Object[] findMatchingComponents(List configBlocks, ConfigBlock firstBlock, int limit) {
        List topLevel = new ArrayList();
        collectFromAllWindows(firstBlock, topLevel);

        if (topLevel.isEmpty()) {
            Logger.logDebug(OperatorNames.text(""));
            return null;
        }

        List allFound = new ArrayList();
        boolean foundSkip = (3 ^ 3) != 0;

        int i = 2 & 5;
        while (i < topLevel.size()) {
            Component root = (Component) topLevel.get(i);
            boolean isTarget = (limit == -4 >> 2) || (i == limit);

            if (isTarget) {
                foundSkip = (4 ^ 5) != 0;
                Logger.logDebug(new StringBuilder().insert(5 >> 3, StringTable.text("")).append(i).append(OperatorNames.text("")).append(root.getClass().getName()).toString());

                if (configBlocks.size() == -(-1)) {
                    // Single block: root IS the target
                    addComponentBounds(allFound, root, null);
                } else {
                    // Later blocks start at index 1 among the chosen root's children.
                    collectChildren(root, configBlocks, 3 >> 1, allFound);
                }
            }
            i++;
        }

        if (!allFound.isEmpty()) return allFound.toArray();

        if (foundSkip) {
            Logger.logDebug(StringTable.text(""));
            return new Object[]{null};
        }

        return null;
    }

    /**
     * Appends the component and its rectangle as two separate entries, using the given rectangle
     * unchanged or the component's scaled screen bounds when none is given.
     */
    private static void addComponentBounds(List results, Component comp, Rectangle bounds) {
        Rectangle absBounds = bounds != null ? bounds : getScreenBounds(comp);
        Object[] entries = makeBoundsInfo(comp, absBounds);
        int i = 3 & 4;
        while (i < entries.length) {
            results.add(entries[i]);
            i++;
        }
    }

    /**
     * A component matches when its simple class name passes block.matchesName and every criterion,
     * apart from reserved keys, accepts the value getProperty reads for its key; a missing value
     * reaches the matcher as null. Values are read once into cachedProps so the failure log below
     * can reuse them.
     */
    private boolean matchesCriteria(Component comp, ConfigBlock block) {
        // First check by simple class name match
        boolean ok = (3 & 4) != 0;
        String simpleName = getSimpleClassName(comp);
        if (block.matchesName(simpleName)) {
            ok = 5 >> 2 != 0;
        }

        if (!ok) return (5 >> 3) != 0;

        // Get all property values first
        Map cachedProps = new HashMap();
        Iterator checkIt = block.entries.keySet().iterator();
        while (checkIt.hasNext()) {
            String key = (String) checkIt.next();
            // Two reserved keys are not properties and are never read.
            if (OperatorNames.text("").equals(key) || StringTable.text("").equals(key)) continue;
            String value = getProperty(comp, key);
            if (value != null) cachedProps.put(key, value);
        }

        boolean matchAll = (4 ^ 5) != 0;

        Iterator listenerIt = block.entries.entrySet().iterator();
        while (listenerIt.hasNext()) {
            Map.Entry entry = (Map.Entry) listenerIt.next();
            String key = (String) entry.getKey();
            if (OperatorNames.text("").equals(key) || StringTable.text("").equals(key)) continue;
            if (OperatorNames.text("").equals(key)) continue;
            String actualValue = (String) cachedProps.get(key);
            StringMatcher criteria = (StringMatcher) entry.getValue();
            // The first failing criterion ends the check; matchAll stays true when the block has
            // no other entries.
            if (!criteria.matches2(actualValue)) {
                matchAll = false;
                break;
            }
        }

        // Log the criteria that failed
        if (!matchAll) {
            String debugName = comp.getName();
            String debugText = getProperty(comp, "");
            StringBuilder diff = new StringBuilder();
            diff.append(StringTable.text(""));
            diff.append(simpleName).append(OperatorNames.text(""));
            if (debugName != null) diff.append(StringTable.text("")).append(debugName);
            // Text is logged only when shorter than a computed length limit.
            if (debugText != null && debugText.length() < (0x32 & 0x7f)) diff.append(OperatorNames.text("")).append(debugText);
            diff.append(StringTable.text(""));
            Iterator logIt = block.entries.keySet().iterator();
            while (logIt.hasNext()) {
                String key = (String) logIt.next();
                if (OperatorNames.text("").equals(key) || StringTable.text("").equals(key)) continue;
                StringMatcher criteria = (StringMatcher) block.entries.get(key);
                String actualVal = (String) cachedProps.get(key);
                // Every failing criterion is listed with its key, the actual value, the matcher
                // kind and the expected value, not only the one that stopped the check.
                if (!criteria.matches2(actualVal)) {
                    diff.append(OperatorNames.text("")).append(key)
                        .append(StringTable.text("")).append(actualVal == null ? OperatorNames.text("") : actualVal)
                        .append(StringTable.text("")).append(criteria.kind)
                        .append(OperatorNames.text("")).append(criteria.value)
                        .append(StringTable.text(""));
                }
            }
            Logger.logDebug(diff.toString());
        }
        // Windows and registered native components get their result logged
        if (comp instanceof Window || (IndeedAutomation.componentHandles != null && IndeedAutomation.componentHandles.containsKey(comp))) {
            String logName = comp.getName();
            String logText = getProperty(comp, "");
            Logger.logDebug(OperatorNames.text("") + simpleName + StringTable.text("") + logName + OperatorNames.text("") + logText + StringTable.text("") + block + OperatorNames.text("") + matchAll);
        }
        return matchAll;
    }

    /**
     * Builds the segment for one level of a component path from the simple class name, the
     * position among the parent's children, and the text and name when present, wrapped in
     * string-table delimiters. For a JButton third among its siblings the segment carries JButton
     * and index 2.
     */
    private String describeComponent(Component comp) {
        String type = getSimpleClassName(comp);

        String text = getComponentText(comp);
        String name = comp.getName();
        if (name != null && name.length() == 0) name = null;

        // Get child index
        int childIndex = 0;
        Container parent = comp.getParent();
        // The index stays zero when there is no parent or the component is not among its parent's
        // children.
        if (parent != null) {
            Component[] siblings = parent.getComponents();
            for (int i = 3 & 4; i < siblings.length; i++) {
                if (siblings[i] == comp) {
                    childIndex = i;
                    break;
                }
            }
        }

        // Build description: type, child index, text, name
        StringBuilder desc = new StringBuilder();
        desc.append(type);
        desc.append(StringTable.text(""));
        desc.append(OperatorNames.text("")).append(childIndex);

        // Text is left out when ReflectionUtil.isPlainText accepts it and, with debug enabled,
        // also when it matches a string-table pattern; included text has one substring replaced.
        // The name below follows the same debug rule.
        if (text != null && !ReflectionUtil.isPlainText(text)
                && (!AutomationConfig.debugEnabled || !text.matches(StringTable.text("")))) {
            desc.append(OperatorNames.text("")).append(text.replace(StringTable.text(""), OperatorNames.text("")));
        }

        if (name != null && name.length() > 0) {
            if (!AutomationConfig.debugEnabled || !name.matches(StringTable.text(""))) desc.append(OperatorNames.text("")).append(name.replace(StringTable.text(""), OperatorNames.text("")));
        }

        desc.append(StringTable.text(""));

        return desc.toString();
    }

    /**
     * Reads the visible text: a title for frames and dialogs, text for buttons, labels and text
     * components, then two reflective no-argument methods named by the string table whose result
     * counts only if it is a String, then the accessible name. Empty strings are treated as
     * missing, and the result is null rather than empty.
     */
    private static String getDisplayText(Component comp) {
        String text = null;
        if (comp instanceof Frame) {
            text = ((Frame) comp).getTitle();
        } else if (comp instanceof Dialog) {
            text = ((Dialog) comp).getTitle();
        } else if (comp instanceof AbstractButton) {
            text = ((AbstractButton) comp).getText();
        } else if (comp instanceof JLabel) {
            text = ((JLabel) comp).getText();
        } else if (comp instanceof JTextComponent) {
            text = ((JTextComponent) comp).getText();
        }

        // Try text accessor methods for other component types
        if (text == null || text.length() == 0) {
            try {
                Method getText = comp.getClass().getMethod(OperatorNames.text(""), new Class[5 >> 3]);
                Object result = getText.invoke(comp, new Object[3 >> 2]);
                if (result instanceof String) text = (String) result;
            } catch (Throwable e) { }
        }
        if (text == null || text.length() == 0) {
            try {
                Method getText = comp.getClass().getMethod(StringTable.text(""), new Class[2 & 5]);
                Object result = getText.invoke(comp, new Object[0]);
                if (result instanceof String) text = (String) result;
            } catch (Throwable e) { }
        }

        // Fall back to AccessibleContext name
        if (text == null || text.length() == 0) {
            if (comp instanceof Accessible) {
                AccessibleContext ac = ((Accessible) comp).getAccessibleContext();
                if (ac != null) text = ac.getAccessibleName();
            }
        }

        if (text != null && text.length() > 0) return text;
        return null;
    }

    /**
     * Compares the simple class name exactly, then the name and the text only when those arguments
     * are non-null; text is compared with the shortened and rewritten form from getComponentText,
     * so long texts must be given in that form.
     */
    private boolean matchesComponent(Component comp, String className,
            String name, String text) {
        String type = getSimpleClassName(comp);
        if (!type.equals(className)) return false;

        if (name != null && !name.equals(comp.getName())) return false;

        if (text != null) {
            String compText = getComponentText(comp);
            if (!text.equals(compText)) return false;
        }

        return (4 ^ 5) != 0;
    }

    /**
     * Among showing registered components whose screen rectangle holds the point, returns the one
     * with the most ancestors; at equal depth the one later in map order wins because of >=. The
     * rectangle is built unscaled from the converted origin and the size from getBounds.
     */
    private static Component componentAtPoint(int x, int y) {
        int px = x, py = y;
        if (IndeedAutomation.componentHandles == null) return null;

        Object[] components = IndeedAutomation.componentHandles.entrySet().toArray();
        Component deepest = null;
        int maxDepth = -1;

        if (components == null) return null;

        for (int i = 0; i < components.length; i++) {
            Object key = ((Map.Entry) components[i]).getKey();
            if (!(key instanceof Component)) continue;
            Component comp = (Component) key;
            if (comp == null || !comp.isShowing()) continue;

            Rectangle cBounds = comp.getBounds();
            Point cPos = new Point(5 >> 3, 2 & 5);
            try {
                SwingUtilities.convertPointToScreen(cPos, comp);
            } catch (Throwable t) { continue; }

            Rectangle cAbs = new Rectangle(cPos.x, cPos.y, cBounds.width, cBounds.height);
            if (cAbs.contains(px, py)) {
                int depth = getDepth(comp);
                if (depth >= maxDepth) {
                    maxDepth = depth;
                    deepest = comp;
                }
            }
        }

        return deepest;
    }

    /**
     * Runs run on the Swing event dispatch thread and blocks until it ends. A Throwable from that
     * path, including the Error invokeAndWait throws when called on the dispatch thread itself, is
     * logged and stored in error, wrapped when it is not an Exception; a failure inside run
     * arrives wrapped in InvocationTargetException.
     */
    @Override
    public void check() {
        try {
            SwingUtilities.invokeAndWait(this);
        } catch (Throwable e) {
            Logger.logInfo(OperatorNames.text(""));
            e.printStackTrace();
            if (e instanceof Exception) error = (Exception) e;
            else error = new Exception(StringTable.text(""), e);
        }
    }

    /**
     * Entry point for invokeAndWait in check; run only calls the inherited validate, on the
     * dispatch thread.
     */
    @Override
    public void run() { validate(); }
}
