package com.zensario.work;

import com.zensario.book.tool.ImportXmlBookWork;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * A work manager.
 */
public class WorkManager {
    private static final Logger logger = Logger.getLogger(WorkManager.class.getName());

    /* ************************************************* */
    // System Properties
    /* ************************************************* */
    public static int getPoolSize() {
        String value = System.getProperty("3rabbitz.work_manager_size");
        // A missing, empty or non-digit property gives 3 threads. Digit strings too long for an
        // int make parseInt throw.
        return StringUtils.isNumeric(value) ? Math.max(1, Integer.parseInt(value)) : 3;
    }

    /* ************************************************* */

    /** Thread-safe singleton WorkManager instance. */
    public static final WorkManager instance = new WorkManager();

    /**
     * Pool size is read once, when the singleton is created.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(getPoolSize());
    private final Map<String, Work> works = new ConcurrentHashMap<>(); // <uuid,Work>

    public final Work getWork(String key) {
        Work work = works.get(key);
        if (work != null) {
            work.touch();
            // A completed work is removed on the first read that sees it. Later reads return null,
            // which the monitor reports as completed.
            if (work.isCompleted()) {
                works.remove(key);
            }
        }
        return work;
    }

    /**
     * Unlike submit, this runs the work synchronously on the caller's thread after registering
     * it.
     */
    public final void registerWork(String key, ImportXmlBookWork work) {
        ((Work) work).setUuid(key);

        works.put(key, work);
        work.execute();
    }

    /**
     * Submits a work to execute.
     *
     * @param work the work to submit.
     */
    public final JsonObject submit(Work work) {
        // register the work before execution
        String uuid = AppUtils.generateRandomHex();

        work.setUuid(uuid);

        // The work is registered before it is queued, so a monitor call can find it while it
        // waits.
        works.put(uuid, work);

        // An asynchronous work runs on its own thread.
        if (work.isAsync()) {
            // An async work bypasses the shared pool; shutdown lets its thread end once the task
            // finishes.
            ExecutorService requestExecutor = Executors.newSingleThreadExecutor();
            requestExecutor.submit(work::execute);
            requestExecutor.shutdown();
        } else {
            executor.submit(work::execute);
        }

        // return uuid to monitor the work
        return new JsonObject("uuid", uuid);
    }

    /**
     * Shutdowns this work manager.
     */
    public final void shutdown() {
        executor.shutdown();
    }

    /**
     * Gets the size of queued works.
     *
     * @return the size of queued works
     */
    public final int size() {
        return works.size();
    }

    /**
     * Counts the uncompleted works which were created before
     *
     * @param createTime (epoch milli-seconds)
     * @return the number of older works exist
     */
    public final int countOlderThan(long createTime) {
        // Uses the creation time, so works created in the same millisecond do not count each
        // other.
        int count = 0;

        try {
            // The loop iterates a live concurrent map, so the count is approximate under
            // concurrent changes.
            for (Work candidate : works.values()) {
                if (!candidate.isCompleted()                        // status != WorkStatus.COMPLETED
                        && candidate.getCreateTime() < createTime) {// remaining works can be executed before my execution
                    ++count;
                }
            }
        } catch (Exception e) {
            // ignore
        }

        return count;
    }

    public final JsonArray listWorks() {
        JsonArray array = new JsonArray();
        works.values().forEach(work -> array.addValue(work.toSummaryJson()));
        return array;
    }

    public final void removeExpired() {
        try {
            Set<String> completedKeys = new HashSet<>();
            // Keys are collected first and removed afterwards; a key removed meanwhile yields null
            // and is skipped.
            for (String key : works.keySet()) {
                Work work = works.get(key);
                if (work != null && work.isExpired()) {
                    completedKeys.add(key);
                }
            }
            for (String completedKey : completedKeys) {
                works.remove(completedKey);
            }

        } catch (Throwable e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }
}
