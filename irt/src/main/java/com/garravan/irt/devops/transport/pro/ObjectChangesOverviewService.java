/*
 * Builds human-readable change overviews for tracked objects that a transport moves into a
 * landscape. Each object type is routed to its own source-object state processor, which enriches
 * the object and returns a change log. Three public entry points use this routing. One returns a
 * single object's log as newline-joined text. One returns a structured result for one transport
 * item. One assembles results for a whole transport, reusing compressed JSON results already
 * stored for finished items and generating the rest in parallel. The transport path must attach
 * tracked objects to its items before reading them.
 */
package com.garravan.irt.devops.transport.pro;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProChannelSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProComponentSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProIcoSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProPartySourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProReceiverAgreementSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProScenarioSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProSenderAgreementSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProSystemSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeLog;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangeLogEntry;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangesOverviewResult;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportItemChangesOverviewResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring service whose fields are all final and set once in the constructor, so it keeps no
 * per-call state. The parallel generation in prepareTransportObjectsChangesOverview therefore
 * shares only the injected collaborators across threads.
 */
@Service
public class ObjectChangesOverviewService {

    private static final Logger log = LoggerFactory.getLogger(ObjectChangesOverviewService.class);

    /**
     * Every DAO lookup in this class is scoped by organization id and passes the caller's
     * batchMode flag through unchanged.
     */
    private final TrackedObjectDao trackedObjectDao;
    private final LandscapeDao landscapeDao;
    private final TransportDao transportDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * There is one processor per object type that has a case in
     * generateChangesOverviewForOneObject, and only that switch uses them.
     */
    private final ProPartySourceObjectStateProcessor proPartySourceObjectStateProcessor;
    private final ProComponentSourceObjectStateProcessor proComponentSourceObjectStateProcessor;
    private final ProSystemSourceObjectStateProcessor proSystemSourceObjectStateProcessor;
    private final ProIcoSourceObjectStateProcessor proIcoSourceObjectStateProcessor;
    private final ProSenderAgreementSourceObjectStateProcessor proSenderAgreementSourceObjectStateProcessor;
    private final ProReceiverAgreementSourceObjectStateProcessor proReceiverAgreementSourceObjectStateProcessor;
    private final ProChannelSourceObjectStateProcessor proChannelSourceObjectStateProcessor;
    private final ProScenarioSourceObjectStateProcessor proScenarioSourceObjectStateProcessor;
    /**
     * Attaches TrackedObject instances to transport items, which the transport-wide overview reads
     * through getTrackedObject.
     */
    private final TransportModelInitializationService transportModelInitializationService;
    /**
     * Turns a decompressed blob payload back into a TransportItemChangesOverviewResult.
     */
    private final ObjectMapper jsonObjectMapper;

