/*
 * Marks a registered rename process as finished, using requestId and errorMessage taken from Camel
 * message headers. A non-blank errorMessage sets the stage to FAILED, and a missing or blank one
 * sets it to COMPLETED. The changes are packed into a consumer that IflowResourceManagementManager
 * applies to the cached process before writing it back to the shared map.
 */
package com.garravan.irt.changetracking.iflowresourcemanagementprocess.process;

import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.RenameIFlowResourceProcess;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.RenameIFlowResourceStage;

import java.util.Date;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class IflowResourceManagementFinalizer {

    private static final Logger log = LoggerFactory.getLogger(IflowResourceManagementFinalizer.class);

    private final IflowResourceManagementManager iflowResourceManagementManager;

    public void finishRenameIFlowResourceProcessIfRegistered(@Header("requestId") String requestId, @Header("errorMessage") String errorMessage) {
        log.debug("#finishRenameIFlowResourceProcessIfRegistered, requestId = {}, errorMessage = {}", requestId, errorMessage);

        RenameIFlowResourceStage stage = StringUtils.isNotBlank(errorMessage) ? RenameIFlowResourceStage.FAILED : RenameIFlowResourceStage.COMPLETED;

        Consumer<RenameIFlowResourceProcess> renameIFlowResourceProcessConsumer = renameIFlowResourceProcess -> {
            renameIFlowResourceProcess.setFinished(true);
            renameIFlowResourceProcess.setEndTime(new Date());
            // Duration is end minus start in milliseconds: a start at 1000 ms and an end at 4500
            // ms gives 3500. startTime must already be set, or this line throws.
            renameIFlowResourceProcess.setDuration(renameIFlowResourceProcess.getEndTime().getTime() - renameIFlowResourceProcess.getStartTime().getTime());
            StringBuilder totalErrorMessageBuilder = new StringBuilder();
            renameIFlowResourceProcess.setStage(stage);
            if (renameIFlowResourceProcess.getStage().equals(RenameIFlowResourceStage.FAILED)) {
                // The header text gets a trailing newline and replaces any earlier error message
                // on the process rather than being appended to it.
                totalErrorMessageBuilder.append(errorMessage).append("\n");
                renameIFlowResourceProcess.setErrorMessage(totalErrorMessageBuilder.toString());
            } else {
                renameIFlowResourceProcess.logProgress("IFlow resource renaming successfully completed.");
            }
        };

        // The manager throws if requestId is null or nothing is cached under it; otherwise the
        // consumer runs and the updated process is stored again.
        iflowResourceManagementManager.updateCachedRenameIFlowResourceProcess(requestId, renameIFlowResourceProcessConsumer);
    }

}
