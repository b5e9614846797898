/*
 * Builds a Word (.docx) specification for one ICO tracked object. It loads a template document,
 * appends generated headings and tables after the template content, and then deletes the
 * template's original elements. buildScenarioDocumentation drives the flow: it deserializes the
 * object's stored payload and writes common information, a change history of tickets linked to the
 * object's versions and their child objects, configuration metadata, the inbound sender channel
 * and the outbound receiver sections, then returns a file name with the serialized bytes. Styles
 * and column widths come from fixed paragraph and table positions in the template, which must stay
 * in place until generation ends. Table helpers come in two shapes, label/value rows and
 * header-plus-data rows, and are fed by value builders whose order must match the title arrays.
 */
package com.garravan.irt.changetracking.scenariodocumentation;

import com.garravan.integration.directory.dto.AtomicCondition;
import com.garravan.integration.directory.dto.AtomicConditionBlock;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.CommunicationPartnerExtractor;
import com.garravan.integration.directory.dto.Condition;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.Extractor;
import com.garravan.integration.directory.dto.ExtractorTypeCode;
import com.garravan.integration.directory.dto.InboundProcessing;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverRule;
import com.garravan.integration.directory.dto.ModuleProcess;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ParameterGroup;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.integration.directory.dto.ReceiverDeterminationRule;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.dto.Receivers;
import com.garravan.integration.directory.dto.Receivers750;
import com.garravan.integration.directory.dto.RestrictedGenericProperty;
import com.garravan.integration.directory.dto.global.LONGDescription;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHyperlinkRun;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHyperlink;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only state is its injected collaborators and settings; each call to
 * buildScenarioDocumentation opens its own copy of the template, so concurrent calls never work on
 * the same document object.
 */
@Service
public class ProScenarioDocumentationService {

    private static final Logger log = LoggerFactory.getLogger(ProScenarioDocumentationService.class);

    /**
     * Heading texts written as generated paragraphs; their level styles are applied separately
     * from the template, so changing a text here does not change numbering or formatting.
     */
    private static final String DOCUMENT_TITLE = "Integration scenario specification";
    private static final String CHANGES_HISTORY_TITLE = "Changes history";
    private static final String INTEGRATED_CONFIGURATION_METADATA_TITLE = "Integrated Configuration metadata";
    private static final String INBOUND_PROCESSING_TITLE = "Inbound Processing";
    private static final String SENDER_CHANNEL_TITLE = "Sender channel";
    private static final String OUTBOUND_PROCESSING_TITLE = "Outbound processing";
    private static final String RECEIVER_INTERFACE_RULES_TITLE = "Receiver Interface Rules";
    private static final String RECEIVER_INTERFACES_TITLE = "Receiver Interfaces";
    private static final String OPERATION_MAPPINGS_TITLE = "Operation Mappings";
    private static final String RECEIVER_CHANNELS_TITLE = "Receiver Channels";

    /**
     * Row labels of the two-column common information table; label i is paired with element i of
     * getValuesForCommonInformationTable, so both must keep the same order and the same length of
     * five.
     */
    private static final String[] COMMON_INFORMATION_TITLES = new String[]{"System ID", "System type", "Integration scenario type", "Integration scenario name", "Specification generation date"};

    /**
     * Header row of the change history table. fillHistoryTable turns column index 1 into a
     * hyperlink, so moving Ticket ID to another position also requires changing that index.
     */
    private static final String[] CHANGE_HISTORY_TITLES = new String[]{"Creation Date", "Ticket ID", "Title", "Status"};

    /**
     * Row labels for the configuration metadata table, paired by position with the eleven values
     * from getValuesForIntegratedConfigurationMetadataTable.
     */
    private static final String[] INTEGRATED_CONFIGURATION_METADATA_TITLES = new String[]{"Sender Party", "Sender Component", "Interface Name", "Interface Namespace",
        "Receiver Party", "Receiver Component", "Description", "Object ID", "Object Version ID", "Changed On", "Changed By"};

    /**
     * Sixteen row labels for a channel's metadata table, used for both sender and receiver
     * channels; getValuesForChannelInformationTable adds one value per label in this order,
     * including three empty placeholders when adapter metadata is absent.
     */
    private static final String[] CHANNEL_METADATA_TITLES = new String[]{"Communication Party", "Communication Component", "Channel Name", "Description",
        "Adapter Type", "Adapter Namespace", "Adapter SCWID", "Transport Protocol", "Transport Protocol Version", "Message Protocol", "Message Protocol Version",
        "Adapter Engine", "Object ID", "Object Version ID", "Changed On", "Changed By"
    };

    /**
     * Headers of a channel's module table. The Module Key column holds a process step's parameter
     * group ID, which is also the first column of the parameter table, so a reader can match each
     * parameter to its module.
     */
    private static final String[] MODULE_CHANNEL_INFORMATION_TITLES = new String[]{"Module Name", "Module Type", "Module Key"};

    private static final String[] PARAMETER_CHANNEL_INFORMATION_TITLES = new String[]{"Module Key", "Parameter Name", "Parameter Value"};

    /**
     * Headers of the outbound receiver conditions table, where each row is one rule and receiver
     * pair.
     */
    private static final String[] RECEIVER_CONDITION_INFORMATION_TITLES = new String[]{"Operation", "Condition", "Receiver"};

    /**
     * Row labels of the per-receiver summary table; when the receiver ID is null the value list is
     * empty and only the labels are shown.
     */
    private static final String[] RECEIVER_COMMON_INFORMATION_TITLES = new String[]{"Type", "Communication Party", "Communication Component"};

    /**
     * Headers of the receiver interface rules table; each row is one rule and interface pair, with
     * the channel found through the outbound processing of that interface.
     */
    private static final String[] RECEIVER_INTERFACE_RULES_TITLES = new String[]{"Operation", "Condition", "Operation Mapping", "Interface", "Receiver Channel"};

    /**
     * Shared headers of the receiver interfaces table and the operation mappings table, both
     * filled with name, namespace and software component version ID.
     */
    private static final String[] RECEIVER_RULE_OBJECT_INFORMATION_TITLES = new String[]{"Name", "Namespace", "SCWID"};

    /**
     * Plain cell text and header text settings. Only bold, italic and addBreak are given here;
     * setValueToRun skips null or blank fields, so font, size and color come from the table style
     * while bold is written explicitly as false or true.
     */
    private static final TextSettings DEFAULT_CELL_TEXT_SETTINGS = new TextSettings(null, null, null, false, false, false, null);
    private static final TextSettings DEFAULT_CELL_TITLE_SETTINGS = new TextSettings(null, null, null, true, false, false, null);

    /**
     * Settings for the Ticket ID hyperlink cells: a fixed RGB color and a single underline, with
     * the other format fields left to the style.
     */
    private static final TextSettings LINK_CELL_TEXT_SETTINGS = new TextSettings(null, null, "0000FF", false, false, false, UnderlinePatterns.SINGLE);

    /**
     * Loads the stored payloads of the ICO and of each channel it references.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Used for version searches, child link traversal, group lookups and channel lookups by name.
     */
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Supplies the tickets shown in the change history.
     */
    private final TicketDao ticketDao;

    /**
     * Docx template whose sample paragraphs and tables supply styles and column grids; a fresh
     * stream is read from it on every build.
     */
    private final Resource scenarioDocumentationTemplate;

    /**
     * Base address used to build ticket links in the change history; a missing trailing slash is
     * added when the link pattern is built.
     */
    private final String url;

    /**
     * Spring injects the template from the classpath and the base address from the report.url
     * property.
     */
    public ProScenarioDocumentationService(
            BlobStoreEntryDao blobStoreEntryDao,
            TrackedObjectDao trackedObjectDao,
            TicketDao ticketDao,
            @Value("classpath:scenario-documentation-templates\\pro\\IntegratedConfigurationScenarioDocumentationTemplate.docx")
                    Resource scenarioDocumentationTemplate,
            @Value("${report.url}") String url) {
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.trackedObjectDao = trackedObjectDao;
        this.ticketDao = ticketDao;
        this.scenarioDocumentationTemplate = scenarioDocumentationTemplate;
        this.url = url;
    }

