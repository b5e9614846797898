/*
 * Prepares an integration flow on the CPI tenant so that tests can run against it. The code
 * downloads the source iFlow model, refreshes its modification date and design version from its
 * package listing, and sorts its sender participants. When every sender is standard and the run
 * uses normal data, the source iFlow itself is the test target, and its runtime version is
 * recorded. Otherwise the code makes sure a companion package exists and that a copy of the iFlow
 * (named from the source name and the data source) is current and deployed, then copies the
 * test-run metadata back onto the source record. The results pass between methods through the
 * TestRunningData map on each CpiIntegrationObjectData, keyed by SourceOfDataForTestCaseRunning.
 */
package com.garravan.irt.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.testcaserunning.SourceOfDataForTestCaseRunning;
import com.garravan.irt.common.model.util.CpiIntegrationConstants;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.dao.CpiIntegrationObjectDataMapper;
import com.garravan.irt.hcp.integration.client.CpiClientsDecorator;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no per-call state beyond the configuration set in the constructor; each remote call builds
 * its own request context from the agent.
 */
@Service
public class CpiTestScenarioManagementService {

    private static final Logger log = LoggerFactory.getLogger(CpiTestScenarioManagementService.class);

    /**
     * Names the folder of a failed create or update dump at second precision; a "-update" or
     * "-create" suffix tells the two operations apart.
     */
    private static final FastDateFormat FAILED_REQUEST_DATE_FORMAT = FastDateFormat.getInstance("yyyyMMdd-HHmmss");

    /**
     * Used only when the sender list stored in the source record's additional data changes, to
     * persist that record.
     */
    private final CpiIntegrationObjectDataMapper batchCpiIntegrationObjectDataMapper;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final CpiClientsDecorator cpiClientsDecorator;
    private final IntegrationPackageClient integrationPackageClient;
    private final IntegrationContentClient integrationContentClient;
    /**
     * These three cloud-connector settings are copied into each IFlowModel built for a test copy.
     */
    private final String cloudConnectorUrl;
    private final String locationId;
    private final boolean onPremise;
    /**
     * This flag controls dumps only for failed updates; failed creates are always dumped to the
     * same root folder.
     */
    private final boolean logFailedRequestsOfTestIflowUpdate;
    private final Path pathToFailedRequestsOfTestIflowUpdate;

    /**
     * Property defaults: locationId is empty, onPremise is true, dumping is off, and the dump
     * folder is the relative path "failed-test-iflow-updates", resolved against the process
     * working directory.
     */
    public CpiTestScenarioManagementService(
        @Qualifier("batchCpiIntegrationObjectDataMapper") CpiIntegrationObjectDataMapper batchCpiIntegrationObjectDataMapper,
        RequestContextCreationService requestContextCreationService,
        CpiIntegrationFlowClient cpiIntegrationFlowClient,
        CpiClientsDecorator cpiClientsDecorator,
        IntegrationPackageClient integrationPackageClient,
        IntegrationContentClient integrationContentClient,
        @Value("${irt.cloud-connector.url}") String cloudConnectorUrl,
        @Value("${irt.cloud-connector.locationId:}") String locationId,
        @Value("${irt.cloud-connector.on-premise:true}") boolean onPremise,
        @Value("${irt.testing.cpi.log-failed-requests-of-test-iflow-update:false}") boolean logFailedRequestsOfTestIflowUpdate,
        @Value("${irt.testing.cpi.path-to-failed-requests-of-test-iflow-update:failed-test-iflow-updates}") String pathToFailedRequestsOfTestIflowUpdate) {
        this.batchCpiIntegrationObjectDataMapper = batchCpiIntegrationObjectDataMapper;
        this.requestContextCreationService = requestContextCreationService;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.cpiClientsDecorator = cpiClientsDecorator;
        this.integrationPackageClient = integrationPackageClient;
        this.integrationContentClient = integrationContentClient;
        this.cloudConnectorUrl = cloudConnectorUrl;
        this.locationId = locationId;
        this.onPremise = onPremise;
        this.logFailedRequestsOfTestIflowUpdate = logFailedRequestsOfTestIflowUpdate;
        // Converted to a Path once here, and later joined with package, iFlow and timestamp
        // segments.
        this.pathToFailedRequestsOfTestIflowUpdate = Paths.get(pathToFailedRequestsOfTestIflowUpdate);
    }

