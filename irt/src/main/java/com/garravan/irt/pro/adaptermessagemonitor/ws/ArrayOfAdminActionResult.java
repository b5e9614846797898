package com.garravan.irt.pro.adaptermessagemonitor.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * List of administrative action results.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAdminActionResult", propOrder = {"adminActionResult"})
public class ArrayOfAdminActionResult {

    @XmlElement(name = "AdminActionResult")
    protected List<AdminActionResult> adminActionResult;

    /**
     * The live list of AdminActionResult; it is created on first access, so adding to it changes this object.
     */
    public List<AdminActionResult> getAdminActionResult() {
        if (adminActionResult == null) {
            adminActionResult = new ArrayList<>();
        }
        return adminActionResult;
    }
}
