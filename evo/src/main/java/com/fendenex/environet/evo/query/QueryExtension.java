package com.fendenex.environet.evo.query;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Query settings of a field: an alias name and a transformer for its values.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface QueryExtension {

    String name() default "##default";

    Class<? extends ValueTransformer> valueTransformer() default DefaultValueTransformer.class;
}
