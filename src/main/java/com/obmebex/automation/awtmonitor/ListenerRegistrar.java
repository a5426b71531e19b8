/*
 * A task run on the event dispatch thread that adds the monitor's listener for key, mouse and
 * mouse-motion events. It does nothing when the session has failed or the listener is already
 * installed.
 */
package com.obmebex.automation.awtmonitor;

import java.awt.AWTEvent;
import java.awt.Toolkit;

class ListenerRegistrar implements ThrowingSupplier {
    final AwtEventMonitor monitor;
    ListenerRegistrar(AwtEventMonitor monitor) { this.monitor = monitor; }
    @Override
    public Object call() {
        if (!monitor.session.isFailed() && !monitor.listenerInstalled) {
            Toolkit.getDefaultToolkit().addAWTEventListener(monitor.listener, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
            // Set only after the toolkit call returns, so a throwing registration leaves the flag
            // clear.
            monitor.listenerInstalled = true;
        }
        return null;
    }
}
