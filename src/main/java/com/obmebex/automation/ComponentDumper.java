package com.obmebex.automation;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;

import javax.swing.JComponent;

/**
 * Component dumper handler. This handler logs the fields of matching Swing components.
 */
public class ComponentDumper implements Accessor {

	/*
	 * Returns the name of the handler
	 */
	@Override
	public String getHandlerName() {
		return Messages.Resolver.lookupName("");
	}

	/**
	 * Logs the component and the fields of its class hierarchy.
	 * 
	 * @param c
	 *            the c
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * 
	 * @return always null
	 */
	@Override
	public Object[] hitTest(Component c, int x, int y) {
		Log.logDebug(WeakKeyMap.decryptString(""));
		Log.logDebug(Messages.Resolver.lookupName("") + c.getClass().getName());
		Log.logDebug(WeakKeyMap.decryptString("") + c.getBounds());
		if (c instanceof Container) {
			Log.logDebug(Messages.Resolver.lookupName("") + ((Container) c).getComponentCount());
		}
		try {
			for (Class<?> clazz = c.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
				if (clazz.getName().startsWith(WeakKeyMap.decryptString("")) && !clazz.getName().equals(Messages.Resolver.lookupName(""))) {
					continue;
				}
				Log.logDebug(WeakKeyMap.decryptString("") + clazz.getName());
				for (Field field : clazz.getDeclaredFields()) {
					field.setAccessible(true);
					try {
						Object value = field.get(c);
						String text = String.valueOf(value);
						if (text.length() > 100) {
							text = new StringBuilder().insert(0, text.substring(0, 100)).append(Messages.Resolver.lookupName("")).toString();
						}
						Log.logDebug(WeakKeyMap.decryptString("") + field.getName() + Messages.Resolver.lookupName("")
								+ field.getType().getSimpleName() + WeakKeyMap.decryptString("") + text);
					} catch (Exception e) {
						Log.logDebug(Messages.Resolver.lookupName("") + field.getName() + WeakKeyMap.decryptString("")
								+ e.getMessage() + Messages.Resolver.lookupName(""));
					}
				}
			}
		} catch (Exception e) {
			Log.logDebug(WeakKeyMap.decryptString("") + e.getMessage());
		}
		Log.logDebug(Messages.Resolver.lookupName(""));
		return null;
	}

	@Override
	public String describeComponent(Object reference) {
		return "";
	}

	/*
	 * Accepts Swing components whose class name matches
	 */
	@Override
	public boolean accepts(Object h) {
		if (h instanceof JComponent) {
			String cl = h.getClass().getName();
			if (WeakKeyMap.decryptString("").equals(cl)) {
				return true;
			}

			if (!cl.contains(Messages.Resolver.lookupName(""))) {
				return false;
			}

			return true;
		}

		return false;
	}

	@Override
	public Object[] getProperty(Object object, String property) {
		return null;
	}

	/**
	 * Sets the property.
	 * 
	 * @param reference
	 *            the control
	 * @param property
	 *            the property name
	 * @param value
	 *            the property value
	 */
	@Override
	public void setProperty(Object reference, String property, Object value) {
	}

}
