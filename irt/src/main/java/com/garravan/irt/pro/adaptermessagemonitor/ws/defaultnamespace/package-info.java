/**
 * Return values of the adapter message monitoring web service.
 */
@XmlSchema(namespace = "urn:DefaultNamespace", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
