/*
 * Reads and writes test-case objects on an OData service under "pitodata/PitOData.svc/v1", at the
 * scheme, host and port of the given Agent. It reads test cases and creates comparators, test
 * cases, test data sets and extractor jobs, and it can replace a test case or attach a data set to
 * one. Each public method fills a static JSON template by plain String.replace and sends it
 * through executePost, executePut or executePatch. All three share executeHttpMethod, which makes
 * a fresh client, adds Basic auth and rejects any status outside 200–299. Templates link by name:
 * a test case binds the comparator "<testCaseName>_comparator", the name createComparators uses,
 * and data sets and updates point at integrated-configuration keys built by
 * getIntegratedConfigurations.
 */
package com.garravan.irt.pro.integration.pit;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.util.IrtCipher;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.Base64Utils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Holds only the two injected collaborators and the static templates; each call builds its own
 * URI, body and HTTP client, so no request state is kept between calls.
 */
@Service
public class PitClient {

    private static final Logger log = LoggerFactory.getLogger(PitClient.class);

    /**
     * OData entity key for one integrated configuration, with seven placeholders;
     * getIntegratedConfigurations fills six of them with URL-encoded header fields and fills the
     * system id as given.
     */
    private static final String INTEGRATED_CONFIGURATIONS =
        "IntegratedConfigurations(from_party='${fromParty}',from_service='${fromService}',interface_namespace='${interfaceNamespace}',interface_name='${interfaceName}',to_party='${toParty}',to_service='${toService}',system_id='${systemId}')";

    /**
     * Comparator named after the test case, with header, payload and attachment modules at
     * positions 1 to 3, all enabled and with empty exception lists; ${testCaseName} appears twice
     * and String.replace fills every occurrence.
     */
    private static final String CREATE_COMPARATORS_BODY =
        "{\n" +
            "    \"@odata.type\": \"#com.sap.aii.pit.odata.Comparator\",\n" +
            "    \"@odata.id\": \"Comparators(comparator_name='${testCaseName}_comparator')\",\n" +
            "    \"comparator_name@odata.type\": \"String\",\n" +
            "    \"comparator_name\": \"${testCaseName}_comparator\",\n" +
            "    \"correlation@odata.type\": \"String\",\n" +
            "    \"correlation\": \"\",\n" +
            "    \"correlation_type@odata.type\": \"String\",\n" +
            "    \"correlation_type\": \"XPATH\",\n" +
            "    \"ComparatorModules\": [\n" +
            "        {\n" +
            "            \"module_name@odata.type\": \"String\",\n" +
            "            \"module_name\": \"HeaderComparator\",\n" +
            "            \"module_type@odata.type\": \"String\",\n" +
            "            \"module_type\": \"HEADER\",\n" +
            "            \"position@odata.type\": \"Int32\",\n" +
            "            \"position\": 1,\n" +
            "            \"is_enabled@odata.type\": \"Boolean\",\n" +
            "            \"is_enabled\": true,\n" +
            "            \"ComparatorExceptions\": []\n" +
            "        },\n" +
            "        {\n" +
            "            \"module_name@odata.type\": \"String\",\n" +
            "            \"module_name\": \"PayloadComparator\",\n" +
            "            \"module_type@odata.type\": \"String\",\n" +
            "            \"module_type\": \"PAYLOAD\",\n" +
            "            \"position@odata.type\": \"Int32\",\n" +
            "            \"position\": 2,\n" +
            "            \"is_enabled@odata.type\": \"Boolean\",\n" +
            "            \"is_enabled\": true,\n" +
            "            \"ComparatorExceptions\": []\n" +
            "        },\n" +
            "        {\n" +
            "            \"module_name@odata.type\": \"String\",\n" +
            "            \"module_name\": \"AttachmentComparator\",\n" +
            "            \"module_type@odata.type\": \"String\",\n" +
            "            \"module_type\": \"ATTACHMENT\",\n" +
            "            \"position@odata.type\": \"Int32\",\n" +
            "            \"position\": 3,\n" +
            "            \"is_enabled@odata.type\": \"Boolean\",\n" +
            "            \"is_enabled\": true,\n" +
            "            \"ComparatorExceptions\": []\n" +
            "        }\n" +
            "    ]\n" +
            "}";

