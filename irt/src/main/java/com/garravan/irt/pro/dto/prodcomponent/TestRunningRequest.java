/*
 * Serializable carrier for one test-run message: identifiers, processing type, content type,
 * payload bytes, dynamic configuration and checksum. Lombok generates the accessors.
 */
package com.garravan.irt.pro.dto.prodcomponent;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.Map;

@Setter
@Getter
public class TestRunningRequest implements Serializable {

    /**
     * Fixed explicitly so deserialization does not rely on a computed version ID.
     */
    private static final long serialVersionUID = 1L;

    private String webAppId;
    private String testRunId;
    private String inboundMessageId;
    private String messageId;
    private String testCaseProcessingType;
    private String contentType;
    private byte[] messagePayload;
    private Map<String, String> dynamicConfiguration;
    private String checksum;
    private byte[] thirdStageMessagePayload;
}
