// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(toBuilder = true)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageHeaderID")
public class MessageHeaderID implements Serializable, IntegrationDirectoryObjectId {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "InterfaceName")
    private String interfaceName;

    @XmlElement(name = "InterfaceNamespace")
    private String interfaceNamespace;

    @XmlElement(name = "ReceiverComponentID")
    private String receiverComponentID;

    @XmlElement(name = "ReceiverPartyID")
    private String receiverPartyID;

    @XmlElement(name = "SenderComponentID")
    private String senderComponentID;

    @XmlElement(name = "SenderPartyID")
    private String senderPartyID;

    /** MD5 (hex) of the six header parts joined with '|'; equal headers give equal hashes. */
    public String hash() {
        String joined = String.join("|", nz(senderPartyID), nz(senderComponentID), nz(interfaceName), nz(interfaceNamespace),
            nz(receiverPartyID), nz(receiverComponentID));
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(joined.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String nz(String value) {
        return value == null ? "" : value;
    }

    @Override
    public String asString() {
        return String.join("|", nz(senderPartyID), nz(senderComponentID), nz(interfaceName), nz(interfaceNamespace),
            nz(receiverPartyID), nz(receiverComponentID));
    }
}
