/*
 * Holds the parts of an AND condition in XML: one edit condition element and one not condition
 * element, both declared required, followed by zero or more or-condition elements.
 */
package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AndConditionType", propOrder = { "editCondition", "notCondition", "orCondition" })
public class AndConditionType {

	// required=true is a schema declaration only; unmarshalling without schema validation still
	// leaves this field null when the element is missing, so readers should check for null.
	@XmlElement(name = "EditCondition", required = true)
	protected EditConditionType editCondition;
	@XmlElement(name = "NotCondition", required = true)
	protected NotConditionType notCondition;
	@XmlElement(name = "OrCondition")
	protected List<OrConditionType> orCondition;

	public EditConditionType getEditCondition() {
		return editCondition;
	}

	public void setEditCondition(EditConditionType value) {
		this.editCondition = value;
	}

	public NotConditionType getNotCondition() {
		return notCondition;
	}

	public void setNotCondition(NotConditionType value) {
		this.notCondition = value;
	}

	// Lazily created, so an absent OrCondition list reads as empty rather than null.
	public List<OrConditionType> getOrCondition() {
		if (orCondition == null) {
			orCondition = new ArrayList<OrConditionType>();
		}
		return this.orCondition;
	}

}
