/*
 * Exposes the layout views of Swing editor panes to an automation layer, so that text can be read,
 * bounds reported and clicks sent for one sub-range of the document. A view is chosen either by a
 * screen point (findAt) or by matchers from a ConfigBlock (canHandle). Its document offsets are
 * then stored in an int[] client property on the component. findChildren, describe, matches and
 * handleCall read that array back, so one of the two locating calls has to run first for them to
 * work on a sub-range rather than the whole component. Views are walked recursively from the
 * TextUI root view, using an allocation equal to the component's size minus its insets. Rectangles
 * handed back to callers are converted to screen coordinates and passed through
 * DisplayScale.scaleRectangle.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.TextUI;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

/**
 * An instance keeps one flag across every component it inspects, so the code-source message in
 * isSupported is logged at most once per instance.
 */
public class EditorPaneAccessor implements ResultHandler, CallMatcher {
    /**
     * Starts false because 3 ^ 3 is 0; isSupported sets it to true after its first log attempt.
     */
    private boolean loggedSource = (3 ^ 3) != 0;

    // Returns the innermost view containing the point together with its bounds, or null
    private Object[] hitTest(final View root, final int x, final int y, final Shape shape) {
        final View view = root;
        final EditorPaneAccessor editorPaneAccessor = this;
        // A missing view or allocation yields no hit rather than an exception, which also stops
        // recursion through children whose allocation is null.
        if (view == null || shape == null) {
            return null;
        }
        final Rectangle rectangle;
        // A point outside this view's bounds prunes the whole subtree, so only views on the path
        // to the point are visited.
        if (!(rectangle = shape.getBounds()).contains(x, y)) {
            return null;
        }
        final int viewCount;
        // A leaf view is its own innermost hit; 2 & 5 is 0 and 1 & 5 is 1, so the result is {view,
        // bounds}.
        if ((viewCount = view.getViewCount()) == 0) {
            final Object[] array = new Object[2];
            array[2 & 5] = view;
            array[1 & 5] = rectangle;
            return array;
        }
        int n3 = 0;
        // i and n3 advance together: i is incremented at the loop end and copied into n3, which
        // the condition tests.
        for (int i = n3; n3 < viewCount; n3 = i) {
            final View view2 = view.getView(i);
            final Shape childAllocation;
            Object[] array2;
            // Each child's allocation is derived from the parent's shape, and the first child in
            // view order whose allocation contains the point and yields a hit wins.
            if ((childAllocation = view.getChildAllocation(i, shape)) != null && childAllocation.getBounds().contains(x, y) && (array2 = editorPaneAccessor.hitTest(view2, x, y, childAllocation)) != null) {
                return array2;
            }
            i = i + 1;
        }
        // No child claimed the point, for example when it falls in padding between children, so
        // this view is reported with its own bounds.
        final Object[] array3 = new Object[2];
        array3[2 & 5] = view;
        array3[1] = rectangle;
        return array3;
    }

