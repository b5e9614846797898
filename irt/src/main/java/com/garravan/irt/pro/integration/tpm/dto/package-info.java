/**
 * Sets the XML namespace for the schema types declared in this package.
 */
@XmlSchema(namespace = "http://sap.com/aii/b2b/tpm/api/")
package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlSchema;
