/*
 * Holds the data of one received integration message: identifiers, sender and receiver components,
 * interface details, processing metadata, the raw payload and test-run flags. Lombok generates the
 * getters, setters, constructors, builder and toString, so fields are usually set through the
 * builder or setters and then read back. toMessageInterface combines the sender, interface and
 * receiver fields into one delimited text key.
 */
package com.garravan.irt.pro.integration.jms;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Builder
public class ProReceivedMessage implements ReceivedMessage, Serializable {

    private Type type;
    private String messageId;
    private String refToMessageId;
    private String correlationId;
    private String groupId;
    private String outboundGroupId;
    private String remotePayloadId;
    private String webAppId;
    private Direction direction;
    private IntegrationObjectType objectType;
    private ProcessingType processingType;
    private MessageProcessingStage stage;
    private String orderNum;
    private Date remoteProcessingDate;
    private String contentType;
    private String externalId;
    private CommunicationComponentID from;
    private DesignObjectID interfaceInfo;
    private CommunicationComponentID to;
    private String operationMapping;
    /**
     * dynamicConfiguration and payload are left out of toString, so logged instances never print
     * these possibly large values.
     */
    @ToString.Exclude
    private String dynamicConfiguration;
    @ToString.Exclude
    private byte[] payload;
    private String recordingRequestId;
    private ProcessingType testCaseProcessingType;
    private String testRunId;
    private String inboundMessageId;
    private Long runDuration;
    /**
     * These flags default to false unless a setter, the all-args constructor or the builder sets
     * them.
     */
    private boolean stopMessageAfterTesting;
    private boolean cancelMessage;
    private boolean unexpectedTestRunResult;
    private String messageKey;
    private String caption;
    private String version;
    // the builder applies this default
    @Builder.Default
    private boolean needToDecompressPayload = true;
    private String irtInsertedEntityId;
    private String outboundMessageCorrelationIdRegex;
    private String status;

    /**
     * Joins six values with "|" in this order: sender party, sender component, interface name,
     * interface namespace, receiver party, receiver component. Null or empty values become empty
     * text; for example, values A, B, I, empty, C, D give "A|B|I||C|D". from, interfaceInfo and to
     * must be set, or the call throws NullPointerException.
     */
    public String toMessageInterface() {
        return String.format(
            "%s|%s|%s|%s|%s|%s",
            StringUtils.defaultIfEmpty(getFrom().getPartyID(), ""),
            StringUtils.defaultIfEmpty(getFrom().getComponentID(), ""),
            StringUtils.defaultIfEmpty(getInterfaceInfo().getName(), ""),
            StringUtils.defaultIfEmpty(getInterfaceInfo().getNamespace(), ""),
            StringUtils.defaultIfEmpty(getTo().getPartyID(), ""),
            StringUtils.defaultIfEmpty(getTo().getComponentID(), "")
        );
    }
}
