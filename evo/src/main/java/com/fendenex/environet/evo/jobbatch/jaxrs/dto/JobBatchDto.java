/*
 * A job batch as exchanged over REST. Type and status travel as enum names in strings, and jobs
 * holds concrete JobDto subtypes.
 */
package com.fendenex.environet.evo.jobbatch.jaxrs.dto;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * A batch of jobs of one type, with its state.
 */
@Data
@XmlRootElement
public class JobBatchDto {
    private String id;
    private String batchName;
    private String batchType;
    private String status;
    private String action;
    private boolean acknowledged;
    private String createdBy;
    private Date createdDateTime;
    private String lastUpdatedBy;
    private Date updatedDateTime;
    private List<? extends JobDto> jobs;
}
