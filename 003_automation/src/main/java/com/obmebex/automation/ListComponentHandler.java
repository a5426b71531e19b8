/*
 * Lets an automation layer recognise list components by class name, check them against a Rule's
 * index and text entries, find a cell on screen and read list properties. The index of the cell
 * picked by describeComponent or matches is stored as a client property on the component.
 * findValue, describeSelectedItem and getPropertyValues read it back, so their results depend on
 * which of those two ran last. Screen rectangles pass through ScreenScaling.scaleRectangleToScreen
 * before they are returned, and item text is read by reflection through invokeStringMethod.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * Handler for Swing list components.
 */
public class ListComponentHandler implements Matcher {

  /**
   * Client property key; only JComponents can hold a recorded index, so for any other component it
   * reads back as null.
   */
  private static final String recordedIndexKey = "Indeed_Recorded_Index";

  // --- handler methods ---

  /**
   * Returns the type name used in rules and descriptions.
   */
  @Override
  public String getTypeName() {
    return PortListener.decryptString("");
  }

  /**
   * Whether this handler applies to the given component, judged by its class name.
   */
  @Override
  public boolean isList(Object component) {
    if (component == null) {
      return false;
    }

    String className = component.getClass().getName();
    // Only the runtime class's own name is tested, not the names of its superclasses.
    return className.startsWith(SafeMessages.getMessage("")) || className.startsWith(PortListener.decryptString(""));
  }

  /**
   * Returns the component and the screen bounds of its recorded cell, or of the whole component
   * when it is not a list.
   */
  @Override
  public Object[] findValue(Object component, Rule r) {
    if (component instanceof JList) {
      Integer idx = getRecordedIndex(component);
      JList list = (JList) component;
      // An index outside the model, e.g. after items were removed, gives a JList a null result
      // rather than the bounds of the whole list.
      if (idx != null && idx >= 0 && idx < list.getModel().getSize()) {
        Rectangle bounds = list.getCellBounds(idx, idx);
        if (bounds != null) {
          Point loc = bounds.getLocation();
          // getCellBounds is relative to the list, so only the location is moved to screen
          // coordinates; width and height stay as they are.
          SwingUtilities.convertPointToScreen(loc, list);
          bounds.setLocation(loc);
          Rectangle unscaled = ScreenScaling.scaleRectangleToScreen(bounds);
          return new Object[]{list, unscaled};
        }
      }
    } else if (component instanceof Component) {
      Component cp = (Component) component;
      Rectangle bounds = cp.getBounds();
      Point loc = new Point(0, 0);
      SwingUtilities.convertPointToScreen(loc, cp);
      bounds.setLocation(loc);
      Rectangle unscaled = ScreenScaling.scaleRectangleToScreen(bounds);
      return new Object[]{cp, unscaled};
    }
    return null;
  }

  /**
   * Finds the list cell under the given screen point, records its index and returns the list
   * with the cell's screen bounds.
   */
  @Override
  public Object[] describeComponent(Component component, int x, int y) {
    if (component instanceof JList) {
      JList list = (JList) component;
      Point p = new Point(x, y);
      // pOriginal aliases p, so after the conversion both hold list coordinates, the same space
      // that getCellBounds uses.
      Point pOriginal = p;
      SwingUtilities.convertPointFromScreen(p, list);
      int index = list.locationToIndex(p);
      if (index != -1) {
        Rectangle bounds = list.getCellBounds(index, index);
        // locationToIndex returns the nearest cell even for a point below the last item; the
        // contains test rejects such points. Example: cell 2 at (0,40,100,20) in a list whose
        // origin is at screen (300,200); screen point (350,250) becomes (50,50), falls inside cell
        // 2, and the rectangle sits at (300,240) before scaling.
        if (bounds != null && bounds.contains(pOriginal)) {
          setRecordedIndex(component, index);
          p = new Point(bounds.x, bounds.y);
          SwingUtilities.convertPointToScreen(p, list);
          bounds.setLocation(p);
          Rectangle scaled = ScreenScaling.scaleRectangleToScreen(bounds);
          return new Object[]{list, scaled};
        }
      }
    }
    // Any miss clears the recorded index so later calls don't reuse an old cell.
    setRecordedIndex(component, null);
    return null;
  }

