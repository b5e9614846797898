package com.fendenex.environet.evo.jobbatch.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import java.util.Locale;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A persisted job of a job batch: its state; the details are in a JobDetailsEntity.
 */
@Entity
@Table(name = "job")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class JobEntity extends BaseEntity {
    private String status;
    private String message;
    private long statusTime;
    private Locale locale;
}
