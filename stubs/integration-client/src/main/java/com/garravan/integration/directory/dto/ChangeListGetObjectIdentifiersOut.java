// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChangeListGetObjectIdentifiersOut")
public class ChangeListGetObjectIdentifiersOut implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "BusinessComponentID")
    private java.util.List<CommunicationComponentID> businessComponentID = new java.util.ArrayList<>();

    @XmlElement(name = "BusinessSystemID")
    private java.util.List<CommunicationComponentID> businessSystemID = new java.util.ArrayList<>();

    @XmlElement(name = "CommunicationChannelID")
    private java.util.List<CommunicationChannelID> communicationChannelID = new java.util.ArrayList<>();

    @XmlElement(name = "ConfigurationScenarioID")
    private java.util.List<String> configurationScenarioID = new java.util.ArrayList<>();

    @XmlElement(name = "IntegratedConfigurationID")
    private java.util.List<MessageHeaderID> integratedConfigurationID = new java.util.ArrayList<>();

    @XmlElement(name = "PartyID")
    private java.util.List<String> partyID = new java.util.ArrayList<>();

    @XmlElement(name = "ReceiverAgreementID")
    private java.util.List<MessageHeaderID> receiverAgreementID = new java.util.ArrayList<>();

    @XmlElement(name = "ReceiverDeterminationID")
    private java.util.List<MessageHeaderID> receiverDeterminationID = new java.util.ArrayList<>();

    @XmlElement(name = "SenderAgreementID")
    private java.util.List<MessageHeaderID> senderAgreementID = new java.util.ArrayList<>();
}
