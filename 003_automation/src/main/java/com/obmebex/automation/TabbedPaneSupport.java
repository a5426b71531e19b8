package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.TabbedPaneUI;

/***************************************************************************************************
 * This class implements a matcher that can deal with JTabbedPane component tabs.
 **************************************************************************************************/
public class TabbedPaneSupport implements Matcher, CallFilter {
    private final static String indexPropertyKey = "Indeed_Recorded_Index";
    // =============================================================================================
    private final static String tabbedPaneUiClassName = "nc.desktop.ui.CopyBasicTabbedPaneUI";
    // =============================================================================================
    private final static String scrollableTabPanelClassName =
        "nc.desktop.ui.CopyBasicTabbedPaneUI$ScrollableTabPanel";

    /*******************************************************************************************
     * Find the tabbed pane (or the plain component) and the scaled screen bounds of its recorded
     * tab or of the whole component.
     * 
     * @param component is the component to use in the search.
     * @param rule is the current matching rule being searched for.
     * 
     * @return an array holding the component and its scaled screen bounds, or null.
     ******************************************************************************************/
    @Override
    public Object[] findValue(Object component, Rule rule) {
        if (!isList(component)) {
            return null;
        }
        JTabbedPane tabbedPane = null;
        if (component instanceof JTabbedPane) {
            tabbedPane = (JTabbedPane) component;
        } else if (scrollableTabPanelClassName.equals(component.getClass().getName())) {
            Component parent = ((Component) component).getParent();
            while (parent != null) {
                if (parent instanceof JTabbedPane) {
                    break;
                }
                parent = parent.getParent();
            }
            if (parent instanceof JTabbedPane) {
                tabbedPane = (JTabbedPane) parent;
            }
        }
        if (tabbedPane == null) {
            if (component instanceof Component) {
                Component swingComp = (Component) component;
                Rectangle compBounds = swingComp.getBounds();
                Point pos = new Point(0, 0);
                SwingUtilities.convertPointToScreen(pos, swingComp);
                compBounds.setLocation(pos);
                compBounds = ScreenScaling.scaleRectangleToScreen(compBounds);
                return new Object[] { swingComp, compBounds };
            }
            return null;
        }
        Integer recordedIndex = getRecordedIndex(component);
        if (recordedIndex != null && recordedIndex.intValue() >= 0) {
            try {
                Rectangle compBounds = getTabBounds(tabbedPane, recordedIndex.intValue());
                if (compBounds == null) {
                    return null;
                }
                Point pos = new Point(compBounds.x, compBounds.y);
                SwingUtilities.convertPointToScreen(pos, tabbedPane);
                compBounds.setLocation(pos);
                compBounds = ScreenScaling.scaleRectangleToScreen(compBounds);
                return new Object[] { tabbedPane, compBounds };
            } catch (Exception e) {
                Log.logDebug(StringDecoder.decode("") + e.getMessage());
                return null;
            }
        }
        if (!rule.rules.containsKey(StringDecoder.decode("")) && !rule.rules.containsKey("text")) {
            Rectangle compBounds = tabbedPane.getBounds();
            Point pos = new Point(0, 0);
            SwingUtilities.convertPointToScreen(pos, tabbedPane);
            compBounds.setLocation(pos);
            compBounds = ScreenScaling.scaleRectangleToScreen(compBounds);
            return new Object[] { tabbedPane, compBounds };
        }
        return null;
    }

    /*******************************************************************************************
     * Handles a method call on a component that is used in matching.
     * 
     * @param component is the component being set or a method called on.
     * @param methodName is the name of the method to call on the component.
     * @param args is the array of arguments.
     * 
     * @return true to accept a recorded action, and false to reject it.
     ******************************************************************************************/
    @Override
    public boolean accept(Object component, String methodName, Object args[]) {
        if (!isList(component)) {
            return false;
        }
        JTabbedPane tabbedPane = null;
        if (component instanceof JTabbedPane) {
            tabbedPane = (JTabbedPane) component;
        }
        if (tabbedPane == null) {
            return false;
        }
        Integer recordedIndex = getRecordedIndex(tabbedPane);
        if (recordedIndex == null || recordedIndex.intValue() == -1 ||
            recordedIndex.intValue() < 0 ||
            recordedIndex.intValue() >= tabbedPane.getTabCount()) {
            return false;
        }
        if (StringDecoder.decode("").equalsIgnoreCase(methodName)) {
            tabbedPane.setSelectedIndex(recordedIndex.intValue());
            return true;
        } else if (StringDecoder.decode("").equalsIgnoreCase(methodName) ||
            StringDecoder.decode("").equalsIgnoreCase(methodName) ||
            StringDecoder.decode("").equalsIgnoreCase(methodName)) {
            Rectangle tabRect = getTabBounds(tabbedPane, recordedIndex);
            if (tabRect == null) {
                return false;
            }
            int x = tabRect.x + tabRect.width / 2;
            int y = tabRect.y + tabRect.height / 2;
            int button = MouseEvent.BUTTON1;
            boolean popupTrigger = false;
            int clickCount = 1;
            int xdata = InputEvent.BUTTON1_MASK;
            if (StringDecoder.decode("").equalsIgnoreCase(methodName)) {
                clickCount = 2;
            } else if (StringDecoder.decode("").equalsIgnoreCase(methodName)) {
                button = MouseEvent.BUTTON3;
                popupTrigger = true;
                xdata = InputEvent.BUTTON3_MASK;
            }
            ComponentProbe.dispatchMouseEvents(tabbedPane, x, y, clickCount, popupTrigger, button,
                xdata, System.currentTimeMillis());
            return true;
        }
        return false;
    }