    /**
     * Test case body that binds the "<name>_comparator" comparator and one test system with
     * installation_type AEX; ${testCaseName} appears three times and ${systemId} once.
     */
    private static final String CREATE_TEST_CASES =
        "{\n" +
            "    \"@odata.type\": \"#com.sap.aii.pit.odata.TestCase\",\n" +
            "    \"@odata.id\": \"TestCases(name='${testCaseName}')\",\n" +
            "    \"name@odata.type\": \"String\",\n" +
            "    \"name\": \"${testCaseName}\",\n" +
            "    \"description@odata.type\": \"String\",\n" +
            "    \"description\": null,\n" +
            "    \"type@odata.type\": \"String\",\n" +
            "    \"type\": \"PI\",\n" +
            "    \"communication_pattern@odata.type\": \"String\",\n" +
            "    \"communication_pattern\": \"Async\",\n" +
            "    \"Comparators@odata.bind\": \"Comparators(comparator_name='${testCaseName}_comparator')\",\n" +
            "    \"TestSystems@odata.bind\": [\n" +
            "        \"TestSystems(system_id='${systemId}',installation_type='AEX')\"\n" +
            "    ]\n" +
            "}";

    /**
     * Full test case body for the PUT in updateTestCase; ${integratedConfigurations} and
     * ${testDataSets} sit outside quotes because each is replaced by a whole JSON array.
     */
    private static final String UPDATE_TEST_CASE =
        "{  \n" +
            "   \"@odata.type\":\"#com.sap.aii.pit.odata.TestCase\",\n" +
            "   \"@odata.id\":\"TestCases(name='${testCaseName}')\",\n" +
            "   \"name@odata.type\":\"String\",\n" +
            "   \"name\":\"${testCaseName}\",\n" +
            "   \"description@odata.type\":\"String\",\n" +
            "   \"description\":\"\",\n" +
            "   \"type@odata.type\":\"String\",\n" +
            "   \"type\":\"PI\",\n" +
            "   \"communication_pattern@odata.type\":\"String\",\n" +
            "   \"communication_pattern\":\"Async\",\n" +
            "   \"IntegratedConfigurationsBoth\":${integratedConfigurations},\n" +
            "   \"Comparators@odata.bind\":\"Comparators(comparator_name='${testCaseName}_comparator')\",\n" +
            "   \"TestSystems@odata.bind\":[  \n" +
            "      \"TestSystems(system_id='${systemId}',installation_type='AEX')\"\n" +
            "   ],\n" +
            "   \"TestDataSets@odata.bind\":${testDataSets}\n" +
            "}";

    private static final String TEST_DATA_SET_ITEM =
        "TestDataSets(dataset_id='${datasetId}')";

    private static final String INTEGRATED_CONFIGURATION_ITEM =
        "{  \n" +
            "         \"@odata.type\":\"#com.sap.aii.pit.odata.IntegratedConfiguration\",\n" +
            "         \"@odata.id\":\"${integratedConfigurations}\",\n" +
            "         \"from_party@odata.type\":\"String\",\n" +
            "         \"from_party\":\"${fromParty}\",\n" +
            "         \"from_service@odata.type\":\"String\",\n" +
            "         \"from_service\":\"${fromService}\",\n" +
            "         \"to_party@odata.type\":\"String\",\n" +
            "         \"to_party\":\"${toParty}\",\n" +
            "         \"to_service@odata.type\":\"String\",\n" +
            "         \"to_service\":\"${toService}\",\n" +
            "         \"interface_name@odata.type\":\"String\",\n" +
            "         \"interface_name\":\"${interfaceName}\",\n" +
            "         \"interface_namespace@odata.type\":\"String\",\n" +
            "         \"interface_namespace\":\"${interfaceNamespace}\",\n" +
            "         \"system_id@odata.type\":\"String\",\n" +
            "         \"system_id\":\"${systemId}\",\n" +
            "         \"is_sensitiv@odata.type\":\"Boolean\",\n" +
            "         \"is_sensitiv\":false,\n" +
            "         \"TestSystems@odata.bind\":\"TestSystems(system_id='${systemId}',installation_type='AEX')\"\n" +
            "      }";

