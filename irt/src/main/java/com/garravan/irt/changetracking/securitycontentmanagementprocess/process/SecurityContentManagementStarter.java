/*
 * Starts a security content management operation. It checks the request and the organization's
 * DevOps license end date, encrypts credentials on submission requests, registers a process
 * record, and queues that process on an in-memory Camel SEDA endpoint, returning its request id.
 * If registration or queuing throws, the error is logged, the finalizer is asked to finish the
 * process under the request's id with the error message, and the original exception is rethrown.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.process;

import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.SecurityContentManagementApi;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentManagementProcessRequest;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentSubmissionRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.domain.SecurityContentManagementProcess;
import com.garravan.irt.service.LicenseService;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service for starting operation with particular security content object.
 */
@Service
public class SecurityContentManagementStarter implements SecurityContentManagementApi {

    private static final Logger log = LoggerFactory.getLogger(SecurityContentManagementStarter.class);

    private final SecurityContentManagementManager securityContentManagementManager;
    private final SecurityContentManagementFinalizer securityContentManagementFinalizer;
    private final ProducerTemplate producerTemplate;
    private final LicenseService licenseService;

    @Override
    public String manageSecurityContentObject(SecurityContentManagementProcessRequest request) {
        // Validation, the license check and encryption sit outside the try, so a failure in any of
        // them propagates without logging or finalization here.
        request.validate();
        licenseService.validateDevOpsLicenseEndDate(request.getOrganizationId(), request.isUseBatchSqlSession());
        // Only submission requests have credentials to encrypt; other request DTO types pass
        // through unchanged. This runs before registration, so registerNewProcess receives the
        // request with credentials already encrypted.
        if (request.getSecurityContentRequestDto() instanceof SecurityContentSubmissionRequestDto securityContentSubmissionRequestDto) {
            securityContentSubmissionRequestDto.encryptCredentials();
        }
        try {
            SecurityContentManagementProcess securityContentManagementProcess = securityContentManagementManager.registerNewProcess(request);
            Map<String, Object> headers = new HashMap<>();
            // The request id and organization id also travel as message headers next to the
            // process body, so they can be read without opening the body.
            headers.put("requestId", securityContentManagementProcess.getRequestId());
            headers.put("organizationId", securityContentManagementProcess.getOrganizationId());
            // With purgeWhenStopping=true, Camel discards messages still waiting in this SEDA
            // queue when the endpoint stops.
            producerTemplate.sendBodyAndHeaders("seda:securityContentManagement?purgeWhenStopping=true",
                securityContentManagementProcess, headers);
            return securityContentManagementProcess.getRequestId();
        } catch (Exception ex) {
            handleExceptionAndDeleteRegisteredProcess(ex, request);
            // The same exception is rethrown after cleanup, so the caller still sees the original
            // failure.
            throw ex;
        }
    }

    /**
     * Builds one message from the request's string form and the cause's message; it is both logged
     * and handed to the finalizer as the failure reason.
     */
    private void handleExceptionAndDeleteRegisteredProcess(Exception ex, SecurityContentManagementProcessRequest securityContentManagementProcessRequest) {
        String errorMessage = String.format("Processing of SecurityContentManagementProcessRequest %s failed. Cause: %s",
            securityContentManagementProcessRequest, ex.getMessage());
        log.error(errorMessage, ex);
        // A failure while finishing the process is only logged, so it cannot replace the original
        // exception that the caller rethrows.
        try {
            securityContentManagementFinalizer.finishSecurityContentManagementProcessIfRegistered(securityContentManagementProcessRequest.getRequestId(), errorMessage);
        } catch (Exception finishProcessEx) {
            log.error(String.format("Error occurred while starting SecurityContentManagementProcess %s: %s",
                securityContentManagementProcessRequest.getRequestId(),
                ExceptionUtils.getMessage(finishProcessEx)
            ), finishProcessEx);
        }
    }

    public SecurityContentManagementStarter(final SecurityContentManagementManager securityContentManagementManager,
                                            final SecurityContentManagementFinalizer securityContentManagementFinalizer,
                                            final ProducerTemplate producerTemplate,
                                            final LicenseService licenseService) {
        this.securityContentManagementManager = securityContentManagementManager;
        this.securityContentManagementFinalizer = securityContentManagementFinalizer;
        this.producerTemplate = producerTemplate;
        this.licenseService = licenseService;
    }
}
