/**
 * Sets the default XML namespace that JAXB applies to the fault types and elements of this
 * package.
 */
@XmlSchema(namespace = "http://sap.com/xi/BASIS/Global")
package com.garravan.irt.pro.integration.supporttool.global;

import javax.xml.bind.annotation.XmlSchema;
