/*
 * Describes one message protocol offered by an adapter: its name, version text, labels, channel
 * and security attribute sets, and module processor attributes. Every element is declared required
 * and single-valued, so there are no lists and no lazy creation here. Each getter returns whatever
 * was unmarshalled or set, which is null if the element was absent.
 */
package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageProtocolType", propOrder = { "name", "version", "guiLabels", "channelAttributes", "securityAttributes", "moduleProcessorAttributes" })
public class MessageProtocolType {

	@XmlElement(name = "Name", required = true)
	protected String name;
	// Held as a String, unlike the Byte version attribute on the adapter root, so a value like
	// "1.0" is kept verbatim without numeric parsing.
	@XmlElement(name = "Version", required = true)
	protected String version;
	@XmlElement(name = "GuiLabels", required = true)
	protected GuiLabelsType guiLabels;
	@XmlElement(name = "ChannelAttributes", required = true)
	protected ChannelAttributesType channelAttributes;
	// Uses the same ChannelAttributesType as the channel attributes, so security settings are
	// organised into tabs, references and groups in exactly the same way.
	@XmlElement(name = "SecurityAttributes", required = true)
	protected ChannelAttributesType securityAttributes;
	@XmlElement(name = "ModuleProcessorAttributes", required = true)
	protected ModuleProcessorAttributesType moduleProcessorAttributes;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String value) {
		this.version = value;
	}

	public GuiLabelsType getGuiLabels() {
		return guiLabels;
	}

	public void setGuiLabels(GuiLabelsType value) {
		this.guiLabels = value;
	}

	public ChannelAttributesType getChannelAttributes() {
		return channelAttributes;
	}

	public void setChannelAttributes(ChannelAttributesType value) {
		this.channelAttributes = value;
	}

	public ChannelAttributesType getSecurityAttributes() {
		return securityAttributes;
	}

	public void setSecurityAttributes(ChannelAttributesType value) {
		this.securityAttributes = value;
	}

	public ModuleProcessorAttributesType getModuleProcessorAttributes() {
		return moduleProcessorAttributes;
	}

	public void setModuleProcessorAttributes(ModuleProcessorAttributesType value) {
		this.moduleProcessorAttributes = value;
	}

}
