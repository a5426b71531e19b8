/*
 * Locates and describes sub-items inside Swing components that expose accessibility data, such as
 * list rows or tabs, so each item can be handled as its own target. canHandle and findAt pick a
 * child index and store it as a client property on the component; handleCall, findChildren,
 * describe and isSupported read that stored index back later. Child bounds and text come first
 * from public methods found by reflection and then from the AccessibleContext child tree.
 * Rectangles are converted to screen coordinates and passed through DisplayScale before they are
 * returned. Reflective lookups share one static cache, which remembers failed lookups as well as
 * successful ones.
 */
package com.obmebex.automation;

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
 * Keeps no per-instance state: the selected child index lives on each JComponent, so one probe can
 * serve many components at once.
 */
public class AccessibilityProbe implements ResultHandler {
    // Cache for reflection methods
    private static final Map methodCache;
    // Cached in place of methods that don't exist
    private static final Method NO_SUCH_METHOD;
    
    static {
        // A concurrent map, because the cache is static and shared by every probe on every thread
        // that calls it.
        methodCache = new ConcurrentHashMap();
        Method marker = null;
        try {
            // The array length is zero, so this asks Object for a public no-argument method; if
            // that fails, the marker stays null.
            marker = Object.class.getMethod(ConfigParser.splitBlocks(""), new Class[3 ^ 3]);
        } catch (Exception e) {}
        // lookupMethod compares cached entries against this marker by identity to tell a
        // remembered failed lookup from a real Method.
        NO_SUCH_METHOD = marker;
    }
    
    @Override
    public String getName2() {
        return ConfigParser.splitBlocks("");
    }
    
    @Override
    public boolean canHandle(Object component, GroupFilter filter) {
        Object obj = component;
        if (!(obj instanceof JComponent) || !(obj instanceof Accessible)) {
            return false;
        }
        JComponent jc = (JComponent) obj;
        // Clears any index left by an earlier match, so a failed match never leaves a stale child
        // selected.
        this.setIndexProperty(jc, (Integer) null);
        String type = filter.name;
        // The type filter is skipped when it is null or equals either of two accepted values;
        // otherwise the component's simple or fully qualified class name must equal it.
        if (type != null && !type.equals(StringDecryptor.decodeString("")) && !type.equals(this.getName2())) {
            String simpleName = jc.getClass().getSimpleName();
            String className = jc.getClass().getName();
            if (!type.equals(simpleName) && !type.equals(className)) {
                // Evaluates to false: the component's class does not match the requested type.
                return 3 == 0;
            }
        }
        // The two filter entries are tested in different ways: indexVal is matched against a
        // child's text, and labelVal against the child's position written as a decimal string.
        StringMatcher indexVal = (StringMatcher) filter.entries.get("");
        StringMatcher labelVal = (StringMatcher) filter.entries.get(ConfigParser
                .splitBlocks(""));
        if (indexVal == null && labelVal == null) {
            return "".length() != 0;
        }
        int totalChildren = 0;
        // The reflective item count from getItemIndex takes priority; the accessible child count
        // is used only when that returns null.
        Integer knownSize = this.getItemIndex(jc);
        if (knownSize != null) {
            totalChildren = knownSize.intValue();
        } else {
            Integer cc = this.getChildCount(jc);
            totalChildren = cc;
        }
        int i = 0;
        // Stops at the first child that passes every present filter. For example, with only
        // labelVal matching "2" and five children, children 0 and 1 fail, and index 2 is stored
        // and accepted.
        while (i < totalChildren) {
            boolean ok = 3 - 2 != 0;
            if (labelVal != null) {
                boolean indexMatch = labelVal.matches2(String.valueOf(i));
                if (!indexMatch) {
                    ok = 3 == 0;
                }
            }
            if (ok && indexVal != null) {
                // Text comes from the reflective per-index method, then from the child's
                // accessible name, and an empty string is used if both are null, so the matcher
                // never receives null.
                String text = this.getChildText(jc, i);
                if (text == null) {
                    text = this.getChildAccessibleName(jc, i);
                }
                if (text == null) { text = ""; }
                if (!indexVal.matches2(text)) {
                    ok = "".length() != 0;
                }
            }
            if (ok) {
                this.setIndexProperty(jc, i);
                return 4 - 1 != 0;
            }
            i++;
        }
        // When no child matched and only a text filter was given, the component's own name is
        // tried, and a match selects the whole component with no child index.
        if (labelVal == null && indexVal != null) {
            String name = this.getComponentName(jc);
            if (name != null && indexVal.matches2(name)) {
                this.setIndexProperty(jc, (Integer) null);
                return 4 - 3 != 0;
            }
        }
        return "".length() != 0;
    }
    
