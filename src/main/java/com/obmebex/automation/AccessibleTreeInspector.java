package com.obmebex.automation;

import com.obmebex.automation.Messages.Internals;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleComponent;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleSelection;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Inspector for Swing components that works through the accessibility tree.
 * Child elements of such components are addressed by an index that is stored
 * as a client property on the component.
 */
public class AccessibleTreeInspector implements ComboBoxHandler {

    // Cache method lookups once per class+method to avoid repeated reflection.
    // noMethodSentinel distinguishes "lookup not yet done" (null) from
    //     "lookup done, no such method" (noMethodSentinel). Code checks `cached == null`
    //     to do the lookup, then `cached == noMethodSentinel` to return null without retrying.
    private static final Map methodCache = new ConcurrentHashMap();
    // Client property key under which the selected child index is stored
    private static final String INDEX_PROPERTY = "";
    private static final Method noMethodSentinel;
    static {
        Method sentinel = null;
        try { sentinel = Object.class.getMethod(
            Internals.lookupName((Object) ""), new Class[0]); } catch (Exception e) { }
        noMethodSentinel = sentinel;
    }

    @Override
    public String getHandlerName() { return Internals.lookupName((Object) ""); }

    @Override
    public boolean accepts(Object component) {
        if (!(component instanceof JComponent) || !(component instanceof Accessible)) return false;

        // Re-accept components that previously matched a filter (stored index means previously hit)
        if (getStoredIndex((JComponent) component) != null) return true;

        AccessibleContext ctx = ((Accessible) component).getAccessibleContext();
        if (ctx == null) return false;

        // Standard Swing controls are not handled here
        if (component instanceof AbstractButton || component instanceof JTextComponent
            || component instanceof JComboBox || component instanceof JList
            || component instanceof JTable || component instanceof JTree
            || component instanceof JTabbedPane || component instanceof JScrollBar
            || component instanceof JSlider || component instanceof JProgressBar
            || component instanceof JSeparator || component instanceof JSplitPane
            || component instanceof JSpinner || component instanceof JInternalFrame) return false;

        // Classes whose names start with one of these prefixes are not handled here
        String cn = component.getClass().getName();
        boolean excludedByName =
            cn.startsWith(Strings.decodeString("")) ||
            cn.startsWith(Internals.lookupName((Object) "")) ||
            cn.startsWith(Strings.decodeString("")) ||
            cn.startsWith(Internals.lookupName((Object) ""));
        if (excludedByName) return false;

        // Only components with accessible children are accepted
        return ctx.getAccessibleChildrenCount() != 0;
    }

    // ── Properties ────────────────────────────────────────────────────────

    @Override
    public Object[] getProperty(Object component, String property) {
        if (!(component instanceof JComponent)) return null;
        JComponent jc = (JComponent) component;
        Integer index = getStoredIndex(jc);

        if ("".equalsIgnoreCase(property)) {
            // Try child bounds via reflection, then fall back to accessible-children
            // enumeration, then whole-component bounds.
            if (index != null) {
                Rectangle r = invokeRectangleMethod(jc, index);
                if (r == null) r = getChildBounds(jc, index);
                if (r != null) return toScreenBoundsArray(jc, r);
            }
            Rectangle own = jc.getBounds();
            return toScreenBoundsArray(jc, new Rectangle(0, 0, own.width, own.height));
        }

        if ("".equalsIgnoreCase(property)) {
            if (index != null) {
                // Try (int) → String via reflection
                String val = invokeIndexedString(jc, index);
                // Fall back to getAccessibleName on the child at that index
                if (val == null) val = getChildName(jc, index);
                // Fall back to getAccessibleDescription on the child at that index
                if (val == null) val = getChildDescription(jc, index);
                return new Object[]{ val != null ? val : "" };
            }
            // Whole-component value via a no-arg method call
            try {
                Method m = findMethod(jc.getClass(),
                    Internals.lookupName((Object) ""), new Class[0]);
                if (m != null) {
                    Object result = m.invoke(jc, new Object[0]);
                    if (result != null) return new Object[]{ result.toString() };
                }
            } catch (Exception ignored) {}
            // Fallback: accessible name
            AccessibleContext ctx = jc.getAccessibleContext();
            if (ctx != null && ctx.getAccessibleName() != null)
                return new Object[]{ ctx.getAccessibleName() };
            return null;
        }

        if ("".equalsIgnoreCase(property)) {
            Integer count = getSelectedIndex(jc);
            if (count == null) count = getChildCount(jc);
            return new Object[]{ count != null ? count : 0 };
        }

        if ("".equalsIgnoreCase(property)) {
            // Return the accessible name of the first selected child.
            AccessibleContext ctx = jc.getAccessibleContext();
            if (ctx != null) {
                AccessibleSelection sel = ctx.getAccessibleSelection();
                if (sel != null && sel.getAccessibleSelectionCount() > 0) {
                    Accessible child = sel.getAccessibleSelection(0);
                    if (child != null) {
                        AccessibleContext childCtx = child.getAccessibleContext();
                        return new Object[]{ childCtx != null ? childCtx.getAccessibleName() : "" };
                    }
                }
            }
            return null;
        }

        return null;
    }

