/*
 * Builds a semicolon-separated CSV report of PI_MODULE_MANAGEMENT audit entries for one PI agent,
 * optionally narrowed to chosen integration objects. buildReport first checks the agent and loads
 * the requested integration objects. It then searches entries linked either to the agent or to
 * those objects' tracked object groups, and sorts them newest first. Next it loads the channel
 * versions recorded in the entries and renders one row per entry. The version column links to the
 * channel version after the recorded one, and the related objects column is filtered by the
 * requested objects' titles. The result carries the agent system id, a timestamped file name and
 * UTF-8 bytes.
 */
package com.garravan.irt.testing.piscenariopreparation.report;

import com.garravan.irt.common.dto.criteria.AuditEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.audit.PiModuleManagementAuditEventData;
import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.AuditEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.service.CsvReportService;
import com.garravan.irt.testing.piscenariopreparation.report.dto.BuildModuleManagementReportRequest;
import com.garravan.irt.testing.piscenariopreparation.report.dto.ModuleManagementReport;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class PiModuleManagementReportBuilder {

    private static final Logger log = LoggerFactory.getLogger(PiModuleManagementReportBuilder.class);

    /**
     * Starts the CSV with a separator hint line that spreadsheet programs read to split columns on
     * ";".
     */
    public static final String DEFAULT_CSV_SEPARATOR = "sep=;\n";

    /**
     * Yields a 14-digit timestamp for the file name. FastDateFormat can be shared across threads,
     * so one static instance is used.
     */
    public static final FastDateFormat FILE_NAME_DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");

    private final AgentDao agentDao;

    private final IntegrationObjectDao integrationObjectDao;

    private final TrackedObjectDao trackedObjectDao;

    private final AuditEntryDao auditEntryDao;

    /**
     * Base of the channel version links, taken from the irt.front-end-url property.
     */
    private final String frontendUrl;

    public PiModuleManagementReportBuilder(
        AgentDao agentDao,
        IntegrationObjectDao integrationObjectDao,
        TrackedObjectDao trackedObjectDao,
        AuditEntryDao auditEntryDao,
        @Value("${irt.front-end-url}") String frontendUrl
    ) {
        this.agentDao = agentDao;
        this.integrationObjectDao = integrationObjectDao;
        this.trackedObjectDao = trackedObjectDao;
        this.auditEntryDao = auditEntryDao;
        this.frontendUrl = frontendUrl;
    }

    /**
     * The order of steps matters. The integration objects must be loaded first, because their
     * tracked object groups choose which audit entries are searched and their titles filter the
     * related names. Example file name for system id "PI1": "PI1_modules-management-report_" plus
     * the 14-digit timestamp and ".csv".
     */
    public ModuleManagementReport buildReport(BuildModuleManagementReportRequest request, String organizationId) {
        boolean batchMode = false;

        Agent agent = loadAgent(request, organizationId, batchMode);
        List<IntegrationObject> integrationObjectsFromTheRequestFilter =
            loadIntegrationObjectsFromRequest(request, organizationId, batchMode);

        List<AuditEntry> piModuleManagementAuditEntries =
            loadPiModuleManagementAuditEntries(
                request, integrationObjectsFromTheRequestFilter, organizationId, batchMode
            );

        Map<String, TrackedObject> channelTrackedObjectsBeforeUpdate =
            loadChannelTrackedObjectsBeforeUpdate(
                piModuleManagementAuditEntries, organizationId, batchMode
            );

        byte[] csvReport = buildCsvReportFromAuditEntries(
            piModuleManagementAuditEntries,
            integrationObjectsFromTheRequestFilter.stream().map(IntegrationObject::getTitle).collect(Collectors.toSet()),
            channelTrackedObjectsBeforeUpdate
        );

        return new ModuleManagementReport(
            agent.getSystemId(),
            String.format(
                "%s_modules-management-report_%s.csv",
                agent.getSystemId(),
                FILE_NAME_DATE_FORMAT.format(new Date())
            ),
            csvReport
        );
    }

    /**
     * Collects the channel version id stored in each entry's event data and loads those versions
     * in one search, keyed by id. An entry without event data throws here.
     */
    private Map<String, TrackedObject> loadChannelTrackedObjectsBeforeUpdate(
        List<AuditEntry> piModuleManagementAuditEntries,
        String organizationId,
        boolean batchMode
    ) {
        List<String> channelTrackedObjectIdsBeforeUpdate =
            piModuleManagementAuditEntries.stream()
                .map(auditEntry -> auditEntry.getDeserializedAdditionalData().getPiModuleManagementAuditEventData().getChannelTrackedObjectIdBeforeUpdate())
                .collect(Collectors.toList());

        return trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId)
                .trackedObjectIds(channelTrackedObjectIdsBeforeUpdate)
                .build(),
            batchMode
        ).stream().collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
    }

    private byte[] buildCsvReportFromAuditEntries(
        List<AuditEntry> piModuleManagementAuditEntries,
        Set<String> integrationObjectNamesToInclude,
        Map<String, TrackedObject> channelTrackedObjectsBeforeUpdate
    ) {
        // The output is the separator line, one header line of eight columns, and then one line
        // per entry.
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);

        csvReportBuilder.append("Channel")
            .append(";")
            .append("Direction")
            .append(";")
            .append("Adapter type")
            .append(";")
            .append("Action date")
            .append(";")
            .append("Action")
            .append(";")
            .append("Processed by")
            .append(";")
            .append("Version after update")
            .append(";")
            .append("Related Integration objects")
            .append("\n");

        // Rows follow the order of the list, which is newest first.
        for (AuditEntry auditEntry : piModuleManagementAuditEntries) {
            List<Object> valuesList = getValuesForCsvReport(
                auditEntry, integrationObjectNamesToInclude, channelTrackedObjectsBeforeUpdate
            );
            // Only the last two values go through wrapValueByDoubleQuotesIfNeeds, and the others
            // are joined as they are. StringUtils.join writes a null value as an empty field.
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }

        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns eight values in header order: channel, direction, adapter type, formatted creation
     * date, event title, creator, version link and related objects.
     */
    private List<Object> getValuesForCsvReport(
        AuditEntry auditEntry,
        Set<String> integrationObjectNamesToInclude,
        Map<String, TrackedObject> channelTrackedObjectsBeforeUpdate
    ) {
        List<Object> valuesList = new ArrayList<>();

        PiModuleManagementAuditEventData piModuleManagementAuditEventData =
            auditEntry.getDeserializedAdditionalData().getPiModuleManagementAuditEventData();

        valuesList.add(piModuleManagementAuditEventData.getChannelName());
        valuesList.add(piModuleManagementAuditEventData.getChannelDirection());
        valuesList.add(piModuleManagementAuditEventData.getAdapterType());
        valuesList.add(CsvReportService.formatDate(auditEntry.getCreationDate()));
        valuesList.add(auditEntry.getEventName().getTitle());
        valuesList.add(auditEntry.getCreatedBy());
        // If the recorded version is not in the map, createLinkToChannelVersionAfterUpdate gets
        // null and the cell is empty.
        valuesList.add(
            CsvReportService.wrapValueByDoubleQuotesIfNeeds(
                createLinkToChannelVersionAfterUpdate(
                    channelTrackedObjectsBeforeUpdate.get(piModuleManagementAuditEventData.getChannelTrackedObjectIdBeforeUpdate())),
                true
            )
        );

        // Example: with related names [ICO_A, SA_B] and include set {ICO_A}, the cell is "ICO_A".
        // With an empty include set, it is "ICO_A, SA_B".
        valuesList.add(
            CsvReportService.wrapValueByDoubleQuotesIfNeeds(
                piModuleManagementAuditEventData
                    .getRelatedIcoOrSaOrRaObjectNames()
                    .stream()
                    .filter(
                        objectName -> integrationObjectNamesToInclude.isEmpty() || integrationObjectNamesToInclude.contains(objectName)
                    )
                    .collect(Collectors.joining(", ")
                    ),
                true
            )
        );
        return valuesList;
    }

    /**
     * Links to the next version when one is recorded, and otherwise to the recorded version
     * itself. For example, nextVersionId v2 gives "<front-end-url>/index.html#/ctt/v2", while a
     * null nextVersionId uses the version's own id.
     */
    private String createLinkToChannelVersionAfterUpdate(TrackedObject channelTrackedObjectBeforeUpdate) {
        if (channelTrackedObjectBeforeUpdate == null) {
            return "";
        }
        String channelTrackedObjectIdAfterUpdate =
            channelTrackedObjectBeforeUpdate.getNextVersionId() != null ?
                channelTrackedObjectBeforeUpdate.getNextVersionId() :
                channelTrackedObjectBeforeUpdate.getId();
        return String.format("%s/index.html#/ctt/%s", frontendUrl, channelTrackedObjectIdAfterUpdate);
    }

    /**
     * The agent is looked up within the organization, so an id from another organization fails
     * like a missing one. Both a missing agent and a non-PI agent throw IllegalArgumentException.
     */
    private Agent loadAgent(BuildModuleManagementReportRequest request, String organizationId, boolean batchMode) {
        Agent agent = agentDao.getByIdAndOrganizationId(request.getAgentId(), organizationId, batchMode);
        if (agent == null) {
            throw new IllegalArgumentException("Agent not found by id " + request.getAgentId());
        }
        if (!agent.getPlatform().isPi()) {
            throw new IllegalArgumentException("Agent in request is not PI agent");
        }
        return agent;
    }

    private List<IntegrationObject> loadIntegrationObjectsFromRequest(
        BuildModuleManagementReportRequest request,
        String organizationId,
        boolean batchMode
    ) {
        // initObjectData is requested because
        // prepareEntityIdsForPiModuleManagementAuditEntriesSearchCriteria reads each object's pro
        // integration object data.
        return integrationObjectDao.searchByCriteria(
            IntegrationObjectSearchCriteria.builder(organizationId)
                .agentId(request.getAgentId())
                .integrationObjectIds(request.getIntegrationObjectIds())
                .initObjectData(true)
                .build(),
            batchMode
        );
    }

    private List<AuditEntry> loadPiModuleManagementAuditEntries(
        BuildModuleManagementReportRequest request,
        List<IntegrationObject> integrationObjectsFromTheRequestFilter,
        String organizationId,
        boolean batchMode
    ) {
        // PI_MODULE_MANAGEMENT is the only event type requested, and its name set is left null.
        Map<EventType, Set<EventName>> eventTypesFilter = new HashMap<>();
        eventTypesFilter.put(EventType.PI_MODULE_MANAGEMENT, null);

        AuditEntrySearchCriteria auditEntrySearchCriteria =
            AuditEntrySearchCriteria.builder(organizationId)
                .eventTypeAndNames(eventTypesFilter)
                .entityIds(
                    prepareEntityIdsForPiModuleManagementAuditEntriesSearchCriteria(
                        request, integrationObjectsFromTheRequestFilter, organizationId, batchMode
                    )
                )
                                    .entityTypes(
                                        prepareEntityTypesForPiModuleManagementAuditEntriesSearchCriteria(
                                            request
                                        )
                )
                .build();
        // Sorted by creation date, newest first, after the search.
        return auditEntryDao.searchByCriterias(Collections.singletonList(auditEntrySearchCriteria), batchMode)
                         .stream()
                .sorted(Comparator.comparing(AuditEntry::getCreationDate).reversed())
                .collect(Collectors.toList());
    }

    /**
     * With no integration object ids in the request, the search uses the agent id alone. This
     * matches the AGENT link every channel audit entry gets. Otherwise each object's tracked
     * object id is turned into its group id. If no group is found, IllegalStateException is thrown
     * instead of searching with an empty set.
     */
    private Set<String> prepareEntityIdsForPiModuleManagementAuditEntriesSearchCriteria(
        BuildModuleManagementReportRequest request,
        List<IntegrationObject> integrationObjectsFromTheRequestFilter,
        String organizationId,
        boolean batchMode
    ) {
        if (CollectionUtils.isEmpty(request.getIntegrationObjectIds())) {
            return SetUtils.hashSet(request.getAgentId());
        }
        List<String> trackedObjectIds = integrationObjectsFromTheRequestFilter.stream()
            .map(integrationObject -> integrationObject.getProIntegrationObjectData()
                .getDeserializedAdditionalData().getTrackedObjectId())
            .collect(Collectors.toList());

        Set<String> trackedObjectGroupIds =
            trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(organizationId)
                                           .trackedObjectIds(trackedObjectIds)
                                           .build(),
                batchMode
            ).stream().map(TrackedObject::getGroupId).collect(Collectors.toSet());

        if (trackedObjectGroupIds.isEmpty()) {
            throw new IllegalStateException(
                String.format(
                    "Couldn't find tracked object group ids by specified integration object ids filter: %s",
                    request.getIntegrationObjectIds()
                )
            );
        }

        return trackedObjectGroupIds;
    }

    /**
     * Uses the same emptiness test as the entity id step, so the types stay in step with the ids:
     * AGENT for the agent id and TRACKED_OBJECT_GROUP for group ids.
     */
    private Set<EntityType> prepareEntityTypesForPiModuleManagementAuditEntriesSearchCriteria(
        BuildModuleManagementReportRequest request
    ) {
        if (CollectionUtils.isEmpty(request.getIntegrationObjectIds())) {
            return SetUtils.hashSet(
                EntityType.AGENT
            );
        }
        return SetUtils.hashSet(
            EntityType.TRACKED_OBJECT_GROUP
        );
    }
}
