package com.renlevia.hlps.function;

/** {@link java.util.function.BiFunction} allowed to throw a checked exception. */
@FunctionalInterface
public interface ThrowingBiFunction<T, U, R, X extends Throwable> {
    /**
     * Callers of apply must catch or declare X; it is never wrapped.
     */
    R apply(T t, U u) throws X;
}
