/*
 * Carries the logon mode, runtime major version, SSO start URL and demo-logon settings that the
 * controller sends as JSON; Lombok generates accessors, and toString leaves out the demo
 * credentials and dialog flag.
 */
package com.garravan.irt.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.config.LogonMode;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString(exclude = {"showChangePasswordDialog", "demoUsername", "demoPassword"})
@Setter
public class AppConfigDto {
    private LogonMode logonMode;
    private String jvmMajorVersion;
    private String ssoLoginStartUrl;
    private boolean demoLogonEnabled = false;
    private boolean showChangePasswordDialog;
    private String demoUsername;
    private String demoPassword;

    // Derived from logonMode and hidden from JSON; a null logonMode makes both methods throw
    // NullPointerException.
    @JsonIgnore
    public boolean isSsoLogonEnabled() {
        return logonMode.isSsoLogonEnabled();
    }

    @JsonIgnore
    public boolean isFormLogonEnabled() {
        return logonMode.isFormLogonEnabled();
    }
}
