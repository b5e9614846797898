/*
 * Reads the inbound message id and test run id that a polled message carries as dynamic properties
 * in one fixed namespace. The finder is built with the agent, integration object, adapter
 * framework data and caption settings. One of two find methods then fills the two result fields,
 * which the getters read afterwards. The first method downloads the logged message through the
 * adapter message monitor client, and the second reads dynamic configuration items through a
 * polling HTTP client. Both pick a log caption from the retrieving way and the stage flag, and
 * both return the finder so a getter call can be chained.
 */
package com.garravan.irt.service.polling.pi;

import com.garravan.commons.xi.XiMessage;
import com.garravan.commons.xi.XiMessageData;
import com.garravan.irt.common.exception.WsPollingGettingPayloadException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.dto.prodcomponent.AdapterFrameworkDataWrapper;
import com.garravan.irt.pro.integration.util.DynamicConfigurationItem;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.integration.util.PollingHttpClient;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InboundMessageIdAndTestRunIdFinder {

    private static final Logger log = LoggerFactory.getLogger(InboundMessageIdAndTestRunIdFinder.class);
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    private Agent agent;
    private IntegrationObject integrationObject;
    private AdapterFrameworkDataWrapper adapterFrameworkDataWrapper;
    private String captionLabel;

    /**
     * Set only by a find method, so it is null before any find call and stays null when no
     * matching property exists.
     */
    private String inboundMessageId;
    private String testRunId;
    /**
     * Picks the third-stage log caption over the first-stage one, but only when no caption label
     * is given and the retrieving way is not the message log.
     */
    private boolean use3rdStageForInboundMessage;

    public InboundMessageIdAndTestRunIdFinder(
        AdapterMessageMonitorClient adapterMessageMonitorClient,
        Agent agent,
        IntegrationObject integrationObject,
        AdapterFrameworkDataWrapper adapterFrameworkDataWrapper,
        String captionLabel,
        boolean use3rdStageForInboundMessage) {
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.agent = agent;
        this.integrationObject = integrationObject;
        this.adapterFrameworkDataWrapper = adapterFrameworkDataWrapper;
        this.captionLabel = captionLabel;
        this.use3rdStageForInboundMessage = use3rdStageForInboundMessage;
    }

    public String getInboundMessageId() {
        return inboundMessageId;
    }

    public String getTestRunId() {
        return testRunId;
    }

    /**
     * Throws WsPollingGettingPayloadException when no message is downloaded for the root message
     * key and the chosen caption.
     */
    public InboundMessageIdAndTestRunIdFinder findInboundMessageIdAndTestRunId() throws IOException {
        // Results are cleared first, so a reused finder never returns values left over from an
        // earlier call.
        inboundMessageId = null;
        testRunId = null;
        AdapterFrameworkData rootAdapterFrameworkData = adapterFrameworkDataWrapper.getAdapterFrameworkData();
        // A non-blank label wins, then the message-log way gives "BI", then the flag decides. For
        // example, a blank label "  ", a non-message-log way and the flag set to true give
        // "irtLogStage3".
        String caption = StringUtils.isNotBlank(captionLabel) ? captionLabel
            :
            ProMessagesRetrievingWay.PI_MESSAGE_LOG.equals(ProMessagesRetrievingWayResolver.resolve(agent, integrationObject))
                ? "BI"
                : use3rdStageForInboundMessage ? "irtLogStage3" : "irtLogStage1";
        Optional<XiMessage> xiMessage = new XiMessageDownloader(adapterMessageMonitorClient, IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent))
            .downloadXiMessage((String) rootAdapterFrameworkData.getMessageKey().getValue(), caption);

        if (!xiMessage.isPresent()) {
            throw new WsPollingGettingPayloadException("Payload is null");
        }

        // Only the first message data block of the downloaded message is searched.
        List<XiMessageData.DynamicProperty> dynamicProperties = xiMessage.get().getFirstXiMessageData().getDynamicProperties();
        if (CollectionUtils.isNotEmpty(dynamicProperties)) {
            log.debug("messageKey = {}, caption = {}, dynamicConfigurations = {}", rootAdapterFrameworkData.getMessageKey().getValue(), caption, dynamicProperties);
            // Entries with other names or namespaces are skipped, and if a name appears twice, the
            // later entry overwrites the earlier value.
            for (XiMessageData.DynamicProperty dynamicProperty : dynamicProperties) {
                if (dynamicProperty.getNamespace().equals("http://garravan.com/irt/") && dynamicProperty.getName().equals(
                    "InboundMessageId")) {
                    inboundMessageId = dynamicProperty.getValue();
                } else if (dynamicProperty.getNamespace().equals("http://garravan.com/irt/") && dynamicProperty.getName().equals(
                    "TestRunId")) {
                    testRunId = dynamicProperty.getValue();
                }
            }
        }
        log.debug("Retrieved inboundMessageId = {}, testRunId = {}", inboundMessageId, testRunId);
        return this;
    }

    /**
     * Ignores captionLabel, so the caption here comes only from the retrieving way and the stage
     * flag.
     */
    public InboundMessageIdAndTestRunIdFinder findInboundMessageIdAndTestRunIdForOldSystem(PollingHttpClient pollingHttpClient) throws IOException {
        inboundMessageId = null;
        testRunId = null;
        String caption = ProMessagesRetrievingWay.PI_MESSAGE_LOG.equals(ProMessagesRetrievingWayResolver.resolve(agent, integrationObject))
            ?
            "BI"
            : use3rdStageForInboundMessage
            ? "irtLogStage3"
            : "irtLogStage1";
        // A missing message key is passed on to the client as null instead of failing here.
        String messageKey = adapterFrameworkDataWrapper.getAdapterFrameworkData().getMessageKey() != null
            ? (String) adapterFrameworkDataWrapper.getAdapterFrameworkData().getMessageKey().getValue()
            : null;
        // When the client reports that it needs it, the captions page for this key is loaded
        // before the configurations are read by caption.
        if (pollingHttpClient.needLoadAdapterFrameworkDataPage(messageKey)) {
            pollingHttpClient.getLoggedMessageCaptionsForAdapterFrameworkData(messageKey);
        }

        List<DynamicConfigurationItem> dynamicConfigurations;
        // Any exception, not only IOException, is rethrown as WsPollingGettingPayloadException
        // with the original cause attached.
        try {
            dynamicConfigurations = pollingHttpClient.getDynamicConfigurations(caption);
        } catch (Exception ex) {
            throw new WsPollingGettingPayloadException("Can't get dynamicConfigurations: ", ex);
        }
        // A null list leaves both results null. Matching checks the name before the namespace and
        // keeps the same rule that a later entry overwrites an earlier one.
        if (dynamicConfigurations != null) {
            for (DynamicConfigurationItem dynamicConfigurationItem : dynamicConfigurations) {
                if (dynamicConfigurationItem.getName().equals("InboundMessageId") && dynamicConfigurationItem.getNamespace().equals(
                    "http://garravan.com/irt/")) {
                    inboundMessageId = dynamicConfigurationItem.getValue();
                } else if (dynamicConfigurationItem.getName().equals("TestRunId") && dynamicConfigurationItem.getNamespace().equals(
                    "http://garravan.com/irt/")) {
                    testRunId = dynamicConfigurationItem.getValue();
                }
            }
        }
        log.debug("Retrieved inboundMessageId = {}, testRunId = {}", inboundMessageId, testRunId);
        return this;
    }
}
