/*
 * Maps a Swing JTabbedPane, or a tab-scrolling panel inside one, to its individual tabs for an
 * automation layer. It decides whether a component and its criteria refer to a tab, reports
 * on-screen bounds, reads and sets tab properties, and replays selection or clicks on a tab. State
 * between calls lives in two client properties on the component: canHandle stores a matched tab
 * index, and findAt stores a recorded index hit from a screen point. handleCall and findChildren
 * prefer the matched index and fall back to the recorded one, while setProperty, matches and
 * describe read only the recorded one. Tab geometry comes from UI-delegate methods invoked by
 * reflection, and screen rectangles pass through DisplayScale.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.TabbedPaneUI;

/**
 * No field caches a tabbed pane; each call resolves it again from its argument, so the only
 * per-component state is the client properties.
 */
public class TabPaneController implements ResultHandler, CallMatcher {
    /**
     * Support is decided by exact runtime class name, so subclasses of this UI class or panel
     * class are not recognised.
     */
    private static final String tabbedPaneUiClass = "nc.desktop.ui.CopyBasicTabbedPaneUI";
    private static final String scrollablePanelClass = "nc.desktop.ui.CopyBasicTabbedPaneUI$ScrollableTabPanel";
    /**
     * Client property key for the tab index chosen by canHandle; putting null removes the
     * property.
     */
    private static final String matchedIndexKey = "Indeed_Matched_Tab_Index";
    /**
     * Client property key for the tab index that findAt hit from a screen point.
     */
    private static final String recordedIndexKey = "Indeed_Recorded_Tab_Index";

    @Override
    public boolean isSupported(Object peer) {
        // A tabbed pane counts only when its installed UI delegate is exactly that class; a pane
        // with no UI is rejected.
        if (peer instanceof JTabbedPane) {
            TabbedPaneUI ui = ((JTabbedPane)peer).getUI();
            return ui != null && tabbedPaneUiClass.equals(ui.getClass().getName());
        }
        // Any other component counts only if it is the scrolling tab panel itself; peers that are
        // not Components fall through to false.
        if (peer instanceof Component) {
            return scrollablePanelClass.equals(peer.getClass().getName());
        }
        return false;
    }

    /**
     * Returns null when the peer is not a JComponent, or the property is absent or not an Integer,
     * so callers read null as no match.
     */
    private Integer getMatchedIndex(Object peer) {
        if (peer instanceof JComponent) {
            Object prop = ((JComponent)peer).getClientProperty("Indeed_Matched_Tab_Index");
            if (prop instanceof Integer) {
                return (Integer)prop;
            }
        }
        return null;
    }

    /**
     * Passing null removes the property, which is how stale indexes are cleared.
     */
    private void setRecordedIndex(Object peer, Integer index) {
        if (peer instanceof JComponent) {
            ((JComponent)peer).putClientProperty("Indeed_Recorded_Tab_Index", index);
        }
    }

    private Integer getRecordedIndex(Object peer) {
        if (peer instanceof JComponent) {
            Object prop = ((JComponent)peer).getClientProperty("Indeed_Recorded_Tab_Index");
            if (prop instanceof Integer) {
                return (Integer)prop;
            }
        }
        return null;
    }

    private void setMatchedIndex(Object peer, Integer index) {
        if (peer instanceof JComponent) {
            ((JComponent)peer).putClientProperty("Indeed_Matched_Tab_Index", index);
        }
    }

    @Override
    public String getName2() {
        // canHandle compares a criteria class name against this value, and describe uses it as the
        // start of its label.
        return WeakKeyMap.decodeString("");
    }

