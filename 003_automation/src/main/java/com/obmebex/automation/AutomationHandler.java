/*
 * Answers numbered automation requests by inspecting a live tree of UI objects through reflection.
 * It can locate a node at a screen point or by a rule path, build a text path for a node, and read
 * bounds, visibility, text and DOM element data. It also keeps reference counts for retained
 * objects. dispatch lets the superclass try first, then routes by opcode; each handler leaves its
 * answer in result and any caught exception in failure. Classes, methods and fields are looked up
 * lazily by names resolved through PortListener.decryptString and
 * IdentityWeakReference.resolveKey, and are cached in static fields shared by every instance.
 * getIterator supplies the top-level items that findAt, findByName and the opcode 102 search walk,
 * while findInList and findHit descend through child lists.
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
 * Implements Runnable so that run can be handed to whatever executes runnables; run delegates to
 * the superclass's executeOrRecordFailure.
 */
public class AutomationHandler extends CommandHandler implements Runnable {

    /**
     * Request codes compared with == against the opcode passed to dispatch.
     */
    static final int OPCODE_99 = 99;
    static final int OPCODE_97 = 97;
    static final int OPCODE_98 = 98;
    static final int OPCODE_100 = 100;
    static final int OPCODE_111 = 111;
    static final int OPCODE_102 = 102;
    static final int OPCODE_109 = 109;
    static final int OPCODE_104 = 104;
    static final int OPCODE_107 = 107;
    static final int OPCODE_112 = 112;
    static final int OPCODE_113 = 113;
    static final int OPCODE_105 = 105;
    static final int OPCODE_106 = 106;
    static final int OPCODE_110 = 110;
    /**
     * Fields of a rectangle class, set by ensureMethods and read with getDouble in toRectangle;
     * ensureMethods must have run before toRectangle reads them.
     */
    static Field widthField;
    static Field xField;
    /**
     * The type whose instances expose a child list, and the no-argument method returning that
     * list; callers invoke getChildren only after checking listClass.isInstance.
     */
    static Class listClass = null;
    static Method getChildren = null;
    /**
     * Resolved by whichever of buildPath, describe or getVisibleFlags runs first and reused by the
     * others; getVisibleFlags overwrites it the first time its own lookups run.
     */
    static Method getParent;
    static Field heightField;
    static Field yField;
    static Method isVisible = null;
    /**
     * getVisibleFlags tests this only for null, as the marker that its three lookups have been
     * done.
     */
    static Method cachedNodeMethod = null;
    /**
     * Members for the hover lookup under opcode 107; all five are resolved together and
     * wrapperConstructor being non-null marks that batch as done.
     */
    static Constructor wrapperConstructor;
    static Method newInstanceMethod;
    static Method lookupMethod;
    static Method invokeMethod;
    static Method getValueMethod;
    /**
     * Single-argument method that opcode 107 invokes on the node with args[2].
     */
    static Method getItem = null;

    /**
     * Passes opcode and args to CommandHandler, then resolves the static method that execute later
     * calls with this handler as its single Runnable argument.
     */
    public AutomationHandler(int opcode, Object[] args) {
        super(opcode, args);
        // runnableMethod is static, so only the first construction performs the lookup; if it
        // stays null, execute reports a failure instead of running.
        if (runnableMethod == null) {
            runnableMethod = Reflection.findMethodVerbose(
                    PortListener.decryptString(""), 
                    IdentityWeakReference.resolveKey(""), new Class[] {Runnable.class});
        }
    }

