/*
 * Adds nothing to StringDecoder; it has no fields or methods.
 */
package com.obmebex.automation;

class TempInspectableObject extends StringDecoder {}
