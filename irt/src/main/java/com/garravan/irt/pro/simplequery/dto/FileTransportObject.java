package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.Set;

import lombok.ToString;

/**
 * A file transport of PI objects. When it belongs to a CTS transport request, the request id is
 * kept in the additional parameters under "transportRequestId".
 */
@ToString(callSuper = true)
public class FileTransportObject extends TransportObject {

    private static final String TRANSPORT_REQUEST_ID_PARAMETER = "transportRequestId";

    public FileTransportObject(String id, String versionId, String swcId, TrackedObjectType objectType, Date lastChangeDate, String changeBy,
                               String readObjectParameters, Set<String> linkedObjects, String direction, String transportRequestId) {
        super(id, versionId, swcId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects, direction);
        if (transportRequestId != null) {
            getAdditionalParameters().put(TRANSPORT_REQUEST_ID_PARAMETER, transportRequestId);
        }
    }
}
