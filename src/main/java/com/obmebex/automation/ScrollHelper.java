/*
 * Resolves an item inside a component, through reflection, from a filter's index or row condition,
 * from a screen point, or on request of a named property. It reports that item's scaled screen
 * rectangle. accepts(component, filter) and hitTest store the matched 0-based index in a static
 * map keyed by component. getProperty and describeComponent later read that index, so a match or
 * hit must come before them. findViewport, getItemCount and findItemBounds are shared by most
 * paths, and each tries several reflective methods or fields in turn before falling back.
 * Reflection failures are mostly logged and turned into null, 0 or -1.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * Handles components whose items are located and scrolled to through reflection on their view.
 */
public class ScrollHelper implements ComboBoxHandler {

    /**
     * Sole name that accepts(Object) compares the component's runtime class name against, so it
     * decides whether any other entry point proceeds.
     */
    private static final String EMPTY = "";

    // Shared across all instances: for each component, the index of the item last matched or hit.
    private static final Map pendingIndex = new WeakHashMap();

    /**
     * Compares the fully qualified runtime class name exactly, so subclasses of the target class
     * are not accepted; null yields false before getClass is reached.
     */
    @Override
    public boolean accepts(Object component) {
        if (component == null) {
            return false;
        }
        return EMPTY.equals(component.getClass().getName());
    }

    /**
     * Clears any cached index first, so a failed match never leaves a stale index from an earlier
     * call. With neither the index nor the row condition present, the component matches and no
     * index is cached.
     */
    @Override
    public boolean accepts(Object component, Filter filter) {
        if (!accepts(component)) {
            return false;
        }
        // A null filter name passes. A non-null name must equal the decoded constant or this
        // handler's name, otherwise the filter targets another handler.
        if (filter.name != null && !filter.name.equals(StringDecoder.decode(""))
                && !filter.name.equals(getHandlerName())) {
            return false;
        }

        setCachedIndex(component, null);

        Condition idxCond = (Condition) filter.conditions.get(TextDecoder.decode(""));
        Condition rowCond = (Condition) filter.conditions.get("");
        if (idxCond == null && rowCond == null) {
            return true;
        }

        int itemCount = getItemCount(component);
        Log.logDebug(String.format(
                StringDecoder.decode(""),
                Integer.toHexString(component.hashCode()),
                itemCount));

        // resolved separates 'no index found' from a legitimate index, since matchIndex starts at
        // the -1 sentinel.
        int matchIndex = -1;
        boolean resolved = false;
        // The index condition takes precedence; when it parses, the row condition is not used to
        // compute matchIndex but is still checked below.
        if (idxCond != null) {
            try {
                int requested = Integer.parseInt(idxCond.expected);
                // Negative indexes count from the end: -1 with 5 items gives 4, and -6 gives -1,
                // which the range check then rejects.
                if (requested < 0) {
                    requested += itemCount;
                }
                matchIndex = requested;
                resolved = true;
            } catch (NumberFormatException nfe) {
                Log.logDebug(TextDecoder.decode("") + idxCond.expected);
                return false;
            }
        }

        if (!resolved && rowCond != null) {
            try {
                // Row labels are 1-based, so a label of 3 selects index 2 and a label of 0 becomes
                // -1 and fails the range check.
                int label = Integer.parseInt(rowCond.expected);
                matchIndex = label - 1;
                resolved = true;
            } catch (NumberFormatException nfe) {
                return false;
            }
        }

        if (!resolved) {
            return false;
        }

        // With an item count of 0, every index fails here, so an empty or unreadable component
        // never matches an index or row.
        if (matchIndex < 0 || matchIndex >= itemCount) {
            Log.logDebug(StringDecoder.decode("") + matchIndex + TextDecoder.decode("") + (itemCount - 1)
                    + StringDecoder.decode(""));
            return false;
        }

        // Runs even when the index came from the index condition, so both conditions must agree:
        // index 2 is tested as the row text "3" through matches2.
        if (rowCond != null) {
            String candidate = String.valueOf(matchIndex + 1);
            if (!rowCond.matches2(candidate)) {
                Log.logDebug(
                        TextDecoder.decode("") + rowCond.expected + StringDecoder.decode("") + candidate);
                return false;
            }
        }

        // Only a fully validated index reaches the shared cache that getProperty(Object, Filter)
        // later reads.
        setCachedIndex(component, matchIndex);
        return true;
    }

