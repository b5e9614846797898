package com.garravan.commons;

/**
 * Utils writes java.util.function.Function in full because this type shares its simple name.
 */
public interface Function<I, O> {

    O apply(I i);

}
