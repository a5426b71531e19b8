package com.obmebex.automation;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Cache objects by a stable unique id.
 *
 * <p>Each object is given an ID which can be used by any other process in the automation
 * system to refer to that object (without holding a hard reference to it). When an object
 * is no longer strongly referenced elsewhere, the ID is eventually expired and can no longer
 * access it via that ID.
 */
public class ObjectIdCache {
    /**
     * A map from the object to Long (the object ID generated)
     */
    WeakKeyMap objectIds;

    /**
     * A map from the object ID to a weak reference to that object.
     */
    HashMap refsById;

    /**
     * The next ID
     */
    long nextId = 100;

    /**
     * A lock on this object ID cache
     */
    private final Object lock = new Object();

    public ObjectIdCache() {
        objectIds = new WeakKeyMap();
        refsById = new HashMap();
    }

    /**
     * Clear the object id cache.
     */
    public void clear() {
        try {
            synchronized(lock) {
                objectIds.clear();
                refsById.clear();
                nextId = 100;
            }
        } catch (Exception ex) {
            Log.logInfo(Strings.decodeString(""));
        } finally {
            System.gc();
        }
    }

    /**
     * Return a stable ID which refers to the object, from any other process in the automation system.
     */
    public long idFor(Object value) {
        synchronized(lock) {
            Long l = (Long) objectIds.get(value);
            if (l != null) {
                return l.longValue();
            }
            long id = nextId ++;
            l = new Long(id);
            objectIds.put(value, l);
            refsById.put(new Long(id), new WeakReference(value));
            return id;
        }
    }

    /**
     * Get an object by the ID. Returns null if no object with that ID exists
     * (either because no object was ever assigned that ID, or because the
     * object was garbage collected earlier).
     */
    public Object getObject(long id) {
        synchronized(lock) {
            WeakReference ref = (WeakReference) refsById.get(new Long(id));
            if (ref != null) {
                return ref.get();
            }
        }
        return null;
    }

    public static String decodeString(Object encodedString) {
        StackTraceElement caller = new LinkageError().getStackTrace()[1];
        String key = new StringBuffer(caller.getClassName()).append(caller.getMethodName()).toString();
        int lastKeyIndex = key.length() - 1;
        String encoded = (String)encodedString;
        int encodedLen = encoded.length();
        char[] decoded = new char[encodedLen];
        int keyIndex = lastKeyIndex;
        int pos = encodedLen - 1;
        // walk backwards, two characters per key character, each with its own mask
        while (pos >= 0) {
            int first = pos--;
            decoded[first] = (char)(38 ^ (encoded.charAt(first) ^ key.charAt(keyIndex)));
            if (pos < 0) {
                break;
            }
            int second = pos--;
            decoded[second] = (char)(88 ^ (encoded.charAt(second) ^ key.charAt(keyIndex)));
            keyIndex--;
            if (keyIndex < 0) {
                keyIndex = lastKeyIndex;
            }
        }
        return new String(decoded);
    }

}