    /**
     * Ignores the selector and relies on the index cached by a prior accepts or hitTest. It
     * scrolls the item into view before measuring, then converts its component-local origin to
     * screen coordinates and scales it. It returns the component with that rectangle, or null when
     * nothing is cached or the bounds cannot be found.
     */
    @Override
    public Object[] getProperty(Object component, Filter selector) {
        if (!accepts(component)) {
            return null;
        }
        Integer index = getCachedIndex(component);
        if (index == null || index < 0) {
            return null;
        }
        scrollToRow(component, index);
        Rectangle bounds = findItemBounds(component, index, 0);
        if (bounds != null) {
            Point onScreen = new Point(bounds.x, bounds.y);
            SwingUtilities.convertPointToScreen(onScreen, (Component) component);
            bounds.setLocation(onScreen);
            Rectangle scaled = RectangleUtil.scaleRectangle(bounds);
            return new Object[]{component, scaled};
        }
        return null;
    }

    /**
     * Property names are matched case-insensitively in sequence. A branch that finds nothing to
     * return falls through to the later checks, and the method ends in null. Any exception is
     * logged and also yields null.
     */
    @Override
    public Object[] getProperty(Object component, String propertyName) {
        try {
            if (TextDecoder.decode("").equalsIgnoreCase(propertyName)) {
                return new Object[]{component.getClass().getName()};
            }
            if ("".equalsIgnoreCase(propertyName) || "".equalsIgnoreCase(propertyName)) {
                return new Object[]{getItemCount(component)};
            }
            // The row is reported 1-based as a string, so cached index 4 gives "5"; without a
            // cached index this branch returns nothing.
            if ("".equalsIgnoreCase(propertyName)) {
                Integer cached = getCachedIndex(component);
                if (cached != null && cached != -1) {
                    return new Object[]{String.valueOf(cached + 1)};
                }
            }
            // Without a cached item the whole component's scaled screen bounds are returned.
            // Otherwise it returns the item rectangle, moved to screen coordinates and scaled, as
            // four separate values: x, y, width and height.
            if ("".equalsIgnoreCase(propertyName) || StringDecoder.decode("").equalsIgnoreCase(propertyName)) {
                Integer cached = getCachedIndex(component);
                if (cached == null || cached == -1) {
                    Rectangle area = getScreenBounds((Component) component);
                    return new Object[]{area.x, area.y, area.width, area.height};
                }
                Rectangle item = findItemBounds(component, cached, 0);
                if (item != null) {
                    Point onScreen = new Point(item.x, item.y);
                    SwingUtilities.convertPointToScreen(onScreen, (Component) component);
                    Rectangle scaled = RectangleUtil.scaleRectangle(new Rectangle(onScreen.x, onScreen.y, item.width, item.height));
                    return new Object[]{scaled.x, scaled.y, scaled.width, scaled.height};
                }
            }
            if (TextDecoder.decode("").equalsIgnoreCase(propertyName)) {
                return new Object[]{describeComponent(component)};
            }
            // Scrolls and refreshes the viewport before computing the offset, because
            // computeOffset reads rows that the refresh may have loaded.
            if (StringDecoder.decode("").equalsIgnoreCase(propertyName)) {
                Object viewport = findViewport(component);
                if (viewport != null) {
                    refreshComponent(viewport, component);
                    int offset = computeOffset(viewport, component);
                    return new Object[]{offset};
                }
            }
        } catch (Exception ex) {
            Log.logDebug(TextDecoder.decode("") + ex);
        }
        return null;
    }

