/*
 * Binds a reference to an attribute by name, together with the conditions that govern it: a not,
 * and or or condition, or a list of edit conditions. The same type also carries a name, labels and
 * its own nested list of references, so references can form a tree of any depth, and code walking
 * it must recurse through getAttributeReference. All elements are optional, so any single-valued
 * field may be null.
 */
package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeReferenceType", propOrder = { "referenceName", "notCondition", "editCondition", "andCondition", "orCondition", "name", "guiLabels", "attributeReference" })
public class AttributeReferenceType {

	// CollapsedStringAdapter trims the value and folds inner whitespace runs into one space on
	// unmarshal, so "  Host   Name " becomes "Host Name". Code comparing this against attribute
	// names sees the collapsed form.
	@XmlElement(name = "ReferenceName")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "token")
	protected String referenceName;
	@XmlElement(name = "NotCondition")
	protected NotConditionType notCondition;
	// Unlike the single not, and and or conditions, edit conditions may repeat, so this one is a
	// list.
	@XmlElement(name = "EditCondition")
	protected List<EditConditionType> editCondition;
	@XmlElement(name = "AndCondition")
	protected AndConditionType andCondition;
	@XmlElement(name = "OrCondition")
	protected OrConditionType orCondition;
	@XmlElement(name = "Name")
	protected String name;
	@XmlElement(name = "GuiLabels")
	protected GuiLabelsType guiLabels;
	@XmlElement(name = "AttributeReference")
	protected List<AttributeReferenceType> attributeReference;

	public String getReferenceName() {
		return referenceName;
	}

	public void setReferenceName(String value) {
		this.referenceName = value;
	}

	public NotConditionType getNotCondition() {
		return notCondition;
	}

	public void setNotCondition(NotConditionType value) {
		this.notCondition = value;
	}

	public List<EditConditionType> getEditCondition() {
		if (editCondition == null) {
			editCondition = new ArrayList<EditConditionType>();
		}
		return this.editCondition;
	}

	public AndConditionType getAndCondition() {
		return andCondition;
	}

	public void setAndCondition(AndConditionType value) {
		this.andCondition = value;
	}

	public OrConditionType getOrCondition() {
		return orCondition;
	}

	public void setOrCondition(OrConditionType value) {
		this.orCondition = value;
	}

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

	// Children have the same type as this object, and each level's list is created on first
	// access, so traversal never meets a null list.
	public List<AttributeReferenceType> getAttributeReference() {
		if (attributeReference == null) {
			attributeReference = new ArrayList<AttributeReferenceType>();
		}
		return this.attributeReference;
	}

}
