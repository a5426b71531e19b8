/*
 * Runnable that runs one component query at a screen point and stores the result in the first slot
 * of a caller-supplied array, so the caller can read it after run returns.
 */
package com.obmebex.automation;

import java.awt.Component;

class AccessQueryTask implements Runnable {
	final int pointY;
	final Component component;
	final int pointX;
	final Object[][] result;
	final ComponentProperties owner;

	@Override
	public void run() {
		// Only slot 0 of the shared result array is written, and it is overwritten on each run.
		this.result[0] = ComponentProperties.dispatchQuery((NCExpandedTreePanelUiDispatch) (Object) this.owner, this.component, this.pointX, this.pointY);
	}

	AccessQueryTask(ComponentProperties owner, Object[][] result, Component component, int pointX, int pointY) {
		int y = pointY;
		this.owner = owner;
		this.result = result;
		this.component = component;
		this.pointX = pointX;
		this.pointY = y;
	}
}
