/*
 * Builds a migration report as a byte array: it gathers message statistics, dual-stack data and
 * tracked-object relations, then hands them to report generators that fill one shared
 * MigrationReportExcelWriter. The migration-item path sorts and de-duplicates the items, builds a
 * PI landscape sheet from the unique ones and a PI-to-CPI overview from all of them, then
 * publishes an organization progress event. The integration-object path serves a single agent and
 * builds only the landscape sheet. Both paths go through the same preparation step, which queries
 * the DAOs layer by layer and passes every lookup map to PiLandscapeReportGenerator.
 */
package com.garravan.irt.devops.pitocpimigration.report;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.OrganizationProgressNotifierFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.DualStackMigrationService;
import com.garravan.irt.devops.pitocpimigration.dto.DualStackData;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationOverviewItem;
import com.garravan.irt.devops.pitocpimigration.utils.MessageStatisticsOverviewCollector;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * A Spring service whose five collaborators are all injected through the constructor and kept in
 * final fields.
 */
@Service
public class MigrationOverviewReportService {

    private static final Logger log = LoggerFactory.getLogger(MigrationOverviewReportService.class);

    private final TrackedObjectDao trackedObjectDao;
    private final TagDao tagDao;
    private final DualStackMigrationService dualStackMigrationService;
    private final OrganizationProgressNotifierFacade organizationProgressNotifier;
    private final MessageStatisticsOverviewCollector messageStatisticsOverviewCollector;

    /**
     * Sorts the caller's list in place, so it must be mutable and the caller sees the new order
     * afterwards. The landscape sheet is written before the PI-to-CPI overview, both into the same
     * writer.
     */
    public byte[] generateReport(
        List<MigrationOverviewItem> migrationOverviewItems,
        String intervalType,
        String organizationId
    ) {
        log.debug(
            "#generateReport: migrationOverviewItems size={}, intervalType={}, organizationId={}",
            CollectionUtils.size(migrationOverviewItems),
            intervalType,
            organizationId
        );
        // Passed unchanged to the dual-stack collection and to every DAO call made while preparing
        // the generator.
        boolean batchMode = false;
        MigrationReportExcelWriter reportWriter = new MigrationReportExcelWriter(true);

        // Items without a CPI iflow sort after those with one, because nullsLast handles their
        // null keys; e.g. A (iflow agent "s1"), B (no iflow), C (iflow agent "s0") end up as C, A,
        // B. The PI object's agent system id and name are compared in natural order with no null
        // handling, so both must be non-null here.
        migrationOverviewItems.sort(
            Comparator.comparing(
                    (MigrationOverviewItem item) -> item.getCpiIflow() != null
                        ? item.getCpiIflow().getAgentSystemId()
                        : null,
                    Comparator.nullsLast(Comparator.naturalOrder())
                )
                .thenComparing(item -> item.getPiIntegrationObject().getAgentSystemId())
                .thenComparing(item -> item.getPiIntegrationObject().getName())
                .thenComparing(
                    item -> item.getCpiIflow() != null
                        ? item.getCpiIflow().getPackageName()
                        : null,
                    Comparator.nullsLast(Comparator.naturalOrder())
                )
                .thenComparing(
                    item -> item.getCpiIflow() != null
                        ? item.getCpiIflow().getName()
                        : null,
                    Comparator.nullsLast(Comparator.naturalOrder())
                )
        );

        List<MigrationOverviewItem> uniqueMigrationItems = migrationOverviewItems.stream()
            .filter(distinctByKey(item -> item.getPiIntegrationObject().getId()))
            .collect(Collectors.toList());
        // De-duplicated so each agent appears once in the single statistics request.
        List<String> agentIds = uniqueMigrationItems.stream()
            .map(migrationItem -> migrationItem.getPiIntegrationObject().getAgentId())
            .distinct()
            .collect(Collectors.toList());
        // Returns statistics keyed by agent id. Unlike the single-agent overload used in the other
        // generateReport, no checked exception is caught here.
        Map<String, List<Map<String, String>>> agentIdToMessageStatisticsMap = messageStatisticsOverviewCollector.buildMessageStatistics(
            agentIds,
            intervalType,
            organizationId
        );
        PiLandscapeReportGenerator piLandscapeReportGenerator = preparePiLandscapeReportGeneratorForMigrationItems(
            uniqueMigrationItems,
            agentIdToMessageStatisticsMap,
            reportWriter,
            organizationId,
            batchMode
        );
        // Gets the de-duplicated items, so each PI integration object appears once in the
        // landscape.
        piLandscapeReportGenerator.generatePiLandscapeOverviewFromMigrationOverviewItems(uniqueMigrationItems);

        PiToCpiMigrationOverviewGenerator piToCpiMigrationOverviewGenerator = new PiToCpiMigrationOverviewGenerator(reportWriter);
        // Gets the full sorted list, including several items for the same PI object.
        piToCpiMigrationOverviewGenerator.generatePiToCpiMigrationOverview(migrationOverviewItems);

        // Reached only if both generators return normally, and it runs before the workbook is
        // serialized.
        organizationProgressNotifier.publishMigrationReportOrganizationProgressEvent(organizationId);

        return reportWriter.writeReport();
    }

