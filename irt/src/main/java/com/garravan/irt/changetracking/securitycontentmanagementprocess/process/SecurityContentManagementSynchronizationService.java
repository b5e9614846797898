/*
 * Links a security content management process to the agent synchronization step and back again.
 * Before synchronization it builds a CttSynchronizationRequest whose finished-event headers carry
 * the return route and the process request id. It also moves the cached process to
 * POST_SYNCHRONIZATION. When the finished event arrives, the request id is read back from those
 * headers and used to load the process through the manager.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.process;

import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentManagementProcessRequest;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.domain.SecurityContentManagementProcess;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.domain.SecurityContentManagementStage;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;

import java.util.function.Consumer;

import org.apache.camel.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SecurityContentManagementSynchronizationService {

    private static final Logger log = LoggerFactory.getLogger(SecurityContentManagementSynchronizationService.class);

    /**
     * Must equal the endpoint of the route that consumes the finished events for these processes.
     */
    public static final String DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION = "seda:finishSecurityContentManagementAfterPostSynchronization";

    private final SecurityContentManagementManager securityContentManagementManager;

    public CttSynchronizationRequest preparePostSynchronizationRequest(SecurityContentManagementProcess securityContentManagementProcess) {
        log.debug("#preparePostSynchronizationRequest: securityContentManagementProcess = {}", securityContentManagementProcess);
        SecurityContentManagementProcessRequest securityContentManagementProcessRequest = securityContentManagementProcess.getSecurityContentManagementProcessRequest();
        // The agent id and request id come from the process's own request, not from route headers.
        CttSynchronizationRequest cttSynchronizationRequest = prepareCttSynchronizationRequestForAgent(
                securityContentManagementProcessRequest, securityContentManagementProcessRequest.getAgentId(), DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION);

        Consumer<SecurityContentManagementProcess> securityContentManagementProcessConsumer = securityContentManagementProcessToUpdate -> {
            // Only the progress message depends on the operation; an operation without a case adds
            // no message, but the stage still changes.
            switch (securityContentManagementProcessToUpdate.getSecurityContentManagementProcessRequest().getOperation()) {
                case CREATE:
                    securityContentManagementProcessToUpdate.logProgress("Security content object is created, doing post synchronization.");
                    break;
                case UPDATE:
                    securityContentManagementProcessToUpdate.logProgress("Security content object is updated, doing post synchronization.");
                    break;
                case DELETE:
                    securityContentManagementProcessToUpdate.logProgress("Security content object is deleted, doing post synchronization.");
                    break;
            }
            securityContentManagementProcessToUpdate.setStage(SecurityContentManagementStage.POST_SYNCHRONIZATION);
        };

        // Throws ApplicationException if no process is cached under this id, which fails the main
        // route before the request is returned for synchronization.
        securityContentManagementManager.updateCachedSecurityContentManagementProcess(securityContentManagementProcess.getRequestId(), securityContentManagementProcessConsumer);

        return cttSynchronizationRequest;
    }

    public String fetchRequestId(@Header("synchronizationFinishedEvent") SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#fetchRequestId: synchronizationFinishedEvent = {}", synchronizationFinishedEvent);
        // Returns null when the event has no process id header, and the manager then rejects the
        // null id with IllegalArgumentException.
        return (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.SECURITY_CONTENT_MANAGEMENT_PROCESS_ID.name());
    }

    public SecurityContentManagementProcess getSecurityContentManagementProcess(@Header("requestId") String requestId) {
        log.debug("getSecurityContentManagementProcess: requestId = {}", requestId);
        // The returned process has timePassed set as of this call.
        return securityContentManagementManager.getSecurityContentManagementProcess(requestId);
    }

    private CttSynchronizationRequest prepareCttSynchronizationRequestForAgent(
            SecurityContentManagementProcessRequest securityContentManagementProcessRequest,
            String agentId,
            String destinationRoute
    ) {
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForSecurityContentObject();

        synchronizationRequest.setAgentId(agentId);

        // The destination value names the route in this module that consumes the finished event,
        // and the process id is what fetchRequestId reads back; both are keyed by their enum
        // constant names.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), destinationRoute);
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.SECURITY_CONTENT_MANAGEMENT_PROCESS_ID.name(), securityContentManagementProcessRequest.getRequestId());

        return synchronizationRequest;
    }

    public SecurityContentManagementSynchronizationService(final SecurityContentManagementManager securityContentManagementManager) {
        this.securityContentManagementManager = securityContentManagementManager;
    }
}
