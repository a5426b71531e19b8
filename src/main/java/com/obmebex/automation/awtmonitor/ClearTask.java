/*
 * A ThrowingAction that hands every InvocationRecord in ComponentWatcher.m_proxies to fireEvents,
 * then empties the map and returns null.
 */
package com.obmebex.automation.awtmonitor;

import java.util.Iterator;

/** Detaches ComponentWatcher from every window it listens to. */
class ClearTask implements ThrowingAction {
    final ComponentWatcher owner;
    ClearTask(ComponentWatcher owner) { this.owner = owner; }
    @Override
    public Object call() {
        for (Iterator it = owner.m_proxies.values().iterator(); it.hasNext();)
            owner.fireEvents((InvocationRecord) it.next());
        // Cleared only after the loop, because the loop iterates the map's own values view.
        owner.m_proxies.clear();
        return null;
    }
}
