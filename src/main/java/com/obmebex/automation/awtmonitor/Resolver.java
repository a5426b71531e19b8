/*
 * Public awtmonitor subclass of StringDecoder that declares nothing itself.
 */
package com.obmebex.automation.awtmonitor;

import com.obmebex.automation.StringDecoder;

public class Resolver extends StringDecoder {}