    /**
     * Data set body with count fixed at 1000 and message_key_format AE; ${messageKeys} sits
     * outside quotes for a JSON array, while the dates go inside quotes exactly as the caller
     * passes them.
     */
    private static final String CREATE_TEST_DATA_SET =
        "{\n" +
            "    \"@odata.type\": \"#com.sap.aii.pit.odata.TestDataSet\",\n" +
            "    \"@odata.id\": \"TestDataSets(dataset_id='${datasetId}')\",\n" +
            "    \"dataset_id@odata.type\": \"String\",\n" +
            "    \"dataset_id\": \"${datasetId}\",\n" +
            "    \"name@odata.type\": \"String\",\n" +
            "    \"name\": \"${datasetName}\",\n" +
            "    \"description@odata.type\": \"String\",\n" +
            "    \"date_from@odata.type\": \"DateTimeOffset\",\n" +
            "    \"date_from\": \"${dateFrom}\",\n" +
            "    \"date_to@odata.type\": \"DateTimeOffset\",\n" +
            "    \"date_to\": \"${dateTo}\",\n" +
            "    \"count@odata.type\": \"Int32\",\n" +
            "    \"count\": 1000,\n" +
            "    \"message_key_format@odata.type\": \"String\",\n" +
            "    \"message_key_format\": \"AE\",\n" +
            "    \"message_keys@odata.type\": \"#Collection(Edm.message_keys)\",\n" +
            "    \"message_keys\": ${messageKeys},\n" +
            "    \"IntegratedConfigurations@odata.bind\": \"${integratedConfigurations}\"\n" +
            "}";

    /**
     * PATCH body carrying only a TestDataSets binding for one data set id.
     */
    private static final String ATTACH_TEST_DATA_SET =
        "{\n" +
            "    \"@odata.type\": \"#com.sap.aii.pit.odata.TestCase\",\n" +
            "    \"TestDataSets@odata.bind\": [\n" +
            "        \"TestDataSets(dataset_id='${datasetId}')\"\n" +
            "    ]\n" +
            "}";

    /**
     * Parses getTestCase responses and serializes lists of strings into JSON arrays for the
     * request bodies.
     */
    private final ObjectMapper jsonObjectMapper;
    /**
     * Asked for a new HttpClient on every request, in getTestCase and in executeHttpMethod.
     */
    private final HttpClientsFactory httpClientsFactory;

    /**
     * The qualifiers pick the named ObjectMapper and HttpClientsFactory beans rather than whatever
     * beans of those types the context holds.
     */
    public PitClient(
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory
    ) {
        this.jsonObjectMapper = jsonObjectMapper;
        this.httpClientsFactory = httpClientsFactory;
    }

