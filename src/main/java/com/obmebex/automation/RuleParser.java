package com.obmebex.automation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RuleParser {
    // Each non-blank line is a pattern, optionally followed by a bracketed list of tokens
    public static List parseRules(String input) {
        List out = new ArrayList();
        if (input == null || input.isEmpty()) {
            return out;
        } else {
            String[] lines = input.split(TextDecoder.decodeForCaller(""));
            int count = lines.length;
            for (int idx = 0; idx < count; idx++) {
                String line = lines[idx];
                if (!line.trim().isEmpty()) {
                    Filter rule = new Filter();
                    int ix = line.indexOf(91);
                    if (ix == -1) {
                        rule.name = line;
                    } else {
                        rule.name = line.substring(0, ix);
                        int end = line.lastIndexOf(93);
                        if (end < ix) end = line.length();
                        applyTokens(rule, line.substring(ix + 1, end));
                    }
                    out.add(rule);
                }
            }
            return out;
        }
    }

    private static void parseRule(Filter rule, String token) {
        String[] keys = new String[]{StringDecoder.decodeString(""), TextDecoder.decodeForCaller(""), StringDecoder.decodeString(""), TextDecoder.decodeForCaller(""), StringDecoder.decodeString(""), TextDecoder.decodeForCaller("")};
        int keyCount = keys.length;
        for (int idx = 0; idx < keyCount; ++idx) {
            String k = keys[idx];
            int p = token.indexOf(k);
            if (p != -1) {
                String name = token.substring(0, p).trim();
                String value = token.substring(p + k.length()).trim();
                if (value.startsWith(StringDecoder.decodeString("")) && value.endsWith(TextDecoder.decodeForCaller(""))) {
                    value = value.substring(1, value.length() - 1);
                }
                if (StringDecoder.decodeString("").equals(name)) {
                    try {
                        rule.priority = Integer.parseInt(value);
                    } catch (NumberFormatException ex) {
                        rule.priority = 0;
                    }
                } else {
                    rule.conditions.put(name, new Condition(k, value));
                }
                return;
            }
        }
    }

    // The key is derived from the calling class and method names
    public static String decodeString(Object enc) {
        StackTraceElement el = new LinkageError().getStackTrace()[1];
        String k = new StringBuffer(el.getClassName()).append(el.getMethodName()).toString();
        int kIdx = k.length() - 1;
        String s = (String) enc;
        char[] chars = new char[s.length()];
        int secondKey = 88;
        int firstKey = 38;
        int kOrig = kIdx;
        int i = s.length() - 1;
        do {

            if (i < 0) break;
            int hi = i--;
            chars[hi] = (char)(s.charAt(hi) ^ k.charAt(kIdx) ^ firstKey);
            if (i < 0) break;
            int lo = i--;
            chars[lo] = (char)(s.charAt(lo) ^ k.charAt(kIdx) ^ secondKey);
            if (--kIdx < 0) {
                kIdx = kOrig;
            }
        } while (true);
        return new String(chars);
    }

    public static String decodeText(Object enc) {
        return StringDecoder.decodeString(enc);
    }

    public static String splitTopLevel(Object enc) {
        return StringDecoder.decodeString(enc);
    }


    private static List splitTokens(String section) {
        List out = new ArrayList();
        StringBuilder sb = new StringBuilder();
        boolean inQuotes = false;
        for (int pos = 0; pos < section.length(); ++pos) {
            char c = section.charAt(pos);
            if (c == (char)39) {
                inQuotes = !inQuotes ? true : false;
            }
            if (c == (char)44 && !inQuotes) {
                out.add(sb.toString().trim());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        if (sb.length() > 0) {
            out.add(sb.toString().trim());
        }
        return out;
    }

    private static void applyTokens(Filter rule, String section) {
        Iterator it = splitTokens(section).iterator();
        while (it.hasNext()) {
            String token = (String) it.next();
            parseRule(rule, token);
        }
    }
}
