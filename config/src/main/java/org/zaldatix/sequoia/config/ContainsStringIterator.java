/*
 * Passes through only the strings from the wrapped iterator that contain the given substring, in
 * their original order; an empty substring passes everything.
 */
package org.zaldatix.sequoia.config;

import java.util.Iterator;

public class ContainsStringIterator extends FilteringIterator<String> {
    private final String substring;

    public ContainsStringIterator(Iterator<String> it, String substring) {
        super(it);
        this.substring = substring;
    }

    @Override
    protected boolean matches(String s) {
        return s.contains(substring);
    }
}
