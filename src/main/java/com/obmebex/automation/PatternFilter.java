/*
 * Inherits everything from StringDecoder and declares no fields or methods.
 */
package com.obmebex.automation;

class PatternFilter extends StringDecoder {}
