/*
 * Reads, clicks and locates named sub-areas of a component by reading a private Map field through
 * reflection; each map value holds a text field and a Rectangle field. isList accepts a target
 * only when its class name equals a fixed string. The name of the currently chosen sub-area is
 * kept as a JComponent client property. findValue and matches set it when a TextMatcher from the
 * rule finds an entry, and describeComponent sets it from the entry under a screen point;
 * getPropertyValues, accept and describeSelectedItem read it back. Rectangles found this way are
 * component-relative, so they are converted to screen coordinates and passed through ScreenScaling
 * before being returned.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class ComponentProperties implements Matcher, CallFilter
{
  @Override
  public Object[] getPropertyValues(Object target, String property)
  {
    // Reads the target's private Map field by reflection and reports its size, with a null map
    // counting as 0; any failure, including a missing field or a null target, prints the trace and
    // yields null.
    if("".equalsIgnoreCase(property) || IdentityWeakReference.resolveKey("").equalsIgnoreCase(property))
    {
      Object result[] = null;
      try
      {
        Field field = target.getClass().getDeclaredField(ClassFilter.unscramble(""));
        field.setAccessible(true);
        Map map = (Map)field.get(target);
        result = new Object[1];
        result[0] = map == null ? 0 : map.size();
      }
      catch(Exception e)
      {
        e.printStackTrace();
        return null;
      }
      return result;
    }
    if("".equalsIgnoreCase(property))
    {
      // A stored client name takes precedence; otherwise a zero-argument getter is invoked
      // reflectively, and only a TreePath result is reported, as the text of its last path
      // component.
      String clientName = getClientName(target);
      if(clientName != null)
      {
        Object result[] = new Object[1];
        result[0] = clientName;
        return result;
      }
      try
      {
        Method method = target.getClass().getMethod(IdentityWeakReference.resolveKey(""), new Class[0]);
        Object value = method.invoke(target, new Object[0]);
        if(value == null || !(value instanceof TreePath))
          return null;
        value = ((TreePath)value).getLastPathComponent();
        Object result[] = new Object[1];
        result[0] = value == null ? null : value.toString();
        return result;
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      return null;
    }
    if("".equalsIgnoreCase(property))
    {
      String clientName = getClientName(target);
      if(clientName != null)
      {
        // With a client name set, the matching entry's rectangle is copied before it is moved, so
        // the Rectangle held inside the map keeps its component-relative location. Without a
        // client name, a plain Component reports its own bounds at its screen origin instead.
        TextMatcher matcher = new TextMatcher(ClassFilter.unscramble(""), clientName);
        Rectangle rectangle;
        if((rectangle = findBounds(target, matcher)) != null)
        try
        {
          rectangle = new Rectangle(rectangle);
          Point point = new Point(rectangle.x, rectangle.y);
          SwingUtilities.convertPointToScreen(point, (Component)target);
          rectangle.setLocation(point);
          Rectangle scaled = ScreenScaling.scaleRectangleToScreen(rectangle);
          Object result[] = new Object[4];
          result[0] = scaled.x;
          result[1] = scaled.y;
          result[2] = scaled.width;
          result[3] = scaled.height;
          return result;
        }
        catch(Exception e)
        {
          return null;
        }
        return null;
      } else
      if(target instanceof Component)
      {
        Rectangle bounds;
        bounds = ((Component)target).getBounds();
        Point point = new Point(0, 0);
        SwingUtilities.convertPointToScreen(point, (Component)target);
        bounds.setLocation(point);
        Rectangle scaled = ScreenScaling.scaleRectangleToScreen(bounds);
        Object result[] = new Object[4];
        result[0] = scaled.x;
        result[1] = scaled.y;
        result[2] = scaled.width;
        result[3] = scaled.height;
        return result;
      }
      return null;
    }
    if("".equalsIgnoreCase(property))
    {
      try
      {
        Method method = target.getClass().getMethod(IdentityWeakReference.resolveKey(""), new Class[0]);
        Object value = method.invoke(target, new Object[0]);
        Object result[] = new Object[1];
        result[0] = value == null ? null : value.toString();
        return result;
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      return null;
    }
    if(ClassFilter.unscramble("").equalsIgnoreCase(property))
    {
      try
      {
        // Two getter calls are chained reflectively: if the target's getter returns non-null, that
        // object's own getter is invoked and its text is returned.
        Method method = target.getClass().getMethod(IdentityWeakReference.resolveKey(""), new Class[0]);
        Object value = method.invoke(target, new Object[0]);
        if(value == null)
          return null;
        Method innerMethod = value.getClass().getMethod(ClassFilter.unscramble(""), new Class[0]);
        Object innerValue = innerMethod.invoke(value, new Object[0]);
        Object result[] = new Object[1];
        result[0] = innerValue == null ? null : innerValue.toString();
        return result;
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      return null;
    } else
    {
      return null;
    }
  }

  @Override
  public boolean accept(Object target, String property, Object args[])
  {
    // Acts only on list targets that already have a client name and only for one of the recognised
    // action property names; anything else returns false.
    if(!isList(target))
      return false;
    String clientName;
    Rectangle rectangle;
    if((clientName = getClientName(target)) == null || !ClassFilter.unscramble("").equalsIgnoreCase(property) && !IdentityWeakReference.resolveKey("").equalsIgnoreCase(property) && !ClassFilter.unscramble("").equalsIgnoreCase(property) && !IdentityWeakReference.resolveKey("").equalsIgnoreCase(property))
      return false;
    TextMatcher matcher = new TextMatcher(ClassFilter.unscramble(""), clientName);
    if((rectangle = findBounds(target, matcher)) != null)
    {
      // Clicks at the centre of the stored entry's rectangle in component coordinates; a rectangle
      // at (10,20) sized 40x16 gives a click at (30,28), and odd sizes round down through integer
      // division.
      int i = rectangle.x + rectangle.width / 2;
      int j = rectangle.y + rectangle.height / 2;
      // single left click by default; one action doubles the click count, another uses the third button as popup trigger
      int clickCount = 1;
      boolean popupTrigger = false;
      int button = 1;
      int modifiers = 16;
      if(IdentityWeakReference.resolveKey("").equalsIgnoreCase(property))
        clickCount = 2;
      else
      if(ClassFilter.unscramble("").equalsIgnoreCase(property))
      {
        popupTrigger = true;
        modifiers = 4;
        button = 3;
      }
      // The current time is used as the event timestamp.
      ComponentProbe.dispatchMouseEvents((Component)target, i, j, clickCount, popupTrigger, button, modifiers, System.currentTimeMillis());
      return true;
    }
    return false;
  }

  @Override
  public Object[] describeComponent(Component component, int x, int y)
  {
    try
    {
      Point point = new Point(x, y);
      // The screen point is converted into component coordinates first, because entry rectangles
      // are stored relative to the component.
      SwingUtilities.convertPointFromScreen(point, component);
      Field field = component.getClass().getDeclaredField(IdentityWeakReference.resolveKey(""));
      field.setAccessible(true);
      Map map;
      if((map = (Map)field.get(component)) != null)
      {
        for(Iterator iterator = map.values().iterator(); iterator.hasNext();)
        {
          Object entry;
          if((entry = iterator.next()) == null)
            continue;
          Class entryClass = entry.getClass();
          Field rectField = entryClass.getDeclaredField(ClassFilter.unscramble(""));
          rectField.setAccessible(true);
          Rectangle rectangle;
          // The first non-null entry whose rectangle contains the point wins, in the map's
          // iteration order. Its name field, with null becoming "", is stored as the client name
          // so that later property reads and clicks target that entry.
          if((rectangle = (Rectangle)rectField.get(entry)) == null || !rectangle.contains(point))
            continue;
          Field nameField = entryClass.getDeclaredField(IdentityWeakReference.resolveKey(""));
          nameField.setAccessible(true);
          Object nameValue;
          String name = (nameValue = nameField.get(entry)) == null ? "" : nameValue.toString();
          setClientName(component, name);
          Log.logDebug((new StringBuilder()).insert(0, ClassFilter.unscramble("")).append(name).toString());
          Point screenPoint = new Point(rectangle.x, rectangle.y);
          SwingUtilities.convertPointToScreen(screenPoint, component);
          Rectangle screenBounds = new Rectangle(screenPoint.x, screenPoint.y, rectangle.width, rectangle.height);
          screenBounds = ScreenScaling.scaleRectangleToScreen(screenBounds);
          // The result pairs the component with the entry's screen-scaled bounds.
          Object result[] = new Object[2];
          result[0] = component;
          result[1] = screenBounds;
          return result;
        }
      }
    }
    catch(Exception e)
    {
      Log.logDebug((new StringBuilder()).insert(0, IdentityWeakReference.resolveKey("")).append(e.getMessage()).toString());
    }
    // Reached when no entry contains the point or reflection fails; it clears any earlier client
    // name so that a stale selection is not reused.
    setClientName(component, null);
    return null;
  }

  private String getClientName(Object target)
  {
    // Returns null for non-JComponent targets and when the property is unset; the cast assumes
    // that any stored value is a String.
    return target instanceof JComponent ? (String)((JComponent)target).getClientProperty("") : null;
  }

  /**
   * Returns the rectangle of the first map entry whose text satisfies matcher.matches2, or null
   * when the map is absent, nothing matches or a reflection step throws. The returned Rectangle is
   * the entry's own instance, which is why callers copy it before changing its location.
   */
  private Rectangle findBounds(Object target, TextMatcher matcher)
  {
    try
    {
      Field field = target.getClass().getDeclaredField(IdentityWeakReference.resolveKey(""));
      field.setAccessible(true);
      Map map;
      if((map = (Map)field.get(target)) != null)
      {
        for(Iterator iterator = map.values().iterator(); iterator.hasNext();)
        {
          Object entry;
          if((entry = iterator.next()) == null)
            continue;
          Class entryClass = entry.getClass();
          Field textField = entryClass.getDeclaredField(ClassFilter.unscramble(""));
          textField.setAccessible(true);
          Object textValue;
          String text = (textValue = textField.get(entry)) == null ? "" : textValue.toString();
          if(!matcher.matches2(text))
            continue;
          Field rectField = entryClass.getDeclaredField(IdentityWeakReference.resolveKey(""));
          rectField.setAccessible(true);
          return (Rectangle)rectField.get(entry);
        }
      }
    }
    catch(Exception e) { }
    return null;
  }

  @Override
  public Object[] findValue(Object target, Rule rule)
  {
    if(!isList(target))
      return null;
    // The client name is cleared first, so a failed lookup leaves no stale selection behind.
    setClientName(target, null);
    TextMatcher matcher;
    Rectangle rectangle;
    // Needs a TextMatcher stored under the rule's key. On success the matcher's text becomes the
    // client name, and the result pairs the target with its screen-scaled bounds.
    if((matcher = (TextMatcher)rule.rules.get("")) != null && (rectangle = findBounds(target, matcher)) != null)
    {
      setClientName(target, matcher.text);
      try
      {
        rectangle = new Rectangle(rectangle);
        Object result[] = new Object[2];
        Point point = new Point(rectangle.x, rectangle.y);
        SwingUtilities.convertPointToScreen(point, (Component)target);
        rectangle.setLocation(point);
        Rectangle scaled = ScreenScaling.scaleRectangleToScreen(rectangle);
        result[0] = target;
        result[1] = scaled;
        return result;
      }
      catch(Exception e)
      {
        Log.logDebug((new StringBuilder()).insert(0, ClassFilter.unscramble("")).append(e.getMessage()).toString());
      }
      return null;
    } else
    {
      return null;
    }
  }

  @Override
  public String getTypeName()
  {
    return ClassFilter.unscramble("");
  }

  @Override
  public boolean isList(Object target)
  {
    // A null target is never a list.
    return target != null && "".equals(target.getClass().getName());
  }

  /**
   * Setting properties is not supported, so the call does nothing.
   */
  @Override
  public void setProperty(Object target, String property, Object value)
  {
  }

  @Override
  public String describeSelectedItem(Object target)
  {
    String s = getClientName(target);
    // With no client name, falls back to the target's getter. A TreePath contributes its last
    // component; a value of one particular class contributes its toString, replaced by a nested
    // getter's result when that result is non-null. Exceptions leave s unchanged.
    if(s == null || s.isEmpty())
      try
      {
        Method method = target.getClass().getMethod(ClassFilter.unscramble(""), new Class[0]);
        Object value = method.invoke(target, new Object[0]);
        if(value != null)
          if(value instanceof TreePath)
          {
            Object lastPathComponent;
            if((lastPathComponent = ((TreePath)value).getLastPathComponent()) != null)
              s = lastPathComponent.toString();
          } else
          if(value.getClass().getName().equals(IdentityWeakReference.resolveKey("")))
          {
            s = value.toString();
            try
            {
              Method innerMethod;
              Object innerValue;
              if((innerValue = (innerMethod = value.getClass().getMethod(ClassFilter.unscramble(""), new Class[0])).invoke(value, new Object[0])) != null)
                s = innerValue.toString();
            }
            catch(Exception e) { }
          }
      }
      catch(Exception e) { }
    // A non-empty text is wrapped with the type name and fixed separators; otherwise "" is
    // returned.
    if(s != null && !s.isEmpty())
      return (new StringBuilder()).insert(0, IdentityWeakReference.resolveKey("")).append(getTypeName()).append(ClassFilter.unscramble("")).append(s).append(IdentityWeakReference.resolveKey("")).toString();
    else
      return "";
  }

  @Override
  public boolean matches(Object target, Rule rule)
  {
    // Clears any earlier selection even when the target turns out not to be a list.
    setClientName(target, null);
    TextMatcher matcher;
    Rectangle rectangle;
    if(!isList(target))
      return false;
    // A rule pattern that is neither null nor one particular key must equal getTypeName().
    if(rule.pattern != null && !rule.pattern.equals(IdentityWeakReference.resolveKey("")) && !getTypeName().equals(rule.pattern))
      return false;
    // Without a TextMatcher, any list target that passes the pattern check matches; with one, the
    // target matches only if findBounds finds an entry, and the matcher's text is then stored as
    // the client name.
    if((matcher = (TextMatcher)rule.rules.get("")) != null)
      if((rectangle = findBounds(target, matcher)) != null)
      {
        setClientName(target, matcher.text);
        return true;
      } else
      {
        return false;
      }
    return true;
  }

  private void setClientName(Object target, String name)
  {
    // Passing null removes the client property, which is how the other methods clear the
    // selection.
    if(target instanceof JComponent)
      ((JComponent)target).putClientProperty("", name);
  }

  private static final String emptyKeyA = "";
  private static final String emptyKeyB = "";
}
