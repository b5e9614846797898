/*
 * Builds a REST data object of boolean flags saying which actions a user may perform, computed
 * from role and access booleans the caller has already worked out. Each static factory creates a
 * fresh instance and sets only the flags for one area: releases, transports, tagging rules,
 * partner directory parameters or security content objects. Every other flag keeps Java's default
 * of false. Lombok generates the constructor, getters, setters and toString, and the factories
 * fill fields through those setters.
 */
package com.garravan.irt.rest.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@Getter
@Setter
@ToString
public class UserPermissions {

    /**
     * Filled only by initForRelease; all release and ticket flags share one computed value.
     */
    private boolean releaseMigrationRelease;
    private boolean addScenariosToRelease;
    private boolean updateReleaseDetails;
    private boolean createRelease;
    private boolean deleteRelease;
    private boolean attachTicketsToRelease;
    private boolean detachTicketsFromRelease;
    private boolean moveTicketToDevelopment;

    /**
     * Also set by initForRelease, not initForTransport, despite the transport wording.
     */
    private boolean startTransport;
    private boolean finishTransport;
    private boolean createDevelopmentTickets;
    private boolean migrateTransportConfigurations;

    /**
     * Filled only by initForTransport.
     */
    private boolean manageTransport;
    private boolean validateTransport;
    private boolean sendTransportToApproval;
    private boolean approveTransport;
    private boolean createTransportWithLatestVersion;
    private boolean migrateTransportPasswords;

    /**
     * Filled only by initForTaggingRule, split between two role checks.
     */
    private boolean createTaggingRule;
    private boolean editTaggingRule;
    private boolean importTaggingRule;
    private boolean deleteTaggingRule;
    private boolean startTaggingProcess;

    /**
     * Filled only by initForPartnerDirectory, all with the same value.
     */
    private boolean createPartnerDirectoryParameter;
    private boolean editPartnerDirectoryParameter;
    private boolean deleteDirectoryParameter;

    /**
     * Filled only by initForSecurityContentObject.
     */
    private boolean manageSecurityContentObject;


    public static UserPermissions initForRelease(
            boolean adminOrDevopsOperatorOrDevopsManager,
            boolean adminOrDevopsConfigurator,
            boolean userCanWorkWithRelease
    ) {
        // Computing the conjunction once makes every flag except the migration one need both a
        // qualifying role and release access; an operator without access gets all of them false.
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
        // The only flag a configurator role can gain here, and still only with release access.
        // With configurator true, operator false and access true, this flag is true and the other
        // eleven are false.
        userPermissions.setMigrateTransportConfigurations((adminOrDevopsOperatorOrDevopsManager || adminOrDevopsConfigurator) && userCanWorkWithRelease);
        return userPermissions;
    }

    public static UserPermissions initForTransport(
            boolean adminOrDevopsOperatorOrDevopsManager,
            boolean adminOrDevopsConfigurator,
            boolean userCanWorkWithTransport,
            boolean replicationIsEnabled
    ) {
        // Same pattern as the release factory: role and transport access must both hold for the
        // management flags.
        boolean adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithTransport = adminOrDevopsOperatorOrDevopsManager && userCanWorkWithTransport;
        UserPermissions userPermissions = new UserPermissions();
        userPermissions.setManageTransport(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithTransport);
        userPermissions.setValidateTransport(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithTransport);
        userPermissions.setSendTransportToApproval(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithTransport);
        userPermissions.setApproveTransport(adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithTransport);
        // Enabled replication turns this flag off even for a qualifying user with access.
        // Replication true, operator true and access true gives false.
        userPermissions.setCreateTransportWithLatestVersion(!replicationIsEnabled && adminOrDevopsOperatorOrDevopsManagerAndCanWorkWithTransport);
        // Like the release migration flag, configurators qualify here too, but only with transport
        // access.
        userPermissions.setMigrateTransportPasswords((adminOrDevopsOperatorOrDevopsManager || adminOrDevopsConfigurator) && userCanWorkWithTransport);
        return userPermissions;
    }

    /**
     * No access check here; the two role booleans map straight onto flags.
     */
    public static UserPermissions initForTaggingRule(
            boolean adminOrOperatorOrManager,
            boolean adminOrManager
    ) {
        UserPermissions userPermissions = new UserPermissions();
        userPermissions.setCreateTaggingRule(adminOrOperatorOrManager);
        userPermissions.setEditTaggingRule(adminOrOperatorOrManager);
        // Deleting and starting the tagging process need the narrower admin-or-manager role, while
        // create, edit and import accept the wider one.
        userPermissions.setDeleteTaggingRule(adminOrManager);
        userPermissions.setImportTaggingRule(adminOrOperatorOrManager);
        userPermissions.setStartTaggingProcess(adminOrManager);
        return userPermissions;
    }

    /**
     * One role boolean is copied onto all three parameter flags.
     */
    public static UserPermissions initForPartnerDirectory(
            boolean adminOrIrtConfiguratorOrIrtDevOpsConfigurator
    ) {
        UserPermissions userPermissions = new UserPermissions();
        userPermissions.setCreatePartnerDirectoryParameter(adminOrIrtConfiguratorOrIrtDevOpsConfigurator);
        userPermissions.setEditPartnerDirectoryParameter(adminOrIrtConfiguratorOrIrtDevOpsConfigurator);
        userPermissions.setDeleteDirectoryParameter(adminOrIrtConfiguratorOrIrtDevOpsConfigurator);
        return userPermissions;
    }

    /**
     * Only manageSecurityContentObject can become true; every other flag stays false.
     */
    public static UserPermissions initForSecurityContentObject(
            boolean adminOrIrtConfiguratorOrIrtDevOpsConfigurator
    ) {
        UserPermissions userPermissions = new UserPermissions();
        userPermissions.setManageSecurityContentObject(adminOrIrtConfiguratorOrIrtDevOpsConfigurator);
        return userPermissions;
    }

}
