package com.garravan.irt.common.util;

/**
 * Represents an operation that accepts three arguments and produces a result.
 *
 * @param <T> the type of parameter
 * @param <U> the type of parameter
 * @param <S> the type of parameter
 * @param <R> the type of the result
 */

@FunctionalInterface
public interface FunctionWithThreeArguments<T, U, S, R> {

    R apply(T t, U u, S s);
}
