package com.garravan.irt.pro.integration.tpm.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault payload mapped to XML. It is a data class, not an exception that can be thrown.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateProfileException", propOrder = {
    "message",
    "suppressed"
})
public class CertificateProfileException {

    protected String message;
    // Null until the first call to getSuppressed.
    protected List<java.lang.Throwable> suppressed;

    /**
     * Gets the value of the message property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the value of the message property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMessage(String value) {
        this.message = value;
    }

    /**
     * Gets the value of the suppressed property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the suppressed property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSuppressed().addAll(newItems);
     * </pre>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link java.lang.Throwable }
     */
    public List<java.lang.Throwable> getSuppressed() {
        // The list is created on first access, so the getter never returns null. Add items through
        // the returned live list.
        if (suppressed == null) {
            suppressed = new ArrayList<>();
        }
        return this.suppressed;
    }

}
