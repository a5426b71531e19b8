/*
 * Empty package-private subclass that inherits all of StringDecoder's members.
 */
package com.obmebex.automation;

class SystemInfo extends StringDecoder {}
