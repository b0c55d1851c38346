package com.renlevia.hlps.function;

/** {@link java.util.function.BiConsumer} allowed to throw a checked exception. */
@FunctionalInterface
public interface ThrowingBiConsumer<T, U, X extends Throwable> {
    /**
     * Callers of accept must catch or declare X; it is never wrapped.
     */
    void accept(T t, U u) throws X;
}
