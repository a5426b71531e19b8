/*
 * Pairs a label with up to two optional regexes, one tested against a primary string and one
 * against a secondary string. A match is reported only when every configured regex is found in its
 * input. The constructor compiles the patterns once, and matches reuses them. decodeString is a
 * static helper that turns an encoded string back into text, using the calling class and method as
 * its key.
 */
package com.obmebex.automation;

import java.util.regex.Pattern;

public class LabelledFilter
{
    private String label;
    private Pattern primaryPattern;
    private String secondarySource;
    private Pattern secondaryPattern;
    
    public String getLabel() {
        return this.label;
    }
    
    /**
     * Null or blank pattern text leaves that Pattern null, so that side is not checked; a pattern
     * that fails to compile is logged and also left null instead of being thrown.
     */
    public LabelledFilter(final String primarypattern, String secondarypattern, final String label) {
        if (primarypattern != null && !primarypattern.trim().isEmpty()) {
            try {
                this.primaryPattern = Pattern.compile(primarypattern);
            }
            catch (Exception ex) {
                Log.logInfo(new StringBuilder().insert(0, com.obmebex.automation.awtmonitor.Resolver.lookupName("")).append(primarypattern).toString());
            }
        }
        if (secondarypattern != null && !secondarypattern.trim().isEmpty()) {
            // secondarySource is kept even if compilation below fails, so it can be non-null while
            // secondaryPattern is null.
            this.secondarySource = secondarypattern;
            try {
                this.secondaryPattern = Pattern.compile(secondarypattern);
            }
            catch (Exception ex2) {
                Log.logInfo(new StringBuilder().insert(0, StringDecoder.decodeString("")).append(secondarypattern).toString());
            }
        }
        this.label = label;
    }
    
    public String getSecondarySource() {
        return this.secondarySource;
    }
    
    public boolean matches(final String primary, final String secondary) {
        boolean primatch = false;
        boolean secmatch = false;
        if (this.primaryPattern != null) {
            // find() accepts a match anywhere in the text; a null input fails a configured
            // pattern.
            primatch = (primary != null && this.primaryPattern.matcher(primary).find());
        }
        else {
            primatch = true;
        }
        if (this.secondaryPattern != null) {
            secmatch = (secondary != null && this.secondaryPattern.matcher(secondary).find());
        }
        else {
            secmatch = true;
        }
        // With neither pattern configured, the filter matches nothing, even though both flags are
        // true.
        if (this.primaryPattern == null && this.secondaryPattern == null) {
            return false;
        }
        return primatch && secmatch;
    }
    
    // Decodes an obfuscated string, keyed on the calling class and method name.
    public static String decodeString(final Object target) {
        // Stack frame 1 is the method that called decodeString, so the key is the caller's class
        // name followed by its method name; the same input gives different output for different
        // callers.
        final StackTraceElement ste = new LinkageError().getStackTrace()[1];
        String key = new StringBuffer(ste.getClassName()).append(ste.getMethodName()).toString();
        int saltIndex = key.length() - 1;
        int seed = 116;
        String base = (String)target;
        int length = base.length();
        char[] buffer = new char[length];
        int mulA = 31;
        int position = length - 1;
        int startIndex = saltIndex;
        // Characters are filled from the end backwards in pairs: the first of each pair is XORed
        // with seed and the second with mulA, both with the same key character. The key index then
        // steps back and wraps to the last key character, and an odd length ends with one
        // seed-XORed character.
        while (position >= 0) {
            buffer[position--] = (char)((base.charAt(position + 1) ^ seed) ^ key.charAt(saltIndex));
            if (position < 0) {
                break;
            }
            buffer[position--] = (char)((base.charAt(position + 1) ^ mulA) ^ key.charAt(saltIndex));
            if (--saltIndex < 0) {
                saltIndex = startIndex;
            }
        }
        return new String(buffer);
    }
}
