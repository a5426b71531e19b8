/*
 * Lets the automation layer treat an AWT List as a rule target: matches checks a rule against the
 * list and stores the chosen item index, or null, in a static weak map keyed by the list, and
 * later calls to getPropertyValues, findValue and describeSelectedItem read that stored index
 * back. Because the map is weak, an entry disappears once its list is no longer otherwise
 * referenced, and getSelectedIndex then reports -1. Properties that need no stored index, such as
 * bounds, count, selection and items, are read straight from the list.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.List;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

public class ListComponentAdapter implements PropertyAccessor {

  /**
   * Raw map from list to Integer index; static, so it is shared by every adapter instance.
   */
  private static final Map selectedIndex = new WeakHashMap();

  @Override
  public String getTypeName() {
    return NameStrings.resolveKey("");
  }

  @Override
  public boolean isList(Object component) {
    return component instanceof java.awt.List;
  }

  /**
   * Accepts no settable properties; every call is ignored.
   */
  @Override
  public void setProperty(Object component, String key, Object value) {}

  /**
   * Checks the rule against the list and remembers the matched item index.
   */
  @Override
  public boolean matches(Object component, Rule rule) {
    if (!isList(component)) {
      return false;
    }
    List list = (List) component;
    // -1 means no index was requested; it stays -1 unless the rule carries an index matcher.
    int index = -1;
    if (rule.pattern != null && !rule.pattern.equals(KeyStrings.resolveKey(""))
        && !rule.pattern.equals(getTypeName())
        && !rule.pattern.equals(NameStrings.resolveKey(""))
        && !rule.pattern.equals(KeyStrings.resolveKey(""))) {
      return false;
    }
    TextMatcher indexMatcher = (TextMatcher) rule.rules.get(NameStrings.resolveKey(""));
    if (indexMatcher != null) {
      try {
        index = Integer.parseInt(indexMatcher.text);
        // Out-of-range indexes fail the match, for example index 5 on a 5-item list, whose valid
        // indexes are 0 to 4.
        if (index < 0 || index >= list.getItemCount()) {
          return false;
        }
        TextMatcher labelMatcher = (TextMatcher) rule.rules.get("text");
        if (labelMatcher != null && !labelMatcher.matches2(list.getItem(index))) {
          return false;
        }
      } catch (Exception e) {
        return false;
      }
    }
    // Storing null on a match without an index clears any index left from an earlier match on the
    // same list.
    if (index != -1) {
      setSelectedIndex(list, index);
    } else {
      setSelectedIndex(list, null);
    }
    return true;
  }

  @Override
  public Object[] getPropertyValues(Object component, String key) {
    if (!(component instanceof java.awt.List)) {
      return null;
    }
    List list = (List) component;
    if ("text".equalsIgnoreCase(key)) {
      // Uses the index stored by matches, not the list's own selection; without a prior match it
      // is -1 and yields null.
      int index = getSelectedIndex(list);
      if (index < 0 || index >= list.getItemCount()) {
        return null;
      }
      return new Object[] { list.getItem(index) };
    } else if ("bounds".equalsIgnoreCase(key)) {
      Rectangle rect = list.getBounds();
      Point p = new Point(0, 0);
      SwingUtilities.convertPointToScreen(p, list);
      rect.setLocation(p);
      // Bounds are converted to screen coordinates and then multiplied by the
      // display-mode-to-toolkit ratio, so they are given in real screen pixels.
      rect = ScreenScaling.scaleRectangleToScreen(rect);
      return new Object[] { rect.x, rect.y, rect.width, rect.height };
    } else if ("count".equalsIgnoreCase(key)
        || KeyStrings.resolveKey("").equalsIgnoreCase(key)
        || NameStrings.resolveKey("").equalsIgnoreCase(key)) {
      return new Object[] { list.getItemCount() };
    } else if ("selection".equalsIgnoreCase(key)) {
      return new Object[] { list.getSelectedItem() };
    } else if ("selectionindex".equalsIgnoreCase(key)) {
      return new Object[] { list.getSelectedIndex() };
    } else if ("items".equalsIgnoreCase(key)) {
      return list.getItems();
    }

    return null;
  }

  @Override
  public Object[] findValue(Object component, Rule rule) {
    if (!isList(component)) {
      return null;
    }
    List list = (List) component;
    int index = getSelectedIndex(list);
    if (index == -1) {
      TextMatcher indexMatcher = (TextMatcher) rule.rules.get(KeyStrings.resolveKey(""));
      if (indexMatcher != null) {
        try {
          index = Integer.parseInt(indexMatcher.text);
        } catch (Exception e) {
        }
      }
    }
    if (index >= 0 && index < list.getItemCount()) {
      return new Object[] { list };
    }
    return new Object[] { list };
  }

  /**
   * Get String describing the selected list item of the component.
   */
  @Override
  public String describeSelectedItem(Object component) {
    if (component instanceof java.awt.List) {
      List list = (List) component;
      int selectedIndex = getSelectedIndex(list);
      // Falls back to the list's own selection when matches stored no index.
      if (selectedIndex == -1) {
        selectedIndex = list.getSelectedIndex();
      }
      try {
        if (selectedIndex != -1) {
          String s = list.getItem(selectedIndex);
          if (s != null) {
            return KeyStrings.resolveKey("") + getTypeName() + NameStrings.resolveKey("") + selectedIndex
                + KeyStrings.resolveKey("") + s + NameStrings.resolveKey("");
          }
        }
      } catch (Exception e) {
      }
    }
    return null;
  }

  @Override
  public Object[] describeComponent(Component component, int x1, int y1) {

    return null;
  }

  private void setSelectedIndex(Object component, Integer i) {
    selectedIndex.put(component, i);
  }

  private int getSelectedIndex(Object component) {
    Integer index = (Integer) selectedIndex.get(component);
    if (index != null) {
      return index.intValue();
    }
    return -1;
  }
}
