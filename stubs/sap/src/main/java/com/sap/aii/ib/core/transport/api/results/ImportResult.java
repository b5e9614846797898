// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.core.transport.api.results;

import com.sap.guid.IGUID;

/** Outcome of an import: the transport id and the errors, if any. */
public class ImportResult {

    private final IGUID transportId;
    private final ErrorList errorList;

    public ImportResult(IGUID transportId, ErrorList errorList) {
        this.transportId = transportId;
        this.errorList = errorList;
    }

    public IGUID getTransportId() {
        return transportId;
    }

    public ErrorList getErrorList() {
        return errorList;
    }
}
