/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.obmebex.automation;

class EmptyMarker {
}
