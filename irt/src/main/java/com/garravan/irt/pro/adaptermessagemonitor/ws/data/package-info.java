/**
 * Message data types (parties, interfaces, attributes, audit log) of the adapter message monitoring
 * web service.
 */
@XmlSchema(namespace = "urn:com.sap.aii.mdt.api.data", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garravan.irt.pro.adaptermessagemonitor.ws.data;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
