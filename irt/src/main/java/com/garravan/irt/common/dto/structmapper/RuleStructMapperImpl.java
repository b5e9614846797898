/*
 * Converts rule create and update requests into new Rule model objects by copying each field
 * across one to one, with a null request giving null. The two methods differ only in that the
 * update variant also carries over the id, creation date and creator from the request. Each call
 * builds a fresh Rule and keeps no state between calls, so the mapper can be shared freely.
 */
package com.garravan.irt.common.dto.structmapper;

import com.garravan.irt.common.dto.request.CreateRuleRequest;
import com.garravan.irt.common.dto.request.UpdateRuleRequest;
import com.garravan.irt.common.model.supporttool.Rule;

public class RuleStructMapperImpl implements RuleStructMapper {

    @Override
    public Rule transformCreateRuleRequestToRule(CreateRuleRequest createRuleRequest) {
        // A null request gives a null Rule rather than an empty one, so callers must check for
        // null before using the result.
        if ( createRuleRequest == null ) {
            return null;
        }

        Rule rule = new Rule();

        // Each value is assigned exactly as its getter returns it, so null request fields become
        // null rule fields and boolean fields come from the is-prefixed getters.
        rule.setAdditionalData( createRuleRequest.getAdditionalData() );
        rule.setConsumerId( createRuleRequest.getConsumerId() );
        rule.setStepNum( createRuleRequest.getStepNum() );
        rule.setXpath( createRuleRequest.getXpath() );
        rule.setNamespace( createRuleRequest.getNamespace() );
        rule.setMessage( createRuleRequest.getMessage() );
        rule.setSubject( createRuleRequest.getSubject() );
        rule.setMailRecipient( createRuleRequest.getMailRecipient() );
        rule.setAction( createRuleRequest.getAction() );
        rule.setCriticality( createRuleRequest.getCriticality() );
        rule.setTestXml( createRuleRequest.getTestXml() );
        rule.setInitialStatus( createRuleRequest.getInitialStatus() );
        rule.setMaxReprocessRetries( createRuleRequest.getMaxReprocessRetries() );
        rule.setLookupInboundMessage( createRuleRequest.isLookupInboundMessage() );
        rule.setEnabled( createRuleRequest.isEnabled() );
        rule.setMuteSimilarNotificationsPeriod( createRuleRequest.getMuteSimilarNotificationsPeriod() );
        rule.setDoNotSendNotificationsAutomatically( createRuleRequest.isDoNotSendNotificationsAutomatically() );

        return rule;
    }

    @Override
    public Rule transformUpdateRuleRequestToRule(UpdateRuleRequest createRuleRequest) {
        if ( createRuleRequest == null ) {
            return null;
        }

        Rule rule = new Rule();

        // Copying the id is what lets the returned Rule stand for an existing rule, unlike the
        // create mapping, which leaves it unset.
        rule.setId( createRuleRequest.getId() );
        rule.setAdditionalData( createRuleRequest.getAdditionalData() );
        rule.setConsumerId( createRuleRequest.getConsumerId() );
        rule.setStepNum( createRuleRequest.getStepNum() );
        rule.setXpath( createRuleRequest.getXpath() );
        rule.setNamespace( createRuleRequest.getNamespace() );
        rule.setMessage( createRuleRequest.getMessage() );
        rule.setSubject( createRuleRequest.getSubject() );
        rule.setMailRecipient( createRuleRequest.getMailRecipient() );
        rule.setAction( createRuleRequest.getAction() );
        rule.setCriticality( createRuleRequest.getCriticality() );
        rule.setTestXml( createRuleRequest.getTestXml() );
        rule.setInitialStatus( createRuleRequest.getInitialStatus() );
        rule.setMaxReprocessRetries( createRuleRequest.getMaxReprocessRetries() );
        rule.setLookupInboundMessage( createRuleRequest.isLookupInboundMessage() );
        rule.setEnabled( createRuleRequest.isEnabled() );
        // Creation date and creator come from the request, not from any stored rule, so if the
        // request leaves them null the returned Rule holds null for both.
        rule.setCreationDate( createRuleRequest.getCreationDate() );
        rule.setCreatedBy( createRuleRequest.getCreatedBy() );
        rule.setMuteSimilarNotificationsPeriod( createRuleRequest.getMuteSimilarNotificationsPeriod() );
        rule.setDoNotSendNotificationsAutomatically( createRuleRequest.isDoNotSendNotificationsAutomatically() );

        return rule;
    }
}
