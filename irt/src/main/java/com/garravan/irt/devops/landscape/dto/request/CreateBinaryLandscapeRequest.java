package com.garravan.irt.devops.landscape.dto.request;

import com.garravan.irt.common.model.devops.EmailNotificationConfig;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.WebhookEventType;
import com.garravan.irt.common.model.enumeration.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One binary landscape (a source and a target system) to create within a composite landscape, with
 * its transport settings.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class CreateBinaryLandscapeRequest {

    private String name;

    private Platform platform;

    private String sourceAgentId;

    private String sourceItemDescription;

    private String targetAgentId;

    private String targetItemDescription;

    /**
     * Whether the target system deploys an object right after it was transported there.
     */
    private boolean deployAfterTransport;

    private boolean requireTransportApproval;

    private List<String> transportReviewerEmails;

    private boolean restrictExecution;

    private List<String> transportExecutorEmails;

    private boolean restrictAccess;

    private List<String> landscapeDevelopers;

    private boolean saveTransportConfigurationBeforeApproval;

    private boolean allowTransportOfOlderVersions;

    private boolean enableNamingValidation;

    private boolean enableReplication;

    /**
     * Time of day at which scheduled transports of the landscape run, such as "02:00".
     */
    private String scheduledTransportsExecutionTime;

    private TransportDenyingRules transportDenyingRules;

    private ParameterMappingRules parameterMappingRules;

    private Map<WebhookEventType, List<String>> webhookIntegrations;

    /**
     * Ids of the tags an object must have to be transported.
     */
    private List<String> transportValidationTags;

    private EmailNotificationConfig emailNotificationConfig;

    /**
     * None unless given (the sample landscape of the agent smart configuration sets none).
     */
    private List<Map<String, String>> replacementStrategyParameters = new ArrayList<>();
}
