/*
 * Locates and drives single child items inside accessible container components for the automation
 * layer, through the ResultHandler interface. findAt maps a screen point to a container and a
 * child index, and stores that index for the component in a shared weak cache. describe,
 * setProperty and findChildren later read the cached index so they act on that child instead of
 * the container. canHandle matches a ConfigBlock against a component and may write a child index
 * into it, which handleCall then turns into scaled screen bounds. Child lookups try reflective
 * methods on the component's class first and fall back to the javax.accessibility tree.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleComponent;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleEditableText;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleValue;
import javax.swing.SwingUtilities;

/**
 * Instances hold no fields of their own; all remembered state lives in the static index cache, so
 * every instance sees the same indexes.
 */
public class AccessibleLocator implements ResultHandler {

    /**
     * Maps a container component to the Integer child index last resolved for it. Weak keys let a
     * component that is no longer referenced elsewhere drop out without explicit removal.
     * WeakHashMap is not synchronized, so both reads and writes lock on this map.
     */
    private static final Map childIndexCache = new WeakHashMap();

    /**
     * Does nothing unless the object passes isSupported and the value is non-null. If findAt has
     * cached an in-range child index, the write goes to that child instead of the container.
     * Text-like properties go through the accessible text or value interfaces. Everything else
     * goes to a reflective setter on the target, then on its accessible context.
     */
    @Override
    public void setProperty(Object obj, String prop, Object value) {
        if (!isSupported(obj)) return;
        if (value == null) return;
        AccessibleContext ctx = ((Accessible) obj).getAccessibleContext();
        if (ctx == null) return;
        Object targetObj = obj;
        // The cached index can be stale if the child count has shrunk since findAt ran. An
        // out-of-range or missing index leaves the container itself as the target.
        Integer idx = this.getCachedIndex(obj);
        if (idx != null && idx >= 0 && idx < ctx.getAccessibleChildrenCount()) {
            Accessible targetChild = ctx.getAccessibleChild(idx);
            if (targetChild != null && targetChild.getAccessibleContext() != null) {
                AccessibleContext targetCtx = targetChild.getAccessibleContext();
                targetObj = targetChild;
                ctx = targetCtx;
            }
        }
        // Two property names are treated as the text property, compared without regard to case.
        boolean isTextProp = "".equalsIgnoreCase(prop)
                || PatternFilter.unscrambleText("").equalsIgnoreCase(prop);
        if (isTextProp) {
            // Editable text takes priority over a numeric value, and the value's string form is
            // written as-is; for example, 42 becomes "42".
            AccessibleEditableText editText = ctx.getAccessibleEditableText();
            if (editText != null) {
                editText.setTextContents(value.toString());
                return;
            }
            AccessibleValue accessibleValue = ctx.getAccessibleValue();
            if (accessibleValue != null) {
                try {
                    // A value such as "3.5" becomes 3.5. A value that does not parse returns at
                    // once and never reaches the reflective setter below.
                    Double numVal = Double.valueOf(value.toString());
                    accessibleValue.setCurrentAccessibleValue(numVal);
                    return;
                } catch (NumberFormatException e) {
                    return;
                }
            }
        }
        // The setter is tried first on the target object, which is the child or the container.
        // Only if no matching public setter succeeds is the accessible context tried.
        if (this.setPropertyValue(targetObj, prop, value)) {
            return;
        }
        this.setPropertyValue(ctx, prop, value);
    }

