/*
 * Carries the request options that narrow which polling results reach the UI. It checks that they
 * fit together, and it treats an absent id list as an empty one.
 */
package com.garravan.irt.rest.polling.dto;

import com.garravan.irt.common.util.Validator;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class PollingResultsFilter {
    /**
     * Null makes isEmpty() return true; validate() rejects this field when it is blank.
     */
    private String integrationObjectId;
    private List<String> recordingRequestIds;
    private List<String> testRunIds;

    private boolean skipRecordingRequestPollingResults;
    private boolean skipTestRunPollingResults;

    /**
     * Replaces a null list with an empty mutable list and stores that list. Callers can then call
     * isEmpty() or contains() without a null check. To the transformer, an empty list means no
     * restriction by id.
     */
    public List<String> getRecordingRequestIds() {
        if (recordingRequestIds == null) {
            recordingRequestIds = new ArrayList<>();
        }
        return recordingRequestIds;
    }

    /**
     * Same lazy initialisation as getRecordingRequestIds, applied to test run ids.
     */
    public List<String> getTestRunIds() {
        if (testRunIds == null) {
            testRunIds = new ArrayList<>();
        }
        return testRunIds;
    }

    /**
     * Requires an integration object id. It rejects a skip flag paired with a non-empty id list of
     * the same kind, for example skipTestRunPollingResults true together with testRunIds ["t1"].
     */
    public void validate() {
        Validator.requestValidator(true)
            .requireStringIsNotBlank(
                integrationObjectId,
                "Integration object id must be defined"
            )
            .requireConditionIsMet(
                () -> !skipRecordingRequestPollingResults || getRecordingRequestIds().isEmpty(),
                "Parameter recordingRequestIds can't be defined if skipRecordingRequestPollingResults is true"
            )
            .requireConditionIsMet(
                () -> !skipTestRunPollingResults || getTestRunIds().isEmpty(),
                "Parameter testRunIds can't be defined if skipTestRunPollingResults is true"
            )
            .throwIfAtLeastOneErrorRegistered();
    }

    /**
     * Only integrationObjectId counts here. A filter with ids or skip flags set but no
     * integrationObjectId still reports itself as empty.
     */
    public boolean isEmpty() {
        return integrationObjectId == null;
    }
}
