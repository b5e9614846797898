/*
 * Links security content operations to the post-synchronization step run by the synchronization
 * subsystem. preparePostSynchronizationRequest builds a synchronization request for the process's
 * agent, limited to the one tracked object, and tags it with a destination route and the process's
 * request id. It also moves the cached process to the POST_SYNCHRONIZATION stage. When
 * synchronization finishes, fetchRequestId reads the id back from the event headers.
 * getSecurityContentManagementProcess then loads the process for that id, with Camel supplying
 * both arguments from message headers.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.process;

import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentManagementProcessRequest;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.domain.SecurityContentManagementProcess;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.domain.SecurityContentManagementStage;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;

import java.util.function.Consumer;

import org.apache.camel.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service for preparing post synchronization requests for security content object changes.
 */
@Service
public class SecurityContentManagementSynchronizationService {

    private static final Logger log = LoggerFactory.getLogger(SecurityContentManagementSynchronizationService.class);

    /**
     * This value goes into the request's DESTINATION event header, and the class's other code
     * never reads it. It is public so the route it names can be referenced elsewhere.
     */
    public static final String DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION = "seda:finishSecurityContentManagementAfterPostSynchronization";

    private final SecurityContentManagementManager securityContentManagementManager;

    /**
     * Returns the request to send, and as a side effect updates the cached process through the
     * manager. The process's own request object supplies the agent id, the object name and type,
     * and the id that is echoed back when synchronization finishes.
     */
    public CttSynchronizationRequest preparePostSynchronizationRequest(SecurityContentManagementProcess securityContentManagementProcess) {
        log.debug("#preparePostSynchronizationRequest: securityContentManagementProcess = {}", securityContentManagementProcess);
        SecurityContentManagementProcessRequest securityContentManagementProcessRequest = securityContentManagementProcess.getSecurityContentManagementProcessRequest();
        CttSynchronizationRequest cttSynchronizationRequest = prepareCttSynchronizationRequestForAgent(
            securityContentManagementProcessRequest,
            securityContentManagementProcessRequest.getAgentId(),
            DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION
        );
        // The consumer is applied by the manager to the cached process with this request id. It
        // receives that cached instance, not necessarily the object passed into this method.
        Consumer<SecurityContentManagementProcess> securityContentManagementProcessConsumer = securityContentManagementProcessToUpdate -> {
            // The switch has no default branch, so any other operation value logs no progress
            // line, but the stage is still set below.
            switch (securityContentManagementProcessToUpdate.getSecurityContentManagementProcessRequest().getOperation()) {
                case CREATE: {
                    securityContentManagementProcessToUpdate.logProgress("Security content object is created, doing post synchronization.");
                    break;
                }
                case UPDATE: {
                    securityContentManagementProcessToUpdate.logProgress("Security content object is updated, doing post synchronization.");
                    break;
                }
                case DELETE: {
                    securityContentManagementProcessToUpdate.logProgress("Security content object is deleted, doing post synchronization.");
                    break;
                }
            }
            // The stage is set after the progress line, whatever the operation.
            securityContentManagementProcessToUpdate.setStage(SecurityContentManagementStage.POST_SYNCHRONIZATION);
        };
        securityContentManagementManager.updateCachedSecurityContentManagementProcess(securityContentManagementProcess.getRequestId(), securityContentManagementProcessConsumer);

        return cttSynchronizationRequest;
    }

    /**
     * Reads the header set in prepareCttSynchronizationRequestForAgent from the finished event and
     * casts it to String. The event itself is bound from the Camel message header
     * synchronizationFinishedEvent.
     */
    public String fetchRequestId(@Header("synchronizationFinishedEvent") SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#fetchRequestId: synchronizationFinishedEvent = {}", synchronizationFinishedEvent);
        return (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.SECURITY_CONTENT_MANAGEMENT_PROCESS_ID.name());
    }

    /**
     * The requestId header is the same name the starter puts on the queued message, so a route can
     * look up the live process by that header.
     */
    public SecurityContentManagementProcess getSecurityContentManagementProcess(@Header("requestId") String requestId) {
        log.debug("getSecurityContentManagementProcess: requestId = {}", requestId);
        return securityContentManagementManager.getSecurityContentManagementProcess(requestId);
    }

    private CttSynchronizationRequest prepareCttSynchronizationRequestForAgent(
        SecurityContentManagementProcessRequest securityContentManagementProcessRequest,
        String agentId,
        String destinationRoute) {
        // Both headers are added to the event headers that the request carries. The
        // synchronization side can hand them back in its finished event, which is how the reply
        // finds this route and this process.
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForSecurityContentObject();
        synchronizationRequest.setAgentId(agentId);
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), destinationRoute);
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.SECURITY_CONTENT_MANAGEMENT_PROCESS_ID.name(),
            securityContentManagementProcessRequest.getRequestId()
        );
        // The filter holds only the request DTO's name and object type, so synchronization covers
        // this one object and not everything the agent tracks.
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter = new CpiTrackedObjectsSynchronizationFilter();
        cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(
            securityContentManagementProcessRequest.getSecurityContentRequestDto().getName(),
            securityContentManagementProcessRequest.getSecurityContentRequestDto().getObjectType()
        );
        synchronizationRequest.setTrackedObjectsSynchronizationFilter(cpiTrackedObjectsSynchronizationFilter);
        return synchronizationRequest;
    }

    public SecurityContentManagementSynchronizationService(final SecurityContentManagementManager securityContentManagementManager) {
        this.securityContentManagementManager = securityContentManagementManager;
    }
}