    /**
     * Only one property name has an effect: it runs the same refresh and offset computation as the
     * getter and discards the offset. The value argument is not used.
     */
    @Override
    public void setProperty(final Object component, final String propertyName, final Object value) {
        if (StringDecoder.decode("").equalsIgnoreCase(propertyName)) {
            final Object viewport = findViewport(component);
            if (viewport != null) {
                refreshComponent(viewport, component);
                computeOffset(viewport, component);
            }
        }
    }

    /**
     * Returns the root with either the hit item's scaled screen rectangle or the root's own scaled
     * bounds. The cached index is set to the hit row or cleared, so later property reads follow
     * the last hit.
     */
    @Override
    public Object[] hitTest(Component virtualRoot, int screenX, int screenY) {
        try {
            Log.logDebug(
                    String.format(
                            StringDecoder.decode(""),
                            Integer.toHexString(virtualRoot.hashCode())));

            // The lookup methods take component-local coordinates, so the screen point is
            // converted against the root first.
            Point local = new Point(screenX, screenY);
            SwingUtilities.convertPointFromScreen(local, virtualRoot);

            Object cell = null;
            // getMethod finds public methods only, and the second name is tried only when the
            // first is missing. If neither exists the hit fails with null; an exception thrown
            // inside the invoked method goes to the outer catch instead.
            try {
                Method m = virtualRoot.getClass().getMethod(TextDecoder.decode(""), int.class, int.class);
                cell = m.invoke(virtualRoot, local.x, local.y);
            } catch (NoSuchMethodException nsme) {
                try {
                    Method m = virtualRoot.getClass().getMethod(StringDecoder.decode(""), int.class, int.class);
                    cell = m.invoke(virtualRoot, local.x, local.y);
                } catch (NoSuchMethodException second) {
                    Log.logDebug(TextDecoder.decode(""));
                    return null;
                }
            }

            int row = -1;
            int col = -1;
            // Row and column are public int fields on the returned cell object. Each is read
            // independently, and a failure leaves that value at -1.
            if (cell != null) {
                try {
                    Field rowField = cell.getClass().getField(StringDecoder.decode(""));
                    row = rowField.getInt(cell);
                } catch (Throwable ignore) {
                    Log.logDebug(TextDecoder.decode("") + ignore);
                }
                try {
                    Field colField = cell.getClass().getField(StringDecoder.decode(""));
                    col = colField.getInt(cell);
                } catch (Throwable ignore) {
                    Log.logDebug(TextDecoder.decode("") + ignore);
                }
            }

            Rectangle area = null;
            // Without a row no item bounds are looked up. A column left at -1 is still passed to
            // findItemBounds when only the column read failed.
            if (row != -1) {
                try {
                    Rectangle item = findItemBounds(virtualRoot, row, col);
                    if (item != null) {
                        Point onScreen = new Point(item.x, item.y);
                        SwingUtilities.convertPointToScreen(onScreen, virtualRoot);
                        area = RectangleUtil.scaleRectangle(new Rectangle(onScreen.x, onScreen.y, item.width, item.height));
                        setCachedIndex(virtualRoot, row);
                    }
                } catch (Throwable t) {
                    Log.logDebug(StringDecoder.decode("") + t);
                }
            }

            // Covers a missing row, missing item bounds and a failed lookup alike. The cache is
            // cleared so no earlier index is reported for this miss.
            if (area == null) {
                area = getScreenBounds(virtualRoot);
                setCachedIndex(virtualRoot, null);
            }

            return new Object[]{virtualRoot, area};
        } catch (Exception ex) {
            Log.logDebug(TextDecoder.decode("") + ex);
            return null;
        }
    }

