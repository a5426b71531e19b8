package com.obmebex.automation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Rule {
    public Map rules = new HashMap();
    public int order = -1;
    public String pattern;

    public boolean matchesName(String name) {
        Rule r = this;
        boolean matched;
        if(r.pattern != null && !r.pattern.equals(RuleParser.decodeString(""))) {
            if(!name.endsWith(r.pattern) && !name.equals(r.pattern)) {
                matched = false;
            } else {
                matched = true;
            }
        } else {
            matched = true;
        }

        return matched;
    }

    public boolean matchesValues(String ime, Map vals) {
        Rule r = this;
        if(!r.matchesName(ime))
            return false;
        Iterator it = rules.entrySet().iterator();
        Map.Entry en;
        String key;
        do {
            if(!it.hasNext())
                return true;
            en = (Map.Entry)it.next();
            key = (String)en.getKey();
            TextMatcher matcher = (TextMatcher)en.getValue();
            if(!TextDecoder.decodeForCaller("").equals(key)) {
                String value = (String)vals.get(key);
                if(!matcher.matches(value))
                    return false;
            }
        } while(true);
    }
}