    @Override
    public Object[] handleCall(Object component, GroupFilter filter) {
        Object obj = component;
        if (!(obj instanceof JComponent)) {
            return null;
        }
        JComponent jc = (JComponent) obj;
        ConsoleLogger.logDebug(new StringBuilder().insert(3 == 0 ? 1 : 0, StringDecryptor
                .decodeString(""))
                .append(jc.getClass().getName())
                .toString());
        // A stored index means an earlier match picked a child, so that child's rectangle is
        // returned instead of the whole component's.
        Integer index = this.getIndexProperty(jc);
        if (index != null) {
            // The reflective bounds method is tried first; the accessible child's bounds are the
            // fallback when it is missing or fails.
            Rectangle childBounds = this.reflectChildBounds(jc, index.intValue());
            if (childBounds == null) {
                childBounds = this.getChildBounds(jc, index.intValue());
            }
            if (childBounds != null) {
                Object[] result = this.toScreenRect(jc, childBounds);
                return result;
            }
        }
        // getBounds is relative to the parent, so only its width and height are kept; the
        // rectangle is rebuilt at origin 0,0 in the component's own coordinates before conversion.
        Rectangle bounds = jc.getBounds();
        ConsoleLogger.logDebug(new StringBuilder().insert(5 - 5, ConfigParser.splitBlocks("")).append(bounds).append(StringDecryptor.decodeString(""))
                .toString());
        int w = bounds.width;
        int h = bounds.height;
        Object[] result = this.toScreenRect(jc, new Rectangle(2 >> 2, 3 & 0, w, h));
        Object[] screenResult = result;
        return screenResult;
    }
    
