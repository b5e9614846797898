/*
 * JAXB binding of a label element: its text content becomes value and its language attribute
 * becomes language, both read and written through the fields directly.
 */
package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A GUI label in one language: the label text, with the language as attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LabelType", propOrder = {"value"})
public class LabelType {

	// XmlValue maps the element's text, so this class can't also carry child elements.
	@XmlValue
	protected String value;
	@XmlAttribute(name = "language")
	protected String language;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String value) {
		this.language = value;
	}

}
