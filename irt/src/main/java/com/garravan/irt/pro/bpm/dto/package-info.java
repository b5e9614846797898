/**
 * Sets the default XML namespace for this package's types and elements.
 */
@XmlSchema(namespace = "http://api.facade.bpem.sap.com/")
package com.garravan.irt.pro.bpm.dto;

import javax.xml.bind.annotation.XmlSchema;
