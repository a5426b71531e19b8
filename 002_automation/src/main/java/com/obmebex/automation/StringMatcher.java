/*
 * Tests text against a stored value by a mode picked by comparing kind with decoded names:
 * equality, inequality, contains, prefix, suffix, or a full regular-expression match.
 */
package com.obmebex.automation;

import java.util.regex.Pattern;

public class StringMatcher {
		public String value;
		public String kind;
		public Pattern pattern;
		public boolean matches(String text) {
			// Null text is matched as an empty string.
			if (text == null) {
				text = "";
			}
			if (TextDecoder.decode("").equals(kind)) {
				return text.equals(value);
			}else if (WeakKeyMap.decode("").equals(kind)) {
				return !text.equals(value);
			}else if (TextDecoder.decode("").equals(kind)) {
				return text.contains(value);
			}else if (WeakKeyMap.decode("").equals(kind)) {
				return text.startsWith(value);
			}else if (TextDecoder.decode("").equals(kind)) {
				return text.endsWith(value);
			}else if (WeakKeyMap.decode("").equals(kind)) {
				// The pattern compiles on the first regex match and is then reused for later
				// calls.
				if (pattern == null) {
					pattern = Pattern.compile(value);
				}
				return pattern.matcher(text).matches();
			}
			// A kind that matches none of the names yields false.
			return false;
		}


		public StringMatcher(String kind, String string) {
			this.kind = kind;
			value = string;
		}
	}
