/*
 * Looks up adapter framework data for an integration agent in three ways: stored or live IRT data
 * records, message monitoring audit logs, and the version history of one message. The first two
 * hand off to other services and a web-service client. The version history is scraped from the
 * agent's HTML page. getMessageVersions fetches that page once into a fresh cookie store and
 * parses session form parameters from it. It then reads table rows by index with a regex, posting
 * scroll events in the same cookie session whenever a row is absent from the HTML it holds.
 */
package com.garravan.irt.service.webpagescraping;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.dto.adapterframeworkdatabrowser.MessageVersion;
import com.garravan.irt.common.dto.adaptermessagemonitor.MessageMonitoringLog;
import com.garravan.irt.common.dto.request.GetAdapterFrameworkDataListRequest;
import com.garravan.irt.common.dto.request.GetMessageMonitoringLogsRequest;
import com.garravan.irt.common.dto.request.GetMessageVersionsRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetLogEntriesResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.AuditLogEntryData;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.service.AdapterMessageMonitorService;
import com.garravan.irt.service.AgentService;
import com.garravan.irt.service.TestRunResultService;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Holds no per-call state in fields; each getMessageVersions call makes its own cookie store, so
 * concurrent calls do not share a session.
 */
@Service
public class AdapterFrameworkDataBrowserService {

    private static final Logger log = LoggerFactory.getLogger(AdapterFrameworkDataBrowserService.class);

    /**
     * Path template of the data page. The page GET and the Referer value expand it with the
     * message key; the scroll POST builds it without expansion.
     */
    private static final String ADAPTER_FRAMEWORK_DATA_PATH = "";
    /**
     * Format string for the scroll event, filled in getScrollTableResponse with the zero-based row
     * index plus one.
     */
    private static final String SAPEVENTQUEUE_SCROLL_LOGGED_MESSAGE_TABLE = "";

    private final AgentDao agentDao;
    private final TestRunResultService testRunResultService;
    private final AdapterMessageMonitorService adapterMessageMonitorService;
    private final AgentService agentService;
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    /**
     * Builds a new HTTP client for every request in executeRequest; the qualifier selects the
     * factory set up for on-premise integration.
     */
    private final HttpClientsFactory httpClientsFactory;

    public AdapterFrameworkDataBrowserService(
            AgentDao agentDao,
            TestRunResultService testRunResultService,
            AdapterMessageMonitorService adapterMessageMonitorService,
            AgentService agentService, AdapterMessageMonitorClient adapterMessageMonitorClient,
            @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory
    ) {
        this.agentDao = agentDao;
        this.testRunResultService = testRunResultService;
        this.adapterMessageMonitorService = adapterMessageMonitorService;
        this.agentService = agentService;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.httpClientsFactory = httpClientsFactory;
    }

