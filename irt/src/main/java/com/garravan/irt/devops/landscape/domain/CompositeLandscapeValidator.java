/*
 * Checks composite landscape create and update requests and the stored data they touch, throwing
 * IllegalArgumentException or LandscapeValidationException when a rule fails. Some checks only
 * inspect request fields. Others query stored landscapes, tracked object name mappings and
 * transports through the DAOs, passing the caller's organization id and batchMode flag to every
 * query. Reviewer and executor checks and replacement strategy parameter checks run per binary
 * landscape through the injected LandscapeValidator. The class keeps no state between calls except
 * its collaborators, and the methods return nothing: a normal return means the rule held.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectNameMappingSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.ctt.TrackedObjectNameAndType;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.devops.TrackedObjectNameMappingGroup;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.domain.exception.LandscapeValidationException;
import com.garravan.irt.devops.landscape.dto.request.CreateBinaryLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.CreateCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.UpdateBinaryLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.UpdateCompositeLandscapeRequest;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok builds a constructor taking the four final collaborator fields, so callers obtain a ready
 * validator with no further setup.
 */
@Slf4j
@DomainService
@RequiredArgsConstructor
public class CompositeLandscapeValidator {

    /**
     * Caps how many source object names each duplicate line lists. For example, seven sources
     * print the first five followed by ", ...".
     */
    private static final int MAX_NUMBER_OF_DUPLICATES_TO_SHOW = 5;

    /**
     * Used to look up landscapes by composite id and to collect landscape item definitions already
     * taken on a platform.
     */
    private final LandscapeDao landscapeDao;
    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;
    private final TransportDao transportDao;
    private final LandscapeValidator landscapeValidator;

    /**
     * Fails when no landscape of the organization carries the given composite landscape id.
     */
    public void requireThatCompositeLandscapeExists(String compositeLandscapeId, String organizationId, boolean batchMode) {
        if (!doesCompositeLandscapeExists(compositeLandscapeId, organizationId, batchMode)) {
            throw new IllegalArgumentException(String.format("Composite landscape id %s is not found in the database", compositeLandscapeId));
        }
    }

    /**
     * The inverse of the existence check above, used when a composite landscape id must still be
     * free.
     */
    public void requireThatCompositeLandscapeNotExists(String compositeLandscapeId, String organizationId, boolean batchMode) {
        if (doesCompositeLandscapeExists(compositeLandscapeId, organizationId, batchMode)) {
            throw new IllegalArgumentException(String.format("Composite landscape id %s is already found in the database", compositeLandscapeId));
        }
    }

    /**
     * Replication is only allowed when the request holds exactly one binary landscape. Two binary
     * requests with one of them replicating throw, while a single replicating binary request
     * passes.
     */
    public void requireThatCompositeLandscapeIsConsistentForReplicationIfEnabled(CreateCompositeLandscapeRequest request) {
        long countOfBinaryLandscapesWithEnabledReplication = request.getCreateBinaryLandscapeRequests().stream()
            .filter(CreateBinaryLandscapeRequest::isEnableReplication)
            .count();
        // Both conditions are needed. A request with many binary landscapes passes when none of
        // them enables replication.
        if (request.getCreateBinaryLandscapeRequests().size() > 1 && countOfBinaryLandscapesWithEnabledReplication > 0) {
            throw new IllegalArgumentException("Replication can be enabled only when composite landscape has 2 different environments, i.e. it should contain only one binary landscape");
        }
    }

    public void requireThatCompositeLandscapeIsConsistentForReplicationIfEnabled(UpdateCompositeLandscapeRequest request) {
        long countOfBinaryLandscapesWithEnabledReplication = request.getUpdateBinaryLandscapeRequests().stream()
            .filter(UpdateBinaryLandscapeRequest::isEnableReplication)
            .count();
        if (request.getUpdateBinaryLandscapeRequests().size() > 1 && countOfBinaryLandscapesWithEnabledReplication > 0) {
            throw new IllegalArgumentException("Replication can be enabled only when composite landscape has 2 different environments, i.e. it should contain only one binary landscape");
        }
        // This rule applies whatever the number of binary landscapes. Even a single binary
        // landscape may not enable replication and approval together.
        long countOfBinaryLandscapesWithEnabledReplicationAndApproval = request.getUpdateBinaryLandscapeRequests().stream()
            .filter(UpdateBinaryLandscapeRequest::isEnableReplication)
            .filter(UpdateBinaryLandscapeRequest::isRequireTransportApproval)
            .count();
        if (countOfBinaryLandscapesWithEnabledReplicationAndApproval > 0) {
            throw new IllegalArgumentException("It's not allowed to have replication and approval enabled together, but some landscapes in request have both configured");
        }
    }

