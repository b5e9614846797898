package com.fendenex.environet.evo.jobbatch.svc;

/** States of a job batch. */
public enum JobBatchStatus {
    PENDING, IN_PROGRESS, COMPLETED, FAILED, CANCELLED
}
