/*
 * Describes the inbound side of an adapter: repeatable lists of transport and message protocols,
 * plus optional global channel and security attribute sets. Both global sets use
 * ChannelAttributesType, so tabs, references and groups are structured identically for channel and
 * security settings. The lists are created on demand, while the global sets stay null when absent.
 */
package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InboundType", propOrder = { "transportProtocol", "messageProtocol", "globalChannelAttributes", "globalSecurityAttributes" })
public class InboundType {

	@XmlElement(name = "TransportProtocol")
	protected List<TransportProtocolType> transportProtocol;
	@XmlElement(name = "MessageProtocol")
	protected List<MessageProtocolType> messageProtocol;
	// Optional, unlike the per-protocol attribute sets in MessageProtocolType, which are declared
	// required, so callers must null-check before reading tabs or references.
	@XmlElement(name = "GlobalChannelAttributes")
	protected ChannelAttributesType globalChannelAttributes;
	@XmlElement(name = "GlobalSecurityAttributes")
	protected ChannelAttributesType globalSecurityAttributes;

	// Protocols stay in document order, and the same list instance is returned on every call.
	public List<TransportProtocolType> getTransportProtocol() {
		if (transportProtocol == null) {
			transportProtocol = new ArrayList<TransportProtocolType>();
		}
		return this.transportProtocol;
	}

	public List<MessageProtocolType> getMessageProtocol() {
		if (messageProtocol == null) {
			messageProtocol = new ArrayList<MessageProtocolType>();
		}
		return this.messageProtocol;
	}

	public ChannelAttributesType getGlobalChannelAttributes() {
		return globalChannelAttributes;
	}

	public void setGlobalChannelAttributes(ChannelAttributesType value) {
		this.globalChannelAttributes = value;
	}

	public ChannelAttributesType getGlobalSecurityAttributes() {
		return globalSecurityAttributes;
	}

	public void setGlobalSecurityAttributes(ChannelAttributesType value) {
		this.globalSecurityAttributes = value;
	}

}
