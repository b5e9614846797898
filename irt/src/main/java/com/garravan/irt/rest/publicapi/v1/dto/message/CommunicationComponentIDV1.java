/*
 * Holds a party ID and component ID pair as a plain mutable bean; MessageStructMapperV1Impl fills
 * it from a CommunicationComponentID to set the from and to fields of a MessageV1.
 */
package com.garravan.irt.rest.publicapi.v1.dto.message;

public class CommunicationComponentIDV1 {

    private String partyID;
    private String componentID;

    public String getPartyID() {
        return partyID;
    }

    public String getComponentID() {
        return componentID;
    }

    public void setPartyID(final String partyID) {
        this.partyID = partyID;
    }

    public void setComponentID(final String componentID) {
        this.componentID = componentID;
    }

    public String toString() {
        return "CommunicationComponentIDV1(partyID=" + this.getPartyID() + ", componentID=" + this.getComponentID() + ")";
    }
}
