/*
 * Stores job batches through HibernateTransactionManager and turns them back into JobBatchDto
 * objects. createJobBatch checks the request, persists a pending batch with one pending job per
 * requested job plus backup details for each BackupJobDto, then reloads the batch in a second
 * transaction. getJobBatches loads every batch and every backup detail and hands the whole list to
 * Query. deleteJobBatch removes the details before the batch. Stored jobs and requested jobs are
 * paired by list position, so both lists must keep the same order; when listed, a job without
 * stored details comes back as a ValidatePointsJobDto.
 */
package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.backupjob.data.entity.BackupJobDetailsEntity;
import com.fendenex.environet.evo.jobbatch.backupjob.jaxrs.dto.BackupJobDto;
import com.fendenex.environet.evo.jobbatch.data.entity.JobBatchEntity;
import com.fendenex.environet.evo.jobbatch.data.entity.JobEntity;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.validatepointsjob.jaxrs.dto.ValidatePointsJobDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Service;

/**
 * Persisted job batches (backups, point validation): created pending, listed, deleted.
 */
@Service
public class JobBatchService {

    /**
     * Rejects a null request, a type that enumLookup cannot match and a null or empty job list
     * before any transaction opens, so nothing is written for an invalid request; returns the
     * reloaded batch built on the caller's own JobDto objects, now carrying the stored ids and
     * statuses.
     */
    public JobBatchDto createJobBatch(JobBatchDto jobBatchDto) {
        if (jobBatchDto == null) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_NULL_DEFINITION);
        }
        // A null from enumLookup means the string matched no JobBatchType; the raw string goes
        // into the message arguments.
        JobBatchType batchType = CommonUtils.enumLookup(jobBatchDto.getBatchType(), JobBatchType.class);
        if (batchType == null) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_TYPE, new Object[]{jobBatchDto.getBatchType()});
        }
        if (jobBatchDto.getJobs() == null || jobBatchDto.getJobs().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_EMPTY_LIST);
        }
        // The lambda runs in one transaction and yields only the new batch id; the DTO is built
        // afterwards by getJobBatch.
        String batchId = HibernateTransactionManager.executeAndReturn(em -> {
            JobBatchEntity batch = new JobBatchEntity();
            BeanMappingUtils.setDefaultCreatedFields(batch);
            BeanMappingUtils.setDefaultUpdatedFields(batch);
            batch.setBatchType(batchType);
            batch.setBatchName(jobBatchDto.getBatchName());
            batch.setStatus(JobBatchStatus.PENDING);
            // One JobEntity per requested job, in the request's order; only status, status time
            // and the user's locale are set here, and nothing is copied from the JobDto itself.
            List<JobEntity> jobs = new ArrayList<>();
            for (JobDto jobDto : jobBatchDto.getJobs()) {
                JobEntity job = new JobEntity();
                BeanMappingUtils.setDefaultCreatedFields(job);
                BeanMappingUtils.setDefaultUpdatedFields(job);
                job.setStatus(JobBatchStatus.PENDING.name());
                // Epoch milliseconds, later wrapped in a Date by convertToDto.
                job.setStatusTime(System.currentTimeMillis());
                job.setLocale(LocaleService.getUserLocale());
                jobs.add(job);
            }
            batch.setJobs(jobs);
            // The batch is persisted before the details, which refer to it and to its jobs.
            em.persist(batch);
            // Index i pairs each stored job with the requested job at the same position; for
            // example, a request of [validate, backup] gives details only for jobs.get(1).
            for (int i = 0; i < jobs.size(); i++) {
                JobDto jobDto = jobBatchDto.getJobs().get(i);
                if (jobDto instanceof BackupJobDto) {
                    BackupJobDetailsEntity details = new BackupJobDetailsEntity();
                    details.setJobBatch(batch);
                    details.setJob(jobs.get(i));
                    details.setBackupName(((BackupJobDto) jobDto).getBackupName());
                    details.setIncludeHistories(((BackupJobDto) jobDto).isIncludeHistories());
                    em.persist(details);
                }
            }
            // The id is read after persist and is what getJobBatch uses to find the batch again in
            // its own transaction.
            return batch.getId();
        });
        // Passing the request lets convertToDto keep the caller's job subtypes, such as a
        // BackupJobDto with its backup name, instead of building new ones.
        return getJobBatch(batchId, jobBatchDto);
    }

    /**
     * Builds every batch as a DTO, then lets Query.executeQuery apply the query to the whole
     * in-memory list.
     */
    public QueryResult<JobBatchDto> getJobBatches(Query query) {
        List<JobBatchDto> batches = HibernateTransactionManager.executeAndReturn(em -> {
            // All backup details are loaded once into a map keyed by job id, so batches are
            // rebuilt without a query per job; if two details share a job id, the last one read
            // wins.
            Map<String, BackupJobDetailsEntity> backupDetailsByJobId = new HashMap<>();
            for (BackupJobDetailsEntity details : em.createQuery("SELECT d FROM BackupJobDetailsEntity d", BackupJobDetailsEntity.class).getResultList()) {
                backupDetailsByJobId.put(details.getJob().getId(), details);
            }
            List<JobBatchDto> dtos = new ArrayList<>();
            for (JobBatchEntity entity : em.createQuery("SELECT b FROM JobBatchEntity b", JobBatchEntity.class).getResultList()) {
                // backupJobsRequest rebuilds a request from the stored details so that
                // convertToDto gives backup jobs their subtype.
                dtos.add(convertToDto(entity, backupJobsRequest(entity, backupDetailsByJobId)));
            }
            return dtos;
        });
        return Query.executeQuery(query, batches);
    }

    /**
     * An unknown id is not an error: the bulk delete touches no rows, find returns null, and
     * nothing is removed.
     */
    public void deleteJobBatch(String jobBatchId) {
        HibernateTransactionManager.execute(em -> {
            // The details rows refer to the batch, so they go first with a bulk delete; the batch
            // itself is removed through em.remove.
            em.createQuery("DELETE FROM BackupJobDetailsEntity d WHERE d.jobBatch.id = :id").setParameter("id", jobBatchId).executeUpdate();
            JobBatchEntity batch = em.find(JobBatchEntity.class, jobBatchId);
            if (batch != null) {
                em.remove(batch);
            }
        });
    }

    /** The batch's jobs as they were requested: a job with stored backup details is a backup, any other a point validation. */
    private JobBatchDto backupJobsRequest(JobBatchEntity entity, Map<String, BackupJobDetailsEntity> backupDetailsByJobId) {
        List<JobDto> jobs = new ArrayList<>();
        // A batch with a null job list yields a request with no jobs.
        for (JobEntity jobEntity : entity.getJobs() == null ? new ArrayList<JobEntity>() : entity.getJobs()) {
            BackupJobDetailsEntity details = backupDetailsByJobId.get(jobEntity.getId());
            // Default subtype, replaced only when details exist for this job id.
            JobDto job = new ValidatePointsJobDto();
            if (details != null) {
                BackupJobDto backupJob = new BackupJobDto();
                backupJob.setBackupName(details.getBackupName());
                backupJob.setIncludeHistories(details.isIncludeHistories());
                job = backupJob;
            }
            jobs.add(job);
        }
        JobBatchDto request = new JobBatchDto();
        request.setJobs(jobs);
        return request;
    }

    /**
     * Reads in its own transaction; yields null when no batch has the id, because convertToDto
     * returns null for a missing entity.
     */
    private JobBatchDto getJobBatch(String jobBatchId, JobBatchDto request) {
        return HibernateTransactionManager.executeAndReturn((EntityManager em) ->
                convertToDto(em.find(JobBatchEntity.class, jobBatchId), request));
    }

    /** The batch as a DTO; the request's jobs carry their details, so they are kept with the new ids. */
    private JobBatchDto convertToDto(JobBatchEntity entity, JobBatchDto request) {
        if (entity == null) {
            return null;
        }
        JobBatchDto dto = new JobBatchDto();
        dto.setId(entity.getId());
        dto.setBatchName(entity.getBatchName());
        dto.setBatchType(entity.getBatchType() == null ? null : entity.getBatchType().name());
        dto.setStatus(entity.getStatus() == null ? null : entity.getStatus().name());
        dto.setAcknowledged(entity.isAcknowledged());
        dto.setCreatedBy(entity.getCreatedBy());
        dto.setCreatedDateTime(new Date(entity.getCreatedDateTime()));
        dto.setLastUpdatedBy(entity.getLastUpdatedBy());
        dto.setUpdatedDateTime(new Date(entity.getUpdatedDateTime()));
        List<JobDto> jobs = new ArrayList<>();
        // A null job list gives a DTO with an empty job list.
        List<JobEntity> jobEntities = entity.getJobs() == null ? new ArrayList<>() : entity.getJobs();
        for (int i = 0; i < jobEntities.size(); i++) {
            JobEntity jobEntity = jobEntities.get(i);
            // The request job at the same index is reused when there is one; past the end of the
            // request, or with no request at all, a new ValidatePointsJobDto is used. For example,
            // three stored jobs and a two-job request give a ValidatePointsJobDto as the third.
            JobDto job = request != null && request.getJobs() != null && i < request.getJobs().size()
                    ? request.getJobs().get(i) : new ValidatePointsJobDto();
            // Stored values overwrite those on a reused request object, so the caller's JobDto
            // instances are changed in place.
            job.setId(jobEntity.getId());
            job.setCreatedBy(jobEntity.getCreatedBy());
            job.setCreatedDateTime(new Date(jobEntity.getCreatedDateTime()));
            job.setStatus(jobEntity.getStatus());
            job.setMessage(jobEntity.getMessage());
            job.setStatusTime(new Date(jobEntity.getStatusTime()));
            job.setLocale(jobEntity.getLocale());
            jobs.add(job);
        }
        dto.setJobs(jobs);
        return dto;
    }
}
