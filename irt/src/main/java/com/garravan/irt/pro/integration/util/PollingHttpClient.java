/*
 * Drives a server-rendered web UI over HTTP by replaying its form posts and scraping the returned
 * HTML. It reads a logged message's captions, message headers, dynamic configuration rows and
 * payload, and separately downloads a statistic file.
 * getLoggedMessageCaptionsForAdapterFrameworkData, or the two-argument getMessageHeaders, loads
 * the page for a message key; parsing that page captures the window and secure ids, resets
 * selectedTab and rebuilds captionToRowNumberMap. The one-argument getters then post tab and row
 * selections that reuse those ids and send the loaded page's URI as Referer. closeSession ends the
 * server window, close releases the pooled client, and any non-200 reply becomes a
 * PollingHttpClientException through checkResponse.
 */
package com.garravan.irt.pro.integration.util;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.PollingHttpClientException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.util.IrtCipher;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Base64Utils;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Each instance keeps one server-side window in its fields and has no synchronization, so calls
 * must come from one caller in sequence: load a message first, then query captions from the map it
 * built, then close the session. The shared client allows at most two connections, which is enough
 * for that one-request-at-a-time pattern.
 */
public class PollingHttpClient {

    private static final Logger log = LoggerFactory.getLogger(PollingHttpClient.class);

    /**
     * Path of every request to the data page. getAdapterFrameworkDataPageInfo expands URI
     * variables in it with the message key, while the tab, row and scroll posts use it unexpanded
     * through build().
     */
    private static final String ADAPTER_FRAMEWORK_DATA_PATH = "";

    /**
     * The constants below are sent as the SAPEVENTQUEUE form field. getScrollTableResponse formats
     * this one with the one-based row, and the tab-switch post sends it as it stands.
     */
    private static final String SAPEVENTQUEUE_FOR_MESSAGE_HEADER_TAB = "";

    private static final String SAPEVENTQUEUE_FOR_MESSAGE_ATTRIBUTE_TAB = "";

    private static final String SAPEVENTQUEUE_FOR_PAYLOAD_TAB = "";

    /**
     * Format string that getSelectRowResponse fills with five row arguments, and that the
     * two-argument getMessageHeaders fills with just the one-based row through
     * getScrollTableResponse.
     */
    private static final String SAPEVENTQUEUE_FOR_SELECT_ROW = "";

    /**
     * Formatted with the one-based index of the first row that was missing from the current page,
     * so the server returns a page that contains it.
     */
    private static final String SAPEVENTQUEUE_SCROLL_LOGGED_MESSAGE_TABLE = "";

    private static final String SAPEVENTQUEUE_SCROLL_DYNAMIC_CONFIGURATION_TABLE = "";

    /**
     * Inserted in place of the "../../" prefix of the payload download link, right after the
     * agent's base URL.
     */
    private static final String SAPEVENTQUEUE_DOWNLOAD_POPUP = "";

    private static final String SAPEVENTQUEUE_SELECT_TIME_PERIOD = "";

    /**
     * Supplies scheme, host and port for the data page URIs, the credentials for the Basic header,
     * and the base URL that IntegrationDirectoryUtils extracts for the other requests.
     */
    private Agent agent;
    private CloseableHttpClient httpClient;
    /**
     * Built once by getBasicAuthHeader and sent only on the first page GETs. The later posts and
     * downloads carry only Accept-Language and Referer.
     */
    private BasicHeader basicAuthHeader;
    private BasicHeader languageAccept;

    /**
     * Tab the server is assumed to show. parseLoggedMessageCaptions resets it to messageHeader,
     * and getSelectTabAndSelectRowResponse moves it only after a successful switch.
     */
    private Tab selectedTab;

    /**
     * Key of the loaded page. It is null when nothing is loaded, after closeSession, or after a
     * clearing failure in checkResponse.
     */
    private String messageKey;

    /**
     * Hidden-field values scraped from the loaded page and echoed in every post. A null in any of
     * them makes getCloseSessionResponse skip the close request.
     */
    private String sapWdAppwndid;
    private String sapWdCltwndid;
    private String sapWdSecureId;

    /**
     * String form of the last data page URI, sent as Referer on each later post so that the posts
     * relate to that page.
     */
    private String getAfdPageUriStr;

    /**
     * Maps the caption of each row whose status is "Log version" to its zero-based row index. A
     * repeated caption keeps the later row, because HashMap.put overwrites.
     */
    private Map<String, Integer> captionToRowNumberMap;

    /**
     * Only builds the client; no request is sent until a load method runs. Both connection limits
     * are 2, so a third concurrent request would wait for a pooled connection.
     */
    public PollingHttpClient(Agent agent, HttpClientsFactory httpClientsFactory) {
        this.agent = agent;
        this.httpClient = httpClientsFactory
            .getHttpClientBuilder()
            .setUserAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36")
            .setMaxConnPerRoute(2)
            .setMaxConnTotal(2)
            .build();
        languageAccept = new BasicHeader("Accept-Language", "");
    }

    /**
     * Tells the caller whether a fresh page load is needed. For example, with no page loaded
     * (messageKey null) the answer is true; after loading "K1", asking for "K1" gives false and
     * asking for "K2" gives true.
     */
    public boolean needLoadAdapterFrameworkDataPage(String messageKey) {
        log.debug("#needLoadAdapterFrameworkDataPage(String messageKey): messageKey = {}", messageKey);
        return this.messageKey == null || !this.messageKey.equals(messageKey);
    }

