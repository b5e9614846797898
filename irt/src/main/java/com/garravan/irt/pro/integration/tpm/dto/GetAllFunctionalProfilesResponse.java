package com.garravan.irt.pro.integration.tpm.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GetAllFunctionalProfilesResponse complex type.</p>
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p>
 * <pre>
 * &lt;complexType name="GetAllFunctionalProfilesResponse"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="TPMFunctionalProfileList" type="TPMFunctionalProfile" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "GetAllFunctionalProfilesResponse",
        propOrder = {
                "tpmFunctionalProfileList"
        }
)
public class GetAllFunctionalProfilesResponse {

    // Each list entry becomes one repeated TPMFunctionalProfileList element. There is no wrapper
    // element around them.
    @XmlElement(name = "TPMFunctionalProfileList")
    protected List<TPMFunctionalProfile> tpmFunctionalProfileList;

    /**
     * Gets the value of the tpmFunctionalProfileList property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the tpmFunctionalProfileList property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTPMFunctionalProfileList().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TPMFunctionalProfile }
     *
     *
     */
    public List<TPMFunctionalProfile> getTPMFunctionalProfileList() {
        // Lazy creation means this getter never returns null. Callers add entries through the
        // returned live list, since no setter exists.
        if (tpmFunctionalProfileList == null) {
            tpmFunctionalProfileList = new ArrayList<TPMFunctionalProfile>();
        }
        return this.tpmFunctionalProfileList;
    }
}
