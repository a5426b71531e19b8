/*
 * A single call that returns any Object and may throw any Exception.
 */
package com.obmebex.automation.awtmonitor;

/** A task that AwtEventMonitor runs on the event dispatch thread. */
interface ThrowingSupplier {
    Object call() throws Exception;
}
