/*
 * Runnable that holds a SwingAutomationBridge reference and has an empty run body.
 */
package com.obmebex.automation;

class OwnerTask
implements Runnable {
    final SwingAutomationBridge owner;

    OwnerTask(SwingAutomationBridge owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
    }
}
