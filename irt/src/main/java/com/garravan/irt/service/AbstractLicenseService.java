/*
 * Enforces product and object licenses for one organization at a time, throwing an exception
 * whenever an action is not covered. Product checks load the organization's ProductLicense through
 * LicensePersistenceService and verify its signature with the RSA public key and salt that the
 * subclass supplies. They then compare a requested count against a limit, or the current time
 * against one or two end dates. Object checks first turn test cases, integration objects or
 * tracked objects into candidate tracked objects, sometimes via hierarchy or landscape lookups.
 * Each candidate's ObjectLicense is fetched by agent system id and a SHA-256 hash of the object
 * name, and every gap is gathered into MissingObjectLicenseItems carried by one
 * ObjectLicenseException.
 */
package com.garravan.irt.service;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.Utils;
import com.garravan.irt.changetracking.TrackedObjectsHierarchyService;
import com.garravan.irt.changetracking.TrackedObjectsLookupAcrossLandscapeService;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.ConsumerSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.license.MissingObjectLicenseData;
import com.garravan.irt.common.dto.license.MissingObjectLicenseItem;
import com.garravan.irt.common.dto.request.LookupTrackedObjectsAcrossLandscapeRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.exception.ObjectLicenseException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.DeploymentType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.LicenseValidationType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.ConsumerDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.license.ObjectLicense;
import com.garravan.irt.license.ProductLicense;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract base that leaves the license salt, the encoded public key and the deployment mode to
 * subclasses; every signature check in the class uses the first two of these, and only the
 * deployment-type check uses the third.
 */
public abstract class AbstractLicenseService implements LicenseService {

    private static final Logger log = LoggerFactory.getLogger(AbstractLicenseService.class);

    /**
     * Types that carry their own object license: a source object of one of these types is checked
     * directly, and the hierarchy search for any other object is given this list when looking for
     * license-bearing descendants.
     */
    private static final List<TrackedObjectType> LICENSED_OBJECT_TYPES = Arrays.asList(
        TrackedObjectType.ICO,
        TrackedObjectType.RECEIVER_DETERMINATION,
        TrackedObjectType.CPI_IFLOW,
        TrackedObjectType.API_PROXY
    );
    /**
     * A mutable ArrayList rather than Arrays.asList because the static block appends several type
     * groups after the literal list; only contains() is used on it, so duplicates across groups
     * are harmless.
     */
    private static final List<TrackedObjectType> NOT_LICENSED_OBJECT_TYPES = new ArrayList<>();

    static {
        // Meeting any of these types while resolving a source object drops that whole source
        // object from the DevOps/migration check without reporting it as missing.
        NOT_LICENSED_OBJECT_TYPES.addAll(Arrays.asList(
            TrackedObjectType.PARTY,
            TrackedObjectType.COMPONENT,
            TrackedObjectType.SYSTEM,
            TrackedObjectType.IMPORTED_ARCHIVE,
            TrackedObjectType.ARCHIVE_PROGRAM,
            TrackedObjectType.RFC_MESSAGE,
            TrackedObjectType.OPERATION,
            TrackedObjectType.DATA_TYPE,
            TrackedObjectType.PACKAGE,
            TrackedObjectType.VALUE_MAPPING,
            TrackedObjectType.SCRIPT_COLLECTION,
            TrackedObjectType.CPI_MESSAGE_MAPPING,
            TrackedObjectType.CPI_FUNCTION_LIBRARIES,
            TrackedObjectType.KEY_VALUE_MAP,
            TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP
        ));
        NOT_LICENSED_OBJECT_TYPES.addAll(TrackedObjectType.getPartnerDirectoryObjectTypes());
        NOT_LICENSED_OBJECT_TYPES.addAll(TrackedObjectType.getSecurityContentObjectTypes());
        NOT_LICENSED_OBJECT_TYPES.addAll(TrackedObjectType.getCpiResourceTypes());
        NOT_LICENSED_OBJECT_TYPES.addAll(TrackedObjectType.getApiManagementResourceObjectTypes());
        NOT_LICENSED_OBJECT_TYPES.addAll(TrackedObjectType.getIrtRegistryObjectTypes());
    }

    /**
     * Null when getPublicKey() returns null; it is then handed to every validateLicenseKey call,
     * so signature checks depend on how those classes treat a null key.
     */
    private final transient PublicKey publicKey;
    private final TrackedObjectDao trackedObjectDao;
    private final ConsumerDao consumerDao;
    private final AgentDao agentDao;
    private final LicensePersistenceService licensePersistenceService;
    private final TrackedObjectsHierarchyService trackedObjectsHierarchyService;
    private final IntegrationObjectService integrationObjectService;
    private final LandscapeSearchService landscapeSearchService;
    /**
     * Field-injected, so it is assigned only after the constructor finishes and must not be used
     * from it; only the landscape-aware testing path and the binary-landscape DevOps/migration
     * path use it.
     */
    @Autowired
    private TrackedObjectsLookupAcrossLandscapeService trackedObjectsLookupAcrossLandscapeService;

