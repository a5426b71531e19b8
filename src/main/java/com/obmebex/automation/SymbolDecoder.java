/*
 * Public, empty subclass; all of its behavior comes from StringDecoder.
 */
package com.obmebex.automation;

public class SymbolDecoder extends StringDecoder {}
