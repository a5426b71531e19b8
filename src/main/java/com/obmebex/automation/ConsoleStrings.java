/*
 * Adds no members of its own; all behavior is inherited from StringDecoder.
 */
package com.obmebex.automation;

class ConsoleStrings extends StringDecoder {}
