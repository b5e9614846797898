/*
 * Carries the result of filtering integration objects as a total count plus a list. It is filled
 * either by the two-argument constructor or by the no-argument constructor followed by the
 * setters.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.IntegrationObject;

import java.util.List;

public class GetIntegrationObjectsByFilterResponse {

    /**
     * The count is kept apart from the list and nothing ties the two together, so a caller can set
     * a total that differs from the list size, for example a total of 40 with a page of 10
     * objects.
     */
    private int totalCountOfIntegrationObjects;

    private List<IntegrationObject> integrationObjects;

    public int getTotalCountOfIntegrationObjects() {
        return totalCountOfIntegrationObjects;
    }

    public List<IntegrationObject> getIntegrationObjects() {
        return integrationObjects;
    }

    public void setTotalCountOfIntegrationObjects(int totalCountOfIntegrationObjects) {
        this.totalCountOfIntegrationObjects = totalCountOfIntegrationObjects;
    }

    public void setIntegrationObjects(List<IntegrationObject> integrationObjects) {
        this.integrationObjects = integrationObjects;
    }

    @Override
    public String toString() {
        return "GetIntegrationObjectsByFilterResponse(totalCountOfIntegrationObjects=" + this.getTotalCountOfIntegrationObjects() + ", integrationObjects=" + this.getIntegrationObjects() + ")";
    }

    public GetIntegrationObjectsByFilterResponse(int totalCountOfIntegrationObjects, List<IntegrationObject> integrationObjects) {
        this.totalCountOfIntegrationObjects = totalCountOfIntegrationObjects;
        this.integrationObjects = integrationObjects;
    }

    /**
     * Leaves the count at 0 and the list null until the setters are called.
     */
    public GetIntegrationObjectsByFilterResponse() {
    }
}
