/*
 * Holds one product license: identity fields, per-module count limits, and for each module an end
 * date together with a period in days. Instances come from the JSON creator constructor, from
 * createLicenseRequest (which passes a null security key), or by copying another license with a
 * new id and/or key. validateLicenseModel checks the limits and throws once with every failure,
 * updateProductLicenseDates recomputes end dates as now plus each positive period, and buildToken
 * writes the fields into a caller's StringBuilder in a fixed order. The end dates and the object
 * license list are the only fields that can change after construction; all others are final.
 */
package com.garravan.irt.license;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.model.enumeration.DeploymentType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Declared final, so the getClass test in equals behaves like an exact type check and no subclass
 * can change the token layout written by buildToken.
 */
public final class ProductLicense extends AbstractLicense {

    /**
     * validateLicenseModel requires licenseId and webApplicationId to be non-blank; licenseId is
     * the only field of this class that the copy constructor can replace.
     */
    private final String licenseId;
    private final DeploymentType deploymentType;
    private final String webApplicationId;

    /**
     * Agents and tracked object versions accept -1 as well as zero and above; maxNumberOfAgents
     * also caps the monitoring and Git integration system counts unless it is -1.
     */
    private final int maxNumberOfAgents;
    private final int maxNumberOfTrackedObjectVersions;

    private final int maxNumberOfTestingObjectLicenses;
    /**
     * Each module pairs an end date with a period in days; the dates are non-final because
     * updateProductLicenseDates and the setters replace them, while the periods never change after
     * construction.
     */
    private Date testingLicenseEndDate;
    private final int testingLicensePeriod;

    private final int maxNumberOfDevOpsObjectLicenses;
    /**
     * Development and migration ticket counts accept -1, unlike the object license counts beside
     * them, which must be zero or more.
     */
    private final int maxNumberOfDevelopmentTickets;
    private Date devOpsLicenseEndDate;
    private final int devOpsLicensePeriod;

    /**
     * Replication has a date and a period but no count of its own; its date enters the token
     * whenever it is non-null.
     */
    private Date replicationLicenseEndDate;
    private final int replicationLicensePeriod;

    private final int maxNumberOfMigrationObjectLicenses;
    private final int maxNumberOfMigrationTickets;
    private Date migrationLicenseEndDate;
    private final int migrationLicensePeriod;

    /**
     * Must be zero or more and must not exceed maxNumberOfAgents unless that is -1; the Git
     * integration count below follows the same rule.
     */
    private final int maxNumberOfSystemsForMonitoring;
    private Date monitoringLicenseEndDate;
    private final int monitoringLicensePeriod;
    
    private final int maxNumberOfSystemsWithGitIntegration;
    private Date gitIntegrationLicenseEndDate;
    private final int gitIntegrationLicensePeriod;

    /**
     * Has no count of its own; buildToken writes this date only when the testing object license
     * count is above zero.
     */
    private Date piToCpiMigrationLicenseEndDate;
    private final int piToCpiMigrationLicensePeriod;

    /**
     * No constructor sets this; it stays null until setObjectLicenses stores a list or
     * getObjectLicenses creates an empty one.
     */
    private List<ObjectLicense> objectLicenses;

