/**
 * java.lang wrapper types of the adapter message monitoring web service.
 */
@XmlSchema(namespace = "urn:java/lang", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garravan.irt.pro.adaptermessagemonitor.ws.lang;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
