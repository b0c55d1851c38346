package com.renlevia.hlps.function;

/** {@link java.util.function.Function} allowed to throw a checked exception. */
@FunctionalInterface
public interface ThrowingFunction<T, R, X extends Throwable> {
    /**
     * Callers of apply must catch or declare X; it is never wrapped.
     */
    R apply(T t) throws X;
}