    /**
     * Builds a license from plain values with no security key, forwarding every argument in order
     * to the JSON creator constructor.
     */
    public static ProductLicense createLicenseRequest(String licenseId,
                                                      DeploymentType deploymentType,
                                                      String webApplicationId,
                                                      int maxNumberOfAgents,
                                                      int maxNumberOfTrackedObjectVersions,
                                                      int maxNumberTestingLicenses,
                                                      Date testingLicenseEndDate,
                                                      int testingLicensePeriod,
                                                      int maxNumberOfDevOpsLicenses,
                                                      int maxNumberOfDevelopmentTickets,
                                                      Date devOpsLicenseEndDate,
                                                      int devOpsLicensePeriod,
                                                      Date replicationLicenseEndDate,
                                                      int replicationLicensePeriod,
                                                      int maxNumberOfMigrationLicenses,
                                                      int maxNumberOfMigrationTickets,
                                                      Date migrationLicenseEndDate,
                                                      int migrationLicensePeriod,
                                                      int maxNumberOfSystemsForMonitoring,
                                                      Date monitoringLicenseEndDate,
                                                      int monitoringLicensePeriod,
                                                      int maxNumberOfSystemsWithGitIntegration,
                                                      Date gitIntegrationLicenseEndDate,
                                                      int gitIntegrationLicensePeriod,
                                                      Date piToCpiMigrationLicenseEndDate,
                                                      int piToCpiMigrationLicensePeriod,
                                                      LicenseModelVersion licenseModelVersion) {
        // Arguments are positional and most are ints, so swapping two neighbours still compiles;
        // the null before the model version fills the security key slot.
        return new ProductLicense(
            licenseId,
            deploymentType,
            webApplicationId,
            maxNumberOfAgents,
            maxNumberOfTrackedObjectVersions,
            maxNumberTestingLicenses,
            testingLicenseEndDate,
            testingLicensePeriod,
            maxNumberOfDevOpsLicenses,
            maxNumberOfDevelopmentTickets,
            devOpsLicenseEndDate,
            devOpsLicensePeriod,
            replicationLicenseEndDate,
            replicationLicensePeriod,
            maxNumberOfMigrationLicenses,
            maxNumberOfMigrationTickets,
            migrationLicenseEndDate,
            migrationLicensePeriod,
            maxNumberOfSystemsForMonitoring,
            monitoringLicenseEndDate,
            monitoringLicensePeriod,
            maxNumberOfSystemsWithGitIntegration,
            gitIntegrationLicenseEndDate,
            gitIntegrationLicensePeriod,
            piToCpiMigrationLicenseEndDate,
            piToCpiMigrationLicensePeriod,
            null,
            licenseModelVersion
        );
    }

