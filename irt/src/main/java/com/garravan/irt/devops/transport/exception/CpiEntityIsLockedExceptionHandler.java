/*
 * Turns a CPI lock exception into a failed transport outcome. Each method logs the exception, sets
 * the given context to FAILED and stores an error message that names the locked target and adds
 * the exception's own text. handleException decides between package and object wording from the
 * exception, while handlePackageException always reports a package.
 */
package com.garravan.irt.devops.transport.exception;

import com.garravan.integration.cpi.entity.lock.exception.CpiEntityIsLockedException;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CpiEntityIsLockedExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(CpiEntityIsLockedExceptionHandler.class);

    public void handleException(
        CpiEntityIsLockedException cpiEntityIsLockedException,
        ObjectTransportContext objectTransportContext,
        String targetPackageName,
        String artifactName
    ) {
        log.error("CpiEntityIsLockedException encountered: ", cpiEntityIsLockedException);
        objectTransportContext.setStatus(TransportProcessStatus.FAILED);
        // Both choices read isPackageLocked, so the name and the type word always match. For
        // example, a package lock with package "P1" and artifact "A1" gives "Target P1 package is
        // locked. Error message : ..."; otherwise it gives A1 with "cpi object".
        String targetTechnicalName = cpiEntityIsLockedException.isPackageLocked() ? targetPackageName : artifactName;
        String lockedEntityType = cpiEntityIsLockedException.isPackageLocked() ? "package" : "cpi object";
        // ExceptionUtils.getMessage returns the short class name followed by the message, so the
        // stored text reads like "Target ... is locked. Error message :
        // CpiEntityIsLockedException: ...".
        String detailedLockErrorMessage = String.format(
            "Target %s %s is locked. Error message : %s",
            targetTechnicalName,
            lockedEntityType,
            ExceptionUtils.getMessage(cpiEntityIsLockedException)
        );
        objectTransportContext.setErrorMessage(detailedLockErrorMessage);
    }

    public void handlePackageException(
        CpiEntityIsLockedException cpiEntityIsLockedException,
        ObjectTransportContext objectTransportContext,
        String targetPackageName
    ) {
        log.error("CpiEntityIsLockedException encountered: ", cpiEntityIsLockedException);
        objectTransportContext.setStatus(TransportProcessStatus.FAILED);
        // isPackageLocked is not checked here, so the message says package even when the exception
        // reports a locked artifact.
        String detailedLockErrorMessage = String.format(
            "Target package %s is locked. Error message : %s",
            targetPackageName,
            ExceptionUtils.getMessage(cpiEntityIsLockedException)
        );
        objectTransportContext.setErrorMessage(detailedLockErrorMessage);
    }
}