    @Override
    public boolean canHandle(Object peer, ConfigBlock criteria) {
        // Clear any previous match
        setMatchedIndex(peer, (Integer)null);
        // Clearing happens before the support check, so an unsupported or rejected peer never
        // keeps a match from an earlier call.
        if (!this.isSupported((Object)peer)) {
            return false;
        }
        String className = criteria.className;
        // A null class name, or one equal to the StringDecryptor value, adds no constraint; any
        // other name must equal getName2 exactly.
        if (className != null && !className.equals(StringDecryptor.decodeString("")) && !this.getName2().equals(className)) {
            return false;
        }
        JTabbedPane tabbedPane = null;
        if (peer instanceof JTabbedPane) {
            tabbedPane = (JTabbedPane)peer;
        } else if (scrollablePanelClass.equals(peer.getClass().getName())) {
            // Find the parent JTabbedPane
            Component c = ((Component)peer).getParent();
            // If no ancestor is a tabbed pane the loop ends at null and tabbedPane stays null.
            while (c != null && !(c instanceof JTabbedPane)) {
                c = c.getParent();
            }
            if (c instanceof JTabbedPane) {
                tabbedPane = (JTabbedPane)c;
            }
        }
        // True when either the WeakKeyMap-decoded key or the text key is present in the criteria
        // entries.
        boolean hasIndexCriterion = criteria.entries.containsKey(WeakKeyMap.decodeString("")) || criteria.entries.containsKey("text");
        if (tabbedPane == null) {
            // Without an enclosing tabbed pane, only criteria with no entries at all can match.
            return !hasIndexCriterion && criteria.entries.isEmpty();
        }
        if (tabbedPane == null) {
            return !hasIndexCriterion;
        }
        // Check index and text criteria with StringMatcher
        StringMatcher indexMatcher = (StringMatcher)criteria.entries.get(StringDecryptor.decodeString(""));
        StringMatcher textMatcher = (StringMatcher)criteria.entries.get("text");
        // -1 means no index criterion; a parsed -1 is rejected as out of range, so the sentinel
        // never collides with a real index.
        int indexCriterion = -1;
        // Parse index from indexMatcher if present
        if (indexMatcher != null) {
            try {
                // Example: value 2 on a pane with 3 tabs passes and becomes indexCriterion, while
                // 3 or -1 fails the range check; a non-numeric value throws NumberFormatException
                // and returns false from the catch.
                indexCriterion = Integer.parseInt(indexMatcher.value);
                // Check if index is out of range
                if (indexCriterion < 0 || indexCriterion >= tabbedPane.getTabCount()) {
                    return false;
                }
            }
            catch (Exception e) {
                // Invalid index format, can't match
                return false;
            }
        }
        // Check text criterion if present
        if (textMatcher != null) {
            // If no valid index was specified, search all tabs for text match
            if (indexCriterion == -1) {
                // Search all tabs for one matching the text criterion
                boolean foundMatch = false;
                int i = 0;
                // Only the first tab whose non-null title matches is stored; later matching tabs
                // are ignored.
                while (i < tabbedPane.getTabCount()) {
                    String title = tabbedPane.getTitleAt(i);
                    if (title != null && textMatcher.matches2(title)) {
                        foundMatch = true;
                        this.setMatchedIndex(peer, Integer.valueOf(i));
                        break;
                    }
                    ++i;
                }
                if (!foundMatch) {
                    return false;
                }
            } else {
                // Valid index specified, check if tab at that index matches text
                String title = tabbedPane.getTitleAt(indexCriterion);
                // With both criteria, the tab at the given index must also carry a matching title.
                if (title == null || !textMatcher.matches2(title)) {
                    return false;
                }
                this.setMatchedIndex(peer, Integer.valueOf(indexCriterion));
            }
        } else {
            // No text criterion; use the index if one was given
            if (indexCriterion != -1) {
                this.setMatchedIndex(peer, Integer.valueOf(indexCriterion));
            }
        }
        // With neither criterion no match is stored, so handleCall later falls back to the
        // recorded index or to the whole pane.
        return true;
    }

