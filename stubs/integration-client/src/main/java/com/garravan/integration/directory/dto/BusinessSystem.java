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
    private String additionalIdentifier;

    @XmlElement(name = "AdministrativeData")
    private ObjectAdministrativeData administrativeData;

    @XmlElement(name = "AssignedUser")
    private String assignedUser;

    @XmlElement(name = "BusinessSystemID")
    private CommunicationComponentID businessSystemID;

    @XmlElement(name = "CacheNotification")
    private CacheNotification cacheNotification;

    @XmlElement(name = "Description")
    private java.util.List<com.garravan.integration.directory.dto.global.LONGDescription> description;

    @XmlElement(name = "InboundInterface")
    private String inboundInterface;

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
    private String outboundInterface;

    @Override
    public IntegrationDirectoryObjectId getId() {
        return businessSystemID;
    }
}
