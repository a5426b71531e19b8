package com.obmebex.automation;

/**
 * An accessor which also works with a filter.
 */
public interface ComboBoxHandler extends Accessor {
    /**
     * Return true if the object can be handled with the given filter.
     */
    public boolean accepts(Object comboBox, Filter filter);

    /**
     * Return the values for the object and the given filter.
     */
    public Object[] getProperty(Object object, Filter filter);
}
