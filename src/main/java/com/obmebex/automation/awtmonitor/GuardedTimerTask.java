/*
 * A TimerTask whose every run calls removeStaleProxies on its ComponentWatcher.
 */
package com.obmebex.automation.awtmonitor;

import com.obmebex.automation.Log;

import java.util.TimerTask;

/** ComponentWatcher's timer tick: picks up new windows and lets go of closed ones. */
class GuardedTimerTask extends TimerTask {
    final ComponentWatcher owner;
    GuardedTimerTask(ComponentWatcher owner) { this.owner = owner; }
    @Override
    public void run() {
        // Any Throwable is logged at debug level and swallowed; one escaping run would end the
        // java.util.Timer thread and every later tick with it.
        try {
            owner.removeStaleProxies();
        } catch (Throwable t) {
            Log.logDebug(String.valueOf(t));
        }
    }
}
