/**
 * Adapter framework types of the adapter message monitoring web service.
 */
@XmlSchema(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garravan.irt.pro.adaptermessagemonitor.ws;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
