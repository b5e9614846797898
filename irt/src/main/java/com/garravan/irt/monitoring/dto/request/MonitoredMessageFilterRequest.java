/*
 * Binds a client's paging, sorting and search-field request for monitored messages, then turns it
 * into a MonitoredMessageFilter for one organization. Most search fields use upper-case JSON keys
 * through @JsonProperty. Paging, sorting, agentId and the date range bind under their Java field
 * names.
 */
package com.garravan.irt.monitoring.dto.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.monitoring.dto.MonitoredMessageFilter;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class MonitoredMessageFilterRequest {

    @Getter
    @Setter
    private List<SortEntity> sortEntities;
    /**
     * Primitive ints, so an omitted value binds as 0 rather than null, for both the page size and
     * the skip count.
     */
    @Getter
    @Setter
    private int countOfObjectsOnPage;
    @Getter
    @Setter
    private int countOfSkippedObjects;

    /**
     * The raw status string is passed through unparsed; this class does no conversion or
     * validation of it.
     */
    @Getter
    @Setter
    @JsonProperty("POST_PROCESSING_STATUS")
    private String postProcessingStatusStr;
    @Getter
    @Setter
    @JsonProperty("INTEGRATION_OBJECT_TITLE")
    private String integrationObjectTitle;
    @Getter
    @Setter
    @JsonProperty("SCENARIO_ID")
    private String scenarioId;

    @Getter
    @Setter
    @JsonProperty("STATUS")
    private String status;
    @Getter
    @Setter
    @JsonProperty("CUSTOM_STATUS")
    private String customStatus;

    @Getter
    @Setter
    @JsonProperty("SENDER_PARTY")
    private String senderParty;
    @Getter
    @Setter
    @JsonProperty("SENDER_COMPONENT")
    private String senderComponent;

    @Getter
    @Setter
    @JsonProperty("INTERFACE_NAME")
    private String interfaceName;
    @Getter
    @Setter
    @JsonProperty("INTERFACE_NAMESPACE")
    private String interfaceNamespace;

    /**
     * The field is called receiverName but binds to the RECEIVER_PARTY key, and it is passed on in
     * the receiver-party position.
     */
    @Getter
    @Setter
    @JsonProperty("RECEIVER_PARTY")
    private String receiverName;
    @Getter
    @Setter
    @JsonProperty("RECEIVER_COMPONENT")
    private String receiverComponent;

    @Getter
    @Setter
    @JsonProperty("MESSAGE_ID")
    private String messageId;
    @Getter
    @Setter
    @JsonProperty("LOG_LEVEL")
    private String logLevel;
    @Getter
    @Setter
    @JsonProperty("APPLICATION_MESSAGE_ID")
    private String applicationMessageId;
    @Getter
    @Setter
    @JsonProperty("APPLICATION_MESSAGE_TYPE")
    private String applicationMessageType;
    @Getter
    @Setter
    @JsonProperty("SENDER")
    private String sender;
    @Getter
    @Setter
    @JsonProperty("RECEIVER")
    private String receiver;
    @Getter
    @Setter
    @JsonProperty("CUSTOM_HEADERS")
    private String customHeaders;

    @Getter
    @Setter
    private String agentId;

    @Getter
    @Setter
    private Date fromDate;

    @Getter
    @Setter
    private Date toDate;

    /**
     * organizationId comes from the caller, not from the request body, so a client cannot set it
     * through JSON. The arguments are positional and must follow MonitoredMessageFilter's
     * constructor order exactly. Swapping two adjacent String fields, such as sender and receiver,
     * would still compile but would filter on the wrong columns.
     */
    public MonitoredMessageFilter toMonitoredMessagesFilter(String organizationId) {
        return new MonitoredMessageFilter(
            organizationId,
            this.sortEntities,
            this.countOfObjectsOnPage,
            this.countOfSkippedObjects,

            this.postProcessingStatusStr,
            this.integrationObjectTitle,
            this.scenarioId,

            this.status,
            this.customStatus,

            this.senderParty,
            this.senderComponent,

            this.interfaceName,
            this.interfaceNamespace,

            this.receiverName,
            this.receiverComponent,

            this.messageId,
            this.logLevel,
            this.applicationMessageId,
            this.applicationMessageType,
            this.sender,
            this.receiver,
            this.customHeaders,

            this.agentId,

            this.fromDate,
            this.toDate
        );
    }

}
