/*
 * Finishes a migration process once its route ends, whether it ends normally or by failure. It
 * looks up the context registered in MigrationProcessManager under the processId header and stamps
 * it finished, with an end time and duration. It then records the stage and error text taken from
 * the errorMessage header, and attaches details of any exception Camel bound to the call. Camel
 * invokes it as a bean, so the returned context becomes the message body, which the finish route
 * then logs by its process title.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.process;

import com.garravan.integration.cpi.entity.lock.exception.CpiEntityIsLockedException;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ObjectLicenseException;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.apache.camel.ExchangeException;
import org.apache.camel.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service to finalize migration process
 */

@Service
@RequiredArgsConstructor
public class MigrationProcessFinalizer {

    private static final Logger log = LoggerFactory.getLogger(MigrationProcessFinalizer.class);

    /**
     * Source of the shared, mutable process contexts; the finalizer changes the cached context in
     * place.
     */
    private final MigrationProcessManager migrationProcessManager;
    /**
     * Used only to resolve which tracked iFlow a lock exception refers to.
     */
    private final TrackedObjectDao trackedObjectDao;

    /**
     * An unknown or expired processId is not skipped: the manager lookup throws
     * ApplicationException, so nothing below runs.
     */
    public MigrationProcessAbstractContext finishMigrationProcessIfRegistered(@Header("processId") String requestId,
                                                                              @Header("errorMessage") String errorMessage,
                                                                              @ExchangeException Exception exception) {
        log.debug("#finishMigrationProcessIfRegistered, processId = {}, errorMessage = {}", requestId, errorMessage);
        MigrationProcessAbstractContext migrationProcessAbstractContext = migrationProcessManager.getMigrationProcessAbstractContext(requestId);
        migrationProcessAbstractContext.setFinished(true);
        migrationProcessAbstractContext.setEndTime(new Date());
        // Duration in milliseconds; e.g. a start of 10:00:00.000 and an end of 10:00:02.500 give
        // 2500.
        migrationProcessAbstractContext.setDuration(migrationProcessAbstractContext.getEndTime().getTime() - migrationProcessAbstractContext.getStartTime().getTime());
        StringBuilder totalErrorMessageBuilder = new StringBuilder();
        // The stage is set from the error text before isFailed is read. In the shown routes only
        // the failure route sets errorMessage, so a normal finish passes null here.
        migrationProcessAbstractContext.setStageByErrorMessage(errorMessage);
        // A failed process stores the error text plus a trailing newline as its error message;
        // otherwise a completion line is added to its progress log.
        if (migrationProcessAbstractContext.isFailed()) {
            totalErrorMessageBuilder.append(errorMessage).append("\n");
            migrationProcessAbstractContext.setErrorMessage(totalErrorMessageBuilder.toString());
        } else {
            migrationProcessAbstractContext.logProgress(migrationProcessAbstractContext.getProcessTitle() + " completed");
        }
        // Exception details are attached only when Camel bound an exception to this call;
        // otherwise any exception data already on the context is left unchanged.
        if (exception != null) {
            MigrationProcessAbstractContext.ExceptionData exceptionData = new MigrationProcessAbstractContext.ExceptionData();
            exceptionData.setExceptionMessage(exception.getMessage());
            exceptionData.setErrorType(exception.getClass().getSimpleName());
            // For a lock, it searches the context's organization for the latest, non-deleted
            // tracked object with the locked artifact's external id. Only the first match is
            // attached, and an empty result leaves the iFlow unset.
            if (exception instanceof CpiEntityIsLockedException) {
                CpiEntityIsLockedException ex = (CpiEntityIsLockedException) exception;
                TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(migrationProcessAbstractContext.getOrganizationId());
                trackedObjectSearchCriteria.setExternalIds(Collections.singletonList(ex.getArtifactExternalId()));
                trackedObjectSearchCriteria.setIsLastObjects(true);
                trackedObjectSearchCriteria.setIsDeleted(false);
                List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);
                if (!trackedObjects.isEmpty()) {
                    exceptionData.setIflowTrackedObject(trackedObjects.get(0));
                }
            } else if (exception instanceof ObjectLicenseException) {
                ObjectLicenseException ex = (ObjectLicenseException) exception;
                exceptionData.setMissingObjectLicenseData(ex.getMissingObjectLicenseData());
            }
            migrationProcessAbstractContext.setExceptionData(exceptionData);
        }
        return migrationProcessAbstractContext;
    }
}
