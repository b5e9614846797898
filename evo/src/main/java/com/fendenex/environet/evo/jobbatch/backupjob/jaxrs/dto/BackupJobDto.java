/*
 * Transfer object for a backup job, bound to XML or JSON by field, adding a backup name and
 * history flag to the common job fields.
 */
package com.fendenex.environet.evo.jobbatch.backupjob.jaxrs.dto;

import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class BackupJobDto extends JobDto {

    private String backupName;
    private boolean includeHistories;

    /**
     * Computed from the clock on each call, so repeated calls differ unless they land in the same
     * millisecond.
     */
    @Override
    public String getUniqueId() {
        return "backupJob_" + new Date().getTime();
    }
}
