/*
 * Creates, merges, projects and deletes test cases, each made from message groups: an inbound list
 * plus outbound lists keyed by outbound group id, all under one inbound group id. Entry points
 * gather messages from uploaded files, a server-side archive, an alert with its ticket, recording
 * requests, or earlier test runs. Each path stores new messages and payload blobs, passes them
 * through groupAndFilterMessages, may recalculate and validate order numbers, and hands the groups
 * to the common creation service. Merging moves messages to one surviving test case. Deletion
 * removes runs, links, messages and rows, then writes one audit entry.
 */
package com.garravan.irt.service.testcase.entry;

import com.garravan.commons.Assert;
import com.garravan.commons.DocumentHelper;
import com.garravan.commons.Utils;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.license.MissingObjectLicenseData;
import com.garravan.irt.common.dto.license.MissingObjectLicenseItem;
import com.garravan.irt.common.dto.request.AbstractUploadedMessageDto;
import com.garravan.irt.common.dto.request.CpiUploadedMessageDto;
import com.garravan.irt.common.dto.request.CreateTestcasesManuallyRequest;
import com.garravan.irt.common.dto.request.ExtractRelatedSourceDataAsTestCaseRequest;
import com.garravan.irt.common.dto.request.ProUploadedMessageDto;
import com.garravan.irt.common.dto.request.UploadedMessageExtendedDto;
import com.garravan.irt.common.dto.request.UploadedMessagesPackageDto;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.exception.ObjectLicenseException;
import com.garravan.irt.common.facade.TestCaseCreationServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.TestCaseSourceDataType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.common.util.ByteArray;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.common.util.OrderNumberHelper;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.RecordingRequestMapper;
import com.garravan.irt.dao.TestCaseMapper;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.TestingTemplateMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.devops.ticket.TicketLinkingService;
import com.garravan.irt.pro.dto.MessageHeadersDto;
import com.garravan.irt.pro.integration.util.DynamicConfigurationUtils;
import com.garravan.irt.pro.integration.util.MessageHeadersUtils;
import com.garravan.irt.rest.publicapi.v1.dto.testcase.CreateTestCaseFromRecordingRequestRequestV1;
import com.garravan.irt.rest.utils.ZipHelper;
import com.garravan.irt.service.AbstractTestCaseService;
import com.garravan.irt.service.AgentService;
import com.garravan.irt.service.ComparisonSettingsService;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.MessageDataService;
import com.garravan.irt.service.MessageService;
import com.garravan.irt.service.TestRunService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.testcase.CommonTestCaseCreationService;
import com.garravan.irt.service.testcase.licence.TestCaseLicenceValidator;
import com.garravan.irt.service.testcase.request.TestCaseCreationRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring service bean with constructor injection. Mappers qualified with batch names do the direct
 * reads and writes on the creation paths. The DAO wrappers instead take an explicit batchMode flag
 * on every call.
 */
