// Stand-in for SAP's Java Connector (com.sap.conn.jco), which can't be had here: only the
// members that the irt code calls, written from those calls. No SAP system can be reached, so
// every call that would go to one throws JCoException.
package com.sap.conn.jco.ext;

/**
 * Holds the one destination data provider of the process. A provider that supports events gets a
 * listener; this stand-in keeps no destination cache, so the listener has nothing to drop.
 */
public final class Environment {

    private static DestinationDataProvider destinationDataProvider;

    private Environment() {
    }

    /** Throws IllegalStateException when a provider is already registered. */
    public static synchronized void registerDestinationDataProvider(DestinationDataProvider provider) {
        if (destinationDataProvider != null) {
            throw new IllegalStateException("A DestinationDataProvider is already registered");
        }
        destinationDataProvider = provider;
        if (provider.supportsEvents()) {
            provider.setDestinationDataEventListener(new DestinationDataEventListener() {
                @Override
                public void updated(String destinationName) {
                    // Settings are read from the provider on every lookup.
                }

                @Override
                public void deleted(String destinationName) {
                    // Settings are read from the provider on every lookup.
                }
            });
        }
    }

    /** Throws IllegalStateException when the given provider is not the registered one. */
    public static synchronized void unregisterDestinationDataProvider(DestinationDataProvider provider) {
        if (destinationDataProvider != provider) {
            throw new IllegalStateException("The DestinationDataProvider is not registered");
        }
        destinationDataProvider = null;
    }

    /** The registered provider, or null; used by JCoDestinationManager. */
    public static synchronized DestinationDataProvider registeredDestinationDataProvider() {
        return destinationDataProvider;
    }
}
