/*
 * Serves as a fallback handler that accepts only JComponents with one exact class name or a name
 * containing a given fragment. Its describeComponent writes the component's class, bounds, child
 * count and the value of every declared field of each class in its hierarchy to DebugLog. It never
 * locates anything: describeComponent and getPropertyValues return null, and setProperty does
 * nothing.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;

import javax.swing.JComponent;

/**
 * Fallback handler that logs a component's class, bounds and declared field values.
 */
public class ReflectiveComponentInspector implements ComponentAccessor {

  @Override
  public String getTypeName() {
    return PortListener.decryptString("");
  }

  @Override
  public Object[] getPropertyValues(Object component, String labelOrProperty) {
    return null;
  }

  @Override
  public String describeSelectedItem(Object component) {
    return "";
  }

  @Override
  public boolean isList(Object component) {
    if (component instanceof JComponent) {
      String name = component.getClass().getName();
      // decodeForCaller keys its result on the calling method and class, so the same argument
      // gives different strings here and in describeComponent.
      if (CallerKeyedStrings.decodeForCaller("").equals(name) || name.contains(PortListener.decryptString(""))) {
        return true;
      }
    }

    return false;
  }

  @Override
  public void setProperty(Object component, String labelOrProperty, Object value) {
    // no-op
  }

  @Override
  public Object[] describeComponent(Component component, int x, int y) {
    DebugLog.logDebug(CallerKeyedStrings.decodeForCaller(""));
    DebugLog.logDebug(PortListener.decryptString("") + component.getClass().getName());
    DebugLog.logDebug(CallerKeyedStrings.decodeForCaller("") + component.getBounds());
    if (component instanceof Container) {
      DebugLog.logDebug(PortListener.decryptString("") + ((Container) component).getComponentCount());
    }


    try {
      Class clazz = component.getClass();
      // Walks from the runtime class up through its superclasses, stopping before Object, so
      // fields declared at every level are listed.
      while (clazz != null && clazz != Object.class) {
        if (clazz.getName().startsWith(CallerKeyedStrings.decodeForCaller("")) && !clazz.getName().equals(PortListener.decryptString(""))) {
          // skip classes with the excluded prefix, except the one kept class
          clazz = clazz.getSuperclass();
          continue;
        }

        DebugLog.logDebug(CallerKeyedStrings.decodeForCaller("") + clazz.getName());
        Field[] fields = clazz.getDeclaredFields();
        for (Field nextField : fields) {
          // setAccessible sits outside the inner try, so an exception it throws ends the whole
          // walk through the outer catch; a failed get logs only that one field.
          nextField.setAccessible(true);
          try {
            Object value = nextField.get(component);
            String valueStr = String.valueOf(value);
            // Long values are cut to their first 100 characters with a marker appended;
            // String.valueOf prints a null value as "null".
            if (valueStr.length() > 100) {
              valueStr = valueStr.substring(0, 100) + PortListener.decryptString("");
            }
            DebugLog.logDebug(CallerKeyedStrings.decodeForCaller("") + nextField.getName() + PortListener.decryptString("") + nextField.getType().getSimpleName() + CallerKeyedStrings.decodeForCaller("") + valueStr);
          } catch (Exception e) {
            DebugLog.logDebug(PortListener.decryptString("") + nextField.getName() + CallerKeyedStrings.decodeForCaller("") + e.getMessage() + PortListener.decryptString(""));
          }
        }
        clazz = clazz.getSuperclass();
      }
    } catch (Exception e) {
      DebugLog.logDebug(CallerKeyedStrings.decodeForCaller("") + e.getMessage());
    }
    // Closing line after the dump, written even when the walk failed.
    DebugLog.logDebug(PortListener.decryptString(""));
    return null;
  }
}
