/*
 * Filters strings against a simple pattern in which '*' stands for any run of characters, as used
 * for per-level key matching.
 */
package org.zaldatix.sequoia.config;

import java.util.Iterator;

public class MatchingStringIterator extends FilteringIterator<String> {
    private final String re;
    
    public MatchingStringIterator(Iterator<String> it, String re) {
        super(it);
        this.re = re;
    }

    @Override
    protected boolean matches(String s) {
        return reMatches(s, re);
    }
    
    /**
     * For "a*c*e" the subs are {"a","c","e"}: "abcde" starts with "a", ends with "e", and has "a",
     * "c" and "e" in order left to right, so it matches. A leading or trailing '*' skips the
     * prefix or suffix check, and s equal to "*" matches any pattern.
     */
    public static boolean reMatches(String s, String re) {
        if ("*".equals(s) || "*".equals(re) || s.equals(re)) {
            return true;
        }
        String[] subs = re.split("\\*");
        if (! (re.startsWith("*") || s.startsWith(subs[0]))) {
            return false;
        } else if (! (re.endsWith("*") || s.endsWith(subs[subs.length - 1]))) {
            return false;
        } else {
            int i = 0;
            for (String sub: subs) {
                if (! sub.equals("")) {
                    int x = s.indexOf(sub, i);
                    if (x < 0) {
                        return false;
                    } else {
                        i = x + sub.length();
                    }
                }
            }
            return true;
        }
    }
}