    /**
     * Jackson deserializes through this constructor, matching each JSON property to its parameter
     * by name. A missing int property arrives as 0 and a missing Date as null, and values are
     * stored unchecked, so call validateLicenseModel before relying on them. objectLicenses is not
     * a parameter and is left null here.
     */
    @JsonCreator
    public ProductLicense(
            @JsonProperty("licenseId") String licenseId,
            @JsonProperty("deploymentType") DeploymentType deploymentType,
            @JsonProperty("webApplicationId") String webApplicationId,
            @JsonProperty("maxNumberOfAgents") int maxNumberOfAgents,
            @JsonProperty("maxNumberOfTrackedObjectVersions") int maxNumberOfTrackedObjectVersions,
            @JsonProperty("maxNumberOfTestingObjectLicenses") int maxNumberOfTestingObjectLicenses,
            @JsonProperty("testingLicenseEndDate") Date testingLicenseEndDate,
            @JsonProperty("testingLicensePeriod") int testingLicensePeriod,
            @JsonProperty("maxNumberOfDevOpsObjectLicenses") int maxNumberOfDevOpsObjectLicenses,
            @JsonProperty("maxNumberOfDevelopmentTickets") int maxNumberOfDevelopmentTickets,
            @JsonProperty("devOpsLicenseEndDate") Date devOpsLicenseEndDate,
            @JsonProperty("devOpsLicensePeriod") int devOpsLicensePeriod,
            @JsonProperty("replicationLicenseEndDate") Date replicationLicenseEndDate,
            @JsonProperty("replicationLicensePeriod") int replicationLicensePeriod,
            @JsonProperty("maxNumberOfMigrationObjectLicenses") int maxNumberOfMigrationObjectLicenses,
            @JsonProperty("maxNumberOfMigrationTickets") int maxNumberOfMigrationTickets,
            @JsonProperty("migrationLicenseEndDate") Date migrationLicenseEndDate,
            @JsonProperty("migrationLicensePeriod") int migrationLicensePeriod,
            @JsonProperty("maxNumberOfSystemsForMonitoring") int maxNumberOfSystemsForMonitoring,
            @JsonProperty("monitoringLicenseEndDate") Date monitoringLicenseEndDate,
            @JsonProperty("monitoringLicensePeriod") int monitoringLicensePeriod,
            @JsonProperty("maxNumberOfSystemsWithGitIntegration") int maxNumberOfSystemsWithGitIntegration,
            @JsonProperty("gitIntegrationLicenseEndDate") Date gitIntegrationLicenseEndDate,
            @JsonProperty("gitIntegrationLicensePeriod") int gitIntegrationLicensePeriod,
            @JsonProperty("piToCpiMigrationLicenseEndDate") Date piToCpiMigrationLicenseEndDate,
            @JsonProperty("piToCpiMigrationLicensePeriod") int piToCpiMigrationLicensePeriod,
            @JsonProperty("securityKey") String securityKey,
            @JsonProperty("licenseModelVersion") LicenseModelVersion licenseModelVersion) {
        // The model version and security key go to the superclass first, as Java requires before
        // any field of this class is assigned.
        super(licenseModelVersion, securityKey);
        this.licenseId = licenseId;
        this.deploymentType = deploymentType;
        this.webApplicationId = webApplicationId;
        this.maxNumberOfAgents = maxNumberOfAgents;
        this.maxNumberOfTrackedObjectVersions = maxNumberOfTrackedObjectVersions;
        this.maxNumberOfTestingObjectLicenses = maxNumberOfTestingObjectLicenses;
        this.testingLicenseEndDate = testingLicenseEndDate;
        this.testingLicensePeriod = testingLicensePeriod;
        this.maxNumberOfDevOpsObjectLicenses = maxNumberOfDevOpsObjectLicenses;
        this.maxNumberOfDevelopmentTickets = maxNumberOfDevelopmentTickets;
        this.devOpsLicenseEndDate = devOpsLicenseEndDate;
        this.devOpsLicensePeriod = devOpsLicensePeriod;
        this.replicationLicenseEndDate = replicationLicenseEndDate;
        this.replicationLicensePeriod = replicationLicensePeriod;
        this.maxNumberOfMigrationObjectLicenses = maxNumberOfMigrationObjectLicenses;
        this.maxNumberOfMigrationTickets = maxNumberOfMigrationTickets;
        this.migrationLicenseEndDate = migrationLicenseEndDate;
        this.migrationLicensePeriod = migrationLicensePeriod;
        this.maxNumberOfSystemsForMonitoring = maxNumberOfSystemsForMonitoring;
        this.monitoringLicenseEndDate = monitoringLicenseEndDate;
        this.monitoringLicensePeriod = monitoringLicensePeriod;
        this.maxNumberOfSystemsWithGitIntegration = maxNumberOfSystemsWithGitIntegration;
        this.gitIntegrationLicenseEndDate = gitIntegrationLicenseEndDate;
        this.gitIntegrationLicensePeriod = gitIntegrationLicensePeriod;
        this.piToCpiMigrationLicenseEndDate = piToCpiMigrationLicenseEndDate;
        this.piToCpiMigrationLicensePeriod = piToCpiMigrationLicensePeriod;
    }

