/*
 * Matches and describes single items inside a list-like component, reaching the component's
 * private methods and fields through reflection. The chosen item index is kept as a client
 * property on the JComponent. matches and describeComponent store or clear that index.
 * describeSelectedItem, findValue and getPropertyValues read it. So one of the first two must run
 * before the readers can report an item. An item's rectangle is built in component coordinates,
 * moved to screen coordinates with SwingUtilities, then passed through ScreenScaling.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Works with components that have individual items, which are accessed through reflection.
 */
public class ComponentItemLocator implements Matcher
{
  /**
   * Client property key under which the chosen item index is stored; isList also compares the
   * component's class name against this same constant.
   */
  private static final String emptyNameKey = "";
  /**
   * Shared by matches, where it keys the item-text matcher in rule.rules, and by
   * getPropertyValues, where two separate branches compare the requested property against it.
   */
  private static final String emptyNameValue = "";

  @Override
  public boolean isList( Object component )
  {
    // Compares the exact runtime class name, so a subclass of the list class is not recognised.
    return (component != null) && emptyNameKey.equals( component.getClass().getName() );
  }

  @Override
  public String describeSelectedItem( Object component )
  {
    // Prefers the index stored by matches or describeComponent; only when none is stored, or it is
    // negative, does it ask the component itself through a no-argument method.
    Integer itemIndex = getItemIndex( component );
    if ( itemIndex == null || itemIndex < 0 )
    {
      try
      {
    	String methodName = PortListener.decryptString("");
        Method method = component.getClass().getDeclaredMethod( methodName, new Class[]{} );
        method.setAccessible( true );
        // A null return leaves itemIndex unchanged, and any reflective failure is swallowed so
        // control reaches the check below.
        Integer index = (Integer)method.invoke( component, new Object[]{} );
        if ( index != null )
          itemIndex = index;
      }
      catch (Exception e)
      {
        
      }
    }
    if ( itemIndex == null || itemIndex < 0 )
      return "";
    try
    {
      Method method;
      String itemCountName = CallerKeyedStrings.decodeForCaller("") ;
      method = component.getClass().getDeclaredMethod( itemCountName, new Class[]{} );
      method.setAccessible( true );
      int itemCount = (Integer)method.invoke( component, new Object[]{} );
      // An index at or past the item count returns an empty string before the text method is
      // called, e.g. index 3 with count 3 gives "".
      if ( itemIndex >= itemCount )
        return "";
      String textMethodName = PortListener.decryptString("");
      method = component.getClass().getDeclaredMethod( textMethodName, new Class[]{ int.class } );
      method.setAccessible( true );
      Object result = method.invoke( component, new Object[]{ itemIndex } );
      String text = result != null ? result.toString() : "";
      // Joins fixed pieces with the type name, the index and the item text, where a null item
      // counts as empty text.
      return CallerKeyedStrings.decodeForCaller("") + getTypeName() + PortListener.decryptString("") + itemIndex
          + CallerKeyedStrings.decodeForCaller("") + text + PortListener.decryptString("");
    }
    catch (Exception e)
    {
      // Can't get data from component.
    }
    return "";
  }

  /**
   * Builds the item rectangle from a per-index x method, a per-index method whose value is used as
   * the width, and a height field. Its top is always 0, so every item rectangle starts at the
   * component's top edge. Returns null if any reflective step fails.
   */
  private Rectangle getItemBounds( Object component, int index )
  {
    try
    {
      // Cache class for future use.
      Class c = component.getClass();

      // Get the item's x position.
      String xMethodName = CallerKeyedStrings.decodeForCaller("");
      Method method = c.getDeclaredMethod( xMethodName, new Class[]{ int.class } );
      method.setAccessible( true );
      int x = (Integer)method.invoke( component, new Object[]{ index } );

      // Get the item's width.
      String widthMethodName = PortListener.decryptString("");
      method = c.getDeclaredMethod( widthMethodName, new Class[]{ int.class } );
      method.setAccessible( true );
      int y = (Integer)method.invoke( component, new Object[]{ index } );

      // Get the item height from a field.
      String heightFieldName = CallerKeyedStrings.decodeForCaller("");
      Field field = c.getDeclaredField( heightFieldName );
      field.setAccessible( true );
      int height = field.getInt( component );

      // Create a rectangle of the item.
      return new Rectangle( x, 0, y, height );
    }
    catch (Exception ignore)
    {
    }

    return null;
  }

  @Override
  public Object[] findValue( Object component, Rule rule )
  {
    // A null result means there is no list, no stored non-negative index, or the item bounds could
    // not be read.
    if ( !isList( component ) )
      return null;

    Integer index = getItemIndex( component );
    if ( index == null || index < 0 )
      return null;

    Rectangle rc = getItemBounds( component, index );
    if ( rc != null )
    {
      Point pt = new Point( rc.x, rc.y );
      // Only the top-left corner is converted to screen coordinates; the width and height stay as
      // they are.
      SwingUtilities.convertPointToScreen( pt, (Component)component );
      rc.setLocation( pt );
    }
    else
      return null;

    // Scaling happens after conversion, so ScreenScaling receives screen coordinates.
    rc = ScreenScaling.scaleRectangleToScreen( rc );
    // Returns the component paired with the item rectangle, the same shape that describeComponent
    // returns.
    Object[] data = new Object[2];
    data[0] = component;
    data[1] = rc;

    return data;
  }

