package com.obmebex.automation.awtmonitor;

import com.obmebex.automation.StringDecoder;

public class Internals extends StringDecoder {
    /** No part holds a body for this; where the other parts reach this branch they go on as if false. */
    public static boolean hasBlockedProperty() {
        return false;
    }
}
