/*
 * Wraps one required ModuleSequence element, so a protocol's module processor settings sit under
 * their own XML element.
 */
package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ModuleProcessorAttributesType", propOrder = { "moduleSequence" })
public class ModuleProcessorAttributesType {

	// Null until set or unmarshalled, because required=true is only a schema declaration and
	// unmarshalling without validation accepts a missing element.
	@XmlElement(name = "ModuleSequence", required = true)
	protected ModuleSequenceType moduleSequence;

	public ModuleSequenceType getModuleSequence() {
		return moduleSequence;
	}

	public void setModuleSequence(ModuleSequenceType value) {
		this.moduleSequence = value;
	}

}
