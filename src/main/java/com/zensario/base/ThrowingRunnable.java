package com.zensario.base;

/**
 * A task whose body may throw a checked exception; run rethrows it unchecked, so callers need not
 * catch it.
 */
@FunctionalInterface
public interface ThrowingRunnable {

    void runThrowing() throws Exception;

    default void run() {
        try {
            runThrowing();
        }
        catch (RuntimeException e) {
            // Unchecked exceptions pass through unwrapped. Only checked ones are wrapped, with the
            // original kept as the cause.
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
