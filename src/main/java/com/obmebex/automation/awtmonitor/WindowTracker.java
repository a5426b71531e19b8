/*
 * Holds one session's state. The hook writes into it through update, recordFailure and setTitle,
 * and readers take a consistent copy with snapshot; every state method is synchronized on the
 * tracker. hook is volatile instead, and snapshot also reads it to decide whether the session
 * counts as active.
 */
package com.obmebex.automation.awtmonitor;

import java.awt.Rectangle;

/** One monitor session: its hook reports the component under the mouse, from the event thread or a timer. */
final class WindowTracker {
    /** The session's id. */
    final long id;
    final Object owner;
    final int kind;
    volatile Lifecycle hook;

    private boolean failed;
    private String failure;
    private String title;
    private Object component;
    private Object root;
    private Rectangle bounds = new Rectangle(0, 0, 0, 0);
    private String className = "";
    private int updateCount;
    private long lastUpdate;

    WindowTracker(long id, Object owner, int kind) {
        this.id = id;
        this.owner = owner;
        this.kind = kind;
    }

    void setHook(Lifecycle hook) {
        this.hook = hook;
    }

    /**
     * Only the first failure is kept; later reasons are dropped and failed never goes back to
     * false.
     */
    synchronized void recordFailure(String reason) {
        if (failed) return;
        failed = true;
        failure = reason;
    }

    synchronized boolean isFailed() {
        return failed;
    }

    synchronized void setTitle(String title) {
        this.title = title;
    }

    /**
     * Stores bounds as given, without copying; each call adds one to updateCount and stamps
     * lastUpdate with System.currentTimeMillis.
     */
    synchronized void update(Object component, Object root, Rectangle bounds, String className) {
        this.component = component;
        this.root = root;
        this.bounds = bounds;
        this.className = className;
        updateCount++;
        lastUpdate = System.currentTimeMillis();
    }

    synchronized WindowSnapshot snapshot() {
        // Active needs a hook and no failure. Bounds is copied so a reader can't change the
        // tracker's rectangle, and once failed the message is the failure reason instead of the
        // title.
        return new WindowSnapshot(hook != null && !failed, component, root, new Rectangle(bounds), className,
            updateCount, lastUpdate, failed, failed ? failure : title);
    }
}
