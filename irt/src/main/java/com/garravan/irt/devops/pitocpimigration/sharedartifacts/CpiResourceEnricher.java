/*
 * Links a CPI resource to the latest PI object it came from and decides whether the PI side, the
 * CPI shared artifact, or both changed since they were last linked. The single public method first
 * looks up the latest non-deleted PI object by name and type for the PI agent and records it as
 * the resource's source. If the resource has a shared artifact that names a source PI object, it
 * compares PI external version ids and looks at the shared artifact's previous version to set the
 * resource's PI-updated and CPI-updated flags. It then sets the matching advice message. Problems
 * along the way are written both to the SLF4J log and to the shared migrationLogData, and then the
 * method returns early.
 */
package com.garravan.irt.devops.pitocpimigration.sharedartifacts;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.dto.CpiResource;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@ToString
@AllArgsConstructor
public class CpiResourceEnricher {

    private static final Logger log = LoggerFactory.getLogger(CpiResourceEnricher.class);
    private static final String DUAL_MAINTENANCE_MESSAGE = "Both PI object and CPI object were modified. It's a dual-maintenance case. Please select the most suitable mode: 'Reuse shared artifact', 'Overwrite shared artifact' or 'Create as local object'.";
    private static final String PI_OBJECT_OBJECTED_MESSAGE = "PI object was modified. Please select the most suitable mode: 'Reuse shared artifact', 'Overwrite shared artifact' or 'Create as local object'.";

    private final TrackedObjectDao trackedObjectDao;
    private final String piAgentId;
    private final String organizationId;
    private final boolean batchMode;
    private final MigrationLogData migrationLogData;

