// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.bom.gen;

import com.sap.guid.IGUID;

/** Version context of an object that lives in a software component version. */
public final class WorkspaceContext implements VersionContext {

    private final IGUID swcGuid;

    public WorkspaceContext(IGUID swcGuid) {
        this.swcGuid = swcGuid;
    }

    public IGUID getSwcGuid() {
        return swcGuid;
    }
}
