/*
 * Builds a mapping configuration that pairs each agent integration object with matching objects on
 * test systems, and reads a stored configuration back by id. buildMappingConfiguration finds the
 * source platform from the first object's agent system. It loads the organization's scenario
 * mapping, the agents on platforms usable for testing, and the landscapes named by the run-on
 * criteria. For each agent object it then walks the filtered criteria and resolves at most one
 * test object per criterion, by CPI technical name, by the object itself, or through
 * IntegrationObjectService. Every exception raised while building is rethrown as
 * ApplicationException.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.request.RunOnCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMapping;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;
import com.garravan.irt.dao.ExternalConfigurationStoreEntryMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MappingConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(MappingConfigurationService.class);

    private final ScenarioMappingService scenarioMappingService;
    private final ExternalConfigurationStoreEntryMapper externalConfigurationStoreEntryMapper;
    private final IntegrationObjectService integrationObjectService;
    private final LandscapeDao landscapeDao;
    private final AgentDao agentDao;

    /**
     * Dependencies arrive through the constructor and are held in final fields, so the service
     * keeps no per-call state; all working maps are local to buildMappingConfiguration.
     */
    public MappingConfigurationService(
        ScenarioMappingService scenarioMappingService,
        ExternalConfigurationStoreEntryMapper externalConfigurationStoreEntryMapper,
        IntegrationObjectService integrationObjectService,
        LandscapeDao landscapeDao,
        AgentDao agentDao
    ) {
        this.scenarioMappingService = scenarioMappingService;
        this.externalConfigurationStoreEntryMapper = externalConfigurationStoreEntryMapper;
        this.integrationObjectService = integrationObjectService;
        this.landscapeDao = landscapeDao;
        this.agentDao = agentDao;
    }

    /**
     * The result holds one short-info entry per agent object, in input order, each carrying its
     * own list of test objects, which may be empty. batchMode is passed unchanged to every DAO and
     * service call made here.
     */
    @Transactional
    public MappingConfiguration buildMappingConfiguration(
        List<IntegrationObject> agentIntegrationObjects,
        String organizationId,
        List<RunOnCriteria> runOnCriteriaList,
        boolean batchMode
    ) {
        log.debug(
            "#buildMappingConfiguration(List<IntegrationObject> agentIntegrationObjects, String organizationId, List<RunOnCriteria> runOnCriteriaList, boolean batchMode): {}, {}, {}, {}",
            agentIntegrationObjects,
            organizationId,
            runOnCriteriaList,
            batchMode
        );
        try {
            // CollectionUtils.isEmpty treats null and empty alike, and both return a configuration
            // whose list is empty rather than null.
            if (CollectionUtils.isEmpty(agentIntegrationObjects)) {
                // If there are no agent objects - we have nothing to search to
                MappingConfiguration mappingConfiguration = new MappingConfiguration();
                mappingConfiguration.setAgentIntegrationObjects(new ArrayList<>());
                return mappingConfiguration;
            }

            // All agent objects from a list belong to an agent, so the platform is searched once
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            // Only the first object's agent system is queried. If that search returns no agent,
            // get(0) throws, and the catch below turns it into ApplicationException.
            agentSearchCriteria.setAgentSystemIds(Collections.singletonList(agentIntegrationObjects.get(0).getAgentSystemId()));
            Platform platform = agentDao.searchByCriteria(agentSearchCriteria, batchMode).get(0).getPlatform();
            // All agent objects from a list belong to an organization, so the scenario mapping is loaded once
            ScenarioMapping scenarioMapping = scenarioMappingService.getScenarioMapping(organizationId, batchMode);

            // We need to load all agents to have the ability to map test objects to the agent system if it is necessary
            agentSearchCriteria = new AgentSearchCriteria(organizationId);
            // Only agents on these platforms are loaded, so criteria naming a test system on any
            // other platform find no agent and are dropped.
            agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects());
            List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);

            // Keyed by system id; this map both filters the criteria and resolves the agent and
            // test systems inside the loops.
            Map<String, Agent> systemIdToAgentMap = Utils.buildIdToObjectMap(
                agents,
                Agent::getSystemId
            );

            // Keeps only criteria whose test system is a loaded agent on the source platform, so
            // the loops below see no other systems.
            List<RunOnCriteria> filteredRunOnCriteriaList = filterByAgentPlatform(
                runOnCriteriaList,
                systemIdToAgentMap,
                platform
            );

            // All referenced landscapes are loaded at once and stored in a map by id
            Map<String, Landscape> landscapesMap = landscapeDao.searchByCriteria(
                LandscapeSearchCriteria.builder(organizationId)
                    .landscapeIds(
                        filteredRunOnCriteriaList.stream()
                            .map(RunOnCriteria::getLandscapeId)
                            .distinct()
                            .filter(StringUtils::isNotBlank)
                            .collect(Collectors.toList())
                    )
                    .build(),
                batchMode
            ).stream().collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));

            // Items of every loaded landscape are merged into one map keyed by item id.
            // Collectors.toMap throws IllegalStateException on a repeated id, which ends up
            // wrapped in ApplicationException.
            Map<String, LandscapeItem> targetLandscapeItemsMap = landscapesMap.values().stream()
                .flatMap(landscape -> landscape.getLandscapeItems().stream())
                .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));

            // Collects one entry per agent object, built after that object's inner loop finishes.
            List<MappingConfiguration.IntegrationObjectShortInfo> agentIntegrationObjectsShortInfo = new ArrayList<>();
            for (IntegrationObject agentIntegrationObject : agentIntegrationObjects) {
                Agent agentSystem = systemIdToAgentMap.get(agentIntegrationObject.getAgentSystemId());
                // Titles of test objects already added per agent id, used to skip duplicates
                Map<String, Set<String>> agentIdToTestObjectTitlesMap = new HashMap<>();
                // The title map above is recreated for each agent object, so duplicates are
                // suppressed only within one agent object's list, not across agent objects.
                List<MappingConfiguration.IntegrationObjectShortInfo> testIntegrationObjects = new ArrayList<>();
                // Branch order decides the match. A criterion with a landscape id wins over one
                // with only a system description; both apply only to CPI test systems. Next comes
                // the platform check, then the case where the test system is the agent system, and
                // otherwise a lookup through the service.
                for (RunOnCriteria runOnCriteria : filteredRunOnCriteriaList) {
                    Agent testSystem = systemIdToAgentMap.get(runOnCriteria.getTestSystemId());
                    IntegrationObject testIntegrationObject = null;
                    Landscape landscape = null;
                    LandscapeItem targetLandscapeItem = null;
                    if (testSystem == null) {
                        continue;
                    } else if (Platform.CPI.equals(testSystem.getPlatform()) && StringUtils.isNotBlank(runOnCriteria.getLandscapeId())) {
                        landscape = landscapesMap.get(runOnCriteria.getLandscapeId());
                        targetLandscapeItem = targetLandscapeItemsMap.get(runOnCriteria.getTargetLandscapeItemId());
                        // && binds tighter than ||, so this skips when the landscape is missing,
                        // or when the landscape is not binary and its target item is missing. A
                        // binary landscape goes on even with a null target item.
                        if (landscape == null || !landscape.isBinary() && targetLandscapeItem == null) {
                            continue;
                        } else if (!landscape.isBinary() && !targetLandscapeItem.getLandscapeId().equals(landscape.getId())) {
                            throw new IllegalArgumentException(
                                String.format("Landscape with id %s doesn't have item with id %s", landscape.getId(), targetLandscapeItem.getId())
                            );
                        }

                        // The expected test-side name is derived from the agent object's CPI
                        // technical name together with the target item, the iFlow type and the
                        // landscape. Only that single name is looked up.
                        Optional<IntegrationObject> integrationObject = searchIntegrationObjectByTechnicalName(
                            organizationId,
                            testSystem,
                            CpiTransportConfigurationUtils.createNewTechnicalName(agentIntegrationObject.getConcreteObjectData(CpiIntegrationObjectData.class).getTechnicalName(), targetLandscapeItem, TrackedObjectType.CPI_IFLOW, landscape),
                            batchMode
                        );

                        if (!integrationObject.isPresent()) {
                            continue;
                        }

                        testIntegrationObject = integrationObject.get();
                    } else if (Platform.CPI.equals(testSystem.getPlatform())
                        && StringUtils.isNotBlank(runOnCriteria.getLandscapeItemSystemDescription())) {
                        // The same lookup, used when no landscape id is given, derives the name
                        // from the criterion's system description instead of a landscape item.
                        Optional<IntegrationObject> integrationObject = searchIntegrationObjectByTechnicalName(
                            organizationId,
                            testSystem,
                            CpiTransportConfigurationUtils.createNewTechnicalName(agentIntegrationObject.getConcreteObjectData(CpiIntegrationObjectData.class).getTechnicalName(), TrackedObjectType.CPI_IFLOW, runOnCriteria.getLandscapeItemSystemDescription()),
                            batchMode
                        );

                        if (!integrationObject.isPresent()) {
                            continue;
                        }

                        testIntegrationObject = integrationObject.get();
                    } else if (!testSystem.getPlatform().equals(agentSystem.getPlatform())) {
                        // Agent Platform and Test Platform types have to be equal
                        // in order to have a possibility to map source and target objects
                        log.debug(
                            "Agent System type {} is not equal to Test System type {}. So mapping between objects from these systems can't be built",
                            agentSystem.getSystemId(),
                            testSystem.getSystemId()
                        );
                        continue;
                    } else if (runOnCriteria.getTestSystemId().equals(agentIntegrationObject.getAgentSystemId())) {
                        // If the test system is the agent system, the agent object itself is used
                        // Because it is a source system in our case, it is necessary to exclude receiver determinations
                        if (agentIntegrationObject.getObjectType().equals(IntegrationObjectType.RECEIVER_DETERMINATION)) {
                            continue;
                        }

                        // The agent object is mapped to itself, so its own id and title end up in
                        // its test list.
                        testIntegrationObject = agentIntegrationObject;
                    } else {
                        // Agents on PRO also use the scenario mapping to find counterparts. Every
                        // other platform goes through the CPI lookup.
                        List<IntegrationObject> integrationObjects = agentSystem.getPlatform() == Platform.PRO
                            ? integrationObjectService.getTestObjectsForPro(
                            organizationId,
                            testSystem,
                            agentIntegrationObject,
                            scenarioMapping,
                            false,
                            batchMode
                        )
                            : integrationObjectService.getTestObjectsForCpi(
                            organizationId,
                            testSystem,
                            agentIntegrationObject,
                            false,
                            batchMode
                        );
                        // Only a unique object in the test system can be mapped
                        if (integrationObjects.size() != 1) {
                            log.debug("Cannot find a unique object by agent id {}", testSystem.getId());
                            continue;
                        }
                        // Exactly one candidate was found, so it is taken as the match.
                        testIntegrationObject = integrationObjects.get(0);
                    }

                    // The duplicate key is the pair of agent id and entity title, and the first
                    // criterion wins. For example, two criteria that resolve to the same object on
                    // the same test agent give one entry, and the second criterion's landscape
                    // fields are lost.
                    if (agentIdToTestObjectTitlesMap.containsKey(testIntegrationObject.getAgentId())
                        && agentIdToTestObjectTitlesMap.get(testIntegrationObject.getAgentId()).contains(testIntegrationObject.getEntityTitle())) {
                        continue;
                    }

                    // Landscape id and target item id come from the criterion. Landscape name and
                    // system description are set only in the landscape branch and are null in
                    // every other branch.
                    MappingConfiguration.IntegrationObjectShortInfo testIntegrationObjectShortInfo =
                        MappingConfiguration.IntegrationObjectShortInfo.builder()
                            .id(testIntegrationObject.getId())
                            .title(testIntegrationObject.getEntityTitle())
                            .agentId(testIntegrationObject.getAgentId())
                            .agentSystemId(testIntegrationObject.getAgentSystemId())
                            .landscapeId(runOnCriteria.getLandscapeId())
                            .landscapeName(landscape != null ? landscape.getName() : null)
                            .targetLandscapeItemId(runOnCriteria.getTargetLandscapeItemId())
                            .targetLandscapeItemSystemDescription(targetLandscapeItem != null ? targetLandscapeItem.getSystemDescription() : null)
                            .build();
                    testIntegrationObjects.add(testIntegrationObjectShortInfo);
                    // Recorded only after a successful add, so later criteria that resolve to the
                    // same agent id and title are skipped.
                    agentIdToTestObjectTitlesMap.computeIfAbsent(testIntegrationObject.getAgentId(), k -> new HashSet<>()).add(testIntegrationObject.getEntityTitle());
                }

                // The agent-side entry carries no landscape fields, only identity and the
                // collected test objects.
                MappingConfiguration.IntegrationObjectShortInfo agentIntegrationObjectShortInfo = MappingConfiguration.IntegrationObjectShortInfo
                    .builder()
                    .id(agentIntegrationObject.getId())
                    .title(agentIntegrationObject.getEntityTitle())
                    .agentId(agentIntegrationObject.getAgentId())
                    .agentSystemId(agentIntegrationObject.getAgentSystemId())
                    .testIntegrationObjects(testIntegrationObjects)
                    .build();
                agentIntegrationObjectsShortInfo.add(agentIntegrationObjectShortInfo);
            }

            MappingConfiguration mappingConfiguration = new MappingConfiguration();
            mappingConfiguration.setAgentIntegrationObjects(agentIntegrationObjectsShortInfo);
            return mappingConfiguration;

        } catch (Exception ex) {
            // Catching Exception wraps unchecked errors too, including the
            // IllegalArgumentException from the landscape check, under one message.
            throw new ApplicationException("Error occurred while rebuilding mapping configuration", ex);
        }
    }

    /**
     * The lookup is scoped to both id and organization, so an entry of another organization is
     * reported as not found. The payload bytes are decoded as UTF-8 before deserialization. The
     * checked exception comes from the String(byte[], String) constructor, even though every Java
     * platform supports UTF-8.
     */
    public MappingConfiguration getMappingConfigurationById(String id, String organizationId) throws UnsupportedEncodingException {
        ExternalConfigurationStoreEntry externalConfigurationStoreEntry = externalConfigurationStoreEntryMapper.getByIdAndOrganizationId(id, organizationId);
        if (externalConfigurationStoreEntry == null) {
            throw new ApplicationException(
                String.format(
                    "Cannot find externalConfigurationStoreEntry by id %s",
                    id
                )
            );
        }
        return MappingConfiguration.deserializeMappingConfiguration(
            new String(
                externalConfigurationStoreEntry.getPayload(),
                "UTF-8"
            )
        );
    }

    private Optional<IntegrationObject> searchIntegrationObjectByTechnicalName(
        String organizationId,
        Agent testSystem,
        String objectName,
        boolean batchMode
    ) {
        // Deleted objects are excluded, and object data is requested so callers can read
        // type-specific fields of the match.
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(testSystem.getId());
        integrationObjectSearchCriteria.setDeleted(false);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setTechnicalName(objectName);
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(integrationObjects)) {
            log.debug("Cannot find an object by agent id {} and technical name {}", testSystem.getId(), objectName);
            return Optional.empty();
        }
        // If several objects match, only the first one returned by the search is used.
        return Optional.of(integrationObjects.get(0));
    }

    /**
     * Builds the set of system ids whose agent is on the given platform, then keeps matching
     * criteria in their original order. For example, with platform CPI and agents A on CPI and B
     * on PRO, criteria for A, B and an unknown C reduce to the one for A.
     */
    private List<RunOnCriteria> filterByAgentPlatform(List<RunOnCriteria> runOnCriteriaList, Map<String, Agent> systemIdToAgentMap, Platform platform) {
        Set<String> availableSystemIds = systemIdToAgentMap.values().stream()
            .filter(agent -> agent.getPlatform().equals(platform))
            .map(Agent::getSystemId)
            .collect(Collectors.toSet());
        return runOnCriteriaList.stream()
            .filter(runOnCriteria -> availableSystemIds.contains(runOnCriteria.getTestSystemId()))
            .collect(Collectors.toList());
    }
}
