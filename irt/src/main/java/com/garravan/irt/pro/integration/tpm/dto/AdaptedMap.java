package com.garravan.irt.pro.integration.tpm.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A map of parameters as XML carries it: a list of key and value pairs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdaptedMap", propOrder = {"parameter"})
public class AdaptedMap {

    @XmlElement(name = "Parameter")
    protected List<Parameter> parameter;

    /**
     * The live list of Parameter; it is created on first access, so adding to it changes this object.
     */
    public List<Parameter> getParameter() {
        if (parameter == null) {
            parameter = new ArrayList<>();
        }
        return parameter;
    }
}
