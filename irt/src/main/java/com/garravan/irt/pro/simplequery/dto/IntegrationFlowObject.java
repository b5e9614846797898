/*
 * Integration flow record that passes the shared object data to ProObject and keeps only the flow
 * id.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An integration flow of the Integration Directory, named by its id.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class IntegrationFlowObject extends ProObject {

    private String iFlowId;

    public IntegrationFlowObject(String id, String versionId, TrackedObjectType objectType, Date lastChangeDate, String changeBy,
                                 String readObjectParameters, Set<String> linkedObjects,
                                 String iFlowId) {
        super(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects);
        this.iFlowId = iFlowId;
    }

    /**
     * The id is returned as the name directly, not through buildName, so a null id gives a null
     * name and a setter change shows at once.
     */
    @Override
    public String getName() {
        return iFlowId;
    }
}
