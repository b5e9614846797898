package com.garravan.irt.common.util;

/**
 * Represents a function that accepts one argument and produces a result.
 * This is a functional interface whose functional method is apply().
 */
@FunctionalInterface
public interface CheckedFunction<T, R, E extends Throwable> {

    /**
     * Applies this function to the given argument.
     */
    R apply(T t) throws E;
}
