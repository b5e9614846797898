/*
 * Webhook payload for a transport event. Beside the shared event fields, it carries the transport
 * id, landscape, status, validity, import data, last approval data and the linked tickets as
 * WebhookTicketDto entries. The builder on the constructor also takes the inherited fields, and
 * the entity type is TRANSPORT.
 */
package com.garravan.irt.devops.webhook.dto;

import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.WebhookEntityType;
import com.garravan.irt.common.model.enumeration.WebhookEventType;
import com.garravan.irt.common.model.transport.TransportApprovalData;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.List;

@Getter
@Setter
@ToString(callSuper = true)
public class WebhookTransportDto extends WebhookEntityDto {

    private String technicalTransportId;

    private WebhookLandscapeDto landscape;

    private TransportStatus status;

    /**
     * A primitive, so a builder call that never sets it yields false.
     */
    private boolean active;

    /**
     * Boxed unlike active, so it can stay null, apart from true and false.
     */
    private Boolean valid;

    private String importedBy;

    private Date importDate;

    private TransportApprovalData lastTransportApprovalData;

    private List<WebhookTicketDto> webhookTicketDtoList;

    @Builder
    public WebhookTransportDto(
        WebhookEventType eventType,
        Date eventTime,
        String garravanEntityId,
        String technicalTransportId,
        WebhookLandscapeDto landscape,
        TransportStatus status,
        boolean active,
        Boolean valid,
        String importedBy,
        Date importDate,
        TransportApprovalData lastTransportApprovalData,
        List<WebhookTicketDto> webhookTicketDtoList
    ) {
        // Shared fields go to the base constructor first, and the rest are stored as given, lists
        // included.
        super(eventType, eventTime, garravanEntityId);
        this.technicalTransportId = technicalTransportId;
        this.landscape = landscape;
        this.status = status;
        this.active = active;
        this.valid = valid;
        this.importedBy = importedBy;
        this.importDate = importDate;
        this.lastTransportApprovalData = lastTransportApprovalData;
        this.webhookTicketDtoList = webhookTicketDtoList;
    }

    @Override
    public WebhookEntityType getEntityType() {
        return WebhookEntityType.TRANSPORT;
    }
}
