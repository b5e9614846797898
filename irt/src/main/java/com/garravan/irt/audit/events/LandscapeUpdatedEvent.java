/*
 * Builds the human-readable audit message for a change to a landscape's settings. Callers chain
 * the with* methods to record only the values that changed, then createMessageHeader and
 * createMessageBody turn that state into text. The body takes one of two paths chosen by platform,
 * CPI or any other. Each section adds text only when its Boolean is non-null or its list is
 * non-empty, so settings that were never set are left out. The reviewer and item lists are
 * appended to on each call rather than replaced.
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
     * Templates are filled with String.format; %s prints a Boolean as "true" or "false".
     */
    private static final String LANDSCAPE_UPDATED_HEADER = "Landscape '%s' has been changed";
    private static final String LANDSCAPE_UPDATED_BODY = "Landscape '%s' has been changed by user '%s'.";
    private static final String UPDATED_PROPERTY = "Property '%s' has been changed, new value: %s.";

    private String landscapeName;
    private Platform platform;
    /**
     * These Booleans are nullable on purpose: null means the setting was not changed, and its
     * section is skipped.
     */
    private Boolean onlyReviewersCanImportObjectsNewValue;
    private Boolean saveTransportConfigurationBeforeApprovalNewValue;
    private Boolean transportApprovalRequiredNewValue;
    private Boolean transportAutoLookupEnabledNewValue;

    /**
     * Final and appended to by the with* methods, so calling one twice keeps both batches,
     * including duplicates; passing a null collection makes addAll throw NullPointerException.
     */
    private final List<String> addedReviewers = new ArrayList<>();
    private final List<String> deletedReviewers = new ArrayList<>();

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

    /**
     * The primitive parameter is autoboxed, so any call makes the field non-null and the section
     * appears even if the new value equals the old one.
     */
    public LandscapeUpdatedEvent withTransportApprovalRequiredNewValue(boolean requireTransportApproval) {
        this.transportApprovalRequiredNewValue = requireTransportApproval;
        return this;
    }

    /**
     * Method and field names differ; this sets transportAutoLookupEnabledNewValue.
     */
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

    public LandscapeUpdatedEvent withCpiLandscapeItemDataList(Collection<CpiLandscapeItemData> cpiLandscapeItemDataList) {
        this.cpiLandscapeItemDataList.addAll(cpiLandscapeItemDataList);
        return this;
    }

    public LandscapeUpdatedEvent withOnlyReviewersCanImportObjectsNewValue(boolean onlyReviewersCanImportObjectsNewValue) {
        this.onlyReviewersCanImportObjectsNewValue = onlyReviewersCanImportObjectsNewValue;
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
        // Calling equals on the constant is null-safe: a null platform takes the non-CPI branch.
        if (Platform.CPI.equals(platform)) {
            return createMessageBodyForCpi();
        } else {
            return createMessageBodyForProAndApiManagement();
        }
    }

    /**
     * Sections are joined in a fixed order with no separators between them, because each non-empty
     * section starts with its own leading space. Example: "Landscape 'L' has been changed by user
     * 'u'. Property 'require transport approval' has been changed, new value: true. Added
     * reviewers: a, b."
     */
    private String createMessageBodyForProAndApiManagement() {
        StringBuilder body = new StringBuilder();
        body
            .append(createMessageBodyHeaders())
            .append(createTransportLookupSection())
            .append(createTransportApprovalSection())
            .append(createOnlyReviewersCanImportObjectsSection())
            .append(createSaveTransportConfigurationBeforeApprovalNewValueSection())
            .append(createAddedReviewersSection(addedReviewers))
            .append(createDeletedReviewersSection(deletedReviewers));
        return body.toString();
    }

    /**
     * The CPI path never reads the landscape-level transport lookup, transport approval or
     * reviewer fields, even if they were set; reviewer changes are reported per item instead.
     */
    private String createMessageBodyForCpi() {
        StringBuilder body = new StringBuilder();
        body
            .append(createMessageBodyHeaders())
            .append(createOnlyReviewersCanImportObjectsSection())
            .append(createSaveTransportConfigurationBeforeApprovalNewValueSection())
            .append(createUpdatedLandscapeItemsSection());
        return body.toString();
    }

    private String createMessageBodyHeaders() {
        return String.format(LANDSCAPE_UPDATED_BODY, landscapeName, getUsername());
    }

    private String createTransportLookupSection() {
        if (transportAutoLookupEnabledNewValue != null) {
            // The leading space separates this sentence from the text before it.
            return " " + String.format(UPDATED_PROPERTY, "lookup transport automatically during synchronization", transportAutoLookupEnabledNewValue);
        } else {
            return "";
        }
    }

    private String createTransportApprovalSection() {
        if (transportApprovalRequiredNewValue != null) {
            return " " + String.format(UPDATED_PROPERTY, "require transport approval", transportApprovalRequiredNewValue);
        } else {
            return "";
        }
    }

    private String createAddedReviewersSection(List<String> addedReviewers) {
        // An empty list joins to "", so the section is omitted; ["a","b"] gives " Added reviewers:
        // a, b.".
        String addedReviewersAsString = String.join(", ", addedReviewers);
        if (!addedReviewersAsString.isEmpty()) {
            return String.format(" Added reviewers: %s.", addedReviewersAsString);
        } else {
            return "";
        }
    }

    private String createDeletedReviewersSection(List<String> deletedReviewers) {
        String deletedReviewersAsString = String.join(", ", deletedReviewers);
        if (!deletedReviewersAsString.isEmpty()) {
            return String.format(" Removed reviewers: %s.", deletedReviewersAsString);
        } else {
            return "";
        }
    }

    private String createUpdatedLandscapeItemsSection() {
        // The list is final and never null, so this check is only true when no items were added.
        if (CollectionUtils.isEmpty(cpiLandscapeItemDataList)) {
            return "";
        }
        StringBuilder updatedLandscapeItemsSection = new StringBuilder();
        // Item sections are separated by newlines, unlike the space-separated landscape sections.
        updatedLandscapeItemsSection.append("\nUpdated landscape items:");
        for (CpiLandscapeItemData cpiLandscapeItemData : cpiLandscapeItemDataList) {
            updatedLandscapeItemsSection.append(createUpdatedLandscapeItemSection(cpiLandscapeItemData));
        }
        return updatedLandscapeItemsSection.toString();
    }

    /**
     * Each item line starts with its description and a colon, then that item's set properties. An
     * item with nothing set still prints "description:", and a null description prints as "null".
     */
    private String createUpdatedLandscapeItemSection(CpiLandscapeItemData cpiLandscapeItemData) {
        StringBuilder updatedLandscapeItemSection = new StringBuilder();
        updatedLandscapeItemSection
            .append("\n")
            .append(cpiLandscapeItemData.getTransportItemDescription()).append(":")
            .append(createDeployedAfterTransportSection(cpiLandscapeItemData))
            .append(createApprovalSection(cpiLandscapeItemData))
            .append(createAddedReviewersSection(cpiLandscapeItemData.getAddedReviewers()))
            .append(createDeletedReviewersSection(cpiLandscapeItemData.getDeletedReviewers()));
        return updatedLandscapeItemSection.toString();
    }

    private String createDeployedAfterTransportSection(CpiLandscapeItemData cpiLandscapeItemData) {
        if (cpiLandscapeItemData.getDeployedAfterTransportNewValue() != null) {
            // Uses the same template and null-means-unchanged rule as the landscape-level
            // sections.
            return " " + String.format(UPDATED_PROPERTY, "deploy after transport", cpiLandscapeItemData.getDeployedAfterTransportNewValue());
        } else {
            return "";
        }
    }

    private String createApprovalSection(CpiLandscapeItemData cpiLandscapeItemData) {
        if (cpiLandscapeItemData.getApprovalRequiredNewValue() != null) {
            return " " +  String.format(UPDATED_PROPERTY, "require approval", cpiLandscapeItemData.getApprovalRequiredNewValue());
        } else {
            return "";
        }
    }

    private String createOnlyReviewersCanImportObjectsSection() {
        if (onlyReviewersCanImportObjectsNewValue != null) {
            // Shared by both body paths, so this setting is reported for CPI and for the other
            // platforms.
            return " " + String.format(UPDATED_PROPERTY, "only reviewers can import objects", onlyReviewersCanImportObjectsNewValue);
        } else {
            return "";
        }
    }

    private String createSaveTransportConfigurationBeforeApprovalNewValueSection() {
        if (saveTransportConfigurationBeforeApprovalNewValue != null) {
            // The label text is printed exactly as written here, capitals included.
            return " " + String.format(UPDATED_PROPERTY, "save Transport Configuration Before Approval", saveTransportConfigurationBeforeApprovalNewValue);
        } else {
            return "";
        }
    }

    /**
     * Holds one CPI landscape item's changes. Lombok adds getters and setters, but the final lists
     * only get getters, so callers fill them through the returned lists. Its nullable Booleans
     * follow the same null-means-unchanged rule as the outer class.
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
