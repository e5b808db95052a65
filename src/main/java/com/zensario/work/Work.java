package com.zensario.work;

import com.zensario.ErrorType;
import com.zensario.json.JsonObject;
import com.zensario.library.SearchBookWork;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An asynchronous work.
 */
public abstract class Work {
    private static final Logger logger = Logger.getLogger(Work.class.getName());

    private final long createTime = System.currentTimeMillis();
    private long startTime;
    private long endTime;
    private long recentUpdateTime;

    private WorkStatus status = WorkStatus.WAITING;
    private String uuid;

    /** Supports progress bar. */
    private float total, done;
    protected Work parent;
    private int progress;

    // 2nd-level works
    protected final Map<String, Work> subworks = new LinkedHashMap<>();
    private final JsonObject extras = new JsonObject();

    private ErrorType appError;
    private Throwable exception;

    final void setUuid(String uuid) {
        this.uuid = uuid;
    }

    final long getCreateTime() {
        return createTime;
    }

    private long getWaitingTime() {
        // While the work has not started, waiting time is measured up to now.
        return (startTime == 0 ? System.currentTimeMillis() : startTime) - createTime;
    }

    private long getRunTime() {
        // Before the work ends, run time is measured up to now; before it starts, startTime is 0
        // and the value is meaningless.
        return (endTime == 0 ? System.currentTimeMillis() : endTime) - startTime;
    }

    /**
     * Executes this work.
     */
    public void execute() {
        // Status and times are plain fields read by other threads without synchronization.
        status = WorkStatus.STARTED;

        startTime = System.currentTimeMillis();
        String workName = getClass().getSimpleName();
        logger.fine(String.format("work(%s/%s)_started", uuid, workName));

        try {
            doWork();

        } catch (Throwable t) {
            fail(t);
            // The return does not skip the finally block, which still marks completion and logs.
            return;

        } finally {
            // This runs after fail() too, so endTime is set again and status stays COMPLETED.
            markCompleted();
            // The log shows run time first, then waiting time, both in milliseconds.
            logger.fine(String.format("work(%s/%s)_ended_(%,d/%,d)", uuid, workName, getRunTime(), getWaitingTime()));
        }
    }

    /**
     * Do the actual task. This is to be overriden by sub-classes.
     */
    protected abstract void doWork();

    protected final void addSubwork(String id, SearchBookWork subwork) {
        subworks.put(id, subwork);
        // The parent link lets a subwork reach its owner.
        subwork.parent = this;
    }

    /**
     * Gets progress to support progress bar.
     *
     * @return progress in percent (0..100)
     */
    protected int getProgress() {
        return progress;
    }

    /**
     * Sets progress to support progress bar.
     *
     * @param progress in percent. It is capped at 99 until the work is completed.
     */
    protected final void setProgress(int progress) {
        // Progress stays at or below 99 until completion, so a bar never reads full before the
        // work has finished.
        this.progress = isCompleted() ? 100 : Math.min(99, progress);
    }

    protected final void setProgress(float progress) {
        setProgress((int) progress);
    }

    protected final void setTotal(int total) {
        this.total = total;
    }

    protected final void advance() {
        done++;
        // Float division by a zero total gives Infinity or NaN; cast to int these become
        // Integer.MAX_VALUE (capped to 99) or 0. With total 4, the first advance gives 25.
        float progress = 100 * done / total;
        setProgress((int) progress);
    }

    protected final void setAppError(ErrorType appError) {
        this.appError = appError;
    }

    protected final void putExtra(String key, String value) {
        extras.putString(key, value);
    }

    /**
     * Converts this work object into JSON object.
     *
     * @return the JSON of this work object
     */
    public final JsonObject toJson() {
        JsonObject json = new JsonObject();

        boolean completed = isCompleted();
        json.putEnum("status", status);
        json.putBoolean("completed", completed);
        // Reported progress is at least 1 so a started bar is visible; completion forces 100.
        json.putInt("rate", completed ? 100 : Math.max(1, getProgress()));
        if (status == WorkStatus.WAITING) {
            // Queue position is the number of unfinished works created earlier.
            json.putInt("order", WorkManager.instance.countOlderThan(createTime));
        }

        if (exception != null) {
            json.putString("appError", exception.getMessage());
        }
        // When both are set, the app error overwrites the exception message under the same key.
        if (appError != null) {
            json.putEnum("appError", appError);
        }

        if (!subworks.isEmpty()) {
            json.putArray("subworks", array -> subworks.forEach((id, subwork) -> {
                JsonObject work = subwork.toJson();
                work.putString("id", id);
                array.addValue(work);
            }));
        }
        // Extras are added last and can overwrite any key set above.
        json.putAll(extras);

        // Subclasses get the final say over the assembled JSON.
        return decorateJson(json);
    }

    /** Hook for sub-classes to decorate the JSON built by {@link #toJson()}. */
    protected JsonObject decorateJson(JsonObject json) {
        return json;
    }

    protected final void fail(Throwable t) {
        exception = t;
        markCompleted();
        logger.log(Level.SEVERE, t.getMessage(), t);
    }

    public final boolean isCompleted() {
        return status == WorkStatus.COMPLETED;
    }

    private void markCompleted() {
        status = WorkStatus.COMPLETED;
        endTime = System.currentTimeMillis();
    }

    /**
     * Gets async flag such that this work can be executed in a new thread
     * immediately.
     *
     * @return {@code true} if this work is to be executed in a new thread
     * immediately.
     */
    protected boolean isAsync() {
        return false;
    }

    /**
     * Gives a summary information about {@code this} work as a JSON object.
     * It includes name, status, createTime, and others.
     *
     * @return {@code this} work information as a JSON object
     */
    public final JsonObject toSummaryJson() {
        JsonObject json = new JsonObject();

        json.putString("name", getClass().getSimpleName());
        json.putEnum("status", status);
        json.putLong("createTime", createTime);
        json.putLong("startTime", startTime);
        json.putLong("endTime", endTime);
        json.putLong("waitingTime", getWaitingTime());
        if (status != WorkStatus.WAITING) {
            json.putLong("runTime", getRunTime());
        }
        if (recentUpdateTime != 0) {
            json.putLong("recentUpdateTime", recentUpdateTime);
        }

        return json;
    }

    /**
     * Touches this work. This touch marks the work is in process and not
     * in-zombie.
     */
    public final void touch() {
        recentUpdateTime = System.currentTimeMillis();
    }

    /**
     * Checks {@code this} work is expired or not.
     *
     * @return {@code true} if this work has been completed for more than a minute
     */
    public final boolean isExpired() {
        // Expired if the work ended more than a minute ago
        boolean expired = isCompleted();
        // A work expires only once it is completed and more than 60,000 ms have passed since it
        // ended.
        return expired && System.currentTimeMillis() - endTime > 60_000;
    }
}
