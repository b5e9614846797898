/*
 * Builds an Excel scenario documentation workbook for one CPI integration flow tracked object. It
 * loads a template workbook, parses the flow's stored BPMN payload and fills the template's sheets
 * in a fixed order: overview with related tickets and an optional diagram, message-flow
 * connections, test cases, numbered flow steps, per-landscape external parameters, child
 * resources, and one cloned sheet per message mapping. Each list sheet works the same way: a
 * formatted template row is copied below itself once per record, then removed so the filled rows
 * shift up by one. Step numbers come from a depth-first ordering of flow nodes, followed by a pass
 * that gives branches multi-part numbers.
 */
package com.garravan.irt.changetracking.scenariodocumentation;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.IFlowBpmnModelInstance;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.common.util.Node;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiIFlowTransportConfigurationService;
import com.garravan.irt.hcp.integration.util.CpiIFlowUtils;
import com.garravan.irt.service.TestCaseService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.impl.BpmnModelInstanceImpl;
import org.camunda.bpm.model.bpmn.instance.BaseElement;
import org.camunda.bpm.model.bpmn.instance.Documentation;
import org.camunda.bpm.model.bpmn.instance.FlowElement;
import org.camunda.bpm.model.bpmn.instance.MessageFlow;
import org.camunda.bpm.model.bpmn.instance.Participant;
import org.camunda.bpm.model.bpmn.instance.SubProcess;
import org.camunda.bpm.model.xml.instance.ModelElementInstance;
import org.camunda.bpm.model.xml.type.ModelElementType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.irt.changetracking.report.MessageMappingExcelReportBuilder.buildReportForOneMessageMapping;
import static com.garravan.irt.changetracking.report.ReportNameProvider.getNameOfNewSheetFromMessageMappingName;
import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

/**
 * Its only fields are final collaborators and configuration set in the constructor; all working
 * state (workbook, model, row counters) lives in the locals of each call.
 */
@Service
public class CpiScenarioDocumentationService {
    private static final Logger log = LoggerFactory.getLogger(CpiScenarioDocumentationService.class);
    private final BlobStoreEntryDao blobStoreEntryDao;
    /**
     * The template must hold the fixed sheets at positions 0 to 5 and the message-mapping template
     * at position 6, because every fill method addresses sheets by position.
     */
    private final Resource scenarioDocumentationTemplate;
    /**
     * Base address for ticket hyperlinks on the overview sheet; a trailing slash is added when it
     * is missing.
     */
    private final String url;
    private final IntegrationObjectDao integrationObjectDao;
    private final LandscapeDao landscapeDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TicketDao ticketDao;
    private final TestCaseService testCaseService;
    private final CpiIFlowTransportConfigurationService cpiIFlowTransportConfigurationService;
    /**
     * Position of the template sheet that is cloned once per message mapping and removed after all
     * clones exist.
     */
    private static final int MESSAGE_MAPPING_TEMPLATE_SHEET_INDEX = 6;

    public CpiScenarioDocumentationService(
            BlobStoreEntryDao blobStoreEntryDao,
            @Value("classpath:scenario-documentation-templates\\cpi\\IntegrationFlowScenarioDocumentationTemplate.xlsx") Resource scenarioDocumentationTemplate,
            @Value("${report.url}") String url,
            IntegrationObjectDao integrationObjectDao,
            LandscapeDao landscapeDao,
            TrackedObjectDao trackedObjectDao,
            TicketDao ticketDao,
            TestCaseService testCaseService,
            CpiIFlowTransportConfigurationService cpiIFlowTransportConfigurationService
    ) {
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.scenarioDocumentationTemplate = scenarioDocumentationTemplate;
        this.url = url;
        this.integrationObjectDao = integrationObjectDao;
        this.landscapeDao = landscapeDao;
        this.trackedObjectDao = trackedObjectDao;
        this.ticketDao = ticketDao;
        this.testCaseService = testCaseService;
        this.cpiIFlowTransportConfigurationService = cpiIFlowTransportConfigurationService;
    }

    /**
     * Returns the file name paired with the finished workbook bytes in memory. The caller owns the
     * returned stream. batchMode is passed through to every DAO and service lookup. A wrong object
     * type or a missing payload fails before any resource is opened; any failure after that is
     * logged and rethrown as ApplicationException with the tracked object id in the message.
     */
    public MutablePair<String, ByteArrayOutputStream> buildScenarioDocumentation(
        TrackedObject trackedObject,
        Agent agent,
        String svgImage,
        boolean batchMode
    ) throws IOException {
        log.debug("#buildScenarioDocumentation(TrackedObject trackedObject, Agent agent, String svgImage, boolean batchMode): {}, {}, {}", trackedObject, agent, batchMode);
        // Only CPI_IFLOW objects are accepted, because the payload is parsed as a BPMN model
        // below.
        if (!TrackedObjectType.CPI_IFLOW.equals(trackedObject.getObjectType())) {
            throw new ApplicationException("Documentation can be generated only for IFLOW.");
        }
        BlobStoreEntry payload = blobStoreEntryDao.getById(trackedObject.getPayloadId(), batchMode);
        if (payload == null) {
            throw new ApplicationException(String.format("Cannot find payload with id %s", trackedObject.getPayloadId()));
        }
        InputStream inputStream = null;
        XSSFWorkbook scenarioDocumentationDocument = null;
        // Never closed here, because it is handed back to the caller inside the result pair.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        String organizationId = agent.getOrganizationId();
        try {

            // decompress runs before getPayload is read, so the model parser receives the bytes
            // produced by that step.
            payload.decompress();

            inputStream = scenarioDocumentationTemplate.getInputStream();
            // A new workbook is built from the template stream on every call, so the edits below
            // never reach the template resource.
            scenarioDocumentationDocument = new XSSFWorkbook(inputStream);

            byte[] bpmnModelXml = payload.getPayload();
            BpmnModelInstance modelInstance = IFlowBpmnModelInstance.create(bpmnModelXml).getModelInstance();

            // Fixed sheets are filled by position 0 to 5 first. The message-mapping step runs last
            // because it appends cloned sheets and removes the template at position 6.
            fillOverviewSheet(scenarioDocumentationDocument, scenarioDocumentationDocument.getSheetAt(0), trackedObject, svgImage, modelInstance, organizationId, batchMode);
            fillConnectionsSheet(scenarioDocumentationDocument.getSheetAt(1), modelInstance);
            fillTestCasesSheet(scenarioDocumentationDocument.getSheetAt(2), trackedObject, organizationId, batchMode);
            fillFlowDescriptionSheet(scenarioDocumentationDocument.getSheetAt(3), modelInstance);
            fillConfigurationSheet(scenarioDocumentationDocument.getSheetAt(4), trackedObject.getId(), agent.getId(), organizationId, batchMode);
            fillResourcesSheet(scenarioDocumentationDocument.getSheetAt(5), trackedObject, organizationId, batchMode);
            fillMessageMappingSheets(trackedObject, scenarioDocumentationDocument, organizationId, batchMode);

            // The workbook must be written before the finally block closes it.
            scenarioDocumentationDocument.write(outputStream);

            return new MutablePair<>(
                "Documentation " + trackedObject.getName() + ".xlsx",
                outputStream
            );
        } catch (Exception ex) {
            log.error(String.format("Error occurred while building scenario documentation for tracked object with id: %s, message: %s", trackedObject.getId(), ex.getMessage()), ex);
            throw new ApplicationException(String.format("Error occurred while building scenario documentation for tracked object with id: %s, message: %s", trackedObject.getId(), ex.getMessage()), ex);
        } finally {
            // The workbook is closed before the template stream, on both success and failure;
            // either may still be null if opening the template failed.
            if (null != scenarioDocumentationDocument) {
                scenarioDocumentationDocument.close();
            }
            if (null != inputStream) {
                inputStream.close();
            }
        }
    }

