/*
 * Abstract base for building the transport-ready state of a tracked integration directory object,
 * with the concrete object type chosen through T. The public five-argument enrichSourceObject
 * checks that the object, landscape and transport item fit together, gets the stored or current
 * transport configuration for the source and first target items, and attaches the loaded target
 * agent to the first target item. It then obtains the source payload bytes and hands everything to
 * the abstract ten-argument overload that subclasses implement. Failures other than
 * ApplicationException are wrapped into one.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.IntegrationDirectoryObject;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.SourceObjectStatePreparationResult;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @param <T> using of "T extends IntegrationDirectoryObject" restricts generic to be one of Directory Objects
 */
public abstract class SourceObjectStateProcessor<T extends IntegrationDirectoryObject> {

    private static final Logger log = LoggerFactory.getLogger(SourceObjectStateProcessor.class);

    /**
     * Protected so that subclasses can use the same data access objects and configuration service
     * passed through the constructor.
     */
    protected final AgentDao agentDao;
    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final TransportConfigurationSimpleService transportConfigurationSimpleService;

    public SourceObjectStatePreparationResult<T> enrichSourceObject(
        TrackedObject sourceTrackedObject,
        Landscape landscape,
        TransportItem sourceTransportItem,
        boolean compareCurrentTargetAndPreparedForUpload,
        boolean batchMode
    ) {
        log.debug(
            "Preparing required data for source object enriching. Source tracked object: {}, landscape: {}, source transport item: {}",
            sourceTrackedObject.getName(),
            landscape.getName(),
            sourceTransportItem
        );

        try {
            // The expected type passed here is the object's own type, so within this call the type
            // check compares the object's type with itself.
            validateTrackedObjectAndLandscapeConsistency(
                sourceTrackedObject,
                landscape,
                sourceTransportItem,
                sourceTrackedObject.getObjectType()
            );

            // The configuration data type is derived from the tracked object's type, so each
            // subclass receives data for its own kind of object.
            CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
                sourceTrackedObject,
                landscape.getSourceLandscapeItem(),
                landscape.getFirstTargetLandscapeItem(),
                sourceTransportItem,
                TransportConfigurationDataType.fromTrackedObjectType(sourceTrackedObject.getObjectType())
            );

            // The agent is looked up by the first target item's agent ID within the landscape's
            // organization; batchMode is passed on to the DAO.
            Agent targetAgent = agentDao.getByIdAndOrganizationId(
                landscape.getFirstTargetLandscapeItem().getAgentId(),
                landscape.getOrganizationId(),
                batchMode
            );
            // Changes the landscape item in place, so the subclass receives a target landscape
            // item with its agent attached.
            landscape.getFirstTargetLandscapeItem().setAgent(targetAgent);

            // An embedded payload entry is used as is; only when it is absent is the entry loaded
            // by payload ID and decompressed before its bytes are taken.
            byte[] sourceObjectPayload = Optional.ofNullable(sourceTrackedObject.getPayloadEntry())
                .map(BlobStoreEntry::getPayload)
                .orElseGet(
                    () -> {
                        BlobStoreEntry sourceObjectPayloadEntry = blobStoreEntryDao.getById(sourceTrackedObject.getPayloadId(), batchMode);
                        try {
                            // The lambda cannot throw the checked IOException, so it is wrapped;
                            // as an ApplicationException it is then rethrown unchanged by the
                            // first catch below.
                            sourceObjectPayloadEntry.decompress();
                        } catch (IOException e) {
                            throw new ApplicationException(e);
                        }
                        return sourceObjectPayloadEntry.getPayload();
                    }
                );

            // Connection properties for the target agent are derived here, so subclasses receive
            // ready-made properties and the payload bytes.
            return enrichSourceObject(
                sourceTrackedObject,
                currentTransportConfiguration,
                landscape,
                landscape.getSourceLandscapeItem(),
                landscape.getFirstTargetLandscapeItem(),
                sourceTransportItem,
                IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(targetAgent),
                sourceObjectPayload,
                compareCurrentTargetAndPreparedForUpload,
                batchMode
            );
        } catch (ApplicationException ex) {
            // Rethrown unchanged so that messages from validation steps, payload loading and
            // subclasses are not wrapped a second time.
            throw ex;
        } catch (Exception ex) {
            throw new ApplicationException(
                String.format(
                    "Error occurred during preparation of source object %s to transport/review: %s",
                    sourceTrackedObject.getName(),
                    ex.getMessage()
                ),
                ex
            );
        }
    }

    /**
     * Subclass hook that receives validated inputs and the resolved configuration, target
     * connection and payload, and returns the prepared object with its change log.
     */
    public abstract SourceObjectStatePreparationResult<T> enrichSourceObject(
        TrackedObject sourceTrackedObject,
        CurrentTransportConfiguration currentTransportConfiguration,
        Landscape landscape,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        ConnectionProperties targetAgentConnectionProperties,
        byte[] sourceObjectPayload,
        boolean compareCurrentTargetAndPreparedForUploadIfPossible,
        boolean batchMode
    );

    /**
     * Checks five conditions: the object type matches, the landscape is binary, and the source
     * item's agent is the object's agent; when a transport item is given, it must also be a source
     * item belonging to the landscape's source item.
     */
    protected void validateTrackedObjectAndLandscapeConsistency(TrackedObject channelTrackedObject,
                                                                Landscape landscape,
                                                                TransportItem sourceTransportItem,
                                                                TrackedObjectType trackedObjectType) {
        // Each failed check is registered with this validator under its own message and raised as
        // an IllegalArgumentException.
        Validator<IllegalArgumentException> operationValidator = new Validator<>(IllegalArgumentException::new, true, "");
        operationValidator.requireObjectMatchesCriteria(
            channelTrackedObject,
            objectToCheck -> objectToCheck.getObjectType().equals(trackedObjectType),
            String.format(
                "Requested object %s has type %s but %s was expected",
                channelTrackedObject.getName(),
                channelTrackedObject.getObjectType(),
                trackedObjectType
            )
        );

        operationValidator.requireObjectMatchesCriteria(
            landscape,
            Landscape::isBinary,
            String.format(
                "Requested landscape %s is not binary",
                landscape.getName()
            )
        );

        operationValidator.requireObjectMatchesCriteria(
            landscape,
            landscapeToCheck -> landscapeToCheck.getSourceLandscapeItem().getAgentId().equals(channelTrackedObject.getAgentId()),
            String.format(
                "Requested object %s doesn't belong to landscape %s",
                channelTrackedObject.getName(),
                landscape.getName()
            )
        );

        // A null transport item skips both transport item checks, so preparation without a
        // transport item is allowed.
        if (sourceTransportItem != null) {
            operationValidator.requireObjectMatchesCriteria(
                sourceTransportItem,
                TransportItem::isSourceTransportItem,
                String.format(
                    "Requested transport item %s is not source transport item",
                    sourceTransportItem.getId()
                )
            );

            operationValidator.requireObjectMatchesCriteria(
                sourceTransportItem,
                transportItemToCheck -> transportItemToCheck.getLandscapeItemId().equals(landscape.getSourceLandscapeItemId()),
                String.format(
                    "Requested transport item %s doesn't belong to source landscape item of landscape %s",
                    sourceTransportItem.getId(),
                    landscape.getName()
                )
            );
        }

        // Must stay after every check so that all of them are registered before the outcome is
        // raised.
        operationValidator.throwIfAtLeastOneErrorRegistered();
    }

    /**
     * Subclasses pass the three shared dependencies through super, as the business-system
     * processor does.
     */
    public SourceObjectStateProcessor(final AgentDao agentDao,
                                      final BlobStoreEntryDao blobStoreEntryDao,
                                      final TransportConfigurationSimpleService transportConfigurationSimpleService) {
        this.agentDao = agentDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.transportConfigurationSimpleService = transportConfigurationSimpleService;
    }
}
