/*
 * Locates an indexed sub-item inside a Swing component by reflection and reports its screen
 * rectangle. resolveTarget reaches a delegate through three chained no-arg getters. A class loaded
 * through the component's class loader supplies two static two-argument helpers: one turns a point
 * into an item index and the other turns an index into an x offset. The chosen index for each
 * component sits in one static weak map shared by every instance. findAt and canHandle write that
 * map, while findChildren, describe and handleCall read it. Every rectangle goes from component
 * coordinates to screen coordinates and then through DisplayScale, and an index can also be
 * written as a letter code.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

public class ReflectiveLocator implements ResultHandler {
    /**
     * Keys are held weakly, so an entry goes away once its component is collected. A stored null
     * value reads back the same as no entry.
     */
    private static final Map storedIndex = new WeakHashMap();

    /**
     * Returns the component and the scaled screen rectangle of the item under the screen point.
     * Every other outcome, including a caught exception, falls through to clearing the stored
     * index and returning null.
     */
    @Override
    public Object[] findAt(Component root, int x, int y) {
        try {
            Point screen = new Point(x, y);
            // Turns the point in place into coordinates relative to root before it is passed to
            // the reflective index lookup.
            SwingUtilities.convertPointFromScreen(screen, root);
            ConsoleLogger.logDebug(IdentityWeakReference.deriveKey("") + screen);
            Object delegate = this.resolveTarget(root);
            ConsoleLogger.logDebug(ConfigParser.splitBlocks("") + (delegate != null ? delegate.getClass().getName() : IdentityWeakReference.deriveKey("")));
            if (delegate != null) {
                Class<?> clazz = root.getClass().getClassLoader().loadClass(ConfigParser.splitBlocks(""));
                Method selector = null;
                Method[] methods = clazz.getMethods();
                int methodCount = methods.length;
                int methodIdx = 0;
                // Takes the first public method with the looked-up name and exactly two
                // parameters. getMethods has no fixed order, so if several methods match, which
                // one is picked is not settled.
                while (methodIdx < methodCount) {
                    Method candidate = methods[methodIdx];
                    if (IdentityWeakReference.deriveKey("").equals(candidate.getName()) && candidate.getParameterTypes().length == 2) {
                        selector = candidate;
                        break;
                    }
                    ++methodIdx;
                }
                ConsoleLogger.logDebug(ConfigParser.splitBlocks("") + (selector != null));
                if (selector != null) {
                    // The receiver is null, so the match must be static. Calling an instance
                    // method this way throws, and the catch below handles it.
                    Object rawIndex = selector.invoke(null, delegate, screen);
                    // A non-Integer result throws ClassCastException, which the catch below
                    // handles.
                    int index = (Integer)rawIndex;
                    ConsoleLogger.logDebug(IdentityWeakReference.deriveKey("") + index);
                    if (index >= 0) {
                        this.setStoredIndex(root, index);
                        Rectangle computed = this.computeBounds(root, index);
                        ConsoleLogger.logDebug(ConfigParser.splitBlocks("") + computed);
                        if (computed != null) {
                            Point offset = new Point(computed.x, computed.y);
                            SwingUtilities.convertPointToScreen(offset, root);
                            computed.setLocation(offset);
                            Rectangle scaled = DisplayScale.scaleRectangle(computed);
                            return new Object[]{root, scaled};
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ConsoleLogger.logMessage(IdentityWeakReference.deriveKey("") + ex);
            ex.printStackTrace();
        }
        // Every failed lookup ends here, so an index left from an earlier call for root is
        // removed.
        this.setStoredIndex(root, null);
        return null;
    }

    /**
     * Chooses a reply by action name. A missing index counts as -1. An action that matches no
     * branch gets null.
     */
    @Override
    public Object[] findChildren(Object locatorRef, String action) {
        Integer ref = this.getStoredIndex(locatorRef);
        int index = ref != null ? ref : -1;
        if ("".equalsIgnoreCase(action)) {
            // Answers with the item's letter code, for example index 27 gives "AB".
            return index >= 0 ? new Object[]{this.encodeCode(index)} : null;
        }
        if ("".equalsIgnoreCase(action)) {
            Rectangle rect = null;
            if (index >= 0) {
                rect = this.computeBounds(locatorRef, index);
            }
            // With no index, or when the bounds lookup fails, the whole component is reported at
            // its own screen origin instead.
            if (rect == null) {
                rect = ((Component)locatorRef).getBounds();
                Point offset = new Point(0, 0);
                SwingUtilities.convertPointToScreen(offset, (Component)locatorRef);
                rect.setLocation(offset);
            } else {
                Point offset = new Point(rect.x, rect.y);
                SwingUtilities.convertPointToScreen(offset, (Component)locatorRef);
                rect.setLocation(offset);
            }
            Rectangle scaled = DisplayScale.scaleRectangle(rect);
            return new Object[]{scaled.x, scaled.y, scaled.width, scaled.height};
        }
        if ("".equalsIgnoreCase(action) || IdentityWeakReference.deriveKey("").equalsIgnoreCase(action)) {
            try {
                Object delegate = this.resolveTarget(locatorRef);
                if (delegate == null) {
                    return null;
                }
                // A missing method, a null delegate result or a non-Integer count is caught. The
                // stack trace is printed and null is returned.
                Method countMethod = delegate.getClass().getMethod(ConfigParser.splitBlocks(""), new Class[0]);
                int count = (Integer)countMethod.invoke(delegate, new Object[0]);
                return new Object[]{count + 1};
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A locator with a stored non-null index is accepted. Otherwise its exact runtime class name
     * must match, so subclasses are not accepted.
     */
    @Override
    public boolean isSupported(Object locator) {
        if (locator == null) {
            return false;
        }
        if (this.getStoredIndex(locator) != null) {
            return true;
        }
        String cls = locator.getClass().getName();
        return "".equals(cls);
    }

    /**
     * Builds text from the handler name, the stored index and its letter code. With no index or a
     * negative one it returns an empty string.
     */
    @Override
    public String describe(Object locator) {
        Integer idx = this.getStoredIndex(locator);
        if (idx != null && idx >= 0) {
            return ConfigParser.splitBlocks("") + this.getName2() + IdentityWeakReference.deriveKey("") + idx + ConfigParser.splitBlocks("") + "" + IdentityWeakReference.deriveKey("") + this.encodeCode(idx) + ConfigParser.splitBlocks("");
        }
        return "";
    }

    /**
     * Same rectangle result as findAt, but it uses the index already stored for the locator
     * instead of a point.
     */
    @Override
    public Object[] handleCall(Object locator, ConfigBlock config) {
        if (!this.isSupported(locator)) {
            return null;
        }
        Integer idx = this.getStoredIndex(locator);
        if (idx != null && idx >= 0) {
            Rectangle bounds = this.computeBounds(locator, idx);
            if (bounds != null) {
                Point offset = new Point(bounds.x, bounds.y);
                SwingUtilities.convertPointToScreen(offset, (Component)locator);
                bounds.setLocation(offset);
                Rectangle scaled = DisplayScale.scaleRectangle(bounds);
                return new Object[]{locator, scaled};
            }
        }
        return null;
    }

    @Override
    public void setProperty(Object locator, String key, Object value) {
    }

    /**
     * Clears the stored index first, so a rejected config leaves nothing behind. With neither an
     * index nor an identifier entry it returns true and no index is set.
     */
    @Override
    public boolean canHandle(Object locator, ConfigBlock config) {
        this.setStoredIndex(locator, null);
        if (!this.isSupported(locator)) {
            return false;
        }
        // A null name is accepted. Any other name must equal one of two accepted names.
        if (config.name != null && !config.name.equals(IdentityWeakReference.deriveKey("")) && !config.name.equals(this.getName2())) {
            return false;
        }
        StringMatcher idxMatcher = (StringMatcher)config.entries.get(ConfigParser.splitBlocks(""));
        String idxStr = idxMatcher != null ? idxMatcher.value : null;
        StringMatcher identMatcher = (StringMatcher)config.entries.get("");
        String identifier = identMatcher != null ? identMatcher.value : null;
        // An explicit index wins over the identifier. If both are given they must agree: index 0
        // needs identifier "A".
        if (idxStr != null) {
            try {
                int idx = Integer.parseInt(idxStr);
                if (identifier != null && !identifier.equals(this.encodeCode(idx))) return false;
                this.setStoredIndex(locator, idx);
                return true;
            }
            catch (NumberFormatException ne) {
                return false;
            }
        }
        if (identifier != null) {
            // An identifier alone is decoded, for example "AB" stores 27. Characters outside A-Z
            // give -1 and the config is rejected.
            int decoded = this.parseCode(identifier);
            if (decoded >= 0) {
                this.setStoredIndex(locator, decoded);
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The name built here is also matched in canHandle and used in describe.
     */
    @Override
    public String getName2() {
        return ConfigParser.splitBlocks("");
    }

    /**
     * A missing getter throws NoSuchMethodException and a null intermediate throws
     * NullPointerException. Every caller catches these. The final value may itself be null.
     */
    private Object resolveTarget(Object target) throws Exception {
        Method firstGetter = target.getClass().getMethod(IdentityWeakReference.deriveKey(""), new Class[0]);
        Object first = firstGetter.invoke(target, new Object[0]);
        Method secondGetter = first.getClass().getMethod(ConfigParser.splitBlocks(""), new Class[0]);
        Object second = secondGetter.invoke(first, new Object[0]);
        Method thirdGetter = second.getClass().getMethod(IdentityWeakReference.deriveKey(""), new Class[0]);
        return thirdGetter.invoke(second, new Object[0]);
    }

    /**
     * Width is the gap between the x offsets of index and index+1, and height is the full
     * component height at y 0. For example, x0 40 and x1 65 give Rectangle(40, 0, 25, height) in
     * component coordinates. Any exception gives null.
     */
    private Rectangle computeBounds(Object locatorRef, int index) {
        try {
            Object delegate = this.resolveTarget(locatorRef);
            Class<?> clazz = locatorRef.getClass().getClassLoader().loadClass(ConfigParser.splitBlocks(""));
            Method xAt = null;
            Method[] xCandidates = clazz.getMethods();
            int xCount = xCandidates.length;
            int xIdx = 0;
            while (xIdx < xCount) {
                Method m = xCandidates[xIdx];
                if (IdentityWeakReference.deriveKey("").equals(m.getName())) {
                    ConsoleLogger.logDebug(ConfigParser.splitBlocks("") + m);
                    Class<?>[] xParams = m.getParameterTypes();
                    // The second parameter must be int or Integer, which picks one of several
                    // same-named two-parameter methods.
                    if (xParams.length == 2 && (xParams[1] == Integer.TYPE || xParams[1] == Integer.class)) {
                        xAt = m;
                        break;
                    }
                }
                ++xIdx;
            }
            if (xAt == null) {
                ConsoleLogger.logDebug(IdentityWeakReference.deriveKey(""));
                return null;
            }
            int x0 = (Integer)xAt.invoke(null, delegate, index);
            int x1 = (Integer)xAt.invoke(null, delegate, index + 1);
            int width = x1 - x0;
            int height = ((Component)locatorRef).getHeight();
            return new Rectangle(x0, 0, width, height);
        }
        catch (Exception ex) {
            return null;
        }
    }

    private void setStoredIndex(Object ctx, Integer value) {
        storedIndex.put(ctx, value);
    }

    private Integer getStoredIndex(Object ctx) {
        return (Integer) storedIndex.get(ctx);
    }

    // Maps an index to a letter code: 0 -> A, 25 -> Z, 26 -> AA
    private String encodeCode(int idx) {
        int v = idx + 1, alpha = 26;
        StringBuilder chars = new StringBuilder();
        // Bijective base 26. Tracing 27: v=28, then 27 % 26 = 1 prepends "B" and v becomes 1, then
        // 0 prepends "A", giving "AB".
        while (v > 0) { v--; chars.insert(0, (char)('A' + v % alpha)); v /= alpha; }
        return chars.toString();
    }

    /**
     * Reverses encodeCode and accepts uppercase A-Z only. Tracing "AB": val=1, then 1*26+2=28, and
     * 28-1 returns 27. Null or empty input gives -1.
     */
    private int parseCode(String code) {
        if (code == null || code.isEmpty()) return -1;
        int val = 0, alpha = 26;
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c < 'A' || c > 'Z') return -1;
            val = val * alpha + (c - 'A' + 1);
        }
        return val - 1;
    }
}
