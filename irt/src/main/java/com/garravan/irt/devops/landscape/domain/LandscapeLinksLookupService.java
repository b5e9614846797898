/*
 * Finds landscapes that integration objects, or the test cases built on them, can be linked to.
 * For integration objects it loads them by id, fails if any requested id is not found, and asks
 * the landscape DAO for matching links by the object's name and agent, sorted by name. For test
 * cases it loads them, collects the distinct integration objects they point to, runs that same
 * per-object lookup, and keeps only the landscapes suggested for every one of those objects. Both
 * entry points run with batch mode false and throw IllegalArgumentException on an empty request or
 * when nothing usable remains.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.LandscapeShortInfo;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@AllArgsConstructor
public class LandscapeLinksLookupService {

    private final IntegrationObjectDao integrationObjectDao;
    private final LandscapeDao landscapeDao;
    private final TestCaseDao testCaseDao;

    public Map<String, List<LandscapeShortInfo>> getLandscapeLinksByIntegrationObjectIds(List<String> integrationObjectIds, String organizationId) {
        log.debug("#getLandscapeLinksByIntegrationObjectIds: integrationObjectIds={}, organizationId={}", integrationObjectIds, organizationId);
        boolean batchMode = false;
        Validator.requestValidator(batchMode).requireCollectionIsNotEmpty(integrationObjectIds,
            "Integration object ids must be not empty"
        );

        // LinkedHashMap keeps the entries in the order the DAO returned the integration objects.
        Map<String, List<LandscapeShortInfo>> result = new LinkedHashMap<>();
        List<IntegrationObject> integrationObjects = fetchAndValidateIntegrationObjects(integrationObjectIds, organizationId, batchMode);

        integrationObjects.forEach(
            integrationObject -> {
                // The lookup key is the object name from getIntegrationObjectName plus its agent
                // id; sorting by name keeps each list stable for callers.
                List<LandscapeShortInfo> landscapeShortInfos = landscapeDao
                    .selectMatchingLandscapeLinksByIntegrationObjectNameAndAgentId(getIntegrationObjectName(integrationObject), integrationObject.getAgentId(), batchMode)
                    .stream()
                    .sorted(Comparator.comparing(GeneralShortInfo::getName))
                    .collect(Collectors.toList());
                result.put(integrationObject.getId(), landscapeShortInfos);
            }
        );

        return result;
    }

    public List<LandscapeShortInfo> getLandscapeLinksByTestCaseIds(List<String> testCaseIds, String organizationId) {
        log.debug("#getLandscapeLinksByTestCaseIds: testCaseIds={}, organizationId={}", testCaseIds, organizationId);
        boolean batchMode = false;
        Validator.requestValidator(batchMode).requireCollectionIsNotEmpty(testCaseIds,
            "Integration object ids must be not empty"
        );

        List<TestCase> testCases = testCaseDao.searchByCriteria(
            TestCaseSearchCriteria.builder(organizationId).testCaseIds(testCaseIds).build(),
            batchMode
        );
        // Any difference between requested ids and found test cases rejects the whole request,
        // e.g. three ids with one unknown return two test cases and throw.
        if (testCases.size() != testCaseIds.size()) {
            throw new IllegalArgumentException("Request contains invalid test case ids");
        }
        // distinct makes each shared integration object looked up once; the list cannot be empty
        // here because the size check above guarantees at least one test case.
        List<String> integrationObjectIds = testCases.stream().map(TestCase::getAgentObjectId).distinct().collect(Collectors.toList());

        // A MutableBoolean is used because a lambda cannot reassign a local boolean.
        MutableBoolean firstObjectIsProcessed = new MutableBoolean(false);
        Set<LandscapeShortInfo> landscapeLinksThatAreValidForAllIntegrationObjects = new LinkedHashSet<>();

        // intersect the landscape links suggested for each integration object
        Map<String, List<LandscapeShortInfo>> suggestedLandscapeLinksForEachIntegrationObjectInRequest = getLandscapeLinksByIntegrationObjectIds(integrationObjectIds, organizationId);
        // Example: object A suggests {L1, L2, L3}, B {L2, L3}, C {L3}; the set becomes {L1, L2,
        // L3}, then {L2, L3}, then {L3}. Order follows the first object's name-sorted list.
        suggestedLandscapeLinksForEachIntegrationObjectInRequest.forEach(
            (integrationObjectId, landscapeLinks) -> {
                if (!firstObjectIsProcessed.booleanValue()) {
                    landscapeLinksThatAreValidForAllIntegrationObjects.addAll(landscapeLinks);
                    firstObjectIsProcessed.setValue(true);
                } else if (landscapeLinksThatAreValidForAllIntegrationObjects.isEmpty()) {
                    // Returns only from this lambda call, skipping the remaining entries once the
                    // intersection is empty.
                    return;
                } else {
                    // Membership uses List.contains, so it relies on LandscapeShortInfo's equals.
                    landscapeLinksThatAreValidForAllIntegrationObjects.removeIf(landscapeLinkToCheck -> !landscapeLinks.contains(landscapeLinkToCheck));
                }
            }
        );

        if (landscapeLinksThatAreValidForAllIntegrationObjects.isEmpty()) {
            throw new IllegalArgumentException(
                "There are no landscapes that can be linked to all selected test cases, " +
                    "try to select more specific test cases, related to integration objects that can be in scope of the same landscape"
            );
        }
        return new ArrayList<>(landscapeLinksThatAreValidForAllIntegrationObjects);
    }

    private List<IntegrationObject> fetchAndValidateIntegrationObjects(List<String> integrationObjectIds, String organizationId, boolean batchMode) {
        final List<IntegrationObject> integrationObjects = integrationObjectDao.searchByCriteria(
            IntegrationObjectSearchCriteria.builder(organizationId).integrationObjectIds(integrationObjectIds).initObjectData(true).build(),
            batchMode
        );

        // Request ids go into a HashSet, so duplicates collapse; e.g. request [a, b, c] with found
        // [a, c] leaves {b}, which is named in the exception.
        SetUtils.SetView<String> notFoundIntegrationObjectIds = SetUtils.difference(
            new HashSet<>(integrationObjectIds),
            integrationObjects.stream().map(AbstractEntity::getId).collect(Collectors.toSet())
        );
        if (!notFoundIntegrationObjectIds.isEmpty()) {
            throw new IllegalArgumentException(String.format("Integration objects were not found by ids: %s", notFoundIntegrationObjectIds));
        }

        return integrationObjects;
    }

    /**
     * CPI objects are matched by the technical name in their CPI data; any other platform uses the
     * title.
     */
    private String getIntegrationObjectName(IntegrationObject integrationObject) {
        if (integrationObject.getPlatform() == Platform.CPI) {
            return integrationObject.getCpiIntegrationObjectData().getTechnicalName();
        } else {
            return integrationObject.getTitle();
        }
    }

}
