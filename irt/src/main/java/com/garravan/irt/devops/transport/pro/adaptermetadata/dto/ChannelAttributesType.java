/*
 * Collects the settings shown for a channel as three independent lists, any of which may be empty:
 * tabs, standalone attribute references and attribute groups. InboundType and MessageProtocolType
 * reuse this type for both their channel and their security attribute sets.
 */
package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChannelAttributesType", propOrder = { "tab", "attributeReference", "attributeGroup" })
public class ChannelAttributesType {

	@XmlElement(name = "Tab")
	protected List<TabType> tab;
	@XmlElement(name = "AttributeReference")
	protected List<AttributeReferenceType> attributeReference;
	@XmlElement(name = "AttributeGroup")
	protected List<AttributeGroupType> attributeGroup;

	// Each getter here creates its list on first call and then returns that stored list, so none
	// of them returns null.
	public List<TabType> getTab() {
		if (tab == null) {
			tab = new ArrayList<TabType>();
		}
		return this.tab;
	}

	public List<AttributeReferenceType> getAttributeReference() {
		if (attributeReference == null) {
			attributeReference = new ArrayList<AttributeReferenceType>();
		}
		return this.attributeReference;
	}

	public List<AttributeGroupType> getAttributeGroup() {
		if (attributeGroup == null) {
			attributeGroup = new ArrayList<AttributeGroupType>();
		}
		return this.attributeGroup;
	}

}
