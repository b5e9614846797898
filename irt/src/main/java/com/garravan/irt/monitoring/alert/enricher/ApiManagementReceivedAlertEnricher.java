/*
 * Fills in API Management alert fields before handling. It looks up the API proxy named in the
 * alert's key map entry among the tracked objects of the consumer's agent, copies that object's
 * group id onto the alert, then stores the alert's computed error hash. A missing proxy skips only
 * the group id; the error hash is set either way.
 */
package com.garravan.irt.monitoring.alert.enricher;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.monitoring.alert.request.HandleAlertRequest;
import com.garravan.irt.monitoring.alert.response.ApiManagementReceivedAlert;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ApiManagementReceivedAlertEnricher implements ReceivedAlertEnricher<ApiManagementReceivedAlert> {

    private static final Logger log = LoggerFactory.getLogger(ApiManagementReceivedAlertEnricher.class);

    private final TrackedObjectsMapper trackedObjectsMapper;

    /**
     * Method implements enricher for API Management alerts
     * --Enricher gets the tracked object group id if some
     *
     * @param handleAlertRequest API Management alert request.
     */
    @Override
    public void enrich(HandleAlertRequest<ApiManagementReceivedAlert> handleAlertRequest) {
        log.debug("#enrich(HandleAlertRequest<ApiManagementReceivedAlert> handleAlertRequest): {}", handleAlertRequest);
        ApiManagementReceivedAlert apiManagementReceivedAlert = handleAlertRequest.getReceivedAlert();
        Agent agent = handleAlertRequest.getConsumer().getAgent();
        enrichApiProxyTrackedObjectInformation(apiManagementReceivedAlert, agent);
        enrichErrorHash(apiManagementReceivedAlert);
    }

    private void enrichApiProxyTrackedObjectInformation(ApiManagementReceivedAlert apiManagementReceivedAlert, Agent agent) {
        // Narrows the search to one organization, one agent, the API_PROXY type and exactly one
        // name, so a match can only be this agent's proxy with that name.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.API_PROXY));
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(
            apiManagementReceivedAlert.getKeyMapEntryValueObject().getApiProxyName()
        ));
        List<TrackedObject> trackedObjectsSearchResult = trackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);
        // Covers both null and empty results; the warning names the proxy, agent system id and
        // organization, and the alert keeps whatever group id it already had.
        if (CollectionUtils.isEmpty(trackedObjectsSearchResult)) {
            log.warn(
                String.format(
                    "Couldn't find API Proxy %s on agent %s. Organization id: %s",
                    apiManagementReceivedAlert.getKeyMapEntryValueObject().getApiProxyName(),
                    agent.getSystemId(),
                    agent.getOrganizationId()
                )
            );
            return;
        }
        // With several matches, only the first in the mapper's returned order supplies the group
        // id.
        apiManagementReceivedAlert.setApiProxyTrackedObjectGroupId(trackedObjectsSearchResult.get(0).getGroupId());
    }

    /**
     * Computes the hash on the alert itself and writes it back through the alert's own setter.
     */
    private void enrichErrorHash(ApiManagementReceivedAlert apiManagementReceivedAlert) {
        apiManagementReceivedAlert.setErrorHash(
            apiManagementReceivedAlert.calculateErrorHash()
        );
    }

    public ApiManagementReceivedAlertEnricher(final TrackedObjectsMapper trackedObjectsMapper) {
        this.trackedObjectsMapper = trackedObjectsMapper;
    }
}
