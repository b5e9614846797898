package com.garravan.irt.pro.adaptermessagemonitor.ws.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * List of audit log entries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAuditLogEntryData", propOrder = {"auditLogEntryData"})
public class ArrayOfAuditLogEntryData {

    @XmlElement(name = "AuditLogEntryData")
    protected List<AuditLogEntryData> auditLogEntryData;

    /**
     * The live list of AuditLogEntryData; it is created on first access, so adding to it changes this object.
     */
    public List<AuditLogEntryData> getAuditLogEntryData() {
        if (auditLogEntryData == null) {
            auditLogEntryData = new ArrayList<>();
        }
        return auditLogEntryData;
    }
}