    /**
     * Copies every setting of the source except licenseId and the security key, which are
     * replaced; the model version comes from the source. The Date fields share the same Date
     * instances as the source, so mutating one of those objects shows through both licenses.
     * objectLicenses is not copied, so the copy starts with none.
     */
    public ProductLicense(ProductLicense productLicense, String licenseId, String securityKey) {
        super(productLicense.licenseModelVersion, securityKey);

        this.licenseId = licenseId;
        this.deploymentType = productLicense.deploymentType;
        this.webApplicationId = productLicense.webApplicationId;
        this.maxNumberOfAgents = productLicense.maxNumberOfAgents;
        this.maxNumberOfTrackedObjectVersions = productLicense.maxNumberOfTrackedObjectVersions;

        this.maxNumberOfTestingObjectLicenses = productLicense.maxNumberOfTestingObjectLicenses;
        this.testingLicenseEndDate = productLicense.testingLicenseEndDate;
        this.testingLicensePeriod = productLicense.testingLicensePeriod;

        this.maxNumberOfDevOpsObjectLicenses = productLicense.maxNumberOfDevOpsObjectLicenses;
        this.maxNumberOfDevelopmentTickets = productLicense.maxNumberOfDevelopmentTickets;
        this.devOpsLicenseEndDate = productLicense.devOpsLicenseEndDate;
        this.devOpsLicensePeriod = productLicense.devOpsLicensePeriod;

        this.replicationLicenseEndDate = productLicense.replicationLicenseEndDate;
        this.replicationLicensePeriod = productLicense.replicationLicensePeriod;

        this.maxNumberOfMigrationObjectLicenses = productLicense.maxNumberOfMigrationObjectLicenses;
        this.maxNumberOfMigrationTickets = productLicense.maxNumberOfMigrationTickets;
        this.migrationLicenseEndDate = productLicense.migrationLicenseEndDate;
        this.migrationLicensePeriod = productLicense.migrationLicensePeriod;

        this.maxNumberOfSystemsForMonitoring = productLicense.maxNumberOfSystemsForMonitoring;
        this.monitoringLicenseEndDate = productLicense.monitoringLicenseEndDate;
        this.monitoringLicensePeriod = productLicense.monitoringLicensePeriod;

        this.maxNumberOfSystemsWithGitIntegration = productLicense.maxNumberOfSystemsWithGitIntegration;
        this.gitIntegrationLicenseEndDate = productLicense.gitIntegrationLicenseEndDate;
        this.gitIntegrationLicensePeriod = productLicense.gitIntegrationLicensePeriod;

        this.piToCpiMigrationLicenseEndDate = productLicense.piToCpiMigrationLicenseEndDate;
        this.piToCpiMigrationLicensePeriod = productLicense.piToCpiMigrationLicensePeriod;
    }

    /**
     * Keeps the source's license id and swaps only the security key, by delegating to the
     * three-argument copy constructor.
     */
    public ProductLicense(ProductLicense productLicense, String securityKey) {
        this(productLicense, productLicense.getLicenseId(), securityKey);
    }

    /**
     * Appends fields with no separators, so the token depends on exact order and formatting;
     * reordering, adding or removing an append changes every token produced. Counts come first,
     * then the end dates formatted with LICENSE_DATE_FORMAT. Periods and object licenses never
     * enter the token, so changing them leaves it the same.
     */
    @Override
    public void buildToken(StringBuilder token) {
        token.append(licenseId)
             .append(deploymentType)
             .append(webApplicationId)
             .append(maxNumberOfAgents)
             .append(maxNumberOfTrackedObjectVersions)
                .append(maxNumberOfTestingObjectLicenses)
                .append(maxNumberOfDevOpsObjectLicenses)
                .append(maxNumberOfMigrationObjectLicenses)
                .append(maxNumberOfDevelopmentTickets)
                .append(maxNumberOfMigrationTickets)
                .append(maxNumberOfSystemsForMonitoring)
                .append(maxNumberOfSystemsWithGitIntegration);
        // Testing, DevOps and migration dates are written only when their count is above zero and
        // the date is set; for example, testing count 0 with a date set yields the same token as
        // having no date at all.
        if (maxNumberOfTestingObjectLicenses > 0 && testingLicenseEndDate != null) {
            token.append(LICENSE_DATE_FORMAT.format(testingLicenseEndDate));
        }
        if (maxNumberOfDevOpsObjectLicenses > 0 && devOpsLicenseEndDate != null) {
            token.append(LICENSE_DATE_FORMAT.format(devOpsLicenseEndDate));
        }
        if (maxNumberOfMigrationObjectLicenses > 0 && migrationLicenseEndDate != null) {
            token.append(LICENSE_DATE_FORMAT.format(migrationLicenseEndDate));
        }
        // Monitoring and Git integration dates depend on the date alone; their system counts do
        // not gate them.
        if (monitoringLicenseEndDate != null) {
            token.append(LICENSE_DATE_FORMAT.format(monitoringLicenseEndDate));
        }
        if (gitIntegrationLicenseEndDate != null) {
            token.append(LICENSE_DATE_FORMAT.format(gitIntegrationLicenseEndDate));
        }
        // Gated on maxNumberOfTestingObjectLicenses, so with a testing count of 0 this date is
        // left out even when set.
        if (maxNumberOfTestingObjectLicenses > 0 && piToCpiMigrationLicenseEndDate != null) {
            token.append(LICENSE_DATE_FORMAT.format(piToCpiMigrationLicenseEndDate));
        }

        // Written last although replication is declared before migration; moving this append
        // changes the token for every license with a replication date.
        if (replicationLicenseEndDate != null) {
            token.append(LICENSE_DATE_FORMAT.format(replicationLicenseEndDate));
        }
    }