    private void fillOverviewSheet(
        XSSFWorkbook xssfWorkbook,
        XSSFSheet overviewSheet,
        TrackedObject trackedObject,
        String svgImage,
        BpmnModelInstance bpmnModelInstance,
        String organizationId,
        boolean batchMode
    ) {
        // Header values go into column index 1, rows 3 to 8 (zero-based), one value per row in the
        // order written below.
        int firstRow = 3;
        int column = 1;

        // Only the first Documentation element's text is used as the description; with none, the
        // cell gets an empty string.
        List<Documentation> documentations = (List<Documentation>) bpmnModelInstance.getModelElementsByType(Documentation.class);

        overviewSheet.getRow(firstRow).
            getCell(column)
            .setCellValue(
                trackedObject.getDeserializedAdditionalData().getPackageTechnicalName()
            );
        overviewSheet.getRow(firstRow + 1).
            getCell(column)
            .setCellValue(
                trackedObject.getName()
            );
        overviewSheet.getRow(firstRow + 2).
            getCell(column)
            .setCellValue(
                trackedObject.getDisplayedName()
            );
        overviewSheet.getRow(firstRow + 3).
            getCell(column)
            .setCellValue(
                CollectionUtils.isNotEmpty(documentations) ? documentations.get(0).getTextContent() : ""
            );
        // This row is always written as empty text.
        overviewSheet.getRow(firstRow + 4).
            getCell(column)
            .setCellValue(
                ""
            );
        // For version 1.0.3 and revision 5 this produces "CPI IFlow Version 1.0.3, IRT revision:
        // 5".
        overviewSheet.getRow(firstRow + 5).
            getCell(column)
            .setCellValue(
                format(
                    "CPI IFlow Version %s, IRT revision: %s",
                    trackedObject.getVersion(),
                    trackedObject.getRevision()
                )
            );

        // Tickets come from every earlier version of this object and from their child objects (see
        // getTicketRelatedWithTrackedObject).
        List<Ticket> tickets = getTicketRelatedWithTrackedObject(trackedObject, organizationId, batchMode);
        // Row 12 is the formatted ticket template row; filled rows start at 13, directly below it.
        firstRow = 12;
        int currentRow = 13;

        // The same ticket can be returned more than once, so ids already written are skipped and
        // each ticket gets a single row.
        Set<String> processedTicketIds = new HashSet<>();

        // The ticket id replaces the placeholder in the pattern, giving one link per ticket under
        // the configured base address.
        String urlPattern = (url.endsWith("/") ? url : url + "/") + "#/devops/tickets/%s";
        // One creation helper is reused for every hyperlink on the sheet.
        CreationHelper helper = overviewSheet.getWorkbook().getCreationHelper();

        for (Ticket ticket : tickets) {
            if (processedTicketIds.contains(ticket.getId())) {
                continue;
            }
            // Copying the template row first gives the new row the template's cell styles before
            // the values are set.
            overviewSheet.copyRows(firstRow, firstRow, currentRow, new CellCopyPolicy());
            overviewSheet.getRow(currentRow).getCell(0).setCellValue(
                IrtUtils.getFormattedDate(
                    ticket.getCreationDate(),
                    "yyyy-MM-dd"
                )
            );
            overviewSheet.getRow(currentRow).getCell(1).setCellValue(ticket.getTechnicalTicketId());
            overviewSheet.getRow(currentRow).getCell(2).setCellValue(ticket.getExternalTicketId());
            overviewSheet.getRow(currentRow).getCell(3).setCellValue(ticket.getName());
            overviewSheet.getRow(currentRow).getCell(4).setCellValue(ticket.getStatus().getName());

            Hyperlink hyperlinkToTicket = helper.createHyperlink(1);
            hyperlinkToTicket.setAddress(format(urlPattern, ticket.getId()));

            // The internal ticket link is attached to the technical id cell.
            overviewSheet.getRow(currentRow).getCell(1).setHyperlink(hyperlinkToTicket);

            // The external id cell gets a link only when the ticket carries an external link.
            if (ticket.getExternalTicketLink() != null) {
                Hyperlink externalTicketHyperlink = helper.createHyperlink(1);
                externalTicketHyperlink.setAddress(ticket.getExternalTicketLink());

                overviewSheet.getRow(currentRow).getCell(2).setHyperlink(externalTicketHyperlink);
            }

            // The id is recorded after the row is written, so the duplicate check at the top of
            // the loop applies to later occurrences only.
            processedTicketIds.add(ticket.getId());
            currentRow++;
        }
        // The template row is removed and rows 13 to currentRow-1 move up one. With three unique
        // tickets, rows 13 to 15 are filled, currentRow is 16, and after the shift the tickets sit
        // in rows 12 to 14. With no tickets, the template row stays as a placeholder.
        if (CollectionUtils.isNotEmpty(tickets)) {
            overviewSheet.removeRow(overviewSheet.getRow(firstRow));
            overviewSheet.shiftRows(firstRow + 1, currentRow - 1, -1);
        }

        // The image anchor is one row past currentRow. With three tickets, currentRow 16 becomes
        // 17, leaving a gap below the last ticket row at 14. With no tickets, the image starts at
        // row 14.
        if (isNotEmpty(svgImage)) {
            currentRow++;
            addSvgImage(xssfWorkbook, overviewSheet, svgImage, currentRow);
        }
    }

