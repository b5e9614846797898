/*
 * Builds the audit message for a change to a landscape's settings. Callers create the event with
 * the source, the acting username and the organization id, then chain the with-methods to record
 * only what changed. createMessageBody chooses one of two layouts by platform, and each one joins
 * a fixed sequence of sections. A section whose value is null or whose list is empty adds nothing,
 * so the text names only the properties that were set.
 */
package com.garravan.irt.audit.events;

import com.garravan.irt.common.model.enumeration.Platform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import org.apache.commons.collections4.CollectionUtils;

@Getter
@EqualsAndHashCode(callSuper = true)
public class LandscapeUpdatedEvent extends AuditEvent {

    /**
     * The first %s takes the landscape name and, in the body, the second takes the acting
     * username.
     */
    private static final String LANDSCAPE_UPDATED_HEADER = "Landscape '%s' has been changed";
    private static final String LANDSCAPE_UPDATED_BODY = "Landscape '%s' has been changed by user '%s'.";
    /**
     * Every property section uses this template; with %s, a Boolean prints as "true" or "false".
     */
    private static final String UPDATED_PROPERTY = "Property '%s' has been changed, new value: %s.";

    private String landscapeName;
    private Platform platform;
    /**
     * These Boolean fields start as null, meaning "not changed", and their section is then
     * skipped. The with-methods take a primitive boolean, so once one is set it cannot go back to
     * null.
     */
    private Boolean restrictExecutionNewValue;
    private Boolean saveTransportConfigurationBeforeApprovalNewValue;
    private Boolean transportApprovalRequiredNewValue;
    private Boolean transportAutoLookupEnabledNewValue;
    /**
     * These lists are final and only grow: each with-call appends, so repeated calls add up and
     * duplicates stay. Passing a null collection makes addAll throw NullPointerException.
     */
    private final List<String> addedReviewers = new ArrayList<>();
    private final List<String> deletedReviewers = new ArrayList<>();
    private final List<String> addedExecutors = new ArrayList<>();
    private final List<String> deletedExecutors = new ArrayList<>();
    /**
     * Per-item changes appear only in the CPI layout.
     */
    private final List<CpiLandscapeItemData> cpiLandscapeItemDataList = new ArrayList<>();

    public LandscapeUpdatedEvent(Object source, String username, String organizationId) {
        super(source, username, organizationId);
    }

    public LandscapeUpdatedEvent withLandscapeName(String landscapeName) {
        this.landscapeName = landscapeName;
        return this;
    }

    public LandscapeUpdatedEvent withPlatform(Platform platform) {
        this.platform = platform;
        return this;
    }

    public LandscapeUpdatedEvent withTransportApprovalRequiredNewValue(boolean requireTransportApproval) {
        this.transportApprovalRequiredNewValue = requireTransportApproval;
        return this;
    }

    public LandscapeUpdatedEvent withLookupTransportAutomaticallyNewValue(boolean lookupTransportAutomatically) {
        this.transportAutoLookupEnabledNewValue = lookupTransportAutomatically;
        return this;
    }

    public LandscapeUpdatedEvent withAddedReviewers(Collection<String> addedReviewers) {
        this.addedReviewers.addAll(addedReviewers);
        return this;
    }

    public LandscapeUpdatedEvent withDeletedReviewers(Collection<String> deletedReviewers) {
        this.deletedReviewers.addAll(deletedReviewers);
        return this;
    }

    public LandscapeUpdatedEvent withAddedExecutors(Collection<String> addedExecutors) {
        this.addedExecutors.addAll(addedExecutors);
        return this;
    }

    public LandscapeUpdatedEvent withDeletedExecutors(Collection<String> deletedExecutors) {
        this.deletedExecutors.addAll(deletedExecutors);
        return this;
    }

    public LandscapeUpdatedEvent withCpiLandscapeItemDataList(Collection<CpiLandscapeItemData> cpiLandscapeItemDataList) {
        this.cpiLandscapeItemDataList.addAll(cpiLandscapeItemDataList);
        return this;
    }

