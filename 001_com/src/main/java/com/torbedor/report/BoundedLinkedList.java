/*
 * A LinkedList whose add(E) trims from the front after appending: with maxSize 3, adding a fourth
 * element drops the first, and with maxSize 0 every add leaves the list empty.
 */
package com.torbedor.report;

import java.util.LinkedList;

/** A list that keeps only its last maxSize elements: adding to a full list drops the oldest. */
public class BoundedLinkedList<E> extends LinkedList<E> {
    private final int maxSize;

    public BoundedLinkedList(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(E e) {
        boolean added = super.add(e);
        while (size() > maxSize) {
            removeFirst();
        }
        return added;
    }
}
