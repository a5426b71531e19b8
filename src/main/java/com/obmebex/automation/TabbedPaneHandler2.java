/*
 * Lets the automation layer find, describe, query and drive single tabs of a JTabbedPane whose UI
 * has one specific class, or of that UI's scrollable tab panel, which is resolved up to its
 * enclosing JTabbedPane. hitTest maps a screen point to a tab index and stores it as a
 * recorded-index client property, while accepts with a Filter stores a matched index. Later
 * handle, getProperty, setProperty and describeComponent read these, with getProperty preferring
 * the matched index. Tab geometry and hit testing go through reflective calls on the UI object,
 * and returned rectangles are converted to screen coordinates and passed through
 * RectangleUtil.scaleRectangle.
 */
package com.obmebex.automation;

import com.obmebex.automation.awtmonitor.Internals;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.lang.reflect.Method;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.TabbedPaneUI;

public class TabbedPaneHandler2 implements ComboBoxHandler, Callback {
    /**
     * Client property keys: the recorded index is written by hitTest and the matched index by
     * accepts with a Filter, so the two can differ and each reader chooses which to use.
     */
    private static final String recordedIndexKey = "Indeed_Recorded_Tab_Index";
    private static final String matchedIndexKey = "Indeed_Matched_Tab_Index";
    /**
     * Compared with getClass().getName() exactly, so subclasses of these classes are not accepted.
     */
    private static final String scrollablePanelClassName = "nc.desktop.ui.CopyBasicTabbedPaneUI$ScrollableTabPanel";
    private static final String tabbedPaneUiClassName = "nc.desktop.ui.CopyBasicTabbedPaneUI";

    //1.确保组件是JTabbedPane
    @Override
    public boolean accepts(Object component) {
        //a)确认组件是不是JTabbedPane
        //b)检查JTabbedPane的UI是不是CopyBasicTabbedPaneUI
        if (component instanceof JTabbedPane) {
            JTabbedPane tabbedPane = (JTabbedPane) component;
            TabbedPaneUI tabbedPaneUI = tabbedPane.getUI();
            if (tabbedPaneUI != null) {
                String uiClassName = tabbedPaneUI.getClass().getName();
                if (tabbedPaneUiClassName.equals(uiClassName)) {
                    return true;
                }
            }
            // A JTabbedPane with any other UI, or with none, is rejected here and never reaches
            // the panel check below.
            return false;
        }

        // A component that is not a JTabbedPane qualifies only when its runtime class is exactly
        // the scrollable tab panel.
        if (component instanceof Component) {
            String className = component.getClass().getName();
            if (scrollablePanelClassName.equals(className))
                return true;
        }
        return false;
    }

    @Override
    public String getHandlerName() {
        return ObjectIdCache.decodeString("");
    }

