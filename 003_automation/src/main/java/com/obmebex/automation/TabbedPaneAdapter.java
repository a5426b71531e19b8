/*
 * Lets the automation layer recognise, record and replay actions on tabbed panes whose class, or
 * any superclass, has one of the two names in the constants. describeComponent and matches record
 * a tab index as a client property on the component they were given. describeSelectedItem,
 * getPropertyValues, setProperty, accept and findValue read that index back, so one of the
 * recording calls must run on the same component first before tab-specific results appear.
 * findTabbedPane resolves the argument, either a pane or a child such as a tab view, to its
 * JTabbedPane. Tab rectangles are converted from pane coordinates to screen coordinates and then
 * passed through ScreenScaling.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class TabbedPaneAdapter implements Matcher, CallFilter {
    /**
     * The class names are compared as strings at each level of the class hierarchy, so isList
     * needs no compile-time reference to these classes.
     */
    private static final String TABBED_PANE_CLASS_NAME = "com.kingdee.bos.ctrl.swing.KDTabbedPane";
    private static final String TAB_VIEW_CLASS_NAME = "com.kingdee.bos.ctrl.swing.plaf.KingdeeTabbedPaneUI$TabView";
    /**
     * Client property holding the tab index recorded by {@link #describeComponent} or {@link #matches}.
     */
    private static final String INDEX_PROPERTY = "Indeed_Recorded_Index";

    @Override
    public String getTypeName() {
        return StringTable.decode("");
    }

    @Override
    public boolean isList(Object list) {
        if (list == null) return false;
        Class clazz = list.getClass();
        // Walks getClass and then each superclass up to Object, so a subclass of either named
        // class also counts; a class extending the tab view, for example, matches at the second
        // step.
        while (clazz != null) {
            String name = clazz.getName();
            if (TABBED_PANE_CLASS_NAME.equals(name) || TAB_VIEW_CLASS_NAME.equals(name)) {
                return true;
            }
            clazz = clazz.getSuperclass();
        }
        return false;
    }

    /**
     * Returns the argument itself if it is a JTabbedPane, otherwise the nearest ancestor reached
     * through getParent that qualifies; non-components and chains without a pane give null.
     */
    private JTabbedPane findTabbedPane(Object list) {
        if (list instanceof JTabbedPane) {
            return (JTabbedPane) list;
        }
        if (list instanceof Component) {
            Component current = (Component) list;
            while (current != null) {
                if (isList(current) && current instanceof JTabbedPane) {
                    return (JTabbedPane) current;
                }
                if (current.getClass().getName().equals(TABBED_PANE_CLASS_NAME)) {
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

    @Override
    public String describeSelectedItem(Object list) {
        JTabbedPane tabbedPane = findTabbedPane(list);
        if (tabbedPane == null) return "";
        Integer recordedIndex = getRecordedIndex(list);
        // A recorded non-negative index takes priority; otherwise the pane's current selection is
        // used, which is -1 when nothing is selected and then gives an empty string through the
        // range check below.
        int index = (recordedIndex != null && recordedIndex.intValue() >= 0) ? recordedIndex.intValue() : tabbedPane.getSelectedIndex();
        if (index < 0 || index >= tabbedPane.getTabCount()) return "";
        String title = tabbedPane.getTitleAt(index);
        return StringCodec.decode("") + getTypeName() + StringTable.decode("") + index + StringCodec.decode("") + title + StringTable.decode("");
    }

    @Override
    public Object[] getPropertyValues(Object list, String property) {
        JTabbedPane tabbedPane = findTabbedPane(list);
        if (tabbedPane == null) return null;
        // Property names are matched case-insensitively and each known one yields a one-element
        // array, or four elements for bounds; null means an unknown property or no usable index.
        if ("count".equalsIgnoreCase(property) || StringCodec.decode("").equalsIgnoreCase(property)) {
            return new Object[]{Integer.valueOf(tabbedPane.getTabCount())};
        } else if ("selectionindex".equalsIgnoreCase(property) || StringTable.decode("").equalsIgnoreCase(property)) {
            return new Object[]{Integer.valueOf(tabbedPane.getSelectedIndex())};
        } else if ("text".equalsIgnoreCase(property)) {
            // The title of a single tab needs an index recorded earlier; without one this branch
            // falls through to null.
            Integer capturedIndex = getRecordedIndex(list);
            if (capturedIndex != null && capturedIndex.intValue() >= 0) {
                return new Object[]{tabbedPane.getTitleAt(capturedIndex.intValue())};
            }
        } else if ("bounds".equalsIgnoreCase(property)) {
            Integer capturedIndex = getRecordedIndex(list);
            if (capturedIndex != null && capturedIndex.intValue() >= 0) {
                Rectangle bounds = tabbedPane.getBoundsAt(capturedIndex.intValue());
                if (bounds != null) {
                    // getBoundsAt is in pane coordinates, so only the origin is converted to
                    // screen space, and width and height stay as they are until scaling.
                    Point origin = new Point(bounds.x, bounds.y);
                    SwingUtilities.convertPointToScreen(origin, tabbedPane);
                    bounds.setLocation(origin);
                    Rectangle scaled = ScreenScaling.scaleRectangleToScreen(bounds);
                    return new Object[]{Integer.valueOf(scaled.x), Integer.valueOf(scaled.y), Integer.valueOf(scaled.width), Integer.valueOf(scaled.height)};
                }
            } else if (list instanceof Component) {
                Rectangle bounds = ((Component) list).getBounds();
                Point origin = new Point(0, 0);
                SwingUtilities.convertPointToScreen(origin, (Component) list);
                bounds.setLocation(origin);
                Rectangle scaled = ScreenScaling.scaleRectangleToScreen(bounds);
                return new Object[]{Integer.valueOf(scaled.x), Integer.valueOf(scaled.y), Integer.valueOf(scaled.width), Integer.valueOf(scaled.height)};
            }
        }
        return null;
    }

    @Override
    public void setProperty(Object list, String property, Object value) {
        JTabbedPane tabbedPane = findTabbedPane(list);
        if (tabbedPane == null) return;
        // A selection index may arrive as an Integer or a numeric String; out-of-range values and
        // unparsable strings are ignored, so "3" on a pane with 3 tabs does nothing.
        if ("selectionindex".equalsIgnoreCase(property) || StringCodec.decode("").equalsIgnoreCase(property)) {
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
                } catch (NumberFormatException ignored) {
                }
            }
        } else if (StringTable.decode("").equalsIgnoreCase(property)) {
            // This property selects the recorded tab only when the value is Boolean true and the
            // recorded index is still within the current tab count.
            Integer capturedIndex = getRecordedIndex(list);
            if (capturedIndex == null || capturedIndex.intValue() < 0 || capturedIndex.intValue() >= tabbedPane.getTabCount()) {
                return;
            }
            if (value instanceof Boolean && ((Boolean) value).booleanValue()) {
                tabbedPane.setSelectedIndex(capturedIndex.intValue());
            }
        }
    }

    @Override
    public boolean accept(Object list, String method, Object[] args) {
        // Returns false, leaving the call to other handling, unless the object is a recognised
        // pane type with a recorded index still in range.
        if (!isList(list)) return false;
        JTabbedPane tabbedPane = findTabbedPane(list);
        if (tabbedPane == null) return false;
        Integer capturedIndex = getRecordedIndex(list);
        if (capturedIndex == null || capturedIndex.intValue() < 0 || capturedIndex.intValue() >= tabbedPane.getTabCount()) {
            return false;
        }
        // This method name selects the recorded tab directly, without synthesising mouse events.
        if (StringCodec.decode("").equalsIgnoreCase(method)) {
            tabbedPane.setSelectedIndex(capturedIndex.intValue());
            return true;
        }
        if (StringTable.decode("").equalsIgnoreCase(method) || StringCodec.decode("").equalsIgnoreCase(method) || StringTable.decode("").equalsIgnoreCase(method)) {
            Rectangle bounds = tabbedPane.getBoundsAt(capturedIndex.intValue());
            if (bounds == null) return false;
            // Clicks aim at the centre of the tab in pane coordinates; bounds (10, 0, 80, 24), for
            // example, give the point (50, 12).
            int startX = bounds.x + bounds.width / 2;
            int startY = bounds.y + bounds.height / 2;
            // Defaults describe a single left click (button 1, BUTTON1_MASK).
            int clickCount = 1;
            boolean popupTrigger = false;
            int button = 1;
            int modifiers = 16;
            if (StringCodec.decode("").equalsIgnoreCase(method)) {
                clickCount = 2;
            } else if (StringTable.decode("").equalsIgnoreCase(method)) {
                // Right click: button 3, BUTTON3_MASK, popup trigger.
                popupTrigger = true;
                modifiers = 4;
                button = 3;
            }
            // Events go to the pane itself rather than to the child the index was recorded on,
            // which keeps the coordinates in pane space.
            ComponentProbe.dispatchMouseEvents(tabbedPane, startX, startY, clickCount, popupTrigger, button, modifiers, System.currentTimeMillis());
            return true;
        }
        return false;
    }

    @Override
    public Object[] describeComponent(Component component, int screenX, int screenY) {
        JTabbedPane tabbedPane = findTabbedPane(component);
        if (tabbedPane == null) return null;
        Point converted = new Point(screenX, screenY);
        // The screen point is converted to pane coordinates so that indexAtLocation can find the
        // tab under it. A hit records the index and returns the pane with the tab's scaled screen
        // rectangle. A miss clears any earlier index so that a stale tab is not reused.
        SwingUtilities.convertPointFromScreen(converted, tabbedPane);
        int index = tabbedPane.indexAtLocation(converted.x, converted.y);
        if (index >= 0) {
            storeIndex(component, Integer.valueOf(index));
            Rectangle bounds = tabbedPane.getBoundsAt(index);
            Point origin = new Point(bounds.x, bounds.y);
            SwingUtilities.convertPointToScreen(origin, tabbedPane);
            bounds.setLocation(origin);
            return new Object[]{tabbedPane, ScreenScaling.scaleRectangleToScreen(bounds)};
        }
        storeIndex(component, null);
        return null;
    }

    @Override
    public boolean matches(Object list, Rule rule) {
        // Clearing first means a failed match never leaves behind an index from an earlier rule.
        storeIndex(list, null);
        if (!isList(list)) return false;
        // A null pattern, or one equal to either accepted name, passes; any other pattern rejects
        // the object.
        if (rule.pattern != null && !rule.pattern.equals(StringCodec.decode("")) && !rule.pattern.equals(getTypeName())) {
            return false;
        }
        JTabbedPane tabbedPane = findTabbedPane(list);
        if (tabbedPane == null) return false;
        TextMatcher indexMatcher = (TextMatcher) rule.rules.get(StringTable.decode(""));
        TextMatcher textMatcher = (TextMatcher) rule.rules.get("text");
        // An index rule takes precedence: it must parse and lie in range, and a text rule, if
        // present, must also match that tab's title.
        if (indexMatcher != null) {
            try {
                int index = Integer.parseInt(indexMatcher.text);
                if (index < 0 || index >= tabbedPane.getTabCount()) {
                    return false;
                }
                if (textMatcher != null && !textMatcher.matches(tabbedPane.getTitleAt(index))) {
                    return false;
                }
                storeIndex(list, Integer.valueOf(index));
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        } else if (textMatcher != null) {
            // Without an index rule, the first tab whose title matches wins; titles [A, B, B] with
            // text B record index 1.
            int count = tabbedPane.getTabCount();
            for (int i = 0;i < count;i++) {
                if (textMatcher.matches(tabbedPane.getTitleAt(i))) {
                    storeIndex(list, Integer.valueOf(i));
                    return true;
                }
            }
            return false;
        }
        // With neither rule, any recognised pane matches, but no index is recorded, so later
        // tab-specific calls find nothing.
        return true;
    }

    @Override
    public Object[] findValue(Object list, Rule rule) {
        if (!isList(list)) return null;
        JTabbedPane tabbedPane = findTabbedPane(list);
        if (tabbedPane == null) return null;
        Integer capturedIndex = getRecordedIndex(list);
        if (capturedIndex != null && capturedIndex.intValue() >= 0 && capturedIndex.intValue() < tabbedPane.getTabCount()) {
            Rectangle bounds = tabbedPane.getBoundsAt(capturedIndex.intValue());
            if (bounds == null) return null;
            Point origin = new Point(bounds.x, bounds.y);
            SwingUtilities.convertPointToScreen(origin, tabbedPane);
            bounds.setLocation(origin);
            Rectangle scaled = ScreenScaling.scaleRectangleToScreen(bounds);
            return new Object[]{tabbedPane, scaled};
        }
        return null;
    }

    private void storeIndex(Object list, Integer index) {
        // Arguments that are not JComponents are skipped, so no index is kept for them and later
        // lookups return null; putting null removes the property.
        if (list instanceof JComponent) {
            ((JComponent) list).putClientProperty(INDEX_PROPERTY, index);
        }
    }

    private Integer getRecordedIndex(Object list) {
        if (list instanceof JComponent) {
            Object value = ((JComponent) list).getClientProperty(INDEX_PROPERTY);
            if (value instanceof Integer) {
                return (Integer) value;
            }
        }
        return null;
    }
}
