/*
 * Request body that asks for messages and results by recording request, test run or testing
 * template run IDs, with a flag to bypass a messages cache. The three explicit getters replace a
 * null collection with an empty, insertion-ordered set, so callers can iterate or add without null
 * checks.
 */
package com.garravan.irt.rest.publicapi.v1.dto.polling;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.LinkedHashSet;
import java.util.Set;

@Setter
@Getter
@ToString
@Schema(description = "Only one of these 3 collections must be provided")
public class PollMessagesAndResultsRequestV1 {

    private Set<String> recordingRequestIds;
    private Set<String> testRunIds;
    private Set<String> testingTemplateRunIds;
    private boolean ignoreMessagesCache;

    /**
     * Initialization writes the field, so later calls return the same set instance and additions
     * made through it persist.
     */
    public Set<String> getRecordingRequestIds() {
        if (recordingRequestIds == null) {
            recordingRequestIds = new LinkedHashSet<>();
        }
        return recordingRequestIds;
    }

    public Set<String> getTestRunIds() {
        if (testRunIds == null) {
            testRunIds = new LinkedHashSet<>();
        }
        return testRunIds;
    }

    public Set<String> getTestingTemplateRunIds() {
        if (testingTemplateRunIds == null) {
            testingTemplateRunIds = new LinkedHashSet<>();
        }
        return testingTemplateRunIds;
    }

}
