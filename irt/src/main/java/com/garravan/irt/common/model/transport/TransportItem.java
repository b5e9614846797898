/*
 * Holds one object's state on one landscape item during a transport: its status, its links to the
 * source and previous items in the chain, accumulated errors and a JSON string of extra data. The
 * string and its parsed AdditionalData are kept in step by three methods.
 * getDeserializedAdditionalData parses and caches the string, setAdditionalData drops the cache,
 * and serializeAdditionalData writes the cached object back into the string. A caller that changes
 * the parsed object must therefore call serializeAdditionalData before the string is stored.
 * Static helpers group items into per-source chains ordered by landscape position, and attach
 * LandscapeItem objects by id.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.SecurityContentReference;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok adds accessors only where none is written by hand, so the explicit accessors below for
 * additionalData and deserializedAdditionalData replace the generated ones.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TransportItem extends AbstractEntity {

    private static final Logger log = LoggerFactory.getLogger(TransportItem.class);

    private String transportId;
    private String landscapeItemId;
    private String trackedObjectId;
    private TransportItemStatus status;
    private Date objectModificationDate;
    private String objectName;
    /**
     * When true, this item starts its chain and its own id is the grouping key in
     * buildSourceTransportItemIdToTransportItemsMap; otherwise sourceTransportItemId is used.
     */
    private boolean sourceTransportItem;
    /**
     * id of TransportItem from first landscape  i.e. if we copy from Development to QA then Development is origin
     */
    private String sourceTransportItemId;
    /**
     * id of TransportItem from previous landscape, we can use it to track where object was earlier
     */
    private String prevTransportItemId;
    /**
     * Grows through addErrorMessage, with each message separated by ";" and a newline.
     */
    private String errorMessage;
    private String storedTransportConfigurationId;
    private String storedObjectChangesOverviewId;
    /**
     * JSON form of AdditionalData; change it through setAdditionalData so the cached parsed object
     * is reset.
     */
    private String additionalData;

    /**
     * Cached parse of additionalData; Jackson ignores this field, so only the string form is
     * written.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    /**
     * Set by initLandscapeItemForTransportItems from landscapeItemId.
     */
    private LandscapeItem landscapeItem;
    private TrackedObject trackedObject;
    private TrackedObject trackedObjectForReverting;

    /**
     * validation errors related to security content
     */
    private String securityContentValidationErrors;

    public TransportItem() {

    }

    /**
     * @param additionalData additional data to store as a json string
     * @return json string of additional data
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        // Wraps the checked Jackson error in an unchecked DataSerializationException whose message
        // includes the object's Lombok toString.
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for TransportItem model.", additionalData), ex);
        }
    }

    /**
     * @param serializedAdditionalData json string of additional data
     * @return deserialized additional data
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null string yields a new empty AdditionalData rather than null, so the
            // tracked-object getters can call getXiReferenceMetadata on the result; malformed JSON
            // raises DataDeserializationException.
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for TransportItem model.", serializedAdditionalData), ex);
        }
    }

    /**
     * Groups items into chains keyed by the source item's id, each chain being an array with one
     * slot per landscape item at index orderNum - 1. With landscape Dev(1), QA(2), Prod(3), source
     * item S in Dev and item Q in QA whose sourceTransportItemId is S, the result is S -> [S, Q,
     * null]. Every item's landscapeItemId must be in the landscape and every orderNum must fall in
     * 1..count; a second item for the same slot overwrites the first.
     */
    public static Map<String, TransportItem[]> buildSourceTransportItemIdToTransportItemsMap(List<TransportItem> transportItems, Landscape landscape) {
        // Collectors.toMap throws IllegalStateException if two landscape items share an id.
        Map<String, LandscapeItem> landscapeItemIdToLandscapeItemsMap =
            landscape.getLandscapeItems()
                .stream()
                .collect(Collectors.toMap(LandscapeItem::getId, Function.identity()));

        // LinkedHashMap keeps chains in the order their first item appears in the input.
        Map<String, TransportItem[]> sourceTransportItemIdToTransportItemsMap = new LinkedHashMap<>();
        for (TransportItem transportItem : transportItems) {
            LandscapeItem landscapeItem = landscapeItemIdToLandscapeItemsMap.get(transportItem.getLandscapeItemId());

            // All four branches do the same thing: pick the key (own id for a source item,
            // sourceTransportItemId otherwise), create the array if that key is new, then fill the
            // slot.
            if (transportItem.isSourceTransportItem() && !sourceTransportItemIdToTransportItemsMap.containsKey(transportItem.getId())) {
                // The array length equals the number of landscape items, so empty slots stay null
                // for stages the chain has not reached.
                sourceTransportItemIdToTransportItemsMap.put(transportItem.getId(), new TransportItem[landscape.getLandscapeItems().size()]);
                sourceTransportItemIdToTransportItemsMap.get(transportItem.getId())[landscapeItem.getOrderNum() - 1] = transportItem;
            } else if (transportItem.isSourceTransportItem()) {
                sourceTransportItemIdToTransportItemsMap.get(transportItem.getId())[landscapeItem.getOrderNum() - 1] = transportItem;
            } else if (!transportItem.isSourceTransportItem() && !sourceTransportItemIdToTransportItemsMap.containsKey(transportItem.getSourceTransportItemId())) {
                sourceTransportItemIdToTransportItemsMap.put(transportItem.getSourceTransportItemId(), new TransportItem[landscape.getLandscapeItems().size()]);
                sourceTransportItemIdToTransportItemsMap.get(transportItem.getSourceTransportItemId())[landscapeItem.getOrderNum() - 1] = transportItem;
            } else {
                sourceTransportItemIdToTransportItemsMap.get(transportItem.getSourceTransportItemId())[landscapeItem.getOrderNum() - 1] = transportItem;
            }
        }

        return sourceTransportItemIdToTransportItemsMap;
    }

    /**
     * Sets each item's landscapeItem by looking up its landscapeItemId; ids not in the map give
     * null.
     */
    public static void initLandscapeItemForTransportItems(List<TransportItem> transportItems, Map<String, LandscapeItem> idToLandscapeItemMap) {
        // A null or empty list or map skips the work and only logs a trace; in that case existing
        // landscapeItem values are left as they were.
        if (CollectionUtils.isEmpty(transportItems) || MapUtils.isEmpty(idToLandscapeItemMap)) {
            log.trace("Initialization is skipped. Size of transportItems: {}, size of idToLandscapeItemMap: {}", CollectionUtils.size(transportItems), MapUtils.size(idToLandscapeItemMap));
        } else {
            for (TransportItem transportItem : transportItems) {
                transportItem.setLandscapeItem(idToLandscapeItemMap.getOrDefault(transportItem.getLandscapeItemId(), null));
            }
        }
    }

    /**
     * Parses on first use only; later calls return the same instance, so changes made to it build
     * up until serializeAdditionalData copies them into the string.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    /**
     * Jackson ignores this setter, so input JSON cannot fill the cache directly.
     */
    @JsonIgnore
    public void setDeserializedAdditionalData(AdditionalData deserializedAdditionalData) {
        this.deserializedAdditionalData = deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache makes the next read parse the new string; without it a stale object
        // would be returned and later written back over the new value.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * If the cache is empty this parses and writes the string again; a null string becomes the
     * JSON of an empty AdditionalData.
     */
    public void serializeAdditionalData() {
        additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * True only for IMPORTED_SUCCESSFULLY or SKIPPED_BECAUSE_ALREADY_EXIST; a null status gives
     * false.
     */
    public boolean isImportedOrAlreadyExists() {
        return Arrays.asList(
            TransportItemStatus.IMPORTED_SUCCESSFULLY,
            TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST
        ).contains(getStatus());
    }

    public boolean isRequireSynchronization() {
        return TransportItemStatus.SYNCHRONIZATION_REQUIRED == getStatus();
    }

    /**
     * Prefers the loaded TrackedObject, then the copied XI reference metadata, else null; the
     * fallback may parse additionalData and so can throw DataDeserializationException.
     */
    public TrackedObjectType getTrackedObjectType() {
        if (trackedObject != null) {
            return trackedObject.getObjectType();
        } else if (getDeserializedAdditionalData().getXiReferenceMetadata() != null) {
            return getDeserializedAdditionalData().getXiReferenceMetadata().getTrackedObjectType();
        } else {
            return null;
        }
    }

    public String getTrackedObjectName() {
        if (trackedObject != null) {
            return trackedObject.getName();
        }
        if (getDeserializedAdditionalData().getXiReferenceMetadata() != null) {
            return getDeserializedAdditionalData().getXiReferenceMetadata().getName();
        }
        return null;
    }

    /**
     * With a tracked object loaded, the id comes from that object's own additional data, not from
     * externalObjectId in this item's AdditionalData.
     */
    public String getTrackedObjectExternalObjectId() {
        if (trackedObject != null) {
            return trackedObject.getDeserializedAdditionalData().getExternalObjectId();
        }
        if (getDeserializedAdditionalData().getXiReferenceMetadata() != null) {
            return getDeserializedAdditionalData().getXiReferenceMetadata().getObjectId();
        }
        return null;
    }

    public String getTrackedObjectSwcId() {
        if (trackedObject != null) {
            return trackedObject.getSwcId();
        }
        if (getDeserializedAdditionalData().getXiReferenceMetadata() != null) {
            return getDeserializedAdditionalData().getXiReferenceMetadata().getSwcId();
        }
        return null;
    }

    /**
     * Adding "A" and then "B" gives "A;" followed by a newline and "B"; the first message is
     * stored as given.
     */
    public void addErrorMessage(String newErrorMessage) {
        if (this.errorMessage != null) {
            this.errorMessage = String.format(
                "%s;\n%s",
                this.errorMessage,
                newErrorMessage
            );
        } else {
            this.errorMessage = newErrorMessage;
        }
    }

    /**
     * Returns this instance; the annotation keeps Jackson from writing a self-reference.
     */
    @JsonIgnore
    public TransportItem getSelf() {
        return this;
    }

    @Data
    public static class AdditionalData implements Serializable {
        private List<SecurityContentReference> notFoundSecurityContentReferences;
        private boolean canHaveTransportConfiguration;
        private List<String> validationErrors;
        private List<String> validationWarnings;
        /**
         * copy of some fields of the tracked object from XI/SLD
         */
        private XiReferenceMetadata xiReferenceMetadata;
        /**
         * external object id of the tracked object
         */
        private String externalObjectId;

        /**
         * flag if a package with transport items is imported from pro system with external transport management
         */
        private boolean proTransportWithExternalTransportManagement;

        /**
         * flag that indicates that during copying this transport item, the only configuration of iFlow will be copied
         */
        private boolean importOnlyIFlowConfiguration;

        /**
         * tracked object id of saved CPI state of iflow before import of content
         */
        private String objectIdOfStateBeforeImport;

        /**
         * saved tracked object ids for the CPI document before import, each id is stored separately
         */
        private List<String> cpiDocumentTrackedObjectIdsBeforeImport;

        private boolean synchronizationRequiredAfterRollback;

        private String transportItemIdThatHandledTransportForCurrentItem;

        /**
         * Id that will be used to get credentials from
         */
        private String sourceSecurityContentCredentialId;

        /**
         * Used by Jackson when reading JSON and by deserializeAdditionalData for a null string.
         */
        public AdditionalData() {

        }

        /**
         * Stores each argument as given; lists are kept by reference, not copied.
         */
        public AdditionalData(
            List<SecurityContentReference> notFoundSecurityContentReferences,
            boolean canHaveTransportConfiguration, List<String> validationErrors,
            List<String> validationWarnings, XiReferenceMetadata xiReferenceMetadata,
            String externalObjectId, boolean proTransportWithExternalTransportManagement,
            boolean importOnlyIFlowConfiguration, String objectIdOfStateBeforeImport,
            List<String> cpiDocumentTrackedObjectIdsBeforeImport,
            boolean synchronizationRequiredAfterRollback,
            String transportItemIdThatHandledTransportForCurrentItem,
            String sourceSecurityContentCredentialId
        ) {
            this.notFoundSecurityContentReferences = notFoundSecurityContentReferences;
            this.canHaveTransportConfiguration = canHaveTransportConfiguration;
            this.validationErrors = validationErrors;
            this.validationWarnings = validationWarnings;
            this.xiReferenceMetadata = xiReferenceMetadata;
            this.externalObjectId = externalObjectId;
            this.proTransportWithExternalTransportManagement = proTransportWithExternalTransportManagement;
            this.importOnlyIFlowConfiguration = importOnlyIFlowConfiguration;
            this.objectIdOfStateBeforeImport = objectIdOfStateBeforeImport;
            this.cpiDocumentTrackedObjectIdsBeforeImport = cpiDocumentTrackedObjectIdsBeforeImport;
            this.synchronizationRequiredAfterRollback = synchronizationRequiredAfterRollback;
            this.transportItemIdThatHandledTransportForCurrentItem = transportItemIdThatHandledTransportForCurrentItem;
            this.sourceSecurityContentCredentialId = sourceSecurityContentCredentialId;
        }

        /**
         * Turns each reference into "name (type name)"; a null list gives an empty result, and the
         * annotation keeps this derived list out of JSON.
         */
        @JsonIgnore
        public List<String> getReadableNotFoundSecurityContentReferences() {
            List<String> readableNotFoundSecurityContentReferences = new ArrayList<>();
            if (notFoundSecurityContentReferences != null) {
                for (SecurityContentReference notFoundSecurityContentReference : notFoundSecurityContentReferences) {
                    readableNotFoundSecurityContentReferences.add(
                        String.format(
                            "%s (%s)",
                            notFoundSecurityContentReference.getName(),
                            notFoundSecurityContentReference.getType().getName()
                        )
                    );
                }
            }
            return readableNotFoundSecurityContentReferences;
        }

        /**
         * Creates the list on first read so callers can add to it at once; because Jackson writes
         * through this getter, serialized data then holds an empty list rather than null.
         */
        public List<String> getValidationErrors() {
            if (validationErrors == null) {
                validationErrors = new ArrayList<>();
            }
            return validationErrors;
        }

        /**
         * Same lazy creation as validation errors, so the returned list is never null and
         * additions become part of the stored state.
         */
        public List<String> getValidationWarnings() {
            if (validationWarnings == null) {
                validationWarnings = new ArrayList<>();
            }
            return validationWarnings;
        }
    }
}
