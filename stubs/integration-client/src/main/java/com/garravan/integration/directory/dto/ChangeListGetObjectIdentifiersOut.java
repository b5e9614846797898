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
    private java.util.List<CommunicationComponentID> businessComponentID;

    @XmlElement(name = "BusinessSystemID")
    private java.util.List<CommunicationComponentID> businessSystemID;

    @XmlElement(name = "CommunicationChannelID")
    private java.util.List<CommunicationChannelID> communicationChannelID;

    @XmlElement(name = "ConfigurationScenarioID")
    private java.util.List<String> configurationScenarioID;

    @XmlElement(name = "IntegratedConfigurationID")
    private java.util.List<MessageHeaderID> integratedConfigurationID;

    @XmlElement(name = "PartyID")
    private java.util.List<String> partyID;

    @XmlElement(name = "ReceiverAgreementID")
    private java.util.List<MessageHeaderID> receiverAgreementID;

    @XmlElement(name = "ReceiverDeterminationID")
    private java.util.List<MessageHeaderID> receiverDeterminationID;

    @XmlElement(name = "SenderAgreementID")
    private java.util.List<MessageHeaderID> senderAgreementID;
}
