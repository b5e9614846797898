/*
 * Builds one message group for a synchronous scenario by tagging a root adapter framework record
 * and its first child with a shared random group id. The root feeds the first two stage results,
 * and a child found by the root's message id feeds the last two, all through loaders inherited
 * from MessageGroupPollingCommonOperations.
 */
package com.garravan.irt.service.polling.pi.strategy;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.integration.util.PollingHttpClient;
import com.garravan.irt.service.polling.pi.PiMessagePayloadPollingProcessor;
import com.garravan.irt.service.polling.pi.dto.PiMessageGroup;
import com.garravan.irt.service.polling.pi.dto.SyncPiMessageGroup;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import java.util.List;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncScenarioMessageGroupPollingStrategy extends MessageGroupPollingCommonOperations implements MessageGroupPollingStrategy {

    private static final Logger log = LoggerFactory.getLogger(SyncScenarioMessageGroupPollingStrategy.class);

    public SyncScenarioMessageGroupPollingStrategy(
        MessageRun messageRun,
        RecordingRequest recordingRequest,
        Agent agent,
        IntegrationObject integrationObject,
        PollingHttpClient pollingHttpClient,
        AdapterMessageMonitorClient adapterMessageMonitorClient,
        PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor
    ) {
        super(messageRun, recordingRequest, agent, integrationObject, pollingHttpClient, adapterMessageMonitorClient, piMessagePayloadPollingProcessor);
        // Only when the resolver reports the PI message log way are the third and fourth stage
        // captions replaced; otherwise the inherited captions stay as they are.
        if (ProMessagesRetrievingWayResolver.resolve(agent, integrationObject).isPiMessageLog()) {
            this.stage3Caption = "AM";
            this.stage4Caption = "BI";
        }
    }

    @Override
    public PiMessageGroup pollMessageGroup(AdapterFrameworkIrtData rootAfd) {
        log.debug("Polling test message group for sync scenario");

        // A new UUID is drawn on every call, so polling the same root twice gives two different
        // group ids.
        String groupId = UUID.randomUUID().toString();

        rootAfd.setGroupId(groupId);

        SyncPiMessageGroup.SyncPiMessageGroupBuilder messageGroupBuilder =
            SyncPiMessageGroup.builder()
                .rootAfd(rootAfd)
                .inboundMessagePollingResult(load1stStageMessageFromAfdIfNecessary(rootAfd))
                .outboundMessageBeforeSyncServiceCallPollingResult(load2ndStageMessageFromAfd(rootAfd, rootAfd));


        List<AdapterFrameworkIrtData> childAfds = lookupChildAfdsByRefToMessageId(rootAfd.getMessageId());

        // With no children, the group is built with only the inbound and pre-call outbound
        // results, and the response and final outbound results stay unset.
        if (CollectionUtils.isNotEmpty(childAfds)) {
            // Any further children are ignored.
            AdapterFrameworkIrtData childAfd = childAfds.get(0); // only one msg expected in sync sc

            // The child gets the same id as the root so both belong to one group.
            childAfd.setGroupId(groupId);

            messageGroupBuilder
                .syncServiceResponseMessagePollingResult(load3rdStageMessageFromAfdIfNecessary(childAfd, rootAfd))
                .finalOutboundMessagePollingResult(load4thStageMessageFromAfd(childAfd, rootAfd));
        }

        return messageGroupBuilder.build();
    }

}
