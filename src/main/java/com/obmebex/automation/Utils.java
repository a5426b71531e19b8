/*
 * Adds no members; everything here is inherited from StringDecoder.
 */
package com.obmebex.automation;

class Utils extends StringDecoder {}
