/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.obmebex.automation.awtmonitor;

class Placeholder {}
