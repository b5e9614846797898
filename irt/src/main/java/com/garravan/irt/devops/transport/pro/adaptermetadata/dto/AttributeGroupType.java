/*
 * Binds a named group of attribute references with optional labels. Every element is optional, so
 * name and labels may be null and the reference list may be empty.
 */
package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeGroupType", propOrder = { "name", "guiLabels", "attributeReference" })
public class AttributeGroupType {

	@XmlElement(name = "Name")
	protected String name;
	@XmlElement(name = "GuiLabels")
	protected GuiLabelsType guiLabels;
	@XmlElement(name = "AttributeReference")
	protected List<AttributeReferenceType> attributeReference;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public GuiLabelsType getGuiLabels() {
		return guiLabels;
	}

	public void setGuiLabels(GuiLabelsType value) {
		this.guiLabels = value;
	}

	// The first call stores an empty ArrayList and later calls return that same instance, so
	// additions made through it are kept in this object.
	public List<AttributeReferenceType> getAttributeReference() {
		if (attributeReference == null) {
			attributeReference = new ArrayList<AttributeReferenceType>();
		}
		return this.attributeReference;
	}

}
