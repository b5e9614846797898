/*
 * Builds xlsx ticket reports from a workbook template on the classpath and stores them as blob
 * store entries of type TICKET_REPORT. A report is made in two steps. prepareTicketReport stores
 * an unfinished placeholder entry and returns its id. buildTicketReport then loads the fully
 * initialized ticket, fills five template sheets (ticket information, attached objects, test
 * cases, last test suite run, transports) and writes the compressed workbook back into that entry,
 * marking it finished. Each fill method copies a styled template row for every data row and then
 * removes the template row, so data keeps the template's formatting; the remaining public methods
 * list, fetch and delete stored entries.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.commons.Utils;
import com.garravan.commons.ZipUtils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TestingTemplateReportGenerationServiceFacade;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.LandscapeItemApprovalData;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportApprovalData;
import com.garravan.irt.common.model.transport.TransportApprovalStatus;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TestingTemplateRunMapper;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class TicketReportService {

    private static final Logger log = LoggerFactory.getLogger(TicketReportService.class);

    private final BlobStoreEntryMapper blobStoreEntryMapper;
    private final AgentMapper agentMapper;
    private final TestingTemplateRunMapper testingTemplateRunMapper;
    private final TrackedObjectDao trackedObjectDao;
    private final TransportDao transportDao;
    private final TicketSearchService ticketSearchService;
    private final TestingTemplateReportGenerationServiceFacade testingTemplateReportGenerationServiceFacade;
    private final UserServiceFacade userServiceFacade;
    /**
     * Template is opened fresh on every build. Sheets 0 to 4 must exist in it, since each is
     * filled by fixed index.
     */
    private final Resource ticketReportTemplate;
    /**
     * Base URL for every link in the report. A slash is added when it does not already end in one,
     * and a route such as #/devops/tickets/%s is appended after it.
     */
    private final String contextUrl;

    /**
     * Used for every date cell in the report through IrtUtils.getFormattedDate.
     */
    private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm a";
    /**
     * The first placeholder takes the ticket's technical id and the second the current day
     * formatted as yyyyMMdd.
     */
    private static final String TICKET_REPORT_NAME = "irt-ticket-report-%s-%s";

    public TicketReportService(BlobStoreEntryMapper blobStoreEntryMapper,
                               AgentMapper agentMapper,
                               TestingTemplateRunMapper testingTemplateRunMapper, TrackedObjectDao trackedObjectDao,
                               TransportDao transportDao, TicketSearchService ticketSearchService,
                               TestingTemplateReportGenerationServiceFacade testingTemplateReportGenerationServiceFacade,
                               UserServiceFacade userServiceFacade,
                               @Value("classpath:TicketReportTemplate.xlsx") Resource ticketReportTemplate,
                               @Value("${report.url}") String contextUrl) {
        this.blobStoreEntryMapper = blobStoreEntryMapper;
        this.agentMapper = agentMapper;
        this.testingTemplateRunMapper = testingTemplateRunMapper;
        this.trackedObjectDao = trackedObjectDao;
        this.transportDao = transportDao;
        this.ticketSearchService = ticketSearchService;
        this.testingTemplateReportGenerationServiceFacade = testingTemplateReportGenerationServiceFacade;
        this.userServiceFacade = userServiceFacade;
        this.ticketReportTemplate = ticketReportTemplate;
        this.contextUrl = contextUrl;
    }

    /**
     * Loads the ticket only to confirm it exists in the organization. It then lists all ticket
     * report entries of the organization without payloads and keeps those whose additional data
     * names this ticket.
     */
    public List<BlobStoreEntry> getTicketReports(String organizationId, String ticketId) {
        log.debug("#getTicketReports(String organizationId, String ticketId): {}, {}", organizationId, ticketId);

        Assert.notNull(organizationId, "Organization id must be not null!");
        Assert.notNull(ticketId, "Ticket id must be not null!");

        Ticket ticket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId, false, false);
        if (ticket == null) {
            throw new ApplicationException(String.format("Cannot find ticket with id %s", ticketId));
        }

        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
        blobStoreEntrySearchCriteria.setEntryType(BlobStoreEntryType.TICKET_REPORT.toString());

        List<BlobStoreEntry> ticketReports = blobStoreEntryMapper.searchWithoutPayloadsByCriteria(blobStoreEntrySearchCriteria);
        // CollectionUtils.filter removes non-matching entries from the mapper's list in place, and
        // that same list is returned. The comparison uses the id of the loaded ticket.
        CollectionUtils.filter(ticketReports, ticketReport -> ticket.getId().equals(ticketReport.getDeserializedAdditionalData().getTicketId()));
        return ticketReports;
    }

    /**
     * Looks up by both ids, so an entry belonging to another organization counts as missing and
     * raises ApplicationException instead of returning null.
     */
    public BlobStoreEntry getTicketReportById(String reportId, String organizationId) {
        BlobStoreEntry reportEntry = blobStoreEntryMapper.getByIdAndOrganizationId(reportId, organizationId);
        if (reportEntry == null) {
            throw new ApplicationException(String.format("Can't find ticket report by id %s", reportId));
        }

        return reportEntry;
    }

    /**
     * Deletes by id alone, with no organization or type filter, wrapping the id in a one-element
     * list for the batch delete.
     */
    public void deleteTicketReport(String reportId) {
        log.debug("#deleteTicketReport(String reportId): {}", reportId);

        blobStoreEntryMapper.deleteByIds(Collections.singletonList(reportId));
    }

    public String prepareTicketReport(@Header("organizationId") String organizationId, @Header("ticketId") String ticketId) {
        log.debug("#prepareTicketReport(String organizationId, String ticketId): {}, {}", organizationId, ticketId);
        try {
            Ticket ticket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId, false, false);
            if (ticket == null) {
                throw new ApplicationException(String.format("Cannot find ticket with id %s", ticketId));
            }

            // The entry is inserted before any report work, so the caller gets an id at once. The
            // finished flag false marks the payload as not yet being the workbook.
            BlobStoreEntry operationMappingUsageReport = new BlobStoreEntry();
            operationMappingUsageReport.setOrganizationId(organizationId);
            operationMappingUsageReport.setEntryType(BlobStoreEntryType.TICKET_REPORT);
            operationMappingUsageReport.setCreationDate(new Date());
            operationMappingUsageReport.setPayload(ZipUtils.compress(null));
            // Payload size is taken from the compressed bytes, matching the compressed flag set
            // next.
            operationMappingUsageReport.setPayloadSize(operationMappingUsageReport.getPayload().length);
            operationMappingUsageReport.setCompressed(true);
            operationMappingUsageReport.setDeserializedAdditionalData(new BlobStoreEntry.AdditionalData());
            operationMappingUsageReport.getDeserializedAdditionalData().setTicketId(ticket.getId());
            operationMappingUsageReport.getDeserializedAdditionalData().setFinished(false);
            // For a ticket with technical id T-7 the name becomes irt-ticket-report-T-7- followed
            // by today's date as yyyyMMdd. The xlsx extension is kept apart in the additional
            // data.
            operationMappingUsageReport.getDeserializedAdditionalData().setName(String.format(
                TICKET_REPORT_NAME,
                ticket.getTechnicalTicketId(),
                IrtUtils.getFormattedDate(new Date(), "yyyyMMdd")
            ));
            operationMappingUsageReport.getDeserializedAdditionalData().setExtension("xlsx");
            // Called after all additional data fields are set and before insert, so the stored
            // form carries the ticket id, name and flags.
            operationMappingUsageReport.serializeAdditionalData();
            blobStoreEntryMapper.insert(operationMappingUsageReport);

            return operationMappingUsageReport.getId();
        } catch (Exception ex) {
            log.error(String.format("Error occurred while building ticket report, ticket id %s: %s\n", ticketId, ExceptionUtils.getMessage(ex)), ex);
            throw new ApplicationException(String.format("Error occurred while building ticket report: %s\n", ExceptionUtils.getMessage(ex)), ex);
        }
    }

    /**
     * Second step: fills the template and stores the result in the entry with id ticketReportId,
     * the id created by prepareTicketReport. Failures inside the main try block are logged and not
     * rethrown, so the entry then stays unfinished. Only failures outside that block reach the
     * caller: the null checks, a missing ticket, the user lookups, or closing resources.
     */
    public void buildTicketReport(
        String ticketReportId,
        @Header("organizationId") String organizationId,
        @Header("ticketId") String ticketId
    ) throws Exception {
        log.debug("#buildTicketReport(String ticketReportId, String organizationId, String ticketId): {}, {}, {}", ticketReportId, organizationId, ticketId);

        // Always false here. It is passed to the transport DAO and to the facade that builds the
        // run report.
        boolean batchMode = false;

        Assert.notNull(organizationId, "Organization Id should not be null");
        Assert.notNull(ticketId, "Ticket Id should not be null");

        Ticket ticket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId, false, false);
        if (ticket == null) {
            throw new ApplicationException(String.format("Cannot find ticket with id %s", ticketId));
        }
        // When the creator value resolves to a user by email, that user's name becomes the display
        // name. The info sheet then prints the creator as name (email).
        User user = this.userServiceFacade.getUserWithRolesByEmail(ticket.getCreatedBy());
        if (user != null) ticket.setCreatedByDisplayedName(user.getName());
        // Rewrites each attached object's changeBy through the map returned by the user facade,
        // leaving values without an entry unchanged. This mutates the ticket's objects before
        // sheet 1 prints them.
        Map<String, String> sapUserNameToIrtUserName = this.userServiceFacade.getSapUserNameToIrtUserName(organizationId, false);
        for (TrackedObject trackedObject : ticket.getCttProObjects()) {
            String sapUserName = sapUserNameToIrtUserName.get(trackedObject.getChangeBy());
            if (sapUserName != null) trackedObject.setChangeBy(sapUserName);
        }
        // Declared outside the try so the finally block can close whatever was opened, however far
        // the build got.
        InputStream inputStream = null;
        InputStream testingTemplateRunExcelReportInputStream = null;

        XSSFWorkbook ticketReportWorkbook = null;
        XSSFWorkbook testingTemplateRunExcelReportWorkbook = null;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            inputStream = ticketReportTemplate.getInputStream();
            ticketReportWorkbook = new XSSFWorkbook(inputStream);

            // Sheet order in the template is fixed: 0 ticket info, 1 attached objects, 2 test
            // cases, 3 last test suite run, 4 transports.
            fillCommonTicketInformation(ticketReportWorkbook.getSheetAt(0), ticket);

            // Agents of all attached objects are fetched in one search and passed as an id map, so
            // the attached objects sheet can print each agent's system id.
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            agentSearchCriteria.setAgentIds(Utils.getValuesList(ticket.getCttProObjects(), TrackedObject::getAgentId));
            List<Agent> agents = agentMapper.searchByCriteria(agentSearchCriteria);
            fillAttachedObjects(ticketReportWorkbook.getSheetAt(1), ticket.getCttProObjects(),
                Utils.buildIdToObjectMap(agents, AbstractEntity::getId));
            fillTestCases(ticketReportWorkbook.getSheetAt(2), ticket.getTestCases());

            // Only the last run of the ticket's testing template is used. A stored EXCEL_REPORT is
            // decompressed and copied, while a BUNDLED_CSV_REPORT is first built as a workbook by
            // the facade. In every other case, including no run or no report id, sheet 3 stays as
            // in the template.
            TestingTemplateRun testingTemplateRun = testingTemplateRunMapper.selectLastTestingTemplateRun(ticket.getTestingTemplateId(), organizationId);
            if (testingTemplateRun != null && testingTemplateRun.getExcelReportId() != null && TestingReportType.EXCEL_REPORT.equals(testingTemplateRun.getReportType())) {
                BlobStoreEntry testingTemplateRunReport = blobStoreEntryMapper.getById(testingTemplateRun.getExcelReportId());
                if (testingTemplateRunReport == null) {
                    throw new ApplicationException(String.format("Cannot find excel report for last test suite run with id %s", testingTemplateRun.getId()));
                }
                // After decompress the payload holds the raw workbook bytes. These are opened as a
                // second workbook whose first sheet is copied.
                testingTemplateRunReport.decompress();
                testingTemplateRunExcelReportInputStream = new ByteArrayInputStream(testingTemplateRunReport.getPayload());
                testingTemplateRunExcelReportWorkbook = new XSSFWorkbook(testingTemplateRunExcelReportInputStream);
                fillReport(ticketReportWorkbook.getSheetAt(3), testingTemplateRunExcelReportWorkbook.getSheetAt(0));
            } else if (testingTemplateRun != null && testingTemplateRun.getExcelReportId() != null && TestingReportType.BUNDLED_CSV_REPORT.equals(testingTemplateRun.getReportType())) {
                byte[] excelReport = testingTemplateReportGenerationServiceFacade.buildExcelReport(testingTemplateRun.getId(), organizationId, batchMode);
                if (excelReport == null) {
                    throw new ApplicationException(String.format("Cannot build excel report for last test suite run with id %s", testingTemplateRun.getId()));
                }
                testingTemplateRunExcelReportInputStream = new ByteArrayInputStream(excelReport);
                testingTemplateRunExcelReportWorkbook = new XSSFWorkbook(testingTemplateRunExcelReportInputStream);
                fillReport(ticketReportWorkbook.getSheetAt(3), testingTemplateRunExcelReportWorkbook.getSheetAt(0));
            }

            // A CTS_ROOT transport on the PRO platform is not printed itself; its child transports
            // are loaded and printed in its place, and a root with no children adds nothing. Every
            // other transport is printed as is.
            List<Transport> transportsToPrintInTheReport = new ArrayList<>();
            for (Transport transport : ticket.getTransports()) {
                if (Platform.PRO.equals(transport.getLandscape().getPlatform()) && TransportType.CTS_ROOT.equals(transport.getTransportType())) {
                    List<String> childTransportIds = transportDao.selectCtsChildTransportIdsByParentId(transport.getId(), batchMode);
                    if (CollectionUtils.isNotEmpty(childTransportIds)) {
                        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(transport.getOrganizationId());
                        transportSearchCriteria.setTransportIds(childTransportIds);
                        transportsToPrintInTheReport.addAll(transportDao.searchByCriteria(transportSearchCriteria, batchMode));
                    }
                } else {
                    transportsToPrintInTheReport.add(transport);
                }
            }
            // Maps user technical ids to names so transports can show creator and importer as name
            // (id). Ids with no match keep no display name and print bare.
            Map<String, String> userTechnicalIdToUserName = Utils.buildMapFromList(
                this.userServiceFacade.getUsersAndClients(organizationId, false),
                AuthorizedUser::getTechnicalId,
                AuthorizedUser::getName
            );
            for (Transport transport : transportsToPrintInTheReport) {
                if (userTechnicalIdToUserName.containsKey(transport.getCreatedBy())) {
                    transport.setCreatedByDisplayedName(userTechnicalIdToUserName.get(transport.getCreatedBy()));
                }
                if (userTechnicalIdToUserName.containsKey(transport.getImportedBy())) {
                    transport.setImportedByDisplayedName(userTechnicalIdToUserName.get(transport.getImportedBy()));
                }
            }
            fillTransports(ticketReportWorkbook.getSheetAt(4), transportsToPrintInTheReport, organizationId);

            ticketReportWorkbook.write(outputStream);

            // Re-read by id because the entry may have been deleted since prepareTicketReport.
            // When it is gone the built workbook is discarded and only an info line is logged.
            BlobStoreEntry operationMappingUsageReport = blobStoreEntryMapper.getById(ticketReportId);
            if (operationMappingUsageReport != null) {
                // Stores the compressed workbook and flips finished to true. Serializing the
                // additional data before update keeps the stored flag in step with the
                // deserialized one.
                operationMappingUsageReport.setPayload(ZipUtils.compress(outputStream.toByteArray()));
                operationMappingUsageReport.setPayloadSize(operationMappingUsageReport.getPayload().length);
                operationMappingUsageReport.getDeserializedAdditionalData().setFinished(true);
                operationMappingUsageReport.serializeAdditionalData();

                blobStoreEntryMapper.update(operationMappingUsageReport);
            } else {
                log.info("Ticket report with id {} was deleted.", ticketReportId);
            }
        } catch (Exception ex) {
            log.error(String.format("Error occurred while building ticket report, ticket id %s: %s\n", ticketId, ExceptionUtils.getMessage(ex)), ex);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (ticketReportWorkbook != null) {
                ticketReportWorkbook.close();
            }
            if (testingTemplateRunExcelReportInputStream != null) {
                testingTemplateRunExcelReportInputStream.close();
            }
            if (testingTemplateRunExcelReportWorkbook != null) {
                testingTemplateRunExcelReportWorkbook.close();
            }
            outputStream.close();
        }
    }

    /**
     * Fills the information sheet at fixed cells in column 1. Rows 3 to 11 hold id, name, type,
     * status, creation date, creator, release, assignee and external ticket. Rows from 12 hold the
     * ticket relations, tags and description, whose positions move with the number of relations.
     * Rows and cells must already exist in the template, since POI's getRow and getCell return
     * null for absent ones.
     */
    private void fillCommonTicketInformation(XSSFSheet informationSheet, Ticket ticket) {
        XSSFCreationHelper creationHelper = informationSheet.getWorkbook().getCreationHelper();

        // Both patterns normalize the base to end in exactly one slash, so a context URL given
        // either way yields the same links. The %s receives a release id or a technical ticket id.
        String urlReleasePattern = (contextUrl.endsWith("/") ? contextUrl : contextUrl + "/") + "#/devops/release/%s";
        String urlTicketPattern = (contextUrl.endsWith("/") ? contextUrl : contextUrl + "/") + "#/devops/tickets/%s";

        // The ticket cell shows the technical ticket id and links to that same id in the web app.
        Hyperlink ticketHyperLink = creationHelper.createHyperlink(Hyperlink.LINK_URL);
        ticketHyperLink.setAddress(String.format(urlTicketPattern, ticket.getTechnicalTicketId()));
        informationSheet.getRow(3).getCell(1).setCellValue(ticket.getTechnicalTicketId());
        informationSheet.getRow(3).getCell(1).setHyperlink(ticketHyperLink);

        informationSheet.getRow(4).getCell(1).setCellValue(ticket.getName());
        informationSheet.getRow(5).getCell(1).setCellValue(ticket.getTicketType().getName());
        informationSheet.getRow(6).getCell(1).setCellValue(ticket.getStatus().getName());
        informationSheet.getRow(7).getCell(1).setCellValue(IrtUtils.getFormattedDate(ticket.getCreationDate(), DEFAULT_DATE_PATTERN));
        // The creator prints as name (creator) when buildTicketReport resolved a display name,
        // otherwise as the raw creator value.
        informationSheet.getRow(8).getCell(1).setCellValue(
            StringUtils.isNotBlank(ticket.getCreatedByDisplayedName())
                ? String.format("%s (%s)", ticket.getCreatedByDisplayedName(), ticket.getCreatedBy())
                : ticket.getCreatedBy()
        );

        // The release row stays as in the template when the ticket has no release. Otherwise the
        // link uses the release id while the cell shows the release title.
        if (ticket.getRelease() != null) {
            Hyperlink releaseHyperLink = creationHelper.createHyperlink(Hyperlink.LINK_URL);
            releaseHyperLink.setAddress(String.format(urlReleasePattern, ticket.getReleaseId()));

            informationSheet.getRow(9).getCell(1).setCellValue(ticket.getRelease().getTitle());
            informationSheet.getRow(9).getCell(1).setHyperlink(releaseHyperLink);
        }

        informationSheet.getRow(10).getCell(1).setCellValue(ticket.getAssigneeEmail());

        // The external ticket cell gets the link when one exists. Its text is the external id if
        // present, else the words external ticket. With neither, the cell is untouched.
        if (StringUtils.isNotBlank(ticket.getExternalTicketLink())) {
            Hyperlink externalTicketLink = creationHelper.createHyperlink(Hyperlink.LINK_URL);
            externalTicketLink.setAddress(ticket.getExternalTicketLink());
            informationSheet.getRow(11).getCell(1).setHyperlink(externalTicketLink);
        }

        if (StringUtils.isNotBlank(ticket.getExternalTicketId())) {
            informationSheet.getRow(11).getCell(1).setCellValue(ticket.getExternalTicketId());
        } else if (StringUtils.isNotBlank(ticket.getExternalTicketLink())) {
            informationSheet.getRow(11).getCell(1).setCellValue("external ticket");
        }

        // Row 12 is the first depends-on row, and each relation list may insert rows, so the row
        // is tracked. With 3 depends-on ids, rows 12 to 14 are used and 14 is returned, placing
        // dependent tickets at 15, tags at 16 and description at 17. With both lists empty these
        // fall at 13, 14 and 15.
        int currentRow = 12;
        if (!CollectionUtils.isEmpty(ticket.getDependsOnTechnicalTicketIds())) {
            // Copied into an ArrayList because the helper reads by index. Empty lists are skipped
            // because the helper reads element 0 unconditionally.
            currentRow = setHyperLinksAndValuesFromArrayList(informationSheet, creationHelper, new ArrayList<>(ticket.getDependsOnTechnicalTicketIds()), urlTicketPattern, currentRow);
        }

        currentRow = currentRow + 1;
        if (!CollectionUtils.isEmpty(ticket.getDependentTechnicalTicketIds())) {
            currentRow = setHyperLinksAndValuesFromArrayList(informationSheet, creationHelper, new ArrayList<>(ticket.getDependentTechnicalTicketIds()), urlTicketPattern, currentRow);
        }

        currentRow = currentRow + 1;

        // Tag names are joined with comma and space, so tags a and b print as a, b.
        informationSheet.getRow(currentRow).getCell(1).setCellValue(StringUtils.join(ticket.getTags().stream().map(Tag::getName).collect(Collectors.toList()), ", "));

        currentRow = currentRow + 1;
        informationSheet.getRow(currentRow).getCell(1).setCellValue(ticket.getDescriptionLog());
    }

    /**
     * Writes one row per attached object starting at row 4, each a copy of the styled template row
     * 3, then drops the template row. With two objects, rows 4 and 5 are filled and currentRow
     * ends at 6; row 3 is removed and rows 4 to 5 move up to 3 to 4. With no objects the template
     * row is left in place.
     */
    private void fillAttachedObjects(XSSFSheet attachedObjectsSheet, List<TrackedObject> attachedObjects, Map<String, Agent> agentIdToAgent) {
        int currentRow = 4;
        for (TrackedObject attachedObject : attachedObjects) {
            attachedObjectsSheet.copyRows(3, 3, currentRow, new CellCopyPolicy());

            attachedObjectsSheet.getRow(currentRow).getCell(0).setCellValue(attachedObject.getName());
            attachedObjectsSheet.getRow(currentRow).getCell(1).setCellValue(attachedObject.getVersion());
            attachedObjectsSheet.getRow(currentRow).getCell(2).setCellValue(attachedObject.getRevision());
            // Agent system id, or empty text when the object's agent was not returned by the agent
            // search.
            attachedObjectsSheet.getRow(currentRow).getCell(3).setCellValue(agentIdToAgent.containsKey(attachedObject.getAgentId()) ? agentIdToAgent.get(attachedObject.getAgentId()).getSystemId() : "");
            attachedObjectsSheet.getRow(currentRow).getCell(4).setCellValue(IrtUtils.getFormattedDate(attachedObject.getAttachedToTicketAt(), DEFAULT_DATE_PATTERN));
            attachedObjectsSheet.getRow(currentRow).getCell(5).setCellValue(attachedObject.getObjectType().getTitle());
            attachedObjectsSheet.getRow(currentRow).getCell(6).setCellValue(attachedObject.getRegistryType().getTitle());
            attachedObjectsSheet.getRow(currentRow).getCell(7).setCellValue(attachedObject.getChangeBy());
            attachedObjectsSheet.getRow(currentRow).getCell(8).setCellValue(IrtUtils.getFormattedDate(attachedObject.getLastChangeDate(), DEFAULT_DATE_PATTERN));

            currentRow++;
        }

        if (CollectionUtils.isNotEmpty(attachedObjects)) {
            attachedObjectsSheet.removeRow(attachedObjectsSheet.getRow(3));
            attachedObjectsSheet.shiftRows(4, currentRow - 1, -1);
        }
    }

    /**
     * Uses the same row scheme as the attached objects sheet. Template row 3 is copied for each
     * test case from row 4, then removed, and the rows shift up by one when the list is not empty.
     */
    private void fillTestCases(XSSFSheet testCaseSheet, List<TestCase> testCases) {
        int currentRow = 4;
        for (TestCase testCase : testCases) {
            testCaseSheet.copyRows(3, 3, currentRow, new CellCopyPolicy());

            testCaseSheet.getRow(currentRow).getCell(0).setCellValue(testCase.getAgentSystemId());
            testCaseSheet.getRow(currentRow).getCell(1).setCellValue(testCase.getAgentObject().getObjectType().getShortTitle());
            testCaseSheet.getRow(currentRow).getCell(2).setCellValue(testCase.getAgentObject().getEntityTitle());
            testCaseSheet.getRow(currentRow).getCell(3).setCellValue(testCase.getMessage());
            testCaseSheet.getRow(currentRow).getCell(4).setCellValue(testCase.getPartner());
            testCaseSheet.getRow(currentRow).getCell(5).setCellValue(IrtUtils.getFormattedDate(testCase.getCreationDate(), DEFAULT_DATE_PATTERN));
            testCaseSheet.getRow(currentRow).getCell(6).setCellValue(testCase.getCreatedBy());
            // The test case type prints as its enum constant name.
            testCaseSheet.getRow(currentRow).getCell(7).setCellValue(testCase.getTestCaseType().name());
            testCaseSheet.getRow(currentRow).getCell(8).setCellValue(testCase.getReceivedInboundCount());
            testCaseSheet.getRow(currentRow).getCell(9).setCellValue(testCase.getReceivedOutboundCount());

            currentRow++;
        }

        if (CollectionUtils.isNotEmpty(testCases)) {
            testCaseSheet.removeRow(testCaseSheet.getRow(3));
            testCaseSheet.shiftRows(4, currentRow - 1, -1);
        }
    }

    /**
     * Copies the first sheet of a test suite run report into sheet 3 of the ticket report. Both
     * sheets share a layout: a title at cell 0,0, summary values in column 1 of rows 3 to 9, and a
     * result table from row 15. Row 15 of the target is the styled template row for the table.
     */
    private void fillReport(XSSFSheet reportSheet, XSSFSheet templateReportSheet) {
        XSSFCreationHelper creationHelper = reportSheet.getWorkbook().getCreationHelper();
        reportSheet.getRow(0).getCell(0).setCellValue(getCellValueAsString(templateReportSheet.getRow(0).getCell(0)));

        // Rows 3 to 9 inclusive. Each source cell must be string, numeric or blank, or
        // getCellValueAsString throws.
        for (int rowNumber = 3; rowNumber < 10; rowNumber++) {
            reportSheet.getRow(rowNumber).getCell(1).setCellValue(getCellValueAsString(templateReportSheet.getRow(rowNumber).getCell(1)));
        }

        // Source row r is written to target row r + 1, so the template row at 15 is never
        // overwritten while it is still being copied. Example: source rows 15 and 16 exist and 17
        // is absent, so target rows 16 and 17 are filled and currentRow ends at 18.
        int firstTableRow = 15;
        int currentRow = firstTableRow + 1;

        Map<String, XSSFCellStyle> stylesMap = getStylesMap(reportSheet.getWorkbook());

        // Stops at the first missing source row, so an undefined row inside the source table ends
        // the copy.
        while (templateReportSheet.getRow(currentRow - 1) != null) {
            reportSheet.copyRows(firstTableRow, firstTableRow, currentRow, new CellCopyPolicy());
            // Column 0 holds the result status, and its text picks the fill colour from the map
            // keyed by ResultStatus names.
            reportSheet.getRow(currentRow).getCell(0).setCellStyle(
                stylesMap.get(getCellValueAsString(templateReportSheet.getRow(currentRow - 1).getCell(0))));
            reportSheet.getRow(currentRow).getCell(0).setCellValue(getCellValueAsString(templateReportSheet.getRow(currentRow - 1).getCell(0)));

            // Columns 1 to 18 are copied as text. A source hyperlink is recreated as a new URL
            // link with the same address and given the link style; getLinkStyle adds a new style
            // and font for every such cell.
            for (int columnInd = 1; columnInd < 19; columnInd++) {
                reportSheet.getRow(currentRow).getCell(columnInd).setCellValue(getCellValueAsString(templateReportSheet.getRow(currentRow - 1).getCell(columnInd)));
                if (templateReportSheet.getRow(currentRow - 1).getCell(columnInd).getHyperlink() != null) {
                    Hyperlink link = creationHelper.createHyperlink(Hyperlink.LINK_URL);
                    link.setAddress(templateReportSheet.getRow(currentRow - 1).getCell(columnInd).getHyperlink().getAddress());
                    reportSheet.getRow(currentRow).getCell(columnInd).setHyperlink(link);
                    reportSheet.getRow(currentRow).getCell(columnInd).setCellStyle(getLinkStyle(reportSheet.getWorkbook()));
                }
            }

            currentRow++;
        }

        // Only when at least one row was copied, template row 15 is removed and the filled rows
        // shift up. In the example, rows 16 to 17 become 15 to 16, matching their source
        // positions.
        if (currentRow != (firstTableRow + 1)) {
            reportSheet.removeRow(reportSheet.getRow(firstTableRow));
            reportSheet.shiftRows(firstTableRow + 1, currentRow - 1, -1);
        }
    }

    /**
     * Writes one row per target item of each transport into sheet 4, starting at row 4 from the
     * styled template row 3. Transports without a landscape are logged and skipped. For each
     * remaining transport, the items are linked to their landscape items and grouped by source
     * item. Their tracked objects and agents are loaded with one search each, two searches per
     * transport.
     */
    private void fillTransports(XSSFSheet transportsSheet, List<Transport> transports, String organizationId) {
        XSSFCreationHelper creationHelper = transportsSheet.getWorkbook().getCreationHelper();

        int currentRow = 4;
        // Transport links take the transport id. Tracked object links take the agent system id and
        // the tracked object id.
        String urlTransportPattern = (contextUrl.endsWith("/") ? contextUrl : contextUrl + "/") + "#/devops/transport/%s";
        String urlTrackedObjectPattern = (contextUrl.endsWith("/") ? contextUrl : contextUrl + "/") + "#/ctt/agent/%s/object/%s";
        for (Transport transport : transports) {
            if (transport.getLandscape() == null) {
                log.warn(String.format("Transport with id %s hasn't got landscape!", transport.getId()));
                continue;
            }
            Landscape landscape = transport.getLandscape();
            // In each grouped array, element 0 is the source item and the rest are targets, so an
            // array of length one yields no row.
            Map<String, TransportItem[]> sourceTransportItemIdToTransportItemsMap = TransportItem.buildSourceTransportItemIdToTransportItemsMap(
                transport.getTransportItems(),
                landscape
            );
            Map<String, LandscapeItem> landscapeItemIdToLandscapeItemsMap = Utils.buildIdToObjectMap(
                landscape.getLandscapeItems(),
                AbstractEntity::getId
            );

            List<String> trackedObjectIds = new ArrayList<>();

            // Sets each item's landscape item from the landscape's own list, which the rows use
            // for the system description. An id not in that list leaves it null. Non-null tracked
            // object ids are collected for the search below.
            for (TransportItem transportItem : transport.getTransportItems()) {
                LandscapeItem landscapeItem = landscapeItemIdToLandscapeItemsMap.get(transportItem.getLandscapeItemId());
                transportItem.setLandscapeItem(landscapeItem);

                if (transportItem.getTrackedObjectId() != null) {
                    trackedObjectIds.add(transportItem.getTrackedObjectId());
                }
            }
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);
            Set<String> agentIds = new HashSet<>();
            for (TrackedObject trackedObject : trackedObjects) {
                agentIds.add(trackedObject.getAgentId());
            }

            Map<String, Agent> agentIdToAgentMap = getAgentIdToAgentMap(organizationId, new ArrayList<>(agentIds));
            Map<String, TrackedObject> trackedObjectIdToTrackedObjectMap = Utils.buildIdToObjectMap(trackedObjects, AbstractEntity::getId);
            // The list is not used again; from here objects are reached only through the id map.
            trackedObjects = null;

            // one row per target item, paired with the source item of its group
            for (TransportItem[] transportItems : sourceTransportItemIdToTransportItemsMap.values()) {
                TransportItem sourceTransportItem = transportItems[0];
                for (int ind = 1; ind < transportItems.length; ind++) {
                    TransportItem transportItem = transportItems[ind];
                    transportsSheet.copyRows(3, 3, currentRow, new CellCopyPolicy());

                    Hyperlink link = creationHelper.createHyperlink(Hyperlink.LINK_URL);
                    link.setAddress(String.format(urlTransportPattern, transport.getId()));
                    // Columns 0 to 2 repeat transport data on every row of the transport: linked
                    // technical id, status name and landscape name.
                    transportsSheet.getRow(currentRow).getCell(0).setCellValue(transport.getTechnicalTransportId());
                    transportsSheet.getRow(currentRow).getCell(0).setHyperlink(link);
                    transportsSheet.getRow(currentRow).getCell(1).setCellValue(transport.getStatus().name());
                    transportsSheet.getRow(currentRow).getCell(2).setCellValue(transport.getLandscape().getName());
                    transportsSheet.getRow(currentRow).getCell(3).setCellValue(sourceTransportItem.getLandscapeItem().getSystemDescription());
                    // Source object cell: a known tracked object prints its name with a link, and
                    // the link throws if its agent is missing. An item with no tracked object but
                    // with external transport management and XI reference metadata prints the
                    // item's own tracked object name. An id that was not found throws, which ends
                    // the build in buildTicketReport's catch. Any other item without an id leaves
                    // the cell as copied from the template.
                    if (trackedObjectIdToTrackedObjectMap.containsKey(sourceTransportItem.getTrackedObjectId())) {
                        TrackedObject trackedObject = trackedObjectIdToTrackedObjectMap.get(sourceTransportItem.getTrackedObjectId());
                        transportsSheet.getRow(currentRow).getCell(4).setCellValue(trackedObject.getName());
                        transportsSheet.getRow(currentRow).getCell(4).setHyperlink(getLinkToTrackedObject(creationHelper, urlTrackedObjectPattern, agentIdToAgentMap, trackedObject));
                    } else if (sourceTransportItem.getTrackedObjectId() == null
                        && sourceTransportItem.getDeserializedAdditionalData().isProTransportWithExternalTransportManagement()
                        && sourceTransportItem.getDeserializedAdditionalData().getXiReferenceMetadata() != null) {
                        transportsSheet.getRow(currentRow).getCell(4).setCellValue(sourceTransportItem.getTrackedObjectName());
                    } else if (sourceTransportItem.getTrackedObjectId() != null) {
                        throw new ApplicationException(String.format("Cannot find tracked object with id %s", sourceTransportItem.getTrackedObjectId()));
                    }
                    transportsSheet.getRow(currentRow).getCell(5).setCellValue(transportItem.getLandscapeItem().getSystemDescription());
                    // The target object cell follows the same rules, except that an item with
                    // neither a tracked object nor the external metadata is set to empty text
                    // explicitly.
                    if (trackedObjectIdToTrackedObjectMap.containsKey(transportItem.getTrackedObjectId())) {
                        TrackedObject trackedObject = trackedObjectIdToTrackedObjectMap.get(transportItem.getTrackedObjectId());
                        transportsSheet.getRow(currentRow).getCell(6).setCellValue(trackedObject.getName());
                        transportsSheet.getRow(currentRow).getCell(6).setHyperlink(getLinkToTrackedObject(creationHelper, urlTrackedObjectPattern, agentIdToAgentMap, trackedObject));
                    } else if (transportItem.getTrackedObjectId() == null
                        && transportItem.getDeserializedAdditionalData().isProTransportWithExternalTransportManagement()
                        && transportItem.getDeserializedAdditionalData().getXiReferenceMetadata() != null) {
                        transportsSheet.getRow(currentRow).getCell(6).setCellValue(transportItem.getTrackedObjectName());
                    } else if (transportItem.getTrackedObjectId() == null) {
                        transportsSheet.getRow(currentRow).getCell(6).setCellValue("");
                    } else if (transportItem.getTrackedObjectId() != null) {
                        throw new ApplicationException(String.format("Cannot find tracked object with id %s", transportItem.getTrackedObjectId()));
                    }
                    transportsSheet.getRow(currentRow).getCell(7).setCellValue(
                        transportItem.getObjectModificationDate() != null ? IrtUtils.getFormattedDate(transportItem.getObjectModificationDate(), DEFAULT_DATE_PATTERN) : ""
                    );
                    // The creator prints as name (id) when buildTicketReport set a display name,
                    // otherwise as the raw id. The importer in column 13 follows the same rule.
                    transportsSheet.getRow(currentRow).getCell(8).setCellValue(
                        StringUtils.isNotBlank(transport.getCreatedByDisplayedName())
                            ? String.format("%s (%s)", transport.getCreatedByDisplayedName(), transport.getCreatedBy())
                            : transport.getCreatedBy()
                    );
                    transportsSheet.getRow(currentRow).getCell(9).setCellValue(IrtUtils.getFormattedDate(transport.getCreationDate(), DEFAULT_DATE_PATTERN));

                    String approvedBy = "";
                    Date approvedDate = null;

                    // On CPI landscapes that are not binary, approval is per landscape item:
                    // reviewer and date come from the approval data stored under the target item's
                    // landscape item id, or stay empty. Otherwise the transport-wide last approval
                    // with status APPROVED or DECLINED is used, so a declined transport also shows
                    // its reviewer here.
                    if (Platform.CPI.equals(transport.getLandscape().getPlatform()) && !landscape.isBinary()) {
                        if (transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData().containsKey(transportItem.getLandscapeItemId())) {
                            LandscapeItemApprovalData landscapeItemApprovalData = transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData().get(transportItem.getLandscapeItemId());
                            approvedBy = landscapeItemApprovalData.getReviewer();
                            approvedDate = landscapeItemApprovalData.getApprovalDate();
                        }
                    } else {
                        TransportApprovalData transportApprovalData = transport.getDeserializedAdditionalData()
                            .getLastTransportApprovalDataByApprovalStatus(SetUtils.hashSet(TransportApprovalStatus.APPROVED, TransportApprovalStatus.DECLINED));

                        if (transportApprovalData != null) {
                            approvedBy = transportApprovalData.getReviewer();
                            approvedDate = transportApprovalData.getApprovalDate();
                        }
                    }

                    transportsSheet.getRow(currentRow).getCell(10).setCellValue(transportItem.getStatus().name());
                    transportsSheet.getRow(currentRow).getCell(11).setCellValue(approvedBy);
                    transportsSheet.getRow(currentRow).getCell(12).setCellValue(IrtUtils.getFormattedDate(approvedDate, DEFAULT_DATE_PATTERN));
                    transportsSheet.getRow(currentRow).getCell(13).setCellValue(
                        StringUtils.isNotBlank(transport.getImportedByDisplayedName())
                            ? String.format("%s (%s)", transport.getImportedByDisplayedName(), transport.getImportedBy())
                            : transport.getImportedBy()
                    );

                    currentRow++;
                }
            }
        }


        // currentRow differs from 4 only when a row was written, so the template row is removed
        // only then. If every transport was skipped or had no target items, the template row
        // stays.
        if (CollectionUtils.isNotEmpty(transports) && currentRow != 4) {
            transportsSheet.removeRow(transportsSheet.getRow(3));
            transportsSheet.shiftRows(4, currentRow - 1, -1);
        }
    }

    /**
     * Reads a cell as text by its stored type: strings as is, blanks as empty text, and numbers
     * rounded to the nearest whole value, so 3.6 becomes 4 and 2.0 becomes 2. Any other type, such
     * as a formula or boolean cell, throws ApplicationException. A null cell throws
     * NullPointerException on the first call.
     */
    private String getCellValueAsString(XSSFCell cell) {
        int cellType = cell.getCellType();

        switch (cellType) {
            case Cell.CELL_TYPE_STRING: {
                return cell.getStringCellValue();
            }
            case Cell.CELL_TYPE_NUMERIC: {
                double value = cell.getNumericCellValue();
                return Long.toString(Math.round(value));
            }
            case Cell.CELL_TYPE_BLANK: {
                return "";
            }
            default: {
                throw new ApplicationException("Unexpected cell type: " + cellType);
            }
        }
    }

    /**
     * Builds one fill style per ResultStatus name that can appear in column 0 of the run report
     * table. Status text not in the map gives a null lookup. Each call adds five new styles to the
     * workbook, and fillReport calls it once.
     */
    private Map<String, XSSFCellStyle> getStylesMap(XSSFWorkbook reportWorkBook) {
        Map<String, XSSFCellStyle> stylesMap = new HashMap<>();
        stylesMap.put(ResultStatus.SUCCESS.name(), getStyle(reportWorkBook, 0, 255, 34)); // GREEN
        stylesMap.put(ResultStatus.ERROR.name(), getStyle(reportWorkBook, 255, 141, 141)); // RED
        stylesMap.put(ResultStatus.UNEXPECTED.name(), getStyle(reportWorkBook, 255, 200, 117)); // YELLOW
        stylesMap.put(ResultStatus.UNFINISHED.name(), getStyle(reportWorkBook, 255, 255, 255)); // WHITE
        stylesMap.put(ResultStatus.NOT_COMPARED.name(), getStyle(reportWorkBook, 77, 238, 255)); // BLUE

        return stylesMap;
    }

    /**
     * Loads the given agents of the organization in one search and keys them by id. Agents that
     * are not found are simply absent from the map, which getLinkToTrackedObject then reports.
     */
    private Map<String, Agent> getAgentIdToAgentMap(String organizationId, List<String> agentIds) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(agentIds);
        List<Agent> agents = agentMapper.searchByCriteria(agentSearchCriteria);

        return Utils.buildIdToObjectMap(agents, AbstractEntity::getId);
    }

    /**
     * Builds the tracked object link from the object's agent system id and its own id. A missing
     * agent throws instead of producing a partial link.
     */
    private Hyperlink getLinkToTrackedObject(CreationHelper helper, String urlTrackedObjectPattern, Map<String, Agent> agentIdToAgentMap, TrackedObject trackedObject) {
        if (!agentIdToAgentMap.containsKey(trackedObject.getAgentId())) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", trackedObject.getAgentId()));
        }

        Agent agent = agentIdToAgentMap.get(trackedObject.getAgentId());
        Hyperlink link = helper.createHyperlink(Hyperlink.LINK_URL);
        link.setAddress(String.format(urlTrackedObjectPattern, agent.getSystemId(), trackedObject.getId()));
        return link;
    }

    /**
     * Creates a new style with a solid fill of the given RGB colour, built with java.awt.Color and
     * wrapped in XSSFColor. The style also has thin borders on all four sides and centred text.
     */
    private XSSFCellStyle getStyle(XSSFWorkbook workbook, int r, int g, int b) {
        XSSFCellStyle style = workbook.createCellStyle();

        Color color = new Color(r, g, b, 64);
        style.setFillForegroundColor(new XSSFColor(color));
        style.setFillPattern(CellStyle.SOLID_FOREGROUND);

        style.setBorderTop(CellStyle.BORDER_THIN);
        style.setBorderBottom(CellStyle.BORDER_THIN);
        style.setBorderLeft(CellStyle.BORDER_THIN);
        style.setBorderRight(CellStyle.BORDER_THIN);

        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);

        return style;
    }

    /**
     * Creates a new style with a blue, single-underlined font, thin borders and centred text. Each
     * call adds one style and one font to the workbook.
     */
    private XSSFCellStyle getLinkStyle(XSSFWorkbook workbook) {
        XSSFCellStyle linkStyle = workbook.createCellStyle();

        Font linkFont = workbook.createFont();
        linkFont.setColor(IndexedColors.BLUE.getIndex());
        linkFont.setUnderline(Font.U_SINGLE);
        linkStyle.setFont(linkFont);

        linkStyle.setBorderTop(CellStyle.BORDER_THIN);
        linkStyle.setBorderBottom(CellStyle.BORDER_THIN);
        linkStyle.setBorderLeft(CellStyle.BORDER_THIN);
        linkStyle.setBorderRight(CellStyle.BORDER_THIN);

        linkStyle.setAlignment(HorizontalAlignment.CENTER);
        linkStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        return linkStyle;
    }

    /**
     * Writes a list of technical ticket ids into column 1 from startRow down, one linked id per
     * row, inserting rows as needed, and returns the last row used. The list must hold at least
     * one id, since element 0 is read unconditionally.
     */
    private int setHyperLinksAndValuesFromArrayList(XSSFSheet sheet, CreationHelper helper, ArrayList<String> arrayList, String urlPatter, int startRow) {
        int currentRow = startRow;
        Hyperlink link = helper.createHyperlink(Hyperlink.LINK_URL);
        link.setAddress(String.format(urlPatter, arrayList.get(0)));
        sheet.getRow(currentRow).getCell(1).setCellValue(arrayList.get(0));
        sheet.getRow(currentRow).getCell(1).setHyperlink(link);

        // For each further id, all rows from currentRow to the end shift down one. The row above
        // is then copied into the gap to keep its style, and its column 0 label is cleared so only
        // the first row keeps it.
        for (int ind = 1; ind < arrayList.size(); ind++) {
            currentRow = currentRow + 1;
            sheet.shiftRows(currentRow, sheet.getLastRowNum(), 1);
            sheet.copyRows(currentRow - 1, currentRow - 1, currentRow, new CellCopyPolicy());
            link = helper.createHyperlink(Hyperlink.LINK_URL);
            link.setAddress(String.format(urlPatter, arrayList.get(ind)));
            sheet.getRow(currentRow).getCell(1).setCellValue(arrayList.get(ind));
            sheet.getRow(currentRow).getCell(1).setHyperlink(link);

            sheet.getRow(currentRow).getCell(0).setCellValue("");
        }

        // Column 0 is merged over the block. Starting at 12 with three ids, rows 12 to 14 are used
        // and the merge spans from 14 - 3 + 1 = 12 to 14. A single id needs no merge.
        if (arrayList.size() > 1) {
            sheet.addMergedRegion(new CellRangeAddress(currentRow - arrayList.size() + 1, currentRow, 0, 0));
        }

        return currentRow;
    }

}
