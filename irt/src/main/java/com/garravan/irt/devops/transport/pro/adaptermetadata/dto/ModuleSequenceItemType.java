/*
 * JAXB binding of one entry of a module sequence, whose ModuleName and ModuleType child elements
 * are bound through the fields and written in that order.
 */
package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A module of the adapter's default module sequence.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ModuleSequenceItemType", propOrder = {"moduleName", "moduleType"})
public class ModuleSequenceItemType {

	@XmlElement(name = "ModuleName", required = true)
	protected String moduleName;
	// Optional element: the field stays null when ModuleType is absent, unlike ModuleName, which
	// the schema declares required.
	@XmlElement(name = "ModuleType")
	protected String moduleType;

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String value) {
		this.moduleName = value;
	}

	public String getModuleType() {
		return moduleType;
	}

	public void setModuleType(String value) {
		this.moduleType = value;
	}

}
