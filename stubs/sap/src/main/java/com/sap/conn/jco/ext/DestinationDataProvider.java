// Stand-in for SAP's Java Connector (com.sap.conn.jco), which can't be had here: only the
// members that the irt code calls, written from those calls. No SAP system can be reached, so
// every call that would go to one throws JCoException.
package com.sap.conn.jco.ext;

import java.util.Properties;

/** Supplies the settings (host, user, password, ...) of each named destination. */
public interface DestinationDataProvider {

    /** The destination's settings, or null when there is no such destination. */
    Properties getDestinationProperties(String destinationName);

    void setDestinationDataEventListener(DestinationDataEventListener eventListener);

    boolean supportsEvents();
}