    /**
     * When sourceTransportItemId is given, the caller's sourceTrackedObjectId and landscapeId are
     * both ignored and replaced by the item's tracked object and its transport's landscape. The
     * resulting change log entries are flattened to their text, one per line; no entries give an
     * empty string. Types without a processor case end in the IllegalArgumentException of the
     * switch default, since no supported-type filter runs here.
     */
    public String prepareObjectChangesOverview(String landscapeId, String sourceTrackedObjectId, String sourceTransportItemId, String organizationId,
                                               boolean compareTargetAndPreparedObjectsIfPossible, boolean batchMode) {
        log.debug("Preparing object changes overview");
        // The not-null checks below go through this validator, which is built from the
        // IllegalArgumentException constructor.
        Validator<IllegalArgumentException> operationValidator = new Validator<>(IllegalArgumentException::new, false, "");

        // Stays null when no item id is passed, and the processor then receives a null transport
        // item.
        TransportItem sourceTransportItem = null;
        if (sourceTransportItemId != null) {
            sourceTransportItem = transportDao.getTransportItemByIdAndOrganizationId(sourceTransportItemId, organizationId, batchMode);
            operationValidator.requireObjectIsNotNull(sourceTransportItem, "Source transport item wasn't found by id " + sourceTransportItemId);
            sourceTrackedObjectId = sourceTransportItem.getTrackedObjectId();

            // The landscape comes from the item's owning transport, so a landscapeId argument
            // given together with an item id has no effect.
            Transport transport = transportDao.getByIdAndOrganizationId(sourceTransportItem.getTransportId(), organizationId, batchMode);
            landscapeId = transport.getLandscapeId();
        }

        TrackedObject sourceTrackedObject = trackedObjectDao.getByIdAndOrganizationId(sourceTrackedObjectId, organizationId, batchMode);
        operationValidator.requireObjectIsNotNull(sourceTrackedObject, "Source tracked object wasn't found by id " + sourceTrackedObjectId);

        Landscape landscape = landscapeDao.getByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        operationValidator.requireObjectIsNotNull(landscape, "Landscape wasn't found by id " + landscapeId);

        // Entries are joined in the order the processor returned them; for example, texts "A" and
        // "B" become "A\nB".
        return generateChangesOverviewForOneObject(
                sourceTrackedObject,
                landscape,
                sourceTransportItem,
                compareTargetAndPreparedObjectsIfPossible,
                batchMode
        ).getEntries()
                .stream()
                .map(TransportChangeLogEntry::getChangesText)
                .collect(Collectors.joining("\n"));
    }

    /**
     * The organization id is taken from the landscape rather than passed in. Unsupported object
     * types return an empty Optional before any processor runs, so callers can skip them without
     * catching an exception. Supported types are always generated with target comparison enabled.
     */
    public Optional<TransportItemChangesOverviewResult> prepareTransportItemChangesOverview(
            TransportItem sourceTransportItem,
            Landscape landscape,
            boolean batchMode
    ) {
        log.debug("Preparing transport item object changes overview");
        Validator<IllegalArgumentException> operationValidator = new Validator<>(IllegalArgumentException::new, false, "");

        TrackedObject sourceTrackedObject = trackedObjectDao.getByIdAndOrganizationId(
                sourceTransportItem.getTrackedObjectId(),
                landscape.getOrganizationId(),
                batchMode
        );
        operationValidator.requireObjectIsNotNull(sourceTrackedObject, "Source tracked object wasn't found by id " + sourceTransportItem.getTrackedObjectId());

        // The same supported-type check is applied per item in
        // prepareTransportObjectsChangesOverview, so both structured entry points only dispatch
        // types from this set.
        if (!TrackedObjectType.getTrackedObjectTypesSupportedChangesOverview().contains(sourceTrackedObject.getObjectType())) {
            return Optional.empty();
        }

        // The true flag asks the processor to compare target and prepared objects where it can;
        // prepareObjectChangesOverview leaves this choice to its caller.
        ChangeLog changesOverview = generateChangesOverviewForOneObject(
                sourceTrackedObject,
                landscape,
                sourceTransportItem,
                true,
                batchMode
        );
        return Optional.of(
                TransportItemChangesOverviewResult.builder()
                        .targetTrackedObjectName(sourceTrackedObject.getName())
                        .objectType(sourceTrackedObject.getObjectType())
                        .changeScope(changesOverview.getChangeScope())
                        .changeLogEntries(changesOverview.getEntries())
                        .build()
        );
    }

