/*
 * Lets the automation layer find, match, read and drive the tabs of a JTabbedPane, including panes
 * drawn by a specific extended tabbed-pane UI and its scrollable tab panel. A tab chosen by
 * matches or by findTabAt is remembered as a client property on the pane. findValue, accept,
 * getPropertyValues, setProperty and describeSelectedItem then act on that remembered index, so a
 * match or hit test is expected to come before them. Tab geometry and hit testing are looked up by
 * reflection on whatever UI the pane has at the time. Returned rectangles are moved to screen
 * coordinates and passed through ScreenScaling, and when no tab is recorded several methods fall
 * back to the whole pane or its current selection.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.TabbedPaneUI;

/**
 * Serves both as the Matcher that recognises and locates these panes and as the CallFilter that
 * turns method and property calls into tab selection or synthetic mouse clicks.
 */
public class ExtTabbedPaneAdapter implements Matcher, CallFilter {
    private static final String[] tabPanelClassNames = new String[]{PortListener.decryptString("")};
    private static final String tabbedPaneUiClassName = "nc.ui.plaf.basic.BasicExtTabbedPaneUI";
    private static final String scrollPanelClassName = "nc.ui.plaf.basic.BasicExtTabbedPaneUI$ScrollableTabPanel";
    /**
     * Client-property key under which the chosen tab index lives on the pane; a missing or
     * non-Integer value reads as -1, meaning no tab is recorded.
     */
    private static final String recordedIndexKey = "Indeed_Recorded_Index";

    /**
     * Returns the stored index, or -1 when comp is not a JComponent or holds nothing usable under
     * the key; callers treat -1 as the signal to fall back or refuse.
     */
    private int getRecordedIndex(Object comp) {
        if(comp instanceof JComponent) {
            JComponent jcomp = (JComponent) comp;
            Object idx = jcomp.getClientProperty(recordedIndexKey);
            if(idx instanceof Integer) return ((Integer) idx).intValue();
            return -1;
        }
        return -1;
    }

