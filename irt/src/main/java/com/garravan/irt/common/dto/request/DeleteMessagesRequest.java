package com.garravan.irt.common.dto.request;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Deletes the messages of a message group, optionally with the test run results made from them.
 */
@Data
@NoArgsConstructor
public class DeleteMessagesRequest {

    private String groupId;

    private boolean deleteRelatedTestRunResults;
}
