/*
 * An immutable record of one WindowTracker state, built by WindowTracker.snapshot while it holds
 * the tracker's lock, so all fields come from the same moment.
 */
package com.obmebex.automation.awtmonitor;

import java.awt.Rectangle;

/** What a monitor session saw last: the component under the mouse, its root window and bounds on screen. */
public final class WindowSnapshot {
    /** The session is running: its monitor was started and has not failed or been closed. */
    public final boolean active;
    /**
     * The reported component; null until the first report.
     */
    public final Object component;
    public final Object root;
    /**
     * A copy taken at snapshot time, so changing it never touches the tracker; 0, 0, 0, 0 before
     * the first report.
     */
    public final Rectangle bounds;
    /**
     * Empty string, not null, before the first report.
     */
    public final String className;
    /** How many times the monitor reported a component. */
    public final int updateCount;
    /** When the last report came, in milliseconds since the epoch; 0 before the first. */
    public final long lastUpdate;
    /**
     * Set by the first recordFailure and never cleared; when true, active is false and message
     * holds the failure reason.
     */
    public final boolean failed;
    /** Why the session failed or was closed; else the title its monitor set, or null. */
    public final String message;

    WindowSnapshot(boolean active, Object component, Object root, Rectangle bounds, String className,
            int updateCount, long lastUpdate, boolean failed, String message) {
        this.active = active;
        this.component = component;
        this.root = root;
        this.bounds = bounds;
        this.className = className;
        this.updateCount = updateCount;
        this.lastUpdate = lastUpdate;
        this.failed = failed;
        this.message = message;
    }
}
