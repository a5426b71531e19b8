/*
 * Wraps one deferred call to ClickAutomationListener.performAction as a Runnable, keeping the
 * target and descriptor until run and bracketing the call with SecManager.Disable and Enable.
 */
package com.obmebex.automation;

class TabActionRunnable implements Runnable {
    final Object target;
    final LabelledFilter descriptor;
    final ClickAutomationListener owner;

    TabActionRunnable(ClickAutomationListener _owner, Object _target, LabelledFilter _descriptor) {
        owner = _owner;
        target = _target;
        descriptor = _descriptor;
    }

    @Override
    public void run() {
        SecManager.Disable();
        try {
            owner.performAction(target, descriptor);
        }
        finally {
            // Sits in finally so Enable always follows Disable, even when performAction throws.
            SecManager.Enable();
        }
    }
}
