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
@XmlType(name = "Receivers750")
public class Receivers750 implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "DynamicReceiverRule")
    private java.util.List<ReceiverDeterminationMapping> dynamicReceiverRule = new java.util.ArrayList<>();

    @XmlElement(name = "ExternalReceiverRule")
    private java.util.List<ReceiverDeterminationMapping> externalReceiverRule = new java.util.ArrayList<>();

    @XmlElement(name = "NoReceiverReceiver")
    private CommunicationPartnerExtractor noReceiverReceiver;

    @XmlElement(name = "ReceiverRule")
    private java.util.List<ReceiverDeterminationRule> receiverRule = new java.util.ArrayList<>();

    @XmlElement(name = "ReceiverWildcardIndicator")
    private boolean receiverWildcardIndicator;
}