    /**
     * Looks up the transport by id or technical id and attaches tracked objects to all its items.
     * It then pairs each source item with its target item. Stored results are reused for items
     * whose import already finished, and the remaining items are generated concurrently. Stored
     * results come first in the returned list, followed by generated ones.
     */
    public TransportChangesOverviewResult prepareTransportObjectsChangesOverview(String transportTechnicalId, String organizationId, boolean batchMode) {
        log.debug("Preparing transport objects changes overview");
        Validator<IllegalArgumentException> operationValidator = new Validator<>(IllegalArgumentException::new, false, "");

        Transport transport = transportDao.getTransportByIdOrTechnicalId(transportTechnicalId, organizationId, batchMode);
        operationValidator.requireObjectIsNotNull(transport, "Transport wasn't found by technical id " + transportTechnicalId);

        // Must run before the getTrackedObject calls in both loops below, which read the objects
        // set here instead of querying the DAO again.
        transportModelInitializationService.initTrackedObjectsForTransportItems(transport.getTransportItems(), organizationId, batchMode);

        // Maps each target item by the id of the source item it was made from. Collectors.toMap
        // throws IllegalStateException if two target items name the same source item id.
        Map<String, TransportItem> sourceTransportItemIdToTargetTransportItem = transport
                .getTransportItems()
                .stream()
                .filter(item -> !item.isSourceTransportItem())
                .collect(Collectors.toMap(
                        TransportItem::getSourceTransportItemId,
                        Function.identity()
                ));

        // Its result list is filled in two passes: stored results during the loop, then all
        // generated results in one addAll.
        TransportChangesOverviewResult transportChangesOverviewResult = new TransportChangesOverviewResult();

        List<TransportItem> sourceTransportItemsThatRequireChangesOverviewGeneration = new ArrayList<>();
        transport
                .getSourceTransportItems()
                .forEach(sourceTransportItem -> {
                    TrackedObject sourceTrackedObject = sourceTransportItem.getTrackedObject();
                    // Fails the whole request with the validator's exception if initialization
                    // left any source item without a tracked object.
                    operationValidator.requireObjectIsNotNull(sourceTrackedObject, "Source tracked object wasn't found by id " + sourceTransportItem.getTrackedObjectId());

                    // May be null here. The null check only comes after the type filter, so
                    // unsupported items without a target item are skipped rather than rejected.
                    TransportItem targetTransportItem = sourceTransportItemIdToTargetTransportItem.get(sourceTransportItem.getId());

                    // A return inside the forEach lambda skips only this source item and the loop
                    // continues.
                    if (!TrackedObjectType.getTrackedObjectTypesSupportedChangesOverview().contains(sourceTrackedObject.getObjectType())) {
                        return;
                    }

                    // Every supported source item needs a matching target item; one missing
                    // pairing aborts the whole overview.
                    if (targetTransportItem == null) {
                        throw new ApplicationException(String.format("Couldn't find target transport item for source transport item for %s", sourceTrackedObject.getName()));
                    }

                    // Reuses the stored result only when the target item was imported or skipped
                    // as already existing and a stored overview id is present. For example, status
                    // IMPORTED_SUCCESSFULLY with a stored id reads the blob, while any other
                    // status or a blank id sends the item to regeneration.
                    if (SetUtils.hashSet(
                            TransportItemStatus.IMPORTED_SUCCESSFULLY,
                            TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST
                    ).contains(targetTransportItem.getStatus()) && StringUtils.isNotBlank(sourceTransportItem.getStoredObjectChangesOverviewId())) {
                        // If the stored id is set but no blob is found, the request fails rather
                        // than falling back to regeneration.
                        BlobStoreEntry storeEntry = blobStoreEntryDao.getByIdAndOrganizationId(sourceTransportItem.getStoredObjectChangesOverviewId(), organizationId, batchMode);
                        operationValidator.requireObjectIsNotNull(storeEntry, "Stored transport item changes overview result wasn't found by id " + sourceTransportItem.getStoredObjectChangesOverviewId());
                        try {
                            // The entry is decompressed in place, so getPayload below returns the
                            // decompressed bytes; an IOException is logged and rethrown as
                            // ApplicationException.
                            storeEntry.decompress();
                        } catch (IOException ex) {
                            log.error("Cannot decompress TransportItemChangesOverviewResult: ", ex);
                            throw new ApplicationException("Cannot decompress TransportItemChangesOverviewResult: ", ex);
                        }
                        // Any deserialization failure, including Jackson exceptions, is logged and
                        // wrapped in ApplicationException, which stops the loop.
                        try {
                            transportChangesOverviewResult
                                    .getTransportItemChangesOverviewResults()
                                    .add(
                                            jsonObjectMapper.readValue(
                                                    storeEntry.getPayload(),
                                                    TransportItemChangesOverviewResult.class
                                            )
                                    );
                        } catch (Exception ex) {
                            log.error("Cannot deserialize TransportItemChangesOverviewResult: ", ex);
                            throw new ApplicationException("Cannot deserialize TransportItemChangesOverviewResult: ", ex);
                        }
                    } else {
                        // Collected here and processed after the loop, so the slower generation
                        // can run in parallel.
                        sourceTransportItemsThatRequireChangesOverviewGeneration.add(sourceTransportItem);
                    }
                });


        // Each source item is processed on the common fork-join pool, so processors and DAOs are
        // called from several threads at once. Collectors.toList keeps encounter order, so
        // generated results follow the source item order. Because addAll runs only after collect
        // finishes, an exception from any item adds none of the generated results.
        transportChangesOverviewResult.getTransportItemChangesOverviewResults().addAll(
                sourceTransportItemsThatRequireChangesOverviewGeneration.parallelStream()
                        .map(sourceTransportItem -> {
                                    // Uses the landscape of the transport for every item, always
                                    // with target comparison enabled, matching
                                    // prepareTransportItemChangesOverview.
                                    ChangeLog changesOverview = generateChangesOverviewForOneObject(
                                            sourceTransportItem.getTrackedObject(),
                                            transport.getLandscape(),
                                            sourceTransportItem,
                                            true,
                                            batchMode
                                    );
                                    return TransportItemChangesOverviewResult.builder()
                                            .targetTrackedObjectName(sourceTransportItem.getTrackedObject().getName())
                                            .objectType(sourceTransportItem.getTrackedObject().getObjectType())
                                            .changeScope(changesOverview.getChangeScope())
                                            .changeLogEntries(changesOverview.getEntries())
                                            .build();
                                }
                        )
                        .collect(Collectors.toList())
        );

        return transportChangesOverviewResult;
    }

