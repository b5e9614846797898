package com.garravan.irt.pro.integration.tpm.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GetAllCertificateProfilesResponse complex type.</p>
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p>
 * <pre>
 * &lt;complexType name="GetAllCertificateProfilesResponse"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="TPMCertificateProfilesList" type="TPMCertificateProfile" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "GetAllCertificateProfilesResponse",
        propOrder = {
                "tpmCertificateProfilesList"
        }
)
public class GetAllCertificateProfilesResponse {

    // Each list entry becomes one repeated TPMCertificateProfilesList element. There is no wrapper
    // element around them.
    @XmlElement(name = "TPMCertificateProfilesList")
    protected List<TPMCertificateProfile> tpmCertificateProfilesList;

    /**
     * Gets the value of the tpmCertificateProfilesList property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the tpmCertificateProfilesList property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTPMCertificateProfilesList().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TPMCertificateProfile }
     *
     *
     */
    public List<TPMCertificateProfile> getTPMCertificateProfilesList() {
        // Lazy creation means this getter never returns null. Callers add entries through the
        // returned live list, since no setter exists.
        if (tpmCertificateProfilesList == null) {
            tpmCertificateProfilesList = new ArrayList<TPMCertificateProfile>();
        }
        return this.tpmCertificateProfilesList;
    }
}
