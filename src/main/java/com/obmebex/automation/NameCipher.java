/*
 * An empty package-private subclass of StringDecoder with no members.
 */
package com.obmebex.automation;

class NameCipher extends StringDecoder {}
