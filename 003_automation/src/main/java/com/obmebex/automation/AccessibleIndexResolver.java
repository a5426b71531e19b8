/*
 * Lets rule matching address one accessible child item inside a Swing component, not just the
 * component as a whole. matches picks the first child index whose position and text satisfy the
 * rule and records it as a client property on the component. describeComponent records the index
 * of the item under a screen point instead. findValue, describeSelectedItem and getPropertyValues
 * read that recorded index back to report the item's screen bounds, text or a label. Each lookup
 * tries a public method found by reflection first, then falls back to the AccessibleContext
 * children, so a match or describe call must come before the readers.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleComponent;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleSelection;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class AccessibleIndexResolver implements Matcher
{
  /**
   * Holds the same text as the client-property key that setIndex and getIndex use.
   */
  private static final String INDEX_KEY = "Indeed_Recorded_Accessible_Index";

  
  @Override
  public boolean matches(Object component, Rule rule)
  {
    if (!(component instanceof JComponent) || !(component instanceof Accessible)) {
      return false;
    }
    JComponent jc = (JComponent)component;
    
    // Clears any earlier index first, so a call that returns false leaves no stale item for the
    // readers.
    setIndex(jc, null);
    
    String pattern = rule.pattern;
    // A null pattern, the decoded value or this matcher's type name accepts any class; any other
    // pattern must equal the simple or the fully qualified class name.
    if (pattern != null && !pattern.equals(TextDecoder.decode("")) && !pattern.equals(getTypeName()))
    {
      String simpleName = jc.getClass().getSimpleName();
      String fullName = jc.getClass().getName();
      if (!pattern.equals(simpleName) && !pattern.equals(fullName)) {
        return false;
      }
    }
    // Rule entries are cast to TextMatcher, so an entry of another type throws ClassCastException.
    TextMatcher textRule = (TextMatcher)rule.rules.get("text");
    
    TextMatcher itemRule = (TextMatcher)rule.rules.get(NameDecoder.decode(""));
    // With neither sub-rule present, the component itself matches and the index stays cleared.
    if ((textRule == null) && (itemRule == null)) {
      return true;
    }
    // A reflected count takes priority; otherwise the accessible child count is used, which is 0
    // when there is no context.
    Integer knownCount = getReflectedChildCount(jc);
    int count;
    if (knownCount != null) {
      count = knownCount.intValue();
    } else {
      count = getChildCount(jc).intValue();
    }
    // Stops at the first index that passes both sub-rules. For example, with three items, an item
    // rule accepting "1" and a text rule accepting "B", index 0 fails the item rule and index 1 is
    // stored only if its text matches "B". If no index passes, the method returns false with the
    // index cleared.
    for (int i = 0; i < count; i++)
    {
      boolean itemMatch = true;
      if (itemRule != null) {
        // The item rule sees the index as a decimal string, for example "2".
        itemMatch = itemRule.matches(String.valueOf(i));
      }
      if (itemMatch) {
        if (textRule != null)
        {
          // Text comes from the reflected per-index method, then the child's accessible name, then
          // "" so the text rule never receives null.
          String desc = getReflectedText(jc, i);
          if (desc == null) {
            desc = getChildName(jc, i);
          }
          if (desc == null) {
            desc = "";
          }
          if (!textRule.matches(desc)) {
            itemMatch = false;
          }
        }
      }
      if (itemMatch)
      {
        setIndex(jc, Integer.valueOf(i));
        
        return true;
      }
    }
    return false;
  }
  
  /**
   * Passing null removes the property, which is how the index is cleared.
   */
  private void setIndex(JComponent component, Integer index)
  {
    component.putClientProperty("Indeed_Recorded_Accessible_Index", index);
  }
  
  private Integer getChildCount(JComponent component) {
    AccessibleContext context = component.getAccessibleContext();
    if (context != null) {
      return Integer.valueOf(context.getAccessibleChildrenCount());
    }
    return Integer.valueOf(0);
  }
  
  /**
   * Returns null when nothing is recorded or the stored value is not an Integer.
   */
  private Integer getIndex(JComponent component) {
    Object recorded = component.getClientProperty("Indeed_Recorded_Accessible_Index");
    if ((recorded instanceof Integer)) {
      return (Integer)recorded;
    }
    return null;
  }
  
  /**
   * Reflectively calls a public two-int method with component-local coordinates. Any failure,
   * including a non-Integer result failing the cast, yields null.
   */
  private Integer indexAt(JComponent component, int x, int y)
  {
    try
    {
      Method m = component.getClass().getMethod(TextDecoder.decode(""), new Class[] { Integer.TYPE, Integer.TYPE });
      return (Integer)m.invoke(component, new Object[] { Integer.valueOf(x), Integer.valueOf(y) });
    }
    catch (Exception ignored) {}
    return null;
  }
  
  /**
   * Tries two no-arg methods in turn; the second is tried only if the first throws. Returns null
   * if both fail.
   */
  private Integer getReflectedChildCount(JComponent component)
  {
    try
    {
      Method m = component.getClass().getMethod(NameDecoder.decode(""), new Class[0]);
      return (Integer)m.invoke(component, new Object[0]);
    }
    catch (Exception ignored)
    {
      try
      {
        Method m = component.getClass().getMethod(TextDecoder.decode(""), new Class[0]);
        return (Integer)m.invoke(component, new Object[0]);
      }
      catch (Exception ignoredAgain) {}
    }
    return null;
  }
  
  @Override
  public Object[] findValue(Object component, Rule rule)
  {
    if (!(component instanceof JComponent)) {
      return null;
    }
    JComponent jc = (JComponent)component;
    
    // With a recorded index the item's bounds are reported; otherwise the whole component from its
    // local origin (0,0) is reported.
    Integer index = getIndex(jc);
    if (index != null)
    {
      Rectangle rect = getReflectedBounds(jc, index.intValue());
      if (rect == null) {
        rect = getChildBounds(jc, index.intValue());
      }
      if (rect != null) {
        return toScreenArray(jc, rect);
      }
    }
    Rectangle bounds = new Rectangle(0, 0, jc.getWidth(), jc.getHeight());
    return toScreenArray(jc, bounds);
  }
  
  /**
   * Returns null for a missing context, an index outside 0..count-1, a missing child or a missing
   * child context.
   */
  private String getChildName(JComponent component, int index) {
    AccessibleContext context = component.getAccessibleContext();
    if (context == null) {
      return null;
    }
    if ((index < 0) || (index >= context.getAccessibleChildrenCount())) {
      return null;
    }
    Accessible child = context.getAccessibleChild(index);
    if (child == null) {
      return null;
    }
    AccessibleContext childContext = child.getAccessibleContext();
    if (childContext != null) {
      return childContext.getAccessibleName();
    }
    return null;
  }
  
  @Override
  public boolean isList(Object component)
  {
    if (!(component instanceof JComponent)) {
      return false;
    }
    if (!(component instanceof Accessible)) {
      return false;
    }
    // Classes whose names start with one of the decoded prefixes count as lists only after an
    // index has been recorded. Every other accessible JComponent counts as a list.
    String className = component.getClass().getName();
    if ((className.startsWith(NameDecoder.decode(""))) || (className.startsWith(TextDecoder.decode(""))) || (className.startsWith(NameDecoder.decode(""))) || (className.startsWith(TextDecoder.decode(""))))
    {
      Integer idx = getIndex((JComponent)component);
      return idx != null;
    }
    return true;
  }
  
  @Override
  public void setProperty(Object component, String key, Object value) {}
  
  @Override
  public Object[] describeComponent(Component component, int x, int y)
  {
    if (!(component instanceof JComponent)) {
      return null;
    }
    JComponent jc = (JComponent)component;
    Point p = new Point(x, y);
    // x and y arrive in screen coordinates and are converted into the component's space before hit
    // testing.
    SwingUtilities.convertPointFromScreen(p, jc);
    
    // First path: a reflected hit test. A negative result is treated as no item.
    Integer index = indexAt(jc, p.x, p.y);
    if ((index != null) && (index.intValue() >= 0))
    {
      setIndex(jc, index);
      Rectangle rect = getReflectedBounds(jc, index.intValue());
      if (rect == null) {
        rect = getChildBounds(jc, index.intValue());
      }
      if (rect != null) {
        return toScreenArray(jc, rect);
      }
    }
    AccessibleContext context;
    AccessibleComponent ac;
    // Second path: accessible hit testing. The child's index is then found by reference identity
    // among the children, so both calls must return the same object.
    if (((jc instanceof Accessible)) && ((context = jc.getAccessibleContext()) != null))
    {
      if ((ac = context.getAccessibleComponent()) != null)
      {
        Accessible at = ac.getAccessibleAt(p);
        if ((at != null) && (at != jc))
        {
          int count = context.getAccessibleChildrenCount();
          for (int i = 0; i < count; i++)
          {
            Accessible child = context.getAccessibleChild(i);
            if (child == at)
            {
              setIndex(jc, Integer.valueOf(i));
              
              AccessibleComponent cac = null;
              AccessibleContext childContext;
              if ((childContext = at.getAccessibleContext()) != null) {
                cac = childContext.getAccessibleComponent();
              }
              // Breaking here falls through to the clear below, so the index set just above is
              // dropped and null is returned.
              if (cac == null) {
                break;
              }
              Rectangle rect = cac.getBounds();
              if (rect == null) {
                break;
              }
              return toScreenArray(jc, rect);
            }
          }
        }
      }
    }
    // Reached when no path produced bounds; readers then fall back to the whole component.
    setIndex(jc, null);
    return null;
  }
  
  @Override
  public String getTypeName()
  {
    return TextDecoder.decode("");
  }
  
  /**
   * Moves the rectangle's origin from component to screen coordinates in place, then applies
   * ScreenScaling. For example, (5,10) in a component whose origin is at screen (100,200) becomes
   * (105,210) before scaling.
   */
  private Object[] toScreenArray(JComponent component, Rectangle rect) {
    Point l = new Point(rect.x, rect.y);
    SwingUtilities.convertPointToScreen(l, component);
    rect.setLocation(l);
    rect = ScreenScaling.scaleRectangleToScreen(rect);
    Object[] descr = new Object[2];
    descr[0] = component;
    descr[1] = rect;
    return descr;
  }
  
  /**
   * Same checks as getChildName but returns the accessible description; it is only the last text
   * fallback.
   */
  private String getChildDescription(JComponent component, int index) {
    AccessibleContext context = component.getAccessibleContext();
    if (context == null) {
      return null;
    }
    if ((index < 0) || (index >= context.getAccessibleChildrenCount())) {
      return null;
    }
    Accessible child = context.getAccessibleChild(index);
    if (child == null) {
      return null;
    }
    AccessibleContext childContext = child.getAccessibleContext();
    if (childContext != null) {
      return childContext.getAccessibleDescription();
    }
    return null;
  }
  
  /**
   * Callers treat the result as component-relative and convert it to screen space. Any reflection
   * failure yields null.
   */
  private Rectangle getReflectedBounds(JComponent component, int index) {
    try {
      Method m = component.getClass().getMethod(NameDecoder.decode(""), new Class[] { Integer.TYPE });
      return (Rectangle)m.invoke(component, new Object[] { Integer.valueOf(index) });
    }
    catch (Exception ignored) {}
    return null;
  }
  
  @Override
  public String describeSelectedItem(Object component)
  {
    if (!(component instanceof JComponent)) {
      return "";
    }
    JComponent jc = (JComponent)component;
    
    Integer index = getIndex(jc);
    
    StringBuilder string = new StringBuilder();
    // The label is the decoded prefix plus the class name. With an index, the label adds the
    // item's text between decoded delimiters, or the index itself when the text is null or empty.
    string.append(NameDecoder.decode(""));
    string.append(jc.getClass().getName());
    if (index != null)
    {
      String text = getReflectedText(jc, index.intValue());
      if (text == null) {
        text = getChildName(jc, index.intValue());
      }
      if ((text != null) && (!text.isEmpty())) {
        string.append(TextDecoder.decode("")).append(text).append(NameDecoder.decode(""));
      } else {
        string.append(TextDecoder.decode("")).append(index).append(NameDecoder.decode(""));
      }
    }
    return string.toString();
  }
  
  private Rectangle getChildBounds(JComponent component, int index) {
    AccessibleContext context = component.getAccessibleContext();
    if (context == null) {
      return null;
    }
    if ((index < 0) || (index >= context.getAccessibleChildrenCount())) {
      return null;
    }
    Accessible child = context.getAccessibleChild(index);
    if (child == null) {
      return null;
    }
    AccessibleContext childContext = child.getAccessibleContext();
    if (childContext == null) {
      return null;
    }
    AccessibleComponent cac = childContext.getAccessibleComponent();
    if (cac != null) {
      return cac.getBounds();
    }
    return null;
  }
  
  /**
   * A non-String result fails the cast, which is caught and turned into null.
   */
  private String getReflectedText(JComponent component, int index) {
    try {
      Method m = component.getClass().getMethod(TextDecoder.decode(""), new Class[] { Integer.TYPE });
      Object result = m.invoke(component, new Object[] { Integer.valueOf(index) });
      return (String)result;
    }
    catch (Exception ignored) {}
    return null;
  }
  
  /**
   * Performs the same conversion as toScreenArray but returns x, y, width and height as four
   * Integers; a null rectangle gives null.
   */
  private Object[] toScreenBoundsArray(JComponent component, Rectangle rect) {
    if (rect == null) {
      return null;
    }
    Point l = new Point(rect.x, rect.y);
    SwingUtilities.convertPointToScreen(l, component);
    rect.setLocation(l);
    rect = ScreenScaling.scaleRectangleToScreen(rect);
    
    Object[] res = new Object[4];
    res[0] = Integer.valueOf(rect.x);
    res[1] = Integer.valueOf(rect.y);
    res[2] = Integer.valueOf(rect.width);
    res[3] = Integer.valueOf(rect.height);
    return res;
  }
  
  @Override
  public Object[] getPropertyValues(Object component, String key)
  {
    if (!(component instanceof JComponent)) {
      return null;
    }
    JComponent jc = (JComponent)component;
    
    Integer index = getIndex(jc);
    // Keys are compared ignoring case; unknown keys fall through to null.
    if ("bounds".equalsIgnoreCase(key))
    {
      if (index != null)
      {
        Rectangle rect = getReflectedBounds(jc, index.intValue());
        if (rect == null) {
          rect = getChildBounds(jc, index.intValue());
        }
        if (rect != null) {
          return toScreenBoundsArray(jc, rect);
        }
      }
      return toScreenBoundsArray(jc, new Rectangle(0, 0, jc.getWidth(), jc.getHeight()));
    }
    // Without a recorded index this returns null rather than an empty text. With an index, the
    // chain is reflected text, then name, then description, then "".
    if ("text".equalsIgnoreCase(key))
    {
      if (index != null)
      {
        String text = getReflectedText(jc, index.intValue());
        if (text == null) {
          text = getChildName(jc, index.intValue());
        }
        if (text == null) {
          text = getChildDescription(jc, index.intValue());
        }
        return new Object[] { text != null ? text : "" };
      }
      return null;
    }
    // The count ignores any recorded index and uses the same reflected-then-accessible order as
    // matches.
    if ("count".equalsIgnoreCase(key))
    {
      Integer count = getReflectedChildCount(jc);
      if (count == null) {
        count = getChildCount(jc);
      }
      return new Object[] { Integer.valueOf(count != null ? count.intValue() : 0) };
    }
    // Only the first selected item's accessible name is reported. Returns null when selection is
    // unsupported or empty, and "" when the item has no context.
    if ("selection".equalsIgnoreCase(key))
    {
      AccessibleContext context = jc.getAccessibleContext();
      if (context == null) {
        return null;
      }
      AccessibleSelection sel = context.getAccessibleSelection();
      if ((sel == null) || (sel.getAccessibleSelectionCount() <= 0)) {
        return null;
      }
      Accessible item = sel.getAccessibleSelection(0);
      if (item == null) {
        return null;
      }
      AccessibleContext itemContext = item.getAccessibleContext();
      return new Object[] { itemContext != null ? itemContext.getAccessibleName() : "" };
    }
    return null;
  }
}