    /**
     * REQUIRES_NEW runs this in its own transaction, apart from any transaction of the caller. The
     * return value is either the source object itself (direct path) or the test copy's data, so
     * callers must handle both.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public CpiIntegrationObjectData checkAndUpdateIfNeedsTestIntegrationFlow(
        Agent agent,
        CpiIntegrationObjectData sourceIntegrationFlowData,
        SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning
    ) {
        log.debug(
            "#checkAndUpdateIfNeedsTestIntegrationFlow(Agent agent, CpiIntegrationObjectData sourceIntegrationFlowData, " +
                "SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning): {}, {}, {}",
            agent,
            sourceIntegrationFlowData,
            sourceOfDataForTestCaseRunning
        );
        try {
            // Must run first: the sender parse below reads the model bytes this step downloads and
            // stores on the source object.
            fillArtifactModel(agent, sourceIntegrationFlowData);

            // Refreshes the modification date before the test-copy check, which compares that
            // date, embedded in the description, with the copy's description.
            updateCpiIntegrationObjectData(agent, sourceIntegrationFlowData);

            // Both lists start empty and are filled by the parse call; each sender lands in
            // exactly one of them or the parse throws.
            List<SenderMetadata> standardTypesSenderMetadataList = new ArrayList<>();
            List<SenderMetadata> notStandardTypesSenderMetadataList = new ArrayList<>();
            parseAndCheckSenderSideInTheSourceIFlow(
                sourceIntegrationFlowData.getArtifactModel().getModelXml().getRight(),
                sourceIntegrationFlowData.getTechnicalName(),
                standardTypesSenderMetadataList,
                notStandardTypesSenderMetadataList
            );

            // The source iFlow is run directly only when no sender is non-standard and the data
            // source is RUN_WITH_NORMAL_DATA; any other data source, or a single non-standard
            // sender, sends the flow through a test copy.
            if (CollectionUtils.isEmpty(notStandardTypesSenderMetadataList)
                && SourceOfDataForTestCaseRunning.RUN_WITH_NORMAL_DATA.equals(sourceOfDataForTestCaseRunning)) {
                // The runtime version stays null when the source iFlow is not deployed.
                IntegrationContent integrationContent = integrationContentClient.getIntegrationRuntimeArtifactByName(
                    requestContextCreationService.createRequestContext(agent),
                    sourceIntegrationFlowData.getTechnicalName()
                );
                // Records the source's own technical name and package as the run target, together
                // with the design version refreshed above and the runtime version if deployed.
                sourceIntegrationFlowData.getTestRunningDataMap().put(
                    sourceOfDataForTestCaseRunning,
                    new CpiIntegrationObjectData.TestRunningData(
                        standardTypesSenderMetadataList,
                        sourceIntegrationFlowData.getTechnicalName(),
                        sourceIntegrationFlowData.getDeserializedAdditionalData().getPackageTechnicalName(),
                        null,
                        sourceIntegrationFlowData.getDeserializedAdditionalData().getDesignArtifactVersion(),
                        integrationContent != null ? integrationContent.getVersion() : null
                    )
                );
                // Returns the same object that was passed in, now carrying the new map entry.
                return sourceIntegrationFlowData;
            }

            log.debug("Internal test package and iFlow will be checked and updated for iFlow: {}", sourceIntegrationFlowData.getTechnicalName());
            // Finds or creates the companion package that holds the test copies for the source's
            // package.
            IntegrationPackage irtInternalTestPackage = getInternalTestPackage(agent, sourceIntegrationFlowData);
            CpiIntegrationObjectData internalCpiIntegrationObjectData = checkAndUpdateInternalTestIFlowState(
                agent,
                irtInternalTestPackage,
                sourceIntegrationFlowData,
                standardTypesSenderMetadataList,
                notStandardTypesSenderMetadataList,
                sourceOfDataForTestCaseRunning
            );

            // Copies the test copy's sender list, names and deploy task id onto the source record,
            // but the test copy's data is what is returned.
            enrichSourceIntegrationFlowData(agent, sourceIntegrationFlowData, internalCpiIntegrationObjectData, sourceOfDataForTestCaseRunning);
            return internalCpiIntegrationObjectData;
        } catch (Exception ex) {
            // Every failure, including ApplicationExceptions from nested methods, is wrapped
            // again, so the message prefixes the source title to the inner message.
            String errorMsg = String.format("Error occurred while checking and updating irt test scenario for iFlow %s: %s", sourceIntegrationFlowData.getTitle(), ex.getMessage());
            throw new ApplicationException(errorMsg, ex);
        }
    }

    /**
     * Sorts sender participants into two caller-supplied lists. Senders named with the
     * GarravanIrtSender prefix must be of a simple component type with a non-blank url, otherwise the
     * whole parse fails. Other senders count as standard only if the type is simple and they do
     * not use client-certificate authentication.
     */
    public void parseAndCheckSenderSideInTheSourceIFlow(
        byte[] bpmnModelXml,
        String iFlowTechnicalName,
        List<SenderMetadata> standardComponentTypeSenderMetadataList,
        List<SenderMetadata> notStandardComponentTypeSenderMetadataList
    ) {
        // Senders are appended in parser order and the lists are never cleared, so callers should
        // pass fresh empty lists. Example: a simple-type sender with client-certificate auth and a
        // name without the prefix goes to the non-standard list, while a prefixed sender of the
        // same kind is accepted as standard.
        List<SenderMetadata> senderMetadataList = IFlowModelParser.parseIFlow(bpmnModelXml, iFlowTechnicalName).getSenderMetadataList();
        for (SenderMetadata senderMetadata : senderMetadataList) {
            if (senderMetadata.getName().startsWith("GarravanIrtSender")) {
                if (IFlowModelParser.isComponentTypeSimple(senderMetadata.getComponentType())) {
                    // isBlank treats null, empty and whitespace-only urls alike.
                    if (StringUtils.isBlank(senderMetadata.getUrl())) {
                        throw new ApplicationException(
                            String.format(
                                "Irt Sender participant with component type '%s' was found but url is empty!",
                                senderMetadata.getComponentType()
                            )
                        );
                    }
                    standardComponentTypeSenderMetadataList.add(senderMetadata);
                } else {
                    throw new ApplicationException(
                        String.format(
                            "Irt Sender participant was found but component type is '%s'. Only SOAP, HTTPS, ProcessDirect, IDOC and JMS are allowed.",
                            senderMetadata.getComponentType()
                        )
                    );
                }
            } else {
                if (IFlowModelParser.isComponentTypeSimple(senderMetadata.getComponentType())
                    && !senderMetadata.isClientCertificateAuthType()
                ) {
                    standardComponentTypeSenderMetadataList.add(senderMetadata);
                } else {
                    notStandardComponentTypeSenderMetadataList.add(senderMetadata);
                }
            }
        }
    }

