/*
 * Wraps a Map.Entry so that it reports a substituted key, while value reads and writes pass
 * through to the wrapped entry. equals and hashCode follow the Map.Entry contract and use that
 * substituted key.
 */
package com.obmebex.automation;

import java.util.Map;

class MapEntryWrapper implements Map.Entry
{
    private Object key;
    private Map.Entry delegate;

    MapEntryWrapper(Map.Entry delegate, Object key)
    {
        this.delegate = delegate;
        this.key = key;
    }
    
    @Override
    public Object setValue(Object value)
    {
        return delegate.setValue(value);
    }

    @Override
    public int hashCode()
    {
        // The key hash XOR the value hash, with null counting as 0. This matches the Map.Entry
        // contract, so an equal entry hashes alike.
        return (this.key == null? 0 : this.key.hashCode()) ^ (this.getValue() == null? 0 : this.getValue().hashCode());
    }
    
    @Override
    public Object getKey()
    {
        return key;
    }
        
    private static boolean equalsNullSafe(Object o1, Object o2)
    {
        if (o1 == null)
        {
            // Two nulls are equal; null is never equal to a non-null object.
            return o2 == null ? true : false;
        }
        return o1.equals(o2);
    }

    @Override
    public Object getValue()
    {
        return delegate.getValue();
    }

    @Override
    public boolean equals(Object o)
    {
        // Comparison works against any Map.Entry, using this wrapper's key rather than the wrapped
        // entry's key.
        if (!(o instanceof Map.Entry))
        {
            return false;
        }
        Map.Entry<?, ?> e = (Map.Entry<?, ?>)o;
        if (!equalsNullSafe(this.key, e.getKey()))
        {
            return false;
        }
        return equalsNullSafe(this.getValue(), e.getValue());
    }
}
