/*
 * Pairs a message monitor filter with a flag telling whether message payloads may be shown
 * alongside it.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.MessageMonitorFilter;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class GetMessageMonitorFilterResponse {

    private MessageMonitorFilter messageMonitorFilter;
    private boolean canSeePayloads;

    /**
     * This is the only constructor, so Lombok adds no no-argument one, and both values must be
     * given up front.
     */
    public GetMessageMonitorFilterResponse(MessageMonitorFilter messageMonitorFilter, boolean canSeePayloads) {
        this.messageMonitorFilter = messageMonitorFilter;
        this.canSeePayloads = canSeePayloads;
    }
}
