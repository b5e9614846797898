/*
 * Holds the polling state of a test run for the UI. Every shared polling field goes to the
 * superclass, and this subclass adds only the short info about the test run.
 */
package com.garravan.irt.rest.polling.dto;

import com.garravan.irt.common.dto.wspolling.PollingStatistics;
import com.garravan.irt.common.dto.wspolling.WsPollingStatus;
import com.garravan.irt.common.model.GeneralShortInfo;

import lombok.Builder;
import lombok.Getter;

import java.util.Date;
import java.util.Set;

@Getter
class TestRunPollingRequestForUI extends AbstractEntityPollingRequestForUI {
    /**
     * Short descriptor of the test run that this polling request belongs to. It is set only
     * through the constructor and read through the Lombok getter.
     */
    private GeneralShortInfo testRun;
    
    /**
     * Lombok builds the builder from this constructor's parameter list, so each builder method is
     * named after a parameter here and adding a parameter adds a builder method.
     */
    @Builder
    public TestRunPollingRequestForUI(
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
        GeneralShortInfo testRun
    ) {
        // Arguments go up in the superclass's positional order. Swapping two of the same type,
        // such as the int counts or the Strings, would still compile.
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
        this.testRun = testRun;
    }
}
