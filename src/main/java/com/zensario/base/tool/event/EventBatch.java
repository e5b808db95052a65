package com.zensario.base.tool.event;

import java.util.LinkedList;
import java.util.List;

/**
 * Collects {@link EventEnvelope}s and dispatches them by the kind of change.
 */
final class EventBatch {

    /**
     * Insertion order is kept, so within each phase handlers run in the order they were added.
     */
    private final List<EventEnvelope> handlers = new LinkedList<>();

    final void addHandler(final EventEnvelope handler) {
        handlers.add(handler);
    }

    /**
     * Runs handlers that create an entity.
     */
    final void runPhaseOne() {
        for (final EventEnvelope handler : handlers) {
            if (handler.isCreate()) {
                handler.dispatch();
            }
        }
    }

    /**
     * Runs handlers that update an entity.
     */
    final void runPhaseTwo() {
        for (final EventEnvelope handler : handlers) {
            if (handler.isUpdate()) {
                handler.dispatch();
            }
        }
    }

    /**
     * Runs handlers that delete an entity.
     */
    final void runPhaseThree() {
        for (final EventEnvelope handler : handlers) {
            if (handler.isDelete()) {
                handler.dispatch();
            }
        }
    }
}
