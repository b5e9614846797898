/*
 * Request identifying an old and a new payload id, with replacement attachment text and a change
 * flag.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class UpdateAttachmentRequest {

    private String oldPayloadId;

    private String payloadId;

    /**
     * Excluded so the generated toString leaves out the payload text.
     */
    @ToString.Exclude
    private String newAttachmentPayload;

    private boolean stringifiedPayloadChanged;

}