    public LandscapeUpdatedEvent withRestrictExecutionNewValue(boolean restrictExecutionNewValue) {
        this.restrictExecutionNewValue = restrictExecutionNewValue;
        return this;
    }

    public LandscapeUpdatedEvent withSaveTransportConfigurationBeforeApprovalNewValue(boolean saveTransportConfigurationBeforeApprovalNewValue) {
        this.saveTransportConfigurationBeforeApprovalNewValue = saveTransportConfigurationBeforeApprovalNewValue;
        return this;
    }

    @Override
    public String createMessageHeader() {
        return String.format(LANDSCAPE_UPDATED_HEADER, landscapeName);
    }

    @Override
    public String createMessageBody() {
        // Calling equals on the constant means a null platform is not an error; it falls to the
        // non-CPI layout.
        if (Platform.CPI.equals(platform)) {
            return createMessageBodyForCpi();
        } else {
            return createMessageBodyForProAndApiManagement();
        }
    }

    /**
     * The order of sections is fixed, and each non-empty section starts with a space. For example,
     * landscape "DEV", user "admin" and only restrictExecution=true give "Landscape 'DEV' has been
     * changed by user 'admin'. Property 'restrict execution' has been changed, new value: true."
     */
    private String createMessageBodyForProAndApiManagement() {
        StringBuilder body = new StringBuilder();
        body
            .append(createMessageBodyHeaders())
            .append(createTransportLookupSection())
            .append(createTransportApprovalSection())
            .append(createRestrictExecutionSection())
            .append(createSaveTransportConfigurationBeforeApprovalNewValueSection())
            .append(createAddedReviewersSection(addedReviewers))
            .append(createDeletedReviewersSection(deletedReviewers))
            .append(createAddedExecutorsSection(addedExecutors))
            .append(createDeletedExecutorsSection(deletedExecutors));
        return body.toString();
    }

    /**
     * The landscape-level transport lookup, transport approval and reviewer sections are left out
     * here. Reviewer changes appear per item instead, in the trailing items block.
     */
    private String createMessageBodyForCpi() {
        StringBuilder body = new StringBuilder();
        body
            .append(createMessageBodyHeaders())
            .append(createRestrictExecutionSection())
            .append(createSaveTransportConfigurationBeforeApprovalNewValueSection())
            .append(createAddedExecutorsSection(addedExecutors))
            .append(createDeletedExecutorsSection(deletedExecutors))
            .append(createUpdatedLandscapeItemsSection());
        return body.toString();
    }

    private String createMessageBodyHeaders() {
        // getUsername returns the user passed to the constructor, so this names the actor, not the
        // landscape owner.
        return String.format(LANDSCAPE_UPDATED_BODY, landscapeName, getUsername());
    }

    private String createTransportLookupSection() {
        // A null value means the property was not changed, so the section yields an empty string.
        if (transportAutoLookupEnabledNewValue != null) {
            return " " + String.format(UPDATED_PROPERTY, "lookup transport automatically during synchronization", transportAutoLookupEnabledNewValue);
        }
        return "";
    }

    private String createTransportApprovalSection() {
        if (transportApprovalRequiredNewValue != null) {
            return " " + String.format(UPDATED_PROPERTY, "require transport approval", transportApprovalRequiredNewValue);
        }
        return "";
    }

    private String createAddedReviewersSection(List<String> addedReviewers) {
        return createTextSectionFromList(addedReviewers, " Added reviewers: %s.");
    }

    private String createDeletedReviewersSection(List<String> deletedReviewers) {
        return createTextSectionFromList(deletedReviewers, " Removed reviewers: %s.");
    }

    private String createAddedExecutorsSection(List<String> addedExecutors) {
        return createTextSectionFromList(addedExecutors, " Added executors: %s.");
    }

    private String createDeletedExecutorsSection(List<String> deletedExecutors) {
        return createTextSectionFromList(deletedExecutors, " Removed executors: %s.");
    }