    @Override
    public Object[] findAt(Component parent, int absX, int absY) {
        Component comp = parent;
        if (!(comp instanceof JComponent)) {
            return null;
        }
        JComponent parentComp = (JComponent) comp;
        ConsoleLogger.logDebug(new StringBuilder()
                .insert(0, StringDecryptor.decodeString(""))
                .append(parentComp
                        .getClass().getName())
                .toString());
        Point pointOnParent = new Point(absX, absY);
        // The reflective hit-test and the accessible bounds both use component-relative
        // coordinates, so the screen point is converted in place first.
        SwingUtilities.convertPointFromScreen(pointOnParent, parentComp);
        Integer childIndex = this.invokeIntMethod(parentComp, pointOnParent.x, pointOnParent.y);
        // Only an index that passes this check is kept; any other result, or null, falls through
        // to the accessibility search.
        if (childIndex != null && childIndex.intValue() >= "".length()) {
            this.setIndexProperty(parentComp, childIndex);
            Rectangle childBounds = this.reflectChildBounds(parentComp, childIndex.intValue());
            if (childBounds == null) {
                childBounds = this.getChildBounds(parentComp, childIndex.intValue());
            }
            if (childBounds != null) {
                Object[] result = this.toScreenRect(parentComp, childBounds);
                return result;
            }
        }
        if (parentComp instanceof Accessible) {
            AccessibleContext ctx = parentComp.getAccessibleContext();
            if (ctx != null) {
                Accessible subAccessible = null;
                AccessibleComponent accessibleComp = ctx.getAccessibleComponent();
                if (accessibleComp != null) {
                    try {
                        // Exceptions thrown by an accessible implementation are ignored, so the
                        // manual bounds scan below still runs.
                        subAccessible = accessibleComp.getAccessibleAt(pointOnParent);
                    } catch (Exception ignored) {
                    }
                }
                // Either no hit was found or the component reported itself, so each accessible
                // child is scanned in order and the first whose bounds contain the point is taken.
                if (subAccessible == null || subAccessible == parentComp) {
                    int childCount = ctx.getAccessibleChildrenCount();
                    // Evaluates to 0, so the scan starts at the first child.
                    int i = (4 * 1 & 0) != 0 ? 1 : 0;
                    while (i < childCount) {
                        Accessible child = ctx.getAccessibleChild(i);
                        if (child != null) {
                            AccessibleContext childCtx = child.getAccessibleContext();
                            if (childCtx != null) {
                                AccessibleComponent childComp = childCtx.getAccessibleComponent();
                                if (childComp != null) {
                                    Rectangle bounds = childComp.getBounds();
                                    if (bounds != null && bounds.contains(pointOnParent)) {
                                        subAccessible = child;
                                        break;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                }
                // The hit child's position is found by identity in the child list, because the
                // index must be stored in the same numbering that getChildBounds and the text
                // helpers use later.
                if (subAccessible != null && subAccessible != parentComp) {
                    int childCount = ctx.getAccessibleChildrenCount();
                    // Evaluates to 0: subtraction binds tighter than &, giving 2 & 5.
                    int i = 4 - 2 & 5;
                    while (i < childCount) {
                        if (ctx.getAccessibleChild(i) == subAccessible) {
                            this.setIndexProperty(parentComp, Integer.valueOf(i));
                            AccessibleContext subCtx = subAccessible.getAccessibleContext();
                            AccessibleComponent subCompComp = subCtx != null ? subCtx.getAccessibleComponent() : null;
                            if (subCompComp != null) {
                                Rectangle subBounds = subCompComp.getBounds();
                                if (subBounds != null) {
                                    Object[] result = this.toScreenRect(parentComp, subBounds);
                                    return result;
                                }
                            }
                            // A child without usable bounds ends the search; control falls through
                            // to clear the index and return null.
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        this.setIndexProperty(parentComp, null);
        return null;
    }
    
    @Override
    public Object[] findChildren(Object component, String property) {
        if (!(component instanceof JComponent)) {
            return null;
        }
        JComponent jc = (JComponent) component;
        Integer index = this.getIndexProperty(jc);
        if ("".equalsIgnoreCase(property)) {
            if (index != null) {
                Rectangle childBounds = this.reflectChildBounds(jc, index.intValue());
                if (childBounds == null) {
                    childBounds = this.getChildBounds(jc, index.intValue());
                }
                if (childBounds != null) {
                    Object[] result = this.toScreenBounds(jc, childBounds);
                    return result;
                }
            }
            // Uses the component's own size at origin 0,0 when no child is selected or the child's
            // bounds can't be found.
            Rectangle bounds = new Rectangle(0, 0, jc.getWidth(), jc.getHeight());
            Object[] result = this.toScreenBounds(jc, bounds);
            return result;
        } else if ("".equalsIgnoreCase(property)) {
            if (index != null) {
                String text = this.getChildText(jc, index.intValue());
                // Falls back from reflective text to accessible name to accessible description,
                // and returns an empty string rather than null once a child is selected.
                if (text == null) {
                    text = this.getChildAccessibleName(jc, index.intValue());
                }
                if (text == null) {
                    text = this.getChildDescription(jc, index.intValue());
                }
                Object[] result1 = new Object[1];
                result1[0] = text != null ? text : "";
                return result1;
            }
            try {
                // With no child selected, a public no-argument method on the component supplies
                // the text; any reflection failure drops through to the accessible name.
                Method getTextMethod = this.lookupMethod(jc.getClass(), ConfigParser.splitBlocks(""),
                        new Class[2 & 5]);
                if (getTextMethod != null) {
                    Object result = getTextMethod.invoke(jc, new Object[3 & 4]);
                    if (result != null) {
                        Object[] result1 = new Object[1 << 1 - 1];
                        result1[0] = result.toString();
                        return result1;
                    }
                }
            } catch (Exception ignored) {
            }
            AccessibleContext ctx = jc.getAccessibleContext();
            if (ctx != null && ctx.getAccessibleName() != null) {
                Object[] result1 = new Object[1 << 2 >> 2];
                result1[5 / 10] = ctx.getAccessibleName();
                return result1;
            }
            return null;
        } else if ("".equalsIgnoreCase(property)) {
            Integer selectedIndex = this.getItemIndex(jc);
            if (selectedIndex == null) {
                // getChildCount never returns null, so the zero default on the next line applies
                // only if both lookups produce nothing.
                selectedIndex = this.getChildCount(jc);
            }
            Object[] result2 = new Object[1];
            result2[(1 & 5) - (1 & 5)] = selectedIndex != null ? selectedIndex.intValue() : 1 - (1 & 1);
            return result2;
        } else if ("".equalsIgnoreCase(property)) {
            AccessibleContext ctx = jc.getAccessibleContext();
            if (ctx != null) {
                AccessibleSelection selection = ctx.getAccessibleSelection();
                if (selection != null && selection.getAccessibleSelectionCount() > 0) {
                    // Evaluates to 0: only the first selected item's name is reported, even when
                    // several are selected.
                    Accessible selectedItem = selection.getAccessibleSelection(4 - 2 & 5);
                    if (selectedItem != null) {
                        AccessibleContext selectedCtx = selectedItem.getAccessibleContext();
                        Object[] result3 = new Object[1];
                        result3[0] = selectedCtx != null ? selectedCtx.getAccessibleName() : "";
                        return result3;
                    }
                }
            }
            return null;
        }
        return null;
    }
    
    @Override
    public void setProperty(Object component, String property, Object value) {
    }
    
    @Override
    public String describe(Object component) {
        // Builds a readable locator string: the component's name when no child is selected,
        // otherwise the class name plus the child's text, or its index when the child has no text.
        Object obj = component;
        if (!(obj instanceof JComponent)) {
            return "";
        }
        JComponent jc = (JComponent) obj;
        Integer index = this.getIndexProperty(jc);
        if (index == null) {
            String name = this.getComponentName(jc);
            if (name == null || name.isEmpty()) {
                // Returns null instead of a string when the unselected component has no name, so
                // the caller gets no locator for it.
                return null;
            }
            StringBuilder buf = new StringBuilder();
            buf.append(StringDecryptor.decodeString(""))
                    .append(jc.getClass().getSimpleName());
            buf
                    .append(ConfigParser.splitBlocks(""))
                    .append(name.replace(StringDecryptor.decodeString(""), ConfigParser.splitBlocks("")))
                    .append(StringDecryptor.decodeString(""));
            return buf.toString();
        }
        StringBuilder buf2 = new StringBuilder();
        buf2.append(ConfigParser.splitBlocks("")).append(jc.getClass().getSimpleName());
        if (index != null) {
            String text = this.getChildText(jc, index.intValue());
            if (text == null) {
                text = this.getChildAccessibleName(jc, index.intValue());
            }
            if (text != null && !text.isEmpty()) {
                buf2.append(StringDecryptor.decodeString(""))
                        .append(text.replace(ConfigParser.splitBlocks(""), StringDecryptor.decodeString("")))
                        .append(ConfigParser.splitBlocks(""));
            } else {
                // With no usable text, the numeric index is written instead, so the locator still
                // points at one child.
                buf2.append(StringDecryptor.decodeString("")).append(index)
                        .append(ConfigParser.splitBlocks(""));
            }
        }
        String result = buf2.toString();
        return result;
    }
    
    @Override
    public boolean isSupported(Object component) {
        Object obj = component;
        if (!(obj instanceof JComponent) || !(obj instanceof Accessible)) {
            return false;
        }
        JComponent jc = (JComponent) obj;
        // A component with a stored child index is always reported as supported, before any type
        // checks run.
        Integer selectedIndex = this.getIndexProperty(jc);
        if (selectedIndex != null) {
            return 4 - 1 != 0;
        }
        AccessibleContext ctx = ((Accessible) obj).getAccessibleContext();
        if (ctx == null) {
            return "".length() != 0;
        }
        // The listed standard Swing types and the class-name prefixes below all return the same
        // fixed result. Any other component is supported only if its accessible context has at
        // least one child.
        if (obj instanceof AbstractButton || obj instanceof JTextComponent ||
                obj instanceof JComboBox || obj instanceof JList ||
                obj instanceof JTable || obj instanceof JTree ||
                obj instanceof JTabbedPane || obj instanceof JScrollBar ||
                obj instanceof JSlider || obj instanceof JProgressBar ||
                obj instanceof JSeparator || obj instanceof JSplitPane ||
                obj instanceof JSpinner || obj instanceof JInternalFrame) {
            boolean result = "".length() != 0;
            boolean supported = result;
            return supported;
        }
        String className = obj.getClass().getName();
        if (className.startsWith(StringDecryptor.decodeString("")) || className.startsWith(ConfigParser.splitBlocks("")) ||
                className.startsWith(StringDecryptor.decodeString("")) || className.startsWith(ConfigParser.splitBlocks(""))) {
            return "".length() != 0;
        }
        return ctx.getAccessibleChildrenCount() != 0;
    }
    
    // === Private helper methods ===

    private Integer getIndexProperty(JComponent component) {
        // The instanceof check also turns a missing property, or one of another type, into null.
        Object cached = component.getClientProperty("");
        if (cached instanceof Integer) {
            Integer cachedVal = (Integer) cached;
            return cachedVal;
        }
        return null;
    }
    
    // Remembers the matched child index on the component itself
    private void setIndexProperty(JComponent component, Integer index) {
        // Passing null removes the client property, which is how the index is cleared.
        component.putClientProperty("", index);
    }
    
    private Method lookupMethod(Class clazz, String name, Class... paramTypes) {
        // The cache key joins the class name, the method name and every parameter type name. For
        // example, a lookup with one int parameter on JList has a key ending in the separator
        // followed by "int", so overloads get separate entries.
        StringBuilder sb = new StringBuilder(clazz.getName()).append(
                ConfigParser.splitBlocks("")).append(name);
        if (paramTypes != null) {
            Class[] paramTypes2 = paramTypes;
            int length = paramTypes.length;
            int i = "".length();
            while (i < length) {
                Class param = paramTypes2[i];
                sb.append(StringDecryptor.decodeString("")).append(param.getName());
                i++;
            }
        }
        String key = sb.toString();
        Method cached = (Method) methodCache.get(key);
        if (cached != null) {
            // A cached marker means getMethod already failed for this key, so null is returned
            // without repeating the reflective search.
            if (cached == NO_SUCH_METHOD) {
                return null;
            }
            return cached;
        }
        try {
            // getMethod finds only public methods, inherited ones included.
            Method result = clazz.getMethod(name, paramTypes);
            methodCache.put(key, result);
            return result;
        } catch (NoSuchMethodException e) {
            // Only NoSuchMethodException is cached as a miss; other exceptions are not cached, so
            // that lookup is tried again on the next call.
            methodCache.put(key, NO_SUCH_METHOD);
            return null;
        } catch (Exception e) {
            return null;
        }
    }
    
    private Rectangle reflectChildBounds(JComponent component, int index) {
        try {
            Method method = this.lookupMethod(component.getClass(), StringDecryptor
                    .decodeString(""),
                    int.class);
            if (method == null) {
                return null;
            }
            // A wrong return type raises ClassCastException, which is caught, so callers see null
            // and move on to getChildBounds.
            Rectangle result = (Rectangle) method.invoke(component, index);
            return result;
        } catch (Exception ignored) {
        }
        return null;
    }
    
    private Rectangle getChildBounds(JComponent component, int index) {
        AccessibleContext ctx = component.getAccessibleContext();
        if (ctx == null) {
            return null;
        }
        // The range check keeps getAccessibleChild from receiving an index the context does not
        // have, such as a stale stored one.
        if (index < 0 || index >= ctx.getAccessibleChildrenCount()) {
            return null;
        }
        Accessible child = ctx.getAccessibleChild(index);
        if (child != null) {
            AccessibleContext childCtx = child.getAccessibleContext();
            if (childCtx != null) {
                AccessibleComponent childComp = childCtx.getAccessibleComponent();
                if (childComp != null) {
                    Rectangle result = childComp.getBounds();
                    return result;
                }
                return null;
            }
            return null;
        }
        return null;
    }
    
    /**
     * Returns x, y, width and height as four boxed integers after moving the rectangle to screen
     * coordinates and scaling it, or null for a null rectangle.
     */
    private Object[] toScreenBounds(JComponent component, Rectangle rect) {
        Rectangle rect2 = rect;
        if (rect2 == null) {
            return null;
        }
        Point screenPoint = new Point(rect2.x, rect2.y);
        SwingUtilities.convertPointToScreen(screenPoint, component);
        Rectangle adjusted = rect2;
        // The caller's rectangle is changed in place, not copied.
        adjusted.setLocation(screenPoint);
        Rectangle scaled = DisplayScale.scaleRectangle(adjusted);
        Object[] result = new Object[1 * 3 + 1];
        result[0] = scaled.x;
        result[1] = scaled.y;
        result[2] = scaled.width;
        result[3] = scaled.height;
        return result;
    }
    
    /**
     * Converts the rectangle's top-left corner to screen coordinates in place and returns a
     * two-element array: the component first, then the scaled rectangle. The argument must not be
     * null.
     */
    private Object[] toScreenRect(JComponent component, Rectangle screenRect) {
        Rectangle rect = screenRect;
        Point topLeftScreen = new Point(rect.x, rect.y);
        SwingUtilities.convertPointToScreen(topLeftScreen, component);
        rect.setLocation(topLeftScreen);
        Rectangle scale = rect;
        Rectangle scaled = DisplayScale.scaleRectangle(scale);
        Object[] result = new Object[-(-1) + 1];
        result[(4 & 1) - (4 & 1)] = component;
        result[2 * 1 >> 1] = scaled;
        Object[] screenResult = result;
        return screenResult;
    }
    
    private Integer invokeIntMethod(JComponent component, int x, int y) {
        try {
            Method method = this.lookupMethod(component.getClass(), ConfigParser
                    .splitBlocks(""),
                    int.class, int.class);
            if (method == null) {
                return null;
            }
            // The two ints are component-relative coordinates; a non-Integer return is caught as
            // an exception and becomes null.
            Object invoke = method.invoke(component, x, y);
            Integer result = (Integer) invoke;
            Integer value = result;
            return value;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Tries two public no-argument methods in turn. The second is used only if the first is absent
     * or throws; a first method that returns null ends the search with null.
     */
    private Integer getItemIndex(JComponent component) {
        try {
            Method method = this.lookupMethod(component.getClass(), StringDecryptor
                    .decodeString(""),
                    new Class[3 == 0 ? 1 : 0]);
            if (method != null) {
                // Evaluates to a zero-length argument array: (1 - 0) >> 1 is 0.
                Integer result = (Integer) method.invoke(component, new Object[1 - 0 >> 1]);
                return result;
            }
        } catch (Exception ignored) {
        }
        try {
            Method method2 = this.lookupMethod(component.getClass(), ConfigParser
                    .splitBlocks(""),
                    new Class[1 << (2 ^ 1) & 0]);
            if (method2 == null) {
                return null;
            }
            Integer result = (Integer) method2.invoke(component, new Object[5 & 1 >> 1]);
            return result;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Never returns null; a component without an accessible context gets a fixed fallback count.
     */
    private Integer getChildCount(JComponent component) {
        AccessibleContext ctx = component.getAccessibleContext();
        if (ctx != null) {
            int count = ctx.getAccessibleChildrenCount();
            int i = count;
            return i;
        }
        return "".length();
    }
    
    /**
     * Calls a public method that takes one int, with the child index; a missing method, a thrown
     * exception or a non-String result all give null.
     */
    private String getChildText(JComponent component, int index) {
        try {
            Method getTextAt = this.lookupMethod(component.getClass(), ConfigParser
                    .splitBlocks(""), Integer.TYPE);
            if (getTextAt == null) {
                return null;
            }
            String text = (String) getTextAt.invoke(component, index);
            return text;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Applies the same bounds checks as getChildBounds, so an out-of-range stored index gives null
     * and never an exception.
     */
    private String getChildAccessibleName(JComponent component, int index) {
        AccessibleContext ctx = component.getAccessibleContext();
        if (ctx == null) {
            return null;
        }
        if (index < 0 || index >= ctx.getAccessibleChildrenCount()) {
            return null;
        }
        Accessible child = ctx.getAccessibleChild(index);
        if (child == null) {
            return null;
        }
        AccessibleContext childCtx = child.getAccessibleContext();
        if (childCtx != null) {
            String ctxName = childCtx.getAccessibleName();
            String ctxName2 = ctxName;
            return ctxName2;
        }
        return null;
    }
    
    /**
     * The last text fallback in findChildren, read from the child's accessible description.
     */
    private String getChildDescription(JComponent component, int index) {
        AccessibleContext ctx = component.getAccessibleContext();
        if (ctx == null) {
            return null;
        }
        if (index < 0 || index >= ctx.getAccessibleChildrenCount()) {
            return null;
        }
        Accessible child = ctx.getAccessibleChild(index);
        if (child == null) {
            return null;
        }
        AccessibleContext childCtx = child.getAccessibleContext();
        if (childCtx != null) {
            String desc = childCtx.getAccessibleDescription();
            String description = desc;
            return description;
        }
        return null;
    }
    
    /**
     * A reflective no-argument name method is tried first; when it is absent, fails or returns
     * null, the component's accessible name is used.
     */
    private String getComponentName(JComponent component) {
        try {
            Method getNameMethod = this.lookupMethod(component.getClass(), StringDecryptor
                    .decodeString(""),
                    new Class[(3 & 1) * 1 & ((2 & 1) * 2 & 5) / 4]);
            if (getNameMethod != null) {
                Object name = getNameMethod.invoke(component, new Object[3 == 0 ? 1 : 0]);
                if (name != null) {
                    return name.toString();
                }
            }
        } catch (Exception ignored) {
        }
        AccessibleContext ctx = component.getAccessibleContext();
        if (ctx != null) {
            return ctx.getAccessibleName();
        }
        return null;
    }
}
