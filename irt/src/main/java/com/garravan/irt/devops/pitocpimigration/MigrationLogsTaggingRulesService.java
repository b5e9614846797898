/*
 * Gathers the tracked objects that belong to a PI integration object or to an operation mapping,
 * then writes one INFO migration log entry for each tagging-rule tag found on them. Both public
 * entry points run the same three steps. First they walk the child tree, filling an ordered set of
 * objects plus lists of external message and archive program ids. Next they look up the external
 * definitions and imported archives that are parents of those ids and add them to the set. Finally
 * they initialize tags on the whole set and log the tagging-rule tags. Each call builds its own
 * accumulators and passes them down the private helpers. Any exception is caught and becomes a
 * single WARNING entry instead of reaching the caller.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.ctt.tag.TagScope;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MigrationLogsTaggingRulesService {

    private static final Logger log = LoggerFactory.getLogger(MigrationLogsTaggingRulesService.class);

    private final TrackedObjectDao trackedObjectDao;
    /**
     * Used for two things: loading the extra parent objects by id, and initializing tags on every
     * collected object before those tags are read.
     */
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;

    /**
     * The qualifier selects the facade bean registered under the name "trackedObjectsService".
     */
    public MigrationLogsTaggingRulesService(@Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
                                            TrackedObjectDao trackedObjectDao) {
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.trackedObjectDao = trackedObjectDao;
    }

    /**
     * The receiver determination's own tracked object is included only when the integration object
     * has that type. The given ICO or interface determination objects and their direct children
     * are always included. Operation mapping children are expanded further through the shared
     * helper.
     */
    public void addInformationAboutTaggingRuleTagsRelatedToIntegrationObjectAndItsChildren(
        MigrationLogData migrationLogData,
        IntegrationObject integrationObject,
        List<TrackedObject> icoOrInterfaceDeterminationTrackedObjects
    ) {
        log.debug(
            "#addInformationAboutTaggingRuleTagsRelatedToIntegrationObjectAndItsChildren, integrationObject: {}, icoOrInterfaceDeterminationTrackedObjects: {}",
            integrationObject,
            icoOrInterfaceDeterminationTrackedObjects
        );
        // Catches every Exception, including failures from DAO or facade calls, and does not
        // rethrow it. A failure leaves a WARNING whose subject is the integration object's title,
        // and any tagging-rule entries for this call are skipped if the failure happens before
        // logging starts.
        try {
            // LinkedHashSet keeps the objects in discovery order, so log entries follow the
            // traversal. It also skips an object already present under TrackedObject's equality
            // when that object is reached through more than one parent.
            Set<TrackedObject> allTrackedObjects = new LinkedHashSet<>();
            List<String> externalMessageIds = new ArrayList<>();
            List<String> archiveProgramIds = new ArrayList<>();
            collectObjectsForTaggingRulesProcessing(allTrackedObjects, externalMessageIds, archiveProgramIds, icoOrInterfaceDeterminationTrackedObjects, integrationObject);
            // Must run after the tree walk, because the walk is what fills the two id lists used
            // for the parent lookups.
            collectExternalDefinitionsAndImportedArchivesForTaggingRulesProcessing(allTrackedObjects, externalMessageIds, archiveProgramIds, integrationObject.getOrganizationId());
            addTaggingRulesMigrationLogs(migrationLogData, allTrackedObjects, integrationObject.getOrganizationId());
        } catch (Exception ex) {
            log.error("Can't add tagging rules migration logs", ex);
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.WARNING,
                MigrationLogStage.TAGGING_RULES,
                String.format("Can't add tagging rules migration logs: %s", ExceptionUtils.getMessage(ex)),
                integrationObject.getTitle()
            );
        }
    }

    /**
     * The operation mapping itself is never added to the set. Only its message mapping and archive
     * program children, their children, and the parents found for them are logged. On failure, the
     * WARNING subject is the mapping's name.
     */
    public void addInformationAboutTaggingRuleTagsRelatedToOperationMappingAndItsChildren(
        MigrationLogData migrationLogData,
        TrackedObject operationMappingTrackedObject
    ) {
        log.debug("#addInformationAboutTaggingRuleTagsRelatedToOperationMappingAndItsChildren, operationMappingTrackedObject: {}", operationMappingTrackedObject);
        try {
            Set<TrackedObject> allTrackedObjects = new LinkedHashSet<>();
            List<String> externalMessageIds = new ArrayList<>();
            List<String> archiveProgramIds = new ArrayList<>();
            collectOperationMappingChildrenForTaggingRulesProcessing(allTrackedObjects, externalMessageIds, archiveProgramIds, operationMappingTrackedObject);
            collectExternalDefinitionsAndImportedArchivesForTaggingRulesProcessing(allTrackedObjects, externalMessageIds, archiveProgramIds, operationMappingTrackedObject.getOrganizationId());
            addTaggingRulesMigrationLogs(migrationLogData, allTrackedObjects, operationMappingTrackedObject.getOrganizationId());
        } catch (Exception ex) {
            log.error("Can't add information about tagging rule tags to migration logs", ex);
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.WARNING,
                MigrationLogStage.TAGGING_RULES,
                String.format("Can't add tagging rules migration logs: %s", ExceptionUtils.getMessage(ex)),
                operationMappingTrackedObject.getName()
            );
        }
    }

    private void collectObjectsForTaggingRulesProcessing(
        Set<TrackedObject> allTrackedObjects,
        List<String> externalMessageIds,
        List<String> archiveProgramIds,
        List<TrackedObject> icoOrInterfaceDeterminationTrackedObjects,
        IntegrationObject integrationObject
    ) {
        // A receiver determination stores its tracked object id in the PRO object data's
        // additional data. That object is loaded and placed first, so its tags lead the log. If
        // any link in that chain is missing, the resulting exception becomes the caller's WARNING.
        if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(integrationObject.getObjectType())) {
            TrackedObject receiverDeterminationObject = trackedObjectDao.getById(integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getTrackedObjectId());
            allTrackedObjects.add(receiverDeterminationObject);
        }
        for (TrackedObject icoOrInterfaceDeterminationTrackedObject : icoOrInterfaceDeterminationTrackedObjects) {
            allTrackedObjects.add(icoOrInterfaceDeterminationTrackedObject);
            // Every direct child is added. Only OPERATION_MAPPING children are expanded one level
            // deeper.
            for (TrackedObject icoOrInterfaceDeterminationChild : icoOrInterfaceDeterminationTrackedObject.getChildObjects()) {
                allTrackedObjects.add(icoOrInterfaceDeterminationChild);
                if (!TrackedObjectType.OPERATION_MAPPING.equals(icoOrInterfaceDeterminationChild.getObjectType())) {
                    continue;
                }

                collectOperationMappingChildrenForTaggingRulesProcessing(allTrackedObjects, externalMessageIds, archiveProgramIds, icoOrInterfaceDeterminationChild);
            }
        }
    }

    private void collectOperationMappingChildrenForTaggingRulesProcessing(
        Set<TrackedObject> allTrackedObjects,
        List<String> externalMessageIds,
        List<String> archiveProgramIds,
        TrackedObject operationMapping
    ) {
        // Children of any type other than MESSAGE_MAPPING or ARCHIVE_PROGRAM are skipped together
        // with their whole subtree.
        for (TrackedObject mappingProgram : operationMapping.getChildObjects()) {
            if (!Arrays.asList(TrackedObjectType.MESSAGE_MAPPING, TrackedObjectType.ARCHIVE_PROGRAM).contains(mappingProgram.getObjectType())) {
                continue;
            }

            allTrackedObjects.add(mappingProgram);

            // Archive program ids are recorded so that the imported archives containing them can
            // be looked up later.
            if (TrackedObjectType.ARCHIVE_PROGRAM.equals(mappingProgram.getObjectType())) {
                archiveProgramIds.add(mappingProgram.getId());
            }

            // Every child of a mapping program is added, whatever its type. Only EXTERNAL_MESSAGE
            // ids are kept for the parent lookup. Because these are lists, an id repeats if the
            // same program appears under two mappings.
            for (TrackedObject mappingProgramChild : mappingProgram.getChildObjects()) {
                allTrackedObjects.add(mappingProgramChild);
                if (TrackedObjectType.EXTERNAL_MESSAGE.equals(mappingProgramChild.getObjectType())) {
                    externalMessageIds.add(mappingProgramChild.getId());
                }
            }
        }
    }

    private void collectExternalDefinitionsAndImportedArchivesForTaggingRulesProcessing(
        Set<TrackedObject> allTrackedObjects,
        List<String> externalMessageIds,
        List<String> archiveProgramIds,
        String organizationId
    ) {
        // One lookup per id list, each restricted to a single parent type: external definitions
        // for the external messages, imported archives for the archive programs.
        Map<String, List<TrackedObjectShortInfo>> externalMessageIdToExternalDefinitions = trackedObjectDao.getChildIdToParentsMap(externalMessageIds, Collections.singletonList(TrackedObjectType.EXTERNAL_DEFINITION));
        Map<String, List<TrackedObjectShortInfo>> archiveProgramIdToImportedArchives = trackedObjectDao.getChildIdToParentsMap(archiveProgramIds, Collections.singletonList(TrackedObjectType.IMPORTED_ARCHIVE));
        // Flattens the parents from both maps into one id list. A parent shared by two children
        // appears twice. For example, if external messages E1 and E2 both sit under definition D,
        // the list holds D's id twice.
        List<String> parentObjectIds = Stream.concat(
            externalMessageIdToExternalDefinitions.values().stream().flatMap(Collection::stream),
            archiveProgramIdToImportedArchives.values().stream().flatMap(Collection::stream)
        ).map(GeneralShortInfo::getId).collect(Collectors.toList());

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(parentObjectIds);
        trackedObjectSearchCriteria.setIsLastObjects(false);
        // Loads the full parent objects by id within the organization. Adding them to the set then
        // skips any that equal an object already collected.
        List<TrackedObject> additionalParents = trackedObjectsServiceFacade.searchByCriteria(trackedObjectSearchCriteria, false, false);
        allTrackedObjects.addAll(additionalParents);
    }

    private void addTaggingRulesMigrationLogs(MigrationLogData migrationLogData, Set<TrackedObject> allTrackedObjects, String organizationId) {
        // Tags are initialized once for the whole set before the per-object pass reads them. The
        // set is copied into a list for the facade call.
        trackedObjectsServiceFacade.initTags(new ArrayList<>(allTrackedObjects), organizationId, false);
        for (TrackedObject allTrackedObject : allTrackedObjects) {
            addTaggingRulesMigrationLogs(migrationLogData, allTrackedObject);
        }
    }

    /**
     * Only tags whose scope is TAGGING_RULE produce an entry. The message is the tag name, with "
     * - " and the description appended only when the description is non-empty (null counts as
     * empty). For example, tag "PII" with description "Personal data" gives "PII - Personal data",
     * and the entry's subject is the tracked object's name.
     */
    private void addTaggingRulesMigrationLogs(MigrationLogData migrationLogData, TrackedObject trackedObject) {
        trackedObject.getTags().stream()
            .filter(tag -> TagScope.TAGGING_RULE.equals(tag.getTagScope()))
            .forEach(tag -> {
                StringBuilder messageBuilder = new StringBuilder(tag.getName());
                if (StringUtils.isNotEmpty(tag.getDescription())) {
                    messageBuilder.append(" - ").append(tag.getDescription());
                }
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.INFO,
                    MigrationLogStage.TAGGING_RULES,
                    messageBuilder.toString(),
                    trackedObject.getName()
                );
            });
    }
}
