/*
 * Wraps a Consumer, Function, Supplier or Runnable so that each call runs with the current
 * thread's context class loader set to this factory's own loader, and then puts the caller's
 * loader back. All four methods follow one pattern and keep no state; the swap happens only when
 * the wrapper is invoked, on the invoking thread.
 */
package com.garravan.irt.common.util.classloader;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Factory methods for creating functional interfaces wrapped by Thread ClassLoader.
 *
 */

public class ClassLoaderPreservingHandlerFactory {

    public static <T> Consumer<? super T> createConsumer(Consumer<? super T> originalConsumer) {
        return value -> {
            // Saved first so that the finally block can put it back even if the wrapped call
            // throws; otherwise the thread would keep this factory's loader afterward.
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(ClassLoaderPreservingHandlerFactory.class.getClassLoader());
                originalConsumer.accept(value);
            } finally {
                Thread.currentThread().setContextClassLoader(classLoader);
            }
        };
    }

    public static <T, R> Function<? super T, ? extends R> createFunction(Function<? super T, ? extends R> originalFunction) {
        return value -> {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(ClassLoaderPreservingHandlerFactory.class.getClassLoader());
                // The result or any exception passes through unchanged, and the loader is restored
                // before it reaches the caller.
                return originalFunction.apply(value);
            } finally {
                Thread.currentThread().setContextClassLoader(classLoader);
            }
        };
    }

    public static <T> Supplier<T> createSupplier(Supplier<T> originalSupplier) {
        return () -> {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(ClassLoaderPreservingHandlerFactory.class.getClassLoader());
                return originalSupplier.get();
            } finally {
                Thread.currentThread().setContextClassLoader(classLoader);
            }
        };
    }

    public static Runnable createRunnable(Runnable originalRunnable) {
        return () -> {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(ClassLoaderPreservingHandlerFactory.class.getClassLoader());
                // This call takes and returns no value, but the same save, swap and restore
                // applies.
                originalRunnable.run();
            } finally {
                Thread.currentThread().setContextClassLoader(classLoader);
            }
        };
    }
}
