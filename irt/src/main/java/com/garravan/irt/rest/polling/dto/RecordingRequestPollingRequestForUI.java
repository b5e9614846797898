/*
 * Holds the UI form of one recording request polling request. The shared polling fields go to
 * AbstractEntityPollingRequestForUI, and this class adds only an id-and-title reference to the
 * recording request.
 */
package com.garravan.irt.rest.polling.dto;

import com.garravan.irt.common.dto.wspolling.PollingStatistics;
import com.garravan.irt.common.dto.wspolling.WsPollingStatus;
import com.garravan.irt.common.model.GeneralShortInfo;

import java.util.Date;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

@Getter
class RecordingRequestPollingRequestForUI extends AbstractEntityPollingRequestForUI {

    private GeneralShortInfo recordingRequest;

    /**
     * The builder's setter names match these parameters, which PollingRequestsTransformer chains
     * by name. The first fourteen parameters go to the superclass.
     */
    @Builder
    public RecordingRequestPollingRequestForUI(
        WsPollingStatus status,
        boolean ignoreMessagesCache,
        String reason,
        boolean finished,
        String errorMessage,
        String entityType,
        String entityId,
        String ownerGlobalPoolingRequestId,
        Date entityCreationDate,
        int countOfRequiredForPollingMessagesOrGroups,
        int countOfPolledMessagesOrGroups,
        int messageEntryPollingRequestsSize,
        PollingStatistics pollingStatistics,
        Set<String> notFoundRunStepIds,
        GeneralShortInfo recordingRequest
    ) {
        // The argument order must match the superclass constructor parameter by parameter. Several
        // neighbouring parameters share a type, such as int counts and String ids, so a swap would
        // still compile.
        super(
            status,
            ignoreMessagesCache,
            reason,
            finished,
            errorMessage,
            entityType,
            entityId,
            ownerGlobalPoolingRequestId,
            entityCreationDate,
            countOfRequiredForPollingMessagesOrGroups,
            countOfPolledMessagesOrGroups,
            messageEntryPollingRequestsSize,
            pollingStatistics,
            notFoundRunStepIds
        );
        this.recordingRequest = recordingRequest;
    }

}
