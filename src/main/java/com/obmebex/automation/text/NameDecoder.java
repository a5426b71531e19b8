/*
 * Public subclass in the text package that adds nothing to StringDecoder.
 */
package com.obmebex.automation.text;

import com.obmebex.automation.StringDecoder;

public class NameDecoder extends StringDecoder {}
