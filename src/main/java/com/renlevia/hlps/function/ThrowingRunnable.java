package com.renlevia.hlps.function;

/** {@link Runnable} allowed to throw a checked exception. */
@FunctionalInterface
public interface ThrowingRunnable<X extends Throwable> {
    /**
     * Callers of run must catch or declare X; it is never wrapped.
     */
    void run() throws X;
}
