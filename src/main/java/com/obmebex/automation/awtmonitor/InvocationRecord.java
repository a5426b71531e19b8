/*
 * Three final fields set once by the constructor; ClearTask passes each record to
 * ComponentWatcher.fireEvents. The eventTypes array is kept as given, not copied.
 */
package com.obmebex.automation.awtmonitor;

/** A window ComponentWatcher listens to: the window, its listener and the event types it was added for. */
class InvocationRecord {
    final Object peer;
    final Object listener;
    final Object[] eventTypes;

    InvocationRecord(Object peer, Object listener, Object[] eventTypes) {
        this.peer = peer;
        this.listener = listener;
        this.eventTypes = eventTypes;
    }
}