    /**
     * Returns a two-element array of the target component and its scaled screen rectangle, or null
     * when nothing can be located.
     */
    @Override
    public Object[] handleCall(Object peer, ConfigBlock call) {
        if (!this.isSupported((Object)peer)) {
            return null;
        }
        JTabbedPane tabbedPane = null;
        if (peer instanceof JTabbedPane) {
            tabbedPane = (JTabbedPane)peer;
        } else if (scrollablePanelClass.equals(peer.getClass().getName())) {
            // Find the parent JTabbedPane
            Component c = ((Component)peer).getParent();
            while (c != null && !(c instanceof JTabbedPane)) {
                c = c.getParent();
            }
            if (c instanceof JTabbedPane) {
                tabbedPane = (JTabbedPane)c;
            }
        }
        // A scrolling panel with no enclosing tabbed pane is reported by its own bounds, moved to
        // its screen origin.
        if (tabbedPane == null) {
            if (peer instanceof Component) {
                Component comp = (Component)peer;
                Rectangle rect = comp.getBounds();
                Point screenPos = new Point(0, 0);
                SwingUtilities.convertPointToScreen(screenPos, comp);
                rect.setLocation(screenPos);
                rect = DisplayScale.scaleRectangle(rect);
                Object[] objArray = new Object[2];
                objArray[0] = comp;
                objArray[1] = rect;
                return objArray;
            }
            return null;
        }
        // A match from canHandle wins over an index recorded by findAt.
        Integer matchedIndex = this.getMatchedIndex((Object)peer);
        if (matchedIndex == null) {
            matchedIndex = this.getRecordedIndex((Object)peer);
        }
        if (matchedIndex != null && matchedIndex >= 0) {
            try {
                Rectangle tabBounds;
                if ((tabBounds = this.getTabBounds(tabbedPane, matchedIndex)) == null) {
                    return null;
                }
                // The tab rectangle is treated as relative to the pane: only its corner is
                // converted to screen space, and width and height are kept. Example: a tab at (10,
                // 0) in a pane whose origin is at screen (100, 200) moves to (110, 200) before
                // scaling.
                Point screenPos = new Point(tabBounds.x, tabBounds.y);
                SwingUtilities.convertPointToScreen(screenPos, tabbedPane);
                tabBounds.setLocation(screenPos);
                Rectangle scaledRect = DisplayScale.scaleRectangle(tabBounds);
                Object[] objArray = new Object[2];
                objArray[0] = tabbedPane;
                objArray[1] = scaledRect;
                return objArray;
            }
            catch (Exception e) {
                ConsoleLogger.logDebug(new StringBuilder().insert(0, WeakKeyMap.decodeString("")).append(e.getMessage()).toString());
                return null;
            }
        }
        // With no index or text key in the call, the target is the whole pane. If such a key was
        // given but no index is stored, null signals that no tab was resolved.
        if (!call.entries.containsKey(StringDecryptor.decodeString("")) && !call.entries.containsKey("text")) {
            Rectangle rect = tabbedPane.getBounds();
            Point screenPos = new Point(0, 0);
            SwingUtilities.convertPointToScreen(screenPos, tabbedPane);
            rect.setLocation(screenPos);
            rect = DisplayScale.scaleRectangle(rect);
            Object[] objArray = new Object[2];
            objArray[0] = tabbedPane;
            objArray[1] = rect;
            return objArray;
        }
        return null;
    }

    /**
     * Changes the selected tab of the pane that owns the peer; unknown property names and
     * out-of-range values are ignored without error.
     */
    @Override
    public void setProperty(Object peer, String name, Object value) {
        JTabbedPane tabbedPane = peer instanceof JTabbedPane ? (JTabbedPane)peer : null;
        if (tabbedPane == null && peer instanceof Component) {
            String className = peer.getClass().getName();
            if (scrollablePanelClass.equals(className)) {
                // Find the parent JTabbedPane
                Component c = ((Component)peer).getParent();
                while (c != null && !(c instanceof JTabbedPane)) {
                    c = c.getParent();
                }
                if (c instanceof JTabbedPane) {
                    tabbedPane = (JTabbedPane)c;
                }
            }
        }
        if (tabbedPane == null) {
            return;
        }
        // The two selection names take an index as an Integer or a numeric String. The third name,
        // keyed by StringDecryptor, selects the recorded tab instead, and only when the value is
        // Boolean true.
        if (!"selectionindex".equalsIgnoreCase(name) && !WeakKeyMap.decodeString("").equalsIgnoreCase(name)) {
            if (!StringDecryptor.decodeString("").equalsIgnoreCase(name)) return;
            // Each guard below returns with no change: no recorded index, an index outside 0 to
            // tab count minus one, or a value other than Boolean true.
            Integer recordedIndex = this.getRecordedIndex((Object)peer);
            if (recordedIndex == null) return;
            if (recordedIndex < 0) return;
            if (recordedIndex >= tabbedPane.getTabCount()) return;
            if (!(value instanceof Boolean)) return;
            if (!((Boolean)value).booleanValue()) return;
            tabbedPane.setSelectedIndex(recordedIndex);
            return;
        }
        if (value instanceof Integer) {
            int newIndex = (Integer)value;
            // Example: with 4 tabs, 3 selects the last tab while 4 or -1 leaves the selection
            // unchanged; the String "2" is parsed and selects the third tab.
            if (newIndex >= 0 && newIndex < tabbedPane.getTabCount()) {
                tabbedPane.setSelectedIndex(newIndex);
            }
        } else if (value instanceof String) {
            try {
                int newIndex = Integer.parseInt((String)value);
                if (newIndex >= 0 && newIndex < tabbedPane.getTabCount()) {
                    tabbedPane.setSelectedIndex(newIndex);
                }
            }
            catch (NumberFormatException numberFormatException) {
                // not a number; leave the selection unchanged
            }
        }
    }

