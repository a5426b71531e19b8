/*
 * Package-private StringDecoder subclass that adds no members of its own.
 */
package com.obmebex.automation;

class StringCipher extends StringDecoder {}
