// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AdditionalPayloadEntry {

    private String activity;

    private String contentType;

    private java.util.Date date;

    private String id;

    private String messageId;

    private String modelStepId;

    private String name;

    private AdditionalPayloadType payloadType;

    private String uniqueId;
}
