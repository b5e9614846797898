/*
 * Mutable holder for the routing headers of one message: sender and receiver components, the
 * interface, and the processing type. The setters do no validation, so any field stays null until
 * it is set. Lombok's @ToString prints all four fields.
 */
package com.garravan.irt.pro.dto;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import lombok.ToString;

@ToString
public class MessageHeadersDto {

    /**
     * Sender and receiver share the type CommunicationComponentID, so swapping the two arguments
     * to the setters still compiles.
     */
    private CommunicationComponentID from;
    private DesignObjectID interfaceInfo;
    private CommunicationComponentID to;
    private ProcessingType processingType;

    public CommunicationComponentID getFrom() {
        return this.from;
    }

    public DesignObjectID getInterfaceInfo() {
        return this.interfaceInfo;
    }

    public CommunicationComponentID getTo() {
        return this.to;
    }

    public ProcessingType getProcessingType() {
        return this.processingType;
    }

    public void setFrom(final CommunicationComponentID from) {
        this.from = from;
    }

    public void setInterfaceInfo(final DesignObjectID interfaceInfo) {
        this.interfaceInfo = interfaceInfo;
    }

    public void setTo(final CommunicationComponentID to) {
        this.to = to;
    }

    public void setProcessingType(final ProcessingType processingType) {
        this.processingType = processingType;
    }
}
