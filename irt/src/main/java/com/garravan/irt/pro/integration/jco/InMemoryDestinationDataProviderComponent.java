/*
 * Creates one InMemoryDestinationDataProvider inside a Spring bean, registers it with the JCo
 * Environment after construction and unregisters it on shutdown. The bean exists only when the JCo
 * class is on the classpath. Other beans reach the provider through the getter.
 */
package com.garravan.irt.pro.integration.jco;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.ext.Environment;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnClass(JCo.class)
public class InMemoryDestinationDataProviderComponent {

    private static final Logger log = LoggerFactory.getLogger(InMemoryDestinationDataProviderComponent.class);

    private final InMemoryDestinationDataProvider inMemoryDestinationDataProvider;

    public InMemoryDestinationDataProviderComponent() {
        this.inMemoryDestinationDataProvider = new InMemoryDestinationDataProvider();
    }

    @PostConstruct
    public void registerInMemoryDestinationDataProvider() {
        try {
            // Registration failures are logged rather than rethrown, so application startup
            // continues even if JCo refuses the provider.
            Environment.registerDestinationDataProvider(inMemoryDestinationDataProvider);
        } catch (IllegalStateException ex) {
            log.error("Error in registerDestinationDataProvider: ", ex);
        }
    }

    @PreDestroy
    private void unregisterInMemoryDestinationDataProvider() {
        try {
            // Unregisters the same instance that was registered. Failures only produce a warning,
            // so shutdown proceeds.
            Environment.unregisterDestinationDataProvider(inMemoryDestinationDataProvider);
        } catch (IllegalStateException ex) {
            log.warn("Error in unregisterDestinationDataProvider: ", ex);
        }
    }

    public InMemoryDestinationDataProvider getInMemoryDestinationDataProvider() {
        return inMemoryDestinationDataProvider;
    }
}
