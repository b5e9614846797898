/*
 * Acts as the registry JAXB consults to create the two return value classes and the JAXBElement
 * wrappers for their optional elements. Each wrapper method pairs a QName constant with an
 * XmlElementDecl scoped to the owning class, so a local name such as date binds only inside that
 * type. Unmarshalling resolves elements through the same declarations.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace;

import com.garravan.irt.pro.adaptermessagemonitor.ws.ArrayOfAdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.ArrayOfAdminActionResult;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

/**
 * Creates the return value types and their optional elements.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * These names must match the namespace and name of the XmlElementDecl and XmlElementRef
     * entries that use them.
     */
    private static final QName _MessageSearchReturnValueDate_QNAME = new QName("urn:DefaultNamespace", "date");
    private static final QName _MessageSearchReturnValueList_QNAME = new QName("urn:DefaultNamespace", "list");
    private static final QName _AdminActionResultMapResultList_QNAME = new QName("urn:DefaultNamespace", "resultList");

    public MessageSearchReturnValue createMessageSearchReturnValue() {
        return new MessageSearchReturnValue();
    }

    public AdminActionResultMap createAdminActionResultMap() {
        return new AdminActionResultMap();
    }

    @XmlElementDecl(namespace = "urn:DefaultNamespace", name = "date", scope = MessageSearchReturnValue.class)
    public JAXBElement<XMLGregorianCalendar> createMessageSearchReturnValueDate(XMLGregorianCalendar value) {
        // Pass the result to setDate; the scope argument records that this date element belongs to
        // MessageSearchReturnValue.
        return new JAXBElement<>(_MessageSearchReturnValueDate_QNAME, XMLGregorianCalendar.class, MessageSearchReturnValue.class, value);
    }

    @XmlElementDecl(namespace = "urn:DefaultNamespace", name = "list", scope = MessageSearchReturnValue.class)
    public JAXBElement<ArrayOfAdapterFrameworkData> createMessageSearchReturnValueList(ArrayOfAdapterFrameworkData value) {
        return new JAXBElement<>(_MessageSearchReturnValueList_QNAME, ArrayOfAdapterFrameworkData.class, MessageSearchReturnValue.class, value);
    }

    @XmlElementDecl(namespace = "urn:DefaultNamespace", name = "resultList", scope = AdminActionResultMap.class)
    public JAXBElement<ArrayOfAdminActionResult> createAdminActionResultMapResultList(ArrayOfAdminActionResult value) {
        return new JAXBElement<>(_AdminActionResultMapResultList_QNAME, ArrayOfAdminActionResult.class, AdminActionResultMap.class, value);
    }
}
