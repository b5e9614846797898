/*
 * Concrete export document for API management alerts, adding request, proxy and error details to
 * the common AlertDto fields. The property order writes the base fields first, then these.
 * Attachments is not listed, so Jackson writes it after the listed properties. None of these
 * fields carry @JsonView, so every view the serializer picks writes them.
 */
package com.garravan.irt.monitoring.alert.integration.export;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

@Getter
@Setter
@ToString(callSuper = true)
@JsonPropertyOrder({
    "agentSystemId",
    "platform",
    "alertType",
    "possibleAlertTypes",
    "alertId",
    "groupId",
    "ruleId",
    "consumerId",
    "alertTime",
    "dayOfWeek",
    "supportsReprocessing",
    "rule",
    "notificationMessage",
    "messageId",
    "currentSystemTime",
    "clientReceivedStartTime",
    "timePassedAfterClientReceivedStartTime",
    "messageQueryString",
    "requestUri",
    "apiProxyName",
    "apiProxyRevision",
    "apiProxyTrackedObjectGroupId",
    "faultName",
    "errorContent",
    "errorMessage",
    "simplifiedErrorMessage",
    "errorStatusCode",
    "errorHash"
})
public class ApiManagementAlert extends AlertDto {

    private String messageId;
    private Date currentSystemTime;
    private Date clientReceivedStartTime;
    // Being primitives, this and errorStatusCode read as 0 when their element is absent from an
    // imported document.
    private int timePassedAfterClientReceivedStartTime;
    private String messageQueryString;
    private String requestUri;
    private String apiProxyName;
    private String apiProxyRevision;
    private String apiProxyTrackedObjectGroupId;
    private String faultName;
    private String errorContent;
    private String errorMessage;
    private String simplifiedErrorMessage;
    private int errorStatusCode;
    private String errorHash;

}
