/*
 * Package-private, empty subclass of StringDecoder with no own members.
 */
package com.obmebex.automation;

class Worker extends StringDecoder {}
