/*
 * Contract for component handlers: accept or reject a component, describe it, name the handler,
 * hit-test a point, and read or write named properties.
 */
package com.obmebex.automation;

import java.awt.Component;

public interface Accessor extends PropertyNames {
    String describeComponent(Object component);

    String getHandlerName();

    boolean accepts(Object component);

    Object[] hitTest(Component component, int x, int y);

    Object[] getProperty(Object component, String propertyName);

    void setProperty(Object component, String propertyName, Object value);
}
