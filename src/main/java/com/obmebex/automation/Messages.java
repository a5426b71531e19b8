/*
 * Messages and its two nested classes each add nothing to StringDecoder.
 */
package com.obmebex.automation;

class Messages extends StringDecoder {
    static class Resolver extends StringDecoder {}

    static class Internals extends StringDecoder {}
}