    /**
     * Answers a property query as a one-value array, or as four screen ints x, y, width, height
     * for bounds; null means an unknown property or no usable tab.
     */
    @Override
    public Object[] findChildren(Object peer, String prop) {
        // A peer that is not itself a tabbed pane is resolved to its nearest tabbed-pane ancestor.
        JTabbedPane tabbedPane = peer instanceof JTabbedPane ? (JTabbedPane)peer : (JTabbedPane)SwingUtilities.getAncestorOfClass(JTabbedPane.class, (Component)peer);
        if ("count".equalsIgnoreCase(prop) || StringDecryptor.decodeString("").equalsIgnoreCase(prop)) {
            return new Object[]{tabbedPane.getTabCount()};
        }
        if ("selectionindex".equalsIgnoreCase(prop) || WeakKeyMap.decodeString("").equalsIgnoreCase(prop)) {
            return new Object[]{tabbedPane.getSelectedIndex()};
        }
        if ("text".equalsIgnoreCase(prop)) {
            // The title comes from the matched tab, else from the recorded one; a negative index
            // yields null.
            Integer idx = this.getMatchedIndex((Object)peer);
            if (idx == null) {
                idx = this.getRecordedIndex((Object)peer);
            }
            if (idx != null) {
                if (idx < 0) return null;
                return new Object[]{tabbedPane.getTitleAt(idx)};
            }
            return null;
        }
        if ("bounds".equalsIgnoreCase(prop)) {
            Integer idx = this.getMatchedIndex((Object)peer);
            if (idx == null) {
                idx = this.getRecordedIndex((Object)peer);
            }
            // A tab index of 0 or more gives that tab's bounds. A missing or negative index falls
            // through to the peer's own screen rectangle below.
            if (idx != null && idx >= 0) {
                Rectangle tabBounds = this.getTabBounds(tabbedPane, idx);
                if (tabBounds != null) {
                    Point screenPos = new Point(tabBounds.x, tabBounds.y);
                    SwingUtilities.convertPointToScreen(screenPos, tabbedPane);
                    tabBounds.setLocation(screenPos);
                    Rectangle scaledTabBounds = DisplayScale.scaleRectangle(tabBounds);
                    return new Object[]{scaledTabBounds.x, scaledTabBounds.y, scaledTabBounds.width, scaledTabBounds.height};
                }
                return null;
            }
            if (peer instanceof Component) {
                Rectangle bounds = ((Component)peer).getBounds();
                Point screenPos = new Point(0, 0);
                SwingUtilities.convertPointToScreen(screenPos, (Component)peer);
                bounds.setLocation(screenPos);
                Rectangle scaledBounds = DisplayScale.scaleRectangle(bounds);
                return new Object[]{scaledBounds.x, scaledBounds.y, scaledBounds.width, scaledBounds.height};
            }
        }
        return null;
    }

