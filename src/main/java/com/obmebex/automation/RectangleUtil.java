/*
 * Scales rectangles in place and returns them. scaleRectangle multiplies by the ratio of the
 * default screen's display-mode size to the Toolkit screen size, computed once per axis and cached
 * in static fields. unscaleRectangle multiplies by factors read through reflection, used only when
 * isReflectionAvailable reports true, with 1.0 when none are found. A cached 0.0 means "not yet
 * known", so a failed reflective lookup, or a ratio that comes out as 0.0, is tried again on the
 * next call.
 */
package com.obmebex.automation;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RectangleUtil {
    /**
     * Cached display-mode ratios for scaleRectangle; each stays 0.0 until first computed.
     */
    private static double horizontalScale = 0.0;
    private static double verticalScale = 0.0;
    /**
     * Cached reflective factors for unscaleRectangle; each stays 0.0 while unavailable.
     */
    private static double reflectedHorizontalScale = 0.0;
    private static double reflectedVerticalScale = 0.0;
    /**
     * (3 ^ 3) is 0, so this starts false, and only a true result is kept.
     */
    private static boolean reflectionChecked = (3 ^ 3) != 0;

    /**
     * Ratio of display-mode width to Toolkit screen width: 2880 device pixels over a reported 1920
     * gives 1.5. Only NoSuchMethodError falls back to 1.0; other errors such as HeadlessException
     * reach the caller.
     */
    private static double computeWidthScale() {
        try {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gd = ge.getDefaultScreenDevice();
            DisplayMode dm = gd.getDisplayMode();
            Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
            double scaleX = (double) dm.getWidth() / (double) screenDimension.getWidth();
            return scaleX;
        } catch (NoSuchMethodError e) {
            return 1.0;
        }
    }

    /**
     * Returns 1.0 without caching when reflection gives 0.0, so the lookup is repeated next time.
     */
    private static double getVerticalScale() {
        if (reflectedVerticalScale == 0.0) {
            reflectedVerticalScale = reflectVerticalScale();
            if (reflectedVerticalScale == 0.0) {
                return 1.0;
            }
        }

        return reflectedVerticalScale;
    }

    /**
     * Uses the cached display-mode ratios, not the reflective factors that unscaleRectangle uses.
     */
    public static Rectangle scaleRectangle(Rectangle r) {
        return applyScale(r, getHorizontalScaleCached(), getVerticalScaleValue());
    }

    /**
     * Horizontal counterpart of getVerticalScale, with the same uncached 1.0 fallback.
     */
    private static double getHorizontalScale() {
        if (reflectedHorizontalScale == 0.0) {
            reflectedHorizontalScale = reflectScaleFactor();
            if (reflectedHorizontalScale == 0.0) {
                return 1.0;
            }
        }

        return reflectedHorizontalScale;
    }

    /**
     * Vertical counterpart of computeWidthScale, dividing display-mode height by screen height.
     */
    private static double computeHeightScale() {
        try {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gd = ge.getDefaultScreenDevice();
            DisplayMode dm = gd.getDisplayMode();
            Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
            double scaleY = (double) dm.getHeight() / (double) screenDimension.getHeight();
            return scaleY;
        } catch (NoSuchMethodError e) {
            return 1.0;
        }
    }

    /**
     * Calls a no-argument static factory found by class and method name, then a no-argument method
     * on its result, and returns that value as a double; a missing method, a null instance or a
     * caught reflection error gives 0.0.
     */
    private static double reflectScaleFactor() {
        if (!isReflectionAvailable()) {
            return 0.0;
        } else {
            try {
                Method factoryMethod;
                if ((factoryMethod = ReflectionUtils.loadPublicMethod(TextCipher.decode(""),
                        NameCipher.decode(""), new Class[3 ^ 3])) == null) {
                    return 0.0;
                }

                // A null receiver works because the factory is invoked as a static method.
                Object instance = factoryMethod.invoke((Object) null, new Object[2 & 5]);
                Method valueMethod;
                if ((valueMethod = ReflectionUtils.loadPublicMethod(TextCipher.decode(""),
                        NameCipher.decode(""), new Class[3 >> 2])) == null || instance == null) {
                    return 0.0;
                }
                // The value must be a Number, which is widened to double.
                return ((Number) valueMethod.invoke(instance, new Object[3 >> 2])).doubleValue();
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
                    | ExceptionInInitializerError | NoClassDefFoundError e) {
                return 0.0;
            }
        }
    }

    /**
     * Unlike scaleRectangle, this uses the reflective factors, each 1.0 when unavailable.
     */
    public static Rectangle unscaleRectangle(Rectangle r) {
        return applyScale(r, getHorizontalScale(), getVerticalScale());
    }

    private static double getHorizontalScaleCached() {
        if (horizontalScale == 0.0) {
            horizontalScale = computeWidthScale();
        }

        return horizontalScale;
    }

    /**
     * Scales position and size on each axis and truncates toward zero with an int cast: (101, 51,
     * 33, 21) at 1.5 on both axes becomes (151, 76, 49, 31). The argument itself is changed.
     */
    private static Rectangle applyScale(Rectangle r, double horizontalScale, double verticalScale) {
        r.x = (int) ((double) r.x * horizontalScale);
        r.width = (int) ((double) r.width * horizontalScale);
        r.y = (int) ((double) r.y * verticalScale);
        r.height = (int) ((double) r.height * verticalScale);
        return r;
    }

    /**
     * A false result is not kept, so while the check fails it is repeated, and logged, on every
     * call.
     */
    private static boolean isReflectionAvailable() {
        if (reflectionChecked) {
            return reflectionChecked;
        } else {
            try {
                // Reads a boolean flag from a field of the instance returned by a static factory method.
                Method factoryMethod;
                Object instance = (factoryMethod = ReflectionUtils.loadAccessibleMethod(TextCipher.decode(""),
                        NameCipher.decode(""), (Class[]) null))
                        .invoke(null, new Object[2 & 5]);
                Object fieldValue = ReflectionUtils.getAccessibleDeclaredField(instance.getClass(),
                        TextCipher.decode("")).get(instance);
                reflectionChecked = (Boolean) ReflectionUtils.getAccessiblePublicMethod(fieldValue.getClass(),
                        NameCipher.decode(""), (Class[]) null).invoke(fieldValue, new Object[3 >> 2]);
            } catch (NoSuchFieldException e) {
                // Each lookup or access failure is logged at info level and leaves the flag false.
                Log.logInfo("" + e);
            } catch (IllegalArgumentException e) {
                Log.logInfo("" + e);
            } catch (IllegalAccessException e) {
                Log.logInfo("" + e);
            } catch (InvocationTargetException e) {
                Log.logInfo("" + e);
            } catch (NoSuchMethodException e) {
                Log.logInfo("" + e);
            }

            // Logs the outcome on every call that reaches the check.
            Log.logMessage(TextCipher.decode("") + reflectionChecked);
            return reflectionChecked;
        }
    }

    /**
     * Public accessor for the cached vertical display-mode ratio, also used by scaleRectangle.
     */
    public static double getVerticalScaleValue() {
        if (verticalScale == 0.0) {
            verticalScale = computeHeightScale();
        }

        return verticalScale;
    }

    /**
     * Vertical counterpart of reflectScaleFactor, giving 0.0 in the same cases: a failed
     * availability check, a missing method, a null instance or a caught error.
     */
    private static double reflectVerticalScale() {
        if (!isReflectionAvailable()) {
            return 0.0;
        } else {
            try {
                Method factoryMethod;
                if ((factoryMethod = ReflectionUtils.loadPublicMethod(TextCipher.decode(""),
                        NameCipher.decode(""), new Class[5 >> 3])) == null) {
                    return 0.0;
                }

                Object instance = factoryMethod.invoke((Object) null, new Object[5 >> 3]);
                Method valueMethod;
                if ((valueMethod = ReflectionUtils.loadPublicMethod(TextCipher.decode(""),
                        NameCipher.decode(""), new Class[3 ^ 3])) == null || instance == null) {
                    return 0.0;
                }
                return ((Number) valueMethod.invoke(instance, new Object[2 & 5])).doubleValue();
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
                    | ExceptionInInitializerError | NoClassDefFoundError e) {
                return 0.0;
            }
        }
    }
}
