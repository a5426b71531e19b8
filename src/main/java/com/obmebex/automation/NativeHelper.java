/*
 * Declares NativeHelper, a public class with no fields or methods.
 */
package com.obmebex.automation;

public class NativeHelper
{
}
