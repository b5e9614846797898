/*
 * Wraps a repeatable list of attribute references under one DynamicAttributes element and holds no
 * other state.
 */
package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DynamicAttributesType", propOrder = { "attributeReference" })
public class DynamicAttributesType {

	@XmlElement(name = "AttributeReference")
	protected List<AttributeReferenceType> attributeReference;

	// An empty DynamicAttributes element and a missing list both yield an empty list here, because
	// the field is filled on first access.
	public List<AttributeReferenceType> getAttributeReference() {
		if (attributeReference == null) {
			attributeReference = new ArrayList<AttributeReferenceType>();
		}
		return this.attributeReference;
	}

}
