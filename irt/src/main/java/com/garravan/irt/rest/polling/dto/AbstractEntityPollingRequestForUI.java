/*
 * Carries the polling state of one entity for display: the common fields go to the parent
 * constructor, and this class adds counters, a creation date, statistics and unresolved run step
 * ids. Instances are filled once through the constructor and then only read through the getters
 * Lombok generates, since no setters are declared.
 */
package com.garravan.irt.rest.polling.dto;

import com.garravan.irt.common.dto.wspolling.PollingStatistics;
import com.garravan.irt.common.dto.wspolling.WsPollingStatus;
import lombok.Getter;

import java.util.Date;
import java.util.Set;

/**
 * Package-private, so only code in this package can create or extend it; the fields are not final,
 * but nothing here reassigns them after construction.
 */
@Getter
class AbstractEntityPollingRequestForUI extends AbstractPollingRequestForUI {

    private String ownerGlobalPoolingRequestId;
    private Date entityCreationDate;
    private int countOfRequiredForPollingMessagesOrGroups;
    private int countOfPolledMessagesOrGroups;
    private int messageEntryPollingRequestsSize;
    private PollingStatistics pollingStatistics;
    private Set<String> notFoundRunStepIds;

    /**
     * Hands the first seven arguments to the parent in the order it declares them, then stores the
     * rest; the set is kept by reference, so later changes by the caller show through
     * getNotFoundRunStepIds.
     */
    public AbstractEntityPollingRequestForUI(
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
        Set<String> notFoundRunStepIds
    ) {
        super(
            status,
            ignoreMessagesCache,
            reason,
            finished,
            errorMessage,
            entityType,
            entityId
        );
        this.ownerGlobalPoolingRequestId = ownerGlobalPoolingRequestId;
        this.entityCreationDate = entityCreationDate;
        this.countOfRequiredForPollingMessagesOrGroups = countOfRequiredForPollingMessagesOrGroups;
        this.countOfPolledMessagesOrGroups = countOfPolledMessagesOrGroups;
        this.messageEntryPollingRequestsSize = messageEntryPollingRequestsSize;
        this.pollingStatistics = pollingStatistics;
        this.notFoundRunStepIds = notFoundRunStepIds;
    }
}
