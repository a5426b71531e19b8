package com.obmebex.automation;

/**
 * Callback invoked with an object, a name and associated data.
 * 
 */
public interface Callback {
    
    /**
     * Handles a call for the given object.
     * 
     * @param object the object concerned
     * @param eventType the name passed with the call
     * @param data the data associated with the call
     * @return the result of handling the call
     */
    public boolean handle(Object object, String eventType, Object[] data);

}
