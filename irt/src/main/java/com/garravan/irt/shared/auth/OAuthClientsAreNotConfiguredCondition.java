/*
 * A Spring condition that inverts ClientsConfiguredCondition, so it matches exactly when the
 * parent reports that no OAuth2 clients are configured.
 */
package com.garravan.irt.shared.auth;

import org.springframework.boot.autoconfigure.condition.ConditionOutcome;
import org.springframework.boot.autoconfigure.security.oauth2.client.ClientsConfiguredCondition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches when no OAuth2 clients are configured.
 */
@Deprecated
public class OAuthClientsAreNotConfiguredCondition extends ClientsConfiguredCondition {

    @Override
    public ConditionOutcome getMatchOutcome(ConditionContext context, AnnotatedTypeMetadata metadata) {
        ConditionOutcome matchOutcome = super.getMatchOutcome(context, metadata);
        // inverse keeps the parent's message but flips match to no-match and back.
        return ConditionOutcome.inverse(matchOutcome);
    }
}
