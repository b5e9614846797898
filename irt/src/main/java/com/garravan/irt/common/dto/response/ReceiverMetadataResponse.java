/*
 * Pairs a CommunicationComponentID with a DesignObjectID. Lombok generates getters, setters,
 * toString and both constructors, and the all-args constructor takes the communication component
 * first.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ReceiverMetadataResponse {

    private CommunicationComponentID communicationComponentID;
    private DesignObjectID designObjectID;
}
