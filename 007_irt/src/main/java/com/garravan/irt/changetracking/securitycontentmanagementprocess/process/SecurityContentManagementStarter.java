/*
 * Entry point that validates a security content request, encrypts credentials for submissions,
 * registers a process and queues it on the pipeline's main route, then returns the request id at
 * once. Processing continues asynchronously on the queued route. If registering or queuing throws,
 * it tries to finalize the process as failed, logs any error from that, and rethrows the original
 * exception to the caller.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.process;

import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.SecurityContentManagementApi;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentManagementProcessRequest;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentSubmissionRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.domain.SecurityContentManagementProcess;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SecurityContentManagementStarter implements SecurityContentManagementApi {

    private static final Logger log = LoggerFactory.getLogger(SecurityContentManagementStarter.class);

    private final SecurityContentManagementManager securityContentManagementManager;
    private final SecurityContentManagementFinalizer securityContentManagementFinalizer;
    private final ProducerTemplate producerTemplate;

    @Override
    public String manageSecurityContentObject(SecurityContentManagementProcessRequest request) {
        // Validation and credential encryption run before the try block, so their failures reach
        // the caller without any attempt to finalize.
        request.validate();
        // Only submission requests carry credentials; other request types go through without being
        // changed.
        if (request.getSecurityContentRequestDto() instanceof SecurityContentSubmissionRequestDto) {
            ((SecurityContentSubmissionRequestDto) request.getSecurityContentRequestDto()).encryptCredentials();
        }
        try {
            // Throws ApplicationException if an unfinished process already exists for the same
            // object type and name.
            SecurityContentManagementProcess securityContentManagementProcess = securityContentManagementManager.registerNewProcess(request);

            final Map<String, Object> headers = new HashMap<>();
            // The routes and the finalizer take the process id from the requestId header, so it
            // must be set before sending.
            headers.put("requestId", securityContentManagementProcess.getRequestId());
            headers.put("organizationId", securityContentManagementProcess.getOrganizationId());

            // The endpoint is a SEDA queue, so this call returns once the message is queued, and
            // the work runs on the route's own thread.
            producerTemplate.sendBodyAndHeaders(SecurityContentManagementPipeline.SECURITY_CONTENT_MANAGEMENT_ROUTE, securityContentManagementProcess, headers);

            return securityContentManagementProcess.getRequestId();
        } catch (Exception ex) {
            // Finalizing comes first so the cached process, if one was stored, is marked FAILED
            // before the original exception reaches the caller.
            handleExceptionAndDeleteRegisteredProcess(ex, request);
            throw ex;
        }
    }

    /**
     * When registration itself was rejected, no process exists for this requestId, so the
     * finalizer throws and the catch below only logs it. The error message embeds the request's
     * string form and the cause's message.
     */
    private void handleExceptionAndDeleteRegisteredProcess(Exception ex, SecurityContentManagementProcessRequest securityContentManagementProcessRequest) {
        String errorMessage = String.format("Processing of SecurityContentManagementProcessRequest %s failed. Cause: %s", securityContentManagementProcessRequest, ex.getMessage());
        log.error(errorMessage, ex);
        try {
            securityContentManagementFinalizer.finishSecurityContentManagementProcessIfRegistered(securityContentManagementProcessRequest.getRequestId(), errorMessage);
        } catch (Exception finishProcessEx) {
            // This catch stops a finalizing error from replacing the original exception, which the
            // caller rethrows.
            log.error(String.format("Error occurred while starting SecurityContentManagementProcess %s: %s", securityContentManagementProcessRequest.getRequestId(), ExceptionUtils.getMessage(finishProcessEx)), finishProcessEx);
        }
    }

    public SecurityContentManagementStarter(final SecurityContentManagementManager securityContentManagementManager, final SecurityContentManagementFinalizer securityContentManagementFinalizer, final ProducerTemplate producerTemplate) {
        this.securityContentManagementManager = securityContentManagementManager;
        this.securityContentManagementFinalizer = securityContentManagementFinalizer;
        this.producerTemplate = producerTemplate;
    }
}
