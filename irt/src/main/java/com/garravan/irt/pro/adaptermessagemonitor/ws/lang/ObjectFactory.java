/*
 * Acts as the JAXB registry for the urn:java/lang package and creates empty ArrayOfString
 * instances.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.lang;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates the java.lang wrapper types.
 */
@XmlRegistry
public class ObjectFactory {

    public ArrayOfString createArrayOfString() {
        return new ArrayOfString();
    }
}