    /**
     * Runs every check before deciding, so a single IllegalArgumentException reports all failures,
     * with messages joined by newlines in check order; nothing is thrown when all checks pass.
     */
    @Override
    public void validateLicenseModel() {
        List<String> validationErrors = new ArrayList<>();
        // Each check hands its condition, message and the shared list to addErrorToListIf; the
        // list is inspected only after the last check.
        addErrorToListIf(
            StringUtils.isBlank(licenseId),
            "License Id must be not blank!",
            validationErrors
        );

        addErrorToListIf(
            StringUtils.isBlank(webApplicationId),
            "Web Application Id must be not blank!",
            validationErrors
        );

        // Agents, tracked object versions and both ticket counts accept -1, while object license
        // and system counts must be zero or more; for example, agents -2 fails and agents -1
        // passes.
        addErrorToListIf(
            maxNumberOfAgents < -1,
            "Max number of Agents must be integer value >= -1!",
            validationErrors
        );

        addErrorToListIf(
            maxNumberOfTrackedObjectVersions < -1,
            "Max number of Tracked object versions must be integer value >= -1!",
            validationErrors
        );

        addErrorToListIf(
            maxNumberOfTestingObjectLicenses < 0,
            "Max number of Testing licenses must be integer value >= 0!",
            validationErrors
        );

        addErrorToListIf(
            maxNumberOfDevOpsObjectLicenses < 0,
            "Max number of DevOps licenses must be integer value >= 0!",
            validationErrors
        );

        addErrorToListIf(
            maxNumberOfDevelopmentTickets < -1,
            "Max number of development tickets must be integer value >= -1!",
            validationErrors
        );

        addErrorToListIf(
            maxNumberOfMigrationObjectLicenses < 0,
            "Max number of Migration licenses must be integer value >= 0!",
            validationErrors
        );

        addErrorToListIf(
            maxNumberOfMigrationTickets < -1,
            "Max number of migration tickets must be integer value >= -1!",
            validationErrors
        );

        addErrorToListIf(
            maxNumberOfSystemsForMonitoring < 0,
            "Max number of systems for monitoring must be integer value >= 0!",
            validationErrors
        );
        // The comparison is skipped when agents is -1: agents 5 with monitoring 6 fails, agents 5
        // with monitoring 5 passes, agents -1 with monitoring 100 passes.
        addErrorToListIf(
            maxNumberOfSystemsForMonitoring > maxNumberOfAgents && maxNumberOfAgents != -1,
            "Max number of systems for monitoring can't be greater than max number of agents!",
            validationErrors
        );

        addErrorToListIf(
            maxNumberOfSystemsWithGitIntegration < 0,
            "Max number of systems with Git integration must be integer value >= 0!",
            validationErrors
        );
        // Same rule for Git integration: agents 3 with Git systems 4 fails, while agents -1 allows
        // any non-negative value.
        addErrorToListIf(
            maxNumberOfSystemsWithGitIntegration > maxNumberOfAgents && maxNumberOfAgents != -1,
            "Max number of systems with Git integration can't be greater than max number of agents!",
            validationErrors
        );

        // An empty list means every check passed.
        if (!validationErrors.isEmpty()) {
            throw new IllegalArgumentException(StringUtils.join(validationErrors, "\n"));
        }
    }