    /**
     * Closes any open window first, so the server holds at most one window per instance. It then
     * GETs the page with Basic auth and rebuilds the caption map. The map field itself is
     * returned, not a copy, and the next load replaces it.
     */
    public Map<String, Integer> getLoggedMessageCaptionsForAdapterFrameworkData(String messageKey) throws IOException {
        log.debug("#getLoggedMessageCaptionsForAdapterFrameworkData(String messageKey): messageKey = {}", messageKey);
        HttpResponse getAfdPageResponse = null;
        try {
            if (this.messageKey != null) {
                closeSession();
            }

            getAfdPageResponse = getAdapterFrameworkDataPageInfo(messageKey);
            log.debug("loading adapter framework data response was received with code: {}", getAfdPageResponse.getStatusLine().getStatusCode());
            // clearData is true, so a failed load also wipes the ids, messageKey and the map, and
            // later getters then return null for every caption.
            checkResponse(getAfdPageResponse, true);

            parseLoggedMessageCaptions(getAfdPageResponse, messageKey);
            return captionToRowNumberMap;
        } finally {
            if (getAfdPageResponse != null) {
                // Closing the entity stream lets the pooled connection be reused, which matters
                // with only two connections.
                getAfdPageResponse.getEntity().getContent().close();
            }
        }
    }

    /**
     * Requires a prior load. It returns null when the caption is not a "Log version" row, switches
     * to the messageAttribute tab if needed, selects the row and parses the configuration table
     * from the reply.
     */
    public List<DynamicConfigurationItem> getDynamicConfigurations(String caption) throws IOException {
        log.debug("#getDynamicConfigurations(String caption): caption = {}", caption);
        HttpResponse selectTabAndSelectRowResponse = null;
        try {
            if (!captionToRowNumberMap.containsKey(caption)) {
                return null;
            }

            selectTabAndSelectRowResponse = getSelectTabAndSelectRowResponse(Tab.messageAttribute, captionToRowNumberMap.get(caption));
            log.debug("selecting row response was received with code: {}", selectTabAndSelectRowResponse.getStatusLine().getStatusCode());
            // clearData is false: a failure here keeps the loaded session, so the caller can retry
            // another caption without reloading.
            checkResponse(selectTabAndSelectRowResponse, false);

            log.debug("parse dynamic configuration for message with caption: {}", caption);
            return parseDynamicConfigurations(selectTabAndSelectRowResponse);
        } finally {
            if (selectTabAndSelectRowResponse != null) {
                selectTabAndSelectRowResponse.getEntity().getContent().close();
            }
        }
    }

    /**
     * Requires a prior load. It returns null for an unknown caption. On the messageHeader tab the
     * row's cells are read from the table reply, and the same zero-based rowNumber picks those
     * cells in parseMessageHeaders.
     */
    public Map<String, String> getMessageHeaders(String caption) throws IOException {
        log.debug("#getMessageHeaders(String caption): caption = {}", caption);
        HttpResponse selectTabAndSelectRowResponse = null;
        try {
            if (!captionToRowNumberMap.containsKey(caption)) {
                return null;
            }
            int rowNumber = captionToRowNumberMap.get(caption);

            selectTabAndSelectRowResponse = getSelectTabAndSelectRowResponse(Tab.messageHeader, rowNumber);
            log.debug("selecting row response was received with code: {}", selectTabAndSelectRowResponse.getStatusLine().getStatusCode());
            checkResponse(selectTabAndSelectRowResponse, false);

            log.debug("parse message headers for message with caption: {}", caption);
            return parseMessageHeaders(selectTabAndSelectRowResponse, rowNumber);
        } finally {
            if (selectTabAndSelectRowResponse != null) {
                selectTabAndSelectRowResponse.getEntity().getContent().close();
            }
        }
    }

    /**
     * Loads the page for messageKey and reads one row's headers in a single call. The row is
     * selected through getScrollTableResponse with the select-row event, and selectedTab stays at
     * the messageHeader value that parseLoggedMessageCaptions has just set.
     */
    public Map<String, String> getMessageHeaders(String messageKey, String caption) throws IOException {
        log.debug("#getMessageHeaders(String messageKey, String caption): messageKey = {}, caption = {}", messageKey, caption);
        HttpResponse getAfdPageResponse = null;
        HttpResponse getSelectRowResponse = null;
        try {
            if (this.messageKey != null) {
                closeSession();
            }

            getAfdPageResponse = getAdapterFrameworkDataPageInfo(messageKey);
            log.debug("loading adapter framework data response was received with code: {}", getAfdPageResponse.getStatusLine().getStatusCode());
            checkResponse(getAfdPageResponse, true);

            parseLoggedMessageCaptions(getAfdPageResponse, messageKey);
            // The page body has been consumed, so its stream is closed here and the variable
            // nulled; this keeps the finally block from touching it again while the row request
            // runs.
            getAfdPageResponse.getEntity().getContent().close();
            getAfdPageResponse = null;

            // The session stays open even when the caption is missing, so the one-argument getters
            // can still be used for other captions.
            if (!captionToRowNumberMap.containsKey(caption)) {
                return null;
            }

            getSelectRowResponse = getScrollTableResponse(captionToRowNumberMap.get(caption), SAPEVENTQUEUE_FOR_SELECT_ROW);
            log.debug("selecting row response was received with code: {}", getSelectRowResponse.getStatusLine().getStatusCode());
            checkResponse(getSelectRowResponse, false);

            log.debug("parse message headers for message with caption: {}", caption);
            return parseMessageHeaders(getSelectRowResponse, captionToRowNumberMap.get(caption));
        } finally {
            if (getAfdPageResponse != null) {
                getAfdPageResponse.getEntity().getContent().close();
            }
            if (getSelectRowResponse != null) {
                getSelectRowResponse.getEntity().getContent().close();
            }
        }
    }

