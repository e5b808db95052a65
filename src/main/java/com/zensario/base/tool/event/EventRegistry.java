package com.zensario.base.tool.event;

import com.zensario.base.tool.scheduler.SafeTask;
import com.zensario.model.Model;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Central registry and dispatcher for the in-app event notification system.
 *
 * <p>Responsibilities:
 * <ul>
 *   <li>Holds a map of {@link EventType} → {@link EventDispatcher} registrations.</li>
 *   <li>Provides a thread-pool executor to enqueue {@link EventEnvelope}s asynchronously.</li>
 *   <li>Maintains an in-memory dispatch queue that is drained by the
 *       {@link EventCreatorScheduler}.</li>
 *   <li>Can be flushed synchronously via {@link #flushAndShutdown()}.</li>
 * </ul>
 *
 * <h3>Queue behavior</h3>
 * {@link EventType#isUnique()} event types (currently only {@link EventType#CHAPTER_CONTENT_UPDATE})
 * are deduplicated by queue key; subsequent dispatches for the same key are silently dropped.
 *
 * @see EventGrouper
 * @see EventDispatcher
 * @see EventCreatorScheduler
 */
public final class EventRegistry {

    /**
     * With an unbounded queue the pool never grows past its 10 core threads; extra tasks wait in
     * the queue instead.
     */
    private static final ExecutorService executor =
            new ThreadPoolExecutor(10, 100, 1, TimeUnit.HOURS, new LinkedBlockingQueue<>());

    /**
     * One dispatcher per type; registering a second for the same type replaces the first.
     */
    private static final Map<EventType, EventDispatcher<? extends Model>> handlers = new HashMap<>();

    // In-memory dispatch queue drained each cycle by EventCreatorScheduler.
    static List<EventEnvelope> queue = new LinkedList<>();

    // Keys for EventType.isUnique() items (eventType + "_" + targetId)
    // prevent the same item from being queued multiple times.
    static Set<String> queuedKeys = new HashSet<>();

    // Guards queue and queuedKeys; the fields themselves are replaced, so they cannot be the lock.
    private static final Object queueLock = new Object();

    public static void register(EventDispatcher<? extends Model> dispatcher) {
        handlers.put(dispatcher.getEventType(), dispatcher);
    }

    public static EventDispatcher<? extends Model> handlerFor(EventType type) {
        return handlers.get(type);
    }

    /**
     * Enqueues an event asynchronously via the internal thread pool.
     *
     * @param target    the model object involved in the event
     * @param eventType the type of event
     */
    public static void dispatch(Model target, EventType eventType) {
        if (target != null) {
            // Store the trigger user and time so handlers can enrich the event.
            target.setAttribute(Event.TRIGGER, AppUtils.getCurrentUserId());
            target.setAttribute(Event.EVENT_TIME, AppUtils.currentTimestamp());
        }

        EventEnvelope event = new EventEnvelope(target, eventType);

        SafeTask task = new SafeTask() {
            @Override protected final void execute() {
                synchronized (queueLock) {
                    // A unique event whose key is already queued is ignored —
                    // only the first queued dispatch is kept.
                    if (eventType != null && eventType.isUnique()) {
                        // The key uses the target's ID, so dispatching with a null target throws
                        // inside the task rather than at the call.
                        String key = eventType + "_" + event.getId();
                        if (queuedKeys.contains(key)) return;
                        queuedKeys.add(key);
                    }

                    queue.add(event);
                }
            }
        };
        // The event reaches the queue only when the task runs, so a drain right after dispatch may
        // not include it.
        executor.execute(task);
    }

    /** Returns all queued events and clears the internal queue atomically. */
    public static List<EventEnvelope> drainQueue() {
        Iterator<EventEnvelope> iterator;
        synchronized (queueLock) {
            // Keeping the old list's iterator and replacing the list lets copying happen outside
            // the lock; the old list is no longer written to.
            iterator = queue.iterator();
            queue = new LinkedList<>();
            queuedKeys = new HashSet<>();
        }
        List<EventEnvelope> drained = new LinkedList<>();
        while (iterator.hasNext()) drained.add(iterator.next());
        return drained;
    }

    public static List<EventEnvelope> peekQueue() {
        // Not synchronized, so it can run concurrently with a dispatch task adding to the queue.
        return new ArrayList<>(queue);
    }

    // Clears the queue without processing it.
    public static void resetQueue() {
        queue = new LinkedList<>();
        queuedKeys = new HashSet<>();
    }

    // Waits for the executor to drain pending tasks, then runs update handlers synchronously.
    public static void flushAndShutdown() {
        // After shutdown no further dispatch can be executed; calls to dispatch after this are
        // rejected by the executor.
        executor.shutdown();
        while (!executor.isTerminated()) {
            try {
                executor.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Interruption aborts the flush, leaving queued events unprocessed.
                throw new RuntimeException(e);
            }
        }
        // Process what remains in the queue.
        EventGrouper grouper = new EventGrouper(drainQueue());
        // Shutdown runs the update handlers (flush), while the periodic scheduler runs the create
        // handlers (dispatchCombined).
        grouper.flushUpdates();
    }

    static void runCreateHandlers() {
        for (EventDispatcher<? extends Model> dispatcher : handlers.values()) {
            dispatcher.dispatchCombined();
        }
    }

    static void runUpdateHandlers() {
        for (EventDispatcher<? extends Model> dispatcher : handlers.values()) {
            dispatcher.flush();
        }
    }
}
