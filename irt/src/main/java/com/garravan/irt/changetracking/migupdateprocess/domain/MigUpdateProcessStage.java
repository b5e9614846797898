/*
 * Stages a mig update process can be in, from data preparation to COMPLETED, plus FAILED.
 */
package com.garravan.irt.changetracking.migupdateprocess.domain;

public enum MigUpdateProcessStage {
    PREPARE_DATA_FOR_INITIAL_SYNCHRONIZATION,
    INITIAL_SYNCHRONIZATION,
    MODEL_UPDATE,
    POST_SYNCHRONIZATION,
    COMPLETED,
    FAILED
}
