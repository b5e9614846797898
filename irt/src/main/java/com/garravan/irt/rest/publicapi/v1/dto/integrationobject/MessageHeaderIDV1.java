/*
 * Identifies a message interface by sender party and component, interface name and namespace, and
 * receiver party and component. It appears nested in the PRO object metadata of responses and as a
 * search filter in requests. On the request side the struct mapper converts it to the common
 * `MessageHeaderID`. It is a plain mutable bean with no checks of its own.
 */
package com.garravan.irt.rest.publicapi.v1.dto.integrationobject;

import io.swagger.v3.oas.annotations.media.Schema;

public class MessageHeaderIDV1 {

    /**
     * Optional, unlike the sender component. Parties and receivers may be absent, while the sender
     * component and interface name and namespace are marked required in the schema.
     */
    private String senderPartyID;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String senderComponentID;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String interfaceName;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String interfaceNamespace;

    /**
     * Receiver parts are optional and carry no schema constraints.
     */
    private String receiverPartyID;
    private String receiverComponentID;

    public String getSenderPartyID() {
        return this.senderPartyID;
    }

    public String getSenderComponentID() {
        return this.senderComponentID;
    }

    public String getInterfaceName() {
        return this.interfaceName;
    }

    public String getInterfaceNamespace() {
        return this.interfaceNamespace;
    }

    public String getReceiverPartyID() {
        return this.receiverPartyID;
    }

    public String getReceiverComponentID() {
        return this.receiverComponentID;
    }

    public void setSenderPartyID(final String senderPartyID) {
        this.senderPartyID = senderPartyID;
    }

    public void setSenderComponentID(final String senderComponentID) {
        this.senderComponentID = senderComponentID;
    }

    public void setInterfaceName(final String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public void setInterfaceNamespace(final String interfaceNamespace) {
        this.interfaceNamespace = interfaceNamespace;
    }

    public void setReceiverPartyID(final String receiverPartyID) {
        this.receiverPartyID = receiverPartyID;
    }

    public void setReceiverComponentID(final String receiverComponentID) {
        this.receiverComponentID = receiverComponentID;
    }

    /**
     * Prints all six parts and is reused by the `toString` of the search request and of the PRO
     * data DTO.
     */
    public String toString() {
        return "MessageHeaderIDV1(senderPartyID=" + this.getSenderPartyID() + ", senderComponentID=" + this.getSenderComponentID() + ", interfaceName=" + this.getInterfaceName() + ", interfaceNamespace=" + this.getInterfaceNamespace() + ", receiverPartyID=" + this.getReceiverPartyID() + ", receiverComponentID=" + this.getReceiverComponentID() + ")";
    }
}
