/*
 * Public subclass of StringDecoder that adds no members of its own.
 */
package com.obmebex.automation;

public class StringCodec extends StringDecoder {}
