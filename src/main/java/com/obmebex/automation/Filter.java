/*
 * A filter rule: an optional name that class names are matched against by suffix, plus Conditions
 * keyed by property name. matchesValues checks the name first and then each condition against the
 * given value map, stopping at the first miss.
 */
package com.obmebex.automation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Filter {
    public Map<String, Condition> conditions = new HashMap<String, Condition>();
    public int priority = -1;
    public String name;

    public boolean matchesName(String name) {
        Filter r = this;
        boolean matched;
        // A null name, or one equal to RuleParser.decodeString(""), matches every class name.
        // Otherwise endsWith decides: "JTable" accepts "javax.swing.JTable" and "JTable", rejects
        // "javax.swing.JTree", and with no package boundary check also accepts "MyJTable".
        if(r.name != null && !r.name.equals(RuleParser.decodeString(""))) {
            if(!name.endsWith(r.name) && !name.equals(r.name)) {
                matched = false;
            } else {
                matched = true;
            }
        } else {
            matched = true;
        }

        return matched;
    }

    public boolean matchesValues(String name, Map values) {
        Filter r = this;
        if(!r.matchesName(name))
            return false;
        Iterator it = conditions.entrySet().iterator();
        Map.Entry entry;
        String key;
        do {
            // With no conditions, or once all have passed, the result is true.
            if(!it.hasNext())
                return true;
            entry = (Map.Entry)it.next();
            key = (String)entry.getKey();
            Condition matcher = (Condition)entry.getValue();
            // A condition whose key equals TextDecoder.decodeForCaller("") is skipped. A key
            // absent from values reaches matcher.matches as null.
            if(!TextDecoder.decodeForCaller("").equals(key)) {
                String value = (String)values.get(key);
                if(!matcher.matches(value))
                    return false;
            }
        } while(true);
    }
}
