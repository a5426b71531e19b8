/*
 * Exposes a tabbed pane, or a tab view nested inside one, to the automation layer as a set of tabs
 * addressed by index. A tab is chosen in one of two ways: hitTest picks it from a screen point,
 * and accepts(component, filter) picks it from an index or title condition. The choice is kept as
 * a client property on the component passed in. The bounds, text, click and describe calls then
 * read that recorded index, so one of the two choosing calls must run first. Without a record,
 * most of them return null or false, or fall back to the selected tab or the whole component.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class TabbedPaneAdapter implements ComboBoxHandler, Callback {

    /**
     * Class names that accepts compares against every class in a component's superclass chain, so
     * subclasses of these classes qualify too.
     */
    private static final String tabbedPaneClassName = "com.kingdee.bos.ctrl.swing.KDTabbedPane";
    private static final String tabViewClassName = "com.kingdee.bos.ctrl.swing.plaf.KingdeeTabbedPaneUI$TabView";
    // client property holding the tab index chosen by a hit test or a filter match
    private static final String recordedIndexKey = "Indeed_Recorded_Index";

    @Override
    public String getHandlerName() {
        return WeakKeyMap.decryptString("");
    }

    @Override
    public boolean accepts(Object component) {
        // A null component is never accepted; the expression evaluates to false.
        if (component == null) return (3 & 4) != 0;
        Class class2 = component.getClass();
        // Climbs from the runtime class up to Object, and a match at any level accepts. A plain
        // JTabbedPane that extends neither named class is rejected here, even though
        // findTabbedPane would take it.
        while (class2 != null) {
            String string = class2.getName();
            if (tabbedPaneClassName.equals(string) || tabViewClassName.equals(string)) {
                return (5 & 2 ^ 2) != 0;
            }
            class2 = class2.getSuperclass();
        }
        return (2 & 5) != 0;
    }

    /**
     * Reads a property from the enclosing tab pane. A component with no tabbed pane above it gives
     * null, as does an unrecognised property name.
     */
    @Override
    public Object[] getProperty(Object component, String property) {
        JTabbedPane tabbedPane = findTabbedPane(component);
        if (tabbedPane == null) return null;

        if ("count".equalsIgnoreCase(property) || Messages.Resolver.lookupName("").equalsIgnoreCase(property)) {
            return new Object[]{Integer.valueOf(tabbedPane.getTabCount())};
        }
        if ("selectionindex".equalsIgnoreCase(property) || WeakKeyMap.decryptString("").equalsIgnoreCase(property)) {
            return new Object[]{Integer.valueOf(tabbedPane.getSelectedIndex())};
        }
        // Text needs a recorded tab; with none, it falls through the remaining checks and ends as
        // null.
        if ("text".equalsIgnoreCase(property)) {
            Integer index = getRecordedIndex(component);
            if (index != null && index.intValue() >= 0) {
                return new Object[]{tabbedPane.getTitleAt(index.intValue())};
            }
        }
        // With a recorded tab, the result is that tab's rectangle moved to screen coordinates: a
        // tab at (10,5) in a pane whose screen origin is (200,300) becomes (210,305) before
        // RectangleUtil scaling. With no record, it is the whole component's bounds at its screen
        // origin. Both are returned as x, y, width, height.
        if ("bounds".equalsIgnoreCase(property)) {
            Integer index = getRecordedIndex(component);
            if (index != null && index.intValue() >= 0) {
                Rectangle r2 = tabbedPane.getBoundsAt(index.intValue());
                if (r2 != null) {
                    Point point = new Point(r2.x, r2.y);
                    SwingUtilities.convertPointToScreen(point, tabbedPane);
                    r2.setLocation(point);
                    Rectangle rectangle = RectangleUtil.scaleRectangle(r2);
                    return new Object[]{Integer.valueOf(rectangle.x), Integer.valueOf(rectangle.y), Integer.valueOf(rectangle.width), Integer.valueOf(rectangle.height)};
                }
            } else if (component instanceof Component) {
                Rectangle r2 = ((Component) component).getBounds();
                Point point = new Point(0, 0);
                SwingUtilities.convertPointToScreen(point, (Component) component);
                r2.setLocation(point);
                Rectangle rectangle = RectangleUtil.scaleRectangle(r2);
                return new Object[]{Integer.valueOf(rectangle.x), Integer.valueOf(rectangle.y), Integer.valueOf(rectangle.width), Integer.valueOf(rectangle.height)};
            }
        }
        return null;
    }

    /**
     * Returns the pane and the scaled screen rectangle of the tab recorded by an earlier filter
     * match or hit test. Gives null when the component is rejected, nothing is recorded, or the
     * record lies outside 0..tabCount-1.
     */
    @Override
    public Object[] getProperty(Object component, Filter compound) {
        if (!accepts(component)) return null;
        JTabbedPane tabbedPane = findTabbedPane(component);
        if (tabbedPane == null) return null;

        Integer index = getRecordedIndex(component);
        if (index == null || index.intValue() < 0 || index.intValue() >= tabbedPane.getTabCount()) return null;
        Rectangle bounds = tabbedPane.getBoundsAt(index.intValue());
        if (bounds == null) return null;

        Point point = new Point(bounds.x, bounds.y);
        SwingUtilities.convertPointToScreen(point, tabbedPane);
        bounds.setLocation(point);

        Rectangle rect = RectangleUtil.scaleRectangle(bounds);
        return new Object[]{tabbedPane, rect};
    }

    /**
     * Acts on the recorded tab. Returns false when the component is rejected, has no enclosing
     * pane, or lacks an in-range recorded index; true once an action is carried out; and false for
     * an unrecognised method name.
     */
    @Override
    public boolean handle(Object component, String method, Object[] args) {
        if (!accepts(component)) return (3 ^ 3) != 0;
        JTabbedPane tabbedPane = findTabbedPane(component);
        if (tabbedPane == null) return 3 >> 2 != 0;

        Integer index = getRecordedIndex(component);
        if (index == null || index.intValue() < 0 || index.intValue() >= tabbedPane.getTabCount()) return 3 >> 2 != 0;

        // A method equal to this first looked-up name only selects the recorded tab, without
        // synthesising a mouse event.
        if (Messages.Resolver.lookupName("").equalsIgnoreCase(method)) {
            tabbedPane.setSelectedIndex(index.intValue());
            return (4 ^ 5) != 0;
        }

        if (WeakKeyMap.decryptString("").equalsIgnoreCase(method) || Messages.Resolver.lookupName("").equalsIgnoreCase(method) || WeakKeyMap.decryptString("").equalsIgnoreCase(method)) {
            Rectangle bounds = tabbedPane.getBoundsAt(index.intValue());
            if (bounds == null) return 3 >> 2 != 0;

            // Clicks at the tab's centre in pane coordinates (width / 2, height / 2), so a tab at
            // (10,5) sized 80x20 gives (50,15).
            int centerX = bounds.x + bounds.width / (5 >> 1);
            int centerY = bounds.y + bounds.height / (1 ^ 3);
            // Defaults are count 1, no popup trigger, button 1 and modifiers 16. The branches
            // below change them to a count of 2, or to a popup click with button 3 and modifiers
            // 4.
            int clickCount = -(-1);
            int popupTrigger = 3 >> 2;
            int button = 3 >> 1;
            int modifiers = 0x1a & 0x75;

            if (Messages.Resolver.lookupName("").equalsIgnoreCase(method)) {
                clickCount = 1 ^ 3;
            } else if (WeakKeyMap.decryptString("").equalsIgnoreCase(method)) {
                popupTrigger = 3 & 5;
                modifiers = -(-4);
                button = -(-3);
            }

            // The event is stamped with the current time and dispatched to the pane itself, not to
            // the component that was passed in.
            ComponentInspector2.dispatchMouseClick(tabbedPane, centerX, centerY, clickCount, popupTrigger != 0, button, modifiers, System.currentTimeMillis());
            return 5 >> 2 != 0;
        }
        return 0 != 0;
    }

    /**
     * Converts the screen point into pane coordinates and asks which tab lies there. A hit records
     * that index on parent and returns the pane with the tab's scaled screen rectangle; a miss
     * clears the record and returns null.
     */
    @Override
    public Object[] hitTest(Component parent, int x, int y) {
        JTabbedPane tabbedPane = findTabbedPane(parent);
        if (tabbedPane == null) return null;

        Point point = new Point(x, y);
        SwingUtilities.convertPointFromScreen(point, tabbedPane);

        int index = tabbedPane.indexAtLocation(point.x, point.y);
        if (index >= 0) {
            // The record goes on parent, which may be a child of the pane, so later calls must
            // pass that same component to find it.
            setRecordedIndex((Object) parent, Integer.valueOf(index));
            Rectangle bounds = tabbedPane.getBoundsAt(index);
            Point p2 = new Point(bounds.x, bounds.y);
            SwingUtilities.convertPointToScreen(p2, tabbedPane);
            bounds.setLocation(p2);
            Rectangle rectangle = RectangleUtil.scaleRectangle(bounds);
            return new Object[]{tabbedPane, rectangle};
        }
        setRecordedIndex((Object) parent, null);
        return null;
    }

    /**
     * Builds a label from the handler name, the tab index and its title. Without a recorded tab it
     * uses the selected one, and it returns an empty string when that is -1 (nothing selected) or
     * out of range.
     */
    @Override
    public String describeComponent(Object component) {
        JTabbedPane tabbedPane = findTabbedPane(component);
        if (tabbedPane == null) return "";

        Object tabIndex;
        tabIndex = getRecordedIndex(component);
        if (tabIndex == null || ((Integer) tabIndex).intValue() < 0) {
            tabIndex = tabbedPane.getSelectedIndex();
        }
        if (((Integer) tabIndex).intValue() < 0 || ((Integer) tabIndex).intValue() >= tabbedPane.getTabCount()) return "";

        String text = tabbedPane.getTitleAt(((Integer) tabIndex).intValue());
        return new StringBuilder().append(Messages.Resolver.lookupName("")).append(getHandlerName()).append(WeakKeyMap.decryptString("")).append(tabIndex).append(Messages.Resolver.lookupName("")).append(text).append(WeakKeyMap.decryptString("")).toString();
    }

    /**
     * Returns root itself when it is a JTabbedPane, otherwise the nearest JTabbedPane found by
     * walking up getParent(). Non-components and components with no such ancestor give null.
     */
    private JTabbedPane findTabbedPane(Object root) {
        if (root instanceof JTabbedPane) {
            return (JTabbedPane) root;
        }
        if (root instanceof Component) {
            Component current = (Component) root;
            while (current != null) {
                if (accepts(current) && current instanceof JTabbedPane) {
                    return (JTabbedPane) current;
                }
                if (current.getClass().getName().equals(tabbedPaneClassName)) {
                    return (JTabbedPane) current;
                }
                if (current instanceof JTabbedPane) {
                    return (JTabbedPane) current;
                }
                current = current.getParent();
            }
        }
        return null;
    }

    /**
     * Only a JComponent can carry the record, and a property value that is not an Integer reads as
     * no record.
     */
    private Integer getRecordedIndex(Object component) {
        Object index;
        if ((component instanceof JComponent) && (index = ((JComponent) component).getClientProperty(recordedIndexKey)) instanceof Integer) {
            return (Integer) index;
        }
        return null;
    }

    /**
     * Storing null removes the client property. Components that are not JComponents are skipped,
     * so nothing is ever recorded for them.
     */
    private void setRecordedIndex(Object component, Integer index) {
        if (component instanceof JComponent) {
            ((JComponent) component).putClientProperty(recordedIndexKey, index);
        }
    }

    /**
     * Changes the selected tab. The selection property takes an Integer or a decimal String such
     * as "2" and ignores values outside 0..tabCount-1. The other named property selects the
     * recorded tab only when value is Boolean true.
     */
    @Override
    public void setProperty(Object component, String property, Object value) {
        JTabbedPane tabbedPane = findTabbedPane(component);
        if (tabbedPane == null) return;

        if (("selectionindex".equalsIgnoreCase(property) || Messages.Resolver.lookupName("").equalsIgnoreCase(property))) {
            if (value instanceof Integer) {
                int index = ((Integer) value).intValue();
                if (index >= 0 && index < tabbedPane.getTabCount()) {
                    tabbedPane.setSelectedIndex(index);
                }
            } else if (value instanceof String) {
                try {
                    int index = Integer.parseInt((String) value);
                    if (index >= 0 && index < tabbedPane.getTabCount()) {
                        tabbedPane.setSelectedIndex(index);
                    }
                } catch (NumberFormatException exception) {
                    // not a number: leave the selection unchanged
                }
            }
        } else if (WeakKeyMap.decryptString("").equalsIgnoreCase(property)) {
            Integer index = getRecordedIndex(component);
            // A false value, or no in-range record, leaves the selection as it is.
            if (index != null && index.intValue() >= 0 && index.intValue() < tabbedPane.getTabCount() && value instanceof Boolean && (Boolean) value != false) {
                tabbedPane.setSelectedIndex(index.intValue());
            }
        }
    }

    @Override
    public boolean accepts(Object component, Filter filter) {
        // Clears any earlier record before anything else, so a rejected component or a failed
        // match never leaves a stale tab index behind.
        setRecordedIndex(component, null);
        if (!accepts(component)) return (2 & 5) != 0;
        // A filter name, when given, must equal the handler name or the other looked-up name.
        if (filter.name != null && !filter.name.equals(Messages.Resolver.lookupName("")) && !filter.name.equals(getHandlerName())) {
            return 3 >> 2 != 0;
        }
        JTabbedPane tabbedPane = findTabbedPane(component);
        if (tabbedPane == null) return (3 & 4) != 0;

        Condition indexCondition = (Condition) filter.conditions.get(WeakKeyMap.decryptString(""));
        Condition textCondition = (Condition) filter.conditions.get("text");

        // An index condition wins over a text scan: the index must parse and lie in range, and if
        // a text condition is also present, that tab's title must match it as well.
        if (indexCondition != null) {
            try {
                int index = Integer.parseInt(indexCondition.expected);
                if (index < 0 || index >= tabbedPane.getTabCount()) return false;
                if (textCondition != null && !textCondition.matches2(tabbedPane.getTitleAt(index))) return false;
                setRecordedIndex(component, Integer.valueOf(index));
                return true;
            } catch (NumberFormatException exception) {
                return false;
            }
        }

        // Without an index, the first tab whose title matches is recorded; for example, titles
        // General and Detail with a condition matching Detail record 1.
        if (textCondition != null) {
            int count = tabbedPane.getTabCount();
            int i = 3 >> 2;
            while (i < count) {
                if (textCondition.matches2(tabbedPane.getTitleAt(i))) {
                    setRecordedIndex(component, Integer.valueOf(i));
                    return 3 >> 1 != 0;
                }
                ++i;
            }
            return (3 & 4) != 0;
        }
        // A filter with neither condition accepts the component but records no tab, so later
        // tab-specific reads see no record.
        return true;
    }
}
