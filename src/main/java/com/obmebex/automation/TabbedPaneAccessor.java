/*
 * Lets an automation layer find, describe, click and select individual tabs of Swing tabbed panes,
 * mainly panes whose UI delegate class matches TAB_UI_CLASS_NAME. The only state is a per-pane
 * client property holding a recorded tab index. accepts(component, filter) and hitTest write that
 * index, and getProperty, describeComponent, handle and setProperty read it. A filter match or hit
 * test should therefore come before handle, which refuses to act without a recorded tab. Tab
 * geometry and hit testing come from public methods of the UI delegate, invoked by reflection.
 * Their pane-relative rectangles are converted to screen coordinates and passed through
 * RectangleUtil.scaleRectangle.
 */
package com.obmebex.automation;

import com.obmebex.automation.awtmonitor.Internals;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.TabbedPaneUI;

/**
 * Holds no instance state of its own, because the chosen tab is stored on each pane, so one
 * accessor can serve many panes at once.
 */
public class TabbedPaneAccessor implements ComboBoxHandler, Callback {
    /**
     * Exact pane class names accepted even when the pane's UI delegate does not match. It has one
     * entry, resolved through Internals when the class loads.
     */
    private static final String[] TAB_CLASS_NAMES = new String[]{
        Internals.lookupName(""),
    };
    /**
     * Client-property key for the index of the last matched or hit tab. A missing value, or one
     * that is not an Integer, reads as -1.
     */
    private static final String RECORDED_INDEX_KEY = "Indeed_Recorded_Index";
    /**
     * Compared with the UI delegate's class name both exactly and as a prefix, so any class whose
     * name starts with it also passes.
     */
    private static final String TAB_UI_CLASS_NAME = "nc.ui.plaf.basic.BasicExtTabbedPaneUI";
    /**
     * Inner panel that holds the tabs. Lookups that land on it are redirected to its nearest
     * JTabbedPane ancestor.
     */
    private static final String SCROLL_PANEL_CLASS_NAME = "nc.ui.plaf.basic.BasicExtTabbedPaneUI$ScrollableTabPanel";

    /**
     * Returns {pane, scaled screen rectangle}: the recorded tab's bounds when a tab is recorded,
     * otherwise the whole pane's bounds. The whole pane is returned only when the filter has
     * neither an index-style condition nor a "text" condition. The scroll panel passes accepts,
     * but it is not a JTabbedPane, so it yields null here.
     */
    @Override
    public Object[] getProperty(Object component, Filter filter) {
        if (!accepts(component))
            return null;
        JTabbedPane tabbedPane = null;
        if (component instanceof JTabbedPane) {
            tabbedPane = (JTabbedPane) component;
        }
        if (tabbedPane == null)
            return null;
        int rec = getRecordedIndex(tabbedPane);
        if (rec != -1) {
            try {
                Rectangle bounds = getTabBounds(tabbedPane, rec);
                if (bounds == null)
                    return null;
                // The tab rectangle is relative to the pane, so only its origin is moved to screen
                // coordinates and the width and height are kept before scaling.
                Point screenLocation = new Point(bounds.x, bounds.y);
                SwingUtilities.convertPointToScreen(screenLocation, tabbedPane);
                bounds.setLocation(screenLocation);
                Rectangle result = RectangleUtil.scaleRectangle(bounds);
                return new Object[]{tabbedPane, result};
            } catch (Exception ex) {
                // Any failure is logged and ends in a null result.
                Log.logDebug(Internals.lookupName("") + ex.getMessage());
            }
            return null;
        }
        else {
            // return bounds of tabbedPane
            if (!filter.conditions.containsKey(Internals.lookupName("")) &&
                    !filter.conditions.containsKey("text")) {
                // getBounds is relative to the parent, so its location is replaced with the pane's
                // own (0,0) converted to screen coordinates.
                Rectangle bounds = tabbedPane.getBounds();
                Point screenLocation = new Point(0, 0);
                SwingUtilities.convertPointToScreen(screenLocation, tabbedPane);
                bounds.setLocation(screenLocation);
                Rectangle result = RectangleUtil.scaleRectangle(bounds);
                return new Object[]{tabbedPane, result};
            }
            else
                return null;
        }
    }

