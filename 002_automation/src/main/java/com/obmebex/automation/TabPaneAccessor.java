/*
 * Drives tabbed panes for the automation layer. It recognises tab containers by class name,
 * matches a configured tab by index or title, reports tab properties and screen bounds, and
 * replays a selection or mouse click on a tab. canHandle and findAt choose a tab and store its
 * index as a client property on the component passed in. describe, findChildren, handleCall,
 * matches and setProperty read that index back, so a match or hit test must come first on the same
 * component. Receivers that are not JComponents cannot hold the index, so those later calls fall
 * back to other data or do nothing.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Support for JTabbedPane and KDTabbedPane-based tabbed containers.
 * State is stored on the component via a client property.
 */
public class TabPaneAccessor implements ResultHandler, CallMatcher {

    /**
     * Client-property key for the chosen tab index; putting null removes the entry, which is how
     * the index is cleared.
     */
    private static final String RECORDED_INDEX_KEY = "Indeed_Recorded_Index";
    /**
     * Compared by name against each class in the receiver's hierarchy, so no compile-time
     * reference to these classes is needed.
     */
    private static final String KDTABBED_PANE_CLASS_NAME = "com.kingdee.bos.ctrl.swing.KDTabbedPane";
    private static final String TAB_VIEW_CLASS_NAME = "com.kingdee.bos.ctrl.swing.plaf.KingdeeTabbedPaneUI$TabView";

    @Override
    public String describe(Object receiver) {
        // The tab pane may be the receiver itself or an ancestor of it.
        JTabbedPane tabPane = findTabbedPane(receiver);
        if (tabPane == null) return "";
        // Prefers the index recorded by an earlier match. With none, the pane's current selection
        // is used instead: with three tabs and tab 1 selected, the title of tab 1 is described.
        Integer index = getRecordedIndex(receiver);
        if (index == null || index < 0) {
            index = tabPane.getSelectedIndex();
        }
        // getSelectedIndex gives -1 when nothing is selected, and a recorded index can outlive
        // removed tabs, so both bounds are checked and an empty string is returned otherwise.
        if (index >= 0 && index < tabPane.getTabCount()) {
            String title = tabPane.getTitleAt(index);
            // The result joins getName(), the index and the tab title, with literal pieces in
            // between.
            return L.llll1ll1l1l("") + getName() + h.llll1ll1l1l("") + index + L.llll1ll1l1l("") + title + h.llll1ll1l1l("");
        }
        return "";
    }

