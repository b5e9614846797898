/*
 * Request body naming the recording requests to start. Its three hidden fields are left out of the
 * published schema but still have Lombok setters and defaults.
 */
package com.garravan.irt.rest.publicapi.v1.dto.recordingrequest;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class StartRecordingRequestRequestV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private List<String> recordingRequestIds;

    /**
     * Defaults to true, while doNotUpdateModules defaults to false.
     */
    @Schema(hidden = true)
    private boolean activateChangeList = true;

    @Schema(hidden = true)
    private List<String> integrationObjectIdsWithPassword;

    @Schema(hidden = true)
    private boolean doNotUpdateModules = false;

}