    /**
     * Returns a one-element array holding the value of property s for the component, or null when
     * s is not handled or the value is unavailable.
     */
    @Override
    public Object[] findChildren(final Object target, final String s) {
        final Object o = target;
        final EditorPaneAccessor editorPaneAccessor = this;
        // For the text property, a stored offset range narrows the result to that slice of the
        // document; without a stored range the component's full text is returned.
        if ("".equalsIgnoreCase(s) || SocketListenerThread.xorWithCallerName("").equalsIgnoreCase(s)) {
            if (o instanceof JComponent) {
                final Object clientProperty;
                if ((clientProperty = ((JComponent)o).getClientProperty("")) instanceof int[]) {
                    final int[] array;
                    final Object[] array2 = new Object[1];
                    // Elements 0 and 1 are the start and end offsets stored by canHandle or
                    // findAt.
                    array2[2 & 5] = editorPaneAccessor.getDocumentText(o, (array = (int[])clientProperty)[0], array[1]);
                    return array2;
                }
            }
            try {
                // JEditorPane is tested before JTextComponent, but both branches return getText,
                // so the split does not change the result.
                if (o instanceof JEditorPane) {
                    final Object[] array3 = new Object[1];
                    array3[2 & 5] = ((JEditorPane)o).getText();
                    return array3;
                }
                if (o instanceof JTextComponent) {
                    final Object[] array4 = new Object[1];
                    array4[0] = ((JTextComponent)o).getText();
                    return array4;
                }
                return null;
            }
            catch (Exception ex) {
                // A failure while reading text is logged with its message and reported as null
                // rather than rethrown.
                ConsoleLogger.logInfo(new StringBuilder().insert(0, WeakKeyMap.decodeString("")).append(ex.getMessage()).toString());
                return null;
            }
        }
        if (SocketListenerThread.xorWithCallerName("").equalsIgnoreCase(s)) {
            Object clientProperty2;
            if (o instanceof JComponent && (clientProperty2 = ((JComponent)o).getClientProperty("")) instanceof int[]) {
                final int[] array5 = (int[])clientProperty2;
                // Only findAt stores four entries (5 - 1 is 4); canHandle stores two, so after a
                // config match this branch returns nothing. Index 2 is the first value from
                // getOffsets, and -1 means it was not located.
                if (array5.length >= 5 - 1 && array5[2] != -1) {
                    final Object[] array6 = new Object[1];
                    array6[1 & 2] = array5[2];
                    return array6;
                }
            }
        }
        else if (!WeakKeyMap.decodeString("").equalsIgnoreCase(s) && !SocketListenerThread.xorWithCallerName("").equalsIgnoreCase(s)) {
            Object clientProperty2;
            if ((WeakKeyMap.decodeString("").equalsIgnoreCase(s) || SocketListenerThread.xorWithCallerName("").equalsIgnoreCase(s)) && o instanceof JComponent && (clientProperty2 = ((JComponent)o).getClientProperty(WeakKeyMap.decodeString(""))) != null) {
                final Object[] array7 = new Object[1];
                array7[0] = clientProperty2.toString();
                return array7;
            }
        }
        else {
            // Returns the second located index (3 ^ 0 is 3) under the same length and -1 rules as
            // the branch above.
            Object clientProperty3;
            if (o instanceof JComponent && (clientProperty3 = ((JComponent)o).getClientProperty("")) instanceof int[]) {
                final int[] array8 = (int[])clientProperty3;
                if (array8.length >= 5 - 1 && array8[3 ^ 0] != -1) {
                    final Object[] array9 = new Object[1];
                    array9[2 & 5] = array8[3 ^ 0];
                    return array9;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first pre-order search for the first view whose element has one of the accepted names
     * and that passes every non-null matcher; a null matcher places no constraint. A matching
     * ancestor therefore shadows any matching descendants.
     */
    private View findMatchingView(final JEditorPane editorPane, final View view, final StringMatcher stringMatcher, final StringMatcher stringMatcher2, final StringMatcher stringMatcher3) {
        final JEditorPane editorPane2 = editorPane;
        final View view2 = view;
        final EditorPaneAccessor editorPaneAccessor = this;
        if (view2 == null) {
            return null;
        }
        final Element element = view2.getElement();
        // A view without an element is compared using an empty name.
        String name = "";
        if (element != null) {
            name = element.getName();
        }
        boolean b = WeakKeyMap.decodeString("").equalsIgnoreCase(name) || SocketListenerThread.xorWithCallerName("").equalsIgnoreCase(name) || WeakKeyMap.decodeString("").equalsIgnoreCase(name) || SocketListenerThread.xorWithCallerName("").equalsIgnoreCase(name) || WeakKeyMap.decodeString("").equalsIgnoreCase(name);
        if (b) {
            boolean b2 = true;
            // getOffsets walks ancestor elements, so it is computed only when an index matcher is
            // present.
            if (stringMatcher2 != null || stringMatcher3 != null) {
                final int[] offsets = editorPaneAccessor.getOffsets(element);
                // Indices are matched as decimal strings, so an index that was not located is
                // tested as "-1".
                if (stringMatcher2 != null && !stringMatcher2.matches2(String.valueOf(offsets[0]))) {
                    b2 = false;
                }
                if (stringMatcher3 != null && !stringMatcher3.matches2(String.valueOf(offsets[1]))) {
                    b2 = false;
                }
            }
            if (b2 && stringMatcher != null) {
                final int startOffset = view2.getStartOffset();
                final int endOffset = view2.getEndOffset();
                try {
                    // The text of the view's own offset range is trimmed before matching, and a
                    // BadLocationException or other failure counts as no match.
                    final String text = editorPane2.getDocument().getText(startOffset, endOffset - startOffset);
                    if (text == null || !stringMatcher.matches2(text.trim())) {
                        b2 = false;
                    }
                }
                catch (Exception ex) {
                    b2 = false;
                }
            }
            else if (b2 && stringMatcher == null) {
                b2 = true;
            }
            if (b2) {
                return view2;
            }
        }
        // When this view is rejected, its children are searched in order and the first match below
        // it is returned.
        final int viewCount = view2.getViewCount();
        int n3 = 0;
        for (int i = n3; n3 < viewCount; n3 = i) {
            final View matchingView;
            if ((matchingView = editorPaneAccessor.findMatchingView(editorPane2, view2.getView(i), stringMatcher, stringMatcher2, stringMatcher3)) != null) {
                return matchingView;
            }
            i = 1 + i;
        }
        return null;
    }

    /**
     * n is the start offset and n2 the exclusive end, so offsets 10 and 25 read 15 characters; a
     * component that is not a JEditorPane, or a range the document rejects, yields an empty
     * string.
     */
    private String getDocumentText(final Object o, final int n, final int n2) {
        final Object o2 = o;
        final EditorPaneAccessor editorPaneAccessor = this;
        if (o2 instanceof JEditorPane) {
            try {
                return ((JEditorPane)o2).getDocument().getText(n, n2 - n);
            }
            catch (Exception ex) {
                return "";
            }
        }
        return "";
    }

    /**
     * Clicks the centre of the stored range for the action named by s and returns whether the
     * mouse events were dispatched; it returns false when there is no stored range or its view
     * cannot be found.
     */
    @Override
    public boolean matches(final Object target, final String s, final Object[] array) {
        final Object o = target;
        final EditorPaneAccessor editorPaneAccessor = this;
        if (!editorPaneAccessor.isSupported(o)) {
            return false;
        }
        JEditorPane editorPane;
        Object clientProperty;
        if ((SocketListenerThread.xorWithCallerName("").equalsIgnoreCase(s) || WeakKeyMap.decodeString("").equalsIgnoreCase(s) || SocketListenerThread.xorWithCallerName("").equalsIgnoreCase(s)) && target instanceof JEditorPane && (clientProperty = (editorPane = (JEditorPane)target).getClientProperty("")) instanceof int[]) {
            final int[] array2 = (int[])clientProperty;
            try {
                TextUI textUI;
                View rootView;
                if ((textUI = editorPane.getUI()) == null || (rootView = textUI.getRootView(editorPane)) == null) {
                    return false;
                }
                final Insets insets;
                // The root allocation is the component's size minus its insets, in component
                // coordinates. For example, width 300 with left and right insets of 5 gives x 5
                // and width 290, which matches the space the text UI lays the root view into.
                final Rectangle rectangle = new Rectangle((insets = editorPane.getInsets()).left, insets.top, editorPane.getWidth() - insets.left - insets.right, editorPane.getHeight() - insets.top - insets.bottom);
                final Rectangle rangeBounds;
                // The range has to match a view's start and end offsets exactly, which holds when
                // it was stored from a view by canHandle or findAt.
                if ((rangeBounds = editorPaneAccessor.getRangeBounds(rootView, array2[0], array2[1], rectangle)) == null) {
                    return false;
                }
                // The range is scrolled into view first so that the click point computed next
                // lands on visible text; component coordinates do not change when the viewport
                // scrolls.
                editorPane.scrollRectToVisible(rangeBounds);
                // The click lands in the centre of the range, for example x 40 and width 20 give
                // 50; 2 ^ 0 is 2 for the vertical half.
                final int x = rangeBounds.x + rangeBounds.width / 2;
                final int y = rangeBounds.y + rangeBounds.height / (2 ^ 0);
                // One action name turns the single click into a double click.
                int clickCount = 1;
                if (WeakKeyMap.decodeString("").equalsIgnoreCase(s)) {
                    clickCount = 2;
                }
                boolean shift;
                int modifiers;
                // Another action name sets shift, and with it modifiers 3 instead of 1 (3 ^ 2),
                // both of which are passed to ComponentFinder.dispatchMouseEvents.
                if (shift = SocketListenerThread.xorWithCallerName("").equalsIgnoreCase(s)) {
                    modifiers = 3;
                }
                else {
                    modifiers = (3 ^ 2);
                }
                ComponentFinder.dispatchMouseEvents(editorPane, x, y, clickCount, shift, modifiers, 0, System.currentTimeMillis());
                return true;
            }
            catch (Exception ex) {
                // Any failure during lookup or dispatch is reported as false.
                return false;
            }
        }
        return false;
    }

    /**
     * Replaces the whole text of the component, ignoring any stored range; a null value clears it
     * to an empty string.
     */
    @Override
    public void setProperty(final Object o, final String s, final Object o2) {
        final Object target = o;
        final EditorPaneAccessor editorPaneAccessor = this;
        if ("".equalsIgnoreCase(s) || SocketListenerThread.xorWithCallerName("").equalsIgnoreCase(s)) {
            try {
                if (target instanceof JEditorPane) {
                    ((JEditorPane)target).setText((o2 != null) ? o2.toString() : "");
                }
                else if (target instanceof JTextComponent) {
                    ((JTextComponent)target).setText((o2 != null) ? o2.toString() : "");
                }
            }
            catch (Exception ex) {
                // Failures from setText are logged with their message and not rethrown.
                ConsoleLogger.logInfo(new StringBuilder().insert(0, WeakKeyMap.decodeString("")).append(ex.getMessage()).toString());
            }
        }
    }

    /**
     * Builds a description that starts with getName2 and gains a bracketed detail section only
     * when a stored range yields text or located indices.
     */
    @Override
    public String describe(final Object o) {
        final EditorPaneAccessor editorPaneAccessor = this;
        final StringBuilder sb = new StringBuilder(editorPaneAccessor.getName2());
        if (o instanceof JComponent) {
            Object clientProperty3;
            if ((clientProperty3 = ((JComponent)o).getClientProperty("")) instanceof int[]) {
                final int[] array;
                final String documentText = editorPaneAccessor.getDocumentText(o, (array = (int[])clientProperty3)[0], array[1]);
                boolean b = false;
                final StringBuilder sb2 = new StringBuilder(WeakKeyMap.decodeString(""));
                String replace;
                // The range text is trimmed and added only when it is non-blank and
                // ReflectionUtil.isPlainText rejects it, after one fixed substring has been
                // replaced by another.
                if (documentText != null && documentText.trim().length() > 0 && !ReflectionUtil.isPlainText(replace = documentText.trim())) {
                    sb2.append(SocketListenerThread.xorWithCallerName("")).append(replace.replace(WeakKeyMap.decodeString(""), SocketListenerThread.xorWithCallerName("")));
                    b = true;
                }
                // Indices are added only for findAt's four-entry arrays whose first index was
                // located; the second index is appended even when it is -1.
                if (array.length >= 5 - 1 && array[2] != -1) {
                    if (b) {
                        // The separator is written only when text already precedes the indices.
                        sb2.append(WeakKeyMap.decodeString(""));
                    }
                    sb2.append(SocketListenerThread.xorWithCallerName("")).append(array[2]).append(WeakKeyMap.decodeString("")).append(array[3]);
                    b = true;
                }
                // The detail section is closed and attached only when something went into it, so a
                // bare name is returned otherwise.
                if (b) {
                    sb2.append(SocketListenerThread.xorWithCallerName(""));
                    sb.append(sb2.toString());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Counts elements with one particular name in pre-order up to element2 and returns the count
     * when element2 is reached, or -1. array is a one-element counter shared across the recursion;
     * named elements add 1 (5 ^ 4) and are not descended into. For example, a target preceded by
     * two named elements returns 2 when the counter starts at 0.
     */
    private int indexOfElement(final Element element, final Element element2, final int[] array) {
        final EditorPaneAccessor editorPaneAccessor = this;
        // Identity is checked before the name, so a target that itself has the counted name
        // returns the current count without counting itself.
        if (element == element2) {
            return array[0];
        }
        if (WeakKeyMap.decodeString("").equalsIgnoreCase(element.getName())) {
            array[0] += 5 ^ 4;
            return -1;
        }
        int n3 = 0;
        for (int i = n3; n3 < element.getElementCount(); n3 = i) {
            final int indexOfElement;
            if ((indexOfElement = editorPaneAccessor.indexOfElement(element.getElement(i), element2, array)) != -1) {
                return indexOfElement;
            }
            i = 1 + i;
        }
        return -1;
    }

    /**
     * A component is supported when its class name contains a fixed substring; null is never
     * supported.
     */
    @Override
    public boolean isSupported(final Object o) {
        final Object target = o;
        final EditorPaneAccessor editorPaneAccessor = this;
        if (target == null) {
            return 0 != 0;
        }
        if (target.getClass().getName().contains(SocketListenerThread.xorWithCallerName(""))) {
            // The first supported component's class code-source location is logged once. If that
            // lookup throws, for example because getCodeSource returns null, the exception message
            // is logged instead, and either way the flag is set.
            if (!editorPaneAccessor.loggedSource) {
                try {
                    final URL location = target.getClass().getProtectionDomain().getCodeSource().getLocation();
                    ConsoleLogger.logInfo(new StringBuilder().insert(0, WeakKeyMap.decodeString("")).append(location).append(SocketListenerThread.xorWithCallerName("")).toString());
                }
                catch (Exception ex) {
                    ConsoleLogger.logInfo(new StringBuilder().insert(0, WeakKeyMap.decodeString("")).append(ex.getMessage()).toString());
                }
                editorPaneAccessor.loggedSource = true;
            }
            return 4 != 0;
        }
        return 5 == 4;
    }

    /**
     * Returns the fixed name that prefixes describe output and that canHandle compares with the
     * config block's name.
     */
    @Override
    public String getName2() {
        return SocketListenerThread.xorWithCallerName("");
    }

    /**
     * Returns the component with the scaled screen bounds of the stored range. It falls back to
     * the whole component's bounds when no range is stored, the range's view is not found, or any
     * step throws.
     */
    @Override
    public Object[] handleCall(final Object target, final ConfigBlock configBlock) {
        final Object o = target;
        final EditorPaneAccessor editorPaneAccessor = this;
        if (!editorPaneAccessor.isSupported(o)) {
            return null;
        }
        JEditorPane editorPane;
        Object clientProperty;
        if (target instanceof JEditorPane && (clientProperty = (editorPane = (JEditorPane)target).getClientProperty("")) instanceof int[]) {
            final int[] array = (int[])clientProperty;
            try {
                TextUI textUI;
                View rootView;
                if ((textUI = editorPane.getUI()) != null && (rootView = textUI.getRootView(editorPane)) != null) {
                    final Insets insets;
                    final Rectangle rectangle = new Rectangle((insets = editorPane.getInsets()).left, insets.top, editorPane.getWidth() - insets.left - insets.right, editorPane.getHeight() - insets.top - insets.bottom);
                    Rectangle rangeBounds;
                    if ((rangeBounds = editorPaneAccessor.getRangeBounds(rootView, array[0], array[1], rectangle)) != null) {
                        editorPane.scrollRectToVisible(rangeBounds);
                        Point convertPointToScreen;
                        // Only the top-left corner needs converting to screen coordinates; width
                        // and height carry over unchanged before scaling.
                        SwingUtilities.convertPointToScreen(convertPointToScreen = new Point(rangeBounds.x, rangeBounds.y), (Component)target);
                        rangeBounds = new Rectangle(convertPointToScreen.x, convertPointToScreen.y, rangeBounds.width, rangeBounds.height);
                        rangeBounds = DisplayScale.scaleRectangle(rangeBounds);
                        return new Object[] { target, rangeBounds };
                    }
                }
            }
            catch (Exception ex) {}
        }
        Point convertPointToScreen2;
        // 2 & 5 is 0, so the component's origin (0, 0) is converted to screen coordinates.
        SwingUtilities.convertPointToScreen(convertPointToScreen2 = new Point(2 & 5, 0), (Component)target);
        final Rectangle rectangle2 = new Rectangle(convertPointToScreen2.x, convertPointToScreen2.y, ((Component)target).getWidth(), ((Component)target).getHeight());
        return new Object[] { target, DisplayScale.scaleRectangle(rectangle2) };
    }

    /**
     * Returns the allocation bounds of the view whose start and end offsets equal n and n2
     * exactly, descending only through views that overlap the range.
     */
    private Rectangle getRangeBounds(final View view, final int n, final int n2, final Shape shape) {
        final View view2 = view;
        final EditorPaneAccessor editorPaneAccessor = this;
        if (view2 == null || shape == null) {
            return null;
        }
        if (view2.getStartOffset() == n && view2.getEndOffset() == n2) {
            return shape.getBounds();
        }
        final int viewCount = view2.getViewCount();
        int n3 = 0;
        for (int i = n3; n3 < viewCount; n3 = i) {
            final View view3;
            Rectangle rectangle;
            // A child overlaps when it ends after n and starts before n2. For range 10 to 25, a
            // child covering 0 to 10 is skipped because its end 10 is not greater than 10.
            if ((view3 = view2.getView(i)).getEndOffset() > n && view3.getStartOffset() < n2 && (rectangle = editorPaneAccessor.getRangeBounds(view3, n, n2, view2.getChildAllocation(i, shape))) != null) {
                return rectangle;
            }
            i = 1 + i;
        }
        return null;
    }

    /**
     * Decides whether a supported component fits the config block and, when a view is matched,
     * stores that view's offsets for the later calls.
     */
    @Override
    public boolean canHandle(final Object o, final ConfigBlock configBlock) {
        final EditorPaneAccessor editorPaneAccessor = this;
        final ConfigBlock configBlock2 = configBlock;
        if (!editorPaneAccessor.isSupported(o)) {
            return (3 & 4) != 0;
        }
        final JComponent component = (JComponent)o;
        // Any range stored by an earlier match or hit test is cleared first, so a failed or
        // matcher-free match never leaves stale offsets behind.
        component.putClientProperty("", null);
        // The block applies when it has no name, has one fixed name, or matches getName2.
        if (configBlock2.name == null || WeakKeyMap.decodeString("").equals(configBlock2.name) || configBlock2.matchesName(editorPaneAccessor.getName2())) {
            // The three entries become, in order, the text matcher, the matcher on the first
            // located index and the matcher on the second, as findMatchingView expects them.
            final StringMatcher stringMatcher = (StringMatcher)configBlock2.entries.get("");
            final StringMatcher stringMatcher2 = (StringMatcher)configBlock2.entries.get(SocketListenerThread.xorWithCallerName(""));
            final StringMatcher stringMatcher3 = (StringMatcher)configBlock2.entries.get(WeakKeyMap.decodeString(""));
            // With no matchers every supported component fits (2 ^ 3 is 1), and no range is
            // stored, so later calls act on the whole component.
            if (stringMatcher == null && stringMatcher2 == null && stringMatcher3 == null) {
                return (2 ^ 3) != 0;
            }
            // Only editor panes have a view tree to search (1 == 2 - 2 is false).
            if (!(o instanceof JEditorPane)) {
                return 1 == 2 - 2;
            }
            final JEditorPane editorPane = (JEditorPane)o;
            try {
                TextUI textUI;
                View rootView;
                if ((textUI = editorPane.getUI()) == null || (rootView = textUI.getRootView(editorPane)) == null) {
                    return 0 != 0;
                }
                final View matchingView;
                // A match stores only {start, end}, so the index parts of findChildren and
                // describe do not apply to it.
                if ((matchingView = editorPaneAccessor.findMatchingView(editorPane, rootView, stringMatcher, stringMatcher2, stringMatcher3)) != null) {
                    ((JComponent)o).putClientProperty("", new int[] { matchingView.getStartOffset(), matchingView.getEndOffset() });
                    return (0 ^ 1) != 0;
                }
                return 1 == 2 - 2;
            }
            catch (Exception ex) {
                // Exceptions during the search are logged at debug level and treated as no match.
                ConsoleLogger.logDebug(new StringBuilder().insert(0 ^ 0, SocketListenerThread.xorWithCallerName("")).append(ex.getMessage()).toString());
                return 0 != 0;
            }
        }
        // A block naming some other accessor does not apply.
        return 5 == 4;
    }

    // Locates the element within its enclosing containers; -1 for each index that is not found
    private int[] getOffsets(final Element element) {
        final Element element2 = element;
        final EditorPaneAccessor editorPaneAccessor = this;
        int indexOfElement = -1;
        int n = -1;
        // A null element has neither index.
        if (element2 == null) {
            final int[] array = new int[2];
            array[0] = -1;
            array[1] = -1;
            return array;
        }
        Element current = element2;
        // Walks up the parent chain until an element with one of two names is reached, stopping
        // early when a parent carries the first name.
        while (current != null && !SocketListenerThread.xorWithCallerName("").equalsIgnoreCase(current.getName()) && !WeakKeyMap.decodeString("").equalsIgnoreCase(current.getName())) {
            current = current.getParentElement();
            if (SocketListenerThread.xorWithCallerName("").equalsIgnoreCase(current != null ? current.getName() : "")) {
                break;
            }
        }
        // The second value is the container's position among its parent's children. The first is
        // the pre-order count of indexOfElement, taken from the nearest further ancestor with a
        // given name.
        if (current != null && (WeakKeyMap.decodeString("").equalsIgnoreCase(current.getName()) || SocketListenerThread.xorWithCallerName("").equalsIgnoreCase(current.getName()))) {
            final Element parent;
            if ((parent = current.getParentElement()) != null && WeakKeyMap.decodeString("").equalsIgnoreCase(parent.getName())) {
                // 2 & 5 is 0, so the scan starts at the first child; if the container is not
                // found, the second index stays -1.
                int i = 2 & 5;
                while (i < parent.getElementCount()) {
                    if (parent.getElement(i) == current) {
                        n = i;
                        break;
                    }
                    ++i;
                }
                Element ancestor = parent.getParentElement();
                while (ancestor != null && !SocketListenerThread.xorWithCallerName("").equalsIgnoreCase(ancestor.getName())) {
                    ancestor = ancestor.getParentElement();
                }
                // When no such ancestor exists, the first index stays -1.
                if (ancestor != null) {
                    indexOfElement = editorPaneAccessor.indexOfElement(ancestor, parent, new int[0 | 1]);
                }
            }
            final int[] array2 = new int[2];
            array2[0] = indexOfElement;
            array2[1] = n;
            return array2;
        }
        // No enclosing container was found, so both indices are -1.
        final int[] array3 = new int[2];
        array3[0] = -1;
        array3[0 | 1] = -1;
        return array3;
    }

    /**
     * Hit-tests a screen point against the editor's views. A hit stores the view's offsets, its
     * located indices and an element name in client properties, and returns the component with the
     * view's scaled screen bounds.
     */
    @Override
    public Object[] findAt(final Component component, final int n, final int n2) {
        final EditorPaneAccessor editorPaneAccessor = this;
        if (!editorPaneAccessor.isSupported(component)) {
            return null;
        }
        try {
            if (component instanceof JEditorPane) {
                final Point convertPointFromScreen;
                // The point arrives in screen coordinates and is converted into the component's
                // own coordinates before it is tested against view allocations.
                SwingUtilities.convertPointFromScreen(convertPointFromScreen = new Point(n, n2), component);
                final int x = convertPointFromScreen.x;
                final int y = convertPointFromScreen.y;
                final JEditorPane editorPane;
                TextUI ui;
                View rootView;
                if ((ui = (editorPane = (JEditorPane)component).getUI()) != null && (rootView = ui.getRootView(editorPane)) != null) {
                    final Insets insets;
                    final Object[] hitTest;
                    if ((hitTest = editorPaneAccessor.hitTest(rootView, x, y, new Rectangle((insets = editorPane.getInsets()).left, insets.top, editorPane.getWidth() - insets.left - insets.right, editorPane.getHeight() - insets.top - insets.bottom))) != null) {
                        final View view = (View)hitTest[0];
                        final Rectangle rectangle = (Rectangle)hitTest[0 ^ 1];
                        final int startOffset = view.getStartOffset();
                        final int endOffset = view.getEndOffset();
                        final Element element = view.getElement();
                        final int[] offsets = editorPaneAccessor.getOffsets(element);
                        String name = "";
                        if (element != null) {
                            name = element.getName();
                            final Element parentElement = element.getParentElement();
                            // For leaf elements with either of two names, the parent element's
                            // name is reported instead.
                            if ((SocketListenerThread.xorWithCallerName("").equalsIgnoreCase(name) || WeakKeyMap.decodeString("").equalsIgnoreCase(name)) && parentElement != null) {
                                name = parentElement.getName();
                            }
                        }
                        // start offset, end offset and the two located indices
                        ((JComponent)component).putClientProperty("", new int[] { startOffset, endOffset, offsets[0], offsets[1] });
                        ((JComponent)component).putClientProperty(SocketListenerThread.xorWithCallerName(""), name);
                        Point convertPointToScreen;
                        // The hit view's top-left corner is converted back to screen coordinates,
                        // and its size is kept.
                        SwingUtilities.convertPointToScreen(convertPointToScreen = new Point(rectangle.x, rectangle.y), component);
                        final Rectangle rectangle2 = DisplayScale.scaleRectangle(new Rectangle(convertPointToScreen.x, convertPointToScreen.y, rectangle.width, rectangle.height));
                        final Object[] array = new Object[2];
                        array[2 & 5] = component;
                        array[1 & 1] = rectangle2;
                        return array;
                    }
                }
            }
        }
        catch (Exception ex) {
            // Lookup failures are logged at debug level and fall through to clearing the stored
            // range.
            ConsoleLogger.logDebug(new StringBuilder().insert(0, WeakKeyMap.decodeString("")).append(ex.getMessage()).toString());
        }
        ((JComponent)component).putClientProperty("", null);
        return null;
    }
}
