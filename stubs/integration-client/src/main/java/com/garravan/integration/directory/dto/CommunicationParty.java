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
@XmlType(name = "CommunicationParty")
public class CommunicationParty implements Serializable, IntegrationDirectoryObject {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "AdditionalIdentifier")
    private java.util.List<CommunicationPartyAdditionalIdentifier> additionalIdentifier = new java.util.ArrayList<>();

    @XmlElement(name = "AdministrativeData")
    private ObjectAdministrativeData administrativeData;

    @XmlElement(name = "Description")
    private java.util.List<com.garravan.integration.directory.dto.global.LONGDescription> description = new java.util.ArrayList<>();

    @XmlElement(name = "PartyID")
    private String partyID;

    @Override
    @com.fasterxml.jackson.annotation.JsonIgnore
    public IntegrationDirectoryObjectId getId() {
        return partyID == null ? null : new SimpleObjectId(partyID);
    }
}
