/*
 * Holds the SMTP connection and sender/recipient settings as a serializable bean, with a static
 * check run before sending. The check throws an ApplicationException on a null instance, or one
 * naming every required field left empty.
 */
package com.garravan.irt.service.mail;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.MailProtocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import static org.apache.commons.lang3.StringUtils.isBlank;

/**
 * Stores mail properties of the project.
 */
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class MailProperties implements Serializable {

    private String emailFrom;
    private String emailTo;
    private MailProtocol mailProtocol;
    private String smtpHost;
    private int smtpPort;
    private String smtpUsername;
    private String smtpPassword;
    private boolean enableStartTLS;

    /**
     * Fields are read directly rather than through getters. Only the checkEmailTo flag makes
     * emailTo required; password, port and STARTTLS are never checked here.
     */
    public static void validate(MailProperties mailProperties, boolean checkEmailTo) {
        if (mailProperties == null) {
            throw new ApplicationException("Email properties are not valid. The SMTP server is not configured.");
        }

        // Missing names are gathered before throwing, so one exception reports them all. For
        // example, a blank emailFrom and a null protocol yield "...missing: emailFrom,
        // mailProtocol".
        List<String> blankParams = new ArrayList<>();

        // isBlank counts null, empty and whitespace-only strings as missing.
        if (isBlank(mailProperties.emailFrom)) {
            blankParams.add("emailFrom");
        }
        if (checkEmailTo && isBlank(mailProperties.emailTo)) {
            blankParams.add("emailTo");
        }
        if (mailProperties.mailProtocol == null) {
            blankParams.add("mailProtocol");
        }
        if (isBlank(mailProperties.smtpHost)) {
            blankParams.add("smtpHost");
        }
        if (isBlank(mailProperties.smtpUsername)) {
            blankParams.add("smtpUsername");
        }
        if (CollectionUtils.isNotEmpty(blankParams)) {
            throw new ApplicationException("Email properties are not valid. The following parameters are missing: " + StringUtils.join(blankParams, ", "));
        }
    }
}