    /**
     * Serves all four reviewer and executor lists, whatever the parameter is called. For example,
     * ["a","b"] with " Added reviewers: %s." gives " Added reviewers: a, b.". An empty list gives
     * an empty join and no section, and so does a list holding only one empty string.
     */
    private String createTextSectionFromList(List<String> deletedReviewers, String stringFormat) {
        String deletedReviewersAsString = String.join(", ", deletedReviewers);
        if (!deletedReviewersAsString.isEmpty()) {
            return String.format(stringFormat, deletedReviewersAsString);
        }
        return "";
    }

    private String createUpdatedLandscapeItemsSection() {
        // isEmpty is also true for null. This field is initialized and final, so in practice only
        // the empty case reaches this check.
        if (CollectionUtils.isEmpty(cpiLandscapeItemDataList)) {
            return "";
        }
        StringBuilder updatedLandscapeItemsSection = new StringBuilder();
        // The block starts on a new line, and each item below adds its own leading newline, so
        // every item gets its own line.
        updatedLandscapeItemsSection.append("\nUpdated landscape items:");
        for (CpiLandscapeItemData cpiLandscapeItemData : cpiLandscapeItemDataList) {
            updatedLandscapeItemsSection.append(createUpdatedLandscapeItemSection(cpiLandscapeItemData));
        }
        return updatedLandscapeItemsSection.toString();
    }

    /**
     * Produces "\n<description>:" followed by the item's sections, reusing the reviewer helpers
     * with the item's own lists. An item with no changes renders as its description and a colon
     * alone.
     */
    private String createUpdatedLandscapeItemSection(CpiLandscapeItemData cpiLandscapeItemData) {
        StringBuilder updatedLandscapeItemSection = new StringBuilder();
        updatedLandscapeItemSection
            .append("\n")
            .append(cpiLandscapeItemData.getTransportItemDescription())
            .append(":")
            .append(createDeployedAfterTransportSection(cpiLandscapeItemData))
            .append(createApprovalSection(cpiLandscapeItemData))
            .append(createAddedReviewersSection(cpiLandscapeItemData.getAddedReviewers()))
            .append(createDeletedReviewersSection(cpiLandscapeItemData.getDeletedReviewers()));
        return updatedLandscapeItemSection.toString();
    }

    private String createDeployedAfterTransportSection(CpiLandscapeItemData cpiLandscapeItemData) {
        // A null value means the item's deploy-after-transport flag was not changed.
        if (cpiLandscapeItemData.getDeployedAfterTransportNewValue() != null) {
            return " " + String.format(UPDATED_PROPERTY, "deploy after transport", cpiLandscapeItemData.getDeployedAfterTransportNewValue());
        }
        return "";
    }

    private String createApprovalSection(CpiLandscapeItemData cpiLandscapeItemData) {
        // A null value means the item's approval flag was not changed.
        if (cpiLandscapeItemData.getApprovalRequiredNewValue() != null) {
            return " " + String.format(UPDATED_PROPERTY, "require approval", cpiLandscapeItemData.getApprovalRequiredNewValue());
        }
        return "";
    }

    private String createRestrictExecutionSection() {
        if (restrictExecutionNewValue != null) {
            return " " + String.format(UPDATED_PROPERTY, "restrict execution", restrictExecutionNewValue);
        }
        return "";
    }

    private String createSaveTransportConfigurationBeforeApprovalNewValueSection() {
        if (saveTransportConfigurationBeforeApprovalNewValue != null) {
            return " " + String.format(UPDATED_PROPERTY, "save Transport Configuration Before Approval", saveTransportConfigurationBeforeApprovalNewValue);
        }
        return "";
    }

    /**
     * A mutable holder for the changes to one CPI landscape item. Lombok creates no setters for
     * final fields, so callers fill the reviewer lists through the lists their getters return.
     */
    @Getter
    @Setter
    public static class CpiLandscapeItemData implements Serializable {

        private String transportItemDescription;
        private Boolean approvalRequiredNewValue;
        private Boolean deployedAfterTransportNewValue;
        private final List<String> addedReviewers = new ArrayList<>();
        private final List<String> deletedReviewers = new ArrayList<>();
    }
}
