package com.garravan.irt.devops.transport.dto.request;

import lombok.ToString;

/**
 * Only toString is generated; accessors are written by hand, so a field added without a setter
 * stays null after binding.
 */
@ToString
public class SkipImportRequest {

    private String transportId;
    private String targetLandscapeItemId;

    public String getTransportId() {
        return transportId;
    }

    public String getTargetLandscapeItemId() {
        return targetLandscapeItemId;
    }

    public void setTransportId(String transportId) {
        this.transportId = transportId;
    }

    public void setTargetLandscapeItemId(String targetLandscapeItemId) {
        this.targetLandscapeItemId = targetLandscapeItemId;
    }
}
