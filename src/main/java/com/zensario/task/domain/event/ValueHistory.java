/*
 * Keeps the first and the latest of a sequence of added values.
 */
package com.zensario.task.domain.event;

public final class ValueHistory<T> {

    private T first;
    private T last;

    public final T getFirst() {
        return first;
    }

    public final T getLast() {
        return last;
    }

    public final void add(T value) {
        // If null is added first, the slot stays empty and a later value takes it.
        if (this.first == null) {
            this.first = value;
        }
        this.last = value;
    }

}
