package com.garravan.irt.devops.transport.dto.request;

import lombok.ToString;

/**
 * Only toString is generated here; getters and setters are hand-written, so a new field needs its
 * own accessors to be read or bound.
 */
@ToString
public class CreateTransportWithLatestVersionsRequest {

    private String transportId;
    private String transportWithLatestVersionsName;

    public String getTransportId() {
        return transportId;
    }

    public String getTransportWithLatestVersionsName() {
        return transportWithLatestVersionsName;
    }

    public void setTransportId(String transportId) {
        this.transportId = transportId;
    }

    public void setTransportWithLatestVersionsName(String transportWithLatestVersionsName) {
        this.transportWithLatestVersionsName = transportWithLatestVersionsName;
    }
}
