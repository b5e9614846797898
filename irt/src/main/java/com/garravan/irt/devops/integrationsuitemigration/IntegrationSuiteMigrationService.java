/*
 * Builds a side-by-side migration view across a migration composite landscape and the target
 * composite landscape it feeds, and edits the custom parameter mappings of the migration
 * landscape. On the read path both landscapes are validated and the existing objects of each
 * branch are loaded. Each migration branch is then joined to the target branch whose first object
 * has the same name, or the remaining names are predicted through the target landscapes' mapping
 * rules. Overview items are built and sorted, and each position gets its tracked object and latest
 * test result. On the write path, changes are refused while approval-governed transports still
 * reference the affected source objects; otherwise the new mappings go into the last landscape's
 * rules, are serialized and are applied through an update command.
 */
package com.garravan.irt.devops.integrationsuitemigration;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.integrationsuitemigration.dto.CustomMappingData;
import com.garravan.irt.devops.integrationsuitemigration.dto.IntegrationSuiteMigrationEntity;
import com.garravan.irt.devops.integrationsuitemigration.dto.UpdateCustomMappingsRequest;
import com.garravan.irt.devops.landscape.CompositeLandscapeManagementService;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeManager;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeOverviewItem;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeOverviewService;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeSearchService;
import com.garravan.irt.devops.landscape.domain.TrackedObjectExtendedInfo;
import com.garravan.irt.devops.landscape.domain.TrackedObjectNameMappingManager;
import com.garravan.irt.devops.landscape.domain.UpdateCompositeLandscapeCommand;
import com.garravan.irt.devops.landscape.domain.exception.LandscapeValidationException;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.garravan.irt.devops.transport.TransportService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for Integration Suite migration scenarios.
 * It provides information about the objects across the migration and target landscapes
 * and allows updating the custom parameter mappings of the migration landscape.
 */
@Service
@RequiredArgsConstructor
public class IntegrationSuiteMigrationService {

    private static final Logger log = LoggerFactory.getLogger(IntegrationSuiteMigrationService.class);

    /**
     * Supplies the existing objects of every branch of a composite landscape; both the migration
     * and the target side are loaded through it.
     */
    private final TrackedObjectNameMappingManager trackedObjectNameMappingManager;

    private final CompositeLandscapeSearchService compositeLandscapeSearchService;
    private final CompositeLandscapeOverviewService compositeLandscapeOverviewService;
    private final CompositeLandscapeManagementService compositeLandscapeManagementService;

    private final TransportModelInitializationService transportModelInitializationService;
    private final TransportService transportService;

    private final CompositeLandscapeManager compositeLandscapeManager;

    /**
     * The DAOs are used directly for the test-result enrichment, for the tracked-object lookup
     * behind the custom mapping data, and for the transport check that guards mapping updates.
     */
    private final TestRunDao testRunDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TransportDao transportDao;

    /**
     * @param migrationCompositeLandscapeId id of the <b>Migration Landscape</b> itself
     * @param targetCompositeLandscapeId    id of the <b>Target Landscape</b>
     * @param organizationId                organization entity id
     * @return migration info for each object branch
     */
    public List<IntegrationSuiteMigrationEntity> getIntegrationSuiteMigrationEntities(String migrationCompositeLandscapeId,
                                                                                      String targetCompositeLandscapeId,
                                                                                      String organizationId) {
        log.debug("#getIntegrationSuiteMigrationEntities(String migrationCompositeLandscapeId, String targetCompositeLandscapeId, String organizationId): {}, {}, {}",
                migrationCompositeLandscapeId, targetCompositeLandscapeId, organizationId);
        // The id-based entry points always pass batch mode off to every search and DAO call they
        // make.
        boolean batchMode = false;

        CompositeLandscape migrationCompositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(migrationCompositeLandscapeId, organizationId, batchMode);
        CompositeLandscape targetCompositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(targetCompositeLandscapeId, organizationId, batchMode);

        // Delegates to the overload that takes resolved landscapes, so both entry points share
        // validation and merging.
        return getIntegrationSuiteMigrationEntities(migrationCompositeLandscape, targetCompositeLandscape, organizationId, batchMode);
    }

