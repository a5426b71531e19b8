package com.obmebex.automation;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Utility class for Java reflection.
 */
public class ReflectionUtil {
    /** Cache for method lookups when using reflection. */
    static HashMap methodCache = new HashMap();
    
    /**
     * Joins the specified values into a single string.
     */
    public static String joinInts(int[] parts) {
        if (parts == null) return KeyStrings.decodeString("");
        StringBuilder buf = new StringBuilder();
        buf.append(KeyStrings.decodeString(""));
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                buf.append(KeyStrings.decodeString(""));
            }
            buf.append(parts[i]);
        }        
        buf.append(KeyStrings.decodeString(""));
        return buf.toString();
    }
    
    /**
     * Derives the launcher name from the system properties.
     */
    public static String getLauncherName() {
        String raw = System.getProperty(KeyStrings.decodeString(""));
        String name = "";
        try {
            if (raw != null && !raw.trim().isEmpty()) {
                if (raw.toLowerCase().contains(KeyStrings.decodeString(""))) {
                    // Cut the value just after the matched marker and keep the file name
                    String shortened = raw.substring(0, raw.toLowerCase().indexOf(KeyStrings.decodeString(""))
                                                                   + 4);                 
                    name = new File(shortened).getName();
                } else {
                    String[] parts = raw.split(KeyStrings.decodeString(""));
                    name = parts[0];
                    if (name.contains(KeyStrings.decodeString("")) || name.contains(KeyStrings.decodeString(""))) {
                        name = new File(name).getName();
                    }
                }
                // Fall back to the first token after the first space
                if (name == null || name.trim().isEmpty()) {
                    if (raw.indexOf(' ') > 0) {
                        int spaceIndex = raw.indexOf(' ');
                        if (spaceIndex > 0 && spaceIndex < raw.length() - 1) {
                            String afterSpace = raw.substring(spaceIndex + 1).trim();
                            if (!afterSpace.isEmpty()) {
                                String[] args = afterSpace.split(KeyStrings.decodeString(""));
                                name = args[0];
                            }
                        }
                    }
                }
            }        
            // Fall back to the first matching path entry
            if (name == null || name.trim().isEmpty()) {
                String paths = System.getProperty(KeyStrings.decodeString(""));
                if (paths != null && paths.length() > 0) {
                    String[] pathParts = paths.split(File.pathSeparator);
                    for (int i = 0; i < pathParts.length; i++) {
                        String p_orig = pathParts[i];
                        String p = p_orig.toLowerCase();
                        if (p.endsWith(KeyStrings.decodeString(""))) {
                            name = new File(p_orig).getName();
                            break;
                        }
                    }
                }
            }            
           
        } catch (Throwable t) {
            // Keep the name found so far
        }        
        return name;
    }
    
    /**
     * Builds the cache key for a method lookup.
     */
    static String buildMethodKey(String methodName, Class clazz, Class[] paramTypes) {        
        StringBuffer sb = new StringBuffer();
        sb.append(methodName);
        sb.append(clazz.getName());        
        for (int i = 0; i < paramTypes.length; i++) {
            sb.append(paramTypes[i].getName());
        }        
        String result = sb.toString();
        return result;
    }
    
    /**
     * Converts a wrapper class to primitive class.
     */
    public static Class toPrimitiveClass(Class wrapper) {
        if (wrapper.getName().equals(KeyStrings.decodeString(""))) {
            return Integer.TYPE;
        } else if (wrapper.getName().equals(KeyStrings.decodeString(""))) {
            return Boolean.TYPE;
        } else if (wrapper.getName().equals(KeyStrings.decodeString(""))) {
            return Long.TYPE;
        } else if (wrapper.getName().equals(KeyStrings.decodeString(""))) {
            return Float.TYPE;
        } else if (wrapper.getName().equals(KeyStrings.decodeString(""))) {
            return Double.TYPE;
        }
        
        return wrapper;
    }
    
    /**
     * Locates the specified method in the supplied object's class or its superclasses
     * and caches the result.
     */
    public static Method findMethod(Object obj, String methodName, Class[] paramTypes) throws NoSuchMethodException {        
        // First check the method cache
        Class objectClass = obj.getClass();
        String key = buildMethodKey(methodName, objectClass, paramTypes);
        if (methodCache.containsKey(key)) {           
            Method cm = (Method)methodCache.get(key);
            if (cm.getClass().equals(objectClass)) {
                return cm;
            }
        }        
        Method m = null;
        try {
            m = ReflectionHelper.getMethodAccessible(objectClass, methodName, paramTypes);
        } catch (NoSuchMethodException nsme) {            
            // Look for the exact signature in the class hierarchy
            Class clazz = objectClass;
            while (m == null && clazz != null) {
                try {
                    m = ReflectionHelper.getDeclaredMethodAccessible(clazz, methodName, paramTypes);
                } catch (NoSuchMethodException nsme2) {
                    m = null;
                }               
                clazz = clazz.getSuperclass();  
            }
            if (m == null) {
                // Fall back to matching by name and parameter count
                clazz = objectClass;
                while (m == null && clazz != null) {
                    Method[] mds = ReflectionHelper.makeDeclaredMethodsAccessible(clazz);  
                    for (int i = 0; i < mds.length; i++) {
                        Method method = mds[i];                     
                        if (method.getName().equals(methodName)) {
                            if (method.getParameterTypes().length == paramTypes.length) {
                                m = method;
                                break;
                            }
                        }
                    }               
                    clazz = clazz.getSuperclass();              
                }
            }           
        } catch (java.lang.SecurityException se) {            
            ConsoleLogger.logMessage(KeyStrings.decodeString("") + se);
            return null;
        }        
        if (m == null) {
            throw new NoSuchMethodException(KeyStrings.decodeString("") + methodName + KeyStrings.decodeString(""));
        }
        
        if (!m.isAccessible()) {
            m.setAccessible(4 > 1);
        }
        
        // Cache the found method            
        methodCache.put(key, m);
        
        return m;
    }
    
    /**
     * Returns the specified object followed by the names of its runtime class
     * and all of its superclasses.
     */
    public static Object[] getClassChain(Object obj) {
        int count = 0;
        
        Class ancestor = obj.getClass();
        while (ancestor != null) {
            ancestor = ancestor.getSuperclass();
            count++;
        }
        
        Object[] results = new Object[count + 1];
        results[0] = obj;
        int index = 1;
        ancestor = obj.getClass();
        while (ancestor != null) {
            results[index++] = ancestor.getName();
            ancestor = ancestor.getSuperclass();
        }
        
        return results;
    }
    
    /**
     * Concatenates the supplied rows into a single string.
     */
    public static String joinRows(String[][] entries) {
        if (entries == null) return KeyStrings.decodeString("");
        StringBuilder buf = new StringBuilder();
        buf.append(KeyStrings.decodeString(""));
        for (int i = 0; i < entries.length; i++) {
            if (i > 0) {
                buf.append(KeyStrings.decodeString(""));
            }
            buf.append(joinEscaped(entries[i]));
        }
        buf.append(KeyStrings.decodeString(""));
        return buf.toString();
    }
    
    /**
     * Returns the name of a field on one of the component's ancestor containers
     * which holds the given component.
     * @param component the component to look for
     */
    public static String findComponentFieldName(Object component) {
        if (component instanceof Component) {
            Container parent = ((Component)component).getParent();
            while (parent != null) {
                try {
                    Field[] fields = ReflectionHelper.getAllDeclaredFields(parent.getClass());
                    for (int i = 0; i < fields.length; i++) {
                        Field f = fields[i];                        
                        if (f.get(parent) == component) {
                            return f.getName();
                        }                        
                    }
                } catch (Throwable ignored) {
                    // Silently ignore failures
                }
                parent = parent.getParent();
            }
        }        
        return null;
    }
    
    /** Returns true if the given text contains any of the marker strings. */
    public static boolean isPlainText(String text) {
        if (text == null || text.trim().length() == 0) return false;
        if (((text.contains(KeyStrings.decodeString("")) 
             || text.contains(KeyStrings.decodeString(""))
             || text.contains(KeyStrings.decodeString("")))
            || text.contains(KeyStrings.decodeString("")))) {
            return true;
        }        
        String test = text.toLowerCase();
        if (test.contains(KeyStrings.decodeString(""))) {
            return true;
        } else if (test.contains(KeyStrings.decodeString(""))) {
            return true;
        } else if (test.contains(KeyStrings.decodeString("")) 
                   && test.contains(KeyStrings.decodeString(""))
                   && test.matches(KeyStrings.decodeString(""))) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the name of the field on this object which matches the given
     * value, if any.
     * @param container the container to look for the field in
     * @param value the value to look for in that container
     */
    public static String findFieldNameByValue(Object container, Object value) {
        Class containerClass = container.getClass();
        Class superClass = containerClass;
        while (superClass != null) {
            try {
                Field[] fields = ReflectionHelper.getAllDeclaredFields(superClass); 
                for (int i = 0; i < fields.length; i++) {
                    Field f = fields[i];                        
                    if (f.get(container) == value) {
                        return f.getName();
                    }
                }
            } catch (Throwable ignored) {
                // Silently ignore failures
            }
            superClass = superClass.getSuperclass();
        }       
        return null;
    }
   
    /**
     * Returns the name of a field declared by the parent's class which holds the component.
     * @param parent referenced object
     * @param component referenced object
     */
    public static String findNamedFieldName(Object parent, Object component) {       
        try {
            Field[] fields = ReflectionHelper.getAllDeclaredFields(parent.getClass());
            for (int i = 0; i < fields.length; i++) {
                Field f = fields[i];                        
                if (f.get(parent) == component && !f.getName().equals(KeyStrings.decodeString(""))) {
                    return f.getName();
                }
            }
        } catch (Throwable ignored) {
            // Silently ignore failures
        }        
        return null;
    }
    
    /**
     * Converts the specified string array to a single string, escaping the
     * individual array elements.
     */
    public static String joinEscaped(String[] parts) {
        if (parts == null) return KeyStrings.decodeString("");
        StringBuilder buf = new StringBuilder();
        buf.append(KeyStrings.decodeString(""));
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (i > 0) {
                buf.append(KeyStrings.decodeString(""));
            }
            if (part == null) {
                buf.append(KeyStrings.decodeString(""));
            } else {
                buf.append(KeyStrings.decodeString(""));
                String escaped = part.replace(KeyStrings.decodeString(""), KeyStrings.decodeString("")).
                                      replace(KeyStrings.decodeString(""), KeyStrings.decodeString(""));
                buf.append(escaped);
                buf.append(KeyStrings.decodeString(""));
            }
        }        
        buf.append(KeyStrings.decodeString(""));
        return buf.toString();
    }
    
    /**
     * Locates the specified field in the supplied class or its superclasses.
     */
    public static Field findField(Class objectClass, String name) throws NoSuchFieldException {        
        try {
            return ReflectionHelper.getDeclaredFieldAccessible(objectClass, name);
        } catch (NoSuchFieldException nsfe) {
            Class superClass = objectClass.getSuperclass();
            if (superClass != null) {
                return findField(superClass, name);
            }
            throw nsfe;
        }
    }
}