    /*******************************************************************************************
     * Tells whether this player matches the current component, which implies that further
     * recording of special properties and additional matching information for finding the
     * component during replay will be managed by this class.
     * 
     * @param component is the currently considered component.
     * @param rule is the current match rule under consideration.
     * 
     * @return True if this component should be recorded specially.
     ******************************************************************************************/
    @Override
    public boolean matches(Object component, Rule rule) {
        setRecordedIndex(component, null);
        if (!isList(component)) {
            return false;
        }
        if (rule.pattern != null && !rule.pattern.equals(StringDecoder.decode("")) &&
            !getTypeName().equals(rule.pattern)) {
            return false;
        }
        JTabbedPane tabbedPane = null;
        boolean hasTextProperty = false;
        if (component instanceof JTabbedPane) {
            tabbedPane = (JTabbedPane) component;
        } else if (scrollableTabPanelClassName.equals(component.getClass().getName())) {
            Component parent = ((Component) component).getParent();
            while (parent != null) {
                if (parent instanceof JTabbedPane) {
                    break;
                }
                parent = parent.getParent();
            }
            if (parent instanceof JTabbedPane) {
                tabbedPane = (JTabbedPane) parent;
            }
        }
        if (rule.rules.containsKey(StringDecoder.decode("")) || rule.rules.containsKey("text")) {
            hasTextProperty = true;
        }
        if (tabbedPane == null) {
            return !hasTextProperty;
        }
        TextMatcher indexMatcher = (TextMatcher) rule.rules.get(StringDecoder.decode(""));
        TextMatcher textMatcher = (TextMatcher) rule.rules.get("text");
        int index = -1;
        if (indexMatcher != null) {
            try {
                index = Integer.parseInt(indexMatcher.text);
                if (index < 0 || index >= tabbedPane.getTabCount()) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
        if (textMatcher != null) {
            if (index == -1) {
                boolean matchFound = false;
                for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                    String tabText = tabbedPane.getTitleAt(i);
                    if (tabText != null && textMatcher.matches2(tabText)) {
                        matchFound = true;
                        setRecordedIndex(component, Integer.valueOf(i));
                        break;
                    }
                }
                return matchFound;
            } else {
                String tabText = tabbedPane.getTitleAt(index);
                if (tabText == null || !textMatcher.matches2(tabText)) {
                    return false;
                }
            }
            setRecordedIndex(component, Integer.valueOf(index));
        } else if (index != -1) {
            setRecordedIndex(component, Integer.valueOf(index));
        }
        return true;
    }

    /*******************************************************************************************
     * Get one or more property values corresponding with the requested name.
     * 
     * @param component is the Java object to dump properties from.
     * @param propertyName is the name of the property to get.
     * 
     * @return an array of property values corresponding to the requested properties.
     ******************************************************************************************/
    @Override
    public Object[] getPropertyValues(Object component, String propertyName) {
        JTabbedPane tabbedPane = component instanceof JTabbedPane ? (JTabbedPane) component : (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, (Component) component);
        if ("count".equalsIgnoreCase(propertyName) || StringDecoder.decode("").equalsIgnoreCase(propertyName)) {
            return new Object[] { Integer.valueOf(tabbedPane.getTabCount()) };
        } else if ("selectionindex".equalsIgnoreCase(propertyName) ||
            StringDecoder.decode("").equalsIgnoreCase(propertyName)) {
            return new Object[] { Integer.valueOf(tabbedPane.getSelectedIndex()) };
        } else if ("text".equalsIgnoreCase(propertyName)) {
            Integer recordedIndex = getRecordedIndex(component);
            if (recordedIndex != null && recordedIndex.intValue() >= 0) {
                return new Object[] { tabbedPane.getTitleAt(recordedIndex) };
            }
        } else if ("bounds".equalsIgnoreCase(propertyName)) {
            Integer recordedIndex = getRecordedIndex(component);
            if (recordedIndex == null || recordedIndex.intValue() < 0) {
                if (component instanceof Component) {
                    Rectangle compBounds = ((Component) component).getBounds();
                    Point pos = new Point(0, 0);
                    SwingUtilities.convertPointToScreen(pos, (Component) component);
                    compBounds.setLocation(pos);
                    compBounds = ScreenScaling.scaleRectangleToScreen(compBounds);
                    return new Object[] { compBounds.x, compBounds.y, compBounds.width,
                        compBounds.height };
                }
            } else {
                Rectangle tabBounds = getTabBounds(tabbedPane, recordedIndex);
                if (tabBounds != null) {
                    Rectangle compBounds = tabBounds;
                    Point pos = new Point(compBounds.x, compBounds.y);
                    SwingUtilities.convertPointToScreen(pos, tabbedPane);
                    compBounds.setLocation(pos);
                    compBounds = ScreenScaling.scaleRectangleToScreen(compBounds);
                    return new Object[] { compBounds.x, compBounds.y, compBounds.width,
                        compBounds.height };
                }
            }
        }
        return null;
    }

    /*******************************************************************************************
     * Decode the bounds of the tab indicated by the given index.
     * 
     * @param tabbedPane is the current Swing JTabbedPane being tested.
     * @param index is the index (zero based) of the tab to get bounds for.
     * 
     * @return the rectangle representing bounds (not taking scaling into account).
     ******************************************************************************************/
    private Rectangle getTabBounds(JTabbedPane tabbedPane, int index) {
        try {
            // The tab bounds are read from the UI delegate through reflection.
            TabbedPaneUI componentUi = tabbedPane.getUI();
            Method m = componentUi.getClass().getMethod(StringDecoder.decode(""),
                new Class[] { JTabbedPane.class, int.class });
            Rectangle tabBounds =
                (Rectangle) m.invoke(componentUi, new Object[] { tabbedPane, index });
            return tabBounds;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /*******************************************************************************************
     * Describe the current selected item for the passed component.
     * 
     * @param component is the component to get selection data from.
     * 
     * @return the description of the tab that is recorded or currently selected, or the empty
     * string if there is none.
     ******************************************************************************************/
    @Override
    public String describeSelectedItem(Object component) {
        int index = getRecordedIndex(component);
        JTabbedPane tabbedPane = null;
        if (component instanceof JTabbedPane) {
            tabbedPane = (JTabbedPane) component;
        }
        if (index < 0 && tabbedPane != null) {
            int selectedIndex = tabbedPane.getSelectedIndex();
            index = selectedIndex;
        }
        if (index < 0 || tabbedPane == null || index >= tabbedPane.getTabCount()) {
            return "";
        }
        String tabTitle = tabbedPane.getTitleAt(index);
        return StringDecoder.decode("") + getTypeName() + StringDecoder.decode("") + index
            + StringDecoder.decode("") + tabTitle + StringDecoder.decode("");
    }

    /*******************************************************************************************
     * Determine if this player should get control to describe the given component at the given
     * screen location.
     * 
     * @param component is the potentially temporary component under the mouse.
     * @param x is the screen x coordinate.
     * @param y is the screen y coordinate.
     * 
     * @return an array of described objects if a match is found, and null otherwise.
     ******************************************************************************************/
    @Override
    public Object[] describeComponent(Component component, int x, int y) {
        try {
            JTabbedPane tabbedPane = null;
            if (component instanceof JTabbedPane) {
                tabbedPane = (JTabbedPane) component;
            } else if (scrollableTabPanelClassName.equals(component.getClass().getName())) {
                Component parent = component.getParent();
                while (parent != null) {
                    if (parent instanceof JTabbedPane) {
                        break;
                    }
                    parent = parent.getParent();
                }
                if (parent instanceof JTabbedPane) {
                    tabbedPane = (JTabbedPane) parent;
                }
            }
            if (tabbedPane != null) {
                TabbedPaneUI componentUi = tabbedPane.getUI();
                Point pos = new Point(x, y);
                SwingUtilities.convertPointFromScreen(pos, tabbedPane);
                Method m = componentUi.getClass().getMethod(StringDecoder.decode(""),
                    new Class[] { JTabbedPane.class, int.class, int.class });
                int index = ((Integer) m.invoke(componentUi, new Object[] { tabbedPane, pos.x, pos.y }))
                    .intValue();
                if (index >= 0) {
                    setRecordedIndex(tabbedPane, Integer.valueOf(index));
                    Rectangle r = getTabBounds(tabbedPane, index);
                    if (r != null) {
                        Rectangle scaledRect = r;
                        Point screenPos = new Point(scaledRect.x, scaledRect.y);
                        SwingUtilities.convertPointToScreen(screenPos, tabbedPane);
                        scaledRect.setLocation(screenPos);
                        scaledRect = ScreenScaling.scaleRectangleToScreen(scaledRect);
                        return new Object[] { tabbedPane, scaledRect };
                    }
                } else {
                    setRecordedIndex(tabbedPane, null);
                }
            }
        } catch (Exception e) {
            Log.logDebug(StringDecoder.decode("") + e.getMessage());
            e.printStackTrace();
        }
        setRecordedIndex(component, null);
        return null;
    }

    /*******************************************************************************************
     * Sets the currently recorded index for the given component.
     * 
     * @param component is the component on which to associate the index.
     * @param newIndex is the index to be associated.
     ******************************************************************************************/
    private void setRecordedIndex(Object component, Integer newIndex) {
        if (component instanceof JComponent) {
            ((JComponent) component).putClientProperty(indexPropertyKey, newIndex);
        }
    }

    /*******************************************************************************************
     * Set a property on a given component.
     * 
     * @param component is the target component to act on.
     * @param name is the name of the property to set.
     * @param value is the value of the property to set.
     ******************************************************************************************/
    @Override
    public void setProperty(Object component, String name, Object value) {
        JTabbedPane tabbedPane = null;
        if (component instanceof JTabbedPane) {
            tabbedPane = (JTabbedPane) component;
        } else if (component instanceof Component) {
            if (scrollableTabPanelClassName.equals(component.getClass().getName())) {
                Component parent = ((Component) component).getParent();
                while (parent != null) {
                    if (parent instanceof JTabbedPane) {
                        break;
                    }
                    parent = parent.getParent();
                }
                if (parent instanceof JTabbedPane) {
                    tabbedPane = (JTabbedPane) parent;
                }
            }
        }
        if (tabbedPane == null) {
            return;
        }
        if ("selectionindex".equalsIgnoreCase(name) || StringDecoder.decode("").equalsIgnoreCase(name)) {
            if (value instanceof Integer) {
                int i = ((Integer) value).intValue();
                if (i >= 0 && i < tabbedPane.getTabCount()) {
                    tabbedPane.setSelectedIndex(i);
                }
            } else if (value instanceof String) {
                try {
                    int i = Integer.parseInt((String) value);
                    if (i >= 0 && i < tabbedPane.getTabCount()) {
                        tabbedPane.setSelectedIndex(i);
                    }
                } catch (NumberFormatException e) {
                    // Ignore bad values here...
                }
            }
        } else if (StringDecoder.decode("").equalsIgnoreCase(name)) {
            Integer recordedIndex = getRecordedIndex(component);
            if (recordedIndex == null || recordedIndex.intValue() < 0 ||
                recordedIndex.intValue() >= tabbedPane.getTabCount() ||
                !(value instanceof Boolean)) {
                return;
            }
            if (((Boolean) value).booleanValue()) {
                tabbedPane.setSelectedIndex(recordedIndex);
            }
        }
    }

    /*******************************************************************************************
     * Tells whether a given Swing component is a tabbed pane handled by this class, which is
     * something that can be accessed by direct selection with a mouse cursor.
     * 
     * @param component is the component to check.
     * 
     * @return True if the given component is a JTabbedPane with the expected UI, or its
     * scrollable tab panel.
     ******************************************************************************************/
    @Override
    public boolean isList(Object component) {
        if (component instanceof JTabbedPane) {
            TabbedPaneUI componentUi = ((JTabbedPane) component).getUI();
            if (componentUi != null) {
                String className = componentUi.getClass().getName();
                if (tabbedPaneUiClassName.equals(className)) {
                    return true;
                }
            }
        } else if (component instanceof Component) {
            return (scrollableTabPanelClassName.equals(component.getClass().getName()));
        }
        return false;
    }

    /*******************************************************************************************
     * Get a String name that can be recorded to uniquely identify the type or "pattern" of this
     * component.
     * 
     * @return the type name of this component.
     ******************************************************************************************/
    @Override
    public String getTypeName() {
        return StringDecoder.decode("");
    }

    /*******************************************************************************************
     * Get the index most recently stored using setRecordedIndex().
     * 
     * @param component is the component to read the index from.
     * 
     * @return the recorded index, or -1 if none is stored.
     ******************************************************************************************/
    private Integer getRecordedIndex(Object component) {
        if (component instanceof JComponent) {
            Object object = ((JComponent) component).getClientProperty(indexPropertyKey);
            if (object instanceof Integer) {
                return (Integer) object;
            }
        }
        return Integer.valueOf(-1);
    }

}