    /**
     * Picks the processor for the object's type, calls enrichSourceObject with the same five
     * arguments, and returns the change log from its result. For example, a CHANNEL object goes
     * only to the channel processor. A null object type makes the enum switch throw
     * NullPointerException.
     */
    private ChangeLog generateChangesOverviewForOneObject(
            TrackedObject sourceTrackedObject,
            Landscape landscape,
            TransportItem sourceTransportItem,
            boolean compareTargetAndPreparedObjectsIfPossible,
            boolean batchMode
    ) {
        switch (sourceTrackedObject.getObjectType()) {
            case PARTY:
                return proPartySourceObjectStateProcessor.enrichSourceObject(
                        sourceTrackedObject,
                        landscape,
                        sourceTransportItem,
                        compareTargetAndPreparedObjectsIfPossible,
                        batchMode
                ).getChangeLog();
            case COMPONENT:
                return proComponentSourceObjectStateProcessor.enrichSourceObject(
                        sourceTrackedObject,
                        landscape,
                        sourceTransportItem,
                        compareTargetAndPreparedObjectsIfPossible,
                        batchMode
                ).getChangeLog();
            case SYSTEM:
                return proSystemSourceObjectStateProcessor.enrichSourceObject(
                        sourceTrackedObject,
                        landscape,
                        sourceTransportItem,
                        compareTargetAndPreparedObjectsIfPossible,
                        batchMode
                ).getChangeLog();
            case CHANNEL:
                return proChannelSourceObjectStateProcessor.enrichSourceObject(
                        sourceTrackedObject,
                        landscape,
                        sourceTransportItem,
                        compareTargetAndPreparedObjectsIfPossible,
                        batchMode
                ).getChangeLog();
            case ICO:
                return proIcoSourceObjectStateProcessor.enrichSourceObject(
                        sourceTrackedObject,
                        landscape,
                        sourceTransportItem,
                        compareTargetAndPreparedObjectsIfPossible,
                        batchMode
                ).getChangeLog();
            case SENDER_AGREEMENT:
                return proSenderAgreementSourceObjectStateProcessor.enrichSourceObject(
                        sourceTrackedObject,
                        landscape,
                        sourceTransportItem,
                        compareTargetAndPreparedObjectsIfPossible,
                        batchMode
                ).getChangeLog();
            case RECEIVER_AGREEMENT:
                return proReceiverAgreementSourceObjectStateProcessor.enrichSourceObject(
                        sourceTrackedObject,
                        landscape,
                        sourceTransportItem,
                        compareTargetAndPreparedObjectsIfPossible,
                        batchMode
                ).getChangeLog();
            case SCENARIO:
                return proScenarioSourceObjectStateProcessor.enrichSourceObject(
                        sourceTrackedObject,
                        landscape,
                        sourceTransportItem,
                        compareTargetAndPreparedObjectsIfPossible,
                        batchMode
                ).getChangeLog();
            // Reached by types without a processor; the public methods that filter by supported
            // types never hit it, but prepareObjectChangesOverview can.
            default:
                throw new IllegalArgumentException(String.format("Requested object has type %s that is not supported for object changes overview preparation at the moment",
                        sourceTrackedObject.getObjectType()));
        }
    }

