// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.core.transport.api.transportInfo;

import com.sap.aii.ib.core.transport.api.constants.TransportDirection;
import com.sap.aii.ib.core.transport.api.constants.TransportType;
import com.sap.guid.IGUID;

/** Header of a transport: id, CTS request id, direction, type, admin and content info. */
public class TpInformation {

    private final IGUID transportId;
    private final String tpRequestId;
    private final TransportDirection transportDirection;
    private final TransportType transportType;
    private final TpAdminInfo adminInfo;
    private final TpContentInfo tpContentInfo;

    public TpInformation(IGUID transportId, String tpRequestId, TransportDirection transportDirection,
                         TransportType transportType, TpAdminInfo adminInfo, TpContentInfo tpContentInfo) {
        this.transportId = transportId;
        this.tpRequestId = tpRequestId;
        this.transportDirection = transportDirection;
        this.transportType = transportType;
        this.adminInfo = adminInfo;
        this.tpContentInfo = tpContentInfo;
    }

    public IGUID getTransportId() {
        return transportId;
    }

    /** The CTS request id (e.g. {@code SYS#K900123}), or null for a plain file transport. */
    public String getTpRequestId() {
        return tpRequestId;
    }

    public TransportDirection getTransportDirection() {
        return transportDirection;
    }

    public TransportType getTransportType() {
        return transportType;
    }

    public TpAdminInfo getAdminInfo() {
        return adminInfo;
    }

    public TpContentInfo getTpContentInfo() {
        return tpContentInfo;
    }
}
