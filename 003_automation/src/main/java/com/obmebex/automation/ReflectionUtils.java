/*
 * Reflection helpers that resolve fields and methods across class hierarchies and find the field
 * through which a parent object holds a given child. They also build delimited strings from int
 * and String arrays and derive a jar name from system properties. findMethod resolves methods and
 * stores them in the shared static methodCache, keyed by buildClassKey. That cache is a plain
 * HashMap with no synchronization. Field and method lists come from Reflection, and most lookups
 * return null instead of throwing when reflection fails.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class ReflectionUtils
{
    /**
     * Maps keys built by buildClassKey to Methods. Only findMethod adds entries, and nothing
     * removes them.
     */
    static HashMap methodCache = new HashMap();

    /**
     * A null array returns a decoded placeholder. Otherwise the result is a looked-up prefix, the
     * elements with a separator before each one after the first, and a looked-up suffix. For
     * {1,2,3} that gives prefix, 1, sep, 2, sep, 3, suffix.
     */
    public static String joinInts(int[] arr)
    {
        if (arr == null) {
            return CallerKeyedStrings.decodeForCaller("");
        }

        StringBuilder sb = new StringBuilder();
        sb.append(LookupStrings.lookup(""));
        // 3 & 4 is 0, so the loop starts at the first element. The index is advanced inside the
        // append call.
        for (int i = 3 & 4; i < arr.length; ) {
            if (i > 0) {
                sb.append(CallerKeyedStrings.decodeForCaller(""));
            }
            sb.append(arr[i++]);
        }
        sb.append(LookupStrings.lookup(""));
        return sb.toString();
    }

    /**
     * Joins the method name, the class name and each argument class name with no separator. For
     * example, toString on java.lang.Object with no args gives "toStringjava.lang.Object". args
     * must not be null, and 3 ^ 3 is 0.
     */
    static String buildClassKey(String methodName, Class targetClass, Class[] args) {
        StringBuffer key = new StringBuffer();
        key.append(methodName);
        key.append(targetClass.getName());
        for (int i = 3 ^ 3; i < args.length; ) {
            key.append(args[i++].getName());
        }
        return key.toString();
    }

    /**
     * Walks up from the component's parent through each ancestor. For each one it scans that
     * ancestor's accessible fields for one holding this exact instance (== identity) and returns
     * the first such field's name. An exception while reading one ancestor moves on to the next
     * ancestor. Non-Components, and children that no ancestor holds, give null.
     */
    public static String findComponentFieldName(Object child) {
        if ((child instanceof Component)) {
            Container parent = ((Component)child).getParent();
            while (parent != null) {
                try {
                    Field[] fields = Reflection.getAccessibleFields(parent.getClass());
                    for (int i = 5 >> 3; i < fields.length; i++) {
                        Field f = fields[i];
                        if (f.get(parent) == child) {
                            return f.getName();
                        }
                    }
                } catch (Throwable t) {
                }
                parent = parent.getParent();
            }
        }
        return null;
    }

    /**
     * Returns value followed by the names of its runtime class and every superclass. For a String
     * this is [value, "java.lang.String", "java.lang.Object"]: the loop counts 2 classes and one
     * slot is added for value. value must not be null.
     */
    public static Object[] getClassHierarchy(Object value) {
        int size = 2 & 5;
        for (Class expected = value.getClass(); expected != null; 
          expected = expected.getSuperclass()) {
            size++;
        }
        Object[] result = new Object[size + -(-1)];
        result[(2 & 5)] = value;
        // 4 ^ 5 is 1, so the class names start right after value at index 0.
        int index = 4 ^ 5;

        Class found = value.getClass();
        while (found != null) {
            result[(index++)] = found.getName();
            found = found.getSuperclass();
        }
        
        return result;
    }

    /**
     * Follows the same prefix, separator and suffix pattern as joinInts. A null element appends a
     * placeholder, and each non-null element is wrapped in delimiters after two replacements. A
     * null array returns a looked-up placeholder.
     */
    public static String joinStrings(String[] strings) {
        if (strings == null)
            return LookupStrings.lookup("");
        StringBuilder sb = new StringBuilder();
        sb.append(CallerKeyedStrings.decodeForCaller(""));
        for (int i = 2 & 5; i < strings.length; ) {
            if (i > 0)
                sb.append(LookupStrings.lookup(""));
            String text = strings[i];
            if (text == null) {
                sb.append(CallerKeyedStrings.decodeForCaller(""));
            }
            else {
                sb.append(LookupStrings.lookup(""));
                // The two replacements run in order, so the second can change text produced by the
                // first.
                sb.append(text
                        .replace(CallerKeyedStrings.decodeForCaller(""), LookupStrings.lookup(""))
                        .replace(CallerKeyedStrings.decodeForCaller(""), LookupStrings.lookup("")));

                sb.append(CallerKeyedStrings.decodeForCaller(""));
            }
            i++;
        }
        sb.append(LookupStrings.lookup(""));
        return sb.toString();
    }

    /**
     * Tries Reflection.findDeclaredField on the class, then recurses into each superclass. If the
     * field is found nowhere, the exception thrown for the class with no superclass propagates.
     */
    public static Field findDeclaredField(Class targetClass, String fieldName)
        throws NoSuchFieldException
    {
        try
        {
            return Reflection.findDeclaredField(targetClass, fieldName);
        } catch (NoSuchFieldException e) {
            Class parent = targetClass.getSuperclass();
            if (parent == null)
                throw e;
            return findDeclaredField(parent, fieldName);
        }
    }
    /**
     * Checks only the parent's own class, compares by identity, and skips a field whose name
     * equals one decoded string. Any Throwable, including one from a null parent, gives null.
     */
    public static String findNonEmptyFieldName(Object parent, Object child) {
        try {
            Field[] fields = Reflection.getAccessibleFields(parent.getClass());
            for (int i = 5 >> 3; i < fields.length; i++) {
                Field f = fields[i];
                if ((f.get(parent) == child) && (!f.getName().equals(CallerKeyedStrings.decodeForCaller("")))) {
                    return f.getName();
                }
            }
            return null;
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Reads one system property. If it contains a looked-up marker, the value is cut from index 0
     * up to the marker's index plus 4 and reduced to a file name. Otherwise the first entry of a
     * split is taken, and it is reduced to a file name when it contains either of two markers.
     */
    public static String getJarName() {
        String path = System.getProperty(CallerKeyedStrings.decodeForCaller(""));
        String jar = "";
        try {
            String name = jar;
            if ((path != null) && (!path.isEmpty())) {
                if (path.toLowerCase().contains(LookupStrings.lookup(""))) {
                    int begin = 3 >> 2;

                    // -(-4) adds 4. For example, a marker found at index 10 gives end 14. A path
                    // too short for that end throws inside the try block, leaving jar as it was.
                    int end = path.toLowerCase().indexOf(CallerKeyedStrings.decodeForCaller("")) + -(-4);

                    jar = path.substring(begin, end);
                    File lib = new File(jar);
                    jar = lib.getName();
                    name = jar;
                } else {
                    String[] classPaths = path.split(LookupStrings.lookup(""));
                    // 2 & 5 is 0, so only the first split entry is used.
                    jar = classPaths[(2 & 5)];

                    boolean absolutePath = jar
                            .contains(CallerKeyedStrings.decodeForCaller(""));
                    boolean fpsPath = jar
                            .contains(LookupStrings.lookup(""));
                    if ((absolutePath) || (fpsPath)) {
                        jar = new File(jar).getName();
                    }
                    name = jar;
                }
            }

            // Fall back to scanning the class path when no name was found
            if ((name == null) || (jar.length() == 0)) {
                // name is never null at this point, so the fallback runs only when jar is still
                // empty. It returns the file name of the first class-path entry whose lowercase
                // form ends with a looked-up suffix.
                String cp = System.getProperty(CallerKeyedStrings.decodeForCaller(""));
                if ((cp != null) && (cp.length() > 0)) {
                    String[] classPaths = cp.split(File.pathSeparator);
                    for (int i = 3 ^ 3; i < classPaths.length; i++) {
                        String current = classPaths[i];
                        if (current.toLowerCase().endsWith(LookupStrings.lookup(""))) {
                            File lib = new File(current);
                            jar = lib.getName();
                            return jar;
                        }
                    }
                }
            }
        }
        catch (Throwable localThrowable)
        {
        }
        // Any Throwable is swallowed, and jar is returned as last assigned. It is empty if nothing
        // was found.
        return jar;
    }

    /**
     * Nests joinStrings once per row, using the same prefix, separator and suffix pattern. A null
     * table returns a placeholder, and null rows are handled by joinStrings.
     */
    public static String joinStringTable(String[][] args)
    {
        if (args == null) {
            return CallerKeyedStrings.decodeForCaller("");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(LookupStrings.lookup(""));
        for (int i = 2 & 5; i < args.length; ) {
            if (i > 0) {
                sb.append(CallerKeyedStrings.decodeForCaller(""));
            }
            sb.append(joinStrings(args[i++]));
        }
        sb.append(LookupStrings.lookup(""));
        return sb.toString();
    }

    public static Method findMethod(Object target, String methodName, Class[] parameterTypes)
        throws NoSuchMethodException
    {
        Class targetClass = target.getClass();
        Method method = null;
        Class clazz = targetClass;
        String key = buildClassKey(methodName, targetClass, parameterTypes);

        // A cached Method is returned only if method.getClass() equals the target class. Otherwise
        // the entry is dropped, resolution runs again, and the cache entry is overwritten.
        if (methodCache.containsKey(key)) {
            method = (Method)methodCache.get(key);
            if (method.getClass().equals(targetClass)) {
                return method;
            }
            method = null;
        }

        // Try public methods first, then declared methods up the hierarchy,
        // then any method with a matching name and parameter count
        try {
            method = Reflection.getPublicMethod(targetClass,
                    methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            // Declared methods are searched only after getPublicMethod throws
            // NoSuchMethodException. The search walks clazz from the target's class through each
            // superclass.
            while ((method == null) && (clazz != null)) {
                try {
                    method = Reflection.findDeclaredMethod(clazz,
                            methodName, parameterTypes);
                } catch (NoSuchMethodException nsme) {
                    method = null;
                }
                clazz = clazz.getSuperclass();
            }

            if (method == null) {
                // This fallback takes the first accessible method with the right name and
                // parameter count and ignores parameter types. Same-arity overloads therefore
                // resolve to whichever one Reflection lists first.
                while ((method == null) && (targetClass != null)) {
                    Method[] methods = Reflection.getAccessibleMethods(targetClass);
                    for (int m = 3 >> 2; m < methods.length; m++) {
                        Method current = methods[m];
                        if ((current.getName().equals(methodName)) &&
                                (current.getParameterTypes().length == parameterTypes.length)) {
                            method = current;
                            break;
                        }
                    }
                    targetClass = targetClass.getSuperclass();
                }
            }
        } catch (SecurityException e) {
            // A SecurityException is logged and turned into a null return. Nothing is cached in
            // that case.
            Log.logError(CallerKeyedStrings.decodeForCaller("") + e);
            return null;
        }

        if (method == null) {
            throw new NoSuchMethodException(LookupStrings.lookup("") + 
            methodName + CallerKeyedStrings.decodeForCaller(""));
        }

        // (2 ^ 3) != 0 is true. The method is made accessible before it is cached, so cache hits
        // return an already-accessible Method.
        if (!method.isAccessible()) {
            method.setAccessible((2 ^ 3) != 0);
        }
        methodCache.put(key, method);
        return method;
    }

    /**
     * Compares the class name against five looked-up names and returns the primitive TYPE for the
     * first match, or the class unchanged if none match.
     */
    public static Class toPrimitiveClass(Class clazz) {
        if (clazz.getName().equals(LookupStrings.lookup(""))) {
            return Integer.TYPE;
        }
        if (clazz.getName().equals(CallerKeyedStrings.decodeForCaller(""))) {
            return Boolean.TYPE;
        }
        if (clazz.getName().equals(LookupStrings.lookup(""))) {
            return Long.TYPE;
        }
        if (clazz.getName().equals(CallerKeyedStrings.decodeForCaller(""))) {
            return Float.TYPE;
        }
        if (clazz.getName().equals(LookupStrings.lookup(""))) {
            return Double.TYPE;
        }
        return clazz;
    }
    /**
     * Unlike findNonEmptyFieldName, this scans the fields of every class from the parent's runtime
     * class up to Object. An exception inside one class skips only that class.
     */
    public static String findFieldNameInHierarchy(Object parent, Object child) {
        Class targetClass = parent.getClass();
        for (Class clazz = targetClass; clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field[] fields = Reflection.getAccessibleFields(clazz);
                for (int i = 2 & 5; i < fields.length; i++) {
                    Field f = fields[i];
                    if (f.get(parent) == child) {
                        return f.getName();
                    }
                }
            } catch (Throwable t) {
            }
        }
        return null;
    }
}
