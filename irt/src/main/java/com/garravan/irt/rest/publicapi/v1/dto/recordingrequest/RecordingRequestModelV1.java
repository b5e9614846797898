/*
 * Describes one recording to start for an agent object, as an element of
 * RecordingRequestCreationRequestV1's list. Only agentObjectId is marked required. The remaining
 * fields are optional selectors and settings whose use depends on the system type and the fetch
 * policy, as their schema descriptions state.
 */
package com.garravan.irt.rest.publicapi.v1.dto.recordingrequest;

import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.HistoricLookupPeriod;
import com.garravan.irt.rest.publicapi.v1.dto.integrationobject.RecordingConfigurationV1;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class RecordingRequestModelV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String agentObjectId;
    /**
     * Optional references to an existing testing template or test run, plus a title for a new
     * template; none of them is marked required.
     */
    private String testingTemplateId;
    private String testRunId;
    private String newTestingTemplateTitle;

    @Schema(description = "Configuration which will be used during recording process")
    private RecordingConfigurationV1 recordingConfiguration;

    @Schema(description = "Used only for PRO systems")
    private boolean updateChannelsWithPassword;

    @Schema(description = "Fetch policy. Values: FUTURE_MESSAGES, HISTORIC_MESSAGES, MPL_IDS (CPI only), FETCH_CHOSEN_MESSAGE_GROUPS (PRO only)")
    private FetchPolicyType fetchPolicy;

    @Schema(description = "Used only if fetchPolicy is HISTORIC_MESSAGES")
    private HistoricLookupPeriod historicLookupPeriod;

    /**
     * A separate period from historicLookupPeriod, even though both have the same type.
     */
    @Schema(description = "Used only for Receiver Determination objects")
    private HistoricLookupPeriod dualStackHistoricLookupPeriod;

    /**
     * Explicit message ID lists; per the schema descriptions, only one of them applies, depending
     * on whether the system is CPI or PI.
     */
    @Schema(description = "Used only for CPI systems")
    private List<String> messageProcessingLogIds;

    @Schema(description = "Used only for PI systems")
    private List<String> rootMessageIds;
}
