/*
 * Iterates the entries of the owner's backingMap, whose keys are References, and skips entries
 * whose referent has been cleared. Each live entry is wrapped in a DelegatingEntry with the
 * dereferenced key. hasNext looks ahead and caches one entry in nextEntry; next hands that entry
 * out and clears the cache.
 */
package com.obmebex.automation;

import java.lang.ref.Reference;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

class WeakEntryIterator
    implements Iterator
{

    WeakEntryIterator(EntrySetView entryset)
    {
        owner = entryset;
        entries = entryset.owner.backingMap.entrySet().iterator();
    }

    // Skips entries whose referenced key has been cleared
    @Override
    public boolean hasNext()
    {
        if(nextEntry != null)
            return true;
        while(entries.hasNext()) 
        {
            Map.Entry mapping;
            Reference key = (Reference)(mapping = (Map.Entry)entries.next()).getKey();
            Object ref = null;
            // A null key is kept with ref left null. A key whose get() returns null has been
            // cleared and is skipped.
            if(key == null || (ref = key.get()) != null)
            {
                nextEntry = new DelegatingEntry(mapping, ref);
                return true;
            }
        }
        return false;
    }

    @Override
    public Object next()
    {
        // next works without a prior hasNext call, and throws only when no live entry remains.
        if(nextEntry == null && !hasNext())
            throw new NoSuchElementException();
        DelegatingEntry retval = nextEntry;
        nextEntry = null;
        return retval;
    }

    @Override
    public void remove()
    {
        entries.remove();
    }

    final EntrySetView owner;
    private Iterator entries;
    private DelegatingEntry nextEntry;
}
