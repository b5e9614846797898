/*
 * Flattens a polling request into a public API view. Two static factories copy the same eleven
 * values field by field: one reads from the common GlobalPollingRequest and the other from
 * GlobalPollingRequestForUI. The output shape is therefore identical whichever source is used.
 * Only the overview differs between them: it is computed by buildOverview on the first source and
 * read as a stored value from the second.
 */
package com.garravan.irt.rest.publicapi.v1.dto.polling;

import com.garravan.irt.common.dto.wspolling.GlobalPollingRequest;
import com.garravan.irt.common.dto.wspolling.WsPollingStatus;
import com.garravan.irt.rest.polling.dto.GlobalPollingRequestForUI;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

@Getter
@Setter
@ToString
public class GlobalPollingRequestUIDataV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String pollingRequestId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private Date startTime;

    /**
     * Unlike startTime, this is not marked required in the schema.
     */
    private Date endTime;

    private long duration;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private long timePassed;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private WsPollingStatus status;

    private String reason;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private boolean finished;

    private String errorMessage;

    private String username;

    private String overview;

    /**
     * Builds the view from the common request type. The argument must be non-null, because the
     * first getter call on it would otherwise throw NullPointerException.
     */
    public static GlobalPollingRequestUIDataV1 buildFromGlobalPollingRequest(GlobalPollingRequest globalPollingRequest) {
        GlobalPollingRequestUIDataV1 globalPollingRequestUIData = new GlobalPollingRequestUIDataV1();
        globalPollingRequestUIData.setPollingRequestId(globalPollingRequest.getPollingRequestId());
        globalPollingRequestUIData.setStartTime(globalPollingRequest.getStartTime());
        globalPollingRequestUIData.setEndTime(globalPollingRequest.getEndTime());
        globalPollingRequestUIData.setDuration(globalPollingRequest.getDuration());
        globalPollingRequestUIData.setTimePassed(globalPollingRequest.getTimePassed());
        globalPollingRequestUIData.setStatus(globalPollingRequest.getStatus());
        globalPollingRequestUIData.setReason(globalPollingRequest.getReason());
        globalPollingRequestUIData.setFinished(globalPollingRequest.isFinished());
        globalPollingRequestUIData.setErrorMessage(globalPollingRequest.getErrorMessage());
        globalPollingRequestUIData.setUsername(globalPollingRequest.getUsername());
        // The overview text is produced by calling buildOverview at conversion time, so it
        // reflects the source's state when this factory runs.
        globalPollingRequestUIData.setOverview(globalPollingRequest.buildOverview());
        return globalPollingRequestUIData;
    }

    /**
     * Overload for the UI-side type, chosen by the argument's static type. Passing a bare null
     * literal to either factory is ambiguous and does not compile.
     */
    public static GlobalPollingRequestUIDataV1 buildFromGlobalPollingRequest(GlobalPollingRequestForUI globalPollingRequestForUI) {
        GlobalPollingRequestUIDataV1 globalPollingRequestUIData = new GlobalPollingRequestUIDataV1();
        globalPollingRequestUIData.setPollingRequestId(globalPollingRequestForUI.getPollingRequestId());
        globalPollingRequestUIData.setStartTime(globalPollingRequestForUI.getStartTime());
        globalPollingRequestUIData.setEndTime(globalPollingRequestForUI.getEndTime());
        globalPollingRequestUIData.setDuration(globalPollingRequestForUI.getDuration());
        globalPollingRequestUIData.setTimePassed(globalPollingRequestForUI.getTimePassed());
        globalPollingRequestUIData.setStatus(globalPollingRequestForUI.getStatus());
        globalPollingRequestUIData.setReason(globalPollingRequestForUI.getReason());
        globalPollingRequestUIData.setFinished(globalPollingRequestForUI.isFinished());
        globalPollingRequestUIData.setErrorMessage(globalPollingRequestForUI.getErrorMessage());
        globalPollingRequestUIData.setUsername(globalPollingRequestForUI.getUsername());
        // Here the overview is copied as already stored on the source rather than rebuilt.
        globalPollingRequestUIData.setOverview(globalPollingRequestForUI.getOverview());
        return globalPollingRequestUIData;
    }
}
