/*
 * Organization-scoped filter for recording requests by integration objects, testing templates,
 * test runs, request ids and statuses, plus a testRunIdNull flag. Integration objects are stored
 * as a list but can also be given as a single id, which the long constructor and
 * setIntegrationObjectId wrap into a one-element list.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.RecordingStatus;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Collections;
import java.util.List;

@Getter
@Setter
@ToString
public class RecordingRequestSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> integrationObjectIds;

    private List<String> testingTemplateIds;

    private List<String> testRunIds;

    private List<String> recordingRequestIds;

    private List<RecordingStatus> recordingStatuses;

    /**
     * Primitive, so it defaults to false and cannot be null, unlike the list filters.
     */
    private boolean testRunIdNull;

    public RecordingRequestSearchCriteria(String organizationId) {
        super(organizationId);
    }

    public RecordingRequestSearchCriteria(
        String organizationId,
        String integrationObjectId,
        List<String> testingTemplateIds,
        List<String> testRunIds,
        List<String> recordingRequestIds,
        List<RecordingStatus> recordingStatuses,
        boolean testRunIdNull
    ) {
        super(organizationId);
        // A non-null id becomes an immutable one-element list, so adding to integrationObjectIds
        // later throws UnsupportedOperationException. A null id leaves the filter null rather than
        // creating a list that holds null. Example: "io-7" gives ["io-7"].
        this.integrationObjectIds = integrationObjectId != null ? Collections.singletonList(integrationObjectId) : null;
        this.testingTemplateIds = testingTemplateIds;
        this.testRunIds = testRunIds;
        this.recordingRequestIds = recordingRequestIds;
        this.recordingStatuses = recordingStatuses;
        this.testRunIdNull = testRunIdNull;
    }

    /**
     * Single-id counterpart to the Lombok setIntegrationObjectIds. It replaces any earlier list
     * using the same null-or-singleton rule as the constructor.
     */
    public void setIntegrationObjectId(String integrationObjectId) {
        this.integrationObjectIds = integrationObjectId != null ? Collections.singletonList(integrationObjectId) : null;
    }

    /**
     * Copies through the list setter rather than setIntegrationObjectId, so a list with several
     * ids is kept whole. All lists are shared by reference with the original.
     */
    public static RecordingRequestSearchCriteria copyRecordingRequestSearchCriteria(RecordingRequestSearchCriteria oldRecordingRequestSearchCriteria) {
        RecordingRequestSearchCriteria newRecordingRequestSearchCriteria = new RecordingRequestSearchCriteria(oldRecordingRequestSearchCriteria.getOrganizationId());
        newRecordingRequestSearchCriteria.setIntegrationObjectIds(oldRecordingRequestSearchCriteria.getIntegrationObjectIds());
        newRecordingRequestSearchCriteria.setTestingTemplateIds(oldRecordingRequestSearchCriteria.getTestingTemplateIds());
        newRecordingRequestSearchCriteria.setTestRunIds(oldRecordingRequestSearchCriteria.getTestRunIds());
        newRecordingRequestSearchCriteria.setRecordingRequestIds(oldRecordingRequestSearchCriteria.getRecordingRequestIds());
        newRecordingRequestSearchCriteria.setRecordingStatuses(oldRecordingRequestSearchCriteria.getRecordingStatuses());
        newRecordingRequestSearchCriteria.setTestRunIdNull(oldRecordingRequestSearchCriteria.isTestRunIdNull());
        return newRecordingRequestSearchCriteria;
    }
}
