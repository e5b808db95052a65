package com.zensario.base.tool.event;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups incoming {@link EventEnvelope}s by their target ID into {@link EventBatch}es
 * and runs three phases across all batches, with the {@link EventRegistry} handlers
 * running between the second and the third phase.
 *
 * @see EventBatch
 * @see EventRegistry
 */
final class EventGrouper {

    /**
     * Insertion order keeps batches in the order their target was first seen in the queue.
     */
    private Map<String, EventBatch> groups = new LinkedHashMap<>();

    EventGrouper(List<EventEnvelope> events) {
        // Group events by target ID
        for (EventEnvelope event : events) {
            // A null target model makes getId throw here.
            String id = event.getId();
            EventBatch batch = groups.get(id);
            if (batch == null) {
                batch = new EventBatch();
                groups.put(id, batch);
            }
            batch.addHandler(event);
        }
    }

    final void flushCreates() {
        runGroupStart(); //1
        runGroupMiddle(); //2
        // Handlers run once for all batches, after every batch has finished phase two and before
        // any starts phase three.
        EventRegistry.runCreateHandlers();
        runGroupEnd(); //3
    }

    final void flushUpdates() {
        runGroupStart(); //1
        runGroupMiddle(); //2
        EventRegistry.runUpdateHandlers();
        runGroupEnd(); //3
    }

    private void runGroupStart() {
        for (EventBatch batch : groups.values()) batch.runPhaseOne();
    }

    private void runGroupMiddle() {
        for (EventBatch batch : groups.values()) batch.runPhaseTwo();
    }

    private void runGroupEnd() {
        for (EventBatch batch : groups.values()) batch.runPhaseThree();
    }
}