    /**
     * Returns a pair of the suggested file name and the bytes of the generated .docx. The agent
     * supplies the organization that scopes every DAO search, the system ID and version for the
     * common table, and the agent ID used to find channel objects. The checks made before the try
     * block throw their ApplicationException directly; anything thrown inside the block, including
     * an ApplicationException from a helper, is logged and rethrown wrapped in a new
     * ApplicationException.
     */
    public MutablePair<String, ByteArrayOutputStream> buildScenarioDocumentation(
            TrackedObject trackedObject,
            Agent agent) throws IOException {
        log.debug("#buildScenarioDocumentation(TrackedObject trackedObject, Agent agent): {}, {}", trackedObject, agent);

        boolean batchMode = false;
        String organizationId = agent.getOrganizationId();
        // Only ICO tracked objects carry an integrated configuration payload to deserialize; any
        // other type is rejected before the template is opened, so nothing needs closing yet.
        if (!TrackedObjectType.ICO.equals(trackedObject.getObjectType())) {
            throw new ApplicationException("Documentation can be generated only for ICO.");
        }

        // The payload holds the serialized configuration; a missing entry is reported with its ID
        // instead of failing later during deserialization.
        BlobStoreEntry payload = blobStoreEntryDao.getById(trackedObject.getPayloadId(), false);
        if (payload == null) {
            throw new ApplicationException(String.format("Cannot find payload with id %s", trackedObject.getPayloadId()));
        }

        InputStream inputStream = null;
        XWPFDocument scenarioDocumentationDocument = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            // Each call opens a new stream and a new document from the template resource; the
            // finally block closes both even when generation fails.
            inputStream = scenarioDocumentationTemplate.getInputStream();
            scenarioDocumentationDocument = new XWPFDocument(inputStream);
            // A compressed payload is expanded in place before getPayload returns bytes the
            // deserializer can read.
            if (payload.isCompressed()) {
                payload.decompress();
            }
            CommonIntegratedConfiguration integratedConfiguration = IntegrationDirectoryUtils.deserializeIntegratedConfiguration(payload.getPayload());
            // Drops the local reference to the blob entry; nothing below reads it again.
            payload = null;

            // Styles and table grids are taken from the sample elements of the template
            String documentationTitleStyleId = scenarioDocumentationDocument.getParagraphArray(0).getStyleID();
            // These paragraph positions, and the table positions 0 to 10 used below, are fixed
            // contracts with the template file. If the template is edited so that elements shift,
            // a section gets a different style or grid, and if the template gets shorter an index
            // exception is thrown. The level 1 to 4 styles are used for the nested section
            // headings.
            String listLvl1TitleStyleId = scenarioDocumentationDocument.getParagraphArray(3).getStyleID();
            String listLvl2TitleStyleId = scenarioDocumentationDocument.getParagraphArray(11).getStyleID();
            String listLvl3TitleStyleId = scenarioDocumentationDocument.getParagraphArray(22).getStyleID();
            String listLvl4TitleStyleId = scenarioDocumentationDocument.getParagraphArray(33).getStyleID();

            // The first template table supplies the style of every generated table; only the
            // column grids differ from section to section.
            String tableStyleId = scenarioDocumentationDocument.getTables().get(0).getStyleID();

            // Counted before anything is appended, so the cleanup loop below removes exactly the
            // template's elements and none of the generated ones. New paragraphs and tables are
            // added after the template content, which keeps the template tables at the start of
            // getTables() for the whole of generation.
            int bodyElementsSize = scenarioDocumentationDocument.getBodyElements().size();
            // Centered document title; the empty paragraphs created between sections serve as
            // spacing.
            XWPFParagraph newParagraph = scenarioDocumentationDocument.createParagraph();
            newParagraph.setStyle(documentationTitleStyleId);
            newParagraph.setAlignment(ParagraphAlignment.CENTER);
            newParagraph.createRun().setText(DOCUMENT_TITLE);
            scenarioDocumentationDocument.createParagraph();

            // Each generated table copies its column widths from the template table at a matching
            // position; table 0 serves the common information block.
            XWPFTable commonInformationTable = createTableWithFixedRowCount(scenarioDocumentationDocument, tableStyleId, scenarioDocumentationDocument.getTables().get(0).getCTTbl().getTblGrid(), COMMON_INFORMATION_TITLES);
            fillTableWithFixedRowCount(commonInformationTable, getValuesForCommonInformationTable(agent, trackedObject));
            scenarioDocumentationDocument.createParagraph();
            newParagraph = scenarioDocumentationDocument.createParagraph();
            newParagraph.setStyle(listLvl1TitleStyleId);
            newParagraph.createRun().setText(CHANGES_HISTORY_TITLE);
            scenarioDocumentationDocument.createParagraph();

            // Filled together by fillValuesForChangesHistoryTable: row i of values belongs to the
            // ticket whose address is element i of links, and fillHistoryTable reads both by the
            // same index.
            List<List<String>> values = new ArrayList<>();
            List<String> links = new ArrayList<>();
            fillValuesForChangesHistoryTable(trackedObject, organizationId, values, links, false);

            // Template table 1 gives the four-column grid of the history table.
            XWPFTable changesHistoryTable = createTableWithFixedColumnCount(scenarioDocumentationDocument, tableStyleId, scenarioDocumentationDocument.getTables().get(1).getCTTbl().getTblGrid(), CHANGE_HISTORY_TITLES);
            fillHistoryTable(changesHistoryTable, values, links);
            scenarioDocumentationDocument.createParagraph();
            newParagraph = scenarioDocumentationDocument.createParagraph();
            newParagraph.setStyle(listLvl1TitleStyleId);
            newParagraph.createRun().setText(INTEGRATED_CONFIGURATION_METADATA_TITLE);
            scenarioDocumentationDocument.createParagraph();
            // Template table 2 gives the grid of the metadata table.
            XWPFTable integratedConfigurationMetadataTable = createTableWithFixedRowCount(scenarioDocumentationDocument, tableStyleId, scenarioDocumentationDocument.getTables().get(2).getCTTbl().getTblGrid(), INTEGRATED_CONFIGURATION_METADATA_TITLES);
            fillTableWithFixedRowCount(integratedConfigurationMetadataTable, getValuesForIntegratedConfigurationMetadataTable(integratedConfiguration, trackedObject));
            scenarioDocumentationDocument.createParagraph();
            // The inbound part may write nothing, because it returns without a heading when the
            // configuration has no inbound processing or no sender channel ID; the outbound part
            // always writes its heading and its conditions table.
            fillInboundProcessing(scenarioDocumentationDocument, integratedConfiguration, agent, organizationId, tableStyleId, listLvl1TitleStyleId, listLvl2TitleStyleId, false);
            fillOutboundProcessing(scenarioDocumentationDocument, integratedConfiguration, agent, organizationId, tableStyleId, Arrays.asList(listLvl1TitleStyleId, listLvl2TitleStyleId, listLvl3TitleStyleId, listLvl4TitleStyleId), false);

            // Remove the original template content, leaving only the generated elements
            for (int ind = 0; ind < bodyElementsSize; ind++) {
                // Index 0 is removed each time because the element list shifts left after every
                // removal. Running this cleanup before generation would break the
                // getTables().get(n) grid lookups above, which rely on the template tables staying
                // at the front.
                scenarioDocumentationDocument.removeBodyElement(0);
            }

            // The document is serialized into memory before the file name is built, so a malformed
            // name still fails after the whole document has been generated and is wrapped like any
            // other error.
            scenarioDocumentationDocument.write(outputStream);
            // Assumes the tracked object name has at least three parts separated by "|"; fewer
            // parts throw ArrayIndexOutOfBoundsException, which the catch below wraps in an
            // ApplicationException. Empty tokens are kept, so "a||c" yields three parts with an
            // empty middle one.
            String[] nameParts = StringUtils.splitPreserveAllTokens(trackedObject.getName(), "|");
            // Joins the first three name parts with underscores and turns blank parts into empty
            // strings: the name "P|C|I|N" gives "Documentation P_C_I.docx", and "|C|I" gives
            // "Documentation _C_I.docx".
            String objectName = (StringUtils.isBlank(nameParts[0]) ? "" : nameParts[0]) + "_" + (StringUtils.isBlank(nameParts[1]) ? "" : nameParts[1]) + "_" + (StringUtils.isBlank(nameParts[2]) ? "" : nameParts[2]);
            return new MutablePair<>("Documentation " + objectName + ".docx", outputStream);
        } catch (Exception ex) {
            // Logs with the stack trace and rethrows with the same message, keeping the caught
            // exception as the cause.
            log.error(String.format("Error occurred while building scenario documentation for tracked object with id: %s, message: %s", trackedObject.getId(), ex.getMessage()), ex);
            throw new ApplicationException(
                    String.format("Error occurred while building scenario documentation for tracked object with id: %s, message: %s", trackedObject.getId(), ex.getMessage()),
                    ex
            );
        } finally {
            // Closes the document and the template stream; the returned output stream stays open
            // because it carries the generated bytes.
            if (scenarioDocumentationDocument != null) {
                scenarioDocumentationDocument.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Builds a label/value table: one row per title, with the title in bold in column 0, leaving
     * column 1 for fillTableWithFixedRowCount. The table takes the shared style, and its widths
     * are copied column by column from the given template grid.
     */
    private XWPFTable createTableWithFixedRowCount(XWPFDocument scenarioDocumentationDocument, String styleId, CTTblGrid tableGrid, String[] rowTitles) {
        XWPFTable table = scenarioDocumentationDocument.createTable(rowTitles.length, 2);
        table.setStyleID(styleId);
        // A freshly created table may lack a grid element; one is added so the width columns below
        // have a parent.
        if (table.getCTTbl().getTblGrid() == null) {
            table.getCTTbl().addNewTblGrid();
        }
        CTTblGrid grid = table.getCTTbl().getTblGrid();
        // A fixed layout makes the copied grid widths set the column sizes instead of the cell
        // contents.
        table.getCTTbl().addNewTblPr().addNewTblLayout().setType(STTblLayoutType.FIXED);
        // Copies each template column width into the new grid in order; the number of copied
        // columns follows the template grid, not the table's cell count.
        for (int colNumber = 0; colNumber < tableGrid.getGridColList().size(); colNumber++) {
            grid.addNewGridCol().setW(tableGrid.getGridColArray(colNumber).getW());
        }
        for (int rowNumber = 0; rowNumber < rowTitles.length; rowNumber++) {
            setValueToTableCell(table.getRow(rowNumber).getCell(0), rowTitles[rowNumber], DEFAULT_CELL_TITLE_SETTINGS);
        }
        return table;
    }

    /**
     * Builds a header-plus-data table: row 0 holds the bold column titles and row 1 is an empty
     * placeholder. The fill methods remove that placeholder only when there is data, so a section
     * with no data still shows one blank row under its header.
     */
    private XWPFTable createTableWithFixedColumnCount(XWPFDocument scenarioDocumentationDocument, String styleId, CTTblGrid tableGrid, String[] colTitles) {
        XWPFTable table = scenarioDocumentationDocument.createTable(2, colTitles.length);
        table.setStyleID(styleId);
        if (table.getCTTbl().getTblGrid() == null) {
            table.getCTTbl().addNewTblGrid();
        }
        CTTblGrid grid = table.getCTTbl().getTblGrid();
        table.getCTTbl().addNewTblPr().addNewTblLayout().setType(STTblLayoutType.FIXED);
        for (int colNumber = 0; colNumber < tableGrid.getGridColList().size(); colNumber++) {
            grid.addNewGridCol().setW(tableGrid.getGridColArray(colNumber).getW());
        }
        for (int colNumber = 0; colNumber < colTitles.length; colNumber++) {
            setValueToTableCell(table.getRow(0).getCell(colNumber), colTitles[colNumber], DEFAULT_CELL_TITLE_SETTINGS);
        }
        return table;
    }

    /**
     * Values for COMMON_INFORMATION_TITLES in label order: system ID, the version title (or an
     * empty string when the agent has no version), the object type title, the tracked object name,
     * and the current time as the generation date.
     */
    private List<String> getValuesForCommonInformationTable(Agent agent, TrackedObject trackedObject) {
        List<String> values = new ArrayList<>();
        values.add(agent.getSystemId());
        if (agent.getDeserializedAdditionalData().getProSystemVersion() != null) {
            values.add(agent.getDeserializedAdditionalData().getProSystemVersion().getTitle());
        } else {
            values.add("");
        }
        values.add(trackedObject.getObjectType().getTitle());
        values.add(trackedObject.getName());
        values.add(IrtUtils.getFormattedDate(new Date(), null));

        return values;
    }

    /**
     * Values for INTEGRATED_CONFIGURATION_METADATA_TITLES in label order. The first six are
     * identifiers from the configuration ID, then the joined description; the external object and
     * version IDs, last change date and author come from the tracked object, not from the payload.
     */
    private List<String> getValuesForIntegratedConfigurationMetadataTable(CommonIntegratedConfiguration integratedConfiguration, TrackedObject trackedObject) {
        List<String> values = new ArrayList<>();
        values.add(integratedConfiguration.getIntegratedConfigurationID().getSenderPartyID());
        values.add(integratedConfiguration.getIntegratedConfigurationID().getSenderComponentID());
        values.add(integratedConfiguration.getIntegratedConfigurationID().getInterfaceName());
        values.add(integratedConfiguration.getIntegratedConfigurationID().getInterfaceNamespace());
        values.add(integratedConfiguration.getIntegratedConfigurationID().getReceiverPartyID());
        values.add(integratedConfiguration.getIntegratedConfigurationID().getReceiverComponentID());
        values.add(getDescription(integratedConfiguration.getDescription()));
        values.add(trackedObject.getDeserializedAdditionalData().getExternalObjectId());
        values.add(trackedObject.getDeserializedAdditionalData().getExternalVersionId());
        values.add(IrtUtils.getFormattedDate(trackedObject.getLastChangeDate(), null));
        values.add(trackedObject.getChangeBy());
        return values;
    }

    /**
     * Collects the change history of the tracked object into two parallel outputs: values gets one
     * four-column row per distinct ticket, and links gets that ticket's address. Tickets are those
     * linked to any version of the object up to the given one, or to the child objects reachable
     * from those versions. Older versions of those children are included down to the object's
     * first version date. The lists are appended to, not cleared.
     */
    private void fillValuesForChangesHistoryTable(TrackedObject trackedObject, String organizationId, List<List<String>> values, List<String> links, boolean batchMode) {
        Set<String> processedGroupIds = new HashSet<>();

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(trackedObject.getGroupId()));
        // All versions share the object's group ID, so this one search returns the whole version
        // history, including the given object.
        List<TrackedObject> allVersionsTrackedObject = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        // The object's own group is marked as processed so that its versions are never treated as
        // child objects below.
        processedGroupIds.add(trackedObject.getGroupId());

        // Earliest creation date among all versions. Child versions created before it existed
        // before any version of this object and are ignored later.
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
            Set<String> groupIdsCurrentVersions = new HashSet<>();
            // Versions newer than the object being documented are skipped, so the document for an
            // older version shows history only up to that version.
            if (trackedObjectVersion.getCreationDate().after(trackedObject.getCreationDate())) {
                continue;
            }
            trackedObjectIds.add(trackedObjectVersion.getId());
            Set<String> childIds = new HashSet<>();
            childIds.add(trackedObjectVersion.getId());
            // childIds starts with the version itself and then receives every object reachable
            // through child links, so the group lookup below also returns the version's own group,
            // which the set difference then removes.
            getAllChildIds(trackedObjectVersion.getId(), childIds, batchMode);
            List<String> childGroupIds = trackedObjectDao.getGroupIdsByObjectIds(new ArrayList<>(childIds), false);
            // Only child groups not yet seen in a previously processed version are searched, so each child
            // group is expanded once across all versions.
            Set<String> groupIds = new HashSet<>(SetUtils.difference(new HashSet<>(childGroupIds), processedGroupIds));
            // The search covers only the new groups, and its results are sorted newest first for
            // the selection loop below.
            trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setGroupIds(new ArrayList<>(groupIds));
            List<TrackedObject> allVersionsChildObject = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);
            allVersionsChildObject.sort((object1, object2) -> -1 * object1.getCreationDate().compareTo(object2.getCreationDate()));
            // Newest-first order drives the selection. Within a child group, versions newer than
            // the linked one are skipped because the group is not marked yet; the linked version
            // marks the group, and the older versions after it are taken. For a group with
            // versions C3, C2, C1, C0, where this version links C2 and C0 predates the first
            // tracked version, C3 is skipped, C2 and C1 are added, and C0 is dropped by the date
            // check.
            for (TrackedObject child : allVersionsChildObject) {
                // Child versions created before the tracked object's first version are not part of
                // its history.
                if (child.getCreationDate().before(firstTrackedObjectVersionCreationDate)) {
                    continue;
                }
                if (!childIds.contains(child.getId()) && !groupIdsCurrentVersions.contains(child.getGroupId())) {
                    continue;
                }

                // A directly linked child that passed the date check is recorded and marks its
                // group, so the older versions of that group that follow are recorded too.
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
            // Every child group of this version, including groups already processed, joins the
            // processed set, so later and therefore older versions skip them.
            processedGroupIds.addAll(childGroupIds);
        }

        // Tickets are fetched in one call for all collected object IDs.
        List<Ticket> tickets = ticketDao.getTicketsByTrackedObjectIdsAndOrganizationId(organizationId, new ArrayList<>(trackedObjectIds), false);
        // A trailing slash is ensured on the base address before the fragment path, so a
        // configured value with or without one yields the same links; each ticket ID is inserted
        // at the %s.
        String urlPattern = (url.endsWith("/") ? url : url + "/") + "#/devops/tickets/%s";
        Set<String> processedTicketIds = new HashSet<>();

        // Rows follow the order the DAO returns them; if the same ticket ID appears more than
        // once, only its first occurrence becomes a row and a link.
        for (Ticket ticket : tickets) {
            if (processedTicketIds.contains(ticket.getId())) {
                continue;
            }

            List<String> ticketValues = new ArrayList<>();
            // The creation date uses an explicit year-month-day pattern, while the other dates in
            // the document use the IrtUtils default format.
            ticketValues.add(IrtUtils.getFormattedDate(ticket.getCreationDate(), "yyyy-MM-dd"));
            ticketValues.add(ticket.getTechnicalTicketId());
            ticketValues.add(ticket.getName());
            ticketValues.add(ticket.getStatus().getName());
            values.add(ticketValues);
            links.add(String.format(urlPattern, ticket.getId()));

            processedTicketIds.add(ticket.getId());
        }
    }