    /**
     * Replaces any existing artifact model on the given object with the bytes downloaded by
     * package external id and iFlow external id. The same method is reused for the test copy in
     * enrichSourceIntegrationFlowData.
     */
    private void fillArtifactModel(
        Agent agent,
        CpiIntegrationObjectData sourceIntegrationFlowData
    ) {
        sourceIntegrationFlowData.setArtifactModel(IFlowModel.create(
            sourceIntegrationFlowData.getTechnicalName(),
            cpiIntegrationFlowClient.downloadIFlow(
                requestContextCreationService.createRequestContext(agent),
                sourceIntegrationFlowData.getDeserializedAdditionalData().getPackageExternalId(),
                sourceIntegrationFlowData.getExternalId()
            )
        ));
    }

    /**
     * Looks the package up with a filter on the technical name derived from the source package.
     * One hit is returned, several are an error, and none leads to creation followed by the same
     * lookup again, so the returned object always comes from the tenant's listing.
     */
    private IntegrationPackage getInternalTestPackage(
        Agent agent,
        CpiIntegrationObjectData sourceIFlowData
    ) {
        List<IntegrationPackage> integrationPackagesSearchResult = integrationPackageClient.getIntegrationPackages(
            requestContextCreationService.createRequestContext(agent),
            String.format(
                "TechnicalName eq '%s'",
                CpiIntegrationConstants.buildIrtPackageTechnicalName(sourceIFlowData.getDeserializedAdditionalData().getPackageTechnicalName())
            )
        );
        if (integrationPackagesSearchResult.size() == 1) {
            return integrationPackagesSearchResult.get(0);
        }
        if (integrationPackagesSearchResult.size() > 1) {
            throw new ApplicationException(
                String.format(
                    "Unexpected state: %d integration packages were found by name %s.",
                    integrationPackagesSearchResult.size(),
                    sourceIFlowData.getDeserializedAdditionalData().getPackageTechnicalName()
                )
            );
        }

        // The new package carries derived technical and display names, a fixed vendor and version
        // "1.0", and a description naming the source package.
        CreateOrUpdatePackageRequest createPackageRequest = new CreateOrUpdatePackageRequest();
        createPackageRequest.setTechnicalName(CpiIntegrationConstants.buildIrtPackageTechnicalName(sourceIFlowData.getDeserializedAdditionalData().getPackageTechnicalName()));
        createPackageRequest.setDisplayName(CpiIntegrationConstants.buildIrtPackageDisplayName(sourceIFlowData.getPackageName()));
        createPackageRequest.setShortDescription(
            String.format(
                "Package contains copies of agent objects of the package %s with the replaced sender integration",
                sourceIFlowData.getDeserializedAdditionalData().getPackageTechnicalName()
            )
        );
        createPackageRequest.setVendor("Garravan");
        createPackageRequest.setVersion("1.0");

        integrationPackageClient.createIntegrationPackage(
            requestContextCreationService.createRequestContext(agent),
            createPackageRequest
        );

        return getInternalTestPackage(agent, sourceIFlowData);
    }

