/*
 * Extends the generic tracked-object service for PRO integrations: it adds the transport object
 * type when a transport client exists and synchronization of transports is not switched off, and
 * it resolves child repository objects to their parent objects for synchronization.
 * buildChildIdAndSwcIdToParentObject queries the agent's system once per parent type and maps each
 * linked child's id-and-SWC key to its parent. findSapObjectsForSynchronization then uses that
 * map, plus an SWC id remapping, to turn a synchronization result's linked objects into a set of
 * parent or standalone objects not yet processed. The map must therefore be built before that
 * lookup runs.
 */
package com.garravan.irt.changetracking;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.pro.ejbclient.TransportServiceBeanClient;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;
import com.garravan.irt.pro.simplequery.dto.ESRepositoryObject;
import com.garravan.irt.pro.simplequery.dto.ProObject;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.UserService;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ProTrackedObjectsService extends TrackedObjectsService {

    private static final Logger log = LoggerFactory.getLogger(ProTrackedObjectsService.class);

    /**
     * Used to query the repository for all objects of each parent type.
     */
    private final ProSimpleQueryClient proSimpleQueryClient;

    /**
     * Optional bean that may be null; when it is null, the transport object type is never added.
     */
    private final TransportServiceBeanClient transportServiceBeanClient;

    /**
     * Global switch read from configuration, false unless the property is set.
     */
    private final boolean skipSynchronizationOfProTransportsGlobally;

    public ProTrackedObjectsService(TrackedObjectDao trackedObjectDao,
                                    BlobStoreEntryDao blobStoreEntryDao,
                                    TicketDao ticketDao,
                                    AgentDao agentDao,
                                    TagDao tagDao,
                                    LicenseService licenseService,
                                    TrackedObjectDeletionService trackedObjectDeletionService,
                                    UserService userService,
                                    LandscapeService landscapeService,
                                    LandscapeSearchService landscapeSearchService,
                                    RequestContextCreationService requestContextCreationService,
                                    ProSimpleQueryClient proSimpleQueryClient,
                                    @Autowired(required = false)
                                        TransportServiceBeanClient transportServiceBeanClient,
                                    @Value("${irt.ctt.skip-synchronization-of-pro-transports:false}")
                                        boolean skipSynchronizationOfProTransportsGlobally) {
        super(
            trackedObjectDao,
            blobStoreEntryDao,
            ticketDao,
            agentDao,
            tagDao,
            licenseService,
            trackedObjectDeletionService,
            userService,
            landscapeService,
            landscapeSearchService,
            requestContextCreationService
        );
        this.proSimpleQueryClient = proSimpleQueryClient;
        this.transportServiceBeanClient = transportServiceBeanClient;
        this.skipSynchronizationOfProTransportsGlobally = skipSynchronizationOfProTransportsGlobally;
    }

    @Override
    public Set<TrackedObjectType> getAdditionalObjectTypes(boolean skipSynchronizationOfProTransports) {
        // A new mutable set per call: with the client present and both flags false the result is
        // {CTS_TRANSPORT}; if the client is null or either flag is true it is empty.
        Set<TrackedObjectType> additionalObjectTypes = new HashSet<>();
        if (transportServiceBeanClient != null && !skipSynchronizationOfProTransportsGlobally && !skipSynchronizationOfProTransports) {
            additionalObjectTypes.add(TrackedObjectType.CTS_TRANSPORT);
        }
        return additionalObjectTypes;
    }

    @Override
    public Map<String, ProObject> buildChildIdAndSwcIdToParentObject(Agent agent) {
        try {
            // Connection details and the agent's timezone are the only inputs the query takes from
            // the agent.
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            String timezoneId = agent.getDeserializedAdditionalData().getTimezone();
            Map<String, ProObject> childIdAndSwcIdToParentObject = new HashMap<>();
            for (TrackedObjectType parentObjectType : TrackedObjectType.getParentObjectTypes()) {
                // Only connection, type and timezone are passed; every other query argument is
                // null.
                List<ProObject> proObjects = this.proSimpleQueryClient.query(
                    connectionProperties,
                    parentObjectType,
                    null,
                    timezoneId,
                    null,
                    null,
                    null
                );
                // Parents that list no linked objects add nothing to the map.
                for (ProObject proObject : proObjects) {
                    Set<ESRepositoryObject> linkedObjectsToSynchronize = proObject.getLinkedObjectsToSynchronize();
                    for (ESRepositoryObject linkedObject : linkedObjectsToSynchronize) {
                        // A later put overwrites an earlier one, so a child linked from two
                        // parents maps to whichever parent is seen last, in the order of parent
                        // types and then query results.
                        childIdAndSwcIdToParentObject.put(linkedObject.getIdAndSwcId(), proObject);
                    }
                }
            }
            return childIdAndSwcIdToParentObject;
        } catch (IOException ex) {
            // Any IOException from a query ends the whole build; the partly filled map is
            // discarded and the error is rethrown wrapped.
            throw new ApplicationException("Can't buildChildIdAndSwcIdToParentObject: ", ex);
        }
    }

    @Override
    public Set<ProObject> findSapObjectsForSynchronization(
        Map<String, ProObject> childIdAndSwcIdToParentObject,
        Map<String, LinkedHashSet<String>> swcIdsMapping,
        CttSynchronizationResult cttSynchronizationResult
    ) {
        Set<ProObject> sapObjectsForSynchronization = new HashSet<>();
        // Each linked object ends up either skipped, replaced by its parent, or added as it is;
        // the set collapses duplicates, so several children of one parent yield that parent once.
        for (ESRepositoryObject proObject : cttSynchronizationResult.getLinkedObjectsToSynchronize()) {
            // Objects whose id-and-SWC key was already processed are skipped, so the same object
            // is not synchronized twice.
            if (cttSynchronizationResult.getProcessedExternalObjectAndSwcIds().contains(proObject.getIdAndSwcId())) {
                continue;
            }

            // Child types are never synchronized on their own; they are swapped for their parent,
            // while any other type is added directly through a raw-typed set.
            if (TrackedObjectType.getChildObjectTypes().contains(proObject.getObjectType())) {
                ProObject parentProObject = findParentProObject(childIdAndSwcIdToParentObject, swcIdsMapping, proObject);
                if (parentProObject == null) {
                    log.warn("Can't find parent object for {}. This object will be skipped", proObject);
                    continue;
                }
                // A parent that was already processed is skipped as well, even though the child
                // itself was not.
                if (cttSynchronizationResult.getProcessedExternalObjectAndSwcIds().contains(parentProObject.getIdAndSwcId())) {
                    continue;
                }
                sapObjectsForSynchronization.add(parentProObject);
            } else {
                ((Set) sapObjectsForSynchronization).add(proObject);
            }
        }
        // Final guard: any element whose type is still a child type, for example one added through
        // the raw branch, is logged and removed.
        Set<ProObject> unexpectedProObjects = sapObjectsForSynchronization.stream()
            .filter(proObject -> TrackedObjectType.getChildObjectTypes().contains(proObject.getObjectType()))
            .collect(Collectors.toSet());
        if (unexpectedProObjects.size() > 0) {
            log.warn("Unexpected problem: objects of a child object type were found for synchronization. They will be skipped: {}", unexpectedProObjects);
            sapObjectsForSynchronization.removeAll(unexpectedProObjects);
        }
        return sapObjectsForSynchronization;
    }

    /**
     * Looks up the direct key first, then retries with each remapped SWC id in the LinkedHashSet's
     * insertion order, returning the first hit. Example: an object with id A in SWC S1 and mapping
     * S1 to [S2, S3] tries the key of A in S1, then joinIds(A, S2), then joinIds(A, S3).
     */
    private ProObject findParentProObject(Map<String, ProObject> childIdAndSwcIdToParentObject, Map<String, LinkedHashSet<String>> swcIdsMapping, ESRepositoryObject proObject) {
        ProObject parentProObject = childIdAndSwcIdToParentObject.get(proObject.getIdAndSwcId());
        if (parentProObject != null) {
            return parentProObject;
        }
        // With no direct hit and no mapping for the object's SWC id, no parent can be found.
        if (!swcIdsMapping.containsKey(proObject.getSwcId())) {
            return null;
        }
        LinkedHashSet<String> newSwcIds = swcIdsMapping.get(proObject.getSwcId());
        for (String newSwcId : newSwcIds) {
            parentProObject = childIdAndSwcIdToParentObject.get(IrtUtils.joinIds(proObject.getId(), newSwcId));
            if (parentProObject != null) {
                return parentProObject;
            }
        }
        // Reached when every remapped SWC id also misses.
        return null;
    }
}
