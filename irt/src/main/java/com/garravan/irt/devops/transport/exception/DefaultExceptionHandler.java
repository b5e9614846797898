/*
 * Records a general exception on a transport context. It logs the exception with its stack trace,
 * sets the status to SKIPPED rather than FAILED, and stores the exception's message as the error.
 */
package com.garravan.irt.devops.transport.exception;

import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(DefaultExceptionHandler.class);

    public void handleException(Exception ex, ObjectTransportContext objectTransportContext) {
        log.error("transportTrackedObject error: ", ex);
        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
        // ExceptionUtils.getMessage gives the short class name and message, for example
        // "IllegalStateException: bad state", and returns an empty string for a null exception.
        objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
    }

}
