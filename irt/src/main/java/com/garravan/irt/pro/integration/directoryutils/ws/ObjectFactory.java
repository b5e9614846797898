/*
 * Builds the request and response objects for the open change list query and wraps them as root
 * elements in the service namespace. JAXB discovers the element declarations through the
 * XmlRegistry annotation, so the names given here must match the message element names. Each
 * create method returns a new object on every call.
 */
package com.garravan.irt.pro.integration.directoryutils.ws;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * The QNames of the change list query root elements
     */
    private static final QName _QueryOpenChangeListsResponse_QNAME = new QName("http://garravan.com/irt/prod/ws/", "QueryOpenChangeListsResponse");
    /**
     * Both QNames use the same namespace as the XmlSchema declaration in package-info, keeping
     * root elements and package types in one namespace.
     */
    private static final QName _QueryOpenChangeListsRequest_QNAME = new QName("http://garravan.com/irt/prod/ws/", "QueryOpenChangeListsRequest");

    public QueryOpenChangeListsIn createQueryOpenChangeListsIn() {
        return new QueryOpenChangeListsIn();
    }

    public QueryOpenChangeListsOut createQueryOpenChangeListsOut() {
        return new QueryOpenChangeListsOut();
    }

    @XmlElementDecl(namespace = "http://garravan.com/irt/prod/ws/", name = "QueryOpenChangeListsRequest")
    public JAXBElement<QueryOpenChangeListsIn> createQueryOpenChangeListsRequest(final QueryOpenChangeListsIn value) {
        // A null scope makes this a global element rather than one local to another type.
        return new JAXBElement<>(_QueryOpenChangeListsRequest_QNAME, QueryOpenChangeListsIn.class, null, value);
    }

    @XmlElementDecl(namespace = "http://garravan.com/irt/prod/ws/", name = "QueryOpenChangeListsResponse")
    public JAXBElement<QueryOpenChangeListsOut> createQueryOpenChangeListsResponse(final QueryOpenChangeListsOut value) {
        // Same shape as the request wrapper, using the response QName and QueryOpenChangeListsOut
        // as the declared type.
        return new JAXBElement<>(_QueryOpenChangeListsResponse_QNAME, QueryOpenChangeListsOut.class, null, value);
    }
}
