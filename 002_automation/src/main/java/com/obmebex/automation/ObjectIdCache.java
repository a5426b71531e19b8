/*
 * Assigns sequential long ids to objects, starting at 100, and maps them both ways under one lock:
 * object to id in a WeakKeyMap, and id to a WeakReference of the object.
 */
package com.obmebex.automation;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ObjectIdCache {
	WeakKeyMap objectToId = new WeakKeyMap();
	HashMap idToObject = new HashMap();

	private final Object lock = new Object();
	/**
	 * Static, so every cache instance shares this counter, and clear on any of them resets it for
	 * all.
	 */
	static long nextId = 100;

	/**
	 * Returns the id of the object, assigning the next free id on first use.
	 */
	public long getId(final Object object) {
		synchronized (lock) {
			Long id;
			if ((id = (Long)objectToId.get(object)) != null) {
				return id.longValue();
			}
			id = new Long(nextId++);
			objectToId.put(object, id);

			idToObject.put(id, new WeakReference(object));
			return id.longValue();
		}
	}

	public void clear() {
		try {
			synchronized (lock) {
				objectToId.clear();
				idToObject.clear();
				nextId = 100;
			}
		} catch (final Exception e) {
			Logger.logMessage(MessageDecoder.decode(""));
		} finally {
			// A garbage collection is requested whether or not clearing threw.
			System.gc();
		}
	}

	public Object getObject(final long id) {
		synchronized (lock) {
			final WeakReference wr = (WeakReference)idToObject.get(new Long(id));
			// Returns null for an unknown id or an object already collected.
			if (wr != null)
				return wr.get();
			return null;
		}
	}
}
