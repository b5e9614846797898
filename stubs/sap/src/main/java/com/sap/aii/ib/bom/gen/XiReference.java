// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.bom.gen;

import com.sap.guid.IGUID;

/** Reference to one version of a PI/PO object. */
public final class XiReference {

    private final XiKey key;
    private final XiTypeId typeId;
    private final VersionContext context;
    private final IGUID swc;
    private final VersionSpecifier versionSpecifier;

    public XiReference(XiKey key, XiTypeId typeId, VersionContext context, IGUID swc,
                       VersionSpecifier versionSpecifier) {
        this.key = key;
        this.typeId = typeId;
        this.context = context;
        this.swc = swc;
        this.versionSpecifier = versionSpecifier;
    }

    public XiKey getKey() {
        return key;
    }

    public XiTypeId getTypeId() {
        return typeId;
    }

    public VersionContext getContext() {
        return context;
    }

    /** The software component (version) id, or null for objects outside one. */
    public IGUID getSwc() {
        return swc;
    }

    public VersionSpecifier getVersionSpecifier() {
        return versionSpecifier;
    }

    @Override
    public String toString() {
        return key + (versionSpecifier == null || versionSpecifier.getVersionID() == null
                ? "" : " (version " + versionSpecifier.getVersionID().toHexString() + ")");
    }
}
