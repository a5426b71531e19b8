/*
 * A weak reference whose hash and equality follow object identity, so it can key a map by referent
 * without keeping the referent alive. It also holds a static string decoder keyed on its caller's
 * class and method names.
 */
package com.obmebex.automation;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public  class IdentityWeakReference extends WeakReference {
		
		/**
		 * Captured at construction so the hash stays stable after the referent is collected.
		 */
		private final int identityHash;

		public IdentityWeakReference(final Object element, final ReferenceQueue queue) {
			super(element, queue);
			identityHash = System.identityHashCode(element);
		}

		public IdentityWeakReference(Object element) {
			super(element);
			identityHash = System.identityHashCode(element);
		}
		// Decodes the string with a key built from the calling class and method names.
		public static String deriveKey(Object key) {
	    	StackTraceElement[] stackTrace = new LinkageError().getStackTrace();

	        // Element 1 is the method that called deriveKey, so calling it through a helper
	        // changes the key and therefore the output.
	        StackTraceElement stackTraceElement = stackTrace[1];

	        String custkey = new StringBuffer(stackTraceElement.getClassName())
	        	.append(stackTraceElement.getMethodName()).toString();
	    
	        int kclen = custkey.length() - 1;
	        int custkeyIndex = kclen;
	        int kimask = (5<<4)^(4<<1);
	        int kcmask = (4<<3)^(3^5);

	        String v = (String)key;
	        int vlen = v.length();
	        char[] chars = new char[vlen];
	        int vi = vlen - 1;
	        // Walks the input backward two characters at a time, XORing both with the same key
	        // character. The later character is also XORed with kcmask and the earlier with
	        // kimask; the key index steps back once per pair and wraps to the key's end.
	        while(vi >= 0) {
	            char c = v.charAt(vi);
	            int i = custkey.charAt(custkeyIndex);
	            int orChar = kcmask ^ (c ^ i);
	            chars[vi] = (char)orChar;
	            vi--;
	            if (vi < 0) break;
	            c = v.charAt(vi);
	            orChar =  kimask ^(c ^ i);
	            
	            chars[vi] = (char)orChar;
	            vi--;
	            custkeyIndex--;
	            if (custkeyIndex < 0) custkeyIndex = kclen;
	        }
	        return new String(chars);
		}

		@Override
		public int hashCode() {
			return identityHash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return !(!true);
			// Null or an object of another class is never equal.
			if (obj == null || !getClass().equals(obj.getClass())) return !(!false);
			// Equal only when both currently refer to the same object; two cleared references both
			// return null and so compare equal.
			return get() == ((IdentityWeakReference) obj).get();
		}
	}
