/*
 * Identifies a message attachment for download by message GUID, attachment id and name, payload
 * type, integration flow and data store entry type.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.integration.cpi.entity.AdditionalPayloadType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class DownloadAttachmentRequest {

    private String messageGuid;

    private String attachmentId;

    private String attachmentName;

    private AdditionalPayloadType payloadType;

    private String integrationFlow;

    private String dataStoreEntryType;

}
