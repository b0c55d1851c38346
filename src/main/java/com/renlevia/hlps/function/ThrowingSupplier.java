package com.renlevia.hlps.function;

/** {@link java.util.function.Supplier} allowed to throw a checked exception. */
@FunctionalInterface
public interface ThrowingSupplier<T, X extends Throwable> {
    /**
     * Callers of get must catch or declare X; it is never wrapped.
     */
    T get() throws X;
}
