/*
 * Payload result for a communication channel that turns the inherited payload bytes into a
 * CommunicationChannel on first request and keeps it.
 */
package com.garravan.irt.changetracking.synchronization.dto;

import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

public class LoadCommunicationChannelPayloadResult extends LoadProObjectPayloadResult {

    private CommunicationChannel communicationChannel;

    public CommunicationChannel getCommunicationChannel() {
        // Deserialization runs only while the field is null, so a value set through the setter or
        // cached earlier is returned as is, and a null result is tried again on the next call.
        if (communicationChannel == null) {
            communicationChannel = IntegrationDirectoryUtils.deserializeCommunicationChannel(this.payload);
        }
        return communicationChannel;
    }

    public void setCommunicationChannel(CommunicationChannel communicationChannel) {
        this.communicationChannel = communicationChannel;
    }
}
