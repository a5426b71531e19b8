package com.obmebex.automation;

class TextDecoder extends StringDecoder {}
