/*
 * Binds a name and value pair used as an edit condition, optionally followed by one nested
 * EditCondition of the same type. Conditions can therefore form a singly linked chain that ends
 * where getEditCondition returns null.
 */
package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EditConditionType", propOrder = { "attributeName", "attributeValue", "editCondition" })
public class EditConditionType {

	@XmlElement(name = "AttributeName")
	protected String attributeName;
	@XmlElement(name = "AttributeValue")
	protected String attributeValue;
	// Each level holds at most one nested condition, so the chain length equals the nesting depth.
	// For example, A containing B containing C gives a chain of three, and a loop following this
	// field until null visits all three.
	@XmlElement(name = "EditCondition")
	protected EditConditionType editCondition;

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String value) {
		this.attributeName = value;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(String value) {
		this.attributeValue = value;
	}

	public EditConditionType getEditCondition() {
		return editCondition;
	}

	public void setEditCondition(EditConditionType value) {
		this.editCondition = value;
	}

}