    /**
     * @param migrationCompositeLandscape the <b>Migration Landscape</b> itself
     * @param targetCompositeLandscape    the <b>Target Landscape</b>
     * @param organizationId              organization entity id
     * @param batchMode                   batch mode or not
     * @return migration info for each object branch
     */
    public List<IntegrationSuiteMigrationEntity> getIntegrationSuiteMigrationEntities(CompositeLandscape migrationCompositeLandscape,
                                                                                      CompositeLandscape targetCompositeLandscape,
                                                                                      String organizationId,
                                                                                      boolean batchMode) {
        // Validation runs before any object lookup, so a landscape pair that cannot be chained
        // fails without touching the objects.
        validateCompositeLandscapes(migrationCompositeLandscape, targetCompositeLandscape);

        // only the existent objects are taken, the non-existent ones on the system are excluded
        List<ObjectAcrossTheBranchOfCompositeLandscape> migrationLandscapeObjects = trackedObjectNameMappingManager.getExistentObjectsAcrossTheBranchOfCompositeLandscape(
                migrationCompositeLandscape,
                organizationId,
                batchMode
        );
        // Loaded the same way as the migration side; these branches are indexed later by the name
        // of their first object.
        List<ObjectAcrossTheBranchOfCompositeLandscape> targetLandscapeObjects = trackedObjectNameMappingManager.getExistentObjectsAcrossTheBranchOfCompositeLandscape(
                targetCompositeLandscape,
                organizationId,
                batchMode
        );

        // Each array in the result is one branch stretched across both landscapes: the migration
        // objects first, then the target objects after the shared system.
        List<TrackedObjectShortInfo[]> trackedObjectShortInfosList = mergeTrackedObjectShortInfoListsFromMigrationAndTargetLandscapes(migrationCompositeLandscape,
                targetCompositeLandscape,
                migrationLandscapeObjects,
                targetLandscapeObjects
        );

        // The platform of the migration landscape is used for the whole merged list, target
        // positions included.
        List<CompositeLandscapeOverviewItem> compositeLandscapeOverviewItems = compositeLandscapeOverviewService.buildTrackedObjectsExtendedInfoList(
                trackedObjectShortInfosList,
                migrationCompositeLandscape.getPlatform(),
                organizationId,
                batchMode
        );
        // Orders items by the name of the first object in each branch, which is the object on the
        // migration landscape's source system. This relies on every item having at least one
        // extended info entry.
        compositeLandscapeOverviewItems.sort(
                Comparator.comparing(item -> item.getTrackedObjectExtendedInfoList().get(0).getTrackedObjectShortInfo().getName())
        );

        // Adds tracked objects and test results to each position of the sorted items; the order
        // set above is kept.
        return transformToIntegrationSuiteMigrationEntities(compositeLandscapeOverviewItems, organizationId, batchMode);
    }

