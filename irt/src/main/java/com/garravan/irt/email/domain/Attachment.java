package com.garravan.irt.email.domain;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A file attached to an email: its name, MIME type and content.
 */
@Getter
@Setter
@ToString
public class Attachment {

    private String fileNameWithExtension;
    private String type;
    @ToString.Exclude
    private byte[] originalPayload;
}
