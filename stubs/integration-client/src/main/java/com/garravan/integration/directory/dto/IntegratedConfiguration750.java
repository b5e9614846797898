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
@XmlType(name = "IntegratedConfiguration750")
public class IntegratedConfiguration750 implements Serializable, IntegrationDirectoryObject {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "AdministrativeData")
    private ObjectAdministrativeData administrativeData;

    @XmlElement(name = "Description")
    private java.util.List<com.garravan.integration.directory.dto.global.LONGDescription> description = new java.util.ArrayList<>();

    @XmlElement(name = "InboundProcessing")
    private InboundProcessing inboundProcessing;

    @XmlElement(name = "IntegratedConfigurationID")
    private MessageHeaderID integratedConfigurationID;

    @XmlElement(name = "Logging")
    private AdvancedSettings logging;

    @XmlElement(name = "MasterLanguage")
    private String masterLanguage;

    @XmlElement(name = "OutboundProcessing")
    private java.util.List<OutboundProcessing> outboundProcessing = new java.util.ArrayList<>();

    @XmlElement(name = "PrefixNamespaceMapping")
    private java.util.List<PrefixNamespaceMapping> prefixNamespaceMapping = new java.util.ArrayList<>();

    @XmlElement(name = "ReceiverInterfaces")
    private java.util.List<ReceiverInterfaces> receiverInterfaces = new java.util.ArrayList<>();

    @XmlElement(name = "Receivers")
    private Receivers750 receivers;

    @XmlElement(name = "Staging")
    private AdvancedSettings staging;

    @Override
    @com.fasterxml.jackson.annotation.JsonIgnore
    public IntegrationDirectoryObjectId getId() {
        return integratedConfigurationID;
    }
}
