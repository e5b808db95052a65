/*
 * Collects items and hands them to a consumer as sublists. The constructor lets the given callback
 * fill the new batcher through add before it returns, and forEachBatch then splits the items by
 * position.
 */
package com.zensario.analytics.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

// collects items and hands them on in batches of 50

final public class Batcher<T> {

    private final List<T> items;

    public Batcher(
        final Consumer<Batcher<T>> serializer
    ) {
        items = new ArrayList<>();
        serializer.accept(this);
    }

    public final void add(
        final T item
    ) {
        items.add(item);
    }

    public final void forEachBatch(
        final Consumer<List<T>> consumer
    ) {
        forEachBatch(50, consumer);
    }

    private void forEachBatch(
        final int batchSize,
        final Consumer<List<T>> consumer
    ) {
        groupBatches(50).forEach(consumer);
    }

    private Collection<List<T>> groupBatches(
        final int batchSize
    ) {
        AtomicInteger counter = new AtomicInteger(0);
        // Each item's batch index is its position divided by the size, e.g. positions 0 to 49 fall
        // in batch 0 and position 50 in batch 1.
        return items.stream().collect(
            Collectors.groupingBy(
                it -> counter.getAndIncrement() / batchSize
            )
        ).values();
    }
}
