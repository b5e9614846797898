/*
 * Contact data that JAXB maps from the three fields to Name, Email and Phone elements, written in
 * that order.
 */
package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A contact person of a trading partner.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPMPartnerContact", propOrder = {"name", "email", "phone"})
public class TPMPartnerContact {

    // No element is required, so a contact may carry only some of the three, and the missing ones
    // read back as null.
    @XmlElement(name = "Name")
    protected String name;

    @XmlElement(name = "Email")
    protected String email;

    @XmlElement(name = "Phone")
    protected String phone;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    // Email and phone are kept as plain text; nothing here checks their format.
    public String getEmail() {
        return email;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String value) {
        this.phone = value;
    }
}
