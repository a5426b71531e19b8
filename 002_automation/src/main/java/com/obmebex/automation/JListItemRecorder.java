package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.SwingUtilities;

public class JListItemRecorder implements ResultHandler {
    private final static String JLIST_CLASS_NAME ="javax.swing.JList";
    private final static String RECORDED_INDEX_KEY = "Indeed_Recorded_JList_Index";
    
    @Override
    public String getName2() {
        return PatternFilter.unscrambleText("");
    }

    @Override
    public boolean isSupported(Object component) {
        return (component instanceof JList);
    }

    @Override
    public Object[] handleCall(Object component, ConfigBlock block) {
        if (!isSupported(component)) {
            return null;
        }
        JList list = (JList)component;
        int index = getRecordedIndex(list);
        if (index >= 0) {
            Rectangle rect = list.getCellBounds(index, index);
            if (rect != null) {
                //Return bounds relative to screen location instead of relative to the JList.
                Point p = new Point(rect.x, rect.y);
                SwingUtilities.convertPointToScreen(p, list);
                rect.setLocation(p);
                return new Object[] { list, DisplayScale.scaleRectangle(rect) };
            }
        }
        Rectangle bounds = list.getBounds();
        Point p = new Point(0, 0);
        SwingUtilities.convertPointToScreen(p, list);
        bounds.setLocation(p);
        return new Object[] { list, DisplayScale.scaleRectangle(bounds) };
   }

    @Override
    public boolean canHandle(Object component, ConfigBlock block) {
        if (!isSupported(component)) return false;
        if ((block.name != null) &&
            !block.name.equals(JLIST_CLASS_NAME) &&
            !block.name.equals(ConfigParser.decodeString("")) && 
            !block.name.equals(PatternFilter.unscrambleText("")) && 
            !block.name.equals(getName2())) {
            return false;
        }
        JList list = (JList)component;
        StringMatcher indexFilter = block.entries.get(PatternFilter.unscrambleText(""));
        StringMatcher textFilter = block.entries.get("text");
        
        String item = null;
        int index = -1;
        if (indexFilter != null) {
            try {
                int number = Integer.parseInt(indexFilter.value);
                if (number >= 0 && number < list.getModel().getSize())
                {
                     Object btext = list.getModel().getElementAt(number);
                     if (btext == null)
                     {
                     }
                     if (btext != null)
                     {
                         item = btext.toString();
                         index = number;
                     }
                }
            }
            catch (Exception ex) {
                ConsoleLogger.logDebug(ConfigParser.decodeString("")+ ex.getMessage());
            }
        }
        if (textFilter != null) {
           
            if (indexFilter != null) {
                //Both filters given: the indexed item must also match the text.
                if ((index == -1) || (item == null) || !textFilter.matches2(item)) {
                    index = -1;
                }
            } else {
                index = -1;
                for (int c = 0; c < list.getModel().getSize(); c++) {
                    Object btext = list.getModel().getElementAt(c);
                    if (btext == null)
                    {
                        btext = "";
                    }
                    if (textFilter.matches2(btext.toString())) {
                        index = c;
                        break;
                    }
                }
            }
        }
        
        if (index != -1) {
            setRecordedIndex(list, index);
            return true;
        }

        //No filter was supplied, so the list itself matches without a recorded item.
        if ((indexFilter == null) && (textFilter == null)) {
            setRecordedIndex(list, null);
            return true;
        }
        return false;
    }

    @Override
    public void setProperty(Object component, String property, Object value) {
    }

