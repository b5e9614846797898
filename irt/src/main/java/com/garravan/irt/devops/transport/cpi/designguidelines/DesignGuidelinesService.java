/*
 * Runs the design guideline checks for each integration flow in a transport and sorts the outcome
 * into flows with failed rules and flows whose check could not run. The public method loads the
 * transport with its links, keeps only its CPI integration flows, fetches their agents in one
 * search indexed by id, then calls the client once per flow. Flows with failed rules become
 * overview items with a link into the design view, flows whose call throws are listed by name and
 * system, and flows with no failed rule appear in neither list.
 */
package com.garravan.irt.devops.transport.cpi.designguidelines;

import com.garravan.integration.cpi.client.DesignGuidelinesClient;
import com.garravan.integration.cpi.entity.design_guidelines.DesignGuidelines;
import com.garravan.integration.cpi.entity.design_guidelines.RuleResult;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.cpi.designguidelines.dto.DesignGuidelinesOverviewItem;
import com.garravan.irt.devops.transport.cpi.designguidelines.dto.DesignGuidelinesResponse;
import com.garravan.irt.devops.transport.cpi.designguidelines.dto.Rule;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.modelmapper.ModelMapper;
import org.modelmapper.TypeToken;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
@Slf4j
public class DesignGuidelinesService {

    private final DesignGuidelinesClient designGuidelinesClient;
    private final TransportSearchService transportSearchService;

    private final RequestContextCreationService requestContextCreationService;
    private final AgentDao agentDao;
    /**
     * Lombok leaves initialized final fields out of the generated constructor, so the constructor
     * takes only the four dependencies above and every call shares this one mapper.
     */
    private final ModelMapper modelMapper = new ModelMapper();


    /**
     * Exceptions from loading or filtering propagate to the caller, while failures for single
     * flows are collected in the response instead.
     */
    public DesignGuidelinesResponse retrieveNonCompliantDesignGuidelinesByTransportId(String transportTechnicalId, String organizationId) {
        log.debug("#retrieveNonCompliantDesignGuidelinesByTransportId: transportTechnicalId={}", transportTechnicalId);
        Transport transport = transportSearchService.getTransportByIdWithLinks(transportTechnicalId, organizationId);
        List<TrackedObject> iFlows = filterObjectsNotEligibleForDesignGuidelines(transport);
        // Several flows on one agent repeat the same id here; the search still returns each agent
        // once.
        List<String> agentIds = iFlows.stream().map(TrackedObject::getAgentId).toList();
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(agentIds);
        // Collectors.toMap throws IllegalStateException if two agents share an id.
        Map<String, Agent> idToAgent = agentDao.searchByCriteria(agentSearchCriteria)
                .stream()
                .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
        List<DesignGuidelinesOverviewItem> designGuidelinesOverviewItems = new ArrayList<>();
        List<String> failedIFlowNamesWithAgents = new ArrayList<>();
        // Both lists are filled in place by the loop, so they must be created before the call.
        prepareDesignGuidelinesResponseContent(designGuidelinesOverviewItems, failedIFlowNamesWithAgents, iFlows, idToAgent);
        return new DesignGuidelinesResponse(designGuidelinesOverviewItems, failedIFlowNamesWithAgents);
    }


    private String createRedirectLink(String packageTechnicalName, String iflowName, Agent agent) {
        return String.format(
                "%s%s/shell/design/contentpackage/%s/integrationflows/%s",
                agent.getUrlRemovingDefaultPortIfNecessary(), agent.getItspacesPrefix(), packageTechnicalName, iflowName
        );
    }

    private void prepareDesignGuidelinesResponseContent(
            List<DesignGuidelinesOverviewItem> designGuidelinesOverviewItems,
            List<String> failedIFlowNamesWithAgents, List<TrackedObject> iFlows, Map<String, Agent> idToAgent) {
        iFlows.forEach(trackedObject -> {
            // The agent is null if the search did not return it. The exception that follows is
            // then recorded as a failure, labelled with the agent id in place of the system id.
            Agent agent = idToAgent.get(trackedObject.getAgentId());
            try {
                // The check is addressed by the package's external id, while the redirect link
                // below uses its technical name.
                DesignGuidelines designGuidelines = designGuidelinesClient.executeDesignGuidelines(
                        requestContextCreationService.createRequestContext(agent),
                        trackedObject.getDeserializedAdditionalData().getPackageExternalId(),
                        trackedObject.getExternalId(),
                        trackedObject.getName()
                );
                // Only results whose status is exactly "FAIL" are kept; a null status throws here
                // and the flow ends up in the failed list.
                List<RuleResult> failedRules = designGuidelines.getRulesResult()
                        .stream()
                        .filter(ruleResult -> ruleResult.getStatus().equals("FAIL")).toList();
                List<Rule> rules = modelMapper.map(failedRules, new TypeToken<List<Rule>>() {
                }.getType());
                // A flow with no failed rules is skipped without being added to either list.
                if (CollectionUtils.isEmpty(rules)) {
                    log.warn("Couldn't retrieve failed design guidelines {}", trackedObject.getName());
                    return;
                }
                DesignGuidelinesOverviewItem designGuidelinesOverviewItem = new DesignGuidelinesOverviewItem(
                        trackedObject.getName(),
                        rules,
                        agent.getSystemId(),
                        createRedirectLink(trackedObject.getDeserializedAdditionalData().getPackageTechnicalName(), trackedObject.getName(), agent)
                );
                designGuidelinesOverviewItems.add(designGuidelinesOverviewItem);
            } catch (Exception e) {
                // Catching Exception keeps one flow's failure from stopping the rest; the entry
                // reads like "Flow (SYS1)".
                log.error(String.format("error occurred during execution of guidelines, reason: %s", e.getMessage()), e);
                failedIFlowNamesWithAgents.add(String.format("%s (%s)", trackedObject.getName(),
                        agent != null ? agent.getSystemId() : trackedObject.getAgentId()));
            }

        });
    }

    /**
     * Returns the tracked objects of CPI integration flows, with SOURCE items ahead of the others,
     * and throws IllegalArgumentException if the transport has no tracked objects or none are
     * flows.
     */
    private List<TrackedObject> filterObjectsNotEligibleForDesignGuidelines(Transport transport) {
        // items in SOURCE status come first
        List<TrackedObject> existentTrackedObjects = transport.getTransportItems()
                .stream()
                .map(transportItem -> new AbstractMap.SimpleEntry<>(transportItem, transportItem.getStatus() == TransportItemStatus.SOURCE))
                .sorted((transportItemFirst, transportItemSecond) ->
                        Boolean.compare(transportItemSecond.getValue(), transportItemFirst.getValue()))
                .map(Map.Entry::getKey)
                .map(TransportItem::getTrackedObject)
                .filter(Objects::nonNull).toList();
        if (CollectionUtils.isEmpty(existentTrackedObjects)) {
            throw new IllegalArgumentException(String.format("trackedObjects cannot be empty transport %s", transport.getTechnicalTransportId()));
        }
        List<TrackedObject> iflows = existentTrackedObjects
                .stream()
                .filter(trackedObject -> trackedObject.getObjectType().equals(TrackedObjectType.CPI_IFLOW))
                .toList();
        if (CollectionUtils.isEmpty(iflows)) {
            throw new IllegalArgumentException(String.format("No IFlows available to display design guidelines%s", transport.getTechnicalTransportId()));
        }
        return iflows;
    }

}