    /**
     * With an afd id in the request, fetches live data for that single id from the agent named by
     * the request. Otherwise the agent id is not used and the list stored with the test run result
     * is returned.
     */
    public List<AdapterFrameworkIrtData> getAdapterFrameworkIrtDataList(GetAdapterFrameworkDataListRequest request, String organizationId) {
        log.debug("#getAdapterFrameworkIrtDataList(GetAdapterFrameworkDataListRequest request, String organizationId): {}, {}", request, organizationId);
        if (request.getAfdId() != null) {
            Agent agent = agentService.getById(request.getAgentId(), organizationId, false);
            ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);

            return adapterMessageMonitorService.getAdapterFrameworkIrtData(connectionProperties, Collections.singletonList(request.getAfdId()));
        }
        return testRunResultService.getAdapterFrameworkIrtDataList(request.getTestRunResultId(), organizationId);
    }

    public List<MessageMonitoringLog> getMessageMonitoringLogs(GetMessageMonitoringLogsRequest getMessageMonitoringLogsRequest, String organizationId) {
        log.debug("#getMessageMonitoringLogs(GetMessageMonitoringLogsRequest getMessageMonitoringLogsRequest, String organizationId): {}, {}", getMessageMonitoringLogsRequest, organizationId);
        // A missing agent, or one in another organization, fails with ApplicationException rather
        // than an empty result.
        Agent agent = agentDao.getByIdAndOrganizationId(getMessageMonitoringLogsRequest.getAgentId(), organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find Agent by id %s", getMessageMonitoringLogsRequest.getAgentId()));
        }
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
        GetLogEntriesResponse getLogEntriesResponse
                = adapterMessageMonitorClient.getLogEntries(connectionProperties, getMessageMonitoringLogsRequest.getMessageKey());
        // A null response at either level, or an empty entry list, gives a new empty mutable list
        // instead of an error.
        if (getLogEntriesResponse == null || getLogEntriesResponse.getResponse() == null || CollectionUtils.isEmpty(getLogEntriesResponse.getResponse().getAuditLogEntryData())) {
            log.debug("message monitoring logs are not found for messageKey: {}", getMessageMonitoringLogsRequest.getMessageKey());
            return new ArrayList<>();
        }
        List<MessageMonitoringLog> messageMonitoringLogs = new ArrayList<>();
        for (AuditLogEntryData auditLogEntryData : getLogEntriesResponse.getResponse().getAuditLogEntryData()) {
            // The timestamp value is cast to XMLGregorianCalendar; only a null value yields a null
            // time, and the wrapper from getTimeStamp() itself is dereferenced without a check.
            Date time = auditLogEntryData.getTimeStamp().getValue() != null
                    ? ((XMLGregorianCalendar) auditLogEntryData.getTimeStamp().getValue()).toGregorianCalendar().getTime()
                    : null;
            String status = getStatusValue(auditLogEntryData);
            MessageMonitoringLog messageMonitoringLog
                    = new MessageMonitoringLog(time, status, (String) auditLogEntryData.getLocalizedText().getValue());
            messageMonitoringLogs.add(messageMonitoringLog);
        }
        // Sorts ascending by time with untimed entries last; List.sort is stable, so entries with
        // equal or null times keep the response order.
        messageMonitoringLogs.sort(Comparator.comparing(MessageMonitoringLog::getTime, Comparator.nullsLast(Comparator.naturalOrder())));
        return messageMonitoringLogs;
    }

    /**
     * Reads rows 0, 1, 2… until one cannot be found. Example: the page shows rows 0–2, so they
     * match directly. Row 3 is absent, so a scroll is posted for index 3 and the response replaces
     * the page content. If row 3 is there, reading goes on in that response with row 4; if not,
     * the loop ends with three versions.
     */
    public List<MessageVersion> getMessageVersions(GetMessageVersionsRequest request, String organizationId) {
        log.debug("#getMessageVersions(GetMessageVersionsRequest request, String organizationId): {}, {}", request, organizationId);
        String messageKey = request.getMessageKey();
        Agent agent = agentService.getById(request.getAgentId(), organizationId, false);

        // the scroll requests go on in the session that the page request opened
        CookieStore cookieStore = new BasicCookieStore();
        String afdPageContent = getAdapterFrameworkDataPageInfo(agent, messageKey, cookieStore);
        // Session parameters come from the first page only and are reused unchanged for every
        // later scroll post.
        SapWdParameters sapWdParameters = SapWdParameters.parse(afdPageContent);

        List<MessageVersion> messageVersions = new ArrayList<>();
        int rowIndex = 0;
        MessageVersion messageVersion;
        do {
            // For row 2 this matches text like TableView.InputStatus.2" …>Delivered</span>,
            // capturing the field id InputStatus and the span text. Group 2 stops at the first
            // '>', so a span containing nested tags does not match.
            String patternString = String.format("TableView\\.([^\"]+)\\.%s\"[^>]*?>([^>]*?)</span>", rowIndex);
            Pattern pattern = Pattern.compile(patternString);
            messageVersion = buildMessageVersion(agent, pattern, afdPageContent);
            if (messageVersion == null) {
                // the row is not on the current page, scroll the table and try again
                afdPageContent = getScrollTableResponse(agent, messageKey, rowIndex, sapWdParameters, cookieStore);
                messageVersion = buildMessageVersion(agent, pattern, afdPageContent);
            }
            if (messageVersion != null) {
                messageVersions.add(messageVersion);
            }
            rowIndex++;
        } while (messageVersion != null);
        return messageVersions;
    }

    /**
     * Returns the entry's raw status text, replacing it with a word only for the compared codes;
     * any other value, including null, passes through unchanged.
     */
    private String getStatusValue(AuditLogEntryData auditLogEntryData) {
        String statusShortValue = (String) auditLogEntryData.getStatus().getValue();
        String status = statusShortValue;
        if ("".equals(statusShortValue)) {
            status = "Information";
        } else if ("".equals(statusShortValue)) {
            status = "Error";
        }
        return status;
    }

    /**
     * Sends the page GET with the agent's basic-auth header and a language header. Cookies the
     * server sets land in the given store, which later scroll posts send back.
     */
    private String getAdapterFrameworkDataPageInfo(Agent agent, String messageKey, CookieStore cookieStore) {
        URI getAfdPageUri = UriComponentsBuilder.newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path(ADAPTER_FRAMEWORK_DATA_PATH)
                .buildAndExpand(messageKey)
                .encode()
                .toUri();
        HttpGet getAfdPageRequest = new HttpGet(getAfdPageUri);
        getAfdPageRequest.setHeader(WebPageScrapingOperations.getBasicAuthHeader(agent));
        getAfdPageRequest.addHeader(getAcceptLanguageHeader());
        return executeRequest(getAfdPageRequest, cookieStore);
    }

    /**
     * Posts the scroll event as a UTF-8 form. The Referer is the same expanded page URL the GET
     * used. The session ids parsed from the first page go with it, so the server can tie the event
     * to the open page.
     */
    private String getScrollTableResponse(Agent agent, String messageKey, int rowNumber, SapWdParameters sapWdParameters, CookieStore cookieStore) {
        URI getScrollTableUri = UriComponentsBuilder.newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path(ADAPTER_FRAMEWORK_DATA_PATH).build().toUri();
        HttpPost getScrollTableRequest = new HttpPost(getScrollTableUri);
        getScrollTableRequest.setHeader(getAcceptLanguageHeader());
        getScrollTableRequest.addHeader(WebPageScrapingOperations.getBasicAuthHeader(agent));
        getScrollTableRequest.addHeader("Referer", getUrl(agent, messageKey));
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sap-wd-appwndid", sapWdParameters.getSapWdAppwndid()));
        params.add(new BasicNameValuePair("sap-wd-cltwndid", sapWdParameters.getSapWdCltwndid()));
        params.add(new BasicNameValuePair("sap-wd-norefresh", sapWdParameters.getSapWdNoRefresh()));
        params.add(new BasicNameValuePair("", sapWdParameters.getSapWdSecureId()));
        // The event receives rowNumber + 1; scrolling for row index 3 sends 4.
        params.add(new BasicNameValuePair("SAPEVENTQUEUE", String.format(SAPEVENTQUEUE_SCROLL_LOGGED_MESSAGE_TABLE, rowNumber + 1)));
        getScrollTableRequest.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        return executeRequest(getScrollTableRequest, cookieStore);
    }

    /**
     * Builds the same expanded URI as getAdapterFrameworkDataPageInfo and returns it as a string
     * for the Referer header.
     */
    private String getUrl(Agent agent, String messageKey) {
        URI getAfdPageUri = UriComponentsBuilder.newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path(ADAPTER_FRAMEWORK_DATA_PATH)
                .buildAndExpand(messageKey)
                .encode()
                .toUri();
        return getAfdPageUri.toString();
    }

    /**
     * Builds a new client per call, bound to the caller's cookie store, which is the only state
     * kept between calls. The client sends a fixed browser user agent. Client, response and stream
     * are all closed by try-with-resources. The body is read as UTF-8 whatever the HTTP status, so
     * an error page reaches the regex as ordinary content. IOException is wrapped in the unchecked
     * ApplicationException.
     */
    private String executeRequest(HttpRequestBase httpRequestBase, CookieStore cookieStore) {
        try (CloseableHttpClient httpClient = httpClientsFactory.getHttpClientBuilder().setDefaultCookieStore(cookieStore).setUserAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36").build()) {

            try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequestBase)) {
                try (InputStream content = httpResponse.getEntity().getContent()) {
                    return IOUtils.toString(content, StandardCharsets.UTF_8);
                }
            }
        } catch (IOException ex) {
            throw new ApplicationException("IOException occurred while executing request: ", ex);
        }
    }

    private BasicHeader getAcceptLanguageHeader() {
        return new BasicHeader("Accept-Language", "");
    }

    /**
     * Collects every match into a map keyed by field id; a repeated id keeps the last match's
     * text, and the LinkedHashMap keeps first-insertion order. No match at all returns null, which
     * the caller reads as "row not present". Fields absent from the row stay null in the result.
     */
    private MessageVersion buildMessageVersion(Agent agent, Pattern pattern, String content) {
        Map<String, String> parameters = new LinkedHashMap<>();
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            parameters.put(matcher.group(1), matcher.group(2));
        }
        if (!parameters.isEmpty()) {
            MessageVersion messageVersion = new MessageVersion();
            messageVersion.setVersion(getValueByNameOrReturnNullIfBlank(parameters, "InputVersion"));
            messageVersion.setCaption(getValueByNameOrReturnNullIfBlank(parameters, "InputCaption"));
            messageVersion.setStatus(getValueByNameOrReturnNullIfBlank(parameters, "InputStatus"));
            messageVersion.setStartTime(getDateValue(agent, getValueByNameOrReturnNullIfBlank(parameters, "TextStartXField")));
            messageVersion.setEndTime(getDateValue(agent, getValueByNameOrReturnNullIfBlank(parameters, "TextEndXField")));
            messageVersion.setManuallyChanged(getValueByNameOrReturnNullIfBlank(parameters, "InputWasEdit"));
            messageVersion.setAdminUser(getValueByNameOrReturnNullIfBlank(parameters, "InputAdminUser"));
            messageVersion.setSenderParty(getValueByNameOrReturnNullIfBlank(parameters, "InputAdapterSenderPartyName"));
            messageVersion.setSenderComponent(getValueByNameOrReturnNullIfBlank(parameters, "InputSenderName"));
            messageVersion.setInterfaceName(getValueByNameOrReturnNullIfBlank(parameters, "InputInterface"));
            messageVersion.setInterfaceNamespace(getValueByNameOrReturnNullIfBlank(parameters, "InputInterfaceNamespace"));
            messageVersion.setReceiverParty(getValueByNameOrReturnNullIfBlank(parameters, "InputAdapterReciPartyName"));
            messageVersion.setReceiverComponent(getValueByNameOrReturnNullIfBlank(parameters, "InputReceiverName"));
            messageVersion.setEditable(getValueByNameOrReturnNullIfBlank(parameters, "InputEditableText"));
            messageVersion.setDuration(getIntegerValue(getValueByNameOrReturnNullIfBlank(parameters, "InputDuration")));
            return messageVersion;
        }
        return null;
    }

    /**
     * Unescapes HTML entities before the blank test, so an entity that decodes to ordinary
     * whitespace, such as &#32;, counts as blank and yields null.
     */
    private String getValueByNameOrReturnNullIfBlank(Map<String, String> parameters, String name) {
        String value = parameters.get(name);
        if (value == null) {
            return null;
        }
        value = StringEscapeUtils.unescapeHtml4(value);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return value;
    }

    /**
     * Parses in the time zone stored in the agent's additional data, so the same text gives
     * different instants for agents in different zones. Unparseable text logs a warning and yields
     * null rather than failing the whole row.
     */
    private Date getDateValue(Agent agent, String stringValue) {
        if (stringValue == null) {
            return null;
        }
        // FastDateFormat.getInstance returns a cached, thread-safe formatter for each pattern and
        // zone pair, so building it per call does not create a new parser every time.
        FastDateFormat dateFormat = FastDateFormat.getInstance("MM/dd/YYYY hh:mm:ss a", TimeZone.getTimeZone(agent.getDeserializedAdditionalData().getTimezone()));
        try {
            return dateFormat.parse(stringValue);
        } catch (ParseException e) {
            log.warn("Can't parse date value: {}", stringValue);
            return null;
        }
    }

    /**
     * Parses the whole string as a decimal int: "12" gives 12, while "12 s" or a value beyond int
     * range logs a warning and gives null.
     */
    private Integer getIntegerValue(String stringValue) {
        if (stringValue == null) {
            return null;
        }
        try {
            return Integer.parseInt(stringValue);
        } catch (NumberFormatException ex) {
            log.warn("Can't parse int value: {}", stringValue);
            return null;
        }
    }
}
