/*
 * Wraps an EdtInvoker built from the caller's result and error arrays and counts the latch down
 * after it runs. Because countDown comes after run, a thread that awaited the latch sees whatever
 * EdtInvoker stored in those arrays.
 */
package com.obmebex.automation.awtmonitor;

import java.util.concurrent.CountDownLatch;

/** Runs an action on the JavaFX application thread, as EdtInvoker does, and lets the waiting caller go on. */
class LatchedTaskRunner implements Runnable {
    final EdtInvoker invoker;
    final CountDownLatch latch;

    LatchedTaskRunner(Object[] results, ThrowingAction action, Throwable[] error, CountDownLatch latch) {
        this.invoker = new EdtInvoker(results, action, error);
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            invoker.run();
        } finally {
            latch.countDown();
        }
    }
}
