/*
 * Turns integration objects into rows of a landscape overview sheet written through
 * MigrationReportExcelWriter. Each object first gets its common columns: system, type, running
 * number, name, scenario type, test cases, migrated flag, and sender channel data. The object is
 * then expanded into one row per receiver and, where known, per operation mapping.
 * Receiver-determination objects are resolved through their DualStackData (sender agreement,
 * receiver agreements, interface determinations); every other object is resolved through its
 * deserialized additional data. Operation mappings are enriched by walking injected lookup maps
 * down to mapping programs, function libraries, imported archives, function modules and external
 * messages and definitions, and tags and message statistics are added along the way. The
 * constructor-supplied maps are only read here, and the writer's row counter decides whether one
 * plain row must still be written for an object.
 */
package com.garravan.irt.devops.pitocpimigration.report;

import com.garravan.commons.Utils;
import com.garravan.integration.directory.dto.ChannelProperty;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegerProperty;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.InterfaceDetermination;
import com.garravan.integration.directory.dto.InterfaceDeterminationRule;
import com.garravan.integration.directory.dto.MappingParameters;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.dto.RestrictedGenericProperty;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.PiObjectShortInfo;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.dto.DualStackData;
import com.garravan.irt.devops.pitocpimigration.dto.ReceiverData;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationOverviewItem;
import com.garravan.irt.devops.pitocpimigration.utils.MessageStatisticsOverviewCollector;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationOverviewReportColumn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless between calls apart from the shared writer. Every lookup map is supplied by the caller
 * already filled, and each public generate method may be called with a whole list, which is
 * processed in list order.
 */
public class PiLandscapeReportGenerator {

    private static final Logger log = LoggerFactory.getLogger(PiLandscapeReportGenerator.class);

    private final MessageStatisticsOverviewCollector messageStatisticsOverviewCollector;
    /**
     * Message statistics rows per agent id. The whole map is handed to
     * MessageStatisticsOverviewCollector, which picks the matching statistics for the row being
     * built.
     */
    private final Map<String, List<Map<String, String>>> agentIdToMessageStatisticsMap;
    /**
     * Keyed by the PI object id of a receiver-determination object. A missing entry leaves that
     * object without sender and receiver columns.
     */
    private final Map<String, DualStackData> receiverDeterminationIdToDualStackData;
    /**
     * Per agent, maps an interface determination name (the string form of its MessageHeaderID) to
     * the tracked object id. That id is the key into
     * icoOrInterfaceDeterminationIdToOperationMappings.
     */
    private final Map<String, Map<String, String>> agentIdToInterfaceDeterminationNameToTrackedObjectIdMap;
    /**
     * Per agent, maps an operation mapping name to its TrackedObject. An operation mapping whose
     * name is absent here gets no row of its own in the per-mapping loop.
     */
    private final Map<String, Map<String, TrackedObject>> agentIdToOperationMappingNameToTrackedObject;
    /**
     * Keyed by the tracked object id of either an ICO or an interface determination, giving the
     * operation mappings reached from it.
     */
    private final Map<String, List<TrackedObjectShortInfo>> icoOrInterfaceDeterminationIdToOperationMappings;
    /**
     * First link of the dependency chain walked per operation mapping: operation mapping id to
     * mapping programs, then program to function libraries, archives, function modules and
     * external messages.
     */
    private final Map<String, List<TrackedObjectShortInfo>> operationMappingIdToMappingPrograms;
    private final Map<String, List<TrackedObjectShortInfo>> mappingProgramIdToFunctionLibraries;
    private final Map<String, List<TrackedObjectShortInfo>> functionLibraryIdToImportedArchives;
    /**
     * Archive programs found among the mapping programs themselves contribute their own imports
     * through this map, in addition to the imports of the function libraries.
     */
    private final Map<String, List<TrackedObjectShortInfo>> archiveProgramIdToImportedArchives;
    private final Map<String, List<TrackedObjectShortInfo>> mappingProgramIdToFunctionModules;
    private final Map<String, List<TrackedObjectShortInfo>> mappingProgramIdToExternalMessages;
    private final Map<String, List<TrackedObjectShortInfo>> externalMessageIdToExternalDefinitions;
    /**
     * Tags attached through object groups, looked up by the groupId of each design-time object
     * (operation mappings, programs, libraries, archives, modules, messages, definitions).
     */
    private final Map<String, List<String>> trackedObjectGroupIdToTagNames;
    /**
     * Tags attached to configuration objects, looked up by a key of agent id, tracked object type
     * and a name string. The name formats used for parties, systems, components and channels are
     * built in the collectTags methods below.
     */
    private final Map<TagToTrackedObjectGroupLink.TrackedObjectKey, List<String>> trackedObjectKeyToTagNames;
    /**
     * Shared row sink. Its overview row counter is read before and after each object to detect
     * whether any row was written.
     */
    private final MigrationReportExcelWriter reportWriter;

    /**
     * Numbers the rows from 1 in list order. An item counts as migrated exactly when it already
     * carries a CPI iflow, so the MIGRATED column is always filled with Yes or No here.
     */
    public void generatePiLandscapeOverviewFromMigrationOverviewItems(List<MigrationOverviewItem> migrationOverviewItems) {
        for (int i = 0; i < migrationOverviewItems.size(); i++) {
            MigrationOverviewItem migrationOverviewItem = migrationOverviewItems.get(i);
            addDataToPiLandscapeSheet(
                migrationOverviewItem.getPiIntegrationObject(),
                migrationOverviewItem.getPiObjectData(),
                migrationOverviewItem.getPiTestCases(),
                migrationOverviewItem.getCpiIflow() != null,
                i + 1
            );
        }
    }

    /**
     * Passes null as the migrated flag, so the MIGRATED column stays empty for these rows; the
     * running number still starts at 1.
     */
    public void generatePiLandscapeOverviewFromPiIntegrationObjects(List<IntegrationObject> integrationObjects) {
        for (int i = 0; i < integrationObjects.size(); i++) {
            IntegrationObject integrationObject = integrationObjects.get(i);
            addDataToPiLandscapeSheet(
                new PiObjectShortInfo(integrationObject),
                integrationObject.getProIntegrationObjectData(),
                integrationObject.getAgentTestCasesCount(),
                null,
                i + 1
            );
        }
    }

    /**
     * Builds the shared columns for one PI object, then delegates to the receiver-based or the
     * mapping-only row builder. At least one row is produced per object: if neither builder wrote
     * anything, a single row with the shared columns is emitted at the end.
     */
    private void addDataToPiLandscapeSheet(
        PiObjectShortInfo piObjectShortInfo,
        ProIntegrationObjectData piObjectData,
        int piTestCases,
        Boolean migratedToCpi,
        int icoNumber
    ) {
        String agentId = piObjectShortInfo.getAgentId();

        String scenarioId = piObjectData.getScenarioId();
        // May be null; in that case the SCENARIO_TYPE column is simply left out.
        ProcessingType scenarioType = piObjectData.getDeserializedAdditionalData().getScenarioProcessingType();

        // Snapshot of the writer's counter, compared after the row builders run to find out
        // whether they wrote anything.
        int insertedRows = reportWriter.getOverviewRowCounter();

        // EnumMap keeps the columns in enum declaration order and rejects null keys; null values
        // are allowed, so absent getters just leave empty cells.
        Map<MigrationOverviewReportColumn, String> overviewValues = new EnumMap<>(MigrationOverviewReportColumn.class);

        IntegrationObjectType objectType = piObjectShortInfo.getObjectType();

        overviewValues.put(MigrationOverviewReportColumn.SAP_SYSTEM, piObjectShortInfo.getAgentSystemId());
        overviewValues.put(MigrationOverviewReportColumn.TYPE, objectType.getShortTitle());
        overviewValues.put(MigrationOverviewReportColumn.NUMBER, String.valueOf(icoNumber));
        overviewValues.put(MigrationOverviewReportColumn.PI_OBJECT, piObjectShortInfo.getName());
        if (scenarioType != null) {
            overviewValues.put(MigrationOverviewReportColumn.SCENARIO_TYPE, scenarioType.toString());
        }
        overviewValues.put(MigrationOverviewReportColumn.PI_TEST_CASES, String.valueOf(piTestCases));
        // A null flag (landscape built from raw integration objects) leaves the column unset
        // rather than writing "No".
        if (migratedToCpi != null) {
            overviewValues.put(MigrationOverviewReportColumn.MIGRATED, migratedToCpi ? "Yes" : "No");
        }

        // Only receiver-determination objects use dual-stack data; for all other types this stays
        // null and the builders read the object's own additional data instead.
        DualStackData dualstackData = null;
        if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(objectType)) {
            dualstackData = receiverDeterminationIdToDualStackData.get(piObjectShortInfo.getId());
        }