    /**
     * Handles one request and returns true when the opcode was accepted, even when its handler
     * threw, and false when no branch matched. The answer is left in result, usually as an
     * Object[]; a caught exception is left in failure and printed.
     */
    @Override
    public boolean dispatch(int opcode, Object[] args) {
        // The superclass gets the opcode first; when it accepts it, nothing here runs, not even
        // the reset of failure.
        if (super.dispatch(opcode, args)) {
            return true;
        }
        // Cleared so that an exception from an earlier request is not reported for this one.
        failure = null;
        try {
            // Opcode 99: args[0] and args[1] are unboxed as x and y; result becomes findAt's
            // {node, bounds, name} or null when nothing is hit.
            if (opcode == OPCODE_99) {
                result = findAt((Integer) args[0], (Integer) args[1]);
                return true;
            }
            // Opcode 98: a null node gives a one-element array holding an empty string instead of
            // building a path.
            if (opcode == OPCODE_98) {
                Object root = args[0];
                if (root == null) {
                    result = new Object[] {""};
                    return true;
                }
                result = new Object[] {buildPath(root)};
                return true;
            }
            // Opcode 97: the string is a rule path; findByName returns a found pair, {null} or
            // null, as described there.
            if (opcode == OPCODE_97) {
                String name = (String) args[0];
                result = findByName(name);
                return true;
            }
            // Opcode 102: searches the top-level items for one whose sequence number equals
            // args[0] and answers with ReflectionUtils.getClassHierarchy of that item. When there
            // is no iterator or no match, the answer is {null}.
            if (opcode == OPCODE_102) {
                Iterator it = getIterator();
                if (it == null) {
                    result = new Object[] {null};
                    return true;
                }
                // Widened to long to compare with getSequence, which returns 0 for an item whose
                // sequence cannot be read.
                long target = ((Integer) args[0]).longValue();
                
                while (it.hasNext()) {
                    Object item = it.next();
                    if (target == getSequence(item)) {
                        result = ReflectionUtils.getClassHierarchy(item);
                        return true;
                    }
                }
                
                result = new Object[] {null};
                return true;
            }
            // Opcode 104: flattens the children of args[0]. Each child is followed by the name of
            // its class and of each superclass, so a child whose class extends Object directly
            // contributes three entries: the child, its class name, and java.lang.Object.
            if (opcode == OPCODE_104) {
                Object root = args[0];
                // Both are resolved again if either is missing, because the branch needs the type
                // test and the child-list method together.
                if (getChildren == null || listClass == null) {
                    getChildren = Reflection.findMethodVerbose(
                            IdentityWeakReference.resolveKey(""), 
                            PortListener.decryptString(""), null);
                    listClass = Class.forName(
                            IdentityWeakReference.resolveKey(""),
                            true, Reflection.findContextClassLoader());
                }
                // A node that is not a listClass instance, including null, yields an empty array.
                if (!listClass.isInstance(root)) {
                    result = new Object[0];
                    return true;
                }
                List list = (List) getChildren.invoke(root, null);
                // This local list shadows the result field, which is why the assignment below uses
                // this.result.
                ArrayList result = new ArrayList();
                for (int i = 0; i < list.size(); ++i) {
                    Object item = list.get(i);
                    result.add(item);
                    Class clazz = item.getClass();
                    while (clazz != null) {
                        result.add(clazz.getName());
                        clazz = clazz.getSuperclass();
                    }
                }
                this.result = result.toArray();
                return true;
            }
            // Opcodes 105, 106 and 109 to 113 are accepted and answered with a single null.
            if (opcode == OPCODE_105) {
                result = new Object[] {null};
                return true;
            }
            // Opcode 107: args[0] is the node and args[1] a property key compared with names
            // resolved at run time. The first equal key wins and its handler sets result; extra
            // arguments from args[2] onward are used by some keys.
            if (opcode == OPCODE_107) {
                Object root = args[0];
                String property = (String) args[1];
                
                // Default answer, kept when no key below matches.
                result = new Object[] {null};
                
                if (property.equals(PortListener.decryptString(""))) {
                    // Existence test: true exactly when the node is non-null.
                    result = new Object[] {Boolean.valueOf(root != null)};
                    return true;
                }
                if (property.equals(IdentityWeakReference.resolveKey(""))) {
                    // Bounds of the node through getBoundsOf, which starts from its location.
                    result = new Object[] {getBoundsOf(root)};
                    return true;
                }
                if (property.equals(PortListener.decryptString(""))) {
                    // Bounds through getBoundsOfChild, which starts from the node's own bounds
                    // value.
                    result = new Object[] {getBoundsOfChild(root)};
                    return true;
                }
                if (property.equals(IdentityWeakReference.resolveKey(""))) {
                    // Two booleans from getVisibleFlags: visible along the whole ancestor chain,
                    // and not clipped by more than 4 pixels at any step.
                    boolean[] flags = getVisibleFlags(root);
                    result = new Object[] {Boolean.valueOf(flags[0]), 
                            Boolean.valueOf(flags[1])};
                    return true;
                }
                if (property.equals(PortListener.decryptString(""))) {
                    // The class and its text method are resolved together on first use; the class
                    // is loaded without initialising it, because the second argument of forName is
                    // false.
                    if (elementTextMethod == null) {
                        elementClass = Class.forName(
                                IdentityWeakReference.resolveKey(""),
                                false, Reflection.findContextClassLoader());
                        elementTextMethod = Reflection.findMethodVerbose(
                                PortListener.decryptString(""), 
                                IdentityWeakReference.resolveKey(""), 
                                null);
                    }
                    // Only instances of that class have the text method; for any other node the
                    // answer is {null}. If the method returns null, toString throws and the outer
                    // catch records the failure.
                    if (elementClass.isInstance(root)) {
                        result = new Object[] {
                                elementTextMethod.invoke(root, null).toString()
                        };
                    } else {
                        result = new Object[] {null};
                    }
                    return true;
                }
                if (property.equals(PortListener.decryptString(""))) {
                    // ensureMethods must run before toRectangle, which reads the rectangle fields
                    // it sets; here the node itself is read as a rectangle object.
                    ensureMethods();
                    result = new Object[] {toRectangle(root)};
                    return true;
                }
                
                if (property.equals(IdentityWeakReference.resolveKey(""))) {
                    // getConstructorAt and getMethodAt each take the member at index 0 of the
                    // named class, so this depends on that class's declaration order.
                    if (wrapperConstructor == null) {
                        newInstanceMethod = Reflection.findMethodVerbose(
                                PortListener.decryptString(""), 
                                IdentityWeakReference.resolveKey(""), null);
                        lookupMethod = Reflection.findMethodVerbose(
                                PortListener.decryptString(""), 
                                IdentityWeakReference.resolveKey(""), 
                                new Class[] {Object.class});
                        
                        wrapperConstructor = 
                                Reflection.getConstructorAt(
                                        PortListener.decryptString(""),
                                        0);
                        
                        invokeMethod = Reflection.getMethodAt(
                                IdentityWeakReference.resolveKey(""), 
                                0);
                        
                        getValueMethod = Reflection.findMethodVerbose(
                                PortListener.decryptString(""), 
                                IdentityWeakReference.resolveKey(""), 
                                null);
                    }
                        
                    // The hover lookup needs three more arguments: args[2], args[3] and args[4] in
                    // that order.
                    Object tree = args[2];
                    Object eventQueue = args[3];
                    Object mouseEvent = args[4];
                    
                    // point comes from the mouse-event argument. The wrapper is built before the
                    // null test, so a null point still constructs it, and the answer is then
                    // {null, null}.
                    Object point = newInstanceMethod.invoke(mouseEvent, 
                            null);
                    
                    Object wrapper = wrapperConstructor.newInstance(
                            new Object[] {tree, mouseEvent, eventQueue});
                            
                    if (point == null) {
                        result = new Object[] {null, null};
                        return true;
                    }
                    
                    // First try: invokeMethod on point with the wrapper. A non-null answer becomes
                    // {value object, its string}, where the string is null if the value is null.
                    Object hoverTree = invokeMethod.invoke(point, 
                            new Object[] {wrapper});
                    if (hoverTree != null) {
                        String value = null;
                        Object nameObject = getValueMethod.invoke(
                                hoverTree, null);
                        if (nameObject != null) {
                            value = nameObject.toString();
                        }
                        result = new Object[] {nameObject, value};
                        return true;
                    }
                    
                    String value = null;
                    // Fallback when the first try gives null: lookupMethod on the mouse-event
                    // argument with the queue argument. The pair has the same {object, string}
                    // shape, and both may be null.
                    Object nameObject = lookupMethod.invoke(mouseEvent, 
                            new Object[] {eventQueue});
                    if (nameObject != null) {
                        value = nameObject.toString();
                    }
                    result = new Object[] {nameObject, value};
                    return true;
                }
                
                if (property.equals(PortListener.decryptString(""))) {
                    if (getItem == null) {
                        getItem = Reflection.findMethodVerbose(
                                IdentityWeakReference.resolveKey(""), 
                                PortListener.decryptString(""), 
                                new Class[] {Object.class});
                    }
                    // The raw return value of getItem becomes the single result element, whatever
                    // its type.
                    result = new Object[] {
                            getItem.invoke(root, new Object[] {
                                    args[2]
                            })
                    };
                    return true;
                }
                
                // DOM children: only element nodes are kept, so text and comment nodes are
                // skipped. Each kept node is retained once; for children text, <a>, text, <b> the
                // answer is {a, b}, and both counts rise by one.
                if (property.equals(IdentityWeakReference.resolveKey(""))) {
                    List kids = new ArrayList();
                    Element elem = (Element) root;
                    NodeList nodeList = elem.getChildNodes();
                    if (nodeList != null) {
                        for (int i = 0; i <  nodeList.getLength(); ++i) {
                            Node node = nodeList.item(i);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                retain(node);
                                kids.add(node);
                            }
                        }
                    }
                    result = kids.toArray();
                    return true;
                }
                
                // Attribute names of the element in NamedNodeMap order; an element without
                // attributes gives an empty array.
                if (property.equals(PortListener.decryptString(""))) {
                    List list = new ArrayList();
                    Element elem = (Element) root;
                    NamedNodeMap attributes = elem.getAttributes();
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getLength(); ++i) {
                            Node attribute = attributes.item(i);
                            list.add(attribute.getNodeName());
                        }
                    }
                    result = list.toArray();
                    return true;
                }
                // Four integers read from a string attribute of the element. When args[2] is not
                // the element's owner document, the answer is four zeros.
                if (property.equals(IdentityWeakReference.resolveKey(""))) {
                    Object document = args[2];
                    Element elem = (Element) root;
                    // Identity comparison: an equal but distinct document object also gives the
                    // zero answer.
                    if (document != elem.getOwnerDocument()) {
                        result = new Object[] {
                                new Integer(0), new Integer(0), 
                                new Integer(0), new Integer(0) };
                        return true;
                    }
                    // Looked up on each request on the element's runtime class; no result is
                    // cached here.
                    Method bounds = Reflection.findMethodVerbose(
                            elem.getClass().getName(), 
                            PortListener.decryptString(""), 
                            new Class[] {String.class});
                    String boundsString = (String) bounds.invoke(
                            elem, new Object[] {
                                    IdentityWeakReference.resolveKey("")
                            });
                    // The string is split by a resolved separator and its first four parts are
                    // parsed. Fewer than four parts, or a part that is not a number, throws; the
                    // outer catch then records the failure.
                    String[] boundsDigits = boundsString.split(PortListener.decryptString(""));
                    result = new Object[] {
                            new Integer(Integer.parseInt(boundsDigits[0])),
                            new Integer(Integer.parseInt(boundsDigits[1])),
                            new Integer(Integer.parseInt(boundsDigits[2])),
                            new Integer(Integer.parseInt(boundsDigits[3]))
                    };
                    return true;
                }
                // Direct text of the element: trimmed, non-empty child text nodes are joined
                // without separators. Children "  Hello ", <b> and " world" give "Helloworld";
                // text inside nested elements is not read, and no text gives {null}.
                if (property.equals(IdentityWeakReference.resolveKey(""))) {
                    Element elem = (Element) root;
                    NodeList nodeList = elem.getChildNodes();
                    StringBuffer sb = new StringBuffer();
                    if (nodeList != null) {
                        for (int i = 0; i <  nodeList.getLength(); ++i) {
                            Node node = nodeList.item(i);
                            if (node.getNodeType() == Node.TEXT_NODE) {
                                String s = node.getNodeValue().trim();
                                if (s.length() > 0) {
                                    sb.append(s);
                                }
                            }
                        }
                    }
                    if (sb.length() > 0) {
                        result = new Object[] {sb.toString()};
                    } else {
                        result = new Object[] {null};
                    }
                    return true;
                }
                // Query through the element's runtime class: args[3] must be the element's owner
                // document, otherwise the answer is {null}. args[2] is placed between two resolved
                // strings and passed to a String-taking method; only a String return is kept.
                if (property.equals(PortListener.decryptString(""))) {
                    Element elem = (Element) root;
                    Object document = args[3];
                    if (document != elem.getOwnerDocument()) {
                        result = new Object[] {null};
                        return true;
                    }
                    Method method = Reflection.findMethodVerbose(
                            elem.getClass().getName(), 
                            IdentityWeakReference.resolveKey(""), 
                            new Class[] {String.class});
                    Object value = method.invoke(elem, new Object[] { 
                            PortListener.decryptString("") + 
                            args[2] + IdentityWeakReference.resolveKey("") });
                    if (value instanceof String) {
                        result = new Object[] {value};
                    } else {
                        result = new Object[] {null};
                    }
                    return true;
                }
                if (property.equals(PortListener.decryptString(""))) {
                    // Adds one to the node's count in counts; result stays {null}.
                    retain(root);
                    return true;
                }
                if (property.equals(IdentityWeakReference.resolveKey(""))) {
                    // Removes one from the node's count, or drops the entry at one; result stays
                    // {null}.
                    release(root);
                    return true;
                }
                // An unrecognised property key still counts as handled, with result {null}.
                return true;
            }
            if (opcode == OPCODE_106) {
                result = new Object[] {null};
                return true;
            }
            if (opcode == OPCODE_109) {
                result = new Object[] {null};
                return true;
            }
            if (opcode == OPCODE_110) {
                result = new Object[] {null};
                return true;
            }
            if (opcode == OPCODE_111) {
                result = new Object[] {null};
                return true;
            }
            if (opcode == OPCODE_112) {
                result = new Object[] {null};
                return true;
            }
            if (opcode == OPCODE_113) {
                result = new Object[] {null};
                return true;
            }
            if (opcode == OPCODE_99) {
                int x = ((Integer) args[0]).intValue();
                int y = ((Integer) args[1]).intValue();
                result = new Object[] {findAt(x, y)};
                return true;
            }
        } catch (Exception e) {
            // Any exception from a branch, including a ClassCastException from a wrongly typed
            // argument, is stored, and the request still counts as handled.
            failure = e;
            e.printStackTrace();
            return true;
        }
        // Reached only for opcodes that neither the superclass nor any branch above accepts.
        return false;
    }

    /**
     * Builds the path of a node by walking getParent upward and inserting each describe segment at
     * the front, so the topmost ancestor comes first. For example, child C of B of root A gives
     * A's segment, then B's, then C's.
     */
    private String buildPath(Object root) {
        StringBuilder sb = new StringBuilder();

        Object obj = root;
        
        while (obj != null) {
            String compname = describe(obj);
        
            Object parent;
            try {
                // Resolved lazily, on a class loaded by a resolved name, and shared with describe
                // and getVisibleFlags.
                if (getParent == null) {
                    getParent = Reflection.findMethod(
                            Class.forName(PortListener.decryptString(""), 
                                    true, 
                                    Reflection.findContextClassLoader()),
                            IdentityWeakReference.resolveKey(""), 
                            null);
                }
                parent = getParent.invoke(obj, null);
            } catch (Exception e) {
                // Any reflective failure counts as reaching the top, which also ends the loop
                // after this segment.
                parent = null;
            }
            // The topmost component also carries the jar name
            if (parent == null) {
                // The jar name is inserted before the last ']' of the segment, or appended if
                // there is none, wrapped each time in two resolved strings. An empty jar name, or
                // a null segment, leaves it unchanged.
                String jarName = ReflectionUtils.getJarName();
                if ((compname != null) && (jarName.length() > 0)) {
                    int ind = compname.lastIndexOf(']');
                    if (ind != -1) {
                        StringBuilder sb1 = new StringBuilder();
                        compname = sb1.insert(0, compname.substring(0, ind)).append(
                                PortListener.decryptString("")).append(jarName)
                                .append(IdentityWeakReference.resolveKey(""))
                                .append(compname.substring(ind)).toString();
                    } else {
                        compname = new StringBuilder().insert(
                                0, compname).append(
                                        PortListener.decryptString("")).append(
                                                jarName).append(
                                                        IdentityWeakReference.resolveKey("")
                                                        ).toString();
                    }
                }
            }
        
            if (compname != null) {
                // A segment that does not already start with a resolved prefix gets one prepended
                // before it is placed at the front of the path.
                if (!compname.startsWith(PortListener.decryptString(""))) {
                    StringBuilder sb1 = new StringBuilder();
                    sb1.insert(0, IdentityWeakReference.resolveKey("")).append(compname);
                    sb.insert(0, sb1.toString());
                } else {
                    sb.insert(0, compname);
                }
            }
        
            obj = parent;
        }
        return sb.toString();
    }

    /**
     * Reference counts shared by all handlers; keys use equals and hashCode, so two equal nodes
     * share one count.
     */
    static HashMap counts = new HashMap(100);

    /**
     * Adds one to obj's count, starting at 1 for an object not yet present; three calls leave 3.
     */
    static void retain(Object obj) {
        if (!counts.containsKey(obj)) {
            counts.put(obj, new Integer(1));
            return;
        }
        int count = ((Integer) counts.get(obj)).intValue();
        counts.put(obj, new Integer(count + 1));
    }

    /**
     * Subtracts one; at 1 the entry is removed rather than stored as 0. An unknown object is
     * ignored, so extra releases change nothing: a count of 2 goes to 1, then the entry is
     * removed.
     */
    static void release(Object obj) {
        if (!counts.containsKey(obj)) {
            return;
        }
        int count = ((Integer) counts.get(obj)).intValue();
        if (count > 1) {
            counts.put(obj, new Integer(count - 1));
            return;
        }
        counts.remove(obj);
    }



    /**
     * Name shown for a hit in findAt: the non-empty result of a no-argument method looked up by a
     * resolved name. Otherwise it is the simple class name, or, when that is empty as for
     * anonymous classes, the part after the last dot; com.x.Foo$1 gives Foo$1. Lookup and call
     * failures are ignored.
     */
    private String getName2(Object root) {
        String name = null;

        try {
            Method gn = Reflection.findMethod(
                    root.getClass(), 
                    IdentityWeakReference.resolveKey(""), null);
            if (gn != null) {
                Object objName = gn.invoke(root, null);
                if (objName != null) {
                    name = objName.toString();
                }
            }
        } catch (Exception e) {}
        if ((name != null) && (name.length() > 0)) {
            return name;
        }
            
        String compname = root.getClass().getSimpleName();
        if (compname == null || compname.length() == 0) {
            compname = root.getClass().getName();
            int ind = compname.lastIndexOf('.');
            if (ind != -1) {
                compname = compname.substring(ind + 1);
            }
        }
        
        return compname;
    }

    /**
     * Shared by findAt and findByName; findAt resolves both in its lookup batch, while findByName
     * resolves each only while it is still null.
     */
    static Method getStateMethod = null;
    static Method getPath = null;
    /**
     * Matches rule cur against the children of parent. A matching child is the answer when cur is
     * the last rule, returned as {child, bounds}; otherwise the child is searched with rule cur+1.
     * Returns null when nothing under parent satisfies the remaining rules.
     */
    private Object[] findInList(Object parent, List ruleList, int cur) {
        // Past the last rule there is nothing left to match.
        if (cur >= ruleList.size()) {
            return null;
        }
        Rule rule = (Rule) ruleList.get(cur);
        
        List list = null;
        try {
            if (listClass == null)
                listClass = Class.forName(IdentityWeakReference.resolveKey(""),
                        true, Reflection.findContextClassLoader());
            // A parent that is not a list type, or any reflective failure, ends this branch with
            // null.
            if (listClass.isInstance(parent)) {
                if (getChildren == null) {
                    getChildren = Reflection.findMethodVerbose(
                            IdentityWeakReference.resolveKey(""), 
                            PortListener.decryptString(""), null);
                }
                list = (List) getChildren.invoke(parent, null);
            }
        } catch (Exception e) {
            return null;
        }
        if (list == null) {
            return null;
        }
        // A rule whose map holds a particular resolved key can be passed over: if no child matches
        // it, the next rule is tried against the same parent.
        boolean inplace = false;
        if ((rule.rules != null) && (rule.rules.containsKey(IdentityWeakReference.resolveKey("")))) {
            inplace = true;
        }
        // An order of -1 lets every matching child be tried; any other value stops the loop after
        // the first match in visiting order.
        boolean useIndex = rule.order != -1;
        
        // Visiting order comes from spiralIndices, given rule.order and the child count; the loop
        // reads only that many children.
        int[] idxs = spiralIndices(rule.order, list.size());
        boolean complete = false;
        for (int i = 0; i < idxs.length; ++i) {
            Object child = list.get(idxs[i]);
            
            if (matches(child, rule)) {
                complete = true;
                if (cur == ruleList.size() - 1) {
                    return new Object[] {child, getBoundsOfItem(child)};
                }
                
                // A failed deeper search does not end the loop, so other matching children are
                // still tried unless an order was given.
                Object[] out = findInList(child, ruleList, cur + 1);
                if (out != null) {
                    return out;
                }
            }
            
            // With an order given, only the first matching child is explored, even when its
            // subtree yields nothing.
            if (complete && useIndex) {
                break;
            }
        }
        // The rule is skipped only when no child matched and at least one more rule follows.
        if (!complete && inplace && 
                ((cur + 1) < ruleList.size())) {
            return findInList(parent, ruleList, cur + 1);
        }
        return null;
    }

    /**
     * Tries getItemBounds on the item's location first, then getBoundsOf; if both throw, it
     * returns an empty rectangle at 0,0, so this method never throws.
     */
    private Rectangle getBoundsOfItem(Object item) {
        try {
            ensureMethods();
            Object point = getLocation.invoke(item, null);
            Object rect = getItemBounds.invoke(item, new Object[] {point});
            return toRectangle(rect);
        } catch (Exception e) {}
        try {
            return getBoundsOf(item);
        } catch (Exception e) {
            return new Rectangle(0, 0, 0, 0);
        }
    }

    // getItemBounds is never assigned, so getBoundsOfItem falls back to getBoundsOf
    static Method getItemBounds = null, 
        getSubBounds = null, getBounds = null, getLocation = null;

    /**
     * On first success, resolves on one class the location, bounds and sub-bounds methods, plus
     * the four coordinate fields of a rectangle class. getLocation is the done flag.
     */
    private void ensureMethods() {
        try {
            if (getLocation != null) {
                return;
            }
            Class cls = Class.forName(PortListener.decryptString(""), 
                    true, Reflection.findContextClassLoader());
            // getLocation is assigned first, so if a later lookup throws, the early return above
            // prevents a retry and the remaining members stay null. The failure is only printed.
            getLocation = Reflection.findMethod(cls, IdentityWeakReference.resolveKey(""), null);
            getBounds = Reflection.findMethod(cls, PortListener.decryptString(""), null);
            String name = IdentityWeakReference.resolveKey("");
            // The sub-bounds method takes one parameter, whose type is a second class loaded by a
            // resolved name.
            Class[] params = new Class[] {
                    Class.forName(PortListener.decryptString(""), 
                            true, Reflection.findContextClassLoader())
            };
            getSubBounds = Reflection.findMethod(cls, name, params);
            Class rectClass = Class.forName(IdentityWeakReference.resolveKey(""), 
                    true, Reflection.findContextClassLoader());
            xField = Reflection.findDeclaredField(rectClass, PortListener.decryptString(""));
            yField = Reflection.findDeclaredField(rectClass, IdentityWeakReference.resolveKey(""));
            widthField = Reflection.findDeclaredField(rectClass, PortListener.decryptString(""));
            heightField = Reflection.findDeclaredField(rectClass, IdentityWeakReference.resolveKey(""));
        } catch (Exception e) {
            System.err.println(new StringBuilder().insert(
                    0, PortListener.decryptString("")).append(e).toString());
            e.printStackTrace(System.err);
        }
    }

    // Returns {visible, not clipped by any ancestor}
    private boolean[] getVisibleFlags(Object root) throws Exception {
        // Three members of one class are resolved on the first call, with cachedNodeMethod as the
        // marker; getParent is overwritten with this class's method.
        if (cachedNodeMethod == null) {
            Class cls = Class.forName(
                    PortListener.decryptString(""), 
                    true, Reflection.findContextClassLoader());
            cachedNodeMethod = Reflection.findMethod(
                    cls, IdentityWeakReference.resolveKey(""), null);
            getParent = Reflection.findMethod(
                    cls, PortListener.decryptString(""), null);
            isVisible = Reflection.findMethod(
                    cls, IdentityWeakReference.resolveKey(""), null);
        }
        
        // r0 starts as the node's bounds and shrinks as it is intersected with each ancestor's
        // bounds on the way up.
        Rectangle r0 = null;
        r0 = getBoundsOf(root);
        
        boolean partiallyVisible = false;
        // Each step can return: an invisible node gives {false, false}, reaching the top gives
        // {true, true unless some step clipped}, and an empty intersection gives {false, false}.
        while (true) {
            Boolean visible = (Boolean) isVisible.invoke(root, null);
            if (!visible.booleanValue()) {
                return new boolean[] {
                        Boolean.FALSE.booleanValue(), Boolean.FALSE.booleanValue()
                };
            }
            Object parent = getParent.invoke(root, null);
            if (parent == null) {
                return new boolean[] {
                        Boolean.TRUE.booleanValue(), !partiallyVisible
                };
            }
            Rectangle r1 = getBoundsOf(parent);
            int width = r0.width;
            int height = r0.height;
            r0 = r1.intersection(r0);
            if (r0.isEmpty()) {
                return new boolean[] {
                        Boolean.FALSE.booleanValue(), Boolean.FALSE.booleanValue()
                };
            }
            // Clipped means this step took more than 4 pixels off the width or height compared
            // with the previous step: a width of 100 cut to 95 counts, but cut to 96 does not.
            if ((r0.width < width - 4) || 
                    r0.height < height - 4) {
                partiallyVisible = true;
            }
            // Moves up one level; the already shrunk r0 is what the next ancestor is compared
            // against.
            root = parent;
        }
    }

    /**
     * Bounds of a node: its location value is passed to the sub-bounds method, and the result is
     * converted and scaled by toRectangle. Reflective errors propagate to the caller.
     */
    private Rectangle getBoundsOf(Object tree) throws Exception {
        ensureMethods();
        Object point = getLocation.invoke(tree, null);
        Object rect = getSubBounds.invoke(tree, new Object[] {point});
        return toRectangle(rect);
    }

    /**
     * Like getBoundsOf, but passes the node's own bounds value, not its location, to the
     * sub-bounds method.
     */
    private Rectangle getBoundsOfChild(Object child) throws Exception {
        ensureMethods();
        Object rect = getBounds.invoke(child, null);
        Object childRect = getSubBounds.invoke(child, new Object[] {rect});
        return toRectangle(childRect);
    }

    static Method getterMethod = null;
    static Field valueField = null;
    
    /**
     * Reads a value from obj through a declared field or a declared no-argument method found by
     * walking up from obj's class. In each class the field is tried first, then the method; the
     * first found ends the walk. Both are cached statically and reused for later objects of any
     * class, and null is returned when neither exists or the read fails.
     */
    private Object readField(Object obj) throws NoSuchMethodException {
        // The search runs while either member is null; after only the field was found, it
        // therefore repeats on each call.
        if ((valueField == null) || (getterMethod == null)) {
            for (Class cls = obj.getClass(); cls != null; cls = cls.getSuperclass()) {
                try {
                    valueField = Reflection.findDeclaredField(cls, 
                            PortListener.decryptString(""));
                    break;
                } catch (NoSuchFieldException e) {
                    try {
                        getterMethod = Reflection.findDeclaredMethod(cls, 
                                IdentityWeakReference.resolveKey(""), 
                                null);
                        break;
                    } catch (NoSuchMethodException nsme) {
                        // neither is declared here: the loop tries the superclass
                    }
                } catch (Throwable e2) {
                    // Any other throwable clears both caches, and the loop moves on to the
                    // superclass.
                    valueField = null;
                    getterMethod = null;
                }
            }
        }
        
        try {
            // The method takes precedence whenever it is set.
            if (getterMethod != null) {
                return getterMethod.invoke(obj, null);
            }
            if (valueField == null) {
                return null;
            }
            // Allows a private declared field to be read.
            valueField.setAccessible(true);
            return valueField.get(obj);
        } catch (Throwable e) {
            System.err.println(new StringBuilder().insert(
                    0, PortListener.decryptString("")).append(
                    e).append(
                    IdentityWeakReference.resolveKey("")).append(
                    obj.getClass()).append(
                    PortListener.decryptString("")).append(
                            obj).toString());
                e.printStackTrace(System.err);
        }
        return null;
    }

    static Field sequenceField;
    static Field wrappedField;
    
    /**
     * Sequence number of an item, read in steps. readField yields a wrapped object, a declared
     * field of it yields an event object, and a long field is read from that event's superclass
     * or, failing that, its own class. The fields are cached from the first item; any failure is
     * printed and gives 0.
     */
    private long getSequence(Object item) {
        try {
            Object wrapped = readField(item);
            if (wrappedField == null) {
                wrappedField = Reflection.findDeclaredField(
                        wrapped.getClass(), PortListener.decryptString(""));
            }
            Object awtEvent = wrappedField.get(wrapped);
            if (sequenceField == null) {
                try {
                    sequenceField = Reflection.findDeclaredField(
                            awtEvent.getClass().getSuperclass(), 
                            IdentityWeakReference.resolveKey(""));
                } catch (NoSuchFieldException e) {
                    sequenceField = Reflection.findDeclaredField(
                            awtEvent.getClass(), 
                            PortListener.decryptString(""));
                }
            }
            return sequenceField.getLong(awtEvent);
        } catch (Throwable e) {
            System.err.println(new StringBuilder().insert(
                    0, 
                    IdentityWeakReference.resolveKey("")).append(
                    e).append(
                    PortListener.decryptString("")).append(
                    item.getClass()).append(
                    IdentityWeakReference.resolveKey("")).append(
                            item).toString());
                e.printStackTrace(System.err);
        }
        return 0L;
    }

    static Field iteratorField = null;
    static Method iteratorMethod = null;
    static Class iteratorClass = null;
    
    /**
     * Top-level items come from a static member of a class loaded by a resolved name. One method
     * name is tried, then another, then a static field. Returns null after printing on any
     * failure, including a value that is not an Iterator.
     */
    private Iterator getIterator() {
        try {
            if (iteratorClass == null) {
                iteratorClass = Class.forName(PortListener.decryptString(""), 
                        true, Reflection.findContextClassLoader());
            }
            if ((iteratorMethod == null) || (iteratorField == null)) {
                try {
                    iteratorMethod = Reflection.findDeclaredMethod(iteratorClass, 
                            IdentityWeakReference.resolveKey(""), null);
                } catch (NoSuchMethodException e4) {
                    try {
                        iteratorMethod = Reflection.findDeclaredMethod(iteratorClass, 
                                PortListener.decryptString(""), null);
                    } catch (NoSuchMethodException e2) {
                        try {
                            iteratorField = Reflection.findDeclaredField(iteratorClass, 
                                    IdentityWeakReference.resolveKey(""));
                        } catch (NoSuchFieldException e) {}
                    }
                }
            }
            Object o;
            if (iteratorField != null) {
                // Static field read with a null receiver; the method branch likewise invokes with
                // a null receiver.
                o = iteratorField.get(null);
            } else {
                o = iteratorMethod.invoke(null, null);
            }
            // A collection is turned into an iterator; anything else is used as is
            try {
                Method iteratorGetter = Reflection.findMethod(
                        o.getClass(), 
                        PortListener.decryptString(""), null);
                // Uses the value's own iterator method when it has one with the resolved name.
                return (Iterator) iteratorGetter.invoke(o, null);
            } catch (NoSuchMethodException e) {}
            return (Iterator) o;
        } catch (Throwable e) {
            System.err.println(new StringBuilder().insert(
                    0, 
                    IdentityWeakReference.resolveKey("")).append(
                    e).toString());
        }
        return null;
    }

    static Method getX = null, getY = null, getWidth = null, getHeight = null;

    /**
     * Hit test at screen point x, y. Each top-level item whose double box contains the point has
     * its state's path searched by findHit. Boxes are half-open, so an item at x 10 with width 100
     * covers 10 through 109 and misses 110. The first hit gives {node, bounds, name}; otherwise,
     * or on any failure, the result is null.
     */
    private Object[] findAt(int x, int y) {
        try {
            Iterator it = getIterator();
            if (it == null) {
                return null;
            }
            // getX marks a whole batch of lookups across several classes, including the
            // child-list, visibility, hit-test and min-corner members that findHit relies on.
            if (getX == null) {
                Class cls = Class.forName(
                        PortListener.decryptString(""), 
                        true, Reflection.findContextClassLoader());
                getX = Reflection.findMethod(cls, IdentityWeakReference.resolveKey(""), null);
                getY = Reflection.findMethod(cls, PortListener.decryptString(""), null);
                getWidth = Reflection.findMethod(cls, IdentityWeakReference.resolveKey(""), null);
                getHeight = Reflection.findMethod(cls, PortListener.decryptString(""), null);
                getStateMethod = Reflection.findMethod(cls, IdentityWeakReference.resolveKey(""), null);
                getPath = Reflection.findMethod(
                        Class.forName(PortListener.decryptString(""), true, Reflection.findContextClassLoader()), 
                        IdentityWeakReference.resolveKey(""), null);
                cls = Class.forName(PortListener.decryptString(""), 
                        true, Reflection.findContextClassLoader());
                containsPointDummy = Reflection.findMethod(cls, 
                        IdentityWeakReference.resolveKey(""), 
                        new Class[] {double.class, double.class});
                getObjectAt = Reflection.findMethod(
                        cls, PortListener.decryptString(""), 
                        new Class[] {double.class, double.class});
                // Kept when getVisibleFlags has already resolved it.
                if (isVisible == null)
                    isVisible = Reflection.findMethod(cls, IdentityWeakReference.resolveKey(""), null);
                if (getChildren == null || listClass == null) {
                    getChildren = Reflection.findMethodVerbose(
                            IdentityWeakReference.resolveKey(""), 
                            PortListener.decryptString(""), null);
                    listClass = Class.forName(
                            IdentityWeakReference.resolveKey(""),
                            true, Reflection.findContextClassLoader());
                }
                
                cls = Class.forName(IdentityWeakReference.resolveKey(""), 
                        true, Reflection.findContextClassLoader());
                getMinX = Reflection.findMethod(cls, PortListener.decryptString(""), null);
                getMinY = Reflection.findMethod(cls, IdentityWeakReference.resolveKey(""), null);
            }
            while (it.hasNext()) {
                Object item = it.next();
                double dx = ((Double) getX.invoke(item, null)).doubleValue();
                double dy = ((Double) getY.invoke(item, null)).doubleValue();
                double dw = ((Double) getWidth.invoke(item, null)).doubleValue();
                double dh = ((Double) getHeight.invoke(item, null)).doubleValue();
                if ((x >= dx) && (x < dx + dw) && (y >= dy) && (y < dy + dh)) {
                    Object shape = getStateMethod.invoke(item, null);
                    if (shape != null) {
                        Object path = getPath.invoke(shape, null);
                        if (path != null) {
                            // Items are tried in iterator order and the first item with a hit
                            // wins, even if a later item also contains the point.
                            Object tree = findHit(path, x, y);
                            if (tree != null) {
                                return new Object[] {
                                        tree, getBoundsOfItem(tree),  
                                        getName2(tree) };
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

    static Method containsPointDummy = null, 
            getObjectAt = null;

    /**
     * Depth-first hit search. A node that is invisible, or where getObjectAt returns null, gives
     * null, and the hit's min corner must also pass containsPointDummy on the node. Children are
     * tried from the highest index down, so the last child containing the point wins; with no
     * child hit, the node itself is returned.
     */
    private Object findHit(Object tree, int x, int y) throws Exception {
        if (!((Boolean) isVisible.invoke(tree, null)).booleanValue()) {
            return null;
        }
        Object hit = getObjectAt.invoke(tree, new Object[] {
                Double.valueOf(x), Double.valueOf(y) });
        if (hit == null) {
            return null;
        }
        double dx = ((Double) getMinX.invoke(hit, null)).doubleValue();
        double dy = ((Double) getMinY.invoke(hit, null)).doubleValue();
        boolean contains = ((Boolean) containsPointDummy.invoke(
                tree, new Object[] {Double.valueOf(dx), Double.valueOf(dy)})).booleanValue();
        if (!contains) {
            return null;
        }
        // Depends on listClass and getChildren having been resolved by findAt's lookup batch
        // before the first call.
        if (listClass.isInstance(tree)) {
            List children = (List) getChildren.invoke(tree, null);
            for (int i = children.size() - 1; i >= 0; --i) {
                Object item = children.get(i);
                Object hitItem = findHit(item, x, y);
                if (hitItem != null) {
                    return hitItem;
                }
            }
        }
        return tree;
    }

    /**
     * Converts a rectangle object to java.awt.Rectangle by reading four double fields and
     * truncating each toward zero, so 10.9 becomes 10 and -0.5 becomes 0, then applies
     * ScreenScaling. On failure the error is logged and the partly filled, unscaled rectangle is
     * returned.
     */
    private Rectangle toRectangle(Object rect) {
        Rectangle bounds = new Rectangle();
        try {
            bounds.x = (int) xField.getDouble(rect);
            bounds.y = (int) yField.getDouble(rect);
            bounds.width = (int) widthField.getDouble(rect);
            bounds.height = (int) heightField.getDouble(rect);
            bounds = ScreenScaling.scaleRectangleReflected(bounds);
        } catch (Exception e) {
            Log.logError(new StringBuilder().insert(
                    0, 
                    IdentityWeakReference.resolveKey("")).append(
                            e).toString());
            e.printStackTrace(System.err);
        }
        return bounds;
    }

    /**
     * Tests one node against one rule. The class name must pass rule.matchesName, and then each
     * remaining entry of rule.rules maps a property key to a TextMatcher applied to the node's
     * value for that key. Values come from two optional no-argument methods, and a missing value
     * is passed to the matcher as null.
     */
    private boolean matches(Object obj, Rule rule) {
        String cName = obj.getClass().getSimpleName();
        
        // Anonymous classes have an empty simple name, so the class name after the last dot is
        // used instead.
        if (cName.isEmpty()) {
            cName = obj.getClass().getName();
            int ind = cName.lastIndexOf('.');
            if (ind != -1) {
                cName = cName.substring(ind + 1);
            }
        }
        
        Map propMap = new HashMap();
        try {
            Method gn = Reflection.findMethod(obj.getClass(), 
                    PortListener.decryptString(""), null);
            if (gn != null) {
                Object objName = gn.invoke(obj, null);
                if (objName != null) {
                    propMap.put("", objName.toString());
                }
            }
        } catch (Exception e) {}
        try {
            Method gt = Reflection.findMethod(obj.getClass(), 
                    IdentityWeakReference.resolveKey(""), null);
            if (gt != null) {
                Object objText = gt.invoke(obj, null);
                if (objText != null) {
                    propMap.put(PortListener.decryptString(""), objText.toString());
                }
            }
        } catch (Exception e) {}
        
        if (!rule.matchesName(cName)) {
            return false;
        }
        
        // Assumes rule.rules is non-null, unlike findInList, which tests it before use.
        for (Iterator it = rule.rules.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();

            String prop = (String) entry.getKey();
            
            // Entries whose key equals any of the resolved names in these two tests are skipped
            // and never checked against the node.
            if (IdentityWeakReference.resolveKey("").equals(prop) || 
                    PortListener.decryptString("").equals(prop)) {
                continue;
            }
            if (IdentityWeakReference.resolveKey("").equals(prop)) {
                continue;
            }
            String value = (String) propMap.get(prop);
            
            TextMatcher matcher = (TextMatcher) entry.getValue();
            if (!matcher.matches2(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * One path segment for obj, in this order: its class name between resolved delimiters, and its
     * index in the parent's child list, or 0 when there is no parent, obj is not found, or a
     * lookup fails. Then, when present and non-empty, come its text and its name, each after a
     * resolved separator.
     */
    private String describe(Object obj) {
        String className = obj.getClass().getSimpleName();
        if (className == null || className.length() == 0) {
            className = obj.getClass().getName();
            int ind = className.lastIndexOf('.');
            if (ind != -1) {
                className = className.substring(ind + 1);
            }
        }
        StringBuilder result = new StringBuilder().append(
                PortListener.decryptString("")).append(
                className).append(
                        IdentityWeakReference.resolveKey(""));

        int index = 0;
        try {
            if (getParent == null) {
                getParent = Reflection.findMethod(
                        Class.forName(PortListener.decryptString(""), 
                                true, Reflection.findContextClassLoader()), 
                        IdentityWeakReference.resolveKey(""), null);
            }
            Object parent = getParent.invoke(obj, null);
            if (parent != null) {
                if (getChildren == null) {
                    getChildren = Reflection.findMethodVerbose(
                            PortListener.decryptString(""), 
                            IdentityWeakReference.resolveKey(""), null);
                }
                List children = (List) getChildren.invoke(parent, null);
                if (children != null) {
                    index = children.indexOf(obj);
                    // indexOf uses equals, so an equal earlier sibling would report its index; a
                    // miss falls back to 0.
                    if (index == -1) {
                        index = 0;
                    }
                }
            }
        } catch (Exception e) {}
        result.append(PortListener.decryptString("")).append(index);
        
        Method getText = null;
        String value = null;
        try {
            getText = Reflection.findMethod(
                    obj.getClass(), 
                    IdentityWeakReference.resolveKey(""), null);
            if (getText != null) {
                Object objText = getText.invoke(obj, null);
                if (objText != null) {
                    value = objText.toString();
                }
            }
        } catch (Exception e) {}
        if ((value != null) && (value.length() > 0)) {
            // Text longer than 20 characters is cut to its first 20 and a resolved marker is
            // appended, so 25 characters keep 20; then every occurrence of one resolved substring
            // is replaced by another.
            if (value.length() > 20) {
                value = new StringBuilder().insert(
                        0, value.substring(0, 20)).append(
                        PortListener.decryptString("")).toString();
            }
            value = value.replace(IdentityWeakReference.resolveKey(""), 
                    PortListener.decryptString(""));
            result.append(IdentityWeakReference.resolveKey("")).append(
                    value).append("");
        }
        
        Method getName = null;
        String name = null;
        try {
            getName = Reflection.findMethod(
                    obj.getClass(), 
                    PortListener.decryptString(""), null);
            if (getName != null) {
                Object objName = getName.invoke(obj, null);
                if (objName != null) {
                    name = objName.toString();
                }
            }
        } catch (Exception e) {}
        if ((name != null) && (name.length() > 0)) {
            result.append(IdentityWeakReference.resolveKey("")).append(name);
        }
        
        result.append(PortListener.decryptString(""));
        return result.toString();
    }

    /**
     * Resolves a rule path to a node. The first rule selects among the top-level items, and a
     * one-rule path returns {item, empty rectangle}; longer paths search that item's state path
     * with findInList, starting at rule 1. Returns the found pair, {null} if some item matched but
     * no full path was found, and null for an empty path, a missing iterator, or no matching item.
     */
    private Object[] findByName(String name) {
        List rules = RuleParser.parseRules(name);
        if (rules.isEmpty()) {
            return null;
        }

        Iterator it = getIterator();
        if (it == null) {
            return null;
        }

        Rule rule = (Rule) rules.get(0);
        
        // Counts only matching items, 0-based: an order of 2 picks the third matching item, and -1
        // picks the first.
        int ruleIndex = rule.order != -1 ? rule.order : 0;

        int ind = 0;
        boolean complete = false;
        while (it.hasNext()) {
            Object root = it.next();
            
            if (!matches(root, rule)) {
                continue;
            }
            complete = true;
            // Only the chosen match is searched; later matches just advance ind past ruleIndex.
            if (ind == ruleIndex) {
                if (rules.size() == 1) {
                    return new Object[] {root, new Rectangle(0, 0, 0, 0)};
                }
                
                try {
                    if (getStateMethod == null) {
                        getStateMethod = Reflection.findMethod(
                                Class.forName(IdentityWeakReference.resolveKey(""), 
                                        true, Reflection.findContextClassLoader()), 
                                PortListener.decryptString(""), null);
                    }
                    Object state = getStateMethod.invoke(root, null);
                    if (state != null) {
                        if (getPath == null) {
                            getPath = Reflection.findMethod(
                                    Class.forName(IdentityWeakReference.resolveKey(""), 
                                            true, Reflection.findContextClassLoader()), 
                                    PortListener.decryptString(""), null);
                        }
                        Object path = getPath.invoke(state, null);
                        if (path != null) {
                            Object[] result = findInList(path, rules, 1);

                            if (result != null) {
                                return result;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ++ind;
        }
        // complete means at least one top-level item matched the first rule.
        if (complete) {
            return new Object[] {null};
        }

        return null;
    }

    /**
     * Cached by the opcode 107 element-text key.
     */
    static Class elementClass = null;
    static Method elementTextMethod = null;

    /**
     * Resolved in findAt's lookup batch and invoked by findHit on the hit object.
     */
    static Method getMinX = null, getMinY = null;

    /**
     * Hands this handler to the static method found in the constructor. Any throwable is printed
     * and stored in failure; throwables that are not Exceptions are wrapped in a new Exception.
     */
    @Override
    public void execute() {
        try {
            // A missing method is raised as an exception so it follows the same failure path as a
            // failed call.
            if (runnableMethod == null) {
                throw new Exception(PortListener.decryptString(""));
            }
            runnableMethod.invoke(null, new Object[] {this});
        } catch (Throwable e) {
            System.err.print(new StringBuilder().insert(0, 
                    IdentityWeakReference.resolveKey("")).append(
                    e).toString());
            e.printStackTrace(System.err);
            if ((e instanceof Exception)) {
                failure = ((Exception) e);
            } else {
                failure = new Exception(PortListener.decryptString(""), e);
            }
        }
    }

    static Method runnableMethod = null;

    /**
     * Runnable entry point; delegates to the superclass's executeOrRecordFailure.
     */
    @Override
    public void run() {
        executeOrRecordFailure();
    }
}
