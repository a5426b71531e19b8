package com.obmebex.automation;

import java.awt.Component;

public interface ComponentAccessor extends AccessibleKeys {

  public String getTypeName();

  public boolean isList(Object component);

  public Object[] getPropertyValues(Object component, String key);

  public void setProperty(Object component, String key, Object value);

  /**
   * Get String describing the selected list item of the component.
   */
  public String describeSelectedItem(Object component);

  public Object[] describeComponent(Component component, int x, int y);
}
