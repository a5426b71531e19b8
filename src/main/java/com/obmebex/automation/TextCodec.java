/*
 * Public subclass of StringDecoder that declares no members at all.
 */
package com.obmebex.automation;

public class TextCodec extends StringDecoder {}