    //2.在组件上验证过滤器
    @Override
    public boolean accepts(Object component, Filter filter) {
        // Clears any earlier match first, so a rejected filter never leaves a stale matched index
        // for getProperty to read.
        setMatchedIndex(component, null);
        if (!accepts(component))
            return false;

        //确保名称匹配
        if (filter.name != null && !filter.name.equals(Internals.lookupName((Object) "")) && !getHandlerName().equals(filter.name))
            return false;

        //r获取JTabbedPane组件（JTabbedPane或ScrollableTabPanel）
        JTabbedPane tabbedPane = null;
        if (component instanceof JTabbedPane) {
            tabbedPane = (JTabbedPane) component;
        }
        else {
            // The scroll panel is climbed through its parents to the nearest JTabbedPane ancestor;
            // if there is none, tabbedPane stays null.
            if (scrollablePanelClassName.equals(component.getClass().getName())) {
                Component parent = ((Component) component).getParent();
                while (parent != null && !(parent instanceof JTabbedPane)) {
                    parent = parent.getParent();
                }

                if (parent instanceof JTabbedPane) {
                    tabbedPane = (JTabbedPane) parent;
                }
            }
        }

        //3.检查选项卡标题是否匹配
        boolean filterHasIndex = filter.conditions.containsKey(ObjectIdCache.decodeString("")) || filter.conditions.containsKey(("text"));
        // Without a resolvable JTabbedPane, the component matches only a filter that has no
        // conditions at all.
        if (tabbedPane == null) {
            if (!filterHasIndex && filter.conditions.isEmpty()) {
                return true;
            }
            else {
                return false;
            }
        }

        if (tabbedPane == null) {
            if (filterHasIndex)
                return false;
            else
                return true;
        }
        else {
            // The index condition's expected value must parse as an integer in 0..tabCount-1; with
            // 3 tabs, both "3" and "x" reject the filter.
            Condition indexCond = filter.conditions.get(Internals.lookupName((Object) ""));
            Condition textCond = filter.conditions.get(("text"));
            int matchedIndex = -1;
            if (indexCond != null) {
                try {
                    matchedIndex = Integer.parseInt(indexCond.expected);
                    if (matchedIndex < 0 || matchedIndex >= tabbedPane.getTabCount())
                        return false;
                }
                catch (Exception e) {
                    return false;
                }
            }

            // With an index given, the title at that index must satisfy the text condition.
            // Otherwise tabs are scanned in order and the first matching title wins; for example,
            // titles A, B, B with text B give index 1.
            if (textCond != null) {
                if (matchedIndex != -1) {
                    String title = tabbedPane.getTitleAt(matchedIndex);
                    if (title == null || !textCond.matches2(title)) {
                        return false;
                    }
                    setMatchedIndex(component, matchedIndex);
                }
                else {
                    boolean matched = false;
                    for (int i = 0; i < tabbedPane.getTabCount(); ++i) {
                        String title = tabbedPane.getTitleAt(i);
                        if (title != null && textCond.matches2(title)) {
                            matched = true;
                            matchedIndex = i;
                            setMatchedIndex(component, matchedIndex);
                            break;
                        }
                    }

                    if (!matched)
                        return false;
                }
            }
            else if (matchedIndex != -1) {
                setMatchedIndex(component, matchedIndex);
            }
        }
        return true;
    }

    @Override
    public boolean handle(Object component, String command, Object[] arguments) {
        // Only a JTabbedPane itself is driven here; the scrollable panel passes accepts but gets
        // false below because it is not a JTabbedPane.
        if (!accepts(component))
            return false;

        JTabbedPane tabbedPane = null;
        if (component instanceof JTabbedPane)
            tabbedPane = (JTabbedPane) component;

        if (tabbedPane == null)
            return false;

        // The tab acted on is the one recorded by hitTest, so hitTest must already have run on
        // this pane.
        Integer index = getRecordedIndex(tabbedPane);
        if (index == null || index == -1 || index < 0 || index >= tabbedPane.getTabCount())
            return false;

        // One command selects the tab directly; the three commands in the next branch synthesize a
        // mouse click on the tab instead.
        if (ObjectIdCache.decodeString("").equalsIgnoreCase(command)) {
            tabbedPane.setSelectedIndex(index);
            return true;
        }
        else if (Internals.lookupName((Object) "").equalsIgnoreCase(command) || ObjectIdCache.decodeString("").equalsIgnoreCase(command) || Internals.lookupName((Object) "").equalsIgnoreCase(command)) {
            Rectangle tabRect = getTabRect(tabbedPane, index);
            if (tabRect == null)
                return false;

            // The click point is the centre of the tab rectangle in pane coordinates; for example,
            // x=10 and width=80 give 50.
            int xOffset = (tabRect.x + tabRect.width / 2);
            int yOffset = (tabRect.y + tabRect.height / 2);
            // These defaults describe a single left click; the branches below change only the
            // click count or the button.
            int clickCount = 1;
            boolean popupTrigger = false;
            int button = 1;
            int modifiers = InputEvent.BUTTON1_MASK;
            // This command doubles the click count; the next one turns the click into a button-3
            // popup trigger.
            if (ObjectIdCache.decodeString("").equalsIgnoreCase(command)) {
                clickCount = 2;
            }
            else if (Internals.lookupName((Object) "").equalsIgnoreCase(command)) {
                popupTrigger = true;
                modifiers = InputEvent.BUTTON3_MASK;
                button = 3;
            }

            //模拟鼠标送出
            ComponentInspector2.dispatchMouseClick(tabbedPane, xOffset, yOffset, clickCount, popupTrigger, button, modifiers, System.currentTimeMillis());

            return true;
        }
        return false;
    }

