/*
 * Weak reference whose equality is referent identity. It stores the referent's identity hash at
 * construction, so the hash stays the same after the referent is collected.
 */
package com.obmebex.automation;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class IdentityWeakReference extends WeakReference
{
	private final int hash_; // pre-stored hash value

	public IdentityWeakReference(Object k) {
		super(k);
		hash_ = System.identityHashCode(k);
	}

	public IdentityWeakReference(Object k, ReferenceQueue q) {
		super(k, q);
		hash_ = System.identityHashCode(k);
	}

	public boolean equals(Object o2) {
		if (this == o2) return true;
		if (o2 == null || !getClass().equals(o2.getClass()))
			return false;
		// Only the same referent object counts as equal; equals() on the referents is never
		// consulted.
		return this.get() == ((IdentityWeakReference) o2).get();
	}

	public int hashCode() {
		return hash_;
	}
}