  @Override
  public Object[] getPropertyValues( Object component, String property )
  {
    // Each of these two branches accepts either of two names, compared case-insensitively, and
    // wraps a no-argument method's result in a one-element array. On failure it prints the stack
    // trace and falls through to the later checks, ending at null if none applies.
    if ( "".equalsIgnoreCase( property ) || PortListener.decryptString("").equalsIgnoreCase( property ) )
    {
      try
      {
        Method method;
        
        String methodName = CallerKeyedStrings.decodeForCaller("");
        method = component.getClass().getDeclaredMethod( methodName, new Class[]{  } );
        method.setAccessible( true );
        Object result[] = new Object[1];
        result[0] = method.invoke( component, new Object[]{ } );
        return result;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else if ( "".equalsIgnoreCase( property ) || PortListener.decryptString("").equalsIgnoreCase( property ) )
    {
      try
      {
        Method method;
        String methodName = CallerKeyedStrings.decodeForCaller("");
        method = component.getClass().getDeclaredMethod( methodName, new Class[]{  } );
        method.setAccessible( true );
        Object result[] = new Object[1];
        result[0] = method.invoke( component, new Object[]{ } );
        return result;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    // Item text is read for the stored index only; with no index this branch yields nothing.
    if ( emptyNameValue.equalsIgnoreCase( property ) )
    {
      Integer index = getItemIndex( component );
      if ( index != null && index >= 0 )
      {
        try
        {
          String methodName = PortListener.decryptString("");
          Method method = component.getClass().getDeclaredMethod( methodName, new Class[]{ int.class } );
          method.setAccessible( true );
          Object result[] = new Object[1];
          result[0] = method.invoke( component, new Object[]{ index } );
          return result;
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    // Returns x, y, width and height in scaled screen coordinates. A stored index gives that
    // item's bounds, but if those bounds cannot be read the result is null rather than the
    // component's bounds.
    if ( emptyNameValue.equalsIgnoreCase( property ) )
    {
      Integer index = getItemIndex( component );
      if ( index != null && index >= 0 )
      {
        Rectangle rc = getItemBounds( component, index );
        if ( rc != null )
        {
          Point pt = new Point( rc.x, rc.y );
          SwingUtilities.convertPointToScreen( pt, (Component)component );
          rc.setLocation( pt );
          rc = ScreenScaling.scaleRectangleToScreen( rc );
          Object[] result = new Object[4];
          result[0] = rc.x;
          result[1] = rc.y;
          result[2] = rc.width;
          result[3] = rc.height;
          return result;
        }
      }
      else if ( component instanceof Component )
      {
        // With no stored index the whole component is used, placed at its screen origin. For
        // example, a component at screen (100, 50) sized 80x20 gives {100, 50, 80, 20} before
        // scaling.
        Rectangle rect = ((Component)component).getBounds();
        Point pt = new Point( 0, 0 );
        SwingUtilities.convertPointToScreen( pt, (Component)component );
        rect.setLocation( pt );
        rect = ScreenScaling.scaleRectangleToScreen( rect );
        Object[] result = new Object[4];
        result[0] = rect.x;
        result[1] = rect.y;
        result[2] = rect.width;
        result[3] = rect.height;
        return result;
      }
    }
    return null;
  }

  /**
   * Setting properties has no effect for this matcher.
   */
  @Override
  public void setProperty( Object component, String property, Object value )
  {
  }

  /**
   * Yields null for a non-JComponent or a non-Integer property, and callers treat null as no
   * selected item.
   */
  private Integer getItemIndex( Object component )
  {
    if ( component instanceof JComponent )
    {
      Object obj = ((JComponent)component).getClientProperty( emptyNameKey );
      return obj instanceof Integer ? (Integer)obj : null;
    }
    return null;
  }

  /**
   * Returns 0 when the count method cannot be invoked, so the search loop in matches runs no
   * iterations.
   */
  private int getItemCount( Object component )
  {
    try
    {
      String countMethodName = CallerKeyedStrings.decodeForCaller("");
      Method method = component.getClass().getDeclaredMethod( countMethodName, new Class[]{} );
      method.setAccessible( true );
      int count = (Integer)method.invoke( component, new Object[]{ } );
      return count;
    }
    catch (Exception e)
    {
    }
    return 0;
  }

  /**
   * Passing null removes the stored index. Components that are not JComponents are ignored.
   */
  private void setItemIndex( Object component, Integer index )
  {
    if ( component instanceof JComponent )
    {
      ((JComponent)component).putClientProperty( emptyNameKey, index );
    }
  }

  @Override
  public String getTypeName()
  {
    return CallerKeyedStrings.decodeForCaller("");
  }

  /**
   * Returns "" on failure or for a null item, so a text matcher sees empty text instead of an
   * exception.
   */
  private String getItemText( Object component, int index )
  {
    try
    {
      String textMethodName = PortListener.decryptString("");
      Method method = component.getClass().getDeclaredMethod( textMethodName, new Class[]{ int.class } );
      method.setAccessible( true );

      Object obj = method.invoke( component, new Object[]{ index } );
      return obj != null ? obj.toString() : "";
    }
    catch (Exception ignore)
    {
    }

    return "";
  }

  @Override
  public Object[] describeComponent( Component c, int x, int y )
  {
    try
    {
      Point pt = new Point( x, y );
      SwingUtilities.convertPointFromScreen( pt, c );

      // Cache class for future use.
      Class cls = c.getClass();

      // Get visible item start index.
      String startIndexFieldName = CallerKeyedStrings.decodeForCaller("");
      Field field = cls.getDeclaredField( startIndexFieldName );
      field.setAccessible( true );
      int visItemIndex = (Integer)field.get( c );

      // Get visible item count.
      String countMethodName = PortListener.decryptString("");
      Method method = cls.getDeclaredMethod( countMethodName, new Class[]{  } );
      method.setAccessible( true );
      int visItemCount = (Integer)method.invoke( c, new Object[]{  } );

      // Get the method returning an item's x position.
      String xMethodName = CallerKeyedStrings.decodeForCaller("");
      Method xMethod = cls.getDeclaredMethod( xMethodName, new Class[]{ int.class } );
      xMethod.setAccessible( true );

      // Get the method returning an item's width.
      String widthMethodName = PortListener.decryptString("");
      Method widthMethod = cls.getDeclaredMethod( widthMethodName, new Class[]{ int.class } );
      widthMethod.setAccessible( true );

      // Get the item height from a field.
      String heightFieldName = CallerKeyedStrings.decodeForCaller("");
      field = cls.getDeclaredField( heightFieldName );
      field.setAccessible( true );
      int height = (Integer)field.get( c );

      if ( pt.y <= height )
      {
        for ( int i = visItemIndex; i < visItemCount; i++ )
        {
          int itemX = (Integer)xMethod.invoke( c, new Object[]{ i } );
          int itemY = (Integer)widthMethod.invoke( c, new Object[]{ i } );
          if ( pt.x >= itemX && pt.x < itemX + itemY )
          {
            // Stores the hit index so later findValue and getPropertyValues calls refer to this
            // item.
            setItemIndex( c, i );
            Rectangle rc = new Rectangle( itemX, 0, itemY, height );
            Point pt2 = new Point( rc.x, rc.y );
            SwingUtilities.convertPointToScreen( pt2, c );
            rc.setLocation( pt2 );
            rc = ScreenScaling.scaleRectangleToScreen( rc );
            Object[] data = new Object[2];
            data[0] = c;
            data[1] = rc;
            return data;
          }
        }
      }
    }
    catch (Exception ignore)
    {
      ignore.printStackTrace();
    }

    // Reached on a miss or an exception; it clears any stale index so readers do not report an
    // earlier item.
    setItemIndex( c, null );
    return null;
  }

  @Override
  public boolean matches( Object component, Rule rule )
  {
    // Clears any index left from an earlier match, so a rejected component keeps no selection.
    setItemIndex( component, null );
    if ( !isList( component ) )
      return false;

    // When a pattern is given, it must equal either a fixed name or getTypeName.
    if ( rule.pattern != null && !rule.pattern.equals( PortListener.decryptString("") ) && !rule.pattern.equals( getTypeName() ) )
      return false;

    TextMatcher tmIndex = (TextMatcher)rule.rules.get( CallerKeyedStrings.decodeForCaller("") );
    TextMatcher tmValue = (TextMatcher)rule.rules.get( emptyNameValue );

    if ( tmIndex != null )
    {
      try
      {
        // A non-numeric index throws NumberFormatException, which is caught below as a failed
        // match. The index is not range-checked here.
        int index = Integer.parseInt( tmIndex.text );
        if ( tmValue != null )
          if ( !tmValue.matches2( getItemText( component, index ) ) )
            return false;
        setItemIndex( component, index );
      }
      catch (Exception ignore)
      {
        return false;
      }
    }
    else if ( tmValue != null )
    {
      // Without an index rule, the first item in order 0 to count-1 whose text matches is chosen.
      // For texts "A", "B", "B" and a matcher for "B", index 1 is stored.
      int count = getItemCount( component );
      for ( int i = 0; i < count; i++ )
      {
        if ( tmValue.matches2( getItemText( component, i ) ) )
        {
          setItemIndex( component, i );
          return true;
        }
      }
      return false;
    }
    else
    {
      // With neither rule, any recognised list matches and no item index is stored.
      return true;
    }

    return true;
  }
}
