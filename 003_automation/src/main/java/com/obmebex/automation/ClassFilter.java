package com.obmebex.automation;

import java.util.regex.Pattern;

/*************************************************************************************************
 * This class implements a rule that matches on object names and Java class names with RegEx.
 ************************************************************************************************/
public class ClassFilter {
    private String classRegex;
    private Pattern classPattern;
    private Pattern namePattern;
    private String description;

    /*******************************************************************************************
     * Unscrambles a string value, keyed on the calling class and method name.<br>
     * <br>
     * @param scrambledString is the string to read out of its scrambled encoding.<br>
     * <br>
     * @return the unscrambled string.
     ******************************************************************************************/
    public static String unscramble(Object scrambledString) {
        StackTraceElement st = new LinkageError().getStackTrace()[1];
        String seed = new StringBuffer(st.getMethodName()).insert(0, st.getClassName()).toString();
        int last = seed.length() - 1;
        String word = (String) scrambledString;
        char[] acc = new char[word.length()];
        int j = last;
        for (int k = acc.length - 1; k >= 0;)
        {
            acc[k] = (char) (123 ^ (word.charAt(k) ^ seed.charAt(j)));
            k--;
            if (k < 0) break;
            acc[k] = (char) (6 ^ (word.charAt(k) ^ seed.charAt(j)));
            k--;
            j--;
            if (j < 0) j = last;
        }
        return new String(acc);
    }

    /**********************************************************************************************
     * Construct a ClassFilter with an optional name pattern and an optional Java class name
     * pattern that must match.
     * 
     * @param namePattern is the name filter to apply (can be null).
     * @param classRegex is the name filter to apply (or null for anything).
     * @param description is descriptive text about this filter useful for verifying what it does.
     **********************************************************************************************/
    public ClassFilter(String namePattern, String classRegex, String description) {
        if (namePattern != null && !namePattern.trim().isEmpty()) {
            try {
                this.namePattern = Pattern.compile(namePattern);
            } catch (Exception e) {
                Log.logError(RuleParser.decodeString("") + namePattern);
            }
        }
        if (classRegex != null && !classRegex.trim().isEmpty()) {
            this.classRegex = classRegex;
            try {
                this.classPattern = Pattern.compile(classRegex);
            } catch (Exception e) {
                Log.logError(unscramble("") + classRegex);
            }
        }
        this.description = description;
    }

    /*******************************************************************************************
     * Decides if the given entry matches this filter.
     * 
     * @param name is the String name of the object to check.
     * @param className is the String name of the class to check the object against.
     * 
     * @return true if the given name and class name match this filter.
     ******************************************************************************************/
    public boolean matches(String name, String className) {
        boolean nameMatches = true;
        boolean classMatches = true;
        if (namePattern != null) {
            nameMatches = name != null && namePattern.matcher(name).find();
        }
        if (classPattern != null) {
            classMatches = className != null && classPattern.matcher(className).find();
        }
        boolean hadFilter = (namePattern != null || classPattern != null);
        return (hadFilter && nameMatches && classMatches);
    }

    /**********************************************************************************************
     * Return the RegEx for the class Name this filter applies to, or null if any classes match.
     * 
     * @return the current regular expression for selecting classes.
     **********************************************************************************************/
    public String getClassRegex() {
        return classRegex;
    }

    /**********************************************************************************************
     * Return the descriptive text of this filter.
     * 
     * @return the description given at construction.
     **********************************************************************************************/
    public String getDescription() {
        return description;
    }
}
