/*
 * Fetches exactly one tracked object by name, agent and organization through the tracked object
 * DAO. The search is also limited to isLastObjects=true, isDeleted=false, the CLOUD_TPM registry
 * type and the CLOUD_MIG object type. A missing object becomes an ApplicationException rather than
 * a null or empty result.
 */
package com.garravan.irt.changetracking.migupdateprocess.domain;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.Collections;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TrackedObjectRetriever {

    private final TrackedObjectDao trackedObjectDao;

    public TrackedObject findOneByCriteriaIfExists(String trackedObjectName, String agentId, String organizationId, boolean batchMode) {
        // batchMode is passed to the DAO unchanged.
        Optional<TrackedObject> trackedObjectToActivateAllFields = trackedObjectDao.findOneByCriteria(
            createTrackedObjectSearchCriteria(trackedObjectName, agentId, organizationId),
            batchMode
        );
        // An empty Optional becomes ApplicationException naming the object, so callers get either
        // a non-null TrackedObject or an exception.
        return trackedObjectToActivateAllFields
            .orElseThrow(() -> new ApplicationException(String.format("Mig object with name %s cannot be retrieved", trackedObjectName)));
    }

    /**
     * Each list filter holds exactly one value: one name, one registry type and one object type.
     * The organization id goes in through the constructor rather than a setter.
     */
    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(String trackedObjectName, String agentId, String organizationId) {
        var trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(trackedObjectName));
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.CLOUD_TPM));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_MIG));
        return trackedObjectSearchCriteria;
    }
}
