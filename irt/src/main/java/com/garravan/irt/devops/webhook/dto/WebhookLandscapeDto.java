/*
 * Webhook form of a landscape, with its id, name, platform, source and target system ids,
 * composite landscape id and order number. It has getters only, is made through the Lombok
 * builder, and is nested in the ticket and transport payloads.
 */
package com.garravan.irt.devops.webhook.dto;

import com.garravan.irt.common.model.enumeration.Platform;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class WebhookLandscapeDto {

    private String garravanEntityId;

    private String name;

    private Platform platform;

    private String sourceSystemId;

    private String targetSystemId;

    private String compositeLandscapeId;

    private int orderNumber;

    /**
     * Package-private, so code in other packages goes through the builder. The parameters must
     * stay in field declaration order, because the class-level builder calls an all-args
     * constructor in that order.
     */
    WebhookLandscapeDto(
        String garravanEntityId,
        String name,
        Platform platform,
        String sourceSystemId,
        String targetSystemId,
        String compositeLandscapeId,
        int orderNumber
    ) {
        this.garravanEntityId = garravanEntityId;
        this.name = name;
        this.platform = platform;
        this.sourceSystemId = sourceSystemId;
        this.targetSystemId = targetSystemId;
        this.compositeLandscapeId = compositeLandscapeId;
        this.orderNumber = orderNumber;
    }
}
