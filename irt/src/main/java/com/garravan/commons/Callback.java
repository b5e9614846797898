/*
 * Single-method callback that takes a value of type T and returns nothing.
 */
package com.garravan.commons;

public interface Callback<T> {

    void apply(T t);

}
