// Stand-in for SAP's GUID library (com.sap.guid), which can't be had here: only the members
// that the irt code calls, written from those calls.
package com.sap.guid;

/** A 16-byte globally unique id, as PI/PO names its objects, change lists and transports. */
public interface IGUID {

    /** The 32 lower-case hex digits of the id. */
    String toHexString();
}
