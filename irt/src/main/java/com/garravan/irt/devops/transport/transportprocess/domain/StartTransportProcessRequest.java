/*
 * Serializable request to start a transport process, built through the Lombok builder or
 * constructors, with the loaded Transport attached but left out of JSON. The type checks delegate
 * to transportProcessType, so it must be set before isRollback, isBatchImport or
 * isSkipPostSynchronization is called, or they throw a NullPointerException. The agent and
 * landscape-item getters resolve against the attached transport, passing targetLandscapeItemId for
 * the previous and target lookups, and return null when there is no transport or the lookup finds
 * nothing. The transport-item getters group the transport's items by landscape item id and return
 * the source or target group.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.Utils;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@Getter
@Setter
@ToString(callSuper = false)
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class StartTransportProcessRequest implements Serializable {

    private String organizationId;
    private String requestId;
    private String replicationProcessId;
    private TransportProcessType transportProcessType;
    private String transportId;
    private String targetLandscapeItemId;
    private String synchronizedTargetAgentId;
    private String batchId;
    private String creatorUserName;
    private String creatorUserTechnicalId;
    private boolean skipPermissionsCheck;
    private boolean useBatchSqlSession;

    /**
     * Jackson skips this field, so serialized JSON carries only the ids and flags above.
     */
    @JsonIgnore
    private Transport transport;

    public boolean isRollback() {
        return transportProcessType.isRollback();
    }

    public boolean isBatchImport() {
        return transportProcessType.isBatchImport();
    }

    /**
     * True for an Integration Directory import without changelist activation, and for any
     * completion type except the Integration Directory changelist-activation one. For example, a
     * plain completion gives true, while the changelist-activation completion gives false unless
     * the first check already holds.
     */
    public boolean isSkipPostSynchronization() {
        return transportProcessType.isPiIntegrationDirectoryImportWithoutChangelistActivation()
            || (transportProcessType.isTransportProcessCompletion() && !transportProcessType.isPiIntegrationDirectoryImportChangelistActivation());
    }

    @JsonIgnore
    public Agent getSourceAgent() {
        return Optional.ofNullable(transport)
            .flatMap(Transport::getSourceAgent)
            .orElse(null);
    }

    @JsonIgnore
    public Agent getPrevAgent() {
        // Previous and target lookups depend on targetLandscapeItemId; if it is unset, the result
        // is whatever the transport returns for a null id.
        return Optional.ofNullable(transport)
            .flatMap(thatTransport -> thatTransport.getPrevAgent(targetLandscapeItemId))
            .orElse(null);
    }

    @JsonIgnore
    public Agent getTargetAgent() {
        return Optional.ofNullable(transport)
            .flatMap(thatTransport -> thatTransport.getTargetAgent(targetLandscapeItemId))
            .orElse(null);
    }

    @JsonIgnore
    public LandscapeItem getSourceLandscapeItem() {
        return Optional.ofNullable(transport)
            .flatMap(Transport::getSourceLandscapeItem)
            .orElse(null);
    }

    @JsonIgnore
    public LandscapeItem getPrevLandscapeItem() {
        return Optional.ofNullable(transport)
            .flatMap(thatTransport -> thatTransport.getPrevLandscapeItem(targetLandscapeItemId))
            .orElse(null);
    }

    @JsonIgnore
    public LandscapeItem getTargetLandscapeItem() {
        return Optional.ofNullable(transport)
            .flatMap(thatTransport -> thatTransport.getTargetLandscapeItem(targetLandscapeItemId))
            .orElse(null);
    }

    @JsonIgnore
    public List<TransportItem> getSourceTransportItems() {
        if (transport == null) {
            return new ArrayList<>();
        }
        // Groups every transport item under its landscape item id; the map is built even when the
        // transport turns out to have no source landscape item.
        Map<String, List<TransportItem>> landscapeIdToTransportItems =
            Utils.buildMultiValueMapFromList(transport.getTransportItems(), TransportItem::getLandscapeItemId, TransportItem::getSelf);

        // If no source landscape item exists, or it has no entry in the map, Map.get returns null,
        // the Optional becomes empty, and a new empty list is returned instead of null.
        return Optional.ofNullable(transport)
            .flatMap(Transport::getSourceLandscapeItem)
            .map(sourceLandscapeItem -> landscapeIdToTransportItems.get(sourceLandscapeItem.getId()))
            .orElse(new ArrayList<>());
    }

    @JsonIgnore
    public List<TransportItem> getTargetTransportItems() {
        if (transport == null) {
            return new ArrayList<>();
        }
        Map<String, List<TransportItem>> landscapeIdToTransportItems =
            Utils.buildMultiValueMapFromList(transport.getTransportItems(), TransportItem::getLandscapeItemId, TransportItem::getSelf);

        // Same grouping and fallback as for the source items, but keyed by the target landscape
        // item resolved from targetLandscapeItemId.
        return Optional.ofNullable(transport)
            .flatMap(thatTransport -> thatTransport.getTargetLandscapeItem(targetLandscapeItemId))
            .map(targetLandscapeItem -> landscapeIdToTransportItems.get(targetLandscapeItem.getId()))
            .orElse(new ArrayList<>());
    }
}
