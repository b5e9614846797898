// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.http.entity.ContentType;

import com.garravan.integration.cpi.entity.criteria.MessageProcessingLogRunStepSearchCriteria;
import com.garravan.integration.cpi.entity.message_processing.*;

import org.apache.commons.lang3.tuple.Pair;

/**
 * CPI message processing logs: /api/v1/MessageProcessingLogs and its navigations (runs, run
 * steps, trace messages, attachments, message store entries, error information).
 */
public class MessageProcessingLogClient extends CpiBaseClient {

    private static final String MPL = API + "/MessageProcessingLogs";

    public MessageProcessingLogClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    private static String dateTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "datetime'" + format.format(date) + "'";
    }

    private static String in(String field, Collection<String> values) {
        return values.stream().map(v -> field + " eq '" + v.replace("'", "''") + "'").collect(Collectors.joining(" or ", "(", ")"));
    }

    private List<MessageProcessingLog> query(RequestContext requestContext, String filter, Integer top, Integer skip, String select, boolean expandHeaders) {
        StringBuilder path = new StringBuilder(MPL).append("?$orderby=LogEnd%20desc");
        if (filter != null && !filter.isEmpty()) {
            path.append("&$filter=").append(encode(filter));
        }
        if (top != null) {
            path.append("&$top=").append(top);
        }
        if (skip != null) {
            path.append("&$skip=").append(skip);
        }
        if (select != null && !select.isEmpty()) {
            path.append("&$select=").append(encode(select));
        }
        if (expandHeaders) {
            path.append("&$expand=CustomHeaderProperties");
        }
        List<MessageProcessingLog> logs = new ArrayList<>();
        for (JsonNode node : odataResults(getJson(requestContext, path.toString()))) {
            MessageProcessingLog log = convert(node, MessageProcessingLog.class);
            if (node.has("CustomHeaderProperties")) {
                log.setCustomHeaderProperties(odataList(node.get("CustomHeaderProperties"), CustomHeaderProperty.class));
            }
            logs.add(log);
        }
        return logs;
    }

    private static String and(String a, String b) {
        return a == null || a.isEmpty() ? b : "(" + a + ") and " + b;
    }

    public List<MessageProcessingLog> getMessageProcessingLogsByFilter(RequestContext requestContext, String filter, Date fromDate) {
        return query(requestContext, and(filter, "LogEnd ge " + dateTime(fromDate)), null, null, null, false);
    }

    public List<MessageProcessingLog> getMessageProcessingLogsByFilter(RequestContext requestContext, int top, String filter) {
        return query(requestContext, filter, top, null, null, false);
    }

    public List<MessageProcessingLog> getMessageProcessingLogsByFilter(RequestContext requestContext, int top, int skip, String filter,
                                                                       Date fromDate, boolean withCustomHeaders) {
        return query(requestContext, and(filter, "LogEnd ge " + dateTime(fromDate)), top, skip, null, withCustomHeaders);
    }

    /** A page of logs and the total count of the filter. */
    public Pair<List<MessageProcessingLog>, Integer> getMessageProcessingLogsByFilter(RequestContext requestContext, int top, int skip,
                                                                                      String filter, boolean withCustomHeaders) {
        return Pair.of(query(requestContext, filter, top, skip, null, withCustomHeaders), getCountOfMessageProcessingLogsByFilter(requestContext, filter));
    }

    public Pair<List<MessageProcessingLog>, Integer> getMessageProcessingLogsByCustomHeader(RequestContext requestContext, int top, int skip,
                                                                                            String customHeaderFilter) {
        String path = API + "/MessageProcessingLogCustomHeaderProperties?$filter=" + encode(customHeaderFilter)
            + "&$expand=Log&$top=" + top + "&$skip=" + skip + "&$inlinecount=allpages";
        JsonNode answer = getJson(requestContext, path);
        List<MessageProcessingLog> logs = new ArrayList<>();
        for (JsonNode node : odataResults(answer)) {
            if (node.has("Log")) {
                logs.add(convert(odataEntity(node.get("Log")), MessageProcessingLog.class));
            }
        }
        JsonNode count = answer.path("d").path("__count");
        return Pair.of(logs, count.isMissingNode() ? logs.size() : count.asInt());
    }

    public Pair<List<MessageProcessingLog>, Integer> getMessageProcessingLogsByFilterWithSelectedResponseFields(RequestContext requestContext,
                                                                                                                int top, int skip, String filter,
                                                                                                                String selectedFields) {
        return Pair.of(query(requestContext, filter, top, skip, selectedFields, false), getCountOfMessageProcessingLogsByFilter(requestContext, filter));
    }

    public int getCountOfMessageProcessingLogsByFilter(RequestContext requestContext, String filter) {
        String path = MPL + "/$count" + (filter == null || filter.isEmpty() ? "" : "?$filter=" + encode(filter));
        return Integer.parseInt(checked(get(requestContext, path, "text/plain")).bodyAsString().trim());
    }

    public MessageProcessingLog getMessageProcessingLogByGuid(RequestContext requestContext, String messageGuid) {
        Response response = get(requestContext, MPL + "(" + literal(messageGuid) + ")?$expand=CustomHeaderProperties", "application/json");
        if (response.status == 404) {
            return null;
        }
        JsonNode node = odataEntity(readTree(checked(response)));
        MessageProcessingLog log = convert(node, MessageProcessingLog.class);
        if (node.has("CustomHeaderProperties")) {
            log.setCustomHeaderProperties(odataList(node.get("CustomHeaderProperties"), CustomHeaderProperty.class));
        }
        return log;
    }

    public List<MessageProcessingLog> getMessageProcessingLogsByCorrelationId(RequestContext requestContext, String correlationId) {
        return query(requestContext, "CorrelationId eq '" + correlationId.replace("'", "''") + "'", null, null, null, false);
    }

    public List<MessageProcessingLog> getMessageProcessingLogsByCorrelationIds(RequestContext requestContext, Collection<String> correlationIds) {
        return correlationIds.isEmpty() ? new ArrayList<>() : query(requestContext, in("CorrelationId", correlationIds), null, null, null, false);
    }

    public List<MessageProcessingLog> getMessageProcessingLogsByCorrelationIdsAndIFlowNames(RequestContext requestContext,
                                                                                           List<String> correlationIds, List<String> iFlowNames) {
        if (correlationIds.isEmpty()) {
            return new ArrayList<>();
        }
        String filter = in("CorrelationId", correlationIds);
        if (!iFlowNames.isEmpty()) {
            filter += " and " + in("IntegrationFlowName", iFlowNames);
        }
        return query(requestContext, filter, null, null, null, false);
    }

    public List<MessageProcessingLog> getMessageProcessingLogsByMessageGuids(RequestContext requestContext, Collection<String> messageGuids,
                                                                             boolean withCustomHeaders) {
        return messageGuids.isEmpty() ? new ArrayList<>() : query(requestContext, in("MessageGuid", messageGuids), null, null, null, withCustomHeaders);
    }

    private static final String FINISHED = "(Status eq 'COMPLETED' or Status eq 'FAILED' or Status eq 'ESCALATED' or Status eq 'CANCELLED'"
        + " or Status eq 'DISCARDED' or Status eq 'ABANDONED')";

    public List<MessageProcessingLog> getFinishedMessageProcessingLogsWithTraceLevel(RequestContext requestContext, String iFlowTechnicalName,
                                                                                    Date fromDate) {
        return query(requestContext, "IntegrationFlowName eq '" + iFlowTechnicalName.replace("'", "''") + "' and LogLevel eq 'TRACE' and "
            + FINISHED + " and LogEnd ge " + dateTime(fromDate), null, null, null, false);
    }

    public List<MessageProcessingLog> getFinishedMessageProcessingLogsWithTraceLevelByIFlowTechnicalNames(RequestContext requestContext,
                                                                                                         List<String> iFlowTechnicalNames, Date fromDate) {
        if (iFlowTechnicalNames.isEmpty()) {
            return new ArrayList<>();
        }
        return query(requestContext, in("IntegrationFlowName", iFlowTechnicalNames) + " and LogLevel eq 'TRACE' and " + FINISHED
            + " and LogEnd ge " + dateTime(fromDate), null, null, null, false);
    }

    public List<CustomHeaderProperty> getCustomHeaderProperties(RequestContext requestContext, String messageGuid) {
        return odataList(getJson(requestContext, MPL + "(" + literal(messageGuid) + ")/CustomHeaderProperties"), CustomHeaderProperty.class);
    }

    public MessageProcessingLogErrorInformation getErrorInformation(RequestContext requestContext, String messageGuid) {
        Response response = get(requestContext, MPL + "(" + literal(messageGuid) + ")/ErrorInformation", "application/json");
        if (response.status == 404) {
            return null;
        }
        MessageProcessingLogErrorInformation errorInformation = convert(odataEntity(readTree(checked(response))), MessageProcessingLogErrorInformation.class);
        errorInformation.setErrorMessage(getErrorInformationValue(requestContext, messageGuid));
        return errorInformation;
    }

    public String getErrorInformationValue(RequestContext requestContext, String messageGuid) {
        Response response = get(requestContext, MPL + "(" + literal(messageGuid) + ")/ErrorInformation/$value", "text/plain");
        return response.status == 404 ? null : checked(response).bodyAsString();
    }

    public List<MessageProcessingLogAttachment> getAttachmentsMetadata(RequestContext requestContext, String messageGuid) {
        List<MessageProcessingLogAttachment> attachments = odataList(getJson(requestContext, MPL + "(" + literal(messageGuid) + ")/Attachments"),
            MessageProcessingLogAttachment.class);
        attachments.forEach(attachment -> attachment.setPayloadType(com.garravan.integration.cpi.entity.AdditionalPayloadType.MPL_ATTACHMENT));
        return attachments;
    }

    public List<MessageProcessingLogAttachment> getMessageStoreEntriesPayloads(RequestContext requestContext, String messageGuid) {
        List<MessageProcessingLogAttachment> entries = odataList(getJson(requestContext, MPL + "(" + literal(messageGuid) + ")/MessageStoreEntries"),
            MessageProcessingLogAttachment.class);
        entries.forEach(entry -> entry.setPayloadType(com.garravan.integration.cpi.entity.AdditionalPayloadType.PERSISTED_MESSAGE));
        return entries;
    }

    public byte[] getAttachment(RequestContext requestContext, String attachmentId) {
        return getBytes(requestContext, API + "/MessageProcessingLogAttachments(" + literal(attachmentId) + ")/$value");
    }

    public byte[] getPersistedAttachment(RequestContext requestContext, String entryId) {
        return getBytes(requestContext, API + "/MessageStoreEntries(" + literal(entryId) + ")/$value");
    }

    public byte[] getPayloadForMessage(RequestContext requestContext, String traceId) {
        return getBytes(requestContext, API + "/TraceMessages(" + traceId + ")/$value");
    }

    public List<MessageProcessingLogRun> getRunsMetadata(RequestContext requestContext, String messageGuid) {
        return odataList(getJson(requestContext, MPL + "(" + literal(messageGuid) + ")/Runs"), MessageProcessingLogRun.class);
    }

    public List<MessageProcessingLogRunStep> getRunSteps(RequestContext requestContext, String runId) {
        List<MessageProcessingLogRunStep> steps = new ArrayList<>();
        for (JsonNode node : odataResults(getJson(requestContext, API + "/MessageProcessingLogRuns(" + literal(runId) + ")/RunSteps?$expand=TraceMessages"))) {
            MessageProcessingLogRunStep step = convert(node, MessageProcessingLogRunStep.class);
            List<JsonNode> traces = node.has("TraceMessages") ? odataResults(node.get("TraceMessages")) : new ArrayList<>();
            if (!traces.isEmpty()) {
                step.setTraceId(text(traces.get(0), "TraceId"));
            }
            steps.add(step);
        }
        return steps;
    }

    /** The trace message of a run step, with its payload and/or properties as the criteria ask. */
    public MessageProcessingLogRunStep.TraceMessage getTraceMessage(RequestContext requestContext, MessageProcessingLogRunStepSearchCriteria criteria,
                                                                    MessageProcessingLogRunStep runStep) {
        MessageProcessingLogRunStep.TraceMessage traceMessage = new MessageProcessingLogRunStep.TraceMessage();
        traceMessage.setTraceId(runStep.getTraceId());
        if (runStep.getTraceId() == null) {
            return traceMessage;
        }
        String trace = API + "/TraceMessages(" + runStep.getTraceId() + ")";
        if (criteria.isInitTraceMessagePayload()) {
            traceMessage.setPayload(getBytes(requestContext, trace + "/$value"));
        }
        if (criteria.isInitTraceMessageProperties()) {
            List<MessageRunStepProperty> properties = new ArrayList<>();
            for (MessageRunStepProperty property : odataList(getJson(requestContext, trace + "/Properties"), MessageRunStepProperty.class)) {
                property.setPropertyType(PropertyType.TRACE_MESSAGE_HEADER);
                properties.add(property);
            }
            for (MessageRunStepProperty property : odataList(getJson(requestContext, trace + "/ExchangeProperties"), MessageRunStepProperty.class)) {
                property.setPropertyType(PropertyType.TRACE_MESSAGE_EXCHANGE);
                properties.add(property);
            }
            traceMessage.setProperties(properties);
        }
        return traceMessage;
    }
}
