/*
 * Describes one transport item as shown by the public API: its identity, its links to a landscape
 * item, tracked object and source item, its status, and any error or validation messages.
 * TransportStructMapperV1 builds instances from a TransportItem, matching most fields by name.
 */
package com.garravan.irt.devops.transport.rest.publicapi.v1.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Sub-entity of transport with related details
 */
@Getter
@Setter
@ToString
public class TransportItemV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Identifier (guid) of transport item")
    private String id;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Reference to identifier (guid) of related landscape item")
    private String landscapeItemId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Transport item status")
    private TransportItemStatus status;

    @Schema(description = "Reference to identifier (guid) of related tracked object")
    private String trackedObjectId;

    /**
     * The mapper fills this field and trackedObjectType by calling getters on TransportItem
     * directly, not by matching property names.
     */
    @Schema(description = "Tracked object name")
    private String trackedObjectName;

    @Schema(description = "Tracked object type")
    private TrackedObjectType trackedObjectType;

    /**
     * A primitive boolean, so it is false unless set; sourceTransportItemId holds the link to the
     * related source item.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Boolean identifier if current transport item is related to source object")
    private boolean sourceTransportItem;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Reference to identifier (guid) of related source transport item")
    private String sourceTransportItemId;

    @Schema(description = "Persisted error message")
    private String errorMessage;

    /**
     * The mapper takes both lists from the item's deserialized additional data, and they stay null
     * when that data has none.
     */
    @Schema(description = "Critical (blocking) validation errors")
    private List<String> validationErrors;

    @Schema(description = "Non-critical validation warnings")
    private List<String> validationWarnings;
}