    /**
     * Returns the test case as generic parsed JSON (for a JSON object, Jackson's Object target
     * gives a Map), or null when the server answers 404; every other failure is thrown as
     * ApplicationException.
     */
    public Object getTestCase(Agent agent, String testCaseName) {
        log.debug("#getTestCase(Agent agent, String testCaseName): {}, {}", agent, testCaseName);
        HttpResponse httpResponse = null;
        try {
            // The name is placed inside the quotes of the key, so "T1" gives the path
            // "pitodata/PitOData.svc/v1/TestCases(name='T1')".
            URI uri = UriComponentsBuilder.newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path(String.format("pitodata/PitOData.svc/v1/TestCases(name='%s')", testCaseName))
                .build()
                .toUri();
            HttpGet httpGet = new HttpGet(uri);
            HttpClient httpClient = httpClientsFactory.createHttpClient();
            httpGet.addHeader(createBasicAuthHeader(agent));
            httpResponse = httpClient.execute(httpGet);
            // 404 is checked before the general range test, so a missing test case is reported as
            // null and not as an error.
            if (httpResponse.getStatusLine().getStatusCode() == 404) {
                return null;
            }
            // Any other status outside 200–299 turns the response body text into the exception
            // message; the catch below wraps it again with the "Couldn't get test case: " prefix.
            if (httpResponse.getStatusLine().getStatusCode() < 200 || httpResponse.getStatusLine().getStatusCode() >= 300) {
                throw new ApplicationException(IOUtils.toString(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8));
            }
            return jsonObjectMapper.readValue(httpResponse.getEntity().getContent(), Object.class);
        } catch (Exception ex) {
            log.error("Couldn't get test case: " + ex.getMessage(), ex);
            throw new ApplicationException("Couldn't get test case: " + ex.getMessage(), ex);
        } finally {
            // Runs on every path, including the null return; closeQuietly accepts null when
            // execute never produced a response.
            HttpClientUtils.closeQuietly(httpResponse);
        }
    }

    /**
     * POSTs the comparator that createTestCase and updateTestCase later bind by the name
     * "<testCaseName>_comparator".
     */
    public void createComparators(Agent agent, String testCaseName) {
        log.debug("#createComparators(Agent agent, String testCaseName): {}, {}", agent, testCaseName);
        try {
            URI uri = UriComponentsBuilder.newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path("/pitodata/PitOData.svc/v1/Comparators")
                .build()
                .toUri();
            String body = CREATE_COMPARATORS_BODY.replace("${testCaseName}", testCaseName);
            executePost(agent, uri, body);
        } catch (Exception ex) {
            log.error("Couldn't create comparators: " + ex.getMessage(), ex);
            throw new ApplicationException("Couldn't create comparators: " + ex.getMessage(), ex);
        }
    }

    /**
     * POSTs a new test case bound to its comparator and to the test system testSystemId; it
     * carries no data sets or configurations yet.
     */
    public void createTestCase(Agent agent, String testCaseName, String testSystemId) {
        log.debug("#createTestCase(Agent agent, String testCaseName, String testSystemId): {}, {}, {}", agent, testCaseName, testSystemId);
        try {
            URI uri = UriComponentsBuilder.newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path("/pitodata/PitOData.svc/v1/TestCases")
                .build()
                .toUri();
            String body = CREATE_TEST_CASES
                .replace("${testCaseName}", testCaseName)
                .replace("${systemId}", testSystemId);
            executePost(agent, uri, body);
        } catch (Exception ex) {
            log.error("Couldn't create test case: " + ex.getMessage(), ex);
            throw new ApplicationException("Couldn't create test case: " + ex.getMessage(), ex);
        }
    }

