/*
 * Groups three tracked objects, an integration flow, a shared resource and a resource, into one
 * holder. Each starts null and is set on its own, with no check that all three are present.
 */
package com.garravan.irt.common.dto.sharedresource;

import com.garravan.irt.common.model.TrackedObject;

public class IFlowAndResourceAndSharedResourceDto {

    private TrackedObject iFlow;
    private TrackedObject sharedResource;
    private TrackedObject resource;

    public TrackedObject getIFlow() {
        return iFlow;
    }

    public TrackedObject getSharedResource() {
        return sharedResource;
    }

    public TrackedObject getResource() {
        return resource;
    }

    public void setIFlow(TrackedObject iFlow) {
        this.iFlow = iFlow;
    }

    public void setSharedResource(TrackedObject sharedResource) {
        this.sharedResource = sharedResource;
    }

    public void setResource(TrackedObject resource) {
        this.resource = resource;
    }

    /**
     * Builds its text from each object's own toString, so the output depends on how TrackedObject
     * formats itself and shows "null" for any unset member.
     */
    @Override
    public String toString() {
        return "IFlowAndResourceAndSharedResourceDto(iFlow=" + getIFlow() + ", sharedResource=" + getSharedResource() + ", resource=" + getResource() + ")";
    }
}
