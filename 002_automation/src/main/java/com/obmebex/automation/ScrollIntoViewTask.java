/*
 * Runnable that asks SwingAutomationBridge.getCellBounds for one cell's rectangle and scrolls the
 * component until that rectangle is visible. Success is reported by setting the one-element
 * scrolled array, which lets the caller read the outcome after the task runs elsewhere. If the
 * cell is already fully visible, the task returns without setting the flag.
 */
package com.obmebex.automation;

import java.awt.Container;
import java.awt.Rectangle;
import java.lang.reflect.Method;

import javax.swing.JComponent;

// Scrolls the rect for a given cell/row into view.
class ScrollIntoViewTask implements Runnable {
	final int x, y;
	final Object component;
	final boolean[] scrolled;
	final SwingAutomationBridge locator;
	ScrollIntoViewTask(SwingAutomationBridge locator, 
			int x, int y, Object component, boolean[] scrolled) {
		this.locator = locator;
		this.x = x;
		this.y = y;
		this.component = component;
		this.scrolled = scrolled;
	}
	@Override
	public void run() {
		try {
			Rectangle bounds = null;
			// A negative y means a row-only lookup passed as -1; a negative x leaves bounds null
			// so nothing is scrolled.
			if (x >= 0 && y >= 0) {
				bounds = locator.getCellBounds(component, x, y);
			} else if (x >= 0 && y < 0) {
				bounds = locator.getCellBounds(component, x, -1);
			}
			if (bounds == null) return;
			if (!(component instanceof JComponent)) return;
			JComponent immediate = (JComponent) component;
			Rectangle visible = immediate.getVisibleRect();
			if (visible != null && visible.contains(bounds)) {
				ConsoleLogger.logDebug(
					SocketListenerThread.xorWithCallerName(""));
				return;
			}
			ConsoleLogger.logDebug(
				SocketListenerThread.xorWithCallerName("")
					+ bounds);
			immediate.scrollRectToVisible(bounds);
			// Loads an enum type through the component's class loader, picks a constant by name or
			// else the first, and invokes a method taking two ints and that enum; any failure is
			// ignored so the plain scroll above stands.
			try {
				Class<?> policyCls = Class.forName(
					SocketListenerThread.xorWithCallerName(""),
					true, component.getClass().getClassLoader());
				if (policyCls != null && policyCls.isEnum()) {
					Object[] consts = policyCls.getEnumConstants();
					Object picked = consts[0];
					for (Object e : consts) {
						if (SocketListenerThread.xorWithCallerName("")
								.equals(e.toString())) {
							picked = e;
							break;
						}
					}
					Method m = component.getClass().getMethod(
						SocketListenerThread.xorWithCallerName(""),
						int.class, int.class, policyCls);
					// Clamps a row-only request to 0, since the reflective call takes a
					// non-negative second coordinate.
					int safeY = Math.max(0, y);
					m.invoke(component, x, safeY, picked);
				}
			} catch (Exception ignore) {
			}
			Container parent = immediate.getParent();
			if (parent != null) {
				parent.validate();
			}
			scrolled[0] = true;
		} catch (Exception ex) {
			ConsoleLogger.logDebug(SocketListenerThread.xorWithCallerName("") + ex.getMessage());
		}
	}
}
