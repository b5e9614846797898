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
    private java.util.List<CommunicationComponentID> businessComponent = new java.util.ArrayList<>();

    @XmlElement(name = "BusinessSystem")
    private java.util.List<CommunicationComponentID> businessSystem = new java.util.ArrayList<>();

    @XmlElement(name = "CommunicationChannel")
    private java.util.List<CommunicationChannelID> communicationChannel = new java.util.ArrayList<>();

    @XmlElement(name = "ConfigurationScenarioID")
    private String configurationScenarioID;

    @XmlElement(name = "Description")
    private java.util.List<com.garravan.integration.directory.dto.global.LONGDescription> description = new java.util.ArrayList<>();

    @XmlElement(name = "DirectConnection")
    private java.util.List<String> directConnection = new java.util.ArrayList<>();

    @XmlElement(name = "IntegratedConfiguration")
    private java.util.List<MessageHeaderID> integratedConfiguration = new java.util.ArrayList<>();

    @XmlElement(name = "IntegrationProcess")
    private java.util.List<String> integrationProcess = new java.util.ArrayList<>();

    @XmlElement(name = "InterfaceDetermination")
    private java.util.List<MessageHeaderID> interfaceDetermination = new java.util.ArrayList<>();

    @XmlElement(name = "Party")
    private java.util.List<String> party = new java.util.ArrayList<>();

    @XmlElement(name = "ProcessComponent")
    private java.util.List<CommunicationComponentID> processComponent = new java.util.ArrayList<>();

    @XmlElement(name = "ReceiverAgreement")
    private java.util.List<MessageHeaderID> receiverAgreement = new java.util.ArrayList<>();

    @XmlElement(name = "ReceiverDetermination")
    private java.util.List<MessageHeaderID> receiverDetermination = new java.util.ArrayList<>();

    @XmlElement(name = "ReceiverRule")
    private java.util.List<String> receiverRule = new java.util.ArrayList<>();

    @XmlElement(name = "RepositoryScenario")
    private DesignObjectID repositoryScenario;

    @XmlElement(name = "SenderAgreement")
    private java.util.List<MessageHeaderID> senderAgreement = new java.util.ArrayList<>();

    @Override
    @com.fasterxml.jackson.annotation.JsonIgnore
    public IntegrationDirectoryObjectId getId() {
        return configurationScenarioID == null ? null : new SimpleObjectId(configurationScenarioID);
    }
}
