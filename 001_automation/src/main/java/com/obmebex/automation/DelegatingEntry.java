/*
 * Map entry that keeps its own fixed key but reads and writes the value through another entry, so
 * setValue changes the underlying entry. equals and hashCode follow the Map.Entry contract by
 * comparing the key with the current delegated value, so it can match any other entry with equal
 * key and value.
 */
package com.obmebex.automation;

import java.util.Map;

/**
 * An entry which delegates updates to another entry.
 */
class DelegatingEntry implements Map.Entry {
    private Map.Entry delegate;
    private Object key;
    DelegatingEntry(Map.Entry delegate, Object key) {
        this.delegate = delegate;
        this.key = key;
    }

    @Override
    public Object getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return delegate.getValue();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry that = (Map.Entry) o;
        if (objectsEqual(key, that.getKey()) &&
            objectsEqual(getValue(), that.getValue())) {
                return true;
        }
        return false;
    }

    private static boolean objectsEqual(Object a, Object b) {
        if (a == null) {
            if (b == null) {
                return true;
            } else {
                return false;
            }
        }
        return a.equals(b);
    }

    @Override
    public Object setValue(Object nv) {
        return delegate.setValue(nv);
    }

    @Override
    public int hashCode() {
        // Key hash XOR value hash, with null counting as 0; for example, key hash 6 and value hash
        // 3 give 5.
        int keyHash = key == null ? 0 : key.hashCode();
        Object v = getValue();
        int valueHash = v == null ? 0 : v.hashCode();
        return keyHash ^ valueHash;
    }
}
