/*
 * Package-private subclass of StringDecoder with an empty body.
 */
package com.obmebex.automation;

class TextCipher extends StringDecoder {}
