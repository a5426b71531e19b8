/*
 * Runs as a Runnable that registers windows and then starts the poller, but only while the
 * automation's shared static poller is still unset; an interruption is only logged.
 */
package com.obmebex.automation;

class AutomationStarter implements Runnable {
	final IndeedAutomation automation;

	AutomationStarter(IndeedAutomation automation) {
		this.automation = automation;
	}

	@Override
	public void run() {
		if (IndeedAutomation.poller == null) {
			try {
				automation.registerWindows();
				automation.startPoller();
			} catch (InterruptedException e) {
				Logger.logMessage(WeakKeyMap.decode(""));
				e
						.printStackTrace();
			}
		}

	}
}
