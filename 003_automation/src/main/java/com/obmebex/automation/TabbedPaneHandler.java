/*
 * Lets the automation layer record and replay interactions with Swing tabbed panes at the level of
 * single tabs. The tab that a point or rule resolves to is stored as a client property on the pane
 * itself. describeComponent and matches write it, and findValue, describeSelectedItem and
 * getPropertyValues read it back later. Rectangles are moved from pane coordinates to screen
 * coordinates and then passed through ScreenScaling before being returned. When no tab is
 * recorded, the whole pane's screen bounds or the currently selected tab are used instead.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Handler for JTabbedPane elements.
 */
public class TabbedPaneHandler implements Matcher {
    /**
     * Client property key under which the resolved tab index is kept; because it lives on each
     * pane, several panes keep independent records.
     */
    private static final String tabIndexKey = "Indeed_Recorded_Tab_Index";
    private static final String tabbedPaneClassName = "javax.swing.JTabbedPane";

    /**
     * Passing null clears the record, which every reader treats as "no tab".
     */
    private void setRecordedTabIndex(JTabbedPane tabPane, Integer index) {
        tabPane.putClientProperty(tabIndexKey, index);
    }

    private Integer getRecordedTabIndex(JTabbedPane tabPane) {
        Object o = tabPane.getClientProperty(tabIndexKey);
        // An absent key or any non-Integer value reads as null.
        return (o instanceof Integer) ? (Integer) o : null;
    }

    @Override
    public Object[] describeComponent(Component c, int x, int y) {
        if (!(c instanceof JTabbedPane)) return null;
        JTabbedPane tabPane = (JTabbedPane) c;
        Point point = new Point(x, y);
        // x and y arrive in screen coordinates, but indexAtLocation needs pane-local ones; it
        // returns -1 when the point lies outside every tab, for example on the content area.
        SwingUtilities.convertPointFromScreen(point, tabPane);
        int tabIndex = tabPane.indexAtLocation(point.x, point.y);
        if (tabIndex >= 0) {
            setRecordedTabIndex(tabPane, tabIndex);
            Rectangle bounds = tabPane.getBoundsAt(tabIndex);
            // getBoundsAt is pane-relative, so only its corner is converted to screen space and
            // the size is kept. A tab at (10,0) in a pane whose screen origin is (200,150) becomes
            // (210,150).
            point = new Point(bounds.x, bounds.y);
            SwingUtilities.convertPointToScreen(point, tabPane);
            bounds.setLocation(point);
            bounds = ScreenScaling.scaleRectangleToScreen(bounds);
            return new Object[] { c, bounds };
        } else {
            // Clearing here keeps a tab recorded by an earlier click from being reused.
            setRecordedTabIndex(tabPane, null);
            return new Object[] { c, getScreenBounds(c) };
        }
    }

    @Override
    public String getTypeName() {
        return StringVault.decode("");
    }

    @Override
    public Object[] findValue(Object container, Rule identificationRule) {
        // The container must be a JTabbedPane; any other object makes this cast throw
        // ClassCastException.
        JTabbedPane tabPane = (JTabbedPane) container;
        Integer index = getRecordedTabIndex(tabPane);
        // The index is checked again because the tab count can change after recording; out of
        // range, the whole pane's bounds are returned.
        if (index == null || index < 0 || index >= tabPane.getTabCount()) {
            return new Object[] { container, getScreenBounds((Component) container) };
        }
        Rectangle bounds = tabPane.getBoundsAt(index);
        Point point = new Point(bounds.x, bounds.y);
        // Any throwable from the conversion is ignored, which leaves the corner pane-relative.
        try {
           SwingUtilities.convertPointToScreen(point, tabPane);
        } catch (Throwable ignored) {
        }
        bounds.setLocation(point);
        bounds = ScreenScaling.scaleRectangleToScreen(bounds);
        return new Object[] { container, bounds };
    }

    @Override
    public boolean isList(Object element) {
        // Every tabbed pane is reported as list-like.
        return (element instanceof JTabbedPane);
    }

