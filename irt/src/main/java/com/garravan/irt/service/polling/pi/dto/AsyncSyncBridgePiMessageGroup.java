/*
 * Groups a root adapter record with its inbound result and with outbound results split into a
 * parent-scenario list and a child-scenario list, then flattens them for the PiMessageGroup
 * contract. Both lists are created on first access, so neither the flattening nor callers see null
 * when the builder left them unset.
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
public class AsyncSyncBridgePiMessageGroup implements PiMessageGroup {

    private AdapterFrameworkIrtData rootAfd;
    private MessagePollingResult inboundMessagePollingResult;
    private List<MessagePollingResult> parentScenarioOutboundMessagePollingResults;
    private List<MessagePollingResult> childScenarioOutboundMessagePollingResults;

    /**
     * Creates and stores the list on first call and returns the live instance, so callers'
     * additions persist.
     */
    public List<MessagePollingResult> getParentScenarioOutboundMessagePollingResults() {
        if (parentScenarioOutboundMessagePollingResults == null) {
            parentScenarioOutboundMessagePollingResults = new ArrayList<>();
        }
        return parentScenarioOutboundMessagePollingResults;
    }

    public List<MessagePollingResult> getChildScenarioOutboundMessagePollingResults() {
        if (childScenarioOutboundMessagePollingResults == null) {
            childScenarioOutboundMessagePollingResults = new ArrayList<>();
        }
        return childScenarioOutboundMessagePollingResults;
    }

    /**
     * Builds a new list each call: inbound first (skipped when null), then all parent outbound,
     * then all child outbound. For example, an inbound result plus two parent and one child result
     * gives four entries.
     */
    @Override
    public List<MessagePollingResult> getMessagePollingResults() {
        List<MessagePollingResult> messagePollingResults = new ArrayList<>();
        CollectionUtils.addIgnoreNull(messagePollingResults, inboundMessagePollingResult);
        messagePollingResults.addAll(getParentScenarioOutboundMessagePollingResults());
        messagePollingResults.addAll(getChildScenarioOutboundMessagePollingResults());
        return messagePollingResults;
    }
}