    /** Invoke an (int) → Rectangle method via reflection. */
    private Rectangle invokeRectangleMethod(JComponent comp, int index) {
        try {
            Method m = findMethod(comp.getClass(),
                Strings.decodeString(""), new Class[]{ int.class });
            if (m == null) return null;
            return (Rectangle) m.invoke(comp, new Object[]{ index });
        } catch (Exception e) { return null; }
    }

    /** Centralized cached reflection lookup — never retries on failure. */
    private Method findMethod(Class cls, String name, Class... paramTypes) {
        // Include class name in cache key to prevent collision between
        // same-named methods on different classes
        StringBuilder key = new StringBuilder(cls.getName()).append(Internals.lookupName((Object) "")).append(name);
        if (paramTypes != null) for (Class pt : paramTypes) key.append(Strings.decodeString("")).append(pt.getName());
        String cacheKey = key.toString();
        Method cached = (Method) methodCache.get(cacheKey);
        if (cached != null) {
            return (cached == noMethodSentinel) ? null : cached;
        }
        try {
            Method m = cls.getMethod(name, paramTypes);
            methodCache.put(cacheKey, m);
            return m;
        } catch (NoSuchMethodException e) {
            methodCache.put(cacheKey, noMethodSentinel);
            return null;
        } catch (Exception e) {
            return null; // transient — don't cache
        }
    }

    /** Invoke an (int) → String method via reflection. */
    private String invokeIndexedString(JComponent comp, int index) {
        try {
            Method m = findMethod(comp.getClass(),
                Internals.lookupName((Object) ""), new Class[]{ int.class });
            if (m == null) return null;
            return (String) m.invoke(comp, new Object[]{ index });
        } catch (Exception e) { return null; }
    }

    /** Invoke a two-int-arg method that returns Integer via reflection. */
    private Integer invokeIntMethodWithTwoInts(JComponent comp, int a, int b) {
        try {
            Method m = findMethod(comp.getClass(),
                Internals.lookupName((Object) ""), new Class[]{ int.class, int.class });
            if (m == null) return null;
            return (Integer) m.invoke(comp, new Object[]{ a, b });
        } catch (Exception e) { return null; }
    }

    /** Get accessible name of the accessible child at index. */
    private String getChildName(JComponent comp, int index) {
        AccessibleContext ctx = comp.getAccessibleContext();
        if (ctx == null) return null;
        if (index < 0 || index >= ctx.getAccessibleChildrenCount()) return null;
        Accessible child = ctx.getAccessibleChild(index);
        if (child == null) return null;
        AccessibleContext childCtx = child.getAccessibleContext();
        return childCtx != null ? childCtx.getAccessibleName() : null;
    }

    /** Get accessible description of the child at index. */
    private String getChildDescription(JComponent comp, int index) {
        AccessibleContext ctx = comp.getAccessibleContext();
        if (ctx == null) return null;
        if (index < 0 || index >= ctx.getAccessibleChildrenCount()) return null;
        Accessible child = ctx.getAccessibleChild(index);
        if (child == null) return null;
        AccessibleContext childCtx = child.getAccessibleContext();
        return childCtx != null ? childCtx.getAccessibleDescription() : null;
    }

    private Integer getChildCount(JComponent comp) {
        AccessibleContext ctx = comp.getAccessibleContext();
        return ctx != null ? ctx.getAccessibleChildrenCount() : 0;
    }

    private Rectangle getChildBounds(JComponent comp, int index) {
        AccessibleContext ctx = comp.getAccessibleContext();
        if (ctx == null) return null;
        if (index < 0 || index >= ctx.getAccessibleChildrenCount()) return null;
        Accessible child = ctx.getAccessibleChild(index);
        if (child == null) return null;
        AccessibleContext childCtx = child.getAccessibleContext();
        if (childCtx == null) return null;
        AccessibleComponent ac = childCtx.getAccessibleComponent();
        return ac != null ? ac.getBounds() : null;
    }

    private Integer getStoredIndex(JComponent comp) {
        Object prop = comp.getClientProperty(INDEX_PROPERTY);
        return (prop instanceof Integer) ? (Integer) prop : null;
    }

