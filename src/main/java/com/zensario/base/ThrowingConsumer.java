package com.zensario.base;

/**
 * A consumer whose body may throw a checked exception; accept rethrows it unchecked, so callers
 * need not catch it.
 */
@FunctionalInterface
public interface ThrowingConsumer<T> {

    void acceptThrowing(T t) throws Exception;

    default void accept(T t) {
        try {
            acceptThrowing(t);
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
