/*
 * Lets automation code read, select and click tabs on Swing tabbed panes that use one extended tab
 * UI, or on that UI's scrollable tab panel, which is first resolved to its enclosing JTabbedPane.
 * Hit testing in findAt and block matching in canHandle store a tab index on the pane as a client
 * property. getProperty, setProperty, handleCall, describe and matches then read that stored index
 * to report a tab's title or bounds, to select the tab, or to send mouse clicks to its centre. The
 * UI's tab lookup and tab-bounds methods are called through reflection. Rectangles handed back are
 * moved to screen coordinates and then passed through DisplayScale.scaleRectangle.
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
 * The class has no instance fields, so the only per-target state is the client property kept on
 * each pane.
 */
public class TabbedPaneBridge implements ResultHandler, CallMatcher {
   /**
    * Exact JTabbedPane subclass names that isSupported accepts even when the pane's UI class does
    * not match; it holds one decoded entry.
    */
   private static final String[] tabPanelClassNames = new String[]{
      ConfigParser.decodeString("")
   };
   private static final String tabbedPaneUiClassName = "nc.ui.plaf.basic.BasicExtTabbedPaneUI";
   private static final String scrollableTabPanelClassName = "nc.ui.plaf.basic.BasicExtTabbedPaneUI$ScrollableTabPanel";
   /**
    * Client property key for the stored tab index; storeTabIndex and getRecordedIndex both spell
    * this literal out and must keep it identical.
    */
   private static final String recordedIndexProperty = "Indeed_Recorded_Index";

   @Override
   public String getName2() {
      return ConfigParser.decodeString("");
   }

   @Override
   public void setProperty(Object target, String property, Object value) {
      // The target may be the pane itself or the scrollable tab panel inside it; anything else
      // leaves pane null and the call does nothing.
      JTabbedPane pane = null;
      if(target instanceof JTabbedPane) {
         pane = (JTabbedPane)target;
      } else if(target instanceof Component && "nc.ui.plaf.basic.BasicExtTabbedPaneUI$ScrollableTabPanel".equals(target.getClass().getName())) {
         Component parent;
         // Walks up the parents until it reaches a JTabbedPane or the top of the hierarchy; if it
         // reaches the top, pane stays null.
         for(parent = ((Component)target).getParent(); parent != null && !(parent instanceof JTabbedPane); parent = parent.getParent()) {
            ;
         }

         if(parent instanceof JTabbedPane) {
            pane = (JTabbedPane)parent;
         }
      }

      if(pane != null) {
         // The selection index accepts an Integer or a numeric String; an index outside the tab
         // range, such as "5" on a three-tab pane, is ignored without error.
         if("selectionindex".equalsIgnoreCase(property) || ConfigParser.decodeString("").equalsIgnoreCase(property)) {
            if(value instanceof Integer) {
               int index = ((Integer)value).intValue();
               if(index >= 0 && index < pane.getTabCount()) {
                  pane.setSelectedIndex(index);
               }
            } else if(value instanceof String) {
               try {
                  int parsedIndex = Integer.parseInt((String)value);
                  if(parsedIndex >= 0 && parsedIndex < pane.getTabCount()) {
                     pane.setSelectedIndex(parsedIndex);
                  }
               } catch (NumberFormatException e) {
                  // A non-numeric string leaves the selection unchanged.
                  ;
               }
            }
         } else if(ConfigParser.decodeString("").equalsIgnoreCase(property)) {
            // With nothing stored, getRecordedIndex returns -1, which fails the range test, so
            // this only selects the tab when one was stored and the value is Boolean TRUE.
            Integer recordedIndex = Integer.valueOf(this.getRecordedIndex(pane));
            if(recordedIndex.intValue() != -1 && recordedIndex.intValue() >= 0 && recordedIndex.intValue() < pane.getTabCount() && value instanceof Boolean && ((Boolean)value).booleanValue()) {
               pane.setSelectedIndex(recordedIndex.intValue());
            }
         }
      }

   }

