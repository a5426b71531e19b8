package com.obmebex.automation;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionAccessor {

    private static ClassLoader classLoader = null;
    private static Field override;

    public static void SetOverrideField(Field overrideField) {
        override = overrideField;
    }

    public static Method GetMethod(String className, String methodName, Class<?>[] parameters) {
        System.out.println("className:" + className);
        System.out.println("methodName:" + methodName);
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                System.out.println(parameters[i]);
            }
        }
        Method result = null;
        try {
            Class<?> clazz = Class.forName(className, true, GetClassLoader());

            result = clazz.getMethod(methodName, parameters);
            SetAccessible(result);
        } catch (NoSuchMethodException ex) {
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public static Method GetMethodSilent(String className, String methodName, Class<?>[] parameters) {

        Method result = null;
        try {
            Class<?> clazz = Class.forName(className, true, GetClassLoader());

            result = clazz.getMethod(methodName, parameters);
            SetAccessible(result);
        } catch (NoSuchMethodException ex) {
        } catch (ClassNotFoundException ex) {
        } catch (SecurityException ex) {
        } catch (IllegalArgumentException ex) {
        }

        return result;
    }

    public static Method GetMethod(String className, int index) {
        Method result = null;
        try {
            Class<?> clazz = Class.forName(className, true, GetClassLoader());
            result = clazz.getMethods()[index];
            SetAccessible(result);
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public static Method GetMethod(Class<?> clazz, String methodName, Class<?>[] parameters)
            throws NoSuchMethodException {
        Method result = null;
        try {
            result = clazz.getMethod(methodName, parameters);
            SetAccessible(result);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public static Method GetDeclaredMethod(Class<?> clazz, String methodName, Class<?>[] parameters)
            throws NoSuchMethodException {
        Method result = null;
        try {
            result = clazz.getDeclaredMethod(methodName, parameters);
            SetAccessible(result);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public static Method[] GetDeclaredMethods(Class<?> clazz) {
        Method[] result = null;
        try {
            result = clazz.getDeclaredMethods();

            for (int i = 0; i < result.length; i++)
                SetAccessible(result[i]);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public static Field GetField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        Field result = null;
        try {
            result = clazz.getField(fieldName);
            SetAccessible(result);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public static Field GetDeclaredField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        Field result = null;
        try {
            result = clazz.getDeclaredField(fieldName);
            SetAccessible(result);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public static Field[] GetDeclaredFields(Class<?> clazz) {
        Field[] result = null;
        try {
            result = clazz.getDeclaredFields();

            for (int i = 0; i < result.length; i++)
                SetAccessible(result[i]);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public static Constructor GetConstructor(String className, int Index) {
        Constructor result = null;
        try {
            Class<?> clazz = Class.forName(className);
            result = clazz.getConstructors()[Index];
            SetAccessible(result);
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    private static void SetAccessible(AccessibleObject accessibleObject) {
        try {
            accessibleObject.setAccessible(true);
        } catch (Throwable e) {
            throw e;
        }
    }

    public static ClassLoader GetClassLoader() {
        if (classLoader != null)
            return classLoader;

        // Use the first context class loader found among the threads of the current group
        ThreadGroup myGroup = Thread.currentThread().getThreadGroup();
        Thread[] threads = new Thread[myGroup.activeCount() + 1];
        int threadCount = myGroup.enumerate(threads);

        ClassLoader loader;
        for (int i = 0; i < threadCount; i++) {
            loader = threads[i].getContextClassLoader();
            if (loader != null) {
                classLoader = loader;
                break;
            }
        }

        return classLoader;
    }
}
