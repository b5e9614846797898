package com.garravan.irt.pro.integration.supporttool.alerting;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * in the com.garravan.irt.pro.integration.supporttool.alerting package.
 * <p>An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups. Factory methods for each of these are provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Both element names share one namespace with package-info, so changing the URI here alone
     * would break the match between declared elements and the schema.
     */
    private final static QName _RetrieveSingleAlertsResponse_QNAME = new QName("http://sap.com/xi/BASIS/alerting", "RetrieveSingleAlertsResponse");
    private final static QName _RetrieveSingleAlertsRequest_QNAME   = new QName("http://sap.com/xi/BASIS/alerting", "RetrieveSingleAlertsRequest");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.garravan.irt.pro.integration.supporttool.alerting
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link RetrieveSingleAlertsInType}
     * 
     */
    public RetrieveSingleAlertsInType createRetrieveSingleAlertsInType() {
        // Returns a fresh, empty instance; every field stays null until it is set.
        return new RetrieveSingleAlertsInType();
    }

    /**
     * Create an instance of {@link RetrieveSingleAlertsOutType}
     * 
     */
    public RetrieveSingleAlertsOutType createRetrieveSingleAlertsOutType() {
        return new RetrieveSingleAlertsOutType();
    }

    /**
     * Create an instance of {@link SingleAlertsInformationType}
     * 
     */
    public SingleAlertsInformationType createSingleAlertsInformationType() {
        return new SingleAlertsInformationType();
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS/alerting", name = "RetrieveSingleAlertsResponse")
    public JAXBElement<RetrieveSingleAlertsOutType> createRetrieveSingleAlertsResponse(RetrieveSingleAlertsOutType value) {
        // The scope argument is null, so the element is global rather than local to some enclosing
        // type.
        return new JAXBElement<RetrieveSingleAlertsOutType>(_RetrieveSingleAlertsResponse_QNAME, RetrieveSingleAlertsOutType.class, null, value);
    }

    /**
     * The request has no root-element annotation of its own, so it has to be wrapped through this
     * method before it can be marshalled.
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS/alerting", name = "RetrieveSingleAlertsRequest")
    public JAXBElement<RetrieveSingleAlertsInType> createRetrieveSingleAlertsRequest(RetrieveSingleAlertsInType value) {
        return new JAXBElement<RetrieveSingleAlertsInType>(_RetrieveSingleAlertsRequest_QNAME, RetrieveSingleAlertsInType.class, null, value);
    }

}
