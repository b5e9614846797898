/*
 * Result of creating recording requests, listing the created recording request IDs and the testing
 * templates used. The generated constructor takes the template IDs first, then the recording
 * request IDs.
 */
package com.garravan.irt.rest.publicapi.v1.dto.recordingrequest;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@AllArgsConstructor
@Getter
@Setter
@ToString
public class RecordingRequestCreationResponseV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private List<String> usedTestingTemplateIds;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private List<String> recordingRequestIds;
}
