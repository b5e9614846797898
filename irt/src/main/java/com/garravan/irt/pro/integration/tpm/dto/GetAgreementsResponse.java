package com.garravan.irt.pro.integration.tpm.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GetAgreementsResponse complex type.</p>
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p>
 * <pre>
 * &lt;complexType name="GetAgreementsResponse"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="TPMAgreements" type="TPMAgreement" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "GetAgreementsResponse",
        propOrder = {
                "tpmAgreements"
        }
)
public class GetAgreementsResponse {

    // Each list entry becomes one repeated TPMAgreements element. There is no wrapper element
    // around them.
    @XmlElement(name = "TPMAgreements")
    protected List<TPMAgreement> tpmAgreements;

    /**
     * Gets the value of the tpmAgreements property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the tpmAgreements property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTPMAgreements().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TPMAgreement }
     *
     *
     */
    public List<TPMAgreement> getTPMAgreements() {
        // Lazy creation means this getter never returns null. Zero agreements and an absent
        // element both give an empty list.
        if (tpmAgreements == null) {
            tpmAgreements = new ArrayList<TPMAgreement>();
        }
        return this.tpmAgreements;
    }
}
