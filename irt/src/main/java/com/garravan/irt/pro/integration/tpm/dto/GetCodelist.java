package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GetCodelist complex type.</p>
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p>
 * <pre>
 * &lt;complexType name="GetCodelist"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="CodelistName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "GetCodelist",
        propOrder = {
                "codelistName"
        }
)
public class GetCodelist {

    // The CodelistName element is optional, so a request can be marshalled with no name.
    @XmlElement(name = "CodelistName")
    protected String codelistName;

    /**
     * Gets the value of the codelistName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCodelistName() {
        return codelistName;
    }

    /**
     * Sets the value of the codelistName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCodelistName(String value) {
        this.codelistName = value;
    }
}
