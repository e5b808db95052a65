package com.zensario.work;

/**
 * Lifecycle of a work; it only moves forward, WAITING to STARTED to COMPLETED.
 */
public enum WorkStatus {
    /**
     * Waiting for execution.
     */
    WAITING,

    /**
     * Execution is started.
     */
    STARTED,

    /**
     * Execution is completed.
     */
    COMPLETED
}
