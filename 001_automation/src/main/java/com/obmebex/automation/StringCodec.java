package com.obmebex.automation;

class StringCodec extends StringDecoder {}