    /**
     * Hit-tests a screen point against the tabs and stores the hit index on the pane for later
     * matches, setProperty and describe calls. Returns the pane with the tab's scaled screen
     * bounds, or null.
     */
    @Override
    public Object[] findAt(Component element, int x, int y) {
        try {
            int index;
            JTabbedPane tabbedPane = null;
            if (element instanceof JTabbedPane) {
                tabbedPane = (JTabbedPane)element;
            } else if (scrollablePanelClass.equals(element.getClass().getName())) {
                // Find the parent JTabbedPane
                Component c = element.getParent();
                while (c != null && !(c instanceof JTabbedPane)) {
                    c = c.getParent();
                }
                if (c instanceof JTabbedPane) {
                    tabbedPane = (JTabbedPane)c;
                }
            }
            if (tabbedPane == null) {
                this.setRecordedIndex((Object)element, (Integer)null);
                return null;
            }
            TabbedPaneUI ui = tabbedPane.getUI();
            Point point = new Point(x, y);
            // Incoming x and y are screen coordinates, and the UI hit-test works in pane
            // coordinates, so the point is converted first.
            SwingUtilities.convertPointFromScreen(point, tabbedPane);
            // The hit-test method is looked up by name on the runtime UI class with parameters
            // (JTabbedPane, int, int). If the lookup, the call or the Integer unboxing fails,
            // control goes to the catch.
            Method method = ui.getClass().getMethod(WeakKeyMap.decodeString(""), JTabbedPane.class, Integer.TYPE, Integer.TYPE);
            Object[] objArray = new Object[3];
            objArray[0] = tabbedPane;
            objArray[1] = point.x;
            objArray[2] = point.y;
            index = (Integer)method.invoke(ui, objArray);
            ConsoleLogger.logDebug(new StringBuilder().insert(0, StringDecryptor.decodeString("")).append(point.x).append(WeakKeyMap.decodeString("")).append(point.y).append(StringDecryptor.decodeString("")).append(index).toString());
            // A negative result means the point is on no tab, and the pane's recorded index is
            // cleared.
            if (index >= 0) {
                Rectangle tabBounds;
                // The index is stored on the tabbed pane rather than on element, so when element
                // is the scrolling panel the pane carries the hit.
                this.setRecordedIndex((Object)tabbedPane, (Integer)index);
                ConsoleLogger.logDebug(new StringBuilder().insert(0, WeakKeyMap.decodeString("")).append(index).append(StringDecryptor.decodeString("")).append(tabbedPane).toString());
                if ((tabBounds = this.getTabBounds(tabbedPane, index)) != null) {
                    Point screenPos = new Point(tabBounds.x, tabBounds.y);
                    SwingUtilities.convertPointToScreen(screenPos, tabbedPane);
                    tabBounds.setLocation(screenPos);
                    Rectangle scaledRect = DisplayScale.scaleRectangle(tabBounds);
                    objArray = new Object[2];
                    objArray[0] = tabbedPane;
                    objArray[1] = scaledRect;
                    return objArray;
                }
            } else {
                this.setRecordedIndex((Object)tabbedPane, (Integer)null);
            }
        }
        catch (Exception e) {
            ConsoleLogger.logDebug(new StringBuilder().insert(0, WeakKeyMap.decodeString("")).append(e.getMessage()).toString());
            e.printStackTrace();
        }
        // Reached on a miss, when tab bounds are unavailable, or after an exception; element's
        // recorded index is cleared so no stale hit survives.
        this.setRecordedIndex((Object)element, (Integer)null);
        return null;
    }

