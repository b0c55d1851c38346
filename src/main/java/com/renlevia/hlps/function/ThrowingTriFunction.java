package com.renlevia.hlps.function;

/** A {@link ThrowingBiFunction} with a third argument. */
@FunctionalInterface
public interface ThrowingTriFunction<T, U, V, R, X extends Throwable> {
    /**
     * Callers of apply must catch or declare X; it is never wrapped.
     */
    R apply(T t, U u, V v) throws X;
}