    /**
     * Builds the sixteen values for CHANNEL_METADATA_TITLES: identity, description, adapter and
     * protocol details come from the deserialized channel, and the external IDs, change date and
     * author come from the tracked object.
     */
    private List<String> getValuesForChannelInformationTable(CommunicationChannel communicationChannel, TrackedObject channel) {
        List<String> values = new ArrayList<>();
        values.add(communicationChannel.getCommunicationChannelID().getPartyID());
        values.add(communicationChannel.getCommunicationChannelID().getComponentID());
        values.add(communicationChannel.getCommunicationChannelID().getChannelID());
        values.add(getDescription(communicationChannel.getDescription()));
        // Without adapter metadata, three empty strings keep the later values aligned with their
        // labels; dropping them would shift every following row.
        if (communicationChannel.getAdapterMetadata() != null) {
            values.add(communicationChannel.getAdapterMetadata().getName());
            values.add(communicationChannel.getAdapterMetadata().getNamespace());
            values.add(communicationChannel.getAdapterMetadata().getSoftwareComponentVersionID());
        } else {
            log.info("Communication channel doesn't contain adapter metadata. Communication channel: {}", communicationChannel);

            values.add("");
            values.add("");
            values.add("");
        }
        values.add(communicationChannel.getTransportProtocol());
        values.add(communicationChannel.getTransportProtocolVersion());
        values.add(communicationChannel.getMessageProtocol());
        values.add(communicationChannel.getMessageProtocolVersion());
        values.add(communicationChannel.getAdapterEngineName());
        values.add(channel.getDeserializedAdditionalData().getExternalObjectId());
        values.add(channel.getDeserializedAdditionalData().getExternalVersionId());
        values.add(IrtUtils.getFormattedDate(channel.getLastChangeDate(), null));
        values.add(channel.getChangeBy());
        return values;
    }

