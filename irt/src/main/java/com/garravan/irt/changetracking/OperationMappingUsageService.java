/*
 * Builds an Excel report for one agent that shows which tracked mapping objects the agent's
 * scenarios use and how many messages each handled, then stores the report as a blob entry. A
 * caller first creates an unfinished placeholder entry with prepareOperationMappingUsageReport and
 * then passes its id to buildOperationMappingReport. That method loads integration objects,
 * operation mappings, channels and their child links, and reads the message statistic from an
 * uploaded workbook or from the agent's response. It joins the two by scenario id and fills three
 * template sheets. The private helpers fill maps that the build method creates, so the order of
 * calls matters.
 */
package com.garravan.irt.changetracking;

import com.garravan.commons.Utils;
import com.garravan.commons.XMLUtils;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.ModuleProcess;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.PollingHttpClientException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.integration.util.PollingHttpClient;
import com.garravan.irt.pro.synchronization.dto.GenerateOperationMappingUsageReportRequest;
import com.garravan.irt.pro.synchronization.dto.OperationMappingUsageDto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dom4j.tree.DefaultDocument;
import org.dom4j.tree.DefaultElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class OperationMappingUsageService {

    private static final Logger log = LoggerFactory.getLogger(OperationMappingUsageService.class);

    /**
     * Mappers serve the direct queries, inserts and updates for integration objects, tracked
     * objects, blob entries and agents. The two DAO wrappers below serve the batched child-object
     * search and the test-case counts.
     */
    private final IntegrationObjectMapper integrationObjectMapper;
    private final TrackedObjectsMapper trackedObjectsMapper;
    private final BlobStoreEntryMapper blobStoreEntryMapper;
    private final AgentMapper agentMapper;

    private final IntegrationObjectDao integrationObjectDao;
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Chosen by qualifier. PollingHttpClient uses it to reach the agent when the request carries
     * no uploaded statistic workbook.
     */
    private final HttpClientsFactory httpClientsFactory;

    /**
     * A new workbook is built from this classpath template on every build. Sheets 0, 1 and 2
     * receive the operation mapping, scenario and module views, and each sheet holds a template
     * row at index START_ROW_IN_REPORT - 1.
     */
    private final Resource operationMappingUsageTemplate;

    /**
     * Zero-based index of the first data row, with the template row one above it. With two data
     * rows, rows 3 and 4 are written and the counter ends at 5. Template row 2 is then removed and
     * rows 3..4 shift up to 2..3.
     */
    private final int START_ROW_IN_REPORT = 3;

    public OperationMappingUsageService(
        IntegrationObjectMapper integrationObjectMapper,
        TrackedObjectsMapper trackedObjectsMapper,
        BlobStoreEntryMapper blobStoreEntryMapper,
        AgentMapper agentMapper,
        IntegrationObjectDao integrationObjectDao,
        TrackedObjectDao trackedObjectDao,
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory,
        @Value("classpath:ActiveScenariosTemplate.xlsx") Resource operationMappingUsageTemplate
    ) {
        this.integrationObjectMapper = integrationObjectMapper;
        this.trackedObjectsMapper = trackedObjectsMapper;
        this.blobStoreEntryMapper = blobStoreEntryMapper;
        this.agentMapper = agentMapper;
        this.integrationObjectDao = integrationObjectDao;
        this.trackedObjectDao = trackedObjectDao;
        this.httpClientsFactory = httpClientsFactory;
        this.operationMappingUsageTemplate = operationMappingUsageTemplate;
    }

    /**
     * Returns the organization's report entries, loaded without payloads, that belong to the given
     * agent. A null organization id or agent id makes Assert throw IllegalArgumentException before
     * any query runs.
     */
    public List<BlobStoreEntry> getOperationMappingUsageReports(String organizationId, String agentId) {

        log.debug("#getOperationMappingUsageReports(String organizationId, String agentId): {}, {}", organizationId, agentId);

        Assert.notNull(organizationId, "Organization id must be not null!");
        Assert.notNull(agentId, "Agent id must be not null!");

        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
        blobStoreEntrySearchCriteria.setEntryType(BlobStoreEntryType.OPERATION_MAPPING_USAGE_REPORT.toString());
        List<BlobStoreEntry> operationMappingUsageReports = blobStoreEntryMapper.searchWithoutPayloadsByCriteria(blobStoreEntrySearchCriteria);

        // CollectionUtils.filter removes non-matching entries from the mapper's list in place. The
        // returned list is that same list, narrowed to entries whose deserialized additional data
        // names this agent.
        CollectionUtils.filter(
            operationMappingUsageReports,
            operationMappingUsageReport -> agentId.equals(operationMappingUsageReport.getDeserializedAdditionalData().getAgentId())
        );
        return operationMappingUsageReports;
    }

    /**
     * Deletes a report entry by id. If a build for that id is still running, it later finds no
     * entry and drops its output.
     */
    public void deleteOperationMappingUsage(String reportId) {

        log.debug("#deleteOperationMappingUsage(String reportId): {}", reportId);
        blobStoreEntryMapper.deleteByIds(Collections.singletonList(reportId));
    }

    /**
     * Creates the placeholder entry that buildOperationMappingReport fills later and returns its
     * id. The request is bound from the Camel message header named
     * generateOperationMappingUsageReportRequest.
     */
    public String prepareOperationMappingUsageReport(
        @Header("generateOperationMappingUsageReportRequest") GenerateOperationMappingUsageReportRequest generateOperationMappingUsageReportRequest
    ) {
        log.debug("#prepareOperationMappingUsageReport(GenerateOperationMappingUsageReportRequest generateOperationMappingUsageReportRequest): {}", generateOperationMappingUsageReportRequest);
        try {
            // The agent has to exist. A missing agent raises ApplicationException, which the catch
            // below logs and wraps a second time, so callers see the wrapped message.
            Agent agent = agentMapper.getById(generateOperationMappingUsageReportRequest.getAgentId());
            if (agent == null) {
                throw new ApplicationException(String.format("Cannot find agent with id %s", generateOperationMappingUsageReportRequest.getAgentId()));
            }

            BlobStoreEntry operationMappingUsageReport = new BlobStoreEntry();
            operationMappingUsageReport.setOrganizationId(generateOperationMappingUsageReportRequest.getOrganizationId());
            operationMappingUsageReport.setEntryType(BlobStoreEntryType.OPERATION_MAPPING_USAGE_REPORT);
            operationMappingUsageReport.setCreationDate(new Date());
            // The entry starts with no payload and finished set to false. Only a successful build
            // sets the payload and turns finished to true, so listings can tell complete reports
            // from running or failed ones.
            operationMappingUsageReport.clearPayload();

            operationMappingUsageReport.setDeserializedAdditionalData(new BlobStoreEntry.AdditionalData());
            operationMappingUsageReport.getDeserializedAdditionalData().setAgentId(agent.getId());
            operationMappingUsageReport.getDeserializedAdditionalData().setFinished(false);
            operationMappingUsageReport.getDeserializedAdditionalData().setName("Operation mapping usage report");
            operationMappingUsageReport.getDeserializedAdditionalData().setExtension("xlsx");
            // Additional data is persisted in serialized form. Each change to the deserialized
            // object therefore has to be followed by serializeAdditionalData before insert or
            // update, here and again at the end of the build.
            operationMappingUsageReport.serializeAdditionalData();

            blobStoreEntryMapper.insert(operationMappingUsageReport);
            return operationMappingUsageReport.getId();

        } catch (Exception e) {

            // Any failure, including a missing agent, is logged with the agent id and rethrown as
            // ApplicationException with the original exception as its cause.
            log.error(
                String.format(
                    "Error occurred while building operation mapping usage report for agent id %s: %s\n",
                    generateOperationMappingUsageReportRequest.getAgentId(),
                    ExceptionUtils.getMessage(e)
                ), e
            );

            throw new ApplicationException(
                String.format(
                    "Error occurred while building operation mapping usage report: %s\n",
                    ExceptionUtils.getMessage(e)
                ), e
            );
        }
    }

    /**
     * Runs the full report build for an entry created by prepareOperationMappingUsageReport.
     * Exceptions in the main block are logged and not rethrown, so a failed build leaves the entry
     * with finished set to false. Only errors raised while closing the workbooks and streams in
     * finally leave the method.
     */
    public void buildOperationMappingReport(
        String operationMappingUsageReportId,
        @Header("generateOperationMappingUsageReportRequest") GenerateOperationMappingUsageReportRequest generateOperationMappingUsageReportRequest
    ) throws Exception {

        log.debug("#buildOperationMappingReport(String operationMappingUsageReportId, GenerateOperationMappingUsageReportRequest generateOperationMappingUsageReportRequest): {}, {}",
            operationMappingUsageReportId,
            generateOperationMappingUsageReportRequest
        );

        // These resources are declared outside try so that the finally block can close whichever
        // of them were opened.
        InputStream inputStream = null;
        XSSFWorkbook messageStatisticWorkbook = null;

        InputStream reportInputStream = null;
        XSSFWorkbook reportWorkbook = null;

        // Holds the written workbook bytes in memory until they are copied into the entry payload.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            String agentId = generateOperationMappingUsageReportRequest.getAgentId();
            String organizationId = generateOperationMappingUsageReportRequest.getOrganizationId();

            // fillScenarioIdMaps fills both maps with the same keys: the '|'-joined header key of
            // each integration object and, where present, the scenario id stored in its additional
            // data.
            Map<String, List<String>> scenarioIdToListOfIcoIdMap = new HashMap<>();
            Map<String, Integer> scenarioIdToNumberOfTestCasesMap = new HashMap<>();

            // Fill map scenarioIdToListOfIcoIdMap: scenarioId --> ico tracked object id
            //                                       key      --> value
            // it is necessary to find usage information about the elements in the integrated configuration
            fillScenarioIdMaps(organizationId, agentId, scenarioIdToListOfIcoIdMap, scenarioIdToNumberOfTestCasesMap);

            // Fill map icoTrackedObjectIdToListOfChildIdMap: ico tracked object id --> its list of child id
            //                                                       key             --> value
            Map<String, List<String>> icoTrackedObjectIdToListOfChildIdMap = getIcoTrackedObjectIdToListOfChildIdMap(organizationId, agentId, scenarioIdToListOfIcoIdMap);

            // Maps with all used elements in the integrated configuration
            Map<String, TrackedObject> usageOperationMappingIdToOperationMappingMap = new HashMap<>();
            Map<String, TrackedObject> usageMessageMappingIdToMessageMappingMap = new HashMap<>();
            Map<String, TrackedObject> usageXslMappingIdToXslMappingMap = new HashMap<>();
            Map<String, TrackedObject> usageJavaMappingIdToJavaMappingMap = new HashMap<>();
            Map<String, TrackedObject> usageAbapMappingIdToAbapMappingMap = new HashMap<>();

            // Map with result of Seeburger analyze: object id --> result
            Map<String, SeeburgerDeterminationResult> seeburgerDeterminationResults = new HashMap<>();

            // Filled by fillUsageObjectsMaps. The key is the id of an operation mapping or of one
            // of its children, and the value holds every statistic row of each scenario that
            // reaches it. Rows repeat when several scenarios reach the same object.
            Map<String, List<OperationMappingUsageDto>> trackedObjectIdToListOfOperationMappingUsageDtoMap = new HashMap<>();
            // Statistic rows whose scenario reaches no operation mapping. They still appear on the
            // scenario sheet, with empty mapping columns.
            List<OperationMappingUsageDto> notFoundOperationMappingUsageDto = new ArrayList<>();

            // search last records of operation mappings and channels for the agent
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setAgentId(agentId);
            trackedObjectSearchCriteria.setObjectTypes(Arrays.asList(TrackedObjectType.OPERATION_MAPPING, TrackedObjectType.CHANNEL));
            // Only the latest record of each object is requested. Operation mappings and channels
            // come back from one query.
            trackedObjectSearchCriteria.setIsLastObjects(true);

            // load all carrier records
            List<TrackedObject> operationMappingsAndChannels = trackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);

            // Operation mappings feed fillUsageObjectsMaps, and channels are kept for the module
            // sheet.
            Map<String, TrackedObject> allOperationMappingIdToOperationMappingMap = new HashMap<>();
            Map<String, TrackedObject> allChannelIdToChannelMap = new HashMap<>();
            // preparing for child objects search
            trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setAgentId(agentId);
            // The id list starts empty and collects the child links of every operation mapping in
            // the loop. The single search after the loop then loads all children at once instead
            // of querying once per mapping.
            trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>());
            for (TrackedObject trackedObject : operationMappingsAndChannels) {
                if (trackedObject.getObjectType().equals(TrackedObjectType.OPERATION_MAPPING)) {
                    // Fill a map of all operation mappings
                    allOperationMappingIdToOperationMappingMap.put(trackedObject.getId(), trackedObject);

                    // assign child objects to the extracted tracked object
                    trackedObject.setChildObjectIds(trackedObjectsMapper.getAllChildLinksByObjectId(trackedObject.getId()));
                    // add links to the list for the next search
                    trackedObjectSearchCriteria.getTrackedObjectIds().addAll(trackedObject.getChildObjectIds());

                } else if (trackedObject.getObjectType().equals(TrackedObjectType.CHANNEL)) {
                    // Fill a map of channels
                    allChannelIdToChannelMap.put(trackedObject.getId(), trackedObject);
                }
            }
            // Search for the child objects of the operation mappings
            List<TrackedObject> childObjectsResult = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);
            // Fill map child object id --> child object
            Map<String, TrackedObject> childIdToChildMap = Utils.buildIdToObjectMap(childObjectsResult, AbstractEntity::getId);


            // Dropping these references leaves the loaded records reachable only through the maps
            // built from them, which the later steps keep using.
            operationMappingsAndChannels = null;
            childObjectsResult = null;

            // An uploaded workbook in the request takes priority. Otherwise the agent is asked
            // over HTTP. Both parsers return the same map from scenario id to statistic rows.
            Map<String, List<OperationMappingUsageDto>> scenarioIdToOperationMappingUsageDtoMap;
            // Checking possibility of reading data from uploaded file
            if (generateOperationMappingUsageReportRequest.getMessagesStatistic() != null) {

                // Only the first sheet of the uploaded workbook is read. Its stream and workbook
                // are closed in the outer finally block.
                inputStream = new ByteArrayInputStream(generateOperationMappingUsageReportRequest.getMessagesStatistic());
                messageStatisticWorkbook = new XSSFWorkbook(inputStream);

                // Fill map usage statistic scenario id --> detail operation mapping usage
                //               key               --> value
                scenarioIdToOperationMappingUsageDtoMap = parseUsageStatistic(messageStatisticWorkbook.getSheetAt(0));
            } else {
                // The request carries only the agent id, so the agent is looked up again here. A
                // missing agent raises ApplicationException, which the outer catch only logs.
                Agent agent = agentMapper.getById(generateOperationMappingUsageReportRequest.getAgentId());
                if (agent == null) {
                    throw new ApplicationException(String.format("Cannot find agent with id %s", generateOperationMappingUsageReportRequest.getAgentId()));
                }

                // Call agent
                PollingHttpClient pollingHttpClient = new PollingHttpClient(agent, httpClientsFactory);
                // The session is closed and the client released even when fetching or parsing
                // fails. The nested try makes close run even if closeSession throws.
                try {
                    String usageStatistic = pollingHttpClient.getPIMessageStatistic();
                    // Fill map usage statistic scenario id --> detail operation mapping usage
                    //               key               --> value
                    scenarioIdToOperationMappingUsageDtoMap = parseUsageStatistic(usageStatistic);
                } finally {
                    // Close session on the agent
                    try {
                        try {
                            pollingHttpClient.closeSession();
                        } finally {
                            pollingHttpClient.close();
                        }
                    } catch (IOException | PollingHttpClientException exc) {
                        // Close failures are only logged, so they replace neither the parsed
                        // result nor an exception already in flight.
                        log.error("Error occurred while closing http client after getting PI messages usage statistic: ", exc);
                    }
                }
            }
            // Has to run after parsing. It copies the per-scenario test-case totals from
            // fillScenarioIdMaps onto each statistic row, and the operation mapping sheet later
            // sums them.
            fillOperationMappingUsageDtoAdditionalData(scenarioIdToOperationMappingUsageDtoMap, scenarioIdToNumberOfTestCasesMap);

            // Joins the statistic rows to operation mappings and their children through the ico
            // child links and records the determination results. It also appends payload-derived
            // children both to the operation mappings and to childIdToChildMap.
            fillUsageObjectsMaps(
                usageOperationMappingIdToOperationMappingMap,
                usageMessageMappingIdToMessageMappingMap,
                usageXslMappingIdToXslMappingMap,
                usageJavaMappingIdToJavaMappingMap,
                usageAbapMappingIdToAbapMappingMap,
                seeburgerDeterminationResults,
                trackedObjectIdToListOfOperationMappingUsageDtoMap,
                notFoundOperationMappingUsageDto,
                scenarioIdToOperationMappingUsageDtoMap,
                scenarioIdToListOfIcoIdMap,
                icoTrackedObjectIdToListOfChildIdMap,
                allOperationMappingIdToOperationMappingMap,
                childIdToChildMap
            );
            // After the join, only the usage maps are read.
            allOperationMappingIdToOperationMappingMap = null;

            // preparation data sheet on Operation mappings perspective
            reportInputStream = operationMappingUsageTemplate.getInputStream();
            // The workbook is written to memory and not back to the template resource.
            reportWorkbook = new XSSFWorkbook(reportInputStream);
            XSSFSheet reportSheet = reportWorkbook.getSheetAt(0);

            int currentRow = START_ROW_IN_REPORT;
            // Each call appends one row per used object of one type and returns the next free row.
            // The call order therefore sets the block order on the sheet: operation, message,
            // Java, XSL, then ABAP mappings.
            currentRow = addObjectsToReportOnOperationMappingPerspectiveSheet(
                reportSheet,
                currentRow,
                new ArrayList<>(usageOperationMappingIdToOperationMappingMap.values()),
                trackedObjectIdToListOfOperationMappingUsageDtoMap,
                TrackedObjectType.OPERATION_MAPPING,
                usageOperationMappingIdToOperationMappingMap,
                usageMessageMappingIdToMessageMappingMap,
                usageXslMappingIdToXslMappingMap,
                usageJavaMappingIdToJavaMappingMap,
                usageAbapMappingIdToAbapMappingMap,
                seeburgerDeterminationResults
            );
            currentRow = addObjectsToReportOnOperationMappingPerspectiveSheet(
                reportSheet,
                currentRow,
                new ArrayList<>(usageMessageMappingIdToMessageMappingMap.values()),
                trackedObjectIdToListOfOperationMappingUsageDtoMap,
                TrackedObjectType.MESSAGE_MAPPING,
                usageOperationMappingIdToOperationMappingMap,
                usageMessageMappingIdToMessageMappingMap,
                usageXslMappingIdToXslMappingMap,
                usageJavaMappingIdToJavaMappingMap,
                usageAbapMappingIdToAbapMappingMap,
                seeburgerDeterminationResults
            );
            currentRow = addObjectsToReportOnOperationMappingPerspectiveSheet(
                reportSheet,
                currentRow,
                new ArrayList<>(usageJavaMappingIdToJavaMappingMap.values()),
                trackedObjectIdToListOfOperationMappingUsageDtoMap,
                TrackedObjectType.JAVA_MAPPING,
                usageOperationMappingIdToOperationMappingMap,
                usageMessageMappingIdToMessageMappingMap,
                usageXslMappingIdToXslMappingMap,
                usageJavaMappingIdToJavaMappingMap,
                usageAbapMappingIdToAbapMappingMap,
                seeburgerDeterminationResults
            );
            currentRow = addObjectsToReportOnOperationMappingPerspectiveSheet(
                reportSheet,
                currentRow,
                new ArrayList<>(usageXslMappingIdToXslMappingMap.values()),
                trackedObjectIdToListOfOperationMappingUsageDtoMap,
                TrackedObjectType.XSL_MAPPING,
                usageOperationMappingIdToOperationMappingMap,
                usageMessageMappingIdToMessageMappingMap,
                usageXslMappingIdToXslMappingMap,
                usageJavaMappingIdToJavaMappingMap,
                usageAbapMappingIdToAbapMappingMap,
                seeburgerDeterminationResults
            );
            currentRow = addObjectsToReportOnOperationMappingPerspectiveSheet(
                reportSheet,
                currentRow,
                new ArrayList<>(usageAbapMappingIdToAbapMappingMap.values()),
                trackedObjectIdToListOfOperationMappingUsageDtoMap,
                TrackedObjectType.ABAP_MAPPING,
                usageOperationMappingIdToOperationMappingMap,
                usageMessageMappingIdToMessageMappingMap,
                usageXslMappingIdToXslMappingMap,
                usageJavaMappingIdToJavaMappingMap,
                usageAbapMappingIdToAbapMappingMap,
                seeburgerDeterminationResults
            );
            // When at least one row was written, the template row is removed and the data rows
            // move up by one. When no row was written, the template row is left in place.
            if (currentRow != START_ROW_IN_REPORT) {
                // delete template row from sheet
                reportSheet.removeRow(reportSheet.getRow(START_ROW_IN_REPORT - 1));
                // shift rows on 1 position up
                reportSheet.shiftRows(START_ROW_IN_REPORT, currentRow - 1, -1);
            }

            // preparation data sheet on Scenario perspective
            reportSheet = reportWorkbook.getSheetAt(1);

            // Keyed by scenario id and interface joined with ';'. Each value lists the
            // 'part0|part1' names of the used objects of one type that belong to that key.
            Map<String, List<String>> scenarioIdAndInterfaceToOperationMappingMap = new HashMap<>();
            Map<String, List<String>> scenarioIdAndInterfaceToMessageMappingMap = new HashMap<>();
            Map<String, List<String>> scenarioIdAndInterfaceToJavaMappingMap = new HashMap<>();
            Map<String, List<String>> scenarioIdAndInterfaceToXlsMappingMap = new HashMap<>();
            Map<String, List<String>> scenarioIdAndInterfaceToAbapMappingMap = new HashMap<>();
            // Keeps insertion order, so the scenario sheet lists rows in the order they are added.
            // Duplicates are dropped according to the DTO's equals and hashCode.
            Set<OperationMappingUsageDto> operationMappingUsageDtos = new LinkedHashSet<>();

            fillScenarioIdAndInterfaceToObjectMaps(
                scenarioIdAndInterfaceToOperationMappingMap,
                scenarioIdAndInterfaceToMessageMappingMap,
                scenarioIdAndInterfaceToJavaMappingMap,
                scenarioIdAndInterfaceToXlsMappingMap,
                scenarioIdAndInterfaceToAbapMappingMap,
                operationMappingUsageDtos,
                trackedObjectIdToListOfOperationMappingUsageDtoMap,
                usageOperationMappingIdToOperationMappingMap,
                usageMessageMappingIdToMessageMappingMap,
                usageXslMappingIdToXslMappingMap,
                usageJavaMappingIdToJavaMappingMap,
                usageAbapMappingIdToAbapMappingMap,
                notFoundOperationMappingUsageDto
            );
            // The scenario maps are already built, and these maps are not read again.
            trackedObjectIdToListOfOperationMappingUsageDtoMap = null;
            notFoundOperationMappingUsageDto = null;
            usageOperationMappingIdToOperationMappingMap = null;
            usageMessageMappingIdToMessageMappingMap = null;
            usageXslMappingIdToXslMappingMap = null;
            usageJavaMappingIdToJavaMappingMap = null;
            usageAbapMappingIdToAbapMappingMap = null;

            // Each sheet starts again at the first data row.
            currentRow = START_ROW_IN_REPORT;
            currentRow = addObjectsToReportOnScenarioPerspectiveSheet(
                reportSheet,
                currentRow,
                new ArrayList<>(operationMappingUsageDtos),
                scenarioIdAndInterfaceToOperationMappingMap,
                scenarioIdAndInterfaceToMessageMappingMap,
                scenarioIdAndInterfaceToJavaMappingMap,
                scenarioIdAndInterfaceToXlsMappingMap,
                scenarioIdAndInterfaceToAbapMappingMap
            );

            if (currentRow != START_ROW_IN_REPORT) {
                // delete template row from sheet
                reportSheet.removeRow(reportSheet.getRow(START_ROW_IN_REPORT - 1));
                // shift rows on 1 position up
                reportSheet.shiftRows(START_ROW_IN_REPORT, currentRow - 1, -1);
            }

            // preparation data sheet on Modules perspective
            reportSheet = reportWorkbook.getSheetAt(2);

            // Maps each module name to the channels its scenarios reach, with receiver and sender
            // channels in separate maps. Filled by fillModulesInformation.
            Map<String, List<TrackedObject>> receiverModuleNameToListOfChannelsMap = new HashMap<>();
            Map<String, List<TrackedObject>> senderModuleNameToListOfChannelsMap = new HashMap<>();
            // Maps each channel id to every statistic row of each scenario whose ico links that
            // channel. fillRowOnModuleSheet sums their counters per module.
            Map<String, List<OperationMappingUsageDto>> channelIdToListOfOperationMappingUsageDtoMap = new HashMap<>();

            fillModulesInformation(
                receiverModuleNameToListOfChannelsMap,
                senderModuleNameToListOfChannelsMap,
                channelIdToListOfOperationMappingUsageDtoMap,
                scenarioIdToOperationMappingUsageDtoMap,
                scenarioIdToListOfIcoIdMap,
                icoTrackedObjectIdToListOfChildIdMap,
                allChannelIdToChannelMap
            );
            scenarioIdToOperationMappingUsageDtoMap = null;
            scenarioIdToListOfIcoIdMap = null;
            icoTrackedObjectIdToListOfChildIdMap = null;
            allChannelIdToChannelMap = null;
            currentRow = START_ROW_IN_REPORT;
            // Writes each receiver module, directly followed by a sender row for the same module
            // name, and then the remaining sender modules. This removes matched entries from
            // senderModuleNameToListOfChannelsMap.
            currentRow = fillModulesSheet(
                reportSheet,
                currentRow,
                receiverModuleNameToListOfChannelsMap,
                senderModuleNameToListOfChannelsMap,
                channelIdToListOfOperationMappingUsageDtoMap
            );
            if (currentRow != START_ROW_IN_REPORT) {
                // delete template row from sheet
                reportSheet.removeRow(reportSheet.getRow(START_ROW_IN_REPORT - 1));
                // shift rows on 1 position up
                reportSheet.shiftRows(START_ROW_IN_REPORT, currentRow - 1, -1);
            }
            // The workbook is written before the entry is reloaded, so a write failure leaves the
            // stored entry unchanged.
            reportWorkbook.write(outputStream);


            // The entry is reloaded instead of reused. A deletion through
            // deleteOperationMappingUsage during the build is therefore noticed, and the result is
            // dropped.
            BlobStoreEntry operationMappingUsageReport = blobStoreEntryMapper.getById(operationMappingUsageReportId);

            if (operationMappingUsageReport != null) {
                operationMappingUsageReport.setPayload(outputStream.toByteArray());

                // The payload is compressed before it is stored. Additional data is reserialized
                // after finished is set because it is persisted in serialized form.
                operationMappingUsageReport.compress();
                operationMappingUsageReport.getDeserializedAdditionalData().setFinished(true);
                operationMappingUsageReport.serializeAdditionalData();

                blobStoreEntryMapper.update(operationMappingUsageReport);
            } else {
                log.info("Operation mapping usage report with id {} was deleted.", operationMappingUsageReportId);
            }

        } catch (Exception e) {
            log.error(
                String.format("Error occurred while building operation mapping usage report for agent id %s: %s\n",
                    generateOperationMappingUsageReportRequest.getAgentId(),
                    ExceptionUtils.getMessage(e)
                ), e
            );
        } finally {
            // Each resource is closed only if it was opened. The output stream always exists.
            if (messageStatisticWorkbook != null) {
                messageStatisticWorkbook.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }

            if (reportWorkbook != null) {
                reportWorkbook.close();
            }
            if (reportInputStream != null) {
                reportInputStream.close();
            }
            outputStream.close();
        }
    }

    /**
     * Reads statistic rows from the uploaded sheet, starting at row 1 so that row 0 is a header,
     * and stops at the first missing row. Each row needs text cells 0..10 in the same order as the
     * HTML parser. Count cells have to hold text that Integer.parseInt accepts, because
     * getStringCellValue throws on numeric cells. Any failure is logged and rethrown as
     * ApplicationException.
     */
    private Map<String, List<OperationMappingUsageDto>> parseUsageStatistic(XSSFSheet usageStatisticSheet) {

        try {
            Map<String, List<OperationMappingUsageDto>> scenarioIdToOperationMappingUsageDtoMap = new HashMap<>();
            int currentRow = 1;
            while (usageStatisticSheet.getRow(currentRow) != null) {
                OperationMappingUsageDto operationMappingUsageDto = new OperationMappingUsageDto();
                operationMappingUsageDto.setCountErrorMessage(Integer.parseInt(usageStatisticSheet.getRow(currentRow).getCell(0).getStringCellValue()));
                operationMappingUsageDto.setCountScheduledMessage(Integer.parseInt(usageStatisticSheet.getRow(currentRow).getCell(1).getStringCellValue()));

                operationMappingUsageDto.setCountSuccessfulMessage(Integer.parseInt(usageStatisticSheet.getRow(currentRow).getCell(2).getStringCellValue()));
                operationMappingUsageDto.setCountTerminatedWithErrorsMessage(Integer.parseInt(usageStatisticSheet.getRow(currentRow).getCell(3).getStringCellValue()));
                operationMappingUsageDto.setSenderPartner(usageStatisticSheet.getRow(currentRow).getCell(4).getStringCellValue());
                operationMappingUsageDto.setSenderComponent(usageStatisticSheet.getRow(currentRow).getCell(5).getStringCellValue());

                operationMappingUsageDto.setReceiverPartner(usageStatisticSheet.getRow(currentRow).getCell(6).getStringCellValue());
                operationMappingUsageDto.setReceiverComponent(usageStatisticSheet.getRow(currentRow).getCell(7).getStringCellValue());
                operationMappingUsageDto.setInterfaceName(usageStatisticSheet.getRow(currentRow).getCell(8).getStringCellValue());
                operationMappingUsageDto.setInterfaceNamespace(usageStatisticSheet.getRow(currentRow).getCell(9).getStringCellValue());
                operationMappingUsageDto.setScenarioId(usageStatisticSheet.getRow(currentRow).getCell(10).getStringCellValue());
                // Rows that share a scenario id go into one list in sheet order.
                if (!scenarioIdToOperationMappingUsageDtoMap.containsKey(operationMappingUsageDto.getScenarioId())) {
                    scenarioIdToOperationMappingUsageDtoMap.put(operationMappingUsageDto.getScenarioId(), new ArrayList<>());
                }
                scenarioIdToOperationMappingUsageDtoMap.get(operationMappingUsageDto.getScenarioId()).add(operationMappingUsageDto);

                ++currentRow;
            }
            return scenarioIdToOperationMappingUsageDtoMap;
        } catch (Exception e) {
            log.error(
                String.format(
                    "Error occurred while parsing usage statistic: %s\n",
                    ExceptionUtils.getMessage(e)
                ), e
            );
            throw new ApplicationException(
                String.format(
                    "Error occurred while parsing usage statistic: %s\n",
                    ExceptionUtils.getMessage(e)
                ), e
            );
        }
    }

    /**
     * Fill usage statistic scenario id --> detail operation mapping usage.
     * The statistic is read from the table cells, 11 cells per row.
     * A first row starting with "Error" is skipped.
     *
     * @param usageStatistic - the message statistic returned by the agent
     */
    private Map<String, List<OperationMappingUsageDto>> parseUsageStatistic(String usageStatistic) {

        try {
            Map<String, List<OperationMappingUsageDto>> scenarioIdToOperationMappingUsageDtoMap = new HashMap<>();

            // Captures the inner text of each td element, with tag attributes allowed. Without the
            // DOTALL flag, a cell whose content spans lines does not match. Cells are taken in
            // document order, eleven per row, regardless of tr boundaries.
            Pattern tableCellPattern = Pattern.compile("<td.*?>(.*?)</td>");
            Matcher matcher = tableCellPattern.matcher(usageStatistic);

            // The matcher keeps its position between getStringValues calls, so each call consumes
            // the next eleven cells.
            List<String> stringValues = getStringValues(matcher);
            // if the response is a string with an error,
            // then remove the first line
            if (CollectionUtils.isNotEmpty(stringValues) && stringValues.get(0).equals("Error")) {
                stringValues = getStringValues(matcher);
            }

            // The loop ends when getStringValues returns an empty list, meaning no cell was left
            // at a row boundary. Cell order per row: error, scheduled, successful and
            // terminated-with-errors counts, sender partner, sender component, receiver partner,
            // receiver component, interface name, namespace, scenario id.
            while (CollectionUtils.isNotEmpty(stringValues)) {
                OperationMappingUsageDto operationMappingUsageDto = new OperationMappingUsageDto();
                // Count text that is not a number makes parseInt throw, and the catch turns that
                // into ApplicationException.
                operationMappingUsageDto.setCountErrorMessage(Integer.parseInt(stringValues.get(0)));
                operationMappingUsageDto.setCountScheduledMessage(Integer.parseInt(stringValues.get(1)));

                operationMappingUsageDto.setCountSuccessfulMessage(Integer.parseInt(stringValues.get(2)));
                operationMappingUsageDto.setCountTerminatedWithErrorsMessage(Integer.parseInt(stringValues.get(3)));
                operationMappingUsageDto.setSenderPartner(stringValues.get(4));
                operationMappingUsageDto.setSenderComponent(stringValues.get(5));

                operationMappingUsageDto.setReceiverPartner(stringValues.get(6));
                operationMappingUsageDto.setReceiverComponent(stringValues.get(7));
                operationMappingUsageDto.setInterfaceName(stringValues.get(8));
                operationMappingUsageDto.setInterfaceNamespace(stringValues.get(9));
                operationMappingUsageDto.setScenarioId(stringValues.get(10));

                if (!scenarioIdToOperationMappingUsageDtoMap.containsKey(operationMappingUsageDto.getScenarioId())) {
                    scenarioIdToOperationMappingUsageDtoMap.put(operationMappingUsageDto.getScenarioId(), new ArrayList<>());
                }
                scenarioIdToOperationMappingUsageDtoMap.get(operationMappingUsageDto.getScenarioId()).add(operationMappingUsageDto);
                // Takes the next eleven cells as the next row. A trailing partial row throws.
                stringValues = getStringValues(matcher);
            }

            return scenarioIdToOperationMappingUsageDtoMap;
        } catch (Exception e) {
            log.error(
                String.format(
                    "Error occurred while parsing usage statistic: %s\n",
                    ExceptionUtils.getMessage(e)
                ), e
            );
            throw new ApplicationException(
                String.format(
                    "Error occurred while parsing usage statistic: %s\n",
                    ExceptionUtils.getMessage(e)
                ), e
            );
        }
    }

    /**
     * Takes up to eleven matches from the shared matcher. It returns an empty list when the very
     * first find fails. It throws ApplicationException when the cells run out partway; after 4 of
     * 11 cells, for example, the message reports 4 columns.
     */
    private List<String> getStringValues(Matcher matcher) {

        List<String> stringValues = new ArrayList<>();
        int ind = 0;
        while (ind < 11) {
            if (matcher.find()) {
                stringValues.add(matcher.group(1));
            } else {
                if (ind == 0) {
                    break;
                } else {
                    throw new ApplicationException(
                        String.format("String from table contains only %d columns from 11 columns.", ind)
                    );
                }
            }
            ind++;
        }
        return stringValues;
    }

    /**
     * Sets numberOfTestCases on each statistic row from the totals built by fillScenarioIdMaps.
     * Rows whose scenario has no total keep the DTO's initial value.
     */
    private void fillOperationMappingUsageDtoAdditionalData(
        Map<String, List<OperationMappingUsageDto>> scenarioIdToOperationMappingUsageDtoMap,
        Map<String, Integer> scenarioIdToNumberOfTestCasesMap
    ) {
        // fill OperationMappingUsageDto additional data: number of test cases (depend on scenarioId)
        for (Map.Entry<String, List<OperationMappingUsageDto>> scenarioIdToOperationMappingUsageDtoEntry : scenarioIdToOperationMappingUsageDtoMap.entrySet()) {
            String scenarioId;
            // check whether scenarioId is a '|'-separated id,
            // and otherwise in the absence of prefix 'dir://IFLOW/' add it
            if (!scenarioIdToOperationMappingUsageDtoEntry.getKey().contains("|") && !scenarioIdToOperationMappingUsageDtoEntry.getKey().startsWith("dir://IFLOW/")) {
                scenarioId = "dir://IFLOW/" + scenarioIdToOperationMappingUsageDtoEntry.getKey();
            } else {
                scenarioId = scenarioIdToOperationMappingUsageDtoEntry.getKey();
            }
            if (scenarioIdToNumberOfTestCasesMap.containsKey(scenarioId)) {
                for (OperationMappingUsageDto operationMappingUsageDto : scenarioIdToOperationMappingUsageDtoEntry.getValue()) {
                    operationMappingUsageDto.setNumberOfTestCases(scenarioIdToNumberOfTestCasesMap.get(scenarioId));
                }
            }
        }
    }

    /**
     * Loads the agent's integration objects and indexes each one under up to two scenario keys.
     * The first is the '|'-joined sender party, sender component, interface, receiver party and
     * receiver component. The second is the scenario id in its additional data, when that id is
     * not null. Both keys map to the ico tracked object ids and to summed test-case counts.
     */
    private void fillScenarioIdMaps(
        String organizationId,
        String agentId,
        Map<String, List<String>> scenarioIdToListOfIcoIdMap,
        Map<String, Integer> scenarioIdToNumberOfTestCasesMap
    ) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(agentId);
        List<IntegrationObject> integrationObjects = integrationObjectMapper.selectProObjectsByCriteria(integrationObjectSearchCriteria);

        List<String> integrationObjectIds = Utils.getValuesList(integrationObjects, AbstractEntity::getId);
        // Test-case counts for all objects are fetched in one call and indexed by entity id. An
        // object missing from the result counts as 0.
        List<Counter> agentTestCasesCountOfIntegrationObjects = integrationObjectDao.selectAgentTestCasesCountOfIntegrationObjects(integrationObjectIds, false);

        Map<String, Integer> integrationObjectIdToAgentTestCases = Utils.buildMapFromList(
            agentTestCasesCountOfIntegrationObjects, Counter::getEntityId, Counter::getCount
        );

        for (IntegrationObject integrationObject : integrationObjects) {
            ProIntegrationObjectData proIntegrationObjectData = (ProIntegrationObjectData) integrationObject.getObjectData();

            String scenarioId = StringUtils.defaultIfBlank(proIntegrationObjectData.getHeader().getSenderPartyID(), "") + "|"
                + proIntegrationObjectData.getHeader().getSenderComponentID() + "|"
                + proIntegrationObjectData.getHeader().getInterfaceName() + "|"
                + StringUtils.defaultIfBlank(proIntegrationObjectData.getHeader().getReceiverPartyID(), "") + "|"
                + StringUtils.defaultIfBlank(proIntegrationObjectData.getHeader().getReceiverComponentID(), "");
            if (!scenarioIdToListOfIcoIdMap.containsKey(scenarioId)) {
                scenarioIdToListOfIcoIdMap.put(scenarioId, new ArrayList<>());
            }
            // Several integration objects can share a key. Their tracked object ids collect in one
            // list.
            scenarioIdToListOfIcoIdMap.get(scenarioId).add(proIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId());

            // Fill map scenario_id --> number of test cases
            if (!scenarioIdToNumberOfTestCasesMap.containsKey(scenarioId)) {
                // Totals accumulate per key. Two objects with the same key and counts 3 and 5 give
                // 8, and an object without a count adds 0.
                scenarioIdToNumberOfTestCasesMap.put(scenarioId, integrationObjectIdToAgentTestCases.getOrDefault(integrationObject.getId(), 0));
            } else {
                scenarioIdToNumberOfTestCasesMap.put(scenarioId, scenarioIdToNumberOfTestCasesMap.get(scenarioId) + integrationObjectIdToAgentTestCases.getOrDefault(integrationObject.getId(), 0));
            }

            // The same object is also indexed under its stored scenario id, so a statistic keyed
            // by that id reaches the same ico.
            scenarioId = proIntegrationObjectData.getDeserializedAdditionalData().getScenarioId();
            if (scenarioId != null) {
                if (!scenarioIdToListOfIcoIdMap.containsKey(scenarioId)) {
                    scenarioIdToListOfIcoIdMap.put(scenarioId, new ArrayList<>());
                }
                scenarioIdToListOfIcoIdMap.get(scenarioId).add(proIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId());

                // Fill map scenario_id --> number of test cases
                if (!scenarioIdToNumberOfTestCasesMap.containsKey(scenarioId)) {
                    scenarioIdToNumberOfTestCasesMap.put(scenarioId, integrationObjectIdToAgentTestCases.getOrDefault(integrationObject.getId(), 0));
                } else {
                    scenarioIdToNumberOfTestCasesMap.put(scenarioId, scenarioIdToNumberOfTestCasesMap.get(scenarioId) + integrationObjectIdToAgentTestCases.getOrDefault(integrationObject.getId(), 0));
                }
            }
        }
    }

    /**
     * Loads the ico tracked objects named in the scenario map with one search, then fetches the
     * child links of each ico with one query per ico. Ids the search does not return get no entry,
     * and callers treat a missing entry as having no children.
     */
    private Map<String, List<String>> getIcoTrackedObjectIdToListOfChildIdMap(String organizationId, String agentId, Map<String, List<String>> scenarioIdToListOfIcoIdMap) {
        Map<String, List<String>> icoIdToListOfChildIdMap = new HashMap<>();

        List<String> icoIdList = new ArrayList<>();
        for (List<String> icoIds : scenarioIdToListOfIcoIdMap.values()) {
            icoIdList.addAll(icoIds);
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setTrackedObjectIds(icoIdList);
        // Search for the ico tracked objects
        List<TrackedObject> icos = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);

        for (TrackedObject ico : icos) {
            icoIdToListOfChildIdMap.put(ico.getId(), trackedObjectsMapper.getAllChildLinksByObjectId(ico.getId()));
        }

        return icoIdToListOfChildIdMap;
    }

    /**
     * Joins the statistic to operation mappings through scenario, ico ids and ico children,
     * keeping only children that are known operation mappings. Example: scenario S has two rows,
     * ico I1 has children OM1 and CH1, and OM1 has children MM1 and J1. OM1, MM1 and J1 each get
     * both rows. MM1 goes to the message map and J1 to the Java map. CH1 is skipped here.
     */
    private void fillUsageObjectsMaps(
        Map<String, TrackedObject> usageOperationMappingIdToOperationMappingMap,
        Map<String, TrackedObject> usageMessageMappingIdToMessageMappingMap,
        Map<String, TrackedObject> usageXslMappingIdToXslMappingMap,
        Map<String, TrackedObject> usageJavaMappingIdToJavaMappingMap,
        Map<String, TrackedObject> usageAbapMappingIdToAbapMappingMap,
        Map<String, SeeburgerDeterminationResult> seeburgerDeterminationResults,
        Map<String, List<OperationMappingUsageDto>> trackedObjectIdToListOfOperationMappingUsageDtoMap,
        List<OperationMappingUsageDto> notFoundOperationMappingUsageDto,
        Map<String, List<OperationMappingUsageDto>> scenarioIdToOperationMappingUsageDtoMap,
        Map<String, List<String>> scenarioIdToListOfIcoIdMap,
        Map<String, List<String>> icoTrackedObjectIdToListOfChildIdMap,
        Map<String, TrackedObject> allOperationMappingIdToOperationMappingMap,
        Map<String, TrackedObject> childIdToChildMap
    ) {

        for (Map.Entry<String, List<OperationMappingUsageDto>> scenarioIdToOperationMappingUsageDtoEntry : scenarioIdToOperationMappingUsageDtoMap.entrySet()) {
            // If no operation mapping was found for the scenario at the end of processing,
            // its usage is appended to the notFoundOperationMappingUsageDto
            boolean foundOperationMappingUsageDto = false;

            String scenarioId;
            // check whether scenarioId is a '|'-separated id,
            // and otherwise in the absence of prefix 'dir://IFLOW/' add it
            if (!scenarioIdToOperationMappingUsageDtoEntry.getKey().contains("|") && !scenarioIdToOperationMappingUsageDtoEntry.getKey().startsWith("dir://IFLOW/")) {
                scenarioId = "dir://IFLOW/" + scenarioIdToOperationMappingUsageDtoEntry.getKey();
            } else {
                scenarioId = scenarioIdToOperationMappingUsageDtoEntry.getKey();
            }

            // A scenario with no ico keeps the empty default list and ends up in
            // notFoundOperationMappingUsageDto.
            List<String> icoIds = scenarioIdToListOfIcoIdMap.getOrDefault(scenarioId, new ArrayList<>());
            // Set.add returns false for an operation mapping already reached by another ico of the
            // same scenario, so its rows are recorded once per scenario. A later scenario reaches
            // it again.
            Set<String> reachedOperationMappingIds = new LinkedHashSet<>();
            for (String icoId : icoIds) {
                for (String childOfIcoId : icoTrackedObjectIdToListOfChildIdMap.getOrDefault(icoId, new ArrayList<>())) {
                    // Searching for an operation mapping between ico and its children
                    if (allOperationMappingIdToOperationMappingMap.containsKey(childOfIcoId) && reachedOperationMappingIds.add(childOfIcoId)) {
                        // operation mapping
                        TrackedObject operationMapping = allOperationMappingIdToOperationMappingMap.get(childOfIcoId);
                        // Checked before the put below, so it is true only the first time any
                        // scenario reaches this operation mapping during the build.
                        boolean firstReach = !usageOperationMappingIdToOperationMappingMap.containsKey(operationMapping.getId());

                        // Fill selected usage operation mapping map
                        usageOperationMappingIdToOperationMappingMap.put(operationMapping.getId(), operationMapping);

                        // Determination runs again for every child each time a new scenario
                        // reaches the operation mapping, reloading each child's payload. The newer
                        // result replaces the earlier one under the child id.
                        for (String childId : operationMapping.getChildObjectIds()) {
                            TrackedObject childObject = childIdToChildMap.get(childId);

                            // The child's payload is loaded by its payload id. The determination
                            // call decompresses the loaded entry.
                            BlobStoreEntry childObjectPayload = blobStoreEntryMapper.getById(childObject.getPayloadId());

                            // Search for seeburger interface in child object and put them to the map
                            seeburgerDeterminationResults.put(childObject.getId(), tryToDetermineSeeburgerInterface(childObject, childObjectPayload));
                        }

                        // The operation mapping's own payload is loaded once per reach. The
                        // determination step and the payload child search both use it.
                        BlobStoreEntry operationMappingPayload = blobStoreEntryMapper.getById(operationMapping.getPayloadId());
                        // Search for seeburger interface in parent object and put them to the map
                        seeburgerDeterminationResults.put(operationMapping.getId(), tryToDetermineSeeburgerInterface(operationMapping, operationMappingPayload));

                        // Child objects referenced in the operation mapping payload
                        List<TrackedObject> childObjectsFromPayload = firstReach ? getChildObjectsFromPayload(operationMappingPayload) : new ArrayList<>();
                        // Payload-derived children have no id set in the shown code, so getId()
                        // here is whatever TrackedObject starts with. Appending them changes the
                        // operation mapping's child list for the rest of the run. The payload
                        // children are appended only the first time the operation mapping is
                        // reached.
                        for (TrackedObject childObject : childObjectsFromPayload) {
                            operationMapping.getChildObjectIds().add(childObject.getId());
                            // Fill map child object id --> child object
                            childIdToChildMap.put(childObject.getId(), childObject);
                        }

                        // Fill map for report filling
                        if (!trackedObjectIdToListOfOperationMappingUsageDtoMap.containsKey(childOfIcoId)) {
                            trackedObjectIdToListOfOperationMappingUsageDtoMap.put(childOfIcoId, new ArrayList<>());
                        }
                        // The operation mapping id receives the scenario's full list of statistic
                        // rows.
                        trackedObjectIdToListOfOperationMappingUsageDtoMap.get(childOfIcoId).addAll(scenarioIdToOperationMappingUsageDtoEntry.getValue());

                        /*
                         *  Starting from this point, we observe all those objects that are children of the operation mapping.
                         *  (Three-stage structure {icoTrackedObjectId:  [operationMappingTrackedObjectId, ...], operationMappingTrackedObjectId: [JavaMappingTrackedObjectId, JavaMappingTrackedObjectId]}).
                         *  For each child element of the operation mapping the usage information is filled
                         *  and the child is put to the map of its type.
                         */
                        foundOperationMappingUsageDto = true;
                        // Child ids are read after the payload children were appended, so those
                        // children also get rows and are sorted into the type maps.
                        for (String childOfOperationMappingId : usageOperationMappingIdToOperationMappingMap.get(childOfIcoId).getChildObjectIds()) {
                            if (!trackedObjectIdToListOfOperationMappingUsageDtoMap.containsKey(childOfOperationMappingId)) {
                                trackedObjectIdToListOfOperationMappingUsageDtoMap.put(childOfOperationMappingId, new ArrayList<>());
                            }
                            trackedObjectIdToListOfOperationMappingUsageDtoMap.get(childOfOperationMappingId).addAll(scenarioIdToOperationMappingUsageDtoEntry.getValue());

                            TrackedObject childOfOperationMapping = childIdToChildMap.get(childOfOperationMappingId);
                            // Only four mapping types are collected. Children of any other type
                            // still get statistic rows in the map above, but they enter no type
                            // map, so the sheets do not list them.
                            switch (childOfOperationMapping.getObjectType()) {
                                case MESSAGE_MAPPING:
                                    usageMessageMappingIdToMessageMappingMap.put(childOfOperationMapping.getId(), childOfOperationMapping);
                                    break;
                                case XSL_MAPPING:
                                    usageXslMappingIdToXslMappingMap.put(childOfOperationMapping.getId(), childOfOperationMapping);
                                    break;
                                case JAVA_MAPPING:
                                    usageJavaMappingIdToJavaMappingMap.put(childOfOperationMapping.getId(), childOfOperationMapping);
                                    break;
                                case ABAP_MAPPING:
                                    usageAbapMappingIdToAbapMappingMap.put(childOfOperationMapping.getId(), childOfOperationMapping);
                                    break;
                            }
                        }
                    }
                }
            }
            // A scenario counts as found if any of its icos reached at least one operation
            // mapping.
            if (!foundOperationMappingUsageDto) {
                notFoundOperationMappingUsageDto.addAll(scenarioIdToOperationMappingUsageDtoEntry.getValue());
            }
        }
    }

    /**
     * Collects the channels that each statistic scenario reaches through its icos, for the module
     * sheet. Each channel payload is decompressed and deserialized to read its direction and
     * module process. Receiver and sender channels go to separate module maps. A missing payload
     * raises ApplicationException, and an IOException is logged and wrapped.
     */
    private void fillModulesInformation(
        Map<String, List<TrackedObject>> receiverModuleNameToListOfChannelsMap,
        Map<String, List<TrackedObject>> senderModuleNameToListOfChannelsMap,
        Map<String, List<OperationMappingUsageDto>> channelIdToListOfOperationMappingUsageDtoMap,
        Map<String, List<OperationMappingUsageDto>> scenarioIdToOperationMappingUsageDtoMap,
        Map<String, List<String>> scenarioIdToListOfIcoIdMap,
        Map<String, List<String>> icoTrackedObjectIdToListOfChildIdMap,
        Map<String, TrackedObject> allChannelIdToChannelMap
    ) {

        try {
            for (Map.Entry<String, List<OperationMappingUsageDto>> scenarioIdToOperationMappingUsageDtoEntry : scenarioIdToOperationMappingUsageDtoMap.entrySet()) {

                String scenarioId;
                // check whether scenarioId is a '|'-separated id,
                // and otherwise in the absence of prefix 'dir://IFLOW/' add it
                if (!scenarioIdToOperationMappingUsageDtoEntry.getKey().contains("|")
                    && !scenarioIdToOperationMappingUsageDtoEntry.getKey().startsWith("dir://IFLOW/")) {
                    scenarioId = "dir://IFLOW/" + scenarioIdToOperationMappingUsageDtoEntry.getKey();
                } else {
                    scenarioId = scenarioIdToOperationMappingUsageDtoEntry.getKey();
                }

                for (String icoId : scenarioIdToListOfIcoIdMap.getOrDefault(scenarioId, new ArrayList<>())) {
                    for (String childOfIcoId : icoTrackedObjectIdToListOfChildIdMap.getOrDefault(icoId, new ArrayList<>())) {
                        if (allChannelIdToChannelMap.containsKey(childOfIcoId)) {
                            TrackedObject channel = allChannelIdToChannelMap.get(childOfIcoId);
                            if (!channelIdToListOfOperationMappingUsageDtoMap.containsKey(childOfIcoId)) {
                                channelIdToListOfOperationMappingUsageDtoMap.put(childOfIcoId, new ArrayList<>());
                            }
                            // A channel reached by several scenarios or icos collects all of their
                            // rows, so its counts add up across them.
                            channelIdToListOfOperationMappingUsageDtoMap.get(childOfIcoId).addAll(scenarioIdToOperationMappingUsageDtoEntry.getValue());

                            // The payload is loaded and parsed again each time the channel is
                            // reached.
                            BlobStoreEntry channelPayload = blobStoreEntryMapper.getById(channel.getPayloadId());
                            if (channelPayload == null) {
                                throw new ApplicationException(String.format("Channel payload with id %s not found", channel.getPayloadId()));
                            }

                            channelPayload.decompress();
                            CommunicationChannel communicationChannelModel = IntegrationDirectoryUtils.deserializeCommunicationChannel(channelPayload.getPayload());
                            channelPayload = null;
                            // A channel with neither direction is logged and left out of both
                            // module maps, although its statistic rows stay in the channel map
                            // above.
                            if (CommunicationChannelDirection.RECEIVER.equals(communicationChannelModel.getDirection())) {
                                fillModuleNameToListOfChannelsMap(receiverModuleNameToListOfChannelsMap, communicationChannelModel, channel);
                            } else if (CommunicationChannelDirection.SENDER.equals(communicationChannelModel.getDirection())) {
                                fillModuleNameToListOfChannelsMap(senderModuleNameToListOfChannelsMap, communicationChannelModel, channel);
                            } else {
                                log.warn(String.format("Channel payload with id %s doesn't contain direction.", channel.getPayloadId()));
                            }

                        }
                    }
                }
            }
        } catch (IOException e) {
            log.error(
                String.format("Error occurred while decompressing channel payload: %s\n",
                    ExceptionUtils.getMessage(e)
                ), e
            );
            throw new ApplicationException(
                String.format("Error occurred while decompressing channel payload: %s\n",
                    ExceptionUtils.getMessage(e)
                ), e
            );
        }

    }

    /**
     * Adds the channel under the module name of each of its process steps. The channel instance
     * comes from allChannelIdToChannelMap every time, so contains finds it and the channel is
     * listed once per module even when reached repeatedly. A channel with no module process or no
     * steps adds nothing.
     */
    private void fillModuleNameToListOfChannelsMap(
        Map<String, List<TrackedObject>> moduleNameToListOfChannelsMap, CommunicationChannel communicationChannelModel, TrackedObject channel
    ) {
        ModuleProcess moduleProcess = communicationChannelModel.getModuleProcess();
        if (moduleProcess != null && moduleProcess.getProcessStep() != null) {
            for (ProcessStep processStep : moduleProcess.getProcessStep()) {
                if (!moduleNameToListOfChannelsMap.containsKey(processStep.getModuleName())) {
                    moduleNameToListOfChannelsMap.put(processStep.getModuleName(), new ArrayList<>());
                }
                if (!moduleNameToListOfChannelsMap.get(processStep.getModuleName()).contains(channel)) {
                    moduleNameToListOfChannelsMap.get(processStep.getModuleName()).add(channel);
                }
            }
        }
    }

    /**
     * Inverts the usage map for the scenario sheet. For each tracked object and each of its
     * statistic rows, the object's short name is appended under the row's scenario;interface key
     * in the map for the object's type. Types are tested in the order operation, message, Java,
     * XSL, ABAP, so an id found in more than one map counts only for the first. All rows then go
     * into the set, followed by the not-found rows.
     */
    private void fillScenarioIdAndInterfaceToObjectMaps(
        Map<String, List<String>> scenarioIdAndInterfaceToOperationMappingMap,
        Map<String, List<String>> scenarioIdAndInterfaceToMessageMappingMap,
        Map<String, List<String>> scenarioIdAndInterfaceToJavaMappingMap,
        Map<String, List<String>> scenarioIdAndInterfaceToXlsMappingMap,
        Map<String, List<String>> scenarioIdAndInterfaceToAbapMappingMap,
        Set<OperationMappingUsageDto> operationMappingUsageDtos,
        Map<String, List<OperationMappingUsageDto>> trackedObjectIdToListOfOperationMappingUsageDtoMap,
        Map<String, TrackedObject> usageOperationMappingIdToOperationMappingMap,
        Map<String, TrackedObject> usageMessageMappingIdToMessageMappingMap,
        Map<String, TrackedObject> usageXslMappingIdToXslMappingMap,
        Map<String, TrackedObject> usageJavaMappingIdToJavaMappingMap,
        Map<String, TrackedObject> usageAbapMappingIdToAbapMappingMap,
        List<OperationMappingUsageDto> notFoundOperationMappingUsageDto
    ) {
        for (Map.Entry<String, List<OperationMappingUsageDto>> trackedObjectIdToListOfOperationMappingUsageDto : trackedObjectIdToListOfOperationMappingUsageDtoMap.entrySet()) {
            String trackedObjectId = trackedObjectIdToListOfOperationMappingUsageDto.getKey();
            for (OperationMappingUsageDto operationMappingUsageDto : trackedObjectIdToListOfOperationMappingUsageDto.getValue()) {
                // With scenario id S and interface I, the key is "S;I". Rows that share both
                // values share one set of mapping cells on the scenario sheet.
                String operationMappingUsageDtoId = operationMappingUsageDto.getScenarioId() + ";" + operationMappingUsageDto.getScenarioInterface();
                if (usageOperationMappingIdToOperationMappingMap.containsKey(trackedObjectId)) {
                    // The name is split on '|' and its first two parts rejoined, so "N|NS|OID"
                    // becomes "N|NS". StringUtils.split drops empty parts, so the name needs at
                    // least two non-empty parts for the index access.
                    String[] partsOfName = StringUtils.split(usageOperationMappingIdToOperationMappingMap.get(trackedObjectId).getName(), "|");

                    if (!scenarioIdAndInterfaceToOperationMappingMap.containsKey(operationMappingUsageDtoId)) {
                        scenarioIdAndInterfaceToOperationMappingMap.put(operationMappingUsageDtoId, new ArrayList<>());
                    }
                    scenarioIdAndInterfaceToOperationMappingMap.get(operationMappingUsageDtoId).add(partsOfName[0] + "|" + partsOfName[1]);
                } else if (usageMessageMappingIdToMessageMappingMap.containsKey(trackedObjectId)) {
                    String[] partsOfName = StringUtils.split(usageMessageMappingIdToMessageMappingMap.get(trackedObjectId).getName(), "|");

                    if (!scenarioIdAndInterfaceToMessageMappingMap.containsKey(operationMappingUsageDtoId)) {
                        scenarioIdAndInterfaceToMessageMappingMap.put(operationMappingUsageDtoId, new ArrayList<>());
                    }
                    scenarioIdAndInterfaceToMessageMappingMap.get(operationMappingUsageDtoId).add(partsOfName[0] + "|" + partsOfName[1]);
                } else if (usageJavaMappingIdToJavaMappingMap.containsKey(trackedObjectId)) {
                    String[] partsOfName = StringUtils.split(usageJavaMappingIdToJavaMappingMap.get(trackedObjectId).getName(), "|");

                    if (!scenarioIdAndInterfaceToJavaMappingMap.containsKey(operationMappingUsageDtoId)) {
                        scenarioIdAndInterfaceToJavaMappingMap.put(operationMappingUsageDtoId, new ArrayList<>());
                    }
                    scenarioIdAndInterfaceToJavaMappingMap.get(operationMappingUsageDtoId).add(partsOfName[0] + "|" + partsOfName[1]);
                } else if (usageXslMappingIdToXslMappingMap.containsKey(trackedObjectId)) {
                    String[] partsOfName = StringUtils.split(usageXslMappingIdToXslMappingMap.get(trackedObjectId).getName(), "|");

                    if (!scenarioIdAndInterfaceToXlsMappingMap.containsKey(operationMappingUsageDtoId)) {
                        scenarioIdAndInterfaceToXlsMappingMap.put(operationMappingUsageDtoId, new ArrayList<>());
                    }
                    scenarioIdAndInterfaceToXlsMappingMap.get(operationMappingUsageDtoId).add(partsOfName[0] + "|" + partsOfName[1]);
                } else if (usageAbapMappingIdToAbapMappingMap.containsKey(trackedObjectId)) {
                    String[] partsOfName = StringUtils.split(usageAbapMappingIdToAbapMappingMap.get(trackedObjectId).getName(), "|");

                    if (!scenarioIdAndInterfaceToAbapMappingMap.containsKey(operationMappingUsageDtoId)) {
                        scenarioIdAndInterfaceToAbapMappingMap.put(operationMappingUsageDtoId, new ArrayList<>());
                    }
                    scenarioIdAndInterfaceToAbapMappingMap.get(operationMappingUsageDtoId).add(partsOfName[0] + "|" + partsOfName[1]);
                }
            }
            // Rows are added once per tracked object, and the LinkedHashSet keeps each row at its
            // first position.
            operationMappingUsageDtos.addAll(trackedObjectIdToListOfOperationMappingUsageDto.getValue());
        }
        operationMappingUsageDtos.addAll(notFoundOperationMappingUsageDto);
    }

    /**
     * Writes one row per tracked object of a single type, starting at startRow, and returns the
     * next free row. Counters are sums over the object's statistic rows. For operation mappings,
     * related objects come from their own child ids. For the other types, every used operation
     * mapping is scanned for one that lists this object.
     */
    private int addObjectsToReportOnOperationMappingPerspectiveSheet(
        XSSFSheet reportSheet,
        int startRow,
        List<TrackedObject> trackedObjects,
        Map<String, List<OperationMappingUsageDto>> trackedObjectIdToListOfOperationMappingUsageDtoMap,
        TrackedObjectType objectType,
        Map<String, TrackedObject> operationMappingIdToOperationMappingMap,
        Map<String, TrackedObject> messageMappingIdToMessageMappingMap,
        Map<String, TrackedObject> xslMappingIdToXslMappingMap,
        Map<String, TrackedObject> javaMappingIdToJavaMappingMap,
        Map<String, TrackedObject> abapMappingIdToAbapMappingMap,
        Map<String, SeeburgerDeterminationResult> stringSeeburgerDeterminationResults
    ) {
        // Declared outside the loop. For operation mappings the four child lists are rebuilt per
        // row and relatedOperationMappings stays empty. For other types it is the reverse, so the
        // unused columns are written as empty strings.
        List<String> relatedOperationMappings = new ArrayList<>();
        List<String> relatedMessageMappings = new ArrayList<>();
        List<String> relatedJavaMappings = new ArrayList<>();
        List<String> relatedXSLMappings = new ArrayList<>();
        List<String> relatedAbapMappings = new ArrayList<>();

        int currentRow = startRow;

        if (CollectionUtils.isNotEmpty(trackedObjects)) {
            // Only operation and message mappings are sorted by software component name, and
            // StringUtils.compare puts null names first. The other types keep the order of the
            // map's values.
            if (objectType.equals(TrackedObjectType.OPERATION_MAPPING) || objectType.equals(TrackedObjectType.MESSAGE_MAPPING)) {
                // sorting of the objects by software component name
                trackedObjects.sort((trackedObject1, trackedObject2) -> StringUtils.compare(trackedObject1.getSwcName(), trackedObject2.getSwcName()));
            }
        }

        for (TrackedObject trackedObject : trackedObjects) {

            List<String> relatedScenarios = new ArrayList<>();
            List<String> relatedInterfaces = new ArrayList<>();
            int countErrorMessage = 0;
            int countScheduledMessage = 0;
            int countSuccessfulMessage = 0;
            int countTerminatedWithErrorsMessage = 0;
            int countAgentTestCases = 0;
            Set<String> countedScenarioIds = new LinkedHashSet<>();

            // Counters start at zero and add each statistic row. An object reached by two
            // scenarios with error counts 2 and 5 shows 7.
            for (OperationMappingUsageDto operationMappingUsageDto : trackedObjectIdToListOfOperationMappingUsageDtoMap.getOrDefault(trackedObject.getId(), new ArrayList<>())) {
                relatedScenarios.add(operationMappingUsageDto.getScenarioId());
                relatedInterfaces.add(operationMappingUsageDto.getScenarioInterface());
                countErrorMessage += operationMappingUsageDto.getCountErrorMessage();
                countScheduledMessage += operationMappingUsageDto.getCountScheduledMessage();
                countSuccessfulMessage += operationMappingUsageDto.getCountSuccessfulMessage();
                countTerminatedWithErrorsMessage += operationMappingUsageDto.getCountTerminatedWithErrorsMessage();
                // Test cases are added once per scenario, because every statistic row of a
                // scenario carries that scenario's total.
                if (countedScenarioIds.add(operationMappingUsageDto.getScenarioId())) {
                    countAgentTestCases += operationMappingUsageDto.getNumberOfTestCases();
                }
            }

            if (objectType.equals(TrackedObjectType.OPERATION_MAPPING)) {
                relatedMessageMappings = new ArrayList<>();
                relatedJavaMappings = new ArrayList<>();
                relatedXSLMappings = new ArrayList<>();
                relatedAbapMappings = new ArrayList<>();

                // A child found in no type map adds nothing, and the if-else chain puts each child
                // in at most one column.
                for (String childId : trackedObject.getChildObjectIds()) {
                    if (messageMappingIdToMessageMappingMap.containsKey(childId)) {
                        String[] partsOfName = StringUtils.split(messageMappingIdToMessageMappingMap.get(childId).getName(), "|");
                        relatedMessageMappings.add(partsOfName[0] + "|" + partsOfName[1]);
                    } else if (xslMappingIdToXslMappingMap.containsKey(childId)) {
                        String[] partsOfName = StringUtils.split(xslMappingIdToXslMappingMap.get(childId).getName(), "|");
                        relatedXSLMappings.add(partsOfName[0] + "|" + partsOfName[1]);
                    } else if (javaMappingIdToJavaMappingMap.containsKey(childId)) {
                        String[] partsOfName = StringUtils.split(javaMappingIdToJavaMappingMap.get(childId).getName(), "|");
                        relatedJavaMappings.add(partsOfName[0] + "|" + partsOfName[1]);
                    } else if (abapMappingIdToAbapMappingMap.containsKey(childId)) {
                        String[] partsOfName = StringUtils.split(abapMappingIdToAbapMappingMap.get(childId).getName(), "|");
                        relatedAbapMappings.add(partsOfName[0] + "|" + partsOfName[1]);
                    }
                }
            } else {
                relatedOperationMappings = new ArrayList<>();
                // Scans every used operation mapping for each row, so the work grows with the
                // number of operation mappings times the number of objects.
                for (TrackedObject operationMapping : operationMappingIdToOperationMappingMap.values()) {
                    if (operationMapping.getChildObjectIds().contains(trackedObject.getId())) {
                        String[] partsOfName = StringUtils.split(operationMapping.getName(), "|");
                        relatedOperationMappings.add(partsOfName[0] + "|" + partsOfName[1]);
                    }
                }
            }

            // Copies the template row, including its cell formats, into the current row and then
            // overwrites the values. The template row at START_ROW_IN_REPORT - 1 must exist with
            // cells 0..16.
            reportSheet.copyRows(START_ROW_IN_REPORT - 1, START_ROW_IN_REPORT - 1, currentRow, new CellCopyPolicy());
            // The first name part goes to column 2 and the second to column 1. A payload-derived
            // name "N|NS|OID" puts NS in column 1 and N in column 2.
            String[] parseObjectName = StringUtils.split(trackedObject.getName(), "|");
            reportSheet.getRow(currentRow).getCell(0).setCellValue(trackedObject.getSwcName());
            reportSheet.getRow(currentRow).getCell(1).setCellValue(parseObjectName[1]);
            reportSheet.getRow(currentRow).getCell(2).setCellValue(parseObjectName[0]);
            reportSheet.getRow(currentRow).getCell(3).setCellValue(trackedObject.getObjectType().getTitle());

            // Cell 4 shows "x" when determination succeeded and "determination failed" on error.
            // It stays empty when nothing was found or no result exists.
            String isSeeburgerCellValue = "";
            if (stringSeeburgerDeterminationResults.containsKey(trackedObject.getId())) {
                if (stringSeeburgerDeterminationResults.get(trackedObject.getId()).equals(SeeburgerDeterminationResult.SEEBURGER_INTERFACE_DETERMINED)) {
                    isSeeburgerCellValue = "x";
                } else if (stringSeeburgerDeterminationResults.get(trackedObject.getId()).equals(SeeburgerDeterminationResult.ERROR_OCCURRED_DURING_DETERMINATION)) {
                    isSeeburgerCellValue = "determination failed";
                }
            }

            reportSheet.getRow(currentRow).getCell(4).setCellValue(isSeeburgerCellValue);
            // Related names, scenarios and interfaces are each joined into one cell with ';' and a
            // newline.
            reportSheet.getRow(currentRow).getCell(5).setCellValue(StringUtils.join(relatedOperationMappings, ";\n"));
            reportSheet.getRow(currentRow).getCell(6).setCellValue(StringUtils.join(relatedMessageMappings, ";\n"));
            reportSheet.getRow(currentRow).getCell(7).setCellValue(StringUtils.join(relatedJavaMappings, ";\n"));
            reportSheet.getRow(currentRow).getCell(8).setCellValue(StringUtils.join(relatedXSLMappings, ";\n"));
            reportSheet.getRow(currentRow).getCell(9).setCellValue(StringUtils.join(relatedAbapMappings, ";\n"));
            reportSheet.getRow(currentRow).getCell(10).setCellValue(StringUtils.join(relatedScenarios, ";\n"));
            reportSheet.getRow(currentRow).getCell(11).setCellValue(StringUtils.join(relatedInterfaces, ";\n"));
            reportSheet.getRow(currentRow).getCell(12).setCellValue(countErrorMessage);
            reportSheet.getRow(currentRow).getCell(13).setCellValue(countScheduledMessage);
            reportSheet.getRow(currentRow).getCell(14).setCellValue(countSuccessfulMessage);
            reportSheet.getRow(currentRow).getCell(15).setCellValue(countTerminatedWithErrorsMessage);
            reportSheet.getRow(currentRow).getCell(16).setCellValue(countAgentTestCases);

            ++currentRow;
        }
        return currentRow;
    }

    /**
     * Writes one scenario sheet row per distinct statistic row, looking up the mapping names
     * collected under its scenario;interface key. A key with no entry gives empty cells.
     */
    private int addObjectsToReportOnScenarioPerspectiveSheet(
        XSSFSheet reportSheet,
        int startRow,
        List<OperationMappingUsageDto> operationMappingUsageDtos,
        Map<String, List<String>> scenarioIdAndInterfaceToOperationMappingMap,
        Map<String, List<String>> scenarioIdAndInterfaceToMessageMappingMap,
        Map<String, List<String>> scenarioIdAndInterfaceToJavaMappingMap,
        Map<String, List<String>> scenarioIdAndInterfaceToXlsMappingMap,
        Map<String, List<String>> scenarioIdAndInterfaceToAbapMappingMap
    ) {
        int currentRow = startRow;

        for (OperationMappingUsageDto operationMappingUsageDto : operationMappingUsageDtos) {

            String operationMappingUsageDtoId = operationMappingUsageDto.getScenarioId() + ";" + operationMappingUsageDto.getScenarioInterface();

            reportSheet.copyRows(START_ROW_IN_REPORT - 1, START_ROW_IN_REPORT - 1, currentRow, new CellCopyPolicy());
            reportSheet.getRow(currentRow).getCell(0).setCellValue(operationMappingUsageDto.getScenarioId());
            reportSheet.getRow(currentRow).getCell(1).setCellValue(operationMappingUsageDto.getScenarioInterface());
            reportSheet.getRow(currentRow).getCell(2).setCellValue(StringUtils.join(scenarioIdAndInterfaceToOperationMappingMap.getOrDefault(operationMappingUsageDtoId, new ArrayList<>()), ";\n"));
            reportSheet.getRow(currentRow).getCell(3).setCellValue(StringUtils.join(scenarioIdAndInterfaceToMessageMappingMap.getOrDefault(operationMappingUsageDtoId, new ArrayList<>()), ";\n"));
            reportSheet.getRow(currentRow).getCell(4).setCellValue(StringUtils.join(scenarioIdAndInterfaceToJavaMappingMap.getOrDefault(operationMappingUsageDtoId, new ArrayList<>()), ";\n"));
            reportSheet.getRow(currentRow).getCell(5).setCellValue(StringUtils.join(scenarioIdAndInterfaceToXlsMappingMap.getOrDefault(operationMappingUsageDtoId, new ArrayList<>()), ";\n"));
            reportSheet.getRow(currentRow).getCell(6).setCellValue(StringUtils.join(scenarioIdAndInterfaceToAbapMappingMap.getOrDefault(operationMappingUsageDtoId, new ArrayList<>()), ";\n"));
            reportSheet.getRow(currentRow).getCell(7).setCellValue(operationMappingUsageDto.getCountErrorMessage());
            reportSheet.getRow(currentRow).getCell(8).setCellValue(operationMappingUsageDto.getCountScheduledMessage());
            reportSheet.getRow(currentRow).getCell(9).setCellValue(operationMappingUsageDto.getCountSuccessfulMessage());
            reportSheet.getRow(currentRow).getCell(10).setCellValue(operationMappingUsageDto.getCountTerminatedWithErrorsMessage());

            ++currentRow;
        }
        return currentRow;
    }

    /**
     * Writes the module rows and returns the next free row. A module without messages writes no
     * row and does not advance the counter.
     */
    private int fillModulesSheet(
        XSSFSheet reportSheet,
        int startRow,
        Map<String, List<TrackedObject>> receiverModuleNameToListOfChannelsMap,
        Map<String, List<TrackedObject>> senderModuleNameToListOfChannelsMap,
        Map<String, List<OperationMappingUsageDto>> channelIdToListOfOperationMappingUsageDtoMap
    ) {
        int currentRow = startRow;
        for (Map.Entry<String, List<TrackedObject>> receiverModuleNameToListOfChannels : receiverModuleNameToListOfChannelsMap.entrySet()) {
            currentRow = fillRowOnModuleSheet(reportSheet, currentRow, "Receiver", receiverModuleNameToListOfChannels, channelIdToListOfOperationMappingUsageDtoMap);
            // A module used in both directions gets its receiver row directly followed by its
            // sender row. Removing the module from the sender map keeps the second loop from
            // writing it again, and this changes the caller's map.
            if (senderModuleNameToListOfChannelsMap.containsKey(receiverModuleNameToListOfChannels.getKey())) {
                currentRow = fillRowOnModuleSheet(
                    reportSheet,
                    currentRow,
                    "Sender",
                    new AbstractMap.SimpleImmutableEntry<>(receiverModuleNameToListOfChannels.getKey(), senderModuleNameToListOfChannelsMap.get(receiverModuleNameToListOfChannels.getKey())),
                    channelIdToListOfOperationMappingUsageDtoMap
                );
                senderModuleNameToListOfChannelsMap.remove(receiverModuleNameToListOfChannels.getKey());
            }
        }
        // Sender modules still left here have no receiver module with the same name.
        for (Map.Entry<String, List<TrackedObject>> senderModuleNameToListOfChannels : senderModuleNameToListOfChannelsMap.entrySet()) {
            currentRow = fillRowOnModuleSheet(reportSheet, currentRow, "Sender", senderModuleNameToListOfChannels, channelIdToListOfOperationMappingUsageDtoMap);
        }

        return currentRow;
    }

    /**
     * Writes one module row if the module's channels handled any message. The entry parameter
     * carries either direction's module, despite its name.
     */
    private int fillRowOnModuleSheet(
        XSSFSheet reportSheet,
        int currentRow,
        String direction,
        Map.Entry<String, List<TrackedObject>> receiverModuleNameToListOfChannels,
        Map<String, List<OperationMappingUsageDto>> channelIdToListOfOperationMappingUsageDtoMap
    ) {
        // count run based on ChannelId --> OperationMappingUsageDto map
        int runCount = 0;
        // preparation of channels display
        List<String> channelNames = new ArrayList<>();
        for (TrackedObject channel : receiverModuleNameToListOfChannels.getValue()) {
            // name processing
            if (channelNames.size() < 10) {
                channelNames.add(channel.getName());
            } else if (channelNames.size() == 10) {
                channelNames.add("....");
            }

            // processing the number of runs
            if (channelIdToListOfOperationMappingUsageDtoMap.containsKey(channel.getId())) {
                for (OperationMappingUsageDto operationMappingUsageDto : channelIdToListOfOperationMappingUsageDtoMap.get(channel.getId())) {
                    runCount += operationMappingUsageDto.getCountErrorMessage();
                    runCount += operationMappingUsageDto.getCountScheduledMessage();
                    runCount += operationMappingUsageDto.getCountSuccessfulMessage();
                    runCount += operationMappingUsageDto.getCountTerminatedWithErrorsMessage();
                }
            }
        }

        // display only if the condition is met
        if (runCount != 0) {
            reportSheet.copyRows(START_ROW_IN_REPORT - 1, START_ROW_IN_REPORT - 1, currentRow, new CellCopyPolicy());
            reportSheet.getRow(currentRow).getCell(0).setCellValue(direction);
            reportSheet.getRow(currentRow).getCell(1).setCellValue(receiverModuleNameToListOfChannels.getKey());
            reportSheet.getRow(currentRow).getCell(2).setCellValue(StringUtils.join(channelNames, ";\n"));
            reportSheet.getRow(currentRow).getCell(3).setCellValue(receiverModuleNameToListOfChannels.getValue().size());
            reportSheet.getRow(currentRow).getCell(4).setCellValue(runCount);
            ++currentRow;
        }

        return currentRow;
    }

    /**
     * Classifies one object's payload. The result is not-determined when no element has an
     * attribute value containing "MES". It is determined when such an element, or an element below
     * it, has text exactly "LIST". Any exception, such as a null entry or unparsable XML, gives
     * the error result; it is logged and never thrown.
     */
    private SeeburgerDeterminationResult tryToDetermineSeeburgerInterface(TrackedObject trackedObject, BlobStoreEntry operationMappingPayload) {
        try {
            String searchQueryMessages = "//*[@*[contains(.,\"MES\")]]";
            // Decompresses the entry in place, so the same entry passed on afterwards to
            // getChildObjectsFromPayload holds the decompressed bytes.
            operationMappingPayload.decompress();
            byte[] payload = operationMappingPayload.getPayload();
            List<DefaultElement> foundMessageNodes = XMLUtils.selectNodes(XMLUtils.parseDocument(payload), searchQueryMessages);
            if (CollectionUtils.isEmpty(foundMessageNodes)) {
                return SeeburgerDeterminationResult.SEEBURGER_INTERFACE_NOT_DETERMINED;
            }

            String searchQuery = "//*[text()=\"LIST\"]";
            for (DefaultElement messageElement : foundMessageNodes) {
                // Wrapping the element in its own document limits the '//' search to that element
                // and its descendants.
                DefaultDocument document = new DefaultDocument(messageElement);
                List<DefaultElement> foundNodes = XMLUtils.selectNodes(document, searchQuery);
                if (CollectionUtils.isNotEmpty(foundNodes)) {
                    return SeeburgerDeterminationResult.SEEBURGER_INTERFACE_DETERMINED;
                }
            }
            return SeeburgerDeterminationResult.SEEBURGER_INTERFACE_NOT_DETERMINED;
        } catch (Exception e) {
            log.error(
                String.format(
                    "Error occurred while checking seeburger status for tracked object %s:\n%s\n",
                    trackedObject,
                    ExceptionUtils.getMessage(e)
                ), e
            );
            return SeeburgerDeterminationResult.ERROR_OCCURRED_DURING_DETERMINATION;
        }

    }

    /**
     * Extracts mapping programs referenced in an operation mapping payload. Each element whose
     * typeID attribute is "MAP_ARCHIVE_PRG" becomes a new TrackedObject named
     * "name|namespace|oid". Child elements are read by position: 0 is the type, 1 the namespace
     * and 3 the name, and position 2 is not read. Fewer than four child elements, or any parse
     * error, ends in ApplicationException.
     */
    private List<TrackedObject> getChildObjectsFromPayload(BlobStoreEntry operationMappingPayload) {
        try {
            List<TrackedObject> childObjectsFromPayload = new ArrayList<>();

            // Decompresses only when the entry is still compressed, because the determination step
            // may already have decompressed this same entry.
            if (operationMappingPayload.isCompressed()) {
                operationMappingPayload.decompress();
            }
            String searchQueryChildObjects = "//*[@typeID=\"MAP_ARCHIVE_PRG\"]";
            byte[] payload = operationMappingPayload.getPayload();
            List<DefaultElement> foundChildObjectNodes = XMLUtils.selectNodes(XMLUtils.parseDocument(payload), searchQueryChildObjects);
            for (DefaultElement childObjectNode : foundChildObjectNodes) {
                // A missing oid attribute leaves an empty id at the end of the name.
                String id = childObjectNode.attributeValue("oid", "");
                List<DefaultElement> elements = childObjectNode.elements();
                // The type is lowercased, so "JavaMapping" and "javamapping" match alike.
                String type = StringUtils.lowerCase(elements.get(0).getStringValue());
                String namespace = elements.get(1).getStringValue();
                String name = elements.get(3).getStringValue();

                TrackedObject object = new TrackedObject();
                object.setName(name + "|" + namespace + "|" + id);

                // xsl maps to XSL, javamapping to Java, and abap or abapmapping to ABAP. Other
                // types are logged and left out.
                switch (type) {
                    case "xsl":
                        object.setObjectType(TrackedObjectType.XSL_MAPPING);
                        childObjectsFromPayload.add(object);
                        break;
                    case "javamapping":
                        object.setObjectType(TrackedObjectType.JAVA_MAPPING);
                        childObjectsFromPayload.add(object);
                        break;
                    case "abap":
                    case "abapmapping":
                        object.setObjectType(TrackedObjectType.ABAP_MAPPING);
                        childObjectsFromPayload.add(object);
                        break;

                    default:
                        log.warn(String.format("Object with id %s and type %s wasn't added to report.", id, type));
                        break;
                }
            }
            return childObjectsFromPayload;
        } catch (Exception e) {
            log.error(
                String.format(
                    "Error occurred while getting child objects from operation mapping payload: %s\n",
                    ExceptionUtils.getMessage(e)
                ), e
            );
            throw new ApplicationException(
                String.format(
                    "Error occurred while getting child objects from operation mapping payload: %s\n",
                    ExceptionUtils.getMessage(e)
                ), e
            );
        }

    }

    /**
     * Outcome of the payload check. The operation mapping sheet shows "x" for the determined
     * value, "determination failed" for the error value and nothing for the not-determined value.
     */
    private enum SeeburgerDeterminationResult {
        SEEBURGER_INTERFACE_DETERMINED,
        SEEBURGER_INTERFACE_NOT_DETERMINED,
        ERROR_OCCURRED_DURING_DETERMINATION
    }
}
