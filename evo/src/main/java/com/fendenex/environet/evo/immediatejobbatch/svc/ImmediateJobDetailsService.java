package com.fendenex.environet.evo.immediatejobbatch.svc;

import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;

import java.util.List;

/**
 * The type-specific part of an immediate job batch: validation, copying and hiding passwords of
 * its jobs.
 */
public abstract class ImmediateJobDetailsService {

    /** Checks the batch's jobs before the batch is created. */
    protected abstract void validateJobDetails(JobBatchDto jobBatchDto);

    /** A copy of the job that shares no mutable state with it. */
    protected abstract JobDto cloneJob(JobDto jobDto);

    /** Replaces the passwords in the jobs' details before they leave the server. */
    protected abstract void hidePasswords(List<? extends JobDto> jobs);
}
