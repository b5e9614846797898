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
@XmlType(name = "CommunicationChannel")
public class CommunicationChannel implements Serializable, IntegrationDirectoryObject {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "AdapterEngineName")
    private String adapterEngineName;

    @XmlElement(name = "AdapterMetadata")
    private DesignObjectID adapterMetadata;

    @XmlElement(name = "AdapterSpecificAttribute")
    private java.util.List<GenericProperty> adapterSpecificAttribute = new java.util.ArrayList<>();

    @XmlElement(name = "AdapterSpecificTableAttribute")
    private java.util.List<GenericPropertyTable> adapterSpecificTableAttribute = new java.util.ArrayList<>();

    @XmlElement(name = "AdministrativeData")
    private ObjectAdministrativeData administrativeData;

    @XmlElement(name = "CommunicationChannelID")
    private CommunicationChannelID communicationChannelID;

    @XmlElement(name = "Description")
    private java.util.List<com.garravan.integration.directory.dto.global.LONGDescription> description = new java.util.ArrayList<>();

    @XmlElement(name = "Direction")
    private CommunicationChannelDirection direction;

    @XmlElement(name = "MasterLanguage")
    private String masterLanguage;

    @XmlElement(name = "MessageProtocol")
    private String messageProtocol;

    @XmlElement(name = "MessageProtocolVersion")
    private String messageProtocolVersion;

    @XmlElement(name = "ModuleProcess")
    private ModuleProcess moduleProcess;

    @XmlElement(name = "ReceiverIdentifier")
    private ChannelAdditionalIdentifier receiverIdentifier;

    @XmlElement(name = "SenderIdentifier")
    private ChannelAdditionalIdentifier senderIdentifier;

    @XmlElement(name = "TransportProtocol")
    private String transportProtocol;

    @XmlElement(name = "TransportProtocolVersion")
    private String transportProtocolVersion;

    /** Module parameters that hold passwords (type "password" or kept in the secure store), by group and name. */
    public java.util.Map<String, RestrictedGenericProperty> buildPasswordParametersMap() {
        java.util.Map<String, RestrictedGenericProperty> result = new java.util.LinkedHashMap<>();
        if (moduleProcess == null || moduleProcess.getParameterGroup() == null) {
            return result;
        }
        for (ParameterGroup group : moduleProcess.getParameterGroup()) {
            if (group.getParameter() == null) {
                continue;
            }
            for (RestrictedGenericProperty property : group.getParameter()) {
                if ("password".equalsIgnoreCase(property.getType()) || (property.getSecStoreId() != null && !property.getSecStoreId().isEmpty())) {
                    result.put(group.getParameterGroupID() + "/" + property.getName(), property);
                }
            }
        }
        return result;
    }

    public boolean containsPassword() {
        return !buildPasswordParametersMap().isEmpty();
    }

    @Override
    @com.fasterxml.jackson.annotation.JsonIgnore
    public IntegrationDirectoryObjectId getId() {
        return communicationChannelID;
    }
}
