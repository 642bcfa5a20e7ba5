package com.torviren.quavero.tariff.subscription;

import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

public class CustomizedTreeSet<E> extends TreeSet<E> {

    public CustomizedTreeSet() {
        super();
    }

    public CustomizedTreeSet(Collection<? extends E> c) {
        super(c);
    }

    /**
     * Walks the set in sort order, so this is O(n). Returns null for an index below 0 or at or
     * past size().
     */
    public E get(int index) {

        E result = null;
        int i = 0;

        for (Iterator<E> it = iterator(); it.hasNext();) {

            E next = it.next();

            if (i == index) {
                result = next;
                break;
            }

            i++;
        }

        return result;
    }

    /**
     * An element the set already holds as equal is replaced by o. The result is false for a new
     * element and true for a replacement.
     */
    @Override
    public boolean add(E o) {

        boolean replaced = false;
        for (Iterator<E> it = iterator(); it.hasNext();) {
            if (it.next().equals(o)) { // the set holds an equal entry, which the order can't find
                it.remove(); // so remove the old one
                replaced = true;
            }
        }

        // and add the object at the end
        super.add(o);
        return replaced;
    }
}
