/*
 * Declares nothing; its whole behavior is inherited from StringDecoder.
 */
package com.obmebex.automation;

class LogStrings extends StringDecoder {}
