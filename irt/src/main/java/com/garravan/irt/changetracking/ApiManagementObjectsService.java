/*
 * Gives read access to API management objects kept as tracked objects, using the same DAOs as the
 * base service. One method follows the child links of an API proxy and returns the latest versions
 * of those children that have API management resource types. The other loads a stored payload
 * blob, decompresses it and parses its JSON into a key-to-value map using the JSON mapper injected
 * under the jsonObjectMapper qualifier.
 */
package com.garravan.irt.changetracking;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.UserService;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ApiManagementObjectsService extends TrackedObjectsService {

    private static final Logger log = LoggerFactory.getLogger(ApiManagementObjectsService.class);

    private final ObjectMapper jsonMapper;

    public ApiManagementObjectsService(
            TrackedObjectDao trackedObjectDao,
            BlobStoreEntryDao blobStoreEntryDao,
            AgentDao agentDao,
            TicketDao ticketDao,
            TagDao tagDao,
            LicenseService licenseService,
            TrackedObjectDeletionService trackedObjectDeletionService,
            UserService userService,
            LandscapeService landscapeService,
            LandscapeSearchService landscapeSearchService,
            RequestContextCreationService requestContextCreationService,
            @Qualifier("jsonObjectMapper") ObjectMapper jsonMapper
    ) {
        super(trackedObjectDao, blobStoreEntryDao, ticketDao, agentDao, tagDao, licenseService, trackedObjectDeletionService,
                userService, landscapeService, landscapeSearchService, requestContextCreationService);
        this.jsonMapper = jsonMapper;
    }

    /**
     * Returns the latest stored versions of the proxy's linked children, restricted to the agent,
     * its organization and the API management resource types. Children of other types are left
     * out.
     */
    public List<TrackedObject> getInnerTrackedObjectsForApiProxy(Agent agent, TrackedObject apiProxyTrackedObject, boolean batchMode) {
        List<String> apiProxyChildIds = trackedObjectDao.getAllChildLinksByObjectId(apiProxyTrackedObject.getId(), batchMode);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setTrackedObjectIds(apiProxyChildIds);
        trackedObjectSearchCriteria.setObjectTypes(TrackedObjectType.getApiManagementResourceObjectTypes());
        trackedObjectSearchCriteria.setIsLastObjects(true);

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Loads the blob by id within the organization, decompresses it and parses it as a JSON
     * object. An IOException becomes an ApplicationException whose message names the payload id.
     */
    public Map<String, String> getKeyToValueMap(String payloadId, String organizationId, boolean batchMode) {
        log.debug("#getKeyValueMap(String payloadId, String organizationId, boolean batchMode): {}, {}, {}", payloadId, organizationId, batchMode);

        try {
            BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId, batchMode);
            return jsonMapper.readValue(payload.getDecompressedPayload(), Map.class);
        } catch (IOException ex) {
            throw new ApplicationException(String.format("Cannot parse payload with id %s", payloadId));
        }
    }
}
