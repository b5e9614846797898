/*
 * Builds the overview rows for a composite landscape, where each row is one object tracked across
 * the landscape's branch and holds one entry per position. The mapping manager supplies the
 * short-info arrays for the rows. The non-null group ids of all entries are then gathered, and a
 * single DAO search fetches the matching tracked objects marked as last. Each row is enriched with
 * its type, a package name on CPI, the count of entries that have a stored object, and whether the
 * last entry's version differs from the earlier ones. Rows are returned sorted by the first
 * entry's name.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DomainService
@RequiredArgsConstructor
public class CompositeLandscapeOverviewService {

    private static final Logger log = LoggerFactory.getLogger(CompositeLandscapeOverviewService.class);

    private final TrackedObjectNameMappingManager trackedObjectNameMappingManager;

    private final TrackedObjectDao trackedObjectDao;

    private final IntegrationContentClient integrationContentClient;

    public List<CompositeLandscapeOverviewItem> getCompositeLandscapeOverviewItems(final CompositeLandscape compositeLandscape,
                                                                                   final String organizationId,
                                                                                   final boolean batchMode) {
        log.debug("#getCompositeLandscapeOverviewItems(CompositeLandscape compositeLandscape, String organizationId, boolean batchMode): {}, {}, {}", compositeLandscape, organizationId, batchMode);

        List<ObjectAcrossTheBranchOfCompositeLandscape> existentObjectsAcrossTheBranchOfCompositeLandscape = trackedObjectNameMappingManager
                .getExistentObjectsAcrossTheBranchOfCompositeLandscape(compositeLandscape, organizationId, batchMode);

        // Each ObjectAcrossTheBranchOfCompositeLandscape contributes its array of short infos, and
        // each array becomes exactly one overview item.
        List<CompositeLandscapeOverviewItem> compositeLandscapeOverviewItems = buildTrackedObjectsExtendedInfoList(
                Utils.getValuesList(existentObjectsAcrossTheBranchOfCompositeLandscape, ObjectAcrossTheBranchOfCompositeLandscape::getTrackedObjectInfos),
                compositeLandscape.getPlatform(),
                organizationId,
                batchMode
        );

        // Sorting reads the first entry of every item, so each array must hold at least one info;
        // an empty one would make get(0) throw IndexOutOfBoundsException.
        compositeLandscapeOverviewItems.sort(Comparator.comparing(
                item -> item.getTrackedObjectExtendedInfoList().get(0).getTrackedObjectShortInfo().getName()
        ));

        return compositeLandscapeOverviewItems;
    }

    /**
     * Turns each short-info array into one item, keeping the input order, then enriches all items
     * from one DAO search instead of querying per entry.
     */
    public List<CompositeLandscapeOverviewItem> buildTrackedObjectsExtendedInfoList(List<TrackedObjectShortInfo[]> trackedObjectShortInfoLists,
                                                                                    Platform platform,
                                                                                    String organizationId,
                                                                                    boolean batchMode) {
        List<CompositeLandscapeOverviewItem> compositeLandscapeOverviewItems = new ArrayList<>();
        // Only the keys of this map are read later, and they give the distinct non-null group ids
        // to look up. Two entries that share a group id therefore cause a single lookup.
        Map<String, List<TrackedObjectExtendedInfo>> groupIdToTrackedObjectExtendedInfoMap = new HashMap<>();

        for (TrackedObjectShortInfo[] trackedObjectShortInfoList : trackedObjectShortInfoLists) {
            List<TrackedObjectExtendedInfo> trackedObjectExtendedInfos = new ArrayList<>();
            for (TrackedObjectShortInfo trackedObjectShortInfo : trackedObjectShortInfoList) {
                TrackedObjectExtendedInfo trackedObjectExtendedInfo = new TrackedObjectExtendedInfo(trackedObjectShortInfo);
                trackedObjectExtendedInfos.add(trackedObjectExtendedInfo);
                // An entry with no group id still appears in its item but is never queried. It
                // stays without a tracked object and is not counted as existent.
                if (trackedObjectShortInfo.getGroupId() != null) {
                    List<TrackedObjectExtendedInfo> trackedObjectExtendedInfosWithTheSameGroupId = groupIdToTrackedObjectExtendedInfoMap.computeIfAbsent(
                            trackedObjectShortInfo.getGroupId(), k -> new ArrayList<>()
                    );
                    trackedObjectExtendedInfosWithTheSameGroupId.add(trackedObjectExtendedInfo);
                }
            }
            CompositeLandscapeOverviewItem compositeLandscapeOverviewItem = new CompositeLandscapeOverviewItem();
            compositeLandscapeOverviewItem.setTrackedObjectExtendedInfoList(trackedObjectExtendedInfos);
            compositeLandscapeOverviewItems.add(compositeLandscapeOverviewItem);
        }
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(new ArrayList<>(groupIdToTrackedObjectExtendedInfoMap.keySet()));
        // Restricts the search to objects marked as last, and it is scoped to the organization
        // given to the criteria.
        trackedObjectSearchCriteria.setIsLastObjects(true);

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // Keys the results by group id so that enrichment can match each entry with a single map
        // lookup.
        Map<String, TrackedObject> groupIdToTrackedObject = Utils.buildIdToObjectMap(trackedObjects, TrackedObject::getGroupId);

        enrichCompositeLandscapeOverviewItems(compositeLandscapeOverviewItems, groupIdToTrackedObject, platform);
        return compositeLandscapeOverviewItems;
    }

    /**
     * Walks each item's entries in order, attaching the looked-up tracked object and deriving
     * item-level fields from the entry's position in the list. The first entry decides the type
     * and the package name. The last entry is compared against the versions of the entries before
     * it.
     */
    private void enrichCompositeLandscapeOverviewItems(List<CompositeLandscapeOverviewItem> compositeLandscapeOverviewItems,
                                                       Map<String, TrackedObject> groupIdToTrackedObject,
                                                       Platform platform) {
        for (CompositeLandscapeOverviewItem compositeLandscapeOverviewItem : compositeLandscapeOverviewItems) {

            Set<String> versions = new HashSet<>();
            List<TrackedObjectExtendedInfo> trackedObjectExtendedInfoList = compositeLandscapeOverviewItem.getTrackedObjectExtendedInfoList();
            int existentTrackedObjectsCount = 0;
            for (int i = 0; i < trackedObjectExtendedInfoList.size(); i++) {
                TrackedObjectExtendedInfo trackedObjectExtendedInfo = trackedObjectExtendedInfoList.get(i);
                // The item's type comes from the first entry even when that entry has no stored
                // object.
                if (i == 0) {
                    compositeLandscapeOverviewItem.setTrackedObjectType(trackedObjectExtendedInfo.getTrackedObjectShortInfo().getTrackedObjectType());
                }
                TrackedObject trackedObject = groupIdToTrackedObject.get(trackedObjectExtendedInfo.getTrackedObjectShortInfo().getGroupId());
                if (trackedObject != null) {
                    // The package name is taken from the swcName of the first entry's object, only
                    // on CPI and only when that object was found.
                    if (Platform.CPI.equals(platform)) {
                        if (i == 0) {
                            String packageName = trackedObject.getSwcName();
                            compositeLandscapeOverviewItem.setPackageName(packageName);
                        }
                    }
                    existentTrackedObjectsCount++;
                    trackedObjectExtendedInfo.setTrackedObject(trackedObject);
                    // Earlier found entries add their versions to the set, while the last entry is
                    // compared against them instead of joining it. Example: earlier versions 1.0
                    // and 1.1 with a last version of 1.1 leave {1.0}, so the item is marked
                    // changed; if all were 1.1, the set empties and nothing is set. A one-entry
                    // item, or a last entry with no stored object, never reaches the check.
                    if (i == trackedObjectExtendedInfoList.size() - 1) {
                        checkIfLastObjectIsChanged(compositeLandscapeOverviewItem, versions, trackedObject);
                    } else {
                        versions.add(trackedObject.getVersion());
                    }
                }
            }
            compositeLandscapeOverviewItem.setExistentTrackedObjectsCount(existentTrackedObjectsCount);
        }
    }

    /**
     * Removes the last entry's version from the collected ones; any version left means an earlier
     * position differs. It only ever sets the flag to true, and it mutates the caller's set, which
     * is not read again afterwards.
     */
    private void checkIfLastObjectIsChanged(CompositeLandscapeOverviewItem compositeLandscapeOverviewItem,
                                            Set<String> versions,
                                            TrackedObject trackedObject) {
        versions.remove(trackedObject.getVersion());
        if (CollectionUtils.isNotEmpty(versions)) {
            compositeLandscapeOverviewItem.setLastObjectIsChanged(true);
        }
    }
}
