package com.garravan.irt.email.domain;

import com.garravan.irt.service.mail.MailProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One email to send: recipients, body, headers (such as "subject") and attachments, with the mail
 * settings and the function that builds the SMTP endpoint URL from them.
 */
@Getter
@Setter
@ToString
public class MailSendRequest {

    private String emailTo;
    private String cc;
    private String emailBody;
    private String typeOfContent;
    /**
     * Whether the mail settings must name a recipient.
     */
    private boolean checkEmailTo;
    private Map<String, String> headers = new HashMap<>();
    private List<Attachment> attachments = new ArrayList<>();
    @ToString.Exclude
    private MailProperties mailProperties;
    @ToString.Exclude
    private Function<MailProperties, String> smtpUrlCreator;
}
