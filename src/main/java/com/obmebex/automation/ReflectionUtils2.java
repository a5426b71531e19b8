package com.obmebex.automation;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Utility methods for finding fields and methods by reflection.
 * 
 */
public class ReflectionUtils2  {

	/** A cache of methods, of the form "methodNameClassNameParamName..." */
	static HashMap methodCache = new HashMap();
	
    /**
     * Builds a string to use as a key in the method cache.
     * 
     * @param methodName
     * @param clazz 
     * @param parameterTypes
     * @return the method name, followed by the class name and the parameter type names
     */
    static String buildMethodKey(String methodName, Class clazz, Class[] parameterTypes) {
        StringBuffer key = new StringBuffer();
        key.append(methodName);
        key.append(clazz.getName());
        for (int i = 0; i < parameterTypes.length; i++) {
            key.append(parameterTypes[i].getName());
        }
        return key.toString();
    }
	
    /**
     * Returns the primitive class matching the name of the given class, or the class itself.
     * 
     * @param object the class to map
     * @return the matching primitive class or the class passed in
     */
    public static Class toPrimitive(Class object) {
        if (object.getName().equals(StringDecoder.decodeString(""))) { //$NON-NLS-1$
            return int.class;
        } else if (object.getName().equals(RuleParser.splitTopLevel(""))) { //$NON-NLS-1$
            return boolean.class;
        } else if (object.getName().equals(StringDecoder.decodeString(""))) { //$NON-NLS-1$
            return long.class;
        } else if (object.getName().equals(RuleParser.splitTopLevel(""))) { //$NON-NLS-1$
            return float.class;
        } else if (object.getName().equals(StringDecoder.decodeString(""))) { //$NON-NLS-1$
            return double.class;
        }
        
        return object;
    }
    
    /**
     * Checks the given property against a set of patterns. Null or blank input is not skippable.
     */
    public static boolean isSkippable(String property) {
        if (property == null || property.trim().length() == 0) {
            return false;
        }
        
        if (property.contains(RuleParser.splitTopLevel("")) || //$NON-NLS-1$
                property.contains(StringDecoder.decodeString("")) || //$NON-NLS-1$
                property.contains(RuleParser.splitTopLevel("")) || //$NON-NLS-1$
                property.contains(StringDecoder.decodeString(""))) { //$NON-NLS-1$
            return true;
        }
        
        property = property.toLowerCase();
        if (property.contains(RuleParser.splitTopLevel("")) || //$NON-NLS-1$
                property.contains(StringDecoder.decodeString("")) || //$NON-NLS-1$
                (property.contains(RuleParser.splitTopLevel("")) && //$NON-NLS-1$
                property.contains(StringDecoder.decodeString(""))) && //$NON-NLS-1$
                property.matches(RuleParser.splitTopLevel(""))) { //$NON-NLS-1$
            return true;
        }
        
        return false;
    }

    public static String deepArrayToString(String[][] strings) {
        if (strings == null) {
            return RuleParser.splitTopLevel("");
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append(StringDecoder.decodeString(""));
        for (int i = 0; i < strings.length; i++) {
            if (i > 0) {
                sb.append(RuleParser.splitTopLevel(""));
            }
            sb.append(stringArrayToString(strings[i]));
        }
        sb.append(StringDecoder.decodeString(""));
        return sb.toString();
    }
    
    public static String findFieldNameInHierarchy(Object parent, Object child) {
        Class objectClass = parent.getClass();
        Class superClass = objectClass;
        while (superClass != null) {
            try {
                Field[] fields = ReflectionUtils.getAccessibleDeclaredFields(objectClass);
                for (int i = 0; i < fields.length; i++) {
                    Field field = fields[i];
                    if (field.get(parent) == child) {
                        return field.getName();
                    }
                }
            } catch (Throwable t) {
                // Bad luck, we couldn't get it work
            }
            superClass = objectClass.getSuperclass();
            objectClass = superClass;
        }
        return null;
    }

    public static String findFieldName(Object parent, Object child) {
        try {
            Field[] fields = ReflectionUtils.getAccessibleDeclaredFields(parent.getClass());
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                if (field.get(parent) == child &&
                        !field.getName().equals(RuleParser.splitTopLevel(""))) {
                    return field.getName();
                }
            }
        } catch (Throwable t) {
            // Bad luck, we couldn't get it work
        }
        return null;
    }

