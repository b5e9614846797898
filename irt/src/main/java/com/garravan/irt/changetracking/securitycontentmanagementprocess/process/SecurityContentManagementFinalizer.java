/*
 * Closes out a security content management process held in the shared cache once the Camel routes
 * are done with it, whether it ended normally or failed. The route passes the request id and an
 * optional error message as headers. A non-blank message marks the process FAILED and anything
 * else marks it COMPLETED. The change is applied through the manager's update call, which fetches
 * the cached process, runs the consumer on it and resyncs it.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.process;

import com.garravan.irt.changetracking.securitycontentmanagementprocess.domain.SecurityContentManagementProcess;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.domain.SecurityContentManagementStage;

import java.util.Date;
import java.util.function.Consumer;

import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SecurityContentManagementFinalizer {

    private static final Logger log = LoggerFactory.getLogger(SecurityContentManagementFinalizer.class);

    private final SecurityContentManagementManager securityContentManagementManager;

    public void finishSecurityContentManagementProcessIfRegistered(@Header("requestId") String requestId,
                                                                   @Header("errorMessage") String errorMessage) {
        log.debug("#finishSecurityContentManagementProcessIfRegistered, requestId = {}, errorMessage = {}", requestId, errorMessage);
        // Blank means no error: null, empty or whitespace-only text such as "  " yields COMPLETED.
        SecurityContentManagementStage stage = StringUtils.isNotBlank(errorMessage) ? SecurityContentManagementStage.FAILED : SecurityContentManagementStage.COMPLETED;
        Consumer<SecurityContentManagementProcess> securityContentManagementProcessConsumer = securityContentManagementProcess -> {
            securityContentManagementProcess.setFinished(true);
            securityContentManagementProcess.setEndTime(new Date());
            // Duration is in milliseconds from the stored start time, so a start at 1000 and an
            // end at 4500 give 3500; the process must already have a start time.
            securityContentManagementProcess.setDuration(securityContentManagementProcess.getEndTime().getTime() - securityContentManagementProcess.getStartTime().getTime());
            StringBuilder totalErrorMessageBuilder = new StringBuilder();
            securityContentManagementProcess.setStage(stage);
            if (securityContentManagementProcess.getStage().equals(SecurityContentManagementStage.FAILED)) {
                // The stored error message is only this call's message plus a newline, and it
                // replaces any earlier value.
                totalErrorMessageBuilder.append(errorMessage).append("\n");
                securityContentManagementProcess.setErrorMessage(totalErrorMessageBuilder.toString());
            } else {
                securityContentManagementProcess.logProgress("Security content management process is successfully completed");
            }
        };
        // Throws if requestId is null or nothing is cached under it, and in that case the consumer
        // never runs.
        securityContentManagementManager.updateCachedSecurityContentManagementProcess(requestId, securityContentManagementProcessConsumer);
    }

    public SecurityContentManagementFinalizer(final SecurityContentManagementManager securityContentManagementManager) {
        this.securityContentManagementManager = securityContentManagementManager;
    }
}
