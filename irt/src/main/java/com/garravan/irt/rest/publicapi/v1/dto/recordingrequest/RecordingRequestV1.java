/*
 * Public v1 representation of a recording request, filled in by the struct mapper from the
 * internal model. Lombok generates getters, setters, a no-argument constructor and toString. The
 * Schema annotations mark which fields the published OpenAPI description lists as required.
 */
package com.garravan.irt.rest.publicapi.v1.dto.recordingrequest;

import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.HistoricLookupPeriod;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.rest.publicapi.v1.dto.integrationobject.RecordingConfigurationV1;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class RecordingRequestV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String agentObjectId;

    private String testingTemplateId;

    private String testRunId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private Date creationDate;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String createdBy;

    /**
     * Being an int, this reads 0 rather than null when no count was set.
     */
    @Schema(description = "Count of inbound messages for the recording request, copied from used recording configuration")
    private int messageCount;

    /**
     * STARTED applies only to instances built directly. Instances from the mapper always get the
     * model's state in its place.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private RecordingStatus state = RecordingStatus.STARTED;

    @Schema(description = "Used recording configuration")
    private RecordingConfigurationV1 usedRecordingConfiguration;

    /**
     * Being a primitive, this is false unless set, including when the model has no additional
     * data.
     */
    @Schema(description = "Used only for PRO systems")
    private boolean updateChannelsWithPassword;

    @Schema(description = "Fetch policy. Values: FUTURE_MESSAGES, HISTORIC_MESSAGES, MPL_IDS")
    private FetchPolicyType fetchPolicy;

    /**
     * Left null by the mapper when the additional data has no lookup period.
     */
    @Schema(description = "Used only if fetchPolicy is HISTORIC_MESSAGES")
    private HistoricLookupPeriod historicLookupPeriod;

}
