package com.fendenex.common.jaxrs.dto;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * An e-mail for the Niagara station's mail service to send, with an optional attachment.
 */
@Data
@XmlRootElement
public class NiagaraSendEmailDto {
    /** Comma-separated addresses. */
    private String toAddresses;
    private String replyTo;
    private String subject;
    private String body;
    private String attachmentName;
    private String attachmentBase64;
}
