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
@XmlType(name = "BusinessSystem")
public class BusinessSystem implements Serializable, IntegrationDirectoryObject {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "AdditionalIdentifier")
    private java.util.List<CommunicationComponentAdditionalIdentifier> additionalIdentifier = new java.util.ArrayList<>();

    @XmlElement(name = "AdministrativeData")
    private ObjectAdministrativeData administrativeData;

    @XmlElement(name = "AssignedUser")
    private java.util.List<String> assignedUser = new java.util.ArrayList<>();

    @XmlElement(name = "BusinessSystemID")
    private CommunicationComponentID businessSystemID;

    @XmlElement(name = "CacheNotification")
    private CacheNotification cacheNotification;

    @XmlElement(name = "Description")
    private java.util.List<com.garravan.integration.directory.dto.global.LONGDescription> description = new java.util.ArrayList<>();

    @XmlElement(name = "InboundInterface")
    private java.util.List<DesignObjectID> inboundInterface = new java.util.ArrayList<>();

    @XmlElement(name = "IsThirdParty")
    @lombok.Getter(lombok.AccessLevel.NONE)
    @lombok.Setter(lombok.AccessLevel.NONE)
    private boolean isThirdParty;

    public boolean isIsThirdParty() {
        return isThirdParty;
    }

    public void setIsThirdParty(boolean value) {
        this.isThirdParty = value;
    }

    @XmlElement(name = "OutboundInterface")
    private java.util.List<DesignObjectID> outboundInterface = new java.util.ArrayList<>();

    @Override
    @com.fasterxml.jackson.annotation.JsonIgnore
    public IntegrationDirectoryObjectId getId() {
        return businessSystemID;
    }
}
