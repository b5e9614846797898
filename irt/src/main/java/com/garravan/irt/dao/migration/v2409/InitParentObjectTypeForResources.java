/*
 * Sets the parent object type on CPI resource tracked objects of one organization, excluding IFlow
 * configuration types. It loads the resources, fetches the links in which they are the child, and
 * groups those links by child id. It then loads all distinct parents in one search and indexes
 * them by id. For each resource that has a link and a found parent, it copies the parent's object
 * type into the resource's additional data and updates it, counting the updates.
 */
package com.garravan.irt.dao.migration.v2409;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class InitParentObjectTypeForResources extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(InitParentObjectTypeForResources.class);

    /**
     * Returned by getPropertyName to the DataMigration base class.
     */
    private static final String PROPERTY_NAME = "parentObjectTypeForResourcesIsInitialized";

    private final TrackedObjectDao trackedObjectDao;

    public InitParentObjectTypeForResources(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        TrackedObjectDao trackedObjectDao
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria criteria = TrackedObjectSearchCriteria.builder(organizationId)
            .objectTypes(TrackedObjectType.getCpiResourceTypesExceptIFlowConfiguration())
            .build();
        List<TrackedObject> resourceTrackedObjects = trackedObjectDao.searchByCriteria(criteria, batchMode);
        log.info("totalCountOfTrackedObjects = {}", resourceTrackedObjects.size());
        List<String> childIds = resourceTrackedObjects.stream().map(AbstractEntity::getId).toList();
        List<TrackedObjectToTrackedObjectLink> allLinks = this.trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(childIds, batchMode);
        // Resources with no links get no key here, so the lookup below returns null for them.
        Map<String, List<TrackedObjectToTrackedObjectLink>> linksByChildId = allLinks.stream().collect(Collectors.groupingBy(TrackedObjectToTrackedObjectLink::getChildId));

        // A set removes repeats when several resources share one parent, so each parent is
        // requested once.
        Set<String> parentIds = allLinks.stream().map(TrackedObjectToTrackedObjectLink::getParentId).collect(Collectors.toSet());

        TrackedObjectSearchCriteria parentCriteria = TrackedObjectSearchCriteria.builder(organizationId)
            .trackedObjectIds(new ArrayList<>(parentIds))
            .build();
        List<TrackedObject> parentTrackedObjects = trackedObjectDao.searchByCriteria(parentCriteria, batchMode);
        // Collectors.toMap throws an IllegalStateException if the search returns two objects with
        // the same id.
        Map<String, TrackedObject> idToParentObject = parentTrackedObjects.stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));

        int processedObjects = 0;
        for (TrackedObject resource : resourceTrackedObjects) {
            List<TrackedObjectToTrackedObjectLink> childLinks = linksByChildId.get(resource.getId());
            // isEmpty also covers the null returned for a resource with no key in linksByChildId.
            if (CollectionUtils.isEmpty(childLinks)) {
                log.debug("no links for object {}", resource.getName());
                continue;
            }
            // Only the first link is used; when a resource has several links, which parent's type
            // it gets depends on the order of the link list.
            String parentId = childLinks.get(0).getParentId();
            TrackedObject parentTrackedObject = idToParentObject.get(parentId);
            // A parent id the search did not return leaves the resource unchanged and uncounted.
            if (parentTrackedObject != null) {
                resource.getDeserializedAdditionalData().setParentObjectType(parentTrackedObject.getObjectType());
                resource.serializeAdditionalData();
                this.trackedObjectDao.update(resource);
                processedObjects++;
            }
        }

        log.info("parentObjectType is initialized for {}", processedObjects);
    }
}
