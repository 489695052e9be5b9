/*
 * Adapts a plain Iterator to AbstractIterator's getNext() contract, turning exhaustion into null.
 */
package org.zaldatix.sequoia.config;

import java.util.Iterator;

public class NestedIterator<E> extends AbstractIterator<E> {
    private Iterator<E> it;
    
    public NestedIterator(Iterator<E> it) {
        this.it = it;
    }
    
    protected E getNext() {
        return it.hasNext() ? it.next() : null;
    }
}
