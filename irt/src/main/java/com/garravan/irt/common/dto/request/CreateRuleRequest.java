/*
 * Request holder for creating a rule that ties a consumer step and an XPath check to an alert
 * message, mail details, an action and reprocessing limits. The list getters create their lists on
 * first call, so callers can add to them without null checks.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.supporttool.AlertStatus;
import com.garravan.irt.common.model.supporttool.MessageAction;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
@ToString
public class CreateRuleRequest {

    protected String consumerId;
    protected int stepNum;
    protected String xpath;
    protected String namespace;
    protected String message;
    protected String subject;
    protected String mailRecipient;
    /**
     * Defaults to NOTHING, so a request that never sets an action asks for no message action.
     */
    protected MessageAction action = MessageAction.NOTHING;
    protected int criticality;
    protected String testXml;
    protected AlertStatus initialStatus;
    /**
     * Unless set, a new rule allows 3 reprocessing retries.
     */
    protected int maxReprocessRetries = 3;
    /**
     * Zero unless set; muting similar notifications needs a positive period.
     */
    protected int muteSimilarNotificationsPeriod = 0;
    protected boolean lookupInboundMessage;
    protected boolean doNotSendNotificationsAutomatically;
    /**
     * Rules start enabled unless the request turns this off.
     */
    protected boolean enabled = true;
    protected String additionalData;
    protected List<String> externalIntegrationIds;
    protected List<CreateOrUpdateExternalIntegrationRequest> newEmailExternalIntegrations;

    /**
     * Lombok leaves this getter as written; it stores and returns the same list, so items a caller
     * adds stay in the request.
     */
    public List<String> getExternalIntegrationIds() {
        if (externalIntegrationIds == null) {
            externalIntegrationIds = new ArrayList<>();
        }
        return externalIntegrationIds;
    }

    /**
     * Works like getExternalIntegrationIds: a null field becomes a stored empty list, so this
     * never returns null.
     */
    public List<CreateOrUpdateExternalIntegrationRequest> getNewEmailExternalIntegrations() {
        if (newEmailExternalIntegrations == null) {
            newEmailExternalIntegrations = new ArrayList<>();
        }
        return newEmailExternalIntegrations;
    }
}
