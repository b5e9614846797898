package com.fendenex.environet.evo.immediatejobbatch.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.jaxrs.dto.IpScanJobDto;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.svc.BacnetScanJobThread;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.svc.IpScanJobDetailsService;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.svc.IpScanModbusJobThread;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.svc.IpScanSnmpJobThread;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class ImmediateJobBatchService {
    private final ApplicationContext applicationContext;
    private final IpScanJobDetailsService ipScanJobDetailsService;
    /**
     * The three maps are static, so every instance of this service shares one cache; batches are
     * keyed by batch ID and jobs by job ID, and a job ID is expected to appear in exactly one
     * cached batch.
     */
    private static final Map<String, JobBatchDto> JOB_BATCH_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, JobDto> JOB_CACHE = new ConcurrentHashMap<>();
    /**
     * Holds the last time a client touched each batch. Only batches created through createJobBatch
     * get an entry, and updateJobBatchLastPolledTimestamp never adds one, so a removed entry stays
     * removed.
     */
    private static final Map<String, Date> JOB_BATCH_LAST_POLLED_TIMESTAMPS = new ConcurrentHashMap<>();


    public enum ImmediateJobBatchType {IP_SCAN, IP_SCAN_MODBUS, IP_SCAN_SNMP, BACNET_SCAN}

    /**
     * Retrieve a job batch similar to {@link #getJobBatch(String)} but mark the timestamp so the job is not considered
     * abandoned.
     * @param jobBatchId The jobBatch ID
     * @return The job batch DTO
     */
    public JobBatchDto getJobBatchKeepAlive(String jobBatchId) {
        // Keep the job batch alive
        updateJobBatchLastPolledTimestamp(jobBatchId);
        
        // Retrieve the job
        return getJobBatch(jobBatchId);
    }

    /**
     * Retrieve a job batch (both job batch info and up to date data from it's list of jobs) from cache.
     *
     * @param jobBatchId The jobBatch ID
     * @return The job batch DTO
     */
    public JobBatchDto getJobBatch(String jobBatchId) {
        // Get a reference to the cached job batch (without its updated set of jobs)
        JobBatchDto jobBatchDto = JOB_BATCH_CACHE.get(jobBatchId);        
        
        // A missing batch is not an error here: the null passes through cloneJobBatch and the
        // caller receives null.
        if (jobBatchDto != null) {
            // Get the type
            ImmediateJobBatchType batchType = CommonUtils.enumLookup(jobBatchDto.getBatchType(), ImmediateJobBatchType.class);
            if (batchType == null) {
                throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_TYPE, new Object[]{jobBatchDto.getBatchType()});
            }
            
            // Get the job details service for the type
            ImmediateJobDetailsService jobDetailsService = getJobDetailsService(batchType);
            
            // Get the updated jobs and put them on a list, to replace what's in the job batch
            List<JobDto> updatedJobDtos = new ArrayList<>();
            // The cached batch keeps jobs that hold only their IDs as far as this method uses
            // them; the current state of each job is read from JOB_CACHE, so running threads can
            // update one job without rewriting the whole batch.
            for (JobDto jobDto : jobBatchDto.getJobs()) {
                // Try to get the updated job for the jobId
                JobDto jobCacheJobDto = getJob(jobDto.getId(), jobDetailsService);
                // Every job of a cached batch must also be in JOB_CACHE; a gap means the two
                // caches were changed out of step.
                if (jobCacheJobDto == null) {
                    throw new RuntimeException(String.format("Job (%s) is not in the cache.", jobDto.getId()));
                }
                else {
                    updatedJobDtos.add(jobCacheJobDto);
                }
            }
            
            // Update the job batch with the new job list.
            jobBatchDto.setJobs(updatedJobDtos);
        }
        
        // The caller gets a copy, so changes it makes never reach the cached batch; to store
        // changes it must call replaceJobBatch.
        return cloneJobBatch(jobBatchDto);
    }

    /**
     * Retrieve a job from cache.
     *
     * @param jobId The ID of the job
     * @return The job DTO from cache
     */
    public JobDto getJob(String jobId) {
        // This is a linear scan over every job of every cached batch, so its cost grows with the
        // total number of cached jobs.
        JobBatchDto jobBatchDto = findJobBatchForJobId(jobId);

        if (jobBatchDto == null) {
            throw new RuntimeException(String.format("Job batch (%s) is not in the cache.", jobId));
        } else {
            // Get the type
            ImmediateJobBatchType batchType = CommonUtils.enumLookup(jobBatchDto.getBatchType(), ImmediateJobBatchType.class);
            if (batchType == null) {
                throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_TYPE, new Object[]{jobBatchDto.getBatchType()});
            }

            // Get the job details service for the type
            ImmediateJobDetailsService jobDetailsService = getJobDetailsService(batchType);

            return getJob(jobId, jobDetailsService);
        }
    }

    /**
     * Retrieve a job from cache. This requires the job details service.
     *
     * @param jobId             The ID of the job
     * @param jobDetailsService The job details service
     * @return The job DTO from cache
     */
    private JobDto getJob(String jobId, ImmediateJobDetailsService jobDetailsService) {
        // An unknown job ID yields null instead of an exception, because cloneJob passes null
        // through.
        JobDto jobDto = JOB_CACHE.get(jobId);
        return cloneJob(jobDto, jobDetailsService);
    }

    /**
     * Replace a job batch in cache.
     *
     * @param jobBatchDto The job batch DTO
     */
    public void replaceJobBatch(JobBatchDto jobBatchDto) {
        if (jobBatchDto != null) {
            // Replace only works for a batch that already exists and never adds a new one; a null
            // argument is silently ignored.
            if (!JOB_BATCH_CACHE.containsKey(jobBatchDto.getId())) {
                throw new RuntimeException(String.format("Job batch (%s) is not in the cache.", jobBatchDto.getId()));
            } else {
                // Replace the job batch in cache
                JOB_BATCH_CACHE.put(jobBatchDto.getId(), cloneJobBatch(jobBatchDto));
            }
        }
    }

    /**
     * Replace a job in cache.
     *
     * @param jobDto The job DTO
     */
    public void replaceJob(JobDto jobDto) {
        if (jobDto != null) {
            // The job must already be cached, and its batch must be found so that the
            // type-specific service can be chosen to make the copy.
            if (!JOB_CACHE.containsKey(jobDto.getId())) {
                throw new RuntimeException(String.format("Job (%s) is not in the cache.", jobDto.getId()));
            } else {
                // Get the job batch
                JobBatchDto jobBatchDto = findJobBatchForJobId(jobDto.getId());
                if (jobBatchDto == null) {
                    throw new RuntimeException(String.format("Could not find the job batch for job id (%s).", jobDto.getId()));
                } else {
                    // Get the type
                    ImmediateJobBatchType batchType = CommonUtils.enumLookup(jobBatchDto.getBatchType(), ImmediateJobBatchType.class);
                    if (batchType == null) {
                        throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_TYPE, new Object[]{jobBatchDto.getBatchType()});
                    }

                    // Get the job details service for the type
                    ImmediateJobDetailsService jobDetailsService = getJobDetailsService(batchType);

                    // Replace the job in cache
                    JOB_CACHE.put(jobDto.getId(), cloneJob(jobDto, jobDetailsService));
                }
            }
        }
    }

    /**
     * Delete an entire job batch from the cache.
     *
     * @param jobBatchId The ID of the job batch to delete.
     */
    void deleteJobBatch(String jobBatchId) {
        EvoLogger.info(String.format("Removing job batch (%s) from caches.", jobBatchId));

        // The timestamp goes first, so from this point updateJobBatchLastPolledTimestamp and
        // updateJobBatch treat the batch as gone.
        JOB_BATCH_LAST_POLLED_TIMESTAMPS.remove(jobBatchId);

        // Locate the job batch
        JobBatchDto jobBatchDto = JOB_BATCH_CACHE.get(jobBatchId);
        if (jobBatchDto != null) {
            // Remove the jobs
            List<? extends JobDto> jobs = jobBatchDto.getJobs();
            if (jobs != null) {
                for (JobDto jobDto : jobs) {
                    JOB_CACHE.remove(jobDto.getId());
                }
            }
        }

        // Remove the batch
        JOB_BATCH_CACHE.remove(jobBatchId);
    }

    /**
     * Returns null for an unknown or deleted batch, and also for one that was never created
     * through createJobBatch.
     */
    Date getJobBatchLastPolledTimestamp(String jobBatchId) {
        return JOB_BATCH_LAST_POLLED_TIMESTAMPS.get(jobBatchId);
    }

    public JobBatchDto createJobBatch(JobBatchDto jobBatchDto) {
        // Batches are refused while the manager is stopped, because their threads could not be
        // scheduled.
        if (!ImmediateJobManager.getInstance().isStarted()) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_MANAGER_NOT_RUNNING);
        }

        // Check for null job batch DTO
        if (jobBatchDto == null) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_NULL_DEFINITION);
        }

        // Check for valid immediate type
        ImmediateJobBatchType batchType = CommonUtils.enumLookup(jobBatchDto.getBatchType(), ImmediateJobBatchType.class);
        if (batchType == null) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_TYPE, new Object[]{jobBatchDto.getBatchType()});
        }

        // BACNET_SCAN is the only type allowed an empty or null job list.
        if ((jobBatchDto.getJobs() == null || jobBatchDto.getJobs().isEmpty()) && !(ImmediateJobBatchType.BACNET_SCAN.name().equalsIgnoreCase(jobBatchDto.getBatchType()))) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_EMPTY_LIST);
        }

        if (jobBatchDto.getJobs() == null) {
            jobBatchDto.setJobs(new ArrayList<>());
        }

        List<String> uniqueIds = new ArrayList<>();
        // Check for empty job DTOs and duplicate job entries
        for (JobDto jobDto : jobBatchDto.getJobs()) {
            // Check for unassigned job entries
            if (jobDto == null) {
                throw new InvalidParameterException(MessageKeys.JOB_BATCH_EMPTY_JOB);
            }

            // Duplicates are detected by unique ID, not by object identity. This list lookup is
            // quadratic in the number of jobs, and a null unique ID is allowed only once.
            String uniqueJobId = jobDto.getUniqueId();
            // Check for duplicate job entries
            if (uniqueIds.contains(uniqueJobId)) {
                throw new InvalidParameterException(MessageKeys.JOB_BATCH_DUPLICATE_KEY, uniqueJobId);
            }
            uniqueIds.add(uniqueJobId);
        }

        // Get the job details service
        ImmediateJobDetailsService jobDetailsService = getJobDetailsService(batchType);

        // Perform any particular job type validation
        jobDetailsService.validateJobDetails(jobBatchDto);

        // Generate GUIDs for the job batch and jobs
        jobBatchDto.setId(CommonUtils.generateUUID());
        // IDs are assigned only after validation, so a rejected request never leaves an ID on the
        // caller's DTOs.
        for (JobDto jobDto : jobBatchDto.getJobs()) {
            jobDto.setId(CommonUtils.generateUUID());
            jobDto.setLocale(LocaleService.getUserLocale());
        }

        // Add the job batch and it's jobs to the caches
        addJobBatch(jobBatchDto);

        // Put the job batch in the last polled timestamps map
        JOB_BATCH_LAST_POLLED_TIMESTAMPS.put(jobBatchDto.getId(), new Date());

        // If thread creation or registration fails, both caches and the timestamp are rolled back
        // so that no orphaned batch stays behind, and the exception is then rethrown.
        try {
            // Create a clone to send to the thread, which will be able to update the job without affecting
            // the original DTO
            JobBatchDto cloneJobBatchDto = cloneJobBatch(jobBatchDto);
            // The threads work on their own copy, and their progress reaches clients only through
            // replaceJob and replaceJobBatch.
            ImmediateJobManager.getInstance().addJobThreads(jobBatchDto.getId(), createJobThreads(cloneJobBatchDto));
        } catch (Exception e) {
            deleteJobBatch(jobBatchDto.getId());
            // Pass the exception back up the food chain
            throw e;
        }

        // This returns the caller's own DTO with its new IDs filled in, not the cached copy.
        return jobBatchDto;
    }

    public void updateJobBatch(JobBatchDto jobBatchDto) {
        if (!ImmediateJobManager.getInstance().isStarted()) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_MANAGER_NOT_RUNNING);
        }

        // Check for updating via API
        final String actionStop = "STOP";
        final String actionTerminate = "TERMINATE";

        // Check for null job batch DTO
        if (jobBatchDto == null) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_NULL_DEFINITION);
        }

        // Check for an ID
        if (StringUtils.isNullOrBlank(jobBatchDto.getId())) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_MISSING_ID);
        }

        // Check for the job batch being polled
        if (JOB_BATCH_LAST_POLLED_TIMESTAMPS.containsKey(jobBatchDto.getId())) {
            // Mark job batch as being polled right now
            updateJobBatchLastPolledTimestamp(jobBatchDto.getId());

            // Check for a command of shutdown or terminate
            if (jobBatchDto.getAction() == null || jobBatchDto.getAction().trim().isEmpty()) {
                // Fields of a batch cannot be changed here; only the STOP and TERMINATE actions
                // are accepted, and case is ignored.
                throw new InvalidParameterException(MessageKeys.JOB_BATCH_CANNOT_UPDATE_DIRECTLY);
            } else {
                if (jobBatchDto.getAction().equalsIgnoreCase(actionStop)) {
                    // STOP asks the threads to finish gracefully, while TERMINATE forces them to
                    // quit.
                    ImmediateJobManager.getInstance().gracefulStopJobBatch(jobBatchDto.getId());
                } else if (jobBatchDto.getAction().equalsIgnoreCase(actionTerminate)) {
                    ImmediateJobManager.getInstance().forceQuitJobBatch(jobBatchDto.getId());
                } else {
                    throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_ACTION, jobBatchDto.getAction());
                }
            }
        }
    }

    /**
     * Blank out password fields such as in SNMP community strings or SSH passwords.
     *
     * @param jobBatchDto Job batch DTO
     */
    public void hidePasswords(JobBatchDto jobBatchDto) {
        if (jobBatchDto != null) {
            // Get the type
            ImmediateJobBatchType batchType = CommonUtils.enumLookup(jobBatchDto.getBatchType(), ImmediateJobBatchType.class);
            if (batchType == null) {
                throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_TYPE, new Object[]{jobBatchDto.getBatchType()});
            }

            // Get the job details service for the type
            ImmediateJobDetailsService jobDetailsService = getJobDetailsService(batchType);

            // Hide the passwords
            jobDetailsService.hidePasswords(jobBatchDto.getJobs());
        }
    }

    private List<JobThread> createJobThreads(JobBatchDto jobBatchDto) {
        List<JobThread> jobThreads = new ArrayList<>();

        ImmediateJobBatchType batchType = CommonUtils.enumLookup(jobBatchDto.getBatchType(), ImmediateJobBatchType.class);
        if (batchType == null) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_TYPE, new Object[]{jobBatchDto.getBatchType()});
        } else {
            // Every job is cast to IpScanJobDto. IP_SCAN passes the type check but has no thread
            // class here, so it ends in the default branch.
            for (JobDto jobDto : jobBatchDto.getJobs()) {
                switch (batchType) {
                    case IP_SCAN_SNMP:
                        jobThreads.add(new IpScanSnmpJobThread((IpScanJobDto) jobDto, applicationContext));
                        break;
                    case IP_SCAN_MODBUS:
                        jobThreads.add(new IpScanModbusJobThread((IpScanJobDto) jobDto, applicationContext));
                        break;
                    case BACNET_SCAN:
                        jobThreads.add(new BacnetScanJobThread((IpScanJobDto) jobDto, applicationContext));
                        break;
                    default:
                        throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_IMMEDIATE_TYPE, new Object[]{batchType.name()});
                }
            }
        }

        return jobThreads;
    }

    /**
     * All supported scan types share the IP scan details service. IP_SCAN falls into the default
     * branch, so any IP_SCAN batch is rejected wherever this method is called.
     */
    private ImmediateJobDetailsService getJobDetailsService(ImmediateJobBatchType batchType) {
        switch (batchType) {
            case IP_SCAN_SNMP:
            case IP_SCAN_MODBUS:
            case BACNET_SCAN:
                return ipScanJobDetailsService;
            default:
                throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_IMMEDIATE_TYPE, new Object[]{batchType});
        }
    }

    private void updateJobBatchLastPolledTimestamp(String jobBatchId) {
        // Only an existing entry is refreshed, so polling cannot bring a deleted batch back to
        // life.
        JOB_BATCH_LAST_POLLED_TIMESTAMPS.computeIfPresent(jobBatchId, (id, lastPolled) -> new Date());
    }

    private void addJobBatch(JobBatchDto jobBatchDto) {
        if (jobBatchDto != null) {
            // Put the job batch in the cache
            JOB_BATCH_CACHE.put(jobBatchDto.getId(), cloneJobBatch(jobBatchDto));

            // Put each job in the cache as well
            ImmediateJobBatchType batchType = CommonUtils.enumLookup(jobBatchDto.getBatchType(), ImmediateJobBatchType.class);
            if (batchType == null) {
                throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_TYPE, new Object[]{jobBatchDto.getBatchType()});
            }
            ImmediateJobDetailsService jobDetailsService = getJobDetailsService(batchType);

            // This throws NullPointerException when the job list is null; createJobBatch gives a
            // BACNET_SCAN batch without a job list an empty list first.
            for (JobDto jobDto : jobBatchDto.getJobs()) {
                JOB_CACHE.put(jobDto.getId(), cloneJob(jobDto, jobDetailsService));
            }
        }
    }

    private JobBatchDto cloneJobBatch(JobBatchDto jobBatchDto) {
        JobBatchDto clone = null;
        if (jobBatchDto != null) {
            // Clone the portion of the job batch DTO that is not the list of jobs.
            clone = new JobBatchDto();
            clone.setId(jobBatchDto.getId());
            clone.setCreatedDateTime(jobBatchDto.getCreatedDateTime());
            clone.setUpdatedDateTime(jobBatchDto.getUpdatedDateTime());
            clone.setCreatedBy(jobBatchDto.getCreatedBy());
            clone.setLastUpdatedBy(jobBatchDto.getLastUpdatedBy());
            clone.setBatchName(jobBatchDto.getBatchName());
            clone.setBatchType(jobBatchDto.getBatchType());
            clone.setStatus(jobBatchDto.getStatus());
            clone.setAction(jobBatchDto.getAction());
            clone.setAcknowledged(jobBatchDto.isAcknowledged());

            // A null job list stays null in the copy instead of becoming an empty list, so callers
            // can tell "no list" apart from "no jobs".
            if (jobBatchDto.getJobs() == null) {
                // The cloned job batch jobs list should remain null
            } else {
                // Clone the jobs
                ImmediateJobBatchType batchType = CommonUtils.enumLookup(jobBatchDto.getBatchType(), ImmediateJobBatchType.class);
                if (batchType == null) {
                    throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_TYPE, new Object[]{jobBatchDto.getBatchType()});
                }
                ImmediateJobDetailsService jobDetailsService = getJobDetailsService(batchType);

                List<JobDto> cloneJobDtos = new ArrayList<>();
                // The list is set on the clone before it is filled; this works because the same
                // list reference is then filled in place.
                clone.setJobs(cloneJobDtos);

                for (JobDto jobDto : jobBatchDto.getJobs()) {
                    cloneJobDtos.add(cloneJob(jobDto, jobDetailsService));
                }
            }
        }

        return clone;
    }

    private JobDto cloneJob(JobDto jobDto, ImmediateJobDetailsService jobDetailsService) {
        JobDto clone = null;
        if (jobDto != null) {
            if (jobDetailsService == null) {
                throw new RuntimeException("Job details service was not set.");
            }
            // The copy is made by the type-specific service, so subclass fields such as those of
            // IpScanJobDto are kept.
            clone = jobDetailsService.cloneJob(jobDto);
        }
        return clone;
    }

    private JobBatchDto findJobBatchForJobId(String jobId) {
        JobBatchDto foundJobBatchDto = null;

        // Search each batch for the job
        for (JobBatchDto jobBatchDto : JOB_BATCH_CACHE.values()) {
            // Search each job in the batch
            for (JobDto jobDto : jobBatchDto.getJobs()) {
                // Every cached job must have a non-null ID, or this comparison throws
                // NullPointerException.
                if (jobDto.getId().equals(jobId)) {
                    // Found the job batch
                    foundJobBatchDto = jobBatchDto;
                    break;
                }
            }

            if (foundJobBatchDto != null) {
                // Stop searching more batches
                break;
            }
        }

        return foundJobBatchDto;
    }

    public ImmediateJobBatchService(ApplicationContext applicationContext,
                                    IpScanJobDetailsService ipScanJobDetailsService) {
        this.applicationContext = applicationContext;
        this.ipScanJobDetailsService = ipScanJobDetailsService;
    }
}
