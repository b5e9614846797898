/*
 * Shared, thread-safe map of JmsTemplate instances keyed by name, exposed directly so callers read
 * and write it.
 */
package com.garravan.irt.pro.integration.jms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Component;

@Component
public class JMSTemplatesRegistry {

    private Map<String, JmsTemplate> registry = new ConcurrentHashMap<>();

    public Map<String, JmsTemplate> getRegistry() {
        return registry;
    }
}
