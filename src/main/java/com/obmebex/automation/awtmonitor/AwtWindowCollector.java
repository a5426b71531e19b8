/*
 * Builds one Object[] of windows in three passes that all share one IdentityHashMap: the top-level
 * windows from Window.getWindows, the windows AwtEventMonitor gathers per context, then whatever
 * collectWindowsFrom finds inside each of those.
 */
package com.obmebex.automation.awtmonitor;

import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.IdentityHashMap;

/** Gathers the application's windows, those of every context, and the applets inside them. */
class AwtWindowCollector implements ThrowingSupplier {
    @Override
    public Object call() {
        ArrayList windows = new ArrayList();
        IdentityHashMap seen = new IdentityHashMap();
        AwtEventMonitor.addWindows(windows, seen, Window.getWindows());
        AwtEventMonitor.collectContextWindows(windows, seen);
        // The loop walks this fixed copy while collectWindowsFrom may add to the list, so windows
        // found in this pass are not searched again.
        Object[] found = windows.toArray();
        for (int i = 0; i < found.length; i++) {
            if (found[i] instanceof Container) AwtEventMonitor.collectWindowsFrom((Container) found[i], windows, seen);
        }
        return windows.toArray();
    }
}
