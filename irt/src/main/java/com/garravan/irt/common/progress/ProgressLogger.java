/*
 * Declares a chainable logProgress that takes a message, and a void syncResult.
 */
package com.garravan.irt.common.progress;

public interface ProgressLogger {

    ProgressLogger logProgress(String message);

    void syncResult();
}