    /**
     * One row per process step in list order: module name, the module type text (or an empty
     * string when the type is missing), and the parameter group ID as the module key. A channel
     * without a module process gives an empty list, which leaves the placeholder row in its table.
     */
    private List<List<String>> getValuesForChannelModuleInformationTable(CommunicationChannel communicationChannel) {
        List<List<String>> values = new ArrayList<>();
        ModuleProcess moduleProcess = communicationChannel.getModuleProcess();
        if (moduleProcess == null) {
            log.info("Communication channel doesn't contain module process. Communication channel: {}", communicationChannel);
            return values;
        }
        List<ProcessStep> processSteps = moduleProcess.getProcessStep();
        for (ProcessStep processStep : processSteps) {
            List<String> moduleValues = new ArrayList<>();
            moduleValues.add(processStep.getModuleName());
            if (processStep.getModuleType() != null) {
                moduleValues.add(processStep.getModuleType().value());
            } else {
                log.info("Process step doesn't contain module type. Communication channel: {}, Process step: {}", communicationChannel, processStep);

                moduleValues.add("");
            }
            moduleValues.add(processStep.getParameterGroupID());
            values.add(moduleValues);
        }
        return values;
    }

    /**
     * Flattens every parameter of every parameter group into rows of group ID, name and value; a
     * group with no parameters adds no row, and a channel without a module process gives an empty
     * list.
     */
    private List<List<String>> getValuesForChannelModuleParametersInformationTable(CommunicationChannel communicationChannel) {
        List<List<String>> values = new ArrayList<>();
        ModuleProcess moduleProcess = communicationChannel.getModuleProcess();
        if (moduleProcess == null) {
            log.info("Communication channel doesn't contain module process. Communication channel: {}", communicationChannel);
            return values;
        }
        List<ParameterGroup> parameterGroups = moduleProcess.getParameterGroup();
        for (ParameterGroup parameterGroup : parameterGroups) {
            for (RestrictedGenericProperty restrictedGenericProperty : parameterGroup.getParameter()) {
                List<String> parameterValues = new ArrayList<>();
                parameterValues.add(parameterGroup.getParameterGroupID());
                parameterValues.add(restrictedGenericProperty.getName());
                parameterValues.add(restrictedGenericProperty.getValue());
                values.add(parameterValues);
            }
        }
        return values;
    }

    /**
     * Picks the configuration variant present in the payload, preferring IntegratedConfiguration
     * when both are set; with neither, the conditions table keeps only its header and placeholder
     * row.
     */
    private List<List<String>> getValuesForReceiverConditionsTable(CommonIntegratedConfiguration commonIntegratedConfiguration) {
        IntegratedConfiguration integratedConfiguration = commonIntegratedConfiguration.getIntegratedConfiguration();
        IntegratedConfiguration750 integratedConfiguration750 = commonIntegratedConfiguration.getIntegratedConfiguration750();
        if (integratedConfiguration != null) {
            return getValuesForReceiverConditionsTableFromReceiver(integratedConfiguration);
        }
        if (integratedConfiguration750 != null) {
            return getValuesForReceiverConditionsTableFromReceiver750(integratedConfiguration750);
        }
        log.warn("Common Integrated Configuration doesn't contain IntegratedConfiguration and IntegratedConfiguration750.");
        return new ArrayList<>();
    }

    /**
     * One row per rule and receiver pair, so a rule with two receivers yields two rows that repeat
     * the operation and condition text, and a rule with no receivers yields no row. Receivers are
     * shown through the CommunicationComponentID's own toString.
     */
    private List<List<String>> getValuesForReceiverConditionsTableFromReceiver(IntegratedConfiguration integratedConfiguration) {
        List<List<String>> values = new ArrayList<>();
        Receivers receiverInterfaces = integratedConfiguration.getReceivers();
        if (receiverInterfaces == null) {
            log.info("Integrated configuration doesn't contain receivers. Integrated configuration: {}", integratedConfiguration);
            return values;
        }
        for (IntegratedConfigurationReceiverRule integratedConfigurationReceiverRule : receiverInterfaces.getReceiverRule()) {
            for (CommunicationComponentID communicationComponentID : integratedConfigurationReceiverRule.getReceiver()) {
                List<String> conditionValues = new ArrayList<>();
                conditionValues.add(integratedConfigurationReceiverRule.getOperation());
                conditionValues.add(getCondition(integratedConfigurationReceiverRule.getCondition()));
                conditionValues.add(communicationComponentID.toString());
                values.add(conditionValues);
            }
        }

        return values;
    }

