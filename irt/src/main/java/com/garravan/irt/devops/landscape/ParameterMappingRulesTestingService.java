/*
 * Checks parameter mapping rules before they are applied. One method validates a single rule and
 * maps a sample value through it. The other maps every JMS sender queue of the source agent's
 * current iflows through a rule and reports the results that are longer than 20 characters. The
 * second method reads iflows through the tracked-object DAO, resolves each raw queue URL through
 * the utils facade, may add the source system description as a prefix, and then applies the rule.
 * Both dependencies come in through the constructor, and the service holds no other state.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsUtilsServiceFacade;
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ParameterMappingRulesTestingService {

    private static final Logger log = LoggerFactory.getLogger(ParameterMappingRulesTestingService.class);

    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectsUtilsServiceFacade trackedObjectsUtilsServiceFacade;

    /**
     * Returns the rule's target name for testValue only after the rule's own validation passes. A
     * non-blank validation result becomes an ApplicationException whose message names the rule by
     * its description, followed by the errors on the next line.
     */
    public String testParameterMappingRule(ParameterMappingRule parameterMappingRule, String testValue) {
        log.debug("#testParameterMappingRule(ParameterMappingRule parameterMappingRule, String testValue): {}, {}", parameterMappingRule, testValue);
        String validationErrors = parameterMappingRule.validate();
        if (StringUtils.isNoneBlank(validationErrors)) {
            throw new ApplicationException(
                String.format(
                    "Parameter mapping rule '%s' is not valid:%n" +
                        "%s",
                    parameterMappingRule.getDescription(),
                    validationErrors
                ));
        }
        return parameterMappingRule.getTargetName(testValue);
    }

    public String validateQueueNames(TestParameterMappingRuleRequest testParameterMappingRuleRequest, String organizationId) {
        log.debug(
            "#validateQueueNames(TestParameterMappingRuleRequest testParameterMappingRuleRequest, String organizationId): {}, {}",
            testParameterMappingRuleRequest,
            organizationId
        );
        boolean batchMode = false;
        // Loads only the latest, non-deleted iflow objects of the source agent within the
        // organization, with batch mode turned off for this search.
        List<TrackedObject> iflowTrackedObjects = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId)
                .agentId(testParameterMappingRuleRequest.getSourceAgentId())
                .objectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW))
                .isLastObjects(true)
                .isDeleted(false)
                .build(),
            batchMode
        );

        // The LinkedHashMap keeps iflows in the order the search returned them, so the report
        // lists them in that order. The HashSet of iflow names with null URLs has no set order and
        // keeps each iflow name once, however many of its queues are null.
        Map<String, List<String>> iflowNameToLongQueueNames = new LinkedHashMap<>();
        Set<String> iflowsHavingJmsQueueWithNullValue = new HashSet<>();
        for (TrackedObject iflowTrackedObject : iflowTrackedObjects) {
            List<SenderMetadata> senderMetadataList = iflowTrackedObject.getDeserializedAdditionalData().getSenderMetadataList();
            // Iflows whose sender metadata is null or empty add nothing to either report.
            if (CollectionUtils.isEmpty(senderMetadataList)) {
                continue;
            }
            for (SenderMetadata senderMetadata : senderMetadataList) {
                if ("JMS".equals(senderMetadata.getComponentType())) {
                    String queueName = senderMetadata.getUrl();
                    // A JMS sender without a URL cannot be mapped, so only its iflow name is
                    // recorded and that sender is skipped.
                    if (queueName == null) {
                        iflowsHavingJmsQueueWithNullValue.add(iflowTrackedObject.getName());
                        continue;
                    }

                    queueName = trackedObjectsUtilsServiceFacade.resolveIFlowUrl(
                        senderMetadata.getIFlowTechnicalName(),
                        queueName,
                        testParameterMappingRuleRequest.getSourceAgentId(),
                        organizationId,
                        false
                    );

                    // For a non-binary landscape the queue is tested under the name it gets after
                    // prefixing with the source system description. For example, description DEV
                    // and queue orders give DEV_orders, and the rule is applied to that name.
                    if (!testParameterMappingRuleRequest.isBinaryLandscape()) {
                        queueName = String.format(
                            "%s_%s",
                            testParameterMappingRuleRequest.getSourceLandscapeItemSystemDescription(),
                            queueName
                        );
                    }
                    String targetQueueName = testParameterMappingRuleRequest.getParameterMappingRule().getTargetName(queueName);
                    // Only results of more than 20 characters are kept: a 20-character name
                    // passes, while a 21-character one is listed under its iflow's name.
                    if (targetQueueName.length() > 20) {
                        List<String> longQueueNames = iflowNameToLongQueueNames.computeIfAbsent(iflowTrackedObject.getName(), k -> new ArrayList<>());
                        longQueueNames.add(targetQueueName);
                    }
                }
            }
        }

        // The report has up to two sections: long names per iflow followed by a blank line, then
        // the iflows with a null queue. If both sections are empty, the fixed all-clear text is
        // returned instead.
        StringBuilder stringBuilder = new StringBuilder();
        if (!iflowNameToLongQueueNames.isEmpty()) {
            stringBuilder.append("The following queue names are longer than 20 characters. They will be cut.\n");
            for (Map.Entry<String, List<String>> entry : iflowNameToLongQueueNames.entrySet()) {
                String iflowName = entry.getKey();
                List<String> longQueueNames = entry.getValue();
                stringBuilder.append(iflowName)
                    .append(": ")
                    .append(StringUtils.join(longQueueNames, ", "))
                    .append("\n");
            }
            stringBuilder.append("\n");
        }

        if (!iflowsHavingJmsQueueWithNullValue.isEmpty()) {
            stringBuilder.append("The following iflows have a queue with empty name:\n");
            stringBuilder.append(StringUtils.join(iflowsHavingJmsQueueWithNullValue, ", "));
        }
        if (stringBuilder.length() > 0) {
            return stringBuilder.toString();
        }
        return "With such a rule you don't have queue names that are longer than 20 characters.";
    }


    public ParameterMappingRulesTestingService(
        final TrackedObjectDao trackedObjectDao,
        final TrackedObjectsUtilsServiceFacade trackedObjectsUtilsServiceFacade
    ) {
        this.trackedObjectDao = trackedObjectDao;
        this.trackedObjectsUtilsServiceFacade = trackedObjectsUtilsServiceFacade;
    }
}