    /**
     * Any failure while converting or placing the image is logged and swallowed, so a bad SVG
     * leaves the overview without a picture but the document is still produced.
     */
    private void addSvgImage(XSSFWorkbook xssfWorkbook, XSSFSheet overviewSheet, String svgImage, int rowNumber) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(svgImage.getBytes(StandardCharsets.UTF_8))) {
            byte[] jpegImage = convertSvgToJpeg(bais);
            // Only the starting row is set on the anchor; resize then sizes the picture from the
            // JPEG's own dimensions.
            ClientAnchor clientAnchor = new XSSFClientAnchor();
            clientAnchor.setRow1(rowNumber);

            XSSFPicture picture = overviewSheet.createDrawingPatriarch().createPicture(clientAnchor, xssfWorkbook.addPicture(jpegImage, Workbook.PICTURE_TYPE_JPEG));
            picture.resize();
        } catch (Exception ex) {
            log.error("Can't add svg image: ", ex);
        }
    }

    /**
     * Transcodes the SVG stream into JPEG bytes through Batik with quality 0.8. Transcoder errors
     * propagate to addSvgImage, which logs them.
     */
    private byte[] convertSvgToJpeg(ByteArrayInputStream bais) throws IOException, TranscoderException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            JPEGTranscoder jpegTranscoder = new JPEGTranscoder();
            jpegTranscoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, 0.8f);

            TranscoderInput input = new TranscoderInput(bais);
            TranscoderOutput output = new TranscoderOutput(baos);

            jpegTranscoder.transcode(input, output);
            return baos.toByteArray();
        }
    }

    /**
     * Writes one row per BPMN message flow, giving direction, channel name, adapter type and an
     * adapter-specific trigger text.
     */
    private void fillConnectionsSheet(XSSFSheet connectionsSheet, BpmnModelInstance bpmnModelInstance) {
        int firstRow = 4;
        // Row 4 is the template row; data rows start directly below it.
        int currentRow = firstRow + 1;

        Collection<MessageFlow> messageFlows = bpmnModelInstance.getModelElementsByType(MessageFlow.class);
        for (MessageFlow messageFlow : messageFlows) {
            Map<String, String> properties = CpiIFlowUtils.getProperties(messageFlow, bpmnModelInstance);

            // A missing "direction" property yields null, which the next check replaces.
            String direction = properties.getOrDefault("direction", null);

            // Without an explicit direction, a flow whose source is a Participant is labelled
            // Sender; otherwise it is labelled Receiver.
            if (direction == null) {
                direction = messageFlow.getSource() instanceof Participant ? "Sender" : "Receiver";
            }

            String name = getChannelName(messageFlow);
            // An absent ComponentType gives an empty adapter type, which the trigger switch maps
            // to an empty trigger.
            String adapterType = properties.getOrDefault("ComponentType", "");
            String trigger = getTriggerForChannel(direction, adapterType, properties);
            connectionsSheet.copyRows(firstRow, firstRow, currentRow, new CellCopyPolicy());

            connectionsSheet.getRow(currentRow).getCell(0).setCellValue(direction);
            connectionsSheet.getRow(currentRow).getCell(1).setCellValue(name);
            connectionsSheet.getRow(currentRow).getCell(2).setCellValue(adapterType);
            connectionsSheet.getRow(currentRow).getCell(3).setCellValue(trigger);
            currentRow++;
        }
        // The template row is kept when the model has no message flows; otherwise it is removed
        // and the filled rows shift up one.
        if (CollectionUtils.isNotEmpty(messageFlows)) {
            connectionsSheet.removeRow(connectionsSheet.getRow(firstRow));
            connectionsSheet.shiftRows(firstRow + 1, currentRow - 1, -1);
        }
    }

    /**
     * Finds the integration object matching the flow's name, type IFLOW and agent, then lists the
     * test cases attached to it. With no matching object, a warning is logged and the sheet keeps
     * only its template row.
     */
    private void fillTestCasesSheet(XSSFSheet testCaseSheet, TrackedObject trackedObject, String organizationId, boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setTechnicalName(trackedObject.getName());
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
        integrationObjectSearchCriteria.setAgentId(trackedObject.getAgentId());
        List<IntegrationObject> integrationObjects = integrationObjectDao.selectHcpObjectsByCriteria(integrationObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(integrationObjects)) {
            log.warn(format("Integration object with technical name %s wasn't found!", trackedObject.getName()));
            return;
        }

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        // When several integration objects match, only the first one's test cases are listed.
        testCaseSearchCriteria.setAgentObjectIds(Collections.singletonList(integrationObjects.get(0).getId()));
        List<TestCase> testCases = testCaseService.searchFullyInitializedTestCasesByCriteria(testCaseSearchCriteria, batchMode);

        int firstRow = 4;
        int currentRow = firstRow + 1;

        for (TestCase testCase : testCases) {
            testCaseSheet.copyRows(firstRow, firstRow, currentRow, new CellCopyPolicy());
            testCaseSheet.getRow(currentRow).getCell(0).setCellValue(testCase.getMessage());
            testCaseSheet.getRow(currentRow).getCell(1).setCellValue(testCase.getPartner());
            testCaseSheet.getRow(currentRow).getCell(2).setCellValue(
                IrtUtils.getFormattedDate(
                    testCase.getCreationDate(),
                    "yyyy-MM-dd"
                )
            );
            testCaseSheet.getRow(currentRow).getCell(3).setCellValue(testCase.getCreatedBy());
            testCaseSheet.getRow(currentRow).getCell(4).setCellValue(testCase.getTestCaseType().name());
            testCaseSheet.getRow(currentRow).getCell(5).setCellValue(testCase.getReceivedInboundCount());
            testCaseSheet.getRow(currentRow).getCell(6).setCellValue(testCase.getReceivedOutboundCount());
            testCaseSheet.getRow(currentRow).getCell(7).setCellValue(testCase.getTestRunsCount());
            // An empty cell is written when no last run status is recorded.
            testCaseSheet.getRow(currentRow).getCell(8).setCellValue(testCase.getLastTestRunStatus() != null ? testCase.getLastTestRunStatus().name() : "");
            testCaseSheet.getRow(currentRow).getCell(9).setCellValue(testCase.getLastTestRunDuration());
            currentRow++;
        }
        if (CollectionUtils.isNotEmpty(testCases)) {
            testCaseSheet.removeRow(testCaseSheet.getRow(firstRow));
            testCaseSheet.shiftRows(firstRow + 1, currentRow - 1, -1);
        }
    }

    /**
     * Lists every flow step of each top-level process and of its direct subprocesses with a
     * computed step number. Column 0 holds the owning process or subprocess name, column 1 the
     * parent process name (empty for top-level), then the step id, number, element type and step
     * name.
     */
    private void fillFlowDescriptionSheet(XSSFSheet flowDescriptionSheet, BpmnModelInstance bpmnModelInstance) {
        int firstRow = 4;
        int currentRow = firstRow + 1;

        // A generic type for subProcess is registered so the children of each process can be
        // filtered by element type below.
        ModelElementType subProcessElementType = ((BpmnModelInstanceImpl) bpmnModelInstance).registerGenericType("http://www.omg.org/spec/BPMN/20100524/MODEL", "subProcess");

        Iterator<org.camunda.bpm.model.bpmn.instance.Process> processIterator = bpmnModelInstance.getDefinitions()
            .getChildElementsByType(org.camunda.bpm.model.bpmn.instance.Process.class).iterator();

        while (processIterator.hasNext()) {
            org.camunda.bpm.model.bpmn.instance.Process process = processIterator.next();

            // The step list comes from a node map that excludes sequence flows and subprocesses.
            // The id map below covers all flow elements, so each step id looks up the element that
            // produced it.
            List<PairOfStrings> listOfPairOfStepIdAndOrder = getListOfPairOfStepIdAndOrder(new ArrayList<>(process.getFlowElements()), bpmnModelInstance);
            Map<String, FlowElement> flowElementIdToFlowElementMap = buildIdToObjectMap(new ArrayList<>(process.getFlowElements()), BaseElement::getId);
            for (PairOfStrings pairOfStepIdAndOrder : listOfPairOfStepIdAndOrder) {
                flowDescriptionSheet.copyRows(firstRow, firstRow, currentRow, new CellCopyPolicy());
                // Rows for a top-level process leave the parent column empty.
                flowDescriptionSheet.getRow(currentRow).getCell(0).setCellValue(process.getAttributeValue("name"));
                flowDescriptionSheet.getRow(currentRow).getCell(1).setCellValue("");
                flowDescriptionSheet.getRow(currentRow).getCell(2).setCellValue(pairOfStepIdAndOrder.left);
                flowDescriptionSheet.getRow(currentRow).getCell(3).setCellValue(pairOfStepIdAndOrder.right);
                // The element type name (for example, the BPMN tag name) is written as the step
                // type.
                flowDescriptionSheet.getRow(currentRow).getCell(4).setCellValue(flowElementIdToFlowElementMap.get(pairOfStepIdAndOrder.left).getElementType().getTypeName());
                flowDescriptionSheet.getRow(currentRow).getCell(5).setCellValue(flowElementIdToFlowElementMap.get(pairOfStepIdAndOrder.left).getAttributeValue("name"));
                currentRow++;
            }

            // Only subprocesses that are direct children of this process are visited; each gets
            // its own independent numbering starting at 1.
            Iterator<ModelElementInstance> subProcessIterator = process.getChildElementsByType(subProcessElementType).iterator();
            while (subProcessIterator.hasNext()) {
                SubProcess subProcess = (SubProcess) subProcessIterator.next();
                listOfPairOfStepIdAndOrder = getListOfPairOfStepIdAndOrder(new ArrayList<>(subProcess.getFlowElements()), bpmnModelInstance);
                flowElementIdToFlowElementMap = buildIdToObjectMap(new ArrayList<>(subProcess.getFlowElements()), BaseElement::getId);
                for (PairOfStrings pairOfStepIdAndOrder : listOfPairOfStepIdAndOrder) {
                    flowDescriptionSheet.copyRows(firstRow, firstRow, currentRow, new CellCopyPolicy());
                    // Subprocess rows name the subprocess first and its enclosing process in the
                    // parent column.
                    flowDescriptionSheet.getRow(currentRow).getCell(0).setCellValue(subProcess.getAttributeValue("name"));
                    flowDescriptionSheet.getRow(currentRow).getCell(1).setCellValue(process.getAttributeValue("name"));
                    flowDescriptionSheet.getRow(currentRow).getCell(2).setCellValue(pairOfStepIdAndOrder.left);
                    flowDescriptionSheet.getRow(currentRow).getCell(3).setCellValue(pairOfStepIdAndOrder.right);
                    flowDescriptionSheet.getRow(currentRow).getCell(4).setCellValue(flowElementIdToFlowElementMap.get(pairOfStepIdAndOrder.left).getElementType().getTypeName());
                    flowDescriptionSheet.getRow(currentRow).getCell(5).setCellValue(flowElementIdToFlowElementMap.get(pairOfStepIdAndOrder.left).getAttributeValue("name"));
                    currentRow++;
                }
            }
        }
        // Rows come from several lists here, so the row counter, not a single collection, decides
        // whether any row was written and the template can be removed.
        if (currentRow > firstRow + 1) {
            flowDescriptionSheet.removeRow(flowDescriptionSheet.getRow(firstRow));
            flowDescriptionSheet.shiftRows(firstRow + 1, currentRow - 1, -1);
        }
    }

    /**
     * Writes one row per external configuration parameter, landscape and landscape item that holds
     * a value for the parameter, using the current transport configuration of each of the agent's
     * landscapes.
     */
    private void fillConfigurationSheet(XSSFSheet configurationSheet, String trackedObjectId, String agentId, String organizationId, boolean batchMode) {
        int firstRow = 4;
        int currentRow = firstRow + 1;

        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setAgentId(agentId);
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);

        // Items from all of the agent's landscapes are pooled by id, so a value keyed by an item
        // outside these landscapes is skipped below.
        Map<String, LandscapeItem> landscapeItemIdToLandscapeItemMap = new HashMap<>();
        for (Landscape landscape : landscapes) {
            for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                landscapeItemIdToLandscapeItemMap.put(landscapeItem.getId(), landscapeItem);
            }
        }

        for (Landscape landscape : landscapes) {

            // The third argument is passed as null; the result is taken per landscape for this
            // tracked object.
            CurrentTransportConfiguration currentTransportConfiguration = cpiIFlowTransportConfigurationService.getCurrentTransportConfiguration(
                landscape.getId(),
                trackedObjectId,
                null,
                organizationId,
                batchMode
            );
            // The configuration data is read as CPI iflow configuration data to reach its external
            // parameters.
            CpiIflowTransportConfigurationData cpiIflowTransportConfigurationData = (CpiIflowTransportConfigurationData) currentTransportConfiguration.getTransportConfigurationData();
            for (TransportConfigurationParameterData cpiExternalConfiguration : cpiIflowTransportConfigurationData.getExternalConfigurationParameters()) {
                // Each entry maps a landscape item id to the parameter value for that item, giving
                // one potential row per item.
                for (Map.Entry<String, String> landscapeItemIdToCpiExternalConfigurationMap : cpiExternalConfiguration.getLandscapeItemIdToValue().entrySet()) {
                    if (!landscapeItemIdToLandscapeItemMap.containsKey(landscapeItemIdToCpiExternalConfigurationMap.getKey())) {
                        continue;
                    }
                    LandscapeItem landscapeItem = landscapeItemIdToLandscapeItemMap.get(landscapeItemIdToCpiExternalConfigurationMap.getKey());
                    configurationSheet.copyRows(firstRow, firstRow, currentRow, new CellCopyPolicy());
                    configurationSheet.getRow(currentRow).getCell(0).setCellValue(cpiExternalConfiguration.getTransportConfigurationParameterMetadata().getParameterName());
                    configurationSheet.getRow(currentRow).getCell(1).setCellValue(landscape.getName());
                    // The item's order number and system description identify which system in the
                    // landscape the value applies to.
                    configurationSheet.getRow(currentRow).getCell(2).setCellValue(landscapeItem.getOrderNum());
                    configurationSheet.getRow(currentRow).getCell(3).setCellValue(landscapeItem.getSystemDescription());
                    configurationSheet.getRow(currentRow).getCell(4).setCellValue(landscapeItemIdToCpiExternalConfigurationMap.getValue());
                    currentRow++;
                }
            }

        }
        if (currentRow > firstRow + 1) {
            configurationSheet.removeRow(configurationSheet.getRow(firstRow));
            configurationSheet.shiftRows(firstRow + 1, currentRow - 1, -1);
        }
    }

    /**
     * Lists the tracked objects directly linked as children of this flow, with type title, file
     * name and last change date. A child without a stored payload fails the whole document.
     */
    private void fillResourcesSheet(XSSFSheet resourcesSheet, TrackedObject trackedObject, String organizationId, boolean batchMode) throws IOException {
        int firstRow = 4;
        int currentRow = firstRow + 1;
        // Only direct child links are read here, unlike the recursive walk in getAllChildIds.
        List<String> resourcesIds = trackedObjectDao.getAllChildLinksByObjectId(trackedObject.getId(), batchMode);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(resourcesIds);

        List<TrackedObject> resources = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        for (TrackedObject resource : resources) {
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(resource.getPayloadId(), batchMode);

            // The ApplicationException thrown here is wrapped again by buildScenarioDocumentation.
            if (blobStoreEntry == null) {
                throw new ApplicationException(format("Payload with id %s not found", resource.getPayloadId()));
            }

            resourcesSheet.copyRows(firstRow, firstRow, currentRow, new CellCopyPolicy());
            resourcesSheet.getRow(currentRow).getCell(0).setCellValue(resource.getObjectType().getTitle());
            resourcesSheet.getRow(currentRow).getCell(1).setCellValue(
                blobStoreEntry.getNameWithExtension()
            );
            // The date is written as text with a 12-hour marker pattern, for example "2024-03-05
            // 14:30 PM" for a 14:30 timestamp.
            resourcesSheet.getRow(currentRow).getCell(2).setCellValue(
                IrtUtils.getFormattedDate(
                    resource.getLastChangeDate(),
                    "yyyy-MM-dd HH:mm a"
                )
            );
            currentRow++;
        }
        if (CollectionUtils.isNotEmpty(resources)) {
            resourcesSheet.removeRow(resourcesSheet.getRow(firstRow));
            resourcesSheet.shiftRows(firstRow + 1, currentRow - 1, -1);
        }
    }

    /**
     * Adds one sheet per child mapping whose name ends in ".mmap", each cloned from the template
     * sheet, then deletes the template sheet.
     */
    private void fillMessageMappingSheets(
        TrackedObject trackedObject,
        XSSFWorkbook scenarioDocumentationDocument,
        String organizationId,
        boolean batchMode
    ) {
        // Only children of type MAPPING with the ".mmap" suffix count; other mapping files get no
        // sheet.
        List<TrackedObject> messageMappings = trackedObject.getChildObjects()
            .stream()
            .filter(
                currentTrackedObject ->
                    TrackedObjectType.MAPPING.equals(currentTrackedObject.getObjectType())
                        && currentTrackedObject.getName().endsWith(".mmap")
            ).collect(Collectors.toList());

        // cloneSheet appends at the end, so with a seven-sheet template the first clone lands at
        // position 7, matching this index, and each later clone at the next one.
        int index = MESSAGE_MAPPING_TEMPLATE_SHEET_INDEX + 1;
        for (TrackedObject messageMapping : messageMappings) {

            // The payload lookup is scoped to the caller's organization.
            BlobStoreEntry messageMappingBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                messageMapping.getPayloadId(),
                organizationId,
                batchMode
            );
            byte[] messageMappingPayload = messageMappingBlobStoreEntry.getDecompressedPayload();
            fillMessageMappingSheet(scenarioDocumentationDocument, messageMapping, messageMappingPayload, index);
            index++;
        }
        // The template is removed even when no mappings exist; each clone then moves down one
        // position.
        scenarioDocumentationDocument.removeSheetAt(MESSAGE_MAPPING_TEMPLATE_SHEET_INDEX);
    }

    private void fillMessageMappingSheet(
        XSSFWorkbook scenarioDocumentationDocument,
        TrackedObject messageMapping,
        byte[] messageMappingPayload,
        int index
    ) {
        // The clone is appended and then renamed through its expected position, which relies on
        // index tracking the append order.
        XSSFSheet messageMappingSheet = scenarioDocumentationDocument.cloneSheet(MESSAGE_MAPPING_TEMPLATE_SHEET_INDEX);
        scenarioDocumentationDocument.setSheetName(
            index,
            getNameOfNewSheetFromMessageMappingName(scenarioDocumentationDocument, messageMapping.getName())
        );
        buildReportForOneMessageMapping(
            messageMappingSheet,
            messageMapping,
            messageMappingPayload
        );
    }

    /**
     * The channel is named after the Participant end of the message flow: the source when it is a
     * Participant, otherwise the target.
     */
    private String getChannelName(MessageFlow messageFlow) {
        Participant participant;
        if (messageFlow.getSource() instanceof Participant) {
            participant = (Participant) messageFlow.getSource();
        } else {
            participant = (Participant) messageFlow.getTarget();
        }

        return participant.getName();
    }

    /**
     * Collects ids of every version in the object's group created no later than this object, plus
     * descendants linked from those versions and older versions of their groups. It then fetches
     * all tickets linked to any collected id in one call. Child versions created before the
     * group's earliest version are ignored.
     */
    private List<Ticket> getTicketRelatedWithTrackedObject(TrackedObject trackedObject, String organizationId, boolean batchMode) {

        // Groups already expanded; the object's own group is added first so later child-group
        // searches never pull in its versions again.
        Set<String> processedGroupIds = new HashSet<>();
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(trackedObject.getGroupId()));

        List<TrackedObject> allVersionsTrackedObject = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        processedGroupIds.add(trackedObject.getGroupId());

        // The earliest creation date among all versions in the object's group; it is the lower
        // bound for child versions below.
        Date firstTrackedObjectVersionCreationDate = trackedObject.getCreationDate();
        for (TrackedObject object : allVersionsTrackedObject) {
            if (object.getCreationDate().before(firstTrackedObjectVersionCreationDate)) {
                firstTrackedObjectVersionCreationDate = object.getCreationDate();
            }
        }

        // Newest version first, so a shared child group is expanded for the latest version that
        // links it.
        allVersionsTrackedObject.sort((object1, object2) -> -1 * object1.getCreationDate().compareTo(object2.getCreationDate()));
        Set<String> trackedObjectIds = new HashSet<>();

        for (TrackedObject trackedObjectVersion : allVersionsTrackedObject) {

            // Groups of children directly linked from the current version; reset for each version
            // so membership decisions stay local to it.
            Set<String> groupIdsCurrentVersions = new HashSet<>();

            // Versions newer than the given object are skipped, so the document only reflects
            // history up to this version.
            if (trackedObjectVersion.getCreationDate().after(trackedObject.getCreationDate())) {
                continue;
            }

            trackedObjectIds.add(trackedObjectVersion.getId());

            Set<String> childIds = new HashSet<>();
            // The version itself is included in its own id set, so its group is part of the
            // group-id lookup; it is removed by the difference because it was already processed.
            childIds.add(trackedObjectVersion.getId());
            getAllChildIds(trackedObjectVersion.getId(), childIds, batchMode);

            List<String> childGroupIds = trackedObjectDao.getGroupIdsByObjectIds(new ArrayList<>(childIds), batchMode);
            // Groups already expanded for a previously processed version are subtracted, so each child group
            // is queried once.
            Set<String> groupIds = new HashSet<>(SetUtils.difference(new HashSet<>(childGroupIds), processedGroupIds));

            trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setGroupIds(new ArrayList<>(groupIds));

            List<TrackedObject> allVersionsChildObject = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

            // Newest first, so a linked child version is met before the older versions of its
            // group.
            allVersionsChildObject.sort((object1, object2) -> -1 * object1.getCreationDate().compareTo(object2.getCreationDate()));

            // A directly linked child is kept and marks its group; another version of a group is
            // kept only once a linked version of that group has been seen, which in newest-first
            // order means it is older. Example: group G with versions v3, v2 (linked), v1 gives v3
            // skipped, v2 kept and G marked, v1 kept.
            for (TrackedObject child : allVersionsChildObject) {
                if (child.getCreationDate().before(firstTrackedObjectVersionCreationDate)) {
                    continue;
                }
                if (!childIds.contains(child.getId()) && !groupIdsCurrentVersions.contains(child.getGroupId())) {
                    continue;
                }
                if (childIds.contains(child.getId())) {
                    trackedObjectIds.add(child.getId());
                    if (!groupIdsCurrentVersions.contains(child.getGroupId())) {
                        groupIdsCurrentVersions.add(child.getGroupId());
                    }
                }
                if (!childIds.contains(child.getId()) && groupIdsCurrentVersions.contains(child.getGroupId())) {
                    trackedObjectIds.add(child.getId());
                }
            }
            allVersionsChildObject = null;
            // All child groups of this version are marked, including those subtracted above, so
            // older versions skip them.
            processedGroupIds.addAll(childGroupIds);
        }
        // Ids of the object's own versions and of the selected child versions go into a single
        // ticket query.
        return ticketDao.getTicketsByTrackedObjectIdsAndOrganizationId(
            organizationId,
            new ArrayList<>(trackedObjectIds),
            batchMode
        );
    }

    /**
     * Depth-first walk over child links that adds every descendant id to childIds. The membership
     * check keeps shared children or cycles from being expanded twice or looping.
     */
    private void getAllChildIds(String parentId, Set<String> childIds, boolean batchMode) {
        List<String> objectIds = trackedObjectDao.getAllChildLinksByObjectId(parentId, batchMode);

        for (String objectId : objectIds) {
            if (!childIds.contains(objectId)) {
                childIds.add(objectId);
                getAllChildIds(objectId, childIds, batchMode);
            }
        }
    }

    /**
     * Chooses the trigger format from direction and adapter type. HTTPS appears only on the Sender
     * side and HTTP only on the Receiver side; any other adapter type or direction value gives an
     * empty string.
     */
    private String getTriggerForChannel(String direction, String adapterType, Map<String, String> properties) {
        if (direction.equals("Sender")) {
            switch (adapterType) {
                case "ProcessDirect":
                    return getTriggerForProcessDirectChannel(properties);
                case "HTTPS":
                    return getTriggerForHttpsSenderChannel(properties);
                case "SOAP":
                    return getTriggerForSoapChannel(properties);
                case "Mail":
                    return getTriggerForMailSenderChannel(properties);
                case "IDOC":
                    return getTriggerForIDocChannel(properties);
                case "JMS":
                    return getTriggerForJmsSenderChannel(properties);
                default:
                    return "";
            }
        } else if (direction.equals("Receiver")) {
            switch (adapterType) {
                case "ProcessDirect":
                    return getTriggerForProcessDirectChannel(properties);
                case "HTTP":
                    return getTriggerForHttpReceiverChannel(properties);
                case "Mail":
                    return getTriggerForMailReceiverChannel(properties);
                case "SOAP":
                    return getTriggerForSoapChannel(properties);
                case "IDOC":
                    return getTriggerForIDocChannel(properties);
                case "JMS":
                    return getTriggerForJmsReceiverChannel(properties);
                default:
                    return "";
            }
        } else {
            return "";
        }
    }

    /**
     * ProcessDirect uses the same address property in both directions.
     */
    private String getTriggerForProcessDirectChannel(Map<String, String> properties) {
        return properties.getOrDefault("address", "");
    }

    private String getTriggerForHttpsSenderChannel(Map<String, String> properties) {
        return properties.getOrDefault("urlPath", "");
    }

    /**
     * The question mark is always present; with method POST, address /orders and no query, the
     * result is "POST /orders?".
     */
    private String getTriggerForHttpReceiverChannel(Map<String, String> properties) {
        return format(
            "%s %s?%s",
            properties.getOrDefault("httpMethod", ""),
            properties.getOrDefault("httpAddressWithoutQuery", ""),
            properties.getOrDefault("httpAddressQuery", "")
        );
    }

    /**
     * For server mx, sender a and recipient b, the result is "server: mx, from a, to b"; missing
     * properties leave empty gaps.
     */
    private String getTriggerForMailReceiverChannel(Map<String, String> properties) {
        return format(
            "server: %s, from %s, to %s",
            properties.getOrDefault("server", ""),
            properties.getOrDefault("from", ""),
            properties.getOrDefault("to", "")
        );
    }

    /**
     * Mail sender triggers show the transport protocol and server, for example "IMAP4, mx".
     */
    private String getTriggerForMailSenderChannel(Map<String, String> properties) {
        return format(
            "%s, %s",
            properties.getOrDefault("TransportProtocol", ""),
            properties.getOrDefault("server", "")
        );
    }

    private String getTriggerForSoapChannel(Map<String, String> properties) {
        return format(
            "%s, %s",
            properties.getOrDefault("MessageProtocol", ""),
            properties.getOrDefault("address", "")
        );
    }

    /**
     * IDOC uses the same message protocol and address pair as SOAP.
     */
    private String getTriggerForIDocChannel(Map<String, String> properties) {
        return format(
            "%s, %s",
            properties.getOrDefault("MessageProtocol", ""),
            properties.getOrDefault("address", "")
        );
    }

    /**
     * Sender JMS channels read the inbound queue name; receiver channels read the outbound one.
     */
    private String getTriggerForJmsSenderChannel(Map<String, String> properties) {
        return properties.getOrDefault("QueueName_inbound", "");
    }

    private String getTriggerForJmsReceiverChannel(Map<String, String> properties) {
        return properties.getOrDefault("QueueName_outbound", "");
    }

    /**
     * Numbers the steps of one flow scope. Nodes are visited in depth-first order; each gets a
     * list of integers. The start gets [1]; a single-predecessor node increments its predecessor's
     * last part; a branching node gives each branch target its own number plus [branch, 1]; a
     * merge drops three parts from its shortest predecessor and increments. Example: S[1], A[2],
     * gateway G[3] branching to B[3,1,1] and C[3,2,1], B to D[3,1,2], D and C merging into M[4].
     */
    private List<PairOfStrings> getListOfPairOfStepIdAndOrder(ArrayList<FlowElement> flowElements, BpmnModelInstance bpmnModelInstance) {
        Map<String, Node> flowIdToFlowNodeMap = getFlowIdToFlowNodeMap(flowElements, bpmnModelInstance);
        topologicalSorting(flowIdToFlowNodeMap);
        List<PairOfStrings> listOfPairOfStepIdAndOrder = new ArrayList<>();

        ArrayList<Node> nodes = new ArrayList<>(flowIdToFlowNodeMap.values());
        nodes.sort(Comparator.comparingInt(Node::getOrderNumber));

        for (Node node : nodes) {
            List<Integer> previousNumber = getPreviousNumber(node, flowIdToFlowNodeMap);
            // A node without predecessors is treated as a start and gets [1].
            if (previousNumber == null) {
                node.getComplexOrderNumber().add(1);
                continue;
            } else if (node.getRelatedPreviousNodeIds().size() == 1
                && node.getRelatedNextNodeIds().size() < 2
                && node.getComplexOrderNumber().size() > 0) {
                continue;
            } else if (node.getRelatedPreviousNodeIds().size() == 1 && node.getComplexOrderNumber().size() == 0) {
                for (int ind = 0; ind < previousNumber.size() - 1; ind++) {
                    node.getComplexOrderNumber().add(previousNumber.get(ind));
                }
                node.getComplexOrderNumber().add(previousNumber.get(previousNumber.size() - 1) + 1);
            }
            // First numbering of a merge: the last three parts of the shortest predecessor are
            // dropped and the part before them incremented, so [3,1,2] becomes [4]. A shortest
            // predecessor with fewer than three parts is rejected.
            if (node.getRelatedPreviousNodeIds().size() > 1 && node.getComplexOrderNumber().size() == 0) {
                if (previousNumber.size() < 3) {
                    throw new ApplicationException("Previous flow node number has length less than 3!");
                }
                for (int ind = 0; ind < previousNumber.size() - 3; ind++) {
                    node.getComplexOrderNumber().add(previousNumber.get(ind));
                }
                node.getComplexOrderNumber().add(previousNumber.get(previousNumber.size() - 3) + 1);
            } else if (node.getRelatedPreviousNodeIds().size() > 1 && node.getComplexOrderNumber().size() > 0) {
                node.setComplexOrderNumber(new ArrayList<>());
                for (int ind = 0; ind < previousNumber.size() - 1; ind++) {
                    node.getComplexOrderNumber().add(previousNumber.get(ind));
                }
                node.getComplexOrderNumber().add(previousNumber.get(previousNumber.size() - 1) + 1);
            }
            // Each unnumbered branch target gets this node's number followed by its branch
            // position and 1; with G at [3], the targets become [3,1,1] and [3,2,1].
            if (node.getRelatedNextNodeIds().size() > 1) {
                List<String> orderedNodeIsForNextBranches = getOrderedNodeIsForNextBranches(node, flowIdToFlowNodeMap);
                for (int ind = 0; ind < orderedNodeIsForNextBranches.size(); ind++) {
                    Node nextNode = flowIdToFlowNodeMap.getOrDefault(orderedNodeIsForNextBranches.get(ind), null);

                    if (nextNode == null) {
                        throw new ApplicationException(format("Flow element with id %s wasn't found!", orderedNodeIsForNextBranches.get(ind)));
                    }

                    for (int innerInd = 0; innerInd < node.getComplexOrderNumber().size(); innerInd++) {
                        nextNode.getComplexOrderNumber().add(node.getComplexOrderNumber().get(innerInd));
                    }
                    nextNode.getComplexOrderNumber().add(ind + 1);
                    nextNode.getComplexOrderNumber().add(1);
                }
            }
        }

        // Pairs are emitted in the sorted depth-first order, not in the numeric order of the step
        // numbers.
        for (Node node : nodes) {
            listOfPairOfStepIdAndOrder.add(new PairOfStrings(node.getNodeId(), node.getStringComplexOrderNumber()));
        }
        return listOfPairOfStepIdAndOrder;
    }

    /**
     * Iterative depth-first search from the first start element found. A node gets its order
     * number when it has no unvisited successors, counting down from the node count. For S to A to
     * B, B gets 3, A 2 and S 1, so ascending order puts the start first. Visited flags ensure each
     * node is pushed once, even with loops.
     */
    private void topologicalSorting(Map<String, Node> flowIdToFlowNodeMap) {
        Stack<Node> nodeStack = new Stack<>();
        int currentNumber = flowIdToFlowNodeMap.values().size();
        String currentNodeId = null;
        for (Node node : flowIdToFlowNodeMap.values()) {
            if (node.isStartElement()) {
                currentNodeId = node.getNodeId();
                break;
            }
        }

        // A scope without a start event cannot be ordered and aborts the document.
        if (currentNodeId == null) {
            throw new ApplicationException("Start element wasn't found!");
        }

        String nextNodeId;
        flowIdToFlowNodeMap.get(currentNodeId).setVisited(true);
        nodeStack.push(flowIdToFlowNodeMap.get(currentNodeId));
        while (!nodeStack.isEmpty()) {
            currentNodeId = nodeStack.peek().getNodeId();
            nextNodeId = getNonVisitedChildNode(currentNodeId, flowIdToFlowNodeMap);
            if (nextNodeId == null) {
                nodeStack.pop().setOrderNumber(currentNumber);
                currentNumber--;
            } else {
                flowIdToFlowNodeMap.get(nextNodeId).setVisited(true);
                nodeStack.push(flowIdToFlowNodeMap.get(nextNodeId));
            }
        }
    }

    /**
     * Builds a graph for one scope: every flow element except sequence flows and subprocesses
     * becomes a node, and each sequence flow adds a next link on its source and a previous link on
     * its target. A sequence flow whose end is not a node of this scope aborts with an
     * ApplicationException.
     */
    private Map<String, Node> getFlowIdToFlowNodeMap(ArrayList<FlowElement> flowElements, BpmnModelInstance bpmnModelInstance) {
        Map<String, Node> flowIdToFlowNodeMap = new HashMap<>();
        ModelElementType sequenceFlowElementType = ((BpmnModelInstanceImpl) bpmnModelInstance).registerGenericType("http://www.omg.org/spec/BPMN/20100524/MODEL", "sequenceFlow");
        ModelElementType subProcessElementType = ((BpmnModelInstanceImpl) bpmnModelInstance).registerGenericType("http://www.omg.org/spec/BPMN/20100524/MODEL", "subProcess");
        ModelElementType startEventElementType = ((BpmnModelInstanceImpl) bpmnModelInstance).registerGenericType("http://www.omg.org/spec/BPMN/20100524/MODEL", "startEvent");

        List<FlowElement> sequenceFlows = new ArrayList<>();

        for (FlowElement flowElement : flowElements) {
            if (flowElement.getElementType().equals(subProcessElementType)) {
                continue;
            } else if (flowElement.getElementType().equals(sequenceFlowElementType)) {
                sequenceFlows.add(flowElement);
            } else {
                Node flowNode = new Node();
                flowNode.setNodeId(flowElement.getId());
                // Only elements of the BPMN startEvent type are marked as possible search roots.
                flowNode.setStartElement((flowElement.getElementType().equals(startEventElementType)));
                flowIdToFlowNodeMap.put(flowElement.getId(), flowNode);
            }
        }

        for (FlowElement flowElement : sequenceFlows) {
            String sourceRef = flowElement.getAttributeValue("sourceRef");
            String targetRef = flowElement.getAttributeValue("targetRef");

            if (!flowIdToFlowNodeMap.containsKey(sourceRef)) {
                throw new ApplicationException(format("Flow element with id %s wasn't found!", sourceRef));
            }

            flowIdToFlowNodeMap.get(sourceRef).getRelatedNextNodeIds().add(targetRef);

            if (!flowIdToFlowNodeMap.containsKey(targetRef)) {
                throw new ApplicationException(format("Flow element with id %s wasn't found!", targetRef));
            }
            flowIdToFlowNodeMap.get(targetRef).getRelatedPreviousNodeIds().add(sourceRef);
        }

        return flowIdToFlowNodeMap;
    }

    /**
     * Returns the first unvisited successor in link order, so branches are explored in the order
     * their sequence flows were listed.
     */
    private String getNonVisitedChildNode(String currentNodeId, Map<String, Node> flowIdToFlowNodeMap) {
        for (String nodeId : flowIdToFlowNodeMap.get(currentNodeId).getRelatedNextNodeIds()) {
            if (!flowIdToFlowNodeMap.get(nodeId).isVisited()) {
                return nodeId;
            }
        }
        return null;
    }

    /**
     * Chooses by resource type: scripts go to the script reader, the five listed types give an
     * empty string, and any other type is rejected with IllegalArgumentException.
     */
    private String getFirstComment(BlobStoreEntry blobStoreEntry, TrackedObjectType resourceType) throws IOException {
        switch (resourceType) {
            case SCRIPT:
                return getFirstCommentFromScript(blobStoreEntry);
            case SCHEMA:
            case ARCHIVE:
            case MAPPING:
            case CPI_FUNC_LIB:
            case CPI_IFLOW_CONFIGURATION:
                return "";
            default:
                throw new IllegalArgumentException("Unexpected resource type " + resourceType.name());
        }
    }

    private String getFirstCommentFromScript(BlobStoreEntry blobStoreEntry) throws IOException {
        blobStoreEntry.decompress();
        new String(blobStoreEntry.getPayload(), "UTF-8");

        return "";
    }

    /**
     * Lists the branch targets of a gateway that still have no number: targets with a single
     * predecessor come first, merge targets last. A merge therefore gets a later branch position
     * and is renumbered when its own turn comes.
     */
    private List<String> getOrderedNodeIsForNextBranches(Node currentNode, Map<String, Node> flowIdToFlowNodeMap) {
        LinkedList<String> orderedNodeIds = new LinkedList<>();
        for (String nodeId : currentNode.getRelatedNextNodeIds()) {
            Node node = flowIdToFlowNodeMap.getOrDefault(nodeId, null);
            if (node == null) {
                throw new ApplicationException(format("Flow element with id %s wasn't found!", nodeId));
            }
            if (node.getComplexOrderNumber().size() > 0) {
                continue;
            } else if (node.getRelatedPreviousNodeIds().size() == 1) {
                orderedNodeIds.addFirst(nodeId);
            } else {
                orderedNodeIds.addLast(nodeId);
            }
        }
        return new ArrayList<>(orderedNodeIds);
    }

    /**
     * Returns the shortest number list among the node's predecessors, or null when it has none. On
     * equal lengths the earlier predecessor in iteration order wins. The list returned is the
     * predecessor's own list, so callers only read from it.
     */
    private List<Integer> getPreviousNumber(Node currentNode, Map<String, Node> flowIdToFlowNodeMap) {
        if (currentNode.getRelatedPreviousNodeIds().size() == 0) {
            return null;
        }

        Iterator<String> relatedPreviousNodeIdsIterator = currentNode.getRelatedPreviousNodeIds().iterator();

        String nodeId = relatedPreviousNodeIdsIterator.next();
        Node node = flowIdToFlowNodeMap.getOrDefault(nodeId, null);

        if (node == null) {
            throw new ApplicationException(format("Flow element with id %s wasn't found!", nodeId));
        }

        List<Integer> previousNumber = node.getComplexOrderNumber();

        while (relatedPreviousNodeIdsIterator.hasNext()) {
            nodeId = relatedPreviousNodeIdsIterator.next();
            node = flowIdToFlowNodeMap.getOrDefault(nodeId, null);
            if (node == null) {
                throw new ApplicationException(format("Flow element with id %s wasn't found!", nodeId));
            }

            // Only a strictly shorter number replaces the current choice; the shortest predecessor
            // is the one nearest the outer level, which merge numbering builds on.
            if (node.getComplexOrderNumber().size() < previousNumber.size()) {
                previousNumber = node.getComplexOrderNumber();
            }
        }
        return previousNumber;
    }
}
