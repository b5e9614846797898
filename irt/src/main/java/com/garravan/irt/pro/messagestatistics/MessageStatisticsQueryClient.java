/*
 * Queries the message overview servlet of an on-premise system over HTTP with Basic authentication
 * and turns its XML reply into statistics results, a PI component name or monthly time intervals.
 * Each public method puts its query parameters in a map. sendRequest builds the URL from the
 * connection properties, sends one GET with a fresh client and returns the body. A static parser
 * then reads that body with the shared XmlMapper into nested Maps and Lists. Non-200 replies and
 * parse failures of any kind surface as ProApiException.
 */
package com.garravan.irt.pro.messagestatistics;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.pro.exception.ProApiException;
import com.garravan.irt.pro.messagestatistics.dto.MessageStatisticsQueryResults;
import com.garravan.irt.pro.messagestatistics.dto.ResultData;
import com.garravan.irt.pro.messagestatistics.dto.ResultMetadata;
import com.garravan.irt.pro.messagestatistics.dto.TimeIntervalData;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Client for requesting of message statistics
 */
public class MessageStatisticsQueryClient {

    private static final Logger log = LoggerFactory.getLogger(MessageStatisticsQueryClient.class);


    /**
     * Supplies a new HttpClient for every request; each client is built with sslSocketFactory and
     * closed once its request finishes.
     */
    private final HttpClientsFactory httpClientsFactory;
    private static final String MESSAGE_STATISTICS_OVERVIEW_PATH = "/mdt/messageoverviewqueryservlet";
    /**
     * Shared by all instances and by the static parsers; XML is read into untyped Map structures,
     * and the parsers accept both a single value and a List where an element may repeat.
     */
    private static final XmlMapper xmlMapper = new XmlMapper();
    private final SSLConnectionSocketFactory sslSocketFactory;

