package com.garravan.irt.pro.adaptermessagemonitor.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * List of integration flows.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfIntegrationFlow", propOrder = {"integrationFlow"})
public class ArrayOfIntegrationFlow {

    @XmlElement(name = "IntegrationFlow")
    protected List<IntegrationFlow> integrationFlow;

    /**
     * The live list of IntegrationFlow; it is created on first access, so adding to it changes this object.
     */
    public List<IntegrationFlow> getIntegrationFlow() {
        if (integrationFlow == null) {
            integrationFlow = new ArrayList<>();
        }
        return integrationFlow;
    }
}
