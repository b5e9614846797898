/*
 * Models a synchronous flow as up to four single polling results around one root adapter record:
 * the inbound message, the outbound message sent before the sync call, the sync service response
 * and the final outbound message.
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

import org.apache.commons.collections4.CollectionUtils;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SyncPiMessageGroup implements PiMessageGroup {

    private AdapterFrameworkIrtData rootAfd;
    private MessagePollingResult inboundMessagePollingResult;
    private MessagePollingResult outboundMessageBeforeSyncServiceCallPollingResult;
    private MessagePollingResult syncServiceResponseMessagePollingResult;
    private MessagePollingResult finalOutboundMessagePollingResult;

    /**
     * Adds them in flow order, skipping nulls, so the list holds zero to four entries; with only
     * inbound and final set it returns those two, inbound first. A new list is built on each call.
     */
    @Override
    public List<MessagePollingResult> getMessagePollingResults() {
        List<MessagePollingResult> messagePollingResults = new ArrayList<>();
        CollectionUtils.addIgnoreNull(messagePollingResults, inboundMessagePollingResult);
        CollectionUtils.addIgnoreNull(messagePollingResults, outboundMessageBeforeSyncServiceCallPollingResult);
        CollectionUtils.addIgnoreNull(messagePollingResults, syncServiceResponseMessagePollingResult);
        CollectionUtils.addIgnoreNull(messagePollingResults, finalOutboundMessagePollingResult);
        return messagePollingResults;
    }
}
