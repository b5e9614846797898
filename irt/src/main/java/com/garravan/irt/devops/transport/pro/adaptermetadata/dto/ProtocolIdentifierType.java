/*
 * JAXB binding of a protocol identifier, whose Name and Version child elements are bound through
 * the fields and written in that order.
 */
package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A message protocol the adapter supports, by name and version.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProtocolIdentifierType", propOrder = {"name", "version"})
public class ProtocolIdentifierType {

	@XmlElement(name = "Name", required = true)
	protected String name;
	// Version may be missing from the XML, in which case the field is left null; Name is declared
	// required.
	@XmlElement(name = "Version")
	protected String version;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String value) {
		this.version = value;
	}

}