  /**
   * Describes the component by its type name and the recorded or selected index with its text.
   */
  @Override
  public String describeSelectedItem(Object component) {
    StringBuilder result = new StringBuilder();
    result.append(PortListener.decryptString("") + getTypeName());
    Integer index = getRecordedIndex(component);
    // With no recorded index the current selection is used; getSelectedIndex gives -1 when nothing
    // is selected, and then only the type name is returned.
    if ((index == null || index < 0) && component instanceof JList) {
      JList list = (JList) component;
      index = list.getSelectedIndex();
    }
    if (index != null && index != -1) {
      result.append(SafeMessages.getMessage("")).append(index);
      if (component instanceof JList) {
        JList list = (JList) component;
        // Item text is added only when the index lies inside the model and readText returns
        // non-null.
        if (index >= 0 && index < list.getModel().getSize()) {
          String value = readText(list.getModel().getElementAt(index));
          if (value != null) {
            result.append(PortListener.decryptString("")).append(value);
          }
        }
      }

      result.append(SafeMessages.getMessage(""));
    }
    return result.toString();

  }

  /**
   * Setting properties is not supported for lists.
   */
  @Override
  public void setProperty(Object component, String fieldLabel, Object value) {
    // no-op
    return;
  }

  /**
   * Returns the values of the named property of a list, or null.
   */
  @Override
  public Object[] getPropertyValues(Object component, String labelOrProperty) {
    if (!(component instanceof JList)) {
      return null;
    }

    JList list = (JList) component;
    if ("count".equalsIgnoreCase(labelOrProperty)) {
      return new Object[]{list.getModel().getSize()};
    } else if ("items".equalsIgnoreCase(labelOrProperty)) {
      String[] items = new String[list.getModel().getSize()];
      ListModel model = list.getModel();
      for (int i = 0; i < items.length; i++) {
        Object value = model.getElementAt(i);
        items[i] = readText(value);
      }
      return items;
    } else if ("selection".equalsIgnoreCase(labelOrProperty)) {
      // With nothing selected the value is null, and readText then returns the string that
      // invokeStringMethod gives for a null component.
      Object value = list.getSelectedValue();
      return new Object[]{readText(value)};
    } else if ("selectionindex".equalsIgnoreCase(labelOrProperty)) {
      return new Object[]{list.getSelectedIndex()};
    } else if ("text".equalsIgnoreCase(labelOrProperty)) {
      // Without a valid recorded index this branch falls through to the final null.
      Integer index = getRecordedIndex(component);
      if (index != null && index >= 0 && index < list.getModel().getSize()) {
        Object value = list.getModel().getElementAt(index);
        return new Object[]{readText(value)};
      }
    } else if (PortListener.decryptString("").equalsIgnoreCase(labelOrProperty)) {
      Integer index = getRecordedIndex(component);
      if (index != null && index >= 0 && index < list.getModel().getSize()) {
        Object value = list.getModel().getElementAt(index);
        return new Object[]{invokeStringMethod(value, SafeMessages.getMessage(""))};
      }
    } else if ("bounds".equalsIgnoreCase(labelOrProperty)) {
      Rectangle before = null;
      Integer index = getRecordedIndex(component);
      if (index != null && index >= 0 && index < list.getModel().getSize()) {
        before = list.getCellBounds(index, index);
      }

      // bounds and before are the same object, so moving before also moves bounds. The result is
      // the recorded cell if there is one, otherwise the whole list, as x, y, width and height
      // after scaling.
      Rectangle bounds = before;
      if (bounds == null) {
        bounds = list.getBounds();
        Point loc = new Point(0, 0);
        SwingUtilities.convertPointToScreen(loc, list);
        bounds.setLocation(loc);
      } else {
        Point loc = before.getLocation();
        SwingUtilities.convertPointToScreen(loc, list);
        before.setLocation(loc);
      }

      Rectangle scaled = ScreenScaling.scaleRectangleToScreen(bounds);
      return new Object[]{scaled.x, scaled.y, scaled.width, scaled.height};
    }
    return null;
  }

