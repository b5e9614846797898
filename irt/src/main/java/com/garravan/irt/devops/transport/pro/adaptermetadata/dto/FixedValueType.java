/*
 * Pairs one fixed value with the labels displayed for it; both elements are declared required.
 */
package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FixedValueType", propOrder = { "value", "guiLabels" })
public class FixedValueType {

	// No element name is given, so JAXB uses the field name and expects a lowercase value element,
	// unlike the capitalized GuiLabels beside it.
	@XmlElement(required = true)
	protected String value;
	@XmlElement(name = "GuiLabels", required = true)
	protected GuiLabelsType guiLabels;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public GuiLabelsType getGuiLabels() {
		return guiLabels;
	}

	public void setGuiLabels(GuiLabelsType value) {
		this.guiLabels = value;
	}

}
