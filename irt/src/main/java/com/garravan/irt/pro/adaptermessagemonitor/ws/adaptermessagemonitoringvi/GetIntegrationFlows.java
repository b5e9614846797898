/*
 * Holds the getIntegrationFlows root element, whose one child gives the language for the
 * integration flows that come back in GetIntegrationFlowsResponse.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request of getIntegrationFlows.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"language"})
@XmlRootElement(name = "getIntegrationFlows")
public class GetIntegrationFlows {

    // When null, the language element is left out of the request.
    @XmlElement(name = "language")
    protected String language;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String value) {
        this.language = value;
    }
}
