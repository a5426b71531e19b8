/*
 * Declares nothing; every member it has comes from StringDecoder.
 */
package com.obmebex.automation;

class Strings extends StringDecoder {}
