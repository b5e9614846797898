/*
 * Holds what was gathered about one processed message: its GUID and correlation id, its additional
 * payload entries and custom header properties, a logs link and an error message. Every field is a
 * plain mutable property with no default, so any field may be null.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.integration.cpi.entity.AdditionalPayloadEntry;
import com.garravan.integration.cpi.entity.message_processing.CustomHeaderProperty;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@ToString
public class GetAttachmentsMetadataAndLinksResponse {

    @Getter
    @Setter
    private String messageGuid;

    @Getter
    @Setter
    private String correlationId;

    @Getter
    @Setter
    private List<AdditionalPayloadEntry> additionalPayloadEntries;

    @Getter
    @Setter
    private String logsLink;

    @Getter
    @Setter
    private String errorMessage;

    @Getter
    @Setter
    private List<CustomHeaderProperty> customHeaderProperties;
}
