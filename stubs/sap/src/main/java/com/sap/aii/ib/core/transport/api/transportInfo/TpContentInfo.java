// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.core.transport.api.transportInfo;

import com.sap.guid.IGUID;

/** What a transport carries: its software component version and version set caption. */
public class TpContentInfo {

    private final IGUID swcv;
    private final String versionsetCaption;

    public TpContentInfo(IGUID swcv, String versionsetCaption) {
        this.swcv = swcv;
        this.versionsetCaption = versionsetCaption;
    }

    /** The software component version id, or null. */
    public IGUID getSwcv() {
        return swcv;
    }

    public String getVersionsetCaption() {
        return versionsetCaption;
    }
}
