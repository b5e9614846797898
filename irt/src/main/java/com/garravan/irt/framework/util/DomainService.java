/*
 * A class-level runtime annotation carrying @Service, so component scanning registers any
 * annotated type as a Spring bean.
 */
package com.garravan.irt.framework.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Service;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Service
public @interface DomainService { }