    /**
     * Stores the collaborators and decodes the public key once; the checked exceptions from
     * KeyFactory and key decoding are declared as a plain Exception.
     */
    public AbstractLicenseService(
        TrackedObjectDao trackedObjectDao,
        ConsumerDao consumerDao,
        AgentDao agentDao,
        LicensePersistenceService licensePersistenceService,
        TrackedObjectsHierarchyService trackedObjectsHierarchyService,
        IntegrationObjectService integrationObjectService,
        LandscapeSearchService landscapeSearchService
    ) throws Exception {
        this.consumerDao = consumerDao;
        this.agentDao = agentDao;
        this.licensePersistenceService = licensePersistenceService;
        this.trackedObjectDao = trackedObjectDao;
        this.trackedObjectsHierarchyService = trackedObjectsHierarchyService;
        this.integrationObjectService = integrationObjectService;
        this.landscapeSearchService = landscapeSearchService;
        // The subclass supplies a Base64 X.509 RSA public key or none (null), in which case every
        // license key check fails; a malformed key makes construction fail with an exception.
        KeyFactory kf = KeyFactory.getInstance("RSA");
        // getPublicKey() is an overridable method called from this superclass constructor, so the
        // subclass override runs before the subclass's own fields are initialized and must not
        // rely on them.
        String encodedPublicKey = getPublicKey();
        this.publicKey = encodedPublicKey == null ? null : kf.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encodedPublicKey)));
    }
    
    /**
     * Returns false instead of throwing, stopping at the first failure: the product license
     * signature is checked first, then each object license in order, all with the same key and
     * salt; an empty object license list leaves only the product check.
     */
    @Override
    public boolean validateLicense(IrtLicense irtLicense) {
        log.debug("#validateLicense(IrtLicense irtLicense)");
        if (!irtLicense.getProductLicense().validateLicenseKey(publicKey, getLicenseSalt())) {
            return false;
        }

        for (ObjectLicense objectLicense: irtLicense.getProductLicense().getObjectLicenses()) {
            if (!objectLicense.validateLicenseKey(publicKey, getLicenseSalt())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs three checks in order: signature, then a cloud license on an on-premise install, then
     * an on-premise license on a cloud install. A null license skips all three, so callers that
     * read limits afterwards need getProductLicense to return an object.
     */
    public void validateLicenseAndThrowExceptionIfNotValid(ProductLicense productLicense) {
        if (productLicense != null && !productLicense.validateLicenseKey(publicKey, getLicenseSalt())) {
            throw new LicenseException("Product license is not valid");
        }
        if (productLicense != null && productLicense.getDeploymentType().equals(DeploymentType.CLOUD) && this.isOnPremise()) {
            throw new LicenseException("Cloud license can't be used in the on-premise version");
        }
        if (productLicense != null && productLicense.getDeploymentType().equals(DeploymentType.ON_PREMISE) && !this.isOnPremise()) {
            throw new LicenseException("On-premise license can't be used in the cloud version");
        }
    }

    /**
     * newNumberOfAgents is the total after the planned creation, not the number being added; the
     * comparison is strict, so with a limit of 5 a total of 5 passes and 6 throws.
     */
    @Override
    public void validateNumberOfAgents(int newNumberOfAgents, String organizationId, boolean batchMode) {
        ProductLicense productLicense = licensePersistenceService.getProductLicense(organizationId, batchMode);
        validateLicenseAndThrowExceptionIfNotValid(productLicense);
        // -1 means unlimited
        if (productLicense.getMaxNumberOfAgents() == -1) {
            return;
        }
        if (newNumberOfAgents > productLicense.getMaxNumberOfAgents()) {
            throw new LicenseException(
                String.format(
                    "Total number of agents after agent creation: %d.\nThere are only %d agents " + 
                    "are available in the current license. Go to https://vendor.example/pricing to learn how to purchase new.",
                    newNumberOfAgents, productLicense.getMaxNumberOfAgents()
                )
            );
        }
    }

    /**
     * Unlike the agent limit, -1 has no special meaning here; the total is compared directly with
     * the git-integration limit, so with a limit of 2 a total of 2 passes and 3 throws.
     */
    @Override
    public void validateNumberOfAgentsWithGitIntegration(int newNumberOfAgentsWithGitIntegration, String organizationId, boolean batchMode) {
        ProductLicense productLicense = licensePersistenceService.getProductLicense(organizationId, batchMode);
        validateLicenseAndThrowExceptionIfNotValid(productLicense);

        if (newNumberOfAgentsWithGitIntegration > productLicense.getMaxNumberOfSystemsWithGitIntegration()) {
            throw new LicenseException(
                String.format(
                    "Total number of agents with enabled git integration after agent creation: %d." +
                    "\nThere are only %d agents with git integration are available in the current license. " +
                    "Go to https://vendor.example/pricing to learn how to purchase new.",
                    newNumberOfAgentsWithGitIntegration,
                    productLicense.getMaxNumberOfSystemsWithGitIntegration()
                )
            );
        }
    }

    /**
     * Counts the distinct agents that have at least one consumer and checks that count as the
     * number of monitored systems. For example, consumers on agents A, A and B give a count of 2.
     */
    @Override
    public void validateNumberOfSystemsForMonitoring(String organizationId, boolean batchMode) {
        ConsumerSearchCriteria consumerSearchCriteria = new ConsumerSearchCriteria(organizationId);
        List<Consumer> consumers = consumerDao.searchByCriteria(consumerSearchCriteria, batchMode);
        Set<String> agentIdsHavingConsumers = Utils.getValuesSet(consumers, Consumer::getAgentId);
        int countOfAgentsHavingConsumers = agentIdsHavingConsumers.size();
        validateNumberOfSystemsForMonitoring(countOfAgentsHavingConsumers, organizationId, batchMode);
    }

    /**
     * Strict comparison with no unlimited marker: with a limit of 3, a count of 3 passes and 4
     * throws.
     */
    @Override
    public void validateNumberOfSystemsForMonitoring(int systemsForMonitoringCount, String organizationId, boolean batchMode) {
        ProductLicense productLicense = licensePersistenceService.getProductLicense(organizationId, batchMode);
        validateLicenseAndThrowExceptionIfNotValid(productLicense);
        if (systemsForMonitoringCount > productLicense.getMaxNumberOfSystemsForMonitoring()) {
            throw new LicenseException(
                String.format(
                    "Total number of monitored systems: %d.\nThere are only %d monitored systems " +
                    "are available in the current license. Go to https://vendor.example/pricing to learn how to purchase new.",
                    systemsForMonitoringCount,
                    productLicense.getMaxNumberOfSystemsForMonitoring()
                )
            );
        }
    }

    /**
     * The ticket type selects which limit applies. Any type other than MIGRATION or DEVELOPMENT,
     * including null, raises ApplicationException, and that check comes after the license validity
     * check. A limit of -1 returns early; otherwise, with a limit of 10, a total of 10 passes and
     * 11 throws.
     */
    public void validateNumberOfTickets(int newNumberOfTickets, TicketType ticketType, String organizationId, boolean batchMode) {
        ProductLicense productLicense = licensePersistenceService.getProductLicense(organizationId, batchMode);
        validateLicenseAndThrowExceptionIfNotValid(productLicense);
        int ticketsCount;
        if (TicketType.MIGRATION.equals(ticketType)) {
            ticketsCount = productLicense.getMaxNumberOfMigrationTickets();
        } else if (TicketType.DEVELOPMENT.equals(ticketType)) {
            ticketsCount = productLicense.getMaxNumberOfDevelopmentTickets();
        } else {
            throw new ApplicationException(String.format("Approve Ticket Creation doesn't work for %s Ticket type", ticketType));
        }
        // -1 means unlimited
        if (ticketsCount == -1) {
            return;
        }
        if (newNumberOfTickets > ticketsCount) {
            throw new LicenseException(
                String.format(
                    "License validation failed. Total number of %s tickets: %d.\nThere are only %d tickets are available in the current license. " +
                    "Go to https://vendor.example/pricing to learn how to purchase new.",
                    ticketType, newNumberOfTickets, ticketsCount
                )
            );
        }
    }

    /**
     * Passes only while the testing end date is set and not yet passed; validateDate builds the
     * failure message.
     */
    @Override
    public void validateTestingLicenseEndDate(String organizationId, boolean batchMode) {
        ProductLicense productLicense = licensePersistenceService.getProductLicense(organizationId, batchMode);
        validateLicenseAndThrowExceptionIfNotValid(productLicense);
        Date currentDate = new Date();
        validateDate(productLicense.getTestingLicenseEndDate(), currentDate, "Testing License End Date");
    }

    /**
     * Accepts either license, so the effective end date is the later of the two non-null dates.
     */
    @Override
    public void validateTestingOrPiToCpiMigrationLicenseEndDate(String organizationId, boolean batchMode) {
        ProductLicense productLicense = licensePersistenceService.getProductLicense(organizationId, batchMode);
        validateLicenseAndThrowExceptionIfNotValid(productLicense);
        Date testingLicenseEndDate = productLicense.getTestingLicenseEndDate();
        Date piToCpiMigrationLicenseEndDate = productLicense.getPiToCpiMigrationLicenseEndDate();
        Date currentDate = new Date();

        // Choosing the end date: if only one date is set, that one is used. If both are set, the
        // later wins, so a testing end on day 10 and a migration end on day 40 give day 40. If
        // neither is set, licenseEndDate stays null and validation fails.
        Date licenseEndDate = testingLicenseEndDate;
        if (piToCpiMigrationLicenseEndDate != null && 
            (licenseEndDate == null || piToCpiMigrationLicenseEndDate.after(licenseEndDate))) {
            licenseEndDate = piToCpiMigrationLicenseEndDate;
        }

        // if current date is before license end date, validation is passed
        if (licenseEndDate == null || currentDate.after(licenseEndDate)) {
            // The message shows both dates even though only the later one decided the result, and
            // prints "not defined" for a missing date.
            FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");
            String testingLicenseEndDateString = testingLicenseEndDate != null ? 
                dateFormat.format(testingLicenseEndDate) : "not defined";
            String piToCpiMigrationLicenseEndDateString = piToCpiMigrationLicenseEndDate != null ? 
                dateFormat.format(piToCpiMigrationLicenseEndDate) : "not defined";
            String currentDateString = dateFormat.format(currentDate);
            throw new LicenseException(
                String.format(
                    "License validation failed. Current Date: %s.\n" +
                    "Testing License End Date: %s,\n" +
                    "PI to CPI migration License End Date: %s.\n" +
                    "Go to https://vendor.example/pricing to learn how to purchase new.",
                    currentDateString, testingLicenseEndDateString, piToCpiMigrationLicenseEndDateString
                )
            );
        }
    }

    /**
     * Only the PI to CPI migration end date counts here; the testing date is ignored even if it is
     * later.
     */
    @Override
    public void validatePiToCpiMigrationLicenseEndDate(String organizationId, boolean batchMode) {
        ProductLicense productLicense = licensePersistenceService.getProductLicense(organizationId, batchMode);
        validateLicenseAndThrowExceptionIfNotValid(productLicense);
        Date piToCpiMigrationLicenseEndDate = productLicense.getPiToCpiMigrationLicenseEndDate();
        Date currentDate = new Date();

        // if current date is before license end date, validation is passed
        if (piToCpiMigrationLicenseEndDate == null || currentDate.after(piToCpiMigrationLicenseEndDate)) {
            FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");
            String piToCpiMigrationLicenseEndDateString = piToCpiMigrationLicenseEndDate != null ? 
                dateFormat.format(piToCpiMigrationLicenseEndDate) : "not defined";
            String currentDateString = dateFormat.format(currentDate);
            throw new LicenseException(
                String.format(
                    "License validation failed. Current Date: %s.\n" +
                    "PI to CPI migration License End Date: %s.\n" +
                    "Go to https://vendor.example/pricing to learn how to purchase new.",
                    currentDateString, piToCpiMigrationLicenseEndDateString
                )
            );
        }
    }

    /**
     * Gate before creating recordings for the given platforms; the later migration date can only
     * extend the testing date, never shorten it.
     */
    @Override
    public void validateRecordingCreation(String organizationId, Set<Platform> platforms, boolean batchMode) {
        ProductLicense productLicense = licensePersistenceService.getProductLicense(organizationId, batchMode);
        validateLicenseAndThrowExceptionIfNotValid(productLicense);
        Date testingLicenseEndDate = productLicense.getTestingLicenseEndDate();
        Date piToCpiMigrationLicenseEndDate = productLicense.getPiToCpiMigrationLicenseEndDate();
        Date currentDate = new Date();

        // if only PRO recordings are created, the later of Testing License End Date
        // and PI-CPI migration License End Date is taken into account
        Date licenseEndDate = testingLicenseEndDate;
        // CollectionUtils.size returns 0 for a null collection, so null, empty or mixed platform
        // sets such as {PRO, CPI} all fall back to the testing date alone. Only the set {PRO} can
        // use the migration date.
        if (CollectionUtils.size(platforms) == 1 && 
            IterableUtils.get(platforms, 0).equals(Platform.PRO) &&

            piToCpiMigrationLicenseEndDate != null && 
            (licenseEndDate == null || piToCpiMigrationLicenseEndDate.after(licenseEndDate))) {
            licenseEndDate = piToCpiMigrationLicenseEndDate;
        }

        // if current date is before license end date, validation is passed
        if (licenseEndDate == null || currentDate.after(licenseEndDate)) {
            FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");
            String testingLicenseEndDateString = testingLicenseEndDate != null ? 
                dateFormat.format(testingLicenseEndDate) : "not defined";
            String piToCpiMigrationLicenseEndDateString = piToCpiMigrationLicenseEndDate != null ? 
                dateFormat.format(piToCpiMigrationLicenseEndDate) : "not defined";
            String currentDateString = dateFormat.format(currentDate);
            throw new LicenseException(
                String.format(
                    "License validation failed before recording creation. Current Date: %s.\n" +
                    "Testing License End Date: %s,\n" +
                    "PI to CPI migration License End Date (works only for PI recordings): %s.\n" +
                    "Go to https://vendor.example/pricing to learn how to purchase new.",
                    currentDateString, testingLicenseEndDateString, piToCpiMigrationLicenseEndDateString
                )
            );
        }
    }

    /**
     * Same rule as for recordings, except that the migration date extends the testing date only
     * when the platform set is exactly {CPI}.
     */
    @Override
    public void validateTestCaseRunning(String organizationId, Set<Platform> platforms, boolean batchMode) {
        ProductLicense productLicense = licensePersistenceService.getProductLicense(organizationId, batchMode);
        validateLicenseAndThrowExceptionIfNotValid(productLicense);
        Date testingLicenseEndDate = productLicense.getTestingLicenseEndDate();
        Date piToCpiMigrationLicenseEndDate = productLicense.getPiToCpiMigrationLicenseEndDate();
        Date currentDate = new Date();

        Date licenseEndDate = testingLicenseEndDate;
        // if there are platforms in list and only CPI platform, we need to take into account Testing License End Date 
        // and PI-CPI migration License End Date.
        // in other cases, we need to take into account Testing License End Date only
        if (CollectionUtils.size(platforms) == 1 && 
            IterableUtils.get(platforms, 0).equals(Platform.CPI) &&

            piToCpiMigrationLicenseEndDate != null && 
            (licenseEndDate == null || piToCpiMigrationLicenseEndDate.after(licenseEndDate))) {
            licenseEndDate = piToCpiMigrationLicenseEndDate;
        }
        
        // if current date is before license end date, validation is passed
        if (licenseEndDate == null || currentDate.after(licenseEndDate)) {
            FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");
            String testingLicenseEndDateString = testingLicenseEndDate != null ?
                dateFormat.format(testingLicenseEndDate) : "not defined";
            String piToCpiMigrationLicenseEndDateString = piToCpiMigrationLicenseEndDate != null ?
                dateFormat.format(piToCpiMigrationLicenseEndDate) : "not defined";
            String currentDateString = dateFormat.format(currentDate);
            throw new LicenseException(
                String.format(
                    "License validation failed before test case running. Current Date: %s.\n" +
                    "Testing License End Date: %s,\n" +
                    "PI to CPI migration License End Date (works only for CPI testing): %s.\n" +
                    "Go to https://vendor.example/pricing to learn how to purchase new.",
                    currentDateString, testingLicenseEndDateString, piToCpiMigrationLicenseEndDateString
                )
            );
        }
    }

    /**
     * Per-test-case check that applies only in the window where testing access comes solely from
     * the migration license; outside that window it returns without looking at the test cases.
     */
    @Override
    public void validateParticularTestCasesRunning(String organizationId, List<TestCase> testCases, boolean batchMode) {
        ProductLicense productLicense = licensePersistenceService.getProductLicense(organizationId, batchMode);
        Date testingLicenseEndDate = productLicense.getTestingLicenseEndDate();
        Date piToCpiMigrationLicenseEndDate = productLicense.getPiToCpiMigrationLicenseEndDate();
        Date currentDate = new Date();

        // test cases are checked when the testing license is not defined or expired
        // and only the PI-CPI migration license is active
        if ((testingLicenseEndDate == null || currentDate.after(testingLicenseEndDate)) &&
            (piToCpiMigrationLicenseEndDate != null && currentDate.before(piToCpiMigrationLicenseEndDate))) {

            FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");
            // Every failing test case is collected first so that one exception lists all of them
            // instead of stopping at the first.
            List<String> errorLines = new ArrayList<>();
            for (TestCase testCase : testCases) {
                // test cases not migrated from PI are not allowed
                if (!testCase.getDeserializedAdditionalData().isMigratedFromProToCpi()) {
                    errorLines.add(testCase.getId());
                } else if (testCase.isMigratedFromPiButSourcePiTestCaseOrCurrentTestCaseCreatedEarlierThan30DaysAgo(currentDate)) {
                    // migrated from PI, but the source PI test case or this test case was created earlier than 30 days ago
                    if (testCase.getDeserializedAdditionalData().getSourcePiTestCaseCreationDate() != null) {
                        errorLines.add(
                            String.format(
                                "%s, source PI test case creation date: %s",
                                testCase.getId(), 
                                dateFormat.format(testCase.getDeserializedAdditionalData().getSourcePiTestCaseCreationDate())
                            )
                        );
                    } else {
                        errorLines.add(
                            String.format(
                                "%s, creation date: %s",
                                testCase.getId(), dateFormat.format(testCase.getCreationDate())
                            )
                        );
                    }
                }
            }

            if (!errorLines.isEmpty()) {
                String testingLicenseEndDateString = testingLicenseEndDate != null ?
                    dateFormat.format(testingLicenseEndDate) : "not defined";
                // Formatted without a null check because entering this block required the
                // migration end date to be non-null.
                String piToCpiMigrationLicenseEndDateString = dateFormat.format(piToCpiMigrationLicenseEndDate);
                String currentDateString = dateFormat.format(currentDate);
                throw new LicenseException(
                    String.format(
                        "License validation failed for the following test cases:\n" +
                        "%s\n" +
                        "Current Date: %s.\n" +
                        "Testing License End Date: %s,\n" +
                        "PI to CPI migration License End Date (works only for CPI testing): %s.\n" +
                        "Go to https://vendor.example/pricing to learn how to purchase new.",
                        StringUtils.join(errorLines, ",\n"),
                        currentDateString, testingLicenseEndDateString, piToCpiMigrationLicenseEndDateString
                    )
                );
            }
        }
    }

    /**
     * Same pattern as the testing date check, applied to the DevOps end date.
     */
    public void validateDevOpsLicenseEndDate(String organizationId, boolean batchMode) {
        ProductLicense productLicense = licensePersistenceService.getProductLicense(organizationId, batchMode);
        validateLicenseAndThrowExceptionIfNotValid(productLicense);
        Date currentDate = new Date();
        validateDate(productLicense.getDevOpsLicenseEndDate(), currentDate, "DevOps License End Date");
    }

    /**
     * Same pattern, applied to the replication end date.
     */
    public void validateReplicationLicenseEndDate(String organizationId, boolean batchMode) {
        ProductLicense productLicense = licensePersistenceService.getProductLicense(organizationId, batchMode);
        validateLicenseAndThrowExceptionIfNotValid(productLicense);
        Date currentDate = new Date();
        validateDate(productLicense.getReplicationLicenseEndDate(), currentDate, "Replication License End Date");
    }

    /**
     * Same pattern, applied to the migration end date; this is distinct from the PI to CPI
     * migration end date.
     */
    public void validateMigrationLicenseEndDate(String organizationId, boolean batchMode) {
        ProductLicense productLicense = licensePersistenceService.getProductLicense(organizationId, batchMode);
        validateLicenseAndThrowExceptionIfNotValid(productLicense);
        Date currentDate = new Date();
        validateDate(productLicense.getMigrationLicenseEndDate(), currentDate, "Migration License End Date");
    }

    /**
     * Same pattern, applied to the monitoring end date.
     */
    @Override
    public void validateMonitoringLicenseEndDate(String organizationId, boolean batchMode) {
        ProductLicense productLicense = licensePersistenceService.getProductLicense(organizationId, batchMode);
        validateLicenseAndThrowExceptionIfNotValid(productLicense);
        Date currentDate = new Date();
        validateDate(productLicense.getMonitoringLicenseEndDate(), currentDate, "Monitoring License End Date");
    }

    /**
     * Entry point for testing object licenses by test case. It filters out exempt test cases,
     * groups the remaining agent object ids by landscape id, runs the per-landscape overload for
     * each group, and merges their missing items into one exception.
     */
    @Override
    public void validateTestingObjectLicense(
        List<TestCase> testCases, 
        String organizationId, 
        boolean batchMode
    ) {
        ProductLicense productLicense = licensePersistenceService.getProductLicense(organizationId, batchMode);
        Date piToCpiMigrationLicenseEndDate = productLicense.getPiToCpiMigrationLicenseEndDate();
        // A test case is kept, and so checked, when there is no migration end date, when that date
        // has passed, or when the isNotMigrated... predicate holds; it is exempt only while the
        // migration license is active and the predicate is false.
        Date currentDate = new Date();
        // while the PI-CPI migration license is active, test cases recently migrated from PI are skipped
        testCases = testCases
            .stream()
            .filter(testCase -> 
                piToCpiMigrationLicenseEndDate == null ||
                piToCpiMigrationLicenseEndDate.before(currentDate) ||
                testCase.isNotMigratedFromPiOrSourceTestCaseOrCurrentTestCaseCreatedEarlierThan30DaysAgo(currentDate)
            )
            .collect(Collectors.toList());
        // A HashMap accepts a null landscape id as a key, so test cases without a landscape form
        // their own group, and that group is checked without any landscape lookup.
        Map<String, Set<String>> landscapeIdToAgentObjectIds = new HashMap<>();
        testCases.forEach(testCase -> {
            landscapeIdToAgentObjectIds.putIfAbsent(testCase.getLandscapeId(), new HashSet<>());
            landscapeIdToAgentObjectIds.get(testCase.getLandscapeId()).add(testCase.getAgentObjectId());
        });
        // A LinkedHashSet keeps first-seen order across landscapes and drops items that are equal
        // under MissingObjectLicenseItem's equals.
        Set<MissingObjectLicenseItem> missingObjectLicenseItems = new LinkedHashSet<>();
        // Only ObjectLicenseException is caught and merged; any other exception, such as an
        // invalid signature LicenseException, stops the loop at once and propagates.
        landscapeIdToAgentObjectIds.forEach((landscapeId, agentObjectIds) -> {
            try {
                validateTestingObjectLicense(new ArrayList(agentObjectIds), landscapeId, organizationId, batchMode);
            } catch (ObjectLicenseException ex) {
                missingObjectLicenseItems.addAll(ex.getMissingObjectLicenseData().getMissingObjectLicenseItems());
            }
        });
        if (!missingObjectLicenseItems.isEmpty()) {
            throw new ObjectLicenseException(
                String.format(
                    "The following objects are not licensed for testing:\n%s",
                    missingObjectLicenseItems
                        .stream()
                        .map(item -> String.format("%s (%s)", item.getObjectName(), item.getSystemId()))
                        .collect(Collectors.joining(",\n"))
                ),
                new MissingObjectLicenseData(new ArrayList<>(missingObjectLicenseItems), null)
            );
        }
    }

    /**
     * Checks testing licenses for integration objects. Ids that find no integration objects return
     * without any check. CHAIN objects are replaced by the iflows they chain, each object is
     * mapped to its tracked object, and the tracked objects are checked directly; when a landscape
     * id is given, objects that fail get a second chance through development objects found across
     * the landscape.
     */
    public void validateTestingObjectLicense(
        List<String> objectIds,
        String landscapeId,
        String organizationId,
        boolean batchMode
    ) {
        log.debug(
            "#validateTestingObjectLicense(List<String> objectIds, String landscapeId, String organizationId, boolean batchMode): {}, {}, {}, {}", 
            objectIds, landscapeId, organizationId, batchMode
        );
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(
            IntegrationObjectSearchCriteria
                .builder(organizationId)
                .integrationObjectIds(objectIds)
                .initObjectData(true)
                .build(),
            batchMode
        );
        if (CollectionUtils.isEmpty(integrationObjects)) {
            return;
        }

        // Chains carry no license of their own, so they are split off and only the objects they
        // reference are checked.
        List<IntegrationObject> iflowChains = integrationObjects
            .stream()
            .filter(integrationObject -> integrationObject.getObjectType() == IntegrationObjectType.CHAIN)
            .collect(Collectors.toList());
        integrationObjects = integrationObjects
            .stream()
            .filter(integrationObject -> integrationObject.getObjectType() != IntegrationObjectType.CHAIN)
            .collect(Collectors.toList());
        // Expansion goes one level deep: the chained iflows are added as loaded, without filtering
        // them for CHAIN again.
        if (!iflowChains.isEmpty()) {
            List<String> chainedIFlowIds = iflowChains
                .stream()
                .flatMap(integrationObject -> integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getChainedIFlows().stream())
                .map(GeneralShortInfo::getId)
                .collect(Collectors.toList());
            List<IntegrationObject> chainedIFlows = integrationObjectService.searchByCriteria(
                IntegrationObjectSearchCriteria
                    .builder(organizationId)
                    .integrationObjectIds(chainedIFlowIds)
                    .initObjectData(true)
                    .build(),
                batchMode
            );
            integrationObjects.addAll(chainedIFlows);
        }

        // verify license for tracked objects
        List<String> trackedObjectIds = integrationObjects
            .stream()
            .map(integrationObject -> {
                if (integrationObject.getPlatform() == Platform.PRO) {
                    return integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getTrackedObjectId();
                } else {
                    return integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getTrackedObjectId();
                }
            })
            .collect(Collectors.toList());
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria
                .builder(organizationId)
                .trackedObjectIds(trackedObjectIds)
                .build(),
            batchMode
        );
        // Each tracked object becomes its own request with itself as the only candidate, so this
        // first pass requires every object to be licensed as it is.
        List<CheckLicenseRequest> checkLicenseRequests = CheckLicenseRequest.createFlatList(trackedObjects);
        // Control flow: without a landscape id the direct check at the end is final. With one, a
        // successful direct check returns here, and a failure narrows the list and rebuilds the
        // requests before the same final check runs.
        if (landscapeId != null) {
            try {
                validateTestingObjectLicenseForTrackedObjects(checkLicenseRequests, organizationId, batchMode);
                return;
            } catch (ObjectLicenseException ex) {
                // The retry keeps only tracked objects whose name and stored system id match a
                // failed item's key. This relies on the stored system id being equal to the agent
                // system id used when the item was built.
                Set<MissingObjectLicenseItem.MissingObjectLicenseItemKey> missingObjectLicenseItemKeys = ex
                    .getMissingObjectLicenseData()
                    .getMissingObjectLicenseItems()
                    .stream()
                    .map(MissingObjectLicenseItem::buildKey)
                    .collect(Collectors.toSet());
                trackedObjects = trackedObjects
                    .stream()
                    .filter(trackedObject -> missingObjectLicenseItemKeys.contains(
                        new MissingObjectLicenseItem.MissingObjectLicenseItemKey(
                            trackedObject.getName(), 
                            trackedObject.getDeserializedAdditionalData().getSystemId()
                        )
                    ))
                    .collect(Collectors.toList());
                // The landscape is loaded only after the direct check has failed, so a successful
                // direct check never touches the landscape service.
                Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(
                    landscapeId,
                    organizationId,
                    true,
                    batchMode
                );
                if (landscape == null) {
                    throw new IllegalArgumentException(String.format("Couldn't find landscape by id '%s'", landscapeId));
                }
                // Each failing object is retried against the last non-deleted development objects
                // in its group across the landscape, and passes if any one of them holds a testing
                // license. When none are found it is checked again on its own, which fails again
                // and is reported.
                checkLicenseRequests = new ArrayList<>();
                for (TrackedObject trackedObject: trackedObjects) {
                    List<TrackedObject> foundDevelopmentObjects = trackedObjectsLookupAcrossLandscapeService.lookupDevelopmentTrackedObjectsAcrossLandscape(
                        LookupTrackedObjectsAcrossLandscapeRequest
                            .builder()
                            .trackedObjectGroupIds(Collections.singletonList(trackedObject.getGroupId()))
                            .landscapeId(landscape.getId())
                            .doesSelectOnlyLastObjects(true)
                            .build(),
                        landscape,
                        batchMode
                    )
                        .stream()
                        .filter(obj -> !obj.isDeleted())
                        .collect(Collectors.toList());
                    if (!foundDevelopmentObjects.isEmpty()) {
                        checkLicenseRequests.add(new CheckLicenseRequest(trackedObject, foundDevelopmentObjects));
                    } else {
                        checkLicenseRequests.add(new CheckLicenseRequest(trackedObject));
                    }
                }
            }
        }
        validateTestingObjectLicenseForTrackedObjects(checkLicenseRequests, organizationId, batchMode);
    }

    /**
     * Resolves ids to tracked objects through the DAO before the shared check; ids that match
     * nothing are simply absent from the list, so they are never checked.
     */
    public void validateDevOpsOrMigrationObjectLicenseByObjectIds(
        List<String> sourceObjectIds,
        TicketType ticketType, 
        String landscapeId,
        String organizationId,
        boolean batchMode
    ) {
        log.debug(
            "#validateDevOpsOrMigrationObjectLicenseByObjectIds(List<String> sourceObjectIds, TicketType ticketType, String landscapeId, String organizationId, boolean batchMode): {}, {}, {}, {}, {}",
            sourceObjectIds, ticketType, landscapeId, organizationId, batchMode
        );
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(sourceObjectIds);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        validateDevOpsOrMigrationObjectLicense(trackedObjects, ticketType, landscapeId, organizationId, batchMode);
    }

    /**
     * LicenseValidationType.fromTicketType chooses between the DevOps flag and the migration flag;
     * if it yields null, the core method returns without any check.
     */
    @Override
    public void validateDevOpsOrMigrationObjectLicense(
        List<TrackedObject> sourceTrackedObjects,
        TicketType ticketType, 
        String landscapeId,
        String organizationId,
        boolean batchMode
    ) {
        validateDevOpsOrMigrationObjectLicense(
            sourceTrackedObjects,
            LicenseValidationType.fromTicketType(ticketType), 
            landscapeId,
            organizationId,
            batchMode
        );
    }

    /**
     * Variant without a landscape, so binary-landscape lookups are never done and each source
     * object is resolved on its own.
     */
    public void validateDevOpsOrMigrationObjectLicense(
        List<TrackedObject> sourceTrackedObjects,
        LicenseValidationType licenseValidationType, 
        String organizationId,
        boolean batchMode
    ) {
        validateDevOpsOrMigrationObjectLicense(
            sourceTrackedObjects,
            licenseValidationType,
            null, 
            organizationId,
            batchMode
        );
    }

    /**
     * Core DevOps/migration object check. For each source object it builds candidate licensed
     * objects and passes if any candidate has the required flag. Failures are sorted into missing
     * license items (keyed by name and system) or objects with no candidates at all, then thrown
     * according to the validation type.
     */
    private void validateDevOpsOrMigrationObjectLicense(
        List<TrackedObject> sourceTrackedObjects,
        LicenseValidationType licenseValidationType, 
        String landscapeId,
        String organizationId,
        boolean batchMode
    ) {
        if (licenseValidationType == null || CollectionUtils.isEmpty(sourceTrackedObjects)) {
            return;
        }
        
        // STANDARD_DEVELOPMENT reads the DevOps flag; every other validation type, including the
        // PI to CPI migration ones, reads the migration flag.
        Function<ObjectLicense, Boolean> licenseBooleanParameter;
        if (LicenseValidationType.STANDARD_DEVELOPMENT.equals(licenseValidationType)) {
            licenseBooleanParameter = ObjectLicense::isDevOps;
        } else {
            licenseBooleanParameter = ObjectLicense::isMigration;
        }

        // All agents of the organization are loaded once so that each candidate's agent is found
        // by id. Every candidate's agent must be among them, because the license lookup reads the
        // agent's system id.
        List<Agent> agents = agentDao.searchByCriteria(new AgentSearchCriteria(organizationId), batchMode);
        Map<String, Agent> idToAgentMap = Utils.buildIdToObjectMap(agents, Agent::getId);

        Landscape landscape = null;
        // The landscape is checked only against the first source object's agent id, so callers are
        // expected to pass source objects from one agent.
        if (landscapeId != null) {
            landscape = landscapeSearchService.getAndValidateThatLandscapeContainsItemWithAgentId(
                landscapeId,
                organizationId,
                sourceTrackedObjects.get(0).getAgentId(),
                batchMode
            );
        }

        Map<MissingObjectLicenseItem.MissingObjectLicenseItemKey, MissingObjectLicenseItem> missingObjectLicenseItemsMap = new HashMap<>();
        List<TrackedObject> notLinkedRequestedObjects = new ArrayList<>();

        sourceTrackedObjectsLoop:
        for (TrackedObject sourceTrackedObject: sourceTrackedObjects) {
            // In a binary landscape the source object is replaced by the last development objects
            // of its group when any exist; otherwise the object itself is the only starting point.
            Set<TrackedObject> sourceObjectsToCheckLicense = new HashSet<>();
            // for binary landscape the last development objects found across the landscape are checked
            if (landscape != null && landscape.isBinary()) {
                List<TrackedObject> foundDevelopmentObjects = trackedObjectsLookupAcrossLandscapeService.lookupDevelopmentTrackedObjectsAcrossLandscape(
                    LookupTrackedObjectsAcrossLandscapeRequest
                        .builder()
                        .trackedObjectGroupIds(Collections.singletonList(sourceTrackedObject.getGroupId()))
                        .landscapeId(landscape.getId())
                        .doesSelectOnlyLastObjects(true)
                        .build(),
                    landscape,
                    batchMode
                );
                if (!foundDevelopmentObjects.isEmpty()) {
                    sourceObjectsToCheckLicense.addAll(foundDevelopmentObjects);
                } else {
                    sourceObjectsToCheckLicense.add(sourceTrackedObject);
                }
            } else {
                sourceObjectsToCheckLicense.add(sourceTrackedObject);
            }

            // Ids of starting objects that are licensed types themselves; missing items for these
            // are later marked as scenario-requested, which keeps them out of dependent-object
            // lists.
            List<String> directlyRequestedLicensedObjectIds = new ArrayList<>();
            Set<TrackedObject> developmentTrackedObjectsThatCouldBeLicensed = new HashSet<>();
            // Each starting object either becomes a candidate itself, skips the whole source
            // object (not-licensed type, a bare file transport, or phantom-only links), or adds
            // the licensed objects found in its hierarchy.
            for (TrackedObject sourceDevelopmentObject: sourceObjectsToCheckLicense) {
                // if it is licensed object type, for example, ICO, add this object to check list
                if (LICENSED_OBJECT_TYPES.contains(sourceDevelopmentObject.getObjectType())) {
                    developmentTrackedObjectsThatCouldBeLicensed.add(sourceDevelopmentObject);
                    // remember requested objects for showing in missing object license exception
                    directlyRequestedLicensedObjectIds.add(sourceDevelopmentObject.getId());
                    // object shouldn't continue traversing hierarchy
                    continue;
                }
    
                // if it is some PARTNER/SECURITY object, we shouldn't show missing object license exception
                if (NOT_LICENSED_OBJECT_TYPES.contains(sourceDevelopmentObject.getObjectType())) {
                    continue sourceTrackedObjectsLoop;
                }
    
                // verification is skipped for file transport objects without child links but with xi references
                if (
                    TrackedObjectType.getFileTransportObjectTypes().contains(sourceDevelopmentObject.getObjectType()) &&
                    CollectionUtils.isEmpty(trackedObjectDao.getAllChildLinksByObjectId(sourceDevelopmentObject.getId(), batchMode)) &&
                    CollectionUtils.isNotEmpty(sourceDevelopmentObject.getDeserializedAdditionalData().getXiReferenceMetadataList())
                ) {
                    continue sourceTrackedObjectsLoop;
                }

                // we should skip the check if file transport objects having only phantom links are found in hierarchy
                List<TrackedObject> fileTransportTrackedObjectsHavingOnlyPhantomLinks = new ArrayList<>();
                // Candidates come from sourceDevelopmentObject's hierarchy, given
                // LICENSED_OBJECT_TYPES and the PARTY/SYSTEM/COMPONENT list. The call also fills
                // the out-list of file transport objects that have only phantom links, which is
                // checked right after it returns.
                List<TrackedObject> trackedObjectsWhichCouldBeLicensed = trackedObjectsHierarchyService.findTrackedObjectsInHierarchy(
                    sourceDevelopmentObject,
                    new HashSet<>(),
                    LICENSED_OBJECT_TYPES,
                    null,
                    Arrays.asList(TrackedObjectType.PARTY, TrackedObjectType.SYSTEM, TrackedObjectType.COMPONENT),
                    fileTransportTrackedObjectsHavingOnlyPhantomLinks,
                    batchMode
                );
                if (CollectionUtils.isNotEmpty(fileTransportTrackedObjectsHavingOnlyPhantomLinks)) {
                    continue sourceTrackedObjectsLoop;
                }
                developmentTrackedObjectsThatCouldBeLicensed.addAll(trackedObjectsWhichCouldBeLicensed);
            }

            Set<MissingObjectLicenseItem> missingObjectLicenseItemsForTrackedObject = new HashSet<>();
            // With an empty candidate set this returns false and adds no items, which the next
            // branch treats as a source object with nothing linked to it.
            boolean atLeastOneObjectInHierarchyIsSuccessfullyLicensed = checkIfAtLeastOneObjectIsSuccessfullyLicensed(
                developmentTrackedObjectsThatCouldBeLicensed, 
                directlyRequestedLicensedObjectIds, 
                idToAgentMap, 
                licenseBooleanParameter, 
                missingObjectLicenseItemsForTrackedObject, 
                batchMode
            );
            // A passing source object adds nothing. A failing one merges its items into the shared
            // map, recording itself as a dependent, or is listed as not linked when it had no
            // candidates.
            if (!atLeastOneObjectInHierarchyIsSuccessfullyLicensed) {
                if (CollectionUtils.isNotEmpty(missingObjectLicenseItemsForTrackedObject)) {
                    for (MissingObjectLicenseItem missingObjectLicenseItem: missingObjectLicenseItemsForTrackedObject) {
                        addOrUpdateMissingObjectLicenseItem(missingObjectLicenseItem, sourceTrackedObject, missingObjectLicenseItemsMap);
                    }
                } else {
                    notLinkedRequestedObjects.add(sourceTrackedObject);
                }
            }
        }

        // The standard types report only missing items and drop not-linked objects; the other
        // types report both, so an object with no licensed relatives fails only in the PI to CPI
        // migration check.
        if (LicenseValidationType.STANDARD_DEVELOPMENT.equals(licenseValidationType) || 
            LicenseValidationType.STANDARD_MIGRATION.equals(licenseValidationType)) {
            checkMissingObjectsForStandardLicenseValidationTypes(licenseValidationType, missingObjectLicenseItemsMap);
        } else {
            checkMissingObjectsForPiToCpiMigration(missingObjectLicenseItemsMap, notLinkedRequestedObjects);
        }
    }

    /**
     * Runs the testing check for each request and throws once with every missing item from the
     * requests that failed; a request passes if any of its candidates holds the testing flag.
     */
    private void validateTestingObjectLicenseForTrackedObjects(
        List<CheckLicenseRequest> checkLicenseRequests,
        String organizationId,
        boolean batchMode
    ) {
        // Collectors.toMap throws IllegalStateException if two agents share an id, and as in the
        // DevOps path each candidate's agent must be present in this map.
        Map<String, Agent> agentsMap = agentDao
            .searchByCriteria(AgentSearchCriteria.builder(organizationId).build(), batchMode)
            .stream()
            .collect(Collectors.toMap(Agent::getId, Function.identity()));

        List<MissingObjectLicenseItem> missingObjectLicenseItems = new ArrayList<>();
        checkLicenseRequests.forEach(checkLicenseRequest -> {
            Set<MissingObjectLicenseItem> missingObjectLicenseItemsForCurrentObject = new LinkedHashSet<>();
            boolean atLeastOneObjectInTheListIsLicensed = checkIfAtLeastOneObjectIsSuccessfullyLicensed(
                checkLicenseRequest.getFoundObjectsToCheckLicense(), 
                checkLicenseRequest.getFoundObjectsToCheckLicense().stream().map(TrackedObject::getId).collect(Collectors.toList()),
                agentsMap, 
                ObjectLicense::isTesting, 
                missingObjectLicenseItemsForCurrentObject, 
                batchMode
            );
            if (!atLeastOneObjectInTheListIsLicensed) {
                missingObjectLicenseItems.addAll(missingObjectLicenseItemsForCurrentObject);
            }
        });
        if (CollectionUtils.isNotEmpty(missingObjectLicenseItems)) {
            // The testing and scenario-requested flags are set on every reported item, replacing
            // the testing value copied from any existing object license.
            for (MissingObjectLicenseItem missingObjectLicenseItem: missingObjectLicenseItems) {
                missingObjectLicenseItem.setTesting(true);
                missingObjectLicenseItem.setScenarioObjectRequested(true);
            }
            MissingObjectLicenseData missingObjectLicenseData = new MissingObjectLicenseData(missingObjectLicenseItems, null);
            throw new ObjectLicenseException(
                String.format(
                    "The following objects are not licensed for testing:\n%s",
                    StringUtils.join(getNotLicensedObjects(missingObjectLicenseItems, new ArrayList<>()), ",\n")
                ),
                missingObjectLicenseData
            );
        }
    }

    /**
     * Merges an item into the map keyed by object name and system id. The first item stored under
     * a key is kept and later ones are discarded, but their source objects can still be added as
     * dependents.
     */
    private void addOrUpdateMissingObjectLicenseItem(
        MissingObjectLicenseItem missingObjectLicenseItem,
        TrackedObject trackedObject,
        Map<MissingObjectLicenseItem.MissingObjectLicenseItemKey, MissingObjectLicenseItem> missingObjectLicenseItemsMap
    ) {
        MissingObjectLicenseItem.MissingObjectLicenseItemKey missingObjectLicenseItemKey = MissingObjectLicenseItem.buildKey(missingObjectLicenseItem);
        // computeIfAbsent returns the stored item, which may be a different instance from the
        // incoming one; the dependent is added to the stored item, and its dependent collection
        // must already exist and be mutable.
        MissingObjectLicenseItem missingObjectLicenseItemInTheMap = missingObjectLicenseItemsMap.computeIfAbsent(missingObjectLicenseItemKey, k -> missingObjectLicenseItem);
        // we shouldn't add initial requested tracked object to the dependent objects list of missing object license item
        if (!missingObjectLicenseItem.isScenarioObjectRequested()) {
            missingObjectLicenseItemInTheMap.getDependentTrackedObjects().add(trackedObject);
        }
    }

    /**
     * Shared end-date check. A null date fails, and so does a current time strictly after the end
     * date, so an end date equal to now still passes; the message names the date by
     * dateParameterName.
     */
    private void validateDate(Date licenseEndDate, Date currentDate, String dateParameterName) {
        // if current date is before license end date, validation is passed
        if (licenseEndDate == null || currentDate.after(licenseEndDate)) {
            FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");
            String testingLicenseEndDateString = licenseEndDate != null ?
                dateFormat.format(licenseEndDate) : "not defined";
            String currentDateString = dateFormat.format(currentDate);
            throw new LicenseException(
                String.format(
                    "License validation failed. %s: %s. Current Date: %s.\n" +
                    "Go to https://vendor.example/pricing to learn how to purchase new.",
                    dateParameterName, testingLicenseEndDateString, currentDateString
                )
            );
        }
    }

    /**
     * Returns true as soon as one candidate has the flag chosen by licenseBooleanParameter. Until
     * then it adds a missing item for each unlicensed candidate, so a false result means every
     * candidate has an item in the output set.
     */
    private boolean checkIfAtLeastOneObjectIsSuccessfullyLicensed(
        Set<TrackedObject> trackedObjectsWhichCouldBeLicensed,
        List<String> directlyRequestedLicensedObjectIds,
        Map<String, Agent> idToAgentMap,
        Function<ObjectLicense, Boolean> licenseBooleanParameter,
        Set<MissingObjectLicenseItem> missingObjectLicenseItemsForTrackedObject,
        boolean batchMode
    ) {
        boolean successfullyLicensed = false;
        // Iteration order follows the set given: a HashSet in the DevOps path, so unordered, and
        // insertion order in the testing path. On success the items added before the break are
        // partial, and callers ignore them.
        for (TrackedObject trackedObjectWhichCouldBeLicensed: trackedObjectsWhichCouldBeLicensed) {
            // An object license with a bad signature makes this call throw LicenseException, which
            // ends the whole validation instead of being reported as missing.
            MissingObjectLicenseItem missingObjectLicenseItem = getMissingObjectLicenseItem(
                trackedObjectWhichCouldBeLicensed, 
                idToAgentMap, 
                licenseBooleanParameter, 
                batchMode
            );
            if (missingObjectLicenseItem != null) {
                if (directlyRequestedLicensedObjectIds.contains(trackedObjectWhichCouldBeLicensed.getId())) {
                    missingObjectLicenseItem.setScenarioObjectRequested(true);
                }
                missingObjectLicenseItemsForTrackedObject.add(missingObjectLicenseItem);
            }
            // stop at the first successfully licensed object
            if (missingObjectLicenseItem == null) {
                successfullyLicensed = true;
                break;
            }
        }
        return successfullyLicensed;
    }

    /**
     * Throws only when there are missing items. Each item is flagged for DevOps or migration to
     * match the validation type, and the not-linked list is passed as empty.
     */
    private void checkMissingObjectsForStandardLicenseValidationTypes(
        LicenseValidationType licenseValidationType, 
        Map<MissingObjectLicenseItem.MissingObjectLicenseItemKey, MissingObjectLicenseItem> missingObjectLicenseItemsMap
    ) {
        if (MapUtils.isEmpty(missingObjectLicenseItemsMap)) {
            return;
        }

        // The list is copied before the flags are set, but it holds the same item objects, so the
        // flags set in the loop appear in the exception data.
        List<MissingObjectLicenseItem> missingObjectLicenseItems = new ArrayList<>(missingObjectLicenseItemsMap.values());
        for (MissingObjectLicenseItem missingObjectLicenseItem: missingObjectLicenseItemsMap.values()) {
            if (LicenseValidationType.STANDARD_DEVELOPMENT.equals(licenseValidationType)) {
                missingObjectLicenseItem.setDevOps(true);
            } else {
                missingObjectLicenseItem.setMigration(true);
            }
        }
        MissingObjectLicenseData missingObjectLicenseData = new MissingObjectLicenseData(missingObjectLicenseItems, new ArrayList<>());
        throw new ObjectLicenseException(
            String.format(
                "The following objects are not licensed for %s:\n%s",
                LicenseValidationType.STANDARD_DEVELOPMENT.equals(licenseValidationType) ? "DevOps" : "migration",
                StringUtils.join(getNotLicensedObjects(missingObjectLicenseItems, new ArrayList<>()), ",\n")
            ),
            missingObjectLicenseData
        );
    }

    /**
     * Throws when either missing items or not-linked objects exist. Items are flagged for
     * migration, and not-linked objects are listed in the message after the items.
     */
    private void checkMissingObjectsForPiToCpiMigration(
        Map<MissingObjectLicenseItem.MissingObjectLicenseItemKey, MissingObjectLicenseItem> missingObjectLicenseItemsMap, 
        List<TrackedObject> notLinkedRequestedObjects
    ) {
        if (MapUtils.isEmpty(missingObjectLicenseItemsMap) && CollectionUtils.isEmpty(notLinkedRequestedObjects)) {
            return;
        }

        List<MissingObjectLicenseItem> missingObjectLicenseItems = new ArrayList<>(missingObjectLicenseItemsMap.values());
        for (MissingObjectLicenseItem missingObjectLicenseItem: missingObjectLicenseItemsMap.values()) {
            missingObjectLicenseItem.setMigration(true);
        }
        MissingObjectLicenseData missingObjectLicenseData = new MissingObjectLicenseData(
            missingObjectLicenseItems, 
            notLinkedRequestedObjects
        );
        throw new ObjectLicenseException(
            String.format(
                "The following objects are not licensed for migration:\n%s",
                StringUtils.join(getNotLicensedObjects(missingObjectLicenseItems, notLinkedRequestedObjects), ",\n")
            ),
            missingObjectLicenseData
        );
    }

    /**
     * Salt passed to every signature check; it is read again on each call rather than cached.
     */
    protected abstract String getLicenseSalt();

    /**
     * Base64 X.509 RSA public key, or null; it is called once from the constructor before subclass
     * fields are set.
     */
    protected abstract String getPublicKey();

    /**
     * Decides which deployment type a product license may have; used only by the product license
     * check.
     */
    protected abstract boolean isOnPremise();

    /**
     * Object-level signature check; a null license passes here and is then treated as missing by
     * the caller.
     */
    private void validateLicenseAndThrowExceptionIfNotValid(ObjectLicense objectLicense) {
        if (objectLicense != null && !objectLicense.validateLicenseKey(publicKey, getLicenseSalt())) {
            throw new LicenseException("Object license is not valid");
        }
    }
    
    /**
     * Looks up the object license using the agent's system id, the lowercase hex SHA-256 of the
     * object name, and the agent's organization id. Same-named objects on one system therefore
     * share one license, and the agent must exist in the map.
     */
    private MissingObjectLicenseItem getMissingObjectLicenseItem(
        TrackedObject trackedObject, 
        Map<String, Agent> idToAgentMap, 
        Function<ObjectLicense, Boolean> licenseBooleanParameter,
        boolean batchMode
    ) {
        Agent agent = idToAgentMap.get(trackedObject.getAgentId());
        String hash = DigestUtils.sha256Hex(trackedObject.getName());
        ObjectLicense objectLicense = licensePersistenceService.getObjectLicense(
            agent.getSystemId(),
            hash,
            agent.getOrganizationId(),
            batchMode
        );
        return getMissingObjectLicenseItem(trackedObject.getName(), trackedObject.getObjectType(), agent, licenseBooleanParameter, objectLicense);
    }

    /**
     * Returns null when the object is licensed for the requested purpose, and otherwise returns an
     * item describing the gap.
     */
    private MissingObjectLicenseItem getMissingObjectLicenseItem(
        String objectName,
        TrackedObjectType objectType,
        Agent agent,
        Function<ObjectLicense, Boolean> licenseBooleanParameter,
        ObjectLicense objectLicense
    ) {
        // The signature check runs before the flag is read, so an invalid license throws instead
        // of counting as missing.
        validateLicenseAndThrowExceptionIfNotValid(objectLicense);
        MissingObjectLicenseItem missingObjectLicenseItem = null;
        if (objectLicense == null || !licenseBooleanParameter.apply(objectLicense)) {
            missingObjectLicenseItem = new MissingObjectLicenseItem();
            missingObjectLicenseItem.setObjectName(objectName);
            missingObjectLicenseItem.setSystemId(agent.getSystemId());
            missingObjectLicenseItem.setObjectType(objectType);
            // Flags from an existing but insufficient license are copied so that the item shows
            // which license types the object already has.
            if (objectLicense != null) {
                missingObjectLicenseItem.setTesting(objectLicense.isTesting());
                missingObjectLicenseItem.setDevOps(objectLicense.isDevOps());
                missingObjectLicenseItem.setMigration(objectLicense.isMigration());
            }
        }

        return missingObjectLicenseItem;
    }

    /**
     * Formats each entry as "name (systemId)": first the missing items, using the agent system id,
     * then the not-linked objects, using the system id from their stored data.
     */
    private List<String> getNotLicensedObjects(
        List<MissingObjectLicenseItem> missingObjectLicenseItems, 
        List<TrackedObject> notLicensedTrackedObjects
    ) {
        List<String> notLicensedObjects = new ArrayList<>();
        for (MissingObjectLicenseItem missingObjectLicenseItem: missingObjectLicenseItems) {
            notLicensedObjects.add(
                String.format(
                    "%s (%s)", 
                    missingObjectLicenseItem.getObjectName(), 
                    missingObjectLicenseItem.getSystemId()
                )
            );
        }
        for (TrackedObject notLicensedTrackedObject: notLicensedTrackedObjects) {
            notLicensedObjects.add(
                String.format(
                    "%s (%s)", 
                    notLicensedTrackedObject.getName(), 
                    notLicensedTrackedObject.getDeserializedAdditionalData().getSystemId()
                )
            );
        }
        return notLicensedObjects;
    }

    /**
     * Pairs a requested tracked object with the candidates that can satisfy its license; the
     * request passes if any single candidate is licensed.
     */
    private static class CheckLicenseRequest {

        private final TrackedObject initialRequestedObject;
        private final String agentIdOfFoundObjectsToCheckLicense;
        private final Set<TrackedObject> foundObjectsToCheckLicense;

        /**
         * Delegates to the two-argument form with the object as its own single candidate.
         */
        public CheckLicenseRequest(TrackedObject initialRequestedObject) {
            // the requested object itself is the only object to check
            this(initialRequestedObject, Collections.singletonList(initialRequestedObject));
        }

        public CheckLicenseRequest(TrackedObject initialRequestedObject, List<TrackedObject> foundObjectsToCheckLicense) {
            // A null or empty candidate list is rejected, because the agent id is taken from the
            // first candidate and a request with no candidates could never pass.
            if (CollectionUtils.isEmpty(foundObjectsToCheckLicense)) {
                throw new IllegalArgumentException();
            }
            this.initialRequestedObject = initialRequestedObject;
            // Only the first candidate's agent id is recorded, assuming all candidates belong to
            // one agent.
            this.agentIdOfFoundObjectsToCheckLicense = foundObjectsToCheckLicense.get(0).getAgentId();
            // Copying into a LinkedHashSet keeps the candidates in list order for the licensing
            // loop and drops duplicates under TrackedObject's equals.
            this.foundObjectsToCheckLicense = new LinkedHashSet<>(foundObjectsToCheckLicense);
        }

        /**
         * Builds one self-only request per object, the same as calling the one-argument
         * constructor for each.
         */
        public static List<CheckLicenseRequest> createFlatList(List<TrackedObject> trackedObjects) {
            return trackedObjects
                .stream()
                .map(trackedObject -> new CheckLicenseRequest(trackedObject, Collections.singletonList(trackedObject)))
                .collect(Collectors.toList());
        }

        @JsonIgnore
        public CheckLicenseRequest getSelf() {
            return this;
        }

        public TrackedObject getInitialRequestedObject() {
            return initialRequestedObject;
        }

        public String getAgentIdOfFoundObjectsToCheckLicense() {
            return agentIdOfFoundObjectsToCheckLicense;
        }

        public Set<TrackedObject> getFoundObjectsToCheckLicense() {
            return foundObjectsToCheckLicense;
        }
    }
}