    /**
     * Appends the cached index both 0-based and 1-based, so index 2 produces 2 and 3 between the
     * decoded separators. Without a cached index only the prefix and handler name appear.
     */
    @Override
    public String describeComponent(Object component) {
        StringBuilder sb = new StringBuilder();
        sb.append(StringDecoder.decode("")).append(getHandlerName());
        Integer index = getCachedIndex(component);
        if (index != null && index != -1) {
            sb.append(TextDecoder.decode("")).append(index).append(StringDecoder.decode(""))
                    .append(index + 1).append(TextDecoder.decode(""));
        }
        return sb.toString();
    }

    @Override
    public String getHandlerName() {
        return TextDecoder.decode("");
    }

    /**
     * First asks the viewport for a count and accepts any non-negative value. Otherwise it reads a
     * model field, found through the class hierarchy, and tries two size methods in order. It
     * returns 0 when no field, model or method is found, or when reflection throws.
     */
    private int getItemCount(Object component) {
        Object viewport = findViewport(component);
        if (viewport != null) {
            try {
                Method m = viewport.getClass().getMethod(StringDecoder.decode(""));
                Integer count = (Integer) m.invoke(viewport);
                if (count != null && count >= 0) {
                    return count;
                }
            } catch (Exception ignore) {
                // fall back to the model
            }
        }

        try {
            Field modelField = findField(component.getClass(), TextDecoder.decode(""));
            if (modelField == null) {
                return 0;
            }
            modelField.setAccessible(true);
            Object model = modelField.get(component);
            if (model == null) {
                return 0;
            }

            // Only a missing method moves on to the second size method; any other failure reaches
            // the outer catch and gives 0.
            try {
                Method rowCount = model.getClass().getMethod(StringDecoder.decode(""));
                Integer value = (Integer) rowCount.invoke(model);
                if (value != null) {
                    Log.logDebug(String.format(TextDecoder.decode(""), value));
                    return value;
                }
            } catch (NoSuchMethodException ignore) {
                // try the next size method
            }

            try {
                Method size = model.getClass().getMethod(StringDecoder.decode(""));
                Integer value = (Integer) size.invoke(model);
                if (value == null) {
                    return 0;
                }
                Log.logDebug(String.format(TextDecoder.decode(""), value));
                return value;
            } catch (NoSuchMethodException ignore) {
                return 0;
            }
        } catch (Exception ex) {
            Log.logDebug(StringDecoder.decode("") + ex);
            return 0;
        }
    }

    /**
     * Tries, in order, a public no-arg method, two fields declared directly on the runtime class
     * (inherited ones are not searched), and then the parent chain. The first non-null result
     * wins.
     */
    private static Object findViewport(Object component) {
        try {
            Method method = component.getClass().getMethod(StringDecoder.decode(""));
            Object value = method.invoke(component);
            if (value != null) {
                return value;
            }
        } catch (Throwable ignore) {
            // ignore
        }

        try {
            Field field = component.getClass().getDeclaredField(TextDecoder.decode(""));
            field.setAccessible(true);
            Object value = field.get(component);
            if (value != null) {
                return value;
            }
        } catch (Exception ignore) {
            // ignore
        }

        try {
            Field field = component.getClass().getDeclaredField(StringDecoder.decode(""));
            field.setAccessible(true);
            Object value = field.get(component);
            if (value != null) {
                return value;
            }
        } catch (Exception ignore) {
            // ignore
        }

        // Walks up the Swing hierarchy and returns the nearest ancestor whose class name contains
        // the decoded text; it reaches null at the top of the hierarchy.
        if (component instanceof Component) {
            Container container = ((Component) component).getParent();
            while (container != null) {
                if (container.getClass().getName().contains(TextDecoder.decode(""))) {
                    return container;
                }
                container = container.getParent();
            }
        }

        return null;
    }

