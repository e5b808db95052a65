package com.zensario.base.tool.event;

import com.zensario.base.tool.scheduler.SafeTask;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;

import java.util.logging.Logger;

/**
 * Scheduler that purges stale {@link Event} records from the database.
 *
 * <p>On each run it deletes:
 *
 * <ul>
 *   <li>All events whose state is not {@link EventState#NONE} and whose creation
 *       time is older than 14 days.</li>
 *   <li>All events whose state is {@link EventState#READ} and whose creation
 *       time is older than 7 days.</li>
 * </ul>
 */
public class EventClearScheduler extends SafeTask {

    private static final Logger logger = Logger.getLogger(EventClearScheduler.class.getName());

    @Override
    protected final void execute() {
        logger.info("Event clear is started");
        Condition condition = new Condition();
        // The same condition object is not reused below because the second pass needs a different
        // filter.
        condition.addNotEqual("STATE", EventState.NONE); // Events in NONE state are kept.

        // Clear events not in NONE state that were created more than two weeks ago
        ModelQueries.deleteOlderThan(Event.class, "CREATE_TIME", 14 * 24 * 60 * 60 * 1000L, condition);

        // Read events are kept for a shorter time.
        condition = new Condition();
        condition.addEqual("STATE", EventState.READ);
        // Read events also match the first pass, so they are removed at 7 days, before the 14-day
        // cutoff applies.
        ModelQueries.deleteOlderThan(Event.class, "CREATE_TIME", 7 * 24 * 60 * 60 * 1000L, condition);

        logger.info("Event clear is ended");
    }
}
