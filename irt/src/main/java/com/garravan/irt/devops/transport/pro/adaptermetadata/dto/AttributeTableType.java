/*
 * Binds a named table of attribute references with a usage string and labels. Name, usage and
 * labels are declared required, while the reference list may hold zero or more entries.
 */
package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeTableType", propOrder = { "name", "usage", "guiLabels", "attributeReference" })
public class AttributeTableType {

	@XmlElement(name = "Name", required = true)
	protected String name;
	@XmlElement(name = "Usage", required = true)
	protected String usage;
	@XmlElement(name = "GuiLabels", required = true)
	protected GuiLabelsType guiLabels;
	@XmlElement(name = "AttributeReference")
	protected List<AttributeReferenceType> attributeReference;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getUsage() {
		return usage;
	}

	public void setUsage(String value) {
		this.usage = value;
	}

	public GuiLabelsType getGuiLabels() {
		return guiLabels;
	}

	public void setGuiLabels(GuiLabelsType value) {
		this.guiLabels = value;
	}

	// Never returns null, because an absent list is created empty on first call and stored. With
	// no setter, add to the returned instance rather than trying to replace it.
	public List<AttributeReferenceType> getAttributeReference() {
		if (attributeReference == null) {
			attributeReference = new ArrayList<AttributeReferenceType>();
		}
		return this.attributeReference;
	}

}
