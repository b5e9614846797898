/*
 * Stores and loads one PI-to-CPI migration configuration per organization, kept as a JSON payload
 * in an external configuration store entry of type PI_TO_CPI_MIGRATION_CONFIG. Reading
 * deserializes the payload and matches the stored agent ids against the organization's PRO and CPI
 * agents. It then trims the parameter value replacement table to PI and CPI development agent
 * columns and drops module replacements whose script is not on a resolved development agent or is
 * no longer tracked. Saving first validates agent ids, platforms, production flags and module
 * replacement rows, reporting all problems in one exception. It then serializes the configuration
 * and either updates the existing entry or inserts a new one. Both public methods pass batchMode
 * false to every DAO call.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationConfiguration;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.dto.ParameterValueReplacementTable;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationConfigurationResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class MigrationConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(MigrationConfigurationService.class);

    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    /**
     * Used in both directions: readValue turns the stored payload into a MigrationConfiguration,
     * and writeValueAsBytes turns a MigrationConfiguration into the stored payload.
     */
    private final ObjectMapper jsonObjectMapper;

    /**
     * Agent ids that are not in the organization's PRO/CPI agent map are dropped without an error,
     * and their platform is not rechecked here. For example, stored PI ids [a, x] where only a
     * exists give piAgents [a].
     */
    public MigrationConfigurationResponse getMigrationConfiguration(String organizationId) {
        log.debug("#getMigrationConfiguration(String organizationId): {}", organizationId);
        boolean batchMode = false;
        ExternalConfigurationStoreEntry externalConfigurationStoreEntry = getMigrationConfigurationExternalConfigurationStoreEntry(
            organizationId,
            batchMode
        );
        // With no saved configuration the caller gets an empty response object, not null.
        if (externalConfigurationStoreEntry == null) {
            return new MigrationConfigurationResponse();
        }

        try {
            MigrationConfiguration migrationConfiguration = jsonObjectMapper.readValue(
                externalConfigurationStoreEntry.getPayload(),
                MigrationConfiguration.class
            );

            MigrationConfigurationResponse migrationConfigurationResponse = new MigrationConfigurationResponse();

            // A single query loads all PRO and CPI agents of the organization, and every id lookup
            // below is done against this map.
            Map<String, Agent> allAgentsMap = getAgentsMap(organizationId, batchMode);

            // Only resolved PI and CPI development agent ids are collected here. Production agents
            // are left out, so the replacement table never gets columns for them.
            List<String> agentIdsUsedForParameterValueReplacementTable = new ArrayList<>();
            for (String agentId : migrationConfiguration.getPiAgentIds()) {
                if (allAgentsMap.containsKey(agentId)) {
                    migrationConfigurationResponse.getPiAgents().add(allAgentsMap.get(agentId));
                    agentIdsUsedForParameterValueReplacementTable.add(agentId);
                }
            }
            for (String agentId : migrationConfiguration.getCpiDevelopmentAgentIds()) {
                if (allAgentsMap.containsKey(agentId)) {
                    migrationConfigurationResponse.getCpiDevelopmentAgents().add(allAgentsMap.get(agentId));
                    agentIdsUsedForParameterValueReplacementTable.add(agentId);
                }
            }
            for (String agentId : migrationConfiguration.getCpiProductionAgentIds()) {
                if (allAgentsMap.containsKey(agentId)) {
                    migrationConfigurationResponse.getCpiProductionAgents().add(allAgentsMap.get(agentId));
                }
            }

            // keep only cells of existing PI and CPI development agents, adding empty cells where missing
            ParameterValueReplacementTable parameterValueReplacementTable = migrationConfiguration.getParameterValueReplacementTable();
            // Each row is changed in place. For example, a row with cells {a, old} and used ids
            // [a, d] loses old and gains an empty cell for d, ending as {a, d}.
            for (ParameterValueReplacementTable.Row row : parameterValueReplacementTable.getRows()) {
                row.entrySet().removeIf(entry -> !agentIdsUsedForParameterValueReplacementTable.contains(entry.getKey()));
                for (String agentId : agentIdsUsedForParameterValueReplacementTable) {
                    row.putIfAbsent(agentId, new ParameterValueReplacementTable.Cell());
                }
            }
            migrationConfigurationResponse.setParameterValueReplacementTable(parameterValueReplacementTable);

            // Receives the ids of development agents that actually resolved, not the raw stored
            // ids, so replacements pointing at a vanished agent are filtered out.
            List<ModuleReplacement> filteredModuleReplacementList = getAndFilterModuleReplacementList(
                migrationConfiguration,
                Utils.getValuesList(migrationConfigurationResponse.getCpiDevelopmentAgents(), AbstractEntity::getId),
                organizationId,
                batchMode
            );
            migrationConfigurationResponse.setModuleReplacements(filteredModuleReplacementList);

            return migrationConfigurationResponse;
        } catch (IOException ex) {
            throw new ApplicationException("Can't deserialize migrationConfiguration from json: ", ex);
        }
    }

    /**
     * The entry lookup and the following insert or update run in one transaction.
     */
    @Transactional
    public void saveMigrationConfiguration(MigrationConfiguration migrationConfiguration, String organizationId) {
        log.debug("#saveMigrationConfiguration(MigrationConfiguration migrationConfiguration, String organizationId): {}, {}", migrationConfiguration, organizationId);
        boolean batchMode = false;
        // Validation runs before serialization, so a configuration that fails any check is never
        // written.
        validateMigrationConfiguration(migrationConfiguration, organizationId, batchMode);

        byte[] payload = serializeMigrationConfiguration(migrationConfiguration);

        ExternalConfigurationStoreEntry externalConfigurationStoreEntry = getMigrationConfigurationExternalConfigurationStoreEntry(
            organizationId,
            batchMode
        );
        // An existing entry is overwritten in place, and payloadSize is kept equal to the new byte
        // length. Otherwise a new entry is created for the organization with the fixed entry type.
        if (externalConfigurationStoreEntry != null) {
            externalConfigurationStoreEntry.setPayload(payload);
            externalConfigurationStoreEntry.setPayloadSize(payload.length);
            externalConfigurationStoreEntryDao.update(externalConfigurationStoreEntry, batchMode);
        } else {
            externalConfigurationStoreEntry = new ExternalConfigurationStoreEntry();
            externalConfigurationStoreEntry.setOrganizationId(organizationId);
            externalConfigurationStoreEntry.setEntryType(ExternalConfigurationStoreEntryType.PI_TO_CPI_MIGRATION_CONFIG);
            externalConfigurationStoreEntry.setPayload(payload);
            externalConfigurationStoreEntry.setPayloadSize(payload.length);
            externalConfigurationStoreEntryDao.insert(externalConfigurationStoreEntry, batchMode);
        }
    }

    /**
     * Returns the first matching entry or null. If several entries of this type exist for the
     * organization, which one is used depends on the order the DAO returns them in.
     */
    private ExternalConfigurationStoreEntry getMigrationConfigurationExternalConfigurationStoreEntry(String organizationId, boolean batchMode) {
        ExternalConfigurationStoreEntrySearchCriteria externalConfigurationStoreEntrySearchCriteria = new ExternalConfigurationStoreEntrySearchCriteria(organizationId);
        externalConfigurationStoreEntrySearchCriteria.setEntryType(ExternalConfigurationStoreEntryType.PI_TO_CPI_MIGRATION_CONFIG);

        List<ExternalConfigurationStoreEntry> foundExternalConfigurationStoreEntries = externalConfigurationStoreEntryDao.searchByCriteria(externalConfigurationStoreEntrySearchCriteria, batchMode);
        return foundExternalConfigurationStoreEntries
            .stream()
            .findFirst()
            .orElse(null);
    }

    /**
     * The checked JsonProcessingException is wrapped so callers only deal with
     * ApplicationException.
     */
    private byte[] serializeMigrationConfiguration(MigrationConfiguration migrationConfiguration) {
        try {
            return jsonObjectMapper.writeValueAsBytes(migrationConfiguration);
        } catch (JsonProcessingException ex) {
            throw new ApplicationException("Can't serialize migrationConfiguration to json: ", ex);
        }
    }

    /**
     * The two Assert checks run before the agent query, and their failures are not added to
     * validationErrors. Production agent ids are not asserted and may be empty.
     */
    private void validateMigrationConfiguration(MigrationConfiguration migrationConfiguration, String organizationId, boolean batchMode) {
        Assert.notEmpty(migrationConfiguration.getPiAgentIds(), "PiAgentIds should not be empty");
        Assert.notEmpty(migrationConfiguration.getCpiDevelopmentAgentIds(), "CpiDevelopmentAgentIds should not be empty");

        List<String> validationErrors = new ArrayList<>();

        // One agent map is shared by all three id checks, so the agents are queried once per save.
        Map<String, Agent> agentMap = getAgentsMap(organizationId, batchMode);
        // PI ids must be PRO agents and development ids must be CPI agents. Production ids must be
        // CPI agents that are also flagged as production systems.
        validateAgentIds(agentMap, migrationConfiguration.getPiAgentIds(), Platform.PRO, false, validationErrors);
        validateAgentIds(agentMap, migrationConfiguration.getCpiDevelopmentAgentIds(), Platform.CPI, false, validationErrors);
        validateAgentIds(agentMap, migrationConfiguration.getCpiProductionAgentIds(), Platform.CPI, true, validationErrors);
        validateModuleReplacements(migrationConfiguration.getModuleReplacements(), validationErrors);

        // All collected messages are joined with "; " into a single exception, so the caller sees
        // every problem at once.
        if (CollectionUtils.isNotEmpty(validationErrors)) {
            throw new ApplicationException(StringUtils.join(validationErrors, "; "));
        }
    }

    /**
     * An id that is absent from the map and an id whose agent has another platform get the same
     * "Can't find" message. For example, a CPI id pointing at a PRO agent gives "Can't find CPI
     * agent with id '...'". The production flag is checked only for agents that passed the
     * platform check.
     */
    private void validateAgentIds(Map<String, Agent> agentMap,
                                  List<String> agentIds,
                                  Platform platform,
                                  boolean onlyProduction,
                                  List<String> validationErrors) {
        for (String agentId : agentIds) {
            Agent agent = agentMap.get(agentId);
            if (agent != null && platform.equals(agent.getPlatform())) {
                if (onlyProduction && !agent.getDeserializedAdditionalData().isProductionSystem()) {
                    validationErrors.add(String.format("Agent %s (%s) is not production system", agent.getSystemId(), agent.getId()));
                }
            } else {
                validationErrors.add(String.format("Can't find %s agent with id '%s'", platform, agentId));
            }
        }
    }

    /**
     * Rows with an empty module name are reported by 1-based position, so index 0 becomes "Row 1".
     * Rows without a CPI script are reported by module name. Both kinds are kept out of the
     * duplicate check, so getCpiScript() below is never null.
     */
    private void validateModuleReplacements(List<ModuleReplacement> moduleReplacements,
                                            List<String> validationErrors) {
        List<ModuleReplacement> filteredModuleReplacements = new ArrayList<>();
        for (int i = 0; i < moduleReplacements.size(); i++) {
            ModuleReplacement moduleReplacement = moduleReplacements.get(i);
            if (StringUtils.isEmpty(moduleReplacement.getModuleName())) {
                validationErrors.add(String.format("Row %d has empty Module Name", i + 1));
            } else if (moduleReplacement.getCpiScript() == null) {
                validationErrors.add(String.format("CPI Script is not selected for module '%s'", moduleReplacement.getModuleName()));
            } else {
                filteredModuleReplacements.add(moduleReplacement);
            }
        }

        // Rows are grouped by module name plus the script's agent system id. The same module may
        // map to scripts on different agents, but two rows for module M on agent system S1 produce
        // "but it has 2 mappings".
        Map<ModuleReplacement.Key, List<ModuleReplacement>> keyToModuleReplacementsMap = Utils.buildMultiValueMapFromList(
            filteredModuleReplacements,
            moduleReplacement -> new ModuleReplacement.Key(moduleReplacement.getModuleName(), moduleReplacement.getCpiScript().getAgentSystemId()),
            Function.identity()
        );

        for (Map.Entry<ModuleReplacement.Key, List<ModuleReplacement>> entry : keyToModuleReplacementsMap.entrySet()) {
            ModuleReplacement.Key key = entry.getKey();
            List<ModuleReplacement> moduleReplacementsWithSameKey = entry.getValue();
            if (CollectionUtils.size(moduleReplacementsWithSameKey) > 1) {
                validationErrors.add(
                    String.format(
                        "Module '%s' should be mapped with only one script on the agent '%s', but it has %d mappings",
                        key.getModuleName(),
                        key.getCpiAgentSystemId(),
                        CollectionUtils.size(moduleReplacementsWithSameKey)
                    )
                );
            }
        }
    }

    /**
     * Restricted to PRO and CPI platforms and keyed by entity id. Both reading and validation use
     * this map.
     */
    private Map<String, Agent> getAgentsMap(String organizationId, boolean batchMode) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(Arrays.asList(Platform.PRO, Platform.CPI));
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        return Utils.buildIdToObjectMap(agents, AbstractEntity::getId);
    }

    /**
     * Dereferences getCpiScript() for every replacement without a null check. Saved configurations
     * have passed validateModuleReplacements, which rejects rows without a script.
     */
    private List<ModuleReplacement> getAndFilterModuleReplacementList(MigrationConfiguration migrationConfiguration,
                                                                      List<String> cpiDevelopmentAgentIds,
                                                                      String organizationId,
                                                                      boolean batchMode) {
        List<ModuleReplacement> moduleReplacements = migrationConfiguration.getModuleReplacements();

        List<String> scriptCollectionGroupIds = moduleReplacements
            .stream()
            .map(moduleReplacement -> moduleReplacement.getCpiScript().getScriptCollectionGroupId())
            .collect(Collectors.toList());

        List<String> scriptGroupIds = moduleReplacements
            .stream()
            .map(moduleReplacement -> moduleReplacement.getCpiScript().getScriptGroupId())
            .collect(Collectors.toList());

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        // Collection and script group ids go into one query. ListUtils.union concatenates the two
        // lists, so duplicates may appear in the criteria.
        trackedObjectSearchCriteria.setGroupIds(ListUtils.union(scriptCollectionGroupIds, scriptGroupIds));
        trackedObjectSearchCriteria.setObjectTypes(Arrays.asList(TrackedObjectType.SCRIPT_COLLECTION, TrackedObjectType.SCRIPT));
        // Only the latest, non-deleted SCRIPT_COLLECTION and SCRIPT objects count, so a
        // replacement whose script was deleted disappears from the response.
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // The check below does not separate object types, so a group id matches a tracked object
        // of either type.
        List<String> groupIds = Utils.getValuesList(trackedObjects, TrackedObject::getGroupId);
        // keep only replacements whose script is on a CPI development agent and still exists
        return moduleReplacements
            .stream()
            .filter(moduleReplacement -> cpiDevelopmentAgentIds.contains(moduleReplacement.getCpiScript().getAgentId()) &&
                groupIds.contains(moduleReplacement.getCpiScript().getScriptCollectionGroupId()) &&
                groupIds.contains(moduleReplacement.getCpiScript().getScriptGroupId()))
            .collect(Collectors.toList());
    }
}
