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
@XmlType(name = "ConfigurationScenario")
public class ConfigurationScenario implements Serializable, IntegrationDirectoryObject {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "AdministrativeData")
    private ObjectAdministrativeData administrativeData;

    @XmlElement(name = "BusinessComponent")
    private java.util.List<CommunicationComponentID> businessComponent;

    @XmlElement(name = "BusinessSystem")
    private java.util.List<CommunicationComponentID> businessSystem;

    @XmlElement(name = "CommunicationChannel")
    private java.util.List<CommunicationChannelID> communicationChannel;

    @XmlElement(name = "ConfigurationScenarioID")
    private String configurationScenarioID;

    @XmlElement(name = "Description")
    private java.util.List<com.garravan.integration.directory.dto.global.LONGDescription> description;

    @XmlElement(name = "DirectConnection")
    private java.util.List<String> directConnection;

    @XmlElement(name = "IntegratedConfiguration")
    private java.util.List<MessageHeaderID> integratedConfiguration;

    @XmlElement(name = "IntegrationProcess")
    private java.util.List<String> integrationProcess;

    @XmlElement(name = "InterfaceDetermination")
    private java.util.List<MessageHeaderID> interfaceDetermination;

    @XmlElement(name = "Party")
    private java.util.List<String> party;

    @XmlElement(name = "ProcessComponent")
    private java.util.List<CommunicationComponentID> processComponent;

    @XmlElement(name = "ReceiverAgreement")
    private java.util.List<MessageHeaderID> receiverAgreement;

    @XmlElement(name = "ReceiverDetermination")
    private java.util.List<MessageHeaderID> receiverDetermination;

    @XmlElement(name = "ReceiverRule")
    private java.util.List<String> receiverRule;

    @XmlElement(name = "RepositoryScenario")
    private DesignObjectID repositoryScenario;

    @XmlElement(name = "SenderAgreement")
    private java.util.List<MessageHeaderID> senderAgreement;

    @Override
    public IntegrationDirectoryObjectId getId() {
        return configurationScenarioID == null ? null : new SimpleObjectId(configurationScenarioID);
    }
}
