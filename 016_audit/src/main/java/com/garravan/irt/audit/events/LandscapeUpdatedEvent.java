/*
 * Collects which settings of a landscape changed and renders them as an audit message header and
 * body. Callers chain the with* methods to fill nullable Boolean fields and to append names to the
 * reviewer, executor and item lists, then the message methods read that state. The body takes one
 * of two layouts depending on the platform, and any field left null or list left empty drops out
 * of the text. The message is built from the fields each time it is requested.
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

/**
 * Lombok generates getters for every field; equals and hashCode also take the superclass state
 * into account.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class LandscapeUpdatedEvent extends AuditEvent {

    /**
     * Each %s gets the landscape name, so a null name appears as the text "null".
     */
    private static final String LANDSCAPE_UPDATED_HEADER = "Landscape '%s' has been changed";

    private static final String LANDSCAPE_UPDATED_BODY = "Landscape '%s' has been changed by user '%s'.";

    /**
     * A Boolean argument prints as true or false, e.g. "Property 'restrict execution' has been
     * changed, new value: false."
     */
    private static final String UPDATED_PROPERTY = "Property '%s' has been changed, new value: %s.";

    private String landscapeName;

    private Platform platform;

    /**
     * These Boolean fields stay null unless their setter runs; null means "not changed" and the
     * matching sentence is left out of the body.
     */
    private Boolean restrictExecutionNewValue;

    private Boolean enableReplicationNewValue;

    private Boolean saveTransportConfigurationBeforeApprovalNewValue;

    private Boolean allowTransportOfOlderVersionsNewValue;

    private Boolean transportApprovalRequiredNewValue;

    private Boolean transportAutoLookupEnabledNewValue;

    /**
     * The lists are final and start empty; the with* methods append to them, so calling one twice
     * adds both batches, duplicates included.
     */
    private final List<String> addedReviewers = new ArrayList<>();

    private final List<String> deletedReviewers = new ArrayList<>();

    private final List<String> addedExecutors = new ArrayList<>();

    private final List<String> deletedExecutors = new ArrayList<>();

    /**
     * Per-item changes; only the CPI body renders them.
     */
    private final List<CpiLandscapeItemData> cpiLandscapeItemDataList = new ArrayList<>();

    /**
     * Source, username and organization id are passed on unchanged; getUsername() later supplies
     * the user named in the body.
     */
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

    /**
     * The primitive argument is boxed, so after this call the field is never null and the sentence
     * always appears, even when the value is false.
     */
    public LandscapeUpdatedEvent withTransportApprovalRequiredNewValue(boolean requireTransportApproval) {
        this.transportApprovalRequiredNewValue = requireTransportApproval;
        return this;
    }

    public LandscapeUpdatedEvent withLookupTransportAutomaticallyNewValue(boolean lookupTransportAutomatically) {
        this.transportAutoLookupEnabledNewValue = lookupTransportAutomatically;
        return this;
    }

    /**
     * addAll copies the elements in order; passing a null collection throws NullPointerException.
     */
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

    /**
     * Returns void, unlike most setters here, so it must be called as a separate statement rather
     * than inside a chain.
     */
    public void withEnableReplicationNewValue(boolean enableReplicationNewValue) {
        this.enableReplicationNewValue = enableReplicationNewValue;
    }

    public LandscapeUpdatedEvent withRestrictExecutionNewValue(boolean restrictExecutionNewValue) {
        this.restrictExecutionNewValue = restrictExecutionNewValue;
        return this;
    }

    public LandscapeUpdatedEvent withSaveTransportConfigurationBeforeApprovalNewValue(boolean saveTransportConfigurationBeforeApprovalNewValue) {
        this.saveTransportConfigurationBeforeApprovalNewValue = saveTransportConfigurationBeforeApprovalNewValue;
        return this;
    }

    /**
     * Also returns void, so it cannot be chained either.
     */
    public void withAllowTransportOfOlderVersionsNewValue(boolean allowTransportOfOlderVersionsNewValue) {
        this.allowTransportOfOlderVersionsNewValue = allowTransportOfOlderVersionsNewValue;
    }

    @Override
    public String createMessageHeader() {
        return String.format(LANDSCAPE_UPDATED_HEADER, landscapeName);
    }

    @Override
    public String createMessageBody() {
        // Calling equals on the constant handles a null platform, which falls through to the
        // non-CPI layout.
        if (Platform.CPI.equals(platform)) {
            return createMessageBodyForCpi();
        } else {
            return createMessageBodyForProAndApiManagement();
        }
    }

    /**
     * Sections are appended in a fixed order; each one is empty or begins with a space, so the
     * sentences stay separated without extra joining logic.
     */
    private String createMessageBodyForProAndApiManagement() {
        StringBuilder body = new StringBuilder();
        body
            .append(createMessageBodyHeaders())
            .append(createTransportLookupSection())
            .append(createTransportApprovalSection())
            .append(createRestrictExecutionSection())
            .append(createSaveTransportConfigurationBeforeApprovalNewValueSection())
            .append(createAllowTransportOfOlderVersionsNewValueSection())
            .append(createAddedReviewersSection(addedReviewers))
            .append(createDeletedReviewersSection(deletedReviewers))
            .append(createAddedExecutorsSection(addedExecutors))
            .append(createDeletedExecutorsSection(deletedExecutors));
        return body.toString();
    }

    /**
     * The CPI layout leaves out transport lookup, transport approval and landscape-level
     * reviewers. It adds replication and the per-item block, which goes last because it starts on
     * a new line.
     */
    private String createMessageBodyForCpi() {
        StringBuilder body = new StringBuilder();
        body
            .append(createMessageBodyHeaders())
            .append(createRestrictExecutionSection())
            .append(createEnableReplicationSection())
            .append(createSaveTransportConfigurationBeforeApprovalNewValueSection())
            .append(createAllowTransportOfOlderVersionsNewValueSection())
            .append(createAddedExecutorsSection(addedExecutors))
            .append(createDeletedExecutorsSection(deletedExecutors))
            .append(createUpdatedLandscapeItemsSection());
        return body.toString();
    }

    /**
     * Has no leading space, since it is always the first sentence of the body.
     */
    private String createMessageBodyHeaders() {
        return String.format(LANDSCAPE_UPDATED_BODY, landscapeName, getUsername());
    }

    private String createTransportLookupSection() {
        // With true set, this yields " Property 'lookup transport automatically during
        // synchronization' has been changed, new value: true."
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
     * The first parameter holds whichever list is passed in, not only deleted reviewers. For
     * ["anna", "ben"] and " Added reviewers: %s." the result is " Added reviewers: anna, ben.".
     */
    private String createTextSectionFromList(List<String> deletedReviewers, String stringFormat) {
        String deletedReviewersAsString = String.join(", ", deletedReviewers);
        // An empty list joins to "" and the section is skipped; a list holding only empty strings
        // is skipped the same way.
        if (!deletedReviewersAsString.isEmpty()) {
            return String.format(stringFormat, deletedReviewersAsString);
        }
        return "";
    }

    private String createUpdatedLandscapeItemsSection() {
        // Also returns "" for null, although the final field is always an initialised list.
        if (CollectionUtils.isEmpty(cpiLandscapeItemDataList)) {
            return "";
        }
        StringBuilder updatedLandscapeItemsSection = new StringBuilder();
        // The newline puts the item block below the single-line landscape sentences.
        updatedLandscapeItemsSection
            .append("\nUpdated landscape items:");
        // Items are rendered in insertion order, each on its own line.
        for (CpiLandscapeItemData cpiLandscapeItemData : cpiLandscapeItemDataList) {
            updatedLandscapeItemsSection.append(createUpdatedLandscapeItemSection(cpiLandscapeItemData));
        }
        return updatedLandscapeItemsSection.toString();
    }

    private String createUpdatedLandscapeItemSection(CpiLandscapeItemData cpiLandscapeItemData) {
        StringBuilder updatedLandscapeItemSection = new StringBuilder();
        // Produces something like "\nItem A: Property 'require approval' has been changed, new
        // value: true." plus reviewer sentences. A null description is appended as "null".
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

    /**
     * Same null-means-unchanged rule as the landscape-level flags, applied to one item.
     */
    private String createDeployedAfterTransportSection(CpiLandscapeItemData cpiLandscapeItemData) {
        if (cpiLandscapeItemData.getDeployedAfterTransportNewValue() != null) {
            return " " + String.format(UPDATED_PROPERTY, "deploy after transport", cpiLandscapeItemData.getDeployedAfterTransportNewValue());
        }
        return "";
    }

    private String createApprovalSection(CpiLandscapeItemData cpiLandscapeItemData) {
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

    private String createEnableReplicationSection() {
        if (enableReplicationNewValue != null) {
            return " " + String.format(UPDATED_PROPERTY, "enable replication", enableReplicationNewValue);
        }
        return "";
    }

    private String createSaveTransportConfigurationBeforeApprovalNewValueSection() {
        if (saveTransportConfigurationBeforeApprovalNewValue != null) {
            // The property label is written with this capitalisation and appears verbatim in the
            // message.
            return " " + String.format(UPDATED_PROPERTY, "save Transport Configuration Before Approval", saveTransportConfigurationBeforeApprovalNewValue);
        }
        return "";
    }

    private String createAllowTransportOfOlderVersionsNewValueSection() {
        if (allowTransportOfOlderVersionsNewValue != null) {
            return " " + String.format(UPDATED_PROPERTY, "Allow transport of older versions", allowTransportOfOlderVersionsNewValue);
        }
        return "";
    }

    @Setter
    @Getter
    public static class CpiLandscapeItemData implements Serializable {

        private String transportItemDescription;

        /**
         * Null leaves the "require approval" sentence out for this item.
         */
        private Boolean approvalRequiredNewValue;

        private Boolean deployedAfterTransportNewValue;

        private final List<String> addedReviewers = new ArrayList<>();

        private final List<String> deletedReviewers = new ArrayList<>();

    }

}