    /**
     * Sets each of the seven module end dates to now plus that module's period in days; a period
     * of zero or below leaves that date as it was. Because it reads the clock, calls at different
     * times give different dates, and since the dates feed buildToken, equals and hashCode, all
     * three can change afterwards.
     */
    public void updateProductLicenseDates() {
        updateProductLicenseDate(
            ProductLicense::getTestingLicensePeriod,
            ProductLicense::setTestingLicenseEndDate
        );
        updateProductLicenseDate(
            ProductLicense::getDevOpsLicensePeriod,
            ProductLicense::setDevOpsLicenseEndDate
        );
        updateProductLicenseDate(
            ProductLicense::getReplicationLicensePeriod,
            ProductLicense::setReplicationLicenseEndDate
        );
        updateProductLicenseDate(
            ProductLicense::getMigrationLicensePeriod,
            ProductLicense::setMigrationLicenseEndDate
        );
        updateProductLicenseDate(
            ProductLicense::getMonitoringLicensePeriod,
            ProductLicense::setMonitoringLicenseEndDate
        );
        updateProductLicenseDate(
            ProductLicense::getGitIntegrationLicensePeriod,
            ProductLicense::setGitIntegrationLicenseEndDate
        );
        updateProductLicenseDate(
            ProductLicense::getPiToCpiMigrationLicensePeriod,
            ProductLicense::setPiToCpiMigrationLicenseEndDate
        );
    }

    /**
     * Reads the period through the getter and, when positive, stores the current time plus that
     * many days through the setter; for example, period 30 called at noon gives noon thirty days
     * later. DateUtils.addDays returns a new Date, so the previous end date object is replaced
     * rather than altered.
     */
    private void updateProductLicenseDate(Function<ProductLicense, Integer> getterFunction, BiConsumer<ProductLicense, Date> setterFunction) {
        Integer period = getterFunction.apply(this);
        if (period != null && period > 0) {
            Date newDate = DateUtils.addDays(new Date(), period);
            setterFunction.accept(this, newDate);
        }
    }

    public String getLicenseId() {
        return licenseId;
    }

    public DeploymentType getDeploymentType() {
        return deploymentType;
    }

    public String getWebApplicationId() {
        return webApplicationId;
    }

    public int getMaxNumberOfAgents() {
        return maxNumberOfAgents;
    }

    public int getMaxNumberOfTrackedObjectVersions() {
        return maxNumberOfTrackedObjectVersions;
    }

    public int getMaxNumberOfTestingObjectLicenses() {
        return maxNumberOfTestingObjectLicenses;
    }

    public Date getTestingLicenseEndDate() {
        return testingLicenseEndDate;
    }

    public Date getPiToCpiMigrationLicenseEndDate() {
        return piToCpiMigrationLicenseEndDate;
    }

    public int getMaxNumberOfDevOpsObjectLicenses() {
        return maxNumberOfDevOpsObjectLicenses;
    }

    public int getMaxNumberOfDevelopmentTickets() {
        return maxNumberOfDevelopmentTickets;
    }

    public Date getDevOpsLicenseEndDate() {
        return devOpsLicenseEndDate;
    }

    public Date getReplicationLicenseEndDate() {
        return replicationLicenseEndDate;
    }