    public void enrichCpiResourceWithSourcePiObject(CpiResource cpiResource, String piObjectName, TrackedObjectType piTrackedObjectType) {
        // With no PI name or type there is nothing to look up, so the resource is left exactly as
        // it was. SharedArtifactRegistry depends on this when it passes nulls.
        if (piObjectName == null || piTrackedObjectType == null) {
            log.debug("enrichCpiResourceWithSourcePiObject is skipped because PI parameters are null. cpiResource: {}, piObjectName: {}, piTrackedObjectType: {}", cpiResource, piObjectName, piTrackedObjectType);
            return;
        }
        List<TrackedObject> piTrackedObjects = searchLatestPiTrackedObject(piObjectName, piTrackedObjectType);
        // Both zero and several matches end enrichment with a warning, and no source PI object is
        // set. Only a single unambiguous latest object goes on.
        if (piTrackedObjects.isEmpty()) {
            String errorMessage = String.format("Can't find latest not-deleted PI tracked objects for %s", piObjectName);
            log.error(errorMessage);
            MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.RESOURCES_HANDLING,
                    errorMessage,
                    cpiResource.getKey().getName()
            );
            return;
        } else if (piTrackedObjects.size() > 1) {
            String errorMessage = String.format("Found %d latest not-deleted PI tracked objects for %s: %s", piTrackedObjects.size(), piObjectName, piTrackedObjects);
            log.error(errorMessage);
            MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.RESOURCES_HANDLING,
                    errorMessage,
                    cpiResource.getKey().getName()
            );
            return;
        }
        TrackedObject latestPiTrackedObject = piTrackedObjects.get(0);
        CpiResource.SourcePiObjectShortInfo sourcePiObject = new CpiResource.SourcePiObjectShortInfo(latestPiTrackedObject);
        // The source is recorded before the shared-artifact checks, so a resource with no shared
        // artifact, or an unlinked one, still carries its PI source info.
        cpiResource.setSourcePiObject(sourcePiObject);
        CpiResource.SharedArtifactShortInfo cpiSharedArtifact = cpiResource.getSharedObject();
        if (cpiSharedArtifact == null) {
            log.debug("cpiSharedArtifact is null for cpiResource {}", cpiResource);
            return;
        }
        if (cpiSharedArtifact.getSourcePiTrackedObjectId() == null) {
            String errorMessage = String.format("Source PI object is not linked with shared artifact %s (%s)", cpiSharedArtifact.getName(), cpiSharedArtifact.getTrackedObjectType());
            log.warn(errorMessage);
            MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.RESOURCES_HANDLING,
                    errorMessage,
                    cpiResource.getKey().getName()
            );
            return;
        }
        TrackedObject sourcePiTrackedObjectLinkedWithSharedArtifact = trackedObjectDao.getById(
                cpiSharedArtifact.getSourcePiTrackedObjectId(),
                batchMode
        );
        // This is the only early exit logged as ERROR and not WARNING. The artifact points at a PI
        // id that the DAO cannot return.
        if (sourcePiTrackedObjectLinkedWithSharedArtifact == null) {
            String errorMessage = String.format(
                    "Source PI object is not found by '%s' for cpiSharedArtifact %s (%s)",
                    cpiSharedArtifact.getSourcePiTrackedObjectId(),
                    cpiSharedArtifact.getName(),
                    cpiSharedArtifact.getTrackedObjectType()
            );
            log.warn(errorMessage);

            MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.ERROR,
                    MigrationLogStage.RESOURCES_HANDLING,
                    errorMessage,
                    cpiResource.getKey().getName()
            );
            return;
        }
        // The link is current when the latest PI version has the same external version id as the
        // PI version the shared artifact was built from.
        boolean latestPiTrackedObjectIsLinkedWithLatestCpiSharedResource = latestPiTrackedObject.getExternalVersionId().equals(
                sourcePiTrackedObjectLinkedWithSharedArtifact.getExternalVersionId()
        );
        cpiResource.setLatestPiObjectIsLinkedWithLatestCpiSharedResource(latestPiTrackedObjectIsLinkedWithLatestCpiSharedResource);
        // The flags and the message are reset before they are worked out again. A resource object
        // that is enriched more than once then keeps no results from the previous pass.
        cpiResource.setPiObjectUpdated(false);
        cpiResource.setCpiObjectUpdated(false);
        cpiResource.setWarningMessage(null);
        // The PI side counts as updated only if the linked version is an older version in the same
        // group. For example, with group versions v1, v2 and v3 (v3 latest) and the artifact
        // linked to v2, v2 is in the previous list and the flag is set. If the linked id is
        // outside the group, the flag stays false.
        if (!latestPiTrackedObjectIsLinkedWithLatestCpiSharedResource) {
            List<String> previousSourcePiExternalVersionIds = getPreviousExternalVersionIds(
                    sourcePiObject.getId(),
                    sourcePiObject.getGroupId()
            );
            boolean previousPiTrackedObjectIsLinkedWithLatestCpiResource = previousSourcePiExternalVersionIds.contains(
                    sourcePiTrackedObjectLinkedWithSharedArtifact.getExternalVersionId()
            );
            if (previousPiTrackedObjectIsLinkedWithLatestCpiResource) {
                cpiResource.setPiObjectUpdated(true);
            }
        }
        // The CPI side counts as updated when the shared artifact has a previous version that
        // points to the same source PI id. The artifact then changed in CPI without being linked
        // to a new PI version.
        if (cpiSharedArtifact.getPreviousVersionId() != null) {
            TrackedObject previousSharedArtifact = trackedObjectDao.getById(
                    cpiSharedArtifact.getPreviousVersionId(),
                    batchMode
            );
            if (cpiSharedArtifact.getSourcePiTrackedObjectId().equals(previousSharedArtifact.getDeserializedAdditionalData().getSourcePiTrackedObjectId())) {
                cpiResource.setCpiObjectUpdated(true);
            }
        }
        // Both flags give the dual-maintenance advice, and a PI-only change gives the PI-modified
        // advice. A CPI-only change, or no change, leaves the warning message null and logs
        // nothing.
        if (cpiResource.isPiObjectUpdated()) {
            if (cpiResource.isCpiObjectUpdated()) {
                cpiResource.setWarningMessage(DUAL_MAINTENANCE_MESSAGE);
                MigrationLogger.addMessage(
                        migrationLogData,
                        MigrationLogType.ADVICE,
                        MigrationLogStage.RESOURCES_HANDLING,
                        DUAL_MAINTENANCE_MESSAGE,
                        cpiResource.getKey().getName()
                );
            } else {
                cpiResource.setWarningMessage(PI_OBJECT_OBJECTED_MESSAGE);
                MigrationLogger.addMessage(
                        migrationLogData,
                        MigrationLogType.ADVICE,
                        MigrationLogStage.RESOURCES_HANDLING,
                        PI_OBJECT_OBJECTED_MESSAGE,
                        cpiResource.getKey().getName()
                );
            }
        }
    }

    /**
     * The search is limited to the organization, the PI agent, and the single given type and name,
     * keeping only latest, non-deleted versions. More than one result means the name is ambiguous.
     */
    private List<TrackedObject> searchLatestPiTrackedObject(String piObjectName, TrackedObjectType piTrackedObjectType) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(piAgentId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(piTrackedObjectType));
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(piObjectName));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Gets the external version ids of every non-deleted version in the group except the one with
     * latestObjectId. The search has no agent or type filter, only organization and group. An
     * empty list means the group has no earlier versions, so the PI-updated flag cannot be set.
     */
    private List<String> getPreviousExternalVersionIds(String latestObjectId, String groupId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(groupId));
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(false);
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode).stream()
                .filter(trackedObject -> !trackedObject.getId().equals(latestObjectId))
                .map(TrackedObject::getExternalVersionId)
                .collect(Collectors.toList());
    }

}
