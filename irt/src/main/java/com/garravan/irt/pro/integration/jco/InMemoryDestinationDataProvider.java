/*
 * Holds JCo destination settings in memory, keyed by agent system id, and serves them to the JCo
 * runtime through the DestinationDataProvider contract. changeProperties builds a Properties set
 * from an agent, stores it in the shared map and tells the event listener that JCo handed over.
 * getDestinationProperties later reads the same map when a destination is looked up. The listener
 * must be set before changeProperties runs.
 */
package com.garravan.irt.pro.integration.jco;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.util.IrtCipher;
import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class InMemoryDestinationDataProvider implements DestinationDataProvider {

    private DestinationDataEventListener destinationDataEventListener;
    /**
     * Wrapped with synchronizedMap so single get, put and remove calls can come from several
     * threads; put replaces any earlier entry for the same system id.
     */
    private Map<String, Properties> agentSystemIdToProperties = Collections.synchronizedMap(new HashMap<>());

    @Override
    public Properties getDestinationProperties(String destinationName) {
        try {
            // An unknown destination gives null from the map and is returned as null. An empty set
            // raises a DataProviderException, and a runtime exception from the lookup leaves
            // wrapped in one with reason INTERNAL_ERROR.
            Properties properties = agentSystemIdToProperties.get(destinationName);
            if (properties != null && properties.isEmpty()) {
                throw new DataProviderException(
                    DataProviderException.Reason.INVALID_CONFIGURATION,
                    "destination configuration is incorrect",
                    null
                );
            }
            return properties;
        } catch (RuntimeException e) {
            throw new DataProviderException(DataProviderException.Reason.INTERNAL_ERROR, e);
        }
    }

    @Override
    public void setDestinationDataEventListener(DestinationDataEventListener eventListener) {
        this.destinationDataEventListener = eventListener;
    }

    @Override
    public boolean supportsEvents() {
        // Returning true tells JCo that this provider reports changes through the listener stored
        // above.
        return true;
    }

    /**
     * Registers the agent's properties under its system id and then calls updated on the listener;
     * a listener that was never set makes this throw NullPointerException.
     */
    public void changeProperties(Agent agent) {
        String destinationName = agent.getSystemId();
        Properties properties = getDestinationPropertiesFromAgent(agent);

        if (properties == null) {
            // deleted is called only when the map really held an entry for this id.
            if (agentSystemIdToProperties.remove(destinationName) != null) {
                destinationDataEventListener.deleted(destinationName);
            }
        } else {
            agentSystemIdToProperties.put(destinationName, properties);
            destinationDataEventListener.updated(destinationName);
        }
    }

    private Properties getDestinationPropertiesFromAgent(Agent agent) {
        Properties dualStackProperties = new Properties();

        // Properties.setProperty rejects a null value with NullPointerException, so host, username
        // and the decrypted password must all be non-null.
        dualStackProperties.setProperty("jco.client.ashost", agent.getHost());
        dualStackProperties.setProperty("jco.client.user", agent.getUsername());
        dualStackProperties.setProperty("jco.client.passwd", IrtCipher.decrypt(agent.getPassword()));
        dualStackProperties.setProperty("jco.client.lang", "en");
        // Copied last, so agent-supplied keys override the defaults above; for example, an entry
        // jco.client.lang=de replaces en.
        dualStackProperties.putAll(agent.getDualStackProperties());

        return dualStackProperties;
    }
}
