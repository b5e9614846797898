/*
 * A message seen by a monitor, holding its post-processing status, registration time, owning
 * organization and links to its monitor and metadata; the status starts at payload downloading and
 * advances through switchToTheNextPostProcessingStatus.
 */
package com.garravan.irt.common.model.monitoring;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import lombok.ToString;

import java.util.Date;

@ToString(callSuper = true)
public class MonitoredMessage extends AbstractEntity {

    private String integrationObjectMonitorId;

    /**
     * Default used when an instance is built without createMonitoredMessage, e.g. by
     * deserialization.
     */
    private PostProcessingStatus postProcessingStatus = PostProcessingStatus.REQUIRES_PAYLOAD_DOWNLOADING;
    private Date registrationDate;

    /**
     * Ignored both here and on the setter, so it is neither written to nor read from JSON.
     */
    @JsonIgnore
    private String organizationId;

    private MonitoredMessageMetadata monitoredMessageMetadata;
    private IntegrationObjectMonitorShortInfo integrationObjectMonitorShortInfo;
    /**
     * A short info and a full monitor can both be held; they are set separately and nothing here
     * keeps them consistent.
     */
    private IntegrationObjectMonitor integrationObjectMonitor;

    /**
     * next() returns FINISHED for every status, so one call always ends processing, e.g.
     * REQUIRES_PAYLOAD_DOWNLOADING becomes FINISHED.
     */
    public void switchToTheNextPostProcessingStatus() {
        postProcessingStatus = this.postProcessingStatus.next();
    }

    public String getIntegrationObjectMonitorId() {
        return this.integrationObjectMonitorId;
    }

    public PostProcessingStatus getPostProcessingStatus() {
        return this.postProcessingStatus;
    }

    public Date getRegistrationDate() {
        return this.registrationDate;
    }

    public String getOrganizationId() {
        return this.organizationId;
    }

    /**
     * Its toString leaves out the back-reference to this message, so printing the message does not
     * loop.
     */
    public MonitoredMessageMetadata getMonitoredMessageMetadata() {
        return this.monitoredMessageMetadata;
    }

    public IntegrationObjectMonitorShortInfo getIntegrationObjectMonitorShortInfo() {
        return this.integrationObjectMonitorShortInfo;
    }

    public IntegrationObjectMonitor getIntegrationObjectMonitor() {
        return this.integrationObjectMonitor;
    }

    public void setIntegrationObjectMonitorId(final String integrationObjectMonitorId) {
        this.integrationObjectMonitorId = integrationObjectMonitorId;
    }

    public void setPostProcessingStatus(final PostProcessingStatus postProcessingStatus) {
        this.postProcessingStatus = postProcessingStatus;
    }

    public void setRegistrationDate(final Date registrationDate) {
        this.registrationDate = registrationDate;
    }

    @JsonIgnore
    public void setOrganizationId(final String organizationId) {
        this.organizationId = organizationId;
    }

    public void setMonitoredMessageMetadata(final MonitoredMessageMetadata monitoredMessageMetadata) {
        this.monitoredMessageMetadata = monitoredMessageMetadata;
    }

    public void setIntegrationObjectMonitorShortInfo(final IntegrationObjectMonitorShortInfo integrationObjectMonitorShortInfo) {
        this.integrationObjectMonitorShortInfo = integrationObjectMonitorShortInfo;
    }

    public void setIntegrationObjectMonitor(final IntegrationObjectMonitor integrationObjectMonitor) {
        this.integrationObjectMonitor = integrationObjectMonitor;
    }
}
