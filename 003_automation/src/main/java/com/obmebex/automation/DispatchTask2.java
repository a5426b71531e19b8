/*
 * Wraps one bounds lookup as a Runnable: run passes the dispatcher, target and method name to
 * BoundsDispatcher.readBounds and stores the rectangle in the caller's array.
 */
package com.obmebex.automation;

import java.awt.Rectangle;

class DispatchTask2 implements Runnable {
    /**
     * One-element holder shared with the creator, which reads the answer from index 0 once run has
     * finished.
     */
    final Rectangle[] result;
    final Object target;
    final String methodName;
    final BoundsDispatcher dispatcher;
    
    DispatchTask2(BoundsDispatcher dispatcher, Rectangle[] result, Object target, String methodName) {
        this.dispatcher = dispatcher;
        this.result = result;
        this.target = target;
        this.methodName = methodName;
    }

    public void run() {
        this.result[0] = BoundsDispatcher.readBounds((NCExpandedTreePanelUiDispatch) (Object) dispatcher,
            target, methodName);
    }
}
