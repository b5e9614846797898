/*
 * Callback type whose single method receives one event of type T.
 */
package com.garravan.irt.common.util;

public interface EventListener<T> {

    void process(T event);
}
