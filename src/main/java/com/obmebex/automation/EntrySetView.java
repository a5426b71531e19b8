/*
 * An entry-set view over a WeakKeyMap whose backingMap is keyed by Reference objects. Iteration,
 * size and isEmpty all go through ReferenceEntryIterator, while hashCode reads the backing entries
 * directly. remove looks entries up in backingMap with a fresh IdentityWeakRef, so it finds an
 * entry only when the stored key wrapper equals that new wrapper.
 */
package com.obmebex.automation;

import java.lang.ref.Reference;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class EntrySetView extends AbstractSet {
    private Set entries;
    final WeakKeyMap owner;
    private final WeakKeyMap key;

    EntrySetView(WeakKeyMap owner, WeakKeyMap key) {
        this.owner = owner;
        this.key = key;
        // The backing entry set is taken once, here; hashCode uses it and the iterator-based
        // methods do not.
        this.entries = this.owner.backingMap.entrySet();
    }

    @Override
    public Iterator iterator() {
        return new ReferenceEntryIterator(this);
    }

    @Override
    public int size() {
        // Counts by walking the iterator instead of asking backingMap for its size, so the answer
        // is whatever iteration yields and costs a full pass on every call.
        int number = 0;
        Iterator iter = this.iterator();
        while (iter.hasNext()) {
            ++number;
            iter.next();
        }
        return number;
    }

    @Override
    public int hashCode() {
        // Hashes the Reference key object itself, not its referent, and skips entries with a null
        // key; one entry with key hash 6 and value hash 3 adds 6 ^ 3 = 5.
        int result = 0;
        Iterator iter = this.entries.iterator();
        while (iter.hasNext()) {
            Map.Entry next = (Map.Entry)iter.next();
            Reference key = (Reference)next.getKey();
            if (key == null) continue;
            Object value = next.getValue();
            result += key.hashCode() ^ (value == null ? 0 : value.hashCode());
        }
        return result;
    }

    @Override
    public boolean isEmpty() {
        return !this.iterator().hasNext();
    }

    @Override
    public boolean remove(Object o) {
        // Runs on every call, even when o turns out not to be a Map.Entry.
        this.owner.expungeStaleEntries();
        if (!(o instanceof Map.Entry)) return false;
        Map.Entry e = (Map.Entry)o;
        Object val = e.getValue();
        IdentityWeakRef ref = new IdentityWeakRef(e.getKey());
        // A null from get means either no mapping or a null value; containsKey tells them apart,
        // so a null-valued entry is removed only when the given entry's value is null too.
        if (this.owner.backingMap.get(ref) == null) {
            if (val != null) return false;
            if (!this.owner.backingMap.containsKey(ref)) return false;
            this.owner.backingMap.remove(ref);
            return true;
        }
        // With a non-null stored value, removal needs stored.equals(given value), so a null given
        // value never matches here.
        if (this.owner.backingMap.get(ref).equals(val)) {
            this.owner.backingMap.remove(ref);
            return true;
        }
        return false;
    }
}