    /**
     * Returns -1 for "no tab recorded", which covers non-JComponents, an unset property and a
     * value of any other type.
     */
    private int getRecordedIndex(Object component) {
        if (component instanceof JComponent) {
            Object value = ((JComponent) component).getClientProperty(RECORDED_INDEX_KEY);
            if (value instanceof Integer) {
                return ((Integer) value).intValue();
            }
        }
        return -1;
    }

    /**
     * A null value removes the key through putClientProperty, so later reads return -1.
     */
    private void setRecordedIndex(Object component, Integer value) {
        if (component instanceof JComponent) {
            ((JComponent) component).putClientProperty(RECORDED_INDEX_KEY, value);
        }
    }

    /**
     * A pane passes if its UI delegate's class name matches TAB_UI_CLASS_NAME or if its own class
     * is listed in TAB_CLASS_NAMES. A component that is not a pane passes only when it is the
     * scroll panel.
     */
    @Override
    public boolean accepts(Object component) {
        if (component instanceof JTabbedPane) {
            TabbedPaneUI tabUI = ((JTabbedPane) component).getUI();
            if (tabUI != null &&
                    (TAB_UI_CLASS_NAME.equals(tabUI.getClass().getName()) ||
                            tabUI.getClass().getName().startsWith(TAB_UI_CLASS_NAME)))
                return true;

            // checks for tab common class names
            String cls = component.getClass().getName();
            for (String TAB_CLASS_NAME : TAB_CLASS_NAMES) {
                if (cls.equals(TAB_CLASS_NAME))
                    return true;
            }
        } else if (component instanceof Component) {
            String cls = component.getClass().getName();
            return SCROLL_PANEL_CLASS_NAME.equals(cls);
        }
        return false;
    }

    /**
     * Uses the recorded index, or falls back to the selected tab, and joins the handler name,
     * index and title into a label. It returns "" when neither source gives an index in range, for
     * example on an empty pane where getSelectedIndex is -1.
     */
    @Override
    public String describeComponent(Object component) {
        int index = getRecordedIndex(component);
        JTabbedPane tabbedPane = null;
        if (component instanceof JTabbedPane)
            tabbedPane = (JTabbedPane) component;
        if (index == -1 && tabbedPane != null)
            index = tabbedPane.getSelectedIndex();
        if (index != -1 && tabbedPane != null && index < tabbedPane.getTabCount()) {
            String tabName = tabbedPane.getTitleAt(index);
            return Internals.lookupName("") + getHandlerName() +
                    Internals.lookupName("") + index + Internals.lookupName("") + tabName +
                    Internals.lookupName("");
        } else {
            return "";
        }
    }