@Service
public class TestCaseCreationService extends AbstractTestCaseService implements TestCaseCreationServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(TestCaseCreationService.class);

    /**
     * Prefix for the descriptions of projected test cases. createSourceOfDataFromProjection cuts
     * an earlier projection description after its first colon, which is the colon that ends this
     * prefix, so projecting a projection keeps a single prefix instead of stacking them.
     */
    private static final String SOURCE_OF_DATA_FROM_PROJECTION_TEMPLATE = "Projection of test case created from: ";
    /**
     * Description of a SourceOfData of type UNKNOWN. It is used when a projected test case's
     * source had no source of data to build on.
     */
    private static final String OLD_DATE_DURING_SOURCE_OF_DATA_CREATION = "Source of data is not available due to the test case old date";

    private final MessageDataService messageDataService;
    /**
     * When true, OrderNumberHelper is asked for alphanumeric order numbers only. Read from
     * irt.testing.use-only-alphanumeric-order-numbers; false when the property is absent.
     */
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;
    /**
     * When true, the two-argument createManually recalculates order numbers even when the request
     * does not ask for it. Read from its irt.testing property; false when absent.
     */
    private final boolean alwaysCalculateOrderNumbersDuringManualUploadFromArchive;
    private final RecordingRequestDao recordingRequestDao;
    private final IntegrationObjectService integrationObjectService;
    private final MessageDao messageDao;
    private final UserService userService;
    private final AgentMapper batchAgentMapper;
    private final RecordingRequestMapper batchRecordingRequestMapper;
    private final CommonTestCaseCreationService commonTestCaseCreationService;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final LicenseService licenseService;
    private final ComparisonSettingsService comparisonSettingsService;
    private final TrackedObjectsMapper batchTrackedObjectsMapper;
    private final TicketLinkingService ticketLinkingService;
    private final BlobStoreEntryMapper batchBlobStoreEntryMapper;
    private final MessageMapper batchMessageMapper;
    private final AgentService agentService;
    private final TicketMapper batchTicketMapper;
    private final MessageService messageService;
    private final TestRunService testRunService;
    private final TestCaseLicenceValidator testCaseLicenceValidator;
    private final TestRunDao testRunDao;
    private final TestCaseDao testCaseDao;
    private final TestRunResultDao testRunResultDao;
    private final TestCaseMapper batchTestCaseMapper;
    private final TestRunMapper batchTestRunMapper;

    /**
     * The template, property and audit collaborators go to AbstractTestCaseService, whose
     * auditService field deleteTestCases uses later. Every other dependency is kept in a final
     * field of this class, and the two boolean settings come from configuration.
     */
    public TestCaseCreationService(MessageDataService messageDataService,
                                   @Qualifier("batchTicketMapper") TicketMapper batchTicketMapper,
                                   CommonTestCaseCreationService commonTestCaseCreationService,
                                   @Qualifier("batchTrackedObjectsMapper") TrackedObjectsMapper batchTrackedObjectsMapper,
                                   BlobStoreEntryDao blobStoreEntryDao,
                                   @Qualifier("batchRecordingRequestMapper") RecordingRequestMapper batchRecordingRequestMapper,
                                   @Qualifier("batchAgentMapper") AgentMapper batchAgentMapper,
                                   MessageDao messageDao,
                                   IntegrationObjectService integrationObjectService,
                                   RecordingRequestDao recordingRequestDao,
                                   @Qualifier("batchTestingTemplateMapper") TestingTemplateMapper batchTestingTemplateMapper,
                                   @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers,
                                   @Value("${irt.testing.always-calculate-order-numbers-during-manual-upload-from-archive:false}") boolean alwaysCalculateOrderNumbersDuringManualUploadFromArchive,
                                   @Qualifier("batchPropertyMapper") PropertyMapper batchPropertyMapper,
                                   UserService userService,
                                   LicenseService licenseService,
                                   @Qualifier("batchMessageMapper") MessageMapper batchMessageMapper,
                                   @Qualifier("batchBlobStoreEntryMapper") BlobStoreEntryMapper batchBlobStoreEntryMapper,
                                   AuditService auditService,
                                   AgentService agentService,
                                   @Qualifier("batchTestRunMapper") TestRunMapper batchTestRunMapper,
                                   @Qualifier("batchTestCaseMapper") TestCaseMapper batchTestCaseMapper,
                                   TicketLinkingService ticketLinkingService,
                                   TestRunResultDao testRunResultDao,
                                   TestCaseDao testCaseDao,
                                   TestRunDao testRunDao,
                                   TestRunService testRunService,
                                   MessageService messageService,
                                   ComparisonSettingsService comparisonSettingsService,
                                   TestCaseLicenceValidator testCaseLicenceValidator) {

        super(batchTestingTemplateMapper, batchPropertyMapper, auditService);
        this.messageDataService = messageDataService;
        this.messageDao = messageDao;
        this.integrationObjectService = integrationObjectService;
        this.recordingRequestDao = recordingRequestDao;
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
        this.userService = userService;
        this.batchAgentMapper = batchAgentMapper;
        this.batchRecordingRequestMapper = batchRecordingRequestMapper;
        this.commonTestCaseCreationService = commonTestCaseCreationService;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.licenseService = licenseService;
        this.comparisonSettingsService = comparisonSettingsService;
        this.batchTrackedObjectsMapper = batchTrackedObjectsMapper;
        this.alwaysCalculateOrderNumbersDuringManualUploadFromArchive = alwaysCalculateOrderNumbersDuringManualUploadFromArchive;
        this.batchMessageMapper = batchMessageMapper;
        this.batchBlobStoreEntryMapper = batchBlobStoreEntryMapper;
        this.ticketLinkingService = ticketLinkingService;
        this.batchTicketMapper = batchTicketMapper;
        this.agentService = agentService;
        this.batchTestRunMapper = batchTestRunMapper;
        this.batchTestCaseMapper = batchTestCaseMapper;
        this.testRunResultDao = testRunResultDao;
        this.testCaseDao = testCaseDao;
        this.testRunDao = testRunDao;
        this.testRunService = testRunService;
        this.messageService = messageService;
        this.testCaseLicenceValidator = testCaseLicenceValidator;
    }

    /**
     * Keeps the first test case the search returns and folds the others into it. Every found test
     * case must agree with that first one on areMergingFieldsEqual, which the error text describes
     * as agent object, message and partner; otherwise the method throws before writing anything.
     * The list passed in is changed in place and must be mutable. At least two ids are needed,
     * because deleteTestCases rejects the list left after the survivor is removed if it is empty.
     */
    @Transactional
    public void mergeTestCases(List<String> testCaseIds, String organizationId) {
        log.debug("#mergeTestCases(List<String> testCaseIds, String organizationId): {}, {}", testCaseIds, organizationId);

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(testCaseIds);
        // Non-batch search scoped to the organization, so unknown ids or ids of other
        // organizations are simply absent from the result.
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, false);

        Assert.notEmpty(testCases, "Test cases are not found");

        // The first element in search-result order becomes the survivor. Each later element is
        // compared with it, not with its neighbour, so one mismatch anywhere aborts the merge.
        TestCase firstTestCase = null;
        for (TestCase testCase : testCases) {
            if (firstTestCase == null) {
                firstTestCase = testCase;
            } else {
                if (!firstTestCase.areMergingFieldsEqual(testCase)) {
                    throw new ApplicationException("It is possible to merge only testcases which have the same Agent Object, Message and Partner");
                }
            }
        }
        // From here on the caller's list holds only the ids whose messages are moved and whose
        // test cases are deleted.
        testCaseIds.remove(firstTestCase.getId());
        log.debug("testCaseIds to remove: {}", testCaseIds);
        // The survivor's old source of data is always replaced. It becomes a MERGING source
        // carrying the old integration object name when a source existed, and an UNKNOWN one when
        // it did not.
        if (Optional.ofNullable(firstTestCase.getDeserializedAdditionalData().getSourceOfData()).isPresent()) {
            firstTestCase.getDeserializedAdditionalData().setSourceOfData(
                createSourceOfDataFromMergedTestCases(
                    firstTestCase.getDeserializedAdditionalData().getSourceOfData().getIntegrationObjectName(),
                    firstTestCase.getAgentSystemId()));
        } else {
            firstTestCase.getDeserializedAdditionalData().setSourceOfData(createUnknownSourceOfData());
        }
        // The change was made on the deserialized object, so it is serialized before the row is
        // updated.
        firstTestCase.serializeAdditionalData();
        testCaseDao.update(firstTestCase, false);
        // Messages of the other test cases are re-pointed to the survivor before those test cases
        // are deleted. deleteTestCases removes every message still linked to the ids it receives,
        // so reversing the two steps would lose them.
        messageDao.updateTestCaseIdByTestCaseIds(firstTestCase.getId(), testCaseIds, false);
        // Existing test runs of the survivor are deleted, because its message set has just
        // changed; the survivor itself stays.
        cleanTestCases(Collections.singletonList(firstTestCase.getId()), organizationId);
        deleteTestCases(testCaseIds, organizationId);
    }

    /**
     * Multipart entry point. Payloads and dynamic configurations arrive as separate lists matched
     * to the message DTOs by index, so all three lists must have the same size. Messages are
     * grouped into packages by relatedGroupNumber, inbound first, and the packages are put on the
     * request before the two-argument createManually builds the test cases.
     */
    @Transactional
    public List<TestCase> createManually(CreateTestcasesManuallyRequest createTestcasesManuallyRequest,
                                         List<UploadedMessageExtendedDto> messages,
                                         List<MultipartFile> payloads,
                                         List<MultipartFile> dynamicConfigurations,
                                         String organizationId
    ) throws IOException, LicenseException {
        log.debug("createManually(\n" +
            "        CreateTestcasesManuallyRequest createTestcasesManuallyRequest, \n" +
            "        List<UploadedMessageWithPayloadDto> messages,\n" +
            "        List<MultipartFile> payloads,\n" +
            "        List<MultipartFile> dynamicConfigurations,\n" +
            "        String organizationId\n" +
            "    ): {}, {}, {}", createTestcasesManuallyRequest, messages, organizationId);

        // Index pairing below needs equal sizes. For example, three messages with two payloads
        // fail here, before any file is attached or stored.
        if (payloads.size() != messages.size()) {
            throw new ApplicationException("List of message and list of payload must contain the same number of items!");
        }

        if (dynamicConfigurations.size() != messages.size()) {
            throw new ApplicationException("List of messages and list of dynamic configuration must contain the same number of items!");
        }

        // A landscape id may be absent but not empty or whitespace. For example, null passes,
        // while "" and "  " both fail.
        Assert.isTrue(
            createTestcasesManuallyRequest.getLandscapeId() == null || StringUtils.isNotBlank(createTestcasesManuallyRequest.getLandscapeId()),
            "Landscape id must be either null or non-blank value"
        );

        List<UploadedMessageExtendedDto> inboundMessages = new ArrayList<>();
        List<UploadedMessageExtendedDto> outboundMessages = new ArrayList<>();

        // Each DTO gets its payload and dynamic configuration file in place, at the same index.
        // Any direction other than INBOUND puts the message in the outbound list.
        for (int index = 0; index < messages.size(); index++) {
            UploadedMessageExtendedDto message = messages.get(index);
            message.setPayload(payloads.get(index));
            message.setDynamicConfiguration(dynamicConfigurations.get(index));
            if (message.getDirection().equals(Direction.INBOUND)) {
                inboundMessages.add(message);
            } else {
                outboundMessages.add(message);
            }
        }

        // Keyed by relatedGroupNumber. Only inbound messages create entries, so an outbound
        // message can join only a group that has at least one inbound message.
        Map<Integer, UploadedMessagesPackageDto> groupNumberToUploadedMessagesPackageDtoMap = new HashMap<>();

        for (UploadedMessageExtendedDto message : inboundMessages) {

            // A new package takes its testWithAggregator flag from the first inbound message of
            // its group, and later messages never change that flag.
            UploadedMessagesPackageDto uploadedMessagesPackageDto = groupNumberToUploadedMessagesPackageDtoMap.get(message.getRelatedGroupNumber());
            if (uploadedMessagesPackageDto == null) {
                uploadedMessagesPackageDto = new UploadedMessagesPackageDto();
                uploadedMessagesPackageDto.setTestWithAggregator(message.isTestWithAggregator());
            }
            uploadedMessagesPackageDto.getMessages().add(message.getUploadedMessageDto());

            // From a group's second inbound message on, that message itself must have
            // testWithAggregator=true. Example: group 4 with inbound A(true) then B(false) fails
            // on B. A(false) then B(true) passes here, but the package flag stays false, so the
            // two-argument createManually rejects the group for having two inbound messages.
            if (uploadedMessagesPackageDto.getMessages().size() > 1) {
                if (!message.isTestWithAggregator()) {
                    throw new ApplicationException(String.format(
                        "If there are more than 1 inbound messages in a group, all these message should have" +
                        " testWithAggregator=true. But group %d has inbound messages with testWithAggregator=false",
                        message.getRelatedGroupNumber()
                    ));
                }
            }

            // Putting an existing package again is harmless; for a new group number this is what
            // registers the package.
            groupNumberToUploadedMessagesPackageDtoMap.put(message.getRelatedGroupNumber(), uploadedMessagesPackageDto);
        }

        // Outbound messages are attached only after all inbound ones, so an outbound message finds
        // its group regardless of its position in the upload.
        for (UploadedMessageExtendedDto message : outboundMessages) {
            UploadedMessagesPackageDto uploadedMessagesPackageDto =
                groupNumberToUploadedMessagesPackageDtoMap.getOrDefault(message.getRelatedGroupNumber(), null);

            if (uploadedMessagesPackageDto == null) {
                // An outbound message whose group number has no inbound message is only logged. It
                // is never stored and produces no test case data.
                log.warn(String.format("Group with number %d wasn't found.", message.getRelatedGroupNumber()));
            } else {
                uploadedMessagesPackageDto.getMessages().add(message.getUploadedMessageDto());
            }
        }

        // Package order follows HashMap iteration over group numbers, not the upload order.
        createTestcasesManuallyRequest.setMessagesPackageDtos(new ArrayList<>(groupNumberToUploadedMessagesPackageDtoMap.values()));

        return this.createManually(createTestcasesManuallyRequest, organizationId);
    }

    /**
     * Reads the file named by archivePath from the server's file system fully into memory.
     * ZipHelper then fills the same request object from the archive, and creation continues as a
     * manual upload. The archive path stays on the request, so the source of data becomes
     * MANUAL_UPLOAD_FROM_ARCHIVE.
     */
    @Transactional
    public List<TestCase> createManuallyByArchiveFromServer(CreateTestcasesManuallyRequest createTestcasesManuallyRequest, String organizationId) throws IOException, LicenseException {
        log.debug("createManuallyByArchiveFromServer(CreateTestcasesManuallyRequest createTestcasesManuallyRequest, String organizationId): {}, {}", createTestcasesManuallyRequest, organizationId);
        byte[] payload;
        InputStream inputStream = null;
        // Any failure while resolving or reading the path, such as an invalid path string or a
        // missing file, is wrapped in an ApplicationException that names the path.
        try {
            Path archivePath = Paths.get(createTestcasesManuallyRequest.getArchivePath());
            payload = Files.readAllBytes(archivePath);
        } catch (Exception ex) {
            String message = String.format("Error occurred while reading archive by path %s: %s", createTestcasesManuallyRequest.getArchivePath(), ExceptionUtils.getMessage(ex));
            log.error(message, ex);
            throw new ApplicationException(message, ex);
        }
        try {
            // ZipHelper fills the request in place. The stream is closed quietly whether or not
            // extraction succeeds, and an extraction exception still propagates.
            inputStream = new ByteArrayInputStream(payload);
            ZipHelper.extractArchiveAndFillRequest(inputStream, createTestcasesManuallyRequest);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        return this.createManually(createTestcasesManuallyRequest, organizationId);
    }

    /**
     * Builds one REGRESSION test case titled Alert Testcase from the inbound payload stored on a
     * ticket, for the integration object the alert points to. When the object's tracked object is
     * found, the ticket is also linked to it. The agent's platform picks the branch: PRO reads
     * ProAlertMetadata and PRO object data, any other platform reads the CPI variants. The casts
     * fail with ClassCastException when the metadata is of the other kind.
     */
    @Transactional
    public List<TestCase> createFromAlert(Alert alert, Ticket ticket, String organizationId) throws LicenseException {
        log.debug("createFromAlert(Alert alert, Ticket ticket, String organizationId): {}, {}, {}", alert, ticket, organizationId);

        boolean batchMode = true;

        AuthorizedUser currentUser = userService.retrieveCurrentUser(true);

        // The agent id comes from the alert's additional data. An unknown id stops creation before
        // any write.
        Agent agent = batchAgentMapper.getById(alert.getDeserializedAdditionalData().getAgentId());
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", alert.getDeserializedAdditionalData().getAgentId()));
        }
        IntegrationObject integrationObject;
        TrackedObject trackedObject;
        if (agent.getPlatform().equals(Platform.PRO)) {
            ProAlertMetadata proAlertMetadata = (ProAlertMetadata) alert.getConcreteAlertMetadata();
            // The alert must name a related integration object. Without scenario metadata, or
            // without its object id, there is no object to build a test case for.
            if (proAlertMetadata.getScenarioMetadata() == null || proAlertMetadata.getScenarioMetadata().getRelatedIntegrationObjectId() == null) {
                throw new ApplicationException(String.format("Alert with id %s is not related to any integration object!", alert.getId()));
            }
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setInitObjectData(true);
            integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
            integrationObjectSearchCriteria.setAgentId(agent.getId());
            integrationObjectSearchCriteria.setIntegrationObjectIds(
                Collections.singletonList(proAlertMetadata.getScenarioMetadata().getRelatedIntegrationObjectId())
            );
            // The search is narrowed to this agent and the one object id, and the first hit is
            // used. The object must exist, since get(0) on an empty result throws
            // IndexOutOfBoundsException.
            List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, true);
            integrationObject = integrationObjects.get(0);
            ProIntegrationObjectData proIntegrationObjectData = (ProIntegrationObjectData) integrationObject.getObjectData();
            // The object's additional data must name a tracked object id. A blank id ends creation
            // with the object header in the message.
            if (StringUtils.isBlank(proIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId())) {
                throw new ApplicationException(String.format(
                    "Integration object with header %s doesn't have link to tracked object!",
                    proIntegrationObjectData.getHeader()
                ));
            }
            // getById may still return null. In that case the ticket linking below is skipped, but
            // the test case is still created.
            trackedObject = batchTrackedObjectsMapper.getById(
                proIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId()
            );
        } else {
            // Same steps as the PRO branch, using the CPI metadata and object data types. The
            // error names the object by its title instead of a header.
            CpiAlertMetadata cpiAlertMetadata = (CpiAlertMetadata) alert.getConcreteAlertMetadata();
            if (cpiAlertMetadata.getScenarioMetadata() == null || cpiAlertMetadata.getScenarioMetadata().getRelatedIntegrationObjectId() == null) {
                throw new ApplicationException(String.format("Alert with id %s is not related to any integration object!", alert.getId()));
            }
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setInitObjectData(true);
            integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
            integrationObjectSearchCriteria.setAgentId(agent.getId());
            integrationObjectSearchCriteria.setIntegrationObjectIds(
                Collections.singletonList(cpiAlertMetadata.getScenarioMetadata().getRelatedIntegrationObjectId())
            );
            List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, true);
            integrationObject = integrationObjects.get(0);
            CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
            if (StringUtils.isBlank(cpiIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId())) {
                throw new ApplicationException(String.format(
                    "Integration object with title %s doesn't have link to tracked object!",
                    cpiIntegrationObjectData.getTitle()
                ));
            }
            trackedObject = batchTrackedObjectsMapper.getById(
                cpiIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId()
            );
        }
        // Runs only when the tracked object exists. The license check and link insert come first.
        // Then tickets that delivered the tracked object's current source state are looked up and
        // linked for the alert ticket's id.
        if (trackedObject != null) {
            createTicketToTrackedObjectLink(ticket, trackedObject);
            ticketLinkingService.lookupAndLinkTicketsThatDeliveredCurrentSourceState(
                ticket.getId(),
                Collections.singletonList(trackedObject.getId()),
                true
            );
        }
        // Holds exactly one message, the inbound message built below.
        List<Message> messages = new ArrayList<>();
        try {
            // One ProUploadedMessageDto collects the fields for both platforms. On the CPI branch
            // only its payload and order number are copied into a CpiUploadedMessageDto, and that
            // DTO is processed instead.
            ProUploadedMessageDto inboundMessageDto = new ProUploadedMessageDto();
            ByteArray payload = new ByteArray();
            payload.setEncoding("UTF-8");
            // The ticket's inbound message text becomes the test payload. It is required and is
            // stored as UTF-8 bytes with encoding UTF-8.
            if (ticket.getInboundMessage() == null) {
                throw new ApplicationException("Inbound message payload must be defined");
            }
            payload.setBytes(ticket.getInboundMessage().getBytes(StandardCharsets.UTF_8));
            inboundMessageDto.setPayload(payload);
            inboundMessageDto.setProcessingType(ProcessingType.EXACTLY_ONCE);
            // Order number fixed to "1". With a single inbound message it cannot clash, and the
            // REGRESSION validation below skips inbound order numbers anyway.
            inboundMessageDto.setOrderNumber("1");
            AbstractUploadedMessageDto uploadedMessageDto = inboundMessageDto;
            if (agent.getPlatform().equals(Platform.PRO)) {
                // PRO messages start at stage 1. Headers come from the SOAP envelope in the alert
                // attachment named inboundMessagePayload when there is one; otherwise they come
                // from the integration object's header.
                inboundMessageDto.setStage(1);
                String soapEnvelopString = null;
                // Only the first attachment with that name is used. Its full entry is reloaded by
                // id before its payload is turned into text.
                for (BlobStoreEntry attachment : alert.getAttachments()) {
                    if ("inboundMessagePayload".equals(attachment.getDeserializedAdditionalData().getName())) {
                        BlobStoreEntry inboundMessagePayload = batchBlobStoreEntryMapper.getById(attachment.getId());

                        inboundMessagePayload.stringifyPayload();
                        String stringifiedPayload = inboundMessagePayload.getStringifiedPayload();
                        // The text must contain both <SOAP:Envelope and </SOAP:Envelope>. The cut
                        // runs from the opening tag to just before the closing tag, so the closing
                        // tag is appended again. Example: xx<SOAP:Envelope>B</SOAP:Envelope>yy
                        // yields <SOAP:Envelope>B</SOAP:Envelope>.
                        soapEnvelopString = stringifiedPayload.substring(
                            stringifiedPayload.indexOf("<SOAP:Envelope"),
                            stringifiedPayload.indexOf("</SOAP:Envelope>")
                        ) + "</SOAP:Envelope>";
                        break;
                    }
                }
                if (soapEnvelopString != null) {
                    // Sender, receiver, interface and processing type all come from the parsed
                    // headers, replacing the EXACTLY_ONCE default set above. A dynamic
                    // configuration is attached only when parsing returns non-empty text.
                    MessageHeadersDto messageHeadersDto = MessageHeadersUtils.parseMessageHeaders(soapEnvelopString);
                    inboundMessageDto.setSenderParty(messageHeadersDto.getFrom().getPartyID());
                    inboundMessageDto.setSenderService(messageHeadersDto.getFrom().getComponentID());
                    inboundMessageDto.setInterfaceName(messageHeadersDto.getInterfaceInfo().getName());
                    inboundMessageDto.setInterfaceNamespace(messageHeadersDto.getInterfaceInfo().getNamespace());
                    inboundMessageDto.setReceiverParty(messageHeadersDto.getTo().getPartyID());
                    inboundMessageDto.setReceiverService(messageHeadersDto.getTo().getComponentID());
                    inboundMessageDto.setProcessingType(messageHeadersDto.getProcessingType());
                    String dynamicConfigurationsString = DynamicConfigurationUtils.parseDynamicConfigurations(soapEnvelopString);
                    if (StringUtils.isNotEmpty(dynamicConfigurationsString)) {
                        ByteArray dynamicConfiguration = new ByteArray();
                        dynamicConfiguration.setEncoding("UTF-8");
                        dynamicConfiguration.setBytes(dynamicConfigurationsString.getBytes(StandardCharsets.UTF_8));
                        inboundMessageDto.setDynamicConfiguration(dynamicConfiguration);
                    }
                } else {
                    // Fallback when no envelope was found: sender and interface come from the
                    // object header, the receiver stays unset, and the processing type keeps
                    // EXACTLY_ONCE.
                    ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                    inboundMessageDto.setSenderParty(proIntegrationObjectData.getHeader().getSenderPartyID());
                    inboundMessageDto.setSenderService(proIntegrationObjectData.getHeader().getSenderComponentID());
                    inboundMessageDto.setInterfaceName(proIntegrationObjectData.getHeader().getInterfaceName());
                    inboundMessageDto.setInterfaceNamespace(proIntegrationObjectData.getHeader().getInterfaceNamespace());
                }
            } else {
                // Non-PRO path: stage 0 and STUB header values on the PRO DTO. What is actually
                // processed is the CPI DTO built right after.
                inboundMessageDto.setStage(0);
                inboundMessageDto.setSenderParty("STUB");
                inboundMessageDto.setSenderService("STUB");
                inboundMessageDto.setInterfaceName("STUB");
                inboundMessageDto.setInterfaceNamespace("STUB");
                inboundMessageDto.setReceiverParty("STUB");
                inboundMessageDto.setReceiverService("STUB");
                CpiUploadedMessageDto cpiInboundMessageDto = new CpiUploadedMessageDto();
                cpiInboundMessageDto.setPayload(payload);
                cpiInboundMessageDto.setOrderNumber(inboundMessageDto.getOrderNumber());
                uploadedMessageDto = cpiInboundMessageDto;
            }
            // Uses a fresh random inbound group id, no aggregator, AUTO message and partner
            // expressions, and no payload map, since this path never recalculates order numbers.
            // For a CPI agent the tracked object is read while the message is filled, so it must
            // have been found.
            Message inboundMessage = processInboundMessage(agent, uploadedMessageDto, UUID.randomUUID().toString(), false,
                integrationObject, trackedObject, currentUser, "AUTO", "AUTO", null);
            messages.add(inboundMessage);
        } catch (IOException ex) {
            log.error("Error occurred while creating  test case messages: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while creating  test case messages: " + ex.getMessage(), ex);
        }
        // Requires exactly one complete group: the requested count is 1 with the count check on.
        // The new message has a payload id and no test case id, so it passes.
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessages = groupAndFilterMessages(
            messages, 1, true, integrationObject);

        TestCaseType testCaseType = TestCaseType.REGRESSION;

        // REGRESSION means checkInbound=false, so only outbound order numbers per receiver key are
        // checked. This path creates no outbound messages, so nothing can fail here.
        validateOrderNumber(integrationObject, filteredGroupedMessages, TestCaseType.BASELINE.equals(testCaseType));

        // The integration object is attached as a test object only when an agent with its system
        // id is found and is not marked as a production system. Otherwise the new test case gets
        // no test objects.
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentSystemIds(Collections.singletonList(integrationObject.getAgentSystemId()));
        List<Agent> agents = agentService.searchByCriteria(agentSearchCriteria, true);
        List<String> testObjectIds;
        if (CollectionUtils.isEmpty(agents)) {
            log.warn("The agent {} wasn't found.", integrationObject.getAgentSystemId());
            testObjectIds = new ArrayList<>();
        } else if (agents.get(0).getDeserializedAdditionalData().isProductionSystem()) {
            log.warn("The agent {} is production system, so, test case won't be linked with it automatically.", integrationObject.getAgentSystemId());
            testObjectIds = new ArrayList<>();
        } else {
            testObjectIds = Collections.singletonList(integrationObject.getId());
        }

        // Unlike the manual path, this calls createTestCases without the validation step and
        // without a testing template.
        Map<String, TestCase> testCasesMap = commonTestCaseCreationService.createTestCases(
            TestCaseCreationRequest.builder()
                .filteredGroupedMessagesForTestcaseCreation(filteredGroupedMessages)
                .agentObjectId(integrationObject.getId())
                .hasConfidentialData(agent.isHasConfidentialData())
                .testObjectIds(testObjectIds)
                .agent(agent)
                .creatorUserName(currentUser.getName())
                .testcaseTitle("Alert Testcase")
                .testcaseType(testCaseType)
                .groupId(UUID.randomUUID().toString())
                .sourceOfData(initSourceOfDataFromAlert(alert))
                .migratedFromProToCpi(false)
                .batchMode(batchMode)
                .build()
        );
        return new ArrayList<>(testCasesMap.values());
    }

    /**
     * Core manual path shared by the multipart and archive entry points. Each package becomes one
     * message group: its messages and new payload blobs are stored under one inbound group id, and
     * all its outbound messages share one outbound group id. The groups must all be complete.
     * Order numbers are recalculated from the kept raw bytes when forced, and the common service
     * then creates the test cases with its validation step, linked to the chosen or new testing
     * template.
     */
    @Transactional
    public List<TestCase> createManually(
        CreateTestcasesManuallyRequest createTestcasesManuallyRequest,
        String organizationId
    ) throws IOException, LicenseException {
        log.debug("createManually(CreateTestcasesManuallyRequest createTestcasesManuallyRequest, String organizationId): {}, {}", createTestcasesManuallyRequest, organizationId);

        boolean batchMode = true;

        AuthorizedUser currentUser = userService.retrieveCurrentUser(true);

        // Either an existing template id or a title for a new template. The template is resolved
        // before any message is stored.
        TestingTemplate testingTemplate = createOrGetTestingTemplate(
            createTestcasesManuallyRequest.getTemplateId(),
            createTestcasesManuallyRequest.getNewTemplateTitle(),
            currentUser.getName(),
            organizationId
        );

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(createTestcasesManuallyRequest.getIntegrationObjectId()));
        List<IntegrationObject> integrationObjectsSearchResult = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, true);
        // The object must be found within the organization; an empty result fails before any
        // write.
        if (CollectionUtils.isEmpty(integrationObjectsSearchResult)) {
            throw new ApplicationException(String.format("Integration object with id '%s' not found!", createTestcasesManuallyRequest.getIntegrationObjectId()));
        }
        IntegrationObject integrationObject = integrationObjectsSearchResult.get(0);

        Agent agent = batchAgentMapper.getById(integrationObject.getAgentId());
        // A tracked object is loaded only for CPI agents, through the id in the CPI object data,
        // and is null otherwise. CPI message filling reads step names and the iflow name from it,
        // so it must exist for CPI uploads.
        TrackedObject trackedObject = Platform.CPI.equals(agent.getPlatform()) ?
            batchTrackedObjectsMapper.getById(((CpiIntegrationObjectData)integrationObject.getObjectData()).getDeserializedAdditionalData().getTrackedObjectId()) :
            null;

        // Either the configuration switch or the request's own flag turns forced order number
        // calculation on.
        boolean calculateOrderNumbersForcibly = this.alwaysCalculateOrderNumbersDuringManualUploadFromArchive ||
            createTestcasesManuallyRequest.isCalculateOrderNumbersForcibly();

        List<Message> messages = new ArrayList<>();
        // Raw uploaded bytes keyed by message id, filled while messages are stored. Order numbers
        // can then be computed without reading back the compressed blobs.
        Map<String, byte[]> messageIdToPayload = new HashMap<>();

        for (UploadedMessagesPackageDto uploadedMessagesPackageDto : createTestcasesManuallyRequest.getMessagesPackageDtos()) {

            // One inbound group id and one outbound group id per package, so all outbound messages
            // of a package land in the same outbound group.
            String inboundGroupId = UUID.randomUUID().toString();
            String outboundGroupId = UUID.randomUUID().toString();

            List<AbstractUploadedMessageDto> uploadedInboundMessageDtoList = new ArrayList<>();
            List<AbstractUploadedMessageDto> uploadedOutboundMessageDtoList = new ArrayList<>();
            for (AbstractUploadedMessageDto uploadedMessageDto : uploadedMessagesPackageDto.getMessages()) {
                if (Direction.INBOUND.equals(uploadedMessageDto.getDirection())) {
                    uploadedInboundMessageDtoList.add(uploadedMessageDto);
                } else {
                    uploadedOutboundMessageDtoList.add(uploadedMessageDto);
                }
            }

            // The same aggregator rule as the multipart entry point, checked again here because
            // the archive and direct callers never pass through that method.
            if (uploadedInboundMessageDtoList.size() > 1 && !uploadedMessagesPackageDto.isTestWithAggregator()) {
                throw new ApplicationException(String.format(
                    "Group has %d inbound messages but testWithAggregator is false which is incorrect",
                    uploadedInboundMessageDtoList.size()
                ));
            }

            for (AbstractUploadedMessageDto uploadedInboundMessageDto : uploadedInboundMessageDtoList) {
                // Message and partner expressions: a request value of AUTO is replaced by the
                // package's own info when that info is not blank; otherwise the request value is
                // used as is. Example: request AUTO with package info X uses X, while a request
                // value Y always uses Y. getMessageExpr and getPartnerExpr must not be null.
                Message inboundMessage = processInboundMessage(agent, uploadedInboundMessageDto, inboundGroupId, uploadedMessagesPackageDto.isTestWithAggregator(),
                    integrationObject, trackedObject, currentUser,
                    createTestcasesManuallyRequest.getMessageExpr().equals("AUTO") && StringUtils.isNotBlank(uploadedMessagesPackageDto.getMessageInfo()) ? uploadedMessagesPackageDto.getMessageInfo() : createTestcasesManuallyRequest.getMessageExpr(),
                    createTestcasesManuallyRequest.getPartnerExpr().equals("AUTO") && StringUtils.isNotBlank(uploadedMessagesPackageDto.getPartnerInfo()) ? uploadedMessagesPackageDto.getPartnerInfo() : createTestcasesManuallyRequest.getPartnerExpr(),
                    messageIdToPayload
                );
                messages.add(inboundMessage);
            }

            for (AbstractUploadedMessageDto uploadedOutboundMessageDto : uploadedOutboundMessageDtoList) {
                // Outbound messages are stored after all inbound messages of the package and share
                // its inbound group id.
                Message outboundMessage = processOutboundMessage(agent, uploadedOutboundMessageDto, inboundGroupId, uploadedMessagesPackageDto.isTestWithAggregator(), outboundGroupId,
                    integrationObject, trackedObject, currentUser, messageIdToPayload
                );
                messages.add(outboundMessage);
            }
        }

        // The requested count equals the number of packages, so every package must yield a
        // complete group. A package with only outbound messages forms a group without inbound
        // messages, which is dropped. Example: three packages, one outbound-only, leave two
        // groups, and the count check fails.
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessages = groupAndFilterMessages(
            messages, createTestcasesManuallyRequest.getMessagesPackageDtos().size(), true, integrationObject);

        // Recalculation reads payloads from messageIdToPayload, so no stored blob is decompressed
        // on this path.
        if (calculateOrderNumbersForcibly) {
            calculateOrderNumbersForFilteredGroupedMessages(
                integrationObject.getId(), integrationObject.getRecordingConfiguration(), filteredGroupedMessages, messageIdToPayload, true);
        }

        TestCaseType testCaseType = createTestcasesManuallyRequest.getTestCaseType();

        // Order number validation happens inside the common service's validation step; this path
        // does not call validateOrderNumber itself.
        Map<String, TestCase> testCasesMap = commonTestCaseCreationService.createTestCasesWithValidationStep(
            TestCaseCreationRequest.builder()
                .filteredGroupedMessagesForTestcaseCreation(filteredGroupedMessages)
                .agentObjectId(integrationObject.getId())
                .hasConfidentialData(agent.isHasConfidentialData())
                .testObjectIds(createTestcasesManuallyRequest.getTestObjectIds())
                .agent(agent)
                .creatorUserName(currentUser.getName())
                .testingTemplateId(testingTemplate.getId())
                .testcaseTitle(createTestcasesManuallyRequest.getTestcaseTitle())
                .testcaseType(testCaseType)
                .groupId(UUID.randomUUID().toString())
                .migratedFromProToCpi(false)
                .archivePath(createTestcasesManuallyRequest.getArchivePath())
                .landscapeId(createTestcasesManuallyRequest.getLandscapeId())
                .sourceOfData(initSourceOfDataFromManualUpload(createTestcasesManuallyRequest))
                .batchMode(batchMode)
                .build()
        );
        return new ArrayList<>(testCasesMap.values());
    }

    /**
     * Turns recording requests into test cases in one pass. Each entry names a recording request
     * and how many message groups to take. Requests, their integration objects, messages and
     * agents are loaded up front, and licenses are checked for every agent object before anything
     * is created. Each request then yields test cases from its first complete groups and is
     * afterwards either deleted when fully consumed or updated with a smaller message count.
     */
    @Transactional
    public List<TestCase> createFromRecordingRequests(
        List<CreateTestCaseFromRecordingRequestRequestV1> testCaseCreationRequests,
        String organizationId
    ) throws LicenseException {
        log.debug("#createFromRecordingRequests(List<CreateTestCaseFromRecordingRequestRequest> testCaseCreationRequests, String organizationId): {}, {}", testCaseCreationRequests, organizationId);

        boolean batchMode = true;

        List<TestCase> createdTestCases = new ArrayList<>();
        try {
            // Input rules: at least one entry, and each entry needs a recording request id, a
            // group count above zero, and a landscape id that is null or non-blank.
            Assert.notEmpty(testCaseCreationRequests, "Test Case creation request must be not empty!");
            testCaseCreationRequests.forEach(testCaseCreationRequestEntry -> {
                Assert.notNull(testCaseCreationRequestEntry.getRecordingRequestId(), "Recording request id must be not null!");
                Assert.isTrue(testCaseCreationRequestEntry.getCountOfMessagesForTestCase() > 0, "Count of messages for test case must be a positive integer value!");
                Assert.isTrue(testCaseCreationRequestEntry.getLandscapeId() == null || StringUtils.isNotBlank(testCaseCreationRequestEntry.getLandscapeId()),
                    "Landscape id must be either null or non-blank value");
            });

            // Entries are keyed by recording request id; the loop below looks each found request
            // up again through this map.
            Map<String, CreateTestCaseFromRecordingRequestRequestV1> recordingRequestIdToTestCaseCreationRequestMap = new HashMap<>(Utils.buildMapFromList(
                testCaseCreationRequests, CreateTestCaseFromRecordingRequestRequestV1::getRecordingRequestId, CreateTestCaseFromRecordingRequestRequestV1::getSelf)
            );

            RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
            recordingRequestSearchCriteria.setRecordingRequestIds(new ArrayList<>(recordingRequestIdToTestCaseCreationRequestMap.keySet()));
            List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, true);

            // Distinct agent object ids of the found recording requests; they select the
            // integration objects to load.
            List<String> integrationObjectIds = new ArrayList<>(Utils.getValuesSet(recordingRequests, RecordingRequest::getAgentObjectId));

            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIds));
            integrationObjectSearchCriteria.setInitObjectData(true);
            integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
            List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, true);

            // The integration objects and then the messages are attached to their recording
            // requests; later steps read them back through getAgentObject and getMessages.
            RecordingRequest.fillAgentObjects(recordingRequests, integrationObjects);

            MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
            messageSearchCriteria.setRecordingRequestIds(recordingRequestSearchCriteria.getRecordingRequestIds());
            List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, true);

            RecordingRequest.fillMessages(recordingRequests, messages);

            String currentUserName = userService.retrieveCurrentUserName(true);

            // Agent ids come from each request's additional data, and requests without it add
            // none. Only agents on the platforms from
            // getAvailablePlatformsForCreatingAndTestingIntegrationObjects are loaded into the map
            // used for licensing and creation.
            List<String> agentIds = new ArrayList<>();
            for (RecordingRequest recordingRequest : recordingRequests) {
                RecordingRequest.AdditionalData deserializedAdditionalData = recordingRequest.getDeserializedAdditionalData();
                if (deserializedAdditionalData != null) {
                    agentIds.add(deserializedAdditionalData.getAgentId());
                }
            }
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            agentSearchCriteria.setAgentIds(agentIds);
            agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects());
            Map<String, Agent> agentIdToAgent = Utils.buildIdToObjectMap(
                batchAgentMapper.searchByCriteria(agentSearchCriteria), AbstractEntity::getId
            );

            List<String> recordingRequestsToDelete = new ArrayList<>();
            List<RecordingRequest> recordingRequestsToUpdate = new ArrayList<>();

            // Runs for all requests before the first test case is created, so one unlicensed
            // object stops the whole call.
            validateLicenseForTestCaseCreationFromRecordingRequests(
                recordingRequestIdToTestCaseCreationRequestMap, recordingRequests, agentIdToAgent, batchMode
            );

            for (RecordingRequest recordingRequest : recordingRequests) {
                CreateTestCaseFromRecordingRequestRequestV1 createTestCaseFromRecordingRequestRequest = recordingRequestIdToTestCaseCreationRequestMap.get(
                    recordingRequest.getId()
                );
                Message.calcMessageGroupIdIntegerRepresentation(recordingRequest.getMessages());
                // Fails when fewer complete groups exist than requested. Messages that already
                // belong to a test case are not counted.
                Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessages = groupAndFilterMessages(
                    recordingRequest.getMessages(), createTestCaseFromRecordingRequestRequest.getCountOfMessagesForTestCase(), true,
                    recordingRequest.getAgentObject());

                Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessagesForTestcaseCreation = new HashMap<>();

                int countMessageGroupsForTestcaseCreation = 0;
                // filter messages for test case creation
                for (Map.Entry<String, Pair<List<Message>, Map<String, List<Message>>>> entry : filteredGroupedMessages.entrySet()) {
                    // Takes the first N entries of a HashMap, so which complete groups are used is
                    // not tied to recording order. groupAndFilterMessages guarantees at least N
                    // groups, so exactly N are taken; for example, five complete groups with N=3
                    // yield three.
                    filteredGroupedMessagesForTestcaseCreation.put(entry.getKey(), entry.getValue());
                    countMessageGroupsForTestcaseCreation++;
                    if (countMessageGroupsForTestcaseCreation == createTestCaseFromRecordingRequestRequest.getCountOfMessagesForTestCase()) {
                        break;
                    }
                }
                // Order numbers are always recalculated here from the used recording
                // configuration. The null payload map makes each payload load from the blob store
                // and be decompressed.
                calculateOrderNumbersForFilteredGroupedMessages(
                    recordingRequest.getAgentObjectId(),
                    recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration(),
                    filteredGroupedMessagesForTestcaseCreation, null, true);

                // Message and partner values are copied inside each group from the side the
                // recording configuration names to the other side.
                initMessageAndPartnerFieldsForAllMessagesInGroups(
                    filteredGroupedMessagesForTestcaseCreation, recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration());

                TestCaseType testCaseType = createTestCaseFromRecordingRequestRequest.getTestCaseType();

                // checkInbound=false whatever the test case type, so only outbound duplicates per
                // receiver key fail here.
                validateOrderNumber(recordingRequest.getAgentObject(), filteredGroupedMessagesForTestcaseCreation, false);

                Map<String, TestCase> testCaseMap = commonTestCaseCreationService.createTestCases(
                    TestCaseCreationRequest.builder()
                        .filteredGroupedMessagesForTestcaseCreation(filteredGroupedMessagesForTestcaseCreation)
                        .agentObjectId(recordingRequest.getAgentObjectId())
                        .hasConfidentialData(recordingRequest.isHasConfidentialData())
                        .testObjectIds(createTestCaseFromRecordingRequestRequest.getTestObjectIds())
                        .agent(agentIdToAgent.get(recordingRequest.getDeserializedAdditionalData().getAgentId()))
                        .creatorUserName(currentUserName)
                        .testingTemplateId(recordingRequest.getTestingTemplateId())
                        .testcaseTitle("default")
                        .testcaseType(testCaseType)
                        .groupId(UUID.randomUUID().toString())
                        .migratedFromProToCpi(false)
                        .landscapeId(createTestCaseFromRecordingRequestRequest.getLandscapeId())
                        .sourceOfData(initSourceOfDataFromRecording(recordingRequest))
                        .batchMode(batchMode)
                        .build()
                );
                createdTestCases.addAll(testCaseMap.values());

                // Without the per message and partner strategy the request tracks a plain count.
                // Example: count 10 with 3 groups used leaves 7 and an update, while 3 with 3 used
                // deletes the request. With the strategy, received inbound messages are recounted
                // per message and partner, and the request is deleted only when every required
                // combination is recorded.
                if (!recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().isEnablePerMessageAndPartnerCombinationStrategy()) {
                    int messageCountDiff = recordingRequest.getMessageCount() - filteredGroupedMessagesForTestcaseCreation.size();
                    if (messageCountDiff == 0) {
                        recordingRequestsToDelete.add(recordingRequest.getId());
                    } else {
                        recordingRequest.setMessageCount(messageCountDiff);
                        recordingRequestsToUpdate.add(recordingRequest);
                    }
                } else {
                    List<Message> inboundMessages = ListUtils.select(
                        recordingRequest.getMessages(),
                        message -> Direction.INBOUND.equals(message.getDirection())
                    );
                    recordingRequest.fillReceivedMessageGroupsPerMessageAndPartner(inboundMessages);
                    if (recordingRequest.checkIfAllRequiredMessagesRecorded()) {
                        recordingRequestsToDelete.add(recordingRequest.getId());
                    }
                }
            }
            // Deletions run before updates, and both happen only after every request has produced
            // its test cases.
            if (CollectionUtils.isNotEmpty(recordingRequestsToDelete)) {
                recordingRequestDao.deleteByIds(recordingRequestsToDelete, true);
            }
            recordingRequestsToUpdate.forEach(batchRecordingRequestMapper::update);
            return createdTestCases;
        } catch (LicenseException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred during test case creation:\n " + ex.getMessage(), ex);
        }
    }

    /**
     * Deletes test cases with everything that refers to them: test runs, links to test objects and
     * testing templates, linked messages, and finally the test case rows. One audit entry records
     * the deletion. Runs in non-batch mode, and at least one id is required.
     */
    @Transactional
    public void deleteTestCases(List<String> testCaseIds, String organizationId) {
        log.debug("#deleteTestCases(List<String> testCaseIds, String organizationId): {}, {}", testCaseIds, organizationId);

        boolean batchMode = false;

        Assert.isTrue(CollectionUtils.isNotEmpty(testCaseIds), "Test case ids must be not empty!");

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(testCaseIds);
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode);
        // Work continues only with ids actually found in the organization. Unknown ids are dropped
        // silently, and if none are found the list is empty from here on.
        testCaseIds = Utils.getValuesList(testCases, AbstractEntity::getId);

        testRunService.deleteByTestCaseIds(testCaseIds, organizationId);

        testCaseDao.deleteLinkToTestObjectByTestCaseIds(testCaseIds, batchMode);
        testCaseDao.deleteLinkToTestingTemplateByTestCaseIds(testCaseIds, batchMode);

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(testCaseIds);
        List<Message> linkedMessages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);
        if (CollectionUtils.isNotEmpty(linkedMessages)) {
            messageService.delete(linkedMessages, organizationId);
        }

        // The audit entry is built while the test case objects are still in hand; its text is
        // plural for more than one id, e.g. two ids give "Test Cases were deleted".
        AuditEntry testCaseAuditEntry = AuditService.objectLifecycleAuditEntry(
            userService.retrieveCurrentUserName(batchMode),
            EventName.DELETED,
            testCaseIds.size() > 1 ? "Test Cases were deleted" : "Test Case was deleted",
            organizationId
        );
        for (TestCase testCase : testCases) {
            AuditService.addTestCaseLinkToAuditEntry(testCaseAuditEntry, testCase);
        }
        // Test case rows go last, after everything that refers to them. The audit entry is saved
        // afterwards through saveInTheSameTransaction.
        testCaseDao.deleteByIds(testCaseIds, batchMode);
        auditService.saveInTheSameTransaction(testCaseAuditEntry);
    }

    /**
     * Creates projection test cases from messages of earlier test runs, optionally inside a
     * testing template given by id or title. With message group ids and exactly one test run id,
     * those groups are projected directly. Otherwise each listed test run contributes the groups
     * of its results that are not SUCCESS. Returns the template id, null without one, and the
     * number of created test cases; zero created is an error.
     */
    @Transactional
    public PairOfStringAndInteger extractRelatedSourceDataAsTestCase(String organizationId, String userName,
                                                                     ExtractRelatedSourceDataAsTestCaseRequest extractRelatedSourceDataAsTestCaseRequest)
        throws LicenseException {
        log.debug("#extractRelatedSourceDataAsTestCase(String organizationId, String userName, ExtractRelatedSourceDataAsTestCaseRequest extractRelatedSourceDataAsTestCaseRequest): {}, {}, {}", organizationId, userName, extractRelatedSourceDataAsTestCaseRequest);

        boolean batchMode = true;

        TestingTemplate testingTemplate = null;
        // A template is created or fetched only when an id or title is given. Otherwise the new
        // test cases have no template and the returned id is null.
        if (StringUtils.isNotBlank(extractRelatedSourceDataAsTestCaseRequest.getTestSuiteId()) || StringUtils.isNotBlank(extractRelatedSourceDataAsTestCaseRequest.getTestSuiteTitle())) {
            testingTemplate = createOrGetTestingTemplate(
                extractRelatedSourceDataAsTestCaseRequest.getTestSuiteId(),
                extractRelatedSourceDataAsTestCaseRequest.getTestSuiteTitle(),
                userName,
                organizationId
            );
        }
        PairOfStringAndInteger testSuiteIdAndTestCasesCount = new PairOfStringAndInteger(testingTemplate != null ? testingTemplate.getId() : null, 0);
        if (CollectionUtils.isNotEmpty(extractRelatedSourceDataAsTestCaseRequest.getMessageGroupIds()) &&
                CollectionUtils.size(extractRelatedSourceDataAsTestCaseRequest.getTestRunIds()) == 1) {
            // The direct mode needs exactly one test run; with two or more runs and group ids, the
            // per-run mode below is used instead and the group ids are ignored.
            testSuiteIdAndTestCasesCount.setRight(CollectionUtils.size(createTestCaseByMessageGroupIds(
                organizationId, userName, extractRelatedSourceDataAsTestCaseRequest.getTestRunIds().get(0),
                extractRelatedSourceDataAsTestCaseRequest.getMessageGroupIds(), testSuiteIdAndTestCasesCount.getLeft(),
                batchMode
            ).values()));
        } else if (CollectionUtils.isNotEmpty(extractRelatedSourceDataAsTestCaseRequest.getTestRunIds())) {
            List<TestCase> createdTestCases = new ArrayList<>();
            List<String> testRunIds = extractRelatedSourceDataAsTestCaseRequest.getTestRunIds();
            // One criteria object is reused, with its test run id replaced on each pass.
            TestRunResultSearchCriteria testRunResultSearchCriteria =  new TestRunResultSearchCriteria(organizationId);
            for (String testRunId : testRunIds) {
                // A set, so several results from one group contribute that group id once.
                Set<String> messageGroupIds = new HashSet<>();
                testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRunId));
                List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, batchMode);
                for (TestRunResult testRunResult : testRunResults) {
                    // SUCCESS results are never extracted; ERROR results are skipped only when
                    // skipAlreadyComparedResults is set. Every other status adds its group id.
                    // Example: SUCCESS, ERROR and one other status give one group id with the flag
                    // on and two with it off.
                    if (ResultStatus.SUCCESS.equals(testRunResult.getResultStatus()) ||
                            (extractRelatedSourceDataAsTestCaseRequest.isSkipAlreadyComparedResults() &&
                                    ResultStatus.ERROR.equals(testRunResult.getResultStatus()))) {
                        continue;
                    }
                    messageGroupIds.add(testRunResult.getGroupId());
                }
                if (CollectionUtils.isNotEmpty(messageGroupIds)) {
                    createdTestCases.addAll(createTestCaseByMessageGroupIds(
                        organizationId, userName, testRunId, new ArrayList<>(messageGroupIds),
                        testSuiteIdAndTestCasesCount.getLeft(), batchMode
                    ).values());
                }
            }
            testSuiteIdAndTestCasesCount.setRight(CollectionUtils.size(createdTestCases));
        }
        // Zero is an error in both modes, and also when neither mode applies, such as a request
        // with no test run ids.
        if (testSuiteIdAndTestCasesCount.getRight() == 0) {
            throw new ApplicationException("Test Cases weren't created from related source data!");
        }
        return testSuiteIdAndTestCasesCount;
    }

    /**
     * Creates a test case from the outputs of a test run. Each selected inbound message is copied
     * into a new group, and each of its results becomes an outbound message in its own outbound
     * group. The new test case keeps the old title, type, agent object and test objects, and gets
     * a TESTING_RESULTS source of data dated at the run.
     */
    @Transactional
    public void createTestCaseByTestRunResults(String testRunId, List<String> testRunResultsFilter, String organizationId, String userName) throws LicenseException {
        log.debug("#createTestCaseByTestRunResults(String testRunId, List<String> testRunResultsFilter, String organizationId, String userName): {}, {}, {}, {}", testRunId, testRunResultsFilter, organizationId, userName);

        TestRun testRun = batchTestRunMapper.getByIdAndOrganizationId(testRunId, organizationId);
        // The run must exist in the organization; its test case id is read from it.
        Assert.notNull(testRun, "Test Run entity with id " + testRunId + " not found!");

        TestCase oldTestCase = batchTestCaseMapper.getById(testRun.getTestCaseId());

        // invoke() must run before the getters, which return null until then. A null or empty
        // filter takes every result of the run.
        FindResultGroupsAndInboundMessages foundResultGroupsAndInboundMessages = new FindResultGroupsAndInboundMessages(
            testRunId,
            testRunResultsFilter,
            organizationId
        ).invoke();
        Map<String, List<TestRunResult>> resultGroups = foundResultGroupsAndInboundMessages.getResultGroups();
        List<Message> inboundMessages = foundResultGroupsAndInboundMessages.getInboundMessages();

        List<Message> preparedMessagesForBatchInsert = new ArrayList<>();
        // copyInboundMessages=true, so inbound messages and their payloads are duplicated under
        // fresh group ids and the old test case keeps its own messages.
        copyMessages(resultGroups, inboundMessages, preparedMessagesForBatchInsert, organizationId, userName, true);

        // The requested group count equals the number of inbound messages, so every copied inbound
        // message must form a complete group. Outbound order numbers are validated, and no testing
        // template is set.
        createTestCases(
            organizationId,
            userName,
            oldTestCase,
            preparedMessagesForBatchInsert,
            inboundMessages.size(),
            null,
            oldTestCase.getTitle(), true, initSourceOfDataFromTestRun(testRun),
            true
        );

    }

    // Groups messages without a test case by inbound group id; groups with not yet received payloads are skipped
    public static Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupAndFilterMessages(
        List<Message> messages,
        Integer countOfMessagesForTestCase,
        boolean checkIfCountOfFilteredMessagesIsEqualToRequestedCount,
        IntegrationObject agentObject
    ) {
        // Result map: inbound group id to a pair of the group's inbound messages and its outbound
        // messages keyed by outbound group id.
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessages = new HashMap<>();
        Map<String, MutablePair<List<Message>, Map<String, List<Message>>>> groupedMessages = new HashMap<>();
        // A direction matched by neither case still creates an empty entry for its group but adds
        // no message to it.
        for (Message message : messages) {
            if (message.getTestCaseId() != null) {
                continue;
            }
            if (!groupedMessages.containsKey(message.getGroupId())) {
                groupedMessages.put(message.getGroupId(), new MutablePair<>(null, new HashMap<>()));
            }
            switch (message.getDirection()) {
                case INBOUND:
                    // The inbound list starts as null and is created with the group's first
                    // inbound message. A group that received only outbound messages therefore
                    // keeps a null left side.
                    if (groupedMessages.get(message.getGroupId()).getLeft() == null) {
                        groupedMessages.get(message.getGroupId()).setLeft(new ArrayList<>());
                    }
                    groupedMessages.get(message.getGroupId()).getLeft().add(message);
                    break;
                case OUTBOUND:
                    if (!groupedMessages.get(message.getGroupId()).getRight().containsKey(message.getOutboundGroupId())) {
                        groupedMessages.get(message.getGroupId()).getRight().put(message.getOutboundGroupId(), new ArrayList<>());
                    }
                    groupedMessages.get(message.getGroupId()).getRight().get(message.getOutboundGroupId()).add(message);
                    break;
                default:
                    break;
            }
        }

        // Counts messages still waiting for a payload across all groups that have inbound
        // messages; the total is used only in the error text.
        int countNotReceivedTotal = 0;
        for (Map.Entry<String, MutablePair<List<Message>, Map<String, List<Message>>>> messageGroupEntry : groupedMessages.entrySet()) {
            String groupId = messageGroupEntry.getKey();
            Pair<List<Message>, Map<String, List<Message>>> messageGroup = messageGroupEntry.getValue();
            // Groups without inbound messages are dropped, and their waiting payloads are not
            // counted.
            if (CollectionUtils.isNotEmpty(messageGroup.getLeft())) {
                int countNotReceivedForGroup = 0;
                for (Message inboundMessage : messageGroup.getLeft()) {
                    if (inboundMessage.getPayloadId() == null) {
                        countNotReceivedForGroup++;
                    }
                }
                for (Map.Entry<String, List<Message>> outboundMessageGroup : messageGroup.getRight().entrySet()) {
                    for (Message outboundMessage : outboundMessageGroup.getValue()) {
                        if (outboundMessage.getPayloadId() == null) {
                            countNotReceivedForGroup++;
                        }
                    }
                }
                countNotReceivedTotal += countNotReceivedForGroup;
                // A group is kept only when every inbound and outbound message has a payload id.
                // Example: one inbound with payload and two outbound, one without, count 1 missing
                // and drop the group.
                if (countNotReceivedForGroup == 0) {
                    filteredGroupedMessages.put(groupId, messageGroup);
                }
            }
        }

        // With the check on, fewer complete groups than requested is an error; more is fine and
        // all of them are returned. Example: requested 3 with 2 complete and 4 waiting reports 2
        // available and 4 not downloaded. agentObject and its object data are read only here, for
        // the title.
        if (checkIfCountOfFilteredMessagesIsEqualToRequestedCount && filteredGroupedMessages.size() < countOfMessagesForTestCase) {
            String errorMessage = String.format(
                "Couldn't create test cases from recording request of %s object. Requested inbound messages count for test case: %d. Available for test case creation: %d.\n%s",
                agentObject.getObjectData().getTitle(),
                countOfMessagesForTestCase,
                filteredGroupedMessages.size(),
                countNotReceivedTotal > 0
                    ? String.format("%d message still have not been downloaded from remote database. Try again later.", countNotReceivedTotal)
                    : ""
            );
            throw new ApplicationException(errorMessage);
        }
        return filteredGroupedMessages;
    }

    /**
     * Only the test runs of the given test cases are removed; the test cases and their messages
     * stay.
     */
    public void cleanTestCases(List<String> testCaseIds, String organizationId) {
        log.debug("#cleanTestCases(List<String> testCaseIds, String organizationId): {}, {}", testCaseIds, organizationId);
        testRunService.deleteByTestCaseIds(testCaseIds, organizationId);
    }

    /**
     * Rejects groups whose order numbers cannot tell messages apart. With checkInbound, the first
     * inbound message of each group must have an order number that no other group's first inbound
     * message has. In every case, outbound messages inside one group that share a
     * Message::buildHashAndStage key must have distinct order numbers. Two null order numbers
     * count as equal, since a HashSet holds one null.
     */
    public void validateOrderNumber(IntegrationObject agentObject,
                                    Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupedMessages,
                                    boolean checkInbound) {
        if (checkInbound) {
            Collection<Pair<List<Message>, Map<String, List<Message>>>> values = groupedMessages.values();
            List<Message> inboundMessages = new ArrayList<>();
            for (Pair<List<Message>, Map<String, List<Message>>> pair : values) {
                // Only the first inbound message of each group is compared, so every group must
                // have a non-empty inbound list.
                inboundMessages.add(pair.getLeft().get(0));
            }
            Set<String> usedOrderNumbers = new HashSet<>();
            for (Message inboundMessage : inboundMessages) {
                String orderNumber = inboundMessage.getOrderNumber();
                if (usedOrderNumbers.contains(orderNumber)) {
                    throw new ApplicationException(String.format(
                        "Duplicated order number found among inbound messages: %s.\nOrder numbers for inbound messages of BASELINE test case must be unique, otherwise it will not be possible to compare messages while testing. Please, change or add new order expressions.\n Agent Object: %s.%s",
                        orderNumber,
                        agentObject.getObjectData().getTitle(),
                        agentObject.getRecordingConfiguration() != null && StringUtils.isNotBlank(agentObject.getRecordingConfiguration().getOrderExpressions())
                            ? "\nApplied expressions:\n" + agentObject.getRecordingConfiguration().getOrderExpressions()
                            : ""
                    ));
                }
                usedOrderNumbers.add(orderNumber);
            }
        }

        // Outbound uniqueness is checked per group, so equal numbers in different groups are
        // allowed. Example: two messages in one group with the same key and order number 2 fail,
        // while the same pair with different keys passes.
        for (Pair<List<Message>, Map<String, List<Message>>> messageGroup : groupedMessages.values()) {
            List<Message> flatOutboundMessagesList = new ArrayList<>();
            messageGroup.getRight().values().forEach(flatOutboundMessagesList::addAll);
            Map<String, List<Message>> messagesPerReceiverMap = Utils.buildMultiValueMapFromList(
                flatOutboundMessagesList, Message::buildHashAndStage, Message::getSelf
            );
            for (Map.Entry<String, List<Message>> messagesPerReceiverMapEntry : messagesPerReceiverMap.entrySet()) {
                Set<String> usedOrderNumbers = new HashSet<>();
                for (Message outboundMessage : messagesPerReceiverMapEntry.getValue()) {
                    if (usedOrderNumbers.contains(outboundMessage.getOrderNumber())) {
                        throw new ApplicationException(String.format(
                            "Duplicated order number found for outbound message (inb. group: %d, outb. group: %d, stage: %s, receiver: %s): %s.\nOrder numbers must be unique for the same receiver, otherwise it will not be possible to compare messages while testing. Please, change or add new order expressions.\n Agent Object: %s.%s",
                            outboundMessage.getGroupIdInt(),
                            outboundMessage.getOutboundGroupIdInt(),
                            outboundMessage.getStage().getStageNumber(),
                            outboundMessage.getTitle(),
                            outboundMessage.getOrderNumber(),
                            agentObject.getObjectData().getTitle(),
                            agentObject.getRecordingConfiguration() != null && StringUtils.isNotBlank(agentObject.getRecordingConfiguration().getOrderExpressions())
                                ? "\nApplied expressions:\n" + agentObject.getRecordingConfiguration().getOrderExpressions()
                                : ""
                        ));
                    }
                    usedOrderNumbers.add(outboundMessage.getOrderNumber());
                }
            }
        }
    }

    /**
     * Builds new messages from test run results. resultGroups maps each inbound message id to that
     * message's results and must have an entry for every inbound message. With
     * copyInboundMessages, the inbound message and its payload are copied under a new group id;
     * otherwise outbound messages join the inbound message's current group. Each result becomes
     * one outbound message with a copied payload blob. Messages are only appended to the list,
     * while blobs are inserted right away.
     */
    private Map<String, Message> copyMessages(Map<String, List<TestRunResult>> resultGroups,
                                              List<Message> inboundMessages,
                                              List<Message> preparedMessagesForBatchInsert,
                                              String organizationId, String userName, boolean copyInboundMessages) throws LicenseException {

        Map<String, Message> testRunResultToCopiedMessage = new HashMap<>();

        for (Message inboundMessage : inboundMessages) {
            String groupId = copyInboundMessages ? UUID.randomUUID().toString() : inboundMessage.getGroupId();
            if (copyInboundMessages) {
                Message newInboundMessage = Message.copyMessage(inboundMessage);
                newInboundMessage.setGroupId(groupId);
                newInboundMessage.setTestCaseId(null);
                newInboundMessage.setCreatedBy(userName);
                newInboundMessage.setCreationDate(new Date());
                BlobStoreEntry copiedPayload = BlobStoreEntry.copyBlobStoreEntry(batchBlobStoreEntryMapper.getById(inboundMessage.getPayloadId()));
                copiedPayload.setCreatedBy(userName);
                batchBlobStoreEntryMapper.insert(copiedPayload);
                newInboundMessage.setPayloadId(copiedPayload.getId());
                preparedMessagesForBatchInsert.add(newInboundMessage);
            }
            // Sorts the caller's result list in place by order number, so outbound messages are
            // appended in that order. A result without a payload aborts creation with an error.
            resultGroups.get(inboundMessage.getId()).sort(Comparator.comparing(TestRunResult::getOrderNumber));
            for (TestRunResult runResult : resultGroups.get(inboundMessage.getId())) {
                if (runResult.getPayloadId() == null) {
                    throw new ApplicationException("Chosen groups have at least one not received result. It is not possible to create a test case from such groups.");
                }
                // Every result gets its own outbound group; for example, three results of one
                // inbound message give three outbound groups of one message each.
                String newOutboundGroupId = UUID.randomUUID().toString();

                Message outboundMessage = new Message();
                outboundMessage.setOrganizationId(organizationId);
                outboundMessage.setGroupId(groupId);
                outboundMessage.setOutboundGroupId(newOutboundGroupId);
                outboundMessage.setOrderNumber(runResult.getOrderNumber());
                outboundMessage.setObjectType(inboundMessage.getObjectType());
                outboundMessage.setDirection(Direction.OUTBOUND);
                outboundMessage.setStage(runResult.getStage());
                outboundMessage.setProcessingType(runResult.getProcessingType());
                outboundMessage.setMessageType(runResult.getMessageType());
                outboundMessage.setCreationDate(new Date());
                outboundMessage.setCreatedBy(userName);
                outboundMessage.setRemoteProcessingDate(new Date());
                outboundMessage.setHasConfidentialData(runResult.isHasConfidentialData());
                outboundMessage.setTestWithAggregator(inboundMessage.isTestWithAggregator());

                // copy payload of the source result
                BlobStoreEntry copiedPayload = BlobStoreEntry.copyBlobStoreEntry(batchBlobStoreEntryMapper.getById(runResult.getPayloadId()));
                copiedPayload.setCreatedBy(userName);
                batchBlobStoreEntryMapper.insert(copiedPayload);

                outboundMessage.setPayloadId(copiedPayload.getId());
                // The result's remote payload id and serialized additional data are reused
                // unchanged for the new message.
                outboundMessage.setRemotePayloadId(runResult.getRemotePayloadId());
                outboundMessage.setAdditionalData(runResult.getAdditionalData());
                preparedMessagesForBatchInsert.add(outboundMessage);
                testRunResultToCopiedMessage.put(runResult.getId(), outboundMessage);
            }
        }
        return testRunResultToCopiedMessage;
    }

    /**
     * Shared last step for copies from test runs and projections. Prepared messages are stored
     * first, each with its message data entry before its row. They are then grouped with the
     * requested count against the old test case's integration object and, when asked, checked for
     * outbound order numbers. The common service gets the old test case's agent object,
     * confidentiality flag, test objects, type, agent and migration data.
     */
    private Map<String, TestCase> createTestCases(String organizationId,
                                                  String userName,
                                                  TestCase oldTestCase,
                                                  List<Message> preparedMessagesForBatchInsert,
                                                  int countOfMessagesForTestCase,
                                                  String testSuiteId,
                                                  String testCaseTitle,
                                                  boolean needToValidateOrderNumber,
                                                  SourceOfData sourceOfData,
                                                  boolean batchMode) {

        preparedMessagesForBatchInsert.forEach(message -> {
            messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(message);
            batchMessageMapper.insert(message);
        });

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(oldTestCase.getAgentObjectId()));
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        // The old test case's integration object must still be found in the organization.
        if (CollectionUtils.isEmpty(integrationObjects)) {
            throw new ApplicationException(String.format("Integration object with id '%s' not found!", oldTestCase.getAgentObjectId()));
        }
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessagesForTestcaseCreation =
            groupAndFilterMessages(preparedMessagesForBatchInsert, countOfMessagesForTestCase, true, integrationObjects.get(0));

        if (needToValidateOrderNumber) {
            validateOrderNumber(integrationObjects.get(0), filteredGroupedMessagesForTestcaseCreation, false);
        }

        // Test objects linked to the old test case are linked to the new test case as well.
        List<TestObjectToTestCaseLink> testObjectToTestCaseLinks = testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(
            Collections.singletonList(oldTestCase.getId()),
            organizationId,
            batchMode
        );

        List<String> testObjectIds = Utils.getValuesList(testObjectToTestCaseLinks, TestObjectToTestCaseLink::getTestIntegrationObjectId);

        return commonTestCaseCreationService.createTestCasesWithValidationStep(
            TestCaseCreationRequest.builder()
                .filteredGroupedMessagesForTestcaseCreation(filteredGroupedMessagesForTestcaseCreation)
                .agentObjectId(oldTestCase.getAgentObjectId())
                .hasConfidentialData(oldTestCase.isHasConfidentialData())
                .testObjectIds(testObjectIds)
                .agent(batchAgentMapper.getById(oldTestCase.getDeserializedAdditionalData().getAgentId()))
                .creatorUserName(userName)
                .testingTemplateId(testSuiteId)
                .testcaseTitle(testCaseTitle)
                .testcaseType(oldTestCase.getTestCaseType())
                .groupId(UUID.randomUUID().toString())
                .sourceOfData(sourceOfData)
                .batchMode(batchMode)
                .migratedFromProToCpi(oldTestCase.getDeserializedAdditionalData().isMigratedFromProToCpi())
                .sourcePiTestCaseCreationDate(oldTestCase.getDeserializedAdditionalData().getSourcePiTestCaseCreationDate())
                .build()
        );
    }

    /**
     * Aligns message and partner values inside each group, taking them from the side the recording
     * configuration reads its expressions on. For INBOUND, the first inbound message's value goes
     * to every outbound message. Otherwise the first outbound message's value goes to every
     * inbound message, and a group with no outbound messages is left as it is. Message and partner
     * are decided independently, and each group must have an inbound message.
     */
    private void initMessageAndPartnerFieldsForAllMessagesInGroups(
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> messageGroups,
        IntegrationObject.RecordingConfiguration usedRecordingConfiguration
    ) {
        for (Pair<List<Message>, Map<String, List<Message>>> messageGroup : messageGroups.values()) {
            Message firstInboundMessage = messageGroup.getKey().get(0);
            List<Message> outboundMessages = new ArrayList<>();
            if (MapUtils.isNotEmpty(messageGroup.getValue())) {
                for (List<Message> outboundMessageGroupValues : messageGroup.getValue().values()) {
                    outboundMessages.addAll(outboundMessageGroupValues);
                }
            }
            // The first outbound message follows HashMap order of outbound groups, so with several
            // outbound groups any of them may supply the value.
            Message firstOutboundMessage = CollectionUtils.isNotEmpty(outboundMessages) ? outboundMessages.get(0) : null;

            if (usedRecordingConfiguration.messageExpressionDirection().equals(Direction.INBOUND)) {
                for (Message outboundMessage : outboundMessages) {
                    outboundMessage.getDeserializedAdditionalData().setMessage(firstInboundMessage.getDeserializedAdditionalData().getMessage());
                }
            } else if (firstOutboundMessage != null) {
                for (Message inboundMessage : messageGroup.getKey()) {
                    inboundMessage.getDeserializedAdditionalData().setMessage(firstOutboundMessage.getDeserializedAdditionalData().getMessage());
                }
            }

            if (usedRecordingConfiguration.partnerExpressionDirection().equals(Direction.INBOUND)) {
                for (Message outboundMessage : outboundMessages) {
                    outboundMessage.getDeserializedAdditionalData().setPartner(firstInboundMessage.getDeserializedAdditionalData().getPartner());
                }
            } else if (firstOutboundMessage != null) {
                for (Message inboundMessage : messageGroup.getKey()) {
                    inboundMessage.getDeserializedAdditionalData().setPartner(firstOutboundMessage.getDeserializedAdditionalData().getPartner());
                }
            }
        }
    }

    /**
     * Recomputes order numbers for every message in the given groups. Inbound messages look up
     * comparison settings with their own message and partner values. Outbound messages use the
     * values of the group's first inbound message, read after the inbound pass. One settings cache
     * is shared by all groups, and a null messageIdToPayload makes payloads load from the blob
     * store.
     */
    private void calculateOrderNumbersForFilteredGroupedMessages(
        String integrationObjectId,
        IntegrationObject.RecordingConfiguration recordingConfiguration,
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessages,
        Map<String, byte[]> messageIdToPayload,
        boolean batchMode
    ) {
        Map<ComparisonSettings.Key, ComparisonSettings> comparisonSettingsMap = new HashMap<>();
        for (Pair<List<Message>, Map<String, List<Message>>> pair : filteredGroupedMessages.values()) {
            List<Message> inboundMessages = pair.getLeft();
            Map<String, List<Message>> outboundMessagesMap = pair.getRight();
            for (Message inboundMessage : inboundMessages) {
                calculateOrderNumberForciblyIfPossible(
                    inboundMessage.getDeserializedAdditionalData().getMessage(),
                    inboundMessage.getDeserializedAdditionalData().getPartner(),
                    integrationObjectId,
                    recordingConfiguration,
                    inboundMessage,
                    messageIdToPayload,
                    false,
                    comparisonSettingsMap,
                    batchMode
                );
            }
            String messageProperty = inboundMessages.get(0).getDeserializedAdditionalData().getMessage();
            String partnerProperty = inboundMessages.get(0).getDeserializedAdditionalData().getPartner();
            for (List<Message> outboundMessages : outboundMessagesMap.values()) {
                for (Message outboundMessage : outboundMessages) {
                    calculateOrderNumberForciblyIfPossible(
                        messageProperty,
                        partnerProperty,
                        integrationObjectId,
                        recordingConfiguration,
                        outboundMessage,
                        messageIdToPayload,
                        MapUtils.size(outboundMessagesMap) == 1 && CollectionUtils.size(outboundMessages) == 1,
                        comparisonSettingsMap,
                        batchMode
                    );
                }
            }
        }
    }

    /**
     * Checks the test case license once per agent object and collects every missing object license
     * item. The caller then gets one ObjectLicenseException listing each unlicensed object as name
     * (system id), joined with a comma and a line break. Other exceptions from the validator pass
     * through at once. The agent of every request must be present in agentIdToAgent.
     */
    private void validateLicenseForTestCaseCreationFromRecordingRequests(
        Map<String, CreateTestCaseFromRecordingRequestRequestV1> recordingRequestIdToTestCaseCreationRequestMap,
        List<RecordingRequest> recordingRequests,
        Map<String, Agent> agentIdToAgent,
        boolean batchMode
    ) {
        Set<MissingObjectLicenseItem> missingObjectLicenseItems = new HashSet<>();
        Set<String> checkedAgentObjectIds = new HashSet<>();
        for (RecordingRequest recordingRequest : recordingRequests) {
            try {
                // Requests for an already checked agent object are skipped. The id is marked
                // before the check, so an object that fails is not checked twice either.
                if (checkedAgentObjectIds.contains(recordingRequest.getAgentObjectId())) {
                    continue;
                }
                CreateTestCaseFromRecordingRequestRequestV1 createTestCaseFromRecordingRequestRequest = recordingRequestIdToTestCaseCreationRequestMap.get(recordingRequest.getId());
                checkedAgentObjectIds.add(recordingRequest.getAgentObjectId());
                testCaseLicenceValidator.validateLicenseForTestCaseCreation(
                    agentIdToAgent.get(recordingRequest.getAgentId()).getPlatform(),
                    false,
                    recordingRequest.getOrganizationId(),
                    batchMode
                );
            } catch (ObjectLicenseException ex) {
                missingObjectLicenseItems.addAll(ex.getMissingObjectLicenseData().getMissingObjectLicenseItems());
            }
        }
        if (!missingObjectLicenseItems.isEmpty()) {
            // Thrown only after all objects are checked. The set holds each item once, by the
            // items' own equality.
            throw new ObjectLicenseException(
                String.format("The following objects are not licensed for testing:\n%s",
                    missingObjectLicenseItems.stream()
                        .map(item -> String.format("%s (%s)", item.getObjectName(), item.getSystemId()))
                        .collect(Collectors.joining(",\n"))
                ),
                new MissingObjectLicenseData(new ArrayList<>(missingObjectLicenseItems), null)
            );
        }
    }

    /**
     * Leaves the order number unchanged when there is neither a recording configuration nor
     * comparison settings. Otherwise OrderNumberHelper computes it, with the payload supplied on
     * demand. The bytes come from messageIdToPayload when that map is given, or from the stored
     * blob, decompressed. With a map given, a message missing from it yields null bytes.
     */
    private void calculateOrderNumberForciblyIfPossible(
        String messageProperty,
        String partnerProperty,
        String integrationObjectId,
        IntegrationObject.RecordingConfiguration recordingConfiguration,
        Message message,
        Map<String, byte[]> messageIdToPayload,
        boolean groupHasOnlyOneOutboundMessage,
        Map<ComparisonSettings.Key, ComparisonSettings> comparisonSettingsMap,
        boolean batchMode
    ) {
        ComparisonSettings comparisonSettings = getComparisonSettings(integrationObjectId, messageProperty, partnerProperty, comparisonSettingsMap);
        if (recordingConfiguration == null && comparisonSettings == null) {
            return;
        }
        String orderNumber = OrderNumberHelper.calculateOrderNumber(
            message,
            comparisonSettings,
            recordingConfiguration,
            forciblyUseOnlyAlphanumericOrderNumbers,
            groupHasOnlyOneOutboundMessage,
            () -> {
                if (messageIdToPayload != null) {
                    return messageIdToPayload.get(message.getId());
                }
                BlobStoreEntry payloadEntry = blobStoreEntryDao.getById(message.getPayloadId(), batchMode);
                return payloadEntry.getDecompressedPayload();
            }
        );
        message.setOrderNumber(orderNumber);
    }

    /**
     * Looks up comparison settings per message, partner and integration object key, always with no
     * test case, and remembers each answer in the caller's map. containsKey is used so that a null
     * answer is remembered too and never looked up again.
     */
    private ComparisonSettings getComparisonSettings(
        String integrationObjectId,
        String messageProperty,
        String partnerProperty,
        Map<ComparisonSettings.Key, ComparisonSettings> comparisonSettingsMap
    ) {
        ComparisonSettings.Key comparisonSettingsKey = new ComparisonSettings.Key(messageProperty, partnerProperty, null, integrationObjectId);
        ComparisonSettings comparisonSettings;
        if (comparisonSettingsMap.containsKey(comparisonSettingsKey)) {
            comparisonSettings = comparisonSettingsMap.get(comparisonSettingsKey);
        } else {
            comparisonSettings = comparisonSettingsService.getMostSuitableComparisonSettings(
                comparisonSettingsKey.getMessage(),
                comparisonSettingsKey.getPartner(),
                comparisonSettingsKey.getTestCaseId(),
                comparisonSettingsKey.getIntegrationObjectId(),
                true
            );
            comparisonSettingsMap.put(comparisonSettingsKey, comparisonSettings);
        }
        return comparisonSettings;
    }

    /**
     * Stores one uploaded outbound message under the package's inbound and outbound group ids,
     * together with its payload blob. Its raw bytes go into messageIdToPayload, which must not be
     * null here. No message or partner values are extracted; order number calculation uses the
     * first inbound message's values instead. PRO messages keep the package's aggregator flag, all
     * other platforms get false.
     */
    private Message processOutboundMessage(Agent agent,
                                           AbstractUploadedMessageDto uploadedMessageDto,
                                           String inboundGroupId,
                                           boolean testWithAggregator,
                                           String outboundGroupId,
                                           IntegrationObject integrationObject,
                                           TrackedObject trackedObject,
                                           AuthorizedUser currentUser,
                                           Map<String, byte[]> messageIdToPayload) throws IOException {
        Message message = new Message();
        message.setOrganizationId(currentUser.getOrganizationId());
        message.setGroupId(inboundGroupId);
        message.setOutboundGroupId(outboundGroupId);
        message.setDirection(Direction.OUTBOUND);
        message.setTestWithAggregator(testWithAggregator);
        byte[] messagePayload = uploadedMessageDto.getPayload().getBytes();
        messageIdToPayload.put(message.getId(), messagePayload);
        if (Platform.PRO.equals(agent.getPlatform())) {
            message.setTestWithAggregator(testWithAggregator);
            checkAndFillCommonProMessageFields(agent, message, (ProUploadedMessageDto) uploadedMessageDto, integrationObject, currentUser);
        } else {
            message.setTestWithAggregator(false);
            checkAndFillCommonCpiMessageFields(agent, message, (CpiUploadedMessageDto) uploadedMessageDto, trackedObject, currentUser);
        }
        // Additional data is serialized before the message data entry and the message row are
        // written.
        message.serializeAdditionalData();
        messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(message);
        batchMessageMapper.insert(message);
        return message;
    }

    /**
     * Fills CPI fields on top of the common ones: IFLOW object type, stage NONE, processing type
     * UNDEFINED, and step data from the DTO and the tracked object, which must not be null. MPL
     * attachments and the first-MPL relation are switched off. An attached dynamic configuration
     * is read as text, parsed into trace message properties and serialized again.
     */
    private void checkAndFillCommonCpiMessageFields(Agent agent,
                                                    Message message,
                                                    CpiUploadedMessageDto uploadedMessageDto,
                                                    TrackedObject trackedObject,
                                                    AuthorizedUser currentUser) throws IOException {
        checkAndFillCommonMessageFields(agent, message, uploadedMessageDto, currentUser);
        message.setMplAttachment(false);
        message.setObjectType(IntegrationObjectType.IFLOW);
        message.setStage(MessageProcessingStage.NONE);
        message.setProcessingType(ProcessingType.UNDEFINED);
        Message.AdditionalData messageAdditionalData = message.getDeserializedAdditionalData();
        messageAdditionalData.setModelStepId(uploadedMessageDto.getModelStepId());
        messageAdditionalData.setStepName(trackedObject.getDeserializedAdditionalData().getStepNameByModelStepId(uploadedMessageDto.getModelStepId()));
        messageAdditionalData.setChildCount(uploadedMessageDto.getChildCount());
        messageAdditionalData.setBranchId(uploadedMessageDto.getBranchId());
        messageAdditionalData.setActivity(uploadedMessageDto.getActivity());
        messageAdditionalData.setSplitIndex(uploadedMessageDto.getSplitIndex());
        messageAdditionalData.setMulticastIndex(uploadedMessageDto.getMulticastIndex());
        messageAdditionalData.setGarravanSplitIndex(uploadedMessageDto.getGarravanSplitIndex());
        messageAdditionalData.setGarravanMulticastIndex(uploadedMessageDto.getGarravanMulticastIndex());
        messageAdditionalData.setIflowTechnicalName(trackedObject.getName());
        messageAdditionalData.setRelatesToFirstMpl(false);
        messageAdditionalData.setGroupCanHaveMplAttachments(false);
        if (uploadedMessageDto.getDynamicConfiguration() != null) {
            messageAdditionalData.setSerializedTraceMessageProperties(
                Message.AdditionalData.serializeTraceMessageProperties(
                    Message.AdditionalData.deserializeTraceMessageProperties(uploadedMessageDto.getDynamicConfiguration().getString())
                )
            );
        } else {
            messageAdditionalData.setSerializedTraceMessageProperties(null);
        }
        messageAdditionalData.setSourceSystemPlatform(agent.getPlatform());
        // Both the deserialized object and its serialized form are set, so either view shows the
        // same additional data.
        message.setDeserializedAdditionalData(messageAdditionalData);
        message.setAdditionalData(Message.serializeAdditionalData(messageAdditionalData));
    }

    /**
     * Sets message type, order number, processing date, creation date, creator and confidentiality
     * on the message. The payload is then stored as a new compressed MESSAGE_PAYLOAD blob that the
     * message points to. The file type is detected from the raw bytes and kept on both the message
     * and the blob.
     */
    private void checkAndFillCommonMessageFields(Agent agent,
                                                 Message message,
                                                 AbstractUploadedMessageDto uploadedMessageDto,
                                                 AuthorizedUser currentUser) throws IOException {
        byte[] messagePayload = uploadedMessageDto.getPayload().getBytes();
        FileType fileType = DocumentHelper.identifyFileType(messagePayload);
        message.setMessageType(fileType);
        message.setOrderNumber(uploadedMessageDto.getOrderNumber());
        message.setRemoteProcessingDate(uploadedMessageDto.getProcessingDateAsDate());
        message.setCreationDate(new Date());
        message.setCreatedBy(currentUser.getName());
        message.setHasConfidentialData(agent.isHasConfidentialData());

        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(currentUser.getOrganizationId());
        payloadEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        payloadEntry.setPayload(messagePayload);
        payloadEntry.setCreationDate(new Date());
        // The hash is taken from the uncompressed bytes and is null when there are none;
        // compress() runs only after hash and file type are set.
        payloadEntry.getDeserializedAdditionalData().setPayloadHash(messagePayload != null ? IrtUtils.getHashFromPayload(messagePayload) : null);
        payloadEntry.getDeserializedAdditionalData().setHasConfidentialData(message.isHasConfidentialData());
        payloadEntry.getDeserializedAdditionalData().setFileType(fileType);
        payloadEntry.compress();
        payloadEntry.serializeAdditionalData();
        batchBlobStoreEntryMapper.insert(payloadEntry);
        // The blob id is read only after the insert.
        message.setPayloadId(payloadEntry.getId());
    }

    /**
     * Stores one inbound message and its payload blob under the given group id. After the platform
     * fields are filled, message and partner values are extracted from the raw payload with the
     * given expressions and the detected message type. messageIdToPayload is optional here; when
     * given, the raw bytes are kept by message id for later order number calculation.
     */
    private Message processInboundMessage(Agent agent,
                                          AbstractUploadedMessageDto uploadedMessageDto,
                                          String inboundGroupId,
                                          boolean testWithAggregator,
                                          IntegrationObject integrationObject,
                                          TrackedObject trackedObject,
                                          AuthorizedUser currentUser,
                                          String messageExpression,
                                          String partnerExpression,
                                          Map<String, byte[]> messageIdToPayload) throws IOException {
        Message message = new Message();
        message.setOrganizationId(currentUser.getOrganizationId());
        message.setGroupId(inboundGroupId);
        message.setDirection(Direction.INBOUND);
        byte[] messagePayload = uploadedMessageDto.getPayload().getBytes();
        if (messageIdToPayload != null) {
            messageIdToPayload.put(message.getId(), messagePayload);
        }
        if (Platform.PRO.equals(agent.getPlatform())) {
            message.setTestWithAggregator(testWithAggregator);
            checkAndFillCommonProMessageFields(agent, message, (ProUploadedMessageDto) uploadedMessageDto, integrationObject, currentUser);
        } else {
            message.setTestWithAggregator(false);
            checkAndFillCommonCpiMessageFields(agent, message, (CpiUploadedMessageDto) uploadedMessageDto, trackedObject, currentUser);
        }
        Message.AdditionalData messageAdditionalData = message.getDeserializedAdditionalData();
        messageAdditionalData.setMessage(DocumentHelper.extractMessageValueFromPayload(message.getMessageType(), messageExpression, messagePayload));
        messageAdditionalData.setPartner(DocumentHelper.extractPartnerValueFromPayload(message.getMessageType(), partnerExpression, messagePayload));
        message.serializeAdditionalData();
        messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(message);
        batchMessageMapper.insert(message);
        return message;
    }

    /**
     * Fills PRO fields on top of the common ones: object type from the integration object, stage
     * from the DTO's stage number as text, processing type, sender, interface, receiver and the
     * validated dynamic configuration. For example, stage 1 is passed to fromStageNumber as "1",
     * so getStage must not be null.
     */
    private void checkAndFillCommonProMessageFields(Agent agent,
                                                    Message message,
                                                    ProUploadedMessageDto uploadedMessageDto,
                                                    IntegrationObject integrationObject,
                                                    AuthorizedUser currentUser) throws IOException {
        checkAndFillCommonMessageFields(agent, message, uploadedMessageDto, currentUser);
        message.setObjectType(integrationObject.getObjectType());
        message.setStage(MessageProcessingStage.fromStageNumber(uploadedMessageDto.getStage().toString()));
        message.setProcessingType(uploadedMessageDto.getProcessingType());
        Message.AdditionalData messageAdditionalData = message.getDeserializedAdditionalData();
        messageAdditionalData.setFrom(CommunicationComponentID.builder()
            .partyID(uploadedMessageDto.getSenderParty())
            .componentID(uploadedMessageDto.getSenderService())
            .build());
        messageAdditionalData.setInterfaceInfo(DesignObjectID.builder()
            .name(uploadedMessageDto.getInterfaceName())
            .namespace(uploadedMessageDto.getInterfaceNamespace())
            .build());
        messageAdditionalData.setTo(CommunicationComponentID.builder()
            .partyID(uploadedMessageDto.getReceiverParty())
            .componentID(uploadedMessageDto.getReceiverService())
            .build());
        messageAdditionalData.setSerializedDynamicConfiguration(validateAndParseDynamicConfiguration(uploadedMessageDto.getDynamicConfiguration()));
        messageAdditionalData.setSourceSystemPlatform(agent.getPlatform());
        message.setDeserializedAdditionalData(messageAdditionalData);
        message.setAdditionalData(Message.serializeAdditionalData(messageAdditionalData));
    }

    // Every line must look like <name>#endKN#<namespace>#endK#<value>; valid lines are joined with ';'
    private String validateAndParseDynamicConfiguration(ByteArray dcPayload) {
        // A null payload yields null. Lines are read with the payload's own encoding; an empty
        // payload has no lines and joins to an empty string.
        if (dcPayload != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(dcPayload.getBytes());
            int lineNum = 1;
            try {
                List<String> lines = IOUtils.readLines(bais, dcPayload.getEncoding());
                // Each character class accepts any character, so the pattern only requires a
                // non-empty name, #endKN#, a non-empty namespace, #endK# and a value that may be
                // empty. Example: a#endKN#n#endK# passes, a#endK#v fails.
                Pattern dcPattern = Pattern.compile("([\\w\\d\\W\\D]+)#endKN#([\\w\\d\\W\\D]+)#endK#([\\w\\d\\W\\D]*)");
                for (String line : lines) {
                    Matcher matcher = dcPattern.matcher(line);
                    // The first line that does not match stops parsing; the message gives its
                    // position counted from 1, its text and the file title.
                    if (!matcher.matches()) {
                        String errorMsg = String.format(
                            "Error occurred while checking line %s (%s) of dynamic properties file '%s'. Line must match pattern <property name>%s<property namespace>%s<property value>.",
                            lineNum, line, dcPayload.getTitle(), "#endKN#", "#endK#"
                        );
                        log.error(errorMsg);
                        throw new RuntimeException(errorMsg);
                    }
                    lineNum++;
                }
                return StringUtils.join(lines, ";");
            } catch (IOException ex) {
                // Read errors are rethrown unchecked as well, so callers see RuntimeException for
                // both kinds of failure.
                log.error(String.format("Error occurred while reading attached dynamic configuration file '%s':", dcPayload.getTitle()), ex);
                throw new RuntimeException(String.format("Error occurred while reading attached dynamic configuration file '%s':", dcPayload.getTitle()), ex);
            } finally {
                IOUtils.closeQuietly(bais);
            }
        }
        return null;
    }

    /**
     * Validates the DevOps or migration object license for the tracked object, using the ticket's
     * type, main landscape and organization, before the link is written. The link is stored as
     * attached at the current time under the tracked object's group id.
     */
    private void createTicketToTrackedObjectLink(Ticket ticket, TrackedObject trackedObject) {
        licenseService.validateDevOpsOrMigrationObjectLicense(
            Collections.singletonList(trackedObject),
            ticket.getTicketType(),
            ticket.getMainLandscapeId(),
            ticket.getOrganizationId(),
            true
        );
        TicketToTrackedObjectLink ticketToTrackedObjectLink = new TicketToTrackedObjectLink();
        ticketToTrackedObjectLink.setTicketId(ticket.getId());
        ticketToTrackedObjectLink.setTrackedObjectId(trackedObject.getId());
        ticketToTrackedObjectLink.setGroupId(trackedObject.getGroupId());
        ticketToTrackedObjectLink.setAttached(true);
        ticketToTrackedObjectLink.setAttachedAt(new Date());
        batchTicketMapper.insertTicketToTrackedObjectLink(ticketToTrackedObjectLink);
    }

    /**
     * Projects chosen message groups of the test case behind a test run into a new test case.
     * Blank ids are removed in place from the caller's list, which must be mutable. Matching
     * messages of the old test case are copied with their payloads into fresh groups. The new test
     * case gets a PROJECTION or UNKNOWN source of data and a title of Projection_, the current
     * time as yyyyMMddHHmmss, a bar and the old title.
     */
    private Map<String, TestCase> createTestCaseByMessageGroupIds(String organizationId,
                                                                  String userName,
                                                                  String testRunId,
                                                                  List<String> messageGroupIds,
                                                                  String testSuiteId,
                                                                  boolean batchMode) throws LicenseException {
        CollectionUtils.filter(messageGroupIds, messageGroupId -> StringUtils.isNotBlank(messageGroupId));
        if (CollectionUtils.isEmpty(messageGroupIds)) {
            throw new ApplicationException("List of message group ids shouldn't be empty");
        }

        // Both the run and its test case must exist; the run is looked up within the organization.
        TestRun testRun = testRunDao.getByIdAndOrganizationId(testRunId, organizationId, batchMode);
        Assert.notNull(testRun, "Test Run entity with id " + testRunId + " not found!");

        TestCase oldTestCase = testCaseDao.getById(testRun.getTestCaseId(), batchMode);
        Assert.notNull(oldTestCase, "Test case with id " + testRun.getTestCaseId() + " not found!");

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setGroupIds(messageGroupIds);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(oldTestCase.getId()));
        // Only messages of the old test case in the requested groups are taken, including messages
        // of both directions.
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);

        List<Message> preparedMessagesForBatchInsert = new ArrayList<>();
        copyMessages(messages, preparedMessagesForBatchInsert, organizationId, userName, batchMode);

        // A PROJECTION source is derived when the old test case has a source of data; otherwise an
        // UNKNOWN source is used.
        SourceOfData sourceOfData = Optional.ofNullable(oldTestCase.getDeserializedAdditionalData().getSourceOfData()).isPresent()
            ? createSourceOfDataFromProjection(oldTestCase.getDeserializedAdditionalData().getSourceOfData())
            : createUnknownSourceOfData();

        // The requested count equals the number of group ids, so every id must name a complete
        // group of the old test case; an unknown id makes the count check fail. Order numbers are
        // not validated here.
        return createTestCases(
            organizationId,
            userName,
            oldTestCase,
            preparedMessagesForBatchInsert,
            messageGroupIds.size(),
            testSuiteId,
            String.format("Projection_%s|%s", IrtUtils.getFormattedDate(new Date(), "yyyyMMddHHmmss"), oldTestCase.getTitle()),
            false,
            sourceOfData,
            batchMode
        );
    }

    /**
     * Loads the results of one test run and the inbound messages they answer. Results are grouped
     * by inbound message id, and the inbound messages are then fetched by those ids. Both results
     * stay null until invoke() runs.
     */
    private class FindResultGroupsAndInboundMessages {
        private String testRunId;
        private List<String> testRunResultIds;
        private String organizationId;
        private Map<String, List<TestRunResult>> resultGroups;
        private List<Message> inboundMessages;

        public FindResultGroupsAndInboundMessages(String testRunId, List<String> testRunResultIds, String organizationId) {
            this.testRunId = testRunId;
            this.testRunResultIds = testRunResultIds;
            this.organizationId = organizationId;
        }

        public Map<String, List<TestRunResult>> getResultGroups() {
            return resultGroups;
        }

        public List<Message> getInboundMessages() {
            return inboundMessages;
        }

        public FindResultGroupsAndInboundMessages invoke() {
            TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
            testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRunId));
            // Narrows to the given result ids only when the filter is non-empty; otherwise every
            // result of the run is taken.
            if (CollectionUtils.isNotEmpty(testRunResultIds)) {
                testRunResultSearchCriteria.setTestRunResultIds(testRunResultIds);
            }
            List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, true);

            resultGroups = new HashMap<>();
            Set<String> selectedInboundIds = new HashSet<>();
            for (TestRunResult testRunResult : testRunResults) {
                if (!resultGroups.containsKey(testRunResult.getInboundMessageId())) {
                    resultGroups.put(testRunResult.getInboundMessageId(), new ArrayList<>());
                }
                resultGroups.get(testRunResult.getInboundMessageId()).add(testRunResult);
                selectedInboundIds.add(testRunResult.getInboundMessageId());
            }

            MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
            messageSearchCriteria.setMessageIds(new ArrayList<>(selectedInboundIds));
            inboundMessages = messageDao.searchByCriteria(messageSearchCriteria, true);
            return this;
        }
    }

    private SourceOfData createUnknownSourceOfData() {
        return SourceOfData.builder()
            .lastChangeDate(new Date())
            .testCaseSourceDataType(TestCaseSourceDataType.UNKNOWN)
            .sourceOfDataFormattedDescription(OLD_DATE_DURING_SOURCE_OF_DATA_CREATION)
            .build();
    }

    /**
     * Copies messages and their payload blobs for a projection. Copies get one new group id per
     * source group id and one new outbound group id per source outbound group id, so the grouping
     * stays the same but no id is shared with the source. Example: inbound A with outbound B and C
     * of group g1 and outbound group o1 become three copies under one new group id, with B and C
     * under one new outbound id.
     */
    private void copyMessages(List<Message> messages,
                              List<Message> preparedMessagesForBatchInsert,
                              String organizationId,
                              String userName,
                              boolean batchMode
    ) throws LicenseException {

        Map<String, List<Message>> groupIdToMessagesMap = new HashMap<>();
        Map<String, List<Message>> outboundGroupIdToMessagesMap = new HashMap<>();
        for (Message message : messages) {

            Message newMessage = Message.copyMessage(message);
            newMessage.setTestCaseId(null);
            newMessage.setCreatedBy(userName);
            newMessage.setCreationDate(new Date());
            // copy payload of the source message
            BlobStoreEntry copiedPayload = BlobStoreEntry.copyBlobStoreEntry(
                blobStoreEntryDao.getByIdAndOrganizationId(newMessage.getPayloadId(), organizationId, batchMode)
            );
            copiedPayload.setCreatedBy(userName);
            batchBlobStoreEntryMapper.insert(copiedPayload);
            newMessage.setPayloadId(copiedPayload.getId());

            // Copies are collected by the source group id; the output list receives them group by
            // group, in HashMap order.
            groupIdToMessagesMap.computeIfAbsent(message.getGroupId(), k -> new ArrayList<>()).add(newMessage);

            // Outbound copies are also tracked per source outbound group, because that id is
            // renamed separately from the group id.
            if (Direction.OUTBOUND.equals(newMessage.getDirection())) {
                outboundGroupIdToMessagesMap.computeIfAbsent(
                    message.getOutboundGroupId(), k -> new ArrayList<>()).add(newMessage
                );
            }
        }

        for (Map.Entry<String, List<Message>> groupIdToMessages : groupIdToMessagesMap.entrySet()) {
            String newGroupId = UUID.randomUUID().toString();
            for (Message message : groupIdToMessages.getValue()) {
                message.setGroupId(newGroupId);
                preparedMessagesForBatchInsert.add(message);
            }
        }

        // Renaming changes the same objects already added to the output list, so the list sees the
        // new outbound group ids.
        for (
            Map.Entry<String, List<Message>> outboundGroupIdToMessages : outboundGroupIdToMessagesMap.entrySet()) {
            String newOutboundGroupId = UUID.randomUUID().toString();
            for (Message message : outboundGroupIdToMessages.getValue()) {
                message.setOutboundGroupId(newOutboundGroupId);
            }
        }
    }

    /**
     * RECORDING source dated at the recording request's creation, with no manually appended
     * messages.
     */
    private SourceOfData initSourceOfDataFromRecording(RecordingRequest recordingRequest) {
        return SourceOfData.builder()
            .hasManuallyAppendedMessages(false)
            .testCaseSourceDataType(TestCaseSourceDataType.RECORDING)
            .lastChangeDate(new Date())
            .creationDate(recordingRequest.getCreationDate())
            .build();
    }

    /**
     * The type depends only on archivePath: non-empty means MANUAL_UPLOAD_FROM_ARCHIVE, and null
     * or empty means MANUAL_UPLOAD.
     */
    private SourceOfData initSourceOfDataFromManualUpload(CreateTestcasesManuallyRequest createTestcasesManuallyRequest) {
        return SourceOfData.builder()
            .hasManuallyAppendedMessages(false)
            .testCaseSourceDataType(
                StringUtils.isNotEmpty(createTestcasesManuallyRequest.getArchivePath()) ?
                    TestCaseSourceDataType.MANUAL_UPLOAD_FROM_ARCHIVE :
                    TestCaseSourceDataType.MANUAL_UPLOAD
            )
            .lastChangeDate(new Date())
            .archivePath(createTestcasesManuallyRequest.getArchivePath())
            .build();
    }

    /**
     * ALERT source dated at the alert's creation, with no manually appended messages.
     */
    private SourceOfData initSourceOfDataFromAlert(Alert alert) {
        return SourceOfData.builder()
            .hasManuallyAppendedMessages(false)
            .creationDate(alert.getCreationDate())
            .testCaseSourceDataType(TestCaseSourceDataType.ALERT)
            .lastChangeDate(new Date())
            .build();
    }

    /**
     * Describes the merge by object name and agent system id, e.g. "Merged test cases for object X
     * (agent: Y)"; no dates are set on this source.
     */
    private SourceOfData createSourceOfDataFromMergedTestCases(String integrationObjectName, String agentSystemId) {
        String formattedTextOfSourceOfData = String.format("Merged test cases for object %s (agent: %s)", integrationObjectName, agentSystemId);

        return SourceOfData.builder()
            .hasManuallyAppendedMessages(false)
            .integrationObjectName(integrationObjectName)
            .testCaseSourceDataType(TestCaseSourceDataType.MERGING)
            .sourceOfDataFormattedDescription(formattedTextOfSourceOfData)
            .build();
    }

    /**
     * TESTING_RESULTS source dated at the test run's run date.
     */
    private SourceOfData initSourceOfDataFromTestRun(TestRun testRun) {
        return SourceOfData.builder()
            .hasManuallyAppendedMessages(false)
            .testCaseSourceDataType(TestCaseSourceDataType.TESTING_RESULTS)
            .lastChangeDate(new Date())
            .creationDate(testRun.getRunDate())
            .build();
    }

    /**
     * Copies deployed version, object name and creation date, and sets the type to PROJECTION. A
     * PROJECTION source must have a description. Any other source's description is simply
     * prefixed.
     */
    private SourceOfData createSourceOfDataFromProjection(SourceOfData sourceOfData) {
        SourceOfData sourceOfDataProjection = new SourceOfData();
        sourceOfDataProjection.setLastChangeDate(new Date());
        sourceOfDataProjection.setDeployedVersion(sourceOfData.getDeployedVersion());
        sourceOfDataProjection.setIntegrationObjectName(sourceOfData.getIntegrationObjectName());
        sourceOfDataProjection.setCreationDate(sourceOfData.getCreationDate());
        if (sourceOfData.getTestCaseSourceDataType().equals(TestCaseSourceDataType.PROJECTION)) {
            // The text after the first colon is reused, trimmed, so descriptions do not nest.
            // Example: "Projection of test case created from: Recording" becomes the same text
            // again, not a doubled prefix.
            String previousSourceOfDataState = sourceOfData.getSourceOfDataFormattedDescription().substring(sourceOfData.getSourceOfDataFormattedDescription().indexOf(":") + 1).trim();
            sourceOfDataProjection.setSourceOfDataFormattedDescription(SOURCE_OF_DATA_FROM_PROJECTION_TEMPLATE + previousSourceOfDataState);
        } else {
            sourceOfDataProjection.setSourceOfDataFormattedDescription(SOURCE_OF_DATA_FROM_PROJECTION_TEMPLATE + sourceOfData.getSourceOfDataFormattedDescription());
        }
        sourceOfDataProjection.setTestCaseSourceDataType(TestCaseSourceDataType.PROJECTION);
        return sourceOfDataProjection;
    }


}
