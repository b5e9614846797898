/*
 * Builds the list of old/new version pairs for one Partner Directory object type and one agent,
 * ahead of synchronization. An optional filter can skip the type entirely or narrow it to named
 * objects. The same name set drives both the lookup of last registered versions and the retrieval
 * of current parameters. Each retrieved parameter becomes a new TrackedObject paired with its last
 * registered version. The inherited setTypeObjectIsDeleted then runs over those pairs with the
 * same version map.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.irt.changetracking.synchronization.retriever.PartnerDirectoryParamsRetriever;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PartnerDirectoryTrackedObjectTypeSynchronizationService extends TrackedObjectTypeSynchronizationService {

    private static final Logger log = LoggerFactory.getLogger(PartnerDirectoryTrackedObjectTypeSynchronizationService.class);

    /**
     * Supplies the current Partner Directory parameters for a given object type, name set and
     * agent.
     */
    private final PartnerDirectoryParamsRetriever partnerDirectoryParamsRetriever;

    public PartnerDirectoryTrackedObjectTypeSynchronizationService(
        TrackedObjectDao trackedObjectDao,
        PartnerDirectoryParamsRetriever partnerDirectoryParamsRetriever
    ) {
        super(trackedObjectDao);
        this.partnerDirectoryParamsRetriever = partnerDirectoryParamsRetriever;
    }

    /**
     * Returns an empty list at once when the filter skips this type. Without a filter, the name
     * set stays empty and is passed unchanged to both the version lookup and the parameter
     * retrieval.
     */
    public List<ObjectVersionsPair> preparePartnerDirectoryObjectsForSync(
            Agent agent,
            TrackedObjectType trackedObjectType,
            CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter
    ) {
        // Fixed to false, so the lookup of registered versions never runs in batch mode here.
        boolean batchMode = false;
        Set<String> objectNamesToSynchronize = new HashSet<>();
        if (cpiTrackedObjectsSynchronizationFilter != null) {
            if (cpiTrackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(trackedObjectType)) {
                log.debug(
                    "preparing of PD objects will be skipped for type {}: cpiTrackedObjectsSynchronizationFilter: {}",
                    trackedObjectType,
                    cpiTrackedObjectsSynchronizationFilter
                );
                return new ArrayList<>();
            }
            // Only the names the filter lists for this object type are added.
            objectNamesToSynchronize.addAll(cpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(trackedObjectType));
        }

        log.debug(
            "#preparePartnerDirectoryObjectsForSync:trackedObjectType={}, objectNamesToSynchronize={}, agent={}",
            trackedObjectType,
            objectNamesToSynchronize,
            agent
        );
        // Keyed by object name and limited by the name set, the agent's id and the organization
        // id; createObjectVersionsPairs and setTypeObjectIsDeleted both use it.
        Map<String, TrackedObject> lastRegisteredVersionsMap = getLastRegisteredVersionsNameToObjectMap(
            trackedObjectType,
            objectNamesToSynchronize,
            agent.getId(),
            agent.getOrganizationId(),
            batchMode
        );
        // Fetched after the stored versions and with the same name set, so both sides of the
        // pairing are narrowed the same way.
        List<PartnerDirectoryParameter> partnerDirectoryParameters = partnerDirectoryParamsRetriever.retrieveParamsPerType(
            trackedObjectType, objectNamesToSynchronize, agent
        );
        log.debug("fetched partnerDirectoryParameters={}, objectType={}, agent={}", partnerDirectoryParameters, trackedObjectType, agent);

        List<ObjectVersionsPair> cttPreparedTrackedObjects = createObjectVersionsPairs(
            partnerDirectoryParameters,
            lastRegisteredVersionsMap,
            agent
        );

        // Runs only after every pair from the current parameters exists, and it receives the same
        // map those pairs were matched against.
        setTypeObjectIsDeleted(cttPreparedTrackedObjects, lastRegisteredVersionsMap);
        return cttPreparedTrackedObjects;
    }

    /**
     * Produces one pair per retrieved parameter, in the retriever's order. Each new version is
     * built by the factory for the agent and matched against the map through the inherited
     * buildObjectVersionsPair.
     */
    private List<ObjectVersionsPair> createObjectVersionsPairs(
        List<PartnerDirectoryParameter> partnerDirectoryParameters,
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        Agent agent
    ) {
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();
        for (PartnerDirectoryParameter partnerDirectoryParameter : partnerDirectoryParameters) {
            TrackedObject newTrackedObjectVersion = PartnerDirectoryTrackedObjectsFactory.createTrackedObject(
                partnerDirectoryParameter,
                agent
            );
            ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(
                lastRegisteredVersionsMap,
                newTrackedObjectVersion
            );
            cttPreparedTrackedObjects.add(objectVersionsPair);
        }
        return cttPreparedTrackedObjects;
    }
}
