package com.renlevia.hlps.function;

/** A {@link ThrowingBiConsumer} with a third argument. */
@FunctionalInterface
public interface ThrowingTriConsumer<T, U, V, X extends Throwable> {
    /**
     * Callers of accept must catch or declare X; it is never wrapped.
     */
    void accept(T t, U u, V v) throws X;
}