    private void setStoredIndex(JComponent comp, Integer index) {
        comp.putClientProperty(INDEX_PROPERTY, index);
    }

    /** Convert a component-local Rectangle to screen coords as Object[]{x, y, width, height}. */
    private Object[] toScreenBoundsArray(JComponent comp, Rectangle local) {
        if (local == null) return null;
        Point screen = new Point(local.x, local.y);
        SwingUtilities.convertPointToScreen(screen, comp);
        local.setLocation(screen);
        Rectangle scaled = RectangleUtil.scaleRectangle(local);
        return new Object[]{ scaled.x, scaled.y, scaled.width, scaled.height };
    }

    // ── Actions ───────────────────────────────────────────────────────────

    @Override
    public void setProperty(Object component, String property, Object value) {
        // No settable properties
    }

    // ── Hit testing ───────────────────────────────────────────────────────

    @Override
    public Object[] hitTest(Component root, int x, int y) {
        if (!(root instanceof JComponent)) return null;
        JComponent jc = (JComponent) root;
        Log.logDebug(Strings.decodeString("") + jc.getClass().getName());

        // Convert screen coords to component-local coords once (used in multiple places below)
        Point localPt = new Point(x, y);
        SwingUtilities.convertPointFromScreen(localPt, jc);

        // 1. Try a reflective index lookup at the local point
        Integer idx = invokeIntMethodWithTwoInts(jc, localPt.x, localPt.y);
        if (idx != null && idx >= 0) {
            setStoredIndex(jc, idx);
            // 1a. Try the reflective (int) → Rectangle method
            Rectangle r = invokeRectangleMethod(jc, idx);
            // 1b. If unavailable, use accessible-children bounds
            if (r == null) r = getChildBounds(jc, idx);
            if (r != null) return rectangleToInfo(jc, r);
        }

        // 2. Try the accessible-children approach to find the exact sub-element.
        if (jc instanceof Accessible) {
            AccessibleContext jctx = jc.getAccessibleContext();
            if (jctx != null) {
                // 2a. Ask the accessible component for the child at the point
                Accessible deepAt = null;
                AccessibleComponent jcAC = jctx.getAccessibleComponent();
                if (jcAC != null) {
                    try { deepAt = jcAC.getAccessibleAt(localPt); } catch (Exception ignored) {}
                }

                // 2b. If that found nothing or the component itself, enumerate
                //     the accessible children and test their bounds.
                if (deepAt == null || deepAt == jc) {
                    {
                        int n = jctx.getAccessibleChildrenCount();
                        for (int i = 0; i < n; i++) {
                            Accessible child = jctx.getAccessibleChild(i);
                            if (child == null) continue;
                            AccessibleContext cctx = child.getAccessibleContext();
                            if (cctx == null) continue;
                            AccessibleComponent cAC = cctx.getAccessibleComponent();
                            if (cAC != null) {
                                Rectangle cb = cAC.getBounds();
                                if (cb != null && cb.contains(localPt)) { deepAt = child; break; }
                            }
                        }
                    }
                }

                if (deepAt != null && deepAt != jc) {
                    int n = jctx.getAccessibleChildrenCount();
                    for (int i = 0; i < n; i++) {
                        Accessible child = jctx.getAccessibleChild(i);
                        if (child == deepAt) {
                            setStoredIndex(jc, i);
                            AccessibleContext cctx = deepAt.getAccessibleContext();
                            AccessibleComponent cAC = cctx != null ? cctx.getAccessibleComponent() : null;
                            if (cAC != null) {
                                Rectangle compBounds = cAC.getBounds();
                                if (compBounds != null) return rectangleToInfo(jc, compBounds);
                            }
                            break;
                        }
                    }
                }
            }
        }

        // Clear stale stored index if we didn't find a match
        setStoredIndex(jc, null);
        return null;
    }

    // ── Filter support ────────────────────────────────────────────────────

