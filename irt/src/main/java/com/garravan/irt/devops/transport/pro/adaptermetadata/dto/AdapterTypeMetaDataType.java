/*
 * Binds the root description of one adapter type to and from XML through JAXB field access, so
 * JAXB reads and writes the fields directly and the accessors serve only application code. Labels,
 * the inbound and outbound sections and the dynamic attributes are single child objects. Tab
 * definitions, attributes and attribute tables are repeatable lists. Elements are written in the
 * propOrder sequence, and the version travels as an XML attribute rather than an element.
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
@XmlType(name = "AdapterTypeMetaDataType", propOrder = { "guiHandlerClassName", "type", "guiLabels", "inbound", "outbound", "dynamicAttributes", "tabDefinition", "attribute", "attributeTable" })
public class AdapterTypeMetaDataType {

	@XmlElement(name = "GuiHandlerClassName", required = true)
	protected String guiHandlerClassName;
	@XmlElement(name = "Type", required = true)
	protected String type;
	@XmlElement(name = "GuiLabels", required = true)
	protected GuiLabelsType guiLabels;
	@XmlElement(name = "Inbound", required = true)
	protected InboundType inbound;
	@XmlElement(name = "Outbound", required = true)
	protected OutboundType outbound;
	@XmlElement(name = "DynamicAttributes", required = true)
	protected DynamicAttributesType dynamicAttributes;
	@XmlElement(name = "TabDefinition")
	protected List<TabDefinitionType> tabDefinition;
	@XmlElement(name = "Attribute")
	protected List<AttributeType> attribute;
	@XmlElement(name = "AttributeTable")
	protected List<AttributeTableType> attributeTable;
	@XmlAttribute(name = "version")
	protected Byte version;

	public String getGuiHandlerClassName() {
		return guiHandlerClassName;
	}

	public void setGuiHandlerClassName(String value) {
		this.guiHandlerClassName = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public GuiLabelsType getGuiLabels() {
		return guiLabels;
	}

	public void setGuiLabels(GuiLabelsType value) {
		this.guiLabels = value;
	}

	public InboundType getInbound() {
		return inbound;
	}

	public void setInbound(InboundType value) {
		this.inbound = value;
	}

	public OutboundType getOutbound() {
		return outbound;
	}

	public void setOutbound(OutboundType value) {
		this.outbound = value;
	}

	public DynamicAttributesType getDynamicAttributes() {
		return dynamicAttributes;
	}

	public void setDynamicAttributes(DynamicAttributesType value) {
		this.dynamicAttributes = value;
	}

	// Returns the live list, created empty on first call, so this never returns null. With no
	// setter, callers add entries to the returned list, and the same pattern holds for the
	// attribute and attribute table getters below.
	public List<TabDefinitionType> getTabDefinition() {
		if (tabDefinition == null) {
			tabDefinition = new ArrayList<TabDefinitionType>();
		}
		return this.tabDefinition;
	}

	public List<AttributeType> getAttribute() {
		if (attribute == null) {
			attribute = new ArrayList<AttributeType>();
		}
		return this.attribute;
	}

	public List<AttributeTableType> getAttributeTable() {
		if (attributeTable == null) {
			attributeTable = new ArrayList<AttributeTableType>();
		}
		return this.attributeTable;
	}

	public Byte getVersion() {
		return version;
	}

	public void setVersion(Byte value) {
		this.version = value;
	}

}
