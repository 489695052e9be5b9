/*
 * Turns one getNext() hook, which returns null when it runs out, into a read-ahead Iterator. The
 * first element is fetched lazily on the first hasNext() or next(), and each next() then fetches
 * the element after it, so null can never be an element.
 */
package org.zaldatix.sequoia.config;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class AbstractIterator<E> implements Iterator<E> {
    private boolean isInitialized;
    private E nextElement;
    
    public final boolean hasNext() {
        if (!isInitialized) {
            setFirstElement(getNext());
        }
        return nextElement != null;
    }
    
    public final E next() {
        if (!isInitialized) {
            setFirstElement(getNext());
        }
        E thisElement = nextElement;
        if (thisElement == null) {
            throw new NoSuchElementException();
        }
        // Fetching the next element here keeps getNext() one step ahead of the caller, which is
        // what lets hasNext() answer without side effects after the first call.
        nextElement = getNext();
        return thisElement;
    }
    
    public void remove() {
        throw new UnsupportedOperationException();
    }
    protected abstract E getNext();
    
    protected final void setFirstElement(E initialElement) {
        if (isInitialized) {
            throw new IllegalStateException("setFirstElement() should only be invoked once");
        }
        nextElement = initialElement;
        isInitialized = true;
    }
}
