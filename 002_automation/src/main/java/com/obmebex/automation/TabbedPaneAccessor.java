/*
 * Maps a JTabbedPane to one tab, either from a screen point or from a configuration block, and
 * reports that tab's screen bounds and title, plus pane-wide values such as tab count and
 * selection. State is kept on the pane itself in two client properties. The recorded index is
 * written by findAt from a hit test, and the matched index is written by canHandle from config
 * entries. handleCall reads only the matched index, describe reads only the recorded index, and
 * findChildren prefers matched over recorded. canHandle must therefore succeed before handleCall
 * if a single tab, not the whole pane, is to be returned.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Accessor for JTabbedPane.
 *
 */
public class TabbedPaneAccessor
implements ResultHandler {

    private static final String tabbedPaneClassName = "javax.swing.JTabbedPane";

    private static final String matchedTabIndexKey = "Indeed_Matched_Tab_Index";
    private static final String recordedTabIndexKey = "Indeed_Recorded_Tab_Index";

    @Override
    public boolean isSupported(Object component) {
        return component instanceof JTabbedPane;
    }

    @Override
    public Object[] findAt(Component parent, int screenx, int screeny) {
        // scan this Tabbed Pane looking for the item that contains the specified 
        // point.  If we find one, then return it.

        if (!(parent instanceof JTabbedPane)) { return null; }

        JTabbedPane pane = (JTabbedPane) parent;
        // The screen point is converted into pane coordinates, which indexAtLocation expects. For
        // example, with the pane's origin at screen (100,200), a click at (130,210) becomes
        // (30,10); indexAtLocation gives -1 when no tab lies there.
        Point loc = new Point(screenx, screeny);
        SwingUtilities.convertPointFromScreen(loc, pane);

        int index = pane.indexAtLocation(loc.x, loc.y);
        if (index >= 0) {
            // Storing the hit lets describe and findChildren later report the tab that was
            // clicked.
            setRecordedIndex(pane, index);

            // getBoundsAt is relative to the pane, so only the origin is moved to the screen. A
            // tab at (5,0) in a pane at screen (100,200) becomes (105,200), with its size
            // unchanged, before scaling.
            Rectangle bounds = pane.getBoundsAt(index);
            Point screenLoc = new Point(bounds.x, bounds.y);
            SwingUtilities.convertPointToScreen(screenLoc, pane);
            bounds.setLocation(screenLoc);
            bounds = DisplayScale.scaleRectangle(bounds);
            return new Object[] { pane, bounds };
        } else {
            // The hit missed every tab, so an index recorded by an earlier call is cleared and is
            // not described for this one.
            setRecordedIndex(pane, null);
            // A miss still yields the pane, covering the whole component rather than a tab.
            return new Object[] { pane, getScreenBounds(pane) };
        }
    }

    @Override
    public void setProperty(Object element, String propertyName, Object propertyValue) {
        // not supported at present.
    }


    @Override
    public String getName2() {
        return SystemConfig.getMessage("");
    }

    /**
     * Retrieves the matched index from the pane's client property
     * 'Indeed_Matched_Tab_Index'.
     */
    private Integer getMatchedIndex(JTabbedPane pane) {
        // Anything other than an Integer, including an absent property, reads as null, meaning no
        // tab.
        Object val = pane.getClientProperty(matchedTabIndexKey);
        if ((val instanceof Integer)) {
            return (Integer) val;
        } else {
            return null;
        }
    }

    private void setMatchedIndex(JTabbedPane pane, Integer idx) {
        pane.putClientProperty(matchedTabIndexKey, idx);
    }

    private Integer getRecordedIndex(JTabbedPane pane) {
        Object val = pane.getClientProperty(recordedTabIndexKey);
        if ((val instanceof Integer)) {
            return (Integer) val;
        } else {
            return null;
        }
    }

    private void setRecordedIndex(JTabbedPane pane, Integer idx) {
        pane.putClientProperty(recordedTabIndexKey, idx);
    }

    /**
     * Keeps the component's width and height but takes its position from the screen location of
     * its own (0,0). Any exception from the conversion is ignored, and the rectangle is still
     * built from the point as it then stands.
     */
    private static Rectangle getScreenBounds(Component comp) {
        Rectangle bounds = comp.getBounds();
        Point screenLoc = new Point(0, 0);
        try {
            SwingUtilities.convertPointToScreen(screenLoc, comp);
        } catch (Throwable t) { }
        bounds = new Rectangle(screenLoc.x, screenLoc.y, bounds.width, bounds.height);
        bounds = DisplayScale.scaleRectangle(bounds);
        return bounds;        
    }


    @Override
    public boolean canHandle(Object target, ConfigBlock subBlock) {

        // The target must be a JTabbedPane; the cast throws for anything else.
        JTabbedPane pane = (JTabbedPane) target;
        // The match is cleared first, so every false return below leaves no matched index for
        // handleCall to use.
        setMatchedIndex(pane, null);

        // first task is to determine if we can do the job based only
        // on classname and text content.
        if (subBlock.name != null) {
            // A null name skips this check. Otherwise the block's name must equal one of these two
            // strings for the pane to be considered.
            if (!subBlock.name.equals(SystemConfig.getMessage("")) &&
                !subBlock.name.equals(getName2())) {

                return false;
            }
        }


        // The index entry is looked up under a message key and the text entry under the literal
        // "text".
        StringMatcher indexEntry = (StringMatcher) subBlock.entries.get(TextResources.getMessage(""));
        StringMatcher textEntry = (StringMatcher) subBlock.entries.get("text");

        int matchedIndex = -1;
        if (indexEntry != null) {
            try {
                // The index must parse and lie in range. With 3 tabs, "2" matches, while "3", "-1"
                // or "x" each log and return false.
                int idx = Integer.parseInt(indexEntry.value);
                if (idx >= 0 && idx < pane.getTabCount()) {
                    matchedIndex = idx;
                } else {
                    Logger.logDebug(SystemConfig.getMessage("") 
                                            + idx + TextResources.getMessage("") 
                                            + pane.getTabCount()
                                            + SystemConfig.getMessage(""));
                    return false;
                }
            } catch (Exception ex) {
                Logger.logDebug(TextResources.getMessage("") + ex.getMessage());
                return false;
            }
            
        }

        // With text but no index, the first tab whose title matches wins, and the break skips the
        // failure return. With both entries, the tab chosen by index must also match the text.
        textEntry : {
            if (textEntry != null) {
                if (matchedIndex == -1) {
                    matchedIndex = -1;
                    for (int j = 0; j < pane.getTabCount(); j++) {
                        if(textEntry.matches(pane.getTitleAt(j))) {
                            matchedIndex = j;
                            break textEntry;
                        }
                    }
                    Logger.logDebug(SystemConfig.getMessage("") + textEntry.value + TextResources.getMessage(""));
                    return false;
                }
                if (!textEntry.matches(pane.getTitleAt(matchedIndex))) {
                    Logger.logDebug(SystemConfig.getMessage("") + matchedIndex + TextResources.getMessage("") 
                                + textEntry.value 
                                + SystemConfig.getMessage("") + pane.getTitleAt(matchedIndex)
                                + TextResources.getMessage(""));
                    return false;
                }
            }
        }

        // With neither entry the call still succeeds but records no tab, so handleCall returns the
        // whole pane.
        if (matchedIndex != -1) { setMatchedIndex(pane, matchedIndex); }
        return true;
    }


   @Override
    public Object[] handleCall(Object baseObject, ConfigBlock subBlock) {
        JTabbedPane pane = (JTabbedPane) baseObject;
        Integer index = getMatchedIndex(pane);
        // The range is checked again because tabs may have been removed since canHandle stored the
        // index.
        if (index != null && index >= 0 && index < pane.getTabCount()) {
            Rectangle bounds = pane.getBoundsAt(index);
            Point screenLoc = new Point(bounds.x, bounds.y);
            try {
                SwingUtilities.convertPointToScreen(screenLoc, pane);
            } catch (Throwable t) { }
            bounds.setLocation(screenLoc);
            bounds = DisplayScale.scaleRectangle(bounds);
            return new Object[] { baseObject, bounds };
        }

        // With no usable matched index, the screen bounds of the whole pane are returned.
        return new Object[] { baseObject, getScreenBounds((Component) baseObject) };
    }

    /**
     * Describes the specific element and how it was selected from the parent.
     */
    @Override
    public String describe(Object element) {
        JTabbedPane pane = (JTabbedPane) element;
        String text = "";

        Integer index = getRecordedIndex(pane);
        Logger.logDebug(SystemConfig.getMessage("") + index);
        // The recorded hit is used first, falling back to the selected tab. The result is -1 when
        // nothing is selected, and then the title stays empty.
        int idx = (index != null ? index : -1);
        
        if (idx == -1) {
            idx = pane.getSelectedIndex();
            Logger.logDebug(TextResources.getMessage("") + idx);
        }
        
        if (idx >= 0 && idx < pane.getTabCount()) {
            text = pane.getTitleAt(idx);
        }

        String retval = SystemConfig.getMessage("") + getName2() + TextResources.getMessage("") + idx
                + SystemConfig.getMessage("") + text + TextResources.getMessage("");
        return retval;
    }


    /**
     * Retrieves the values of the requested property of the pane.  Returns null
     * for an unknown property.
     */
    @Override
    public Object[] findChildren(Object baseObject, String type) {
        if (!(baseObject instanceof JTabbedPane)) { return null; }
        JTabbedPane pane = (JTabbedPane) baseObject;

        Integer index = getMatchedIndex(pane);
        // A match from canHandle takes precedence over a hit recorded by findAt.
        if (index == null) { index = getRecordedIndex(pane); }
        Logger.logDebug(TextResources.getMessage("") + type 
                    + SystemConfig.getMessage("") + getMatchedIndex(pane) 
                    + TextResources.getMessage("") + getRecordedIndex(pane) 
                    + SystemConfig.getMessage("") + index);
        int idx = (index != null ? index : -1);

        if ("text".equalsIgnoreCase(type)) {
            String text = null;
            if (idx >= 0 && idx < pane.getTabCount()) {
                text = pane.getTitleAt(idx);
                return new Object[] { text };
            } else {
                // this is probably not specified, so we'll try to get the selected
                // tab.
                int selected = pane.getSelectedIndex();
                if (selected >= 0) {
                    return new Object[] { pane.getTitleAt(selected) };
                } else {
                    return new Object[] { null };
                }
            }

        } else if ("bounds".equalsIgnoreCase(type)) {
            // The result is four Integers: x, y, width, height in scaled screen coordinates. They
            // describe the chosen tab when the index is valid and the whole pane otherwise.
            Rectangle bounds = null;
            if (idx >= 0 && idx < pane.getTabCount()) {
                bounds = pane.getBoundsAt(idx);
            }
            if (bounds == null) {
                bounds = pane.getBounds();
                Point screenLoc = new Point(0, 0);
                SwingUtilities.convertPointToScreen(screenLoc, pane);
                bounds.setLocation(screenLoc);
            } else {
                Point screenLoc = new Point(bounds.x, bounds.y);
                SwingUtilities.convertPointToScreen(screenLoc, pane);
                bounds.setLocation(screenLoc);
            }
            bounds = DisplayScale.scaleRectangle(bounds);

            return new Object[] { bounds.x, bounds.y, bounds.width, bounds.height };

        } else if ("count".equalsIgnoreCase(type) ||
                   TextResources.getMessage("").equalsIgnoreCase(type) ||
                   SystemConfig.getMessage("").equalsIgnoreCase(type)) {
            return new Object[] { pane.getTabCount() };
        
        } else if ("selectionindex".equalsIgnoreCase(type) ||
                   TextResources.getMessage("").equalsIgnoreCase(type)) {

            return new Object[] { pane.getSelectedIndex() };

        } else if ("selection".equalsIgnoreCase(type)) {
            int selected = pane.getSelectedIndex();
            if (selected >= 0) {
                return new Object[] { pane.getTitleAt(selected) };
            } else {
                return new Object[] { null };
            }

        } else if ("items".equalsIgnoreCase(type)) {
            // Titles are returned in tab order; a pane with no tabs gives an empty array.
            int count = pane.getTabCount();
            Object[] children = new Object[count];
            for (int j = 0; j < count; j++) {
                children[j] = pane.getTitleAt(j);
            }
            return children;
        }


        // An unknown type returns null rather than an empty array.
        return null;
    }


}
