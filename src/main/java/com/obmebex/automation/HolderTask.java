package com.obmebex.automation;

class HolderTask implements Runnable {
    final ComponentLocator3 locator;

	HolderTask(ComponentLocator3 locator3) {
	    this.locator = locator3;
	}
	
	@Override
	public void run() {
	}
}
