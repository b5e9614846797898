/*
 * Holds boolean capability flags that are sent to clients inside ResponseDto under
 * "userPermissions". The flags cover releases, transports and tagging rules. Three static
 * factories each derive one area's flags from role booleans supplied by the caller. Every field
 * starts false, so a factory leaves the flags of the other two areas false. For example, an object
 * from initForTaggingRule always reports every release and transport flag as false.
 */
package com.garravan.irt.rest.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@ToString
public class UserPermissions {
    @Getter
    private boolean releaseMigrationRelease;
    @Getter
    private boolean addScenariosToRelease;
    @Getter
    private boolean updateReleaseDetails;
    @Getter
    private boolean createRelease;
    @Getter
    private boolean deleteRelease;
    @Getter
    private boolean attachTicketsToRelease;
    @Getter
    private boolean detachTicketsFromRelease;
    @Getter
    private boolean moveTicketToDevelopment;
    @Getter
    private boolean startTransport;
    @Getter
    private boolean finishTransport;
    @Getter
    private boolean createDevelopmentTickets;
    @Getter
    private boolean migrateTransportConfigurations;
    @Getter
    private boolean manageTransport;
    @Getter
    private boolean validateTransport;
    @Getter
    private boolean sendTransportToApproval;
    @Getter
    private boolean approveTransport;
    @Getter
    private boolean createTransportWithLatestVersion;
    @Getter
    private boolean migrateTransportPasswords;
    @Getter
    private boolean createTaggingRule;
    @Getter
    private boolean editTaggingRule;
    @Getter
    private boolean importTaggingRule;
    @Getter
    private boolean deleteTaggingRule;
    @Getter
    private boolean startTaggingProcess;

    /**
     * Eleven release flags depend only on the operator/manager role combined with access to the
     * release. The configurator role affects just migrateTransportConfigurations, and access to
     * the release gates every flag.
     */
    public static UserPermissions initForRelease(
        boolean adminOrDevopsOperatorOrDevopsManager,
        boolean adminOrDevopsConfigurator,
        boolean userCanWorkWithRelease
    ) {
        // Example: role true and access false gives false here, so every flag set from this value
        // is false.
        boolean adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease = adminOrDevopsOperatorOrDevopsManager && userCanWorkWithRelease;
        UserPermissions userPermissions = new UserPermissions();
        userPermissions.setReleaseMigrationRelease(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease);
        userPermissions.setAddScenariosToRelease(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease);
        userPermissions.setUpdateReleaseDetails(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease);
        userPermissions.setCreateRelease(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease);
        userPermissions.setDeleteRelease(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease);
        userPermissions.setAttachTicketsToRelease(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease);
        userPermissions.setDetachTicketsFromRelease(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease);
        userPermissions.setMoveTicketToDevelopment(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease);
        userPermissions.setStartTransport(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease);
        userPermissions.setFinishTransport(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease);
        userPermissions.setCreateDevelopmentTickets(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithRelease);
        // The configurator role widens only this flag. Example: operator false, configurator true,
        // access true gives true here while the eleven flags above stay false.
        userPermissions.setMigrateTransportConfigurations((adminOrDevopsOperatorOrDevopsManager || adminOrDevopsConfigurator) && userCanWorkWithRelease);
        return userPermissions;
    }

    /**
     * This follows the same pattern as initForRelease, applied to the transport flags.
     */
    public static UserPermissions initForTransport(
        boolean adminOrDevopsOperatorOrDevopsManager,
        boolean adminOrDevopsConfigurator,
        boolean userCanWorkWithTransport
    ) {
        // This combined value drives five of the six flags set below, so without transport access
        // all five stay false whatever the role.
        boolean adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithTransport = adminOrDevopsOperatorOrDevopsManager && userCanWorkWithTransport;
        UserPermissions userPermissions = new UserPermissions();
        userPermissions.setManageTransport(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithTransport);
        userPermissions.setValidateTransport(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithTransport);
        userPermissions.setSendTransportToApproval(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithTransport);
        userPermissions.setApproveTransport(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithTransport);
        userPermissions.setCreateTransportWithLatestVersion(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithTransport);
        // The configurator role widens only password migration. Example: operator false,
        // configurator true, access true makes this the only true flag.
        userPermissions.setMigrateTransportPasswords((adminOrDevopsOperatorOrDevopsManager || adminOrDevopsConfigurator) && userCanWorkWithTransport);
        return userPermissions;
    }

    /**
     * No access check applies here. The first argument sets create, edit and import, and the
     * second sets delete and start. The order of the setters below has no effect on the result.
     */
    public static UserPermissions initForTaggingRule(boolean adminOrOperatorOrManager, boolean adminOrManager) {
        UserPermissions userPermissions = new UserPermissions();
        userPermissions.setCreateTaggingRule(adminOrOperatorOrManager);
        userPermissions.setEditTaggingRule(adminOrOperatorOrManager);
        userPermissions.setDeleteTaggingRule(adminOrManager);
        userPermissions.setImportTaggingRule(adminOrOperatorOrManager);
        userPermissions.setStartTaggingProcess(adminOrManager);
        return userPermissions;
    }
}