    /**
     * @param migrationCompositeLandscapeId id of the Migration Landscape only
     * @param organizationId                organization entity id
     * @param trackedObjectIds              <b>Tracked Objects</b> ids
     * @return custom mapping data
     */
    public List<CustomMappingData> getCustomMappingDataList(String migrationCompositeLandscapeId,
                                                            List<String> trackedObjectIds,
                                                            String organizationId) {
        log.debug("#getCustomMappingDataList(String migrationCompositeLandscapeId, List<String> trackedObjectIds, String organizationId): {}, {}, {}",
                migrationCompositeLandscapeId, trackedObjectIds, organizationId);
        boolean batchMode = false;

        CompositeLandscape migrationCompositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(migrationCompositeLandscapeId, organizationId, batchMode);

        // The rules come from the last landscape of the migration composite landscape, the one
        // whose custom mappings this service edits.
        ParameterMappingRules parameterMappingRules = migrationCompositeLandscape.getLastLandscape()
                .getDeserializedAdditionalData().getCommonObjectNameMappingRules();

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
        // One CustomMappingData is produced for each tracked object the search returns, in the
        // order returned, not in the order of the requested ids.
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        List<CustomMappingData> customMappingDataList = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            CustomMappingData customMappingData = new CustomMappingData();
            customMappingData.setObjectType(trackedObject.getObjectType());

            customMappingData.setSourceTechnicalName(trackedObject.getName());
            // The target technical name is derived from the whole tracked object, while the
            // displayed name below is mapped from the displayed-name string plus the object type.
            customMappingData.setTargetTechnicalName(parameterMappingRules.getTargetTechnicalName(trackedObject));

            String displayedName = trackedObject.getDisplayedName();
            customMappingData.setSourceDisplayedName(displayedName);
            customMappingData.setTargetDisplayedName(parameterMappingRules.getTargetDisplayedName(
                    displayedName, trackedObject.getObjectType()
            ));

            // Objects without sender metadata get no URL entries; each sender URL becomes a
            // source/target pair mapped through the URL path rule with a null second argument.
            if (CollectionUtils.isNotEmpty(trackedObject.getDeserializedAdditionalData().getSenderMetadataList())) {
                for (SenderMetadata senderMetadata : trackedObject.getDeserializedAdditionalData().getSenderMetadataList()) {
                    CustomMappingData.UrlObject urlObject = new CustomMappingData.UrlObject();
                    String url = senderMetadata.getUrl();
                    urlObject.setSourceUrl(url);
                    urlObject.setTargetUrl(parameterMappingRules.getTargetUrlPath(url, null));
                    customMappingData.getSenderMetadataUrls().add(urlObject);
                }
            }
            customMappingDataList.add(customMappingData);
        }
        return customMappingDataList;
    }

    /**
     * Updates the custom mappings of the last landscape of the <b>Migration Landscape</b>.
     *
     * @param request        object data
     * @param organizationId organization entity id
     */
    @Transactional
    public void updateCustomMappings(UpdateCustomMappingsRequest request, String organizationId) {
        log.debug("#updateCustomMappings(UpdateCustomMappingsRequest request, String organizationId): {}, {}", request, organizationId);
        boolean batchMode = false;

        CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(
                request.getCompositeLandscapeId(),
                organizationId,
                batchMode
        );
        // Custom mappings are stored on the last landscape, the same one read by
        // getCustomMappingDataList.
        Landscape landscape = compositeLandscape.getLastLandscape();

        // This check comes before any rule is changed, so a blocked request leaves the mapping
        // rules untouched.
        requireThatLandscapeDoesntHaveApprovedTransportsRelatedToCustomMappingItems(landscape, request.getCustomMappingItems(), batchMode);

        ParameterMappingRules parameterMappingRules = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();
        for (UpdateCustomMappingsRequest.CustomMappingItem customMappingItem : request.getCustomMappingItems()) {
            ParameterMappingRule parameterMappingRule;
            // Name mappings are looked up per object type, while the sender URL rule is a single
            // shared rule whatever the item's object type.
            switch (customMappingItem.getParameterType()) {
                case TECHNICAL_NAME:
                    parameterMappingRule = parameterMappingRules.getObjectTypeToTechnicalNameMappingRuleMap().get(customMappingItem.getObjectType());
                    break;
                case DISPLAYED_NAME:
                    parameterMappingRule = parameterMappingRules.getObjectTypeToDisplayedNameMappingRuleMap().get(customMappingItem.getObjectType());
                    break;
                case SENDER_URL:
                    parameterMappingRule = parameterMappingRules.getUrlPathMappingRule();
                    break;
                default:
                    throw new ApplicationException(String.format("ParameterMappingRule of %s type is not expected", customMappingItem.getParameterType()));
            }

            // A put on an existing source value replaces its target. When one request holds two
            // items with the same source value for the same rule, the later item wins.
            parameterMappingRule.getCustomMappings().put(
                    customMappingItem.getSourceValue(),
                    customMappingItem.getTargetValue()
            );
        }
        // Writes the changed rules back into the landscape's serialized additional data before the
        // update command captures the composite landscape.
        landscape.serializeAdditionalData();

        UpdateCompositeLandscapeCommand.UpdateCompositeLandscapeCommandBuilder updateCompositeLandscapeCommandBuilder = UpdateCompositeLandscapeCommand.builder()
                .compositeLandscapeToUpdate(compositeLandscape);

        // Adds the parameter reconfiguration derived from the updated landscape to the same
        // builder, so that it is executed together with the landscape update.
        compositeLandscapeManager.reconfigureParameters(
                updateCompositeLandscapeCommandBuilder,
                compositeLandscape,
                organizationId,
                batchMode
        );

        // Runs inside the method's transaction, so a failure here or in the steps above stays
        // within one unit of work.
        compositeLandscapeManagementService.executeUpdateCompositeLandscapeCommand(
                updateCompositeLandscapeCommandBuilder.build(),
                batchMode
        );
    }

    /**
     * Checks that the two composite landscapes chain into one path: the migration side has a
     * single landscape with different source and target systems, and its target system is the
     * source system of the target side's first landscape.
     */
    private void validateCompositeLandscapes(CompositeLandscape migrationCompositeLandscape,
                                             CompositeLandscape targetCompositeLandscape) {
        // CollectionUtils.size treats a null collection as 0, so only two or more landscapes fail
        // this check.
        if (CollectionUtils.size(migrationCompositeLandscape.getLandscapes()) > 1) {
            throw new ApplicationException(
                    String.format(
                            "Migration composite landscape must consist of only one landscape but %s has %d landscapes",
                            migrationCompositeLandscape.getName(),
                            CollectionUtils.size(migrationCompositeLandscape.getLandscapes())
                    )
            );
        }
        Landscape lastLandscapeOfMigrationCompositeLandscape = migrationCompositeLandscape.getLastLandscape();
        if (lastLandscapeOfMigrationCompositeLandscape.isIdempotent()) {
            throw new ApplicationException("Migration composite landscape must not be idempotent (it should have different source and target systems)");
        }
        Landscape firstLandscapeOfTargetCompositeLandscape = targetCompositeLandscape.getFirstLandscape();
        // Matching system ids is what allows a migration branch to be continued by a target branch
        // in the merge step.
        if (!lastLandscapeOfMigrationCompositeLandscape.getFirstTargetAgentSystemId().equals(firstLandscapeOfTargetCompositeLandscape.getSourceAgentSystemId())) {
            throw new ApplicationException(
                    String.format(
                            "Last system of the Migration Landscape (%s) should be equal to the first system of the Target Landscape (%s)",
                            lastLandscapeOfMigrationCompositeLandscape.getFirstTargetAgentSystemId(),
                            firstLandscapeOfTargetCompositeLandscape.getSourceAgentSystemId()
                    )
            );
        }
    }

    /**
     * Joins each migration branch with the target branch that starts from the same object and
     * returns one array per migration branch, each sized to the combined number of positions.
     */
    private List<TrackedObjectShortInfo[]> mergeTrackedObjectShortInfoListsFromMigrationAndTargetLandscapes(CompositeLandscape migrationCompositeLandscape,
                                                                                                            CompositeLandscape targetCompositeLandscape,
                                                                                                            List<ObjectAcrossTheBranchOfCompositeLandscape> migrationLandscapeObjects,
                                                                                                            List<ObjectAcrossTheBranchOfCompositeLandscape> targetLandscapeObjects) {
        // Target branches are indexed by the name of their first object. If two branches share
        // that name, the later put replaces the earlier.
        Map<String, TrackedObjectShortInfo[]> sourceObjectNameToTrackedObjectsOfTargetCompositeLandscape = new HashMap<>();
        for (ObjectAcrossTheBranchOfCompositeLandscape objectAcrossTheBranchOfCompositeLandscape : targetLandscapeObjects) {
            TrackedObjectShortInfo[] trackedObjectShortInfos = objectAcrossTheBranchOfCompositeLandscape.getTrackedObjectInfos();
            sourceObjectNameToTrackedObjectsOfTargetCompositeLandscape.put(
                    trackedObjectShortInfos[0].getName(),
                    trackedObjectShortInfos
            );
        }

        // The last system of the migration side and the first system of the target side are the
        // same position, so it is counted once; for example, counts of 2 and 3 give arrays of 4.
        int countOfObjectsAcrossBothLandscapes = migrationCompositeLandscape.getCountOfObjectsAcrossTheCompositeLandscape()
                + targetCompositeLandscape.getCountOfObjectsAcrossTheCompositeLandscape() - 1;

        // we need to merge the objects of the branches to imagine that it is a single branch across
        // both migration and target landscapes
        List<TrackedObjectShortInfo[]> trackedObjectShortInfosList = new ArrayList<>();
        for (ObjectAcrossTheBranchOfCompositeLandscape objectAcrossTheBranchOfCompositeLandscape : migrationLandscapeObjects) {
            TrackedObjectShortInfo[] migrationLandscapeObjectsShortInfo = objectAcrossTheBranchOfCompositeLandscape.getTrackedObjectInfos();
            List<TrackedObjectShortInfo> objectsShortInfoMergedFromBothLandscapes = new ArrayList<>(Arrays.asList(migrationLandscapeObjectsShortInfo));

            // The last migration object sits on the shared system, so its name is the key into the
            // target index.
            TrackedObjectShortInfo migrationLandscapeLastObjectShortInfo = migrationLandscapeObjectsShortInfo[migrationLandscapeObjectsShortInfo.length - 1];

            TrackedObjectShortInfo[] targetLandscapeObjectsShortInfo =
                    sourceObjectNameToTrackedObjectsOfTargetCompositeLandscape.get(migrationLandscapeLastObjectShortInfo.getName());
            // With a match, the migration objects followed by the target objects from index 1
            // onwards fill the branch; for example, 2 migration objects plus 3 target objects
            // minus the duplicate give 4 entries.
            if (targetLandscapeObjectsShortInfo != null) {
                // skipping the first object as it is the same as the last object of the migration landscape
                List<TrackedObjectShortInfo> targetLandscapeObjectsShortInfoExceptTheFirstOne = Arrays.asList(targetLandscapeObjectsShortInfo)
                        .subList(
                                1, targetLandscapeObjectsShortInfo.length
                        );

                objectsShortInfoMergedFromBothLandscapes.addAll(targetLandscapeObjectsShortInfoExceptTheFirstOne);
            } else {
                // the object is not found in the target landscape,
                // so the expected names are calculated using the parameter mapping rules of the target landscapes
                String name = migrationLandscapeLastObjectShortInfo.getName();
                // Names are predicted by chaining the target landscapes in order: each landscape
                // maps the previous result, so a name X becomes X1 in the first landscape, and X1
                // becomes X2 in the second. The version used is always the one from the migration
                // object.
                for (Landscape landscape : targetCompositeLandscape.getLandscapes()) {
                    String targetName = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules().getTargetTechnicalName(
                            name,
                            migrationLandscapeLastObjectShortInfo.getVersion(),
                            migrationLandscapeLastObjectShortInfo.getTrackedObjectType()
                    );

                    // Predicted entries carry only a name and a type, which lets the overview tell
                    // them apart from objects that actually exist.
                    objectsShortInfoMergedFromBothLandscapes.add(
                            TrackedObjectShortInfo.builder()
                                    .name(targetName)
                                    .trackedObjectType(migrationLandscapeLastObjectShortInfo.getTrackedObjectType())
                                    .build()
                    );
                    // Feeding the mapped name into the next iteration is what makes the prediction
                    // follow the chain of target systems.
                    name = targetName;
                }
            }

            // toArray fills the pre-sized array when the list fits, so any positions the list does
            // not cover stay null; a longer list is copied into a new array instead.
            trackedObjectShortInfosList.add(
                    objectsShortInfoMergedFromBothLandscapes.toArray(new TrackedObjectShortInfo[countOfObjectsAcrossBothLandscapes])
            );
        }

        return trackedObjectShortInfosList;
    }

    /**
     * Builds one migration entity per overview item and one Item per position. Tracked objects are
     * matched to integration objects by group id, and integration objects to their test runs by
     * id; both lookups are loaded in bulk before the loop.
     */
    private List<IntegrationSuiteMigrationEntity> transformToIntegrationSuiteMigrationEntities(
            List<CompositeLandscapeOverviewItem> compositeLandscapeOverviewItems,
            String organizationId,
            boolean batchMode) {

        // Only positions backed by a real tracked object contribute a group id; predicted
        // positions have none.
        List<String> groupIds = compositeLandscapeOverviewItems.stream()
                .flatMap(compositeLandscapeOverviewItem -> compositeLandscapeOverviewItem.getTrackedObjectExtendedInfoList().stream())
                .map(TrackedObjectExtendedInfo::getTrackedObject)
                .filter(Objects::nonNull)
                .map(TrackedObject::getGroupId)
                .collect(Collectors.toList());
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setTrackedObjectGroupIds(groupIds);
        List<IntegrationObject> integrationObjects = integrationObjectDao.selectWithoutObjectDataByCriteria(
                integrationObjectSearchCriteria,
                batchMode
        );

        // Integration objects are keyed by their tracked-object group id, which is the key used
        // for the lookup inside the loop below.
        Map<String, IntegrationObject> groupIdToIntegrationObject = Utils.buildIdToObjectMap(
                integrationObjects,
                IntegrationObject::getTrackedObjectGroupId
        );

        // Test runs are found in two steps: their ids through the integration object ids, then the
        // full runs through a criteria search.
        List<String> testRunIds = testRunDao.selectTestRunIdsByTestObjectIds(
                Utils.getValuesList(integrationObjects, AbstractEntity::getId),
                batchMode
        );

        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestRunIds(testRunIds);
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, batchMode);

        // Runs are grouped by test object id, which is matched against integration object ids in
        // the loop.
        Map<String, List<TestRun>> testObjectIdToTestRuns = Utils.buildIdToObjectsMapFromList(
                testRuns,
                TestRun::getTestObjectId
        );

        List<IntegrationSuiteMigrationEntity> integrationSuiteMigrationEntities = new ArrayList<>();
        for (CompositeLandscapeOverviewItem compositeLandscapeOverviewItem : compositeLandscapeOverviewItems) {
            IntegrationSuiteMigrationEntity integrationSuiteMigrationEntity = new IntegrationSuiteMigrationEntity(compositeLandscapeOverviewItem);
            integrationSuiteMigrationEntities.add(integrationSuiteMigrationEntity);

            for (TrackedObjectExtendedInfo trackedObjectExtendedInfo : compositeLandscapeOverviewItem.getTrackedObjectExtendedInfoList()) {
                IntegrationSuiteMigrationEntity.Item item = new IntegrationSuiteMigrationEntity.Item();
                // Each Item is added before its fields are filled, so every position yields an
                // Item even when a later check skips the rest.
                integrationSuiteMigrationEntity.getItems().add(item);

                item.setTrackedObjectName(trackedObjectExtendedInfo.getTrackedObjectShortInfo().getName());

                TrackedObject trackedObject = trackedObjectExtendedInfo.getTrackedObject();
                // Positions without a tracked object keep only their name, which is the case for
                // predicted target names.
                if (trackedObject == null) {
                    continue;
                }
                item.setTrackedObject(trackedObject);

                IntegrationObject integrationObject = groupIdToIntegrationObject.get(trackedObject.getGroupId());
                if (integrationObject == null) {
                    continue;
                }

                List<TestRun> testRunsForIntegrationObject = testObjectIdToTestRuns.get(integrationObject.getId());
                if (CollectionUtils.isNotEmpty(testRunsForIntegrationObject)) {
                    // Sorting by run date in descending order puts the newest run at index 0. The
                    // list held in the map is sorted in place.
                    testRunsForIntegrationObject.sort(
                            Comparator.comparing(TestRun::getRunDate).reversed()
                    );
                    item.setLastResult(testRunsForIntegrationObject.get(0).getStatus());
                    // The count covers every run found for the integration object, not only the
                    // most recent one.
                    item.setTestRunsCount(CollectionUtils.size(testRunsForIntegrationObject));
                }
            }
        }

        return integrationSuiteMigrationEntities;
    }

    /**
     * Throws LandscapeValidationException when an open transport on this landscape moves a source
     * object that one of the requested mappings would change. Landscapes where neither the
     * landscape nor its first target item needs approval skip the check.
     */
    private void requireThatLandscapeDoesntHaveApprovedTransportsRelatedToCustomMappingItems(
            Landscape landscape,
            List<UpdateCustomMappingsRequest.CustomMappingItem> customMappingItems,
            boolean batchMode) {
        if (!(landscape.isRequireTransportApproval()
                || landscape.getFirstTargetLandscapeItem().isRequireApproval())) {
            return;
        }
        // Keys compare by source value and object type through the generated equals, so a
        // transport item matches only when both the name and the type are the same.
        List<NameAndObjectTypeKey> customMappingItemKeys = Utils.getValuesList(
                customMappingItems,
                customMappingItem -> new NameAndObjectTypeKey(customMappingItem.getSourceValue(), customMappingItem.getObjectType())
        );

        // fetch all transports related to the landscape having the "IN_PROGRESS" status
        // or "WAITING_FOR_APPROVAL" if the transport configuration is saved before approval
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(landscape.getOrganizationId());
        // The transport search is limited to the landscape's organization and id.
        transportSearchCriteria.setLandscapeId(landscape.getId());
        Set<TransportStatus> transportStatuses = new HashSet<>();
        transportStatuses.add(TransportStatus.IN_PROGRESS);
        // WAITING_FOR_APPROVAL transports count only when the transport configuration is saved
        // before approval.
        if (landscape.getDeserializedAdditionalData().isSaveTransportConfigurationBeforeApproval()) {
            transportStatuses.add(TransportStatus.WAITING_FOR_APPROVAL);
        }
        transportSearchCriteria.setTransportStatuses(transportStatuses);
        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);

        // check all transports whether their source objects are related to the custom mapping items
        List<String> transportTechnicalIdsHavingSourceObjectsRelatedToCustomMappings = new ArrayList<>();
        for (Transport transport : transports) {
            List<TransportItem> sourceTransportItems = transport.getSourceTransportItems();
            // Called before the loop reads names and types from the source items, which is where
            // the match keys come from.
            transportModelInitializationService.initTrackedObjectsForTransportItems(
                    sourceTransportItems,
                    landscape.getOrganizationId(),
                    batchMode
            );
            for (TransportItem sourceTransportItem : sourceTransportItems) {
                NameAndObjectTypeKey nameAndObjectTypeKey = new NameAndObjectTypeKey(
                        sourceTransportItem.getTrackedObjectName(),
                        sourceTransportItem.getTrackedObjectType()
                );
                if (customMappingItemKeys.contains(nameAndObjectTypeKey)) {
                    transportTechnicalIdsHavingSourceObjectsRelatedToCustomMappings.add(transport.getTechnicalTransportId());
                    // The break records each transport at most once, however many of its items
                    // match.
                    break;
                }
            }
        }

        // The error names every blocking transport at once, joined with commas.
        if (!transportTechnicalIdsHavingSourceObjectsRelatedToCustomMappings.isEmpty()) {
            throw new LandscapeValidationException(
                    String.format(
                            "The following transports are approved or waiting for approval for old parameter mapping rules: %s",
                            StringUtils.join(transportTechnicalIdsHavingSourceObjectsRelatedToCustomMappings, ", ")
                    )
            );
        }
    }

    /**
     * Value key for matching request items against transport items. Lombok generates equals and
     * hashCode over both fields, and a constructor for them.
     */
    @RequiredArgsConstructor
    @EqualsAndHashCode
    private static class NameAndObjectTypeKey {
        private final String name;
        private final TrackedObjectType objectType;
    }
}
