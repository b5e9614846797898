/*
 * A point-validation job whose unique id is its device id, so two jobs for the same device count
 * as duplicates within a batch.
 */
package com.fendenex.environet.evo.jobbatch.validatepointsjob.jaxrs.dto;

import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A job that validates the points of one device.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ValidatePointsJobDto extends JobDto {
    private String deviceId;
    private String name;
    private String ipAddress;

    @Override
    public String getUniqueId() {
        return deviceId;
    }
}
