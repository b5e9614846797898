// Stand-in for SAP's Java Connector (com.sap.conn.jco), which can't be had here: only the
// members that the irt code calls, written from those calls. No SAP system can be reached, so
// every call that would go to one throws JCoException.
package com.sap.conn.jco;

/** A configured SAP system, named by its destination name. */
public interface JCoDestination {

    /** Checks that the SAP system answers; here it always throws. */
    void ping() throws JCoException;

    /** The SAP system's function metadata; here it always throws. */
    JCoRepository getRepository() throws JCoException;
}
