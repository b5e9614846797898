/*
 * Creates and updates composite landscapes by having the manager build and validate a command
 * object, then, unless the request is a preview, writing the command's tags, tag links,
 * landscapes, landscape items, binary links and tracked object name mappings through the DAOs.
 * Create and update each run in one transaction, so an unchecked exception from a later write
 * rolls back the earlier writes of the same call. The response is assembled from the command
 * whether or not it was executed, so a preview returns the same content a real run would report.
 * The batchMode flag goes unchanged to the manager and to every DAO call.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeDefaultParameterMappingRulesGenerator;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeManager;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeSearchService;
import com.garravan.irt.devops.landscape.domain.CreateCompositeLandscapeCommand;
import com.garravan.irt.devops.landscape.domain.UpdateCompositeLandscapeCommand;
import com.garravan.irt.devops.landscape.dto.request.CreateCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.UpdateCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.response.CreateCompositeLandscapeResponse;
import com.garravan.irt.devops.landscape.dto.response.DefaultParameterMappingRules;
import com.garravan.irt.devops.landscape.dto.response.UpdateCompositeLandscapeResponse;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class CompositeLandscapeManagementService {

    private final LandscapeDao landscapeDao;
    private final TagDao tagDao;
    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;
    private final LandscapeService landscapeService;
    private final CompositeLandscapeSearchService compositeLandscapeSearchService;
    private final CompositeLandscapeManager compositeLandscapeManager;
    private final CompositeLandscapeDefaultParameterMappingRulesGenerator compositeLandscapeDefaultParameterMappingRulesGenerator;
    /**
     * Used only on the create path, to publish the events the command carries once all its inserts
     * have been issued.
     */
    private final ApplicationEventPublisher eventPublisher;

    @Transactional
    public CreateCompositeLandscapeResponse createCompositeLandscape(
            CreateCompositeLandscapeRequest request,
            boolean batchMode
    ) {
        log.debug("#createCompositeLandscape(CreateCompositeLandscapeRequest request, boolean batchMode): {}, {}", request, batchMode);
        // Preparation and validation run before the preview check, so a preview request fails on
        // the same validation errors as a real one.
        CreateCompositeLandscapeCommand createCompositeLandscapeCommand = compositeLandscapeManager.prepareAndValidateCompositeLandscapeForCreation(request, batchMode);
        // Preview mode skips only the writes and, for create, the event publishing; everything
        // else in this method runs either way.
        if (!request.isPreviewMode()) {
            executeCreateCompositeLandscapeCommand(createCompositeLandscapeCommand, batchMode);
        }
        // The response reports what the command planned to create, not rows read back from the
        // database.
        CreateCompositeLandscapeResponse createCompositeLandscapeResponse = CreateCompositeLandscapeResponse.builder()
                .createdCompositeLandscape(createCompositeLandscapeCommand.getCompositeLandscapeToCreate())
                .objectNameMappingAcrossTheCompositeLandscape(createCompositeLandscapeCommand.getObjectsAcrossTheBranchOfCompositeLandscape())
                .createdLandscapeItemTechnicalTags(createCompositeLandscapeCommand.getTechnicalTagsToCreate())
                .build();
        log.trace("createCompositeLandscapeResponse: {}", createCompositeLandscapeResponse);
        return createCompositeLandscapeResponse;
    }

    @Transactional
    public UpdateCompositeLandscapeResponse updateCompositeLandscape(
            UpdateCompositeLandscapeRequest request,
            boolean batchMode
    ) {
        log.debug("#updateCompositeLandscape(CreateCompositeLandscapeRequest request, boolean batchMode): {}, {}", request, batchMode);
        // As with create, validation happens even for previews, and the command decides which
        // reinitialization steps the execution below performs.
        UpdateCompositeLandscapeCommand updateCompositeLandscapeCommand = compositeLandscapeManager.prepareAndValidateCompositeLandscapeForUpdate(request, batchMode);
        if (!request.isPreviewMode()) {
            executeUpdateCompositeLandscapeCommand(updateCompositeLandscapeCommand, batchMode);
        }
        UpdateCompositeLandscapeResponse updateCompositeLandscapeResponse = UpdateCompositeLandscapeResponse.builder()
                .updatedCompositeLandscape(updateCompositeLandscapeCommand.getCompositeLandscapeToUpdate())
                .objectNameMappingAcrossTheCompositeLandscape(
                        updateCompositeLandscapeCommand.isRequiresObjectNameMappingReinitialization() ?
                                updateCompositeLandscapeCommand.getNewObjectsAcrossTheBranchOfCompositeLandscape() :
                                updateCompositeLandscapeCommand.getExistentObjectsAcrossTheBranchOfCompositeLandscape()
                )
                .landscapeItemTechnicalTags(updateCompositeLandscapeCommand.getTechnicalTagsToCreate())
                .build();
        log.trace("createCompositeLandscapeResponse: {}", updateCompositeLandscapeResponse);
        return updateCompositeLandscapeResponse;
    }

    /**
     * Performs no DAO writes here and is not marked transactional; it only validates the request
     * and delegates rule generation.
     */
    public List<DefaultParameterMappingRules> generateDefaultParameterMappingRules(
            GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest request
    ) {
        log.debug("#generateDefaultParameterMappingRules(GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest request): {}", request);
        // Validation runs before the generator is called, so the generator only receives
        // environments and platform from a request that has passed its own check.
        request.validate();
        return compositeLandscapeDefaultParameterMappingRulesGenerator.generateDefaultParameterMappingRules(
                request.getEnvironments(), request.getPlatform()
        );
    }

    /**
     * Order matters: tags before their links because each link names a tag id, each landscape
     * before its items, all landscapes before the binary links that name predecessor and successor
     * landscape ids, and events only after every insert has been issued.
     */
    private void executeCreateCompositeLandscapeCommand(CreateCompositeLandscapeCommand createCompositeLandscapeCommand, boolean batchMode) {
        createCompositeLandscapeCommand.getTechnicalTagsToCreate().forEach(tag -> tagDao.insert(tag, batchMode));
        createCompositeLandscapeCommand.getTechnicalTagLinksToCreate().forEach(
                tagToTrackedObjectGroupLink -> tagDao.insertTagToTrackedObjectGroupLink(
                        tagToTrackedObjectGroupLink.getTagId(),
                        tagToTrackedObjectGroupLink.getTrackedObjectGroupId(),
                        batchMode
                )
        );
        createCompositeLandscapeCommand.getCompositeLandscapeToCreate().getLandscapes().forEach(
                landscape -> {
                    landscapeDao.insert(landscape, batchMode);
                    landscape.getLandscapeItems().forEach(
                            landscapeItem -> landscapeDao.addLandscapeItem(landscapeItem, batchMode)
                    );
                }
        );
        createCompositeLandscapeCommand.getBinaryLandscapeLinksToCreate().forEach(
                addBinaryLandscapeLinkRequest -> landscapeDao.addBinaryLandscapeLink(
                        addBinaryLandscapeLinkRequest.getPredecessorLandscapeId(),
                        addBinaryLandscapeLinkRequest.getSuccessorLandscapeId(),
                        batchMode
                )
        );
        insertTrackedObjectNameMappings(createCompositeLandscapeCommand.getObjectsAcrossTheBranchOfCompositeLandscape(), batchMode);
        // Events are published inside the surrounding transaction, after the inserts of this call.
        createCompositeLandscapeCommand.getEventsToSend().forEach(eventPublisher::publishEvent);
    }

    /**
     * Carries no transactional annotation of its own, so it runs in the caller's transaction; from
     * updateCompositeLandscape that is the update transaction.
     */
    public void executeUpdateCompositeLandscapeCommand(
            UpdateCompositeLandscapeCommand updateCompositeLandscapeCommand,
            boolean batchMode
    ) {
        // New technical tags and their links are inserted before the landscapes are updated, and
        // the old tags are removed only afterwards at the second check of the same flag, so the
        // delete comes after all other tag writes.
        if (updateCompositeLandscapeCommand.isRequiresTechnicalTagsReinitialization()) {
            updateCompositeLandscapeCommand.getTechnicalTagsToCreate().forEach(tag -> tagDao.insert(tag, batchMode));
            updateCompositeLandscapeCommand.getTechnicalTagLinksToCreate().forEach(
                    tagToTrackedObjectGroupLink -> tagDao.insertTagToTrackedObjectGroupLink(
                            tagToTrackedObjectGroupLink.getTagId(),
                            tagToTrackedObjectGroupLink.getTrackedObjectGroupId(),
                            batchMode
                    )
            );
        }
        updateCompositeLandscapeCommand.getCompositeLandscapeToUpdate().getLandscapes().forEach(
                landscape -> {
                    // Every landscape and landscape item in the command is updated, whether or not
                    // the reinitialization flags are set.
                    landscapeDao.update(landscape, batchMode);
                    landscape.getLandscapeItems().forEach(landscapeItem -> landscapeDao.updateLandscapeItem(landscapeItem, batchMode));
                }
        );
        if (updateCompositeLandscapeCommand.isRequiresTechnicalTagsReinitialization()) {
            // Old tag ids are deleted only when reinitialization was requested; otherwise the
            // existing tags are kept and no new ones are inserted.
            tagDao.deleteByIds(updateCompositeLandscapeCommand.getTechnicalTagIdsToDelete(), batchMode);
        }
        if (updateCompositeLandscapeCommand.isRequiresObjectNameMappingReinitialization()) {
            // Deletes mappings for every landscape item of the composite landscape, not only
            // changed ones; for example landscapes with 3 and 2 items pass 5 item ids, and the new
            // mappings for all of them are then inserted.
            trackedObjectNameMappingDao.deleteByLandscapeItemIds(
                    updateCompositeLandscapeCommand.getCompositeLandscapeToUpdate().getLandscapes().stream()
                            .flatMap(landscape -> landscape.getLandscapeItems().stream())
                            .map(AbstractEntity::getId)
                            .collect(Collectors.toList()),
                    batchMode
            );
            // Inserting after the delete keeps old and new mappings for the same items from
            // coexisting.
            insertTrackedObjectNameMappings(updateCompositeLandscapeCommand.getNewObjectsAcrossTheBranchOfCompositeLandscape(), batchMode);
        }
    }

    /**
     * Shared by create and update; walks each object's name mapping groups in list order, and an
     * empty list or objects without groups cause no inserts.
     */
    public void insertTrackedObjectNameMappings(
            List<ObjectAcrossTheBranchOfCompositeLandscape> flatViewOfDefaultBranchAcrossTheCompositeLandscape,
            boolean batchMode
    ) {
        flatViewOfDefaultBranchAcrossTheCompositeLandscape.stream()
                .flatMap(objectAcrossTheBranchOfCompositeLandscape -> objectAcrossTheBranchOfCompositeLandscape.getObjectNameMappingGroups().stream())
                .forEach(
                        trackedObjectNameMappingGroup -> {
                            // Each group produces two inserts, source then target, so two objects
                            // holding three groups in total lead to six inserts.
                            trackedObjectNameMappingDao.insert(trackedObjectNameMappingGroup.getSourceMapping(), batchMode);
                            trackedObjectNameMappingDao.insert(trackedObjectNameMappingGroup.getTargetMapping(), batchMode);
                        }
                );
    }

}
