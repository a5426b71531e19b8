package com.obmebex.automation.awtmonitor;

/** A task that ComponentWatcher runs on the JavaFX application thread. */
interface ThrowingAction extends ThrowingSupplier {
}