    /**
     * Compares the landscape ids named in the update with the ids of the composite's stored
     * landscapes. Order is ignored, but each id must occur the same number of times on both sides.
     * For example, [a, b] matches [b, a], while [a, a] does not match [a, b].
     */
    public void requireThatLandscapeIdsInUpdateRequestMatchLandscapeIdsInCompositeLandscape(UpdateCompositeLandscapeRequest updateRequest,
                                                                                            CompositeLandscape existingCompositeLandscape) {
        List<String> landscapeIdsFromUpdateRequest = updateRequest.getUpdateBinaryLandscapeRequests().stream()
            .map(UpdateBinaryLandscapeRequest::getLandscapeId)
            .collect(Collectors.toList());
        List<String> landscapeIdsFromCompositeLandscape = existingCompositeLandscape.getLandscapes().stream()
            .map(AbstractEntity::getId)
            .collect(Collectors.toList());
        boolean landscapeIdsMatch = CollectionUtils.isEqualCollection(landscapeIdsFromUpdateRequest, landscapeIdsFromCompositeLandscape);
        if (!landscapeIdsMatch) {
            throw new IllegalArgumentException(String.format(
                "Request is invalid. Ids of binary landscapes from request (%s) don't match ids of binary landscapes related to composite landscape (%s)",
                String.join(", ", landscapeIdsFromUpdateRequest),
                String.join(", ", landscapeIdsFromCompositeLandscape)
            ));
        }
    }