    /**
     * Only the width and height of getBounds are used. The origin comes from converting (0,0) to
     * screen coordinates, and it stays at (0,0) when the conversion throws, for example for a
     * component not on screen.
     */
    private static Rectangle getScreenBounds(Component component) {
        Rectangle bounds = component.getBounds();
        Point origin = new Point(0, 0);
        try {
            SwingUtilities.convertPointToScreen(origin, component);
        } catch (Throwable ignore) {
            // non-realized components cannot be converted
        }
        bounds = new Rectangle(origin.x, origin.y, bounds.width, bounds.height);
        return RectangleUtil.scaleRectangle(bounds);
    }

    /**
     * Both null and -1 store null, so callers see one 'no index' value. The key stays in the map
     * until the WeakHashMap drops it with the component.
     */
    private void setCachedIndex(Object component, Integer index) {
        if (index == null || index == -1) {
            pendingIndex.put(component, null);
            return;
        }
        pendingIndex.put(component, index);
    }

    private Integer getCachedIndex(Object component) {
        return (Integer) pendingIndex.get(component);
    }

    /**
     * Prefers a viewport method called with the index and column 0. Only when that method is
     * missing does it fall back to scrollRectToVisible on the item bounds, which works for
     * JComponent instances only.
     */
    private void scrollToRow(Object component, int index) {
        try {
            Object viewport = findViewport(component);
            if (viewport == null) {
                return;
            }
            try {
                Method scroll = viewport.getClass().getMethod(TextDecoder.decode(""), int.class, int.class);
                scroll.invoke(viewport, index, 0);
            } catch (NoSuchMethodException ex) {
                Rectangle bounds = findItemBounds(component, index, 0);
                if (bounds != null && component instanceof JComponent) {
                    ((JComponent) component).scrollRectToVisible(bounds);
                }
            }
        } catch (Exception ex) {
            Log.logDebug(StringDecoder.decode("") + ex);
        }
    }

    /**
     * Three strategies in order: a public method taking index, column and true; a two-argument
     * method; and a computation from fields and a layout object. A failed call or a non-Rectangle
     * result moves on to the next strategy.
     */
    private Rectangle findItemBounds(Object component, int index, int column) {
        try {
            Method method = component.getClass().getMethod(StringDecoder.decode(""), int.class, int.class, boolean.class);
            Object cell = method.invoke(component, index, column, true);
            return (Rectangle) cell;
        } catch (Exception primaryError) {
            try {
                Method alt = component.getClass().getMethod(TextDecoder.decode(""), int.class, int.class);
                return (Rectangle) alt.invoke(component, index, column);
            } catch (Exception secondaryError) {
                try {
                    Field stateField = findField(component.getClass(), StringDecoder.decode(""));
                    Field baseRowField = findField(component.getClass(), TextDecoder.decode(""));
                    Field modelField = findField(component.getClass(), StringDecoder.decode(""));
                    Field layoutField = findField(component.getClass(), TextDecoder.decode(""));
                    // All four fields must exist somewhere in the class hierarchy, or the
                    // computation is not attempted.
                    if (stateField == null || baseRowField == null || modelField == null || layoutField == null) {
                        return null;
                    }
                    stateField.setAccessible(true);
                    baseRowField.setAccessible(true);
                    modelField.setAccessible(true);
                    layoutField.setAccessible(true);
                    int baseRow = baseRowField.getInt(component);
                    Object model = modelField.get(component);
                    Object layout = layoutField.get(component);
                    if (model == null || layout == null) {
                        return null;
                    }
                    Method spanMethod = layout.getClass().getMethod(StringDecoder.decode(""), int.class, int.class);
                    Method heightMethod = layout.getClass().getMethod(TextDecoder.decode(""), int.class);
                    // rows before the requested one give its vertical position
                    int y = 0;
                    // For rows after baseRow, y is the span from baseRow to index-1: baseRow 3 and
                    // index 6 give span(3, 5). Rows at or before baseRow stay at y 0.
                    if (index > baseRow) {
                        y = (Integer) spanMethod.invoke(layout, baseRow, index - 1);
                    }
                    int height = (Integer) heightMethod.invoke(layout, index);
                    int x = 0;
                    int width = 0;
                    // x is always 0 and the width spans the whole component. The column is not
                    // used by this strategy, so the rectangle covers the full row.
                    if (component instanceof Component) {
                        width = ((Component) component).getWidth();
                    } else {
                        try {
                            Method widthMethod = component.getClass().getMethod(StringDecoder.decode(""));
                            width = (Integer) widthMethod.invoke(component);
                        } catch (Exception ignore) {
                            // ignore
                        }
                    }
                    return new Rectangle(x, y, width, height);
                } catch (Exception fallback) {
                    Log.logDebug(TextDecoder.decode("") + fallback);
                    return null;
                }
            }
        }
    }