    public static String intArrayToString(int[] props) {
        if (props == null) {
            return RuleParser.splitTopLevel("");
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append(StringDecoder.decodeString(""));
        for (int i = 0; i < props.length; i++) {
            if (i > 0) {
                sb.append(RuleParser.splitTopLevel(""));
            }
            sb.append(props[i]);
        }
        sb.append(StringDecoder.decodeString(""));
        return sb.toString();
    }

    public static String stringArrayToString(String[] props) {
        if (props == null) {
            return StringDecoder.decodeString("");
        }

        StringBuilder sb = new StringBuilder();
        sb.append(RuleParser.splitTopLevel(""));
        for (int i = 0; i < props.length; i++) {
            if (i > 0) {
                sb.append(StringDecoder.decodeString(""));
            }
            String prop = props[i];
            if (prop == null) {
                sb.append(RuleParser.splitTopLevel(""));
            } else {
                sb.append(StringDecoder.decodeString(""));
                String modifiedProp = prop.replace(RuleParser.splitTopLevel(""), StringDecoder.decodeString("")); //$NON-NLS-1$
                modifiedProp = modifiedProp.replace(RuleParser.splitTopLevel(""), StringDecoder.decodeString("")); //$NON-NLS-1$
                sb.append(modifiedProp);
                sb.append(RuleParser.splitTopLevel(""));
            }
        }
        sb.append(StringDecoder.decodeString(""));
        return sb.toString();
    }
    
    /**
     * Returns the class hierarchy for an object, where the first entry is the object itself, and the following are
     * the names of its class and all its superclasses.
     * 
     * @param object the object to find the class hierarchy for
     * @return an array containing the object, followed by class names in order
     */
    public static Object[] getClassHierarchy(Object object) {
        int size = 0;
        
        // Count the number of entries in the hierarchy
        Class clazz = object.getClass();
        Class superClass = clazz;
        while (superClass != null) {
            superClass = clazz.getSuperclass();
            size++;
            clazz = superClass;
        }
        
        Object[] hierarchy = new Object[size + 1];
        hierarchy[0] = object;
        int count = 1;
        clazz = object.getClass();
        superClass = clazz;
        while (superClass != null) {
            hierarchy[count++] = clazz.getName();
            superClass = clazz.getSuperclass();
            clazz = superClass;
        }
        return hierarchy;
    }
	
    /**
     * Gets a method using reflection. Tries the public method first, then declared methods
     * through the class hierarchy, then any declared method with a matching name and number
     * of parameters, and caches the result.
     * 
     * @param target the target object
     * @param methodName the name of the method to call
     * @param parameterTypes the parameter types
     * @return the Method, or null on a security exception
     */
    public static Method getMethod(Object target, String methodName, Class[] parameterTypes) 
    		throws NoSuchMethodException {
        Class clazz = target.getClass();
        Method method = null;
        String key = buildMethodKey (methodName, clazz, parameterTypes);
        if (methodCache.containsKey(key)) {
        	method = (Method) methodCache.get(key);
            if (method.getClass().equals(clazz)) {
                return method;
            } else {
                method = null;
            }
        }
        
        try {
            method = ReflectionUtils.getAccessiblePublicMethod(clazz, methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            Class clazzLoop = clazz;
        	while (method == null && clazzLoop != null) {
            	try {
            		method = ReflectionUtils.getAccessibleDeclaredMethod(clazzLoop, methodName, parameterTypes);
            	} catch (NoSuchMethodException x) {
                    method = null;
            	}
            	clazzLoop = clazzLoop.getSuperclass();
        	}
        	
        	// Fall back to matching on the name and the number of parameters
        	clazzLoop = clazz;
        	while (method == null && clazzLoop != null) {
	        	Method[] methods = ReflectionUtils.getAccessibleDeclaredMethods(clazzLoop);
	        	for (int i = 0; i < methods.length; i++) {
        		    Method loopMethod = methods[i];
        		    if (loopMethod.getName().equals(methodName) && 
        		            loopMethod.getParameterTypes().length == parameterTypes.length) {
        		        method = loopMethod;
        		        break;
        		    }
	        	}
        		clazzLoop = clazzLoop.getSuperclass();
        	}
        } catch (SecurityException e) {
            Log.logInfo(RuleParser.splitTopLevel("") + e);
            return null;
        }
        if (method == null) {
        	throw new NoSuchMethodException(StringDecoder.decodeString("") + methodName + RuleParser.splitTopLevel(""));
        }
        
    	if (!method.isAccessible()) {
    		method.setAccessible(true);
    	}
        
        methodCache.put(key, method);
        return method;
    }
    
    /**
     * Finds the name of the field in one of the component's parent containers that holds
     * the component passed in.
     * 
     * @param component the component to get the field name for
     * @return the name of the field, or null if none is found
     */
    public static String findComponentFieldName(Object component) {
        if (component instanceof Component) {
            Container parent = ((Component)component).getParent();
            Container loop = parent;
            while (parent != null) {
                try {
                    Field[] fields = ReflectionUtils.getAccessibleDeclaredFields(loop.getClass());
                    for (int i = 0; i < fields.length; i++) {
                        Field field = fields[i];
                        if (field.get(loop) == component) {
                            return field.getName();
                        }
                    }
                } catch (Throwable t) {
                    // Bad luck, we couldn't get it work
                }
                parent = loop.getParent();
                loop = parent;
            }
        }
        
        return null;
    }
    
    /**
     * Gets the application name.
     * 
     * @return the application name
     */
    public static String getApplicationName() {
        String program = System.getProperty(StringDecoder.decodeString(""));
        String applicationName = ""; //$NON-NLS-1$

        try {
            if (program != null && !program.trim().isEmpty()) {
                if (program.toLowerCase().contains(RuleParser.splitTopLevel(""))) {
                    String mainClass = program.substring(0, program.toLowerCase().indexOf(StringDecoder.decodeString(""))
                            + 4); 
                    File mainClassName = new File(mainClass);
                    applicationName = mainClassName.getName();
                } else {
                    String[] parts = program.split(RuleParser.splitTopLevel("")); //$NON-NLS-1$
                    applicationName = parts[0];
                    if (applicationName.contains(StringDecoder.decodeString("")) || //$NON-NLS-1$
                            applicationName.contains(RuleParser.splitTopLevel(""))) { //$NON-NLS-1$
                        File applicationFile = new File(applicationName);
                        applicationName = applicationFile.getName();
                    }
                }
                
                if (applicationName == null || applicationName.trim().isEmpty()) {
                    if (program.indexOf(' ') > 0) { //$NON-NLS-1$
                        int firstSpaceIndex = program.indexOf(' ');
                        if (firstSpaceIndex > 0 && firstSpaceIndex < program.length() - 1) {
                            String classPathLessTheMain = program.substring(firstSpaceIndex + 1).trim();
                            if (!classPathLessTheMain.isEmpty()) {
                                String[] parts = classPathLessTheMain.split(StringDecoder.decodeString("")); //$NON-NLS-1$
                                applicationName = parts[0];
                            }
                        }
                    }
                }               
            }
            
            if (applicationName == null || applicationName.trim().isEmpty()) {
                String classPath = System.getProperty(RuleParser.splitTopLevel("")); //$NON-NLS-1$
                if (classPath != null && classPath.length() > 0) {
                    String[] parts = classPath.split(File.pathSeparator);
                    for (int i = 0; i < parts.length; i++) {
                        String part = parts[i];
                        if (part.toLowerCase().endsWith(StringDecoder.decodeString(""))) {
                            File applicationFile = new File(part);
                            applicationName = applicationFile.getName();
                            break;
                        }
                    }
                }               
            }
            
        } catch (Throwable t) {
            // Bad luck, we couldn't deduce the name of the applciation
        }
        
        return applicationName;
    }
    
    /**
     * Gets a field through the hierarchy, from the class or its superclasses.
     * Throws an exception if nothing is found.
     * 
     * @param clazz the class to use
     * @param fieldName the name of the field
     * @return a field
     * @throws NoSuchFieldException
     */
    public static Field getFieldInHierarchy(Class clazz, String fieldName) throws NoSuchFieldException {
        Class superClazz;
        Class clazzLocal = clazz;
        try {
            return ReflectionUtils.getAccessibleDeclaredField(clazzLocal, fieldName);
        } catch (NoSuchFieldException e) {
            superClazz = clazzLocal.getSuperclass();
            if (superClazz == null) {
                throw e;
            }
            return getFieldInHierarchy(superClazz, fieldName);
        }
    }
    
}
