/*
 * Defines access roles, each with a short title and a unique title formed by prefixing that title
 * with a fixed string, and looks roles up by either one. Jackson writes a role as an object of
 * both titles and reads one back through the nested Dto, matching only its title. Fixed lists name
 * the roles counted as IRT roles and the roles an internal user needs on a remote agent system or
 * a test system.
 */
package com.garravan.irt.common.model.enumeration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum Role {

    IRT_USER("IRTUser", "ROLE.UME_ROLE_PERSISTENCE.un:IRTUser"),
    IRT_AGENT("IRTAgent", "ROLE.UME_ROLE_PERSISTENCE.un:IRTAgent"),
    IRT_ADMIN("IRTAdmin", "ROLE.UME_ROLE_PERSISTENCE.un:IRTAdmin"),
    IRT_CONFIGURATOR("IRTConfigurator", "ROLE.UME_ROLE_PERSISTENCE.un:IRTConfigurator"),
    IRT_OPERATOR("IRTOperator", "ROLE.UME_ROLE_PERSISTENCE.un:IRTOperator"),
    IRT_MANAGER("IRTManager", "ROLE.UME_ROLE_PERSISTENCE.un:IRTManager"),
    IRT_SENSITIVE_PAYLOAD_VIEWER("IRTSensitivePayloadViewer", "ROLE.UME_ROLE_PERSISTENCE.un:IRTSensitivePayloadViewer"),
    IRT_DEV_OPS_OPERATOR("IRTDevOpsOperator", "ROLE.UME_ROLE_PERSISTENCE.un:IRTDevOpsOperator"),
    IRT_DEV_OPS_CONFIGURATOR("IRTDevOpsConfigurator", "ROLE.UME_ROLE_PERSISTENCE.un:IRTDevOpsConfigurator"),
    IRT_DEV_OPS_MANAGER("IRTDevOpsManager", "ROLE.UME_ROLE_PERSISTENCE.un:IRTDevOpsManager"),
    IRT_LANDSCAPE_MANAGER("IRTLandscapeManager", "ROLE.UME_ROLE_PERSISTENCE.un:IRTLandscapeManager"),
    IRT_LICENSE_REQUESTER("IRTLicenseRequester", "ROLE.UME_ROLE_PERSISTENCE.un:IRTLicenseRequester"),
    IRT_APPLICATION_MANAGER("IRTApplicationManager", "ROLE.UME_ROLE_PERSISTENCE.un:IRTApplicationManager"),
    IRT_AGENT_MANAGER("IRTAgentManager", "ROLE.UME_ROLE_PERSISTENCE.un:IRTAgentManager"),
    IRT_USER_MANAGER("IRTUserManager", "ROLE.UME_ROLE_PERSISTENCE.un:IRTUserManager"),
    IRT_OAUTH_CLIENTS_MANAGER("IRTOAuthClientsManager", "ROLE.UME_ROLE_PERSISTENCE.un:IRTOAuthClientsManager"),
    SAP_XI_API_DEVELOP_J2EE("SAP_XI_API_DEVELOP_J2EE", "ROLE.UME_ROLE_PERSISTENCE.un:SAP_XI_API_DEVELOP_J2EE"),
    SAP_XI_ADMINISTRATOR_J2EE("SAP_XI_ADMINISTRATOR_J2EE", "ROLE.UME_ROLE_PERSISTENCE.un:SAP_XI_ADMINISTRATOR_J2EE"),
    SAP_XI_DEVELOPER_J2EE("SAP_XI_DEVELOPER_J2EE", "ROLE.UME_ROLE_PERSISTENCE.un:SAP_XI_DEVELOPER_J2EE");

    /**
     * title is the key for getByTitle and JSON input; uniqueTitle is the key for getByUniqueTitle.
     */
    private String title;
    private String uniqueTitle;

    Role(String title, String uniqueTitle) {
        this.title = title;
        this.uniqueTitle = uniqueTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getUniqueTitle() {
        return uniqueTitle;
    }

    /**
     * Exact, case-sensitive match; no match, including null, returns null rather than throwing.
     */
    public static Role getByTitle(String title) {
        for (Role role : Role.values()) {
            if (role.getTitle().equals(title)) {
                return role;
            }
        }
        return null;
    }

    /**
     * Same as getByTitle but on the full prefixed string, e.g.
     * "ROLE.UME_ROLE_PERSISTENCE.un:IRTAdmin" gives IRT_ADMIN.
     */
    public static Role getByUniqueTitle(String uniqueTitle) {
        for (Role role : Role.values()) {
            if (role.getUniqueTitle().equals(uniqueTitle)) {
                return role;
            }
        }
        return null;
    }

    /**
     * Fifteen roles: every IRT_ constant except IRT_LICENSE_REQUESTER, in an order that differs
     * from declaration order; the three non-IRT roles are left out.
     */
    public static List<Role> getIrtRoles() {
        return Arrays.asList(
                IRT_USER,
                IRT_ADMIN,
                IRT_AGENT,
                IRT_OPERATOR,
                IRT_MANAGER,
                IRT_CONFIGURATOR,
                IRT_SENSITIVE_PAYLOAD_VIEWER,
                IRT_DEV_OPS_OPERATOR,
                IRT_DEV_OPS_CONFIGURATOR,
                IRT_DEV_OPS_MANAGER,
                IRT_LANDSCAPE_MANAGER,
                IRT_APPLICATION_MANAGER,
                IRT_AGENT_MANAGER,
                IRT_USER_MANAGER,
                IRT_OAUTH_CLIENTS_MANAGER
        );
    }

    /**
     * Builds a new mutable list of unique titles in the same order as getIrtRoles.
     */
    public static List<String> getIrtRoleUniqueTitles() {
        List<String> titles = new ArrayList<>();
        for (Role role : getIrtRoles()) {
            titles.add(role.getUniqueTitle());
        }
        return titles;
    }

    /**
     * The remote agent system needs IRT_AGENT plus two of the three non-IRT roles; the test system
     * list below adds IRT_USER to the same set.
     */
    public static List<Role> getRequiredRolesForInternalUserOnRemoteAgentSystem() {
        return Arrays.asList(
                IRT_AGENT,
                SAP_XI_ADMINISTRATOR_J2EE,
                SAP_XI_API_DEVELOP_J2EE
        );
    }

    public static List<Role> getRequiredRolesForInternalUserOnTestSystem() {
        return Arrays.asList(
                IRT_USER,
                IRT_AGENT,
                SAP_XI_ADMINISTRATOR_J2EE,
                SAP_XI_API_DEVELOP_J2EE
        );
    }

    /**
     * Jackson binds the incoming role object to this holder; only title is read afterwards, so
     * uniqueTitle is accepted but does not affect the result.
     */
    public static class Dto {
        private String title;
        private String uniqueTitle;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUniqueTitle() {
            return uniqueTitle;
        }

        public void setUniqueTitle(String uniqueTitle) {
            this.uniqueTitle = uniqueTitle;
        }
    }

    /**
     * Resolves by title alone, so an unknown title yields a null role rather than a parse error.
     */
    @JsonCreator
    public static Role fromObject(Dto dto) {
        return Role.getByTitle(
                dto.title
        );
    }
}
