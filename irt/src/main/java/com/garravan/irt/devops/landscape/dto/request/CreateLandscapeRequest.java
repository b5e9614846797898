/*
 * Request to create a landscape, built through Lombok with a builder, a no-args and an all-args
 * constructor, and getters and setters. validate checks the required fields and each item's agent
 * id. It collects all problems in one Validator, so a single IllegalArgumentException reports them
 * together. The nested item class carries per-system settings and has no validation of its own.
 */
package com.garravan.irt.devops.landscape.dto.request;

import com.garravan.irt.common.model.devops.EmailNotificationConfig;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.WebhookEventType;
import com.garravan.irt.common.util.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A landscape to create: its systems in transport order and its transport settings.
 */
@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CreateLandscapeRequest {

    private String name;

    private Platform platform;

    /**
     * A binary landscape has exactly two systems, a source and a target.
     */
    private boolean binary;

    private boolean useIntegratedTransportManagement;

    private boolean lookupTransportsAutomatically;

    private boolean defineVirtualLandscapeItemsManually;

    /**
     * Builder.Default makes builder-created requests start with an empty list instead of null.
     */
    @Builder.Default
    private List<CreateLandscapeItemRequest> landscapeItems = new ArrayList<>();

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
     * Has no initializer, so it stays null unless set.
     */
    private List<Map<String, String>> replacementStrategyParameters;

    private String requestedBy;

    private String organizationId;

    public void validate() {
        // The default prefix ends with a newline so the listed problems start on their own line.
        validate("Landscape creation request is not valid:\n");
    }

    /**
     * Throws IllegalArgumentException, with the given text before the list of every problem found.
     */
    public void validate(String errorMessagePrefix) {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, errorMessagePrefix);
        validator.requireStringIsNotBlank(name, "Name must be defined");
        validator.requireObjectIsNotNull(platform, "Platform must be defined");
        // requestedBy and organizationId are only checked for null, unlike name, so an empty or
        // blank string passes here.
        validator.requireObjectIsNotNull(requestedBy, "Requested By must be defined");
        validator.requireObjectIsNotNull(organizationId, "Organization id must be defined");
        validator.requireCollectionIsNotEmpty(landscapeItems, "Landscape items must be defined");
        // A null item list is already registered as an error above. Falling back to an empty list
        // avoids a NullPointerException, so the remaining checks still run and all errors are
        // reported together.
        List<CreateLandscapeItemRequest> items = landscapeItems != null ? landscapeItems : new ArrayList<>();
        for (int ind = 0; ind < items.size(); ind++) {
            // The index in the message is zero-based, so the third item is reported as index 2.
            validator.requireObjectIsNotNull(
                items.get(ind).getAgentId(),
                String.format("Landscape item with index %d is not valid: agent id must be defined", ind)
            );
        }
        // Throws only here, once every check has run.
        validator.throwIfAtLeastOneErrorRegistered();
    }

    /**
     * One system of the landscape; orderNum gives its place in the transport path, starting at 1.
     */
    @Getter
    @Setter
    @ToString
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class CreateLandscapeItemRequest {

        private String agentId;

        private String systemDescription;

        /**
         * A plain int, so an unset number reads as 0; validate does not check it.
         */
        private int orderNum;

        private boolean virtual;

        private boolean requireApproval;

        private List<String> reviewerEmails;

        private boolean deployAfterTransport;
    }
}
