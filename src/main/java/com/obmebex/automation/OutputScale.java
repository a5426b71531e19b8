package com.obmebex.automation;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OutputScale{

    private static double scaleX = 0;
    private static double scaleY = 0;
    private static double fxScaleX = 0;
    private static double fxScaleY = 0;

    private static boolean btkRunning = false;

    /**
     * Scaling a screen bound rectangle to real pixels rectangle
     * @param r AWT bound rectangle to scaling
     * @return real pixel rectangle
     **/
    public static Rectangle Scale(Rectangle r) {
        return Scale(r, OutputScale.GetScaleX(), OutputScale.GetScaleY());
    }

    /**
     * Scaling a screen bound rectangle to real pixels rectangle
     * @param r FX bound rectangle to scaling
     * @return real pixel rectangle
     **/
    public static Rectangle ScaleFX(Rectangle r) {
        return Scale(r, OutputScale.GetFXScaleX(), OutputScale.GetFXScaleY());
    }

    private static Rectangle Scale(Rectangle r, double scaleX, double scaleY) {
        r.x = (int) (r.x * scaleX);
        r.width = (int) (r.width * scaleX);
        r.y = (int) (r.y * scaleY);
        r.height = (int) (r.height * scaleY);
        return r;
    }

    /**
     * Horizontal output scale from AWT, cached after the first call.
     * @return horizontal output scale
     **/
    private static double GetScaleX() {
        if(OutputScale.scaleX == 0)
            OutputScale.scaleX = GetAWTScaleX();
        return OutputScale.scaleX;
    }

    /**
     * Horizontal output scale from JavaFX, cached after the first call; 1 if not available.
     * @return horizontal output scale
     **/
    private static double GetFXScaleX() {
        if(OutputScale.fxScaleX == 0){
            OutputScale.fxScaleX = GetInternalFXScaleX();
            if(OutputScale.fxScaleX == 0)
                return 1;
        }
        return OutputScale.fxScaleX;
    }

    /**
     * Queries the primary JavaFX screen for its horizontal output scale.
     * @return horizontal output scale, or 0 if not available
     **/
    private static double GetInternalFXScaleX() {
        if(!IsToolkitInitialized())
            return 0.0d;
        try {
            Method getPrimary = ReflectionAccessor.GetMethodSilent("javafx.stage.Screen", "getPrimary", new Class[]{});
            if (getPrimary == null)
                return 0.0d;

            Object primaryScreen = getPrimary.invoke(null, (Object[]) null);

            Method getOutputScaleX = ReflectionAccessor.GetMethodSilent("javafx.stage.Screen", "getOutputScaleX",
                    new Class[]{});
            if (getOutputScaleX == null || primaryScreen == null)
                return 0.0d;

            return ((Number) getOutputScaleX.invoke(primaryScreen)).doubleValue();
        } catch (IllegalAccessException ex) {
            return 0.0d;
        } catch (IllegalArgumentException ex) {
            return 0.0d;
        } catch (InvocationTargetException ex) {
            return 0.0d;
        }
        catch(ExceptionInInitializerError ex)
        {
            return 0.0d;
        }
        catch(NoClassDefFoundError ex)
        {
            return 0.0d;
        }
    }

    /**
     * Ratio of the display mode width to the AWT screen width.
     * @return horizontal output scale
     **/
    private static double GetAWTScaleX() {
        try {
            java.awt.DisplayMode mode = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                    .getDisplayMode();
            Dimension current = Toolkit.getDefaultToolkit().getScreenSize();
            return mode.getWidth() / current.getWidth();
        } catch (NoSuchMethodError ex) {
            return 1.0d;
        }
    }

    /**
     * Vertical output scale from AWT, cached after the first call.
     * @return vertical output scale
     **/
    public static double GetScaleY() {
        if(OutputScale.scaleY == 0)
            OutputScale.scaleY = GetAWTScaleY();
        return OutputScale.scaleY;
    }

    /**
     * Vertical output scale from JavaFX, cached after the first call; 1 if not available.
     * @return vertical output scale
     **/
    private static double GetFXScaleY() {
        if(OutputScale.fxScaleY == 0){
            OutputScale.fxScaleY = GetInternalFXScaleY();
            if(OutputScale.fxScaleY == 0)
                return 1;
        }
        return OutputScale.fxScaleY;
    }

    /**
     * Queries the primary JavaFX screen for its vertical output scale.
     * @return vertical output scale, or 0 if not available
     **/
    private static double GetInternalFXScaleY() {
        if(!IsToolkitInitialized())
            return 0.0d;
        try {
            Method getPrimary = ReflectionAccessor.GetMethodSilent("javafx.stage.Screen", "getPrimary", new Class[]{});
            if (getPrimary == null)
                return 0.0d;

            Object primaryScreen = getPrimary.invoke(null, (Object[]) null);

            Method getOutputScaleY = ReflectionAccessor.GetMethodSilent("javafx.stage.Screen", "getOutputScaleY",
                    new Class[]{});
            if (getOutputScaleY == null || primaryScreen == null)
                return 0.0d;

            return ((Number) getOutputScaleY.invoke(primaryScreen)).doubleValue();
        } catch (IllegalAccessException ex) {
            return 0.0d;
        } catch (IllegalArgumentException ex) {
            return 0.0d;
        } catch (InvocationTargetException ex) {
            return 0.0d;
        }
        catch(ExceptionInInitializerError ex)
        {
            return 0.0d;
        }
        catch(NoClassDefFoundError ex)
        {
            return 0.0d;
        }
    }

    /**
     * Ratio of the display mode height to the AWT screen height.
     * @return vertical output scale
     **/
    private static double GetAWTScaleY() {
        try {
            java.awt.DisplayMode mode = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                    .getDisplayMode();
            Dimension current = Toolkit.getDefaultToolkit().getScreenSize();
            return mode.getHeight() / current.getHeight();
        } catch (NoSuchMethodError ex) {
            return 1.0d;
        }
    }

    private static boolean IsToolkitInitialized() {
        if (btkRunning) {
            return btkRunning;
        }

        try {
            Method getToolkit = ReflectionAccessor.GetMethod("com.sun.javafx.tk.Toolkit", "getToolkit", null);
            if (getToolkit == null)
                return false;
            Object tk = getToolkit.invoke(null, null);
            Field toolkitRunning = ReflectionAccessor.GetDeclaredField(tk.getClass(), "toolkitRunning");
            Object tkRunning = toolkitRunning.get(tk);
            Method getValue = ReflectionAccessor.GetMethod(tkRunning.getClass(), "get", null);
            btkRunning = (boolean) getValue.invoke(tkRunning, null);
        } catch (NoSuchFieldException ex) {
            System.out.println(""+ex);
        } catch (IllegalArgumentException ex) {
            System.out.println(""+ex);
        } catch (IllegalAccessException ex) {
            System.out.println(""+ex);
        } catch (InvocationTargetException ex) {
            System.out.println(""+ex);
        } catch (NoSuchMethodException ex) {
            System.out.println(""+ex);
        }
        System.out.println("toolkitRunning="+btkRunning);
        return btkRunning;
    }
}
