/*
 * Holds lookup results, a processed-message count and progress log lines, all final and without
 * setters. For JSON, Jackson ignores the raw log list and writes the lines as one newline-joined
 * string under the name progressLogs.
 */
package com.garravan.irt.common.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.service.polling.pi.dto.MessageGroupLookupResult;

import java.util.List;

import lombok.Getter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

@ToString
@Getter
public class LookupMessageGroupsResponse {
    private final List<MessageGroupLookupResult> messageGroupLookupResults;
    private final int alreadyProcessedMessagesCount;
    /**
     * The raw list is hidden here so that only the joined string form is serialized under this
     * name.
     */
    @JsonIgnore
    private final List<String> progressLogs;

    @JsonProperty("progressLogs")
    public String getProgressLogsAsString() {
        // A null list gives null rather than an empty string, so a consumer can tell an absent log
        // from an empty one.
        if (progressLogs == null) {
            return null;
        }
        // For example, ["start", "done"] becomes "start\ndone", and an empty list gives "".
        return StringUtils.join(progressLogs, "\n");
    }

    public LookupMessageGroupsResponse(List<MessageGroupLookupResult> messageGroupLookupResults, int alreadyProcessedMessagesCount, List<String> progressLogs) {
        this.messageGroupLookupResults = messageGroupLookupResults;
        this.alreadyProcessedMessagesCount = alreadyProcessedMessagesCount;
        this.progressLogs = progressLogs;
    }
}
