package com.zensario;

/**
 * How a request transaction treats an {@link ErrorException}: LOGIC rolls the work back,
 * SUPPORT_TX commits the work done before the error (e.g. a failed login count).
 */
public enum ErrorMode {
    LOGIC,
    /**
     * Every ErrorException constructor that takes no mode uses LOGIC.
     */
    SUPPORT_TX
}
