/*
 * Serializable value for a delayed poll, recording the organization, the automatic polling request
 * id and the time it was registered, plus the test run ids it concerns. The registration time
 * comes from the clock at construction, not from a parameter.
 */
package com.garravan.irt.service.polling.cpi.dto;

import lombok.Getter;
import lombok.ToString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Getter
@ToString
public class DelayedPollingEntity implements Serializable {

    private final String organizationId;

    private final String automaticMessagePollingRequestId;

    private final Date registrationDate;

    private List<String> testRunIds;

    /**
     * Creates an empty list on first access, so callers can add ids without a null check even
     * after setTestRunIds(null).
     */
    public List<String> getTestRunIds() {
        if (testRunIds == null) {
            testRunIds = new ArrayList<>();
        }
        return testRunIds;
    }

    public DelayedPollingEntity(final String organizationId, final String automaticMessagePollingRequestId) {
        this.registrationDate = new Date();
        this.organizationId = organizationId;
        this.automaticMessagePollingRequestId = automaticMessagePollingRequestId;
    }

    public void setTestRunIds(final List<String> testRunIds) {
        this.testRunIds = testRunIds;
    }
}