    /**
     * Finds a display name for child idx in three steps, stopping at the first non-empty result,
     * and returns null if none gives one. Every reflective failure is swallowed, so a missing
     * method or a non-String result just moves on to the next step.
     */
    private String getChildName(Object obj, int idx) {
        String name = null;
        AccessibleContext childCtx;
        if (obj instanceof Accessible) {
            AccessibleContext ctx =
                ((Accessible) obj).getAccessibleContext();
            if (ctx != null
                    && idx < ctx.getAccessibleChildrenCount()) {
                Accessible child = ctx.getAccessibleChild(idx);
                if (child != null) {
                    // 1. Try child's accessible name from context
                    childCtx = child.getAccessibleContext();
                    if (childCtx != null && childCtx.getAccessibleName() != null) {
                        name = childCtx.getAccessibleName();
                    }
                    // 2. If no name, try to get child's text from its Java object
                    if (name == null || name.isEmpty()) {
                        // Up to three no-arg public methods are looked up on the child's class in
                        // order. A result that is not a String throws ClassCastException, which
                        // the catch below absorbs.
                        try {
                            Method m = findMethod(child.getClass(),
                                    PatternFilter.unscrambleText(""));
                            if (m == null)
                                m = findMethod(child.getClass(),
                                        IdentityWeakReference.deriveKey(""));
                            if (m == null)
                                m = findMethod(child.getClass(),
                                        PatternFilter.unscrambleText(""));
                            if (m != null) {
                                name = (String) m.invoke(child, new Object[0]);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        // 3. Fallback: ask the parent object for the element at the index
        if (name == null || name.isEmpty()) {
            try {
                Method m = findMethod(obj.getClass(), IdentityWeakReference.deriveKey(""),
                        new Class[]{int.class});
                if (m == null)
                    m = findMethod(obj.getClass(), PatternFilter.unscrambleText(""),
                            new Class[]{int.class});
                if (m != null) {
                    Object val = m.invoke(obj, new Object[]{Integer.valueOf(idx)});
                    if (val != null) name = val.toString();
                }
            } catch (Exception e) {
            }
        }
        return name;
    }

    /**
     * Builds a label from the simple class name, a separator and the cached index, then optionally
     * a separator and the child name, then a closing suffix. It returns null until findAt has
     * cached an index for this object, so it only describes a child already resolved.
     */
    @Override
    public String describe(Object obj) {
        if (!this.isSupported(obj)) return null;
        Integer idx = this.getCachedIndex(obj);
        if (idx == null || idx < 0) return null;
        if (!(obj instanceof Accessible)) return null;
        AccessibleContext ctx = ((Accessible) obj).getAccessibleContext();
        if (ctx == null) return null;
        // Use the object's simple class name as the label type
        String simpleName = obj.getClass().getSimpleName();
        // getSimpleName returns an empty string for anonymous classes, so a fixed default label
        // type is used instead.
        if (simpleName == null || simpleName.isEmpty())
            simpleName = IdentityWeakReference.deriveKey("");
        StringBuilder nb = new StringBuilder(simpleName);
        // The child name comes from the same three-step lookup that canHandle uses, so labels and
        // config matching agree on names.
        String childName = this.getChildName(obj, idx.intValue());
        nb.append(PatternFilter.unscrambleText("")).append(idx);
        if (childName != null && !childName.isEmpty()) {
            // With debug enabled, a child name that matches a pattern is left out of the label. A
            // kept name has one substring replaced before it is appended.
            if (!(AutomationConfig.debugEnabled && childName.matches(IdentityWeakReference.deriveKey("")))) {
                nb.append(PatternFilter.unscrambleText(""))
                  .append(childName.replace(IdentityWeakReference.deriveKey(""), PatternFilter.unscrambleText("")));
            }
        }
        nb.append(IdentityWeakReference.deriveKey(""));
        return nb.toString();
    }

    /**
     * Returns null when no index has been recorded for this object, and every caller treats that
     * as "no child selected".
     */
    private Integer getCachedIndex(Object obj) {
        Map map = childIndexCache;
        synchronized (map) {
            return (Integer) childIndexCache.get(obj);
        }
    }

    /**
     * Redirects only components whose class name contains one marker or ends with one suffix. For
     * those, it returns the nearest ancestor that passes isSupported. In every other case, or when
     * no such ancestor exists, the input component comes back unchanged.
     */
    private Component findAccessibleAncestor(Component comp) {
        Component original = comp;
        String clazzName = comp.getClass().getName();
        if (!clazzName.contains(PatternFilter.unscrambleText("")) &&
           !clazzName.endsWith(IdentityWeakReference.deriveKey(""))) {
            return original;
        }
        Component parent = comp.getParent();
        while (parent != null) {
            Object obj = parent;
            if (this.isSupported(obj)) return parent;
            parent = parent.getParent();
        }
        return original;
    }

    /**
     * Reads an object's bounds reflectively, first from a no-arg method returning a Rectangle.
     * Failing that, it combines a Point getter and a Dimension getter; for example, Point(10,20)
     * and Dimension(30,40) give Rectangle(10,20,30,40). Any failure yields null. Both new
     * Class[3>>2] and new Object[3>>2] are zero-length, since 3>>2 is 0.
     */
    private Rectangle getBounds(Object comp) {
        try {
            Method m = this.findMethod(comp.getClass(),
                    PatternFilter.unscrambleText(""));
            if (m != null) {
                return (Rectangle) m.invoke(comp, new Object[0]);
            }
            Method mX = this.findMethod(comp.getClass(),
                    IdentityWeakReference.deriveKey(""), new Class[0]);
            Method mY = this.findMethod(comp.getClass(),
                    PatternFilter.unscrambleText(""), new Class[3>>2]);
            if (mX != null && mY != null) {
                Point p = (Point) mX.invoke(comp, new Object[3>>2]);
                Dimension d = (Dimension) mY.invoke(comp, new Object[3>>2]);
                if (p != null && d != null) {
                    return new Rectangle(p.x, p.y, d.width, d.height);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Builds a getter name by upper-casing the first character, because 3&4 is 0 and -(-1) is 1;
     * for example, "text" becomes "Text". That is appended to each of two prefixes in turn. Only
     * public no-arg methods are found. A getter that returns null cannot be told apart from a
     * missing one.
     */
    private Object getPropertyValue(Object obj, String prop) {
        if (obj == null || prop == null || prop.isEmpty()) return null;
        String cap = Character.toUpperCase(prop.charAt(3&4)) + prop.substring(-(-1));
        try {
            return obj.getClass().getMethod(
                    new StringBuilder().insert(0, IdentityWeakReference.deriveKey("")).append(cap).toString(),
                    new Class[0]).invoke(obj, new Object[0]);
        }
        catch (Exception e) {
            try {
                return obj.getClass().getMethod(
                        new StringBuilder().insert(0, PatternFilter.unscrambleText("")).append(cap).toString(),
                        new Class[0]).invoke(obj, new Object[3^3]);
            }
            catch (Exception e2) {
                return null;
            }
        }
    }

    /**
     * Calls the first public one-argument method named as the setter. The value's string form is
     * converted for int, boolean and double parameters; for example, "7" becomes Integer 7 for an
     * int parameter. Boolean.valueOf yields true only for "true", ignoring case. Other parameter
     * types get the value unchanged.
     */
    private boolean setPropertyValue(Object obj, String prop, Object value) {
        if (obj == null || prop == null || prop.isEmpty()) return false;
        String cap = Character.toUpperCase(prop.charAt(3&4)) + prop.substring(-(-1));
        String setterName = new StringBuilder().insert(0, IdentityWeakReference.deriveKey("")).append(cap).toString();
        try {
            // getMethods returns methods in no fixed order, so with several one-argument overloads
            // the one chosen is not predictable.
            java.lang.reflect.Method[] methods = obj.getClass().getMethods();
            for (int i = 0; i < methods.length; ++i) {
                Method m = methods[i];
                if (!m.getName().equals(setterName)) continue;
                if (m.getParameterTypes().length != 1) continue;
                Class paramType = m.getParameterTypes()[0^0];
                Object converted = value;
                if (paramType == Integer.TYPE || paramType == Integer.class) {
                    converted = Integer.valueOf(value.toString());
                } else if (paramType == Boolean.TYPE || paramType == Boolean.class) {
                    converted = Boolean.valueOf(value.toString());
                } else if (paramType == Double.TYPE || paramType == Double.class) {
                    converted = Double.valueOf(value.toString());
                } else if (paramType == String.class) {
                    converted = value.toString();
                }
                // Returns true after the first invocation. A conversion or invocation exception
                // returns false at once, without trying later overloads.
                m.invoke(obj, new Object[]{converted});
                return true;
            }
        }
        catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Computes child idx's bounds in the container's own coordinates. A two-int method is called
     * with (idx, idx), while a one-int method gets idx alone. If that yields nothing, a child
     * object is fetched by index and measured with getBounds. All exceptions in this block are
     * absorbed and leave bounds null.
     */
    private Rectangle getChildBounds(Object parent, int idx) {
        Rectangle bounds = null;
        try {
            Method m = this.findMethod(parent.getClass(),
                    IdentityWeakReference.deriveKey(""), new Class[]{int.class, int.class});
            if (m == null)
                m = this.findMethod(parent.getClass(), PatternFilter.unscrambleText(""), new Class[]{int.class});
            if (m == null)
                m = this.findMethod(parent.getClass(), IdentityWeakReference.deriveKey(""), new Class[]{int.class});
            if (m != null) {
                Class[] params = m.getParameterTypes();
                // -(-2) is 2; this separates the two-int lookup from the one-int fallbacks, which
                // need different argument arrays.
                if (params.length == -(-2)) {
                    bounds = (Rectangle) m.invoke(parent, new Object[]{Integer.valueOf(idx), Integer.valueOf(idx)});
                } else {
                    bounds = (Rectangle) m.invoke(parent, new Object[]{Integer.valueOf(idx)});
                }
            }
            if (bounds == null) {
                m = this.findMethod(parent.getClass(), PatternFilter.unscrambleText(""), new Class[]{int.class});
                if (m == null)
                    m = this.findMethod(parent.getClass(), IdentityWeakReference.deriveKey(""), new Class[]{int.class});
                if (m != null) {
                    Object childUI = m.invoke(parent, new Object[]{Integer.valueOf(idx)});
                    if (childUI != null) {
                        bounds = this.getBounds(childUI);
                    }
                }
            }
        }
        catch (Exception e) {
        }
        // Last resort, only for one exact class name. It calls a non-public four-int method,
        // reached through getDeclaredMethod and setAccessible, with the arguments 0, idx, the
        // count from a no-arg method, and 1.
        if (bounds == null && PatternFilter.unscrambleText("").equals(parent.getClass().getName())) {
            try {
                Method mColCount = parent.getClass().getMethod(IdentityWeakReference.deriveKey(""), new Class[0^0]);
                int colCount = ((Integer) mColCount.invoke(parent, new Object[0^0])).intValue();
                Method mBodyBounds = parent.getClass().getDeclaredMethod(
                        PatternFilter.unscrambleText(""), new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE});
                mBodyBounds.setAccessible(true);
                bounds = (Rectangle) mBodyBounds.invoke(parent, new Object[]{Integer.valueOf(0^0), Integer.valueOf(idx), Integer.valueOf(colCount), Integer.valueOf(1)});
            }
            catch (Exception e) {
            }
        }
        return bounds;
    }

    /**
     * Acts only when the config carries an index entry. The result array always holds obj first.
     * The second element is the child's scaled screen rectangle, or null when the index is
     * missing, unparsable or unmeasurable.
     */
    @Override
    public Object[] handleCall(Object obj, ConfigBlock cfg) {
        if (!this.isSupported(obj)) return null;
        if (cfg.entries != null && cfg.entries.containsKey(IdentityWeakReference.deriveKey(""))) {
            // -4>>2 is -1, because an arithmetic shift keeps the sign. The value stays -1 if the
            // entry is missing, is not a StringMatcher or does not parse, and that leads to the
            // null-bounds result.
            int idx = -4>>2;
            try {
                StringMatcher m = (StringMatcher) cfg.entries.get(PatternFilter.unscrambleText(""));
                idx = Integer.parseInt(m.value);
            }
            catch (Exception e) {
            }
            if (idx < 0) return new Object[]{obj, null};
            Rectangle localBounds = this.getChildBounds(obj, idx);
            if (localBounds != null && obj instanceof Component) {
                // Local bounds are moved to screen coordinates. For example, (5,40,200,18) in a
                // component at screen (100,300) becomes (105,340,200,18) before DisplayScale
                // scaling. If the conversion fails, the local point is used unchanged.
                Point loc = new Point(localBounds.x, localBounds.y);
                try {
                    SwingUtilities.convertPointToScreen(loc, (Component) obj);
                }
                catch (Exception e) {
                }
                Rectangle screenRect = new Rectangle(loc.x, loc.y, localBounds.width, localBounds.height);
                return new Object[]{obj, DisplayScale.scaleRectangle(screenRect)};
            }
            // Used only when reflective bounds fail or obj is not a Component; it reads the
            // accessible child's screen location and size directly.
            if (obj instanceof Accessible) {
                AccessibleContext ctx = ((Accessible) obj).getAccessibleContext();
                if (ctx != null && idx < ctx.getAccessibleChildrenCount()) {
                    Accessible child = ctx.getAccessibleChild(idx);
                    if (child != null) {
                        AccessibleContext childCtx = child.getAccessibleContext();
                        if (childCtx != null) {
                            AccessibleComponent ac = childCtx.getAccessibleComponent();
                            if (ac != null) {
                                Point loc = ac.getLocationOnScreen();
                                Dimension size = ac.getSize();
                                if (loc != null && size != null) {
                                    Rectangle screenRect = new Rectangle(loc.x, loc.y, size.width, size.height);
                                    return new Object[]{obj, DisplayScale.scaleRectangle(screenRect)};
                                }
                            }
                        }
                    }
                }
            }
        }
        return new Object[]{obj, null};
    }

    /**
     * Replaces any earlier index for this component. The int is autoboxed to an Integer.
     */
    private void putCachedIndex(Component comp, int idx) {
        Map map = childIndexCache;
        synchronized (map) {
            childIndexCache.put(comp, idx);
        }
    }

    /**
     * Uses the accessible child count when it is positive. Otherwise it tries up to three
     * reflective no-arg methods and accepts only an Integer result. It returns 0 when all of these
     * fail, because -(-0) is 0.
     */
    private int getChildCount(Object obj) {
        if (obj instanceof Accessible) {
            AccessibleContext ctx = ((Accessible) obj).getAccessibleContext();
            if (ctx != null) {
                int count = ctx.getAccessibleChildrenCount();
                if (count > 0) return count;
            }
        }
        try {
            Method m = this.findMethod(obj.getClass(), IdentityWeakReference.deriveKey(""));
            if (m == null)
                m = this.findMethod(obj.getClass(), PatternFilter.unscrambleText(""));
            if (m == null)
                m = this.findMethod(obj.getClass(), IdentityWeakReference.deriveKey(""));
            if (m != null) {
                Object result = m.invoke(obj, new Object[3^3]);
                if (result instanceof Integer) return (Integer) result;
            }
            return -(-0);
        }
        catch (Exception e) {
            return -(-0);
        }
    }

    /**
     * Acts as the gate for every public entry point. It requires an Accessible whose class name
     * starts with one of two prefixes. It then accepts container-like accessible roles, or else a
     * class name containing one of several markers.
     */
    @Override
    public boolean isSupported(Object obj) {
        if (obj == null || !(obj instanceof Accessible)) return false;
        String name = obj.getClass().getName();
        boolean prefixMatch = name.startsWith(IdentityWeakReference.deriveKey("")) || name.startsWith(PatternFilter.unscrambleText(""));
        if (!prefixMatch) {
            return false;
        }
        AccessibleContext ctx = ((Accessible) obj).getAccessibleContext();
        if (ctx != null) {
            AccessibleRole role = ctx.getAccessibleRole();
            // Accept table/list/tree-like components by accessible role
            if (role == AccessibleRole.LIST ||
                role == AccessibleRole.TABLE ||
                role == AccessibleRole.TREE ||
                role == AccessibleRole.PAGE_TAB_LIST ||
                role == AccessibleRole.TOOL_BAR ||
                role == AccessibleRole.COMBO_BOX ||
                role == AccessibleRole.MENU ||
                role == AccessibleRole.POPUP_MENU  ||
                role == AccessibleRole.ROW_HEADER ||
                role == AccessibleRole.COLUMN_HEADER) {
                return true;
            }
        }
        // Fallback: accept by class name
        String nameLower = name.toLowerCase();
        if (nameLower.contains(IdentityWeakReference.deriveKey("")) ||
            nameLower.contains(PatternFilter.unscrambleText("")) ||
            nameLower.contains(IdentityWeakReference.deriveKey("")) ||
            nameLower.contains(PatternFilter.unscrambleText("")) ||
            nameLower.contains(IdentityWeakReference.deriveKey("")) ||
            nameLower.contains(PatternFilter.unscrambleText("")) ||
            nameLower.contains(IdentityWeakReference.deriveKey("")) ||
            nameLower.contains(PatternFilter.unscrambleText("")) ||
            nameLower.contains(IdentityWeakReference.deriveKey("")))
        {
            return true;
        }
        return false;
    }

    /**
     * The config's name must equal the simple class name or end the full name; for example, "List"
     * matches javax.swing.JList. The checks that follow can narrow the match to a child, and may
     * write an index into cfg.
     */
    @Override
    public boolean canHandle(Object obj, ConfigBlock cfg) {
        if (!this.isSupported(obj)) return false;
        boolean typeMatch = obj.getClass().getSimpleName().equals(cfg.name) ||
                            obj.getClass().getName().endsWith(cfg.name);
        if (!typeMatch) return false;
        boolean hasIndex = cfg.entries != null && cfg.entries.containsKey(PatternFilter.unscrambleText(""));
        StringMatcher stringMatcher =
            cfg.entries != null ? (StringMatcher) cfg.entries.get("") : null;
        // When the config already carries an index, only that child's name is checked against the
        // optional matcher. A missing or unparsable index entry throws and returns false.
        if (hasIndex) {
            try {
                StringMatcher im = (StringMatcher) cfg.entries.get(IdentityWeakReference.deriveKey(""));
                int idx = Integer.parseInt(im.value);
                if (stringMatcher != null) {
                    String name = this.getChildName(obj, idx);
                    if (!stringMatcher.matches2(name)) return false;
                }
                return true;
            }
            catch (Exception e) {
                return false;
            }
        }
        // Look for a child whose name matches and remember its index
        if (stringMatcher != null) {
            int count = this.getChildCount(obj);
            if (count > 0) {
                for (int i = -(-0); i < count; ++i) {
                    String name = this.getChildName(obj, i);
                    if (stringMatcher.matches2(name)) {
                        cfg.entries.put(PatternFilter.unscrambleText(""), new StringMatcher(IdentityWeakReference.deriveKey(""), String.valueOf(i)));
                        return true;
                    }
                }
            }
        }
        // Falls back to the container's own name: its accessible name first, then two reflective
        // no-arg methods that return a String.
        if (cfg.entries != null) {
            String compName = null;
            if (obj instanceof Accessible) {
                AccessibleContext ctx = ((Accessible) obj).getAccessibleContext();
                if (ctx != null) compName = ctx.getAccessibleName();
            }
            if (compName == null || compName.length() == 0) {
                try {
                    Method m = obj.getClass().getMethod(
                            PatternFilter.unscrambleText(""), new Class[3&4]);
                    Object val = m.invoke(obj, new Object[3&4]);
                    if (val instanceof String) compName = (String) val;
                }
                catch (Exception e) {
                }
            }
            if (compName == null || compName.length() == 0) {
                try {
                    Method m = obj.getClass().getMethod(
                            IdentityWeakReference.deriveKey(""), new Class[3^3]);
                    Object val = m.invoke(obj, new Object[5>>3]);
                    if (val instanceof String) compName = (String) val;
                }
                catch (Exception e) {
                }
            }
            // This is the same entry read into stringMatcher above. A matcher that matched no
            // child is therefore tested against the container's own name, and a missing name fails
            // it.
            StringMatcher nameMatcher = (StringMatcher) cfg.entries.get("");
            if (nameMatcher != null && (compName == null || !nameMatcher.matches2(compName))) {
                return false;
            }
            StringMatcher compNameFilter = (StringMatcher) cfg.entries.get(PatternFilter.unscrambleText(""));
            // An optional filter on the AWT component name. A null name fails whenever the filter
            // is present.
            if (compNameFilter != null && obj instanceof Component) {
                String awtName = ((Component) obj).getName();
                if (awtName == null || !compNameFilter.matches2(awtName)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String getName2() {
        return PatternFilter.unscrambleText("");
    }

    /**
     * Returns null instead of throwing, so callers can chain alternative names with null checks.
     * getMethod finds only public methods, inherited ones included. An empty params array means a
     * no-arg method.
     */
    private Method findMethod(Class cls, String name, Class ... params) {
        try {
            return cls.getMethod(name, params);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps screen point (x, y) to the supported container and its child's scaled screen bounds,
     * and caches the child index. The strategies run in order, each only while no index has been
     * found. A start component that fails isSupported returns null before any ancestor search.
     */
    @Override
    public Object[] findAt(Component start, int x, int y) {
        if (!this.isSupported(start)) return null;
        Component swingComp = this.findAccessibleAncestor(start);
        if (!(swingComp instanceof Accessible)) return null;
        // scrPoint stays in screen space for the final accessible scan. localPoint is converted in
        // place; for example, (150,320) in a component at (100,300) becomes (50,20). If conversion
        // fails, it keeps screen values.
        Point scrPoint = new Point(x, y);
        Point localPoint = new Point(x, y);
        try {
            SwingUtilities.convertPointFromScreen(localPoint, swingComp);
        }
        catch (Exception e) {
        }
        int foundIdx = -1;
        Rectangle localBounds = null;
        // All the reflective strategies share this try. An exception in one abandons the rest, but
        // the accessible strategies below still run.
        try {
            Method m = this.findMethod(swingComp.getClass(), IdentityWeakReference.deriveKey(""), Point.class);
            if (m == null)
                m = this.findMethod(swingComp.getClass(), PatternFilter.unscrambleText(""), Point.class);
            if (m == null)
                m = this.findMethod(swingComp.getClass(), IdentityWeakReference.deriveKey(""), Point.class);
            if (m == null)
                m = this.findMethod(swingComp.getClass(), PatternFilter.unscrambleText(""), Point.class);
            if (m == null)
                m = this.findMethod(swingComp.getClass(), IdentityWeakReference.deriveKey(""), Point.class);
            if (m != null) {
                Object result = m.invoke(swingComp, new Object[]{localPoint});
                // Unboxing a null or non-Integer result throws into the outer catch. A result of
                // -1 (-4>>2) means no item under the point.
                int localIdx = (Integer) result;
                if (localIdx != -4>>2) {
                    foundIdx = localIdx;
                    // Looks up the bounds for the hit index, calling a two-int method with (index,
                    // index) or a one-int method with the index alone.
                    m = this.findMethod(swingComp.getClass(), PatternFilter.unscrambleText(""), new Class[]{Integer.TYPE, Integer.TYPE});
                    if (m == null)
                        m = this.findMethod(swingComp.getClass(), IdentityWeakReference.deriveKey(""), new Class[]{Integer.TYPE});
                    if (m == null)
                        m = this.findMethod(swingComp.getClass(), PatternFilter.unscrambleText(""), new Class[]{Integer.TYPE});
                    if (m != null) {
                        Class[] params = m.getParameterTypes();
                        if (params.length == -(-2)) {
                            localBounds = (Rectangle) m.invoke(swingComp, new Object[]{Integer.valueOf(foundIdx), Integer.valueOf(foundIdx)});
                        } else {
                            localBounds = (Rectangle) m.invoke(swingComp, new Object[]{Integer.valueOf(foundIdx)});
                        }
                    }
                }
            }
            // Second strategy: methods that take the local x and y as separate ints and return an
            // index.
            if (foundIdx == -1) {
                m = this.findMethod(swingComp.getClass(), IdentityWeakReference.deriveKey(""), new Class[]{Integer.TYPE, Integer.TYPE});
                if (m == null)
                    m = this.findMethod(swingComp.getClass(), PatternFilter.unscrambleText(""), new Class[]{Integer.TYPE, Integer.TYPE});
                if (m == null)
                    m = this.findMethod(swingComp.getClass(), IdentityWeakReference.deriveKey(""), new Class[]{Integer.TYPE, Integer.TYPE});
                if (m != null) {
                    Object result = m.invoke(swingComp, new Object[]{Integer.valueOf(localPoint.x), Integer.valueOf(localPoint.y)});
                    if (result instanceof Integer) {
                        foundIdx = (Integer) result;
                    }
                    if (foundIdx != -4>>2) {
                        m = this.findMethod(swingComp.getClass(), PatternFilter.unscrambleText(""), new Class[]{Integer.TYPE});
                        if (m == null)
                            m = this.findMethod(swingComp.getClass(), IdentityWeakReference.deriveKey(""), new Class[]{Integer.TYPE, Integer.TYPE});
                        if (m == null)
                            m = this.findMethod(swingComp.getClass(), PatternFilter.unscrambleText(""), new Class[]{Integer.TYPE});
                        if (m != null) {
                            Class[] params = m.getParameterTypes();
                            if (params.length == -(-2)) {
                                localBounds = (Rectangle) m.invoke(swingComp, new Object[]{Integer.valueOf(foundIdx), Integer.valueOf(foundIdx)});
                            } else {
                                localBounds = (Rectangle) m.invoke(swingComp, new Object[]{Integer.valueOf(foundIdx)});
                            }
                        }
                    }
                }
            }
            // Applies only to one exact class. A non-public four-int method is called with (x, y,
            // 1, 1), since 3>>1 and 4^5 are both 1. The returned rectangle's y is taken as cellRow
            // and accepted only if it is within 0 to the count from a no-arg method minus 1.
            if (foundIdx == -1 && IdentityWeakReference.deriveKey("").equals(swingComp.getClass().getName())) {
                try {
                    Method mBodyBounds = swingComp.getClass().getDeclaredMethod(
                                    PatternFilter.unscrambleText(""), new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE});
                    mBodyBounds.setAccessible(true);
                    Rectangle gridCell = (Rectangle) mBodyBounds.invoke(swingComp,
                            new Object[]{Integer.valueOf(localPoint.x), Integer.valueOf(localPoint.y),
                                         Integer.valueOf(3>>1), Integer.valueOf(4^5)});
                    if (gridCell != null) {
                        int cellRow = gridCell.y;
                        Method mGetRowCount = swingComp.getClass().getMethod(
                                IdentityWeakReference.deriveKey(""), new Class[0^0]);
                        int rowCount = ((Integer) mGetRowCount.invoke(swingComp, new Object[0^0])).intValue();
                        if (cellRow >= 0 && cellRow < rowCount) {
                            foundIdx = cellRow;
                            Method mFullBounds = swingComp.getClass().getDeclaredMethod(
                                    PatternFilter.unscrambleText(""), new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE});
                            mFullBounds.setAccessible(true);
                            Method mColCount = swingComp.getClass().getMethod(
                                    IdentityWeakReference.deriveKey(""), new Class[0^0]);
                            int colCount = ((Integer) mColCount.invoke(swingComp, new Object[0^0])).intValue();
                            // The bounds come from a non-public four-int method called with 0,
                            // cellRow, the count from a no-arg method, and 1.
                            localBounds = (Rectangle) mFullBounds.invoke(swingComp,
                                    new Object[]{Integer.valueOf(0^0), Integer.valueOf(cellRow),
                                                 Integer.valueOf(colCount), Integer.valueOf(1)});
                        }
                    }
                }
                catch (Exception e) {
                }
            }
            // Counts items through a no-arg method, fetches each item object by index and measures
            // it with getBounds. The first item whose rectangle contains localPoint wins, which
            // assumes those bounds are in the container's coordinates.
            if (foundIdx == -4>>2) {
                Method mGetCount = this.findMethod(swingComp.getClass(), PatternFilter.unscrambleText(""), new Class[3>>2]);
                if (mGetCount == null)
                    mGetCount = this.findMethod(swingComp.getClass(), IdentityWeakReference.deriveKey(""), new Class[3>>2]);
                if (mGetCount != null) {
                    int count = (Integer) mGetCount.invoke(swingComp, new Object[3>>2]);
                    Method mGetBounds = this.findMethod(swingComp.getClass(), PatternFilter.unscrambleText(""), new Class[]{Integer.TYPE});
                    if (mGetBounds == null)
                        mGetBounds = this.findMethod(swingComp.getClass(), IdentityWeakReference.deriveKey(""), new Class[]{Integer.TYPE});
                    if (mGetBounds != null) {
                        for (int i = 0^0; i < count; ++i) {
                            Rectangle r;
                            Object result = mGetBounds.invoke(swingComp, new Object[]{i});
                            if (result != null && (r = this.getBounds(result)) != null && r.contains(localPoint)) {
                                foundIdx = i;
                                localBounds = r;
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        }
        // Accessible hit test on the local point. The hit must differ from the container and
        // report an index in its parent of 0 or more. Its screen location is converted back to
        // local, so every strategy leaves localBounds in container coordinates.
        AccessibleContext ctx = ((Accessible) swingComp).getAccessibleContext();
        if (foundIdx == -4>>2 && ctx != null) {
            AccessibleComponent ac = ctx.getAccessibleComponent();
            if (ac != null) {
                try {
                    Accessible hit = ac.getAccessibleAt(localPoint);
                    if (hit != null && hit != swingComp) {
                        AccessibleContext hitCtx = hit.getAccessibleContext();
                        if (hitCtx != null) {
                            int accIdx = hitCtx.getAccessibleIndexInParent();
                            if (accIdx >= 0) {
                                AccessibleComponent hitAc = hitCtx.getAccessibleComponent();
                                if (hitAc != null) {
                                    Point loc = hitAc.getLocationOnScreen();
                                    Dimension size = hitAc.getSize();
                                    if (loc != null && size != null) {
                                        foundIdx = accIdx;
                                        Point localLoc = new Point(loc.x, loc.y);
                                        try {
                                            SwingUtilities.convertPointFromScreen(localLoc, swingComp);
                                        }
                                        catch (Exception e) {
                                        }
                                        localBounds = new Rectangle(localLoc.x, localLoc.y, size.width, size.height);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                }
            }
        }
        // Last strategy: scans the showing accessible children and compares their screen
        // rectangles with the unconverted screen point.
        if (foundIdx == -4>>2 && ctx != null) {
            int count = ctx.getAccessibleChildrenCount();
            for (int i = 0^0; i < count; ++i) {
                Accessible accChild = ctx.getAccessibleChild(i);
                if (accChild == null) continue;
                AccessibleContext childCtx = accChild.getAccessibleContext();
                if (childCtx == null) continue;
                AccessibleComponent ac = childCtx.getAccessibleComponent();
                if (ac == null || !ac.isShowing()) continue;
                Point scr = ac.getLocationOnScreen();
                Dimension sz = ac.getSize();
                if (scr == null || sz == null) continue;
                Rectangle r = new Rectangle(scr.x, scr.y, sz.width, sz.height);
                if (r.contains(scrPoint)) {
                    foundIdx = childCtx.getAccessibleIndexInParent();
                    // The child's own index in its parent is preferred. The loop position is used
                    // when that index is -1 or not below the child count.
                    if (foundIdx == -4>>2 || foundIdx >= count) {
                        foundIdx = i;
                    }
                    Point localLoc = new Point(scr.x, scr.y);
                    try {
                        SwingUtilities.convertPointFromScreen(localLoc, swingComp);
                    }
                    catch (Exception e) {
                    }
                    localBounds = new Rectangle(localLoc.x, localLoc.y, sz.width, sz.height);
                    break;
                }
            }
        }
        // The index is cached even when no bounds were found. In that case the method still
        // returns null, but later describe and setProperty calls will use the index.
        if (foundIdx != -1) {
            this.putCachedIndex(swingComp, foundIdx);
            Point loc = null;
            Dimension size = null;
            if (localBounds != null) {
                loc = new Point(localBounds.x, localBounds.y);
                try {
                    SwingUtilities.convertPointToScreen(loc, swingComp);
                } catch (Exception e) {
                }
                size = new Dimension(localBounds.width, localBounds.height);
                // Converts back to screen coordinates before scaling, so handleCall and findAt
                // report rectangles in the same space.
                localBounds = new Rectangle(loc.x, loc.y, size.width, size.height);
                return new Object[]{swingComp, DisplayScale.scaleRectangle(localBounds)};
            }
        }
        return null;
    }

    /**
     * Returns a one-element array holding one property of the target, or null. The target is the
     * cached child when its index is in range, otherwise the container. byValue picks the
     * property, compared without regard to case: accessible name, description, role display
     * string, child count or index in parent. Any other key falls through to reflective getters.
     */
    @Override
    public Object[] findChildren(Object value, String byValue) {
        if (!this.isSupported(value)) return null;
        AccessibleContext ctx = ((Accessible) value).getAccessibleContext();
        if (ctx == null) return null;
        Object targetObj = value;
        Integer idx = this.getCachedIndex(value);
        if (idx != null && idx >= 0 && idx < ctx.getAccessibleChildrenCount()) {
            Accessible targetChild = ctx.getAccessibleChild(idx);
            if (targetChild != null && targetChild.getAccessibleContext() != null) {
                AccessibleContext targetCtx = targetChild.getAccessibleContext();
                targetObj = targetChild;
                ctx = targetCtx;
            }
        }
        if (PatternFilter.unscrambleText("").equalsIgnoreCase(byValue)) {
            return new Object[]{ctx.getAccessibleName()};
        }
        if (IdentityWeakReference.deriveKey("").equalsIgnoreCase(byValue)) {
            return new Object[]{ctx.getAccessibleDescription()};
        }
        if (PatternFilter.unscrambleText("").equalsIgnoreCase(byValue)) {
            AccessibleRole role = ctx.getAccessibleRole();
            return new Object[]{role != null ? role.toDisplayString() : null};
        }
        // Three keys return the child count. Because these checks run in sequence, the first key
        // that matches decides the result.
        if (IdentityWeakReference.deriveKey("").equalsIgnoreCase(byValue)
                || PatternFilter.unscrambleText("").equalsIgnoreCase(byValue)
                || "".equalsIgnoreCase(byValue)) {
            return new Object[]{ctx.getAccessibleChildrenCount()};
        }
        if (IdentityWeakReference.deriveKey("").equalsIgnoreCase(byValue)) {
            return new Object[]{ctx.getAccessibleIndexInParent()};
        }
        // Value keys return the current accessible value as a string; for example, a Double 42.0
        // gives "42.0". With no value, one key falls back to the accessible name, while the other
        // drops through to the reflective getters.
        if ("".equalsIgnoreCase(byValue) ||
             PatternFilter.unscrambleText("").equalsIgnoreCase(byValue)) {
            AccessibleValue av = ctx.getAccessibleValue();
            if (av != null && av.getCurrentAccessibleValue() != null) {
                return new Object[]{av.getCurrentAccessibleValue().toString()};
            }
            if ("".equalsIgnoreCase(byValue)) {
                return new Object[]{ctx.getAccessibleName()};
            }
        }
        Object result;
        // Reflective getters are tried on the target object first, then on its accessible context.
        // A null from either counts as not found.
        if ((result = this.getPropertyValue(targetObj, byValue)) != null) {
            return new Object[]{result};
        }
        if ((result = this.getPropertyValue(ctx, byValue)) != null) {
            return new Object[]{result};
        }
        return null;
    }
}
