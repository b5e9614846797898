/*
 * Holds the request body for creating a test case from a recording request; Lombok generates its
 * accessors and toString.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testcase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.TestCaseType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CreateTestCaseFromRecordingRequestRequestV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String recordingRequestId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private TestCaseType testCaseType;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private List<String>testObjectIds;

    private String landscapeId;

    /**
     * As a primitive int, this stays 0 when the body omits it.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private int countOfMessagesForTestCase;

    /**
     * Stops Jackson from serialising getSelf as a property named self, which would nest the object
     * inside itself.
     */
    @JsonIgnore
    public CreateTestCaseFromRecordingRequestRequestV1 getSelf() {return this;}
}
