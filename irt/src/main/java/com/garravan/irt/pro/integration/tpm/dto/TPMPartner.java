package com.garravan.irt.pro.integration.tpm.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access, so the elements are written in the propOrder sequence. Every name in propOrder
 * must match a field, or the JAXB context fails to build.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPMPartner", propOrder = {
    "partnerName",
    "description",
    "partnerType",
    "partyName",
    "partnerStatus",
    "partnerIndustryCode",
    "partnerRegionCode",
    "partnerParentGroupCode",
    "identifiersList",
    "contactsList",
    "docsList",
    "messagesList",
    "functionalProfilesList",
    "inboundAckSLA",
    "outboundAckSLA",
    "inboundEdifactAckReq",
    "inboundEancomAckReq",
    "inboundX12AckReq",
    "outboundEdifactAckReq",
    "outboundEancomAckReq",
    "outboundX12AckReq"
})
public class TPMPartner {

    @XmlElement(name = "PartnerName", required = true)
    protected String partnerName;

    @XmlElement(name = "Description")
    protected String description;

    // A primitive short defaults to 0. An absent element therefore reads as 0, and there is no way
    // to tell it apart from an explicit 0.
    @XmlElement(name = "PartnerType")
    protected short partnerType;

    @XmlElement(name = "PartyName", required = true)
    protected String partyName;

    // The enum is serialized as a string. Unknown text unmarshals to null even though the element
    // is required.
    @XmlElement(name = "PartnerStatus", required = true)
    @XmlSchemaType(name = "string")
    protected PartnerStatus partnerStatus;

    @XmlElement(name = "PartnerIndustryCode")
    protected String partnerIndustryCode;

    @XmlElement(name = "PartnerRegionCode")
    protected String partnerRegionCode;

    @XmlElement(name = "PartnerParentGroupCode")
    protected String partnerParentGroupCode;

    // The five list fields have no setters. JAXB fills them directly, and callers change them
    // through the getters. Each entry becomes one repeated element with this name, with no wrapper
    // element around them.
    @XmlElement(name = "IdentifiersList")
    protected List<TPMIdentity> identifiersList;

    @XmlElement(name = "ContactsList")
    protected List<TPMPartnerContact> contactsList;

    @XmlElement(name = "DocsList")
    protected List<TPMDocument> docsList;

    @XmlElement(name = "MessagesList")
    protected List<TPMMessage> messagesList;

    @XmlElement(name = "FunctionalProfilesList")
    protected List<String> functionalProfilesList;

    // A primitive int, so a missing element reads as 0.
    @XmlElement(name = "InboundAckSLA")
    protected int inboundAckSLA;

    @XmlElement(name = "OutboundAckSLA")
    protected int outboundAckSLA;

    // The six acknowledgement flags are primitives, so a missing element reads as false. These
    // flags are always written on output.
    @XmlElement(name = "InboundEdifactAckReq")
    protected boolean inboundEdifactAckReq;

    @XmlElement(name = "InboundEancomAckReq")
    protected boolean inboundEancomAckReq;

    @XmlElement(name = "InboundX12AckReq")
    protected boolean inboundX12AckReq;

    @XmlElement(name = "OutboundEdifactAckReq")
    protected boolean outboundEdifactAckReq;

    @XmlElement(name = "OutboundEancomAckReq")
    protected boolean outboundEancomAckReq;

    @XmlElement(name = "OutboundX12AckReq")
    protected boolean outboundX12AckReq;

    /**
     * Gets the value of the partnerName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPartnerName() {
        return partnerName;
    }

    /**
     * Sets the value of the partnerName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPartnerName(String value) {
        this.partnerName = value;
    }

    /**
     * Gets the value of the description property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the partnerType property.
     */
    public short getPartnerType() {
        return partnerType;
    }

    /**
     * Sets the value of the partnerType property.
     */
    public void setPartnerType(short value) {
        this.partnerType = value;
    }

    /**
     * Gets the value of the partyName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPartyName() {
        return partyName;
    }

    /**
     * Sets the value of the partyName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPartyName(String value) {
        this.partyName = value;
    }

    /**
     * Gets the value of the partnerStatus property.
     *
     * @return possible object is
     * {@link PartnerStatus }
     */
    public PartnerStatus getPartnerStatus() {
        return partnerStatus;
    }

    /**
     * Sets the value of the partnerStatus property.
     *
     * @param value allowed object is
     *              {@link PartnerStatus }
     */
    public void setPartnerStatus(PartnerStatus value) {
        this.partnerStatus = value;
    }

