package com.garravan.irt.pro.integration.tpm.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GetAllTemplatesResponse complex type.</p>
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p>
 * <pre>
 * &lt;complexType name="GetAllTemplatesResponse"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="TPMTemplatesList" type="TPMTemplate" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "GetAllTemplatesResponse",
        propOrder = {
                "tpmTemplatesList"
        }
)
public class GetAllTemplatesResponse {

    // Each list entry becomes one repeated TPMTemplatesList element. There is no wrapper element
    // around them.
    @XmlElement(name = "TPMTemplatesList")
    protected List<TPMTemplate> tpmTemplatesList;

    /**
     * Gets the value of the tpmTemplatesList property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the tpmTemplatesList property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTPMTemplatesList().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TPMTemplate }
     *
     *
     */
    public List<TPMTemplate> getTPMTemplatesList() {
        // Lazy creation means this getter never returns null. Callers add entries through the
        // returned live list, since no setter exists.
        if (tpmTemplatesList == null) {
            tpmTemplatesList = new ArrayList<TPMTemplate>();
        }
        return this.tpmTemplatesList;
    }
}
