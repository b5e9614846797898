/*
 * Describes a request to start a transport process: who asked, which process type, and the target
 * landscape item. It also holds an optional Transport object from which the landscape items,
 * agents and transport items for this step are derived. The Lombok builder and constructors allow
 * it to be built directly or deserialized. Every derived accessor is marked @JsonIgnore, so only
 * the plain fields appear in JSON. Without a Transport, the accessors return null or an empty list
 * instead of failing.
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
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class StartTransportProcessRequest implements Serializable {

    private String organizationId;
    private String requestId;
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
     * Left out of the JSON form, so a request read back from JSON has a null transport until it is
     * set again; all transport-based accessors then return null or empty lists.
     */
    @JsonIgnore
    private Transport transport;

    /**
     * This method and isBatchImport need transportProcessType to be set, since they call it
     * directly.
     */
    public boolean isRollback() {
        return transportProcessType.isRollback();
    }

    public boolean isBatchImport() {
        return transportProcessType.isBatchImport();
    }

    /**
     * True for an import without changelist activation, or for a completion that is not a
     * changelist activation; a completion that is a changelist activation therefore still runs
     * post-synchronization.
     */
    public boolean isSkipPostSynchronization() {
        return transportProcessType.isPiIntegrationDirectoryImportWithoutChangelistActivation() ||
            (
                transportProcessType.isTransportProcessCompletion() &&
                    !transportProcessType.isPiIntegrationDirectoryImportChangelistActivation()
            );
    }

    @JsonIgnore
    public Agent getSourceAgent() {
        return Optional.ofNullable(transport)
            .flatMap(Transport::getSourceAgent)
            .orElse(null);
    }

    /**
     * Prev and target lookups are resolved relative to targetLandscapeItemId, while the source
     * lookups do not take it.
     */
    @JsonIgnore
    public Agent getPrevAgent() {
        return Optional.ofNullable(transport)
            .flatMap(transport -> transport.getPrevAgent(targetLandscapeItemId))
            .orElse(null);
    }

    @JsonIgnore
    public Agent getTargetAgent() {
        return Optional.ofNullable(transport)
            .flatMap(transport -> transport.getTargetAgent(targetLandscapeItemId))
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
            .flatMap(transport -> transport.getPrevLandscapeItem(targetLandscapeItemId))
            .orElse(null);
    }

    @JsonIgnore
    public LandscapeItem getTargetLandscapeItem() {
        return Optional.ofNullable(transport)
            .flatMap(transport -> transport.getTargetLandscapeItem(targetLandscapeItemId))
            .orElse(null);
    }

    /**
     * Builds a map from landscape item id to transport items and picks the list for the source
     * landscape item. A missing transport, a missing source item, or no items for that id each
     * yield a new empty list, because a null map lookup turns the Optional empty.
     */
    @JsonIgnore
    public List<TransportItem> getSourceTransportItems() {
        if (transport == null) {
            return new ArrayList<>();
        }
        Map<String, List<TransportItem>> landscapeIdToTransportItems = Utils.buildMultiValueMapFromList(
            transport.getTransportItems(),
            TransportItem::getLandscapeItemId,
            TransportItem::getSelf
        );
        return Optional.ofNullable(transport)
            .flatMap(Transport::getSourceLandscapeItem)
            .map(sourceLandscapeItem -> landscapeIdToTransportItems.get(sourceLandscapeItem.getId()))
            .orElse(new ArrayList<>());
    }

    /**
     * Works like getSourceTransportItems, except that the landscape item is the target resolved
     * through targetLandscapeItemId.
     */
    @JsonIgnore
    public List<TransportItem> getTargetTransportItems() {
        if (transport == null) {
            return new ArrayList<>();
        }
        Map<String, List<TransportItem>> landscapeIdToTransportItems = Utils.buildMultiValueMapFromList(
            transport.getTransportItems(),
            TransportItem::getLandscapeItemId,
            TransportItem::getSelf
        );
        return Optional.ofNullable(transport)
            .flatMap(transport -> transport.getTargetLandscapeItem(targetLandscapeItemId))
            .map(targetLandscapeItem -> landscapeIdToTransportItems.get(targetLandscapeItem.getId()))
            .orElse(new ArrayList<>());
    }
}
