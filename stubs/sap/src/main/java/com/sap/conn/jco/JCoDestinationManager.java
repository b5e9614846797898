// Stand-in for SAP's Java Connector (com.sap.conn.jco), which can't be had here: only the
// members that the irt code calls, written from those calls. No SAP system can be reached, so
// every call that would go to one throws JCoException.
package com.sap.conn.jco;

import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.Properties;

/**
 * Finds destinations through the destination data provider registered with {@link Environment}.
 * The destination returned holds the provider's settings; every call on it that would talk to
 * the SAP system throws JCoException, since no SAP system can be reached.
 */
public final class JCoDestinationManager {

    private JCoDestinationManager() {
    }

    /**
     * Throws JCoException when no provider is registered, the provider has no such destination,
     * or it reports the destination's settings as faulty.
     */
    public static JCoDestination getDestination(String destinationName) throws JCoException {
        DestinationDataProvider provider = Environment.registeredDestinationDataProvider();
        if (provider == null) {
            throw new JCoException("No destination data provider is registered; destination '"
                    + destinationName + "' cannot be resolved");
        }
        Properties properties;
        try {
            properties = provider.getDestinationProperties(destinationName);
        } catch (DataProviderException ex) {
            throw new JCoException("Destination '" + destinationName + "' is not usable: " + ex.getMessage(), ex);
        }
        if (properties == null) {
            throw new JCoException("Destination '" + destinationName + "' does not exist");
        }
        return new UnreachableDestination(destinationName, properties.getProperty("jco.client.ashost"));
    }

    private static final class UnreachableDestination implements JCoDestination {
        private final String name;
        private final String host;

        private UnreachableDestination(String name, String host) {
            this.name = name;
            this.host = host;
        }

        @Override
        public void ping() throws JCoException {
            throw unreachable();
        }

        @Override
        public JCoRepository getRepository() throws JCoException {
            throw unreachable();
        }

        private JCoException unreachable() {
            return new JCoException("No SAP system is reachable (destination '" + name + "', host '" + host
                    + "'): this JCo is a stand-in without SAP's native library");
        }
    }
}