    /**
     * Same row shape for the IntegratedConfiguration750 variant, where receivers are extractors;
     * each is rendered as party|component by getReceiver.
     */
    private List<List<String>> getValuesForReceiverConditionsTableFromReceiver750(IntegratedConfiguration750 integratedConfiguration) {
        List<List<String>> values = new ArrayList<>();
        Receivers750 receiverInterfaces = integratedConfiguration.getReceivers();
        if (receiverInterfaces == null) {
            log.info("Integrated configuration doesn't contain receivers. Integrated configuration: {}", integratedConfiguration);
            return values;
        }
        for (ReceiverDeterminationRule receiverDeterminationRule : receiverInterfaces.getReceiverRule()) {
            for (CommunicationPartnerExtractor communicationPartnerExtractor : receiverDeterminationRule.getReceiver()) {
                List<String> conditionValues = new ArrayList<>();
                conditionValues.add(receiverDeterminationRule.getOperation());
                conditionValues.add(getCondition(receiverDeterminationRule.getCondition()));
                conditionValues.add(getReceiver(communicationPartnerExtractor));
                values.add(conditionValues);
            }
        }
        return values;
    }

    /**
     * Three values for RECEIVER_COMMON_INFORMATION_TITLES with a fixed type text; a null receiver
     * returns an empty list, which leaves the value column blank.
     */
    private List<String> getValuesForReceiverCommonInformation(CommunicationComponentID communicationComponentId) {
        List<String> values = new ArrayList<>();
        if (communicationComponentId == null) {
            return values;
        }

        values.add("Business Component");
        values.add(communicationComponentId.getPartyID());
        values.add(communicationComponentId.getComponentID());
        return values;
    }

    /**
     * One row per rule and interface pair. The receiver channel column is filled by looking up the
     * interface in the map built by fillReceiverInformation; when no outbound processing matches,
     * or it has no channel, the column is left empty instead of failing.
     */
    private List<List<String>> getValuesForReceiverInterfaceRulesTable(ReceiverInterfaces receiverInterfaces, Map<DesignObjectID, OutboundProcessing> receiverInterfaceIdToOutBoundProcessingMap) {
        List<List<String>> values = new ArrayList<>();
        List<IntegratedConfigurationReceiverInterfaceRule> interfaceRules = receiverInterfaces.getReceiverInterfaceRule();
        for (IntegratedConfigurationReceiverInterfaceRule interfaceRule : interfaceRules) {
            for (DesignObjectID receiverInterface : interfaceRule.getInterface()) {
                List<String> interfaceRuleValues = new ArrayList<>();
                interfaceRuleValues.add(interfaceRule.getOperation());
                interfaceRuleValues.add(getCondition(interfaceRule.getCondition()));
                if (interfaceRule.getMapping() != null) {
                    interfaceRuleValues.add(interfaceRule.getMapping().getName());
                } else {
                    log.info(
                            "Integrated configuration receiver interface rule doesn't contain mapping. Receiver interfaces: {}, Integrated configuration receiver interface rule: {}",
                            receiverInterfaces,
                            interfaceRule
                    );
                    interfaceRuleValues.add("");
                }
                // The interface is shown as name|namespace; an interface Order in namespace urn:x
                // gives "Order|urn:x".
                interfaceRuleValues.add(receiverInterface.getName() + "|" + receiverInterface.getNamespace());
                // The lookup uses DesignObjectID as a HashMap key, so a match depends on that
                // class's equals and hashCode treating identical IDs as equal.
                OutboundProcessing outboundProcessing = receiverInterfaceIdToOutBoundProcessingMap.get(receiverInterface);
                if (outboundProcessing == null) {
                    log.info("Integrated configuration doesn't contain outbound processing");
                    interfaceRuleValues.add("");
                } else {
                    if (outboundProcessing.getCommunicationChannel() == null) {
                        log.info("Outbound processing doesn't contain communication channel. Outbound processing: {}", outboundProcessing);
                        interfaceRuleValues.add("");
                    } else {
                        interfaceRuleValues.add(outboundProcessing.getCommunicationChannel().getChannelID());
                    }
                }
                values.add(interfaceRuleValues);
            }
        }
        return values;
    }

    /**
     * One row per interface of each rule with no deduplication, so an interface listed under two
     * rules appears twice.
     */
    private List<List<String>> getValuesForReceiverInterfacesTable(ReceiverInterfaces receiverInterfaces) {
        List<List<String>> values = new ArrayList<>();
        for (IntegratedConfigurationReceiverInterfaceRule interfaceRule : receiverInterfaces.getReceiverInterfaceRule()) {
            for (DesignObjectID receiverInterface : interfaceRule.getInterface()) {
                List<String> receiverInterfaceValues = new ArrayList<>();
                receiverInterfaceValues.add(receiverInterface.getName());
                receiverInterfaceValues.add(receiverInterface.getNamespace());
                receiverInterfaceValues.add(receiverInterface.getSoftwareComponentVersionID());
                values.add(receiverInterfaceValues);
            }
        }
        return values;
    }

    /**
     * One row per rule that has a mapping; rules without one are logged and skipped, and rules
     * sharing a mapping repeat it.
     */
    private List<List<String>> getValuesForOperationMappingsTable(ReceiverInterfaces receiverInterfaces) {
        List<List<String>> values = new ArrayList<>();
        List<IntegratedConfigurationReceiverInterfaceRule> interfaceRules = receiverInterfaces.getReceiverInterfaceRule();
        for (IntegratedConfigurationReceiverInterfaceRule interfaceRule : interfaceRules) {
            List<String> interfaceRuleValues = new ArrayList<>();
            DesignObjectID operationMapping = interfaceRule.getMapping();
            if (operationMapping == null) {
                log.info("Interface rule doesn't contain operation mapping. Receiver interfaces: {}", receiverInterfaces);
                continue;
            }
            interfaceRuleValues.add(operationMapping.getName());
            interfaceRuleValues.add(operationMapping.getNamespace());
            interfaceRuleValues.add(operationMapping.getSoftwareComponentVersionID());
            values.add(interfaceRuleValues);
        }
        return values;
    }

    /**
     * Writes value i into column 1 of row i; a shorter list leaves the remaining value cells
     * empty, and each value list built in this class matches its label count exactly.
     */
    private void fillTableWithFixedRowCount(XWPFTable table, List<String> values) {
        for (int rowNumber = 0; rowNumber < values.size(); rowNumber++) {
            setValueToTableCell(table.getRow(rowNumber).getCell(1), values.get(rowNumber), DEFAULT_CELL_TEXT_SETTINGS);
        }
    }

    /**
     * Appends one row per value list after the header. createRow gives each new row as many cells
     * as the existing rows, so an inner list must not be longer than the header. The placeholder
     * row 1 is removed only when there is at least one row to add.
     */
    private void fillTableWithFixedColumnCount(XWPFTable table, List<List<String>> values) {
        if (CollectionUtils.isNotEmpty(values)) {
            table.removeRow(1);
        }
        for (int rowNumber = 0; rowNumber < values.size(); rowNumber++) {
            XWPFTableRow row = table.createRow();
            for (int colNumber = 0; colNumber < values.get(rowNumber).size(); colNumber++) {
                setValueToTableCell(row.getCell(colNumber), values.get(rowNumber).get(colNumber), DEFAULT_CELL_TEXT_SETTINGS);
            }
        }
    }

    /**
     * Works like fillTableWithFixedColumnCount, except that column 1 of each row becomes a
     * hyperlink to the element of links at the same row index, so links must hold an entry for
     * every values row.
     */
    private void fillHistoryTable(XWPFTable table, List<List<String>> values, List<String> links) {
        if (CollectionUtils.isNotEmpty(values)) {
            table.removeRow(1);
        }
        for (int rowNumber = 0; rowNumber < values.size(); rowNumber++) {
            XWPFTableRow row = table.createRow();
            for (int colNumber = 0; colNumber < values.get(rowNumber).size(); colNumber++) {
                if (colNumber == 1) {
                    setLinkToTableCell(row.getCell(colNumber), values.get(rowNumber).get(colNumber), links.get(rowNumber), LINK_CELL_TEXT_SETTINGS);
                } else {
                    setValueToTableCell(row.getCell(colNumber), values.get(rowNumber).get(colNumber), DEFAULT_CELL_TEXT_SETTINGS);
                }
            }
        }
    }