    /**
     * Constructor injection; the class has only this constructor, which Spring uses to supply
     * every collaborator.
     */
    public ObjectChangesOverviewService(final TrackedObjectDao trackedObjectDao,
                                        final LandscapeDao landscapeDao,
                                        final TransportDao transportDao,
                                        final BlobStoreEntryDao blobStoreEntryDao,
                                        final ProPartySourceObjectStateProcessor proPartySourceObjectStateProcessor,
                                        final ProComponentSourceObjectStateProcessor proComponentSourceObjectStateProcessor,
                                        final ProSystemSourceObjectStateProcessor proSystemSourceObjectStateProcessor,
                                        final ProIcoSourceObjectStateProcessor proIcoSourceObjectStateProcessor,
                                        final ProSenderAgreementSourceObjectStateProcessor proSenderAgreementSourceObjectStateProcessor,
                                        final ProReceiverAgreementSourceObjectStateProcessor proReceiverAgreementSourceObjectStateProcessor,
                                        final ProChannelSourceObjectStateProcessor proChannelSourceObjectStateProcessor,
                                        final ProScenarioSourceObjectStateProcessor proScenarioSourceObjectStateProcessor,
                                        final TransportModelInitializationService transportModelInitializationService,
                                        final ObjectMapper jsonObjectMapper
    ) {
        this.trackedObjectDao = trackedObjectDao;
        this.landscapeDao = landscapeDao;
        this.transportDao = transportDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.proPartySourceObjectStateProcessor = proPartySourceObjectStateProcessor;
        this.proComponentSourceObjectStateProcessor = proComponentSourceObjectStateProcessor;
        this.proSystemSourceObjectStateProcessor = proSystemSourceObjectStateProcessor;
        this.proIcoSourceObjectStateProcessor = proIcoSourceObjectStateProcessor;
        this.proSenderAgreementSourceObjectStateProcessor = proSenderAgreementSourceObjectStateProcessor;
        this.proReceiverAgreementSourceObjectStateProcessor = proReceiverAgreementSourceObjectStateProcessor;
        this.proChannelSourceObjectStateProcessor = proChannelSourceObjectStateProcessor;
        this.proScenarioSourceObjectStateProcessor = proScenarioSourceObjectStateProcessor;
        this.transportModelInitializationService = transportModelInitializationService;
        this.jsonObjectMapper = jsonObjectMapper;
    }
}
