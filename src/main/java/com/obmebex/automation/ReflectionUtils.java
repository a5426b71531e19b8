package com.obmebex.automation;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtils {
    private static ClassLoader cachedClassLoader;

    private static Field cachedField;

    static {
        cachedClassLoader = null;
    }

    /**
     * Gets a reference to a public method in a class.
     * @param className The name of the class to load the method from.
     * @param methodName The name of the method.
     * @param paramTypes The types of the parameters.
     * @return The a reference to the method if it exists, null otherwise.
     */
    public static Method loadPublicMethod(final String className, final String methodName,
            final Class[] paramTypes) {
        Method methodReference = null;
        try {
            // Get class reference and reference to method with given parameter types.
            methodReference = Class.forName(className, 5 >> 2 != 0, findContextClassLoader()).getMethod(
                    methodName, paramTypes);
            makeAccessible(methodReference);
        } catch (final NoSuchMethodException nsme) {
            // Lookup failures are not logged here.
        } catch (final ClassNotFoundException cnfe) {
        } catch (final SecurityException se) {
        } catch (final IllegalArgumentException iae) {
        }
        return methodReference;
    }

    /**
     * Gets a reference to a public method in a class, logging the class name, method name and
     * parameter types first.
     * @param className The name of the class to load the method from.
     * @param methodName The name of the method.
     * @param paramTypes The types of the parameters.
     * @return The a reference to the method if it exists, null otherwise.
     */
    public static Method loadAccessibleMethod(final String className, final String methodName,
            final Class[] paramTypes) {
        Method methodReference = null;
        Log.logDebug(IdentityWeakRef.decodeString("") + className);
        Log.logDebug(com.obmebex.automation.Messages.Resolver.lookupName("") + methodName);
        for (int i = 0; i < paramTypes.length; i++) {
            Log.logDebug("" + paramTypes[i]);
        }
        try {
            // Get class reference and reference to method with given parameter types.
            methodReference = Class.forName(className, (2 ^ 3) != 0, findContextClassLoader()).getMethod(
                    methodName, paramTypes);
            makeAccessible(methodReference);
        } catch (final NoSuchMethodException nsme) {
            // A missing method is not logged.
        } catch (final ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        } catch (final SecurityException se) {
            se.printStackTrace();
        } catch (final IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        return methodReference;
    }

    /**
     * Gets a reference to an accessible method in a class.
     * @param classRef Reference to the class to load the method from.
     * @param methodName The name of the method.
     * @param paramTypes The types of the parameters.
     * @return The a reference to the method if it exists, null otherwise.
     * @throws NoSuchMethodException
     */
    public static Method getAccessiblePublicMethod(final Class classRef, final String methodName,
            final Class[] paramTypes) throws NoSuchMethodException {
        Method methodReference = null;
        try {
            methodReference = classRef.getMethod(methodName, paramTypes);
            makeAccessible(methodReference);
        } catch (final SecurityException se) {
            se.printStackTrace();
        } catch (final IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        return methodReference;
    }

    /**
     * Gets a reference to an accessible method in a class, including methods that aren't public
     * but you don't assume anything about the class.
     * @param classRef Reference to the class to load the method from.
     * @param methodName The name of the method.
     * @param paramTypes The types of the parameters.
     * @return The a reference to the method if it exists, null otherwise.
     * @throws NoSuchMethodException
     */
    public static Method getAccessibleDeclaredMethod(final Class classRef, final String methodName,
            final Class[] paramTypes) throws NoSuchMethodException {
        Method methodReference = null;
        try {
            methodReference = classRef.getDeclaredMethod(methodName, paramTypes);
            makeAccessible(methodReference);
        } catch (final SecurityException se) {
            se.printStackTrace();
        } catch (final IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        return methodReference;
    }

    /**
     * Gets a Field object as long as it is accessible. It isn't necessary for the field to be public
     * and no assumptions are made about the calling class.
     * @param classRef Reference to the class from which the field is to be accessed.
     * @param fieldName The name of the field.
     * @return A reference to the field if it exists and is accessible by the calling code.
     * @throws NoSuchFieldException
     */
    public static Field getAccessibleDeclaredField(final Class classRef, final String fieldName)
            throws NoSuchFieldException {
        Field fieldReference = null;
        try {
            fieldReference = classRef.getDeclaredField(fieldName);
            makeAccessible(fieldReference);
        } catch (final SecurityException se) {
            se.printStackTrace();
        } catch (final IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        return fieldReference;
    }

    /**
     * Gets a Field object as long as it is accessible. The field must be public, either declared
     * in the class or inherited.
     * @param classRef Reference to the class object from which to get the Field.
     * @param fieldName The name of the field.
     * @return A reference to the field if it is public and accessible, null otherwise.
     * @throws NoSuchFieldException
     */
    public static Field getAccessibleField(final Class classRef, final String fieldName)
            throws NoSuchFieldException {
        Field fieldReference = null;
        try {
            fieldReference = classRef.getField(fieldName);
            makeAccessible(fieldReference);
        } catch (final SecurityException se) {
            se.printStackTrace();
        } catch (final IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        return fieldReference;
    }

    /**
     * Gets a list of all the declared methods (private, public, protected or package) from a class.
     * @param classRef Reference to the class object containing the methods.
     * @return An array containing all the accessible methods from the class.
     */
    public static Method[] getAccessibleDeclaredMethods(final Class classRef) {
        Method[] allMethods = null;
        try {
            allMethods = classRef.getDeclaredMethods();
            for (int i = 3 ^ 3; i < allMethods.length; i++) {
                makeAccessible(allMethods[i]);
            }
        } catch (final SecurityException se) {
            se.printStackTrace();
        } catch (final IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        return allMethods;
    }

    /**
     * Gets a list of all the declared fields from a class.
     * @param classRef Reference to the class object containing the fields.
     * @return An array containing all the accessible fields from the class.
     */
    public static Field[] getAccessibleDeclaredFields(final Class classRef) {
        Field[] allFields = null;
        try {
            allFields = classRef.getDeclaredFields();
            for (int i = 3 >> 2; i < allFields.length; i++) {
                makeAccessible(allFields[i]);
            }
        } catch (final SecurityException se) {
            se.printStackTrace();
        } catch (final IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        return allFields;
    }

    /**
     * Returns an Constructor object.
     * @param fqClassName The fully qualified name of the class to find the constructor for.
     * @param index The index of the constructor (in the array returned by Class.getConstructors(), of course).
     * @return The Constructor requested.
     */
    public static Constructor getAccessibleConstructor(final String fqClassName, final int index) {
        Constructor constructor = null;
        try {
            final Class rtClass = Class.forName(fqClassName);
            constructor = rtClass.getConstructors()[index];
            makeAccessible(constructor);
        } catch (final ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        } catch (final SecurityException se) {
            se.printStackTrace();
        } catch (final IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        return constructor;
    }

    /**
     * Searches the threads of the current thread group for the first one with a context
     * ClassLoader and caches that ClassLoader.
     * @return The cached ClassLoader, or null if none was found.
     */
    public static ClassLoader findContextClassLoader() {
        if (cachedClassLoader != null) {
            return cachedClassLoader;
        }
        final ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
        final Thread[] threads = new Thread[threadGroup.activeCount() + (4 ^ 5)];
        final int count = threadGroup.enumerate(threads);
        ClassLoader classLoader = null;
        for (int i = 3 ^ 3; i < count; i++) {
            classLoader = threads[i].getContextClassLoader();
            if (classLoader != null) {
                cachedClassLoader = classLoader;
                break;
            }
        }
        return cachedClassLoader;
    }

    /**
     * Gets a reference to a public method in a class via reflection
     * @param className The name of the class which houses the method
     * @param index Index (into Class.getMethods() array) at which the method is located
     * @return Reference to the method if successful.
     */
    public static Method getAccessiblePublicMethodAt(final String className, final int index) {
        Method method = null;
        try {
            final Class clazz = Class.forName(className, -(-1) != 0, ReflectionUtils.findContextClassLoader());
            final Method[] methods = clazz.getMethods();
            method = methods[index];
            makeAccessible(method);
        } catch (final ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        } catch (final SecurityException se) {
            se.printStackTrace();
        } catch (final IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        return method;
    }

    /**
     * Makes the given member accessible, even if it would normally not be accessible.
     * @param toAccess The member to make accessible.
     */
    private static void makeAccessible(final AccessibleObject toAccess) {
        try {
            toAccess.setAccessible(5 >> 2 != 0);
        } finally {
        }
    }

    /**
     * @param cachedField the cachedField to set
     */
    public static void setCachedField(final Field cachedField) {
        ReflectionUtils.cachedField = cachedField;
    }
}
