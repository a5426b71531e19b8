package com.obmebex.automation;

public class CallerKeyedStrings {

    public static String getDefaultString() {
        return LookupStrings.getDefaultString("");
    }

    /**
     * Decodes a string, keyed on the method and class name of the caller.
     *
     * @param encodedString the string to decode
     * @return decodedString
     */
    public static String decodeForCaller(Object encodedString) {
        // key is the calling method's name followed by its class name
        StackTraceElement caller = new LinkageError().getStackTrace()[1];
        String callerId = new StringBuffer(caller.getMethodName()).append(caller.getClassName()).toString();

        int index = callerId.length() - 1;
        int constZ = (2 ^ 5) << 3 ^ 5;
        String encString = (String)encodedString;
        int encLength = encString.length();
        char[] decodedString = new char[encLength];
        int constX = (2 ^ 5) << 3 ^ 3;
        int constY = (3 & 5) << 3 ^ 4;
        int i = index;
        int indexCast = index;
        int j = encLength - 1;
        String callerIdCast = callerId;
        while(j >= 0){
            int n = j;
            j -= 1;
            decodedString[n] = (char) ((encString.charAt(n) ^ callerIdCast.charAt(i)) ^ constY);
            if(j < 0){
                break;
            }
            int n2 = j;
            decodedString[n2] = (char) ((encString.charAt(n2) ^ callerIdCast.charAt(i)) ^ constX);
            j -= 1;
            i -= 1;
            if(i < 0){
                i = indexCast;
            }
        }
        return new String(decodedString);
    }
}
