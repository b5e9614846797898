// Stand-in for SAP's Java Connector (com.sap.conn.jco), which can't be had here: only the
// members that the irt code calls, written from those calls. No SAP system can be reached, so
// every call that would go to one throws JCoException.
package com.sap.conn.jco;

/** A JCo call failed; here always because no SAP system can be reached or none is configured. */
public class JCoException extends Exception {

    public JCoException(String message) {
        super(message);
    }

    public JCoException(String message, Throwable cause) {
        super(message, cause);
    }
}
