/*
 * Runs a ThrowingSupplier and stores its result or thrown failure in slot zero of caller-supplied
 * arrays, which runOnEdt reads after invokeAndWait returns.
 */
package com.obmebex.automation.awtmonitor;

final class EdtInvoker implements Runnable {
    final ThrowingSupplier task;
    final Throwable[] errors;
    final Object[] results;

    EdtInvoker(Object[] results, ThrowingSupplier task, Throwable[] errors) {
        this.results = results;
        this.task = task;
        this.errors = errors;
    }

    @Override
    public void run() {
        try {
            results[0] = task.call();
        } catch (Throwable t) {
            errors[0] = t;
        }
    }
}