    /**
     * Searches declared fields from the given class up through its superclasses and returns the
     * nearest declaration, or null when none of the classes declares the name.
     */
    private Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignore) {
                // try the superclass next
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Scrolls the viewport's bar to its end first, then asks the viewport's view to scroll through
     * its own method. Failing that it tries a selection move, and after that a range selection
     * followed by the viewport's fill method. Each step is reached only when the previous one
     * fails.
     */
    private void refreshComponent(Object viewport, Object component) {
        scrollToEnd(viewport);
        try {
            Method viewMethod = viewport.getClass().getMethod(TextDecoder.decode(""));
            Object view = viewMethod.invoke(viewport);
            if (view == null) {
                return;
            }
            try {
                Method standardScroll = view.getClass().getMethod(StringDecoder.decode(""));
                standardScroll.invoke(view);
                return;
            } catch (NoSuchMethodException nsme) {
                // fall back to the selection-based approach
            }
            try {
                Method moveSelectionTo = view.getClass().getMethod(TextDecoder.decode(""), int.class, int.class, int.class);
                moveSelectionTo.invoke(view, 0, 0, 8);
                Method scrollDown = viewport.getClass().getMethod(StringDecoder.decode(""));
                scrollDown.invoke(viewport);
            } catch (Exception legacy) {
                try {
                    Method rowMethod = viewport.getClass().getMethod(TextDecoder.decode(""));
                    Method countMethod = viewport.getClass().getMethod(StringDecoder.decode(""));
                    Integer selectedRow = (Integer) rowMethod.invoke(viewport);
                    Integer count = (Integer) countMethod.invoke(viewport);
                    // A non-positive selected row is replaced by the item count, so the range
                    // selection below ends at the last item instead of row -1.
                    if (selectedRow == null || selectedRow <= 0) {
                        selectedRow = getItemCount(component);
                    }
                    if (selectedRow == null || count == null || selectedRow <= 0 || count <= 0) {
                        return;
                    }

                    // The four-argument method is looked up before the five-argument one is tried.
                    // If it is missing, the whole branch ends in the catch, even when the
                    // five-argument method exists.
                    Method selectMethod = view.getClass().getMethod(TextDecoder.decode(""), int.class, int.class, int.class, int.class);
                    try {
                        Method extendedSelect = view.getClass().getMethod(StringDecoder.decode(""), int.class, int.class, int.class, int.class, int.class);
                        extendedSelect.invoke(view,
                                0,
                                0,
                                selectedRow - 1,
                                count - 1,
                                15);
                    } catch (Exception inner) {
                        selectMethod.invoke(view, 0, 0, selectedRow - 1, count - 1);
                    }

                    Method fillMethod = viewport.getClass().getMethod(TextDecoder.decode(""));
                    fillMethod.invoke(viewport);
                    return;
                } catch (Exception done) {
                    Log.logDebug(StringDecoder.decode("") + done);
                    return;
                }
            }
        } catch (Exception ex) {
            Log.logDebug(TextDecoder.decode("") + ex);
        }
    }

    /**
     * Follows viewport, header, popup and scroll bar through reflection; a null at any step ends
     * the method quietly.
     */
    private void scrollToEnd(Object component) {
        try {
            Method headerMethod = component.getClass().getMethod(TextDecoder.decode(""));
            Object header = headerMethod.invoke(component);
            if (header == null) {
                return;
            }
            Method popupMenu = header.getClass().getMethod(StringDecoder.decode(""), int.class);
            Object popup = popupMenu.invoke(header, 1);
            if (popup == null) {
                return;
            }
            Method scrollBarMethod = popup.getClass().getMethod(TextDecoder.decode(""));
            Object scrollBar = scrollBarMethod.invoke(popup);
            if (scrollBar instanceof JScrollBar) {
                JScrollBar target = (JScrollBar) scrollBar;
                int countRepeat = 0;
                int remaining = 0;
                long startedAt = System.currentTimeMillis();
                int attempts = 0;
                // keep scrolling to the bottom until the maximum stops growing
                while (attempts < 2000) {
                    if (System.currentTimeMillis() - startedAt > 15000L) {
                        return;
                    }
                    int currentMax = target.getMaximum();
                    int extent = target.getModel().getExtent();
                    // The -1 tolerates the value resting one unit short of the maximum.
                    if (target.getValue() + extent >= currentMax - 1) {
                        if (currentMax != countRepeat) {
                            remaining = 0;
                        } else {
                            remaining++;
                            if (remaining >= 2) {
                                return;
                            }
                        }
                    } else {
                        remaining = 0;
                    }
                    countRepeat = currentMax;
                    attempts++;
                    target.setValue(currentMax);
                }
            }
        } catch (Exception ex) {
            Log.logDebug(StringDecoder.decode("") + ex);
        }
    }

    /**
     * Walks the view's rows and sums bottom - height + 1 for each, so a row with bottom 9 and
     * height 5 adds 5. The total is capped at the item count. It returns -1 when there is no view
     * or when reflection fails, including a null row count.
     */
    private int computeOffset(Object viewport, Object component) {
        try {
            Method viewMethod = viewport.getClass().getMethod(StringDecoder.decode(""));
            Object view = viewMethod.invoke(viewport);
            int itemCount = getItemCount(component);

            if (view != null) {
                Method rowCount = view.getClass().getMethod(TextDecoder.decode(""));
                Integer count = (Integer) rowCount.invoke(view);

                Method getRowMethod = view.getClass().getMethod(StringDecoder.decode(""), int.class);
                int total = 0;
                for (int rowIndex = 0; rowIndex < count; rowIndex++) {
                    Object rowObj = getRowMethod.invoke(view, rowIndex);
                    if (rowObj == null) {
                        continue;
                    }
                    Method getReentrancyMethod = rowObj.getClass().getMethod(TextDecoder.decode(""));
                    int flags = (Integer) getReentrancyMethod.invoke(rowObj);
                    // A row with either flag bit makes the total equal the full item count and
                    // stops the walk.
                    if ((flags & 8) != 0 || (flags & 4) != 0) {
                        total = itemCount;
                        break;
                    }
                    Method getHeightMethod = rowObj.getClass().getMethod(StringDecoder.decode(""));
                    Method getBoundsMethod = rowObj.getClass().getMethod(TextDecoder.decode(""));
                    Integer height = (Integer) getHeightMethod.invoke(rowObj);
                    Integer bottom = (Integer) getBoundsMethod.invoke(rowObj);
                    if (height != null && bottom != null) {
                        total += bottom - height + 1;
                    }
                }
                if (total > itemCount) {
                    total = itemCount;
                }
                Log.logDebug(StringDecoder.decode("") + count + TextDecoder.decode("") + total);
                return total;
            }
            return -1;
        } catch (Exception ex) {
            Log.logDebug(StringDecoder.decode("") + ex);
            return -1;
        }
    }
}
