/*
 * Adapts a plain Runnable into a ThrowingAction that runs it and always returns null.
 */
package com.obmebex.automation.awtmonitor;

class RunnableTask implements ThrowingAction {
    final Runnable action;
    RunnableTask(Runnable action) { this.action = action; }
    @Override
    public Object call() {
        action.run();
        return null;
    }
}
