package com.obmebex.automation.awtmonitor;

/** A window ComponentWatcher listens to: the window, its listener and the event types it was added for. */
class InvocationRecord {
    final Object receiver;
    final Object method;
    final Object[] args;

    InvocationRecord(Object receiver, Object method, Object[] args) {
        this.receiver = receiver;
        this.method = method;
        this.args = args;
    }
}
