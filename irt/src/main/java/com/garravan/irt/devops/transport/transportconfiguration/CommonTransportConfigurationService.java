/*
 * Assembles transport configurations: for a landscape and a tracked object it builds a table of
 * parameter values keyed by landscape item id, stores that table on a TransportConfiguration row,
 * and keeps a JSON snapshot tracked object and cross-system object name mappings in step with the
 * row. Reading goes through buildCurrentTransportConfiguration. It loads the source object's live
 * parameters, picks the stored row to merge with, asks the subclass hooks for a name-mapping
 * object, per-item metadata and the data itself, then applies the landscape's transport-denying
 * rules. Saving validates and trims the incoming data, updates or inserts a row, can reload it,
 * then writes the snapshot and updates name mappings, in that order. Landscape item lists are read
 * with the source item at index 0 and the targets after it.
 */
package com.garravan.irt.devops.transport.transportconfiguration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectNameMappingSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.devops.TrackedObjectNameMappingGroup;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import com.garravan.irt.common.model.projection.AgentIdAndObjectTypeAndObjectName;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.common.model.transport.KeyValueMapTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProChannelModulePropertyTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportConfigurationValidationError;
import com.garravan.irt.common.util.lock.Locker;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;
import com.garravan.irt.devops.transport.dto.TransportConfigurationSavedPayloadDto;
import com.garravan.irt.devops.transport.dto.UpdatedMappingInfo;
import com.garravan.irt.devops.transport.pro.TrackedObjectNameMappingUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base class, which has common operations for Transport Configuration Services
 */
