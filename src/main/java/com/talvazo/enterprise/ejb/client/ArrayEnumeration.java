/*
 * Walks a snapshot array taken from the list when the enumeration is built. A single index
 * advances once for each element returned.
 */
package com.talvazo.enterprise.ejb.client;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Enumeration over a copy of a list, as entity finders return it.
 */
public class ArrayEnumeration implements Enumeration, Serializable {

    private static final long serialVersionUID = 1L;

    private final Object[] elements;

    private int index;

    public ArrayEnumeration(List list) {
        // toArray copies the elements, so later changes to the list are never seen.
        this.elements = list.toArray();
    }

    @Override
    public boolean hasMoreElements() {
        return index < elements.length;
    }

    @Override
    public Object nextElement() {
        // Once the index reaches the length, further calls throw, as the Enumeration contract
        // requires.
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        return elements[index++];
    }
}
