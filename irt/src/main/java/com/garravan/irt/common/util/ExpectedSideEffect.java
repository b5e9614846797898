package com.garravan.irt.common.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method parameter that is subject to a side effect which is expected
 * and relied on by the business logic. The value holds a general description of that side effect.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.PARAMETER})
public @interface ExpectedSideEffect {
    String value() default "";
}
