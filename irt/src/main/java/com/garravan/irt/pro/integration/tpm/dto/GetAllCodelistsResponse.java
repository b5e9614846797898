package com.garravan.irt.pro.integration.tpm.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GetAllCodelistsResponse complex type.</p>
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p>
 * <pre>
 * &lt;complexType name="GetAllCodelistsResponse"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="TPMCodelistsList" type="TPMCodelist" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "GetAllCodelistsResponse",
        propOrder = {
                "tpmCodelistsList"
        }
)
public class GetAllCodelistsResponse {

    // Each list entry becomes one repeated TPMCodelistsList element. There is no wrapper element
    // around them.
    @XmlElement(name = "TPMCodelistsList")
    protected List<TPMCodelist> tpmCodelistsList;

    /**
     * Gets the value of the tpmCodelistsList property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the tpmCodelistsList property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTPMCodelistsList().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TPMCodelist }
     *
     *
     */
    public List<TPMCodelist> getTPMCodelistsList() {
        // Lazy creation means this getter never returns null. Callers add entries through the
        // returned live list, since no setter exists.
        if (tpmCodelistsList == null) {
            tpmCodelistsList = new ArrayList<TPMCodelist>();
        }
        return this.tpmCodelistsList;
    }
}
