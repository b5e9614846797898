/*
 * Request with new sender, interface and receiver identifiers for a message, plus the model step,
 * activity, branch and split or multicast position it refers to. Lombok supplies the accessors and
 * toString.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Setter
@Getter
public class UpdateInterfaceMetadataRequest {

    private String messageId;

    /**
     * Defaults to false; it is only true when the caller sets it.
     */
    private boolean changeAllMessages = false;

    private CommunicationComponentID newFrom;

    private DesignObjectID newInterfaceInfo;

    private CommunicationComponentID newTo;

    private String modelStepId;

    private String activity;

    private String branchId;

    /**
     * These indexes are boxed Integers, so they can be null when absent, while the garravan
     * variants carry the same positions as strings.
     */
    private Integer splitIndex;

    private Integer multicastIndex;

    private String garravanSplitIndex;

    private String garravanMulticastIndex;

}
