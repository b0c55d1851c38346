package com.renlevia.hlps.function;

/** {@link java.util.function.Consumer} allowed to throw a checked exception. */
@FunctionalInterface
public interface ThrowingConsumer<T, X extends Throwable> {
    /**
     * Callers of accept must catch or declare X; it is never wrapped.
     */
    void accept(T t) throws X;
}
