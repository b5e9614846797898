/*
 * Holds one root adapter record with its inbound polling result and any number of outbound ones,
 * and flattens them into a single list through the PiMessageGroup contract. The outbound list is
 * created lazily, so instances built with the builder or the no-arg constructor never hand out
 * null.
 */
package com.garravan.irt.service.polling.pi.dto;

import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AsyncPiMessageGroup implements PiMessageGroup {

    private AdapterFrameworkIrtData rootAfd;
    private MessagePollingResult inboundMessagePollingResult;
    private List<MessagePollingResult> outboundMessagePollingResults;

    /**
     * Replaces the Lombok getter and returns the live stored list, so outbound results that
     * callers add to it stay in the group.
     */
    public List<MessagePollingResult> getOutboundMessagePollingResults() {
        if (outboundMessagePollingResults == null) {
            outboundMessagePollingResults = new ArrayList<>();
        }
        return outboundMessagePollingResults;
    }

    @Override
    public List<MessagePollingResult> getMessagePollingResults() {
        List<MessagePollingResult> messagePollingResults = new ArrayList<>();
        if (inboundMessagePollingResult != null) {
            messagePollingResults.add(inboundMessagePollingResult);
        }
        messagePollingResults.addAll(getOutboundMessagePollingResults());
        return messagePollingResults;
    }
}