    public int getMaxNumberOfMigrationObjectLicenses() {
        return maxNumberOfMigrationObjectLicenses;
    }

    public int getMaxNumberOfMigrationTickets() {
        return maxNumberOfMigrationTickets;
    }

    public Date getMigrationLicenseEndDate() {
        return migrationLicenseEndDate;
    }

    public int getMaxNumberOfSystemsForMonitoring() {
        return maxNumberOfSystemsForMonitoring;
    }

    public Date getMonitoringLicenseEndDate() {
        return monitoringLicenseEndDate;
    }

    public int getMaxNumberOfSystemsWithGitIntegration() {
        return maxNumberOfSystemsWithGitIntegration;
    }

    public Date getGitIntegrationLicenseEndDate() {
        return gitIntegrationLicenseEndDate;
    }

    /**
     * updateProductLicenseDates reads the periods through these getters by method reference,
     * pairing each with its setter.
     */
    public int getTestingLicensePeriod() {
        return testingLicensePeriod;
    }

    public int getDevOpsLicensePeriod() {
        return devOpsLicensePeriod;
    }

    public int getReplicationLicensePeriod() {
        return replicationLicensePeriod;
    }

    public int getMigrationLicensePeriod() {
        return migrationLicensePeriod;
    }

    public int getMonitoringLicensePeriod() {
        return monitoringLicensePeriod;
    }

    public int getGitIntegrationLicensePeriod() {
        return gitIntegrationLicensePeriod;
    }

    public int getPiToCpiMigrationLicensePeriod() {
        return piToCpiMigrationLicensePeriod;
    }

    /**
     * Private and reached only through the method references in updateProductLicenseDates; the Git
     * integration and PI-to-CPI setters further down are public.
     */
    private void setTestingLicenseEndDate(Date testingLicenseEndDate) {
        this.testingLicenseEndDate = testingLicenseEndDate;
    }

    private void setDevOpsLicenseEndDate(Date devOpsLicenseEndDate) {
        this.devOpsLicenseEndDate = devOpsLicenseEndDate;
    }

    private void setReplicationLicenseEndDate(Date replicationLicenseEndDate) {
        this.replicationLicenseEndDate = replicationLicenseEndDate;
    }

    private void setMigrationLicenseEndDate(Date migrationLicenseEndDate) {
        this.migrationLicenseEndDate = migrationLicenseEndDate;
    }

    private void setMonitoringLicenseEndDate(Date monitoringLicenseEndDate) {
        this.monitoringLicenseEndDate = monitoringLicenseEndDate;
    }

    /**
     * Public, unlike the first five end date setters, so outside callers can change this date and
     * with it the token, equality and hash.
     */
    public void setGitIntegrationLicenseEndDate(Date gitIntegrationLicenseEndDate) {
        this.gitIntegrationLicenseEndDate = gitIntegrationLicenseEndDate;
    }

    public void setPiToCpiMigrationLicenseEndDate(Date piToCpiMigrationLicenseEndDate) {
        this.piToCpiMigrationLicenseEndDate = piToCpiMigrationLicenseEndDate;
    }

    /**
     * On first call with no list set, creates and keeps an empty one, so callers can add to the
     * returned list directly; afterwards the field is non-null, which equals and hashCode see.
     */
    public List<ObjectLicense> getObjectLicenses() {
        if (objectLicenses == null) {
            objectLicenses = new ArrayList<>();
        }
        return objectLicenses;
    }

    /**
     * Stores the given list itself; null is accepted and is replaced by an empty list on the next
     * getObjectLicenses call.
     */
    public void setObjectLicenses(List<ObjectLicense> objectLicenses) {
        this.objectLicenses = objectLicenses;
    }

    @JsonIgnore
    public ProductLicense getSelf() {
        return this;
    }