    @Override
    public boolean canHandle(Object component, ConfigBlock block) {
        // Clears any index left by a previous match first, so a failed match never leaves a stale
        // tab for later calls.
        setRecordedIndex(component, null);
        if (!isSupported(component)) return false;
        // A named block must carry one of the two accepted names; an unnamed block passes this
        // check.
        if (block.name != null && !block.name.equals(L.llll1ll1l1l("")) && !block.name.equals(getName())) return false;
        JTabbedPane tabPane = findTabbedPane(component);
        if (tabPane == null) return false;
        StringMatcher selMatcher = (StringMatcher) block.entries.get(h.llll1ll1l1l(""));
        StringMatcher txtMatcher = (StringMatcher) block.entries.get("text");
        // An index entry takes priority. "2" on a three-tab pane records 2 if any text entry also
        // matches that title. "5" or "abc" fails the match outright rather than falling back to
        // the title search.
        if (selMatcher != null) {
            try {
                int index = Integer.parseInt(selMatcher.value);
                if (index < 0 || index >= tabPane.getTabCount()) return false;
                if (txtMatcher != null && !txtMatcher.matches(tabPane.getTitleAt(index))) {
                    return false;
                }
                setRecordedIndex(component, Integer.valueOf(index));
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        // Without an index entry, the first tab whose title matches wins, so duplicate titles
        // resolve to the lowest index.
        if (txtMatcher != null) {
            int count = tabPane.getTabCount();
            for (int i = 0; i < count; i++) {
                if (txtMatcher.matches(tabPane.getTitleAt(i))) {
                    setRecordedIndex(component, Integer.valueOf(i));
                    return true;
                }
            }
            return false;
        }
        // With neither entry the pane matches as a whole and no index is recorded, so index-based
        // calls later return null or fall back to the selection.
        return true;
    }

    @Override
    public boolean isSupported(Object receiver) {
        if (receiver == null) return false;
        // Walks the superclass chain, so subclasses of either class are accepted too; other
        // JTabbedPane types are not.
        Class<?> cls = receiver.getClass();
        while (cls != null) {
            String className = cls.getName();
            if (KDTABBED_PANE_CLASS_NAME.equals(className) || TAB_VIEW_CLASS_NAME.equals(className)) {
                return true;
            }
            cls = cls.getSuperclass();
        }
        return false;
    }

    @Override
    public Object[] findChildren(Object component, String descriptor) {
        JTabbedPane tabPane = findTabbedPane(component);
        if (tabPane == null) return null;
        // Descriptors are compared case-insensitively; the count and selection index do not depend
        // on a recorded tab.
        if ("count".equalsIgnoreCase(descriptor) || L.llll1ll1l1l("").equalsIgnoreCase(descriptor)) {
            return new Object[]{tabPane.getTabCount()};
        } else if ("selectionindex".equalsIgnoreCase(descriptor) || h.llll1ll1l1l("").equalsIgnoreCase(descriptor)) {
            return new Object[]{tabPane.getSelectedIndex()};
        } else if ("text".equalsIgnoreCase(descriptor)) {
            // Text needs a recorded index; without one the method falls through to null.
            Integer index = getRecordedIndex(component);
            if (index != null && index >= 0) {
                String value = tabPane.getTitleAt(index);
                return new Object[]{value};
            }
        } else if ("bounds".equalsIgnoreCase(descriptor)) {
            // Reports the recorded tab's rectangle, moved from pane coordinates to screen
            // coordinates and then passed through DisplayScale.scaleRectangle. Without an index it
            // reports the whole component.
            Integer index = getRecordedIndex(component);
            if (index != null && index >= 0) {
                Rectangle bounds = tabPane.getBoundsAt(index);
                if (bounds != null) {
                    Point pt = new Point(bounds.x, bounds.y);
                    SwingUtilities.convertPointToScreen(pt, tabPane);
                    bounds.setLocation(pt);
                    bounds = DisplayScale.scaleRectangle(bounds);
                    return new Object[]{bounds.x, bounds.y, bounds.width, bounds.height};
                }
            } else if (component instanceof Component) {
                // getBounds is relative to the parent, so only its size is kept. The origin is
                // replaced by the component's own top-left corner converted to screen coordinates.
                Rectangle bounds = ((Component) component).getBounds();
                Point pt = new Point(0, 0);
                SwingUtilities.convertPointToScreen(pt, (Component) component);
                bounds.setLocation(pt);
                bounds = DisplayScale.scaleRectangle(bounds);
                return new Object[]{bounds.x, bounds.y, bounds.width, bounds.height};
            }
        }
        return null;
    }

    @Override
    public String getName() { return h.llll1ll1l1l(""); }

    /**
     * Returns null when the component is not a JComponent or holds no Integer under the key.
     */
    private Integer getRecordedIndex(Object component) {
        if (component instanceof JComponent) {
            Object value = ((JComponent) component).getClientProperty(RECORDED_INDEX_KEY);
            if (value instanceof Integer) return (Integer) value;
        }
        return null;
    }

    private void setRecordedIndex(Object component, Integer value) {
        if (component instanceof JComponent) {
            ((JComponent) component).putClientProperty(RECORDED_INDEX_KEY, value);
        }
    }

    @Override
    public Object[] handleCall(Object receiver, ConfigBlock block) {
        // Needs an index recorded by canHandle or findAt; an index past the current tab count
        // yields null.
        if (!isSupported(receiver)) return null;
        JTabbedPane tabPane = findTabbedPane(receiver);
        if (tabPane == null) return null;
        Integer index = getRecordedIndex(receiver);
        if (index == null || index < 0 || index >= tabPane.getTabCount()) return null;
        // getBoundsAt can return null for a tab not currently visible in the UI, and then there is
        // nothing to report. Otherwise the pane and the screen rectangle are returned.
        Rectangle bounds = tabPane.getBoundsAt(index);
        if (bounds != null) {
            Point pt = new Point(bounds.x, bounds.y);
            SwingUtilities.convertPointToScreen(pt, tabPane);
            bounds.setLocation(pt);
            bounds = DisplayScale.scaleRectangle(bounds);
            return new Object[]{tabPane, bounds};
        }
        return null;
    }

    @Override
    public boolean matches(Object component, String callType, Object[] param) {
        if (!isSupported(component)) return false;
        JTabbedPane tabPane = findTabbedPane(component);
        if (tabPane == null) return false;
        Integer index = getRecordedIndex(component);
        if (index != null && index >= 0 && index < tabPane.getTabCount()) {
            // This call type selects the tab programmatically and returns without sending any
            // mouse events.
            if (L.llll1ll1l1l("").equalsIgnoreCase(callType)) {
                tabPane.setSelectedIndex(index);
                return true;
            }
            if (h.llll1ll1l1l("").equalsIgnoreCase(callType) || L.llll1ll1l1l("").equalsIgnoreCase(callType) || h.llll1ll1l1l("").equalsIgnoreCase(callType)) {
                Rectangle bounds = tabPane.getBoundsAt(index);
                // Coordinates stay in the pane's own space because the events go to the pane
                // itself. A tab at x=10, width 80, y=0, height 24 is clicked at (50, 12).
                if (bounds != null) {
                    // click at the centre of the tab
                    int x = bounds.x + bounds.width / 2;
                    int y = bounds.y + bounds.height / 2;
                    // Defaults describe a single left click with button 1. The branches below
                    // change this to two clicks, or to button 3 with BUTTON3_MASK for a right
                    // click.
                    int clickCount = 1;
                    boolean simulateRightClick = false;
                    int button = 1;
                    int modifiers = InputEvent.BUTTON1_MASK;
                    JTabbedPane target;
                    if (L.llll1ll1l1l("").equalsIgnoreCase(callType)) {
                        clickCount = 2;
                        target = tabPane;
                    } else {
                        if (h.llll1ll1l1l("").equalsIgnoreCase(callType)) {
                            simulateRightClick = true;
                            modifiers = InputEvent.BUTTON3_MASK;
                            button = 3;
                        }
                        target = tabPane;
                    }
                    // The current time is passed as the events' timestamp.
                    ComponentFinder.dispatchMouseEvents(target, x, y, clickCount, simulateRightClick, button, modifiers, System.currentTimeMillis());
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Object[] findAt(Component windowComponent, int screenX, int screenY) {
        JTabbedPane tabPane = findTabbedPane(windowComponent);
        if (tabPane == null) return null;
        Point pt = new Point(screenX, screenY);
        // The screen point is converted into the pane's coordinates for indexAtLocation, which
        // returns -1 when the point lies on no tab.
        SwingUtilities.convertPointFromScreen(pt, tabPane);
        int index = tabPane.indexAtLocation(pt.x, pt.y);
        if (index >= 0) {
            // A hit records the index on windowComponent, so later calls on that same object act
            // on this tab.
            setRecordedIndex(windowComponent, Integer.valueOf(index));
            // The bounds are converted to screen coordinates and scaled in the same way as in
            // handleCall.
            Rectangle bounds = tabPane.getBoundsAt(index);
            Point loc = new Point(bounds.x, bounds.y);
            SwingUtilities.convertPointToScreen(loc, tabPane);
            bounds.setLocation(loc);
            bounds = DisplayScale.scaleRectangle(bounds);
            return new Object[]{tabPane, bounds};
        } else {
            // A miss clears the index, so an earlier hit cannot leak into later calls.
            setRecordedIndex(windowComponent, null);
            return null;
        }
    }

    @Override
    public void setProperty(Object component, String descriptor, Object value) {
        JTabbedPane tabPane = findTabbedPane(component);
        if (tabPane == null) return;
        // Integer values and numeric strings select the tab; "1" on a three-tab pane selects tab
        // 1. Out-of-range numbers and non-numeric strings leave the selection unchanged.
        if ("selectionindex".equalsIgnoreCase(descriptor) || L.llll1ll1l1l("").equalsIgnoreCase(descriptor)) {
            if (value instanceof Integer) {
                int index = (Integer) value;
                if (index >= 0 && index < tabPane.getTabCount()) {
                    tabPane.setSelectedIndex(index);
                }
            } else if (value instanceof String) {
                try {
                    int index = Integer.parseInt((String) value);
                    if (index >= 0 && index < tabPane.getTabCount()) {
                        tabPane.setSelectedIndex(index);
                    }
                } catch (NumberFormatException e) {
                    // not a number: leave the selection unchanged
                }
            }
        } else if (h.llll1ll1l1l("").equalsIgnoreCase(descriptor)) {
            // This descriptor selects the recorded tab only when the value is Boolean true. A
            // false or non-Boolean value, or a missing or out-of-range index, does nothing.
            Integer index = getRecordedIndex(component);
            if (index != null && index >= 0 && index < tabPane.getTabCount()) {
                if (value instanceof Boolean && ((Boolean) value).booleanValue()) {
                    tabPane.setSelectedIndex(index);
                }
            }
        }
    }

    /**
     * Returns the component itself when it is a JTabbedPane. Otherwise it walks getParent from the
     * component upward to the nearest JTabbedPane. Non-Component input, or a chain with no tab
     * pane, gives null.
     */
    private JTabbedPane findTabbedPane(Object component) {
        if (component instanceof JTabbedPane) {
            return (JTabbedPane) component;
        } else if (component instanceof Component) {
            Component comp = (Component) component;
            while (comp != null) {
                if (isSupported(comp) && comp instanceof JTabbedPane) {
                    return (JTabbedPane) comp;
                }
                if (comp.getClass().getName().equals(KDTABBED_PANE_CLASS_NAME)) {
                    return (JTabbedPane) comp;
                }
                if (comp instanceof JTabbedPane) {
                    return (JTabbedPane) comp;
                }
                comp = comp.getParent();
            }
        }
        return null;
    }
}
