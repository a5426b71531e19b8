/*
 * Keeps live-monitor sessions in two maps guarded by one lock: one by id, and one by kind, where
 * each kind maps to at most one current session. Open, close and terminate mark sessions failed
 * and change the maps inside the lock. Hooks are then stopped after the lock is released, so hook
 * shutdown never runs while the lock is held. createHook chooses the hook class from the kind, and
 * close and describe require the same owner object that opened the session.
 */
package com.obmebex.automation.awtmonitor;

import com.obmebex.automation.Log;
import com.obmebex.automation.StringCodec;
import com.obmebex.automation.TextCodec;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-global owner of every started {@link WindowTracker} live-monitor
 * session, keyed by session id and by the per-session {@code kind}.
 *
 * <p>Opening a session of a kind that already has one marks the displaced
 * session as failed and stops its hook.
 */
public final class SessionRegistry {
    private SessionRegistry() {}

    /**
     * Guards both maps; the id counter is atomic and needs no lock.
     */
    private static final Object lock = new Object();
    /**
     * Ids start at 1 and increase with each opened session.
     */
    private static final AtomicLong nextId = new AtomicLong(1);
    /**
     * Long id to WindowTracker. A session displaced from its kind or terminated stays here until
     * it is closed.
     */
    private static final HashMap sessionsById = new HashMap();
    private static final HashMap sessionsByKind = new HashMap(); // Integer -> WindowTracker

    /**
     * Rejects a null owner and invalid kinds before touching the maps. A session already holding
     * this kind is marked failed and its hook stopped, but stays reachable by id. The new hook
     * starts outside the lock. If the session has failed by the time start returns, the hook is
     * stopped again and the id is still returned.
     */
    public static long openSession(Object owner, int kind) throws Exception {
        if (owner == null) throw new IllegalArgumentException(StringCodec.decode(""));
        Internals.validateKind(kind);

        WindowTracker replaced = null;
        WindowTracker session;
        synchronized (lock) {
            Integer ik = new Integer(kind);
            replaced = (WindowTracker) sessionsByKind.get(ik);
            if (replaced != null)
                replaced.recordFailure(TextCodec.decode(""));
            long id = nextId.getAndIncrement();
            session = new WindowTracker(id, owner, kind);
            sessionsById.put(new Long(id), session);
            sessionsByKind.put(ik, session);
        }
        // Stopped only after the lock is released, so hook shutdown does not run while the lock is
        // held.
        stopHook(replaced);

        Lifecycle hook = createHook(session);
        // The hook is attached before start so stopHook can reach it from the failure path or from
        // another thread.
        session.setHook(hook);
        try {
            hook.start();
            if (session.isFailed())
                hook.stop();
            return session.id;
        } catch (Throwable t) {
            synchronized (lock) {
                sessionsById.remove(new Long(session.id));
                unregister(session);
                session.recordFailure(StringCodec.decode(""));
            }
            stopHook(session);
            if (t instanceof Exception) throw (Exception) t;
            throw new Exception(TextCodec.decode(""), t);
        }
    }

    /**
     * Stops the monitor hook and removes the session.
     * An unknown or already-closed session id is ignored.
     *
     * @return {@code true}
     */
    public static boolean closeSession(Object owner, long sessionId) {
        WindowTracker session;
        synchronized (lock) {
            session = (WindowTracker) sessionsById.get(new Long(sessionId));
            if (session == null) return true;
            // Owners are compared by identity; a different owner object gets
            // IllegalArgumentException even for an equal value.
            if (session.owner != owner)
                throw new IllegalArgumentException(StringCodec.decode(""));
            sessionsById.remove(new Long(sessionId));
            unregister(session);
            session.recordFailure(TextCodec.decode(""));
        }
        stopHook(session);
        return true;
    }

    /**
     * @return snapshot of the session, or an inactive snapshot when the id is unknown
     */
    public static WindowSnapshot describeSession(Object owner, long sessionId) {
        // Ownership is checked under the lock, but the snapshot is taken after it is released.
        WindowTracker session;
        synchronized (lock) {
            session = (WindowTracker) sessionsById.get(new Long(sessionId));
            if (session != null && session.owner != owner)
                throw new IllegalArgumentException(StringCodec.decode(""));
        }
        if (session == null) {
            return new WindowSnapshot(false, null, null, new Rectangle(0, 0, 0, 0), "", 0, 0L, true,
                TextCodec.decode(""));
        }
        return session.snapshot();
    }

    /**
     * Removes the kind entry only when it still points at this session, so a displaced session
     * cannot evict its newer replacement. Callers must hold the lock.
     */
    private static void unregister(WindowTracker session) {
        Integer ik = new Integer(session.kind);
        if (sessionsByKind.get(ik) == session)
            sessionsByKind.remove(ik);
    }

    /**
     * Returns early for a session that has already failed, so the first recorded reason is kept
     * and the hook is not stopped again. Unlike closeSession, this leaves the session in the id
     * map.
     */
    static void terminate(WindowTracker session, String reason) {
        synchronized (lock) {
            if (session.isFailed()) return;
            session.recordFailure(reason);
            unregister(session);
        }
        stopHook(session);
    }

    /**
     * Empties both maps and marks every session failed under the lock, then stops each hook
     * outside it.
     */
    public static void closeAll() {
        ArrayList sessions = new ArrayList();
        synchronized (lock) {
            sessions.addAll(sessionsById.values());
            sessionsById.clear();
            sessionsByKind.clear();
            for (int i = 0; i < sessions.size(); i++)
                ((WindowTracker) sessions.get(i)).recordFailure(TextCodec.decode(""));
        }
        for (int i = 0; i < sessions.size(); i++)
            stopHook((WindowTracker) sessions.get(i));
    }

    public static void closeAllOwnedBy(Object owner) {
        if (owner == null) return;
        ArrayList removed = new ArrayList();
        synchronized (lock) {
            // Removal goes through the iterator so the id map can change during the walk; owners
            // match by identity.
            Iterator it = sessionsById.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                WindowTracker session = (WindowTracker) entry.getValue();
                if (session.owner == owner) {
                    it.remove();
                    unregister(session);
                    session.recordFailure(StringCodec.decode(""));
                    removed.add(session);
                }
            }
        }
        for (int i = 0; i < removed.size(); i++)
            stopHook((WindowTracker) removed.get(i));
    }

    /**
     * Kind 0 gets an AwtEventMonitor, 100 a ComponentWatcher and 200 a WindowWatcher; any other
     * kind throws IllegalArgumentException.
     */
    private static Lifecycle createHook(WindowTracker session) {
        if (session.kind == 0) return new AwtEventMonitor(session);
        if (session.kind == 100) return new ComponentWatcher(session);
        if (session.kind == 200) return new WindowWatcher(session);
        throw new IllegalArgumentException(StringCodec.decode("") + session.kind);
    }

    /**
     * Skips null sessions and sessions whose hook is not yet set, such as one displaced before
     * setHook. Stop failures are logged, so one failing hook does not interrupt callers that stop
     * several sessions in a loop.
     */
    private static void stopHook(WindowTracker session) {
        if (session == null || session.hook == null) return; // pre-start: holder not yet populated
        try {
            session.hook.stop();
        } catch (Throwable t) {
            Log.logNotice(TextCodec.decode("") + t);
        }
    }
}
