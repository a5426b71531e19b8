/*
 * Converts rectangles between the coordinates the JVM reports and real screen pixels by
 * multiplying x and width by a horizontal factor and y and height by a vertical one.
 * scaleRectangleToScreen uses the ratio of the display mode size to the toolkit screen size,
 * computed once and cached in static fields. scaleRectangleReflected uses factors fetched through
 * reflective calls, gated by a reflective probe, and falls back to 1.0 while they are unavailable.
 * In each cache a value of 0 means not yet known, so a ratio that computes to 0 is recomputed on
 * every call.
 */
package com.obmebex.automation;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ScreenScaling {

  private static double cachedScaleX = 0;
  private static double cachedScaleY = 0;
  private static double reflectedScaleX = 0;
  private static double reflectedScaleY = 0;
  /**
   * Caches only a successful probe: a false result is not remembered, so a failing probe is
   * repeated, and logged, on each later call.
   */
  private static boolean probeResult = false;

  private static double reflectScaleX() {
    if (!canUseReflection()) {
      return 0.0;
    }

    try {
      Method m1 = Reflection.findMethod(WeakIdentityMap.resolveKey(""), WeakIdentityMap.resolveKey(""),
          new Class[0]);
      if (m1 == null) {
        return 0.0;
      }
      // The second method is called on the object the first returns, and its numeric result
      // becomes the factor; a missing method or a null object gives 0.0.
      Object value = m1.invoke(null, new Object[0]); // static call, no receiver
      Method m2 = Reflection.findMethod(WeakIdentityMap.resolveKey(""), WeakIdentityMap.resolveKey(""),
          new Class[0]);
      if (m2 == null || value == null) {
        return 0.0;
      }
      return ((Number) m2.invoke(value, new Object[0])).doubleValue();
    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
        | ExceptionInInitializerError | NoClassDefFoundError e) {
      // Reflection and linkage failures all map to 0.0, which callers read as unavailable.
      return 0.0;
    }
  }

  private static double reflectScaleY() {
    if (!canUseReflection()) {
      return 0.0;
    }

    try {
      Method m1 = Reflection.findMethod(WeakIdentityMap.resolveKey(""), WeakIdentityMap.resolveKey(""),
          new Class[0]);
      if (m1 == null) {
        return 0.0;
      }
      Object value = m1.invoke(null, new Object[0]); // static call, no receiver
      Method m2 = Reflection.findMethod(WeakIdentityMap.resolveKey(""), WeakIdentityMap.resolveKey(""),
          new Class[0]);
      if (m2 == null || value == null) {
        return 0.0;
      }
      return ((Number) m2.invoke(value, new Object[0])).doubleValue();
    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
        | ExceptionInInitializerError | NoClassDefFoundError e) {
      return 0.0;
    }
  }

  private static boolean canUseReflection() {
    if (probeResult) {
      return probeResult;
    }

    try {
      Method m1 = Reflection.findMethodVerbose(WeakIdentityMap.resolveKey(""),
          WeakIdentityMap.resolveKey(""), null);
      // The probe chains three lookups: the result of a no-argument method, a declared field read
      // from that result, then a boolean method called on the field's value.
      Object instance = m1.invoke(null, new Object[] {});
      Field f1 = Reflection.findDeclaredField(instance.getClass(), WeakIdentityMap.resolveKey(""));
      Object fieldValue = f1.get(instance);

      Method m2 = Reflection.getPublicMethod(fieldValue.getClass(),
          WeakIdentityMap.resolveKey(""), null);
      probeResult = (boolean) m2.invoke(fieldValue, new Object[] {});
    } catch (NoSuchFieldException e) {
      Log.logError("" + e);
    } catch (IllegalArgumentException e) {
      Log.logError("" + e);
    } catch (IllegalAccessException e) {
      Log.logError("" + e);
    } catch (InvocationTargetException e) {
      Log.logError("" + e);
    } catch (NoSuchMethodException e) {
      Log.logError("" + e);
    }
    // Logs the outcome each time the probe actually runs, whether it succeeded or not.
    Log.logWarn(WeakIdentityMap.resolveKey("") + probeResult);
    return probeResult;
  }

  /**
   * Returns horizontal ratio: (real screen resolution) / (screen resolution JVM reports, adjusted
   * to current scaling settings).
   */
  private static double getWidthScaleX() {
    if (cachedScaleX == 0.0) {
      // Computed lazily on first use; for example, a display mode width of 2880 against a toolkit
      // width of 1920 caches 1.5.
      cachedScaleX = computeWidthRatio();
    }
    return cachedScaleX;
  }

  /**
   * Returns vertical ratio: (real screen resolution) / (screen resolution JVM reports, adjusted to
   * current scaling settings).
   */
  public static double getHeightScaleY() {
    if (cachedScaleY == 0.0) {
      cachedScaleY = computeHeightRatio();
    }
    return cachedScaleY;
  }

  /**
   * Returns the horizontal scale read via reflection, or 1.0 while it is not available.
   */
  private static double getReflectedScaleX() {
    if (reflectedScaleX == 0.0) {
      reflectedScaleX = reflectScaleX();
      // The 0.0 stays in the field, so the next call retries the reflective lookup instead of
      // caching 1.0.
      if (reflectedScaleX == 0.0) {
        return 1.0;
      }
    }
    return reflectedScaleX;
  }

  /**
   * Returns the vertical scale read via reflection, or 1.0 while it is not available.
   */
  private static double getReflectedScaleY() {
    if (reflectedScaleY == 0.0) {
      reflectedScaleY = reflectScaleY();
      if (reflectedScaleY == 0.0) {
        return 1.0;
      }
    }
    return reflectedScaleY;
  }

  private static double computeWidthRatio() {
    try {
      var graphicsDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
      DisplayMode mode = graphicsDevice.getDisplayMode();
      Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
      return ((double) mode.getWidth()) / dim.getWidth();
    } catch (NoSuchMethodError e) {
      return 1.0;
    }
  }

  private static double computeHeightRatio() {
    try {
      var graphicsDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
      DisplayMode mode = graphicsDevice.getDisplayMode();
      Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
      return ((double) mode.getHeight()) / dim.getHeight();
    } catch (NoSuchMethodError e) {
      return 1.0;
    }
  }

  public static Rectangle scaleRectangleToScreen(Rectangle r) {
    return scaleRectangle(r, getWidthScaleX(), getHeightScaleY());
  }

  public static Rectangle scaleRectangleReflected(Rectangle r) {
    return scaleRectangle(r, getReflectedScaleX(), getReflectedScaleY());
  }

  private static Rectangle scaleRectangle(Rectangle r, double scaleX, double scaleY) {
    // Mutates and returns the caller's rectangle. Compound assignment casts each product back to
    // int, truncating toward zero: x=3 at scale 1.5 becomes 4, not 4.5 or 5.
    r.x *= scaleX;
    r.width *= scaleX;

    r.y *= scaleY;
    r.height *= scaleY;

    return r;
  }
}
