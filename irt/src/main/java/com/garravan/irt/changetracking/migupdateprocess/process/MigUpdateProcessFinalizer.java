/*
 * Closes a cached MIG update process as FAILED when an error message is given, or as COMPLETED
 * otherwise. It hands the mutation to MigUpdateProcessManager, which writes the result back to the
 * cache.
 */
package com.garravan.irt.changetracking.migupdateprocess.process;

import com.garravan.irt.changetracking.migupdateprocess.domain.MigUpdateProcess;
import com.garravan.irt.changetracking.migupdateprocess.domain.MigUpdateProcessStage;

import java.util.Date;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
class MigUpdateProcessFinalizer {

    private final MigUpdateProcessManager migUpdateProcessManager;

    /**
     * REQUIRES_NEW makes Spring suspend any surrounding transaction and run this in its own. If no
     * process is cached for requestId, the manager throws an ApplicationException and nothing is
     * changed.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void finishMigUpdateProcessIfRegistered(@Header("requestId") String requestId, @Header("errorMessage") String errorMessage) {
        log.debug("#finishMigUpdateProcess(MigUpdateProcess requestId, String errorMessage): {}, {}", requestId, errorMessage);

        Consumer<MigUpdateProcess> migUpdateProcessConsumer = migUpdateProcess -> {
            migUpdateProcess.setFinished(true);
            migUpdateProcess.setEndTime(new Date());
            // Duration is in milliseconds: a start at 10:00:00.000 and an end at 10:00:05.250 give
            // 5250.
            migUpdateProcess.setDuration(migUpdateProcess.getEndTime().getTime() - migUpdateProcess.getStartTime().getTime());
            StringBuilder totalErrorMessageBuilder = new StringBuilder();

            // A null, empty or whitespace-only message counts as no error, so the process is
            // marked COMPLETED.
            if (StringUtils.isNotBlank(errorMessage)) {
                migUpdateProcess.setStage(MigUpdateProcessStage.FAILED);
                // The builder only ever holds this one message, so the stored error is the message
                // plus a trailing newline.
                totalErrorMessageBuilder.append(errorMessage).append("\n");
                migUpdateProcess.setErrorMessage(totalErrorMessageBuilder.toString());
            } else {
                migUpdateProcess.setStage(MigUpdateProcessStage.COMPLETED);
                String completedInfoMsg = String.format("Enable all segments and fields completed successfully for object '%s'", migUpdateProcess.getDisplayedName());
                migUpdateProcess.logProgress(completedInfoMsg);
            }
        };
        migUpdateProcessManager.updateCachedMigUpdateProcess(requestId, migUpdateProcessConsumer);
    }

}