    /**
     * Calls, by reflection, a method on the pane's current UI that takes the pane and a tab index
     * and returns a Rectangle in the pane's own coordinates. Any failure, such as a UI without
     * that method, is printed and turned into null, which every caller checks.
     */
    private Rectangle getTabBounds(JTabbedPane tabbedPane, int index) {
        try {
            TabbedPaneUI ui = tabbedPane.getUI();
            Method method = ui.getClass().getMethod(PortListener.decryptString(""), new Class[]{JTabbedPane.class, Integer.TYPE});
            return (Rectangle) method.invoke(ui, new Object[]{tabbedPane, index});
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hit-tests a point against the tabs, where comp is either the pane or the scrollable tab
     * panel whose parent chain leads to the pane. A hit records the index and returns the pane
     * with the tab's scaled screen rectangle. A miss clears the recorded index and returns null,
     * and any exception also yields null.
     */
    @Override
    public Object[] findTabAt(Component comp, int x, int y) {
        try {
            JTabbedPane jtp = null;
            Point pt = new Point(x, y);
            if(comp instanceof JTabbedPane) {
                jtp = (JTabbedPane) comp;
            } else if(scrollPanelClassName.equals(comp.getClass().getName())) {
                Component c = comp.getParent();
                Component p = c;
                // Climbs one parent at a time; c and p always hold the same component, so the loop
                // stops at the first JTabbedPane ancestor or once the top of the hierarchy is
                // passed.
                while(c != null && !(p instanceof JTabbedPane)) {
                    c = p.getParent();
                    p = c;
                }
                if(p instanceof JTabbedPane) {
                    jtp = (JTabbedPane) p;
                    SwingUtilities.convertPoint(comp, pt, jtp);
                }
            }
            if(jtp == null) return null;

            // ask the UI which tab lies under the point, given in pane coordinates
            TabbedPaneUI ui = jtp.getUI();
            // Finds the UI method that takes the pane and two ints and returns the index of the
            // tab under that point, with a negative result meaning no tab.
            Method method = ui.getClass().getMethod(PortListener.decryptString(""), new Class[]{JTabbedPane.class, Integer.TYPE, Integer.TYPE});
            Point panePt = new Point(x, y);
            // x and y are treated as screen coordinates and converted into the pane's space before
            // the lookup; for example, screen (420, 130) on a pane whose origin is on screen at
            // (400, 100) becomes (20, 30).
            SwingUtilities.convertPointFromScreen(panePt, jtp);
            int index = (Integer) method.invoke(ui, new Object[]{jtp, panePt.x, panePt.y});
            if(index < 0) {
                // Passing null removes the client property, so a later findValue or accept does
                // not reuse a tab from an earlier hit.
                setRecordedIndex(jtp, null);
                return null;
            }
            setRecordedIndex(jtp, index);
            Log.logDebug(PortListener.decryptString("") + index + PortListener.decryptString(""));

            // The tab rectangle comes back in pane coordinates; only its origin is moved to screen
            // space, and its size is kept before scaling.
            Rectangle target = getTabBounds(jtp, index);
            if(target == null) return null;
            Point origin = new Point(target.x, target.y);
            SwingUtilities.convertPointToScreen(origin, jtp);
            target.setLocation(origin);
            Rectangle scaledRect = ScreenScaling.scaleRectangleToScreen(target);
            return new Object[]{jtp, scaledRect};
        } catch (Exception e) {
            Log.logDebug(PortListener.decryptString("") + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Accepts a JTabbedPane whose UI class name equals or starts with tabbedPaneUiClassName, or
     * whose own class name is listed in tabPanelClassNames. Any other Component is accepted only
     * when it is the scrollable tab panel itself.
     */
    @Override
    public boolean isList(Object comp) {
        if(comp instanceof JTabbedPane) {
            JTabbedPane jtp = (JTabbedPane) comp;
            TabbedPaneUI ui = jtp.getUI();
            // The prefix test also admits classes whose names extend the base UI name, such as its
            // nested classes.
            if(ui != null && (tabbedPaneUiClassName.equals(ui.getClass().getName()) || ui.getClass().getName().startsWith(tabbedPaneUiClassName)))
                return true;
            for(int i = 0, c = tabPanelClassNames.length; i < c; i++) {
                if(comp.getClass().getName().equals(tabPanelClassNames[i])) {
                    return true;
                }
            }
        } else if(comp instanceof Component) {
            return scrollPanelClassName.equals(comp.getClass().getName());
        }
        return false;
    }

    @Override
    public String getTypeName() {
        return PortListener.decryptString("");
    }

    /**
     * Requires a handled pane and a rule pattern that is absent, equal to the value from
     * PortListener.decryptString, or equal to this adapter's type name. It then applies optional
     * index and text sub-rules to pick a tab and records that tab on the pane. With no sub-rule,
     * the recorded index is cleared and the whole pane matches. Only a JTabbedPane itself can
     * match here.
     */
    @Override
    public boolean matches(Object comp, Rule rule) {
        if(!isList(comp)) return false;
        if(rule.pattern != null && !rule.pattern.equals(PortListener.decryptString("")) && !rule.pattern.equals(getTypeName())) return false;

        JTabbedPane jtp = null;
        if(comp instanceof JTabbedPane) {
            jtp = (JTabbedPane) comp;
        }
        if(jtp == null) return false;

        // Both sub-rules are read from rule.rules and cast to TextMatcher; the index sub-rule
        // holds a decimal number in its text.
        TextMatcher indexMatcher = (TextMatcher) rule.rules.get(PortListener.decryptString(""));
        TextMatcher textMatcher = (TextMatcher) rule.rules.get("text");
        if(textMatcher != null) {
            int index = -1;
            int i = -1;
            String tabText = null;
            boolean match = false;

            // An index that does not parse, or that falls outside 0 to tab count minus 1, rejects
            // the rule; with 3 tabs, "3", "-1" and "x" all give false.
            if(indexMatcher != null) {
                try {
                    i = Integer.parseInt(indexMatcher.text);
                    if(i < 0 || i >= jtp.getTabCount()) return false;
                } catch (Exception e) {
                    return false;
                }
            }

            // With an index given, only that tab's title is tested against the text rule.
            // Otherwise the first tab with a non-null matching title is chosen, so duplicate
            // titles resolve to the lowest index.
            if(i != -1) {
                tabText = jtp.getTitleAt(i);
                if(tabText == null) return false;
                match = textMatcher.matches2(tabText);
                if(!match) return false;
                index = i;
            } else {
                for(int ii = 0; ii < jtp.getTabCount(); ii++) {
                    tabText = jtp.getTitleAt(ii);
                    if(tabText == null) continue;
                    match = textMatcher.matches2(tabText);
                    if(match) {
                        index = ii;
                        break;
                    }
                }
            }

            if(!match) return false;

            if(index != -1) {
                setRecordedIndex(jtp, index);
            } else {
                setRecordedIndex(jtp, null);
            }
            return true;
        } else {
            // Without a text rule, the index sub-rule alone decides; when it is absent, index
            // stays -1 and the recorded index is cleared.
            int index = -1;
            if(indexMatcher != null) {
                try {
                    index = Integer.parseInt(indexMatcher.text);
                    if(index < 0 || index >= jtp.getTabCount()) return false;
                } catch (Exception ex) {
                    return false;
                }
            }

            if(index != -1) {
                setRecordedIndex(jtp, index);
            } else {
                setRecordedIndex(jtp, null);
            }
            return true;
        }
    }

    /**
     * Stores idx on the pane as a client property; null removes the entry, which getRecordedIndex
     * then reports as -1.
     */
    private void setRecordedIndex(Object comp, Integer idx) {
        if(comp instanceof JComponent) {
            JComponent jcomp = (JComponent) comp;
            jcomp.putClientProperty(recordedIndexKey, idx);
        }
    }

    /**
     * Returns the pane with the scaled screen rectangle of the recorded tab, or of the whole pane
     * when nothing is recorded. The whole-pane fallback is refused when the rule carries an index
     * or text sub-rule, since a specific tab was asked for but none is recorded.
     */
    @Override
    public Object[] findValue(Object comp, Rule rule) {
        if(!isList(comp)) return null;

        JTabbedPane jtp = null;
        if(comp instanceof JTabbedPane) {
            jtp = (JTabbedPane) comp;
        }
        if(jtp == null) return null;

        int recordedIndex = getRecordedIndex(jtp);
        if(recordedIndex != -1) {
            try {
                Rectangle target = getTabBounds(jtp, recordedIndex);
                if(target == null) return null;
                Point pt = new Point(target.x, target.y);
                SwingUtilities.convertPointToScreen(pt, jtp);
                target.setLocation(pt);
                Rectangle scaledRect = ScreenScaling.scaleRectangleToScreen(target);
                return new Object[]{jtp, scaledRect};
            } catch (Exception e) {
                Log.logDebug(PortListener.decryptString("") + e.getMessage());
                return null;
            }
        } else {
            if(rule.rules.containsKey(PortListener.decryptString("")) || rule.rules.containsKey("text")) return null;
            // getBounds is relative to the parent, so its location is replaced by the pane's own
            // origin converted to screen space.
            Rectangle rect = jtp.getBounds();
            Point pt = new Point(0, 0);
            SwingUtilities.convertPointToScreen(pt, jtp);
            rect.setLocation(pt);
            Rectangle scaledRect = ScreenScaling.scaleRectangleToScreen(rect);
            return new Object[]{jtp, scaledRect};
        }
    }

    /**
     * Carries out the call named by methodName on the recorded tab and returns true only when it
     * was handled. One name from PortListener.decryptString selects the tab directly. Three others
     * synthesise a click at the tab's centre: one of them doubles the click count and another
     * switches to the right button. Without a valid recorded index nothing happens and false is
     * returned.
     */
    @Override
    public boolean accept(Object comp, String methodName, Object[] args) {
        if(!isList(comp)) return false;

        JTabbedPane jtp = null;
        if(comp instanceof JTabbedPane) {
            jtp = (JTabbedPane) comp;
        }
        if(jtp == null) return false;

        int recordedIndex = getRecordedIndex(jtp);
        if(recordedIndex == -1 || recordedIndex < 0 || recordedIndex >= jtp.getTabCount()) {
            return false;
        }

        if(PortListener.decryptString("").equalsIgnoreCase(methodName)) {
            ((JTabbedPane) jtp).setSelectedIndex(recordedIndex);
            return true;
        } else if(PortListener.decryptString("").equalsIgnoreCase(methodName) ||
                PortListener.decryptString("").equalsIgnoreCase(methodName) ||
                PortListener.decryptString("").equalsIgnoreCase(methodName)) {
            Rectangle rect = getTabBounds(jtp, recordedIndex);
            if(rect == null) return false;
            // Centre in pane coordinates; for example, a tab at (10, 5) sized 80 by 20 is clicked
            // at (50, 15), and this point is passed to the dispatcher together with the pane.
            int x = rect.x + rect.width / 2;
            int y = rect.y + rect.height / 2;
            int button = MouseEvent.BUTTON1;
            boolean rightClick = false;
            int clickCount = 1;
            int modifiers = MouseEvent.BUTTON1_MASK;

            if(PortListener.decryptString("").equalsIgnoreCase(methodName)) {
                clickCount = 2;
            } else if(PortListener.decryptString("").equalsIgnoreCase(methodName)) {
                rightClick = true;
                modifiers = MouseEvent.BUTTON3_MASK;
                button = MouseEvent.BUTTON3;
            }

            ComponentProbe.dispatchMouseEvents(jtp, x, y, clickCount, rightClick, button, modifiers, System.currentTimeMillis());

            return true;
        }

        return false;
    }

    /**
     * Answers property queries. The tab count and the selected index are returned under their
     * names, and text returns the recorded tab's title. For bounds it returns four integers x, y,
     * width and height in scaled screen coordinates, covering the recorded tab or else the whole
     * pane. Unknown items, text with no recorded tab, or a failed tab-bounds lookup give null. The
     * scrollable tab panel is accepted by climbing to its pane.
     */
    @Override
    public Object[] getPropertyValues(Object comp, String item) {
        JTabbedPane jtp = null;
        if(comp instanceof JTabbedPane) {
            jtp = (JTabbedPane) comp;
        } else if(comp instanceof Component && scrollPanelClassName.equals(comp.getClass().getName())) {
            Component c = ((Component) comp).getParent();
            Component p = c;
            while(c != null && !(p instanceof JTabbedPane)) {
                c = p.getParent();
                p = c;
            }
            if(p instanceof JTabbedPane) {
                jtp = (JTabbedPane) p;
            }
        }

        if(jtp == null) return null;
        int recordedIndex = getRecordedIndex(jtp);

        if("count".equalsIgnoreCase(item) || PortListener.decryptString("").equalsIgnoreCase(item)) {
            return new Object[]{jtp.getTabCount()};
        } else if("selectionindex".equalsIgnoreCase(item) || PortListener.decryptString("").equalsIgnoreCase(item)) {
            return new Object[]{jtp.getSelectedIndex()};
        } else if("text".equalsIgnoreCase(item)) {
            if(recordedIndex != -1) {
                return new Object[]{jtp.getTitleAt(recordedIndex)};
            }
        } else if("bounds".equalsIgnoreCase(item)) {
            if(recordedIndex == -1) {
                Rectangle rect = jtp.getBounds();
                Point pt = new Point(0, 0);
                SwingUtilities.convertPointToScreen(pt, jtp);
                rect.setLocation(pt);
                Rectangle scaledRect = ScreenScaling.scaleRectangleToScreen(rect);
                return new Object[]{scaledRect.x, scaledRect.y, scaledRect.width, scaledRect.height};
            } else {
                Rectangle rect = getTabBounds(jtp, recordedIndex);
                if(rect == null) return null;
                Point pt = new Point(rect.x, rect.y);
                SwingUtilities.convertPointToScreen(pt, jtp);
                rect.setLocation(pt);
                Rectangle scaledRect = ScreenScaling.scaleRectangleToScreen(rect);
                return new Object[]{scaledRect.x, scaledRect.y, scaledRect.width, scaledRect.height};
            }
        }

        return null;
    }

    /**
     * Sets the selection from an Integer or a decimal String index and ignores values outside 0 to
     * tab count minus 1. A second property name from PortListener.decryptString selects the
     * recorded tab when given Boolean true, and does nothing without a valid recorded index. Like
     * getPropertyValues, it reaches the pane from the scrollable tab panel.
     */
    @Override
    public void setProperty(Object comp, String item, Object value) {
        JTabbedPane jtp = null;
        if(comp instanceof JTabbedPane) {
            jtp = (JTabbedPane) comp;
        }
        if(jtp == null && comp instanceof Component && scrollPanelClassName.equals(comp.getClass().getName())) {
            Component c = ((Component) comp).getParent();
            Component p = c;
            while(c != null && !(p instanceof JTabbedPane)) {
                c = p.getParent();
                p = c;
            }
            if(p instanceof JTabbedPane) {
                jtp = (JTabbedPane) p;
            }
        }

        if(jtp == null) return;

        int idx = -1;
        if("selectionindex".equalsIgnoreCase(item) || PortListener.decryptString("").equalsIgnoreCase(item)) {
            if(value instanceof Integer) {
                idx = ((Integer) value).intValue();
                if(idx >= 0 && idx < jtp.getTabCount()) jtp.setSelectedIndex(idx);
                return;
            } else if(value instanceof String) {
                try {
                    idx = Integer.parseInt((String) value);
                    if(idx >= 0 && idx < jtp.getTabCount()) jtp.setSelectedIndex(idx);
                } catch (NumberFormatException nfe) {
                    // not a number: the selection stays as it is
                }
            }
        } else if(PortListener.decryptString("").equalsIgnoreCase(item)) {
            // getRecordedIndex returns an int, which is autoboxed here to an Integer that is never
            // null.
            Object idxObj = getRecordedIndex(jtp);
            if(((Integer) idxObj).intValue() == -1 || ((Integer) idxObj).intValue() < 0 || ((Integer) idxObj).intValue() >= jtp.getTabCount()) return;
            if(value instanceof Boolean && ((Boolean) value).booleanValue()) {
                jtp.setSelectedIndex(((Integer) idxObj).intValue());
            }
        }
    }

    /**
     * Builds a description of the recorded tab, or of the selected tab when nothing is recorded,
     * from fixed pieces, the type name, the index and the tab's title. It returns an empty string
     * when comp is not a JTabbedPane, when no tab is selected (getSelectedIndex gives -1), or when
     * the index is not below the tab count.
     */
    @Override
    public String describeSelectedItem(Object comp) {
        int recordedIndex = getRecordedIndex(comp);
        JTabbedPane jtp = null;
        if(comp instanceof JTabbedPane) jtp = (JTabbedPane) comp;
        if(recordedIndex == -1) {
            if(jtp != null) {
                recordedIndex = jtp.getSelectedIndex();
            }
        }
        if(recordedIndex == -1 || jtp == null || recordedIndex >= jtp.getTabCount()) return "";
        String text = jtp.getTitleAt(recordedIndex);
        return PortListener.decryptString("") + getTypeName() + PortListener.decryptString("") + recordedIndex + PortListener.decryptString("") + text + PortListener.decryptString("");
    }
}