    @Override
    public Object[] getProperty(Object component, String msg) {
        // Components that are not a pane are mapped to their nearest JTabbedPane ancestor.
        JTabbedPane tabbedPane = component instanceof JTabbedPane ? (JTabbedPane) component : (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, (Component) component);
        if ("count".equalsIgnoreCase(msg) || Internals.lookupName((Object) "").equalsIgnoreCase(msg))
            return new Object[]{tabbedPane.getTabCount()};

        if ("selectionindex".equalsIgnoreCase(msg) || ObjectIdCache.decodeString("").equalsIgnoreCase(msg)) {
            //返回所选选项卡的索引
            return new Object[]{tabbedPane.getSelectedIndex()};
        }

        // The tab for text is the matched index if one is set, otherwise the recorded one; if
        // neither is present the result is null.
        if (("text").equalsIgnoreCase(msg)) {
            Integer i = getMatchedIndex(component);
            if (i == null)
                i = getRecordedIndex(component);

            if (i == null || i < 0)
                return null;

            return new Object[]{tabbedPane.getTitleAt(i)};
        }

        if ("bounds".equalsIgnoreCase(msg)) {
            Integer index = getMatchedIndex(component);
            if (index == null)
                index = getRecordedIndex(component);

            // Without a tab index, the component's own bounds are reported, with their origin
            // converted to screen coordinates.
            if (index == null || index < 0) {
                if (component instanceof Component) //返回自己的直通
                {
                    Rectangle original = ((Component) component).getBounds();
                    Point origin = new Point(0, 0);
                    SwingUtilities.convertPointToScreen(origin, ((Component) component));
                    original.setLocation(origin);
                    Rectangle scaled = RectangleUtil.scaleRectangle(original);
                    return new Object[]{Integer.valueOf(scaled.x), Integer.valueOf(scaled.y), Integer.valueOf(scaled.width), Integer.valueOf(scaled.height)};
                }
                return null;
            }

            // Tab bounds become screen-relative by converting their top-left corner from pane
            // coordinates; width and height are kept.
            Rectangle originalBounds = getTabRect(tabbedPane, index);
            if (originalBounds != null) {
                Point origin = new Point(originalBounds.x, originalBounds.y);
                SwingUtilities.convertPointToScreen(origin, tabbedPane);
                originalBounds.setLocation(origin);
                Rectangle scaledBounds = RectangleUtil.scaleRectangle(originalBounds);
                return new Object[]{Integer.valueOf(scaledBounds.x), Integer.valueOf(scaledBounds.y), Integer.valueOf(scaledBounds.width), Integer.valueOf(scaledBounds.height)};
            }
        }
        return null;
    }

    @Override
    public Object[] getProperty(Object component, Filter filter) {
        // Returns the pane paired with a scaled screen rectangle, either for the chosen tab or for
        // the whole pane.
        if (!accepts(component))
            return null;

        JTabbedPane tabbedPane = null;
        if (component instanceof JTabbedPane) {
            tabbedPane = (JTabbedPane) component;
        }
        else {
            if (scrollablePanelClassName.equals(component.getClass().getName())) {
                Component parent = ((Component) component).getParent();
                while (parent != null && !(parent instanceof JTabbedPane)) {
                    parent = parent.getParent();
                }

                if (parent instanceof JTabbedPane) {
                    tabbedPane = (JTabbedPane) parent;
                }
            }
        }

        // A scroll panel with no JTabbedPane ancestor reports itself, paired with its own screen
        // bounds.
        if (tabbedPane == null) {
            if (component instanceof Component) { //返回自己的直通
                Rectangle original = ((Component) component).getBounds();
                Point origin = new Point(0, 0);
                SwingUtilities.convertPointToScreen(origin, ((Component) component));
                original.setLocation(origin);
                Rectangle scaled = RectangleUtil.scaleRectangle(original);
                return new Object[]{component, scaled};
            }

            return null;
        }

        Integer index = getMatchedIndex(component);
        if (index == null) //以前做挑选
        {
            index = getRecordedIndex(component);
        }

        // A filter that named an index or text must resolve to a tab; falling back to the whole
        // pane is allowed only when it named neither.
        if (index == null || index < 0) {
            if (filter.conditions.containsKey(Internals.lookupName((Object) "")) || filter.conditions.containsKey(("text")))
                return null;
            //返回JTabbedPane

            Rectangle original = tabbedPane.getBounds();
            Point origin = new Point(0, 0);
            SwingUtilities.convertPointToScreen(origin, tabbedPane);
            original.setLocation(origin);
            Rectangle scaled = RectangleUtil.scaleRectangle(original);
            return new Object[]{tabbedPane, scaled};
        }

        try {
            Rectangle originalBounds = getTabRect(tabbedPane, index);
            if (originalBounds == null)
                return null;

            Point origin = new Point(originalBounds.x, originalBounds.y);
            SwingUtilities.convertPointToScreen(origin, tabbedPane);

            originalBounds.setLocation(origin);
            Rectangle scaledBounds = RectangleUtil.scaleRectangle(originalBounds);
            return new Object[]{tabbedPane, scaledBounds};
        }
        catch (Exception e) {
            // Reflection or coordinate failures are logged and become null instead of propagating.
            Log.logDebug(ObjectIdCache.decodeString("") + e.getMessage());
            return null;
        }

    }


