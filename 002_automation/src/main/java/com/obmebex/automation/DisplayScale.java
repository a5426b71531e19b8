/*
 * Computes horizontal and vertical factors for converting screen coordinates, caches them, and
 * multiplies a Rectangle's fields by them in place. There are two sets of factors. One is the
 * ratio of the default display mode size to the toolkit screen size. The native one is read
 * through reflection, and only when a flag, also fetched reflectively, reports scaling as enabled.
 * Each factor lives in a static field where zero means not yet computed.
 */
package com.obmebex.automation;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DisplayScale  {
	/**
	 * Cached factors; zero marks a value still to be computed.
	 */
	private static double heightScale=0;
	private static double widthScale=0;
	private static double nativeHeightScale=0;
	private static double nativeWidthScale=0;
	/**
	 * Once true, the flag stays cached; a false result is looked up again on the next call.
	 */
	private static boolean scalingEnabled = false;
	private static boolean isNativeScalingAvailable() {
		// Only a true flag short-circuits, so while it is false the reflective lookup repeats on
		// every call.
		if (DisplayScale.scalingEnabled) {
			return DisplayScale.scalingEnabled;
		}
		try {
			// A static factory is looked up and invoked, a field is read from its result, and a
			// no-argument method on that field's value returns the flag; every name comes from a
			// decoded string.
			final Method factoryMethod = ReflectionHelper.loadMethod(WeakKeyMap.decode(""), WeakKeyMap.decode(""), null);
			final Object instance = factoryMethod.invoke(null, new Object[0]);
			final Object fieldValue = ReflectionHelper.findField(instance.getClass(), WeakKeyMap.decode("")).get(instance);
			DisplayScale.scalingEnabled = (Boolean) ReflectionHelper.findMethod(fieldValue.getClass(), WeakKeyMap.decode(""), null).invoke(fieldValue, new Object[0]);
		} catch (NoSuchFieldException e) {
			// Reflection failures are logged and leave the flag unchanged.
			Logger.logMessage("" + e);
		} catch (IllegalArgumentException e) {
			Logger.logMessage("" + e);
		} catch (IllegalAccessException e) {
			Logger.logMessage("" + e);
		} catch (InvocationTargetException e) {
			Logger.logMessage("" + e);
		} catch (NoSuchMethodException e) {
			Logger.logMessage("" + e);
		}
		Logger.logDebug(WeakKeyMap.decode("") + DisplayScale.scalingEnabled);
		return DisplayScale.scalingEnabled;
	}
	private static double getNativeHeightScale() {
		// A zero read result is returned as 1 but not stored, so the next call reads again.
		if (DisplayScale.nativeHeightScale == 0) {
			DisplayScale.nativeHeightScale = DisplayScale.readNativeHeightScale();
			if (DisplayScale.nativeHeightScale == 0){
				return 1;
			}
		}
		return DisplayScale.nativeHeightScale;
	}
	/**
	 * Scales the given rectangle in place and returns the same instance.
	 */
	public static Rectangle scaleRectangle(Rectangle rect) {
		return applyScale(rect,getWidthScale(),getHeightScale());
	}
	public static Rectangle scaleRectangleNative(Rectangle rect) {
		return applyScale(rect,getNativeWidthScale(),getNativeHeightScale());
	}
	/**
	 * Each product is truncated toward zero by the int cast; for example x 101 with factor 1.5
	 * gives 151.5, stored as 151.
	 */
	private static Rectangle applyScale(Rectangle rect, double widthScale, double heightScale) {
		rect.x = (int)(rect.x * widthScale);
		rect.width = (int)(rect.width * widthScale );
		rect.y = (int)(rect.y*heightScale); 
		rect.height = (int)(rect.height*heightScale);
		return rect;
	}
	public static double getHeightScale () {
		if(DisplayScale.heightScale==0) {
			DisplayScale.heightScale = DisplayScale.computeHeightScale();
		}
		return DisplayScale.heightScale;
	}
	private static double getWidthScale () {
		if( DisplayScale.widthScale == 0) {
			DisplayScale.widthScale = DisplayScale.computeWidthScale();
		}
		return DisplayScale.widthScale;
	}
	/**
	 * Ratio of display mode width to toolkit screen width; for example a 2880 pixel mode against a
	 * reported 1440 gives 2.0. It falls back to 1 if a called method is missing at run time.
	 */
	private static double computeWidthScale() {
		try {
			final DisplayMode mode =  GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
			final Dimension dim =  Toolkit.getDefaultToolkit().getScreenSize();
			return mode.getWidth()/dim.getWidth();
		} catch (NoSuchMethodError e) {
			return 1;
		}
	}
	private static double computeHeightScale() {
		try {
			final DisplayMode mode =  GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
			final Dimension dim =  Toolkit.getDefaultToolkit().getScreenSize();
			return mode.getHeight()/dim.getHeight();
		} catch (NoSuchMethodError e) {
			return 1;
		}
	}
	/**
	 * Returns 0 when native scaling is off, when a lookup yields null, or when any caught
	 * reflective step fails; getNativeWidthScale turns that 0 into 1.
	 */
	private static double readNativeWidthScale() {
		if (!DisplayScale.isNativeScalingAvailable()) {
			return 0;
		}
		try {
			final Method factoryMethod = ReflectionHelper.loadMethodQuietly(WeakKeyMap.decode(""), WeakKeyMap.decode(""), new Class[0]);
			if (factoryMethod == null) {
				return 0;
			}
			final Object instance = factoryMethod.invoke(null,
					new Object[0]);
			final Method scaleMethod = ReflectionHelper.loadMethodQuietly(WeakKeyMap.decode(""), WeakKeyMap.decode(""), new Class[0]);
			if (scaleMethod == null || instance == null) {
				return 0;
			}
			// The result may be any Number and is widened to double.
			return ((Number) scaleMethod.invoke(instance, new Object[0])).doubleValue();
		} catch (ExceptionInInitializerError eiie) {
		} catch (NoClassDefFoundError ncdfe) {
		} catch (IllegalAccessException iae) {
		} catch (IllegalArgumentException iae) {
		} catch (InvocationTargetException ite) {
		}
		return 0;
	}
	/**
	 * Caches a nonzero native factor; a zero read is reported as 1 and retried on the next call.
	 */
	private static double getNativeWidthScale() {
		if (DisplayScale.nativeWidthScale == 0) {
			DisplayScale.nativeWidthScale = DisplayScale.readNativeWidthScale();
			if (DisplayScale.nativeWidthScale == 0){
				return 1;
			}
		}
		return DisplayScale.nativeWidthScale;
	}
	/**
	 * Same steps as readNativeWidthScale, with its own decoded lookups.
	 */
	private static double readNativeHeightScale() {
		if (!DisplayScale.isNativeScalingAvailable()) {
			return 0;
		}
		try {
			final Method factoryMethod = ReflectionHelper.loadMethodQuietly(WeakKeyMap.decode(""), WeakKeyMap.decode(""), new Class[0]);
			if (factoryMethod == null) {
				return 0;
			}
			final Object instance = factoryMethod.invoke(null,
					new Object[0]);
			final Method scaleMethod = ReflectionHelper.loadMethodQuietly(WeakKeyMap.decode(""), WeakKeyMap.decode(""), new Class[0]);
			if (scaleMethod == null || instance == null) {
				return 0;
			}
			return ((Number) scaleMethod.invoke(instance, new Object[0])).doubleValue();
		} catch (ExceptionInInitializerError eiie) {
		} catch (NoClassDefFoundError ncdfe) {
		} catch (IllegalAccessException iae) {
		} catch (IllegalArgumentException iae) {
		} catch (InvocationTargetException ite) {
		}
		return 0;
	}
}
