/*
 * Mapped superclass giving each job-details table required links to its batch and its job, both
 * stored as columns of the subclass table.
 */
package com.fendenex.environet.evo.jobbatch.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToOne;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@MappedSuperclass
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public abstract class JobDetailsEntity extends BaseIdentifierEntity {

    /**
     * With no cascade, the batch and job must already be persisted before details referencing them
     * are saved.
     */
    @ManyToOne
    @JoinColumn(name = "job_batch_id", nullable = false)
    private JobBatchEntity jobBatch;

    @OneToOne
    @JoinColumn(name = "job_id", nullable = false)
    private JobEntity job;
}