    @Override
    public String describeComponent(Object component) {
        // Uses the recorded index, otherwise the pane's current selection, and returns an empty
        // string if neither is a valid tab.
        Integer index = getRecordedIndex(component);

        int i = -1;
        if (index != null)
            i = index.intValue();

        JTabbedPane tabbedPane = null;
        if (component instanceof JTabbedPane)
            tabbedPane = (JTabbedPane) component;

        Log.logDebug(Internals.lookupName((Object) "") + index + ObjectIdCache.decodeString("") + component);
        if (i < 0 && tabbedPane != null) {
            i = tabbedPane.getSelectedIndex();
            Log.logDebug(Internals.lookupName((Object) "") + i);
        }

        if (i < 0 || tabbedPane == null || i >= tabbedPane.getTabCount())
            return "";

        String title = tabbedPane.getTitleAt(i);
        // The description joins decoded fragments with the handler name, the index and the tab
        // title.
        return ObjectIdCache.decodeString("") + getHandlerName() + Internals.lookupName((Object) "") + i + ObjectIdCache.decodeString("") + (title) + Internals.lookupName((Object) "");
    }

    //在屏幕坐标处查找选项卡并记录其索引
    @Override
    public Object[] hitTest(Component component, int screenX, int screenY) {
        // Any exception, including one from the reflective call, is logged and the method falls
        // through to return null.
        try {
            JTabbedPane tabbedPane = null;
            if (component instanceof JTabbedPane) {
                tabbedPane = (JTabbedPane) component;
            }
            else {
                if (scrollablePanelClassName.equals(component.getClass().getName())) {
                    Component parent = component.getParent();
                    while (parent != null && !(parent instanceof JTabbedPane)) {
                        parent = parent.getParent();
                    }

                    if (parent instanceof JTabbedPane) {
                        tabbedPane = (JTabbedPane) parent;
                    }
                }
            }

            if (tabbedPane != null) {
                TabbedPaneUI tui = tabbedPane.getUI();
                Point point = new Point(screenX, screenY);
                // The UI method takes pane-relative coordinates, so the screen point is converted
                // first.
                SwingUtilities.convertPointFromScreen(point, tabbedPane);
                Class cls = tui.getClass();

                // Looks up a public UI method taking (JTabbedPane, int, int) whose int result is
                // used as a tab index; a negative result means no tab is at that point.
                Method method = cls.getMethod(ObjectIdCache.decodeString(""), new Class[]{JTabbedPane.class, int.class, int.class});
                int index = (Integer) method.invoke(tui, new Object[]{tabbedPane, point.x, point.y});
                Log.logDebug(Internals.lookupName((Object) "") + point.x + ObjectIdCache.decodeString("") + point.y + Internals.lookupName((Object) "") + index);
                if (index >= 0) {
                    // Stored on the pane rather than on the scroll panel, so that handle and
                    // describeComponent called on the pane can find it.
                    setRecordedIndex(tabbedPane, index);
                    Log.logDebug(ObjectIdCache.decodeString("") + index + Internals.lookupName((Object) "") + tabbedPane);
                    Rectangle tabRect = getTabRect(tabbedPane, index);
                    if (tabRect != null) {
                        Point origin = new Point(tabRect.x, tabRect.y);
                        SwingUtilities.convertPointToScreen(origin, tabbedPane);
                        tabRect.setLocation(origin);
                        Rectangle scaledBounds = RectangleUtil.scaleRectangle(tabRect);
                        return new Object[]{tabbedPane, scaledBounds};
                    }
                } else {
                    setRecordedIndex(tabbedPane, null);
                }
            }
        }
        catch (Exception e) {
            Log.logDebug(ObjectIdCache.decodeString("") + e.getMessage());
            e.printStackTrace();
        }

        // Reached on every path that does not return a rectangle, including a null tabRect after
        // an index was recorded; it clears the property on the component passed in.
        setRecordedIndex(component, null);
        return null;
    }

