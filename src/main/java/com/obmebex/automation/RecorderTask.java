/*
 * Runnable that keeps the ComponentLocator3 passed at construction.
 */
package com.obmebex.automation;

class RecorderTask implements Runnable {

	
	final ComponentLocator3 owner;

	RecorderTask(ComponentLocator3 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
	}
}
