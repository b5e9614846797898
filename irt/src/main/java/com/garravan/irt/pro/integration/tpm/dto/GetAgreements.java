package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GetAgreements complex type.</p>
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p>
 * <pre>
 * &lt;complexType name="GetAgreements"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="AgreementSearchParams" type="TPMAgreementSearchParams" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "GetAgreements",
        propOrder = {
                "agreementSearchParams"
        }
)
public class GetAgreements {

    // The AgreementSearchParams element is optional, so a request may be sent with no search
    // parameters.
    @XmlElement(name = "AgreementSearchParams")
    protected TPMAgreementSearchParams agreementSearchParams;

    /**
     * Gets the value of the agreementSearchParams property.
     *
     * @return possible object is
     * {@link TPMAgreementSearchParams }
     */
    public TPMAgreementSearchParams getAgreementSearchParams() {
        return agreementSearchParams;
    }

    /**
     * Sets the value of the agreementSearchParams property.
     *
     * @param value allowed object is
     *              {@link TPMAgreementSearchParams }
     */
    public void setAgreementSearchParams(TPMAgreementSearchParams value) {
        // The reference is stored as given. Null omits the element on marshal.
        this.agreementSearchParams = value;
    }
}
