/*
 * Finds and reports sub-ranges, given as a start and an end position, inside one supported kind of
 * component. It reaches the component's internals through reflection, using method and field names
 * produced by the decoders. canHandle resolves the configured indices, may search for text that a
 * matcher accepts, and saves the chosen range in two weak maps keyed by component. findAt goes the
 * other way, turning a screen point into a range and saving it. handleCall, findChildren and
 * describe then read that shared saved range, so canHandle or findAt must run first for them to
 * give range-specific results.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

public class ComponentTextReader implements ResultHandler {

    private static final String EMPTY = "";
    // Last matched range, per component.
    private static final Map savedStart = new WeakHashMap();
    /**
     * Weak keys let entries go once a component is no longer referenced elsewhere. storeRange
     * writes null values instead of removing keys, so a get returning null means either nothing
     * was stored or the range was cleared.
     */
    private static final Map savedEnd = new WeakHashMap();

    /**
     * Walks from cls up through its superclasses and returns the first declared field with this
     * name, whatever its visibility. Returns null when no class in the chain declares it;
     * reassigning cls moves each lookup one level up.
     */
    private Field findDeclaredField(Class cls, String name) {
        Class current = cls;
        while (current != null) {
            try {
                return cls.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                current = cls = cls.getSuperclass();
            }
        }
        return null;
    }

    @Override
    public String getName2() {
        // canHandle compares config.name against this value, and describe prints it.
        return StringDecoder.decode("");
    }

    @Override
    public boolean canHandle(Object tc, ConfigBlock config) {
        ComponentTextReader s = this;
        if (!s.isSupported(tc)) return false;
        // A config that has a name applies only when the name matches one of two decoded names,
        // one of them this handler's own; a config without a name is accepted.
        if (config.name != null && !config.name.equals(TextDecoder.decode("")) && !config.name.equals(s.getName2())) {
            return false;
        }
        // Clears any earlier saved range first, so every rejection below leaves the component with
        // no saved range.
        s.storeRange(tc, null, null);

        StringMatcher sel = (StringMatcher) config.entries.get(StringDecoder.decode(""));
        StringMatcher ele = (StringMatcher) config.entries.get(TextDecoder.decode(""));
        // When the first end-index key is absent, a second key is tried.
        if (ele == null) {
            ele = (StringMatcher) config.entries.get(StringDecoder.decode(""));
        }
        StringMatcher te = (StringMatcher) config.entries.get("");
        // The model only decides whether the item count is fetched. When the no-arg call yields
        // null, itemCount stays 0 and the search below uses fixed limits.
        Object model = invokeNoArg(tc);
        int count = s.getCount(tc);
        int itemCount = model != null ? s.getItemCount(tc) : 0;
        ConsoleLogger.logDebug(String.format(TextDecoder.decode(""), Integer.toHexString(tc.hashCode()), count, itemCount));
        // -1 marks an index that was not configured.
        int startIndex = -1;
        if (sel != null) {
            try {
                startIndex = Integer.parseInt(sel.value);
            } catch (NumberFormatException e) {
                ConsoleLogger.logDebug(TextDecoder.decode("") + sel.value);
                return false;
            }
            // Negative indices count from the end. With count 5, a start of -1 becomes 4 and -5
            // becomes 0, while -6 becomes -1 and is rejected by the range check; without a
            // positive count a negative index cannot be resolved.
            if (startIndex < 0) {
                if (count <= 0) {
                    ConsoleLogger.logDebug(StringDecoder.decode("") + startIndex + TextDecoder.decode("") + count + StringDecoder.decode(""));
                    return false;
                }
                startIndex += count;
            }
            // The range check applies only when count is known, so with count 0 any non-negative
            // start is kept as given.
            if (count > 0 && (startIndex < 0 || startIndex >= count)) {
                ConsoleLogger.logDebug(StringDecoder.decode("") + startIndex + TextDecoder.decode("") + (count - 1) + StringDecoder.decode(""));
                return false;
            }
        }
        int endIndex = -1;
        if (ele != null) {
            try {
                endIndex = Integer.parseInt(ele.value);
            } catch (NumberFormatException e) {
                ConsoleLogger.logDebug(StringDecoder.decode("") + ele.value);
                return false;
            }
            // Same rule as for the start index, measured against itemCount instead of count.
            if (endIndex < 0) {
                if (itemCount <= 0) {
                    ConsoleLogger.logDebug(TextDecoder.decode("") + endIndex + StringDecoder.decode("") + itemCount + TextDecoder.decode(""));
                    return false;
                }
                endIndex += itemCount;
            }
            if (itemCount > 0 && (endIndex < 0 || endIndex >= itemCount)) {
                ConsoleLogger.logDebug(TextDecoder.decode("") + endIndex + StringDecoder.decode("") + (itemCount - 1) + TextDecoder.decode(""));
                return false;
            }
        }
        // With a text matcher the range is chosen by searching; without one the resolved indices
        // are saved as they are at the end.
        if (te != null) {
            // Both indices fixed: a single read decides the match.
            if (startIndex != -1 && endIndex != -1) {
                String fullTe = s.readStringRange(tc, startIndex, endIndex);
                ConsoleLogger.logDebug(StringDecoder.decode("") + startIndex + TextDecoder.decode("") + endIndex + StringDecoder.decode("") + fullTe);
                if (te.matches2(fullTe)) {
                    s.storeRange(tc, startIndex, endIndex);
                    return true;
                }
                return false;
            }
            // Only the start is fixed: ends from 0 up to itemCount are scanned and the first match
            // is kept. With itemCount 0 the loop never runs and the search fails.
            if (startIndex != -1) {
                for (int end = 0; end < itemCount; end++) {
                    if (te.matches2(s.readStringRange(tc, startIndex, end))) {
                        s.storeRange(tc, startIndex, end);
                        return true;
                    }
                }
                ConsoleLogger.logDebug(TextDecoder.decode("") + te.value + StringDecoder.decode("") + startIndex);
                return false;
            }
            // Otherwise every start row is scanned (one row when count is unknown), with ends up
            // to itemCount, or up to 255 when that is unknown. A fixed end index skips every other
            // end, and the first match in row-by-row order wins.
            int rows = count > 0 ? count : 1;
            int max = itemCount > 0 ? itemCount : 255;
            for (int start = 0; start < rows; start++) {
                int nullRun = 0;
                for (int end = 0; end < max; end++) {
                    if (endIndex != -1 && end != endIndex) continue;
                    String t = s.readStringRange(tc, start, end);
                    if (te.matches2(t)) {
                        s.storeRange(tc, start, end);
                        return true;
                    }
                    // Without a known item count, stop after more than 20 empty cells in a row.
                    if (itemCount == 0) {
                        // A non-empty read resets the run, so only consecutive empty reads end the
                        // row. The break leaves only the inner loop, and the scan moves on to the
                        // next start row.
                        if (t != null && !t.isEmpty()) {
                            nullRun = 0;
                        } else {
                            nullRun++;
                        }
                        if (nullRun > 20) {
                            break;
                        }
                    }
                }
            }
            ConsoleLogger.logDebug(TextDecoder.decode("") + te.value + StringDecoder.decode(""));
            return false;
        }
        // Without a text matcher any configured index is saved, and an unconfigured one is passed
        // as null.
        s.storeRange(tc, sel != null ? startIndex : null, ele != null ? endIndex : null);
        return true;
    }

    /**
     * Reads the text at (startRow, endRow) through a chain of calls. A declared field holds a
     * delegate, a one-int method on it gives a sub-object for startRow, a second one-int method
     * gives the cell for endRow, and a no-arg method gives its text, with null text read as EMPTY.
     * If any step yields null or throws, it falls back to readString with endRow alone, which
     * ignores startRow.
     */
    private String readStringRange(Object tc, int startRow, int endRow) {
        try {
            Field delegateField = findDeclaredField(tc.getClass(), StringDecoder.decode(""));
            if (delegateField != null) {
                delegateField.setAccessible(true);
                Object delegate = delegateField.get(tc);
                if (delegate != null) {
                    Method range = delegate.getClass().getMethod(TextDecoder.decode(""), int.class);
                    Object sub = range.invoke(delegate, startRow);
                    if (sub != null) {
                        Method sub2 = sub.getClass().getMethod(StringDecoder.decode(""), int.class);
                        Object cr = sub2.invoke(sub, endRow);
                        if (cr != null) {
                            try {
                                Method gt = cr.getClass().getMethod(TextDecoder.decode(""), new Class[0]);
                                Object result = gt.invoke(cr, new Object[0]);
                                return result != null ? result.toString() : EMPTY;
                            } catch (Exception e2) {
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ConsoleLogger.logDebug(StringDecoder.decode("") + e);
        }
        return this.readString(tc, endRow);
    }

    /**
     * Gets a count in two ways, stopping at the first that works. It first asks the object
     * returned by invokeNoArg, accepting only a non-negative Integer. It then tries a declared
     * delegate field, attempting up to three no-arg methods, each tried only when the previous one
     * is missing. A missing field, a null delegate or any other failure yields 0, which callers
     * treat as an unknown count.
     */
    private int getItemCount(Object model) {
        Object tcModel;
        if ((tcModel = invokeNoArg(model)) != null) {
            try {
                Method mi = tcModel.getClass().getMethod(StringDecoder.decode(""), new Class[0]);
                Integer n;
                // A negative or null result is not returned here and falls through to the delegate
                // path.
                if ((n = (Integer) mi.invoke(tcModel, new Object[0])) != null && n >= 0) {
                    return n.intValue();
                }
            } catch (Exception e) {
            }
        }
        try {
            Field delegateField = findDeclaredField(model.getClass(), TextDecoder.decode(""));
            if (delegateField == null) {
                return 0;
            }
            delegateField.setAccessible(true);
            Object delegate = delegateField.get(model);
            if (delegate == null) {
                return 0;
            }
            try {
                Method mi = delegate.getClass().getMethod(StringDecoder.decode(""), new Class[0]);
                Integer n = (Integer) mi.invoke(delegate, new Object[0]);
                return n != null ? n.intValue() : 0;
            } catch (NoSuchMethodException e) {
                try {
                    Method rc = delegate.getClass().getMethod(TextDecoder.decode(""), new Class[0]);
                    Integer rcObj = (Integer) rc.invoke(delegate, new Object[0]);
                    return rcObj != null ? rcObj.intValue() : 0;
                } catch (NoSuchMethodException e2) {
                    try {
                        Method mi2 = delegate.getClass().getMethod(StringDecoder.decode(""), new Class[0]);
                        Integer n2 = (Integer) mi2.invoke(delegate, new Object[0]);
                        return n2 != null ? n2.intValue() : 0;
                    } catch (NoSuchMethodException e3) {
                        return 0;
                    }
                }
            }
        } catch (Exception e) {
            ConsoleLogger.logDebug(TextDecoder.decode("") + e);
            return 0;
        }
    }

    @Override
    public void setProperty(Object model, String property, Object value) {
    }

    /**
     * Returns the result of a decoded no-arg method when it is an Integer. Any other result or
     * failure gives 0, which canHandle treats as an unknown count.
     */
    private int getCount(Object tc) {
        try {
            Method gc = tc.getClass().getMethod(TextDecoder.decode(""), new Class[0]);
            Object result = gc.invoke(tc, new Object[0]);
            if (result instanceof Integer) {
                return ((Integer) result).intValue();
            } else {
                return 0;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    @Override
    public boolean isSupported(Object tc) {
        // Support is decided by the exact runtime class name, so subclasses of the matching class
        // are not supported.
        return tc != null && "".equals(tc.getClass().getName());
    }

    /**
     * Tries three ways, in order, to get a rectangle for the range relative to the component: a
     * three-argument method called with a trailing true, then a two-argument method, then a value
     * computed from four declared fields. Each reflective failure moves on to the next way, and
     * the last one returns null on any problem.
     */
    private Rectangle getBoundsRange(Object tc, int startRow, int endRow) {
        try {
            Method gbr = tc.getClass().getMethod(TextDecoder.decode(""), new Class[] { int.class, int.class, boolean.class });
            return (Rectangle) gbr.invoke(tc, new Object[] { startRow, endRow, true });
        } catch (Exception e) {
        }
        try {
            Method gb2 = tc.getClass().getMethod(StringDecoder.decode(""), new Class[] { int.class, int.class });
            return (Rectangle) gb2.invoke(tc, new Object[] { startRow, endRow });
        } catch (Exception e) {
        }
        try {
            Class cls = tc.getClass();
            Field stF = this.findDeclaredField(cls, TextDecoder.decode(""));
            Field enF = this.findDeclaredField(cls, StringDecoder.decode(""));
            Field treF = this.findDeclaredField(cls, TextDecoder.decode(""));
            Field tmF = this.findDeclaredField(cls, StringDecoder.decode(""));
            if (stF == null || enF == null || treF == null || tmF == null) {
                return null;
            }
            stF.setAccessible(true);
            enF.setAccessible(true);
            treF.setAccessible(true);
            tmF.setAccessible(true);
            int start = stF.getInt(tc);
            int end = enF.getInt(tc);
            Object idx = treF.get(tc);
            Object tm = tmF.get(tc);
            if (idx == null || tm == null) {
                return null;
            }
            Method gb3 = idx.getClass().getMethod(TextDecoder.decode(""), new Class[] { int.class, int.class });
            Method gy2 = tm.getClass().getMethod(StringDecoder.decode(""), new Class[] { int.class, int.class });
            Method rh = idx.getClass().getMethod(TextDecoder.decode(""), new Class[] { int.class });
            Method gh2 = tm.getClass().getMethod(StringDecoder.decode(""), new Class[] { int.class });
            int left = 0;
            // The left edge comes from a call over positions start to endRow - 1 and stays 0
            // unless endRow is past start. The top edge is found the same way from end to startRow
            // - 1.
            if (endRow > start) {
                left = (Integer) gb3.invoke(idx, new Object[] { start, endRow - 1 });
            }
            int top = 0;
            if (startRow > end) {
                top = (Integer) gy2.invoke(tm, new Object[] { end, startRow - 1 });
            }
            // endRow drives the horizontal measures and startRow the vertical ones.
            int width = (Integer) rh.invoke(idx, new Object[] { endRow });
            int height = (Integer) gh2.invoke(tm, new Object[] { startRow });
            return new Rectangle(left, top, width, height);
        } catch (Exception e) {
            ConsoleLogger.logDebug(TextDecoder.decode("") + e);
            return null;
        }
    }

    private String readString(Object model, int row) {
        Object tcModel = invokeNoArg(model);
        if (tcModel != null) {
            try {
                Method gv = tcModel.getClass().getMethod(StringDecoder.decode(""), int.class);
                Object result = gv.invoke(tcModel, row);
                if (result != null) {
                    return result.toString();
                }
                return EMPTY;
            } catch (Exception e) {
                return EMPTY;
            }
        }
        return EMPTY;
    }

    /**
     * Reports the saved range's screen bounds, scaled by DisplayScale, together with the
     * component. It needs a saved non-negative end; a missing or negative start falls back to 0.
     * Returns null when the component is unsupported, no end is saved, or no bounds can be
     * computed.
     */
    @Override
    public Object[] handleCall(Object tc, ConfigBlock config) {
        if (!this.isSupported(tc)) {
            return null;
        }
        Integer en;
        Integer st;
        Rectangle cr;
        if ((en = this.getSavedEnd(tc)) != null && en >= 0
                && (cr = this.getBoundsRange(tc,
                        (st = this.getSavedStart(tc)) != null && st >= 0 ? st.intValue() : 0, en)) != null) {
            Point tl = new Point(cr.x, cr.y);
            // getBoundsRange gives coordinates relative to the component, so only the corner is
            // converted to screen space; width and height are kept.
            SwingUtilities.convertPointToScreen(tl, (Component) tc);
            cr.setLocation(tl);

            return new Object[] { tc, DisplayScale.scaleRectangle(cr) };
        }
        return null;
    }

    /**
     * Maps a screen point to a range inside root. The point is converted to root's coordinates,
     * root is asked for a hit object through one of two two-int methods, two public int fields are
     * read from the hit, and that range's bounds are computed and saved. The second method is
     * tried only when the first does not exist.
     */
    @Override
    public Object[] findAt(Component root, int sx, int sy) {
        try {
            Object hit;
            Point p = new Point(sx, sy);
            SwingUtilities.convertPointFromScreen(p, root);
            ConsoleLogger.logDebug(TextDecoder.decode("") + p);
            hit = null;
            try {
                Method fa = root.getClass().getMethod(StringDecoder.decode(""), int.class, int.class);
                hit = fa.invoke(root, p.x, p.y);
            }
            catch (NoSuchMethodException e) {
                ConsoleLogger.logDebug(TextDecoder.decode(""));
                try {
                    Method fa2 = root.getClass().getMethod(StringDecoder.decode(""), int.class, int.class);
                    hit = fa2.invoke(root, p.x, p.y);
                }
                catch (Exception e1) {
                    ConsoleLogger.logDebug(TextDecoder.decode("") + e1);
                }
            }
            catch (Exception e) {
                ConsoleLogger.logDebug(StringDecoder.decode("") + e);
            }
            ConsoleLogger.logDebug(TextDecoder.decode("") + hit);
            int st = -1;
            int en = -1;
            if (hit != null) {
                try {
                    Field stF = hit.getClass().getField(StringDecoder.decode(""));
                    Field enF = hit.getClass().getField(TextDecoder.decode(""));
                    st = stF.getInt(hit);
                    en = enF.getInt(hit);
                    ConsoleLogger.logDebug(StringDecoder.decode("") + st + TextDecoder.decode("") + en);
                }
                catch (Throwable t) {
                    ConsoleLogger.logDebug(StringDecoder.decode("") + t);
                }
            }
            Rectangle cr = null;
            // Both stay -1 when there was no hit or its fields could not be read.
            if (st != -1 && en != -1) {
                try {
                    String txt;
                    Rectangle b3;
                    if ((b3 = this.getBoundsRange(root, st, en)) != null) {
                        Point tl;
                        SwingUtilities.convertPointToScreen(tl = new Point(b3.x, b3.y), root);
                        cr = DisplayScale.scaleRectangle(new Rectangle(tl.x, tl.y, b3.width, b3.height));
                        // The text is read only for logging.
                        txt = this.readStringRange(root, st, en);
                        ConsoleLogger.logDebug(TextDecoder.decode("") + cr + StringDecoder.decode("") + txt);
                        // The range is saved only after its bounds are found, so handleCall and
                        // findChildren later reuse the range picked here.
                        this.storeRange(root, st, en);
                    }
                } catch (Throwable t) {
                    ConsoleLogger.logDebug(TextDecoder.decode("") + t);
                }
            }
            // On any failure the whole component's screen bounds are returned and the saved range
            // is cleared.
            if (cr == null) {
                cr = ComponentTextReader.getScreenBounds(root);
                this.storeRange(root, null, null);
            }
            return new Object[] { root, cr };
        } catch (Exception e) {
            ConsoleLogger.logDebug(StringDecoder.decode("") + e);
            return null;
        }
    }

    private Integer getSavedStart(Object tc) {
        return (Integer) ComponentTextReader.savedStart.get(tc);
    }

    /**
     * A missing index and -1 are both stored as null, so both read back as null. The two maps are
     * updated independently, so an end can be saved without a start.
     */
    private void storeRange(Object tc, Integer start, Integer end) {
        if (start != null && start != -1) {
            ComponentTextReader.savedStart.put(tc, start);
        } else {
            ComponentTextReader.savedStart.put(tc, null);
        }
        if (end != null && end != -1) {
            ComponentTextReader.savedEnd.put(tc, end);
        } else {
            ComponentTextReader.savedEnd.put(tc, null);
        }
    }

    /**
     * Answers a query chosen by op, compared without regard to case. Checks run in order and the
     * first that returns wins: the class name, all items joined, values from model objects, the
     * saved end, the saved range's text, its bounds, or a description. Ops that match nothing, and
     * any exception, give null.
     */
    @Override
    public Object[] findChildren(Object tc, String op) {
        if (!this.isSupported(tc)) {
            return null;
        }
        try {
            if (TextDecoder.decode("").equalsIgnoreCase(op)) {
                return new Object[] { tc.getClass().getName() };
            }
            if (StringDecoder.decode("").equalsIgnoreCase(op)) {
                // Reads every item at start row 0, giving one entry per counted item; a count of 0
                // gives an empty array.
                int tt = this.getItemCount(tc);
                String[] vals = new String[tt];
                for (int i = 0; i < tt; i++) {
                    vals[i] = this.readStringRange(tc, 0, i);
                }
                return new Object[] { TextJoiner.joinEscaped(vals) };
            }
            Object tcModel;
            if (("".equalsIgnoreCase(op) || "".equalsIgnoreCase(op)) && (tcModel = invokeNoArg(tc)) != null) {
                Method gi = tcModel.getClass().getMethod(TextDecoder.decode(""), new Class[0]);
                return new Object[] { gi.invoke(tcModel, new Object[0]) };
            }
            Object columnModel;
            if (("".equalsIgnoreCase(op) || StringDecoder.decode("").equalsIgnoreCase(op))
                    && (columnModel = invokeNoArg(tc)) != null) {
                Method mi = columnModel.getClass().getMethod(TextDecoder.decode(""), new Class[0]);
                return new Object[] { mi.invoke(columnModel, new Object[0]) };
            }
            Integer stv;
            Integer endv;
            // Returns only when an end is saved; otherwise the later checks still run.
            if ((StringDecoder.decode("").equalsIgnoreCase(op) || TextDecoder.decode("").equalsIgnoreCase(op))
                    && (endv = this.getSavedEnd(tc)) != null) {
                return new Object[] { endv };
            }
            if ("".equalsIgnoreCase(op)) {
                // The names are swapped here: stv holds the saved end and endv the saved start. A
                // saved end with no start reads that single index, and both together read the
                // range.
                stv = this.getSavedEnd(tc);
                endv = this.getSavedStart(tc);
                if (stv != null && stv != -1) {
                    if (endv == null || endv == -1) {
                        return new Object[] { this.readString(tc, stv) };
                    }
                    return new Object[] { this.readStringRange(tc, endv, stv) };
                }
            }
            // Without a full saved range this reports the whole component's screen bounds;
            // otherwise the range's bounds are converted as in handleCall. If getBoundsRange
            // returns null, control falls through to the final check.
            if ("".equalsIgnoreCase(op) || StringDecoder.decode("").equalsIgnoreCase(op)) {
                endv = this.getSavedStart(tc);
                stv = this.getSavedEnd(tc);
                if (endv == null || stv == null || endv == -1 || stv == -1) {
                    Rectangle ext = ComponentTextReader.getScreenBounds((Component) tc);
                    return new Object[] { ext.x, ext.y, ext.width, ext.height };
                }
                Rectangle bb = this.getBoundsRange(tc, endv, stv);
                if (bb != null) {
                    Point tl;
                    SwingUtilities.convertPointToScreen(tl = new Point(bb.x, bb.y), (Component) tc);
                    Rectangle cr = DisplayScale.scaleRectangle(new Rectangle(tl.x, tl.y, bb.width, bb.height));
                    return new Object[] { cr.x, cr.y, cr.width, cr.height };
                }
            }
            if (!TextDecoder.decode("").equalsIgnoreCase(op)) {
                return null;
            }
            return new Object[] { this.describe(tc) };
        } catch (Exception e) {
            ConsoleLogger.logDebug(StringDecoder.decode("") + e);
            return null;
        }
    }

    private Integer getSavedEnd(Object tc) {
        return (Integer) ComponentTextReader.savedEnd.get(tc);
    }

    /**
     * Uses the component's own width and height with its origin in screen coordinates. If the
     * conversion throws, the origin stays at (0, 0); the result is scaled by DisplayScale.
     */
    private static Rectangle getScreenBounds(Component top) {
        Rectangle b = top.getBounds();
        Point tl = new Point(0, 0);
        try {
            SwingUtilities.convertPointToScreen(tl, top);
        }
        catch (Throwable t) {
        }
        return DisplayScale.scaleRectangle(new Rectangle(tl.x, tl.y, b.width, b.height));
    }

    /**
     * Calls a decoded public no-arg method on o and returns its result. Any Throwable, including a
     * missing method or a null o, gives null.
     */
    private static Object invokeNoArg(Object o) {
        try {
            return o.getClass().getMethod(StringDecoder.decode(""), new Class[0]).invoke(o, new Object[0]);
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * Builds the handler name plus an extra part listing the saved start, the saved end and the
     * range's text. The extra part is added only when at least one index is saved.
     */
    @Override
    public String describe(Object tc) {
        StringBuilder sb = new StringBuilder();
        sb.append(TextDecoder.decode("")).append(this.getName2());
        StringBuilder extra = new StringBuilder();
        Integer start = this.getSavedStart(tc);
        Integer end = this.getSavedEnd(tc);
        if (start != null && start != -1) {
            extra.append(StringDecoder.decode("")).append(start);
        }
        if (end != null && end != -1) {
            if (extra.length() > 0) {
                extra.append(TextDecoder.decode(""));
            }
            extra.append(StringDecoder.decode("")).append(end);
            String text = null;
            if (start != null && start != -1) {
                text = this.readStringRange(tc, start, end);
            }
            // When no start is saved or the range text is empty, the single value at the end index
            // is used instead.
            if (text == null || text.isEmpty()) {
                text = this.readString(tc, end);
            }
            if (text != null && !text.isEmpty()) {
                extra.append(TextDecoder.decode("")).append(text);
            }
        }
        if (extra.length() > 0) {
            sb.append(StringDecoder.decode("")).append(extra).append(TextDecoder.decode(""));
        }
        return sb.toString();
    }
}
