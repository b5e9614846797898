/*
 * Takes search filters from a public API caller and turns them into the internal
 * MessageSearchCriteria, adding the caller's organization id. Every field is optional, and a null
 * field means no filter on it. Two fields are hidden from the OpenAPI schema, yet they still have
 * Lombok setters and are passed on like the others.
 */
package com.garravan.irt.rest.publicapi.v1.dto.message;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Collections;
import java.util.List;

@Getter
@Setter
@ToString
@Schema(description = "If a field is null it will just not be added to the select request, so all objects " +
    "with any value of that field can be selected")
public class MessagesSearchRequestV1 {

    private List<String> testCaseIds;
    private List<String> recordingRequestIds;
    private String groupId;
    private String orderNumber;
    private Direction direction;
    private MessageProcessingStage stage;
    private ProcessingType processingType;
    /**
     * hidden only removes the field from the generated schema and does not stop it from being set.
     */
    @Schema(hidden = true)
    private Boolean tempMessage;
    @Schema(hidden = true)
    private String externalId;
    private List<String> messageIds;
    private List<IntegrationObjectType> objectTypes;

    public MessageSearchCriteria toMessageSearchCriteria(String organizationId) {
        // The criteria takes a list of group ids but this request takes one, so "g1" becomes
        // ["g1"]; a null groupId stays null rather than an empty list, which keeps that filter
        // off.
        List<String> groupIds = groupId != null
            ? Collections.singletonList(groupId)
            : null;
        // Argument order must match the MessageSearchCriteria constructor; testCaseIds,
        // recordingRequestIds, groupIds and messageIds are all List<String>, so swapping two of
        // them would still compile.
        return new MessageSearchCriteria(organizationId, testCaseIds, recordingRequestIds, groupIds, objectTypes, orderNumber, direction, stage,
            processingType, tempMessage, externalId, messageIds
        );
    }
}
