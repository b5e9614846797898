/*
 * XML-bound settings record that JAXB maps field by field: six string fields and three booleans,
 * from Id to StopMessage. Only getHash changes a value when it is read, by left-padding short
 * hashes. Every other accessor reads or writes its field as is, and toString prints the raw stored
 * hash.
 */
package com.garravan.irt.pro.integration.transferring.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.StringUtils;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ICOConfiguration")
public class ICOConfiguration {
    @XmlElement(name = "Id")
    private String id;

    @XmlElement(name = "Hash")
    private String hash;

    @XmlElement(name = "CompareType")
    private String compareType;

    @XmlElement(name = "RemoveFields")
    private String removeFields;

    @XmlElement(name = "DynConfIgnore")
    private String dynConfIgnore;

    @XmlElement(name = "OrderExpr")
    private String orderExpr;

    /**
     * These primitive booleans default to false when the element is absent. Unlike the string
     * fields, which can be null, they cannot record that a value was missing.
     */
    @XmlElement(name = "TestWithModules")
    private boolean testWithModules;

    @XmlElement(name = "UseSyncResponse")
    private boolean useSyncResponse;

    @XmlElement(name = "StopMessage")
    private boolean stopMessage;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    // Left-pads the hash with zeros to 32 characters
    public String getHash() {
        // A 30-character hash gets 2 zeros in front to reach 32. A hash of 32 or more characters
        // is returned unchanged and is not truncated, and a null hash stays null.
        if (hash != null && hash.length() < 32) {
            return StringUtils.repeat("0", 32 - hash.length()) + hash;
        } else {
            return hash;
        }
    }

    /**
     * Stores the value exactly as given. Padding happens only in getHash, and JAXB marshals the
     * field directly, so the XML keeps the original length.
     */
    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getRemoveFields() {
        return removeFields;
    }

    public void setRemoveFields(String removeFields) {
        this.removeFields = removeFields;
    }

    public String getDynConfIgnore() {
        return dynConfIgnore;
    }

    public void setDynConfIgnore(String dynConfIgnore) {
        this.dynConfIgnore = dynConfIgnore;
    }

    public String getOrderExpr() {
        return orderExpr;
    }

    public void setOrderExpr(String orderExpr) {
        this.orderExpr = orderExpr;
    }

    public boolean isTestWithModules() {
        return testWithModules;
    }

    public void setTestWithModules(boolean testWithModules) {
        this.testWithModules = testWithModules;
    }

    public boolean isUseSyncResponse() {
        return useSyncResponse;
    }

    public void setUseSyncResponse(boolean useSyncResponse) {
        this.useSyncResponse = useSyncResponse;
    }

    public boolean isStopMessage() {
        return stopMessage;
    }

    public void setStopMessage(boolean stopMessage) {
        this.stopMessage = stopMessage;
    }

    @Override
    public String toString() {
        // Uses the raw hash field rather than getHash, so a short hash prints without padding; the
        // booleans are quoted the same way as the strings.
        return "ICOConfiguration{" +
                "id='" + id + '\'' +
                ", hash='" + hash + '\'' +
                ", compareType='" + compareType + '\'' +
                ", removeFields='" + removeFields + '\'' +
                ", dynConfIgnore='" + dynConfIgnore + '\'' +
                ", orderExpr='" + orderExpr + '\'' +
                ", testWithModules='" + testWithModules + '\'' +
                ", useSyncResponse='" + useSyncResponse + '\'' +
                ", stopMessage='" + stopMessage + '\'' +
                '}';
    }
}
