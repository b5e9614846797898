/*
 * Holds one partner directory parameter as a mutable record: identifiers, content type, tracked
 * object type, value, and who changed it and when. It has no logic beyond a no-argument
 * constructor with setters, a full constructor, and a toString that lists every field.
 */
package com.garravan.irt.common.model.partnerdirectory;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;

public class PartnerDirectoryParameter {

    private String pid;

    private String id;

    private String contentType;

    /**
     * Set by the full constructor from its trackedObjectType argument and read back through
     * getType.
     */
    private TrackedObjectType type;

    private String value;

    private String payloadId;

    private String trackedObjectId;

    private String agentId;

    /**
     * The Date is kept by reference, so the instance passed in or fetched through
     * getLastChangeDate is the one this record holds, and changes made to it show here.
     */
    private Date lastChangeDate;

    private String changeBy;

    /**
     * Leaves every field null so the record can be filled through setters one field at a time.
     */
    public PartnerDirectoryParameter() {
    }

    /**
     * Argument order matters because most arguments are Strings: swapping two of them, such as pid
     * and id, still compiles but stores each value in the other's field.
     */
    public PartnerDirectoryParameter(String pid,
                                     String id,
                                     String contentType,
                                     TrackedObjectType trackedObjectType,
                                     String value,
                                     String payloadId,
                                     String trackedObjectId,
                                     String agentId,
                                     Date lastChangeDate,
                                     String changeBy) {
        this.pid = pid;
        this.id = id;
        this.contentType = contentType;
        this.type = trackedObjectType;
        this.value = value;
        this.payloadId = payloadId;
        this.trackedObjectId = trackedObjectId;
        this.agentId = agentId;
        this.lastChangeDate = lastChangeDate;
        this.changeBy = changeBy;
    }

    public String getPid() {
        return pid;
    }

    public String getId() {
        return id;
    }

    public String getContentType() {
        return contentType;
    }

    public TrackedObjectType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getPayloadId() {
        return payloadId;
    }

    public String getTrackedObjectId() {
        return trackedObjectId;
    }

    public String getAgentId() {
        return agentId;
    }

    public Date getLastChangeDate() {
        return lastChangeDate;
    }

    public String getChangeBy() {
        return changeBy;
    }

    public void setPid(final String pid) {
        this.pid = pid;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setContentType(final String contentType) {
        this.contentType = contentType;
    }

    public void setType(final TrackedObjectType type) {
        this.type = type;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public void setPayloadId(final String payloadId) {
        this.payloadId = payloadId;
    }

    public void setTrackedObjectId(final String trackedObjectId) {
        this.trackedObjectId = trackedObjectId;
    }

    public void setAgentId(final String agentId) {
        this.agentId = agentId;
    }

    public void setLastChangeDate(final Date lastChangeDate) {
        this.lastChangeDate = lastChangeDate;
    }

    public void setChangeBy(final String changeBy) {
        this.changeBy = changeBy;
    }

    /**
     * Prints all ten fields in declaration order, including value, with unset fields shown as
     * "null".
     */
    @Override
    public String toString() {
        return "PartnerDirectoryParameter(pid=" + this.getPid() + ", id=" + this.getId() + ", contentType=" + this.getContentType() + ", type=" + this.getType() + ", value=" + this.getValue() + ", payloadId=" + this.getPayloadId() + ", trackedObjectId=" + this.getTrackedObjectId() + ", agentId=" + this.getAgentId() + ", lastChangeDate=" + this.getLastChangeDate() + ", changeBy=" + this.getChangeBy() + ")";
    }
}
