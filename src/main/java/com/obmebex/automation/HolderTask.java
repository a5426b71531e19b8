/*
 * Runnable that keeps the ComponentLocator3 it is given; running it does nothing.
 */
package com.obmebex.automation;

class HolderTask implements Runnable {
    final ComponentLocator3 locator;

	HolderTask(ComponentLocator3 locator) {
	    this.locator = locator;
	}
	
	@Override
	public void run() {
	}
}