        Map<MigrationOverviewReportColumn, String> senderChannelsData = prepareSenderChannelsData(dualstackData, piObjectShortInfo, piObjectData);
        overviewValues.putAll(senderChannelsData);

        // An empty list here means either no dual-stack data, no outbound processing, or no
        // receiver channels; in all these cases the mapping-only path below is taken.
        List<ReceiverData> receiverDataList = getDataForEachReceiver(dualstackData, piObjectShortInfo, piObjectData);
        if (CollectionUtils.isNotEmpty(receiverDataList)) {
            for (ReceiverData receiverData : receiverDataList) {
                // Each receiver works on its own copy, so the receiver, mapping and statistics
                // columns of one receiver cannot leak into the next receiver's rows. The sender
                // and common columns are shared by all copies.
                Map<MigrationOverviewReportColumn, String> overviewValuesCopy = new HashMap<>(overviewValues);
                addRowForEachReceiverAndOperationMapping(overviewValuesCopy, receiverData, objectType, agentId, scenarioId, scenarioType);
            }
        } else {
            addRowForEachOperationMapping(piObjectShortInfo, piObjectData, overviewValues);
        }
        // Example: an ICO with two receivers, each having one known operation mapping, moves the
        // counter by two, so nothing more is written. An ICO whose mappings are all missing from
        // the per-agent lookup moves it by zero, and this single row with only the shared and
        // sender columns is written instead.
        if (insertedRows == reportWriter.getOverviewRowCounter()) {
            reportWriter.createOverviewRow(overviewValues);
        }
    }

    /**
     * Fills the receiver columns, works out the operation mapping items for this receiver, then
     * writes one row per operation mapping found in the per-agent tracked-object lookup. If there
     * are no items at all, it writes one receiver-only row. The map passed in is the caller's
     * private copy and is overwritten column by column between rows.
     */
    private void addRowForEachReceiverAndOperationMapping(Map<MigrationOverviewReportColumn, String> overviewValues,
                                                          ReceiverData receiverData,
                                                          IntegrationObjectType objectType,
                                                          String agentId,
                                                          String scenarioId,
                                                          ProcessingType scenarioType) {
        overviewValues.put(MigrationOverviewReportColumn.RECEIVER_PARTY, receiverData.getPartyID());
        overviewValues.put(MigrationOverviewReportColumn.RECEIVER_SYSTEM, receiverData.getReceiverSystem());
        overviewValues.put(MigrationOverviewReportColumn.RECEIVER_CHANNEL, receiverData.getReceiverChannel());
        overviewValues.put(MigrationOverviewReportColumn.RECEIVER_TYPE, receiverData.getReceiverType());
        overviewValues.put(MigrationOverviewReportColumn.RECEIVER_MODULES, receiverData.getReceiverModules());
        overviewValues.put(MigrationOverviewReportColumn.RECEIVER_MESSAGE_PROTOCOL, receiverData.getMessageProtocol());
        overviewValues.put(MigrationOverviewReportColumn.RECEIVER_TRANSPORT_PROTOCOL, receiverData.getTransportProtocol());
        overviewValues.put(MigrationOverviewReportColumn.RECEIVER_ADAPTER_CONFIGURATION, receiverData.getAdapterConfiguration());

        // Collects the tags of the receiver party, system, component and channel first. The same
        // set then grows with interface-determination and design-object tags as mappings are
        // processed.
        Set<String> receiverTagNames = new HashSet<>();
        collectTagsForReceiverIntegrationDirectoryObjects(receiverTagNames, agentId, receiverData);

        // An unknown agent yields empty maps, so the receiver still gets its row but no operation
        // mapping details.
        Map<String, String> interfaceDeterminationNameToTrackedObjectIdMap = agentIdToInterfaceDeterminationNameToTrackedObjectIdMap.getOrDefault(agentId, Collections.emptyMap());
        Map<String, TrackedObject> operationMappingNameToTrackedObject = agentIdToOperationMappingNameToTrackedObject.getOrDefault(agentId, Collections.emptyMap());
        List<ReceiverData.OperationMappingItem> operationMappingItems;
        // Receiver determinations carry only interface determination names. The operation mapping
        // items are therefore built here from the tracked objects reached through those names,
        // instead of coming from the receiver data.
        if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(objectType)) {
            operationMappingItems = new ArrayList<>();
            for (String interfaceDeterminationName : CollectionUtils.emptyIfNull(receiverData.getInterfaceDeterminationNames())) {
                // Tags are collected before the id check, so an interface determination that has
                // no tracked object still contributes its tags to the receiver row.
                collectTagsForInterfaceDetermination(receiverTagNames, agentId, interfaceDeterminationName);
                String interfaceDeterminationTrackedObjectId = interfaceDeterminationNameToTrackedObjectIdMap.get(interfaceDeterminationName);
                if (interfaceDeterminationTrackedObjectId == null) {
                    continue;
                }
                List<TrackedObjectShortInfo> operationMappingsForInterfaceDetermination = icoOrInterfaceDeterminationIdToOperationMappings.getOrDefault(
                    interfaceDeterminationTrackedObjectId,
                    Collections.emptyList()
                );
                for (TrackedObjectShortInfo operationMapping : operationMappingsForInterfaceDetermination) {
                    String operationMappingName = operationMapping.getName();
                    List<TrackedObjectShortInfo> mappingPrograms = operationMappingIdToMappingPrograms.getOrDefault(operationMapping.getId(), Collections.emptyList());

                    ReceiverData.OperationMappingItem operationMappingItem = new ReceiverData.OperationMappingItem();
                    operationMappingItem.setName(operationMappingName);
                    operationMappingItem.setMappingPrograms(mappingPrograms);

                    // Multiplicity is known only when the mapping has a tracked object under the
                    // same name. Such mappings are also the only ones that produce rows later.
                    TrackedObject operationMappingTrackedObject = operationMappingNameToTrackedObject.get(operationMappingName);
                    if (operationMappingTrackedObject != null) {
                        operationMappingItem.setMultiplicity(operationMappingTrackedObject.getDeserializedAdditionalData().getMultiplicity());
                    }

                    operationMappingItems.add(operationMappingItem);
                }
            }
        } else {
            // For ICO-style objects the items were already built from the interface rules in
            // enrichReceiverDataWithOperationsAndInterfaceInfo. They are completed in place here
            // with multiplicity, mapping programs and readable parameter strings.
            operationMappingItems = receiverData.getOperationMappingItems();
            for (ReceiverData.OperationMappingItem operationMappingItem : operationMappingItems) {
                // Stays empty when the mapping is unknown, so every non-primitive parameter then
                // falls back to its raw type in defineOperationMappingParameterType.
                Map<String, TrackedObject.OperationMappingParameter> operationMappingParameterMap = Collections.emptyMap();
                TrackedObject operationMappingTrackedObject = operationMappingNameToTrackedObject.get(operationMappingItem.getName());
                if (operationMappingTrackedObject != null) {
                    // Indexes the tracked object's declared parameters by name, so each configured
                    // parameter value can be matched to its declaration below.
                    operationMappingParameterMap = Utils.buildIdToObjectMap(
                        operationMappingTrackedObject.getDeserializedAdditionalData().getOperationMappingParameters(),
                        TrackedObject.OperationMappingParameter::getName
                    );
                    operationMappingItem.setMultiplicity(operationMappingTrackedObject.getDeserializedAdditionalData().getMultiplicity());
                    // Mapping programs are looked up by the tracked object's id, not by the
                    // mapping name.
                    List<TrackedObjectShortInfo> mappingPrograms = operationMappingIdToMappingPrograms.getOrDefault(operationMappingTrackedObject.getId(), Collections.emptyList());
                    operationMappingItem.setMappingPrograms(mappingPrograms);
                }
                for (ReceiverData.OperationMappingParameterWithValue operationMappingParameterWithValue : operationMappingItem.getOperationMappingParameters()) {
                    // The type strings come from enrichReceiverDataWithOperationsAndInterfaceInfo:
                    // integer and string parameters print as "name = value", while the "channel"
                    // type takes its label from the declared parameter. Example: a channel
                    // parameter "Target" with value "CH1" whose declaration has adapter metadata
                    // type "HTTP" becomes "Target (HTTP) = CH1".
                    switch (operationMappingParameterWithValue.getType()) {
                        case "xsd:integer":
                        case "xsd:string":
                            operationMappingItem.getOperationMappingParameterHumanReadableStrings().add(
                                String.format("%s = %s", operationMappingParameterWithValue.getName(), operationMappingParameterWithValue.getValue())
                            );
                            break;
                        default:
                            TrackedObject.OperationMappingParameter trackedObjectParameter = operationMappingParameterMap.get(operationMappingParameterWithValue.getName());
                            String type = defineOperationMappingParameterType(operationMappingParameterWithValue, trackedObjectParameter);

                            operationMappingItem.getOperationMappingParameterHumanReadableStrings().add(
                                String.format("%s (%s) = %s", operationMappingParameterWithValue.getName(), type, operationMappingParameterWithValue.getValue())
                            );
                    }
                }
            }
        }

        // No operation mapping at all: one row with receiver data, statistics and receiver tags
        // only.
        if (operationMappingItems.isEmpty()) {
            addMessageStatisticsToOverviewValues(overviewValues, receiverData, objectType, agentId, scenarioId, scenarioType);
            overviewValues.put(MigrationOverviewReportColumn.RECEIVER_TAGS, StringUtils.join(receiverTagNames, "\r\n"));

            reportWriter.createOverviewRow(overviewValues);
            return;
        }

        // The tag set is not reset between iterations, so each row's RECEIVER_TAGS holds the tags
        // of this receiver and of every mapping processed so far for it. The mapping columns are
        // reassigned on every iteration.
        for (ReceiverData.OperationMappingItem operationMappingItem : operationMappingItems) {
            TrackedObject operationMapping = operationMappingNameToTrackedObject.get(operationMappingItem.getName());
            // Items without a tracked object are skipped. If every item is skipped, no row is
            // written here and the caller's single-row step takes over.
            if (operationMapping == null) {
                continue;
            }

            List<TrackedObjectShortInfo> mappingPrograms = operationMappingItem.getMappingPrograms();
            // Dependency expansion: function libraries and function modules hang off the mapping
            // programs, imported archives off both the libraries and any archive programs, and
            // external definitions off the external messages.
            List<TrackedObjectShortInfo> functionLibraries = getFunctionLibraries(mappingPrograms);
            Set<TrackedObjectShortInfo> importedArchives = getImportedArchives(mappingPrograms, functionLibraries);
            Set<TrackedObjectShortInfo> functionModules = getFunctionModules(mappingPrograms);
            List<TrackedObjectShortInfo> externalMessages = getExternalMessages(mappingPrograms);
            List<TrackedObjectShortInfo> externalDefinitions = getExternalDefinitions(externalMessages);

            overviewValues.put(MigrationOverviewReportColumn.OPERATION_MAPPING_NAME, replaceSwcIdWithName(operationMapping));
            overviewValues.put(MigrationOverviewReportColumn.OPERATION_MAPPING_CONTENT, buildCellValue(mappingPrograms));
            overviewValues.put(MigrationOverviewReportColumn.FUNCTION_LIBRARIES, buildCellValue(functionLibraries));
            overviewValues.put(MigrationOverviewReportColumn.IMPORTED_ARCHIVES, buildCellValue(importedArchives));
            overviewValues.put(MigrationOverviewReportColumn.MAPPING_CHALLENGES, buildMappingChallengesCellValue(operationMappingItem, functionModules));
            // Runs after the mapping columns are set, because the collector receives the current
            // column values when filtering statistics.
            addMessageStatisticsToOverviewValues(overviewValues, receiverData, objectType, agentId, scenarioId, scenarioType);

            collectTagsForESRObjects(receiverTagNames, operationMapping, mappingPrograms, functionLibraries, importedArchives, functionModules, externalMessages, externalDefinitions);
            overviewValues.put(MigrationOverviewReportColumn.RECEIVER_TAGS, StringUtils.join(receiverTagNames, "\r\n"));

            reportWriter.createOverviewRow(overviewValues);
        }
    }

    /**
     * Picks the label shown in brackets for a non-primitive parameter. With no declaration it uses
     * the configured type (for example "channel"). Otherwise a non-empty adapter metadata type
     * wins over the declared element type.
     */
    private String defineOperationMappingParameterType(
        ReceiverData.OperationMappingParameterWithValue operationMappingParameterWithValue,
        TrackedObject.OperationMappingParameter trackedObjectParameter) {
        if (trackedObjectParameter == null) {
            return operationMappingParameterWithValue.getType();
        }

        if (StringUtils.isNotEmpty(trackedObjectParameter.getAdapterMetadataType())) {
            return trackedObjectParameter.getAdapterMetadataType();
        } else {
            return trackedObjectParameter.getElementType();
        }
    }

    /**
     * Asks the collector for the statistics matching this row. If it finds some, the eight
     * message-state columns are copied from it, using each column's name as the key. If nothing
     * matches, these columns keep whatever value the map already holds.
     */
    private void addMessageStatisticsToOverviewValues(Map<MigrationOverviewReportColumn, String> overviewValues,
                                                      ReceiverData receiverData,
                                                      IntegrationObjectType objectType,
                                                      String agentId,
                                                      String scenarioId,
                                                      ProcessingType scenarioType) {
        Optional<Map<String, String>> messageStatistics = messageStatisticsOverviewCollector.filterMessageStatistics(
            agentIdToMessageStatisticsMap, overviewValues, agentId, scenarioId, objectType, scenarioType, receiverData);
        if (messageStatistics.isPresent()) {
            Map<String, String> stats = messageStatistics.get();
            overviewValues.put(MigrationOverviewReportColumn.SYSTEM_ERROR, stats.get(MigrationOverviewReportColumn.SYSTEM_ERROR.getColumnName()));
            overviewValues.put(MigrationOverviewReportColumn.WAITING, stats.get(MigrationOverviewReportColumn.WAITING.getColumnName()));
            overviewValues.put(MigrationOverviewReportColumn.TO_BE_DELIVERED, stats.get(MigrationOverviewReportColumn.TO_BE_DELIVERED.getColumnName()));
            overviewValues.put(MigrationOverviewReportColumn.DELIVERING, stats.get(MigrationOverviewReportColumn.DELIVERING.getColumnName()));
            overviewValues.put(MigrationOverviewReportColumn.HOLDING, stats.get(MigrationOverviewReportColumn.HOLDING.getColumnName()));
            overviewValues.put(MigrationOverviewReportColumn.COPIED, stats.get(MigrationOverviewReportColumn.COPIED.getColumnName()));
            overviewValues.put(MigrationOverviewReportColumn.SUCCESSFUL, stats.get(MigrationOverviewReportColumn.SUCCESSFUL.getColumnName()));
            overviewValues.put(MigrationOverviewReportColumn.CANCELED_WITH_ERRORS, stats.get(MigrationOverviewReportColumn.CANCELED_WITH_ERRORS.getColumnName()));
        }
    }

    /**
     * Resolves the sender channel (from the sender agreement for receiver determinations, from the
     * object's own additional data otherwise) and returns its columns in a separate map for the
     * caller to merge. With no sender channel the map is empty, and even the object's own tags are
     * not written.
     */
    private Map<MigrationOverviewReportColumn, String> prepareSenderChannelsData(DualStackData dualstackData, PiObjectShortInfo piObjectShortInfo, ProIntegrationObjectData proIntegrationObjectData) {
        Map<MigrationOverviewReportColumn, String> values = new EnumMap<>(MigrationOverviewReportColumn.class);
        ChannelInfo senderChannel = null;
        IntegrationObjectType objectType = piObjectShortInfo.getObjectType();
        if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(objectType)) {
            // A receiver determination without dual-stack data has no sender channel, so all
            // sender columns stay empty.
            if (dualstackData != null) {
                senderChannel = getSenderChannelForReceiverDetermination(dualstackData);
            }
        } else {
            ProIntegrationObjectData.AdditionalData deserializedAdditionalData = proIntegrationObjectData.getDeserializedAdditionalData();
            senderChannel = deserializedAdditionalData.getSenderChannel();
        }
        Set<String> senderTagNames = new HashSet<>();
        // Tags of the integration object itself are gathered up front, but they only reach a cell
        // if a sender channel is found.
        collectTagsForIntegrationObject(senderTagNames, piObjectShortInfo);
        if (senderChannel != null) {
            CommunicationChannelID senderChannelID = senderChannel.getChannelID();
            // Party, system, channel, type, protocols and the ID-based tags need the channel ID.
            // Modules and adapter configuration are still filled when the ID is missing.
            if (senderChannelID != null) {
                values.put(MigrationOverviewReportColumn.SENDER_PARTY, senderChannelID.getPartyID());
                values.put(MigrationOverviewReportColumn.SENDER_SYSTEM, senderChannelID.getComponentID());
                values.put(MigrationOverviewReportColumn.SENDER_CHANNEL, senderChannelID.getChannelID());
                values.put(MigrationOverviewReportColumn.SENDER_TYPE, senderChannel.getAdapterType().getTitle());
                values.put(MigrationOverviewReportColumn.SENDER_MESSAGE_PROTOCOL, senderChannel.getMessageProtocol());
                values.put(MigrationOverviewReportColumn.SENDER_TRANSPORT_PROTOCOL, senderChannel.getTransportProtocol());

                collectTagsForSenderIntegrationDirectoryObjects(senderTagNames, senderChannelID, piObjectShortInfo);
            }

            String senderModules = buildChannelModulesCellValue(senderChannel);
            values.put(MigrationOverviewReportColumn.SENDER_MODULES, senderModules);
            values.put(MigrationOverviewReportColumn.SENDER_ADAPTER_CONFIGURATION, buildAdapterConfigurationCellValue(senderChannel));

            values.put(MigrationOverviewReportColumn.SENDER_TAGS, StringUtils.join(senderTagNames, "\r\n"));
        }
        return values;
    }

    /**
     * Looks up tags for the object itself, keyed by agent, the tracked-object type corresponding
     * to its integration object type, and its name.
     */
    private void collectTagsForIntegrationObject(Set<String> senderTagNames, PiObjectShortInfo piObjectShortInfo) {
        senderTagNames.addAll(
            trackedObjectKeyToTagNames.getOrDefault(
                new TagToTrackedObjectGroupLink.TrackedObjectKey(
                    piObjectShortInfo.getAgentId(),
                    TrackedObjectType.getObjectTypeByIntegrationObjectType(piObjectShortInfo.getObjectType()),
                    piObjectShortInfo.getName()
                ),
                Collections.emptyList()
            )
        );
    }

    /**
     * Component and system tags use the key "party|component" with an empty party written as "",
     * so party null and component "BS_A" gives "|BS_A". The party lookup is skipped when there is
     * no party. The channel key uses the string form of the channel ID object.
     */
    private void collectTagsForSenderIntegrationDirectoryObjects(Set<String> senderTagNames, CommunicationChannelID senderChannelID, PiObjectShortInfo piObjectShortInfo) {
        if (StringUtils.isNotEmpty(senderChannelID.getPartyID())) {
            senderTagNames.addAll(
                trackedObjectKeyToTagNames.getOrDefault(
                    new TagToTrackedObjectGroupLink.TrackedObjectKey(piObjectShortInfo.getAgentId(), TrackedObjectType.PARTY, senderChannelID.getPartyID()),
                    Collections.emptyList()
                )
            );
        }
        senderTagNames.addAll(
            trackedObjectKeyToTagNames.getOrDefault(
                new TagToTrackedObjectGroupLink.TrackedObjectKey(
                    piObjectShortInfo.getAgentId(),
                    TrackedObjectType.COMPONENT,
                    String.format("%s|%s", StringUtils.defaultIfEmpty(senderChannelID.getPartyID(), ""), senderChannelID.getComponentID())
                ),
                Collections.emptyList()
            )
        );
        senderTagNames.addAll(
            trackedObjectKeyToTagNames.getOrDefault(
                new TagToTrackedObjectGroupLink.TrackedObjectKey(
                    piObjectShortInfo.getAgentId(),
                    TrackedObjectType.SYSTEM,
                    String.format("%s|%s", StringUtils.defaultIfEmpty(senderChannelID.getPartyID(), ""), senderChannelID.getComponentID())
                ),
                Collections.emptyList()
            )
        );
        senderTagNames.addAll(
            trackedObjectKeyToTagNames.getOrDefault(
                new TagToTrackedObjectGroupLink.TrackedObjectKey(piObjectShortInfo.getAgentId(), TrackedObjectType.CHANNEL, senderChannelID.toString()),
                Collections.emptyList()
            )
        );
    }

    /**
     * Interface determinations are keyed by the same name string that is used to find their
     * tracked object id.
     */
    private void collectTagsForInterfaceDetermination(Set<String> receiverTagNames, String agentId, String interfaceDeterminationName) {
        receiverTagNames.addAll(
            trackedObjectKeyToTagNames.getOrDefault(
                new TagToTrackedObjectGroupLink.TrackedObjectKey(agentId, TrackedObjectType.INTERFACE_DETERMINATION, interfaceDeterminationName),
                Collections.emptyList()
            )
        );
    }

    /**
     * Same key scheme as the sender side, except that the channel key is built explicitly.
     * Example: party "P1", system "S1", channel "C1" gives the keys "P1" (party), "P1|S1" (system
     * and component) and "P1|S1|C1" (channel).
     */
    private void collectTagsForReceiverIntegrationDirectoryObjects(Set<String> receiverTagNames, String agentId, ReceiverData receiverData) {
        if (StringUtils.isNotEmpty(receiverData.getPartyID())) {
            receiverTagNames.addAll(
                trackedObjectKeyToTagNames.getOrDefault(
                    new TagToTrackedObjectGroupLink.TrackedObjectKey(agentId, TrackedObjectType.PARTY, receiverData.getPartyID()),
                    Collections.emptyList()
                )
            );
        }
        receiverTagNames.addAll(
            trackedObjectKeyToTagNames.getOrDefault(
                new TagToTrackedObjectGroupLink.TrackedObjectKey(agentId, TrackedObjectType.SYSTEM,
                    String.format("%s|%s", StringUtils.defaultIfEmpty(receiverData.getPartyID(), ""), receiverData.getReceiverSystem())
                ),
                Collections.emptyList()
            )
        );
        receiverTagNames.addAll(
            trackedObjectKeyToTagNames.getOrDefault(
                new TagToTrackedObjectGroupLink.TrackedObjectKey(agentId, TrackedObjectType.COMPONENT,
                    String.format("%s|%s", StringUtils.defaultIfEmpty(receiverData.getPartyID(), ""), receiverData.getReceiverSystem())
                ),
                Collections.emptyList()
            )
        );
        receiverTagNames.addAll(
            trackedObjectKeyToTagNames.getOrDefault(
                new TagToTrackedObjectGroupLink.TrackedObjectKey(agentId, TrackedObjectType.CHANNEL,
                    String.format("%s|%s|%s", StringUtils.defaultIfEmpty(receiverData.getPartyID(), ""), receiverData.getReceiverSystem(), receiverData.getReceiverChannel())
                ),
                Collections.emptyList()
            )
        );
    }

    /**
     * Adds group-based tags for the operation mapping and every object derived from it; duplicates
     * collapse because the target is a set.
     */
    private void collectTagsForESRObjects(Set<String> receiverTagNames,
                                          TrackedObject operationMapping,
                                          List<TrackedObjectShortInfo> mappingPrograms,
                                          List<TrackedObjectShortInfo> functionLibraries,
                                          Set<TrackedObjectShortInfo> importedArchives,
                                          Set<TrackedObjectShortInfo> functionModules,
                                          List<TrackedObjectShortInfo> externalMessages,
                                          List<TrackedObjectShortInfo> externalDefinitions) {
        collectTagsForOperationMappingAndMappingPrograms(receiverTagNames, operationMapping.toTrackedObjectShortInfo(), mappingPrograms);
        collectTagsByGroupId(receiverTagNames, functionLibraries);
        collectTagsByGroupId(receiverTagNames, importedArchives);
        collectTagsByGroupId(receiverTagNames, functionModules);
        collectTagsByGroupId(receiverTagNames, externalMessages);
        collectTagsByGroupId(receiverTagNames, externalDefinitions);
    }

    private void collectTagsForOperationMappingAndMappingPrograms(Set<String> tagNames,
                                                                  TrackedObjectShortInfo operationMapping,
                                                                  List<TrackedObjectShortInfo> mappingPrograms) {
        // Wraps the single mapping so it can use the same collection-based lookup.
        collectTagsByGroupId(tagNames, Collections.singleton(operationMapping));
        collectTagsByGroupId(tagNames, mappingPrograms);
    }

    /**
     * Each object contributes the tags of its group; objects whose group has no tags add nothing.
     */
    private void collectTagsByGroupId(Set<String> tagNames, Collection<TrackedObjectShortInfo> trackedObjectShortInfoList) {
        for (TrackedObjectShortInfo trackedObjectShortInfo : trackedObjectShortInfoList) {
            tagNames.addAll(trackedObjectGroupIdToTagNames.getOrDefault(trackedObjectShortInfo.getGroupId(), Collections.emptyList()));
        }
    }

    /**
     * Returns one ReceiverData per receiver channel. Receiver determinations need dual-stack data,
     * and other objects need an outbound processing list. Without these an empty list is returned,
     * which sends the caller to the mapping-only path.
     */
    private List<ReceiverData> getDataForEachReceiver(DualStackData dualstackData,
                                                      PiObjectShortInfo piObjectShortInfo,
                                                      ProIntegrationObjectData proIntegrationObjectData
    ) {
        List<ReceiverData> receiverDataList = new ArrayList<>();
        IntegrationObjectType objectType = piObjectShortInfo.getObjectType();
        if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(objectType)) {
            if (dualstackData != null) {
                Map<IntegrationObject, InterfaceDetermination> receiverAgreementToInterfaceDeterminationMap = buildReceiverAgreementToInterfaceDeterminationMap(dualstackData);
                return prepareReceiverDataForReceiverDetermination(receiverAgreementToInterfaceDeterminationMap, dualstackData);
            } else {
                return receiverDataList;
            }
        } else {
            ProIntegrationObjectData.AdditionalData deserializedAdditionalData = proIntegrationObjectData.getDeserializedAdditionalData();
            Set<ChannelInfo> receiverChannelSet = deserializedAdditionalData.getReceiverChannels();
            List<OutboundProcessing> outboundProcessingList = deserializedAdditionalData.getOutboundProcessingList();
            if (outboundProcessingList == null) {
                return receiverDataList;
            }

            // Groups outbound processing by channel ID so each receiver channel can later find its
            // own entries with a plain map lookup. The lookup therefore relies on equal channel
            // IDs comparing equal. Collectors.groupingBy throws if an entry has no channel.
            Map<CommunicationChannelID, List<OutboundProcessing>> channelIdToOutboundProcessingsMap =
                outboundProcessingList.stream().collect(Collectors.groupingBy(OutboundProcessing::getCommunicationChannel));
            List<ReceiverInterfaces> receiverInterfacesList = deserializedAdditionalData.getReceiverInterfacesList();

            return prepareReceiverData(receiverChannelSet, receiverInterfacesList, channelIdToOutboundProcessingsMap);
        }
    }

    /**
     * One ReceiverData per receiver channel of every receiver agreement, in agreement order. Each
     * agreement is linked to at most one interface determination, so each ReceiverData carries
     * zero or one interface determination name.
     */
    private List<ReceiverData> prepareReceiverDataForReceiverDetermination(Map<IntegrationObject, InterfaceDetermination> receiverAgreementToInterfaceDeterminationMap,
                                                                           DualStackData dualStackData) {
        List<ReceiverData> receiverDataList = new ArrayList<>();
        for (IntegrationObject receiverAgreement : CollectionUtils.emptyIfNull(dualStackData.getReceiverAgreements())) {
            ProIntegrationObjectData receiverAgreementProIntegrationObjectData = (ProIntegrationObjectData) receiverAgreement.getConcreteObjectData(ProIntegrationObjectData.class);
            Set<ChannelInfo> receiverChannelSet = receiverAgreementProIntegrationObjectData.getDeserializedAdditionalData().getReceiverChannels();
            for (ChannelInfo channelInfo : CollectionUtils.emptyIfNull(receiverChannelSet)) {
                String channelID = channelInfo.getChannelID().getChannelID();
                String partyID = channelInfo.getChannelID().getPartyID();
                String componentID = channelInfo.getChannelID().getComponentID();
                String adapterType = channelInfo.getAdapterType().getTitle();

                List<String> interfaceDeterminationNames = new ArrayList<>();
                // Agreements are looked up by the same instances that were put into the map from
                // dualStackData's agreement list.
                InterfaceDetermination interfaceDetermination = receiverAgreementToInterfaceDeterminationMap.get(receiverAgreement);
                if (interfaceDetermination != null) {
                    // The name is the string form of the determination's MessageHeaderID. This is
                    // the same form that is looked up in
                    // agentIdToInterfaceDeterminationNameToTrackedObjectIdMap.
                    interfaceDeterminationNames.add(interfaceDetermination.getInterfaceDeterminationID().toString());
                }

                ReceiverData receiverData = new ReceiverData();
                receiverData.setPartyID(partyID);
                receiverData.setReceiverSystem(componentID);
                receiverData.setReceiverChannel(channelID);
                receiverData.setReceiverType(adapterType);
                receiverData.setReceiverModules(buildChannelModulesCellValue(channelInfo));
                receiverData.setAdapterConfiguration(buildAdapterConfigurationCellValue(channelInfo));
                receiverData.setMessageProtocol(channelInfo.getMessageProtocol());
                receiverData.setTransportProtocol(channelInfo.getTransportProtocol());
                receiverData.setInterfaceDeterminationNames(interfaceDeterminationNames);

                receiverDataList.add(receiverData);
            }
        }

        return receiverDataList;
    }

    /**
     * A null channel set yields no receivers. Each channel's ReceiverData is completed with the
     * interfaces and operation mapping items that its outbound processing leads to.
     */
    private List<ReceiverData> prepareReceiverData(Set<ChannelInfo> receiverChannelSet,
                                                   List<ReceiverInterfaces> receiverInterfacesList,
                                                   Map<CommunicationChannelID, List<OutboundProcessing>> channelIdToOutboundProcessingsMap) {
        List<ReceiverData> receiverDataList = new ArrayList<>();
        if (receiverChannelSet == null) {
            return receiverDataList;
        }
        for (ChannelInfo channelInfo : receiverChannelSet) {
            CommunicationChannelID channelID = channelInfo.getChannelID();

            ReceiverData receiverData = new ReceiverData();
            receiverData.setPartyID(channelID.getPartyID());
            receiverData.setReceiverSystem(channelID.getComponentID());
            receiverData.setReceiverChannel(channelID.getChannelID());
            receiverData.setReceiverType(channelInfo.getAdapterType().getTitle());
            receiverData.setReceiverModules(buildChannelModulesCellValue(channelInfo));
            receiverData.setAdapterConfiguration(buildAdapterConfigurationCellValue(channelInfo));
            receiverData.setMessageProtocol(channelInfo.getMessageProtocol());
            receiverData.setTransportProtocol(channelInfo.getTransportProtocol());

            enrichReceiverDataWithOperationsAndInterfaceInfo(receiverData, channelIdToOutboundProcessingsMap, receiverInterfacesList, channelID);

            receiverDataList.add(receiverData);
        }
        return receiverDataList;
    }

    /**
     * Works out the receiver interfaces and operation mapping items for one channel. Both lists
     * are attached before any early return, so ReceiverData always carries non-null lists,
     * possibly empty.
     */
    private void enrichReceiverDataWithOperationsAndInterfaceInfo(ReceiverData receiverData,
                                                                  Map<CommunicationChannelID, List<OutboundProcessing>> channelIdToOutboundProcessingsMap,
                                                                  List<ReceiverInterfaces> receiverInterfacesList,
                                                                  CommunicationChannelID channelID) {
        List<ReceiverData.OperationMappingItem> operationMappingItems = new ArrayList<>();
        List<DesignObjectID> receiverInterfaces = new ArrayList<>();

        List<OutboundProcessing> outboundProcessings = channelIdToOutboundProcessingsMap.get(channelID);
        receiverData.setReceiverInterfaces(receiverInterfaces);
        receiverData.setOperationMappingItems(operationMappingItems);
        // No outbound processing for this channel, or no receiver interface data: the receiver
        // keeps empty lists and later gets a row without mapping columns.
        if (outboundProcessings == null || receiverInterfacesList == null) {
            return;
        }

        for (OutboundProcessing outboundProcessing : outboundProcessings) {
            CommunicationComponentID receiverFromOutboundProcessing = outboundProcessing.getReceiver();
            DesignObjectID receiverInterfaceFromOutboundProcessing = outboundProcessing.getReceiverInterface();
            // Only receiver interface entries for the same receiver component as the outbound
            // processing are considered.
            List<ReceiverInterfaces> receiverInterfacesForOutbound = receiverInterfacesList.stream()
                .filter(receiverInterface -> receiverInterface.getReceiver().equals(receiverFromOutboundProcessing))
                .collect(Collectors.toList());

            Set<IntegratedConfigurationReceiverInterfaceRule> rules = new HashSet<>();

            for (ReceiverInterfaces receiverInterface : receiverInterfacesForOutbound) {
                // Keeps the rules that list the outbound processing's receiver interface. The set
                // drops a rule that is matched again through another entry or another outbound
                // processing step of this channel.
                rules.addAll(
                    receiverInterface
                        .getReceiverInterfaceRule()
                        .stream()
                        .filter(rule -> rule.getInterface().contains(receiverInterfaceFromOutboundProcessing))
                        .collect(Collectors.toSet())
                );
            }

            // All interfaces of the matched rules are taken, including other interfaces listed in
            // the same rule besides the one that matched.
            List<DesignObjectID> interfaces = rules
                .stream()
                .flatMap(rule -> rule.getInterface().stream())
                .collect(Collectors.toList());
            receiverInterfaces.addAll(interfaces);

            for (IntegratedConfigurationReceiverInterfaceRule rule : rules) {
                // A rule without a mapping still contributes its interfaces but creates no
                // operation mapping item.
                if (rule.getMapping() == null) {
                    continue;
                }
                ReceiverData.OperationMappingItem operationMappingItem = new ReceiverData.OperationMappingItem();

                // The name is the key later used against
                // agentIdToOperationMappingNameToTrackedObject, so it must have the same form as
                // the names stored there.
                operationMappingItem.setName(TrackedObject.extractNameAndTrimDashesInGuid(rule.getMapping()));

                MappingParameters mappingParameters = rule.getMappingParameters();
                if (mappingParameters != null) {
                    // Parameters are listed integers first, then strings, then channels. The type
                    // strings attached here are the ones tested by the switch in
                    // addRowForEachReceiverAndOperationMapping.
                    List<ReceiverData.OperationMappingParameterWithValue> operationMappingParameters = new ArrayList<>();
                    for (IntegerProperty integerProperty : mappingParameters.getInteger()) {
                        operationMappingParameters.add(
                            new ReceiverData.OperationMappingParameterWithValue(integerProperty.getName(), "xsd:integer", integerProperty.getValue())
                        );
                    }

                    for (RestrictedGenericProperty property : mappingParameters.getString()) {
                        operationMappingParameters.add(
                            new ReceiverData.OperationMappingParameterWithValue(property.getName(), "xsd:string", property.getValue())
                        );
                    }

                    for (ChannelProperty channelProperty : mappingParameters.getChannel()) {
                        operationMappingParameters.add(
                            new ReceiverData.OperationMappingParameterWithValue(channelProperty.getName(), "channel", channelProperty.getValue())
                        );
                    }

                    operationMappingItem.setOperationMappingParameters(operationMappingParameters);
                }
                operationMappingItems.add(operationMappingItem);
            }
        }
        // Several outbound processing steps of one channel can add the same interface, so
        // duplicates are removed after the loop. The deduplicated list replaces the one attached
        // at the start.
        receiverInterfaces = receiverInterfaces.stream().distinct().collect(Collectors.toList());
        receiverData.setReceiverInterfaces(receiverInterfaces);
    }

    /**
     * Links each receiver agreement to the interface determination that points at it. For every
     * interface named in a determination's rules, a receiver agreement ID is built from the
     * determination's sender and receiver party and component plus that interface. Agreements
     * whose title equals this ID's string form are linked. If two determinations match the same
     * agreement, the later one wins.
     */
    private Map<IntegrationObject, InterfaceDetermination> buildReceiverAgreementToInterfaceDeterminationMap(DualStackData dualStackData) {
        Map<IntegrationObject, InterfaceDetermination> receiverAgreementToInterfaceDetermination = new HashMap<>();
        List<InterfaceDetermination> interfaceDeterminations = dualStackData.getInterfaceDeterminations();
        for (InterfaceDetermination interfaceDetermination : CollectionUtils.emptyIfNull(interfaceDeterminations)) {
            List<InterfaceDeterminationRule> interfaceDeterminationRules = interfaceDetermination.getRule();

            List<String> receiverAgreementHashes = interfaceDeterminationRules
                .stream()
                .flatMap(rule -> CollectionUtils.emptyIfNull(rule.getInterface()).stream())
                .map(receiverInterfaceId -> {
                    MessageHeaderID interfaceDeterminationID = interfaceDetermination.getInterfaceDeterminationID();
                    MessageHeaderID receiverAgreementMessageHeaderID = buildMatchedReceiverAgreementID(interfaceDeterminationID, receiverInterfaceId);
                    return receiverAgreementMessageHeaderID.toString();
                }).collect(Collectors.toList());

            List<IntegrationObject> receiverAgreements = dualStackData.getReceiverAgreements();
            CollectionUtils.emptyIfNull(receiverAgreements)
                .stream()
                .filter(receiverAgreement -> receiverAgreementHashes.contains(receiverAgreement.getTitle()))
                .forEach(receiverAgreement -> receiverAgreementToInterfaceDetermination.put(receiverAgreement, interfaceDetermination));
        }

        return receiverAgreementToInterfaceDetermination;
    }

    /**
     * Reads the sender channel from the sender agreement. If the agreement's data cannot be read,
     * the ApplicationException is logged and null is returned, so the row simply gets no sender
     * columns.
     */
    private ChannelInfo getSenderChannelForReceiverDetermination(DualStackData dualStackData) {
        ChannelInfo senderChannel = null;
        try {
            IntegrationObject senderAgreement = dualStackData.getSenderAgreement();
            if (senderAgreement != null) {
                ProIntegrationObjectData senderAgreementObjectData = (ProIntegrationObjectData) senderAgreement.getConcreteObjectData(ProIntegrationObjectData.class);
                senderChannel = senderAgreementObjectData.getDeserializedAdditionalData().getSenderChannel();
            }
        } catch (ApplicationException e) {
            log.warn("Can't resolve sender channel for Receiver Determination: ", e);
        }
        return senderChannel;
    }

    /**
     * Used when no receiver data exists. For an ICO it writes one row per operation mapping linked
     * to its tracked object, filling only the mapping name, mapping content and tags. Any other
     * type gets exactly one row. An ICO with no linked mappings writes nothing here, and the
     * caller then writes the single row.
     */
    private void addRowForEachOperationMapping(PiObjectShortInfo piObjectShortInfo,
                                               ProIntegrationObjectData piObjectData,
                                               Map<MigrationOverviewReportColumn, String> overviewValues) {
        if (IntegrationObjectType.ICO.equals(piObjectShortInfo.getObjectType())) {
            List<TrackedObjectShortInfo> operationMappings = icoOrInterfaceDeterminationIdToOperationMappings.getOrDefault(
                piObjectData.getDeserializedAdditionalData().getTrackedObjectId(),
                Collections.emptyList()
            );

            for (TrackedObjectShortInfo operationMapping : operationMappings) {
                List<TrackedObjectShortInfo> mappingPrograms = operationMappingIdToMappingPrograms.getOrDefault(
                    operationMapping.getId(),
                    Collections.emptyList()
                );

                overviewValues.put(MigrationOverviewReportColumn.OPERATION_MAPPING_NAME, replaceSwcIdWithName(operationMapping));
                overviewValues.put(MigrationOverviewReportColumn.OPERATION_MAPPING_CONTENT, buildCellValue(mappingPrograms));

                // A fresh tag set per mapping, unlike the receiver path, so each row shows only
                // its own mapping's tags.
                Set<String> receiverTagNames = new HashSet<>();
                collectTagsForOperationMappingAndMappingPrograms(receiverTagNames, operationMapping, mappingPrograms);
                overviewValues.put(MigrationOverviewReportColumn.RECEIVER_TAGS, StringUtils.join(receiverTagNames, "\r\n"));

                reportWriter.createOverviewRow(overviewValues);
            }
        } else {
            reportWriter.createOverviewRow(overviewValues);
        }
    }

    /**
     * Concatenates in program order without removing duplicates; buildCellValue later removes
     * duplicate display names.
     */
    private List<TrackedObjectShortInfo> getFunctionLibraries(List<TrackedObjectShortInfo> mappingPrograms) {
        List<TrackedObjectShortInfo> functionLibraries = new ArrayList<>();
        for (TrackedObjectShortInfo mappingProgram : mappingPrograms) {
            functionLibraries.addAll(mappingProgramIdToFunctionLibraries.getOrDefault(mappingProgram.getId(), Collections.emptyList()));
        }
        return functionLibraries;
    }

    private List<TrackedObjectShortInfo> getExternalMessages(List<TrackedObjectShortInfo> mappingPrograms) {
        List<TrackedObjectShortInfo> externalMessages = new ArrayList<>();
        for (TrackedObjectShortInfo mappingProgram : mappingPrograms) {
            externalMessages.addAll(mappingProgramIdToExternalMessages.getOrDefault(mappingProgram.getId(), Collections.emptyList()));
        }
        return externalMessages;
    }

    private List<TrackedObjectShortInfo> getExternalDefinitions(List<TrackedObjectShortInfo> externalMessages) {
        List<TrackedObjectShortInfo> externalDefinitions = new ArrayList<>();
        for (TrackedObjectShortInfo externalMessage : externalMessages) {
            externalDefinitions.addAll(externalMessageIdToExternalDefinitions.getOrDefault(externalMessage.getId(), Collections.emptyList()));
        }
        return externalDefinitions;
    }

    /**
     * Imported archives come from two sources: function libraries and mapping programs that are
     * themselves archive programs. The LinkedHashSet keeps first-seen order and drops entries that
     * are equal to one already added.
     */
    private Set<TrackedObjectShortInfo> getImportedArchives(List<TrackedObjectShortInfo> mappingPrograms, List<TrackedObjectShortInfo> functionLibraries) {
        List<TrackedObjectShortInfo> archivePrograms = mappingPrograms
            .stream()
            .filter(mappingProgram -> mappingProgram.getTrackedObjectType().equals(TrackedObjectType.ARCHIVE_PROGRAM))
            .collect(Collectors.toList());

        Set<TrackedObjectShortInfo> importedArchives = new LinkedHashSet<>();

        for (TrackedObjectShortInfo functionLibrary : functionLibraries) {
            importedArchives.addAll(functionLibraryIdToImportedArchives.getOrDefault(functionLibrary.getId(), Collections.emptyList()));
        }
        for (TrackedObjectShortInfo archiveProgram : archivePrograms) {
            importedArchives.addAll(archiveProgramIdToImportedArchives.getOrDefault(archiveProgram.getId(), Collections.emptyList()));
        }

        return importedArchives;
    }

    /**
     * Joins, with CRLF, the readable parameter strings, then an "RFC functions:" block when
     * function modules exist, then a note for any multiplicity other than "1:1". Example: one
     * parameter "P = 5", no modules and multiplicity "1:n" gives "P = 5", line break,
     * "Multiplicity of the operation mapping is 1:n". The item's own list is copied, so it is not
     * changed.
     */
    private String buildMappingChallengesCellValue(ReceiverData.OperationMappingItem operationMappingItem, Set<TrackedObjectShortInfo> functionModules) {
        String functionModulesForMappings = getFunctionModulesAsString(functionModules);
        List<String> mappingChallengesList = new ArrayList<>(operationMappingItem.getOperationMappingParameterHumanReadableStrings());
        if (StringUtils.isNotEmpty(functionModulesForMappings)) {
            mappingChallengesList.add(String.format("RFC functions: %s%s", "\r\n", functionModulesForMappings));
        }

        if (!"1:1".equals(operationMappingItem.getMultiplicity())) {
            mappingChallengesList.add(String.format("Multiplicity of the operation mapping is %s", operationMappingItem.getMultiplicity()));
        }

        return String.join("\r\n", mappingChallengesList);
    }

    /**
     * Shows each module by the part of its name before the first '|', with repeats removed; the
     * order follows the iteration of the incoming HashSet.
     */
    private String getFunctionModulesAsString(Set<TrackedObjectShortInfo> functionModules) {
        return functionModules
            .stream()
            .map(shortInfo -> getNameFromObjectName(shortInfo.getName()))
            .distinct()
            .collect(Collectors.joining("\r\n"));
    }

    private Set<TrackedObjectShortInfo> getFunctionModules(List<TrackedObjectShortInfo> mappingPrograms) {
        Set<TrackedObjectShortInfo> functionModules = new HashSet<>();
        for (TrackedObjectShortInfo mappingProgram : mappingPrograms) {
            functionModules.addAll(mappingProgramIdToFunctionModules.getOrDefault(mappingProgram.getId(), Collections.emptyList()));
        }
        return functionModules;
    }

    /**
     * Builds the ID a receiver agreement would carry for this determination and interface. Both
     * party and component fields come from the interface determination, and the interface name and
     * namespace come from the design object.
     */
    private MessageHeaderID buildMatchedReceiverAgreementID(MessageHeaderID interfaceDeterminationID, DesignObjectID designObjectID) {
        return MessageHeaderID.builder()
            .senderPartyID(interfaceDeterminationID.getSenderPartyID())
            .senderComponentID(interfaceDeterminationID.getSenderComponentID())
            .interfaceName(designObjectID.getName())
            .interfaceNamespace(designObjectID.getNamespace())
            .receiverPartyID(interfaceDeterminationID.getReceiverPartyID())
            .receiverComponentID(interfaceDeterminationID.getReceiverComponentID())
            .build();
    }

    /**
     * Lists the module names of the channel's custom or EDI process steps, one per line. A
     * "localejbs/" prefix is stripped before filtering, so "localejbs/ModuleProcessorExitBean"
     * becomes "ModuleProcessorExitBean" and is then dropped as one of the three ignored modules. A
     * null step list yields an empty string.
     */
    private String buildChannelModulesCellValue(ChannelInfo channel) {
        String senderModules = "";
        List<String> ignoredModules = Arrays.asList(
            "IDocOutboundModuleBean",
            "ModuleProcessorExitBean",
            "sap.com/com.sap.aii.adapter.http/HttpAdapterBean"
        );
        List<ProcessStep> customOrEdiProcessSteps = channel.getCustomOrEdiProcessSteps();
        if (Objects.nonNull(customOrEdiProcessSteps)) {
            senderModules = customOrEdiProcessSteps
                .stream()
                .map(ProcessStep::getModuleName)
                .map(name -> {
                    if (name.startsWith("localejbs/")) {
                        return name.split("localejbs/")[1];
                    }
                    return name;
                })
                .filter(name -> !ignoredModules.contains(name))
                .collect(Collectors.joining("\r\n"));
        }
        return senderModules;
    }

    /**
     * Renders each object's name with its software component id replaced by the component name,
     * drops repeated results, and joins them with CRLF.
     */
    private String buildCellValue(Collection<TrackedObjectShortInfo> mappingPrograms) {
        return mappingPrograms.stream().map(this::replaceSwcIdWithName).distinct().collect(Collectors.joining("\r\n"));
    }

    /**
     * One "key = value" line per default adapter attribute, in the map's iteration order.
     */
    private String buildAdapterConfigurationCellValue(ChannelInfo channelInfo) {
        return channelInfo
            .getDefaultAdapterSpecificAttributes()
            .entrySet()
            .stream()
            .map(entry -> String.format("%s = %s", entry.getKey(), entry.getValue()))
            .collect(Collectors.joining("\r\n"));
    }

    /**
     * The '|' must be escaped because split takes a regular expression. The array is only empty
     * when the name consists solely of '|' characters, and then the name is returned unchanged.
     * Example: "MyMap|urn:ns|123" gives "MyMap".
     */
    private String getNameFromObjectName(String objectName) {
        String[] nameParts = objectName.split("\\|");
        if (nameParts.length == 0) {
            return objectName;
        }
        return nameParts[0];
    }

    /**
     * Returns the last '|' segment. Example: "MyMap|urn:ns|123" gives "123"; a name without '|' is
     * returned whole.
     */
    private String getSwcIdFromObjectName(String objectName) {
        String[] nameParts = objectName.split("\\|");
        if (nameParts.length == 0) {
            return objectName;
        }
        return nameParts[nameParts.length - 1];
    }

    private String replaceSwcIdWithName(TrackedObject trackedObject) {
        return replaceSwcIdWithName(trackedObject.getName(), trackedObject.getSwcName());
    }

    private String replaceSwcIdWithName(TrackedObjectShortInfo trackedObjectShortInfo) {
        return replaceSwcIdWithName(trackedObjectShortInfo.getName(), trackedObjectShortInfo.getSwcName());
    }

    /**
     * Every occurrence of the id string in the name is replaced. Example: name "OM_A|urn:x|1234"
     * with SWC name "SWC_X" gives "OM_A|urn:x|SWC_X". A name without '|' is its own last segment
     * and is therefore replaced entirely by the SWC name.
     */
    private String replaceSwcIdWithName(String name, String swcName) {
        String swcId = getSwcIdFromObjectName(name);
        return name.replace(swcId, swcName);
    }

    /**
     * Stores the given references without copying, so the maps and the writer stay shared with the
     * caller. The maps must be filled before either generate method is called.
     */
    public PiLandscapeReportGenerator(
        final MessageStatisticsOverviewCollector messageStatisticsOverviewCollector,
        final Map<String, List<Map<String, String>>> agentIdToMessageStatisticsMap,
        final Map<String, DualStackData> receiverDeterminationIdToDualStackData,
        final Map<String, Map<String, String>> agentIdToInterfaceDeterminationNameToTrackedObjectIdMap,
        final Map<String, Map<String, TrackedObject>> agentIdToOperationMappingNameToTrackedObject,
        final Map<String, List<TrackedObjectShortInfo>> icoOrInterfaceDeterminationIdToOperationMappings,
        final Map<String, List<TrackedObjectShortInfo>> operationMappingIdToMappingPrograms,
        final Map<String, List<TrackedObjectShortInfo>> mappingProgramIdToFunctionLibraries,
        final Map<String, List<TrackedObjectShortInfo>> functionLibraryIdToImportedArchives,
        final Map<String, List<TrackedObjectShortInfo>> archiveProgramIdToImportedArchives,
        final Map<String, List<TrackedObjectShortInfo>> mappingProgramIdToFunctionModules,
        final Map<String, List<TrackedObjectShortInfo>> mappingProgramIdToExternalMessages,
        final Map<String, List<TrackedObjectShortInfo>> externalMessageIdToExternalDefinitions,
        final Map<String, List<String>> trackedObjectGroupIdToTagNames,
        final Map<TagToTrackedObjectGroupLink.TrackedObjectKey, List<String>> trackedObjectKeyToTagNames,
        final MigrationReportExcelWriter reportWriter) {
        this.messageStatisticsOverviewCollector = messageStatisticsOverviewCollector;
        this.agentIdToMessageStatisticsMap = agentIdToMessageStatisticsMap;
        this.receiverDeterminationIdToDualStackData = receiverDeterminationIdToDualStackData;
        this.agentIdToInterfaceDeterminationNameToTrackedObjectIdMap = agentIdToInterfaceDeterminationNameToTrackedObjectIdMap;
        this.agentIdToOperationMappingNameToTrackedObject = agentIdToOperationMappingNameToTrackedObject;
        this.icoOrInterfaceDeterminationIdToOperationMappings = icoOrInterfaceDeterminationIdToOperationMappings;
        this.operationMappingIdToMappingPrograms = operationMappingIdToMappingPrograms;
        this.mappingProgramIdToFunctionLibraries = mappingProgramIdToFunctionLibraries;
        this.functionLibraryIdToImportedArchives = functionLibraryIdToImportedArchives;
        this.archiveProgramIdToImportedArchives = archiveProgramIdToImportedArchives;
        this.mappingProgramIdToFunctionModules = mappingProgramIdToFunctionModules;
        this.mappingProgramIdToExternalMessages = mappingProgramIdToExternalMessages;
        this.externalMessageIdToExternalDefinitions = externalMessageIdToExternalDefinitions;
        this.trackedObjectGroupIdToTagNames = trackedObjectGroupIdToTagNames;
        this.trackedObjectKeyToTagNames = trackedObjectKeyToTagNames;
        this.reportWriter = reportWriter;
    }
}
