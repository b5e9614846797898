package com.garravan.irt.pro.adaptermessagemonitor.ws.lang;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A list of strings, each sent as a String element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfString", propOrder = {"string"})
public class ArrayOfString {

    @XmlElement(name = "String")
    protected List<String> string;

    /**
     * The live list of String; it is created on first access, so adding to it changes this object.
     */
    public List<String> getString() {
        if (string == null) {
            string = new ArrayList<>();
        }
        return string;
    }
}
