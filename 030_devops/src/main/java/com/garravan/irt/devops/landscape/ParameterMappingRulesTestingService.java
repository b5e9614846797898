/*
 * Checks parameter mapping rules against sample values and against the JMS queue names of real
 * iflows. One method validates a rule and applies it to a single test value. The other loads the
 * latest non-deleted CPI iflow objects for the request's source agent and resolves each JMS
 * sender's queue name through the iflow parameter resolver. It then maps each name with the
 * request's rule and returns a plain-text report of target names over 20 characters and of iflows
 * whose JMS sender has no URL.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IFlowParameterResolverFacade;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.landscape.dto.request.TestParameterMappingRuleRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@AllArgsConstructor
public class ParameterMappingRulesTestingService {

    private final TrackedObjectDao trackedObjectDao;
    private final IFlowParameterResolverFacade iFlowParameterResolverFacade;

    /**
     * Any non-blank result from validate() is treated as failure and raised as an
     * ApplicationException with the rule description. Otherwise the mapped name for testValue is
     * returned unchanged.
     */
    public String testParameterMappingRule(ParameterMappingRule parameterMappingRule, String testValue) {
        log.debug("#testParameterMappingRule(ParameterMappingRule parameterMappingRule, String testValue): {}, {}", parameterMappingRule, testValue);
        String validationErrors = parameterMappingRule.validate();
        if (StringUtils.isNoneBlank(validationErrors)) {
            throw new ApplicationException(String.format("Parameter mapping rule '%s' is not valid:%n%s", parameterMappingRule.getDescription(), validationErrors));
        }
        return parameterMappingRule.getTargetName(testValue);
    }


    public String validateQueueNames(TestParameterMappingRuleRequest testParameterMappingRuleRequest, String organizationId) {
        log.debug("#validateQueueNames(TestParameterMappingRuleRequest testParameterMappingRuleRequest, String organizationId): {}, {}", testParameterMappingRuleRequest, organizationId);
        boolean batchMode = false;
        // Only the latest, non-deleted CPI_IFLOW objects of the source agent in the given
        // organization are examined.
        List<TrackedObject> iflowTrackedObjects = trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(organizationId)
                        .agentId(testParameterMappingRuleRequest.getSourceAgentId())
                        .objectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW))
                        .isLastObjects(true)
                        .isDeleted(false)
                        .build(),
                batchMode
        );
        // The LinkedHashMap keeps iflows in search order, so the report lists them in that order.
        // The HashSet has no defined order, and an iflow with several null-URL senders appears
        // only once.
        Map<String, List<String>> iflowNameToLongQueueNames = new LinkedHashMap<>();
        Set<String> iflowsHavingJmsQueueWithNullValue = new HashSet<>();
        for (TrackedObject iflowTrackedObject : iflowTrackedObjects) {
            List<SenderMetadata> senderMetadataList = iflowTrackedObject.getDeserializedAdditionalData().getSenderMetadataList();
            // Iflows with a null or empty sender list contribute nothing to either report section.
            if (CollectionUtils.isEmpty(senderMetadataList)) {
                continue;
            }
            for (SenderMetadata senderMetadata : senderMetadataList) {
                // Only senders whose component type is exactly "JMS" are checked; all other
                // adapters are ignored.
                if ("JMS".equals(senderMetadata.getComponentType())) {
                    String queueName = senderMetadata.getUrl();
                    // A null URL cannot be resolved or mapped, so the iflow is recorded and the
                    // rule is not applied to that sender.
                    if (queueName == null) {
                        iflowsHavingJmsQueueWithNullValue.add(iflowTrackedObject.getName());
                        continue;
                    }
                    // The sender URL is resolved in the context of the source agent and
                    // organization before the rule sees it.
                    queueName = iFlowParameterResolverFacade.resolveIFlowParameter(
                            senderMetadata.getIFlowTechnicalName(),
                            queueName,
                            testParameterMappingRuleRequest.getSourceAgentId(),
                            organizationId,
                            false
                    );
                    // For non-binary landscapes the source system description is prefixed, so
                    // description "DEV" and queue "ORDERS" become "DEV_ORDERS".
                    if (!testParameterMappingRuleRequest.isBinaryLandscape()) {
                        queueName = String.format("%s_%s", testParameterMappingRuleRequest.getSourceLandscapeItemSystemDescription(), queueName);
                    }
                    String targetQueueName = testParameterMappingRuleRequest.getParameterMappingRule().getTargetName(queueName);

                    // The check is strictly greater than 20, so a 20-character name is accepted. A
                    // mapped name such as "DEV_ORDERS_INBOUND_Q1" has 21 characters and is
                    // reported.
                    if (targetQueueName.length() > 20) {
                        List<String> longQueueNames = iflowNameToLongQueueNames.computeIfAbsent(iflowTrackedObject.getName(), k -> new ArrayList<>());
                        longQueueNames.add(targetQueueName);
                    }
                }
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        // When both sections are present, the long-name section is written first and is followed
        // by a blank line.
        if (!iflowNameToLongQueueNames.isEmpty()) {
            stringBuilder.append("The following queue names are longer than 20 characters. They will be cut.\n");
            for (Map.Entry<String, List<String>> entry : iflowNameToLongQueueNames.entrySet()) {
                String iflowName = entry.getKey();
                List<String> longQueueNames = entry.getValue();
                stringBuilder.append(iflowName).append(": ").append(StringUtils.join(longQueueNames, ", ")).append("\n");
            }
            stringBuilder.append("\n");
        }
        if (!iflowsHavingJmsQueueWithNullValue.isEmpty()) {
            stringBuilder.append("The following iflows have a queue with empty name:\n");
            stringBuilder.append(StringUtils.join(iflowsHavingJmsQueueWithNullValue, ", "));
        }
        // An empty builder means neither section was written, so the fixed success message is
        // returned instead.
        if (stringBuilder.length() > 0) {
            return stringBuilder.toString();
        } else {
            return "With such a rule you don't have queue names that are longer than 20 characters.";
        }
    }

}
