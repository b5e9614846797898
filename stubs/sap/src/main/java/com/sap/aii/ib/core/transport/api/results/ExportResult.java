// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.core.transport.api.results;

import com.sap.guid.IGUID;

/** Outcome of an export: the transport id and the export file's bytes. */
public class ExportResult {

    private final IGUID transportId;
    private final byte[] exportFile;

    public ExportResult(IGUID transportId, byte[] exportFile) {
        this.transportId = transportId;
        this.exportFile = exportFile;
    }

    public IGUID getTransportId() {
        return transportId;
    }

    public byte[] getExportFile() {
        return exportFile;
    }
}
