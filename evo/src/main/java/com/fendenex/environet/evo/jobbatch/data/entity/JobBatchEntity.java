/*
 * Persists a job batch in job_batch with its type, name, status and acknowledged flag, and owns
 * its jobs through a cascaded list joined on a job_batch_id column.
 */
package com.fendenex.environet.evo.jobbatch.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchStatus;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@NamedEntityGraph(
    name = "graph.JobBatchEntity.jobs",
    attributeNodes = @NamedAttributeNode("jobs")
)
@Table(name = "job_batch")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class JobBatchEntity extends BaseEntity {

    /**
     * Stored as the constant's name, so renaming a constant breaks existing rows while reordering
     * does not.
     */
    @Enumerated(EnumType.STRING)
    private JobBatchType batchType;
    private String batchName;
    @Enumerated(EnumType.STRING)
    private JobBatchStatus status;
    private boolean acknowledged;
    /**
     * All operations cascade to the jobs, and a job removed from this list is deleted; the
     * non-null join column ties each job to one batch.
     */
    @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "job_batch_id", referencedColumnName = "id", nullable = false)
    private List<JobEntity> jobs;
}
