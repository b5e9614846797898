/*
 * Registers a Spring configuration class that declares no beans or fields.
 */
package com.garravan.irt.config;

import org.springframework.context.annotation.Configuration;

@Configuration
public class JmsConfig {
}
