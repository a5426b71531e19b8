/*
 * Answers numbered probe operations against the running application's component tree and against
 * DOM elements. Every foreign class, method and field is reached by reflection, resolved on first
 * use and cached in static fields that all instances share. dispatch is the entry point: the
 * superclass is asked first, then the operation code picks a branch that leaves its answer in
 * result, or the caught exception in error. Lookups by screen point, by name pattern and by id all
 * begin with the iterator from getIterator and then descend child lists through hitTest or
 * findMatch. Bounds always pass through initHandles and toRectangle.
 */
package com.obmebex.automation;

import java.awt.Rectangle;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Probe command handler that inspects the component tree of the running
 * application through reflection, reports component names and screen bounds
 * to the tooling layer, and reads element nodes and their attributes.
 */
public class AccessibleProbe extends ReflectiveInvoker implements Runnable {
    /**
     * Operation codes that dispatch checks once the superclass declines. OP_RESERVED has no branch
     * of its own, so dispatch returns false for it unless the superclass handles it.
     */
    static final int OP_FIND_BY_NAME = 97;
    static final int OP_NAME = 98;
    static final int OP_FIND_AT = 99;
    static final int OP_RESERVED = 100;
    static final int OP_NODE_BY_ID = 102;
    static final int OP_WALK = 104;
    static final int OP_ATTACH = 105;
    static final int OP_KEY_STATE = 106;
    static final int OP_NODE_INFO = 107;
    static final int OP_CALLER = 109;
    static final int OP_TYPE = 110;
    static final int OP_ATTR = 111;
    static final int OP_CYCLE = 112;
    static final int OP_POS = 113;

    // === Resolved reflective handles ===
    static Field heightField = null;
    static Field widthField = null;
    static Field yField = null;
    static Field xField = null;

    // Cached method handles to avoid re-resolving across calls.
    static Method getHandleMethod = null;
    static Method getWidthMethod = null;
    static Method getHeightMethod = null;
    static Method getYMethod = null;
    static Method getXMethod = null;

    static Method dataGetterMethod = null;
    static Method viewMethod = null;
    static Method isVisibleMethod = null;
    static Method nextMethod = null;

    static Method containsMethod = null;

    static Method textMethod = null;
    static Method childAtMethod = null;
    static Method stringMethod = null;
    static Method pointXMethod = null;
    static Method pointYMethod = null;

    /**
     * visibleEdges loads visibleMethod, nextMethod and isVisibleMethod together, guarded by
     * visibleMethod. buildPath and describeNode also load nextMethod on their own when it is null.
     */
    static Method visibleMethod = null;
    static Method delegateMethod = null;
    static Method pointAtMethod = null;

    static Method getBoundsMethod = null;
    static Method boundsRequestMethod = null;
    static Method boundsMethod = null;
    static Method objectMethod = null;

    /**
     * listMethod returns a node's child List, and listClassRef is the class whose instances have
     * one. The walk, hitTest, describeNode and findMatch paths all depend on this pair.
     * constructorRef builds the request object for the point-query node-info mode.
     */
    static Method listMethod = null;
    static Class listClassRef = null;
    static Constructor constructorRef = null;

    /**
     * handleClass and toStringMethod are loaded together by one node-info mode. valueField and
     * valueMethod are found by readValue. registerMethod is loaded by the constructor.
     */
    static Class handleClass = null;
    static Method toStringMethod = null;
    static Method valueMethod = null;
    static Method registerMethod = null;
    static Field valueField = null;

    /**
     * The two hops readLongField follows, from an unwrapped value to its long id. They are
     * resolved from the classes seen on the first successful read and reused for every later
     * wrapper.
     */
    static Field fieldRef = null;
    static Field longField = null;

    /**
     * getIterator uses viewBaseClass, together with either iteratorMethod or iteratorField, to
     * reach the static source of the top-level components.
     */
    static Class viewBaseClass = null;
    static Method iteratorMethod = null;
    static Field iteratorField = null;

    // Visit counts keyed by node.
    static HashMap visitCounts = new HashMap(100);

    @Override
    public void run() {
        validate();
    }

    /**
     * Passes id and args to ReflectiveInvoker, then loads the static registerMethod once, with a
     * single Runnable parameter. Later instances reuse the cached handle.
     */
    public AccessibleProbe(int id, Object[] args) {
        super(id, args);
        if (registerMethod == null) {
            registerMethod = ReflectionHelper.loadMethod(
                    StringDecryptor.decodeString(""),
                    StringDecryptor.decodeString(""), new Class[]{Runnable.class});
        }
    }

    @Override
    public void check() {
        try {
            if (registerMethod == null) {
                // An unresolved handle is reported in error through an explicit exception rather
                // than through the invoke call below.
                throw new Exception(StringDecryptor.decodeString(""));
            }
            registerMethod.invoke(null, new Object[]{this});
        } catch (Throwable e) {
            System.err.print(new StringBuilder().insert(0, StringDecryptor.decodeString(""))
                    .append(e).toString());
            e.printStackTrace(System.err);
            if (e instanceof Exception) {
                error = (Exception) e;
                return;
            }
            error = new Exception(StringDecryptor.decodeString(""), e);
        }
    }

