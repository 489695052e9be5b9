/*
 * Narrows a wrapped iterator to the elements that matches() accepts, pulling past rejected ones on
 * each step and ending when the source is used up.
 */
package org.zaldatix.sequoia.config;

import java.util.Iterator;

public abstract class FilteringIterator<E> extends NestedIterator<E> {
    public FilteringIterator(Iterator<E> it) {
        super(it);
    }
    
    @Override
    protected E getNext() {
        E e;
        while ((e = super.getNext()) != null) {
            if (matches(e)) {
                return e;
            }
        }
        return null;
    }
    
    protected abstract boolean matches(E element);
}