    /**
     * Single-agent variant: builds only the landscape sheet and publishes no progress event. The
     * given list is sorted in place by title, so it must be mutable.
     */
    public byte[] generateReport(
        List<IntegrationObject> integrationObjects,
        String agentId,
        String intervalType,
        String organizationId
    ) {
        log.debug(
            "#generateReport: integrationObjects size={}, intervalType={}, organizationId={}",
            CollectionUtils.size(integrationObjects),
            intervalType,
            organizationId
        );
        boolean batchMode = false;
        MigrationReportExcelWriter reportWriter = new MigrationReportExcelWriter(false);
        // Wraps the single agent's statistics in a map keyed by agentId, so this path feeds the
        // same preparation code as the multi-agent path.
        Map<String, List<Map<String, String>>> agentIdToMessageStatisticsMap = new HashMap<>();
        try {
            List<Map<String, String>> messageStatistics = messageStatisticsOverviewCollector.buildMessageStatistics(
                agentId,
                intervalType,
                organizationId
            );
            agentIdToMessageStatisticsMap.put(agentId, messageStatistics);
        } catch (IOException | URISyntaxException ex) {
            // IOException and URISyntaxException are rethrown as ApplicationException, with the
            // original exception kept as its cause.
            throw new ApplicationException("Can't build message statistics: ", ex);
        }

        // Sorting happens before preparation, so the generator is built over the title-ordered
        // list.
        integrationObjects.sort(Comparator.comparing(IntegrationObject::getTitle));
        PiLandscapeReportGenerator piLandscapeReportGenerator = preparePiLandscapeReportGeneratorForIntegrationObjects(
            integrationObjects,
            agentIdToMessageStatisticsMap,
            reportWriter,
            organizationId,
            batchMode
        );
        piLandscapeReportGenerator.generatePiLandscapeOverviewFromPiIntegrationObjects(integrationObjects);

        return reportWriter.writeReport();
    }

