package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GetCodelistResponse complex type.</p>
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p>
 * <pre>
 * &lt;complexType name="GetCodelistResponse"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="TPMCodelist" type="TPMCodelist" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "GetCodelistResponse",
        propOrder = {
                "tpmCodelist"
        }
)
public class GetCodelistResponse {

    @XmlElement(name = "TPMCodelist")
    protected TPMCodelist tpmCodelist;

    /**
     * Gets the value of the tpmCodelist property.
     *
     * @return possible object is
     * {@link TPMCodelist }
     */
    public TPMCodelist getTPMCodelist() {
        // This returns null when the response carried no TPMCodelist element.
        return tpmCodelist;
    }

    /**
     * Sets the value of the tpmCodelist property.
     *
     * @param value allowed object is
     *              {@link TPMCodelist }
     */
    public void setTPMCodelist(TPMCodelist value) {
        this.tpmCodelist = value;
    }
}
