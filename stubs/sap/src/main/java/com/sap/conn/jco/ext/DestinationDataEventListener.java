// Stand-in for SAP's Java Connector (com.sap.conn.jco), which can't be had here: only the
// members that the irt code calls, written from those calls. No SAP system can be reached, so
// every call that would go to one throws JCoException.
package com.sap.conn.jco.ext;

/** Told by a destination data provider when a destination's settings change or go away. */
public interface DestinationDataEventListener {

    void updated(String destinationName);

    void deleted(String destinationName);
}
