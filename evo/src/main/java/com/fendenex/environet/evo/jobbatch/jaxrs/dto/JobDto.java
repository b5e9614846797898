package com.fendenex.environet.evo.jobbatch.jaxrs.dto;

import java.util.Date;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * A job of a job batch: its state and, in subclasses, its details.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class JobDto {
    private String id;
    private String createdBy;
    private Date createdDateTime;
    private String status;
    private String message;
    private Date statusTime;
    private Locale locale;

    /** A key that identifies the job's work within its batch, so duplicates can be refused. */
    public abstract String getUniqueId();
}
