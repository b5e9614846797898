/*
 * Turns exceptions escaping controllers into a JSON ResponseDto whose errorType is the exception's
 * simple class name and whose message comes from the exception. Each handler sets the HTTP status:
 * 401 for bad credentials, 403 for access denied, 404 for missing objects, 423 for locked CPI
 * entities and 500 for everything else. Spring routes each exception to the handler whose declared
 * type is nearest in its class hierarchy, and the Throwable handler catches whatever no other
 * handler matches. Some handlers attach extra data, and the lock handler queries the DAO for the
 * locked artifact's tracked object.
 */
package com.garravan.irt.rest.handler;

import com.garravan.integration.cpi.entity.lock.exception.CpiEntityIsLockedException;
import com.garravan.irt.changetracking.taggingrule.exception.NotValidAgentsDuringTaggingRulesImportException;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.InternalValidationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.exception.LicenseServerConnectionException;
import com.garravan.irt.common.exception.ObjectLicenseException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.model.exception.ModelValidationException;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.exception.ApplicationDaoException;
import com.garravan.irt.devops.pitocpimigration.exception.MigrationOverviewException;
import com.garravan.irt.devops.pitocpimigration.exception.MissingLinkException;
import com.garravan.irt.exceptions.AgentGlobalConfigurationException;
import com.garravan.irt.pro.exception.ProApiException;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.UserService;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import org.apache.camel.CamelExecutionException;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * With no basePackages or assignableTypes set, the advice covers every controller; Lombok
 * generates the constructor through which Spring injects both fields.
 */
