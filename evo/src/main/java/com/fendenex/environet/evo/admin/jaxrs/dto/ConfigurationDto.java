/*
 * Carries the whole system configuration between the REST layer and ConfigurationService as a JAXB
 * root element bound through its fields, with Lombok-generated accessors.
 */
package com.fendenex.environet.evo.admin.jaxrs.dto;

import com.fendenex.environet.evo.metadata.svc.UnitConversion;

import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class ConfigurationDto
{
    /**
     * Bean Validation rejects names longer than 255 characters and resolves the message from the
     * key in braces; a null name passes.
     */
    @Size(max = 255, message = "{SYSTEM_NAME_INVALID_LENGTH}")
    private String systemName;
    /**
     * The service fills this from the stored entity and never copies it back, so a client cannot
     * set it directly.
     */
    private boolean isAdminPasswordSet;
    private boolean isSchedulerEnabled;
    private int schedulerThreadCount;
    private int schedulerShutdownTimeout;
    private String niagaraServersRetrieve;
    private String niagaraServersUpdate;
    private String niagaraAdminUserName;
    private String niagaraAdminPassword;
    private boolean isJobManagerEnabled;
    private int jobManagerThreadCount;
    private int jobManagerShutdownTimeout;
    private UnitConversion unitConversion;
}