    @Override
    public Object[] findChildren(Object component, String propertyMatch) {
       if (!(component instanceof JList)) {
           return null;
       }
       JList list = (JList)component;
       if ("text".equalsIgnoreCase(propertyMatch)) {
           int index = getRecordedIndex(list);
           if (index >= 0 && index < list.getModel().getSize()) {
                Object btext = list.getModel().getElementAt(index);
                return new Object[] { btext != null ? btext.toString() : "" };
           }
           return null;
       }
       else if ("bounds".equalsIgnoreCase(propertyMatch)) {
            Rectangle rect = null;
            int index = getRecordedIndex(list);
            if (index >= 0 && index < list.getModel().getSize()) {
                rect = list.getCellBounds(index, index);
            }
            if (rect == null) {
                rect = list.getBounds();
                //Move to 0,0, since rect returned is relative to parent.
                Point p = new Point(0, 0);
                SwingUtilities.convertPointToScreen(p, list);
                rect.setLocation(p);
            } else {
                //Return bounds relative to screen location instead of relative to the JList.
                Point p = new Point(rect.x, rect.y);
                SwingUtilities.convertPointToScreen(p, list);
                rect.setLocation(p);
            }
            rect = DisplayScale.scaleRectangle(rect);
            return new Object[] { rect.x, rect.y, rect.width, rect.height };
       } else if ("count".equalsIgnoreCase(propertyMatch) || ConfigParser.decodeString("").equalsIgnoreCase(propertyMatch)) {
            return new Object[] { list.getModel().getSize() };
       } else if ("selection".equalsIgnoreCase(propertyMatch) || PatternFilter.unscrambleText("").equalsIgnoreCase(propertyMatch)) {
            int index = list.getSelectedIndex();
            if (index >= 0) {
                Object btext = list.getModel().getElementAt(index);
                return new Object[] { btext != null ? btext.toString() : "" };
            } else {            
                return new Object[] { null };
            }
       } else if ("selectionindex".equalsIgnoreCase(propertyMatch) || ConfigParser.decodeString("").equalsIgnoreCase(propertyMatch)) {
            return new Object[] { list.getSelectedIndex() };
       } else if ("items".equalsIgnoreCase(propertyMatch)) {
            Object[] names = new Object[list.getModel().getSize()];
            for (int c = 0; c < names.length; c++)
            {
                Object btext = list.getModel().getElementAt(c);
                names[c] = btext != null ? btext.toString() : "";
            }
            return names;
       }
       return null;
    }

    @Override
    public Object[] findAt(Component component, int scaledx, int scaledy) {
        if (!(component instanceof JList)) {
            return null;
        }
        JList list = (JList)component;
        Point p = new Point(scaledx, scaledy);
        SwingUtilities.convertPointFromScreen(p, list);
        int index = list.locationToIndex(p);
        if (index >= 0) {   
            Rectangle r = list.getCellBounds(index, index);
            if (r != null && r.contains(p)) {
                setRecordedIndex(list, index);
                //Return bounds relative to screen location instead of relative to the JList.
                p = new Point(r.x, r.y);
                SwingUtilities.convertPointToScreen(p, list);
                r.setLocation(p);
                return new Object[] { list, DisplayScale.scaleRectangle(r) };
            }
        }
        setRecordedIndex(list, null);
        Rectangle bounds = list.getBounds();
        p = new Point(0, 0);
        SwingUtilities.convertPointToScreen(p, list);
        bounds.setLocation(p);
        return new Object[] { list, DisplayScale.scaleRectangle(bounds) };
    }

    private void setRecordedIndex(Object component, Integer p) {
        if (component instanceof JComponent) {
            ((JComponent)component).putClientProperty(RECORDED_INDEX_KEY, p);
        }
    }

    private int getRecordedIndex(Object component) {
        Object find = null;
        if (component instanceof JComponent) {
            find = ((JComponent)component).getClientProperty(RECORDED_INDEX_KEY);
            if (find instanceof Integer) {
                return ((Integer)find).intValue();
            }
        }
        return -1;
    }

    @Override
    public String describe(Object component) {
        int index = getRecordedIndex(component);
        if (index != -1) {
            JList list = (JList)component;
            try {
                Object btext = list.getModel().getElementAt(index);
                btext = btext != null ? btext.toString() : "";
                return PatternFilter.unscrambleText("")+getName2() + ConfigParser.decodeString("")+ index + PatternFilter.unscrambleText("")+ btext + ConfigParser.decodeString("");
            }catch (Exception ex) {
                return ""; 
            }
        }
        return "";
    }
}