@ControllerAdvice
@AllArgsConstructor
@SuppressWarnings("unused")
public class RootExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(RootExceptionHandler.class);

    /**
     * Both dependencies are used only by handleCpiEntityIsLockedException, to scope and run the
     * tracked-object lookup.
     */
    private final TrackedObjectDao trackedObjectDao;
    private final UserService userService;

    @ExceptionHandler(LicenseException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleLicenseException(LicenseException ex) {
        // Logs the message alone through the {} placeholder, so no stack trace is written, unlike
        // the handlers that pass the exception itself.
        log.error("LicenseException was caught on the Root handler: {}", ex.getMessage());
        return ResponseDto.create().errorType(ex.getClass().getSimpleName()).message(ex.getMessage());
    }

    @ExceptionHandler(ObjectLicenseException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleObjectLicenseException(ObjectLicenseException ex) {
        // With no placeholder left for it, SLF4J treats the trailing exception as a throwable and
        // logs its stack trace; the same holds for the other handlers that pass ex last.
        log.error("ObjectLicenseException was caught on the Root handler: ", ex);
        // additionalData carries the exception's missing object license data next to the message.
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage())
            .additionalData(ex.getMissingObjectLicenseData());
    }

    @ExceptionHandler(LicenseServerConnectionException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleLicenseServerConnectionException(LicenseServerConnectionException ex) {
        log.error("LicenseServerConnectionException was caught on the Root handler: ", ex);
        // The upload license request DTO goes back to the client in additionalData.
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage())
            .additionalData(ex.getUploadLicenseRequestDto());
    }

    @ExceptionHandler(AccessDeniedException.class)
    @ResponseStatus(code = HttpStatus.FORBIDDEN)
    @ResponseBody
    ResponseDto handleAccessDeniedException(AccessDeniedException ex) {
        // Returns 403 without logging; bad credentials below are likewise not logged.
        return ResponseDto.create().errorType(ex.getClass().getSimpleName()).message(ex.getMessage());
    }

    @ExceptionHandler(CamelExecutionException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleCamelExecutionException(CamelExecutionException ex) {
        // Camel wraps failures raised inside a route, so the cause decides the body. Calling the
        // other handlers directly bypasses Spring's dispatch, so the response keeps this method's
        // 500 status and only the two handlers below are chosen between. An ApplicationException
        // cause yields its own class name and additionalData, while any other cause is reported as
        // unexpected.
        Throwable cause = ex.getCause();
        if (cause instanceof ApplicationException) {
            return handleApplicationException((ApplicationException) cause);
        } else {
            return handleUnexpectedException(cause);
        }
    }

    @ExceptionHandler(ApplicationModelException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleApplicationModelException(ApplicationModelException ex) {
        // Model, DAO and Pro API exceptions share one shape: status 500, stack trace logged, class
        // name and message only.
        log.error("ApplicationModelException was caught on the Root handler: ", ex);
        return ResponseDto.create().errorType(ex.getClass().getSimpleName()).message(ex.getMessage());
    }

    @ExceptionHandler(ApplicationDaoException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleApplicationDaoException(ApplicationDaoException ex) {
        log.error("ApplicationDaoException was caught on the Root handler: ", ex);
        return ResponseDto.create().errorType(ex.getClass().getSimpleName()).message(ex.getMessage());
    }

    @ExceptionHandler(ProApiException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleProApiException(ProApiException ex) {
        log.error("ProApiException was caught on the Root handler: ", ex);
        return ResponseDto.create().errorType(ex.getClass().getSimpleName()).message(ex.getMessage());
    }

    @ExceptionHandler(ApplicationException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleApplicationException(ApplicationException ex) {
        // additionalData comes from the exception itself; this handler also serves Camel causes of
        // this type that were unwrapped above.
        log.error("ApplicationException was caught on the Root handler: ", ex);
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage())
            .additionalData(ex.getAdditionalData());
    }

    @ExceptionHandler(MigrationOverviewException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleMigrationOverviewException(MigrationOverviewException ex) {
        log.error("MigrationOverviewException was caught on the Root handler: ", ex);
        // As with ApplicationException, the exception's own additionalData is passed to the
        // client.
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage())
            .additionalData(ex.getAdditionalData());
    }

    @ExceptionHandler(MissingLinkException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleMissingLinkException(MissingLinkException ex) {
        log.error("MissingLinkException was caught on the Root handler: ", ex);
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage())
            .additionalData(ex.getAdditionalData());
    }

    @ExceptionHandler(InternalValidationException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleInternalValidationException(InternalValidationException ex) {
        log.error("InternalValidationException was caught on the Root handler", ex);
        return ResponseDto.create().errorType(ex.getClass().getSimpleName()).message(ex.getMessage());
    }

    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleIllegalArgumentException(IllegalArgumentException ex) {
        // Concatenates the message into the log text and also passes ex, so both the message and
        // the stack trace are logged.
        log.error("IllegalArgumentException was caught on the Root handler: " + ex.getMessage(), ex);
        return ResponseDto.create().errorType(ex.getClass().getSimpleName()).message(ex.getMessage());
    }

    @ExceptionHandler(ModelValidationException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleModelValidationException(ModelValidationException ex) {
        log.error("ModelValidationException was caught on the Root handler: " + ex.getMessage(), ex);
        return ResponseDto.create().errorType(ex.getClass().getSimpleName()).message(ex.getMessage());
    }

    @ExceptionHandler(ObjectNotFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ResponseBody
    ResponseDto handleObjectNotFoundException(ObjectNotFoundException ex) {
        // Only this handler maps to 404; the body is built the same way as for the 500 handlers.
        log.error("ObjectNotFoundException was caught on the Root handler: " + ex.getMessage(), ex);
        return ResponseDto.create().errorType(ex.getClass().getSimpleName()).message(ex.getMessage());
    }

    @ExceptionHandler(BadCredentialsException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    @ResponseBody
    ResponseDto handleBadCredentialsException(BadCredentialsException ex) {
        // ExceptionUtils.getMessage prefixes the message with the exception's short class name, so
        // a message "x" becomes "BadCredentialsException: x", unlike the plain getMessage used by
        // most handlers.
        return ResponseDto.create().errorType(ex.getClass().getSimpleName()).message(ExceptionUtils.getMessage(ex));
    }

    @ExceptionHandler(Throwable.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleUnexpectedException(Throwable ex) {
        // Catch-all for anything no narrower handler matches, and the fallback for
        // non-ApplicationException causes of CamelExecutionException; its message also carries the
        // class name prefix from ExceptionUtils.getMessage.
        log.error("Unexpected error was caught on the Root handler: " + ex.getMessage(), ex);
        return ResponseDto.create().errorType(ex.getClass().getSimpleName()).message(ExceptionUtils.getMessage(ex));
    }

    @ExceptionHandler(CpiEntityIsLockedException.class)
    @ResponseStatus(HttpStatus.LOCKED)
    @ResponseBody
    ResponseDto handleCpiEntityIsLockedException(CpiEntityIsLockedException ex) {
        // Logged at error level with the lock info and external id only, so no stack trace is
        // written.
        log.error("CpiEntityIsLockedException is caught. lockInfo: {}, artifactExternalId: {}", ex.getLockInfo(), ex.getArtifactExternalId());

        // The search is scoped to the organization id returned by the user service.
        String organizationId = userService.retrieveOrganizationId();

        // Narrows the search to the single external id from the exception, with isLastObjects true
        // and deleted objects excluded.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setExternalIds(Collections.singletonList(ex.getArtifactExternalId()));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);

        ResponseDto responseDto = ResponseDto.create()
                .errorType(ex.getClass().getSimpleName())
                .message(ExceptionUtils.getMessage(ex));

        // An empty result leaves additionalData unset, so the 423 body then has only errorType and
        // message; when several objects match, only the first in the DAO's order is attached.
        if (!trackedObjects.isEmpty()) {
            TrackedObject trackedObject = trackedObjects.get(0);
            responseDto.additionalData(trackedObject);
        }

        return responseDto;
     }

    @ExceptionHandler(AgentGlobalConfigurationException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleAgentGlobalConfigurationException(AgentGlobalConfigurationException ex) {
        log.error("AgentGlobalConfigurationException was caught on the Root handler: " + ex.getMessage(), ex);
        return ResponseDto.create().errorType(ex.getClass().getSimpleName()).message(ex.getMessage());
    }

    @ExceptionHandler(NotValidAgentsDuringTaggingRulesImportException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleNotValidAgentsDuringTaggingRuleImportException(NotValidAgentsDuringTaggingRulesImportException ex) {
        log.error("NotValidAgentsDuringTaggingRuleImportException was caught on the Root handler: " + ex.getMessage(), ex);
        // Adds the expected system IDs under the custom property "systemIds", beside errorType and
        // message, so the client receives the id list as a separate field.
        return ResponseDto.create()
                .customProperty("systemIds", ex.getExpectedSystemIds())
                .errorType(ex.getClass().getSimpleName())
                .message(ex.getMessage());
    }
}