    /**
     * Compares counts, identity fields, end dates and object licenses; periods and the values
     * passed to the superclass constructor take no part, and super.equals is not called. The int
     * fields are checked first, before the object comparisons. A null list and an empty list
     * differ, so calling getObjectLicenses on only one side can turn equal into unequal.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        
        // Because the class is final, this getClass test accepts exactly the ProductLicense
        // objects that instanceof would.
        if (object == null || getClass() != object.getClass())
            return false;
        
        ProductLicense that = (ProductLicense) object;

        if (maxNumberOfAgents != that.maxNumberOfAgents) {
            return false;
        }
        if (maxNumberOfTrackedObjectVersions != that.maxNumberOfTrackedObjectVersions) {
            return false;
        }
        if (maxNumberOfTestingObjectLicenses != that.maxNumberOfTestingObjectLicenses) {
            return false;
        }
        if (maxNumberOfDevOpsObjectLicenses != that.maxNumberOfDevOpsObjectLicenses) {
            return false;
        }
        if (maxNumberOfDevelopmentTickets != that.maxNumberOfDevelopmentTickets) {
            return false;
        }
        if (maxNumberOfMigrationObjectLicenses != that.maxNumberOfMigrationObjectLicenses) {
            return false;
        }
        if (maxNumberOfMigrationTickets != that.maxNumberOfMigrationTickets) {
            return false;
        }
        if (maxNumberOfSystemsForMonitoring != that.maxNumberOfSystemsForMonitoring) {
            return false;
        }
        if (maxNumberOfSystemsWithGitIntegration != that.maxNumberOfSystemsWithGitIntegration) {
            return false;
        }
        if (!Objects.equals(licenseId, that.licenseId)) {
            return false;
        }
        if (!Objects.equals(deploymentType, that.deploymentType)) {
            return false;
        }
        if (!Objects.equals(webApplicationId, that.webApplicationId)) {
            return false;
        }
        if (!Objects.equals(testingLicenseEndDate, that.testingLicenseEndDate)) {
            return false;
        }
        if (!Objects.equals(devOpsLicenseEndDate, that.devOpsLicenseEndDate)) {
            return false;
        }
        if (!Objects.equals(replicationLicenseEndDate, that.replicationLicenseEndDate)) {
            return false;
        }
        if (!Objects.equals(migrationLicenseEndDate, that.migrationLicenseEndDate)) {
            return false;
        }
        if (!Objects.equals(monitoringLicenseEndDate, that.monitoringLicenseEndDate)) {
            return false;
        }
        if (!Objects.equals(gitIntegrationLicenseEndDate, that.gitIntegrationLicenseEndDate)) {
            return false;
        }
        if (!Objects.equals(piToCpiMigrationLicenseEndDate, that.piToCpiMigrationLicenseEndDate)) {
            return false;
        }
        // Objects.equals compares the lists element by element, so order and element equality both
        // matter.
        return Objects.equals(objectLicenses, that.objectLicenses);
    }

    /**
     * Hashes the same fields equals compares, periods excluded, so equal licenses hash alike;
     * changing an end date or the object list changes the hash, so avoid mutating a license while
     * it sits in a hash-based collection.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
            licenseId,
            deploymentType,
            webApplicationId,
            maxNumberOfAgents,
            maxNumberOfTrackedObjectVersions,
            maxNumberOfTestingObjectLicenses,
            testingLicenseEndDate,
            maxNumberOfDevOpsObjectLicenses,
            maxNumberOfDevelopmentTickets,
            devOpsLicenseEndDate,
            replicationLicenseEndDate,
            maxNumberOfMigrationObjectLicenses,
            maxNumberOfMigrationTickets,
            migrationLicenseEndDate,
            maxNumberOfSystemsForMonitoring,
            monitoringLicenseEndDate,
            maxNumberOfSystemsWithGitIntegration,
            gitIntegrationLicenseEndDate,
            piToCpiMigrationLicenseEndDate,
            objectLicenses
        );
    }
}
