package com.garravan.irt.pro.integration.directoryutils.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for QueryOpenChangeListsOut type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryOpenChangeListsOut", propOrder = {
    "changeListIds",
    "responseMessage",
    "responseCode"
})
public class QueryOpenChangeListsOut {

    // The XML name uses "Changelist" with a lower-case l, unlike the field; changing it breaks
    // binding to the service's responses.
    @XmlElement(name = "ChangelistIds")
    private List<String> changeListIds = new ArrayList<>();

    @XmlElement(name = "ResponseMessage")
    private String responseMessage;

    // Compared against "ERROR" by the client; this field must be present in every response, or the
    // check fails with NullPointerException.
    @XmlElement(name = "ResponseCode")
    private String responseCode;

    /**
     * Gets the value of the changeListIds property.
     */
    public List<String> getChangeListIds() {
        // Starts as an empty list, so a response with no ids yields an empty list, not null,
        // unless set to null.
        return changeListIds;
    }

    /**
     * Sets the value of the changeListIds property.
     */
    public void setChangeListIds(List<String> changeListIds) {
        this.changeListIds = changeListIds;
    }

    /**
     * Gets the value of the responseMessage property.
     */
    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * Sets the value of the responseMessage property.
     */
    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    /**
     * Gets the value of the responseCode property.
     */
    public String getResponseCode() {
        return responseCode;
    }

    /**
     * Sets the value of the responseCode property.
     */
    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }
}
