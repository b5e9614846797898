package com.garravan.irt.pro.integration.supporttool.global;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * in the com.garravan.irt.pro.integration.supporttool.global package.
 * <p>An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups. Factory methods for each of these are provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.garravan.irt.pro.integration.supporttool.global
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link StandardMessageFaultElement }
     * 
     */
    public StandardMessageFaultElement createStandardMessageFaultElement() {
        // This is the only class here with @XmlRootElement, so it can be created and unmarshalled
        // directly without a JAXBElement wrapper.
        return new StandardMessageFaultElement();
    }

    /**
     * Create an instance of {@link ExchangeFaultDataType }
     * 
     */
    public ExchangeFaultDataType createExchangeFaultDataType() {
        // Plain new instance with all fields null.
        return new ExchangeFaultDataType();
    }

    /**
     * Create an instance of {@link ExchangeLogDataType }
     * 
     */
    public ExchangeLogDataType createExchangeLogDataType() {
        // Plain new instance; no defaults are applied.
        return new ExchangeLogDataType();
    }
    
}
