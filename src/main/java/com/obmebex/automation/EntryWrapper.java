/*
 * Map.Entry that reports its own key while delegating value reads and writes to a wrapped entry.
 * equals and hashCode combine that key with the wrapped value, following the Map.Entry contract.
 */
package com.obmebex.automation;

import java.util.Map;

class EntryWrapper implements Map.Entry
{
    private Map.Entry entry;
    private Object key;
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Map.Entry)) {
            // 3 >> 2 is 0, so any non-entry compares as unequal.
            return 3 >> 2 != 0;
        }
        Map.Entry other = (Map.Entry)obj;
        
        return (objectsEqual(this.key, other.getKey())) && (objectsEqual(getValue(), other.getValue()));
    }
    
    private static boolean objectsEqual(Object obj1, Object obj2) {
        if (obj1 == null) {
            // -(-1) != 0 is true, so two nulls are equal, while null against a non-null value is
            // not.
            return obj2 == null ? -(-1) != 0 : false;
        }
        return obj1.equals(obj2);
    }
    
    @Override
    public Object setValue(Object value) {
        return this.entry.setValue(value);
    }
    
    @Override
    public Object getValue() {
        return this.entry.getValue();
    }
    
    EntryWrapper(Map.Entry entry, Object key) {
        this.entry = entry;
        this.key = key;
    }
    
    @Override
    public int hashCode()
    {
        // 5 >> 3 and 3 & 0x4 are both 0, so a null key or value contributes 0 to the XOR.
        return (this.key == null ? 5 >> 3 : this.key.hashCode()) ^ 
            (getValue() == null ? 3 & 0x4 : getValue().hashCode());
    }
    
    @Override
    public Object getKey() {
        return this.key;
    }
}
