/*
 * Request body for searching recording requests. toRecordingRequestSearchCriteria turns it into
 * the internal criteria, taking the organization id from the caller rather than from the body.
 */
package com.garravan.irt.rest.publicapi.v1.dto.recordingrequest;

import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.model.enumeration.RecordingStatus;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
@Schema(description = "If a field is null it will just not be added to the select request, so all "
    + "objects with any value of that field can be selected")
public class RecordingRequestsSearchRequestV1 {

    private String integrationObjectId;

    private List<String> testingTemplateIds;

    private List<String> testRunIds;

    private List<String> recordingRequestIds;

    private List<RecordingStatus> recordingStatuses;

    /**
     * Being a primitive, this defaults to false when omitted, while the list filters default to
     * null and are then left out of the query.
     */
    private boolean testRunIdNull;

    /**
     * Arguments are positional and must follow the criteria constructor's parameter order. The
     * lists are handed over as they are, with no copy.
     */
    public RecordingRequestSearchCriteria toRecordingRequestSearchCriteria(String organizationId) {
        return new RecordingRequestSearchCriteria(
            organizationId,
            integrationObjectId,
            testingTemplateIds,
            testRunIds,
            recordingRequestIds,
            recordingStatuses,
            testRunIdNull
        );
    }

}
