/*
 * Carries one transient progress event: organization and event type are fixed by the constructor,
 * while the four environment fields start null and are filled through setters. These fields mirror
 * OrganizationProgressDto.AdditionalData, but this class has no license id and no JSON form, and
 * its Lombok toString prints every field.
 */
package com.garravan.irt.service.organizationprogress.dto;

import lombok.ToString;

/**
 * Domain model representing transient event of metric collected for organization
 */
@ToString
public class OrganizationProgressEvent {

    private final String organizationId;
    private final OrganizationProgressEventType eventType;

    private String garravanVersion;
    private String javaVersion;
    private String logonMode;
    private String dbType;


    /**
     * Neither argument is checked, so a null organization id or event type is stored as given.
     */
    public OrganizationProgressEvent(final String organizationId, final OrganizationProgressEventType eventType) {
        this.organizationId = organizationId;
        this.eventType = eventType;
    }

    public String getOrganizationId() {
        return this.organizationId;
    }

    public OrganizationProgressEventType getEventType() {
        return this.eventType;
    }

    public String getGarravanVersion() {
        return this.garravanVersion;
    }

    public String getJavaVersion() {
        return this.javaVersion;
    }

    public String getLogonMode() {
        return this.logonMode;
    }

    public String getDbType() {
        return this.dbType;
    }

    public void setGarravanVersion(final String garravanVersion) {
        this.garravanVersion = garravanVersion;
    }

    public void setJavaVersion(final String javaVersion) {
        this.javaVersion = javaVersion;
    }

    public void setLogonMode(final String logonMode) {
        this.logonMode = logonMode;
    }

    public void setDbType(final String dbType) {
        this.dbType = dbType;
    }
}
