/*
 * Empty public subclass, so Filter's call to TextDecoder.decodeForCaller runs a static method
 * inherited from StringDecoder.
 */
package com.obmebex.automation;

public class TextDecoder extends StringDecoder {}
