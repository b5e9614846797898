// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.core.transport.api.constants;

/** Whether a transport was exported from or imported into the system. */
public enum TransportDirection {
    IMPORT_MODE,
    EXPORT_MODE
}
