/*
 * Returns ComponentWatcher.getWindows() copied into a new Object array.
 */
package com.obmebex.automation.awtmonitor;

class ObjectCollector implements ThrowingAction {
    @Override
    public Object call() throws Exception {
        return ComponentWatcher.getWindows().toArray();
    }
}
