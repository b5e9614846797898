package com.garravan.irt.pro.adaptermessagemonitor.config;

import com.garravan.irt.config.IntegrationConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Brings in the clients of the PI/PO web service APIs (the adapter message monitoring client among
 * them) for the modules that call those APIs.
 */
@Configuration
@Import({IntegrationConfig.class})
public class ProApiConfig {
}