    /**
     * Matching also records which tab matched on the pane, so a true result changes state. The
     * filter name must be null, the handler name, or one fixed name from Internals. Example with
     * tabs "A","B","C": a text condition matching "B" and no index records 1. Adding the index
     * condition "2" fails, because "C" does not match.
     */
    @Override
    public boolean accepts(Object component, Filter filter) {
        if (!accepts(component))
            return false;
        if (filter.name != null && !filter.name.equals(Internals.lookupName("")) &&
                !filter.name.equals(getHandlerName()))
            return false;
        JTabbedPane tabbedPane = null;
        if (component instanceof JTabbedPane)
            tabbedPane = (JTabbedPane) component;
        if (tabbedPane == null)
            return false;
        int detected = -1;
        Condition indexCondition = filter.conditions.get(Internals.lookupName(""));
        Condition textCondition = filter.conditions.get("text");
        int index = -1;
        if (indexCondition != null) {
            try {
                // A non-numeric value and an out-of-range index both reject the component instead
                // of being ignored.
                index = Integer.parseInt(indexCondition.expected);
                if (index < 0 || index >= tabbedPane.getTabCount())
                    return false;
            } catch (Exception ignore) {
                return false;
            }
        }
        if (textCondition != null) {
            if (index != -1) {
                String text = tabbedPane.getTitleAt(index);
                if (text != null && textCondition.matches2(text))
                    detected = index;
                else
                    return false;
            }
            else {
                // go through tabs
                boolean found = false;
                // Only the first matching title is recorded, so duplicate titles always resolve to
                // the lowest index.
                for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                    String tabTitle = tabbedPane.getTitleAt(i);
                    if (tabTitle != null && textCondition.matches2(tabTitle)) {
                        detected = i;
                        found = true;
                        break;
                    }
                }
                if (!found)
                    return false;
            }
        }
        else {
            // With no text condition the index condition decides alone. With no conditions at all,
            // detected stays -1 and the recording is cleared, which means the whole pane.
            detected = index;
        }
        // success
        if (detected != -1)
            setRecordedIndex(tabbedPane, Integer.valueOf(detected));
        else
            setRecordedIndex(tabbedPane, null);
        return true;
    }

    /**
     * Looks up a public method of the UI delegate by name with parameters (JTabbedPane, int) and
     * expects a Rectangle in pane coordinates. If the delegate class lacks that method or the call
     * fails, the stack trace is printed and null is returned.
     */
    private Rectangle getTabBounds(JTabbedPane tabbedPane, int index) {
        Rectangle bounds = null;
        try {
            TabbedPaneUI ui = tabbedPane.getUI();
            Method getBounds = ui.getClass().getMethod(Internals.lookupName(""), new Class[]{JTabbedPane.class, int.class});
            bounds = (Rectangle) getBounds.invoke(ui, new Object[]{tabbedPane, Integer.valueOf(index)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bounds;
    }

    /**
     * Finds the pane from the component itself or by walking up from the scroll panel. It then
     * asks the UI delegate, by reflection, which tab lies under (x, y). The point is converted
     * from screen to pane coordinates before the call, so x and y are treated as screen
     * coordinates.
     */
    @Override
    public Object[] hitTest(Component component, int x, int y) {
        try {
            JTabbedPane tabbedPane = null;
            Point location = new Point(x, y);
            if (component instanceof JTabbedPane) {
                tabbedPane = (JTabbedPane) component;
            }
            else {
                if (SCROLL_PANEL_CLASS_NAME.equals(component.getClass().getName())) {
                    Component parent = component.getParent();
                    while (parent != null && !(parent instanceof JTabbedPane))
                        parent = parent.getParent();
                    if (parent instanceof JTabbedPane)
                    {
                        tabbedPane = (JTabbedPane) parent;
                        SwingUtilities.convertPoint(component, location, tabbedPane);
                    }
                }
            }
            if (tabbedPane == null)
                return null;
            TabbedPaneUI ui = tabbedPane.getUI();
            Method getTabIndex = ui.getClass().getMethod(Internals.lookupName(""),
                    new Class[]{JTabbedPane.class, int.class, int.class});
            Point pt = new Point(x, y);
            SwingUtilities.convertPointFromScreen(pt, tabbedPane);
            int tabIndex = ((Integer) getTabIndex.invoke(ui,
                    new Object[]{tabbedPane, new Integer(pt.x), new Integer(pt.y)})).intValue();
            // A negative index means the point is over no tab. Clearing the recording keeps later
            // calls from acting on a tab picked earlier.
            if (tabIndex < 0) {
                setRecordedIndex(tabbedPane, null);
                return null;
            }
            setRecordedIndex(tabbedPane, Integer.valueOf(tabIndex));
            Log.logDebug(Internals.lookupName("") + tabIndex + Internals.lookupName(""));
            Rectangle bounds = getTabBounds(tabbedPane, tabIndex);
            if (bounds == null)
                return null;
            Point screenLocation = new Point(bounds.x, bounds.y);
            SwingUtilities.convertPointToScreen(screenLocation, tabbedPane);
            bounds.setLocation(screenLocation);
            Rectangle result = RectangleUtil.scaleRectangle(bounds);
            return new Object[]{tabbedPane, result};
        } catch (Exception ex) {
            Log.logDebug(Internals.lookupName("") + ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Acts only when an accepted pane has a recorded index within the current tab count. If tabs
     * were removed after recording, it returns false instead of failing. One method name selects
     * the tab directly. Three others send a synthetic click at the tab's centre, and any other
     * name returns false.
     */
    @Override
    public boolean handle(Object component, String method, Object[] args) {
        if (!accepts(component))
            return false;
        JTabbedPane tabbedPane = null;
        if (component instanceof JTabbedPane) {
            tabbedPane = (JTabbedPane) component;
        }
        if (tabbedPane == null)
            return false;
        int recorded = getRecordedIndex(tabbedPane);
        if (recorded == -1 || recorded < 0 || recorded >= tabbedPane.getTabCount())
            return false;

        if (Internals.lookupName("").equalsIgnoreCase(method)) {
            tabbedPane.setSelectedIndex(recorded);
            return true;
        }
        if (Internals.lookupName("").equalsIgnoreCase(method) ||
                Internals.lookupName("").equalsIgnoreCase(method) ||
                Internals.lookupName("").equalsIgnoreCase(method)) {
            // If the bounds cannot be obtained, no click is sent and the method falls through to
            // false.
            Rectangle bounds = getTabBounds(tabbedPane, recorded);
            if (bounds != null) {
                // Centre in pane coordinates, with integer division rounding down. For example,
                // bounds (10, 0, 80, 24) give a click at (50, 12).
                int midx = bounds.x + bounds.width / 2;
                int midy = bounds.y + bounds.height / 2;
                // The defaults describe a single left click. The branches below turn it into a
                // double click, or into a right-button click flagged as a popup trigger.
                int clickCount = 1;
                int popupTrigger = 0;
                int button = 1;
                int modifiers = InputEvent.BUTTON1_MASK;
                JTabbedPane target = tabbedPane;
                if (Internals.lookupName("").equalsIgnoreCase(method)) {
                    clickCount = 2;
                }
                else if (Internals.lookupName("").equalsIgnoreCase(method)) {
                    popupTrigger = 1;
                    modifiers = InputEvent.BUTTON3_MASK;
                    button = 3;
                }
                ComponentInspector2.dispatchMouseClick(target, midx, midy, clickCount, popupTrigger != 0,
                        button, modifiers, System.currentTimeMillis());
                return true;
            }
        }
        return false;
    }

    /**
     * This name is embedded in describeComponent's label and is accepted as a filter name.
     */
    @Override
    public String getHandlerName() {
        return Internals.lookupName("");
    }

    /**
     * Unlike the filter overload, this does not call accepts, so any JTabbedPane works, as does
     * the scroll panel through its ancestor. Count and selection index answer without a recorded
     * tab. "text" needs a recorded tab, or it returns null. "bounds" gives the whole pane when no
     * tab is recorded.
     */
    @Override
    public Object[] getProperty(Object component, String method) {
        JTabbedPane tabbedPane = null;
        if (component instanceof JTabbedPane) {
            tabbedPane = (JTabbedPane) component;
        }
        else {
            if (component instanceof Component && SCROLL_PANEL_CLASS_NAME.equals(component.getClass().getName())) {
                Component parent = ((Component) component).getParent();
                while (parent != null && !(parent instanceof JTabbedPane))
                    parent = parent.getParent();
                if (parent instanceof JTabbedPane)
                    tabbedPane = (JTabbedPane) parent;
            }
        }
        if (tabbedPane == null)
            return null;
        int index = getRecordedIndex(tabbedPane);
        if ("count".equalsIgnoreCase(method) ||
            Internals.lookupName("").equalsIgnoreCase(method)) {
            return new Object[]{Integer.valueOf(tabbedPane.getTabCount())};
        }
        else if ("selectionindex".equalsIgnoreCase(method) ||
                 Internals.lookupName("").equalsIgnoreCase(method)) {
            return new Object[]{Integer.valueOf(tabbedPane.getSelectedIndex())};
        }
        else if ("text".equalsIgnoreCase(method)) {
            if (index != -1)
                return new Object[]{tabbedPane.getTitleAt(index)};
        }
        else if ("bounds".equalsIgnoreCase(method)) {
            if (index == -1) {
                // tabbed pane bounds
                Rectangle bounds = tabbedPane.getBounds();
                Point screenLocation = new Point(0, 0);
                SwingUtilities.convertPointToScreen(screenLocation, tabbedPane);
                bounds.setLocation(screenLocation);
                Rectangle result = RectangleUtil.scaleRectangle(bounds);
                // Bounds are returned as four Integers (x, y, width, height) rather than as a
                // Rectangle.
                return new Object[]{Integer.valueOf(result.x), Integer.valueOf(result.y),
                    Integer.valueOf(result.width), Integer.valueOf(result.height)};
            } else {
                Rectangle bounds = getTabBounds(tabbedPane, index);
                if (bounds != null) {
                    Point screenLocation = new Point(bounds.x, bounds.y);
                    SwingUtilities.convertPointToScreen(screenLocation, tabbedPane);
                    bounds.setLocation(screenLocation);
                    Rectangle result = RectangleUtil.scaleRectangle(bounds);
                    return new Object[]{Integer.valueOf(result.x), Integer.valueOf(result.y),
                        Integer.valueOf(result.width), Integer.valueOf(result.height)};
                }
            }
        }
        return null;
    }

    /**
     * Also skips accepts and resolves the scroll panel to its pane the same way getProperty does.
     * Invalid input is ignored without an exception.
     */
    @Override
    public void setProperty(Object component, String method, Object value) {
        JTabbedPane tabbedPane = null;
        if (component instanceof JTabbedPane) {
            tabbedPane = (JTabbedPane) component;
        }
        if (tabbedPane == null && component instanceof Component &&
                SCROLL_PANEL_CLASS_NAME.equals(component.getClass().getName())) {
            Component parent = ((Component) component).getParent();
            while (parent != null && !(parent instanceof JTabbedPane))
                parent = parent.getParent();
            if (parent instanceof JTabbedPane)
                tabbedPane = (JTabbedPane) parent;
        }
        if (tabbedPane == null)
            return;
        if ("selectionindex".equalsIgnoreCase(method) ||
            Internals.lookupName("").equalsIgnoreCase(method)) {
            // The selection index may arrive as an Integer or a numeric String. Out-of-range or
            // unparsable values leave the selection unchanged.
            if (value instanceof Integer) {
                int index = ((Integer) value).intValue();
                if (index < 0 || index >= tabbedPane.getTabCount())
                    return;
                tabbedPane.setSelectedIndex(index);
            }
            else if (value instanceof String) {
                try {
                    int index = Integer.parseInt((String)value);
                    if (index < 0 || index >= tabbedPane.getTabCount())
                        return;
                    tabbedPane.setSelectedIndex(index);
                } catch (NumberFormatException ignore) {
                }
            }
        }
        else if (Internals.lookupName("").equalsIgnoreCase(method)) {
            // The boxed Integer is unboxed for these comparisons, so the range check is numeric.
            // Only a Boolean true selects the recorded tab, and false or any other value does
            // nothing.
            Integer index = Integer.valueOf(getRecordedIndex(tabbedPane));
            if (index == -1 || index < 0 || index >= tabbedPane.getTabCount())
                return;
            if (value instanceof Boolean && ((Boolean)value).booleanValue())
                tabbedPane.setSelectedIndex(index.intValue());
        }
    }
}