    /**
     * Makes sure the source record knows the test copy's sender list and task id. The list is
     * taken from the copy's own map entry, or parsed from the copy's downloaded model when neither
     * that entry nor the source's stored additional data has one, and it is persisted when it
     * differs from what is stored.
     */
    private void enrichSourceIntegrationFlowData(
        Agent agent,
        CpiIntegrationObjectData sourceIntegrationFlowData,
        CpiIntegrationObjectData internalCpiIntegrationObjectData,
        SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning
    ) {
        // The sender list stored earlier for this test copy's name; null when nothing has been
        // stored yet.
        List<SenderMetadata> senderMetadataList = sourceIntegrationFlowData.getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList().get(internalCpiIntegrationObjectData.getTechnicalName());
        CpiIntegrationObjectData.TestRunningData internalCpiIntegrationObjectTestRunningData = internalCpiIntegrationObjectData.getTestRunningDataMap().computeIfAbsent(
            sourceOfDataForTestCaseRunning,
            k -> new CpiIntegrationObjectData.TestRunningData()
        );
        // Downloads and parses the test copy only as a last resort, when no sender list is known
        // from either place.
        if (CollectionUtils.isEmpty(internalCpiIntegrationObjectTestRunningData.getSenderMetadataList()) && CollectionUtils.isEmpty(senderMetadataList)) {
            fillArtifactModel(agent, internalCpiIntegrationObjectData);
            List<SenderMetadata> internalCpiIntegrationObjectSenderMetadataList = IFlowModelParser.parseIFlow(
                internalCpiIntegrationObjectData.getArtifactModel().getModelXml().getRight(),
                internalCpiIntegrationObjectData.getTechnicalName()
            ).getSenderMetadataList();

            internalCpiIntegrationObjectTestRunningData.setSenderMetadataList(
                internalCpiIntegrationObjectSenderMetadataList
            );
        }

        // ListUtils.isEqualList is false when only one side is null or the sizes differ. Example:
        // nothing stored (null) and two parsed senders means the map entry is overwritten, the
        // additional data is re-serialized and the row is updated through the batch mapper.
        if (CollectionUtils.isNotEmpty(internalCpiIntegrationObjectTestRunningData.getSenderMetadataList()) && !ListUtils.isEqualList(senderMetadataList, internalCpiIntegrationObjectTestRunningData.getSenderMetadataList())) {
            sourceIntegrationFlowData.getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList().put(
                internalCpiIntegrationObjectData.getTechnicalName(),
                internalCpiIntegrationObjectTestRunningData.getSenderMetadataList()
            );
            // Serialization has to happen before the update so that the mapper writes the changed
            // map.
            sourceIntegrationFlowData.serializeAdditionalData();
            batchCpiIntegrationObjectDataMapper.update(sourceIntegrationFlowData);
        }
        // The source's entry for this data source is created if absent, then overwritten field by
        // field with the test copy's details.
        CpiIntegrationObjectData.TestRunningData sourceTestRunningData = sourceIntegrationFlowData.getTestRunningDataMap().computeIfAbsent(
            sourceOfDataForTestCaseRunning,
            k -> new CpiIntegrationObjectData.TestRunningData()
        );
        // Read back from the additional-data map, so the value is whatever was stored for the test
        // copy's name, possibly null.
        sourceTestRunningData.setSenderMetadataList(sourceIntegrationFlowData.getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList().get(
            internalCpiIntegrationObjectData.getTechnicalName()
        ));
        sourceTestRunningData.setTestIFlowTechnicalName(internalCpiIntegrationObjectData.getTechnicalName());
        sourceTestRunningData.setTestIFlowPackageTechnicalName(
            internalCpiIntegrationObjectData.getDeserializedAdditionalData().getPackageTechnicalName()
        );
        // The task id comes from the test copy's entry, which is set when
        // checkAndUpdateInternalTestIFlowState deploys.
        sourceTestRunningData.setTaskId(
            internalCpiIntegrationObjectTestRunningData.getTaskId()
        );
    }

