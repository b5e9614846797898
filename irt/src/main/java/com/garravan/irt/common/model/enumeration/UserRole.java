/*
 * Application roles, each paired with the external role name that valueOfName resolves back to a
 * constant.
 */
package com.garravan.irt.common.model.enumeration;

public enum UserRole {
    IRT_ADMIN("IRTAdmin"),
    IRT_SUPER_USER("IRTSuperUser"),
    IRT_USER("IRTUser"),
    IRT_CONFIGURATOR("IRTConfigurator"),
    IRT_OPERATOR("IRTOperator"),
    IRT_MANAGER("IRTManager"),
    IRT_SENSITIVE_PAYLOAD_VIEWER("IRTSensitivePayloadViewer"),
    IRT_DEV_OPS_OPERATOR("IRTDevOpsOperator"),
    IRT_DEV_OPS_CONFIGURATOR("IRTDevOpsConfigurator"),
    IRT_DEV_OPS_MANAGER("IRTDevOpsManager"),
    IRT_LANDSCAPE_MANAGER("IRTLandscapeManager"),
    IRT_LICENSE_REQUESTER("IRTLicenseRequester"),
    IRT_APPLICATION_MANAGER("IRTApplicationManager"),
    IRT_AGENT_MANAGER("IRTAgentManager"),
    IRT_USER_MANAGER("IRTUserManager"),
    IRT_OAUTH_CLIENTS_MANAGER("IRTOAuthClientsManager");

    /**
     * External role name; the constant name is never used for lookup.
     */
    private String name;

    UserRole(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Exact, case-sensitive match on the external name, not the constant name: "IRTAdmin" gives
     * IRT_ADMIN, while "IRT_ADMIN" or "irtadmin" throws IllegalArgumentException. A null name
     * returns null instead of throwing.
     */
    public static UserRole valueOfName(String name) {
        if (name == null) {
            return null;
        }
        for (UserRole value : UserRole.values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        throw new IllegalArgumentException(String.format("Registry type with name '%s' wasn't found", name));
    }
}
