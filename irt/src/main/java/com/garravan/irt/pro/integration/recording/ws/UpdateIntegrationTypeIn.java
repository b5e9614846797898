/*
 * Input to change the integration type of a web application, carrying the new type and the
 * application id as required elements in that order.
 */
package com.garravan.irt.pro.integration.recording.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateIntegrationTypeIn", propOrder = {
    "integrationType",
    "webApplicationId"
})
public class UpdateIntegrationTypeIn {

    @XmlElement(name = "IntegrationType", required = true)
    private IntegrationType integrationType;
    // Unlike the same element in TestRecordingIn, this id has no collapsing adapter, so
    // surrounding or inner whitespace is kept as sent.
    @XmlElement(name = "WebApplicationId", required = true)
    private String webApplicationId;

    public IntegrationType getIntegrationType() {
        return integrationType;
    }

    public void setIntegrationType(IntegrationType integrationType) {
        this.integrationType = integrationType;
    }

    public String getWebApplicationId() {
        return webApplicationId;
    }

    public void setWebApplicationId(String webApplicationId) {
        this.webApplicationId = webApplicationId;
    }
}
