/*
 * Plain JAXB data holder for one message record: sixteen string fields and a byte-array payload.
 * Each field is mapped by field access to an element with a capitalized name. It has no logic; the
 * accessors read and write fields directly, with no checks and no copying.
 */
package com.garravan.irt.pro.integration.transferring.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class OldMessage {

    @XmlElement(name = "Id")
    private String id;

    @XmlElement(name = "GroupId")
    private String groupId;

    @XmlElement(name = "OutbGroupId")
    private String outbGroupId;

    @XmlElement(name = "MsgKey")
    private String msgKey;

    @XmlElement(name = "ObjectType")
    private String objectType;

    @XmlElement(name = "Direction")
    private String direction;

    @XmlElement(name = "Party")
    private String party;

    @XmlElement(name = "Service")
    private String service;

    @XmlElement(name = "IntName")
    private String intName;

    @XmlElement(name = "IntNs")
    private String intNs;

    @XmlElement(name = "DynConf")
    private String dynConf;

    @XmlElement(name = "ProcessingType")
    private String processingType;

    /**
     * Message and Payload are separate elements, and nothing here keeps the text and the byte
     * array in step with each other.
     */
    @XmlElement(name = "Message")
    private String message;

    @XmlElement(name = "Partner")
    private String partner;

    @XmlElement(name = "Stage")
    private String stage;

    /**
     * Kept as a string that nothing here parses or checks. If compared as text, "10" sorts before
     * "9".
     */
    @XmlElement(name = "OrderNumStr")
    private String orderNumStr;

    /**
     * JAXB writes a byte array as base64 text, so the XML element holds the encoded bytes and this
     * field holds the decoded ones.
     */
    @XmlElement(name = "Payload")
    private byte[] payload;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getOutbGroupId() {
        return outbGroupId;
    }

    public void setOutbGroupId(String outbGroupId) {
        this.outbGroupId = outbGroupId;
    }

    public String getMsgKey() {
        return msgKey;
    }

    public void setMsgKey(String msgKey) {
        this.msgKey = msgKey;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getParty() {
        return party;
    }

    public void setParty(String party) {
        this.party = party;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getIntName() {
        return intName;
    }

    public void setIntName(String intName) {
        this.intName = intName;
    }

    public String getIntNs() {
        return intNs;
    }

    public void setIntNs(String intNs) {
        this.intNs = intNs;
    }

    public String getDynConf() {
        return dynConf;
    }

    public void setDynConf(String dynConf) {
        this.dynConf = dynConf;
    }

    public String getProcessingType() {
        return processingType;
    }

    public void setProcessingType(String processingType) {
        this.processingType = processingType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPartner() {
        return partner;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getOrderNumStr() {
        return orderNumStr;
    }

    public void setOrderNumStr(String orderNumStr) {
        this.orderNumStr = orderNumStr;
    }

    /**
     * Returns the stored array itself rather than a copy, so any change the caller makes alters
     * this message.
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * Keeps the caller's array by reference. A null clears the payload, and JAXB then writes no
     * Payload element.
     */
    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
