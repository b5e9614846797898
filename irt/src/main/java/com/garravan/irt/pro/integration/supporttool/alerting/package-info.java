/**
 * Sets the default XML namespace that JAXB applies to the mapped types and elements of this
 * package.
 */
@XmlSchema(namespace = "http://sap.com/xi/BASIS/alerting")
package com.garravan.irt.pro.integration.supporttool.alerting;

import javax.xml.bind.annotation.XmlSchema;
