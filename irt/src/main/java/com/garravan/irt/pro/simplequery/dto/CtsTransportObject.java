package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.Set;

import lombok.ToString;

/**
 * A CTS transport request that groups file transports; its linked objects are the objects of those
 * file transports.
 */
@ToString(callSuper = true)
public class CtsTransportObject extends TransportObject {

    public CtsTransportObject(String id, String versionId, String swcId, TrackedObjectType objectType, Date lastChangeDate, String changeBy,
                              String readObjectParameters, Set<String> linkedObjects, String direction) {
        super(id, versionId, swcId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects, direction);
    }
}