    /**
     * Builds each source and target item definition from its item description and the system id of
     * its agent. Each definition is checked against the definitions already stored for landscapes
     * that belong to a composite landscape on the same platform in the organization. All failures
     * are gathered before one throw at the end.
     */
    public void requireLandscapeItemDefinitionUniqueness(CreateCompositeLandscapeRequest createCompositeLandscapeRequest,
                                                         Map<String, Agent> agentsRelatedToRequest,
                                                         boolean batchMode) {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "Landscape item definition uniqueness validation failed:\n");
        // Collecting into a set removes duplicate definitions, so the lookup below only answers
        // whether a definition is already in use anywhere on the platform.
        Set<String> existingLandscapeItemDefinitions = landscapeDao.searchByCriteria(
                LandscapeSearchCriteria.builder(createCompositeLandscapeRequest.getOrganizationId())
                    .platforms(Collections.singletonList(createCompositeLandscapeRequest.getPlatform()))
                    .compositeLandscapeIdIsNotEmpty(true)
                    .build(),
                batchMode
            ).stream()
            .flatMap(landscape -> landscape.getLandscapeItems().stream())
            .map(LandscapeItem::getLandscapeItemDefinition)
            .collect(Collectors.toSet());
        Predicate<String> landscapeItemDefinitionUniquenessCriteria = landscapeItemDefinition -> !existingLandscapeItemDefinitions.contains(landscapeItemDefinition);
        // The agent map must hold both the source and target agent id of every binary request. A
        // missing agent makes get return null, and reading its system id then fails.
        createCompositeLandscapeRequest.getCreateBinaryLandscapeRequests().forEach(createBinaryLandscapeRequest -> {
            String sourceLandscapeItemDefinition = LandscapeItem.createLandscapeItemDefinition(
                createBinaryLandscapeRequest.getSourceItemDescription(),
                agentsRelatedToRequest.get(createBinaryLandscapeRequest.getSourceAgentId()).getSystemId()
            );
            String targetLandscapeItemDefinition = LandscapeItem.createLandscapeItemDefinition(
                createBinaryLandscapeRequest.getTargetItemDescription(),
                agentsRelatedToRequest.get(createBinaryLandscapeRequest.getTargetAgentId()).getSystemId()
            );
            validator.requireObjectMatchesCriteria(
                sourceLandscapeItemDefinition,
                landscapeItemDefinitionUniquenessCriteria,
                String.format(
                    "landscape %s: source landscape item definition %s in request is not unique and already defined in another landscape",
                    createBinaryLandscapeRequest.getName(),
                    sourceLandscapeItemDefinition
                )
            );
            validator.requireObjectMatchesCriteria(
                targetLandscapeItemDefinition,
                landscapeItemDefinitionUniquenessCriteria,
                String.format(
                    "landscape %s: target landscape item definition %s in request is not unique and already defined in another landscape",
                    createBinaryLandscapeRequest.getName(),
                    targetLandscapeItemDefinition
                )
            );
        });
        // Raises the collected messages together, so a request with several clashing items reports
        // all of them at once.
        validator.throwIfAtLeastOneErrorRegistered();
    }

    /**
     * Checks, for each landscape position, that no two objects end up with the same target name
     * and type. The landscapes are counted from 1, and the object info at that index is grouped.
     * Each duplicate is reported with the names its objects had at the previous index. All
     * landscapes are reported in one exception.
     */
    public void requireThatCompositeLandscapeDontHaveDuplicateTechnicalNames(List<ObjectAcrossTheBranchOfCompositeLandscape> objectsAcrossTheBranchOfCompositeLandscape,
                                                                             List<Landscape> landscapes) {
        // The list is copied because removeAll below shrinks it, and that removal must not reach
        // the caller's list.
        objectsAcrossTheBranchOfCompositeLandscape = new ArrayList<>(objectsAcrossTheBranchOfCompositeLandscape);
        List<String> compositeLandscapeValidationErrors = new ArrayList<>();
        // Indexes run from 1 to landscapes.size(), because index landscapeIndex - 1 is read as the
        // source side of each step. The landscape shown in the message is
        // landscapes.get(landscapeIndex - 1).
        for (int landscapeIndex = 1; landscapeIndex <= landscapes.size(); landscapeIndex++) {
            Map<TrackedObjectNameAndType, List<ObjectAcrossTheBranchOfCompositeLandscape>> trackedObjectNameAndTypeMap = new HashMap<>();
            Set<TrackedObjectNameAndType> trackedObjectNameAndTypeDuplicates = new HashSet<>();
            for (ObjectAcrossTheBranchOfCompositeLandscape objectAcrossTheBranchOfCompositeLandscape : objectsAcrossTheBranchOfCompositeLandscape) {
                TrackedObjectShortInfo trackedObjectInfo = objectAcrossTheBranchOfCompositeLandscape.getTrackedObjectInfo(landscapeIndex);
                TrackedObjectNameAndType trackedObjectNameAndType = new TrackedObjectNameAndType(
                    trackedObjectInfo.getName(),
                    trackedObjectInfo.getTrackedObjectType()
                );
                // A key is marked as duplicate on its second occurrence, but every object is still
                // added to the map. The list for a duplicate key therefore holds all objects
                // mapped to it, including the first one.
                if (trackedObjectNameAndTypeMap.containsKey(trackedObjectNameAndType)) {
                    trackedObjectNameAndTypeDuplicates.add(trackedObjectNameAndType);
                }
                trackedObjectNameAndTypeMap
                    .computeIfAbsent(trackedObjectNameAndType, k -> new ArrayList<>())
                    .add(objectAcrossTheBranchOfCompositeLandscape);
            }
            if (!CollectionUtils.isEmpty(trackedObjectNameAndTypeDuplicates)) {
                Landscape landscape = landscapes.get(landscapeIndex - 1);
                List<String> landscapeValidationErrors = new ArrayList<>();
                StringBuilder landscapeValidationErrorsBuilder = new StringBuilder();
                landscapeValidationErrorsBuilder.append(landscape.getName()).append(":\n");
                for (TrackedObjectNameAndType trackedObjectNameAndTypeDuplicate : trackedObjectNameAndTypeDuplicates) {
                    List<ObjectAcrossTheBranchOfCompositeLandscape> objectsRelatedToTheDuplicate = trackedObjectNameAndTypeMap.get(trackedObjectNameAndTypeDuplicate);
                    List<String> sourceNames = new ArrayList<>();
                    for (ObjectAcrossTheBranchOfCompositeLandscape objectRelatedToTheDuplicate : objectsRelatedToTheDuplicate) {
                        // Sources come from the previous index. For example, objects A, B and C at
                        // index 0 mapped to X, X and Y at index 1 give the line "[type] X. Mapped
                        // from 2 objects: A, B".
                        sourceNames.add(objectRelatedToTheDuplicate.getTrackedObjectInfo(landscapeIndex - 1).getName());
                    }

                    StringBuilder oneLineErrorBuilder = new StringBuilder();
                    oneLineErrorBuilder.append("[").append(trackedObjectNameAndTypeDuplicate.getTrackedObjectType()).append("] ");
                    oneLineErrorBuilder.append(trackedObjectNameAndTypeDuplicate.getName()).append(". ");
                    oneLineErrorBuilder.append("Mapped from ").append(sourceNames.size()).append(" objects: ");
                    int toIndex = Math.min(sourceNames.size(), MAX_NUMBER_OF_DUPLICATES_TO_SHOW);
                    oneLineErrorBuilder.append(StringUtils.join(sourceNames.subList(0, toIndex), ", "));
                    if (sourceNames.size() > MAX_NUMBER_OF_DUPLICATES_TO_SHOW) {
                        oneLineErrorBuilder.append(", ...");
                    }
                    landscapeValidationErrors.add(oneLineErrorBuilder.toString());
                    // Objects already reported are dropped, so at the next landscape position only
                    // C from the example above is checked. This keeps one naming collision from
                    // being reported again further along the branch.
                    objectsAcrossTheBranchOfCompositeLandscape.removeAll(objectsRelatedToTheDuplicate);
                }
                landscapeValidationErrorsBuilder.append(StringUtils.join(landscapeValidationErrors, ";\n"));
                compositeLandscapeValidationErrors.add(landscapeValidationErrorsBuilder.toString());
            }
        }
        // Messages from all landscapes are joined with blank lines, and the exception is thrown
        // only after every position has been examined.
        if (CollectionUtils.isNotEmpty(compositeLandscapeValidationErrors)) {
            throw new LandscapeValidationException(String.format(
                "Duplicated target object names were detected during validation of mapping parameters.\n\n%s",
                StringUtils.join(compositeLandscapeValidationErrors, "\n\n")
            ));
        }
    }


    /**
     * Checks stored data rather than the request. For each group's target mapping, it runs one
     * query for existing mappings with the same landscape item id, object name and object type.
     * Any stored match counts as a duplicate.
     */
    public void requireThatCompositeLandscapeDontHaveDuplicateTechnicalNames(List<TrackedObjectNameMappingGroup> trackedObjectNameMappingGroups,
                                                                             String organizationId, boolean batchMode) {
        List<TrackedObjectNameMapping> alreadyExistentTrackedObjectNameMappings = new ArrayList<>();
        trackedObjectNameMappingGroups.stream()
            .map(TrackedObjectNameMappingGroup::getTargetMapping)
            .forEach(trackedObjectNameMapping -> {
                List<TrackedObjectNameMapping> objectNameMappingsForCurrentLandscape = trackedObjectNameMappingDao.searchByCriteria(
                    TrackedObjectNameMappingSearchCriteria.builder(organizationId)
                        .landscapeItemIds(Collections.singletonList(trackedObjectNameMapping.getLandscapeItemId()))
                        .objectNames(Collections.singletonList(trackedObjectNameMapping.getObjectName()))
                        .objectTypes(Collections.singletonList(trackedObjectNameMapping.getObjectType()))
                        .build(),
                    batchMode
                );
                alreadyExistentTrackedObjectNameMappings.addAll(objectNameMappingsForCurrentLandscape);
            });
        if (CollectionUtils.isNotEmpty(alreadyExistentTrackedObjectNameMappings)) {
            // Each clash is rendered by getTrackedObjectNameMappingShortInfo so the message names
            // the landscape item and correlation id of the stored mapping.
            List<String> alreadyExistentTrackedObjectNameMappingsShortInfo = alreadyExistentTrackedObjectNameMappings.stream()
                .map(this::getTrackedObjectNameMappingShortInfo)
                .collect(Collectors.toList());
            throw new LandscapeValidationException(
                "Duplicated target object names were detected during validation of mapping parameters: ",
                StringUtils.join(alreadyExistentTrackedObjectNameMappingsShortInfo)
            );
        }
    }

    /**
     * The transports are checked only for binary landscapes whose approval setting would change.
     * Each requested landscape id must be present in the composite, or existingLandscape is null.
     * The id-matching check above enforces this.
     */
    public void requireThatLandscapeDoesntHaveTransportsDependentOnApprove(UpdateCompositeLandscapeRequest updateRequest,
                                                                           CompositeLandscape existingCompositeLandscape,
                                                                           boolean batchMode) {
        Map<String, Landscape> existingLandscapeMap = Utils.buildIdToObjectMap(existingCompositeLandscape.getLandscapes(), AbstractEntity::getId);
        List<String> technicalTransportIds = new ArrayList<>();
        for (UpdateBinaryLandscapeRequest updateBinaryLandscapeRequest : updateRequest.getUpdateBinaryLandscapeRequests()) {
            Landscape existingLandscape = existingLandscapeMap.get(updateBinaryLandscapeRequest.getLandscapeId());
            // Approval counts as on when either the landscape flag or its first target item's flag
            // is set. For example, landscape false with item true gives true. A request for false
            // then differs, so its transports are searched.
            boolean existingLandscapeRequiresApproval = existingLandscape.isRequireTransportApproval() || existingLandscape.getFirstTargetLandscapeItem().isRequireApproval();
            boolean needToCheckTransports = !Objects.equals(existingLandscapeRequiresApproval, updateBinaryLandscapeRequest.isRequireTransportApproval());
            if (needToCheckTransports) {
                TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(updateRequest.getOrganizationId());
                transportSearchCriteria.setLandscapeId(updateBinaryLandscapeRequest.getLandscapeId());
                // Transports in any of these three states block the change. Their technical ids
                // from all changed landscapes are gathered into a single error.
                transportSearchCriteria.setTransportStatuses(new HashSet<>(Arrays.asList(
                    TransportStatus.WAITING_FOR_APPROVAL,
                    TransportStatus.IN_PROGRESS,
                    TransportStatus.CREATED
                )));
                List<Transport> transports = transportDao.searchByCriteriaWithoutLandscapes(transportSearchCriteria, batchMode);
                technicalTransportIds.addAll(Utils.getValuesList(transports, Transport::getTechnicalTransportId));
            }
        }
        if (CollectionUtils.isNotEmpty(technicalTransportIds)) {
            throw new LandscapeValidationException(String.format(
                "It is not possible to change transport approval value because the following transports are in WAITING_FOR_APPROVAL, IN_PROGRESS or CREATED state:\n %s",
                StringUtils.join(technicalTransportIds, ", ")));
        }
    }

    /**
     * Landscapes that require no approval, at the landscape or first target item level, are
     * skipped. For the others, transports in progress block the change. Transports waiting for
     * approval also block it when the landscape saves transport configuration before approval.
     */
    public void requireThatLandscapesDoesntHaveApprovedTransports(List<Landscape> landscapes, boolean batchMode) {
        Map<String, List<Transport>> landscapeNameToTransports = new HashMap<>();
        for (Landscape landscape : landscapes) {
            if (!landscape.isRequireTransportApproval() && !landscape.getFirstTargetLandscapeItem().isRequireApproval()) {
                continue;
            }
            TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(landscape.getOrganizationId());
            transportSearchCriteria.setLandscapeId(landscape.getId());
            Set<TransportStatus> transportStatuses = new HashSet<>();
            transportStatuses.add(TransportStatus.IN_PROGRESS);
            if (landscape.getDeserializedAdditionalData().isSaveTransportConfigurationBeforeApproval()) {
                transportStatuses.add(TransportStatus.WAITING_FOR_APPROVAL);
            }
            transportSearchCriteria.setTransportStatuses(transportStatuses);
            List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
            if (CollectionUtils.isNotEmpty(transports)) {
                // Keys are landscape names. Two landscapes with the same name keep only the later
                // one's transports, and HashMap order leaves the order of lines in the message
                // unspecified.
                landscapeNameToTransports.put(landscape.getName(), transports);
            }
        }

        // The message prefix is built even when nothing was found, but an exception is raised only
        // for a non-empty map.
        StringBuilder errorMessageBuilder = new StringBuilder("Some transports are approved or waiting for approval for old parameter mapping rules:\n");
        if (MapUtils.isNotEmpty(landscapeNameToTransports)) {
            for (Map.Entry<String, List<Transport>> entry : landscapeNameToTransports.entrySet()) {
                errorMessageBuilder.append(entry.getKey()).append(": ");
                errorMessageBuilder.append(StringUtils.join(Utils.getValuesList(entry.getValue(), Transport::getTechnicalTransportId), ", "));
                errorMessageBuilder.append("\n");
            }
            throw new LandscapeValidationException(errorMessageBuilder.toString());
        }
    }

    /**
     * Each binary update is validated against the system description of the first landscape item
     * of its stored landscape. The landscape must be present in the composite and have at least
     * one item. Collectors.toMap throws IllegalStateException if the composite lists the same
     * landscape id twice.
     */
    public void requireThatAllParameterValuesOfSourceSystemAreNotEmpty(UpdateCompositeLandscapeRequest updateRequest,
                                                                       CompositeLandscape compositeLandscape) {
        Map<String, Landscape> landscapeIdToLandscapeMap = compositeLandscape.getLandscapes().stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
        updateRequest.getUpdateBinaryLandscapeRequests().forEach(
            request -> landscapeValidator.validateReplacementStrategyParameters(request.getReplacementStrategyParameters(),
                landscapeIdToLandscapeMap.get(request.getLandscapeId()).getLandscapeItems().get(0).getSystemDescription()));
    }

    /**
     * Delegates per binary landscape, passing the access restriction, approval flag, reviewer
     * emails and developers so the shared LandscapeValidator applies its reviewer rule.
     */
    public void requireThatTransportReviewerIsAlsoLandscapeDeveloper(UpdateCompositeLandscapeRequest updateRequest) {
        updateRequest.getUpdateBinaryLandscapeRequests().forEach(request ->
            landscapeValidator.validateTransportReviewers(request.isRestrictAccess(), request.isRequireTransportApproval(),
                request.getTransportReviewerEmails(), request.getLandscapeDevelopers()));
    }

    /**
     * Same per-landscape delegation as the reviewer check, but with the execution restriction flag
     * and executor emails.
     */
    public void requireThatTransportExecutorIsAlsoLandscapeDeveloper(UpdateCompositeLandscapeRequest updateRequest) {
        updateRequest.getUpdateBinaryLandscapeRequests().forEach(request ->
            landscapeValidator.validateTransportExecutors(request.isRestrictAccess(), request.isRestrictExecution(),
                request.getTransportExecutorEmails(), request.getLandscapeDevelopers()));
    }

    /**
     * Create-request counterpart of the reviewer check, applied to every binary landscape in the
     * request.
     */
    public void requireThatTransportReviewerIsAlsoLandscapeDeveloper(CreateCompositeLandscapeRequest createRequest) {
        createRequest.getCreateBinaryLandscapeRequests().forEach(request ->
            landscapeValidator.validateTransportReviewers(request.isRestrictAccess(), request.isRequireTransportApproval(),
                request.getTransportReviewerEmails(), request.getLandscapeDevelopers()));
    }

    /**
     * Create-request counterpart of the executor check, applied to every binary landscape in the
     * request.
     */
    public void requireThatTransportExecutorIsAlsoLandscapeDeveloper(CreateCompositeLandscapeRequest createRequest) {
        createRequest.getCreateBinaryLandscapeRequests().forEach(request ->
            landscapeValidator.validateTransportExecutors(request.isRestrictAccess(), request.isRestrictExecution(),
                request.getTransportExecutorEmails(), request.getLandscapeDevelopers()));
    }

    /**
     * A composite landscape exists when at least one landscape of the organization carries its id.
     * No separate composite record is consulted.
     */
    private boolean doesCompositeLandscapeExists(String compositeLandscapeId, String organizationId, boolean batchMode) {
        return CollectionUtils.isNotEmpty(landscapeDao.searchByCriteria(
            LandscapeSearchCriteria.builder(organizationId)
                .compositeLandscapeIds(Collections.singletonList(compositeLandscapeId))
                .compositeLandscapeIdIsNotEmpty(true)
                .build(),
            batchMode
        ));
    }

    /**
     * Produces one line per stored mapping, in the form "[type] name: landscapeItemId = …,
     * correlationId = …".
     */
    private String getTrackedObjectNameMappingShortInfo(TrackedObjectNameMapping trackedObjectNameMapping) {
        return String.format(
            "[%s] %s: landscapeItemId = %s, correlationId = %s",
            trackedObjectNameMapping.getObjectType(),
            trackedObjectNameMapping.getObjectName(),
            trackedObjectNameMapping.getLandscapeItemId(),
            trackedObjectNameMapping.getCorrelationId()
        );
    }
}