    /**
     * Gets the value of the partnerIndustryCode property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPartnerIndustryCode() {
        return partnerIndustryCode;
    }

    /**
     * Sets the value of the partnerIndustryCode property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPartnerIndustryCode(String value) {
        this.partnerIndustryCode = value;
    }

    /**
     * Gets the value of the partnerRegionCode property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPartnerRegionCode() {
        return partnerRegionCode;
    }

    /**
     * Sets the value of the partnerRegionCode property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPartnerRegionCode(String value) {
        this.partnerRegionCode = value;
    }

    /**
     * Gets the value of the partnerParentGroupCode property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPartnerParentGroupCode() {
        return partnerParentGroupCode;
    }

    /**
     * Sets the value of the partnerParentGroupCode property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPartnerParentGroupCode(String value) {
        this.partnerParentGroupCode = value;
    }

    /**
     * Gets the value of the identifiersList property.
     *
     * @return possible object is
     * {@link TPMIdentity }
     */
    public List<TPMIdentity> getIdentifiersList() {
        // Creates the list lazily, so the getter never returns null. The same applies to the other
        // list getters below.
        if (identifiersList == null) {
            identifiersList = new ArrayList<>();
        }
        return this.identifiersList;
    }

    /**
     * Gets the value of the contactsList property.
     *
     * @return possible object is
     * {@link TPMPartnerContact }
     */
    public List<TPMPartnerContact> getContactsList() {
        if (contactsList == null) {
            contactsList = new ArrayList<>();
        }
        return this.contactsList;
    }

    /**
     * Gets the value of the docsList property.
     *
     * @return possible object is
     * {@link TPMDocument }
     */
    public List<TPMDocument> getDocsList() {
        if (docsList == null) {
            docsList = new ArrayList<>();
        }
        return this.docsList;
    }

    /**
     * Gets the value of the messagesList property.
     *
     * @return possible object is
     * {@link TPMMessage }
     */
    public List<TPMMessage> getMessagesList() {
        if (messagesList == null) {
            messagesList = new ArrayList<>();
        }
        return this.messagesList;
    }

    /**
     * Gets the value of the functionalProfilesList property.
     *
     * @return possible object is
     * {@link String }
     */
    public List<String> getFunctionalProfilesList() {
        if (functionalProfilesList == null) {
            functionalProfilesList = new ArrayList<>();
        }
        return this.functionalProfilesList;
    }

    /**
     * Gets the value of the inboundAckSLA property.
     */
    public int getInboundAckSLA() {
        return inboundAckSLA;
    }

    /**
     * Sets the value of the inboundAckSLA property.
     */
    public void setInboundAckSLA(int value) {
        this.inboundAckSLA = value;
    }

    /**
     * Gets the value of the outboundAckSLA property.
     */
    public int getOutboundAckSLA() {
        return outboundAckSLA;
    }

    /**
     * Sets the value of the outboundAckSLA property.
     */
    public void setOutboundAckSLA(int value) {
        this.outboundAckSLA = value;
    }

    /**
     * Gets the value of the inboundEdifactAckReq property.
     */
    public boolean isInboundEdifactAckReq() {
        return inboundEdifactAckReq;
    }

    /**
     * Sets the value of the inboundEdifactAckReq property.
     */
    public void setInboundEdifactAckReq(boolean value) {
        this.inboundEdifactAckReq = value;
    }

    /**
     * Gets the value of the inboundEancomAckReq property.
     */
    public boolean isInboundEancomAckReq() {
        return inboundEancomAckReq;
    }

    /**
     * Sets the value of the inboundEancomAckReq property.
     */
    public void setInboundEancomAckReq(boolean value) {
        this.inboundEancomAckReq = value;
    }

    /**
     * Gets the value of the inboundX12AckReq property.
     */
    public boolean isInboundX12AckReq() {
        return inboundX12AckReq;
    }

    /**
     * Sets the value of the inboundX12AckReq property.
     */
    public void setInboundX12AckReq(boolean value) {
        this.inboundX12AckReq = value;
    }

    /**
     * Gets the value of the outboundEdifactAckReq property.
     */
    public boolean isOutboundEdifactAckReq() {
        return outboundEdifactAckReq;
    }

    /**
     * Sets the value of the outboundEdifactAckReq property.
     */
    public void setOutboundEdifactAckReq(boolean value) {
        this.outboundEdifactAckReq = value;
    }

    /**
     * Gets the value of the outboundEancomAckReq property.
     */
    public boolean isOutboundEancomAckReq() {
        return outboundEancomAckReq;
    }

    /**
     * Sets the value of the outboundEancomAckReq property.
     */
    public void setOutboundEancomAckReq(boolean value) {
        this.outboundEancomAckReq = value;
    }

    /**
     * Gets the value of the outboundX12AckReq property.
     */
    public boolean isOutboundX12AckReq() {
        return outboundX12AckReq;
    }

    /**
     * Sets the value of the outboundX12AckReq property.
     */
    public void setOutboundX12AckReq(boolean value) {
        this.outboundX12AckReq = value;
    }

}
