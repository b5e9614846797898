package com.garravan.irt.pro.integration.tpm.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GetEDIParametersResponse complex type.</p>
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p>
 * <pre>
 * &lt;complexType name="GetEDIParametersResponse"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="EDIParamsList" type="EDIParameter" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "GetEDIParametersResponse",
        propOrder = {
                "ediParamsList"
        }
)
public class GetEDIParametersResponse {

    // Each list entry becomes one repeated EDIParamsList element. There is no wrapper element
    // around them.
    @XmlElement(name = "EDIParamsList")
    protected List<EDIParameter> ediParamsList;

    /**
     * Gets the value of the ediParamsList property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the ediParamsList property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getEDIParamsList().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EDIParameter }
     *
     *
     */
    public List<EDIParameter> getEDIParamsList() {
        // Lazy creation means this getter never returns null. Callers add entries through the
        // returned live list, since no setter exists.
        if (ediParamsList == null) {
            ediParamsList = new ArrayList<EDIParameter>();
        }
        return this.ediParamsList;
    }
}