    /**
     * Replaces the whole test case by PUT, setting its integrated configurations from the
     * integration objects and its data set bindings from datasetIds; the body also binds the
     * comparator and the test system again.
     */
    public void updateTestCase(
        Agent agent,
        String testCaseName,
        Set<IntegrationObject> integrationObjects,
        List<String> datasetIds,
        String testSystemId
    ) {
        log.debug("#updateTestCase(Agent agent, String testCaseName, Set<IntegrationObject> integrationObjects, List<String> datasetIds, String testSystemId): " +
            "{}, {}, {}, {}, {}", agent, testCaseName, integrationObjects, datasetIds, testSystemId);
        try {
            URI uri = UriComponentsBuilder.newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path(String.format("/pitodata/PitOData.svc/v1/TestCases(name='%s')", testCaseName))
                .build()
                .toUri();
            // Each id becomes a reference string, and Jackson turns the list into a JSON array:
            // ["d1","d2"] gives ["TestDataSets(dataset_id='d1')","TestDataSets(dataset_id='d2')"],
            // and an empty list gives [].
            List<String> datasetItems = new ArrayList<>();
            for (String datasetId : datasetIds) {
                datasetItems.add(TEST_DATA_SET_ITEM.replace("${datasetId}", datasetId));
            }
            String datasetItemsJson = jsonObjectMapper.writeValueAsString(datasetItems);
            StringBuilder integratedConfigurationsBoth = new StringBuilder("[");
            // Builds one configuration object per integration object from its
            // ProIntegrationObjectData header; iteration follows the Set's order.
            for (IntegrationObject integrationObject : integrationObjects) {
                ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                MessageHeaderID header = proIntegrationObjectData.getHeader();
                // The encoded key is inserted first; URLEncoder turns $, { and } into %24, %7B and
                // %7D, so the later replacements cannot alter it.
                String integrationConfigurationItem = INTEGRATED_CONFIGURATION_ITEM
                    .replace("${integratedConfigurations}", getIntegratedConfigurations(proIntegrationObjectData, testSystemId))
                    .replace("${fromParty}", header.getSenderPartyID())
                    .replace("${fromService}", header.getSenderComponentID())
                    .replace("${interfaceNamespace}", header.getInterfaceNamespace())
                    .replace("${interfaceName}", header.getInterfaceName())
                    .replace("${toParty}", header.getReceiverPartyID())
                    .replace("${toService}", header.getReceiverComponentID())
                    .replace("${systemId}", testSystemId);
                // Every item is followed by "\n," so the last comma is always the separator after
                // the final item; commas inside the items come earlier.
                integratedConfigurationsBoth.append(String.format("%s\n,", integrationConfigurationItem));
            }
            // Turns that trailing comma into the closing bracket: items A and B give "[A\n,B\n,"
            // and then "[A\n,B\n]". An empty set leaves just "[" with no comma, so "]" is appended
            // to give "[]".
            int lastIndexOfComma = integratedConfigurationsBoth.lastIndexOf(",");
            if (lastIndexOfComma >= 0) {
                integratedConfigurationsBoth.replace(lastIndexOfComma, lastIndexOfComma + 1, "]");
            } else {
                integratedConfigurationsBoth.append("]");
            }
            // String.replace accepts the StringBuilder as a CharSequence; the test case name and
            // system id are placed as given.
            String body = UPDATE_TEST_CASE
                .replace("${testCaseName}", testCaseName)
                .replace("${integratedConfigurations}", integratedConfigurationsBoth)
                .replace("${systemId}", testSystemId)
                .replace("${testDataSets}", datasetItemsJson);
            executePut(agent, uri, body);
        } catch (Exception ex) {
            log.error("Couldn't create test case: " + ex.getMessage(), ex);
            throw new ApplicationException("Couldn't create test case: " + ex.getMessage(), ex);
        }
    }

    /**
     * POSTs a test data set for one integration object, with the caller's id, time range and
     * message keys, and ties it to that object's integrated-configuration key on testSystemId.
     */
    public void createDataset(
        Agent agent,
        IntegrationObject integrationObject,
        List<String> messageKeys,
        String dateFrom,
        String dateTo,
        String datasetId,
        String testSystemId
    ) {
        log.debug("#createDataset(Agent agent, IntegrationObject integrationObject, List<String> messageKeys, String dateFrom, String dateTo, " +
            "String datasetId, String testSystemId): {}, {}, {}, {}, {}, {}, {}", agent, integrationObject, messageKeys, dateFrom, dateTo, datasetId, testSystemId);
        try {
            URI uri = UriComponentsBuilder.newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path("/pitodata/PitOData.svc/v1/TestDataSets")
                .build()
                .toUri();
            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
            // The name is the entity title cut to 112 characters plus " dataset", so at most 120
            // characters before escaping. quoteAsString escapes quotes, backslashes and control
            // characters for the JSON string, and a null title yields "null dataset" because
            // StringUtils.left returns null.
            String body = CREATE_TEST_DATA_SET
                .replace("${datasetId}", datasetId)
                .replace("${datasetName}", new String(JsonStringEncoder.getInstance().quoteAsString(
                    String.format("%s dataset", StringUtils.left(integrationObject.getEntityTitle(), 112)))))
                .replace("${dateFrom}", dateFrom)
                .replace("${dateTo}", dateTo)
                .replace("${messageKeys}", jsonObjectMapper.writeValueAsString(messageKeys))
                .replace("${integratedConfigurations}", getIntegratedConfigurations(proIntegrationObjectData, testSystemId));
            executePost(agent, uri, body);
        } catch (Exception ex) {
            log.error("Couldn't create dataset: " + ex.getMessage(), ex);
            throw new ApplicationException("Couldn't create dataset: " + ex.getMessage(), ex);
        }
    }

