package com.fendenex.environet.evo.jobbatch.svc;

/** Types of persisted job batch. */
public enum JobBatchType {
    BACKUP, VALIDATE_POINTS
}