    /**
     * Splits the items by PI object type. Each receiver determination triggers its own dual-stack
     * collection, and the result is keyed by the PI object id. Every other item contributes the
     * tracked object id taken from its deserialized additional data. The list and map built here
     * become the starting set for the relation queries that follow.
     */
    private PiLandscapeReportGenerator preparePiLandscapeReportGeneratorForMigrationItems(
        List<MigrationOverviewItem> migrationOverviewItems,
        Map<String, List<Map<String, String>>> agentIdToMessageStatisticsMap,
        MigrationReportExcelWriter reportWriter,
        String organizationId,
        boolean batchMode
    ) {
        List<String> icoOrInterfaceDeterminationTrackedObjectIds = new ArrayList<>();
        Map<String, DualStackData> receiverDeterminationIdToDualStackData = new HashMap<>();
        for (MigrationOverviewItem migrationOverviewItem : migrationOverviewItems) {
            if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(migrationOverviewItem.getPiIntegrationObject().getObjectType())) {
                DualStackData dualStackData = dualStackMigrationService.collectDualStackData(
                    migrationOverviewItem.getPiIntegrationObject().getId(),
                    organizationId,
                    batchMode
                );
                receiverDeterminationIdToDualStackData.put(migrationOverviewItem.getPiIntegrationObject().getId(), dualStackData);
            } else {
                icoOrInterfaceDeterminationTrackedObjectIds.add(
                    migrationOverviewItem.getPiObjectData().getDeserializedAdditionalData().getTrackedObjectId()
                );
            }
        }
        return preparePiLandscapeReportGenerator(
            receiverDeterminationIdToDualStackData,
            icoOrInterfaceDeterminationTrackedObjectIds,
            agentIdToMessageStatisticsMap,
            reportWriter,
            organizationId,
            batchMode
        );
    }

    /**
     * Same split as for migration items, except the tracked object id is read from
     * getProIntegrationObjectData instead of getPiObjectData.
     */
    private PiLandscapeReportGenerator preparePiLandscapeReportGeneratorForIntegrationObjects(
        List<IntegrationObject> integrationObjects,
        Map<String, List<Map<String, String>>> agentIdToMessageStatisticsMap,
        MigrationReportExcelWriter reportWriter,
        String organizationId,
        boolean batchMode
    ) {
        List<String> icoOrInterfaceDeterminationTrackedObjectIds = new ArrayList<>();
        Map<String, DualStackData> receiverDeterminationIdToDualStackData = new HashMap<>();
        for (IntegrationObject integrationObject : integrationObjects) {

            if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(integrationObject.getObjectType())) {
                DualStackData dualStackData = dualStackMigrationService.collectDualStackData(
                    integrationObject.getId(),
                    organizationId,
                    batchMode
                );
                receiverDeterminationIdToDualStackData.put(integrationObject.getId(), dualStackData);
            } else {
                icoOrInterfaceDeterminationTrackedObjectIds.add(
                    integrationObject
                        .getProIntegrationObjectData()
                        .getDeserializedAdditionalData()
                        .getTrackedObjectId()
                );
            }
        }
        return preparePiLandscapeReportGenerator(
            receiverDeterminationIdToDualStackData,
            icoOrInterfaceDeterminationTrackedObjectIds,
            agentIdToMessageStatisticsMap,
            reportWriter,
            organizationId,
            batchMode
        );
    }

    /**
     * Walks the object graph downwards with one query per layer: interface determinations per
     * agent, then operation mappings, then mapping programs, then function libraries, function
     * modules and external messages, then imported archives and external definitions. It also
     * reads the organization's tag links. It appends to the
     * icoOrInterfaceDeterminationTrackedObjectIds list it is given.
     */
    private PiLandscapeReportGenerator preparePiLandscapeReportGenerator(
        Map<String, DualStackData> receiverDeterminationIdToDualStackData,
        List<String> icoOrInterfaceDeterminationTrackedObjectIds,
        Map<String, List<Map<String, String>>> agentIdToMessageStatisticsMap,
        MigrationReportExcelWriter reportWriter,
        String organizationId,
        boolean batchMode
    ) {
        // Groups interface determination IDs by agent. The per-agent Set merges IDs shared by
        // several receiver determinations of the same agent.
        Map<String, Set<String>> agentIdToInterfaceDeterminationIds = new HashMap<>();
        for (DualStackData dualStackData : receiverDeterminationIdToDualStackData.values()) {
            Set<String> interfaceDeterminationIds =
                agentIdToInterfaceDeterminationIds.computeIfAbsent(
                    dualStackData.getAgentId(),
                    k -> new HashSet<>()
                );
            interfaceDeterminationIds.addAll(
                Utils.getValuesList(
                    dualStackData.getInterfaceDeterminations(),
                    interfaceDetermination -> interfaceDetermination.getInterfaceDeterminationID().toString()
                )
            );
        }

        Map<String, Map<String, String>> agentIdToInterfaceDeterminationNameToTrackedObjectIdMap = new HashMap<>();
        // Runs one search per agent, so the number of searches grows with the number of distinct
        // agents among the receiver determinations.
        for (Map.Entry<String, Set<String>> entry : agentIdToInterfaceDeterminationIds.entrySet()) {
            String agentId = entry.getKey();
            Set<String> interfaceDeterminationIds = entry.getValue();

            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setAgentId(agentId);
            // Interface determination IDs are matched against tracked object names. Only
            // non-deleted, latest-version INTERFACE_DETERMINATION objects qualify.
            trackedObjectSearchCriteria.setObjectNames(new ArrayList<>(interfaceDeterminationIds));
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.INTERFACE_DETERMINATION));
            trackedObjectSearchCriteria.setIsDeleted(false);
            trackedObjectSearchCriteria.setIsLastObjects(true);

            List<TrackedObject> interfaceDeterminationTrackedObjects = trackedObjectDao.searchByCriteria(
                trackedObjectSearchCriteria,
                batchMode
            );
            // Adds the found interface determinations to the starting id list, so the
            // operation-mapping queries below also cover their children. This changes the list
            // passed in by the caller.
            icoOrInterfaceDeterminationTrackedObjectIds.addAll(
                Utils.getValuesList(interfaceDeterminationTrackedObjects, AbstractEntity::getId)
            );

            agentIdToInterfaceDeterminationNameToTrackedObjectIdMap.put(
                agentId,
                Utils.buildMapFromList(interfaceDeterminationTrackedObjects, TrackedObject::getName, AbstractEntity::getId)
            );
        }

        // Gives each parent id its list of operation-mapping short infos. The next query fetches
        // the same children as full TrackedObjects, which are needed for the per-agent name
        // lookup.
        Map<String, List<TrackedObjectShortInfo>> icoOrInterfaceDeterminationIdToOperationMappings = trackedObjectDao.getParentIdToChildrenMap(
            icoOrInterfaceDeterminationTrackedObjectIds,
            Collections.singletonList(TrackedObjectType.OPERATION_MAPPING),
            batchMode
        );

        List<TrackedObject> operationMappings = trackedObjectDao.getChildObjectsByIdsAndObjectTypes(
            icoOrInterfaceDeterminationTrackedObjectIds,
            Collections.singletonList(TrackedObjectType.OPERATION_MAPPING),
            batchMode
        );

        // Indexes operation mappings by agent and then by name. If two mappings in one agent share
        // a name, the later one in the list replaces the earlier one.
        Map<String, Map<String, TrackedObject>> agentIdToOperationMappingNameToTrackedObject = new HashMap<>();
        for (TrackedObject operationMapping : operationMappings) {
            Map<String, TrackedObject> operationMappingNameToTrackedObject = agentIdToOperationMappingNameToTrackedObject.computeIfAbsent(
                operationMapping.getAgentId(),
                k -> new HashMap<>()
            );
            operationMappingNameToTrackedObject.put(operationMapping.getName(), operationMapping);
        }

        // Mapping programs are children of the operation mappings of any of these four types.
        Map<String, List<TrackedObjectShortInfo>> operationMappingIdToMappingPrograms = trackedObjectDao.getParentIdToChildrenMap(
            Utils.getValuesSet(operationMappings, AbstractEntity::getId),
            Arrays.asList(
                TrackedObjectType.MESSAGE_MAPPING,
                TrackedObjectType.ARCHIVE_PROGRAM,
                TrackedObjectType.XSL_MAPPING,
                TrackedObjectType.JAVA_MAPPING
            ),
            batchMode
        );

        // Collected into a set, so a program shared by several operation mappings is queried only
        // once.
        Set<String> mappingProgramIds = operationMappingIdToMappingPrograms.entrySet().stream()
            .flatMap(entry -> entry.getValue().stream())
            .map(GeneralShortInfo::getId)
            .collect(Collectors.toSet());

        // The same program ids are queried three times, once each for function libraries, function
        // modules and external messages.
        Map<String, List<TrackedObjectShortInfo>> mappingProgramIdToFunctionLibraries = trackedObjectDao.getParentIdToChildrenMap(
            mappingProgramIds,
            Collections.singletonList(TrackedObjectType.FUNCTION_LIBRARY),
            batchMode
        );

        Map<String, List<TrackedObjectShortInfo>> mappingProgramIdToFunctionModules = trackedObjectDao.getParentIdToChildrenMap(
            mappingProgramIds,
            Collections.singletonList(TrackedObjectType.FUNCTION_MODULE),
            batchMode
        );

        Map<String, List<TrackedObjectShortInfo>> mappingProgramIdToExternalMessages = trackedObjectDao.getParentIdToChildrenMap(
            mappingProgramIds,
            Collections.singletonList(TrackedObjectType.EXTERNAL_MESSAGE),
            batchMode
        );

        Set<String> functionLibraryIds = mappingProgramIdToFunctionLibraries.entrySet().stream()
            .flatMap(entry -> entry.getValue().stream())
            .map(GeneralShortInfo::getId)
            .collect(Collectors.toSet());
        // Imported archives are found as children of function libraries.
        Map<String, List<TrackedObjectShortInfo>> functionLibraryIdToImportedArchives = trackedObjectDao.getParentIdToChildrenMap(
            functionLibraryIds,
            Collections.singletonList(TrackedObjectType.IMPORTED_ARCHIVE),
            batchMode
        );

        // Keeps only the ARCHIVE_PROGRAM entries among the mapping programs. For these, imported
        // archives are looked up in the child-to-parents direction, not as children.
        Set<String> archiveProgramIds = operationMappingIdToMappingPrograms.entrySet().stream()
            .flatMap(entry -> entry.getValue().stream())
            .filter(entry -> TrackedObjectType.ARCHIVE_PROGRAM.equals(entry.getTrackedObjectType()))
            .map(GeneralShortInfo::getId)
            .collect(Collectors.toSet());

        Map<String, List<TrackedObjectShortInfo>> archiveProgramIdToImportedArchives = trackedObjectDao.getChildIdToParentsMap(
            archiveProgramIds,
            Collections.singletonList(TrackedObjectType.IMPORTED_ARCHIVE),
            batchMode
        );

        // Collected into a list, not a set, so an external message linked from several programs
        // appears once per link.
        List<String> externalMessageIds = mappingProgramIdToExternalMessages.values().stream()
            .flatMap(Collection::stream)
            .map(GeneralShortInfo::getId)
            .collect(Collectors.toList());

        // External definitions are looked up as parents of the external messages.
        Map<String, List<TrackedObjectShortInfo>> externalMessageIdToExternalDefinitions = trackedObjectDao.getChildIdToParentsMap(
            externalMessageIds,
            Collections.singletonList(TrackedObjectType.EXTERNAL_DEFINITION),
            batchMode
        );


        // Loads the organization's tag links once and builds two views of them: tag names per
        // tracked object group id, and tag names per tracked object key built from the link's
        // short info.
        List<TagToTrackedObjectGroupLink> links = tagDao.selectTagToTrackedObjectGroupLinksForTaggingRulesAndInitTagNameAndTrackedObjectShortInfo(
            organizationId,
            batchMode
        );

        Map<String, List<String>> trackedObjectGroupIdToTagNames = Utils.buildMultiValueMapFromList(
            links,
            TagToTrackedObjectGroupLink::getTrackedObjectGroupId,
            TagToTrackedObjectGroupLink::getTagName
        );

        Map<TagToTrackedObjectGroupLink.TrackedObjectKey, List<String>> trackedObjectKeyToTagNames = Utils.buildMultiValueMapFromList(
            links,
            link -> new TagToTrackedObjectGroupLink.TrackedObjectKey(link.getTrackedObjectShortInfo()),
            TagToTrackedObjectGroupLink::getTagName
        );

        // The generator receives every lookup map and the shared writer, so what it writes ends up
        // in the same workbook that the caller serializes later.
        return new PiLandscapeReportGenerator(
            messageStatisticsOverviewCollector,
            agentIdToMessageStatisticsMap,
            receiverDeterminationIdToDualStackData,
            agentIdToInterfaceDeterminationNameToTrackedObjectIdMap,
            agentIdToOperationMappingNameToTrackedObject,
            icoOrInterfaceDeterminationIdToOperationMappings,
            operationMappingIdToMappingPrograms,
            mappingProgramIdToFunctionLibraries,
            functionLibraryIdToImportedArchives,
            archiveProgramIdToImportedArchives,
            mappingProgramIdToFunctionModules,
            mappingProgramIdToExternalMessages,
            externalMessageIdToExternalDefinitions,
            trackedObjectGroupIdToTagNames,
            trackedObjectKeyToTagNames,
            reportWriter
        );
    }

    // Stateful filter: lets through only the first element seen for each key
    private static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // Set.add returns true only the first time a key is added, so later elements with the same
        // key are filtered out. Each call creates a new set, so a predicate must not be reused
        // across streams.
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }

    /**
     * Used by Spring for constructor injection.
     */
    public MigrationOverviewReportService(
        final TrackedObjectDao trackedObjectDao, final TagDao tagDao,
        final DualStackMigrationService dualStackMigrationService,
        final OrganizationProgressNotifierFacade organizationProgressNotifier,
        final MessageStatisticsOverviewCollector messageStatisticsOverviewCollector
    ) {
        this.trackedObjectDao = trackedObjectDao;
        this.tagDao = tagDao;
        this.dualStackMigrationService = dualStackMigrationService;
        this.organizationProgressNotifier = organizationProgressNotifier;
        this.messageStatisticsOverviewCollector = messageStatisticsOverviewCollector;
    }
}