    /**
     * Writes the Inbound Processing section for the sender channel. It finds the channel's tracked
     * object by name for this agent, loads and deserializes its payload, and only then writes the
     * headings and channel tables. A missing configuration part therefore leaves no section, while
     * a missing channel object or payload throws and aborts the whole document.
     */
    private void fillInboundProcessing(XWPFDocument scenarioDocumentationDocument, CommonIntegratedConfiguration integratedConfiguration, Agent agent, String organizationId, String tableStyleId, String listLvl1TitleStyleId, String listLvl2TitleStyleId, boolean batchMode) {
        InboundProcessing inboundProcessing = integratedConfiguration.getInboundProcessing();
        if (inboundProcessing == null) {
            log.info("Integrated configuration doesn't contain inbound processing. Integrated configuration: {}", integratedConfiguration);
            return;
        }
        CommunicationChannelID communicationChannelId = inboundProcessing.getCommunicationChannel();
        if (communicationChannelId == null) {
            log.info("Inbound processing doesn't contain communication channel id. Inbound processing: {}, Integrated configuration: {}", inboundProcessing, integratedConfiguration);
            return;
        }
        // The search is scoped to the organization, the agent, CHANNEL objects named with the
        // channel ID's text, and the last-objects flag; if several objects come back, the first is
        // used.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CHANNEL));
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(communicationChannelId.toString()));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> channels = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(channels)) {
            throw new ApplicationException(String.format("Cannot find tracked object with name %s", communicationChannelId.toString()));
        }

        TrackedObject senderChannel = channels.get(0);
        BlobStoreEntry payload = blobStoreEntryDao.getById(senderChannel.getPayloadId(), batchMode);
        if (payload == null) {
            throw new ApplicationException(String.format("Cannot find payload with id %s", senderChannel.getPayloadId()));
        }
        try {
            if (payload.isCompressed()) {
                payload.decompress();
            }
        } catch (IOException ex) {
            // A decompression failure is reported as ApplicationException with the payload ID.
            throw new ApplicationException(String.format("Error occurred while decompressing payload with id %s", payload.getId()));
        }
        CommunicationChannel communicationChannel = IntegrationDirectoryUtils.deserializeCommunicationChannel(payload.getPayload());
        // A level-1 section heading, then the Sender channel heading at level 2, each followed by
        // a spacer paragraph.
        XWPFParagraph paragraph = scenarioDocumentationDocument.createParagraph();
        paragraph.setStyle(listLvl1TitleStyleId);
        paragraph.createRun().setText(INBOUND_PROCESSING_TITLE);
        scenarioDocumentationDocument.createParagraph();
        paragraph = scenarioDocumentationDocument.createParagraph();
        paragraph.setStyle(listLvl2TitleStyleId);
        paragraph.createRun().setText(SENDER_CHANNEL_TITLE);
        scenarioDocumentationDocument.createParagraph();
        fillChannelInformation(scenarioDocumentationDocument, senderChannel, communicationChannel, tableStyleId);
    }

    /**
     * Writes the Outbound processing section: a level-1 heading, the receiver conditions table
     * using the grid of template table 6, a Default Receiver line, then one receiver subsection
     * for each ReceiverInterfaces entry in payload order. listLvlTitleStyleIds holds the level 1
     * to 4 styles in that order and is indexed by depth.
     */
    private void fillOutboundProcessing(XWPFDocument scenarioDocumentationDocument, CommonIntegratedConfiguration integratedConfiguration,
                                        Agent agent, String organizationId, String tableStyleId, List<String> listLvlTitleStyleIds, boolean batchMode) {
        XWPFParagraph paragraph = scenarioDocumentationDocument.createParagraph();
        paragraph.setStyle(listLvlTitleStyleIds.get(0));
        paragraph.createRun().setText(OUTBOUND_PROCESSING_TITLE);
        scenarioDocumentationDocument.createParagraph();
        XWPFTable outboundProcessingConditionsTable = createTableWithFixedColumnCount(scenarioDocumentationDocument, tableStyleId, scenarioDocumentationDocument.getTables().get(6).getCTTbl().getTblGrid(), RECEIVER_CONDITION_INFORMATION_TITLES);
        fillTableWithFixedColumnCount(outboundProcessingConditionsTable, getValuesForReceiverConditionsTable(integratedConfiguration));
        scenarioDocumentationDocument.createParagraph();
        // The default receiver line is two runs in one paragraph: a bold label and the receiver
        // text, which is empty when no default receiver is configured.
        XWPFParagraph defaultReceiverParagraph = scenarioDocumentationDocument.createParagraph();
        XWPFRun defaultReceiverRun = defaultReceiverParagraph.createRun();
        defaultReceiverRun.setBold(true);
        defaultReceiverRun.setText("Default Receiver: ");
        defaultReceiverParagraph.createRun().setText(getDefaultReceiver(integratedConfiguration));
        scenarioDocumentationDocument.createParagraph();

        for (ReceiverInterfaces receiverInterfaces : integratedConfiguration.getReceiverInterfaces()) {
            fillReceiverInformation(scenarioDocumentationDocument, integratedConfiguration, receiverInterfaces, agent, organizationId, tableStyleId, listLvlTitleStyleIds, batchMode);
        }
    }

    /**
     * Writes one receiver subsection: a level-2 heading with the receiver ID text, its summary
     * table, and the interface rules, receiver interfaces and operation mappings tables. When
     * outbound processings exist for this receiver, it adds a Receiver Channels part with a
     * level-4 heading and channel tables for each channel. Template tables 7 to 10 give the grids.
     */
    private void fillReceiverInformation(XWPFDocument scenarioDocumentationDocument, CommonIntegratedConfiguration integratedConfiguration,
                                         ReceiverInterfaces receiverInterfaces, Agent agent, String organizationId, String tableStyleId,
                                         List<String> listLvlTitleStyleIds, boolean batchMode) {
        List<OutboundProcessing> outboundProcessingList = getCorrespondingOutboundProcessingList(integratedConfiguration, receiverInterfaces);
        // Maps each receiver interface to its outbound processing for the rules table; if two
        // processings name the same interface, the later one in the list replaces the earlier one.
        Map<DesignObjectID, OutboundProcessing> receiverInterfaceIdToOutBoundProcessingMap = new HashMap<>();
        for (OutboundProcessing processing : outboundProcessingList) {
            receiverInterfaceIdToOutBoundProcessingMap.put(processing.getReceiverInterface(), processing);
        }
        XWPFParagraph newParagraph = scenarioDocumentationDocument.createParagraph();
        newParagraph.setStyle(listLvlTitleStyleIds.get(1));
        newParagraph.createRun().setText(receiverInterfaces.getReceiver().toString());
        scenarioDocumentationDocument.createParagraph();
        XWPFTable receiverCommonInformationTable = createTableWithFixedRowCount(scenarioDocumentationDocument, tableStyleId, scenarioDocumentationDocument.getTables().get(7).getCTTbl().getTblGrid(), RECEIVER_COMMON_INFORMATION_TITLES);
        fillTableWithFixedRowCount(receiverCommonInformationTable, getValuesForReceiverCommonInformation(receiverInterfaces.getReceiver()));
        scenarioDocumentationDocument.createParagraph();
        newParagraph = scenarioDocumentationDocument.createParagraph();
        // This heading is a plain run set to 14 points instead of a template style, and its table
        // follows without a spacer paragraph.
        XWPFRun receiverInterfaceRulesRun = newParagraph.createRun();
        receiverInterfaceRulesRun.setFontSize(14);
        receiverInterfaceRulesRun.setText(RECEIVER_INTERFACE_RULES_TITLE);
        XWPFTable receiverInterfaceRulesTable = createTableWithFixedColumnCount(scenarioDocumentationDocument, tableStyleId, scenarioDocumentationDocument.getTables().get(8).getCTTbl().getTblGrid(), RECEIVER_INTERFACE_RULES_TITLES);
        fillTableWithFixedColumnCount(receiverInterfaceRulesTable, getValuesForReceiverInterfaceRulesTable(receiverInterfaces, receiverInterfaceIdToOutBoundProcessingMap));
        scenarioDocumentationDocument.createParagraph();
        newParagraph = scenarioDocumentationDocument.createParagraph();
        newParagraph.setStyle(listLvlTitleStyleIds.get(2));
        newParagraph.createRun().setText(RECEIVER_INTERFACES_TITLE);
        scenarioDocumentationDocument.createParagraph();
        XWPFTable receiverInterfacesTable = createTableWithFixedColumnCount(scenarioDocumentationDocument, tableStyleId, scenarioDocumentationDocument.getTables().get(9).getCTTbl().getTblGrid(), RECEIVER_RULE_OBJECT_INFORMATION_TITLES);
        fillTableWithFixedColumnCount(receiverInterfacesTable, getValuesForReceiverInterfacesTable(receiverInterfaces));
        scenarioDocumentationDocument.createParagraph();
        newParagraph = scenarioDocumentationDocument.createParagraph();
        newParagraph.setStyle(listLvlTitleStyleIds.get(2));
        newParagraph.createRun().setText(OPERATION_MAPPINGS_TITLE);
        scenarioDocumentationDocument.createParagraph();
        XWPFTable operationMappingsTable = createTableWithFixedColumnCount(scenarioDocumentationDocument, tableStyleId, scenarioDocumentationDocument.getTables().get(10).getCTTbl().getTblGrid(), RECEIVER_RULE_OBJECT_INFORMATION_TITLES);
        fillTableWithFixedColumnCount(operationMappingsTable, getValuesForOperationMappingsTable(receiverInterfaces));
        scenarioDocumentationDocument.createParagraph();
        // Without a matching outbound processing there are no receiver channels to document, so
        // the Receiver Channels heading is not written.
        if (CollectionUtils.isEmpty(outboundProcessingList)) {
            return;
        }
        newParagraph = scenarioDocumentationDocument.createParagraph();
        newParagraph.setStyle(listLvlTitleStyleIds.get(2));
        newParagraph.createRun().setText(RECEIVER_CHANNELS_TITLE);
        scenarioDocumentationDocument.createParagraph();
        for (OutboundProcessing outboundProcessing : outboundProcessingList) {
            CommunicationChannelID receiverChannelId = outboundProcessing.getCommunicationChannel();
            // A processing without a channel ID is skipped, and the loop continues with the
            // others.
            if (receiverChannelId == null) {
                log.info("Outbound processing doesn't contain receiver channel id. Outbound processing: {}", outboundProcessing);
                continue;
            }
            // The tracked channel name is party|component|channel, so P, C and CH give "P|C|CH";
            // the same text becomes the channel's level-4 heading.
            String chanelName = receiverChannelId.getPartyID() + "|" + receiverChannelId.getComponentID() + "|" + receiverChannelId.getChannelID();
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CHANNEL));
            trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(chanelName));
            trackedObjectSearchCriteria.setIsLastObjects(true);
            List<TrackedObject> channels = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            if (CollectionUtils.isEmpty(channels)) {
                throw new ApplicationException(String.format("Cannot find tracked object with name %s", chanelName));
            }

            // Same lookup and payload handling as for the sender channel: the first match is used,
            // and a missing object or payload aborts the document.
            TrackedObject receiverChannel = channels.get(0);
            BlobStoreEntry payload = blobStoreEntryDao.getById(receiverChannel.getPayloadId(), batchMode);
            if (payload == null) {
                throw new ApplicationException(String.format("Cannot find payload with id %s", receiverChannel.getPayloadId()));
            }
            try {
                if (payload.isCompressed()) {
                    payload.decompress();
                }
            } catch (IOException ex) {
                throw new ApplicationException(String.format("Error occurred while decompressing payload with id %s", payload.getId()));
            }
            newParagraph = scenarioDocumentationDocument.createParagraph();
            newParagraph.setStyle(listLvlTitleStyleIds.get(3));
            newParagraph.createRun().setText(chanelName);
            scenarioDocumentationDocument.createParagraph();
            CommunicationChannel communicationChannel = IntegrationDirectoryUtils.deserializeCommunicationChannel(payload.getPayload());
            fillChannelInformation(scenarioDocumentationDocument, receiverChannel, communicationChannel, tableStyleId);
        }
    }

    /**
     * Writes the three channel tables in order (metadata, modules, module parameters) with grids
     * from template tables 3, 4 and 5 and a spacer after each; sender and receiver channels share
     * this layout.
     */
    private void fillChannelInformation(XWPFDocument scenarioDocumentationDocument, TrackedObject channel, CommunicationChannel communicationChannel, String tableStyleId) {
        XWPFTable channelInformationTable = createTableWithFixedRowCount(scenarioDocumentationDocument, tableStyleId, scenarioDocumentationDocument.getTables().get(3).getCTTbl().getTblGrid(), CHANNEL_METADATA_TITLES);
        fillTableWithFixedRowCount(channelInformationTable, getValuesForChannelInformationTable(communicationChannel, channel));
        scenarioDocumentationDocument.createParagraph();
        XWPFTable channelModulesTable = createTableWithFixedColumnCount(scenarioDocumentationDocument, tableStyleId, scenarioDocumentationDocument.getTables().get(4).getCTTbl().getTblGrid(), MODULE_CHANNEL_INFORMATION_TITLES);
        fillTableWithFixedColumnCount(channelModulesTable, getValuesForChannelModuleInformationTable(communicationChannel));
        scenarioDocumentationDocument.createParagraph();
        XWPFTable channelParametersTable = createTableWithFixedColumnCount(scenarioDocumentationDocument, tableStyleId, scenarioDocumentationDocument.getTables().get(5).getCTTbl().getTblGrid(), PARAMETER_CHANNEL_INFORMATION_TITLES);
        fillTableWithFixedColumnCount(channelParametersTable, getValuesForChannelModuleParametersInformationTable(communicationChannel));
        scenarioDocumentationDocument.createParagraph();
    }

    /**
     * Selects the outbound processings whose receiver text equals this subsection's receiver text,
     * keeping payload order. Matching is by toString output, so two IDs match whenever they print
     * the same.
     */
    private List<OutboundProcessing> getCorrespondingOutboundProcessingList(CommonIntegratedConfiguration integratedConfiguration, ReceiverInterfaces receiverInterfaces) {
        List<OutboundProcessing> outboundProcessingList = new ArrayList<>();
        String receiver = receiverInterfaces.getReceiver().toString();
        for (OutboundProcessing outboundProcessing : integratedConfiguration.getOutboundProcessing()) {
            if (receiver.equals(outboundProcessing.getReceiver().toString())) {
                outboundProcessingList.add(outboundProcessing);
            }
        }
        return outboundProcessingList;
    }

    /**
     * Renders a condition as text with one line per atomic condition across all blocks, joined by
     * newlines with no marker between blocks. Each line is the left operand, the operator symbol
     * and the right value: a context-object left side with name N and namespace S, operator EQ and
     * right value V gives "N|S = V". A missing or unknown part is logged and left out, so a line
     * can be partial or empty; a null condition gives an empty string.
     */
    private String getCondition(Condition condition) {
        if (condition == null) {
            return "";
        }
        List<String> conditions = new ArrayList<>();
        for (AtomicConditionBlock atomicConditionBlock : condition.getAtomicConditionBlock()) {
            for (AtomicCondition atomicCondition : atomicConditionBlock.getAtomicCondition()) {
                StringBuilder conditionStr = new StringBuilder();
                Extractor leftExtractor = atomicCondition.getLeftExtractor();
                if (leftExtractor == null) {
                    log.info("Atomic condition doesn't contain left extractor. Atomic condition: {}", atomicCondition);
                } else {
                    if (leftExtractor.getTypeID() == null) {
                        log.info("Left extractor doesn't contain type code id. Left extractor: {}, Atomic condition: {}", leftExtractor, atomicCondition);
                    } else {
                        ExtractorTypeCode extractorTypeCode = leftExtractor.getTypeID();
                        // Context objects print as name|namespace, XPath and constant extractors
                        // print their value, and any other type code adds nothing.
                        switch (extractorTypeCode) {
                            case TECHNICAL_CONTEXT_OBJECT -> conditionStr.append(leftExtractor.getContextObjectName())
                                    .append("|")
                                    .append(leftExtractor.getContextObjectNamespace());
                            case X_PATH, CONSTANT -> conditionStr.append(leftExtractor.getValue());
                            default -> log.info("Unexpected type code: {}", extractorTypeCode);
                        }
                    }
                }
                String operator = atomicCondition.getOperator();
                if (operator == null) {
                    log.info("Atomic condition doesn't contain operator. Atomic condition: {}", atomicCondition);
                } else {
                    // Operator codes become symbols with spaces around them: NE gives !=, EQ gives
                    // =, CP gives ~, and EX stays EX. Any other code adds nothing, so the two
                    // operands run together.
                    switch (operator) {
                        case "NE" -> conditionStr.append(" != ");
                        case "EQ" -> conditionStr.append(" = ");
                        case "CP" -> conditionStr.append(" ~ ");
                        case "EX" -> conditionStr.append(" EX ");
                        default -> log.info("Unexpected operator: {}", atomicCondition.getOperator());
                    }
                }

                Extractor rightExtractor = atomicCondition.getRightExtractor();

                if (rightExtractor == null) {
                    log.info("Atomic condition doesn't contain tight extractor. Atomic condition: {}", atomicCondition);
                } else {
                    conditionStr.append(rightExtractor.getValue());
                }
                conditions.add(conditionStr.toString());
            }
        }

        return StringUtils.join(conditions, "\n");
    }

    /**
     * Formats an extractor as party|component and leaves either side empty when it is missing;
     * with both sides missing the result is just "|".
     */
    private String getReceiver(CommunicationPartnerExtractor communicationPartnerExtractor) {
        StringBuilder receiver = new StringBuilder();
        if (communicationPartnerExtractor.getCommunicationParty() != null) {
            receiver.append(communicationPartnerExtractor.getCommunicationParty().getValue());
        }
        receiver.append("|");
        if (communicationPartnerExtractor.getCommunicationComponent() != null) {
            receiver.append(communicationPartnerExtractor.getCommunicationComponent().getValue());
        }

        return receiver.toString();
    }

    /**
     * Chooses the variant the same way as getValuesForReceiverConditionsTable, preferring
     * IntegratedConfiguration, and returns an empty string when neither is present.
     */
    private String getDefaultReceiver(CommonIntegratedConfiguration commonIntegratedConfiguration) {
        IntegratedConfiguration integratedConfiguration = commonIntegratedConfiguration.getIntegratedConfiguration();
        IntegratedConfiguration750 integratedConfiguration750 = commonIntegratedConfiguration.getIntegratedConfiguration750();
        if (integratedConfiguration != null) {
            return getDefaultReceiverFromIntegratedConfiguration(integratedConfiguration);
        }
        if (integratedConfiguration750 != null) {
            return getDefaultReceiverFromIntegratedConfiguration750(integratedConfiguration750);
        }
        log.warn("Common Integrated Configuration doesn't contain IntegratedConfiguration and IntegratedConfiguration750.");
        return "";
    }

    /**
     * Takes the no-receiver receiver as the default and prints its ID through toString; missing
     * receivers or a missing default give an empty string.
     */
    private String getDefaultReceiverFromIntegratedConfiguration(IntegratedConfiguration integratedConfiguration) {
        Receivers receivers = integratedConfiguration.getReceivers();
        if (receivers == null) {
            log.info("Integrated configuration doesn't contain receivers. Integrated configuration: {}", integratedConfiguration);
            return "";
        }
        CommunicationComponentID communicationComponentID = receivers.getNoReceiverReceiver();
        if (communicationComponentID == null) {
            log.info("Integrated configuration doesn't contain default receiver. Integrated configuration: {}", integratedConfiguration);
            return "";
        }
        return communicationComponentID.toString();
    }

    /**
     * Counterpart for the IntegratedConfiguration750 variant; it formats the default receiver
     * extractor as party|component.
     */
    private String getDefaultReceiverFromIntegratedConfiguration750(IntegratedConfiguration750 integratedConfiguration750) {
        Receivers750 receivers = integratedConfiguration750.getReceivers();
        if (receivers == null) {
            log.info("Integrated configuration doesn't contain receivers. Integrated configuration: {}", integratedConfiguration750);
            return "";
        }
        CommunicationPartnerExtractor communicationPartnerExtractor = receivers.getNoReceiverReceiver();
        if (communicationPartnerExtractor == null) {
            log.info("Integrated configuration doesn't contain default receiver. Integrated configuration: {}", integratedConfiguration750);
            return "";
        }
        return getReceiver(communicationPartnerExtractor);
    }

    /**
     * Replaces a cell's content with a single paragraph and run. The paragraph count is read once
     * and index 0 is removed that many times, because the list shrinks with each removal; any
     * paragraph already in the cell would otherwise stay beside the new text.
     */
    private void setValueToTableCell(XWPFTableCell tableCell, String value, TextSettings textSettings) {
        if (CollectionUtils.isNotEmpty(tableCell.getParagraphs())) {
            int paragraphsSize = tableCell.getParagraphs().size();
            for (int i = 0; i < paragraphsSize; i++) {
                tableCell.removeParagraph(0);
            }
        }
        XWPFRun run = tableCell.addParagraph().createRun();
        setValueToRun(run, value, textSettings);
    }

    /**
     * Works like setValueToTableCell but puts the text inside a hyperlink. The URL is registered
     * as an external relationship on the document's package part, and that relationship ID is set
     * on a new hyperlink element in the paragraph. The run is created inside that element, so the
     * text is clickable. Each call adds its own relationship, even for a repeated URL.
     */
    private void setLinkToTableCell(XWPFTableCell tableCell, String value, String url, TextSettings textSettings) {
        if (CollectionUtils.isNotEmpty(tableCell.getParagraphs())) {
            int paragraphsSize = tableCell.getParagraphs().size();
            for (int i = 0; i < paragraphsSize; i++) {
                tableCell.removeParagraph(0);
            }
        }
        XWPFParagraph paragraph = tableCell.addParagraph();
        String id = paragraph.getDocument().getPackagePart().
                addExternalRelationship(url, XWPFRelation.HYPERLINK.getRelation()).getId();
        CTHyperlink cLink = paragraph.getCTP().addNewHyperlink();
        cLink.setId(id);
        XWPFRun run = new XWPFHyperlinkRun(cLink, cLink.addNewR(), paragraph);
        setValueToRun(run, value, textSettings);
    }

    /**
     * Applies only the settings that are present: blank font or color strings, null flags and a
     * null or negative font size leave the run's defaults. A requested break is added before
     * setText, so it appears ahead of the value.
     */
    private void setValueToRun(XWPFRun run, String value, TextSettings textSettings) {
        if (StringUtils.isNotBlank(textSettings.getFontFamily())) {
            run.setFontFamily(textSettings.getFontFamily());
        }
        if (textSettings.getFontSize() != null && textSettings.getFontSize() > -1) {
            run.setFontSize(textSettings.getFontSize());
        }
        if (StringUtils.isNotBlank(textSettings.getColorRGB())) {
            run.setColor(textSettings.getColorRGB());
        }
        if (textSettings.getBold() != null) {
            run.setBold(textSettings.getBold());
        }
        if (textSettings.getItalic() != null) {
            run.setItalic(textSettings.getItalic());
        }
        if (textSettings.getAddBreak() != null && textSettings.getAddBreak()) {
            run.addBreak();
        }
        if (textSettings.getUnderlinePatterns() != null) {
            run.setUnderline(textSettings.getUnderlinePatterns());
        }
        run.setText(value);
    }

    /**
     * Concatenates the values of all description entries without a separator; an empty list gives
     * an empty string.
     */
    private String getDescription(List<LONGDescription> descriptions) {
        StringBuilder value = new StringBuilder();
        for (LONGDescription description : descriptions) {
            value.append(description.getValue());
        }
        return value.toString();
    }

    /**
     * Depth-first walk over child links. childIds also serves as the visited set, so an object
     * reached twice, or through a link cycle, is expanded only once and the recursion ends; the
     * recursion depth grows with the longest link chain.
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
     * Formatting options for a run, where a null field leaves that attribute as the document or
     * table style sets it; instances have no setters and are shared as constants.
     */
    private static class TextSettings {

        private String fontFamily;
        private Integer fontSize;
        private String colorRGB;
        private Boolean bold;
        private Boolean italic;
        private Boolean addBreak;
        private UnderlinePatterns underlinePatterns;

        public TextSettings(final String fontFamily,
                            final Integer fontSize,
                            final String colorRGB,
                            final Boolean bold,
                            final Boolean italic,
                            final Boolean addBreak,
                            final UnderlinePatterns underlinePatterns) {
            this.fontFamily = fontFamily;
            this.fontSize = fontSize;
            this.colorRGB = colorRGB;
            this.bold = bold;
            this.italic = italic;
            this.addBreak = addBreak;
            this.underlinePatterns = underlinePatterns;
        }

        public String getFontFamily() {
            return fontFamily;
        }

        public Integer getFontSize() {
            return fontSize;
        }

        public String getColorRGB() {
            return colorRGB;
        }

        public Boolean getBold() {
            return bold;
        }

        public Boolean getItalic() {
            return italic;
        }

        public Boolean getAddBreak() {
            return addBreak;
        }

        public UnderlinePatterns getUnderlinePatterns() {
            return underlinePatterns;
        }
    }

}