    @Override
    public boolean accepts(Object component, Filter filter) {
        if (!(component instanceof JComponent) || !(component instanceof Accessible)) return false;
        JComponent jc = (JComponent) component;
        // Always start fresh — clear any stale index from earlier calls.
        setStoredIndex(jc, null);

        if (filter.name != null && !filter.name.equals(Strings.decodeString("")) &&
            !filter.name.equals(getHandlerName())) {
            String cls = jc.getClass().getSimpleName();
            String fullCls = jc.getClass().getName();
            if (!filter.name.equals(cls) && !filter.name.equals(fullCls)) return false;
        }

        Condition nameCond  = (Condition) filter.conditions.get("");
        Condition indexCond = (Condition) filter.conditions.get(
            Internals.lookupName((Object) ""));

        if (nameCond == null && indexCond == null) return true;

        int total = 0;
        Integer selected = getSelectedIndex(jc);
        if (selected != null) {
            total = selected;
        } else {
            total = getChildCount(jc);
        }

        // Find the FIRST matching index
        for (int i = 0; i < total; i++) {
            boolean indexMatch = true;
            if (indexCond != null && !indexCond.matches(String.valueOf(i))) indexMatch = false;
            if (indexMatch && nameCond != null) {
                String val = invokeIndexedString(jc, i);
                if (val == null) val = getChildName(jc, i);
                if (val == null) val = "";
                if (!nameCond.matches(val)) indexMatch = false;
            }
            if (indexMatch) {
                setStoredIndex(jc, i);
                return true;
            }
        }

        if (indexCond == null && nameCond != null) {
            // No child matched: for a name-only filter, match against the component's own text.
            String compText = getComponentText(jc);
            if (compText != null && nameCond.matches(compText)) {
                setStoredIndex(jc, null);
                return true;
            }
        }
        return false;
    }

    // ── Generic helpers ───────────────────────────────────────────────────

    /** Convert a component-local Rectangle to a screen-coords Object[]{comp, scaledRect}. */
    private Object[] rectangleToInfo(JComponent comp, Rectangle local) {
        Point screen = new Point(local.x, local.y);
        SwingUtilities.convertPointToScreen(screen, comp);
        local.setLocation(screen);
        Rectangle scaled = RectangleUtil.scaleRectangle(local);
        return new Object[]{ comp, scaled };
    }

    /** Get a component's text via a no-arg method, falling back to its accessible name. */
    private String getComponentText(JComponent comp) {
        try {
            Method m = findMethod(comp.getClass(),
                Strings.decodeString(""), new Class[0]);
            if (m != null) {
                Object v = m.invoke(comp, new Object[0]);
                if (v != null) return v.toString();
            }
        } catch (Exception e) { /* fall through */ }
        AccessibleContext ctx = comp.getAccessibleContext();
        return ctx != null ? ctx.getAccessibleName() : null;
    }

    /** Get the selected index via a no-arg method, trying two method names. */
    private Integer getSelectedIndex(JComponent comp) {
        try {
            Method m = findMethod(comp.getClass(),
                Strings.decodeString(""), new Class[0]);
            if (m != null) return (Integer) m.invoke(comp, new Object[0]);
        } catch (Exception e) { /* swallow */ }
        // Fallback: try the second method name
        try {
            Method m = findMethod(comp.getClass(),
                Internals.lookupName((Object) ""), new Class[0]);
            return m != null ? (Integer) m.invoke(comp, new Object[0]) : null;
        } catch (Exception e) { return null; }
    }

    // ── PROPERTIES ───────────────────────────
    @Override
    public Object[] getProperty(Object component, Filter filter) {
        if (!(component instanceof JComponent)) return null;
        JComponent jc = (JComponent) component;
        Log.logDebug(Strings.decodeString("") + jc.getClass().getName());

        Integer idx = getStoredIndex(jc);
        if (idx != null) {
            Rectangle r = invokeRectangleMethod(jc, idx);
            if (r == null) r = getChildBounds(jc, idx);
            if (r != null) return rectangleToInfo(jc, r);
        }

        // Fall back to component bounds
        Rectangle compBounds = jc.getBounds();
        Log.logDebug(Internals.lookupName((Object) "") + compBounds + Strings.decodeString(""));
        return rectangleToInfo(jc, new Rectangle(0, 0, compBounds.width, compBounds.height));
    }

    @Override
    public String describeComponent(Object component) {
        if (!(component instanceof JComponent)) return "";
        JComponent jc = (JComponent) component;
        Integer idx = getStoredIndex(jc);
        if (idx == null) {
            // Fall back to component text
            String ct = getComponentText(jc);
            if (ct != null && !ct.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append(Strings.decodeString("")).append(jc.getClass().getSimpleName())
                  .append(Internals.lookupName((Object) "")).append(ct.replace(Strings.decodeString(""), Internals.lookupName((Object) "")))
                  .append(Strings.decodeString(""));
                return sb.toString();
            }
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(Internals.lookupName((Object) "")).append(jc.getClass().getSimpleName());
        if (idx != null) {
            String val = invokeIndexedString(jc, idx);
            if (val == null) val = getChildName(jc, idx);
            if (val != null && !val.isEmpty()) {
                sb.append(Strings.decodeString("")).append(val.replace(Internals.lookupName((Object) ""), Strings.decodeString("")))
                  .append(Internals.lookupName((Object) ""));
            } else {
                sb.append(Strings.decodeString("")).append(idx).append(Internals.lookupName((Object) ""));
            }
        }
        return sb.toString();
    }
}
