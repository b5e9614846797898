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
@XmlType(name = "SenderAgreement")
public class SenderAgreement implements Serializable, IntegrationDirectoryObject {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "AdapterSpecificAttribute")
    private java.util.List<GenericProperty> adapterSpecificAttribute = new java.util.ArrayList<>();

    @XmlElement(name = "AdapterSpecificTableAttribute")
    private java.util.List<GenericPropertyTable> adapterSpecificTableAttribute = new java.util.ArrayList<>();

    @XmlElement(name = "AdministrativeData")
    private ObjectAdministrativeData administrativeData;

    @XmlElement(name = "AssignedUser")
    private java.util.List<String> assignedUser = new java.util.ArrayList<>();

    @XmlElement(name = "CommunicationChannel")
    private CommunicationChannelID communicationChannel;

    @XmlElement(name = "Description")
    private java.util.List<com.garravan.integration.directory.dto.global.LONGDescription> description = new java.util.ArrayList<>();

    @XmlElement(name = "ForIntegratedConfiguration")
    private boolean forIntegratedConfiguration;

    @XmlElement(name = "SchemaValidation")
    private SchemaValidationCode schemaValidation;

    @XmlElement(name = "SenderAgreementID")
    private MessageHeaderID senderAgreementID;

    @XmlElement(name = "SoftwareComponentVersion")
    private String softwareComponentVersion;

    @XmlElement(name = "VirusScan")
    private VirusScanCode virusScan;

    @Override
    @com.fasterxml.jackson.annotation.JsonIgnore
    public IntegrationDirectoryObjectId getId() {
        return senderAgreementID;
    }
}
