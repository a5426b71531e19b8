/*
 * Runnable that calls one automation's execute method on whatever thread starts it, logging and
 * printing any Throwable instead of letting it escape.
 */
package com.obmebex.automation;

class AutomationRunner implements Runnable {

  final IndeedAutomation automation;

  AutomationRunner(IndeedAutomation automation) {
    this.automation = automation;
  }

  @Override
  public void run() {
    try {
      automation.execute();
    } catch (Throwable throwable) {
      Log.logError(WeakIdentityMap.resolveKey(""));
      throwable.printStackTrace();
    }
  }
}
