package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.changetracking.synchronization.TrackedObjectsSynchronizationService;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.camel.CamelContext;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * J29: synchronisation of CPI objects into tracked objects from just behind the licence check
 * (CttSynchronizationSupport), against the cloud stand-in; then search and clear.
 */
@SuppressWarnings("unchecked")
class CttSynchronizationJobTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;
    @Autowired
    private TrackedObjectDao trackedObjectDao;
    @Autowired
    private TrackedObjectsSynchronizationService synchronizationService;
    @Autowired
    private CamelContext camelContext;

    @Test
    void j29SynchronizesPackagesAndIFlowsThenSearchesAndClears() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J29");
        CloudStandInSupport.deployIFlow("J29Package", "J29_Orders", "/j29/orders", Map.of("src/main/resources/script/orders.groovy", "def run() { 1 }"));
        CloudStandInSupport.deployIFlow("J29Package", "J29_Invoices", "/j29/invoices");
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(java.util.UUID.randomUUID().toString());
        request.setTrackedObjectTypes(List.of(TrackedObjectType.PACKAGE, TrackedObjectType.CPI_IFLOW));
        CpiTrackedObjectsSynchronizationFilter filter = new CpiTrackedObjectsSynchronizationFilter();
        filter.setTrackedObjectNames(Set.of("J29Package"), TrackedObjectType.PACKAGE);
        filter.setTrackedObjectNames(Set.of("J29_Orders", "J29_Invoices"), TrackedObjectType.CPI_IFLOW);
        request.setTrackedObjectsSynchronizationFilter(filter);

        String synchronizationId = CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, request);

        String token = signIn();
        Map<String, Object> result = (Map<String, Object>) call(HttpMethod.GET, "/api/ctt/agent/" + agent.getId() + "/sync/" + synchronizationId, token, null).get("data");
        assertThat(result).containsEntry("synchronizationFailed", false);
        String search = call(HttpMethod.POST, "/api/ctt/agent/" + agent.getId() + "/search", token,
            Map.of("trackedObjectsRequest", Map.of("countOfObjectsOnPage", 50))).toString();
        assertThat(search).contains("name=J29Package").contains("name=J29_Orders").contains("name=J29_Invoices");
        assertThat(trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(ORGANIZATION).agentId(agent.getId())
            .objectTypes(List.of(TrackedObjectType.SCRIPT)).isLastObjects(true).build(), false)).extracting(TrackedObject::getName)
            .containsExactly("J29_Orders|script/orders.groovy");

        call(HttpMethod.DELETE, "/api/ctt/agent/" + agent.getId() + "/clear", token, null);
        assertThat(call(HttpMethod.POST, "/api/ctt/agent/" + agent.getId() + "/search", token,
            Map.of("trackedObjectsRequest", Map.of("countOfObjectsOnPage", 50))).toString()).doesNotContain("J29_Orders");
    }
}
