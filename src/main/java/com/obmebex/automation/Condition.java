/*
 * Evaluates one string test: the operator token selects an equality, inequality, containment,
 * prefix, suffix or full-regex comparison of a value against the expected text. Both matches and
 * matchesText delegate to matches2.
 */
package com.obmebex.automation;

import java.util.regex.Pattern;

public class Condition
{
    public String expected;
    public String operator;
    public Pattern pattern;
    
    public boolean matches2(String actual) {
        // A null value is compared as the empty string, so it still passes a not-equal test.
        if (actual == null) {
            actual = "";
        }
        boolean result = false;
        // Branches are tried in order and the first token equal to operator wins; an operator that
        // matches none leaves result false.
        if (WeakKeyMap.decryptString("").equals(this.operator)) {
            result = actual.equals(this.expected);
        }
        else if (LabelledFilter.decodeString("").equals(this.operator)) {
            result = !actual.equals(this.expected);
        }
        else if (WeakKeyMap.decryptString("").equals(this.operator)) {
            result = actual.contains(this.expected);
        }
        else if (LabelledFilter.decodeString("").equals(this.operator)) {
            result = actual.startsWith(this.expected);
        }
        else if (WeakKeyMap.decryptString("").equals(this.operator)) {
            result = actual.endsWith(this.expected);
        }
        else if (LabelledFilter.decodeString("").equals(this.operator)) {
            // The regex is compiled from expected on first use and cached in pattern, so changing
            // expected later does not recompile; an invalid regex throws PatternSyntaxException
            // here.
            if (this.pattern == null) {
                this.pattern = Pattern.compile(this.expected);
            }
            // matches() requires the whole value to match, not just a part of it.
            result = this.pattern.matcher(actual).matches();
        }
        return result;
    }
    
    public boolean matches(String actual) {
        return matches2(actual);
    }

    public boolean matchesText(String actual) {
        return matches2(actual);
    }

    public Condition(final String operator, final String expected) {
        this.operator = operator;
        this.expected = expected;
    }
}
