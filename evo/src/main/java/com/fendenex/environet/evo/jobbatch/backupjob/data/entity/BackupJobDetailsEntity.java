/*
 * JPA entity storing a backup job's name and history flag in backup_job_details, alongside the
 * batch and job columns inherited from its mapped superclass.
 */
package com.fendenex.environet.evo.jobbatch.backupjob.data.entity;

import com.fendenex.environet.evo.jobbatch.data.entity.JobDetailsEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "backup_job_details")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class BackupJobDetailsEntity extends JobDetailsEntity {

    private String backupName;
    private boolean includeHistories;
}
