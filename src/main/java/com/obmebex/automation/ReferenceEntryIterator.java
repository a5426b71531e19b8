/*
 * Iterates a backing map whose keys are References, skipping entries whose referent has been
 * cleared and handing out each live entry wrapped with its dereferenced key. hasNext looks ahead
 * and caches one wrapper, and next hands that wrapper out and clears the cache.
 */
package com.obmebex.automation;

import java.lang.ref.Reference;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

class ReferenceEntryIterator implements Iterator { 
    final EntrySetView map;
    private EntryWrapper nextEntry;
    private Iterator entryIterator;
    
    ReferenceEntryIterator(EntrySetView map){
        this.map = map;
        this.entryIterator = map.owner.backingMap.entrySet().iterator();
    }
    
    @Override
    public boolean hasNext() {
        if (nextEntry != null) return true;
        while(entryIterator.hasNext()){
            Map.Entry entry = (Map.Entry) entryIterator.next();
            Reference mapKey = (Reference) entry.getKey();
            Object key = null;
            // A null key reference is kept, with the key left null; a non-null reference whose get
            // returns null is skipped.
            if(mapKey == null || (key = mapKey.get()) != null){
                nextEntry = new EntryWrapper(entry, key);
                return true;
            }
        }
        
        return false;
    }

    @Override
    public Object next() {
        if (nextEntry == null && !hasNext()) throw new NoSuchElementException();    
        
        EntryWrapper entry = nextEntry;
        nextEntry = null;
        return entry;
    }
    
    @Override
    public void remove() {
        entryIterator.remove();
    }
}