    /**
     * Lists the iFlows of the companion package and returns the first one whose technical name
     * exactly matches the name built from the source name and data source, or null when none
     * matches.
     */
    private CpiIntegrationObjectData getInternalTestIFlowData(
        Agent agent,
        IntegrationPackage irtInternalTestPackage,
        CpiIntegrationObjectData sourceIFlowData,
        SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning
    ) {
        List<CpiIntegrationObjectData> integrationFlowsOfTestPackage = cpiClientsDecorator.getIFlowsByPackage(
            agent,
            irtInternalTestPackage.getTechnicalName(),
            irtInternalTestPackage.getDisplayedName(),
            irtInternalTestPackage.getExternalId()
        );
        CpiIntegrationObjectData irtInternalTestIFlow = null;
        String irtInternalTestIFlowTechnicalName = CpiIntegrationConstants.buildIrtTestObjectName(sourceIFlowData.getTechnicalName(), sourceOfDataForTestCaseRunning);
        for (CpiIntegrationObjectData iFlow : integrationFlowsOfTestPackage) {
            if (iFlow.getTechnicalName().equals(irtInternalTestIFlowTechnicalName)) {
                irtInternalTestIFlow = iFlow;
                break;
            }
        }
        if (irtInternalTestIFlow != null) {
            return irtInternalTestIFlow;
        }
        return null;
    }

