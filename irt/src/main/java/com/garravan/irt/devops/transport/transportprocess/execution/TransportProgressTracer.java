/*
 * Builds one progress line per processed object and writes it to a ProgressLogger, with one method
 * for transports and one for rollbacks. Each line gives position/total, the milliseconds elapsed
 * since the given start time, and a status-specific text chosen from the object's transport
 * context. A null context logs nothing, and a null status logs a fixed "status of result is not
 * defined" text. The two methods differ in wording and in how long the error or info detail may
 * grow: at most 1000 characters for transports and 200 for rollbacks.
 */
package com.garravan.irt.devops.transport.transportprocess.execution;

import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TransportProgressTracer {

    private static final Logger log = LoggerFactory.getLogger(TransportProgressTracer.class);

    /**
     * Elapsed time is taken when the message is formatted, as now minus iterationStartTime. For
     * example, item 3 of 10 started at 1000 ms and formatted at 1250 ms with status
     * OBJECT_ADDED_TO_THE_CHANGELIST gives "3/10: processed in 250 ms, object added to the
     * changelist".
     */
    public void traceTransportProgressForItem(
        ProgressLogger progressLogger,
        ObjectTransportContext objectTransportContext,
        int numberOfCurrentlyProcessedObject,
        int totalObjectsCount,
        long iterationStartTime
    ) {
        // A null context is ignored without a log line, so callers need not check it first.
        if (objectTransportContext != null) {
            String progressMsg;
            // Checked before the switch because switching on a null enum throws
            // NullPointerException.
            if (objectTransportContext.getStatus() == null) {
                progressMsg = String.format(
                    "%d/%d: processed in %d ms, status of result is not defined",
                    numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - iterationStartTime
                );
            } else {
                switch (objectTransportContext.getStatus()) {
                    case OBJECT_ADDED_TO_THE_CHANGELIST:
                        progressMsg = String.format(
                            "%d/%d: processed in %d ms, object added to the changelist",
                            numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - iterationStartTime
                        );
                        break;
                    case OBJECT_CREATED_ON_THE_TARGET_SYSTEM:
                        progressMsg = String.format(
                            "%d/%d: processed in %d ms, transport is completed",
                            numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - iterationStartTime
                        );
                        break;
                    case OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM:
                        progressMsg = String.format(
                            "%d/%d: processed in %d ms, transport is skipped because target object with needed state already exists",
                            numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - iterationStartTime
                        );
                        break;
                    case HANDLED_BY_ANOTHER_TRANSPORT:
                        progressMsg = String.format(
                            "%d/%d: processed in %d ms, transport is skipped because object has already been handled by " +
                                "another transport",
                            numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - iterationStartTime
                        );
                        break;
                    // The detail is the error message unless it is blank, else the info message,
                    // cut by StringUtils.abbreviate to at most 1000 characters including the
                    // trailing ellipsis. If the error is blank and the info is null, abbreviate
                    // returns null and the line prints "null".
                    case SKIPPED:
                        progressMsg = String.format(
                            "%d/%d: processed in %d ms, transport is skipped. Reason: %s",
                            numberOfCurrentlyProcessedObject,
                            totalObjectsCount,
                            System.currentTimeMillis() - iterationStartTime,
                            StringUtils.abbreviate(
                                StringUtils.defaultIfBlank(
                                    objectTransportContext.getErrorMessage(),
                                    objectTransportContext.getInfoMessage()
                                ),
                                1000
                            )
                        );
                        break;
                    // Any other status, including OBJECT_DELETED_FROM_THE_TARGET_SYSTEM, which has
                    // no transport case here, is printed by name with the same shortened detail.
                    default:
                        progressMsg = String.format(
                            "%d/%d: processed in %d ms, transport item status: %s. Details: %s",
                            numberOfCurrentlyProcessedObject,
                            totalObjectsCount,
                            System.currentTimeMillis() - iterationStartTime,
                            objectTransportContext.getStatus(),
                            StringUtils.abbreviate(
                                StringUtils.defaultIfBlank(
                                    objectTransportContext.getErrorMessage(),
                                    objectTransportContext.getInfoMessage()
                                ),
                                1000
                            )
                        );
                        break;
                }
            }
            // Exactly one message is logged for each non-null context.
            progressLogger.logProgress(progressMsg);
        }
    }

    /**
     * Same layout as the transport tracer, with startTime as the reference for the elapsed time;
     * only the wording and the 200-character detail limit differ.
     */
    public void traceRollbackProgressForItem(
        ProgressLogger progressLogger,
        ObjectTransportContext objectTransportContext,
        int numberOfCurrentlyProcessedObject,
        int totalObjectsCount,
        long startTime
    ) {
        if (objectTransportContext != null) {
            String progressMsg;
            if (objectTransportContext.getStatus() == null) {
                progressMsg = String.format(
                    "%d/%d: processed in %d ms, status of result is not defined",
                    numberOfCurrentlyProcessedObject,
                    totalObjectsCount,
                    System.currentTimeMillis() - startTime
                );
            } else {
                switch (objectTransportContext.getStatus()) {
                    case OBJECT_ADDED_TO_THE_CHANGELIST:
                        progressMsg = String.format(
                            "%d/%d: processed in %d ms, object added to the changelist",
                            numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - startTime
                        );
                        break;
                    // A created and a deleted object both produce the same "rollback is completed"
                    // text.
                    case OBJECT_CREATED_ON_THE_TARGET_SYSTEM:
                    case OBJECT_DELETED_FROM_THE_TARGET_SYSTEM:
                        progressMsg = String.format(
                            "%d/%d: processed in %d ms, rollback is completed",
                            numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - startTime
                        );
                        break;
                    case OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM:
                        progressMsg = String.format(
                            "%d/%d: processed in %d ms, rollback is skipped because object wasn't touched during" +
                                " transport as required state already exists on target system",
                            numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - startTime
                        );
                        break;
                    case HANDLED_BY_ANOTHER_TRANSPORT:
                        progressMsg = String.format(
                            "%d/%d: processed in %d ms, rollback is skipped because object wasn't touched by " +
                                 "current transport and was processed by another transport",
                            numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - startTime
                        );
                        break;
                    // The detail is limited to 200 characters here; a 500-character error message,
                    // for example, is logged as its first 197 characters plus "...".
                    case SKIPPED:
                        progressMsg = String.format(
                            "%d/%d: processed in %d ms, rollback is skipped. Reason: %s",
                            numberOfCurrentlyProcessedObject,
                            totalObjectsCount,
                            System.currentTimeMillis() - startTime,
                            StringUtils.abbreviate(
                                StringUtils.defaultIfBlank(
                                    objectTransportContext.getErrorMessage(),
                                    objectTransportContext.getInfoMessage()
                                ),
                                200
                            )
                        );
                        break;
                    // Statuses without their own case fall back to the status name plus the
                    // shortened detail, using the same error-then-info choice as the SKIPPED case.
                    default:
                        progressMsg = String.format(
                            "%d/%d: processed in %d ms, transport item status: %s. Details: %s",
                            numberOfCurrentlyProcessedObject,
                            totalObjectsCount,
                            System.currentTimeMillis() - startTime,
                            objectTransportContext.getStatus(),
                            StringUtils.abbreviate(
                                StringUtils.defaultIfBlank(
                                    objectTransportContext.getErrorMessage(),
                                    objectTransportContext.getInfoMessage()
                                ),
                                200
                            )
                        );
                        break;
                }
            }
            // Reached for every non-null context, whichever branch built the message.
            progressLogger.logProgress(progressMsg);
        }
    }
}