    @Override
    public boolean matches(Object component, Rule rule) {
        JTabbedPane tabPane = (JTabbedPane) component;
        // Clears any earlier record first, so a rejected match leaves no tab recorded.
        setRecordedTabIndex(tabPane, null);
        // A non-null pattern that differs from both accepted type names rejects the pane; a null
        // pattern skips this check.
        if (rule.pattern != null && !rule.pattern.equals(StringVault.decode(""))
                && !rule.pattern.equals(getTypeName())) {
            return false;
        }
        // Two optional rule entries: one holds a tab index as text, and "text" holds a title
        // matcher. Either, both or neither may be present.
        TextMatcher tabIndexMatcher = rule.rules.get(StringPool.decode(""));
        TextMatcher tabMatcher = rule.rules.get("text");

        int index = -1;
        if (tabIndexMatcher != null) {
            // Look up the tab first
            try {
                // Non-numeric text makes parseInt throw, and the catch below rejects it.
                // Out-of-range values are rejected too: "3" on a pane with three tabs fails
                // because indexes run from 0 to 2.
                index = Integer.parseInt(tabIndexMatcher.text);
                if (index < 0 || index >= tabPane.getTabCount()) {
                    Log.logDebug(StringVault.decode("")
                            + index + StringPool.decode("") + tabPane.getTabCount() + StringVault.decode(""));
                    return false;
                }
            } catch (Exception e) {
                Log.logDebug(StringPool.decode("") + e.getMessage());
                return false;
            }
        }

        boolean matched;
        if (tabMatcher != null) {
            // With only a title matcher, the first matching tab wins, so duplicate titles resolve
            // to the lowest index.
            if (index == -1) {
                // check for any tab matching
                matched = false;
                for (int i= 0; i < tabPane.getTabCount(); i++) {
                    if (tabMatcher.matches2(tabPane.getTitleAt(i))) {
                        index = i;
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    Log.logDebug(StringVault.decode("")
                            +tabMatcher.text + StringPool.decode(""));
                    return false;
                }
            } else {
                // With both entries, the indexed tab's title must also match.
                matched = tabMatcher.matches2(tabPane.getTitleAt(index));
                if (!matched) {
                    Log.logDebug(StringVault.decode("")
                            + index + StringPool.decode("") + tabMatcher.text + StringVault.decode("")
                            + tabPane.getTitleAt(index) + StringPool.decode(""));
                    return false;
                }
            }
        }

        // With neither entry, index stays -1, so the pane matches as a whole and nothing is
        // recorded.
        if (index != -1) {
            // record the tab
            setRecordedTabIndex(tabPane, index);
        }
        return true;
    }

    /**
     * Builds the component's screen rectangle from its origin converted to screen space plus its
     * own size. If the conversion fails, the origin stays (0,0).
     */
    private static Rectangle getScreenBounds(Component c) {
        Rectangle bounds = c.getBounds();
        Point point = new Point(0, 0);
        try {
            SwingUtilities.convertPointToScreen(point, c);
        } catch (Throwable ignored) {
        }
        return ScreenScaling.scaleRectangleToScreen(
                new Rectangle(point.x, point.y, bounds.width, bounds.height));
    }

    @Override
    public void setProperty(Object component, String property, Object value) {
        // not supported
    }

    @Override
    public String describeSelectedItem(Object component) {
        JTabbedPane tabPane = (JTabbedPane) component;

        String tabTitle = "";
        Integer recordedIndex = getRecordedTabIndex(tabPane);
        // Falls back to the current selection when no tab is recorded. If that is also -1, as on a
        // pane with no tabs, the title stays empty and -1 is reported.
        int index = recordedIndex != null ? recordedIndex : -1;
        if (index == -1) {
            index = tabPane.getSelectedIndex();
        }
        if (index >=0 & index < tabPane.getTabCount()) {
            tabTitle = tabPane.getTitleAt(index);
        }

        return StringVault.decode("")
                + getTypeName()
                + StringPool.decode("")
                + index
                + StringVault.decode("")
                + tabTitle + StringPool.decode("");
    }

    @Override
    public Object[] getPropertyValues(Object tabbedPane, String property) {
        if (!(tabbedPane instanceof JTabbedPane)) return null;
        JTabbedPane tabPane = (JTabbedPane) tabbedPane;
        int recordedIndex = -1;
        Integer integer = getRecordedTabIndex(tabPane);
        if (integer != null) {
            recordedIndex = integer;
        }

        if ("text".equalsIgnoreCase(property)) {
            int index = recordedIndex;
            // "text" prefers the recorded tab, then the selected one, and yields a single null
            // when neither exists.
            if (index < 0 || index >= tabPane.getTabCount()) {
                index = tabPane.getSelectedIndex();
            }
            if (index >= 0) {
                return new Object[] { tabPane.getTitleAt(index) };
            }
            return new Object[] { null };
        } else if ("bounds".equalsIgnoreCase(property)) {
            Rectangle bounds = null;
            int index = recordedIndex;
            // "bounds" uses only the recorded tab, never the selection, and falls back to the
            // whole pane. It returns x, y, width and height as four separate values after scaling.
            if (index >= 0 && index < tabPane.getTabCount()) {
                bounds = tabPane.getBoundsAt(index);
            }
            if (bounds == null) {
                bounds = tabPane.getBounds();
                Point point = new Point(0, 0);
                SwingUtilities.convertPointToScreen(point, tabPane);
                bounds.setLocation(point);
            } else {
                Point point = new Point(bounds.x, bounds.y);
                SwingUtilities.convertPointToScreen(point, tabPane);
                bounds.setLocation(point);
            }
            bounds = ScreenScaling.scaleRectangleToScreen(bounds);
            return new Object[] { bounds.x, bounds.y, bounds.width, bounds.height };
        } else if ("count".equalsIgnoreCase(property) || StringPool.decode("").equalsIgnoreCase(property)
                || StringVault.decode("").equalsIgnoreCase(property)) {
            // Several property names all report the number of tabs.
            return new Object[] { tabPane.getTabCount() };
        } else if ("selectionindex".equalsIgnoreCase(property) || StringPool.decode("").equalsIgnoreCase(property)) {
            return new Object[] { tabPane.getSelectedIndex() };
        } else if ("selection".equalsIgnoreCase(property)) {
            // "selection" ignores the recorded tab and reports the selected tab's title.
            int index = tabPane.getSelectedIndex();
            if (index >= 0) {
                return new Object[] { tabPane.getTitleAt(index) };
            }
            return new Object[] { null };
        } else if ("items".equalsIgnoreCase(property)) {
            // Titles come in tab order; a pane with no tabs gives an empty array.
            Object[] items = new Object[tabPane.getTabCount()];
            for (int i = 0; i < items.length; i++) {
                items[i] = tabPane.getTitleAt(i);
            }
            return items;
        }
        // Any property not listed above yields null.
        return null;
    }
}
