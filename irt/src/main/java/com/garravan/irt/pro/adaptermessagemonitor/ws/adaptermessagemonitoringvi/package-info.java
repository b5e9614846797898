/**
 * Request and response elements of the adapter message monitoring web service operations.
 */
@XmlSchema(namespace = "urn:AdapterMessageMonitoringVi", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