    /**
     * Finds the source iFlow in its package listing by exact technical name and copies the
     * modification date and design version onto the in-memory object; when it is not listed, both
     * are left unchanged. Nothing is persisted here.
     */
    private void updateCpiIntegrationObjectData(
        Agent agent,
        CpiIntegrationObjectData sourceIFlowData
    ) {
        List<CpiIntegrationObjectData> integrationFlowsOfSourcePackage = cpiClientsDecorator.getIFlowsByPackage(
            agent,
            sourceIFlowData.getDeserializedAdditionalData().getPackageTechnicalName(),
            sourceIFlowData.getPackageName(),
            sourceIFlowData.getDeserializedAdditionalData().getPackageExternalId()
        );
        integrationFlowsOfSourcePackage.stream()
                                       .filter(integrationFlowOfSourcePackage -> integrationFlowOfSourcePackage.getTechnicalName().equals(sourceIFlowData.getTechnicalName()))
                                       .findFirst()
                                       .ifPresent(integrationFlowOfSourcePackage -> {
                                           sourceIFlowData.setModificationDate(integrationFlowOfSourcePackage.getModificationDate());
                                           sourceIFlowData.getDeserializedAdditionalData().setDesignArtifactVersion(integrationFlowOfSourcePackage.getVersion());
                                       });
    }