    /**
     * PATCHes the named test case with a binding to one existing data set, built from the same
     * TestCases(name='...') path as getTestCase.
     */
    public void attachTestDataset(Agent agent, String testCaseName, String datasetId) {
        log.debug("#attachTestDataset(Agent agent, String testCaseName, String datasetId): {}, {}, {}", agent, testCaseName, datasetId);
        try {
            URI uri = UriComponentsBuilder.newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path(String.format("/pitodata/PitOData.svc/v1/TestCases(name='%s')", testCaseName))
                .build()
                .toUri();
            String body = ATTACH_TEST_DATA_SET
                .replace("${datasetId}", datasetId);
            executePatch(agent, uri, body);
        } catch (Exception ex) {
            log.error("Couldn't attach dataset: " + ex.getMessage(), ex);
            throw new ApplicationException("Couldn't attach dataset: " + ex.getMessage(), ex);
        }
    }

    /**
     * POSTs to the CreateExtractorJob action under the data set's key; the body is empty but still
     * goes out with the JSON content type.
     */
    public void createExtractorJob(Agent agent, String datasetId) {
        log.debug("#createExtractorJob(Agent agent, String datasetId): {}, {}", agent, datasetId);
        try {
            URI uri = UriComponentsBuilder.newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path(String.format("/pitodata/PitOData.svc/v1/TestDataSets(dataset_id='%s')/com.sap.aii.pit.odata.CreateExtractorJob", datasetId))
                .build()
                .toUri();
            executePost(agent, uri, "");
        } catch (Exception ex) {
            log.error("Couldn't create extractor job: " + ex.getMessage(), ex);
            throw new ApplicationException("Couldn't create extractor job: " + ex.getMessage(), ex);
        }
    }

