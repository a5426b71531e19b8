package com.obmebex.automation;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map implementation based on weak references. A cut down <br>
 * version of the WeakHashMap from the Java Collections API which <br>
 * uses weak keys and regular values. <br>
 * 
 */
public class WeakKeyMap extends AbstractMap implements Map {

    private Set entrySetCache;
    Map backingMap;

    /**
     * Reference queue for cleared WeakKeys
     */
    private final ReferenceQueue staleQueue = new ReferenceQueue();

    /**
     * Cleans up references that are flagged as stale.
     */
    final void expungeStaleEntries() {
        Reference reference;
        while ((reference = staleQueue.poll()) != null) {
            backingMap.remove(reference);
        }
    }

    /**
     * Returns true if the map is empty.
     */
    @Override
    public boolean isEmpty() {
        return entrySet().isEmpty();
    }

    /**
     * Removes the given key from the map.
     */
    @Override
    public Object remove(final Object key) {
        expungeStaleEntries();
        return backingMap.remove(new IdentityWeakRef(key));
    }

    /**
     * Creates a new WeakKeyMap with a specified capacity.
     */
    public WeakKeyMap(final int initialCapacity) {
        super();
        backingMap = new HashMap(initialCapacity);
    }

    /**
     * Gets the entry set from the map.
     */
    @Override
    public Set entrySet() {
        if (entrySetCache == null) {
            entrySetCache = new EntrySetView(this, this);
        }
        return entrySetCache;
    }

    /**
     * Remove all entries in the map.
     */
    @Override
    public void clear() {
        expungeStaleEntries();
        backingMap.clear();
    }

    /**
     * Gets a value from the map.
     */
    @Override
    public Object get(final Object key) {
        return backingMap.get(new IdentityWeakRef(key));
    }

    /**
     * Creates a new WeakKeyMap with a specified capacity and load factor.
     */
    public WeakKeyMap(final int initialCapacity, final float loadFactor) {
        super();
        backingMap = new HashMap(initialCapacity, loadFactor);
    }

    /**
     * Creates a new WeakKeyMap.
     */
    public WeakKeyMap() {
        backingMap = new HashMap();
    }

    /**
     * Puts the given key value pair into the map.
     */
    @Override
    public Object put(final Object key, final Object value) {
        expungeStaleEntries();
        return backingMap.put(new IdentityWeakRef(key, staleQueue), value);
    }

    /**
     * Determines if the map contains the specified key.
     */
    @Override
    public boolean containsKey(final Object key) {
        return backingMap.containsKey(new IdentityWeakRef(key));
    }

    /**
     * Gets the number of entries in the map.
     */
    @Override
    public int size() {
        return entrySet().size();
    }

    /**
     * Decodes an obfuscated string, using the calling method's name <br>
     * followed by its class name as the key.
     * 
     * @param obj the encoded string
     **/
    public static String decryptString(Object obj){
        final StackTraceElement elem = (new LinkageError()).getStackTrace()[1];
        String key = new StringBuffer(elem.getMethodName()).append(
                elem.getClassName()).toString();
        int zz = key.length() - 1;
        String value = ((String) obj);
        int yy = value.length();
        char[] cc = new char[yy];
        int kk = zz;
        int x = yy - 1;
        // Characters are decoded from the end in pairs, each pair sharing one key character.
        while (x >= 0) {
            cc[x] = (char)(0x4A ^ (value.charAt(x) ^ key.charAt(kk)));
            if(--x < 0)
                break;
            cc[x] = (char)(0x53 ^ (value.charAt(x) ^ key.charAt(kk)));
            --x;
            if(--kk < 0) {kk=zz;}
        }
        return new String(cc);
    }
}
