/*
 * Reverses a character-wise XOR encoding of strings, keyed on the code that calls decodeString.
 * The other static methods forward to decodeString, and getDefault returns a value from
 * ObjectIdCache.
 */
package com.obmebex.automation;

public class StringDecoder
{
    public static String getDefault() {
        return ObjectIdCache.decodeString("");
    }
    
    // Decodes an obfuscated string, keyed on the calling method and class name.
    public static String decodeString(final Object target) {
        // Frame 1 is the immediate caller, and its method name comes before its class name in the
        // key, the reverse of the LabelledFilter variant; seed 12 and mulA 59 are the alternating
        // XOR constants.
        final StackTraceElement ste = new LinkageError().getStackTrace()[1];
        String key = new StringBuffer(ste.getMethodName()).append(ste.getClassName()).toString();
        int saltIndex = key.length() - 1;
        int seed = 12;
        String base = (String)target;
        int length = base.length();
        char[] buffer = new char[length];
        int mulA = 59;
        int position = length - 1;
        int startIndex = saltIndex;
        // Walking backwards, each pair of characters shares one key character, and the key index
        // wraps to the end when it runs out, so a key shorter than the text repeats.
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

    /**
     * Because decodeString keys on its direct caller, text passed through this wrapper is keyed on
     * this method's name and StringDecoder. The same holds for each forwarding method below.
     */
    public static String decode(final Object target) {
        return decodeString(target);
    }

    public static String decodeForCaller(final Object target) {
        return decodeString(target);
    }

    public static String lookupName(final Object target) {
        return decodeString(target);
    }

    public static String decodeText(final Object target) {
        return decodeString(target);
    }

    public static String decryptString(final Object target) {
        return decodeString(target);
    }

    public static String splitTopLevel(final Object target) {
        return decodeString(target);
    }

    public static String unscrambleText(final Object target) {
        return decodeString(target);
    }
}
