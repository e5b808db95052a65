package com.zensario.base.tool.event;

import com.zensario.base.tool.cache.ResponseCache;
import com.zensario.base.tool.scheduler.SafeTask;
import com.zensario.book.domain.navigation.NavigatorCache;
import com.zensario.work.WorkManager;

import java.util.logging.Logger;

/**
 * Scheduler task that drains the in-memory event queue, groups events by target ID,
 * and flushes them.
 *
 * <p>On each run:
 * <ol>
 *   <li>Drains the queue via {@link EventRegistry#drainQueue()}.</li>
 *   <li>Calls {@link EventGrouper#flushCreates()} on the drained events.</li>
 *   <li>Calls {@link com.zensario.book.domain.navigation.NavigatorCache#trimToLimit()}.</li>
 *   <li>Calls {@link com.zensario.base.tool.cache.ResponseCache#trimToLimit()}.</li>
 *   <li>Calls {@link com.zensario.work.WorkManager#removeExpired()}.</li>
 * </ol>
 */
public class EventCreatorScheduler extends SafeTask {

    private static final Logger logger = Logger.getLogger(EventCreatorScheduler.class.getName());

    @Override
    protected final void execute() {
        // Drain the event queue and hand off to the grouper.
        logger.fine("event_creator_scheduler_started");
        
        // Draining swaps the queue out, so events enqueued while this run is grouping go to the
        // next run.
        EventGrouper grouper = new EventGrouper(EventRegistry.drainQueue());
        grouper.flushCreates();

        logger.fine("event_creator_scheduler_ended");

        // Cache trimming and expiry share this task's schedule and run after the event flush, even
        // if the queue was empty.
        NavigatorCache.INSTANCE.trimToLimit();
        ResponseCache.trimToLimit();
        WorkManager.instance.removeExpired();
    }
}
