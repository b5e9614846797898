package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for FunctionalProfileCreateRequest complex type.</p>
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p>
 * <pre>
 * &lt;complexType name="FunctionalProfileCreateRequest"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="FunctionalProfile" type="TPMFunctionalProfile" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "FunctionalProfileCreateRequest",
        propOrder = {
                "functionalProfile"
        }
)
public class FunctionalProfileCreateRequest {

    // The FunctionalProfile element is optional, so a request can be marshalled with no profile in
    // it.
    @XmlElement(name = "FunctionalProfile")
    protected TPMFunctionalProfile functionalProfile;

    /**
     * Gets the value of the functionalProfile property.
     *
     * @return possible object is
     * {@link TPMFunctionalProfile }
     */
    public TPMFunctionalProfile getFunctionalProfile() {
        return functionalProfile;
    }

    /**
     * Sets the value of the functionalProfile property.
     *
     * @param value allowed object is
     *              {@link TPMFunctionalProfile }
     */
    public void setFunctionalProfile(TPMFunctionalProfile value) {
        // The reference is stored as given, so later changes to the profile object show up in this
        // request.
        this.functionalProfile = value;
    }
}
