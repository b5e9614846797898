/*
 * Implements ProgressLogger with methods that do nothing, returning itself for chaining.
 */
package com.garravan.irt.common.progress;

public class NoOpProgressLogger implements ProgressLogger {

    @Override
    public ProgressLogger logProgress(String message) {
        return this;
    }

    @Override
    public void syncResult() {
        //nothing
    }
}
