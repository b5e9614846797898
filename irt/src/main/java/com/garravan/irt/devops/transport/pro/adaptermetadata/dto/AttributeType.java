/*
 * Describes one configurable attribute: its name, usage, default, data type, optional length and
 * help service, display labels, free-text flags and an optional list of allowed fixed values. A
 * password reference element and an isPassword XML attribute accompany it. The other members are
 * elements, written in propOrder sequence.
 */
package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeType", propOrder = { "passwordReference", "name", "usage", "_default", "dataType", "length", "helpServiceName", "guiLabels", "flag", "fixedValue" })
public class AttributeType {

	@XmlElement(name = "PasswordReference", required = true)
	protected String passwordReference;
	// Collapsed on unmarshal, so leading, trailing and repeated inner whitespace in the XML name
	// is removed before it is stored here.
	@XmlElement(name = "Name", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "token")
	protected String name;
	@XmlElement(name = "Usage", required = true)
	protected String usage;
	// Has a leading underscore because default is a Java keyword. The XML element is still
	// Default, and propOrder must use the field name _default.
	@XmlElement(name = "Default", required = true)
	protected String _default;
	@XmlElement(name = "DataType", required = true)
	protected String dataType;
	// Primitive byte, so a missing Length element leaves 0, which cannot be told apart from an
	// explicit 0. Values must lie in -128 to 127, so a length of 200 does not fit.
	@XmlElement(name = "Length")
	protected byte length;
	@XmlElement(name = "HelpServiceName")
	protected String helpServiceName;
	@XmlElement(name = "GuiLabels", required = true)
	protected GuiLabelsType guiLabels;
	@XmlElement(name = "Flag")
	protected List<String> flag;
	@XmlElement(name = "FixedValue")
	protected List<FixedValueType> fixedValue;
	// Kept as raw text rather than a boolean, so callers must interpret the string themselves; an
	// absent attribute gives null.
	@XmlAttribute(name = "isPassword")
	protected String isPassword;

	public String getPasswordReference() {
		return passwordReference;
	}

	public void setPasswordReference(String value) {
		this.passwordReference = value;
	}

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

	public String getDefault() {
		return _default;
	}

	public void setDefault(String value) {
		this._default = value;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String value) {
		this.dataType = value;
	}

	public byte getLength() {
		return length;
	}

	public void setLength(byte value) {
		this.length = value;
	}

	public String getHelpServiceName() {
		return helpServiceName;
	}

	public void setHelpServiceName(String value) {
		this.helpServiceName = value;
	}

	public GuiLabelsType getGuiLabels() {
		return guiLabels;
	}

	public void setGuiLabels(GuiLabelsType value) {
		this.guiLabels = value;
	}

	// Flags are plain strings. The lazily created list keeps them in document order and may
	// contain duplicates.
	public List<String> getFlag() {
		if (flag == null) {
			flag = new ArrayList<String>();
		}
		return this.flag;
	}

	public List<FixedValueType> getFixedValue() {
		if (fixedValue == null) {
			fixedValue = new ArrayList<FixedValueType>();
		}
		return this.fixedValue;
	}

	public String getIsPassword() {
		return isPassword;
	}

	public void setIsPassword(String value) {
		this.isPassword = value;
	}

}
