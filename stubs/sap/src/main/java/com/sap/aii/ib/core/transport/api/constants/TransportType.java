// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.core.transport.api.constants;

/** How a transport travels: through CTS, or as a file. */
public enum TransportType {
    CTS_TRANSPORT,
    FILE_TRANSPORT
}
