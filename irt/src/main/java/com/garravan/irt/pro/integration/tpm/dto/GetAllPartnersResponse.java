package com.garravan.irt.pro.integration.tpm.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GetAllPartnersResponse complex type.</p>
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p>
 * <pre>
 * &lt;complexType name="GetAllPartnersResponse"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="TPMPartnersList" type="TPMPartner" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "GetAllPartnersResponse",
        propOrder = {
                "tpmPartnersList"
        }
)
public class GetAllPartnersResponse {

    // Each list entry becomes one repeated TPMPartnersList element. There is no wrapper element
    // around them.
    @XmlElement(name = "TPMPartnersList")
    protected List<TPMPartner> tpmPartnersList;

    /**
     * Gets the value of the tpmPartnersList property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the tpmPartnersList property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTPMPartnersList().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TPMPartner }
     *
     *
     */
    public List<TPMPartner> getTPMPartnersList() {
        // Lazy creation means this getter never returns null. Callers add entries through the
        // returned live list, since no setter exists.
        if (tpmPartnersList == null) {
            tpmPartnersList = new ArrayList<TPMPartner>();
        }
        return this.tpmPartnersList;
    }
}