    /**
     * Invokes a UI method named by the WeakKeyMap-decoded string with (JTabbedPane, int). Any
     * reflection failure, or a result that is not a Rectangle, prints the stack trace and returns
     * null, which callers treat as no geometry.
     */
    private Rectangle getTabBounds(JTabbedPane tabbedPane, int index) {
        try {
            // Ask the tabbed pane UI for the tab's bounds through reflection
            TabbedPaneUI ui = tabbedPane.getUI();
            Method method = ui.getClass().getMethod(WeakKeyMap.decodeString(""), JTabbedPane.class, Integer.TYPE);
            Object[] objArray = new Object[2];
            objArray[0] = tabbedPane;
            objArray[1] = index;
            Object result = method.invoke(ui, objArray);
            return (Rectangle)result;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replays an action on the recorded tab. Returns false unless the peer is itself a supported
     * tabbed pane whose recorded index lies within 0 to tab count minus one.
     */
    @Override
    public boolean matches(Object peer, String action, Object[] args) {
        if (!this.isSupported((Object)peer)) {
            return false;
        }
        JTabbedPane tabbedPane = null;
        if (peer instanceof JTabbedPane) {
            tabbedPane = (JTabbedPane)peer;
        }
        if (tabbedPane == null) {
            return false;
        }
        Integer recordedIdx = this.getRecordedIndex((Object)peer);
        if (recordedIdx == null || recordedIdx < 0 || recordedIdx >= tabbedPane.getTabCount()) return false;
        // This action name only selects the tab, without synthesising mouse events.
        if (WeakKeyMap.decodeString("").equalsIgnoreCase(action)) {
            tabbedPane.setSelectedIndex(recordedIdx);
            return true;
        }
        // Only the listed click action names go on to event dispatch; any other action is refused.
        if (!StringDecryptor.decodeString("").equalsIgnoreCase(action) && !WeakKeyMap.decodeString("").equalsIgnoreCase(action) && !StringDecryptor.decodeString("").equalsIgnoreCase(action)) return false;
        Rectangle bounds = this.getTabBounds(tabbedPane, recordedIdx);
        if (bounds == null) return false;
        // The click targets the tab centre in pane coordinates; for example, bounds (20, 0, 60,
        // 24) give (50, 12).
        int clickX = bounds.x + bounds.width / 2;
        int clickY = bounds.y + bounds.height / 2;
        // These defaults give a single click with button 1 and modifier value 16. The decoded
        // action names checked below swap in button 2, or the double-click flag with modifier 4
        // and count 3.
        int button = 1;
        boolean isDoubleClick = false;
        int clickCount = 1;
        int modifiers = 16;
        if (WeakKeyMap.decodeString("").equalsIgnoreCase(action)) {
            button = 2;
        } else if (StringDecryptor.decodeString("").equalsIgnoreCase(action)) {
            isDoubleClick = true;
            modifiers = 4;
            clickCount = 3;
        }
        long timestamp = System.currentTimeMillis();
        // Events are dispatched to the tabbed pane itself, so the point stays in pane coordinates
        // with no screen conversion or scaling.
        ComponentFinder.dispatchMouseEvents(tabbedPane, clickX, clickY, button, isDoubleClick, clickCount, modifiers, timestamp);
        return true;
    }

    /**
     * Builds a label from getName2, the tab index and the tab's title, or returns an empty string
     * when no valid tab is found.
     */
    @Override
    public String describe(Object peer) {
        Integer idx = this.getRecordedIndex((Object)peer);
        int effectiveIndex = idx != null ? idx : -1;
        JTabbedPane tabbedPane = peer instanceof JTabbedPane ? (JTabbedPane)peer : null;
        ConsoleLogger.logDebug(new StringBuilder().insert(0, StringDecryptor.decodeString("")).append(idx).append(WeakKeyMap.decodeString("")).append(peer).toString());
        // Fallback: try to get from selected index on the tabbed pane
        if (effectiveIndex < 0 && tabbedPane != null) {
            effectiveIndex = tabbedPane.getSelectedIndex();
            ConsoleLogger.logDebug(new StringBuilder().insert(0, StringDecryptor.decodeString("")).append(effectiveIndex).toString());
        }
        // The index must lie within the current tab count, since tabs may have been removed after
        // findAt recorded it. A selected index of -1 (nothing selected) also fails here.
        if (effectiveIndex >= 0 && tabbedPane != null && effectiveIndex < tabbedPane.getTabCount()) {
            String tabTitle = tabbedPane.getTitleAt(effectiveIndex);
            return new StringBuilder().insert(0, WeakKeyMap.decodeString("")).append(this.getName2()).append(StringDecryptor.decodeString("")).append(effectiveIndex).append(WeakKeyMap.decodeString("")).append(tabTitle).append(StringDecryptor.decodeString("")).toString();
        }
        return "";
    }
}