    @Override
    public boolean dispatch(int operation, Object[] args) {
        // The superclass gets first refusal. error is cleared only when this class takes the
        // operation, so an error left by a superclass-handled operation stays untouched.
        if (super.dispatch(operation, args)) return true;
        error = null;

        try {
            // result is the array from findAt itself: {target, bounds, name}, or null when no
            // component lies under the point.
            if (operation == OP_FIND_AT) {
                int xc = (Integer) args[0];
                int yc = (Integer) args[1];
                result = findAt(xc, yc);
                return true;
            }
            // Returns a one-element array holding the root-to-component path from buildPath. A
            // null component yields an empty path string.
            if (operation == OP_NAME) {
                Object component = args[0];
                if (component != null) {
                    result = new Object[]{buildPath(component)};
                } else {
                    result = new Object[]{""};
                }
                return true;
            }

            // Passes findByName's answer through unchanged. That is null when nothing matched at
            // the top level, {null} when a top-level match had no deeper match, or the match pair.
            if (operation == OP_FIND_BY_NAME) {
                String criteria = (String) args[0];
                result = findByName(criteria);
                return true;
            }
            if (operation == OP_NODE_BY_ID) {
                // Find the component whose id matches the requested one.
                Iterator it = getIterator();
                if (it == null) {
                    result = new Object[]{null};
                    return true;
                }
                // The id arrives as an Integer and is widened to long for comparison.
                // readLongField returns 0 when a read fails, so a target of 0 also equals any
                // component whose id could not be read.
                long targetId = ((Integer) args[0]).longValue();
                while (it.hasNext()) {
                    Object component = it.next();
                    long readId = readLongField(component);
                    if (targetId == readId) {
                        // Only the first component with an equal id is used; the iterator is not
                        // advanced further.
                        result = ReflectionUtil.getClassChain(component);
                        return true;
                    }
                }
                // The same {null} answer covers both a missing iterator and no matching id.
                result = new Object[]{null};
                return true;
            }
            // Returns a flat array: each child of the start node is followed by the names of its
            // class and of every superclass. For a child of class p.B extending p.A, the entries
            // are child, "p.B", "p.A", "java.lang.Object". A start node that holds no child list
            // yields an empty array.
            if (operation == OP_WALK) {
                Object start = args[0];
                // Both handles are reloaded together if either one is missing.
                if (listMethod == null || listClassRef == null) {
                    listMethod = ReflectionHelper.loadMethod(
                            StringDecryptor.decodeString(""),
                            StringDecryptor.decodeString(""), null);
                    Class listClass = Class.forName(StringDecryptor.decodeString(""),
                            true, ReflectionHelper.findContextClassLoader());
                    listClassRef = listClass;
                }
                if (!listClassRef.isInstance(start)) {
                    result = new Object[0];
                    return true;
                }
                List kids = (List) listMethod.invoke(start, new Object[0]);
                ArrayList flat = new ArrayList();
                for (int si = 0; si < kids.size(); si++) {
                    Object child = kids.get(si);
                    flat.add(child);
                    Class cur = child.getClass();
                    while (cur != null) {
                        String nm = cur.getName();
                        flat.add(nm);
                        cur = cur.getSuperclass();
                    }
                }
                result = flat.toArray();
                return true;
            }

            // These operation codes accept any args and always answer {null}.
            if (operation == OP_ATTACH) {
                result = new Object[]{null};
                return true;
            }
            if (operation == OP_KEY_STATE) {
                result = new Object[]{null};
                return true;
            }
            if (operation == OP_CALLER) {
                result = new Object[]{null};
                return true;
            }
            if (operation == OP_TYPE) {
                result = new Object[]{null};
                return true;
            }
            if (operation == OP_ATTR) {
                result = new Object[]{null};
                return true;
            }
            if (operation == OP_CYCLE) {
                result = new Object[]{null};
                return true;
            }
            if (operation == OP_POS) {
                result = new Object[]{null};
                return true;
            }
            if (operation == OP_FIND_AT) {
                int x = ((Integer) args[0]).intValue();
                int y = ((Integer) args[1]).intValue();
                result = new Object[]{findAt(x, y)};
                return true;
            }

            // args[0] is the component or element and args[1] is the mode string. Modes are
            // compared in order and the first equal one wins. result defaults to {null}, and an
            // unmatched mode still returns true with that default.
            if (operation == OP_NODE_INFO) {
                Object component = args[0];
                String mode = (String) args[1];
                result = new Object[]{null};

                // Reports only whether a component was supplied, as a Boolean.
                if (mode.equals(StringDecryptor.decodeString(""))) {
                    result = new Object[]{component != null ? Boolean.TRUE : Boolean.FALSE};
                    return true;
                }
                // getBoundsOf and getHandleBounds differ only in which no-arg accessor supplies
                // the argument that boundsMethod receives.
                if (mode.equals(StringDecryptor.decodeString(""))) {
                    result = new Object[]{getBoundsOf(component)};
                    return true;
                }
                if (mode.equals(StringDecryptor.decodeString(""))) {
                    result = new Object[]{getHandleBounds(component)};
                    return true;
                }
                // Packs visibleEdges into two Booleans. The first is true when every ancestor is
                // visible and no intersection became empty. The second is true when no single step
                // cut 5 or more pixels.
                if (mode.equals(StringDecryptor.decodeString(""))) {
                    boolean[] edges = visibleEdges(component);
                    Object[] packed = new Object[2];
                    packed[0] = (edges[0]) ? Boolean.TRUE : Boolean.FALSE;
                    packed[1] = (edges[1]) ? Boolean.TRUE : Boolean.FALSE;
                    result = packed;
                    return true;
                }
                if (mode.equals(StringDecryptor.decodeString(""))) {
                    // The class and its accessor are loaded together, guarded by toStringMethod. A
                    // component that is not an instance of handleClass answers {null}.
                    if (toStringMethod == null) {
                        handleClass = Class.forName(StringDecryptor.decodeString(""),
                                true, ReflectionHelper.findContextClassLoader());
                        toStringMethod = ReflectionHelper.loadMethod(
                                StringDecryptor.decodeString(""),
                                StringDecryptor.decodeString(""), null);
                    }
                    if (handleClass.isInstance(component)) {
                        Object s = toStringMethod.invoke(component, new Object[0]);
                        result = new Object[]{s.toString()};
                        return true;
                    }
                    result = new Object[]{null};
                    return true;
                }
                // Treats the component itself as a bounds object and reads its four fields
                // directly, so it must be of the class that initHandles resolved.
                if (mode.equals(StringDecryptor.decodeString(""))) {
                    initHandles();
                    result = new Object[]{toRectangle(component)};
                    return true;
                }
                // args[2], args[3] and args[4] feed the request constructor in the order args[2],
                // args[4], args[3]; args[4] is also the object queried. The answer pairs a raw
                // value with its toString, or null. When childAtMethod finds nothing, textMethod
                // is called on the root object with args[3] instead. A null delegate handle
                // answers {null, null}.
                if (mode.equals(StringDecryptor.decodeString(""))) {
                    // Five handles are loaded together, guarded by constructorRef. The constructor
                    // and the childAt method are taken by position 0 from the decoded class rather
                    // than by signature.
                    if (constructorRef == null) {
                        delegateMethod = ReflectionHelper.loadMethod(
                                StringDecryptor.decodeString(""),
                                StringDecryptor.decodeString(""), null);
                        textMethod = ReflectionHelper.loadMethod(
                                StringDecryptor.decodeString(""),
                                StringDecryptor.decodeString(""), new Class[]{Object.class});
                        Constructor ctor = ReflectionHelper.getConstructorAt(
                                StringDecryptor.decodeString(""), 0);
                        constructorRef = ctor;
                        Method childAt = ReflectionHelper.getMethodAt(
                                StringDecryptor.decodeString(""), 0);
                        childAtMethod = childAt;
                        stringMethod = ReflectionHelper.loadMethod(
                                StringDecryptor.decodeString(""),
                                StringDecryptor.decodeString(""), null);
                    }
                    Object xArg = args[2];
                    Object yArg = args[3];
                    Object rootRef = args[4];
                    Object handle = delegateMethod.invoke(rootRef, new Object[0]);
                    Constructor ctor = constructorRef;
                    // The request object is built before the null check on the handle, so a
                    // constructor failure ends up in error even when the handle is null.
                    Object reqPoint = ctor.newInstance(new Object[]{xArg, rootRef, yArg});
                    if (handle == null) {
                        result = new Object[]{null, null};
                        return true;
                    }
                    Object childRes = childAtMethod.invoke(handle, new Object[]{reqPoint});
                    if (childRes != null) {
                        Object sv = stringMethod.invoke(childRes, new Object[0]);
                        String rendered = sv != null ? sv.toString() : null;
                        result = new Object[]{sv, rendered};
                        return true;
                    }
                    Object alt = textMethod.invoke(rootRef, new Object[]{yArg});
                    String altS = alt != null ? alt.toString() : null;
                    result = new Object[]{alt, altS};
                    return true;
                }
                if (mode.equals(StringDecryptor.decodeString(""))) {
                    // Invokes the one-Object-argument method on the component with args[2] and
                    // returns the raw result, which may be null.
                    if (objectMethod == null) {
                        objectMethod = ReflectionHelper.loadMethod(
                                StringDecryptor.decodeString(""),
                                StringDecryptor.decodeString(""), new Class[]{Object.class});
                    }
                    Object[] resArgs = new Object[1];
                    resArgs[0] = (objectMethod.invoke(
                            component, new Object[]{args[2]}));
                    result = resArgs;
                    return true;
                }
                // Returns the child Node objects themselves, not their names. Only ELEMENT_NODE
                // children are kept, so text and comment nodes are skipped.
                if (mode.equals(StringDecryptor.decodeString(""))) {
                    // Child element nodes
                    ArrayList names = new ArrayList();
                    Element el = (Element) component;
                    NodeList list = el.getChildNodes();
                    if (list != null) {
                        for (int li = 0; li < list.getLength(); li++) {
                            Node node = list.item(li);
                            int z = node.getNodeType();
                            if (z == Node.ELEMENT_NODE) {
                                // Each returned element is marked, so it keeps a visit count until
                                // a release-mode call lowers it.
                                markVisit(node);
                                names.add(node);
                            }
                        }
                    }
                    result = names.toArray();
                    return true;
                }
                // Names come in NamedNodeMap order, which the DOM does not fix to source order.
                if (mode.equals(StringDecryptor.decodeString(""))) {
                    // Attribute names
                    ArrayList names = new ArrayList();
                    Element el = (Element) component;
                    NamedNodeMap map = el.getAttributes();
                    if (map != null) {
                        for (int ai = 0; ai < map.getLength(); ai++) {
                            Node node = map.item(ai);
                            names.add(node.getNodeName());
                        }
                    }
                    result = names.toArray();
                    return true;
                }
                // args[2] must be the very document object that owns the element; the comparison
                // is by identity, not equals. Any other value answers four Integer zeros.
                if (mode.equals(StringDecryptor.decodeString(""))) {
                    Object owner = args[2];
                    Element el = (Element) component;
                    if (owner != el.getOwnerDocument()) {
                        Object[] empty = new Object[4];
                        empty[0] = new Integer(0);
                        empty[1] = new Integer(0);
                        empty[2] = new Integer(0);
                        empty[3] = new Integer(0);
                        result = empty;
                        return true;
                    }
                    // Looked up on every call, on the element's runtime class, with a single
                    // String parameter.
                    Method boxGetter = ReflectionHelper.loadMethod(
                            el.getClass().getName(),
                            StringDecryptor.decodeString(""), new Class[]{String.class});
                    String raw = (String) boxGetter.invoke(el, StringDecryptor.decodeString(""));
                    // The first four pieces are parsed as ints. For pieces "10", "20", "30", "40"
                    // the answer is Integers 10, 20, 30, 40. Extra pieces are ignored. Fewer than
                    // four pieces, or a non-numeric one, throws into the dispatch catch and lands
                    // in error.
                    String[] parts = raw.split(StringDecryptor.decodeString(""));
                    Object[] boxParts = new Object[4];
                    boxParts[0] = new Integer(Integer.parseInt(parts[0]));
                    boxParts[1] = new Integer(Integer.parseInt(parts[1]));
                    boxParts[2] = new Integer(Integer.parseInt(parts[2]));
                    boxParts[3] = new Integer(Integer.parseInt(parts[3]));
                    result = boxParts;
                    return true;
                }
                // Each text node is trimmed, and non-empty pieces are joined with no separator:
                // nodes " a ", "\n" and "b" give "ab". The answer is null when nothing remains.
                if (mode.equals(StringDecryptor.decodeString(""))) {
                    // Concatenated non-blank text of the child text nodes
                    Element el = (Element) component;
                    NodeList list = el.getChildNodes();
                    StringBuffer sb = new StringBuffer();
                    if (list != null) {
                        for (int li = 0; li < list.getLength(); li++) {
                            Node node = list.item(li);
                            int z = node.getNodeType();
                            if (z == Node.TEXT_NODE) {
                                String t = node.getNodeValue().trim();
                                if (t.length() > 0) sb.append(t);
                            }
                        }
                    }
                    Object[] textArr = new Object[1];
                    textArr[0] = (sb.length() > 0 ? sb.toString() : null);
                    result = textArr;
                    return true;
                }
                if (mode.equals(StringDecryptor.decodeString(""))) {
                    Element el = (Element) component;
                    // Here the document to compare arrives in args[3]. args[2] is wrapped between
                    // two decoded strings to form the query argument.
                    Object owner = args[3];
                    if (owner != el.getOwnerDocument()) {
                        result = new Object[]{null};
                        return true;
                    }
                    Method valGetter = ReflectionHelper.loadMethod(
                            el.getClass().getName(),
                            StringDecryptor.decodeString(""), new Class[]{String.class});
                    String q = new StringBuilder().insert(0,
                            StringDecryptor.decodeString(""))
                            .append(args[2]).append(StringDecryptor.decodeString("")).toString();
                    Object vres = valGetter.invoke(el, q);
                    // A non-String result, including null, is reported as null.
                    result = new Object[]{(vres instanceof String) ? (String) vres : null};
                    return true;
                }
                // Both visit modes return true and leave result at the {null} default.
                if (mode.equals(StringDecryptor.decodeString(""))) {
                    markVisit(component);
                    return true;
                }
                if (mode.equals(StringDecryptor.decodeString(""))) {
                    releaseVisit(component);
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            error = e;
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Depth-first search for the deepest visible node under the point. It needs the handles that
     * findAt resolves. A node fails when it is invisible, when pointAtMethod gives null, or when
     * containsMethod rejects the returned coordinates. Children are tried from last to first: with
     * children [A, B] both containing the point, B or one of its descendants is returned. When no
     * child hits, the node itself is returned.
     */
    private Object hitTest(Object comp, int x, int y) throws Exception {
        if (!(Boolean) isVisibleMethod.invoke(comp, new Object[0])) return null;

        // The original screen x and y are passed unchanged at every depth; each node converts them
        // itself through pointAtMethod.
        Object pt = pointAtMethod.invoke(comp, new Object[]{
                        (double) x, (double) y});
        if (pt == null) return null;

        double px = ((Double) pointXMethod.invoke(pt, new Object[0])).doubleValue();
        double py = ((Double) pointYMethod.invoke(pt, new Object[0])).doubleValue();
        if (!(Boolean) containsMethod.invoke(comp, new Object[]{px, py}))
            return null;

        if (listClassRef.isInstance(comp)) {
            List kids = (List) listMethod.invoke(comp, new Object[0]);
            for (int i = kids.size() - 1; i >= 0; i--) {
                Object hit = hitTest(kids.get(i), x, y);
                if (hit != null) return hit;
            }
        }
        return comp;
    }

    /**
     * Scans the top-level components in iterator order. The first one whose rectangle contains the
     * point and whose view data produces a hitTest result yields {target, bounds, display name}. A
     * top-level component that contains the point but produces no hit is skipped, and the scan
     * continues. Any exception is printed and the answer becomes null.
     */
    private Object[] findAt(int x, int y) {
        try {
            Iterator iter = getIterator();
            if (iter == null) return null;

            // The whole handle group is resolved once, keyed on getXMethod. listMethod and
            // listClassRef are reused here if another path already loaded them.
            if (getXMethod == null) {
                Class cls = Class.forName(StringDecryptor.decodeString(""),
                        true, ReflectionHelper.findContextClassLoader());
                getXMethod = ReflectionHelper.getMethodAccessible(
                        cls, StringDecryptor.decodeString(""), null);
                getYMethod = ReflectionHelper.getMethodAccessible(
                        cls, StringDecryptor.decodeString(""), null);
                getWidthMethod = ReflectionHelper.getMethodAccessible(
                        cls, StringDecryptor.decodeString(""), null);
                getHeightMethod = ReflectionHelper.getMethodAccessible(
                        cls, StringDecryptor.decodeString(""), null);
                viewMethod = ReflectionHelper.getMethodAccessible(
                        cls, StringDecryptor.decodeString(""), null);

                Class viewCls = Class.forName(StringDecryptor.decodeString(""),
                        true, ReflectionHelper.findContextClassLoader());
                dataGetterMethod = ReflectionHelper.getMethodAccessible(
                        viewCls, StringDecryptor.decodeString(""), null);

                Class rootCls = Class.forName(
                        StringDecryptor.decodeString(""), true, ReflectionHelper.findContextClassLoader());

                containsMethod = ReflectionHelper.getMethodAccessible(
                        rootCls, StringDecryptor.decodeString(""),
                        new Class[]{double.class, double.class});
                pointAtMethod = ReflectionHelper.getMethodAccessible(
                        rootCls, StringDecryptor.decodeString(""),
                        new Class[]{double.class, double.class});
                if (isVisibleMethod == null)
                    isVisibleMethod = ReflectionHelper.getMethodAccessible(rootCls, StringDecryptor.decodeString(""), null);
                if (listMethod == null || listClassRef == null) {
                    listMethod = ReflectionHelper.loadMethod(
                            StringDecryptor.decodeString(""),
                            StringDecryptor.decodeString(""), null);
                    listClassRef = Class.forName(StringDecryptor.decodeString(""),
                            true, ReflectionHelper.findContextClassLoader());
                }

                Class ptCls = Class.forName(StringDecryptor.decodeString(""),
                        true, ReflectionHelper.findContextClassLoader());
                pointXMethod = ReflectionHelper.getMethodAccessible(
                        ptCls, StringDecryptor.decodeString(""), null);
                pointYMethod = ReflectionHelper.getMethodAccessible(
                        ptCls, StringDecryptor.decodeString(""), null);
            }

            while (iter.hasNext()) {
                Object component = iter.next();
                double cx = ((Double) getXMethod.invoke(component, new Object[0])).doubleValue();
                double cy = ((Double) getYMethod.invoke(component, new Object[0])).doubleValue();
                double cw = ((Double) getWidthMethod.invoke(component, new Object[0])).doubleValue();
                double ch = ((Double) getHeightMethod.invoke(component, new Object[0])).doubleValue();

                // The test is half-open: a component at x 100 with width 50 covers 100 up to
                // 149.999, so x 150 misses and belongs to a neighbour starting there.
                if (x >= cx && x < cx + cw && y >= cy && y < cy + ch) {
                    Object view = viewMethod.invoke(component, new Object[0]);
                    if (view != null) {
                        Object data = dataGetterMethod.invoke(view, new Object[0]);
                        if (data != null) {
                            Object target = hitTest(data, x, y);
                            if (target != null) {
                                Rectangle rect = getBoundsSafe(target);
                                String name = getDisplayName(target);
                                return new Object[]{target, rect, name};
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tries the getHandleMethod and boundsRequestMethod pair first. On any exception it falls back
     * to getBoundsOf, and if that also throws, it returns a zero Rectangle. toRectangle itself
     * never throws; it logs instead.
     */
    private Rectangle getBoundsSafe(Object component) {
        try {
            initHandles();
            Object handle = getHandleMethod.invoke(component, new Object[0]);
            Object result = boundsRequestMethod.invoke(component, new Object[]{handle});
            return toRectangle(result);
        } catch (Exception e) {
            try {
                return getBoundsOf(component);
            } catch (Exception ex) {
                return new Rectangle(0, 0, 0, 0);
            }
        }
    }

    /**
     * The no-arg accessor's result is passed back into boundsMethod on the same component, and the
     * returned bounds object is converted by toRectangle.
     */
    private Rectangle getHandleBounds(Object comp) throws Exception {
        initHandles();
        Object handle = getBoundsMethod.invoke(comp, new Object[0]);
        Object result = boundsMethod.invoke(comp, new Object[]{handle});
        return toRectangle(result);
    }

    private Rectangle getBoundsOf(Object comp) throws Exception {
        initHandles();
        Object handle = getHandleMethod.invoke(comp, new Object[0]);
        Object result = boundsMethod.invoke(comp, new Object[]{handle});
        return toRectangle(result);
    }

    // Resolves the bounds accessors and the bounds fields once.
    private void initHandles() {
        try {
            // getHandleMethod is assigned first and acts as the done-flag. Once set, later calls
            // return here even if a later step of the first call threw.
            if (getHandleMethod != null) {
                return;
            }
            Class nodeCls = Class.forName(StringDecryptor.decodeString(""),
                    true, ReflectionHelper.findContextClassLoader());
            getHandleMethod = ReflectionHelper.getMethodAccessible(
                    nodeCls, StringDecryptor.decodeString(""), null);
            getBoundsMethod = ReflectionHelper.getMethodAccessible(
                    nodeCls, StringDecryptor.decodeString(""), null);
            // boundsMethod takes one parameter, whose type is loaded by name from the context
            // class loader.
            boundsMethod = ReflectionHelper.getMethodAccessible(
                    nodeCls, StringDecryptor.decodeString(""),
                    new Class[]{Class.forName(StringDecryptor.decodeString(""),
                            true, ReflectionHelper.findContextClassLoader())});
            Class boundsCls = Class.forName(StringDecryptor.decodeString(""),
                    true, ReflectionHelper.findContextClassLoader());
            xField = ReflectionHelper.getDeclaredFieldAccessible(
                    boundsCls, StringDecryptor.decodeString(""));
            yField = ReflectionHelper.getDeclaredFieldAccessible(
                    boundsCls, StringDecryptor.decodeString(""));
            widthField = ReflectionHelper.getDeclaredFieldAccessible(
                    boundsCls, StringDecryptor.decodeString(""));
            heightField = ReflectionHelper.getDeclaredFieldAccessible(
                    boundsCls, StringDecryptor.decodeString(""));
        } catch (Exception e) {
            // Failures are only printed. Callers then meet null handles, and their own catch
            // blocks deal with them.
            System.err.println(new StringBuilder().insert(0,
                    StringDecryptor.decodeString("")).append(e).toString());
            e.printStackTrace(System.err);
        }
    }

    /**
     * Each double is cast to int, truncating toward zero (10.7 gives 10, -0.5 gives 0), before
     * DisplayScale rescales the whole rectangle. If a read throws, the partly filled rectangle is
     * returned unscaled: a failure on y leaves x set and the rest 0.
     */
    private Rectangle toRectangle(Object obj) {
        Rectangle result = new Rectangle();
        try {
            result.x = (int) xField.getDouble(obj);
            result.y = (int) yField.getDouble(obj);
            result.width = (int) widthField.getDouble(obj);
            result.height = (int) heightField.getDouble(obj);
            result = DisplayScale.scaleRectangleNative(result);
        } catch (Exception e) {
            ConsoleLogger.logMessage(new StringBuilder().insert(0, StringDecryptor.decodeString(""))
                    .append(e).toString());
            e.printStackTrace(System.err);
        }
        return result;
    }

    /**
     * Calls a no-arg getter found on the runtime class and swallows any failure. A null or empty
     * name falls back to the simple class name. If that is empty too, as for anonymous classes, it
     * uses the part after the last dot of the full name, so p.Outer$1 gives "Outer$1".
     */
    private String getDisplayName(Object comp) {
        String name = null;
        try {
            Method getName = ReflectionHelper.getMethodAccessible(
                    comp.getClass(), StringDecryptor.decodeString(""), null);
            if (getName != null) {
                Object result = getName.invoke(comp, new Object[0]);
                if (result != null) {
                    name = result.toString();
                }
            }
        } catch (Exception e) {
        }
        if (name == null || name.length() <= 0) {
            name = comp.getClass().getSimpleName();
            if (name == null || name.length() == 0) {
                String fullName = comp.getClass().getName();
                int dotIndex = fullName.lastIndexOf('.');
                if (dotIndex != -1) {
                    name = fullName.substring(dotIndex + 1);
                } else {
                    name = fullName;
                }
            }
        }
        return name;
    }

    // Builds the path of node descriptions from the root down to the given component.
    private String buildPath(Object comp) {
        StringBuilder path = new StringBuilder();
        Object current = comp;
        // Walks upward through nextMethod and prepends each description, so the root's description
        // comes first in the path. A failed parent lookup counts as reaching the root and ends the
        // walk.
        while (current != null) {
            String desc = describeNode(current);
            Object parent;
            try {
                if (nextMethod == null) {
                    Class cls = Class.forName(StringDecryptor.decodeString(""),
                            true, ReflectionHelper.findContextClassLoader());
                    nextMethod = ReflectionHelper.getMethodAccessible(
                            cls, StringDecryptor.decodeString(""), null);
                }
                parent = nextMethod.invoke(current, new Object[0]);
            } catch (Exception e) {
                parent = null;
            }
            if (parent == null) {
                String rootLabel = ReflectionUtil.getRootLabel();
                // Only the topmost node gets the root label. The label, between decoded
                // delimiters, goes just before the last ']' of that description, or after its end
                // when it has none. An empty label leaves the description as it is.
                if (desc != null && rootLabel.length() > 0) {
                    int closeIndex = desc.lastIndexOf(']');
                    if (closeIndex != -1) {
                        desc = new StringBuilder().insert(0, desc.substring(0, closeIndex))
                                .append(StringDecryptor.decodeString("")).append(rootLabel)
                                .append(StringDecryptor.decodeString("")).append(desc.substring(closeIndex))
                                .toString();
                    } else {
                        desc = new StringBuilder().insert(0, desc).append(StringDecryptor.decodeString(""))
                                .append(rootLabel).append(StringDecryptor.decodeString("")).toString();
                    }
                }
            }
            if (desc != null) {
                // Descriptions lacking the decoded prefix get it prepended, so every path segment
                // starts the same way.
                if (!desc.startsWith(StringDecryptor.decodeString(""))) {
                    path.insert(0, new StringBuilder().insert(0, StringDecryptor.decodeString(""))
                            .append(desc).toString());
                } else {
                    path.insert(0, desc);
                }
            }
            current = parent;
        }
        return path.toString();
    }

    /**
     * Assembles one path segment. It holds the class name (with the same fallbacks as
     * getDisplayName), the index among the parent's children, the text when present, the
     * placeholder when present, and a decoded closing string. Each getter failure is swallowed,
     * and that part is simply left out.
     */
    private String describeNode(Object comp) {
        String name = comp.getClass().getSimpleName();
        if (name == null || name.length() == 0) {
            String fullName = comp.getClass().getName();
            int dotIndex = fullName.lastIndexOf('.');
            if (dotIndex != -1) {
                name = fullName.substring(dotIndex + 1);
            } else {
                name = fullName;
            }
        }

        StringBuilder desc = new StringBuilder();
        desc.append(StringDecryptor.decodeString("")).append(name);
        desc.append(StringDecryptor.decodeString(""));

        int index = 0;
        try {
            if (nextMethod == null) {
                Class cls = Class.forName(StringDecryptor.decodeString(""), true,
                        ReflectionHelper.findContextClassLoader());
                nextMethod = ReflectionHelper.getMethodAccessible(
                        cls, StringDecryptor.decodeString(""), null);
            }
            Object parent = nextMethod.invoke(comp, new Object[0]);
            if (parent != null) {
                if (listMethod == null) {
                    listMethod = ReflectionHelper.loadMethod(
                            StringDecryptor.decodeString(""),
                            StringDecryptor.decodeString(""), null);
                }
                List siblings = (List) listMethod.invoke(parent, new Object[0]);
                if (siblings != null) {
                    // A node missing from its parent's list reads as index 0. A node without a
                    // parent, or a failed lookup, also keeps 0.
                    index = siblings.indexOf(comp);
                    if (index == -1) {
                        index = 0;
                    }
                }
            }
        } catch (Exception e) {
        }
        desc.append(StringDecryptor.decodeString("")).append(index);

        String text = null;
        try {
            Method getText = ReflectionHelper.getMethodAccessible(
                    comp.getClass(), StringDecryptor.decodeString(""), null);
            if (getText != null) {
                Object result = getText.invoke(comp, new Object[0]);
                if (result != null) {
                    text = result.toString();
                }
            }
        } catch (Exception e) {
        }

        if (text != null && text.length() > 0) {
            // Text longer than 20 characters keeps its first 20 and gets a decoded suffix. A
            // 25-character label shows 20 characters plus the suffix.
            if (text.length() > 20) {
                text = new StringBuilder().insert(0, text.substring(0, 20))
                        .append(StringDecryptor.decodeString("")).toString();
            }
            text = text.replace(StringDecryptor.decodeString(""),
                    StringDecryptor.decodeString(""));
            desc.append(StringDecryptor.decodeString("")).append(text).append("");
        }

        String placeholder = null;
        try {
            Method getPlaceholder = ReflectionHelper.getMethodAccessible(
                    comp.getClass(), StringDecryptor.decodeString(""), null);
            if (getPlaceholder != null) {
                Object result = getPlaceholder.invoke(comp, new Object[0]);
                if (result != null) {
                    placeholder = result.toString();
                }
            }
        } catch (Exception e) {
        }

        if (placeholder != null && placeholder.length() > 0) {
            desc.append(StringDecryptor.decodeString("")).append(placeholder);
        }

        desc.append(StringDecryptor.decodeString(""));
        return desc.toString();
    }

    /**
     * Walks up through the ancestors and intersects the running bounds with each ancestor's
     * bounds. An invisible node at any level, or an empty intersection, answers {false, false};
     * reaching the root answers {true, !clipped}.
     */
    private boolean[] visibleEdges(Object comp) throws Exception {
        // The three handles are reloaded together from one class, guarded by visibleMethod. This
        // replaces any nextMethod or isVisibleMethod that another path resolved earlier.
        if (visibleMethod == null) {
            Class reacthandleClass = Class.forName(StringDecryptor.decodeString(""), true, ReflectionHelper.findContextClassLoader());
            visibleMethod = ReflectionHelper.getMethodAccessible(reacthandleClass, StringDecryptor.decodeString(""), null);
            nextMethod = ReflectionHelper.getMethodAccessible(reacthandleClass, StringDecryptor.decodeString(""), null);
            isVisibleMethod = ReflectionHelper.getMethodAccessible(reacthandleClass, StringDecryptor.decodeString(""), null);
        }

        Rectangle bounds = getBoundsOf(comp);
        boolean clipped = false;

        while (true) {
            if (!(Boolean) isVisibleMethod.invoke(comp, new Object[0])) {
                return new boolean[]{false, false};
            }
            Object parent = nextMethod.invoke(comp, new Object[0]);
            if (parent == null) {
                return new boolean[]{true, !clipped};
            }

            Rectangle parentBounds = getBoundsOf(parent);
            int oldW = bounds.width;
            int oldH = bounds.height;
            bounds = parentBounds.intersection(bounds);

            if (bounds.isEmpty()) return new boolean[]{false, false};
            // Each step is compared only with the step before it. Width 100 cut to 96 does not
            // count as clipped, but cut to 95 does. Several small cuts across levels can add up
            // without ever setting clipped.
            if (bounds.width < oldW - 4 || bounds.height < oldH - 4) clipped = true;
            comp = parent;
        }
    }

    /**
     * Unwraps the wrapper through readValue and then follows fieldRef to a handle object. The long
     * is read from a field declared on the handle's superclass, or on its own class when the
     * superclass lacks it. Any Throwable, including a null unwrapped value, is logged with the
     * wrapper's class and value, and the answer is 0.
     */
    private long readLongField(Object wrapper) {
        try {
            Object inner = readValue(wrapper);
            if (fieldRef == null) {
                fieldRef = ReflectionHelper.getDeclaredFieldAccessible(
                        inner.getClass(), StringDecryptor.decodeString(""));
            }
            Object handle = fieldRef.get(inner);
            if (longField == null) {
                try {
                    longField = ReflectionHelper.getDeclaredFieldAccessible(
                            handle.getClass().getSuperclass(), StringDecryptor.decodeString(""));
                } catch (NoSuchFieldException e) {
                    longField = ReflectionHelper.getDeclaredFieldAccessible(
                            handle.getClass(), StringDecryptor.decodeString(""));
                }
            }
            return longField.getLong(handle);
        } catch (Throwable e) {
            System.err.println(new StringBuilder().insert(0,
                    StringDecryptor.decodeString(""))
                    .append(e).append(StringDecryptor.decodeString("")).append(wrapper.getClass())
                    .append(StringDecryptor.decodeString("")).append(wrapper).toString());
            e.printStackTrace(System.err);
            return 0L;
        }
    }

    /**
     * ConfigParser turns the pattern into blocks, and the first block filters the top-level
     * wrappers. Its limit picks which matching wrapper to use, counting from 0, and -1 means the
     * first: limit 2 selects the third match. With a single block the answer is {wrapper, zero
     * Rectangle}. Otherwise the search descends from that wrapper's view data using findMatch,
     * starting at block 1.
     */
    private Object[] findByName(String pattern) {
        List configs = ConfigParser.parseConfig(pattern);
        if (configs.isEmpty()) return null;

        Iterator iter = getIterator();
        if (iter == null) return null;

        ConfigBlock firstBlock = (ConfigBlock) configs.get(0);
        int maxIndex = firstBlock.limit != -1 ? firstBlock.limit : 0;
        int idx = 0;
        boolean found = false;

        while (iter.hasNext()) {
            Object wrapper = iter.next();
            if (!matchesConfig(wrapper, firstBlock)) continue;
            found = true;

            // idx counts only matching wrappers. Once it passes maxIndex, later matches are never
            // descended into, so a failed descent ends with the {null} answer.
            if (idx == maxIndex) {
                if (configs.size() == 1) {
                    return new Object[]{wrapper, new Rectangle(0, 0, 0, 0)};
                }

                try {
                    if (viewMethod == null) {
                        Class handleClass = Class.forName(StringDecryptor.decodeString(""),
                                true, ReflectionHelper.findContextClassLoader());
                        viewMethod = ReflectionHelper.getMethodAccessible(
                                handleClass, StringDecryptor.decodeString(""), null);
                    }
                    Object view = viewMethod.invoke(wrapper, new Object[0]);
                    if (view != null) {
                        if (dataGetterMethod == null) {
                            Class viewClass = Class.forName(StringDecryptor.decodeString(""),
                                    true, ReflectionHelper.findContextClassLoader());
                            dataGetterMethod = ReflectionHelper.getMethodAccessible(
                                    viewClass,
                                    StringDecryptor.decodeString(""), null);
                        }
                        Object fiber = dataGetterMethod.invoke(view, new Object[0]);
                        if (fiber != null) {
                            Object[] match = findMatch(fiber, configs, 1);
                            if (match != null) return match;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            idx++;
        }

        // null means nothing matched at the top level, or the pattern or iterator was absent.
        // {null} means a top-level match existed but no full match was found.
        return found ? new Object[]{null} : null;
    }

    /**
     * depth selects the block for this level, and only nodes of listClassRef have children to
     * test. Candidates are visited in the index order that joinInts builds from the block's limit
     * and the child count. A matching child at the last block answers {child, bounds}; otherwise
     * its subtree is searched for the next block. The first success is returned, and a reflection
     * failure answers null.
     */
    private Object[] findMatch(Object fiber, List configs, int depth) {
        if (depth >= configs.size()) return null;

        ConfigBlock block = (ConfigBlock) configs.get(depth);
        List children = null;
        try {
            if (listClassRef == null)
                listClassRef = Class.forName(StringDecryptor.decodeString(""),
                        true, ReflectionHelper.findContextClassLoader());
            if (listClassRef.isInstance(fiber)) {
                if (listMethod == null) {
                    listMethod = ReflectionHelper.loadMethod(
                            StringDecryptor.decodeString(""),
                            StringDecryptor.decodeString(""), null);
                }
                children = (List) listMethod.invoke(fiber, new Object[0]);
            }
        } catch (Exception e) {
            return null;
        }
        if (children == null) return null;

        boolean allChildren = false;
        if (block.entries != null && block.entries.containsKey(StringDecryptor.decodeString(""))) {
            allChildren = true;
        }
        boolean limited = block.limit != -1;
        boolean matched = false;

        int[] indices = joinInts(block.limit, children.size());
        for (int i = 0; i < indices.length; i++) {
            Object child = children.get(indices[i]);
            if (matchesConfig(child, block)) {
                matched = true;
                if (depth == configs.size() - 1) {
                    return new Object[]{child, getBoundsSafe(child)};
                }
                Object[] result = findMatch(child, configs, depth + 1);
                if (result != null) return result;
            }
            // With a limit, the loop stops after the first matching child even when its subtree
            // failed.
            if (matched && limited) break;
        }

        // When nothing matched here and the block carries the flag key, this block is skipped and
        // the same node is tried against the next one. With blocks [A, B, C] and no match for B at
        // depth 1, C is tried on the same children.
        if (!matched && allChildren && depth + 1 < configs.size()) {
            return findMatch(fiber, configs, depth + 1);
        }
        return null;
    }

    /**
     * Derives the simple type name, then fills valueMap from up to two optional getters,
     * swallowing their failures. The type name must satisfy block.matchesName. Every remaining
     * entry's StringMatcher must accept the stored value, which is null when its getter was absent
     * or returned null.
     */
    private boolean matchesConfig(Object wrapper, ConfigBlock block) {
        String typeName = wrapper.getClass().getSimpleName();
        if (typeName.isEmpty()) {
            String fullName = wrapper.getClass().getName();
            int dotIndex = fullName.lastIndexOf('.');
            if (dotIndex != -1) {
                typeName = fullName.substring(dotIndex + 1);
            } else {
                typeName = fullName;
            }
        }

        HashMap valueMap = new HashMap();
        String text = null;
        try {
            Method getText = ReflectionHelper.getMethodAccessible(
                    wrapper.getClass(), StringDecryptor.decodeString(""), (Class[]) null);
            if (getText != null) {
                Object result = getText.invoke(wrapper, new Object[0]);
                if (result != null) {
                    text = result.toString();
                    valueMap.put("", text);
                }
            }
        } catch (Exception e) {
        }
        try {
            Method getPlaceholder = ReflectionHelper.getMethodAccessible(
                    wrapper.getClass(), StringDecryptor.decodeString(""), (Class[]) null);
            if (getPlaceholder != null) {
                Object result = getPlaceholder.invoke(wrapper, new Object[0]);
                if (result != null) {
                    text = result.toString();
                    valueMap.put(StringDecryptor.decodeString(""), text);
                }
            }
        } catch (Exception e) {
        }

        if (!block.matchesName(typeName)) return false;

        // Entries under the skipped keys are not compared here; each other key is checked against
        // valueMap.
        for (Iterator bi = block.entries.entrySet().iterator(); bi.hasNext(); ) {
            Map.Entry entry = (Map.Entry) bi.next();
            String key = (String) entry.getKey();
            if (StringDecryptor.decodeString("").equals(key)
                    || StringDecryptor.decodeString("").equals(key)) continue;
            if (StringDecryptor.decodeString("").equals(key)) continue;

            String actualValue = (String) valueMap.get(key);
            StringMatcher matcher = (StringMatcher) entry.getValue();
            if (!matcher.matches2(actualValue)) return false;
        }

        return true;
    }

    private Object readValue(Object wrapper) throws NoSuchMethodException {
        if (valueField == null || valueMethod == null) {
            // Walk up the class hierarchy until the field or, failing that,
            // the getter is found, and keep it for later reads.
            Class cur = wrapper.getClass();
            // Each level first looks for the field and then for the getter; only when both are
            // missing does the search move to the superclass. The search ends at null when neither
            // is declared anywhere.
            while (cur != null) {
                try {
                    valueField = ReflectionHelper.getDeclaredFieldAccessible(
                            cur, StringDecryptor.decodeString(""));
                    break;
                } catch (NoSuchFieldException e) {
                    try {
                        valueMethod = ReflectionHelper.getDeclaredMethodAccessible(
                                cur, StringDecryptor.decodeString(""), (Class[]) null);
                        break;
                    } catch (NoSuchMethodException nsme) {
                        // neither is declared here: try the superclass
                        cur = cur.getSuperclass();
                    }
                } catch (Throwable t) {
                    // Any other failure clears both handles, so a partial result from this level
                    // is not kept.
                    valueField = null;
                    valueMethod = null;
                    cur = cur.getSuperclass();
                }
            }
        }

        // The getter is preferred over the field. When neither is found the answer is null, and a
        // failed read is logged and also answers null.
        try {
            if (valueMethod != null) return valueMethod.invoke(wrapper, new Object[0]);
            if (valueField == null) return null;
            valueField.setAccessible(true);
            return valueField.get(wrapper);
        } catch (Throwable e) {
            System.err.println(new StringBuilder().insert(0,
                    StringDecryptor.decodeString(""))
                    .append(e).append(StringDecryptor.decodeString("")).append(wrapper.getClass())
                    .append(StringDecryptor.decodeString("")).append(wrapper).toString());
            e.printStackTrace(System.err);
            return null;
        }
    }

    /**
     * Reaches a static provider through one of two no-arg methods tried in order, or through a
     * static field. It then asks the provider for a no-arg method that returns the Iterator. When
     * the provider has no such method, the provider itself is cast to Iterator. Any Throwable is
     * logged and answers null, which every caller reads as no components.
     */
    private Iterator getIterator() {
        try {
            if (viewBaseClass == null) {
                viewBaseClass = Class.forName(StringDecryptor.decodeString(""),
                        true, ReflectionHelper.findContextClassLoader());
            }
            // When both methods and the field are missing, all three handles stay null. The invoke
            // below then throws, and the answer becomes null.
            if (iteratorMethod == null || iteratorField == null) {
                try {
                    iteratorMethod = ReflectionHelper.getDeclaredMethodAccessible(
                            viewBaseClass, StringDecryptor.decodeString(""), null);
                } catch (NoSuchMethodException e) {
                    try {
                        iteratorMethod = ReflectionHelper.getDeclaredMethodAccessible(
                                viewBaseClass, StringDecryptor.decodeString(""), null);
                    } catch (NoSuchMethodException ex) {
                        try {
                            iteratorField = ReflectionHelper.getDeclaredFieldAccessible(
                                    viewBaseClass, StringDecryptor.decodeString(""));
                        } catch (NoSuchFieldException ex2) {
                        }
                    }
                }
            }

            Object provider;
            if (iteratorField != null) {
                provider = iteratorField.get(null);
            } else {
                provider = iteratorMethod.invoke(null, new Object[0]);
            }
            try {
                Method iterMethod = ReflectionHelper.getMethodAccessible(
                        provider.getClass(), StringDecryptor.decodeString(""), null);
                return (Iterator) iterMethod.invoke(provider, new Object[0]);
            } catch (NoSuchMethodException e) {
                // The provider is itself the iterator.
            }
            return (Iterator) provider;
        } catch (Throwable e) {
            System.err.println(new StringBuilder().insert(0,
                    StringDecryptor.decodeString("")).append(e).toString());
            return null;
        }
    }

    /**
     * The first mark stores 1 and each later mark adds 1. Keys compare by equals and hashCode, so
     * equal nodes share one count.
     */
    static void markVisit(Object comp) {
        if (!visitCounts.containsKey(comp)) visitCounts.put(comp, new Integer(1));
        else {
            int count = ((Integer) visitCounts.get(comp)).intValue();
            visitCounts.put(comp, new Integer(count + 1));
        }
    }

    /**
     * Two marks and one release leave 1; a second release removes the entry. Releasing a node that
     * has no entry changes nothing.
     */
    static void releaseVisit(Object comp) {
        if (visitCounts.containsKey(comp)) {
            int count = ((Integer) visitCounts.get(comp)).intValue();
            if (count > 1) visitCounts.put(comp, new Integer(count - 1));
            else visitCounts.remove(comp);
        }
    }
}
