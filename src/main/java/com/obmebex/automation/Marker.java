/*
 * Empty package-private class with no members or behaviour of its own.
 */
package com.obmebex.automation;

class Marker {
}