public abstract class CommonTransportConfigurationService implements TransportConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(CommonTransportConfigurationService.class);

    private static final Locker saveTransportConfigurationOperationLocker = new Locker();

    protected final TrackedObjectsServiceFacade trackedObjectsServiceFacade;

    protected final TrackedObjectDao trackedObjectDao;

    protected final BlobStoreEntryDao blobStoreEntryDao;

    protected final TransportConfigurationDao transportConfigurationDao;

    protected final TrackedObjectNameMappingDao trackedObjectNameMappingDao;

    protected final AgentDao agentDao;

    protected final LandscapeSearchService landscapeSearchService;

    /**
     * Serializes the snapshot payload with the default pretty printer. The resulting bytes are
     * compared with the stored payload to decide whether a new snapshot revision is needed, so
     * changing this mapper's settings changes every payload and creates a new revision on the next
     * save.
     */
    protected final com.fasterxml.jackson.databind.ObjectMapper jsonObjectMapper;

    /**
     * Base URL placed in front of the links in HTML validation errors; each link appends the route
     * #/devops/transport-configuration/<landscapeId>/<trackedObjectId>.
     */
    protected final String serverUrl;

    /**
     * When false, trimParametersInTransportConfigurationData returns at once; when true, each
     * target item's value is trimmed on save while the source item's values stay as submitted.
     */
    protected final boolean trimParametersInTransportConfiguration;

    /**
     * Implemented per platform. Its validation errors are what
     * getCurrentTransportConfigurationAndCheckValidationErrors inspects, and
     * saveTransportConfiguration reaches it through that method when reloadBeforeSaving is set.
     */
    @Override
    public abstract CurrentTransportConfiguration getCurrentTransportConfiguration(
            String landscapeId,
            String trackedObjectId,
            List<String> landscapeItemIdsProjection,
            String organizationId,
            boolean batchMode
    );

    /**
     * Loads the current configuration and turns any validation errors into one
     * ApplicationException; with no errors the configuration is returned as it came. The HTML form
     * gives each error a link back to its configuration page, while the plain form joins the error
     * strings with ";" and a newline.
     */
    @Override
    public CurrentTransportConfiguration getCurrentTransportConfigurationAndCheckValidationErrors(
            String landscapeId,
            String trackedObjectId,
            List<String> landscapeItemIdsProjection,
            boolean addLinksToValidationErrors,
            String organizationId,
            boolean batchMode
    ) {
        CurrentTransportConfiguration currentTransportConfiguration = getCurrentTransportConfiguration(landscapeId, trackedObjectId, landscapeItemIdsProjection, organizationId, batchMode);
        // Emptiness is judged from getValidationErrors, while the HTML branch iterates
        // getTransportConfigurationValidationErrors, whose entries carry the landscape and tracked
        // object needed to build each link.
        if (CollectionUtils.isNotEmpty(currentTransportConfiguration.getValidationErrors())) {
            if (addLinksToValidationErrors) {
                List<String> validationErrors = new ArrayList<>();
                for (TransportConfigurationValidationError transportConfigurationValidationError : currentTransportConfiguration.getTransportConfigurationValidationErrors()) {
                    // Only the landscape and object names pass through escapeHtml4, because they
                    // are the visible link text. For landscape id L1 and object id T1 the href is
                    // serverUrl followed by /#/devops/transport-configuration/L1/T1.
                    String validationError = String.format("<li>%s. <a target=\"_blank\" href=\"%s/#/devops/transport-configuration/%s/%s\">%s / %s</a></li>",
                            transportConfigurationValidationError.getError(),
                            serverUrl,
                            transportConfigurationValidationError.getLandscape().getId(),
                            transportConfigurationValidationError.getTrackedObject().getId(),
                            StringEscapeUtils.escapeHtml4(transportConfigurationValidationError.getLandscape().getName()),
                            StringEscapeUtils.escapeHtml4(transportConfigurationValidationError.getTrackedObject().getName())
                    );
                    validationErrors.add(validationError);
                }
                // The list items are joined by newlines inside a single ul element, so the
                // exception message is a ready-to-render HTML fragment.
                throw new ApplicationException(
                        String.format(
                                "<p>Validation errors are found:</p>\n" +
                                        "<ul>\n" +
                                        "    %s\n" +
                                        "</ul>",
                                StringUtils.join(validationErrors, "\n")
                        )
                );
            } else {
                // Plain-text form, used for example by the reload step of
                // saveTransportConfiguration, which passes false for addLinksToValidationErrors.
                throw new ApplicationException(
                        String.format(
                                "Validation errors are found:\n%s",
                                StringUtils.join(currentTransportConfiguration.getValidationErrors(), ";\n")
                        )
                );
            }
        }
        return currentTransportConfiguration;
    }

    /**
     * Returns metadata keyed by landscape item id. initializeTransportConfigurationParameters
     * reads an entry for every target item within the projection and later sets exists flags on
     * these values, so the map must hold an entry for each such target.
     */
    protected abstract Map<String, TransportConfigurationObjectMetadata> buildLandscapeItemToTransportConfigurationObjectMetadataMap(
            Landscape landscape,
            Object objectUsedToBuildObjectNamesMappingBetweenSystems,
            boolean batchMode
    );

    /**
     * Builds the platform object from which target object names are derived. It receives the
     * shared validation error list and may append to it; buildCurrentTransportConfiguration
     * returns that list to its caller.
     */
    protected abstract Object getObjectUsedToBuildObjectNamesMappingBetweenSystems(
            Landscape landscape,
            List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters,
            TransportConfigurationData existingTransportConfigurationData,
            List<String> landscapeItemIdsProjection,
            TrackedObject sourceTrackedObject,
            List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
            boolean batchMode
    );

    /**
     * Produces the final parameter table. It receives the same source parameters, metadata map and
     * error list that earlier hooks saw, so errors from the mapping stage and the data stage end
     * up in one list.
     */
    protected abstract TransportConfigurationData buildTransportConfigurationData(
            Landscape landscape,
            List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters,
            Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap,
            Object objectUsedToBuildObjectNamesMappingBetweenSystems,
            TransportConfigurationData existingTransportConfigurationData,
            List<String> landscapeItemIdsProjection,
            TrackedObject sourceTrackedObject,
            List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
            Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator,
            boolean batchMode
    );

    /**
     * Applied only to the copied data that goes into the snapshot payload.
     * enrichTransportConfigurationParameterDataList rekeys value maps in this way, from landscape
     * item ids to system descriptions.
     */
    protected abstract void enrichTransportConfigurationParameterEntryKeyWithLandscapeItemSystemDescription(
            TransportConfigurationData transportConfigurationData,
            Landscape landscape
    );

    /**
     * Called by saveTransportConfiguration only when encryptPasswords is true and a stored row was
     * found. It gets the incoming data, the first landscape item and that stored row.
     */
    protected abstract void encryptSecretParametersIfTransportConfigurationWasFound(
            TransportConfigurationData transportConfigurationData,
            LandscapeItem sourceLandscapeItem,
            TransportConfiguration existingTransportConfiguration
    );

    /**
     * Insert-path counterpart, called before the new row is built, so the serialized data is
     * whatever this hook leaves in transportConfigurationData.
     */
    protected abstract void encryptSecretParametersIfTransportConfigurationWasNotFound(
            TransportConfigurationData transportConfigurationData,
            LandscapeItem sourceLandscapeItem
    );

    /**
     * Chooses the parameters that applyReplacementStrategy hands to
     * TransportConfigurationParameterCustomizer.
     */
    protected abstract List<TransportConfigurationParameterData> getParamsForReplacementStrategy(TransportConfigurationData transportConfigurationData);

    /**
     * Verifies, if Transport Configuration params are valid Tracked Object Transport.
     */
    protected abstract void validateTransportConfigurationData(Landscape landscape, TrackedObject trackedObject, TransportConfigurationData transportConfigurationData);

    /**
     * Edits the caller's data in place through Map.Entry.setValue. Every item except the source
     * item is trimmed, and StringUtils.trim keeps null as null, so "  host " becomes "host" on a
     * target while the source's "  host " is kept.
     */
    protected void trimParametersInTransportConfigurationData(TransportConfigurationData transportConfigurationData, Landscape landscape) {
        if (!trimParametersInTransportConfiguration) {
            return;
        }
        transportConfigurationData
                .getAllParameters()
                .forEach(
                        parameterData -> parameterData
                                .getLandscapeItemIdToValue()
                                .entrySet()
                                .forEach(
                                        landscapeItemIdToValue -> {
                                            if (landscapeItemIdToValue.getKey().equals(landscape.getSourceLandscapeItemId())) {
                                                return;
                                            }
                                            landscapeItemIdToValue.setValue(StringUtils.trim(landscapeItemIdToValue.getValue()));
                                        }
                                )
                );
    }

    /**
     * Runs in one transaction covering the row write, the optional reload, the snapshot tracked
     * object and the name mapping updates. The steps must keep this order, because the snapshot
     * and the mapping update both read the data stored on the row after any reload.
     */
    @Transactional
    @Override
    public void saveTransportConfiguration(
            String landscapeId,
            String trackedObjectId,
            TransportConfigurationData transportConfigurationData,
            Set<String> landscapeItemIdsToUpdate,
            boolean encryptPasswords,
            boolean reloadBeforeSaving,
            String organizationId,
            String currentUserName
    ) {
        log.debug(
                "saveTransportConfiguration: landscapeId={}, trackedObjectId={}, landscapeItemIdsToUpdate={}, encryptPasswords={}, reloadBeforeSaving={}, organizationId={}, currentUserName={}",
                landscapeId, trackedObjectId, landscapeItemIdsToUpdate, encryptPasswords, reloadBeforeSaving, organizationId, currentUserName
        );
        // Every DAO call in this method runs with batchMode false.
        boolean batchMode = false;
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId);
        TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(trackedObjectId, organizationId, batchMode);
        // The lookup is scoped to the organization, so an id belonging to another organization is
        // reported as not found.
        if (trackedObject == null) {
            throw new ApplicationException(String.format("Cannot find Tracked Object by id %s", trackedObjectId));
        }
        // ENCRYPTED_KEY_VALUE_MAP objects get the encrypted flag forced on, whatever the client
        // sent. The cast means such objects must arrive with
        // KeyValueMapTransportConfigurationData; any other data type throws ClassCastException.
        if (TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP.equals(trackedObject.getObjectType())) {
            ((KeyValueMapTransportConfigurationData) transportConfigurationData).setEncrypted(true);
        }
        // Validation runs before trimming, so it sees the values exactly as they were submitted.
        validateTransportConfigurationData(landscape, trackedObject, transportConfigurationData);
        trimParametersInTransportConfigurationData(transportConfigurationData, landscape);

        // A null or empty set skips this check and means the whole incoming data replaces the
        // stored data. A non-empty set may name only items of this landscape: {A, X} against items
        // {A, B} fails because X is unknown.
        if (CollectionUtils.isNotEmpty(landscapeItemIdsToUpdate)) {
            Set<String> availableLandscapeItemIds = com.garravan.commons.Utils.getValuesSet(landscape.getLandscapeItems(), AbstractEntity::getId);
            if (!CollectionUtils.containsAll(availableLandscapeItemIds, landscapeItemIdsToUpdate)) {
                throw new IllegalArgumentException(
                        String.format(
                                "Invalid list of landscape item ids to update: %s, available items: %s",
                                landscapeItemIdsToUpdate,
                                availableLandscapeItemIds
                        )
                );
            }
        }
        List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();
        // The first landscape item is treated as the source item, the same rule the target fetch
        // follows when it starts its sublist at index 1.
        LandscapeItem sourceLandscapeItem = landscapeItems.get(0);

        TransportConfiguration transportConfiguration;

        // Holder for the incoming data. The same instance later becomes the new row's payload or
        // the whole-replacement payload, and is refilled with the reloaded data.
        TransportConfiguration.AdditionalData deserializedAdditionalData = new TransportConfiguration.AdditionalData();
        deserializedAdditionalData.setTransportConfigurationData(transportConfigurationData);

        // Only iflow data can be stored per object version; every other data type is stored once
        // per object group, keyed by landscape and group id.
        boolean supportsPersistenceForParticularVersion = transportConfigurationData instanceof CpiIflowTransportConfigurationData;
        boolean usedForParticularVersion = false;
        if (supportsPersistenceForParticularVersion) {
            // Two candidate rows are read: one bound to this exact tracked object id, and the
            // latest row for the object's group.
            TransportConfiguration transportConfigurationForParticularVersion = transportConfigurationDao.getTransportConfigurationByLandscapeIdAndTrackedObjectId(
                    landscape.getId(), trackedObject.getId(), batchMode
            );

            TransportConfiguration transportConfigurationForLatestVersion = transportConfigurationDao.getLatestTransportConfigurationByLandscapeIdAndTrackedObjectGroupId(
                    landscape.getId(), trackedObject.getGroupId(), batchMode
            );

            // True when the client asks to pin the configuration to this object version.
            usedForParticularVersion = ((CpiIflowTransportConfigurationData) transportConfigurationData).isUsedForParticularVersion();

            // With L as the group's latest row and P as the row for this version: if neither
            // exists, a new row is inserted. If only L exists, L is reused unless the request pins
            // an older version. If only P exists, P is reused when pinning; otherwise P is reused
            // only for the newest version. If both exist, the state is logged and the pin flag
            // picks which one to write.
            if (transportConfigurationForLatestVersion == null && transportConfigurationForParticularVersion == null) {
                transportConfiguration = null;
            } else if (transportConfigurationForLatestVersion != null && transportConfigurationForParticularVersion == null) {
                if (!usedForParticularVersion) {
                    transportConfiguration = transportConfigurationForLatestVersion;
                } else if (trackedObject.getNextVersionId() != null) {
                    // Pinning a version that already has a successor must not move the group row,
                    // so a new row is inserted; the insert branch then binds it to this object id.
                    transportConfiguration = null;
                } else {
                    // For the newest version, the group's latest row itself becomes pinned by
                    // setting its tracked object id to this object.
                    transportConfiguration = transportConfigurationForLatestVersion;
                    transportConfiguration.setTrackedObjectId(trackedObject.getId());
                }
            } else if (transportConfigurationForLatestVersion == null) {
                if (!usedForParticularVersion) {
                    if (trackedObject.getNextVersionId() != null) {
                        // Unpinning an older version leaves its pinned row as it is and inserts a
                        // new row; because usedForParticularVersion is false, that new row gets no
                        // tracked object id.
                        transportConfiguration = null;
                    } else {
                        // This is the newest version, so its pinned row is reused as the target of
                        // the unpinned save. The tracked object id on that row is cleared, so it
                        // becomes the group-wide row.
                        transportConfiguration = transportConfigurationForParticularVersion;
                        transportConfiguration.setTrackedObjectId(null);
                    }
                } else {
                    transportConfiguration = transportConfigurationForParticularVersion;
                }
            } else {
                // Both rows existing is not expected. The request's pin flag decides which row is
                // written, and the other row is left untouched.
                log.warn("Unexpected state occurred during saving of transport configuration: transportConfigurationForParticularVersion and transportConfigurationForLatestVersion both are persisted in database" +
                        " for tracked object {}. Persistence for particular version is requested: {}", trackedObject, usedForParticularVersion);
                if (usedForParticularVersion) {
                    transportConfiguration = transportConfigurationForParticularVersion;
                } else {
                    transportConfiguration = transportConfigurationForLatestVersion;
                }
            }
        } else {
            // For non-iflow data this is the group's latest row, or null, which leads to an
            // insert.
            transportConfiguration = transportConfigurationDao.getLatestTransportConfigurationByLandscapeIdAndTrackedObjectGroupId(
                    landscape.getId(), trackedObject.getGroupId(), batchMode
            );
        }
        if (transportConfiguration != null) {
            // Encryption runs before the data is copied into or attached to the row, so the row
            // stores whatever the hook leaves in transportConfigurationData.
            if (encryptPasswords) {
                encryptSecretParametersIfTransportConfigurationWasFound(transportConfigurationData, sourceLandscapeItem, transportConfiguration);
            }
            // With a non-empty id set and data that supports it, only the named items' values are
            // copied into the stored data, and the other items keep their stored values. Otherwise
            // the stored data is replaced as a whole by the incoming holder.
            if (CollectionUtils.isNotEmpty(landscapeItemIdsToUpdate) && transportConfigurationData.supportsCopyingOfLandscapeItemsConfiguration()) {
                transportConfiguration.getDeserializedAdditionalData().getTransportConfigurationData().copyLandscapeItemsConfiguration(
                        transportConfigurationData,
                        landscapeItemIdsToUpdate,
                        landscape.getSourceLandscapeItemId()
                );
            } else {
                transportConfiguration.setDeserializedAdditionalData(deserializedAdditionalData);
            }
            // The denied flag is kept in the row's own field as well as inside the data, and is
            // copied from the incoming data on both paths.
            transportConfiguration.setTransportDenied(transportConfigurationData.isTransportDenied());
            // Called after the last change to the deserialized data, so the serialized form
            // matches what is passed to update.
            transportConfiguration.serializeAdditionalData();
            transportConfigurationDao.update(transportConfiguration, batchMode);
        } else {
            if (encryptPasswords) {
                encryptSecretParametersIfTransportConfigurationWasNotFound(transportConfigurationData, sourceLandscapeItem);
            }
            // New rows always carry the landscape id and the group id; the tracked object id is
            // set only when pinning to this version.
            transportConfiguration = new TransportConfiguration();
            transportConfiguration.setLandscapeId(landscapeId);
            transportConfiguration.setTrackedObjectGroupId(trackedObject.getGroupId());
            if (usedForParticularVersion) {
                transportConfiguration.setTrackedObjectId(trackedObject.getId());
            }
            transportConfiguration.setTransportDenied(transportConfigurationData.isTransportDenied());
            transportConfiguration.setDeserializedAdditionalData(deserializedAdditionalData);
            transportConfiguration.serializeAdditionalData();
            transportConfigurationDao.insert(transportConfiguration, batchMode);
        }

        // The reload recomputes the configuration for every item, since the projection is null,
        // and merges it with the row just written. Any validation error raises a plain-text
        // ApplicationException before the snapshot or the mappings are touched.
        if (reloadBeforeSaving) {
            CurrentTransportConfiguration currentTransportConfiguration = getCurrentTransportConfigurationAndCheckValidationErrors(
                    landscapeId, trackedObjectId, null, false, organizationId, batchMode
            );
            // The same holder is refilled with the recomputed data and written again, so the row
            // ends up with the reloaded values rather than the submitted ones.
            deserializedAdditionalData.setTransportConfigurationData(currentTransportConfiguration.getTransportConfigurationData());
            transportConfiguration.setDeserializedAdditionalData(deserializedAdditionalData);
            transportConfiguration.serializeAdditionalData();
            transportConfigurationDao.update(transportConfiguration, batchMode);
        }

        // Reads the data back from the row rather than from the argument, because on the
        // partial-copy path the row holds the merged result. Note that the callee stubs secrets in
        // this object in place.
        createTransportConfigurationTrackedObjectIfNecessary(organizationId, currentUserName, landscape, trackedObject, transportConfiguration.getDeserializedAdditionalData().getTransportConfigurationData());
        // Runs last so the name mapping update reads the row as finally stored.
        updateTrackedObjectNameMappings(transportConfiguration, landscape, trackedObject, batchMode);
    }

    /**
     * Keeps a versioned JSON snapshot of the configuration as a tracked object named "<landscape
     * name> - <object name>" on the source object's agent. A new revision is stored only when the
     * pretty-printed bytes differ from the latest revision's payload, so saving unchanged data
     * adds nothing. Any exception, including the duplicate check below, is rethrown wrapped in an
     * ApplicationException.
     */
    @Transactional
    @Override
    public void createTransportConfigurationTrackedObjectIfNecessary(String organizationId, String currentUserName, Landscape landscape, TrackedObject trackedObject, TransportConfigurationData transportConfigurationData) {
        boolean batchMode = false;
        try {
            TransportConfigurationSavedPayloadDto transportConfigurationSavedPayloadDto = new TransportConfigurationSavedPayloadDto();
            // Stubs secrets in the passed data in place, before the copy is made. As a result the
            // payload holds stub strings instead of secret values, and two saves with the same
            // non-blank secrets give equal bytes.
            replacePasswordsWithStub(transportConfigurationData);

            // For landscape "QA" and object "Order" the snapshot name is "QA - Order".
            String transportConfigurationTrackedObjectName = String.format("%s - %s", landscape.getName(), trackedObject.getName());
            Agent agent = agentDao.getByIdAndOrganizationId(trackedObject.getAgentId(), trackedObject.getOrganizationId(), batchMode);
            transportConfigurationSavedPayloadDto.setLandscapeId(landscape.getId());
            transportConfigurationSavedPayloadDto.setTrackedObjectGroupId(trackedObject.getGroupId());
            // The copy comes from a serialize and deserialize round trip, so the rekeying done by
            // the hook on the next line changes only the payload and leaves the caller's data
            // alone.
            transportConfigurationSavedPayloadDto.setTransportConfigurationData(copyTransportConfigurationData(transportConfigurationData));
            enrichTransportConfigurationParameterEntryKeyWithLandscapeItemSystemDescription(
                    transportConfigurationSavedPayloadDto.getTransportConfigurationData(),
                    landscape
            );
            byte[] payload = jsonObjectMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(transportConfigurationSavedPayloadDto);

            // Searches the latest objects on this agent with exactly that name. More than one
            // match is an error, one match means a possible new revision, and none means a first
            // revision.
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setAgentId(trackedObject.getAgentId());
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(transportConfigurationTrackedObjectName));
            List<TrackedObject> transportConfigurationTrackedObjects = trackedObjectDao.searchByCriteria(
                    trackedObjectSearchCriteria, batchMode
            );

            TrackedObject oldTransportConfigurationTrackedObject = null;
            if (CollectionUtils.size(transportConfigurationTrackedObjects) > 1) {
                throw new ApplicationException(
                        String.format(
                                "Unexpected error: found %d latest Tracked Objects with name %s for agent %s",
                                CollectionUtils.size(transportConfigurationTrackedObjects),
                                transportConfigurationTrackedObjectName,
                                trackedObject.getAgentId()
                        )
                );
            } else if (CollectionUtils.size(transportConfigurationTrackedObjects) == 1) {
                oldTransportConfigurationTrackedObject = transportConfigurationTrackedObjects.get(0);
            }
            if (oldTransportConfigurationTrackedObject != null) {
                // The stored payload is compressed, so it is decompressed before the byte-by-byte
                // comparison with the fresh payload.
                BlobStoreEntry payloadEntry = blobStoreEntryDao.getById(oldTransportConfigurationTrackedObject.getPayloadId(), batchMode);
                payloadEntry.decompress();
                if (!Arrays.equals(payloadEntry.getPayload(), payload)) {
                    log.debug("Updating transport configuration tracked object {}", oldTransportConfigurationTrackedObject.getName());

                    // Revisions count up from 1. The new revision joins the old group and points
                    // back to the old object; the old object is then linked forward through
                    // nextVersionId and updated.
                    int newRevisionNumber = oldTransportConfigurationTrackedObject.getRevision() + 1;
                    TrackedObject newTransportConfigurationTrackedObject = createTransportConfigurationTrackedObject(
                            landscape,
                            agent,
                            transportConfigurationTrackedObjectName,
                            payload,
                            oldTransportConfigurationTrackedObject.getGroupId(),
                            oldTransportConfigurationTrackedObject.getId(),
                            newRevisionNumber,
                            organizationId,
                            currentUserName,
                            batchMode
                    );
                    oldTransportConfigurationTrackedObject.setNextVersionId(newTransportConfigurationTrackedObject.getId());
                    trackedObjectDao.update(oldTransportConfigurationTrackedObject, batchMode);
                } else {
                    log.debug("Transport configuration tracked object {} wasn't changed", oldTransportConfigurationTrackedObject.getName());
                }
            } else {
                log.debug("Creating transport configuration tracked object {}", transportConfigurationTrackedObjectName);
                // First revision: a new random group id, no previous version, revision 1.
                createTransportConfigurationTrackedObject(
                        landscape,
                        agent,
                        transportConfigurationTrackedObjectName,
                        payload,
                        UUID.randomUUID().toString(),
                        null,
                        1,
                        organizationId,
                        currentUserName,
                        batchMode
                );
            }
        } catch (Exception ex) {
            throw new ApplicationException("Cannot create Transport Configuration Tracked Object: ", ex);
        }
    }

    /**
     * Overload that stubs the secrets in a loaded configuration's data.
     */
    public static void replacePasswordsWithStub(CurrentTransportConfiguration currentTransportConfiguration) {
        replacePasswordsWithStub(currentTransportConfiguration.getTransportConfigurationData());
    }

    /**
     * Masks secret values in place. For PRO channel data, each non-blank value of a parameter
     * whose metadata is flagged password becomes "<non-blank pwd>", and blank values stay so
     * emptiness remains visible. For an encrypted key-value map, the values are first copied into
     * the open-format map and then each non-blank value becomes "<non-blank value>". Other data
     * types are left unchanged.
     */
    public static void replacePasswordsWithStub(TransportConfigurationData transportConfigurationData) {
        switch (transportConfigurationData.getType()) {
            case PRO_CHANNEL_TRANSPORT_CONFIGURATION_DATA:
                ProChannelTransportConfigurationData proChannelTransportConfigurationData = (ProChannelTransportConfigurationData) transportConfigurationData;
                // The casts assume these lists hold only the matching metadata subtypes; any other
                // element throws ClassCastException.
                for (TransportConfigurationParameterData transportConfigurationParameterData : proChannelTransportConfigurationData.getAdapterSpecificAttributeParameters()) {
                    ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata proChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata =
                            (ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata) transportConfigurationParameterData.getTransportConfigurationParameterMetadata();
                    if (proChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata.isPassword()) {
                        for (Map.Entry<String, String> landscapeItemIdToValueEntry : transportConfigurationParameterData.getLandscapeItemIdToValue().entrySet()) {
                            if (StringUtils.isNotBlank(landscapeItemIdToValueEntry.getValue())) {
                                landscapeItemIdToValueEntry.setValue("<non-blank pwd>");
                            }
                        }
                    }
                }
                for (TransportConfigurationParameterData transportConfigurationParameterData : proChannelTransportConfigurationData.getModuleParameters()) {
                    ProChannelModulePropertyTransportConfigurationParameterMetadata proChannelModulePropertyTransportConfigurationParameterMetadata =
                            (ProChannelModulePropertyTransportConfigurationParameterMetadata) transportConfigurationParameterData.getTransportConfigurationParameterMetadata();
                    if (proChannelModulePropertyTransportConfigurationParameterMetadata.isPassword()) {
                        for (Map.Entry<String, String> landscapeItemIdToValueEntry : transportConfigurationParameterData.getLandscapeItemIdToValue().entrySet()) {
                            if (StringUtils.isNotBlank(landscapeItemIdToValueEntry.getValue())) {
                                landscapeItemIdToValueEntry.setValue("<non-blank pwd>");
                            }
                        }
                    }
                }
                break;
            case KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_DATA:
                KeyValueMapTransportConfigurationData keyValueMapTransportConfigurationData = (KeyValueMapTransportConfigurationData) transportConfigurationData;
                if (keyValueMapTransportConfigurationData.isEncrypted()) {
                    for (TransportConfigurationParameterData transportConfigurationParameterData : keyValueMapTransportConfigurationData.getValues()) {
                        // A new HashMap copy is taken before masking. The open-format map
                        // therefore keeps the real values, and the loop below can put stubs into
                        // the value map while it iterates over the copy.
                        transportConfigurationParameterData.setLandscapeItemIdToEncryptedValueInOpenFormat(
                                new HashMap<>(transportConfigurationParameterData.getLandscapeItemIdToValue())
                        );
                        for (Map.Entry<String, String> landscapeItemIdToValue : transportConfigurationParameterData.getLandscapeItemIdToEncryptedValueInOpenFormat().entrySet()) {
                            if (StringUtils.isNotBlank(landscapeItemIdToValue.getValue())) {
                                transportConfigurationParameterData.getLandscapeItemIdToValue().put(landscapeItemIdToValue.getKey(), "<non-blank value>");
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes per-item object metadata for a saved configuration without building parameter
     * data. Validation errors from the mapping hook go into a throwaway list and are dropped.
     * updateTrackedObjectNameMappings calls this with a null projection so that every item is
     * covered.
     */
    @Override
    public Map<String, TransportConfigurationObjectMetadata> getLandscapeItemToTransportConfigurationObjectMetadataMap(
            Landscape landscape,
            TrackedObject sourceTrackedObject,
            TransportConfiguration existentTransportConfiguration,
            List<String> landscapeItemIdsProjection,
            boolean batchMode
    ) {

        // The source object's live parameters are read with the metadata creator chosen for that
        // object.
        Object objectWhichContainsParameters = getObjectWhichContainsParameters(sourceTrackedObject, batchMode);
        List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters =
                fetchActualTransportConfigurationParameters(
                        objectWhichContainsParameters,
                        getParameterMetadataCreator(sourceTrackedObject, batchMode)
                );

        Object objectUsedToBuildObjectNamesMappingBetweenSystems = getObjectUsedToBuildObjectNamesMappingBetweenSystems(
                landscape,
                sourceLandscapeItemParameters,
                existentTransportConfiguration != null ? existentTransportConfiguration.getDeserializedAdditionalData().getTransportConfigurationData() : null,
                landscapeItemIdsProjection,
                sourceTrackedObject,
                new ArrayList<>(),
                batchMode
        );
        return buildLandscapeItemToTransportConfigurationObjectMetadataMap(
                landscape,
                objectUsedToBuildObjectNamesMappingBetweenSystems,
                batchMode
        );
    }

    /**
     * Merges the source object's live parameters with a stored configuration and returns the data,
     * the per-item metadata and any validation errors together. The hooks are called in a fixed
     * order, mapping object, then metadata map, then data, because each one takes the previous
     * result.
     */
    protected CurrentTransportConfiguration buildCurrentTransportConfiguration(
            Landscape landscape,
            TrackedObject sourceTrackedObject,
            Object objectWhichContainsParameters,
            List<String> landscapeItemIdsProjection,
            Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator,
            boolean batchMode
    ) {

        List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters =
                fetchActualTransportConfigurationParameters(objectWhichContainsParameters, transportConfigurationParameterMetadataCreator);

        // Starts from the group's latest row.
        TransportConfiguration existentTransportConfiguration = transportConfigurationDao.getLatestTransportConfigurationByLandscapeIdAndTrackedObjectGroupId(
                landscape.getId(), sourceTrackedObject.getGroupId(), batchMode
        );

        // For CPI_IFLOW objects the order of preference is: the row pinned to this exact object
        // id, then the group row, then the latest group row found with this object's revision as
        // the limit.
        boolean supportsTransportConfigurationsForParticularVersions = sourceTrackedObject.getObjectType().equals(TrackedObjectType.CPI_IFLOW);
        if (supportsTransportConfigurationsForParticularVersions) {
            TransportConfiguration existentTransportConfigurationForParticularVersion = transportConfigurationDao.getTransportConfigurationByLandscapeIdAndTrackedObjectId(
                    landscape.getId(), sourceTrackedObject.getId(), batchMode
            );

            if (existentTransportConfigurationForParticularVersion != null) {
                existentTransportConfiguration = existentTransportConfigurationForParticularVersion;
            } else if (existentTransportConfiguration == null) {
                TransportConfiguration existentTransportConfigurationForNearestParticularVersion = transportConfigurationDao.getLatestTransportConfigurationByLandscapeIdAndTrackedObjectGroupIdAndRevisionLimit(
                        landscape.getId(), sourceTrackedObject.getGroupId(), sourceTrackedObject.getRevision(), batchMode
                );
                if (existentTransportConfigurationForNearestParticularVersion != null) {
                    // The tracked object id is cleared only on this in-memory copy, so the
                    // borrowed row is treated as group data; this method never writes it back.
                    existentTransportConfigurationForNearestParticularVersion.setTrackedObjectId(null);
                    existentTransportConfiguration = existentTransportConfigurationForNearestParticularVersion;
                }
            }
        }

        // One list is shared by the mapping hook and the data builder, so errors from both end up
        // in the result.
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors = new ArrayList<>();
        Object objectUsedToBuildObjectNamesMappingBetweenSystems = getObjectUsedToBuildObjectNamesMappingBetweenSystems(
                landscape,
                sourceLandscapeItemParameters,
                existentTransportConfiguration != null ? existentTransportConfiguration.getDeserializedAdditionalData().getTransportConfigurationData() : null,
                landscapeItemIdsProjection,
                sourceTrackedObject,
                transportConfigurationValidationErrors,
                batchMode
        );
        Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationMetadataMap = buildLandscapeItemToTransportConfigurationObjectMetadataMap(
                landscape,
                objectUsedToBuildObjectNamesMappingBetweenSystems,
                batchMode
        );
        TransportConfigurationData transportConfigurationData = buildTransportConfigurationData(
                landscape,
                sourceLandscapeItemParameters,
                landscapeItemToTransportConfigurationMetadataMap,
                objectUsedToBuildObjectNamesMappingBetweenSystems,
                existentTransportConfiguration != null ? existentTransportConfiguration.getDeserializedAdditionalData().getTransportConfigurationData() : null,
                landscapeItemIdsProjection,
                sourceTrackedObject,
                transportConfigurationValidationErrors,
                transportConfigurationParameterMetadataCreator,
                batchMode
        );
        CurrentTransportConfiguration currentTransportConfiguration = new CurrentTransportConfiguration(
                transportConfigurationData,
                landscapeItemToTransportConfigurationMetadataMap,
                transportConfigurationValidationErrors
        );
        // Runs after the data is built, because the DENY_IF_OBJECT_EXISTS check reads exists flags
        // in the metadata map, which the target fetch sets during parameter initialization.
        enrichCurrentTransportConfigurationWithReasonOfTransportDeniedIfNeeds(currentTransportConfiguration, sourceTrackedObject, landscape, batchMode);
        return currentTransportConfiguration;
    }

    /**
     * Rekeys each parameter's value map from landscape item id to
     * "<agentSystemId>|<systemDescription>", keeping entry order through a LinkedHashMap; keys
     * missing from the map are copied unchanged. For item i2 with system QAS and description
     * Quality, the key becomes "QAS|Quality". If two items give the same text key, the later value
     * is kept.
     */
    protected void enrichTransportConfigurationParameterDataList(
            Map<String, LandscapeItem> idToLandscapeItemMap,
            List<TransportConfigurationParameterData> transportConfigurationParameterDataList
    ) {
        for (TransportConfigurationParameterData transportConfigurationParameterData : transportConfigurationParameterDataList) {
            Map<String, String> enrichedTransportConfigurationParameterMap = new LinkedHashMap<>();
            for (Map.Entry<String, String> transportConfigurationParameterEntry : transportConfigurationParameterData.getLandscapeItemIdToValue().entrySet()) {
                if (!idToLandscapeItemMap.containsKey(transportConfigurationParameterEntry.getKey())) {
                    enrichedTransportConfigurationParameterMap.put(
                            transportConfigurationParameterEntry.getKey(),
                            transportConfigurationParameterEntry.getValue()
                    );
                    continue;
                }
                LandscapeItem landscapeItem = idToLandscapeItemMap.get(transportConfigurationParameterEntry.getKey());
                String enrichedKey = landscapeItem.getAgentSystemId() + "|" + landscapeItem.getSystemDescription();
                enrichedTransportConfigurationParameterMap.put(
                        enrichedKey,
                        transportConfigurationParameterEntry.getValue()
                );
            }
            // The map is replaced rather than edited, so the new keys keep the original order.
            transportConfigurationParameterData.setLandscapeItemIdToValue(enrichedTransportConfigurationParameterMap);
        }
    }

    /**
     * Runs a customizer built for this landscape over the parameters the subclass selects from the
     * configuration's data.
     */
    protected void applyReplacementStrategy(Landscape landscape, CurrentTransportConfiguration transportConfiguration) {
        TransportConfigurationParameterCustomizer parameterCustomizer = new TransportConfigurationParameterCustomizer(landscape);
        parameterCustomizer.apply(getParamsForReplacementStrategy(transportConfiguration.getTransportConfigurationData()));
    }

    /**
     * Builds one row per source parameter, holding a value for each landscape item within the
     * projection. A target's value comes from the source when inheriting from source, from the
     * live target object when inheriting from target, or else from the stored configuration, and
     * is null when none supplies one. The method also records open-format passwords per item and
     * appends validation errors for empty credentials or encrypted-map values on targets.
     */
    protected List<TransportConfigurationParameterData> initializeTransportConfigurationParameters(
            Landscape landscape,
            List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters,
            Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap,
            TransportConfigurationData existingTransportConfigurationData,
            List<String> landscapeItemIdsProjection,
            TrackedObject sourceTrackedObject,
            List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
            Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator,
            boolean batchMode
    ) {
        List<TransportConfigurationParameterData> initializedTransportConfigurationParameterData = new ArrayList<>();

        LandscapeItem sourceLandscapeItem = landscape.getSourceLandscapeItem();
        Map<String, LandscapeItem> landscapeItemIdToLandscapeItemMap = Utils.buildIdToObjectMap(landscape.getLandscapeItems(), AbstractEntity::getId);

        // Fetches each target's live parameters and, as a side effect, marks target metadata
        // entries as existing. It must run before checkIfAllObjectsExist, which reads those flags.
        Map<String, Map<String, TransportConfigurationParameterMetadataAndValue>> targetLandscapeItemIdToTargetLandscapeItemParametersMap =
                initTargetLandscapeItemIdToTargetLandscapeItemParametersMapAndUpdateExistenceFlag(
                        landscape,
                        landscapeItemToTransportConfigurationObjectMetadataMap,
                        landscapeItemIdsProjection,
                        transportConfigurationParameterMetadataCreator,
                        batchMode
                );

        Map<String, TransportConfigurationParameterData> existingTransportConfigurationParametersMap = buildMapFromExistingTransportConfigurationData(existingTransportConfigurationData);

        // True only when every entry in the metadata map reports exists; an empty map gives true.
        boolean allObjectsExist = checkIfAllObjectsExist(landscapeItemToTransportConfigurationObjectMetadataMap);

        for (TransportConfigurationParameterMetadataAndValue sourceLandscapeItemParameter : sourceLandscapeItemParameters) {
            TransportConfigurationParameterData transportConfigurationParameterData = new TransportConfigurationParameterData();
            Map<String, String> landscapeItemIdToValue = new LinkedHashMap<>();
            Map<String, String> landscapeItemIdToPasswordInOpenFormat = new HashMap<>();
            TransportConfigurationParameterMetadata transportConfigurationParameterMetadata = sourceLandscapeItemParameter.getTransportConfigurationParameterMetadata();

            TransportConfigurationParameterData existingTransportConfigurationParameterData = null;
            // When the object exists on every item, inheritable parameters default to taking
            // target values, except for ENCRYPTED_KEY_VALUE_MAP objects. This edits the fresh
            // source metadata, which is replaced below if the stored configuration has a parameter
            // with the same key.
            if (transportConfigurationParameterMetadata.isInheritableFromTarget() && allObjectsExist && sourceTrackedObject.getObjectType() != TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP) {
                transportConfigurationParameterMetadata.setInheritFromSource(false);
                transportConfigurationParameterMetadata.setInheritFromTarget(true);
            }

            boolean parameterIsChannelProperty = Arrays.asList(
                    TransportConfigurationParameterMetadataType.PRO_CHANNEL_ADAPTER_SPECIFIC_ATTRIBUTE_TRANSPORT_CONFIGURATION_PARAMETER_METADATA,
                    TransportConfigurationParameterMetadataType.PRO_CHANNEL_MODULE_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA
            ).contains(transportConfigurationParameterMetadata.getType());

            // A stored parameter with the same key wins: its metadata, carrying the user's inherit
            // choices, replaces the source metadata for the rest of this iteration.
            if (existingTransportConfigurationParametersMap.containsKey(transportConfigurationParameterMetadata.getParameterKey())) {
                existingTransportConfigurationParameterData = existingTransportConfigurationParametersMap.get(
                        transportConfigurationParameterMetadata.getParameterKey()
                );

                if (parameterIsChannelProperty) {
                    ProChannelTransportConfigurationParameterMetadata channelParameterMetadata = (ProChannelTransportConfigurationParameterMetadata) transportConfigurationParameterMetadata;
                    ProChannelTransportConfigurationParameterMetadata existingChannelParameterMetadata = (ProChannelTransportConfigurationParameterMetadata) existingTransportConfigurationParameterData.getTransportConfigurationParameterMetadata();
                    // For channel properties the flags can only widen: nonTransportable or
                    // password set on either side stays set on the stored metadata, so stored
                    // false with live true gives true.
                    existingChannelParameterMetadata.setNonTransportable(existingChannelParameterMetadata.isNonTransportable() || channelParameterMetadata.isNonTransportable());
                    existingChannelParameterMetadata.setPassword(existingChannelParameterMetadata.isPassword() || channelParameterMetadata.isPassword());
                }

                transportConfigurationParameterMetadata = existingTransportConfigurationParameterData.getTransportConfigurationParameterMetadata();
            }

            /* not all objects exist on the target systems, so the value can't be inherited from target */
            if (transportConfigurationParameterMetadata.isInheritableFromTarget() && !allObjectsExist && transportConfigurationParameterMetadata.isInheritFromTarget()) {
                // Credentials channel parameters fall back to neither source nor target, so their
                // target values come from the stored configuration; every other parameter falls
                // back to the source value.
                if (parameterIsChannelProperty && transportConfigurationParameterMetadata.isCredentials()) {
                    transportConfigurationParameterMetadata.setInheritFromSource(false);
                } else {
                    transportConfigurationParameterMetadata.setInheritFromSource(true);
                }
                transportConfigurationParameterMetadata.setInheritFromTarget(false);
            }

            for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                // With a non-empty projection, items outside it get no entry at all in the value
                // map.
                if (CollectionUtils.isNotEmpty(landscapeItemIdsProjection) && !landscapeItemIdsProjection.contains(landscapeItem.getId())) {
                    continue;
                }

                String landscapeItemId = landscapeItem.getId();

                String resolvedValue;

                // The source item always gets the source value, and so does every item when the
                // parameter inherits from source.
                if (landscapeItemId.equals(sourceLandscapeItem.getId()) || transportConfigurationParameterMetadata.isInheritFromSource()) {
                    resolvedValue = sourceLandscapeItemParameter.getValue();
                    if (sourceLandscapeItemParameter.getPasswordInOpenFormat() != null) {
                        landscapeItemIdToPasswordInOpenFormat.put(
                                sourceLandscapeItem.getId(),
                                sourceLandscapeItemParameter.getPasswordInOpenFormat()
                        );
                    }
                } else {
                    // Targets outside the projection have no entry in this map, but they were
                    // skipped above, so a map is found for each target reaching this line.
                    Map<String, TransportConfigurationParameterMetadataAndValue> targetLandscapeItemParameters = targetLandscapeItemIdToTargetLandscapeItemParametersMap.get(landscapeItemId);
                    TransportConfigurationParameterMetadataAndValue targetTransportConfigurationParameterMetadataAndValue = targetLandscapeItemParameters.get(transportConfigurationParameterMetadata.getParameterKey());

                    if (targetTransportConfigurationParameterMetadataAndValue != null && targetTransportConfigurationParameterMetadataAndValue.getPasswordInOpenFormat() != null) {
                        landscapeItemIdToPasswordInOpenFormat.put(
                                landscapeItemId,
                                targetTransportConfigurationParameterMetadataAndValue.getPasswordInOpenFormat()
                        );
                    }

                    // Inheriting from target takes the live value, or null when the target lacks
                    // the parameter; otherwise the stored value for this item is kept, or null
                    // when there is none.
                    if (transportConfigurationParameterMetadata.isInheritableFromTarget() && transportConfigurationParameterMetadata.isInheritFromTarget()) {
                        if (targetTransportConfigurationParameterMetadataAndValue != null) {
                            resolvedValue = targetTransportConfigurationParameterMetadataAndValue.getValue();
                        } else {
                            resolvedValue = null;
                        }
                    } else {
                        if (existingTransportConfigurationParameterData != null && existingTransportConfigurationParameterData.getLandscapeItemIdToValue().get(landscapeItemId) != null) {
                            resolvedValue = existingTransportConfigurationParameterData.getLandscapeItemIdToValue().get(landscapeItemId);
                        } else {
                            resolvedValue = null;
                        }
                    }
                }
                landscapeItemIdToValue.put(landscapeItemId, resolvedValue);

                // Flags a credentials channel parameter that has a value on the source but is
                // empty on a target. A password set on the source and blank on system QAS
                // (Quality) gives "Adapter specific attribute password parameter 'pwd' is empty on
                // QAS (Quality)", or "Module ..." for module properties.
                if (parameterIsChannelProperty && sourceLandscapeItemParameter.getTransportConfigurationParameterMetadata().isCredentials() &&
                        !landscapeItemId.equals(sourceLandscapeItem.getId()) && StringUtils.isEmpty(resolvedValue) && StringUtils.isNotEmpty(sourceLandscapeItemParameter.getValue())) {
                    String validationError = String.format(
                            "%s password parameter '%s' is empty on %s (%s)",
                            TransportConfigurationParameterMetadataType.PRO_CHANNEL_ADAPTER_SPECIFIC_ATTRIBUTE_TRANSPORT_CONFIGURATION_PARAMETER_METADATA.equals(transportConfigurationParameterMetadata.getType()) ? "Adapter specific attribute" : "Module",
                            sourceLandscapeItemParameter.getTransportConfigurationParameterMetadata().getParameterName(),
                            landscapeItemIdToLandscapeItemMap.get(landscapeItemId).getAgentSystemId(),
                            landscapeItemIdToLandscapeItemMap.get(landscapeItemId).getSystemDescription()
                    );
                    transportConfigurationValidationErrors.add(
                            new TransportConfigurationValidationError(landscape, sourceTrackedObject, validationError)
                    );
                }

                // Encrypted key-value maps need a non-empty value on every target within the
                // projection, whether or not the source value is empty.
                if (TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP.equals(sourceTrackedObject.getObjectType()) &&
                        !landscapeItemId.equals(sourceLandscapeItem.getId()) && StringUtils.isEmpty(resolvedValue)) {
                    String validationError = String.format(
                            "Value of parameter '%s' is empty on %s (%s)",
                            transportConfigurationParameterMetadata.getParameterName(),
                            landscapeItemIdToLandscapeItemMap.get(landscapeItemId).getAgentSystemId(),
                            landscapeItemIdToLandscapeItemMap.get(landscapeItemId).getSystemDescription()
                    );
                    transportConfigurationValidationErrors.add(
                            new TransportConfigurationValidationError(landscape, sourceTrackedObject, validationError)
                    );
                }
            }
            // When a stored parameter existed, its metadata object is reused here, so the inherit
            // flag changes made above also land on it.
            transportConfigurationParameterData.setLandscapeItemIdToValue(landscapeItemIdToValue);
            transportConfigurationParameterData.setLandscapeItemIdToEncryptedValueInOpenFormat(landscapeItemIdToPasswordInOpenFormat);
            transportConfigurationParameterData.setTransportConfigurationParameterMetadata(transportConfigurationParameterMetadata);
            initializedTransportConfigurationParameterData.add(transportConfigurationParameterData);
        }
        return initializedTransportConfigurationParameterData;
    }

    /**
     * Visits target items only, skipping index 0 and items outside the projection. Each target's
     * object, named by the metadata map, is read from the target agent; a fetch error is logged
     * and handled as no object. A non-null result that is not an empty collection marks the item
     * as existing. The result maps item id to parameter key to live parameter.
     */
    private Map<String, Map<String, TransportConfigurationParameterMetadataAndValue>> initTargetLandscapeItemIdToTargetLandscapeItemParametersMapAndUpdateExistenceFlag(
            Landscape landscape,
            Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap,
            List<String> landscapeItemIdsProjection,
            Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator,
            boolean batchMode
    ) {
        Map<String, Map<String, TransportConfigurationParameterMetadataAndValue>> targetLandscapeItemIdToTargetLandscapeItemParametersMap = new LinkedHashMap<>();
        for (LandscapeItem targetLandscapeItem : landscape.getLandscapeItems().subList(1, landscape.getLandscapeItems().size())) {

            if (CollectionUtils.isNotEmpty(landscapeItemIdsProjection) && !landscapeItemIdsProjection.contains(targetLandscapeItem.getId())) {
                log.debug("Landscape Item with id {} is not included into the projection list {}", targetLandscapeItem.getId(), landscapeItemIdsProjection);
                continue;
            }

            // A metadata entry is required for every visited target; without one, getObjectName is
            // called on null and throws NullPointerException.
            String targetObjectName = landscapeItemToTransportConfigurationObjectMetadataMap.get(targetLandscapeItem.getId()).getObjectName();
            Agent targetAgent = agentDao.getByIdAndOrganizationId(targetLandscapeItem.getAgentId(), landscape.getOrganizationId(), batchMode);
            Object objectWhichContainsParameters = null;
            try {
                objectWhichContainsParameters = getObjectWhichContainsParametersFromAgentSystem(
                        targetObjectName,
                        targetAgent,
                        batchMode
                );
            } catch (Exception ex) {
                log.warn(
                        String.format(
                                "Couldn't fetch parameters from tracked object %s on agent system %s: %s",
                                targetObjectName,
                                targetAgent.getSystemId(),
                                ExceptionUtils.getRootCause(ex)
                        )
                );
            }
            if (objectWhichContainsParameters != null) {
                // An empty collection counts as absent, so the exists flag is left as it was.
                if (!(objectWhichContainsParameters instanceof Collection) || CollectionUtils.isNotEmpty((Collection<?>) objectWhichContainsParameters)) {
                    landscapeItemToTransportConfigurationObjectMetadataMap.get(targetLandscapeItem.getId()).setExists(true);
                }
            }
            // Receives null when nothing was fetched or the fetch failed.
            List<TransportConfigurationParameterMetadataAndValue> targetLandscapeItemParameters = fetchActualTransportConfigurationParameters(
                    objectWhichContainsParameters, transportConfigurationParameterMetadataCreator
            );

            // If several parameters share a key, the last one listed is kept.
            Map<String, TransportConfigurationParameterMetadataAndValue> parameterNameToTargetLandscapeItemParameterMap = new HashMap<>();
            targetLandscapeItemParameters.forEach(targetLandscapeItemParameter -> parameterNameToTargetLandscapeItemParameterMap.put(
                    targetLandscapeItemParameter.getTransportConfigurationParameterMetadata().getParameterKey(),
                    targetLandscapeItemParameter
            ));
            targetLandscapeItemIdToTargetLandscapeItemParametersMap.put(
                    targetLandscapeItem.getId(),
                    parameterNameToTargetLandscapeItemParameterMap
            );
        }
        return targetLandscapeItemIdToTargetLandscapeItemParametersMap;
    }

    /**
     * Gives an empty map for null input, so the caller can look up keys without a null check.
     */
    private Map<String, TransportConfigurationParameterData> buildMapFromExistingTransportConfigurationData(TransportConfigurationData existingTransportConfigurationData) {
        Map<String, TransportConfigurationParameterData> existingTransportConfigurationParametersMap = new HashMap<>();
        if (existingTransportConfigurationData != null) {
            existingTransportConfigurationParametersMap = TransportConfigurationParameterData.buildMapFromList(
                    existingTransportConfigurationData.getAllParameters()
            );
        }
        return existingTransportConfigurationParametersMap;
    }

    /**
     * Stops at the first entry that does not exist.
     */
    private boolean checkIfAllObjectsExist(Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap) {
        boolean allObjectsExist = true;
        for (TransportConfigurationObjectMetadata transportConfigurationObjectMetadata : landscapeItemToTransportConfigurationObjectMetadataMap.values()) {
            if (!transportConfigurationObjectMetadata.isExists()) {
                allObjectsExist = false;
                break;
            }
        }
        return allObjectsExist;
    }

    /**
     * Stores the payload as a compressed blob entry first, because the tracked object needs the
     * blob's id, then inserts the tracked object pointing at it. The object type follows the
     * landscape platform; any platform other than PRO, CPI or API_MANAGEMENT throws before
     * anything is written.
     */
    private TrackedObject createTransportConfigurationTrackedObject(
            Landscape landscape,
            Agent agent,
            String transportConfigurationTrackedObjectName,
            byte[] payload,
            String groupId,
            String previousVersionId,
            int revision,
            String organizationId,
            String currentUserName,
            boolean batchMode
    ) throws IOException {
        TrackedObject transportConfigurationTrackedObject = new TrackedObject();
        transportConfigurationTrackedObject.setOrganizationId(organizationId);
        transportConfigurationTrackedObject.setPreviousVersionId(previousVersionId);
        transportConfigurationTrackedObject.setAgentId(agent.getId());
        transportConfigurationTrackedObject.setGroupId(groupId);
        transportConfigurationTrackedObject.setRegistryType(RegistryType.IRT_REGISTRY);
        transportConfigurationTrackedObject.setName(transportConfigurationTrackedObjectName);
        switch (landscape.getPlatform()) {
            case PRO:
                transportConfigurationTrackedObject.setObjectType(TrackedObjectType.PRO_TRANSPORT_CONFIGURATION);
                break;
            case CPI:
                transportConfigurationTrackedObject.setObjectType(TrackedObjectType.CPI_TRANSPORT_CONFIGURATION);
                break;
            case API_MANAGEMENT:
                transportConfigurationTrackedObject.setObjectType(TrackedObjectType.API_MANAGEMENT_TRANSPORT_CONFIGURATION);
                break;
            default:
                throw new IllegalArgumentException(String.format(
                        "Unexpected type: %s. Transport configuration can be created only for cpi, pro or api management platform.",
                        landscape.getPlatform()
                ));
        }
        // One timestamp serves as the object's creation and last-change date and as the blob's
        // creation date.
        Date currentDate = new Date();
        transportConfigurationTrackedObject.setChangeBy(currentUserName);
        transportConfigurationTrackedObject.setLastChangeDate(currentDate);
        transportConfigurationTrackedObject.setCreationDate(currentDate);
        transportConfigurationTrackedObject.setRevision(revision);

        // The agent's system id is stored in the object's additional data and serialized before
        // the insert.
        TrackedObject.AdditionalData deserializedAdditionalData = new TrackedObject.AdditionalData();
        deserializedAdditionalData.setSystemId(agent.getSystemId());
        transportConfigurationTrackedObject.setDeserializedAdditionalData(deserializedAdditionalData);
        transportConfigurationTrackedObject.serializeAdditionalData();

        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setCreationDate(currentDate);
        payloadEntry.setCreatedBy(currentUserName);
        payloadEntry.setPayload(payload);
        // Compression follows setPayload; the comparison in
        // createTransportConfigurationTrackedObjectIfNecessary decompresses before comparing
        // bytes.
        payloadEntry.compress();
        payloadEntry.getDeserializedAdditionalData().setName(transportConfigurationTrackedObjectName);
        payloadEntry.getDeserializedAdditionalData().setExtension("json");
        payloadEntry.serializeAdditionalData();
        blobStoreEntryDao.insert(payloadEntry, batchMode);

        // The blob id is known only after its insert, so the tracked object is inserted second.
        transportConfigurationTrackedObject.setPayloadId(payloadEntry.getId());
        trackedObjectDao.insert(transportConfigurationTrackedObject, batchMode);
        return transportConfigurationTrackedObject;
    }

    /**
     * Sets the denial reason and the denied flag. A data-level denial gives the reason
     * "Parameter", and the landscape rules may then override it. COMMON criteria, or
     * ALLOW_IF_MATCHES with no match, deny with the matched rule as reason. DENY_IF_OBJECT_EXISTS
     * denies only when the object exists on the first target item. Tags are initialized on the
     * source object before the rules are checked against it.
     */
    private void enrichCurrentTransportConfigurationWithReasonOfTransportDeniedIfNeeds(
            CurrentTransportConfiguration currentTransportConfiguration,
            TrackedObject sourceTrackedObject,
            Landscape landscape,
            boolean batchMode
    ) {
        trackedObjectsServiceFacade.initTags(Collections.singletonList(sourceTrackedObject), landscape.getOrganizationId(), batchMode);
        TransportConfigurationData transportConfigurationData = currentTransportConfiguration.getTransportConfigurationData();
        Optional<TransportDenyingRules> transportDenyingRules = landscape.getDeserializedAdditionalData().getTransportDenyingRules();
        // Nothing here clears the denied flag; the rules can only add a denial.
        if (currentTransportConfiguration.getTransportConfigurationData().isTransportDenied()) {
            currentTransportConfiguration.setReasonOfTransportDenied("Parameter");
        }
        if (transportDenyingRules.isPresent()) {
            TransportDenyingRules.CheckResult checkResult = transportDenyingRules.get().checkIfObjectMatches(sourceTrackedObject);
            TransportDenyingRules.CriteriaType criteriaType = checkResult.getCriteriaType();
            if (TransportDenyingRules.CriteriaType.COMMON.equals(criteriaType) ||
                    (TransportDenyingRules.CriteriaType.ALLOW_IF_MATCHES.equals(criteriaType) && !checkResult.isMatches())
            ) {
                transportConfigurationData.setTransportDenied(true);
                currentTransportConfiguration.setReasonOfTransportDenied(checkResult.getMatchedRule());
            } else {
                if (TransportDenyingRules.CriteriaType.DENY_IF_OBJECT_EXISTS.equals(criteriaType)
                        && doesObjectExistsOnTargetLandscape(currentTransportConfiguration, landscape)) {
                    transportConfigurationData.setTransportDenied(true);
                    currentTransportConfiguration.setReasonOfTransportDenied(checkResult.getMatchedRule());
                }
            }
        }
    }

    /**
     * Looks only at the first target landscape item and needs a metadata entry for it, or a
     * NullPointerException follows.
     */
    private boolean doesObjectExistsOnTargetLandscape(
            CurrentTransportConfiguration currentTransportConfiguration,
            Landscape landscape
    ) {
        LandscapeItem targetLandscapeItem = landscape.getTargetLandscapeItems().get(0);
        TransportConfigurationObjectMetadata targetObjectMetadata = currentTransportConfiguration.getLandscapeItemToTransportConfigurationObjectMetadataMap().get(
                targetLandscapeItem.getId()
        );
        return targetObjectMetadata.isExists();
    }

    /**
     * After a save, compares the target object name and group that the configuration now resolves
     * to with the stored target mapping for the source object. It updates that mapping when either
     * one changed, then passes the renames to the dependent-mapping hook. The mappings are those
     * sharing the first correlation id found for the source group and the source landscape item.
     */
    private void updateTrackedObjectNameMappings(
            TransportConfiguration transportConfiguration,
            Landscape landscape,
            TrackedObject sourceTrackedObject,
            boolean batchMode
    ) {
        Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap = getLandscapeItemToTransportConfigurationObjectMetadataMap(
                landscape,
                sourceTrackedObject,
                transportConfiguration,
                null,
                batchMode
        );
        log.debug("landscapeItemToTransportConfigurationObjectMetadataMap: {}", landscapeItemToTransportConfigurationObjectMetadataMap);
        List<String> foundCorrelationIds = trackedObjectNameMappingDao.selectCorrelationIdsByTrackedObjectGroupIdsAndLandscapeItemIds(
                Collections.singletonList(sourceTrackedObject.getGroupId()),
                Collections.singletonList(landscape.getSourceLandscapeItemId()),
                landscape.getOrganizationId(),
                batchMode
        );

        // Without a correlation id there is nothing to update; the case is logged and the method
        // returns.
        if (CollectionUtils.isEmpty(foundCorrelationIds)) {
            log.warn("Unexpected state: Correlation id wasn't found during lookup object name mapping correlation id by source object group id {} " +
                    "and source landscape item id {}. Update of tracked object name mappings is not possible.", sourceTrackedObject.getGroupId(), landscape.getSourceLandscapeItemId());
            return;
        }
        // If several correlation ids are found, only the first one is used.
        String correlationId = foundCorrelationIds.get(0);

        List<TrackedObjectNameMapping> objectNameMappings = trackedObjectNameMappingDao.searchByCriteria(
                TrackedObjectNameMappingSearchCriteria.builder(landscape.getOrganizationId())
                        .correlationIds(Collections.singletonList(correlationId))
                        .build(),
                batchMode
        );

        // used to update dependent object name mappings
        List<UpdatedMappingInfo> updatedMappingInfo = new ArrayList<>();

        TrackedObjectNameMapping sourceMapping;
        TrackedObjectNameMapping targetMapping;

        // defines which object is source and which object is target
        if (objectNameMappings.get(0).isSource()) {
            // Only the first two mappings are examined: if the first is flagged source it is the
            // source mapping, otherwise the second is taken as source. So at least two mappings
            // must exist for the correlation id.
            sourceMapping = objectNameMappings.get(0);
            targetMapping = objectNameMappings.get(1);
        } else {
            sourceMapping = objectNameMappings.get(1);
            targetMapping = objectNameMappings.get(0);
        }

        // Metadata is looked up by the target mapping's landscape item, so that item must be in
        // the freshly built map.
        TransportConfigurationObjectMetadata relatedTransportConfigurationObjectMetadata = landscapeItemToTransportConfigurationObjectMetadataMap.get(targetMapping.getLandscapeItemId());

        boolean objectNameIsUpdated = false;
        if (!StringUtils.equals(relatedTransportConfigurationObjectMetadata.getObjectName(), targetMapping.getObjectName())) {
            // The old names are captured before the target mapping is renamed, because the
            // dependent mappings are later searched by the old names.
            updatedMappingInfo.add(
                    UpdatedMappingInfo.builder()
                            .updatedMapping(targetMapping)
                            .oldSourceObjectName(sourceMapping.getObjectName())
                            .oldTargetObjectName(targetMapping.getObjectName())
                            .newTargetObjectName(relatedTransportConfigurationObjectMetadata.getObjectName())
                            .build()
            );

            // The target agent id comes from a map of every landscape item id to its agent id,
            // looked up by the target mapping's item.
            targetMapping.setObjectName(
                    getNewTargetName(
                            sourceTrackedObject,
                            relatedTransportConfigurationObjectMetadata,
                            landscape
                                    .getLandscapeItems()
                                    .stream()
                                    .collect(Collectors.toMap(AbstractEntity::getId, LandscapeItem::getAgentId))
                                    .get(targetMapping.getLandscapeItemId()),
                            batchMode
                    )
            );
            objectNameIsUpdated = true;
        }

        boolean groupIdIsUpdated = false;
        if (!StringUtils.equals(relatedTransportConfigurationObjectMetadata.getTrackedObjectGroupId(), targetMapping.getTrackedObjectGroupId())) {
            targetMapping.setTrackedObjectGroupId(relatedTransportConfigurationObjectMetadata.getTrackedObjectGroupId());
            // A group id whose object does not exist marks the mapping as related-object-deleted,
            // and a null group id clears that flag. For example, group G with exists false gives
            // true, and null gives false.
            targetMapping.setRelatedObjectDeleted(
                    targetMapping.getTrackedObjectGroupId() != null && !relatedTransportConfigurationObjectMetadata.isExists()
            );
            groupIdIsUpdated = true;
        }

        // Written once even if both the name and the group changed.
        if (objectNameIsUpdated || groupIdIsUpdated) {
            trackedObjectNameMappingDao.update(targetMapping, batchMode);
        }

        Map<String, LandscapeItem> landscapeItemsMap = Utils.buildIdToObjectMap(landscape.getLandscapeItems(), AbstractEntity::getId);
        // Called even when nothing changed, in which case the list is empty.
        updateDependentTrackedObjectNameMappings(
                landscape.getOrganizationId(),
                landscapeItemsMap.get(targetMapping.getLandscapeItemId()),
                updatedMappingInfo,
                batchMode
        );
    }

    /**
     * Empty hook: the base class leaves dependent mappings unchanged.
     */
    protected void updateDependentTrackedObjectNameMappings(String organizationId, LandscapeItem landscapeItem, List<UpdatedMappingInfo> updatedMappingInfoList, boolean batchMode) {
        // do nothing. May be overridden in subclasses if needed
    }

    /**
     * For each renamed party mapping, finds COMPONENT and SYSTEM mappings on the item whose names
     * start with "<old party name>|", renames them, and passes those renames on to the next level.
     * Each rename is queued, then group ids are reassigned from live objects and every queued
     * mapping is written in one pass.
     */
    protected void updateDependentTrackedObjectNameMappingsForParties(
            String organizationId,
            LandscapeItem landscapeItem,
            List<UpdatedMappingInfo> updatedPartyMappingInfoList,
            boolean batchMode
    ) {
        log.debug(
                "#updateDependentTrackedObjectNameMappingsParties(String organizationId, LandscapeItem landscapeItem, List<UpdatedMappingInfo> updatedPartyMappingInfoList, boolean batchMode): {}, {}, {}, {}",
                organizationId, landscapeItem, updatedPartyMappingInfoList, batchMode
        );

        List<UpdatedMappingInfo> updatedComponentsAndSystemsMappingInfoList = new ArrayList<>();
        Map<AgentIdAndObjectTypeAndObjectName, TrackedObjectNameMapping> objectNameMappingsToUpdate = new HashMap<>();

        for (UpdatedMappingInfo updatedMappingInfo : updatedPartyMappingInfoList) {
            // The filters are LIKE patterns: with old party name P1, target names such as "P1|C7"
            // match, and the source side is matched the same way with the old source name.
            List<TrackedObjectNameMappingGroup> dependentObjectNameMappings = trackedObjectNameMappingDao.searchByLandscapeItemIdAndObjectTypesAndObjectNameFilter(
                    organizationId,
                    landscapeItem.getId(),
                    Arrays.asList(TrackedObjectType.COMPONENT, TrackedObjectType.SYSTEM),
                    String.format("%s|%%", updatedMappingInfo.getOldTargetObjectName()),
                    String.format("%s|%%", updatedMappingInfo.getOldSourceObjectName()),
                    batchMode
            );

            for (TrackedObjectNameMappingGroup dependentSystemOrComponentObjectNameMappingGroup : dependentObjectNameMappings) {
                TrackedObjectNameMapping targetMapping = dependentSystemOrComponentObjectNameMappingGroup.getTargetMapping();
                String newObjectName = TrackedObjectNameMappingUtils.calculateNewDependentObjectName(
                        targetMapping.getObjectType(),
                        targetMapping.getObjectName(),
                        updatedMappingInfo.getOldTargetObjectName(),
                        updatedMappingInfo.getNewTargetObjectName()
                );

                // Old names are recorded before renaming, so the next cascade level searches with
                // them.
                updatedComponentsAndSystemsMappingInfoList.add(
                        UpdatedMappingInfo.builder()
                                .updatedMapping(targetMapping)
                                .oldSourceObjectName(dependentSystemOrComponentObjectNameMappingGroup.getSourceMapping().getObjectName())
                                .oldTargetObjectName(targetMapping.getObjectName())
                                .newTargetObjectName(newObjectName)
                                .build()
                );

                // The group id is reset and the deleted flag cleared;
                // initObjectNameMappingGroupIdAndUpdateEntriesInDatabase then sets them again from
                // live objects.
                targetMapping.setTrackedObjectGroupId(null);
                targetMapping.setRelatedObjectDeleted(false);
                targetMapping.setObjectName(newObjectName);
                // Keyed by agent, type and new name; two mappings renamed to the same key collapse
                // to the later one.
                objectNameMappingsToUpdate.put(
                        new AgentIdAndObjectTypeAndObjectName(landscapeItem.getAgentId(), targetMapping.getObjectType(), targetMapping.getObjectName()),
                        targetMapping
                );
            }
        }

        initObjectNameMappingGroupIdAndUpdateEntriesInDatabase(objectNameMappingsToUpdate, organizationId, batchMode);
        updateDependentTrackedObjectNameMappingsForSystemsAndComponents(organizationId, landscapeItem, updatedComponentsAndSystemsMappingInfoList, batchMode);
    }

    /**
     * Second and last cascade level. For each renamed component or system, it gathers CHANNEL, ICO
     * and agreement mappings whose names start with "<old>|", plus ICO and agreement mappings
     * whose names end with "|<old>". These go into a HashSet, so equal groups returned by both
     * searches are merged. It renames them and writes them, without cascading further.
     */
    protected void updateDependentTrackedObjectNameMappingsForSystemsAndComponents(
            String organizationId,
            LandscapeItem landscapeItem,
            List<UpdatedMappingInfo> updatedComponentsAndSystemsMappingInfoList,
            boolean batchMode
    ) {
        log.debug(
                "#updateDependentTrackedObjectNameMappingsForSystemsAndComponents(String organizationId, LandscapeItem landscapeItem, List<UpdatedMappingInfo> updatedComponentsAndSystemsMappingInfoList, boolean batchMode): {}, {}, {}, {}",
                organizationId, landscapeItem, updatedComponentsAndSystemsMappingInfoList, batchMode
        );
        Map<AgentIdAndObjectTypeAndObjectName, TrackedObjectNameMapping> objectNameMappingsToUpdate = new HashMap<>();
        for (UpdatedMappingInfo updatedMappingInfo : updatedComponentsAndSystemsMappingInfoList) {
            Set<TrackedObjectNameMappingGroup> dependentObjectNameMappings = new HashSet<>();
            dependentObjectNameMappings.addAll(
                    trackedObjectNameMappingDao.searchByLandscapeItemIdAndObjectTypesAndObjectNameFilter(
                            organizationId,
                            landscapeItem.getId(),
                            Arrays.asList(TrackedObjectType.CHANNEL, TrackedObjectType.ICO, TrackedObjectType.SENDER_AGREEMENT, TrackedObjectType.RECEIVER_AGREEMENT),
                            String.format("%s|%%", updatedMappingInfo.getOldTargetObjectName()),
                            String.format("%s|%%", updatedMappingInfo.getOldSourceObjectName()),
                            batchMode
                    )
            );
            // Suffix form: with old name C1, names such as "X|C1" match.
            dependentObjectNameMappings.addAll(
                    trackedObjectNameMappingDao.searchByLandscapeItemIdAndObjectTypesAndObjectNameFilter(
                            organizationId,
                            landscapeItem.getId(),
                            Arrays.asList(TrackedObjectType.ICO, TrackedObjectType.SENDER_AGREEMENT, TrackedObjectType.RECEIVER_AGREEMENT),
                            String.format("%%|%s", updatedMappingInfo.getOldTargetObjectName()),
                            String.format("%%|%s", updatedMappingInfo.getOldSourceObjectName()),
                            batchMode
                    )
            );
            for (TrackedObjectNameMappingGroup dependentObjectNameMappingGroup : dependentObjectNameMappings) {
                TrackedObjectNameMapping targetMapping = dependentObjectNameMappingGroup.getTargetMapping();
                String newObjectName = TrackedObjectNameMappingUtils.calculateNewDependentObjectName(
                        targetMapping.getObjectType(),
                        targetMapping.getObjectName(),
                        updatedMappingInfo.getOldTargetObjectName(),
                        updatedMappingInfo.getNewTargetObjectName()
                );
                targetMapping.setTrackedObjectGroupId(null);
                targetMapping.setRelatedObjectDeleted(false);
                targetMapping.setObjectName(newObjectName);
                objectNameMappingsToUpdate.put(
                        new AgentIdAndObjectTypeAndObjectName(landscapeItem.getAgentId(), targetMapping.getObjectType(), targetMapping.getObjectName()),
                        targetMapping
                );
            }
        }
        initObjectNameMappingGroupIdAndUpdateEntriesInDatabase(objectNameMappingsToUpdate, organizationId, batchMode);
    }

    /**
     * Deep-copies the data by serializing and then deserializing it through the row's
     * additional-data format, so the copy shares no objects with the input.
     */
    private TransportConfigurationData copyTransportConfigurationData(TransportConfigurationData transportConfigurationData) {
        TransportConfiguration.AdditionalData transportConfigurationAdditionalData = new TransportConfiguration.AdditionalData();
        transportConfigurationAdditionalData.setTransportConfigurationData(transportConfigurationData);
        return TransportConfiguration
                .deserializeAdditionalData(
                        TransportConfiguration.serializeAdditionalData(transportConfigurationAdditionalData)
                ).getTransportConfigurationData();
    }

    /**
     * Searches the latest tracked objects whose type and name appear among the queued keys. For
     * each result whose agent, type and name match a key exactly, it sets the mapping's group id
     * and marks the mapping deleted if the object is deleted. Every queued mapping is then
     * written, matched or not, and unmatched ones keep the null group id set earlier.
     */
    private void initObjectNameMappingGroupIdAndUpdateEntriesInDatabase(
            Map<AgentIdAndObjectTypeAndObjectName, TrackedObjectNameMapping> objectNameMappingsToUpdate,
            String organizationId,
            boolean batchMode
    ) {
        trackedObjectDao.searchByCriteria(
                        TrackedObjectSearchCriteria.builder(organizationId)
                                .objectTypes(objectNameMappingsToUpdate.keySet().stream().map(AgentIdAndObjectTypeAndObjectName::getObjectType).collect(Collectors.toList()))
                                .objectNames(objectNameMappingsToUpdate.keySet().stream().map(AgentIdAndObjectTypeAndObjectName::getObjectName).collect(Collectors.toList()))
                                .isLastObjects(true)
                                .build(),
                        batchMode
                )
                .forEach(
                        trackedObject -> objectNameMappingsToUpdate.computeIfPresent(
                                new AgentIdAndObjectTypeAndObjectName(
                                        trackedObject.getAgentId(),
                                        trackedObject.getObjectType(),
                                        trackedObject.getName()
                                ),
                                (key, objectNameMapping) -> {
                                    objectNameMapping.setTrackedObjectGroupId(trackedObject.getGroupId());
                                    // The flag is only ever set to true here; a live object leaves
                                    // the false value assigned earlier.
                                    if (trackedObject.isDeleted()) {
                                        objectNameMapping.setRelatedObjectDeleted(true);
                                    }
                                    return objectNameMapping;
                                }
                        )
                );
        objectNameMappingsToUpdate
                .values()
                .forEach(objectNameMapping -> trackedObjectNameMappingDao.update(objectNameMapping, batchMode));
    }

    /**
     * Objects other than SCENARIO take the resolved name as it is. For a scenario, the name gets a
     * trailing "|" when it has none, and the latest objects on the target agent whose names start
     * with it are searched. An exact match wins, then the last prefix match seen, then the
     * normalized name. For example, "S1" becomes "S1|", and with "S1|v2" present on the target the
     * result is "S1|v2".
     */
    private String getNewTargetName(
            TrackedObject sourceTrackedObject,
            TransportConfigurationObjectMetadata relatedTransportConfigurationObjectMetadata,
            String targetAgentId,
            boolean batchMode
    ) {

        if (!TrackedObjectType.SCENARIO.equals(sourceTrackedObject.getObjectType())) {
            return relatedTransportConfigurationObjectMetadata.getObjectName();
        }
        String targetName;
        if (!relatedTransportConfigurationObjectMetadata.getObjectName().contains("|")) {
            targetName = String.format("%s|", relatedTransportConfigurationObjectMetadata.getObjectName());
        } else {
            targetName = relatedTransportConfigurationObjectMetadata.getObjectName();
        }
        List<TrackedObject> targetObjects = trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(sourceTrackedObject.getOrganizationId())
                        .agentId(targetAgentId)
                        .trackedObjectFilter(
                                TrackedObjectFilter.builder(sourceTrackedObject.getOrganizationId())
                                        .name(String.format("%s%%", targetName.trim()))
                                        .build()
                        )
                        .isLastObjects(true)
                        .build(),
                batchMode
        );

        TrackedObject scenarioWithTheSameName = null;
        TrackedObject scenarioWithSimilarName = null;
        // When several objects share the prefix, the one that comes last in the search result is
        // chosen.
        for (TrackedObject targetObject : targetObjects) {
            if (targetObject.getName().equals(targetName)) {
                scenarioWithTheSameName = targetObject;
            } else if (targetObject.getName().startsWith(targetName)) {
                scenarioWithSimilarName = targetObject;
            }
        }

        if (scenarioWithTheSameName != null) {
            return scenarioWithTheSameName.getName();
        } else if (scenarioWithSimilarName != null) {
            return scenarioWithSimilarName.getName();
        }
        return targetName;
    }

    /**
     * Dependencies are set once in final fields. serverUrl and the trim flag are plain
     * configuration values read by the link builder and the trimming step.
     */
    public CommonTransportConfigurationService(
            final TrackedObjectsServiceFacade trackedObjectsServiceFacade,
            final TrackedObjectDao trackedObjectDao,
            final BlobStoreEntryDao blobStoreEntryDao,
            final TransportConfigurationDao transportConfigurationDao,
            final TrackedObjectNameMappingDao trackedObjectNameMappingDao,
            final AgentDao agentDao,
            final LandscapeSearchService landscapeSearchService,
            final ObjectMapper jsonObjectMapper,
            final String serverUrl,
            final boolean trimParametersInTransportConfiguration
    ) {
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.transportConfigurationDao = transportConfigurationDao;
        this.trackedObjectNameMappingDao = trackedObjectNameMappingDao;
        this.agentDao = agentDao;
        this.landscapeSearchService = landscapeSearchService;
        this.jsonObjectMapper = jsonObjectMapper;
        this.serverUrl = serverUrl;
        this.trimParametersInTransportConfiguration = trimParametersInTransportConfiguration;
    }
}
