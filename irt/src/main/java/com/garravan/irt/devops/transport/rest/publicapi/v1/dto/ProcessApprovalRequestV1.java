/*
 * Holds the body of an approval request: the operation to apply, whether to run it asynchronously,
 * a reviewer comment and an optional landscape item.
 */
package com.garravan.irt.devops.transport.rest.publicapi.v1.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Request entity for transport approval
 */
@Setter
@Getter
@ToString
public class ProcessApprovalRequestV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Approval operation type, define one of allowed values")
    private ApprovalOperation operation;

    /**
     * A primitive boolean, so a request that omits it reads as false.
     */
    @Schema(description = "Boolean identifier to define if approval process should be started asynchronously")
    private boolean async;

    @Schema(description = "Comment from reviewer, required for all declining operations")
    private String comment;

    /**
     * Left null when not supplied; the class itself does not validate this field or comment.
     */
    @Schema(
        description = "Landscape item identifier (GUID) where approval is requested, " +
            "required only for CPI non-binary landscapes where a single landscape can have multiple target landscape items"
    )
    private String landscapeItemId;
}
