// Stand-in for SAP's Java Connector (com.sap.conn.jco), which can't be had here: only the
// members that the irt code calls, written from those calls. No SAP system can be reached, so
// every call that would go to one throws JCoException.
package com.sap.conn.jco;

/** Marker of the JCo library: the irt code tests for this class to know that JCo is present. */
public final class JCo {

    private JCo() {
    }
}
