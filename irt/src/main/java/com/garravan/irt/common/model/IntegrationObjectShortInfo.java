/*
 * Condensed view of an integration object. Its id and title go to the parent short-info, and the
 * agent ids, object type and test case count are copied into this class's own fields.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class IntegrationObjectShortInfo extends GeneralShortInfo {

    private String agentId;

    private String agentSystemId;

    private IntegrationObjectType objectType;

    private int testCasesCount;

    /**
     * Reads each value once at construction, so later changes to the source object are not
     * reflected here.
     */
    public IntegrationObjectShortInfo(IntegrationObject integrationObject) {
        super(integrationObject.getId(), integrationObject.getTitle());
        this.agentId = integrationObject.getAgentId();
        this.agentSystemId = integrationObject.getAgentSystemId();
        this.objectType = integrationObject.getObjectType();
        this.testCasesCount = integrationObject.getAgentTestCasesCount();
    }

    public IntegrationObjectShortInfo() {
    }
}
