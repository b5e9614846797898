package com.fendenex.environet.evo.immediatejobbatch.jaxrs;

import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobBatchService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.stereotype.Controller;

/**
 * Immediate job batches, such as the scans that HardwareResource starts: a client polls the batch
 * it was given, which keeps the batch alive and returns the current state of its jobs.
 */
@Controller
@Path("/{v: v\\d+}/immediate-job-batches")
public class ImmediateJobBatchResource {

    private final ImmediateJobBatchService immediateJobBatchService;

    public ImmediateJobBatchResource(ImmediateJobBatchService immediateJobBatchService) {
        this.immediateJobBatchService = immediateJobBatchService;
    }

    @GET
    @Path("/{job-batch-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public JobBatchDto getJobBatch(@PathParam("job-batch-id") String id) {
        JobBatchDto jobBatchDto = immediateJobBatchService.getJobBatchKeepAlive(id);
        if (jobBatchDto == null) {
            throw new EntityNotFoundException(LocaleService.formatMessage(MessageKeys.JOB_BATCH_IMMEDIATE_NOT_FOUND));
        }
        immediateJobBatchService.hidePasswords(jobBatchDto);
        return jobBatchDto;
    }
}
