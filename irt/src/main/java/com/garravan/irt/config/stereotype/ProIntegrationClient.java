/*
 * Meta-annotated with @Service, so annotated classes become scanned beans; value is aliased to the
 * service's bean name and stays readable at runtime.
 */
package com.garravan.irt.config.stereotype;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.springframework.core.annotation.AliasFor;
import org.springframework.stereotype.Service;

@Service
@Retention(RetentionPolicy.RUNTIME)
public @interface ProIntegrationClient {
    @AliasFor(
        annotation = Service.class,
        attribute = "value"
    )
    String value() default "";
}