    /**
     * Basic credentials are "username:password" after IrtCipher.decrypt, encoded as UTF-8 and then
     * Base64: "u" and "p" give "Basic dTpw".
     */
    private Header createBasicAuthHeader(Agent agent) {
        return new BasicHeader("Authorization", String.format("Basic %s",
            Base64Utils.encodeToString((agent.getUsername() + ":" + IrtCipher.decrypt(agent.getPassword())).getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Sends a JSON POST and closes the response in finally; every caller in this class ignores the
     * returned response and relies only on the absence of an exception.
     */
    private HttpResponse executePost(Agent agent, URI uri, String body) throws IOException {
        HttpResponse httpResponse = null;
        try {
            StringEntity entity = new StringEntity(body, ContentType.APPLICATION_JSON);
            HttpPost httpPost = new HttpPost(uri);
            httpResponse = executeHttpMethod(agent, entity, httpPost);
            return httpResponse;
        } finally {
            HttpClientUtils.closeQuietly(httpResponse);
        }
    }

    /**
     * Same as executePost but with PUT; used only by updateTestCase.
     */
    private HttpResponse executePut(Agent agent, URI uri, String body) throws IOException {
        HttpResponse httpResponse = null;
        try {
            StringEntity entity = new StringEntity(body, ContentType.APPLICATION_JSON);
            HttpPut httpPut = new HttpPut(uri);
            httpResponse = executeHttpMethod(agent, entity, httpPut);
            return httpResponse;
        } finally {
            HttpClientUtils.closeQuietly(httpResponse);
        }
    }

    /**
     * Same as executePost but with PATCH; used only by attachTestDataset.
     */
    private HttpResponse executePatch(Agent agent, URI uri, String body) throws IOException {
        HttpResponse httpResponse = null;
        try {
            StringEntity entity = new StringEntity(body, ContentType.APPLICATION_JSON);
            HttpPatch httpPatch = new HttpPatch(uri);
            httpResponse = executeHttpMethod(agent, entity, httpPatch);
            return httpResponse;
        } finally {
            HttpClientUtils.closeQuietly(httpResponse);
        }
    }

    /**
     * Attaches the body and the auth header, executes the request and accepts only 200–299, so 201
     * and 204 pass while a 404 throws. The error body's text becomes the ApplicationException
     * message, which the public methods wrap with their own prefix.
     */
    private HttpResponse executeHttpMethod(
        Agent agent,
        StringEntity entity,
        HttpEntityEnclosingRequestBase httpRequest
    ) throws IOException {
        HttpClient httpClient = httpClientsFactory.createHttpClient();
        httpRequest.setEntity(entity);
        httpRequest.addHeader(createBasicAuthHeader(agent));
        HttpResponse httpResponse = httpClient.execute(httpRequest);
        if (httpResponse.getStatusLine().getStatusCode() < 200 || httpResponse.getStatusLine().getStatusCode() >= 300) {
            throw new ApplicationException(IOUtils.toString(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8));
        }
        return httpResponse;
    }

    /**
     * Builds the configuration key for one header. The six header fields are URL-encoded one by
     * one and the system id goes in as given; a null field makes URLEncoder throw
     * NullPointerException, which the calling method wraps in ApplicationException.
     */
    private String getIntegratedConfigurations(ProIntegrationObjectData proIntegrationObjectData, String systemId) {
        MessageHeaderID header = proIntegrationObjectData.getHeader();
        String senderPartyID;
        try {
            // URLEncoder escapes reserved characters and turns spaces into '+', so "urn:a/b c"
            // becomes "urn%3Aa%2Fb+c". The catch only runs if "UTF-8" were unsupported, and then
            // it falls back to the raw value.
            senderPartyID = URLEncoder.encode(header.getSenderPartyID(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            senderPartyID = header.getSenderPartyID();
        }
        String senderComponentID;
        try {
            senderComponentID = URLEncoder.encode(header.getSenderComponentID(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            senderComponentID = header.getSenderComponentID();
        }
        String interfaceName;
        try {
            interfaceName = URLEncoder.encode(header.getInterfaceName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            interfaceName = header.getInterfaceName();
        }

        String interfaceNamespace;
        try {
            interfaceNamespace = URLEncoder.encode(header.getInterfaceNamespace(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            interfaceNamespace = header.getInterfaceNamespace();
        }
        String receiverPartyID;
        try {
            receiverPartyID = URLEncoder.encode(header.getReceiverPartyID(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            receiverPartyID = header.getReceiverPartyID();
        }
        String receiverComponentID;
        try {
            receiverComponentID = URLEncoder.encode(header.getReceiverComponentID(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            receiverComponentID = header.getReceiverComponentID();
        }
        // Fills the key template; the result is used as a bare @odata.id or @odata.bind value and
        // is not escaped for JSON again.
        return INTEGRATED_CONFIGURATIONS
            .replace("${fromParty}", senderPartyID)
            .replace("${fromService}", senderComponentID)
            .replace("${interfaceNamespace}", interfaceNamespace)
            .replace("${interfaceName}", interfaceName)
            .replace("${toParty}", receiverPartyID)
            .replace("${toService}", receiverComponentID)
            .replace("${systemId}", systemId);
    }
}