    /**
     * Returns the payload body and the unescaped content type as a pair, or null for an unknown
     * caption. The select-row reply is read into a string once and used twice: first for the
     * download link, then for the content type.
     */
    public Pair<String, String> getPayloadAndContentType(String caption) throws IOException {
        log.debug("#getPayload(String caption): caption = {}", caption);
        HttpResponse selectTabAndSelectRowResponse = null;
        HttpResponse getDownloadResponse = null;
        try {
            if (!captionToRowNumberMap.containsKey(caption)) {
                return null;
            }
            int rowNumber = captionToRowNumberMap.get(caption);

            selectTabAndSelectRowResponse = getSelectTabAndSelectRowResponse(Tab.payload, rowNumber);
            log.debug("selecting row response was received with code: {}", selectTabAndSelectRowResponse.getStatusLine().getStatusCode());
            checkResponse(selectTabAndSelectRowResponse, false);

            String stringifiedSelectRowResponse = IOUtils.toString(selectTabAndSelectRowResponse.getEntity().getContent(), StandardCharsets.UTF_8);
            selectTabAndSelectRowResponse.getEntity().getContent().close();
            // The string copy outlives the response, so the response is released before the second
            // request on the two-connection pool.
            selectTabAndSelectRowResponse = null;

            // Takes the first href attribute anywhere in the reply; the link must be the earliest
            // href on the page.
            Pattern downloadRefPattern = Pattern.compile("href=\"(.*?)\"");
            Matcher matcher = downloadRefPattern.matcher(stringifiedSelectRowResponse);
            if (!matcher.find()) {
                throw new PollingHttpClientException(String.format("Reference for download payload wasn't found for message with key: %s, and caption: %s", messageKey, caption));
            }

            String downloadUrl = matcher.group(1);
            log.debug("reference download url: {} for message this key: {}, cation {}", downloadUrl, messageKey, caption);
            // Every "../../" occurrence is replaced. For example, "../../x?id=1" becomes base URL
            // + SAPEVENTQUEUE_DOWNLOAD_POPUP + "x?id=1".
            downloadUrl = StringUtils.replace(downloadUrl, "../../", IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent).getURL() + SAPEVENTQUEUE_DOWNLOAD_POPUP);

            // Sent without the Basic header; only the language header goes with it.
            HttpGet getDownloadRequest = new HttpGet(downloadUrl);
            getDownloadRequest.setHeader(languageAccept);
            getDownloadResponse = httpClient.execute(getDownloadRequest);
            log.debug("downloading payload response was received with code: {}", getDownloadResponse.getStatusLine().getStatusCode());
            checkResponse(getDownloadResponse, false);

            String payload = IOUtils.toString(getDownloadResponse.getEntity().getContent(), StandardCharsets.UTF_8);
            getDownloadResponse.getEntity().getContent().close();
            getDownloadResponse = null;

            // Searched in the select-row reply, not the download. If no content type is found the
            // exception comes after the payload was already downloaded.
            Pattern contentTypePattern = Pattern.compile("id=\"CEPJICNK.MsgDetailView.ContentType\".*?>(.*?)</span>");
            matcher = contentTypePattern.matcher(stringifiedSelectRowResponse);
            if (!matcher.find()) {
                throw new PollingHttpClientException(String.format("Content type wasn't found for message with key: %s, and caption: %s", messageKey, caption));
            }

            String contentType = matcher.group(1);
            // Turns HTML entities in the span text into plain characters before returning it.
            contentType = HtmlUtils.htmlUnescape(contentType);
            log.debug("content type: {} for message this key: {}, cation {}", contentType, messageKey, caption);

            return new MutablePair<>(payload, contentType);
        } finally {
            if (selectTabAndSelectRowResponse != null) {
                selectTabAndSelectRowResponse.getEntity().getContent().close();
            }
            if (getDownloadResponse != null) {
                getDownloadResponse.getEntity().getContent().close();
            }
        }
    }

    /**
     * messageKey is cleared before the status check, so needLoadAdapterFrameworkDataPage reports
     * true even when the close fails. On success the ids stay set, so a second call would send the
     * close request again with the same ids.
     */
    public void closeSession() throws IOException {
        log.debug("#closeSession()");
        HttpResponse getCloseSessionResponse = null;
        try {
            getCloseSessionResponse = getCloseSessionResponse();
            messageKey = null;
            if (getCloseSessionResponse != null) {
                log.debug("closing session response was received with code: {}", getCloseSessionResponse.getStatusLine().getStatusCode());
                // clearData is true, so a failed close also drops the ids and the caption map.
                checkResponse(getCloseSessionResponse, true);
            }
        } finally {
            if (getCloseSessionResponse != null) {
                getCloseSessionResponse.getEntity().getContent().close();
            }
        }
    }

    /**
     * Ends the pooled client; this instance cannot send requests after it.
     */
    public void close() throws IOException {
        httpClient.close();
    }

    /**
     * Downloads the statistic file as a UTF-8 string through a chain of requests. It GETs the
     * statistic page with Basic auth, scrapes the window ids and the key of the monthly period
     * item, and posts a period selection when that key exists. It then posts the download event,
     * extracts the downloadFile link and GETs it.
     */
    public String getPIMessageStatistic() throws IOException {
        log.debug("#getPIMessageStatistic()");
        HttpResponse response = null;
        try {
            String getPIStatisticUriStr = String.format(
                "",
                IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent).getURL()
            );
            HttpGet getPIStatisticPageRequest = new HttpGet(getPIStatisticUriStr);
            getPIStatisticPageRequest.setHeader(getBasicAuthHeader());
            getPIStatisticPageRequest.addHeader(languageAccept);
            response = httpClient.execute(getPIStatisticPageRequest);

            checkResponse(response, false);

            String stringifiedResponse = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            response.getEntity().getContent().close();
            // These locals shadow the fields of the same names, so this flow leaves the loaded
            // message session untouched.
            String sapWdAppwndid = StringUtils.EMPTY, sapWdCltwndid = StringUtils.EMPTY, sapWdSecureId = StringUtils.EMPTY;
            // -1 marks that no monthly item was found; the period post is then skipped and the
            // download uses whatever period the page shows.
            int timePeriodKey = -1;

            Pattern sapWdAppwndidPattern = Pattern.compile("name=\"sap-wd-appwndid\" value=\"(.*?)\"");
            Pattern sapWdCltwndidPattern = Pattern.compile("name=\"sap-wd-cltwndid\" value=\"(.*?)\"");
            Pattern sapWdSecureIdPattern = Pattern.compile("name=\"sap-wd-secure-id\" value=\"(.*?)\"");
            Pattern timePeriodPattern = Pattern.compile("data-itemkey=\"(\\d*)\">-----Monthly------</div>");

            Matcher matcher = sapWdAppwndidPattern.matcher(stringifiedResponse);
            if (matcher.find()) {
                sapWdAppwndid = matcher.group(1);
                log.debug("sapWdAppwndid: {}", sapWdAppwndid);
            }

            matcher = sapWdCltwndidPattern.matcher(stringifiedResponse);
            if (matcher.find()) {
                sapWdCltwndid = matcher.group(1);
                log.debug("sapWdCltwndid: {}", sapWdCltwndid);
            }

            matcher = sapWdSecureIdPattern.matcher(stringifiedResponse);
            if (matcher.find()) {
                sapWdSecureId = StringEscapeUtils.unescapeHtml4(matcher.group(1));
                log.debug("", sapWdSecureId);
            }

            matcher = timePeriodPattern.matcher(stringifiedResponse);
            if (matcher.find()) {
                // The captured group may be empty because the pattern allows zero digits, and
                // Integer.parseInt then throws NumberFormatException.
                timePeriodKey = Integer.parseInt(matcher.group(1));
                log.debug("timePeriodKey: {}", timePeriodKey);
            }

            String baseUri = String.format(
                "",
                IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent).getURL()
            );

            if (timePeriodKey != -1) {
                // Same hidden-field set as the data page posts, filled from this page's locals.
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("sap-wd-appwndid", sapWdAppwndid));
                params.add(new BasicNameValuePair("sap-wd-cltwndid", sapWdCltwndid));
                params.add(new BasicNameValuePair("sap-wd-norefresh", ""));
                params.add(new BasicNameValuePair("", sapWdSecureId));

                HttpPost getSelectTimePeriodLinkRequest = new HttpPost(baseUri);
                getSelectTimePeriodLinkRequest.setHeader(languageAccept);
                getSelectTimePeriodLinkRequest.addHeader("Referer", getPIStatisticUriStr);

                // The pre-increment passes the item key plus one; for example, a data-itemkey of 3
                // formats the event with 4.
                params.add(new BasicNameValuePair("SAPEVENTQUEUE", String.format(
                    "",
                    ++timePeriodKey
                )));
                getSelectTimePeriodLinkRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                response = httpClient.execute(getSelectTimePeriodLinkRequest);
                checkResponse(response, false);
                response.getEntity().getContent().close();
            }

            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("sap-wd-appwndid", sapWdAppwndid));
            params.add(new BasicNameValuePair("sap-wd-cltwndid", sapWdCltwndid));
            params.add(new BasicNameValuePair("sap-wd-norefresh", ""));
            params.add(new BasicNameValuePair("", sapWdSecureId));

            HttpPost getDownloadLinkRequest = new HttpPost(baseUri);
            getDownloadLinkRequest.setHeader(languageAccept);
            getDownloadLinkRequest.addHeader("Referer", getPIStatisticUriStr);

            params.add(new BasicNameValuePair("SAPEVENTQUEUE", ""));
            getDownloadLinkRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            response = httpClient.execute(getDownloadLinkRequest);
            checkResponse(response, false);

            stringifiedResponse = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            response.getEntity().getContent().close();
            // Captures the single-quoted argument of the first downloadFile(...) call in the
            // reply.
            Pattern downloadUrlPattern = Pattern.compile("downloadFile\\('(.*?)'\\)");
            String downloadUrl = StringUtils.EMPTY;

            matcher = downloadUrlPattern.matcher(stringifiedResponse);
            if (matcher.find()) {
                // The argument is HTML-unescaped, its \xHH escapes are decoded, and the first six
                // characters are dropped before formatting with the base URL. A decoded value
                // shorter than six characters makes substring throw.
                downloadUrl = String.format(
                    "",
                    IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent).getURL(),
                    decode(StringEscapeUtils.unescapeHtml4(matcher.group(1))).substring(6));
                log.debug("downloadUrl: {}", downloadUrl);
            }

            // Runs even when no link matched, with downloadUrl still the empty string.
            HttpGet getStatisticRequest = new HttpGet(downloadUrl);
            getStatisticRequest.setHeader(languageAccept);
            response = httpClient.execute(getStatisticRequest);
            checkResponse(response, false);

            return IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);

        } catch (DecoderException ex) {
            // Only the hex-decoding failure from decode is wrapped; IOExceptions and
            // PollingHttpClientException pass through unchanged.
            log.error(String.format("Error occurred while getting PI messages statistic: %s\n", ExceptionUtils.getMessage(ex)), ex);
            throw new ApplicationException(String.format("Error occurred while getting PI messages statistic: %s\n", ExceptionUtils.getMessage(ex)), ex);
        } finally {
            if (response != null) {
                // Closes the stream of whichever response the variable held last, including the
                // returned download whose body was fully read.
                response.getEntity().getContent().close();
            }
        }
    }

    /**
     * Builds the page URI from the agent's protocol name, host and port, expands the message key
     * into the path and encodes it. The URI string is stored for later Referer headers before the
     * request runs, so it is updated even when the request fails.
     */
    private HttpResponse getAdapterFrameworkDataPageInfo(String messageKey) throws IOException {
        URI getAfdPageUri = UriComponentsBuilder.newInstance()
            .scheme(agent.getProtocol().name())
            .host(agent.getHost())
            .port(agent.getPort())
            .path(ADAPTER_FRAMEWORK_DATA_PATH)
            .buildAndExpand(messageKey)
            .encode()
            .toUri();

        HttpGet getAfdPageRequest = new HttpGet(getAfdPageUri);
        getAfdPageRequest.setHeader(getBasicAuthHeader());
        getAfdPageRequest.addHeader(languageAccept);
        getAfdPageUriStr = getAfdPageUri.toString();
        return httpClient.execute(getAfdPageRequest);
    }

    /**
     * Switches the server-side view to the given tab. The default branch sends the
     * messageAttribute event, the same as the messageAttribute case.
     */
    private HttpResponse getTabInfoResponse(Tab tab) throws IOException {
        URI getTabInfoUri = UriComponentsBuilder.newInstance()
            .scheme(agent.getProtocol().name())
            .host(agent.getHost())
            .port(agent.getPort())
            .path(ADAPTER_FRAMEWORK_DATA_PATH)
            .build()
            .toUri();

        HttpPost getTabInfoRequest = new HttpPost(getTabInfoUri);
        getTabInfoRequest.setHeader(languageAccept);
        getTabInfoRequest.addHeader("Referer", getAfdPageUriStr);

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sap-wd-appwndid", sapWdAppwndid));
        params.add(new BasicNameValuePair("sap-wd-cltwndid", sapWdCltwndid));
        params.add(new BasicNameValuePair("sap-wd-norefresh", ""));
        params.add(new BasicNameValuePair("", sapWdSecureId));
        switch (tab) {
            case messageHeader:
                params.add(new BasicNameValuePair("SAPEVENTQUEUE", SAPEVENTQUEUE_FOR_MESSAGE_HEADER_TAB));
                break;
            case messageAttribute:
                params.add(new BasicNameValuePair("SAPEVENTQUEUE", SAPEVENTQUEUE_FOR_MESSAGE_ATTRIBUTE_TAB));
                break;
            case payload:
                params.add(new BasicNameValuePair("SAPEVENTQUEUE", SAPEVENTQUEUE_FOR_PAYLOAD_TAB));
                break;
            default:
                params.add(new BasicNameValuePair("SAPEVENTQUEUE", SAPEVENTQUEUE_FOR_MESSAGE_ATTRIBUTE_TAB));
                break;
        }

        getTabInfoRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

        return httpClient.execute(getTabInfoRequest);
    }

    /**
     * The event format receives the row in both forms. For example, rowNumber 2 gives the
     * arguments 3, 2, 2, 3, 2, that is one-based and zero-based values alternating.
     */
    private HttpResponse getSelectRowResponse(int rowNumber) throws IOException {
        URI getSelectRowUri = UriComponentsBuilder.newInstance()
            .scheme(agent.getProtocol().name())
            .host(agent.getHost())
            .port(agent.getPort())
            .path(ADAPTER_FRAMEWORK_DATA_PATH)
            .build()
            .toUri();

        HttpPost getSelectRowRequest = new HttpPost(getSelectRowUri);
        getSelectRowRequest.setHeader(languageAccept);
        getSelectRowRequest.addHeader("Referer", getAfdPageUriStr);

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sap-wd-appwndid", sapWdAppwndid));
        params.add(new BasicNameValuePair("sap-wd-cltwndid", sapWdCltwndid));
        params.add(new BasicNameValuePair("sap-wd-norefresh", ""));
        params.add(new BasicNameValuePair("", sapWdSecureId));
        params.add(new BasicNameValuePair("SAPEVENTQUEUE", String.format(SAPEVENTQUEUE_FOR_SELECT_ROW, rowNumber + 1, rowNumber, rowNumber, rowNumber + 1, rowNumber)));

        getSelectRowRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

        return httpClient.execute(getSelectRowRequest);
    }

    /**
     * Callers pass zero-based indices and the event gets the one-based value; for example, row 0
     * is sent as 1.
     */
    private HttpResponse getScrollTableResponse(int rowNumber, String sapEventQueue) throws IOException {
        URI getScrollTableUri = UriComponentsBuilder.newInstance()
            .scheme(agent.getProtocol().name())
            .host(agent.getHost())
            .port(agent.getPort())
            .path(ADAPTER_FRAMEWORK_DATA_PATH)
            .build()
            .toUri();

        HttpPost getScrollTableRequest = new HttpPost(getScrollTableUri);
        getScrollTableRequest.setHeader(languageAccept);
        getScrollTableRequest.addHeader("Referer", getAfdPageUriStr);

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sap-wd-appwndid", sapWdAppwndid));
        params.add(new BasicNameValuePair("sap-wd-cltwndid", sapWdCltwndid));
        params.add(new BasicNameValuePair("sap-wd-norefresh", ""));
        params.add(new BasicNameValuePair("", sapWdSecureId));
        params.add(new BasicNameValuePair("SAPEVENTQUEUE", String.format(sapEventQueue, rowNumber + 1)));

        getScrollTableRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

        return httpClient.execute(getScrollTableRequest);
    }

    /**
     * Returns null, which callers treat as nothing to close, when any id is missing. That happens
     * before the first load, after a clearing failure, or when a page lacked the hidden field.
     */
    private HttpResponse getCloseSessionResponse() throws IOException {
        if (sapWdAppwndid == null || sapWdCltwndid == null || sapWdSecureId == null) {
            return null;
        }

        String closeSessionUrl = String.format(
            "",
            IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent).getURL(),
            sapWdAppwndid,
            sapWdCltwndid,
            URLEncoder.encode(sapWdSecureId, "UTF-8")
        );

        HttpGet getCloseSessionRequest = new HttpGet(closeSessionUrl);
        getCloseSessionRequest.setHeader(languageAccept);

        return httpClient.execute(getCloseSessionRequest);
    }

    /**
     * Requires a prior load, since it dereferences selectedTab. The tab switch is posted only when
     * the tab differs, and selectedTab changes only after that post succeeds, so a failed switch
     * is retried on the next call.
     */
    private HttpResponse getSelectTabAndSelectRowResponse(Tab tab, int rowNumber) throws IOException {
        HttpResponse getTabInfoResponse = null;
        try {
            if (!selectedTab.equals(tab)) {
                getTabInfoResponse = getTabInfoResponse(tab);
                log.debug("loading tab {} response was received with code: {}", tab, getTabInfoResponse.getStatusLine().getStatusCode());
                checkResponse(getTabInfoResponse, false);

                getTabInfoResponse.getEntity().getContent().close();
                getTabInfoResponse = null;

                this.selectedTab = tab;
            }

            // The messageHeader tab gets its row through the table event formatted with the row,
            // not through the select-row post used by the other tabs.
            if (Tab.messageHeader.equals(tab)) {
                return getScrollTableResponse(rowNumber, SAPEVENTQUEUE_FOR_MESSAGE_HEADER_TAB);
            }

            return getSelectRowResponse(rowNumber);
        } finally {
            if (getTabInfoResponse != null) {
                getTabInfoResponse.getEntity().getContent().close();
            }
        }
    }

    // Reads the session ids from the AFD page and maps captions of "Log version" rows to their row index,
    // scrolling the table whenever the next row is not on the current page
    private void parseLoggedMessageCaptions(HttpResponse getAfdPageResponse, String messageKey) throws IOException {
        HttpResponse scrollResponse = null;
        try {
            // All session state is reset before scraping, so ids missing from this page stay null
            // instead of keeping values from the previous window.
            this.selectedTab = Tab.messageHeader;
            this.messageKey = messageKey;
            this.sapWdAppwndid = null;
            this.sapWdCltwndid = null;
            this.sapWdSecureId = null;
            captionToRowNumberMap = new HashMap<>();

            // Read as UTF-8 regardless of any charset the response declares.
            String stringifiedGetAfdPageResponse = IOUtils.toString(getAfdPageResponse.getEntity().getContent(), StandardCharsets.UTF_8);

            Pattern sapWdAppwndidPattern = Pattern.compile("name=\"sap-wd-appwndid\" value=\"(.*?)\"");
            Pattern sapWdCltwndidPattern = Pattern.compile("name=\"sap-wd-cltwndid\" value=\"(.*?)\"");
            Pattern sapWdSecureIdPattern = Pattern.compile("name=\"sap-wd-secure-id\" value=\"(.*?)\"");

            Matcher matcher = sapWdAppwndidPattern.matcher(stringifiedGetAfdPageResponse);
            if (matcher.find()) {
                this.sapWdAppwndid = matcher.group(1);
                log.debug("sapWdAppwndid: {} for afd with message key: {}", sapWdAppwndid, messageKey);
            }

            matcher = sapWdCltwndidPattern.matcher(stringifiedGetAfdPageResponse);
            if (matcher.find()) {
                this.sapWdCltwndid = matcher.group(1);
                log.debug("sapWdCltwndid: {} for afd with message key: {}", sapWdCltwndid, messageKey);
            }

            matcher = sapWdSecureIdPattern.matcher(stringifiedGetAfdPageResponse);
            if (matcher.find()) {
                // The secure id is HTML-unescaped so it can be re-sent in form posts and
                // URL-encoded for the close request.
                this.sapWdSecureId = StringEscapeUtils.unescapeHtml4(matcher.group(1));
                log.debug("sapWdSecureId was found for afd with message key: {}", messageKey);
            }

            String patternCaptionStr = "TableView.InputCaption.%s\".*?>(.*?)</span>";
            String patternStatusStr = "TableView.InputStatus.%s\".*?>(.*?)</span>";
            String caption;
            String status = null;

            // Rows are found by inserting the zero-based index into the element ids, so row 0 is
            // matched by "TableView.InputCaption.0".
            int rowIndex = 0;
            Pattern captionPattern = Pattern.compile(String.format(patternCaptionStr, rowIndex));
            Pattern statusPattern = Pattern.compile(String.format(patternStatusStr, rowIndex));

            matcher = captionPattern.matcher(stringifiedGetAfdPageResponse);
            boolean tableContainRow = matcher.find();
            log.debug("parse message captions for afd with message key: {}", messageKey);

            // When even row 0 is not in the page, one scroll is tried; if it also lacks row 0, the
            // map stays empty.
            if (!tableContainRow) {
                scrollResponse = getScrollTableResponse(rowIndex, SAPEVENTQUEUE_SCROLL_LOGGED_MESSAGE_TABLE);
                log.debug("scrolling logged messages table response was received with code: {}", scrollResponse.getStatusLine().getStatusCode());
                checkResponse(scrollResponse, false);

                stringifiedGetAfdPageResponse = IOUtils.toString(scrollResponse.getEntity().getContent(), StandardCharsets.UTF_8);
                scrollResponse.getEntity().getContent().close();
                scrollResponse = null;

                matcher = captionPattern.matcher(stringifiedGetAfdPageResponse);
                tableContainRow = matcher.find();
            }
            // The loop ends only when a row index is absent both from the current page and from
            // the page returned by scrolling to it. For example, with rows 0 to 9 shown, index 10
            // triggers a scroll whose event carries 11, and matching continues in the new page
            // body.
            while (tableContainRow) {
                caption = matcher.group(1);

                matcher = statusPattern.matcher(stringifiedGetAfdPageResponse);
                if (matcher.find()) {
                    status = StringEscapeUtils.unescapeHtml4(matcher.group(1));
                }

                log.debug("message caption: {}, message status: {}, row index: {}", caption, status, rowIndex);
                // Only rows whose unescaped status equals "Log version" exactly are mapped; the
                // index still advances for every other row.
                if ("Log version".equals(status)) {
                    captionToRowNumberMap.put(caption, rowIndex);
                }

                rowIndex++;
                captionPattern = Pattern.compile(String.format(patternCaptionStr, rowIndex));
                statusPattern = Pattern.compile(String.format(patternStatusStr, rowIndex));

                matcher = captionPattern.matcher(stringifiedGetAfdPageResponse);
                tableContainRow = matcher.find();
                if (!tableContainRow) {
                    scrollResponse = getScrollTableResponse(rowIndex, SAPEVENTQUEUE_SCROLL_LOGGED_MESSAGE_TABLE);
                    log.debug("scrolling logged messages table response was received with code: {}", scrollResponse.getStatusLine().getStatusCode());
                    checkResponse(scrollResponse, false);

                    stringifiedGetAfdPageResponse = IOUtils.toString(scrollResponse.getEntity().getContent(), StandardCharsets.UTF_8);
                    scrollResponse.getEntity().getContent().close();
                    scrollResponse = null;

                    matcher = captionPattern.matcher(stringifiedGetAfdPageResponse);
                    tableContainRow = matcher.find();
                }
            }
        } finally {
            if (scrollResponse != null) {
                scrollResponse.getEntity().getContent().close();
            }
        }

    }

    // Collects the non-blank dynamic configuration rows, scrolling the table whenever the next row is not on the current page
    private List<DynamicConfigurationItem> parseDynamicConfigurations(HttpResponse dynamicConfigurationResponse) throws IOException {
        HttpResponse scrollResponse = null;
        try {
            List<DynamicConfigurationItem> dynamicConfigurations = new ArrayList<>();

            // Row index and scrolling follow the same scheme as parseLoggedMessageCaptions, but
            // over the configuration table's element ids.
            String stringifiedSelectRowResponse = IOUtils.toString(dynamicConfigurationResponse.getEntity().getContent(), StandardCharsets.UTF_8);
            String templateNamePattern = "MsgPayloadDetail.Name_InputField.%s\".*?>(.*?)</span>";
            String templateNamespacePattern = "MsgPayloadDetail.Namespace_InputField.%s\".*?>(.*?)</span>";
            String templateValuePattern = "MsgPayloadDetail.Value_InputField.%s\".*?>(.*?)</span>";

            int dynamicConfigurationRow = 0;
            Pattern namePattern = Pattern.compile(String.format(templateNamePattern, dynamicConfigurationRow));
            Pattern namespacePattern = Pattern.compile(String.format(templateNamespacePattern, dynamicConfigurationRow));
            Pattern valuePattern = Pattern.compile(String.format(templateValuePattern, dynamicConfigurationRow));

            Matcher matcher = namePattern.matcher(stringifiedSelectRowResponse);
            boolean tableContainRow = matcher.find();
            if (!tableContainRow) {
                scrollResponse = getScrollTableResponse(dynamicConfigurationRow, SAPEVENTQUEUE_SCROLL_DYNAMIC_CONFIGURATION_TABLE);
                log.debug("scrolling dynamic configurations table response was received with code: {}", scrollResponse.getStatusLine().getStatusCode());
                checkResponse(scrollResponse, false);

                stringifiedSelectRowResponse = IOUtils.toString(scrollResponse.getEntity().getContent(), StandardCharsets.UTF_8);
                scrollResponse.getEntity().getContent().close();
                scrollResponse = null;

                matcher = namePattern.matcher(stringifiedSelectRowResponse);
                tableContainRow = matcher.find();
            }

            while (tableContainRow) {
                String name = StringEscapeUtils.unescapeHtml4(matcher.group(1));

                matcher = namespacePattern.matcher(stringifiedSelectRowResponse);
                String namespace;
                // A missing namespace or value cell becomes an empty string instead of stopping
                // the row.
                if (matcher.find()) {
                    namespace = StringEscapeUtils.unescapeHtml4(matcher.group(1));
                } else {
                    namespace = StringUtils.EMPTY;
                }

                matcher = valuePattern.matcher(stringifiedSelectRowResponse);
                String value;
                if (matcher.find()) {
                    value = StringEscapeUtils.unescapeHtml4(matcher.group(1));
                } else {
                    value = StringUtils.EMPTY;
                }

                log.debug("dynamic configuration with name: {}, namespace: {}, value: {}", name, namespace, value);
                // Keeps a row if any one of name, namespace or value has non-whitespace text; a
                // row where all three are blank is skipped, and the index still advances.
                if (StringUtils.isNotBlank(name) || StringUtils.isNotBlank(namespace) || StringUtils.isNotBlank(value)) {
                    dynamicConfigurations.add(
                        new DynamicConfigurationItem(
                            name, namespace, value
                        )
                    );
                }

                dynamicConfigurationRow++;
                namePattern = Pattern.compile(String.format(templateNamePattern, dynamicConfigurationRow));
                namespacePattern = Pattern.compile(String.format(templateNamespacePattern, dynamicConfigurationRow));
                valuePattern = Pattern.compile(String.format(templateValuePattern, dynamicConfigurationRow));

                matcher = namePattern.matcher(stringifiedSelectRowResponse);
                tableContainRow = matcher.find();
                if (!tableContainRow) {
                    scrollResponse = getScrollTableResponse(dynamicConfigurationRow, SAPEVENTQUEUE_SCROLL_DYNAMIC_CONFIGURATION_TABLE);
                    log.debug("scrolling dynamic configurations table response was received with code: {}", scrollResponse.getStatusLine().getStatusCode());
                    checkResponse(scrollResponse, false);

                    stringifiedSelectRowResponse = IOUtils.toString(scrollResponse.getEntity().getContent(), StandardCharsets.UTF_8);
                    scrollResponse.getEntity().getContent().close();
                    scrollResponse = null;

                    matcher = namePattern.matcher(stringifiedSelectRowResponse);
                    tableContainRow = matcher.find();
                }
            }

            return dynamicConfigurations;
        } finally {
            if (scrollResponse != null) {
                scrollResponse.getEntity().getContent().close();
            }
        }
    }

    // Extracts sender, receiver and interface values of the given table row
    private Map<String, String> parseMessageHeaders(HttpResponse messageHeadersResponse, int rowNumber) throws IOException {
        // A header key is added only when its cell is found for rowNumber, so the result can be
        // partial or empty but never null.
        Map<String, String> messageHeaders = new HashMap<>();

        String stringifiedGetTabResponse = IOUtils.toString(messageHeadersResponse.getEntity().getContent(), StandardCharsets.UTF_8);
        String templateSenderPartyPattern = "TableView.InputAdapterSenderPartyName.%s\".*?>(.*?)</span>";
        String templateSenderComponentPattern = "TableView.InputSenderName.%s\".*?>(.*?)</span>";
        String templateReceiverPartyPattern = "TableView.InputAdapterReciPartyName.%s\".*?>(.*?)</span>";
        String templateReceiverComponentPattern = "TableView.InputReceiverName.%s\".*?>(.*?)</span>";
        String templateInterfacePattern = "TableView.InputInterface.%s\".*?>(.*?)</span>";
        String templateInterfaceNamespacePattern = "TableView.InputInterfaceNamespace.%s\".*?>(.*?)</span>";

        Pattern pattern = Pattern.compile(String.format(templateSenderPartyPattern, rowNumber));
        Matcher matcher = pattern.matcher(stringifiedGetTabResponse);
        if (matcher.find()) {
            // Each value is HTML-unescaped; the other five headers follow the same pattern with
            // their own element id and key.
            String senderParty = StringEscapeUtils.unescapeHtml4(matcher.group(1));
            messageHeaders.put("SenderParty", senderParty);
            log.info("SenderParty: {} for afd with message key: {}", senderParty, messageKey);
        }

        pattern = Pattern.compile(String.format(templateSenderComponentPattern, rowNumber));
        matcher = pattern.matcher(stringifiedGetTabResponse);
        if (matcher.find()) {
            String senderComponent = StringEscapeUtils.unescapeHtml4(matcher.group(1));
            messageHeaders.put("SenderComponent", senderComponent);
            log.info("SenderComponent: {} for afd with message key: {}", senderComponent, messageKey);
        }

        pattern = Pattern.compile(String.format(templateReceiverPartyPattern, rowNumber));
        matcher = pattern.matcher(stringifiedGetTabResponse);
        if (matcher.find()) {
            String receiverParty = StringEscapeUtils.unescapeHtml4(matcher.group(1));
            messageHeaders.put("ReceiverParty", receiverParty);
            log.info("ReceiverParty: {} for afd with message key: {}", receiverParty, messageKey);
        }

        pattern = Pattern.compile(String.format(templateReceiverComponentPattern, rowNumber));
        matcher = pattern.matcher(stringifiedGetTabResponse);
        if (matcher.find()) {
            String receiverComponent = StringEscapeUtils.unescapeHtml4(matcher.group(1));
            messageHeaders.put("ReceiverComponent", receiverComponent);
            log.info("ReceiverComponent: {} for afd with message key: {}", receiverComponent, messageKey);
        }

        pattern = Pattern.compile(String.format(templateInterfacePattern, rowNumber));
        matcher = pattern.matcher(stringifiedGetTabResponse);
        if (matcher.find()) {
            String interfaceName = StringEscapeUtils.unescapeHtml4(matcher.group(1));
            messageHeaders.put("Interface", interfaceName);
            log.info("Interface: {} for afd with message key: {}", interfaceName, messageKey);
        }

        pattern = Pattern.compile(String.format(templateInterfaceNamespacePattern, rowNumber));
        matcher = pattern.matcher(stringifiedGetTabResponse);
        if (matcher.find()) {
            String interfaceNamespace = StringEscapeUtils.unescapeHtml4(matcher.group(1));
            messageHeaders.put("InterfaceNamespace", interfaceNamespace);
            log.info("InterfaceNamespace: {} for afd with message key: {}", interfaceNamespace, messageKey);
        }

        return messageHeaders;
    }

    /**
     * Only status 200 counts as success, so any other status, redirects included, throws. The body
     * is read into the exception message, and closing the stream is left to the caller's finally
     * block.
     */
    private void checkResponse(HttpResponse response, boolean clearData) throws IOException {
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            if (clearData) {
                // Clearing replaces the map with an empty one rather than null, so later caption
                // lookups return null instead of failing.
                sapWdAppwndid = sapWdCltwndid = sapWdSecureId = messageKey = null;
                captionToRowNumberMap = new HashMap<>();
            }
            String responseContent = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            throw new PollingHttpClientException(
                String.format(
                    "Response was received with code: %s, reason phrase: %s, content: \n %s",
                    response.getStatusLine().getStatusCode(),
                    response.getStatusLine().getReasonPhrase(),
                    responseContent
                )
            );
        }
    }

    /**
     * Built on first use and cached, so a change to the agent's credentials afterwards is not
     * picked up. The header value is "Basic " plus the Base64 of username:decrypted password in
     * UTF-8.
     */
    private BasicHeader getBasicAuthHeader() {
        if (basicAuthHeader == null) {
            basicAuthHeader = new BasicHeader(
                HttpHeaders.AUTHORIZATION,
                String.format("Basic %s", Base64Utils.encodeToString((agent.getUsername() + ":" + IrtCipher.decrypt(agent.getPassword())).getBytes(StandardCharsets.UTF_8)))
            );
        }
        return basicAuthHeader;
    }

    // Replaces "\xHH" escape sequences with the characters they encode
    private String decode(String encoded) throws DecoderException {
        StringBuilder stringBuilder = new StringBuilder();
        for (int ind = 0; ind < encoded.length(); ind++) {
            // Needs two characters after "\x"; a shorter tail is copied as is. For example,
            // "a\x2Fb" becomes "a/b", with ind skipping three characters and the loop increment
            // covering the fourth.
            if (encoded.charAt(ind) == '\\' && ind + 3 < encoded.length() && encoded.charAt(ind + 1) == 'x') {
                // Each pair is turned into a string on its own, so only single-byte UTF-8
                // characters come out intact. Non-hex characters raise DecoderException, which
                // getPIMessageStatistic wraps.
                stringBuilder.append(new String(Hex.decodeHex(encoded.substring(ind + 2, ind + 4).toCharArray()), StandardCharsets.UTF_8));
                ind += 3;
            } else {
                stringBuilder.append(encoded.charAt(ind));
            }
        }
        return stringBuilder.toString();
    }

    /**
     * The three tab views; selectedTab holds one of them, and getTabInfoResponse chooses the event
     * to post for each.
     */
    private enum Tab {
        messageHeader, messageAttribute, payload
    }
}
