/*
 * Runnable that calls the automation's waitForStart so the wait can run on its own thread; any
 * Throwable is logged and its stack trace printed rather than thrown.
 */
package com.obmebex.automation;

/**
 * A class which waits for the automation to start.
 */
class AutomationWaiter implements Runnable {

    AutomationWaiter(IndeedAutomation automation) {
        this.automation = automation;
    }

    final IndeedAutomation automation;

    @Override
    public void run() {
        try {
            automation.waitForStart();
        } catch (Throwable t) {
            Log.logInfo(IdentityWeakRef.decodeString(""));
            t.printStackTrace();
        }
    }
}
