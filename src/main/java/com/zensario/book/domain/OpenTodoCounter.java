package com.zensario.book.domain;

import com.zensario.task.domain.Status;
import com.zensario.task.domain.Todo;

import java.util.HashMap;
import java.util.Map;

import static com.zensario.model.ModelQueries.findAll;

/**
 * The OpenTodoCounter class is a helper class for computing the counts of open
 * todo items per subject, keyed by the todo's R_SUBJECT value.  Open todo items
 * are todos whose STATUS is OPENED.
 *
 * A single shared instance is used; its methods are synchronized.
 */
public final class OpenTodoCounter
{
    private static final OpenTodoCounter INSTANCE = new OpenTodoCounter();
    private Map<String, Integer>         counts;

    /**
     * Returns a singleton instance of OpenTodoCounter.
     *
     * @return an OpenTodoCounter object
     */
    public static OpenTodoCounter getInstance()
    {
        return INSTANCE;
    }

    /**
     * Increments the open todo count for the specified subject.
     *
     * @param subjectId
     *         a subject ID
     */
    public synchronized void increment(final String subjectId)
    {
        // A null subject ID is counted under its own null key.
        final Map<String, Integer> counts = getCounts();
        if (counts.containsKey(subjectId))
            counts.put(subjectId, counts.get(subjectId) + 1);
        else
            counts.put(subjectId, 1);
    }

    /**
     * Decrements the open todo count for the specified subject by 1.
     *
     * @param subjectId
     *         a subject ID
     *
     * @see #decrementBy(java.lang.String, int)
     */
    public synchronized void decrement(final String subjectId)
    {
        decrementBy(subjectId, 1);
    }

    /**
     * Decrements the open todo count for the specified subject by the given
     * value.
     *
     * @param subjectId
     *         a subject ID
     */
    public synchronized void decrementBy(
            final String subjectId,
            final int value)
    {
        // Unknown subjects are ignored, and counts never drop below zero.
        final Map<String, Integer> counts = getCounts();
        if (counts.containsKey(subjectId))
            counts.put(subjectId, Math.max(0, counts.get(subjectId) - value));
    }

    /**
     * Initialize the counts Map with open todo items per subject for all open
     * todos in the system.
     */
    private void initCounts()
    {
        counts = new HashMap<String, Integer>();
        for (final Todo todo : findAll(
                Todo.class, condition -> condition.addEqual(
                        "STATUS", Status.OPENED)))
        {
            increment(todo.getStringAttribute("R_SUBJECT"));
        }
    }

    private Map<String, Integer> getCounts()
    {
        if (counts == null)
            initCounts();
        return counts;
    }
}
