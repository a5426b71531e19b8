/*
 * Declares an empty package-private class with no members.
 */
package com.obmebex.automation;

class Placeholder {
	
}
