/*
 * Holds the getIntegrationFlowsResponse root element; its Response child is unmarshalled into an
 * ArrayOfIntegrationFlow, the answer to a GetIntegrationFlows request.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.ArrayOfIntegrationFlow;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response of getIntegrationFlows.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"response"})
@XmlRootElement(name = "getIntegrationFlowsResponse")
public class GetIntegrationFlowsResponse {

    // Null, not an empty list, when the reply has no Response element, so check it before reading
    // the flows.
    @XmlElement(name = "Response")
    protected ArrayOfIntegrationFlow response;

    public ArrayOfIntegrationFlow getResponse() {
        return response;
    }

    public void setResponse(ArrayOfIntegrationFlow value) {
        this.response = value;
    }
}
