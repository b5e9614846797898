/*
 * Models a landscape as an ordered chain of landscape items, together with its platform, approval
 * flags, people lists and links to neighbouring landscapes. The item with the lowest order number
 * is the source and the rest are targets. Every item helper goes through getLandscapeItems, which
 * creates the list on demand and sorts it by order number, so the index-based helpers (source at
 * 0, first target at 1) rely on that sort. Extra settings are kept as a JSON string in
 * additionalData. getDeserializedAdditionalData parses that string once and caches the result,
 * setAdditionalData drops the cache, and serializeAdditionalData() writes the cached object back
 * into the string. Trimming clears the neighbour lists of linked landscapes so that the graph
 * stays one level deep.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.devops.EmailNotificationConfig;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.WebhookEventType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.projection.UserInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;

@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@ToString(callSuper = true, doNotUseGetters = true)
public class Landscape extends AbstractEntity {

    /**
     * Equality comes from the fields marked for inclusion here plus the superclass fields. The
     * flags, people lists, platform and the additional data are not part of it.
     */
    @EqualsAndHashCode.Include
    private String name;

    @EqualsAndHashCode.Include
    private String compositeLandscapeId;

    @EqualsAndHashCode.Include
    private int orderNumber;

    @EqualsAndHashCode.Include
    private boolean useIntegratedTransportManagement;

    @EqualsAndHashCode.Include
    private boolean requireTransportApproval;

    private boolean lookupTransportsAutomatically;

    private boolean binary;

    private boolean idempotent;

    private boolean enableNamingValidation;

    private boolean enableReplication;

    private String scheduledTransportsExecutionTime;

    private String additionalData;

    /**
     * Kept out of JSON, so a value read from JSON always leaves this field null.
     */
    @JsonIgnore
    private String organizationId;

    /**
     * Cache of the parsed additionalData string, also kept out of JSON. It is null until first
     * read and reset by setAdditionalData.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private Platform platform;

    @EqualsAndHashCode.Include
    private List<LandscapeItem> landscapeItems;

    private List<UserInfo> reviewers;

    private List<UserInfo> executors;

    private List<UserInfo> developers;

    @ToString.Exclude
    private List<Landscape> successors;
    @ToString.Exclude
    private List<Landscape> predecessors;

    @Builder(toBuilder = true)
    private Landscape(String id,
                      String compositeLandscapeId,
                      int orderNumber,
                      String name,
                      boolean useIntegratedTransportManagement,
                      boolean requireTransportApproval,
                      boolean lookupTransportsAutomatically,
                      boolean binary,
                      boolean idempotent,
                      String additionalData,
                      String organizationId,
                      Platform platform,
                      List<LandscapeItem> landscapeItems,
                      List<UserInfo> reviewers,
                      List<Landscape> successors,
                      List<Landscape> predecessors
    ) {
        // Each non-null list is copied into a new ArrayList, so later adds or removes on the
        // caller's list do not reach this entity. A null list stays null until its getter creates
        // one.
        super(id);
        this.name = name;
        this.compositeLandscapeId = compositeLandscapeId;
        this.orderNumber = orderNumber;
        this.useIntegratedTransportManagement = useIntegratedTransportManagement;
        this.requireTransportApproval = requireTransportApproval;
        this.lookupTransportsAutomatically = lookupTransportsAutomatically;
        this.binary = binary;
        this.idempotent = idempotent;
        this.additionalData = additionalData;
        this.organizationId = organizationId;
        this.platform = platform;
        if (landscapeItems != null) {
            this.landscapeItems = new ArrayList<>(landscapeItems);
        }

        if (reviewers != null) {
            this.reviewers = new ArrayList<>(reviewers);
        }

        if (successors != null) {
            this.successors = new ArrayList<>(successors);
        }

        if (predecessors != null) {
            this.predecessors = new ArrayList<>(predecessors);
        }
    }

    public List<UserInfo> getReviewers() {
        if (reviewers == null) {
            reviewers = new ArrayList<>();
        }
        return reviewers;
    }

    public List<UserInfo> getExecutors() {
        if (executors == null) {
            executors = new ArrayList<>();
        }
        return executors;
    }

    public List<UserInfo> getDevelopers() {
        if (developers == null) {
            developers = new ArrayList<>();
        }
        return developers;
    }

    /**
     * Creates the list if absent, then sorts it in place by order number, but only when a single
     * pass finds a pair out of order. For order numbers 0, 2, 1, the pass stops at 2 > 1 and the
     * list is re-sorted to 0, 1, 2. With zero or one item the loop body never runs. The returned
     * list is the stored list, not a copy.
     */
    public List<LandscapeItem> getLandscapeItems() {
        if (landscapeItems == null) {
            landscapeItems = new ArrayList<>();
        }

        boolean alreadySorted = true;
        for (int i = 0; i < landscapeItems.size() - 1; i++) {
            if (landscapeItems.get(i).getOrderNum() > landscapeItems.get(i + 1).getOrderNum()) {
                alreadySorted = false;
                break;
            }
        }

        if (!alreadySorted) {
            landscapeItems.sort(Comparator.comparing(LandscapeItem::getOrderNum));
        }

        return landscapeItems;
    }

    @JsonIgnore
    public Map<String, LandscapeItem> getLandscapeItemsMap() {
        // Keys are item ids in sorted order, because LinkedHashMap keeps insertion order. If two
        // items share an id, the first one in order wins.
        return getLandscapeItems().stream()
                                  .collect(Collectors.toMap(
                                      AbstractEntity::getId,
                                      Function.identity(),
                                      (currentItem, duplicatedItem) -> currentItem,
                                      LinkedHashMap::new
                                  ));
    }

    /**
     * Returns the item just before the given one in sorted order. An unknown id throws from the
     * lookup, and the source item (index 0) throws because it has no predecessor.
     */
    public LandscapeItem getPrevLandscapeItem(String targetLandscapeItemId) {
        LandscapeItem targetLandscapeItem = getLandscapeItemById(targetLandscapeItemId);

        // The sort has already happened inside the lookup, so reading the field directly here sees
        // the sorted, non-null list.
        int targetLandscapeItemIndex = landscapeItems.indexOf(targetLandscapeItem);
        if (targetLandscapeItemIndex == 0) {
            throw new IllegalArgumentException("Provided landscape item id is related to source landscape item, it doesn't have previous landscape item");
        }

        return landscapeItems.get(targetLandscapeItemIndex - 1);
    }

    public LandscapeItem getLandscapeItemById(String landscapeItemId) {
        return Optional.ofNullable(getLandscapeItemsMap().get(landscapeItemId))
                       .orElseThrow(() -> new IllegalArgumentException(String.format("Landscape item with id %s wasn't found in current landscape", landscapeItemId)));
    }

    public LandscapeItem getSourceLandscapeItem() {
        // This and the first-target accessor throw IndexOutOfBoundsException when the landscape
        // has fewer than one or two items respectively.
        return getLandscapeItems().get(0);
    }

    public LandscapeItem getFirstTargetLandscapeItem() {
        return getLandscapeItems().get(1);
    }

    public List<LandscapeItem> getTargetLandscapeItems() {
        // Returns a view rather than a copy, so changes to it write through to the stored list.
        // With a single item the view is empty.
        return getLandscapeItems().subList(1, landscapeItems.size());
    }

    /**
     * For a CPI landscape with binary set and this flag false, the answer falls back to the first
     * target item's requireApproval. For example, CPI, binary, flag false and first target
     * requiring approval gives true. In every other case the stored flag is returned as is.
     */
    public boolean isRequireTransportApproval() {
        if (!requireTransportApproval && Platform.CPI == getPlatform() && isBinary()) {
            return getFirstTargetLandscapeItem().isRequireApproval();
        }
        return requireTransportApproval;
    }

    @JsonIgnore
    public Set<String> getTagIds() {
        // Duplicate tag ids collapse into one entry, and the result follows no particular order.
        return getLandscapeItems().stream()
                                  .map(LandscapeItem::getTagId)
                                  .collect(Collectors.toSet());
    }

    /**
     * Uses the shared jsonMapper. Jackson's checked exception is wrapped in the unchecked
     * DataSerializationException, which includes the object in its message.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for Landscape model.", additionalData), ex);
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null string yields a default AdditionalData rather than null. Malformed JSON
            // becomes DataDeserializationException.
            return serializedAdditionalData != null ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class) : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for Landscape model.", serializedAdditionalData), ex);
        }
    }

    /**
     * The returned object is mutable and cached. Edits to it reach the additionalData string only
     * after serializeAdditionalData() is called.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // The cache is cleared so that the next read re-parses the new string instead of returning
        // data parsed from the old one.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Writes the cached object back to the string, or first parses the current string if
        // nothing is cached yet.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * Scans the items in sorted order and returns the first one whose agent id equals the
     * argument, or null when none matches.
     */
    public LandscapeItem getLandscapeItemByAgentId(String agentId) {
        LandscapeItem foundLandscapeItem = null;
        for (LandscapeItem landscapeItem : getLandscapeItems()) {
            if (landscapeItem.getAgentId().equals(agentId)) {
                foundLandscapeItem = landscapeItem;
                break;
            }
        }
        return foundLandscapeItem;
    }

    public List<String> extractTransportReviewerEmails(String landscapeItemId) {
        // The landscapeItemId argument is used only on the CPI non-binary path. PRO and
        // API_MANAGEMENT return the landscape-wide list. Any other platform throws, and a null
        // platform makes the switch itself throw NullPointerException.
        return switch (platform) {
            case PRO, API_MANAGEMENT -> getDeserializedAdditionalData().getTransportReviewerEmails();
            case CPI -> {
                if (binary) {
                    // Binary CPI landscapes take their reviewers from the first target item,
                    // whatever id was passed in.
                    yield getFirstTargetLandscapeItem().getDeserializedAdditionalData().getReviewerEmails();
                } else {
                    // Only target items are searched, so the source item's id or an unknown id
                    // both yield a new empty list.
                    yield getTargetLandscapeItems().stream()
                                                   .filter(landscapeItem -> landscapeItem.getId().equals(landscapeItemId))
                                                   .findFirst()
                                                   .map(landscapeItem -> landscapeItem.getDeserializedAdditionalData().getReviewerEmails())
                                                   .orElse(new ArrayList<>());
                }
            }
            default -> {
                throw new IllegalArgumentException("Unexpected platform: " + platform);
            }
        };
    }

    public List<Landscape> getSuccessors() {
        if (successors == null) {
            successors = new ArrayList<>();
        }
        return successors;
    }

    public List<Landscape> getPredecessors() {
        if (predecessors == null) {
            predecessors = new ArrayList<>();
        }
        return predecessors;
    }

    /**
     * Accepts a null list and does nothing in that case. Otherwise each landscape is trimmed in
     * turn.
     */
    public static void trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors(List<Landscape> landscapes) {
        if (landscapes == null) {
            return;
        }
        for (Landscape landscape : landscapes) {
            landscape.trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors();
        }
    }

    /**
     * Leaves this landscape's own neighbours in place but empties their neighbour lists. Those
     * neighbour objects are modified in place, so any other holder of the same instances sees the
     * change.
     */
    public void trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors() {
        cleanSuccessorsAndPredecessors(getPredecessors());
        cleanSuccessorsAndPredecessors(getSuccessors());
    }

    @JsonIgnore
    public String getSourceAgentId() {
        return getSourceLandscapeItem().getAgentId();
    }

    @JsonIgnore
    public String getSourceAgentSystemId() {
        return getSourceLandscapeItem().getAgentSystemId();
    }

    @JsonIgnore
    public Platform getSourceAgentPlatform() {
        // The agent object may not be loaded on the source item, in which case the platform is
        // reported as null.
        Agent agent = getSourceLandscapeItem().getAgent();
        if (agent != null) {
            return agent.getPlatform();
        }
        return null;
    }

    @JsonIgnore
    public String getSourceLandscapeItemId() {
        return getSourceLandscapeItem().getId();
    }

    @JsonIgnore
    public String getFirstTargetLandscapeItemId() {
        return getFirstTargetLandscapeItem().getId();
    }

    @JsonIgnore
    public String getFirstTargetAgentSystemId() {
        return getFirstTargetLandscapeItem().getAgentSystemId();
    }

    private void cleanSuccessorsAndPredecessors(List<Landscape> landscapes) {
        if (landscapes == null) {
            return;
        }
        for (Landscape landscape : landscapes) {
            // Going through the getters means a neighbour with null lists gets empty ones, so
            // clear() never meets null.
            landscape.getPredecessors().clear();
            landscape.getSuccessors().clear();
        }
    }

    public boolean isHasSuccessorsOrPredecessors() {
        // Reads the fields directly, so asking never creates lists. A null list counts as empty.
        return CollectionUtils.isNotEmpty(successors) || CollectionUtils.isNotEmpty(predecessors);
    }

    @Data
    @NoArgsConstructor
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    public static class AdditionalData implements Serializable {

        /**
         * Starts as an empty rule set, so JSON that leaves out this key still gives a non-null
         * value.
         */
        private ParameterMappingRules commonObjectNameMappingRules = new ParameterMappingRules();

        private List<String> transportReviewerEmails;

        private boolean defineVirtualLandscapeItemsManually;

        private boolean onlyReviewersCanImportObjects;

        private boolean saveTransportConfigurationBeforeApproval;

        private boolean restrictAccess;

        private boolean restrictExecution;

        private List<String> transportExecutorEmails;

        private boolean allowTransportOfOlderVersions;

        private List<String> transportValidationTags;

        private EmailNotificationConfig emailNotificationConfig;

        private List<String> landscapeDevelopers;

        /**
         * Also starts empty for the same reason. The list and map fields without an initialiser
         * are instead created lazily by their getters below.
         */
        private List<Map<String, String>> replacementStrategyParameters = new ArrayList<>();

        private TransportDenyingRules transportDenyingRules;

        private Map<WebhookEventType, List<String>> webhookIntegrations;

        public List<String> getTransportReviewerEmails() {
            if (transportReviewerEmails == null) {
                transportReviewerEmails = new ArrayList<>();
            }
            return transportReviewerEmails;
        }

        public List<String> getTransportExecutorEmails() {
            if (transportExecutorEmails == null) {
                transportExecutorEmails = new ArrayList<>();
            }
            return transportExecutorEmails;
        }

        public List<String> getLandscapeDevelopers() {
            if (landscapeDevelopers == null) {
                landscapeDevelopers = new ArrayList<>();
            }
            return landscapeDevelopers;
        }

        public Map<WebhookEventType, List<String>> getWebhookIntegrations() {
            if (webhookIntegrations == null) {
                webhookIntegrations = new HashMap<>();
            }
            return webhookIntegrations;
        }

        /**
         * Written out here, so Lombok skips its own getter for this field. Callers get an Optional
         * because these rules may be absent.
         */
        public Optional<TransportDenyingRules> getTransportDenyingRules() {
            return Optional.ofNullable(transportDenyingRules);
        }
    }
}