    //以前存放索引
    private void setRecordedIndex(Object component, Integer i) {
        // Targets that are not JComponents cannot hold client properties, so set calls ignore them
        // and get calls return null for them.
        if (component instanceof javax.swing.JComponent) {
            ((javax.swing.JComponent) component).putClientProperty(recordedIndexKey, i);
        }
    }

    private Integer getRecordedIndex(Object component) {
        if (component instanceof javax.swing.JComponent) {
            //检索以前记录的索引
            Object index = ((javax.swing.JComponent) component).getClientProperty(recordedIndexKey);
            // Any value that is not an Integer is treated as absent.
            if (index instanceof Integer)
                return (Integer) index;
        }
        return null;
    }

    //存放匹配到的索引
    private void setMatchedIndex(Object component, Integer i) {
        if (component instanceof javax.swing.JComponent) {
            ((javax.swing.JComponent) component).putClientProperty(matchedIndexKey, i);
        }
    }

    private Integer getMatchedIndex(Object component) {
        if (component instanceof javax.swing.JComponent) {
            //检索匹配到的索引
            Object index = ((javax.swing.JComponent) component).getClientProperty(matchedIndexKey);
            if (index instanceof Integer) {
                Integer idx = (Integer) index;
                return idx;
            }
        }
        return null;
    }

    /**
     * Calls a public UI method taking (JTabbedPane, int) by reflection and casts the result to
     * Rectangle; any failure, including a missing method or a wrong result type, yields null.
     */
    private Rectangle getTabRect(JTabbedPane tabbedPane, int index) {
        try {
            javax.swing.plaf.TabbedPaneUI tui = tabbedPane.getUI();
            Class cls = tui.getClass();

            Method method = cls.getMethod(ObjectIdCache.decodeString(""), new Class[]{JTabbedPane.class, int.class});
            Object rect = method.invoke(tui, new Object[]{tabbedPane, index});
            return (Rectangle) rect;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void setProperty(Object component, String msg, Object argument) {
        // Resolves the pane the same way as accepts; components that are neither the pane nor its
        // scroll panel are ignored.
        JTabbedPane tabbedPane = null;
        if (component instanceof JTabbedPane)
            tabbedPane = (JTabbedPane) component;
        else {
            if (component instanceof Component && scrollablePanelClassName.equals(component.getClass().getName())) {
                Component parent = ((Component) component).getParent();
                while (parent != null && !(parent instanceof JTabbedPane)) {
                    parent = parent.getParent();
                }

                if (parent instanceof JTabbedPane) {
                    tabbedPane = (JTabbedPane) parent;
                }
            }
        }

        if (tabbedPane == null)
            return;

        if ("selectionindex".equalsIgnoreCase(msg) || ObjectIdCache.decodeString("").equalsIgnoreCase(msg)) {

            // Selection accepts an Integer or a numeric String; out-of-range or unparsable values
            // are dropped silently, so with 4 tabs "4" changes nothing.
            if (argument instanceof Integer) {
                int index = (Integer) argument;
                if (index < 0 || index >= tabbedPane.getTabCount())
                    return;
                tabbedPane.setSelectedIndex(index);
            }
            else if (argument instanceof String) {
                try {
                    int index = Integer.parseInt((String) argument);
                    if (index < 0 || index >= tabbedPane.getTabCount())
                        return;
                    tabbedPane.setSelectedIndex(index);
                }
                catch (NumberFormatException nfe) {
                    return;
                }
            }
        }
        else {
            // This property selects the recorded tab when given Boolean true; false, or any other
            // argument type, leaves the selection unchanged.
            if (Internals.lookupName((Object) "").equalsIgnoreCase(msg)) {
                Integer index = getRecordedIndex(component);
                if (index != null && index >= 0 && index < tabbedPane.getTabCount()) {
                    if (argument instanceof Boolean) {
                        boolean isSelected = ((Boolean) argument).booleanValue();
                        if (isSelected)
                            tabbedPane.setSelectedIndex(index);
                    }
                }
            }
        }
    }
}