   @Override
   public Object[] findAt(Component component, int x, int y) {
      try {
         JTabbedPane pane = null;
         Point point = new Point(x, y);
         if(component instanceof JTabbedPane) {
            pane = (JTabbedPane)component;
         } else if("nc.ui.plaf.basic.BasicExtTabbedPaneUI$ScrollableTabPanel".equals(component.getClass().getName())) {
            Component parent;
            for(parent = component.getParent(); parent != null && !(parent instanceof JTabbedPane); parent = parent.getParent()) {
               ;
            }

            if(parent instanceof JTabbedPane) {
               pane = (JTabbedPane)parent;
               // Converts the point into the pane's coordinates; the tab lookup below starts again
               // from the raw x and y.
               SwingUtilities.convertPoint(component, point, pane);
            }
         }

         if(pane == null) {
            return null;
         } else {
            // the UI class is not on the compile path, so its tab lookup is called reflectively
            TabbedPaneUI ui = pane.getUI();
            Method method = ui.getClass().getMethod(ConfigParser.decodeString(""), new Class[]{JTabbedPane.class, Integer.TYPE, Integer.TYPE});
            // x and y are taken as screen coordinates and made pane-relative for the UI lookup;
            // for example, a pane at screen (100,200) turns (130,215) into (30,15).
            Point localPoint = new Point(x, y);
            SwingUtilities.convertPointFromScreen(localPoint, pane);
            // The reflective call is made with the pane and the local point, and its Integer
            // result is unboxed as the tab index.
            int tabIndex = ((Integer)method.invoke(ui, new Object[]{pane, Integer.valueOf(localPoint.x), Integer.valueOf(localPoint.y)})).intValue();
            if(tabIndex < 0) {
               // A negative index means no tab lies under the point, so the stored index is
               // cleared and later calls act on the pane as a whole.
               this.storeTabIndex(pane, (Integer)null);
               return null;
            } else {
               // Stores the hit tab so that handleCall, getProperty and matches work on this tab
               // afterwards.
               this.storeTabIndex(pane, Integer.valueOf(tabIndex));
               ConsoleLogger.logDebug(ConfigParser.decodeString("") + tabIndex + ConfigParser.decodeString(""));
               Rectangle tabBounds = this.getTabBounds(pane, tabIndex);
               if(tabBounds == null) {
                  return null;
               } else {
                  // The UI returns tab bounds relative to the pane; only the origin is moved to
                  // the screen, while the width and height stay the same before scaling.
                  Point screenPoint = new Point(tabBounds.x, tabBounds.y);
                  SwingUtilities.convertPointToScreen(screenPoint, pane);
                  tabBounds.setLocation(screenPoint);
                  tabBounds = DisplayScale.scaleRectangle(tabBounds);
                  return new Object[]{pane, tabBounds};
               }
            }
         }
      } catch (Exception e) {
         // Any reflection or conversion failure is logged and reported as no hit.
         ConsoleLogger.logDebug(ConfigParser.decodeString("") + e.getMessage());
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Putting a null value removes the client property, which getRecordedIndex then reports as -1;
    * targets that are not JComponents are ignored.
    */
   private void storeTabIndex(Object target, Integer index) {
      if(target instanceof JComponent) {
         ((JComponent)target).putClientProperty("Indeed_Recorded_Index", index);
      }

   }

   /**
    * Calls the UI's bounds method with the signature (JTabbedPane, int) through reflection; any
    * failure gives null, which every caller treats as no usable tab.
    */
   private Rectangle getTabBounds(JTabbedPane pane, int index) {
      try {
         TabbedPaneUI ui = pane.getUI();
         Method method = ui.getClass().getMethod(ConfigParser.decodeString(""), new Class[]{JTabbedPane.class, Integer.TYPE});
         return (Rectangle)method.invoke(ui, new Object[]{pane, Integer.valueOf(index)});
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   @Override
   public boolean isSupported(Object target) {
      if(target instanceof JTabbedPane) {
         TabbedPaneUI ui = ((JTabbedPane)target).getUI();
         // The prefix test accepts any UI class whose name starts with the extended UI's name,
         // including its nested classes.
         if(ui != null && ("nc.ui.plaf.basic.BasicExtTabbedPaneUI".equals(ui.getClass().getName()) || ui.getClass().getName().startsWith("nc.ui.plaf.basic.BasicExtTabbedPaneUI"))) {
            return true;
         }

         String className = target.getClass().getName();
         // Falls back to matching the pane's own class name exactly against the configured list.
         for(int i = 0; i < tabPanelClassNames.length; ++i) {
            if(className.equals(tabPanelClassNames[i])) {
               return true;
            }
         }
      } else if(target instanceof Component) {
         // A component that is not a pane qualifies only if it is the scrollable tab panel itself.
         return "nc.ui.plaf.basic.BasicExtTabbedPaneUI$ScrollableTabPanel".equals(target.getClass().getName());
      }

      return false;
   }

   @Override
   public Object[] getProperty(Object target, String property) {
      JTabbedPane pane = null;
      if(target instanceof JTabbedPane) {
         pane = (JTabbedPane)target;
      } else if(target instanceof Component && "nc.ui.plaf.basic.BasicExtTabbedPaneUI$ScrollableTabPanel".equals(target.getClass().getName())) {
         Component parent;
         for(parent = ((Component)target).getParent(); parent != null && !(parent instanceof JTabbedPane); parent = parent.getParent()) {
            ;
         }

         if(parent instanceof JTabbedPane) {
            pane = (JTabbedPane)parent;
         }
      }

      if(pane != null) {
         int recordedIndex = this.getRecordedIndex(pane);
         // The tab count and the selected index are read from the pane and do not depend on any
         // stored tab.
         if("count".equalsIgnoreCase(property) || ConfigParser.decodeString("").equalsIgnoreCase(property)) {
            return new Object[]{Integer.valueOf(pane.getTabCount())};
         }

         if("selectionindex".equalsIgnoreCase(property) || ConfigParser.decodeString("").equalsIgnoreCase(property)) {
            return new Object[]{Integer.valueOf(pane.getSelectedIndex())};
         }

         if("text".equalsIgnoreCase(property)) {
            // The title is returned only for a stored tab; without one the call falls through to
            // null.
            if(recordedIndex != -1) {
               return new Object[]{pane.getTitleAt(recordedIndex)};
            }
         } else if("bounds".equalsIgnoreCase(property)) {
            if(recordedIndex == -1) {
               // With no stored tab, bounds describe the whole pane: its screen origin with its
               // own size, scaled, returned as four Integers x, y, width, height.
               Rectangle bounds = pane.getBounds();
               Point location = new Point(0, 0);
               SwingUtilities.convertPointToScreen(location, pane);
               bounds.setLocation(location);
               Rectangle scaled = DisplayScale.scaleRectangle(bounds);
               return new Object[]{Integer.valueOf(scaled.x), Integer.valueOf(scaled.y), Integer.valueOf(scaled.width), Integer.valueOf(scaled.height)};
            }

            // With a stored tab, its bounds are returned in the same form; if reflection fails,
            // the result is null.
            Rectangle tabBounds = this.getTabBounds(pane, recordedIndex);
            if(tabBounds != null) {
               Point screenPoint = new Point(tabBounds.x, tabBounds.y);
               SwingUtilities.convertPointToScreen(screenPoint, pane);
               tabBounds.setLocation(screenPoint);
               Rectangle scaled = DisplayScale.scaleRectangle(tabBounds);
               return new Object[]{Integer.valueOf(scaled.x), Integer.valueOf(scaled.y), Integer.valueOf(scaled.width), Integer.valueOf(scaled.height)};
            }
         }
      }

      return null;
   }

   @Override
   public boolean canHandle(Object target, ConfigBlock block) {
      if(!this.isSupported(target)) {
         return false;
      } else if(block.name != null && !block.name.equals(ConfigParser.decodeString("")) && !block.name.equals(this.getName2())) {
         return false;
      } else {
         JTabbedPane pane = null;
         if(target instanceof JTabbedPane) {
            pane = (JTabbedPane)target;
         }

         // The scrollable panel passes isSupported but is refused here, because only a direct
         // JTabbedPane target is matched.
         if(pane == null) {
            return false;
         } else {
            int matchedIndex = -1;
            // The entry read under the decoded key is parsed as a tab index, and the "text" entry
            // is matched against tab titles.
            StringMatcher indexMatcher = (StringMatcher)block.entries.get(ConfigParser.decodeString(""));
            StringMatcher textMatcher = (StringMatcher)block.entries.get("text");
            int requestedIndex = -1;
            if(indexMatcher != null) {
               try {
                  // An index that does not parse or lies outside 0..tabCount-1 rejects the block.
                  requestedIndex = Integer.parseInt(indexMatcher.value);
                  if(requestedIndex < 0 || requestedIndex >= pane.getTabCount()) {
                     return false;
                  }
               } catch (Exception e) {
                  return false;
               }
            }

            if(textMatcher != null) {
               if(requestedIndex != -1) {
                  // When the block gives both an index and text, the title at that index must
                  // match the text.
                  String title = pane.getTitleAt(requestedIndex);
                  if(title == null || !textMatcher.matches2(title)) {
                     return false;
                  }

                  matchedIndex = requestedIndex;
               } else {
                  boolean found = false;

                  // With text only, the first matching title wins; for titles A, B, B and text B,
                  // index 1 is chosen.
                  for(int i = 0; i < pane.getTabCount(); ++i) {
                     String title = pane.getTitleAt(i);
                     if(title != null && textMatcher.matches2(title)) {
                        found = true;
                        matchedIndex = i;
                        break;
                     }
                  }

                  if(!found) {
                     return false;
                  }
               }
            } else if(requestedIndex != -1) {
               matchedIndex = requestedIndex;
            }

            if(matchedIndex != -1) {
               // Matching has a side effect: it stores the chosen tab, or clears it when the block
               // names neither an index nor text, which then targets the whole pane.
               this.storeTabIndex(pane, Integer.valueOf(matchedIndex));
            } else {
               this.storeTabIndex(pane, (Integer)null);
            }

            return true;
         }
      }
   }

   /**
    * Returns the stored tab index, or -1 when none is stored or the target is not a JComponent.
    */
   private int getRecordedIndex(Object target) {
      if(target instanceof JComponent) {
         Object property = ((JComponent)target).getClientProperty("Indeed_Recorded_Index");
         if(property instanceof Integer) {
            return ((Integer)property).intValue();
         }
      }

      return -1;
   }

   @Override
   public Object[] handleCall(Object target, ConfigBlock block) {
      if(!this.isSupported(target)) {
         return null;
      } else {
         JTabbedPane pane = null;
         if(target instanceof JTabbedPane) {
            pane = (JTabbedPane)target;
         }

         if(pane == null) {
            return null;
         } else {
            int recordedIndex = this.getRecordedIndex(pane);
            // A stored tab gives its scaled screen bounds together with the pane.
            if(recordedIndex != -1) {
               try {
                  Rectangle tabBounds = this.getTabBounds(pane, recordedIndex);
                  if(tabBounds == null) {
                     return null;
                  }

                  Point screenPoint = new Point(tabBounds.x, tabBounds.y);
                  SwingUtilities.convertPointToScreen(screenPoint, pane);
                  tabBounds.setLocation(screenPoint);
                  tabBounds = DisplayScale.scaleRectangle(tabBounds);
                  return new Object[]{pane, tabBounds};
               } catch (Exception e) {
                  // An exception is logged and the method then returns null.
                  ConsoleLogger.logDebug(ConfigParser.decodeString("") + e.getMessage());
               }
            } else if(!block.entries.containsKey(ConfigParser.decodeString("")) && !block.entries.containsKey("text")) {
               Rectangle bounds = pane.getBounds();
               Point location = new Point(0, 0);
               SwingUtilities.convertPointToScreen(location, pane);
               bounds.setLocation(location);
               bounds = DisplayScale.scaleRectangle(bounds);
               return new Object[]{pane, bounds};
            }

            return null;
         }
      }
   }

   @Override
   public String describe(Object target) {
      // Prefers the stored tab and otherwise uses the selected one; a pane with no tabs has
      // selection -1, which gives the empty string.
      int index = this.getRecordedIndex(target);
      JTabbedPane pane = null;
      if(target instanceof JTabbedPane) {
         pane = (JTabbedPane)target;
      }

      if(index == -1 && pane != null) {
         index = pane.getSelectedIndex();
      }

      if(index != -1 && pane != null && index < pane.getTabCount()) {
         String title = pane.getTitleAt(index);
         // The description is built from decoded text pieces, getName2(), the index and the tab
         // title.
         return ConfigParser.decodeString("") + this.getName2() + ConfigParser.decodeString("") + index + ConfigParser.decodeString("") + title + ConfigParser.decodeString("");
      } else {
         return "";
      }
   }

   @Override
   public boolean matches(Object target, String action, Object[] args) {
      if(!this.isSupported(target)) {
         return false;
      } else {
         JTabbedPane pane = null;
         if(target instanceof JTabbedPane) {
            pane = (JTabbedPane)target;
         }

         if(pane == null) {
            return false;
         } else {
            int recordedIndex = this.getRecordedIndex(pane);
            // Every action needs a stored tab that is still in range, since tabs may have been
            // removed after it was stored.
            if(recordedIndex != -1 && recordedIndex >= 0 && recordedIndex < pane.getTabCount()) {
               if(ConfigParser.decodeString("").equalsIgnoreCase(action)) {
                  // One decoded action selects the tab directly without any mouse events.
                  pane.setSelectedIndex(recordedIndex);
                  return true;
               } else if(!ConfigParser.decodeString("").equalsIgnoreCase(action) && !ConfigParser.decodeString("").equalsIgnoreCase(action) && !ConfigParser.decodeString("").equalsIgnoreCase(action)) {
                  return false;
               } else {
                  Rectangle tabBounds = this.getTabBounds(pane, recordedIndex);
                  if(tabBounds == null) {
                     return false;
                  } else {
                     // click in the middle of the recorded tab
                     int centerX = tabBounds.x + tabBounds.width / 2;
                     int centerY = tabBounds.y + tabBounds.height / 2;
                     int clickCount = 1;
                     boolean popupTrigger = false;
                     int button = 1;
                     // The defaults are a single left click, with modifier 16, the InputEvent
                     // BUTTON1_MASK value.
                     int modifiers = 16;
                     if(ConfigParser.decodeString("").equalsIgnoreCase(action)) {
                        // One action sends a double click, and another sends a right-button popup
                        // trigger with modifier 4, the BUTTON3_MASK value.
                        clickCount = 2;
                     } else if(ConfigParser.decodeString("").equalsIgnoreCase(action)) {
                        popupTrigger = true;
                        modifiers = 4;
                        button = 3;
                     }

                     // The events are dispatched on the pane with the current time as their
                     // timestamp.
                     ComponentFinder.dispatchMouseEvents(pane, centerX, centerY, clickCount, popupTrigger, button, modifiers, System.currentTimeMillis());
                     return true;
                  }
               }
            } else {
               return false;
            }
         }
      }
   }
}
