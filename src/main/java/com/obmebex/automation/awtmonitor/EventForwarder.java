/*
 * An AWTEventListener that passes every dispatched event unchanged to its monitor's
 * dispatchSafely, adding no filtering of its own.
 */
package com.obmebex.automation.awtmonitor;

import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;

class EventForwarder implements AWTEventListener {
    final AwtEventMonitor monitor;
    EventForwarder(AwtEventMonitor monitor) { this.monitor = monitor; }
    @Override
    public void eventDispatched(AWTEvent event) {
        monitor.dispatchSafely(event);
    }
}
