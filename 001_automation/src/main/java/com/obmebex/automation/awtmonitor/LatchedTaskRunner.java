package com.obmebex.automation.awtmonitor;

import java.util.concurrent.CountDownLatch;

/** Runs an action on the JavaFX application thread and lets the waiting caller go on. */
class LatchedTaskRunner implements Runnable {
    final Object[] results;
    final ThrowingAction action;
    final Throwable[] error;
    final CountDownLatch latch;

    LatchedTaskRunner(Object[] results, ThrowingAction action, Throwable[] error, CountDownLatch latch) {
        this.results = results;
        this.action = action;
        this.error = error;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            results[0] = action.call();
        } catch (Throwable t) {
            error[0] = t;
        } finally {
            latch.countDown();
        }
    }
}
