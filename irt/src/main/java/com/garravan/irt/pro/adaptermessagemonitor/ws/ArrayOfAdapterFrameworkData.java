package com.garravan.irt.pro.adaptermessagemonitor.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * List of adapter framework message entries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAdapterFrameworkData", propOrder = {"adapterFrameworkData"})
public class ArrayOfAdapterFrameworkData {

    @XmlElement(name = "AdapterFrameworkData")
    protected List<AdapterFrameworkData> adapterFrameworkData;

    /**
     * The live list of AdapterFrameworkData; it is created on first access, so adding to it changes this object.
     */
    public List<AdapterFrameworkData> getAdapterFrameworkData() {
        if (adapterFrameworkData == null) {
            adapterFrameworkData = new ArrayList<>();
        }
        return adapterFrameworkData;
    }
}
