package com.fendenex.environet.evo.query;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class or field as belonging to a data source group, so queries can exclude it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface QueryExtensionGroup {

    enum Group {
        EVO, NIAGARA, EVO_NIAGARA
    }

    Group value();
}
