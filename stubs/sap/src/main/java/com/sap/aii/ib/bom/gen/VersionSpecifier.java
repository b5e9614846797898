// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.bom.gen;

import com.sap.guid.IGUID;

/** Names one version of an object: its version id, whether it is a deletion, and its data. */
public final class VersionSpecifier {

    private final IGUID versionID;
    private final boolean deleted;
    private final VersionData versionData;

    public VersionSpecifier(IGUID versionID, boolean deleted, VersionData versionData) {
        this.versionID = versionID;
        this.deleted = deleted;
        this.versionData = versionData;
    }

    public IGUID getVersionID() {
        return versionID;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public VersionData getVersionData() {
        return versionData;
    }
}
