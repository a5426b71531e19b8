/*
 * A ThrowingSupplier that removes the monitor's AWT event listener from the default toolkit, but
 * only while listenerInstalled says it is there.
 */
package com.obmebex.automation.awtmonitor;

import java.awt.Toolkit;

class ListenerDetachTask implements ThrowingSupplier {
    final AwtEventMonitor monitor;
    ListenerDetachTask(AwtEventMonitor monitor) { this.monitor = monitor; }
    @Override
    public Object call() {
        if (monitor.listenerInstalled) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(monitor.listener);
            // Clearing the flag makes a second run do nothing.
            monitor.listenerInstalled = false;
        }
        return null;
    }
}