  /**
   * Does the given component match the given rule?
   */
  @Override
  public boolean matches(Object component, Rule rule) {
    if (!isList(component)) {
      return false;
    }

    // Cleared first so a rejected component keeps no index from an earlier match.
    setRecordedIndex(component, null);

    if (rule.pattern != null) {
      if (!rule.pattern.equals(SafeMessages.getMessage("")) && !rule.pattern.equals(getTypeName())) {
        return false;
      }
    }

    boolean selectionMatch = rule.rules.containsKey(PortListener.decryptString(""));
    // A component that passed isList but is not a JList matches only when the rule has neither of
    // these entries.
    if (!selectionMatch && !rule.rules.containsKey("text") && !(component instanceof JList)) {
      // no index or text rule; any other component matches
      return true;
    }

    if (!(component instanceof JList)) {
      // rule applies, but this is no longer a JList
      return false;
    }

    JList list = (JList) component;
    TextMatcher m1 = (TextMatcher) rule.rules.get(SafeMessages.getMessage(""));
    TextMatcher m2 = (TextMatcher) rule.rules.get("text");
    if (m1 != null) {
      try {
        // The index entry's text must parse as an integer inside the model; a parse failure, or
        // any exception from the text check, is caught below and means no match.
        int idx = Integer.parseInt(m1.text);
        if (idx < 0 || idx >= list.getModel().getSize()) {
          return false;
        } else if (m2 != null) {
          Object item = list.getModel().getElementAt(idx);
          // When both entries are present, the item at that index must also satisfy the text
          // matcher.
          if (!m2.matches2(readText(item))) {
            return false;
          }
        }

        setRecordedIndex(component, idx);
        return true;
      } catch (Exception ex) {
        // not a valid index
        return false;
      }
    }

    if (m2 != null) {
      ListModel model = list.getModel();
      // The first item in model order whose text matches wins; for items [a, b, b] and text b the
      // recorded index is 1.
      for (int i = 0; i < model.getSize(); i++) {
        Object item = model.getElementAt(i);
        if (m2.matches2(readText(item))) {
          setRecordedIndex(component, i);
          return true;
        }
      }

      return false;
    }

    // Reached when neither matcher was found, so no index is recorded.
    return true;
  }

  // --- utility methods ---

  private String readText(Object component) {
    return invokeStringMethod(component, PortListener.decryptString(""));
  }

  private String invokeStringMethod(Object component, String method) {
    if (component == null) {
      return SafeMessages.getMessage("");
    }

    try {
      // getMethod finds only public no-argument methods, inherited ones included; the result's
      // toString is returned.
      Object val = component.getClass().getMethod(method, new Class[0]).invoke(component, new Object[0]);
      if (val != null) {
        return val.toString();
      }
    } catch (Exception ex) {
      // A failed call falls back to toString only for one method name; for any other name it
      // yields null.
      if (SafeMessages.getMessage("").equals(method)) {
        return component.toString();
      } else {
        return null;
      }
    }
    // Reached when the invoked method returned null.
    return PortListener.decryptString("");
  }

  private void setRecordedIndex(Object component, Integer value) {
    if (component instanceof JComponent) {
      ((JComponent) component).putClientProperty(recordedIndexKey, value);
    }
  }

  private Integer getRecordedIndex(Object component) {
    if (component instanceof JComponent) {
      Object value = ((JComponent) component).getClientProperty(recordedIndexKey);
      if (value instanceof Integer) {
        return (Integer) value;
      }
    }
    return null;
  }
}
