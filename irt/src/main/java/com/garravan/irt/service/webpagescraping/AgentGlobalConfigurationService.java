/*
 * Reads an agent's global logging and staging configuration by driving the server's configuration
 * web application over HTTP and scraping the returned HTML. fetchAgentGlobalConfiguration opens
 * one client and GETs the system properties page. It extracts the window and secure-id fields from
 * that page with SapWdParameters, then posts three event-queue payloads in a fixed order with
 * those same fields and parses only the last page. Every request goes through executeRequest,
 * which turns a permission page, a login page or a non-200 status into ApplicationException.
 */
package com.garravan.irt.service.webpagescraping;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.service.webpagescraping.dto.AgentGlobalConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class AgentGlobalConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(AgentGlobalConfigurationService.class);

    /**
     * Event payload sent verbatim as the SAPEVENTQUEUE form field to select the tab with item
     * index 1 of the details tab strip; the private-use separator characters must stay exactly as
     * written because the string is posted unchanged.
     */
    private static final String SWITCH_TO_SERVICES_TAB = "TabStrip_TabSelect\uE002Id\uE004CEPJICNK.ConfigurationPropertiesCompView.DetailsTabStrip\uE005" +
        "ItemId\uE004CEPJICNK.ConfigurationPropertiesCompView.Tab_2\uE005" +
        "ItemIndex\uE0041\uE003\uE002" +
        "ClientAction\uE004submit\uE003" +
        "\uE002urEventName\uE004TabSelect\uE003" +
        "\uE001Form_Request\uE002" +
        "Id\uE004...form\uE005" +
        "Async\uE004false\uE005" +
        "FocusInfo\uE004@{\"sFocussedId\": \"CEPJICNK.ConfigurationPropertiesCompView.Tab_2-focus\"}\uE005" +
        "Hash\uE004\uE005" +
        "DomChanged\uE004false\uE005" +
        "IsDirty\uE004false\uE003" +
        "\uE002EnqueueCardinality\uE004single\uE003" +
        "\uE002\uE003";

    /**
     * Payload that enters the value XPI Adapter: XI into the filter field of the services table
     * and submits it with Enter; it is posted after the tab selection.
     */
    private static final String SEARCH_XPI_ADAPTER_XI_SERVICE = "InputField_Change\uE002" +
        "Id\uE004CEPJICNK.ConfigurationPropertiesCompView.ServicesTable:2147483641\uE005" +
        "Value\uE004XPI Adapter: XI\uE003" +
        "\uE002Delay\uE004full\uE003" +
        "\uE002urEventName\uE004INPUTFIELDCHANGE\uE003" +
        "\uE001InputField_Enter\uE002" +
        "Id\uE004CEPJICNK.ConfigurationPropertiesCompView.ServicesTable:2147483641\uE003" +
        "\uE002ClientAction\uE004submit\uE003" +
        "\uE002urEventName\uE004Enter\uE003" +
        "\uE001Form_Request\uE002" +
        "Id\uE004...form\uE005" +
        "Async\uE004false\uE005" +
        "FocusInfo\uE004@{\"iCursorPosX\": 2, \"iSelectionStart\": 2, \"iSelectionEnd\": 2, \"bNavigation\": true, " +
        "\"sFocussedId\": \"CEPJICNK.ConfigurationPropertiesCompView.ServicesTable:2147483641\", " +
        "\"sApplyControlId\": \"CEPJICNK.ConfigurationPropertiesCompView.ServicesTable:2147483641\"}\uE005" +
        "Hash\uE004\uE005" +
        "DomChanged\uE004false\uE005" +
        "IsDirty\uE004false" +
        "\uE003\uE002" +
        "EnqueueCardinality\uE004single\uE003" +
        "\uE002\uE003";

    /**
     * Payload that enters xiadapter.*.conf into the filter field of the property table and submits
     * it; the response to this event is the page that buildAgentGlobalConfiguration parses.
     */
    private static final String SEARCH_XI_ADAPTER_CONF = "InputField_Change\uE002" +
        "Id\uE004CEPJICNKMHFL.ConfigurationPropertyTableView.Table:2147483641\uE005" +
        "Value\uE004xiadapter.*.conf\uE003" +
        "\uE002Delay\uE004full\uE003" +
        "\uE002urEventName\uE004INPUTFIELDCHANGE\uE003" +
        "\uE001InputField_Enter\uE002" +
        "Id\uE004CEPJICNKMHFL.ConfigurationPropertyTableView.Table:2147483641\uE003" +
        "\uE002ClientAction\uE004submit\uE003" +
        "\uE002urEventName\uE004Enter\uE003" +
        "\uE001Form_Request\uE002" +
        "Id\uE004...form\uE005" +
        "Async\uE004false\uE005" +
        "FocusInfo\uE004@{\"iCursorPosX\": 16, \"iSelectionStart\": 16, \"iSelectionEnd\": 16, \"bNavigation\": true, " +
        "\"sFocussedId\": \"CEPJICNKMHFL.ConfigurationPropertyTableView.Table:2147483641\", " +
        "\"sApplyControlId\": \"CEPJICNKMHFL.ConfigurationPropertyTableView.Table:2147483641\"}\uE005" +
        "Hash\uE004\uE005" +
        "DomChanged\uE004false\uE005" +
        "IsDirty\uE004false\uE003" +
        "\uE002EnqueueCardinality\uE004single\uE003" +
        "\uE002\uE003";

    /**
     * Matches one of two kinds of text. The first is a property name, xiadapter.stage.conf or
     * xiadapter.logger.conf, sitting directly between > and <. The second is a comma-separated run
     * of items inside an element or a value attribute, each a code (BI, VI, MS, AM, VO or &quot;),
     * an HTML-escaped separator, then one or two digits or &quot;. For example,
     * >BI&#x3d;3,VO&#x3d;12< yields BI&#x3d;3,VO&#x3d;12. The atomic groups stop backtracking
     * inside each item.
     */
    private static final Pattern XI_ADAPTER_CONF_PROPERTIES_PATTERN = Pattern.compile("(?<=>)(xiadapter\\.(?>stage|logger)\\.conf)(?=<)|(?<=>|value=\")((?>,?(?>BI|VI|MS|AM|VO|&quot;)(?>&#x3d;|&#x20;)(?>\\d{1,2}|&quot;))+)(?=[<\"])");

    private final HttpClientsFactory httpClientsFactory;

    /**
     * The qualifier picks the factory bean for on-premise integration, and each fetch builds a
     * fresh client from it.
     */
    public AgentGlobalConfigurationService(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory) {
        this.httpClientsFactory = httpClientsFactory;
    }

    /**
     * Runs the whole scrape for one agent with a single client that is closed when the method
     * returns; an IOException, including one from closing the client, is wrapped in
     * ApplicationException.
     */
    public AgentGlobalConfiguration fetchAgentGlobalConfiguration(Agent agent) {

        log.debug("#fetchAgentGlobalConfiguration(Agent agent): {}", agent);
        try (CloseableHttpClient httpClient = httpClientsFactory.getHttpClientBuilder()
            .setUserAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36")
            .build()) {

            // The GET must come first, because every later POST needs the hidden fields parsed
            // from its HTML.
            String systemPropertiesPage = executeGetRequestToOpenSystemPropertiesPage(agent, httpClient);
            SapWdParameters sapWdParameters = SapWdParameters.parse(systemPropertiesPage);
            String globalConfigurationPage = executePostRequestsToFetchGlobalConfigurationPage(httpClient, agent, sapWdParameters);
            return buildAgentGlobalConfiguration(globalConfigurationPage);
        } catch (IOException ex) {
            throw new ApplicationException("IOException occurred while executing request: ", ex);
        }
    }

    private String executeGetRequestToOpenSystemPropertiesPage(Agent agent, CloseableHttpClient httpClient) {
        URI systemPropertiesUrl = UriComponentsBuilder.newInstance()
            .scheme(agent.getProtocol().name())
            .host(agent.getHost()).port(agent.getPort())
            .path("/webdynpro/resources/sap.com/tc~lm~itsam~ui~mainframe~wd/FloorPlanApp")
            .queryParam("applicationID", "com.sap.itsam.cfg.java.systemproperties")
            .queryParam("applicationViewID", "systemproperties#").build().encode().toUri();
        HttpGet httpGet = new HttpGet(systemPropertiesUrl);
        // Only this GET carries the Basic authorization header; the later POSTs send just the form
        // fields.
        httpGet.setHeader(WebPageScrapingOperations.getBasicAuthHeader(agent));
        return executeRequest(httpClient, httpGet);
    }

    private String executePostRequestsToFetchGlobalConfigurationPage(CloseableHttpClient httpClient, Agent agent, SapWdParameters sapWdParameters) {
        // Same path as the GET but without query parameters.
        URI uri = UriComponentsBuilder.newInstance()
            .scheme(agent.getProtocol().name())
            .host(agent.getHost()).port(agent.getPort())
            .path("/webdynpro/resources/sap.com/tc~lm~itsam~ui~mainframe~wd/FloorPlanApp")
            .build().encode().toUri();
        // The three events go out in this order with the same parsed fields; the first two
        // responses are discarded and only the page returned for the conf search is kept.
        executePostRequestWithSapWdParametersAndSapEventQueueValue(httpClient, uri, sapWdParameters, SWITCH_TO_SERVICES_TAB);
        executePostRequestWithSapWdParametersAndSapEventQueueValue(httpClient, uri, sapWdParameters, SEARCH_XPI_ADAPTER_XI_SERVICE);
        return executePostRequestWithSapWdParametersAndSapEventQueueValue(httpClient, uri, sapWdParameters, SEARCH_XI_ADAPTER_CONF);
    }

    private String executePostRequestWithSapWdParametersAndSapEventQueueValue(CloseableHttpClient httpClient, URI uri, SapWdParameters sapWdParameters, String sapEventQueueValue) {
        HttpPost httpPost = new HttpPost(uri);
        // Hidden fields from the GET plus the event payload, sent as a UTF-8 url-encoded form; a
        // field that parse did not find is passed as null.
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sap-wd-appwndid", sapWdParameters.getSapWdAppwndid()));
        params.add(new BasicNameValuePair("sap-wd-cltwndid", sapWdParameters.getSapWdCltwndid()));
        params.add(new BasicNameValuePair("sap-wd-norefresh", sapWdParameters.getSapWdNoRefresh()));
        params.add(new BasicNameValuePair("sap-wd-secure-id", sapWdParameters.getSapWdSecureId()));
        params.add(new BasicNameValuePair("SAPEVENTQUEUE", sapEventQueueValue));
        httpPost.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        return executeRequest(httpClient, httpPost);
    }

    /**
     * Reads the whole body as UTF-8, then checks it in a fixed order: first the permission-denied
     * text, then a login form showing both the User and Password labels, and only then the status
     * code. Because the body checks come first, a 200 response that shows the login form still
     * fails as wrong credentials. The body is returned only when the status is 200.
     */
    private String executeRequest(CloseableHttpClient httpClient, HttpRequestBase httpRequestBase) {
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequestBase);
             InputStream content = httpResponse.getEntity().getContent()) {
            String responseBody = IOUtils.toString(content, StandardCharsets.UTF_8);
            if (responseBody.contains("You&#x20;do&#x20;not&#x20;have&#x20;permission&#x20;to&#x20;view&#x20;this&#x20;application")) {
                throw new ApplicationException("The user doesn't have permissions to fetch global configuration automatically. " +
                    "Please assign a role 'NWA_READONLY' to the user or define these settings manually.");
            } else if (responseBody.contains("<label class=\"urLblStdNew\"><nobr>User<span class=urLblReq>&nbsp;*</span></nobr></label>")
                && responseBody.contains("<label class=\"urLblStdNew\" for=\"logonpassfield\"><nobr>Password<span class=urLblReq>&nbsp;*</span></nobr></label>")) {
                throw new ApplicationException("User credentials seems to be wrong. Please check it.");
            } else if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new ApplicationException(String.format("Can't execute request to %s. Status code: %d. Response body: %s", httpRequestBase.getURI(), httpResponse.getStatusLine().getStatusCode(), responseBody));
            }
            return responseBody;
        } catch (IOException ex) {
            throw new ApplicationException("IOException occurred while executing request: ", ex);
        }
    }

    /**
     * Walks the matches in page order as a small state machine. A property name chooses which
     * setter the following value runs feed, and each value run is HTML-unescaped and passed to
     * that setter. Values seen before any name are dropped, and several values after one name each
     * call the setter in turn. Example: logger.conf, BI&#x3d;3, stage.conf, VO&#x3d;1 sets logging
     * to BI=3 and staging to VO=1.
     */
    private AgentGlobalConfiguration buildAgentGlobalConfiguration(String globalConfigurationPage) {
        AgentGlobalConfiguration agentGlobalConfiguration = new AgentGlobalConfiguration();
        boolean needToHandleLoggerConf = false;
        boolean handleToHandleStageConf = false;
        Matcher matcherRes = XI_ADAPTER_CONF_PROPERTIES_PATTERN.matcher(globalConfigurationPage);
        while (matcherRes.find()) {
            String value = matcherRes.group();
            if (value.equals("xiadapter.logger.conf")) {
                needToHandleLoggerConf = true;
                handleToHandleStageConf = false;
            } else if (value.equals("xiadapter.stage.conf")) {
                needToHandleLoggerConf = false;
                handleToHandleStageConf = true;
            } else {
                String confValue = StringEscapeUtils.unescapeHtml4(value);
                if (StringUtils.isNotEmpty(confValue)) {
                    if (needToHandleLoggerConf) {
                        agentGlobalConfiguration.setGlobalIcoLoggingConfiguration(confValue);
                    } else if (handleToHandleStageConf) {
                        agentGlobalConfiguration.setGlobalIcoStagingConfiguration(confValue);
                    }
                }
            }
        }
        agentGlobalConfiguration.normalize();
        return agentGlobalConfiguration;
    }
}
