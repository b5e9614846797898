/*
 * Request body for creating recording requests: a required list of models plus three flags hidden
 * from the generated API schema. Unless set, activateChangeList starts as true and
 * doNotUpdateModules as false.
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
public class RecordingRequestCreationRequestV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private List<RecordingRequestModelV1> recordingRequestModels;

    @Schema(hidden = true)
    private boolean activateChangeList = true;

    @Schema(hidden = true)
    private List<String> integrationObjectIdsWithPassword;

    @Schema(hidden = true)
    private boolean doNotUpdateModules = false;
}
