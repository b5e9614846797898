/*
 * Builds the old/new object pairs that the object synchronization service later applies, for one
 * security content type and agent. An optional filter can skip the type entirely or narrow it to
 * named objects. The content is then fetched remotely using a request context built for the agent.
 * Each fetched item becomes a new unsaved TrackedObject, is paired with its last registered
 * version through the inherited buildObjectVersionsPair, and gets a payload blob attached. The
 * pairs and the name-to-last-version map are finally passed to the inherited
 * setTypeObjectIsDeleted.
 */
package com.garravan.irt.changetracking.synchronization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.service.SecurityContentObjectsService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SecurityContentTrackedObjectTypeSynchronizationService extends TrackedObjectTypeSynchronizationService {

    private static final Logger log = LoggerFactory.getLogger(SecurityContentTrackedObjectTypeSynchronizationService.class);

    private final RequestContextCreationService requestContextCreationService;
    private final SecurityContentObjectsService securityContentObjectsService;

    public SecurityContentTrackedObjectTypeSynchronizationService(
        TrackedObjectDao trackedObjectDao,
        RequestContextCreationService requestContextCreationService,
        SecurityContentObjectsService securityContentObjectsService
    ) {
        super(trackedObjectDao);
        this.requestContextCreationService = requestContextCreationService;
        this.securityContentObjectsService = securityContentObjectsService;
    }

    public List<ObjectVersionsPair> prepareSecurityContentObjectsForSync(Agent agent, TrackedObjectType trackedObjectType, CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter) {
        log.debug("#prepareSecurityContentObjectsForSync: agent = {}, trackedObjectType = {}", agent, trackedObjectType);
        // The lookup of last registered versions runs with batch mode off.
        boolean batchMode = false;
        Set<String> objectNamesToSynchronize = new HashSet<>();
        // Without a filter the name set stays empty and is passed on as is to both the remote
        // fetch and the version lookup.
        if (cpiTrackedObjectsSynchronizationFilter != null) {
            if (cpiTrackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(trackedObjectType)) {
                log.debug(
                    "preparing of Security content objects will be skipped for type {}: cpiTrackedObjectsSynchronizationFilter: {}",
                    trackedObjectType,
                    cpiTrackedObjectsSynchronizationFilter
                );
                // A skipped type returns an empty mutable list before any remote call or database
                // read.
                return new ArrayList<>();
            }
            objectNamesToSynchronize.addAll(cpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(trackedObjectType));
        }

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        List<SecurityContent> securityContentObjects = securityContentObjectsService.getSecurityContentObjects(requestContext, trackedObjectType, objectNamesToSynchronize);
        Map<String, TrackedObject> lastRegisteredVersionsMap = getLastRegisteredVersionsNameToObjectMap(
            trackedObjectType,
            objectNamesToSynchronize,
            agent.getId(),
            agent.getOrganizationId(),
            batchMode
        );
        // Pairs are built in the order the remote service returned the items.
        List<ObjectVersionsPair> cttPreparedTrackedObjects = createObjectVersionsPairs(securityContentObjects, trackedObjectType, lastRegisteredVersionsMap, agent);

        setTypeObjectIsDeleted(cttPreparedTrackedObjects, lastRegisteredVersionsMap);
        return cttPreparedTrackedObjects;
    }

    /**
     * Each pair is added to the result before its payload is built, so an item whose payload fails
     * still yields a pair, carrying an error message and no payload entry. For an updated or
     * created pair, that message ends up in the ApplicationException the object synchronization
     * service throws.
     */
    private List<ObjectVersionsPair> createObjectVersionsPairs(List<SecurityContent> securityContentObjects, TrackedObjectType trackedObjectType, Map<String, TrackedObject> lastRegisteredVersionsMap, Agent agent) {
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();
        for (SecurityContent securityContent : securityContentObjects) {
            TrackedObject newTrackedObjectVersion = SecurityContentTrackedObjectsFactory.createSecurityContentTrackedObject(
                securityContent,
                trackedObjectType,
                agent
            );
            ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(lastRegisteredVersionsMap, newTrackedObjectVersion);
            cttPreparedTrackedObjects.add(objectVersionsPair);

            try {
                byte[] securityContentObjectPayload = securityContentObjectsService.getSecurityContentObjectPayload(securityContent);
                BlobStoreEntry blobStoreEntry = SecurityContentTrackedObjectsFactory.createBlobStoreEntryForSecurityContent(
                    securityContent,
                    securityContentObjectPayload,
                    agent.getOrganizationId()
                );
                // The object refers to the blob by id and also keeps the unsaved entry, which the
                // object synchronization service inserts before the object.
                newTrackedObjectVersion.setPayloadId(blobStoreEntry.getId());
                newTrackedObjectVersion.setPayloadEntry(blobStoreEntry);
            } catch (JsonProcessingException ex) {
                log.error("Can't create payload for security content tracked object: {}. Error: {}", securityContent, ex);
                objectVersionsPair.setErrorMessage(ExceptionUtils.getMessage(ex));
            }
        }
        return cttPreparedTrackedObjects;
    }
}