    /**
     * Decides between three outcomes: reuse an up-to-date, running test copy; redeploy an
     * up-to-date copy that is not running; or create or update the copy from the source model and
     * then deploy it. Every failure is rethrown as an ApplicationException naming the source
     * title.
     */
    private CpiIntegrationObjectData checkAndUpdateInternalTestIFlowState(
        Agent agent,
        IntegrationPackage irtInternalTestPackage,
        CpiIntegrationObjectData sourceIFlowData,
        List<SenderMetadata> standardComponentTypeInitialSenderMetadataList,
        List<SenderMetadata> notStandardComponentTypeInitialSenderMetadataList,
        SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning
    ) {
        log.debug(
            "#checkAndUpdateInternalTestIFlowState(Agent agent, IntegrationPackage irtInternalTestPackage, CpiIntegrationObjectData " +
                "sourceIFlowData, SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning): {}, {}, {}, {}",
            agent,
            irtInternalTestPackage,
            sourceIFlowData,
            sourceOfDataForTestCaseRunning
        );

        // Null means no copy exists yet, which leads to the create branch below.
        CpiIntegrationObjectData irtInternalTestIFlowData = getInternalTestIFlowData(
            agent,
            irtInternalTestPackage,
            sourceIFlowData,
            sourceOfDataForTestCaseRunning
        );
        try {
            // A new formatter on each call, at second precision and in day/month/year order; the
            // same string must be produced on later calls for the equality check to hold.
            FastDateFormat dateFormatter = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");
            // A source that has never been modified falls back to its creation date.
            Date sourceIFlowLastModificationDate = sourceIFlowData.getModificationDate() != null ? sourceIFlowData.getModificationDate() : sourceIFlowData.getCreationDate();
            String internalTestIFlowDescription = "Source integration flow modification date: " + dateFormatter.format(sourceIFlowLastModificationDate);
            String internalTestIFlowName = CpiIntegrationConstants.buildIrtTestObjectName(sourceIFlowData.getTechnicalName(), sourceOfDataForTestCaseRunning);

            // The description holds the source modification date, so an equal description means the test iFlow is up to date
            if (irtInternalTestIFlowData != null && irtInternalTestIFlowData.getDescription().equals(internalTestIFlowDescription)) {
                // The copy's design is current, so only its runtime state decides whether a deploy
                // is needed.
                IntegrationContent deployedArtifact = integrationContentClient.getIntegrationRuntimeArtifactByName(
                    requestContextCreationService.createRequestContext(agent),
                    irtInternalTestIFlowData.getTechnicalName()
                );
                if (Optional.ofNullable(deployedArtifact).isPresent()) {
                    CpiIntegrationObjectData finalIrtInternalTestIFlowData = irtInternalTestIFlowData;
                    // computeIfAbsent keeps any entry already present for this data source and
                    // only adds the versions when none exists.
                    sourceIFlowData.getTestRunningDataMap().computeIfAbsent(
                        sourceOfDataForTestCaseRunning,
                        testCaseRunning -> CpiIntegrationObjectData.TestRunningData.builder()
                                                                                   .designArtifactVersion(finalIrtInternalTestIFlowData.getVersion())
                                                                                   .runtimeArtifactVersion(deployedArtifact.getVersion())
                                                                                   .build()
                    );
                    // A copy that is started or starting is returned without redeploying; any
                    // other status, or no runtime artifact at all, falls through to a deploy of
                    // the existing design.
                    if (deployedArtifact.getStatus().equals("STARTED") || deployedArtifact.getStatus().equals("STARTING")) {
                        return irtInternalTestIFlowData;
                    }
                }
                // The deploy task id is stored on the copy's entry, where
                // enrichSourceIntegrationFlowData reads it.
                CpiIntegrationObjectData.TestRunningData testRunningData = irtInternalTestIFlowData.getTestRunningDataMap().computeIfAbsent(
                    sourceOfDataForTestCaseRunning,
                    k -> new CpiIntegrationObjectData.TestRunningData()
                );
                String taskId = cpiIntegrationFlowClient.deployIFlow(
                    requestContextCreationService.createRequestContext(agent),
                    irtInternalTestPackage.getExternalId(),
                    irtInternalTestIFlowData.getExternalId(),
                    irtInternalTestIFlowData.getTechnicalName()
                );
                testRunningData.setTaskId(taskId);
                return irtInternalTestIFlowData;
            }

            // Reached when no copy exists or its description holds an older date; the model is
            // rebuilt from the source and both sender lists.
            IFlowModel iFlowModel = IFlowModel.create(
                sourceIFlowData,
                standardComponentTypeInitialSenderMetadataList,
                notStandardComponentTypeInitialSenderMetadataList
            );
            iFlowModel.setCloudConnectorUrl(cloudConnectorUrl);
            iFlowModel.setLocationId(locationId);
            iFlowModel.setOnPremise(onPremise);

            // Derives the copy's bundled model from the source model, using the test name built
            // above.
            IFlowModel irtInternalTestIFlowModel = IFlowModelParser.replacePartsOfIFlowIfNeeds(
                iFlowModel,
                new IFlowModelParser.IFlowModelReplacementParameters(
                    true,
                    iFlowModel.getTechnicalName(),
                    internalTestIFlowName,
                    internalTestIFlowName,
                    sourceOfDataForTestCaseRunning,
                    false,
                    false,
                    null,
                    null,
                    null
                )
            );
            // An existing copy is updated in place under its external id; the new description
            // makes the next call treat it as current.
            if (irtInternalTestIFlowData != null) {
                UpdateIFlowRequest updateIFlowRequest = UpdateIFlowRequest.builder()
                                                                          .id(irtInternalTestIFlowData.getExternalId())
                                                                          .name(internalTestIFlowName)
                                                                          .description(internalTestIFlowDescription)
                                                                          .packageExternalId(irtInternalTestPackage.getExternalId())
                                                                          .packageTechnicalName(irtInternalTestPackage.getTechnicalName())
                                                                          .bundledModel(irtInternalTestIFlowModel.getBundledModel())
                                                                          .build();

                try {
                    cpiIntegrationFlowClient.updateIFlow(
                        requestContextCreationService.createRequestContext(agent),
                        updateIFlowRequest
                    );
                } catch (Exception ex) {
                    // Dump failures are only logged, so the original update error is still
                    // rethrown below.
                    if (logFailedRequestsOfTestIflowUpdate) {
                        try {
                            // The dump folder is root/packageName/testName/timestamp-update,
                            // holding the request as JSON and the bundled model as a zip.
                            // FileUtils creates any missing parent folders.
                            Path failedRequestLogPath = Paths.get(
                                pathToFailedRequestsOfTestIflowUpdate.toString(),
                                irtInternalTestPackage.getTechnicalName(),
                                internalTestIFlowName,
                                FAILED_REQUEST_DATE_FORMAT.format(new Date()) + "-update"
                            );

                            FileUtils.writeStringToFile(
                                Paths.get(failedRequestLogPath.toString(), "request-metadata.json").toFile(),
                                new ObjectMapper().writeValueAsString(updateIFlowRequest),
                                StandardCharsets.UTF_8
                            );

                            FileUtils.writeByteArrayToFile(
                                Paths.get(failedRequestLogPath.toString(), "bundled-model.zip").toFile(),
                                irtInternalTestIFlowModel.getBundledModel()
                            );
                        } catch (Exception innerEx) {
                            log.error("Couldn't log failed internal iflow update request", innerEx);
                        }
                    }

                    throw ex;
                }
            } else {
                // A new copy uses the test name as both its id and its name.
                CreateIFlowRequest createIFlowRequest = CreateIFlowRequest.builder()
                                                                          .id(internalTestIFlowName)
                                                                          .name(internalTestIFlowName)
                                                                          .description(internalTestIFlowDescription)
                                                                          .packageExternalId(irtInternalTestPackage.getExternalId())
                                                                          .packageTechnicalName(irtInternalTestPackage.getTechnicalName())
                                                                          .bundledModel(irtInternalTestIFlowModel.getBundledModel())
                                                                          .build();

                try {
                    cpiIntegrationFlowClient.createIFlow(
                        requestContextCreationService.createRequestContext(agent),
                        createIFlowRequest
                    );
                } catch (Exception ex) {
                    // Unlike the update branch, the dump is written without checking the logging
                    // flag.
                    try {
                        Path failedRequestLogPath = Paths.get(
                            pathToFailedRequestsOfTestIflowUpdate.toString(),
                            irtInternalTestPackage.getTechnicalName(),
                            internalTestIFlowName,
                            FAILED_REQUEST_DATE_FORMAT.format(new Date()) + "-create"
                        );

                        FileUtils.writeStringToFile(
                            Paths.get(failedRequestLogPath.toString(), "request-metadata.json").toFile(),
                            new ObjectMapper().writeValueAsString(createIFlowRequest),
                            StandardCharsets.UTF_8
                        );

                        FileUtils.writeByteArrayToFile(
                            Paths.get(failedRequestLogPath.toString(), "bundled-model.zip").toFile(),
                            irtInternalTestIFlowModel.getBundledModel()
                        );
                    } catch (Exception innerEx) {
                        log.error("Couldn't log failed internal iflow create request", innerEx);
                    }

                    throw ex;
                }
            }
            // The listing is read again so that the returned object reflects the tenant's state
            // after the upload.
            irtInternalTestIFlowData = getInternalTestIFlowData(
                agent,
                irtInternalTestPackage,
                sourceIFlowData,
                sourceOfDataForTestCaseRunning
            );
            if (irtInternalTestIFlowData != null) {
                CpiIntegrationObjectData.TestRunningData testRunningData = irtInternalTestIFlowData.getTestRunningDataMap().computeIfAbsent(
                    sourceOfDataForTestCaseRunning,
                    k -> new CpiIntegrationObjectData.TestRunningData()
                );
                // Stores the sender list held by the rebuilt model, which
                // enrichSourceIntegrationFlowData then prefers over parsing the copy.
                testRunningData.setSenderMetadataList(
                    iFlowModel.getSenderMetadataList()
                );
                // Every successful create or update is followed by a deploy, and its task id is
                // kept on the copy's entry.
                String taskId = cpiIntegrationFlowClient.deployIFlow(
                    requestContextCreationService.createRequestContext(agent),
                    irtInternalTestPackage.getExternalId(),
                    irtInternalTestIFlowData.getExternalId(),
                    irtInternalTestIFlowData.getTechnicalName()
                );
                testRunningData.setTaskId(taskId);
                return irtInternalTestIFlowData;
            } else {
                // The upload call returned, but the copy is still missing from the package
                // listing.
                throw new ApplicationException("Couldn't find test integration flow " + internalTestIFlowName + ".");
            }
        } catch (Exception ex) {
            // This wrapper is wrapped again by the caller. Example: a missing copy yields "Error
            // occurred while checking and updating irt test scenario for iFlow T: Error occurred
            // while checking and updating internal test integration flow for source integration
            // flow  T: Couldn't find test integration flow N.".
            throw new ApplicationException(
                String.format(
                    "Error occurred while checking and updating internal test integration flow for source integration flow  %s: %s",
                    sourceIFlowData.getTitle(),
                    ex.getMessage()
                ),
                ex
            );
        }
    }
}
