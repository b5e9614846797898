/*
 * Serializable value naming where a test runs: test system, landscape, target landscape item and a
 * deprecated description; Lombok adds accessors, equality and an empty constructor.
 */
package com.garravan.irt.common.dto.request;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@NoArgsConstructor
public class RunOnCriteria implements Serializable {

    private String testSystemId;
    private String landscapeId;
    private String targetLandscapeItemId;
    @Deprecated
    private String landscapeItemSystemDescription;

    /**
     * Builder calls go through this constructor and set all four fields, the deprecated one
     * included.
     */
    @Builder
    public RunOnCriteria(String testSystemId, String landscapeId, String targetLandscapeItemId, String landscapeItemSystemDescription) {
        this.testSystemId = testSystemId;
        this.landscapeId = landscapeId;
        this.targetLandscapeItemId = targetLandscapeItemId;
        this.landscapeItemSystemDescription = landscapeItemSystemDescription;
    }
}