    public MessageStatisticsQueryClient(
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory,
        SSLConnectionSocketFactory sslSocketFactory
    ) {
        this.httpClientsFactory = httpClientsFactory;
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * Returns parsed response of message statistics servlet
     *
     * @param properties        connection properties for creation of system
     * @param component         component identifier
     * @param view              interface view type
     * @param begin             time of start period
     * @param end               time of end period
     * @param detailedStatus    detailed status parameter of the request
     * @return                  message statistics query response object
     */
    public MessageStatisticsQueryResults getMessageStatisticsQueryResults(
        ConnectionProperties properties,
        String component,
        String view,
        String begin,
        String end,
        String detailedStatus
    ) throws IOException, URISyntaxException {
        log.debug("#getMessageStatisticsQueryResults: component={}, view={}, begin={}, end={}, detailedStatus={}, properties={}",
            component, view, begin, end, detailedStatus, properties);
        // HashMap keeps no fixed order, so these parameters may appear in any order in the query
        // string.
        Map<String, String> params = new HashMap<>();
        params.put("component", component);
        params.put("view", view);
        params.put("begin", begin);
        params.put("end", end);
        params.put("detailedStatus", detailedStatus);
        String responseString = sendRequest(properties, params);
        return parseResultsFromResponse(responseString);
    }

    /**
     * Returns PI component for request statistics servlet
     *
     * @param properties connection properties for creation of system
     * @return PI component identifier
     */
    public String getPiComponent(ConnectionProperties properties) throws IOException, URISyntaxException {
        log.debug("#getPiComponent: properties={}", properties);
        // No query parameters are sent; the reply is read as a list of components rather than as
        // statistics.
        String responseString = sendRequest(properties, new HashMap<>());
        return parsePiComponentFromResponse(responseString);
    }

    /**
     * Returns monthly intervals for specified PI component
     *
     * @param properties connection properties for creation of system
     * @param component component identifier
     * @param view              interface view type
     * @return monthly time intervals
     */
    public TimeIntervalData getMonthlyTimeIntervals(
        ConnectionProperties properties,
        String component,
        String view
    ) throws IOException, URISyntaxException {
        log.debug("#getMonthlyTimeIntervals: component={}, view={}, properties={}", component, view, properties);
        Map<String, String> params = new HashMap<>();
        params.put("component", component);
        params.put("view", view);
        String responseString = sendRequest(properties, params);
        return parseMonthlyIntervalsFromResponse(responseString);
    }

    private String sendRequest(ConnectionProperties properties, Map<String, String> params) throws IOException, URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder();
        uriBuilder.setScheme(properties.getProtocol().toLowerCase());
        uriBuilder.setHost(properties.getHost());
        // A port that is not a decimal integer throws NumberFormatException before any client is
        // created.
        uriBuilder.setPort(Integer.parseInt(properties.getPort()));
        uriBuilder.setPath(MESSAGE_STATISTICS_OVERVIEW_PATH);
        params.forEach(uriBuilder::addParameter);
        // Created before the try, so a failing factory leaves nothing to close; from here on the
        // finally block closes both response and client.
        HttpClient httpClient = httpClientsFactory.createHttpClient(sslSocketFactory);
        HttpResponse response = null;
        try {
            URI uri = uriBuilder.build();
            HttpGet httpGet = new HttpGet(uri.toString());
            addAuthHeader(properties, httpGet);
            response = httpClient.execute(httpGet);
            // The body is read before the status check so that an error reply's text can go into
            // the exception message.
            InputStream content = response.getEntity().getContent();
            String stringContent = IOUtils.toString(content, StandardCharsets.UTF_8);

            // Only 200 counts as success; any other status, including other 2xx codes, throws
            // ProApiException carrying the query string, the code and the body.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new ProApiException(String.format("Couldn't read by %s. Code: %d, Message: %s", uri.getQuery(), response.getStatusLine().getStatusCode(), stringContent));
            }

            return stringContent;
        } finally {
            // closeQuietly ignores a null response, which is the case when execute throws, and
            // swallows close errors so they do not hide the first exception.
            HttpClientUtils.closeQuietly(response);
            HttpClientUtils.closeQuietly(httpClient);
        }
    }

    /**
     * Parse xml responses:
     *
     * <XIComponents>
     *   <Component>value</Component>
     * </XIComponents>
     *
     * or
     *
     * <XIComponents>
     *   <Component>value1</Component>
     *   ...
     *   <Component>valueN</Component>
     * </XIComponents>
     *
     */
    protected static String parsePiComponentFromResponse(String content) {
        // Any exception inside, including a ClassCastException from an unexpected element shape,
        // is rethrown as ProApiException with the cause kept.
        try {
            Map responseMap = xmlMapper.readValue(content, Map.class);
            Map xiComponentsMap = (Map) responseMap.get("XIComponents");
            // A missing XIComponents or Component element yields null rather than an error.
            if (xiComponentsMap == null) {
                return null;
            }
            Object componentsObj = xiComponentsMap.get("Component");
            if (componentsObj == null) {
                return null;
            }

            // A lone Component comes back as a String; it is returned only if it starts with "af",
            // e.g. "af.abc" is returned while "is.abc" gives null.
            if (componentsObj instanceof String) {
                String component = (String) componentsObj;
                return component.startsWith("af") ? component : null;
            }

            // Several Component elements come back as a List; findAny returns an entry starting
            // with "af", e.g. ["is.x", "af.y"] gives "af.y", and no match gives null.
            List<String> components = (List<String>) componentsObj;
            return components.stream()
                .filter(component -> component.startsWith("af"))
                .findAny()
                .orElse(null);
        } catch (Exception ex) {
            throw new ProApiException("Couldn't parse PI component from response: " + ex.getMessage(), ex);
        }
    }

    /**
     * Collects intervals from every Period whose Type is MONTHLY and returns an empty list when
     * Periods or Period is absent. A single Period or Interval element is mapped to a Map and is
     * treated as a one-element list.
     */
    protected static TimeIntervalData parseMonthlyIntervalsFromResponse(String responseString) {
        try {
            Map responseMap = xmlMapper.readValue(responseString, Map.class);
            List<Map<String, String>> intervals = new ArrayList<>();
            Map<String, Object> periodsMap = (Map<String, Object>) responseMap.get("Periods");
            if (periodsMap != null) {
                List<Map<String, Object>> periods = asList(periodsMap.get("Period"));
                if (periods != null) {
                    for (Map<String, Object> periodMap : periods) {
                        // A Period without a Type element throws NullPointerException here, which
                        // the catch reports as ProApiException; any Type other than exactly
                        // MONTHLY is skipped.
                        if (periodMap.get("Type").equals("MONTHLY")) {
                            // Each interval is added as the Map of its child element names to
                            // text; a MONTHLY Period with no Interval makes asList return null,
                            // and addAll then throws, which is again reported as ProApiException.
                            List<Map<String, String>> monthlyIntervals = asList(periodMap.get("Interval"));
                            intervals.addAll(monthlyIntervals);
                        }
                    }
                }
            }

            // The result is never null; with no MONTHLY periods its interval list is empty.
            TimeIntervalData timeIntervalData = new TimeIntervalData();
            timeIntervalData.setIntervals(intervals);
            return timeIntervalData;
        } catch (Exception ex) {
            throw new ProApiException("Couldn't parse monthly intervals from response: " + ex.getMessage(), ex);
        }
    }

    /**
     * Copies the Code, Details and Text of the Result element into ResultMetadata and the Data
     * element into ResultData; a missing Result leaves the metadata fields unset, but both objects
     * are always attached to the returned result.
     */
    protected static MessageStatisticsQueryResults parseResultsFromResponse(String content) {
        try {
            Map responseMap = xmlMapper.readValue(content, Map.class);
            Map<String, String> resultsMap = (Map<String, String>) responseMap.get("Result");

            ResultMetadata resultMetadata = new ResultMetadata();
            if (resultsMap != null) {
                resultMetadata.setCode(resultsMap.get("Code"));
                resultMetadata.setDetails(resultsMap.get("Details"));
                resultMetadata.setText(resultsMap.get("Text"));
            }

            ResultData resultData = parseResultData(responseMap);

            MessageStatisticsQueryResults messageStatisticsQueryResults = new MessageStatisticsQueryResults();
            messageStatisticsQueryResults.setResultMetadata(resultMetadata);
            messageStatisticsQueryResults.setResultData(resultData);

            return messageStatisticsQueryResults;
        } catch (Exception ex) {
            throw new ProApiException("Couldn't parse result from response: " + ex.getMessage(), ex);
        }
    }

    /**
     * Normalises an element that may occur once or many times: a Map becomes a one-element list, a
     * List is returned as it is, and null stays null. Any other type, such as a String, fails the
     * cast with ClassCastException.
     */
    private static <T> List<T> asList(Object value) {
        if (value instanceof Map) {
            return Collections.singletonList((T) value);
        }
        return (List<T>) value;
    }

    /**
     * Without a Data element the returned ResultData has no columns or rows set; columns and rows
     * are read independently, so either may be present without the other.
     */
    private static ResultData parseResultData(Map responseMap) {
        ResultData resultData = new ResultData();
        Map<String, Map<String, List>> dataMap = (Map<String, Map<String, List>>) responseMap.get("Data");

        if (dataMap != null) {
            parseColumns(resultData, dataMap);
            parseDataRows(resultData, dataMap);
        }
        return resultData;
    }

    private static void parseColumns(ResultData resultData, Map<String, Map<String, List>> dataMap) {
        Map<String, List> columnNamesMap = dataMap.get("ColumnNames");
        if (columnNamesMap == null) {
            return;
        }

        // Expects Column to be parsed as a List of names, one per result column.
        List<String> columnNames = columnNamesMap.get("Column");
        resultData.setColumnNames(columnNames);
    }

    private static void parseDataRows(ResultData resultData, Map<String, Map<String, List>> dataMap) {
        Map<String, List> dataRows = dataMap.get("DataRows");
        if (dataRows == null) {
            return;
        }

        // A missing DataRows or Row element returns early and leaves rowValues unset rather than
        // empty.
        Object rowElem = dataRows.get("Row");
        if (rowElem == null) {
            return;
        }

        // A Row of any other type, such as plain text, leaves this list empty, and the empty list
        // is still stored on resultData.
        List<List<String>> rowValues = new ArrayList<>();

        // if rowElem is list it means that there are entries of data row
        // if it's map, it's unique data row
        if (rowElem instanceof List) {
            for (Map<String, List> row : (List<Map<String, List>>) rowElem) {
                // Each row contributes its list of Entry values; e.g. two Row elements with three
                // Entry values each give two lists of three strings.
                List<String> values = row.get("Entry");
                rowValues.add(values);
            }
        } else if (rowElem instanceof Map) {
            List<String> values = ((Map<String, List<String>>) rowElem).get("Entry");
            rowValues.add(values);
        }

        resultData.setRowValues(rowValues);
    }

    /**
     * Adds authorization header to HTTP request.
     *
     * @param properties definition of source or target system
     * @param httpRequest HTTP request to be sent
     */
    private void addAuthHeader(ConnectionProperties properties, HttpRequest httpRequest) {
        // Builds an HTTP Basic header from username:password, e.g. user and pw give "Basic
        // dXNlcjpwdw=="; getBytes uses the platform default charset, and a null username or
        // password becomes the text null.
        String userToken = properties.getUsername() + ":" + properties.getPassword();
        httpRequest.addHeader("Authorization", "Basic " + DatatypeConverter.printBase64Binary(userToken.getBytes()));
    }
}
