/*
 * Serves as a diagnostic bridge rather than a locator. It accepts only Swing components whose
 * class name matches decoded names and ignores property writes. findAt writes to the debug log the
 * component's class, bounds, child count and the value of every declared field up its class chain,
 * then returns null. All output goes through ConsoleLogger.logDebug, so nothing appears unless
 * debug logging is enabled.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;

import javax.swing.JComponent;

public class ComponentFieldDumper implements NativeBridge {

	@Override
	public boolean isSupported(Object component) {
		if (component instanceof JComponent) {
			String className = component.getClass().getName();
			// The first name must equal the class name exactly, while the second only needs to
			// occur somewhere in it; objects that are not JComponents never reach this test.
			return LabelDecoder.decode("").equals(className) || className.contains(NameDecoder.decode(""));
		}
		return false;
	}

	@Override
	public void setProperty(Object component, String name, Object value) {
	}

	@Override
	public String getName2() {
		return NameDecoder.decode("");
	}

	@Override
	public String describe(Object component) {
		return "";
	}

	@Override
	public Object[] findChildren(Object component, String type) {
		return null;
	}

	/** Dumps the component's declared fields to the debug log. */
	@Override
	public Object[] findAt(Component base, int x, int y) {
		ConsoleLogger.logDebug(LabelDecoder.decode(""));
		ConsoleLogger.logDebug(NameDecoder.decode("") + base.getClass().getName());
		ConsoleLogger.logDebug(LabelDecoder.decode("") + base.getBounds());
		if (base instanceof Container) ConsoleLogger.logDebug(NameDecoder.decode("") + ((Container)base).getComponentCount());

		try {
			Class cls = base.getClass();	  
			// Walks from the concrete class upward and stops before Object. Classes whose names
			// start with a decoded prefix are skipped, except one class matched by exact name.
			while (cls != null && cls != Object.class) {
				if (cls.getName().startsWith(LabelDecoder.decode("")) && !cls.getName().equals(NameDecoder.decode(""))) {
					cls = cls.getSuperclass();
					continue;
				}
				ConsoleLogger.logDebug(LabelDecoder.decode("") + cls.getName());

				Field[] fields = cls.getDeclaredFields();
				for (Field field: fields) {
					// Makes private fields readable; a failure on one field is caught inside the
					// loop so the remaining fields are still logged.
					field.setAccessible(true);
					try {
						String value = "" + field.get(base);
						int maxLen = 100;
						// Values longer than 100 characters are cut, so a 250-character toString
						// logs its first 100 characters plus a decoded suffix.
						if (value.length() > maxLen) value = value.substring(0, maxLen) + NameDecoder.decode("");
						ConsoleLogger.logDebug(LabelDecoder.decode("") + field.getName() + 
								NameDecoder.decode("") + field.getType().getSimpleName() + LabelDecoder.decode("") + value);
					} catch (Exception ex) {
						ConsoleLogger.logDebug(NameDecoder.decode("") + field.getName() + LabelDecoder.decode("") + 
								ex.getMessage() + NameDecoder.decode(""));
					}
				}
				cls = cls.getSuperclass();
			}	  
		} catch (Exception e) {
			ConsoleLogger.logDebug(LabelDecoder.decode("") + e.getMessage());
		}
		ConsoleLogger.logDebug(NameDecoder.decode(""));		
		return null;
	}


}
