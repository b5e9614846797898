// Stand-in for SAP's Java Connector (com.sap.conn.jco), which can't be had here: only the
// members that the irt code calls, written from those calls. No SAP system can be reached, so
// every call that would go to one throws JCoException.
package com.sap.conn.jco.ext;

/** A destination data provider could not give a destination's settings. */
public class DataProviderException extends RuntimeException {

    public enum Reason {
        INVALID_CONFIGURATION,
        INTERNAL_ERROR
    }

    private final Reason reason;

    public DataProviderException(Reason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public DataProviderException(Reason reason, Throwable cause) {
        super(cause);
        this.reason = reason;
    }

    @Override
    public String getMessage() {
        return reason + ": " + super.getMessage();
    }
}
