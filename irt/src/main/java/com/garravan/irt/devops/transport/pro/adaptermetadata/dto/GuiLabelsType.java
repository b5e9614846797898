/*
 * Binds a set of labels, as zero or more Label elements, with an optional resourceId attribute
 * carried as text.
 */
package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GuiLabelsType", propOrder = { "label" })
public class GuiLabelsType {

	@XmlElement(name = "Label")
	protected List<LabelType> label;
	@XmlAttribute(name = "resourceId")
	protected String resourceId;

	// Lazily created and returned live, so callers append labels to the returned list, which is
	// never null.
	public List<LabelType> getLabel() {
		if (label == null) {
			label = new ArrayList<LabelType>();
		}
		return this.label;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String value) {
		this.resourceId = value;
	}

}
