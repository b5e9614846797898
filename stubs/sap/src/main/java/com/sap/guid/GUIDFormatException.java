// Stand-in for SAP's GUID library (com.sap.guid), which can't be had here: only the members
// that the irt code calls, written from those calls.
package com.sap.guid;

/** Thrown when a string is not a GUID. */
public class GUIDFormatException extends Exception {

    public GUIDFormatException(String message) {
        super(message);
    }
}
