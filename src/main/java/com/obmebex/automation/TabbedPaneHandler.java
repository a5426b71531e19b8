/*
 * Adapts Swing tabbed panes to a generic handler interface so an automation layer can match,
 * describe, query and hit-test them one tab at a time. State lives on each pane as two client
 * properties: hitTest records the tab under a screen point, and the filter form of accepts stores
 * the tab that a filter selected. The getProperty and describeComponent methods read these back,
 * preferring the matched index, then the recorded one, then the pane's current selection. Every
 * rectangle returned is converted to screen coordinates and passed through
 * RectangleUtil.scaleRectangle.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class TabbedPaneHandler implements ComboBoxHandler {
    @Override
    public String getHandlerName() {
        return Messages.Resolver.lookupName("");
    }

    @Override
    public boolean accepts(Object target) {
        // Only a type check; the two-argument accepts and the filter form of getProperty cast
        // without checking, so callers must run this first.
        return target instanceof JTabbedPane;
    }

    @Override
    public boolean accepts(Object target, Filter filter) {
        JTabbedPane pane = (JTabbedPane) target;
        // Clears any earlier match first, so a rejected filter leaves no stale index for
        // getProperty to use.
        setMatchedTabIndex(pane, null);
        // A null filter name matches any handler; otherwise it must equal one of the two looked-up
        // names.
        if (filter.name != null && !filter.name.equals(Messages.Resolver.lookupName("")) &&
                !filter.name.equals(getHandlerName())) {
            return false;
        }
        int expected_tab_index = -1;
        Condition index_cond = filter.conditions.get(SystemInfo.decodeString(""));
        Condition title_cond = filter.conditions.get("text");
        if (index_cond != null) {
            try {
                // A non-numeric value throws NumberFormatException, which is caught below; with 3
                // tabs, "3" is out of range and is rejected.
                int tab_index = Integer.parseInt(index_cond.expected);
                if (tab_index < 0 || tab_index >= pane.getTabCount()) {
                    Log.logDebug(Messages.Resolver.lookupName("") + tab_index + SystemInfo.decodeString("") + pane.getTabCount() + Messages.Resolver.lookupName(""));
                    return false;
                }
                expected_tab_index = tab_index;
            } catch (Exception e) {
                Log.logDebug(SystemInfo.decodeString("") + e.getMessage());
                return false;
            }
        }
        if (title_cond != null) {
            // With titles A, B, B and a condition matching B, the loop stops at index 1.
            if (expected_tab_index == -1) {
                // No index given: pick the first tab whose title matches
                int tab_index = 0;
                for (; tab_index < pane.getTabCount(); ++tab_index) {
                    if (title_cond.matches2(pane.getTitleAt(tab_index))) {
                        expected_tab_index = tab_index;
                        break;
                    }
                }
                // The loop runs to the tab count only when no title matched.
                if (tab_index == pane.getTabCount()) {
                    Log.logDebug(Messages.Resolver.lookupName("") + title_cond.expected + SystemInfo.decodeString(""));
                    return false;
                }
            } else {
                // With both conditions given, the tab at the given index must also match the
                // title.
                if (!title_cond.matches2(pane.getTitleAt(expected_tab_index))) {
                    Log.logDebug(Messages.Resolver.lookupName("") + expected_tab_index + SystemInfo.decodeString("") + title_cond.expected +
                            Messages.Resolver.lookupName("") + pane.getTitleAt(expected_tab_index) + SystemInfo.decodeString(""));
                    return false;
                }
            }
        }
        // A filter with neither condition accepts the whole pane and leaves the matched index
        // null.
        if (expected_tab_index != -1) {
            setMatchedTabIndex(pane, expected_tab_index);
        }
        return true;
    }

    @Override
    public String describeComponent(Object target) {
        JTabbedPane pane = (JTabbedPane) target;
        String title = "";
        // The recorded index comes from the last hitTest on this pane. Without one, the current
        // selection is used, which is -1 when nothing is selected, and the title then stays empty.
        Integer record_tab_index_obj = getRecordedTabIndex(pane);
        Log.logDebug(Messages.Resolver.lookupName("") + record_tab_index_obj);
        int record_tab_index = record_tab_index_obj != null ? record_tab_index_obj : -1;
        if (record_tab_index == -1) {
            record_tab_index = pane.getSelectedIndex();
            Log.logDebug(SystemInfo.decodeString("") + record_tab_index);
        }
        if (record_tab_index >= 0 && record_tab_index < pane.getTabCount()) {
            title = pane.getTitleAt(record_tab_index);
        }
        return Messages.Resolver.lookupName("") + getHandlerName() + SystemInfo.decodeString("") + record_tab_index +
                Messages.Resolver.lookupName("") + title + SystemInfo.decodeString("");
    }

    @Override
    public Object[] getProperty(Object target, String property) {
        if (!(target instanceof JTabbedPane)) {
            return null;
        }
        JTabbedPane pane = (JTabbedPane) target;
        Integer match_tab_index_obj = getMatchedTabIndex(pane);
        // Fallback order is matched index, then recorded index, then -1.
        if (match_tab_index_obj == null) {
            match_tab_index_obj = getRecordedTabIndex(pane);
        }
        Log.logDebug(SystemInfo.decodeString("") + property + Messages.Resolver.lookupName("") + getMatchedTabIndex(pane) +
                SystemInfo.decodeString("") + getRecordedTabIndex(pane) + Messages.Resolver.lookupName("") +
                match_tab_index_obj);
        int match_tab_index = match_tab_index_obj != null ? match_tab_index_obj : -1;
        if ("text".equalsIgnoreCase(property)) {
            // An invalid index falls back to the selected tab. The result is a one-element array
            // holding null when no tab is selected.
            if (match_tab_index < 0 || match_tab_index >= pane.getTabCount()) {
                match_tab_index = pane.getSelectedIndex();
                if (match_tab_index >= 0) {
                    return new Object[]{pane.getTitleAt(match_tab_index)};
                }
                return new Object[]{null};
            }
            String title = pane.getTitleAt(match_tab_index);
            return new Object[]{title};
        }
        if ("bounds".equalsIgnoreCase(property)) {
            Rectangle bounds = null;
            // JTabbedPane.getBoundsAt gives tab bounds in the pane's own coordinates, and it can
            // return null when the tab is not visible in the UI.
            if (match_tab_index >= 0 && match_tab_index < pane.getTabCount()) {
                bounds = pane.getBoundsAt(match_tab_index);
            }
            if (bounds == null) {
                // getBounds is relative to the parent, so the pane's origin is recomputed by
                // converting (0,0) from pane to screen coordinates.
                bounds = pane.getBounds();
                Point p = new Point(0, 0);
                SwingUtilities.convertPointToScreen(p, pane);
                bounds.setLocation(p);
            } else {
                Point p = new Point(bounds.x, bounds.y);
                SwingUtilities.convertPointToScreen(p, pane);
                bounds.setLocation(p);
            }
            bounds = RectangleUtil.scaleRectangle(bounds);
            // The bounds are returned as four separate numbers rather than as a Rectangle, unlike
            // the filter form below.
            return new Object[]{bounds.x, bounds.y, bounds.width, bounds.height};
        } else if ("count".equalsIgnoreCase(property) || SystemInfo.decodeString("").equalsIgnoreCase(property) ||
                Messages.Resolver.lookupName("").equalsIgnoreCase(property)) {
            return new Object[]{pane.getTabCount()};
        } else if ("selectionindex".equalsIgnoreCase(property) || SystemInfo.decodeString("").equalsIgnoreCase(property)) {
            return new Object[]{pane.getSelectedIndex()};
        } else if ("selection".equalsIgnoreCase(property)) {
            int selection_index = pane.getSelectedIndex();
            if (selection_index >= 0) {
                return new Object[]{pane.getTitleAt(selection_index)};
            }
            return new Object[]{null};
        } else if ("items".equalsIgnoreCase(property)) {
            // Titles come back in tab order, and an empty array when there are no tabs.
            Object[] titles = new Object[pane.getTabCount()];
            for (int i = 0, length = titles.length; i < length; i++) {
                titles[i] = pane.getTitleAt(i);
            }
            return titles;
        } else {
            // Unknown property names yield null rather than an empty array.
            return null;
        }
    }

    @Override
    public Object[] getProperty(Object target, Filter filter) {
        // Only the stored match is used, not the filter's contents, so the two-argument accepts
        // must run on this pane first.
        JTabbedPane pane = (JTabbedPane) target;
        Integer match_tab_index_obj = getMatchedTabIndex(pane);
        if (match_tab_index_obj != null && match_tab_index_obj >= 0 &&
                match_tab_index_obj < pane.getTabCount()) {
            Rectangle bounds = pane.getBoundsAt(match_tab_index_obj);
            Point p = new Point(bounds.x, bounds.y);
            try {
                // If conversion fails, the point keeps the pane-local tab position.
                SwingUtilities.convertPointToScreen(p, pane);
            } catch (Throwable ignored) {}
            bounds.setLocation(p);
            bounds = RectangleUtil.scaleRectangle(bounds);
            return new Object[]{target, bounds};
        } else {
            return new Object[]{target, getScreenBounds(pane)};
        }
    }

    @Override
    public void setProperty(Object target, String property, Object value) {
    }

    @Override
    public Object[] hitTest(Component root, int x, int y) {
        if (!(root instanceof JTabbedPane)) {
            return null;
        }
        JTabbedPane pane = (JTabbedPane) root;
        Point p = new Point(x, y);
        // The caller gives screen coordinates; indexAtLocation needs pane coordinates and returns
        // -1 off any tab.
        SwingUtilities.convertPointFromScreen(p, pane);
        int tab_index = pane.indexAtLocation(p.x, p.y);
        if (tab_index >= 0) {
            // Saved so that later describeComponent and getProperty calls refer to the tab that
            // was hit.
            setRecordedTabIndex(pane, tab_index);

            java.awt.Rectangle bounds = pane.getBoundsAt(tab_index);
            p = new Point(bounds.x, bounds.y);
            SwingUtilities.convertPointToScreen(p, pane);
            bounds.setLocation(p);
            bounds = RectangleUtil.scaleRectangle(bounds);

            return new Object[]{pane, bounds};
        } else {
            // Cleared on a miss so that a tab from an earlier hit is not reported for this point.
            setRecordedTabIndex(pane, null);
            return new Object[]{pane, getScreenBounds(pane)};
        }
    }

    private Integer getMatchedTabIndex(JTabbedPane pane) {
        // Any absent or non-Integer value reads as null.
        Object match_tab_index_obj = pane.getClientProperty(MATCHED_TAB_INDEX_KEY);
        if (match_tab_index_obj instanceof Integer) {
            return (Integer) match_tab_index_obj;
        } else {
            return null;
        }
    }

    private void setMatchedTabIndex(JTabbedPane pane, Integer v) {
        pane.putClientProperty(MATCHED_TAB_INDEX_KEY, v);
    }

    private Integer getRecordedTabIndex(JTabbedPane pane) {
        Object record_tab_index_obj = pane.getClientProperty(RECORDED_TAB_INDEX_KEY);
        if (record_tab_index_obj instanceof Integer) {
            return (Integer) record_tab_index_obj;
        } else {
            return null;
        }
    }

    private void setRecordedTabIndex(JTabbedPane pane, Integer v) {
        pane.putClientProperty(RECORDED_TAB_INDEX_KEY, v);
    }

    private static Rectangle getScreenBounds(Component root) {
        Rectangle bounds = root.getBounds();
        Point p = new Point(0, 0);
        try {
            // On failure the origin stays at (0,0), while the size still comes from getBounds.
            SwingUtilities.convertPointToScreen(p, root);
        } catch (Throwable ignored) {}
        return RectangleUtil.scaleRectangle(new Rectangle(p.x, p.y, bounds.width, bounds.height));
    }

    /**
     * Client-property keys, so each pane carries its own indices and one handler instance can
     * serve many panes.
     */
    private static final String RECORDED_TAB_INDEX_KEY = "Indeed_Recorded_Tab_Index";
    private static final String MATCHED_TAB_INDEX_KEY = "Indeed_Matched_Tab_Index";
    private static final String JTABBED_PANE_CLASS_NAME = "javax.swing.JTabbedPane";
}
