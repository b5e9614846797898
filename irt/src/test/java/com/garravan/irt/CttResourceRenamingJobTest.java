/*
 * Renames one script inside a deployed iFlow and checks the result on the tenant. The iFlow is
 * deployed through CloudStandInSupport and synchronised once; that first run creates the SCRIPT
 * tracked object whose id the rename request needs. A rename process is then registered, and its
 * two bean steps run in order on one exchange. The synchronisation request that the second step
 * leaves in the body is run through CttSynchronizationSupport. Each phase consumes what the
 * previous one produced, so the order cannot change.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.dto.RenameIFlowResourceRequest;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.RenameIFlowResourceProcess;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.RenameIFlowResourceStage;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.StartRenameIFlowResourceRequestFactory;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.process.IflowResourceManagementManager;
import com.garravan.irt.changetracking.synchronization.TrackedObjectsSynchronizationService;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.List;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.support.DefaultExchange;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** J34: renaming a resource of an iFlow, from just behind the licence check of its synchronisations (initial one run first). */
public class CttResourceRenamingJobTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;
    @Autowired
    private TrackedObjectDao trackedObjectDao;
    @Autowired
    private TrackedObjectsSynchronizationService synchronizationService;
    @Autowired
    private CamelContext camelContext;
    @Autowired
    private ProducerTemplate producerTemplate;
    @Autowired
    private StartRenameIFlowResourceRequestFactory requestFactory;
    @Autowired
    private IflowResourceManagementManager manager;

    @Test
    void j34AScriptOfAnIFlowIsRenamedOnTheTenant() throws Exception {
        // Inserts a fresh agent; the script search below filters by its id, so objects
        // synchronised for other agents are not picked up.
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J34");
        // The resource sits under src/main/resources/script, which the first synchronisation turns
        // into the SCRIPT object the search below relies on.
        CloudStandInSupport.deployIFlow("J34Package", "J34_Flow", "/j34/flow", Map.of("src/main/resources/script/old.groovy", "def run() { 1 }"));
        CttSynchronizationRequest initial = CttSynchronizationRequest.createRequestForCpiIflows();
        CpiTrackedObjectsSynchronizationFilter filter = new CpiTrackedObjectsSynchronizationFilter();
        // Only this iFlow and its package are named in the filter, so the first run does not pull
        // in other iFlows on the same tenant.
        filter.addTrackedObjectName("J34_Flow", TrackedObjectType.CPI_IFLOW);
        filter.addTrackedObjectName("J34Package", TrackedObjectType.PACKAGE);
        initial.setTrackedObjectsSynchronizationFilter(filter);
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, initial);
        // Takes the first latest-version SCRIPT of this agent; an empty result fails here with an
        // index error, before any rename is attempted.
        TrackedObject script = trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(ORGANIZATION).agentId(agent.getId())
            .objectTypes(List.of(TrackedObjectType.SCRIPT)).isLastObjects(true).build(), false).get(0);

        // The request targets the script's tracked id and gives renamed.groovy as the new file
        // name; validate() runs the request's own checks before a process is built from it.
        RenameIFlowResourceRequest request = new RenameIFlowResourceRequest("superUser", "superUser", ORGANIZATION, false, true, script.getId(), "renamed.groovy");
        request.validate();
        RenameIFlowResourceProcess process = manager.registerNewProcess(requestFactory.create(request));
        Exchange exchange = new DefaultExchange(camelContext);
        exchange.getIn().setBody(process);
        // The rename runs first, then the step that puts a CttSynchronizationRequest into the body
        // read after the loop. ProducerTemplate.send stores a failure on the exchange instead of
        // throwing, so each step's exception is checked and labelled with its URI.
        for (String step : List.of("bean:iflowResourceManagementService?method=renameIFlowResource",
            "bean:iflowResourceManagementSynchronizationService?method=preparePostSynchronizationRequest")) {
            producerTemplate.send(step, exchange);
            assertThat(exchange.getException()).as(step).isNull();
        }
        // The post-synchronisation finishes the process; the iFlow's new tracked version it would keep is made under the licence
        // (createNewVersionAndUpdatePrevious reads the product licence), so only the tenant's side is checked.
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, exchange.getIn().getBody(CttSynchronizationRequest.class));

        // Only finishing is awaited here; the stage check that follows tells a completed run from
        // one that ended otherwise.
        CttProcessesJobTest.await(() -> manager.getRenameIFlowResourceProcess(process.getRequestId()).isFinished());
        assertThat(manager.getRenameIFlowResourceProcess(process.getRequestId()).getStage()).isEqualTo(RenameIFlowResourceStage.COMPLETED);
        // The tenant's resource list for the active version must show the new name and no longer
        // the old one.
        assertThat(CloudStandInSupport.call("GET", "/api/v1/IntegrationDesigntimeArtifacts(Id='J34_Flow',Version='active')/Resources", "").body())
            .contains("renamed.groovy").doesNotContain("old.groovy");
    }
}
