/*
 * Sends query requests over HTTP to a remote integration server's directory or repository endpoint
 * and turns the answers into ProObject metadata. Each public call builds a fresh client and adds
 * Basic authentication. It fills an entity-escaped generalQueryRequest into the HMI envelope,
 * POSTs it, and buffers the whole body. The embedded Return payload is then parsed in one of two
 * ways: small bodies go through the dom4j path (fetchResultDocument, then parseResponse) and large
 * ones go through StAXParserUtils. Result cells are read by position, so the order of the *_PARAMS
 * arrays must match the indexes parseResponse reads. The read method uses the parameter string
 * that getRequestParameters stores in each object to GET one object's content.
 */
package com.garravan.irt.pro.simplequery;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.pro.exception.ProApiException;
import com.garravan.irt.pro.simplequery.dto.ChannelObject;
import com.garravan.irt.pro.simplequery.dto.ComponentObject;
import com.garravan.irt.pro.simplequery.dto.ESRepositoryObject;
import com.garravan.irt.pro.simplequery.dto.ICOObject;
import com.garravan.irt.pro.simplequery.dto.IntegrationDirectoryFolder;
import com.garravan.irt.pro.simplequery.dto.IntegrationFlowObject;
import com.garravan.irt.pro.simplequery.dto.InterfaceDeterminationObject;
import com.garravan.irt.pro.simplequery.dto.MessageTypeObject;
import com.garravan.irt.pro.simplequery.dto.PartyObject;
import com.garravan.irt.pro.simplequery.dto.ProObject;
import com.garravan.irt.pro.simplequery.dto.RAObject;
import com.garravan.irt.pro.simplequery.dto.ReceiverDeterminationObject;
import com.garravan.irt.pro.simplequery.dto.SAObject;
import com.garravan.irt.pro.simplequery.dto.ScenarioObject;
import com.garravan.irt.pro.util.SimpleQueryRequestUtils;
import com.garravan.irt.pro.util.StAXParserUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

public class ProSimpleQueryClient {

    //region constants
    private static final Logger log = LoggerFactory.getLogger(ProSimpleQueryClient.class);

    /**
     * Filled as protocol, host, port and resource path; the resource constants already start with
     * a slash, so none is added between port and path.
     */
    private static final String URL_TEMPLATE = "%s://%s:%s%s";
    /**
     * Query endpoint used for RegistryType.INTEGRATION_DIRECTORY object types.
     */
    private static final String DIRECTORY_RESOURCE = "/dir/query/int?container=any";
    /**
     * Query endpoint used for RegistryType.REPOSITORY object types and for the software component
     * query.
     */
    private static final String REPOSITORY_RESOURCE = "/rep/query/int?container=any";

    //HMI request envelope; the placeholders are the request id, the escaped query xml and the request id again
    private static final String QUERY_REQUEST_TEMPLATE =
        "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
            "<instance typeid=\"com.sap.aii.util.hmi.core.msg.HmiRequest\"" +
            ">" +
            "<attribute isleave=\"true\" leave_typeid=\"string\" name=\"ClientId\"><value index=\"0\" isnull=\"false\">%s</value></attribute>" +
            "<attribute isleave=\"true\" leave_typeid=\"string\" name=\"ClientLanguage\"><value index=\"0\" isnull=\"false\">EN</value></attribute>" +
            "<attribute isleave=\"false\" name=\"ClientLevel\"><value index=\"0\" isnull=\"false\">" +
                    "<instance typeid=\"com.sap.aii.util.applcomp.ApplCompLevel\">" +
                            "<attribute isleave=\"true\" leave_typeid=\"string\" name=\"Release\"><value index=\"0\" isnull=\"false\">7.0</value></attribute>" +
                            "<attribute isleave=\"true\" leave_typeid=\"string\" name=\"SupportPackage\"><value index=\"0\" isnull=\"false\">0</value></attribute>" +
                    "</instance>" +
            "</value></attribute>" +
            "<attribute isleave=\"true\" leave_typeid=\"string\" name=\"ClientPassword\"><value index=\"0\" isnull=\"false\">dummy</value></attribute>" +
            "<attribute isleave=\"true\" leave_typeid=\"string\" name=\"ClientUser\"><value index=\"0\" isnull=\"false\">administrator</value></attribute>" +
            "<attribute isleave=\"true\" leave_typeid=\"string\" name=\"ControlFlag\"><value index=\"0\" isnull=\"false\">0</value></attribute>" +
            "<attribute isleave=\"true\" leave_typeid=\"string\" name=\"HmiSpecVersion\"><value index=\"0\" isnull=\"false\">1.0</value></attribute>" +
            "<attribute isleave=\"true\" leave_typeid=\"string\" name=\"MethodId\"><value index=\"0\" isnull=\"false\">GENERIC</value></attribute>" +
            "<attribute isleave=\"false\" name=\"MethodInput\"><value index=\"0\" isnull=\"false\">" +
                "<instance typeid=\"com.sap.aii.util.hmi.api.HmiMethodInput\">" +
                    "<attribute isleave=\"false\" name=\"Parameters\"><value index=\"0\" isnull=\"false\">" +
                        "<instance typeid=\"com.sap.aii.util.hmi.core.gdi2.EntryStringString\">" +
                            "<attribute isleave=\"true\" leave_typeid=\"string\" name=\"Key\"><value index=\"0\" isnull=\"false\">QUERY_REQUEST_XML</value></attribute>" +
                            "<attribute isleave=\"true\" leave_typeid=\"string\" name=\"Value\"><value index=\"0\" isnull=\"false\">%s</value></attribute>" +
                        "</instance>" +
                    "</value></attribute>" +
                "</instance>" +
            "</value></attribute>" +
            "<attribute isleave=\"true\" leave_typeid=\"string\" name=\"RequestId\"><value index=\"0\" isnull=\"false\">%s</value></attribute>" +
            "<attribute isleave=\"true\" leave_typeid=\"string\" name=\"RequiresSession\"><value index=\"0\" isnull=\"false\">false</value></attribute>" +
            "<attribute isleave=\"true\" leave_typeid=\"string\" name=\"ServerApplicationId\"><value index=\"0\" isnull=\"true\"></value></attribute>" +
            "<attribute isleave=\"true\" leave_typeid=\"string\" name=\"ServerLogicalSystemName\"><value index=\"0\" isnull=\"true\"></value></attribute>" +
            "<attribute isleave=\"true\" leave_typeid=\"string\" name=\"ServiceId\"><value index=\"0\" isnull=\"false\">QUERY</value></attribute>" +
        "</instance>";
    /**
     * Goes into the fourth placeholder of XML_QUERY inside the qc element, and only for repository
     * queries. Like all query fragments here it is entity-escaped, because the whole query travels
     * as text inside the envelope's Value element.
     */
    private static final String ESR_QUERY_SWC_LIST_DEF_PART = "&lt;swcListDef def=&quot;W&quot; /&gt;";

    /**
     * The six placeholders are, in order: the type id, qcType ("D" for directory, "S" for
     * repository), delMode, the optional swcListDef part, the condition element, and the escaped
     * attrib list naming the result columns.
     */
    private static final String XML_QUERY =
        "&lt;?xml version=&quot;1.0&quot; encoding=&quot;UTF-8&quot;?&gt;\n" +
        "&lt;generalQueryRequest&gt;" +
        "&lt;types xmlns=&quot;&quot;&gt;" +
        "&lt;type id=&quot;%s&quot; /&gt;&lt;/types&gt;&lt;qc xmlns=&quot;&quot; qcType=&quot;%s&quot; delMode=&quot;%s&quot; useSyncT=&quot;true&quot;&gt;" +
        "&lt;clCxt consider=&quot;L&quot; /&gt;%s" +
        "&lt;/qc&gt;" +
        "%s" +
        "&lt;result xmlns=&quot;&quot;&gt;" +
        "%s" +
        "&lt;/result&gt;&lt;/generalQueryRequest&gt;";

    //in this query the clCxt consider param value is set to A instead of L
    private static final String SWC_XML_QUERY =
        "&lt;?xml version=&quot;1.0&quot; encoding=&quot;UTF-8&quot;?&gt;\n" +
        "&lt;generalQueryRequest&gt;" +
        "&lt;types xmlns=&quot;&quot;&gt;" +
        "&lt;type id=&quot;workspace&quot; /&gt;&lt;/types&gt;&lt;qc xmlns=&quot;&quot; qcType=&quot;S&quot; delMode=&quot;N&quot; useSyncT=&quot;true&quot; clCtxOnly=&quot;false&quot;&gt;" +
        "&lt;clCxt consider=&quot;A&quot; user=&quot;jsmith&quot; /&gt;" +
        "&lt;swcListDef def=&quot;W&quot; /&gt;" +
        "&lt;/qc&gt;" +
        "&lt;condition xmlns=&quot;&quot;&gt;&lt;complex /&gt;&lt;/condition&gt;" +
        "&lt;result xmlns=&quot;&quot;&gt;&lt;attrib&gt;WS_ID&lt;/attrib&gt;&lt;attrib&gt;WS_NAME&lt;/attrib&gt;&lt;attrib&gt;DEPWS_ID&lt;/attrib&gt;&lt;attrib&gt;DEPWS_NAME&lt;/attrib&gt;&lt;/result&gt;" +
        "&lt;/generalQueryRequest&gt;";

    /**
     * Always the first six result columns, and parseResponse reads them by index. OBJECTID is 0,
     * VERSIONID is 1, MODIFYUSER is 2 and MODIFYDATE is 3; RA_XILINK (4) and RA_LINK_LIST (5) get
     * special handling. Type-specific columns therefore start at index 6.
     */
    private static final String[] COMMON_PARAMS = {
        "OBJECTID",
        "VERSIONID",
        "MODIFYUSER",
        "MODIFYDATE",
        "RA_XILINK",
        "RA_LINK_LIST"
    };
    /**
     * Appended after COMMON_PARAMS, so PARTY is read as elementValues[6].
     */
    private static final String[] PARTY_PARAMS = {
        "PARTY"
    };
    /**
     * Used for both COMPONENT and SYSTEM, giving PARTY at index 6 and SERVICE at index 7.
     */
    private static final String[] COMPONENT_PARAMS = {
        "PARTY",
        "SERVICE"
    };
    /**
     * Gives columns 6 to 8, which are passed to ChannelObject.
     */
    private static final String[] CHANNEL_PARAMS = {
        "PARTY",
        "SERVICE",
        "CHANNEL"
    };
    /**
     * Gives columns 6 to 11 for ICOObject. The same six names are used for receiver and interface
     * determinations.
     */
    private static final String[] ICO_PARAMS = {
        "FROMPARTY",
        "FROMSRVC",
        "FROMACTION",
        "FROMACTIONNS",
        "TOPARTY",
        "TOSRVC"
    };
    private static final String[] RECEIVER_DETERMINATION_PARAMS = {
        "FROMPARTY",
        "FROMSRVC",
        "FROMACTION",
        "FROMACTIONNS",
        "TOPARTY",
        "TOSRVC"
    };
    private static final String[] INTERFACE_DETERMINATION_PARAMS = {
        "FROMPARTY",
        "FROMSRVC",
        "FROMACTION",
        "FROMACTIONNS",
        "TOPARTY",
        "TOSRVC"
    };
    /**
     * Seven columns at indexes 6 to 12. parseResponse passes only 7 to 12 to SAObject, so FORAAE
     * at index 6 is requested but not stored.
     */
    private static final String[] SA_PARAMS = {
        "FORAAE",
        "FROMPARTY",
        "FROMSRVC",
        "ACTIONNAME",
        "ACTIONNS",
        "TOPARTY",
        "TOSRVC"
    };
    /**
     * Six columns at indexes 6 to 11 for RAObject.
     */
    private static final String[] RA_PARAMS = {
        "FROMPARTY",
        "FROMSRVC",
        "ACTIONNAME",
        "ACTIONNS",
        "TOPARTY",
        "TOSRVC"
    };
    /**
     * DIRVIEW and DIR_VIEW_NAME become indexes 6 and 7 for ScenarioObject.
     */
    private static final String[] SCENARIO_PARAMS = {
        "DIRVIEW",
        "DIR_VIEW_NAME",
    };
    /**
     * IFLOWID is read as elementValues[6].
     */
    private static final String[] IFLOW_PARAMS = {
            "IFLOWID"
    };
    /**
     * Default column set for repository object types that have no dedicated case; NAME is 6 and
     * NAMESPACE is 7.
     */
    private static final String[] COMMON_ESR_OBJECT_PARAMS = {
        "NAME",
        "NAMESPACE"
    };
    /**
     * FOLDERNAME and NAMESPACE land at 6 and 7 and are passed in the NAME and NAMESPACE positions
     * of ESRepositoryObject.
     */
    private static final String[] FOLDER_PARAMS = {
            "FOLDERNAME",
            "NAMESPACE"
    };
    /**
     * Columns 6 to 9; parseResponse passes only indexes 7 (FOLDERREF) and 8 (FOLDERNAME) to
     * IntegrationDirectoryFolder. RA_XILINK at index 6 is not index 4, so it is read as a plain
     * simple value.
     */
    private static final String[] INTEGRATION_DIRECTORY_FOLDER_PARAMS = {
            "RA_XILINK",
            "FOLDERREF",
            "FOLDERNAME",
            "NAMESPACE"
    };
    /**
     * SUBNAME at index 8 is wrapped in a one-element list by parseResponse.
     */
    private static final String[] EXTERNAL_MESSAGE_PARAMS = {
        "NAME",
        "NAMESPACE",
        "SUBNAME"
    };
    /**
     * XMLPAYLOADNS at index 8 is an extra constructor argument of MessageTypeObject.
     */
    private static final String[] MESSAGE_TYPE_PARAMS = {
        "NAME",
        "NAMESPACE",
        "XMLPAYLOADNS"
    };

    /**
     * Sent when no condition part is present, so the server applies no filter beyond type and
     * delete mode.
     */
    private static final String EMPTY_CONDITION = "&lt;condition xmlns=&quot;&quot;/&gt;";
    /**
     * Wraps the concatenated elementary parts in a single complex element.
     */
    private static final String COMMON_CONDITION = "&lt;condition xmlns=&quot;&quot;&gt;&lt;complex&gt;%s&lt;/complex&gt;&lt;/condition&gt;";

    /**
     * Compares SERVICETYPE for equality; query fills it with "SR" for COMPONENT and "BS" for
     * SYSTEM.
     */
    private static final String COMPONENT_CONDITION_PART =
        "&lt;elementary&gt;" +
        "&lt;single&gt;" +
        "&lt;key&gt;SERVICETYPE&lt;/key&gt;" +
        "&lt;val&gt;&lt;simple&gt;&lt;strg&gt;%s&lt;/strg&gt;&lt;/simple&gt;&lt;/val&gt;" +
        "&lt;op isCaseIns=&quot;false&quot;&gt;EQ&lt;/op&gt;" +
        "&lt;/single&gt;" +
        "&lt;/elementary&gt;";
    /**
     * Matches objects whose MODIFYDATE is strictly greater than the given value. The value is
     * inserted exactly as the caller passed it, with no escaping or formatting.
     */
    private static final String CHANGE_ON_CONDITION_PART =
        "&lt;elementary&gt;" +
        "&lt;single&gt;" +
        "&lt;key&gt;MODIFYDATE&lt;/key&gt;" +
        "&lt;val&gt;&lt;simple&gt;&lt;date&gt;%s&lt;/date&gt;&lt;/simple&gt;&lt;/val&gt;" +
        "&lt;op isCaseIns=&quot;false&quot;&gt;GT&lt;/op&gt;" +
        "&lt;/single&gt;" +
        "&lt;/elementary&gt;";

    /**
     * Both the user value and the operator text come from the caller. query builds this part only
     * when both are non-blank.
     */
    private static final String CHANGE_BY_CONDITION_PART =
        "&lt;elementary&gt;" +
        "&lt;single&gt;" +
        "&lt;key&gt;MODIFYUSER&lt;/key&gt;" +
        "&lt;val&gt;&lt;simple&gt;&lt;strg&gt;%s&lt;/strg&gt;&lt;/simple&gt;&lt;/val&gt;" +
        "&lt;op isCaseIns=&quot;false&quot;&gt;%s&lt;/op&gt;" +
        "&lt;/single&gt;" +
        "&lt;/elementary&gt;";

    /**
     * Case-sensitive equality on NAME; the value is inserted without escaping.
     */
    private static final String NAME_CONDITION_PART =
        "&lt;elementary&gt;" +
        "&lt;single&gt;" +
        "&lt;key&gt;NAME&lt;/key&gt;" +
        "&lt;val&gt;&lt;simple&gt;&lt;strg&gt;%s&lt;/strg&gt;&lt;/simple&gt;&lt;/val&gt;" +
        "&lt;op isCaseIns=&quot;false&quot;&gt;EQ&lt;/op&gt;" +
        "&lt;/single&gt;" +
        "&lt;/elementary&gt;";

    /**
     * Case-sensitive equality on NAMESPACE; the value is inserted without escaping.
     */
    private static final String NAMESPACE_CONDITION_PART =
        "&lt;elementary&gt;" +
        "&lt;single&gt;" +
        "&lt;key&gt;NAMESPACE&lt;/key&gt;" +
        "&lt;val&gt;&lt;simple&gt;&lt;strg&gt;%s&lt;/strg&gt;&lt;/simple&gt;&lt;/val&gt;" +
        "&lt;op isCaseIns=&quot;false&quot;&gt;EQ&lt;/op&gt;" +
        "&lt;/single&gt;" +
        "&lt;/elementary&gt;";

    /**
     * The fourth placeholder is "dir" or "rep", and the fifth is a query string such as the ones
     * getRequestParameters builds.
     */
    private static final String URL_READ_TEMPLATE = "%s://%s:%s/%s/read/ext?%s";
    /**
     * TYPE and KEY are filled with the key's typeID and the URL-encoded, pipe-joined key values.
     */
    private static final String DIR_REQUEST_PARAMETERS_TEMPLATE = "method=PLAIN&TYPE=%s&KEY=%s&VC=DIR&UC=false&release=7.0";
    /**
     * Adds the software component GUID (SWCGUID) and the vc element's sp attribute to the
     * directory form.
     */
    private static final String ESR_REQUEST_PARAMETERS_TEMPLATE = "method=PLAIN&TYPE=%s&KEY=%s&VC=SWC&SWCGUID=%s&SP=%s&UC=false&release=7.0";
    //endregion

    //region fields
    private final HttpClientsFactory httpClientsFactory;
    /**
     * Shared by every HttpClient this instance creates.
     */
    private final SSLConnectionSocketFactory sslSocketFactory;
    /**
     * Threshold in kilobytes. A buffered body of fewer than this many KB is parsed with dom4j;
     * larger bodies go to StAXParserUtils.
     */
    private final Integer maxSimpleQueryResponseSizeForDomParsing;
    //endregion

    //region constructors
    public ProSimpleQueryClient(
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory,
        SSLConnectionSocketFactory sslSocketFactory,
        Integer maxSimpleQueryResponseSizeForDomParsing
    ) {
        this.httpClientsFactory = httpClientsFactory;
        this.sslSocketFactory = sslSocketFactory;
        this.maxSimpleQueryResponseSizeForDomParsing = maxSimpleQueryResponseSizeForDomParsing;
    }
    //endregion

    //region service methods
    public Map<String, LinkedHashSet<String>> querySoftwareVersionComponentsMap(ConnectionProperties properties) {
        // Sends the fixed SWC_XML_QUERY to the repository endpoint and hands the unwrapped result
        // document to SimpleQueryRequestUtils to build the map. Any failure, including HTTP or
        // parse errors, is rethrown as a RuntimeException wrapping the cause.
        log.debug("#querySoftwareVersionComponentsMap(ConnectionProperties properties): {}", properties);

        // A new client per call; the finally block closes both the response and the client.
        HttpClient httpClient = buildHttpClient(properties);
        HttpResponse response = null;
        try {
            HttpPost httpPost = new HttpPost(String.format(URL_TEMPLATE, properties.getProtocol().toLowerCase(), properties.getHost(), properties.getPort(), REPOSITORY_RESOURCE));
            addAuthHeader(properties, httpPost);
            // A random UUID with its dashes removed, for example 32 hex characters. It fills both
            // RequestId placeholders of the envelope.
            String requestId = UUID.randomUUID().toString().replace("-", "");

            HttpEntity entity = new ByteArrayEntity(
                String.format(
                    QUERY_REQUEST_TEMPLATE, requestId, SWC_XML_QUERY, requestId
                ).getBytes(StandardCharsets.UTF_8),
                ContentType.APPLICATION_XML
            );
            httpPost.setEntity(entity);

            response = httpClient.execute(httpPost);
            byte[] data = IOUtils.toByteArray(response.getEntity().getContent());

            // "SWC" is only the label used in error messages when the status or body check fails.
            Document resultDocument = fetchResultDocument(response, data, "SWC");
            Map<String, LinkedHashSet<String>> swcIdsMapping = SimpleQueryRequestUtils.buildSwcIdsMappingFromDocument(resultDocument);

            return swcIdsMapping;
        } catch (Exception ex) {
            throw new RuntimeException("Can't get software version components map: ", ex);
        } finally {
            HttpClientUtils.closeQuietly(response);
            HttpClientUtils.closeQuietly(httpClient);
        }
    }

    /**
     * Builds a filtered query for one directory or repository object type, POSTs it and returns
     * one ProObject per result row. A null fetchDeletedObjects asks for both deleted and live
     * objects. Blank change-date or change-by arguments simply add no condition part.
     */
    public List<ProObject> query(
        ConnectionProperties properties, TrackedObjectType objectType, String changeOnLeftBoundConditionValue,
        String timezoneId, Boolean fetchDeletedObjects, String changeByConditionValue, String changeByConditionOperandValue
    ) throws IOException {

        log.debug(
            "#query(ConnectionProperties properties, TrackedObjectType objectType, String changeOnLeftBoundConditionValue, String timezoneId, boolean fetchDeletedObjects): {}, {}, {}, {}, {}",
            properties,
            objectType,
            changeOnLeftBoundConditionValue,
            timezoneId,
            fetchDeletedObjects
        );

        // Created before the try so the finally block can close it even if validation throws.
        HttpClient httpClient = buildHttpClient(properties);
        HttpResponse response = null;
        try {
            RegistryType registryType = TrackedObjectType.getRegistryTypeByObjectType(objectType);
            // Rejects object types that belong to any other registry before any request is sent.
            if (!registryType.equals(RegistryType.INTEGRATION_DIRECTORY) && !registryType.equals(RegistryType.REPOSITORY)) {
                throw new IllegalArgumentException(String.format("Object type %s is not allowed here because it's related to %s registry. " +
                        "Only Integration Directory or Enterprise Service Repository object types can be used here.",
                    objectType.getTitle(), registryType.getTitle())
                );
            }

            // The resource path depends on the registry: directory types go to DIRECTORY_RESOURCE
            // and repository types to REPOSITORY_RESOURCE.
            HttpPost httpPost = new HttpPost(
                String.format(
                    URL_TEMPLATE, properties.getProtocol().toLowerCase(), properties.getHost(), properties.getPort(), registryType.equals(RegistryType.INTEGRATION_DIRECTORY) ? DIRECTORY_RESOURCE : REPOSITORY_RESOURCE
                )
            );
            addAuthHeader(properties, httpPost);
            String requestId = UUID.randomUUID().toString().replace("-", "");

            // Copied into an ArrayList because Arrays.asList is fixed-size and type-specific
            // columns are appended below.
            List<String> params = new ArrayList<>(Arrays.asList(COMMON_PARAMS));
            StringBuilder stringifiedParamsBuilder = new StringBuilder();
            stringifiedParamsBuilder.append("&lt;attrib&gt;");

            // Stays EMPTY_CONDITION unless at least one condition part is built below.
            String resultCondition = EMPTY_CONDITION;
            String componentCondition = null;
            // A null or blank left bound yields no MODIFYDATE condition.
            String changeOnCondition = StringUtils.isNotBlank(changeOnLeftBoundConditionValue) ?
                String.format(CHANGE_ON_CONDITION_PART, changeOnLeftBoundConditionValue) : null;

            // Appends the type-specific result columns. Only COMPONENT and SYSTEM also add a
            // SERVICETYPE condition. The appended array fixes how many cells each row has and what
            // index each value gets in parseResponse.
            switch (objectType) {
                case PARTY:
                    params.addAll(Arrays.asList(PARTY_PARAMS));
                    break;
                case COMPONENT:
                    params.addAll(Arrays.asList(COMPONENT_PARAMS));
                    componentCondition = String.format(
                        COMPONENT_CONDITION_PART,
                        "SR"
                    );
                    break;
                case SYSTEM:
                    params.addAll(Arrays.asList(COMPONENT_PARAMS));
                    componentCondition = String.format(
                        COMPONENT_CONDITION_PART,
                        "BS"
                    );
                    break;
                case CHANNEL:
                    params.addAll(Arrays.asList(CHANNEL_PARAMS));
                    break;
                case ICO:
                    params.addAll(Arrays.asList(ICO_PARAMS));
                    break;
                case RECEIVER_DETERMINATION:
                    params.addAll(Arrays.asList(RECEIVER_DETERMINATION_PARAMS));
                    break;
                case INTERFACE_DETERMINATION:
                    params.addAll(Arrays.asList(INTERFACE_DETERMINATION_PARAMS));
                    break;
                case SENDER_AGREEMENT:
                    params.addAll(Arrays.asList(SA_PARAMS));
                    break;
                case RECEIVER_AGREEMENT:
                    params.addAll(Arrays.asList(RA_PARAMS));
                    break;
                case SCENARIO:
                    params.addAll(Arrays.asList(SCENARIO_PARAMS));
                    break;
                case PRO_IFLOW:
                    params.addAll(Arrays.asList(IFLOW_PARAMS));
                    break;
                case FOLDER:
                    params.addAll(Arrays.asList(FOLDER_PARAMS));
                    break;
                case DIR_FOLDER:
                    params.addAll(Arrays.asList(INTEGRATION_DIRECTORY_FOLDER_PARAMS));
                    break;
                case EXTERNAL_MESSAGE:
                    params.addAll(Arrays.asList(EXTERNAL_MESSAGE_PARAMS));
                    break;
                case MESSAGE_TYPE:
                    params.addAll(Arrays.asList(MESSAGE_TYPE_PARAMS));
                    break;
                // Any repository type without its own case falls back to NAME and NAMESPACE.
                default:
                    params.addAll(Arrays.asList(COMMON_ESR_OBJECT_PARAMS));
                    break;
            }

            String changeByCondition = null;
            // Supplying only one of the value and the operator leaves the MODIFYUSER condition out
            // entirely.
            if (StringUtils.isNotBlank(changeByConditionValue) && StringUtils.isNotBlank(changeByConditionOperandValue)) {
                changeByCondition = String.format(CHANGE_BY_CONDITION_PART, changeByConditionValue, changeByConditionOperandValue);
            }

            // Parts are joined in the order change date, service type, change user. For example, a
            // COMPONENT query with a left bound and no user filter sends the MODIFYDATE GT element
            // followed by the SERVICETYPE EQ SR element inside one complex element.
            if (componentCondition != null || changeOnCondition != null || changeByCondition != null) {
                resultCondition = String.format(
                    COMMON_CONDITION,
                    StringUtils.defaultIfEmpty(changeOnCondition, "") + StringUtils.defaultIfEmpty(componentCondition, "") + StringUtils.defaultIfEmpty(changeByCondition, "")
                );
            }

            // With the builder's opening tag and the closing tag below, the list [OBJECTID,
            // VERSIONID] becomes
            // &lt;attrib&gt;OBJECTID&lt;/attrib&gt;&lt;attrib&gt;VERSIONID&lt;/attrib&gt;.
            stringifiedParamsBuilder.append(StringUtils.join(params, "&lt;/attrib&gt;&lt;attrib&gt;"));
            stringifiedParamsBuilder.append("&lt;/attrib&gt;");

            String requestQuery = String.format(
                XML_QUERY,
                SimpleQueryRequestUtils.getXiTypeIdByObjectType(objectType),
                registryType.equals(RegistryType.INTEGRATION_DIRECTORY) ? "D" : "S",
                fetchDeletedObjects == null ? "B" : (fetchDeletedObjects ? "D" : "N"),
                registryType.equals(RegistryType.REPOSITORY) ? ESR_QUERY_SWC_LIST_DEF_PART : "",
                resultCondition,
                stringifiedParamsBuilder.toString()
            );

            HttpEntity entity = new ByteArrayEntity(
                String.format(
                    QUERY_REQUEST_TEMPLATE, requestId, requestQuery, requestId
                ).getBytes(StandardCharsets.UTF_8),
                ContentType.APPLICATION_XML
            );
            httpPost.setEntity(entity);

            response = httpClient.execute(httpPost);
            // The whole body is buffered first so its length can choose the parser and the same
            // bytes can be read again for error details.
            byte[] data = IOUtils.toByteArray(response.getEntity().getContent());

            List<ProObject> fetchedObjectsMetadata;

            // use StAX parser for big documents
            if (data.length < maxSimpleQueryResponseSizeForDomParsing * 1024) {
                Document resultDocument = fetchResultDocument(response, data, objectType);
                // params.size() tells the parser how many cells to read per row; for PARTY that is
                // 7.
                fetchedObjectsMetadata = parseResponse(resultDocument, registryType, objectType, params.size(), timezoneId);
            } else {
                byte[] result = fetchResult(response, data, objectType);
                fetchedObjectsMetadata = StAXParserUtils.parseSimpleQueryResponse(result, registryType, objectType, params.size(), timezoneId);
            }

            log.debug("{} objects of type {} were found by criteria", fetchedObjectsMetadata.size(), objectType);

            return fetchedObjectsMetadata;
        } finally {
            HttpClientUtils.closeQuietly(response);
            HttpClientUtils.closeQuietly(httpClient);
        }
    }

    /**
     * Repository-only variant of query that filters by exact NAME and NAMESPACE instead of service
     * type or change user. Unlike query, fetchDeletedObjects is a primitive, so the "B" delete
     * mode is never sent.
     */
    public List<ProObject> queryByNameAndNamespace(
        ConnectionProperties properties, TrackedObjectType objectType, String changeOnLeftBoundConditionValue,
        String timezoneId, boolean fetchDeletedObjects, String name, String namespace
    ) throws IOException {

        log.debug(
            "#query(ConnectionProperties properties, TrackedObjectType objectType, String changeOnLeftBoundConditionValue, String timezoneId, boolean fetchDeletedObjects): {}, {}, {}, {}, {}",
            properties,
            objectType,
            changeOnLeftBoundConditionValue,
            timezoneId,
            fetchDeletedObjects
        );

        HttpClient httpClient = buildHttpClient(properties);
        HttpResponse response = null;
        try {
            RegistryType registryType = TrackedObjectType.getRegistryTypeByObjectType(objectType);
            // Only repository types pass, so the directory branches further down always take their
            // repository side.
            if (!registryType.equals(RegistryType.REPOSITORY)) {
                throw new IllegalArgumentException(String.format("Object type %s is not allowed here because it's related to %s registry. " +
                        "Only Integration Directory or Enterprise Service Repository object types can be used here.",
                    objectType.getTitle(), registryType.getTitle()
                    )
                );
            }

            HttpPost httpPost = new HttpPost(
                String.format(URL_TEMPLATE, properties.getProtocol().toLowerCase(), properties.getHost(), properties.getPort(), REPOSITORY_RESOURCE)
            );
            addAuthHeader(properties, httpPost);
            String requestId = UUID.randomUUID().toString().replace("-", "");

            List<String> params = new ArrayList<>(Arrays.asList(COMMON_PARAMS));
            StringBuilder stringifiedParamsBuilder = new StringBuilder();
            stringifiedParamsBuilder.append("&lt;attrib&gt;");

            String resultCondition = EMPTY_CONDITION;
            String changeOnCondition = StringUtils.isNotBlank(changeOnLeftBoundConditionValue) ?
                String.format(CHANGE_ON_CONDITION_PART, changeOnLeftBoundConditionValue) : null;

            // Same column choice as query for the repository types it handles; every other type
            // gets NAME and NAMESPACE.
            switch (objectType) {
                case FOLDER:
                    params.addAll(Arrays.asList(FOLDER_PARAMS));
                    break;
                case EXTERNAL_MESSAGE:
                    params.addAll(Arrays.asList(EXTERNAL_MESSAGE_PARAMS));
                    break;
                case MESSAGE_TYPE:
                    params.addAll(Arrays.asList(MESSAGE_TYPE_PARAMS));
                    break;
                default:
                    params.addAll(Arrays.asList(COMMON_ESR_OBJECT_PARAMS));
                    break;
            }

            String nameCondition = null;
            // A blank name adds no NAME condition, so passing blank name and namespace returns
            // every object of the type, subject only to the change-date bound.
            if (StringUtils.isNotBlank(name)) {
                nameCondition = String.format(NAME_CONDITION_PART, name);
            }

            String namespaceCondition = null;
            if (StringUtils.isNotBlank(namespace)) {
                namespaceCondition = String.format(NAMESPACE_CONDITION_PART, namespace);
            }

            // Parts are joined as change date, then name, then namespace, each an equality test
            // except the date.
            if (changeOnCondition != null || nameCondition != null || namespaceCondition != null) {
                resultCondition = String.format(
                    COMMON_CONDITION,
                    StringUtils.defaultIfEmpty(changeOnCondition, "") + StringUtils.defaultIfEmpty(nameCondition, "") + StringUtils.defaultIfEmpty(namespaceCondition, "")
                );
            }

            stringifiedParamsBuilder.append(StringUtils.join(params, "&lt;/attrib&gt;&lt;attrib&gt;"));
            stringifiedParamsBuilder.append("&lt;/attrib&gt;");

            String requestQuery = String.format(
                XML_QUERY,
                SimpleQueryRequestUtils.getXiTypeIdByObjectType(objectType),
                registryType.equals(RegistryType.INTEGRATION_DIRECTORY) ? "D" : "S",
                fetchDeletedObjects ? "D" : "N",
                registryType.equals(RegistryType.REPOSITORY) ? ESR_QUERY_SWC_LIST_DEF_PART : "",
                resultCondition,
                stringifiedParamsBuilder.toString()
            );

            HttpEntity entity = new ByteArrayEntity(
                String.format(
                    QUERY_REQUEST_TEMPLATE, requestId, requestQuery, requestId
                ).getBytes(StandardCharsets.UTF_8),
                ContentType.APPLICATION_XML
            );
            httpPost.setEntity(entity);

            response = httpClient.execute(httpPost);
            byte[] data = IOUtils.toByteArray(response.getEntity().getContent());

            // use StAX parser for big documents
            if (data.length < maxSimpleQueryResponseSizeForDomParsing * 1024) {
                Document resultDocument = fetchResultDocument(response, data, objectType);
                return parseResponse(resultDocument, registryType, objectType, params.size(), timezoneId);
            } else {
                byte[] result = fetchResult(response, data, objectType);
                return StAXParserUtils.parseSimpleQueryResponse(result, registryType, objectType, params.size(), timezoneId);
            }
        } finally {
            HttpClientUtils.closeQuietly(response);
            HttpClientUtils.closeQuietly(httpClient);
        }
    }

    /**
     * GETs one object from the read endpoint using a parameter string such as the
     * readObjectParameters stored on a ProObject. It returns the raw body bytes; any status other
     * than 200 throws ProApiException carrying the status code and the body text.
     */
    public byte[] read(ConnectionProperties properties, String requestParameters, RegistryType registryType) throws IOException {
        log.debug("#read(ConnectionProperties properties, String requestParameters, RegistryType registryType): {}, {}, {}", properties, requestParameters, registryType.getTitle());

        HttpClient httpClient = buildHttpClient(properties);
        HttpResponse response = null;
        try {
            // The path segment is "dir" for directory objects and "rep" for everything else;
            // requestParameters is appended unchanged after the question mark.
            HttpGet httpGet = new HttpGet(
                String.format(URL_READ_TEMPLATE,
                    properties.getProtocol().toLowerCase(), properties.getHost(), properties.getPort(), registryType.equals(RegistryType.INTEGRATION_DIRECTORY) ? "dir" : "rep", requestParameters
                )
            );

            addAuthHeader(properties, httpGet);

            response = httpClient.execute(httpGet);
            // The error body is read as UTF-8 text here, before the finally block closes the
            // response.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new ProApiException(
                    String.format(
                        "Couldn't read by %s. Code: %d, Message: %s",
                        requestParameters,
                        response.getStatusLine().getStatusCode(),
                        IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8)
                    )
                );
            }

            // The body is read fully into memory before the response is closed in the finally
            // block.
            return IOUtils.toByteArray(response.getEntity().getContent());
        } finally {
            HttpClientUtils.closeQuietly(response);
            HttpClientUtils.closeQuietly(httpClient);
        }
    }
    //endregion

    //region private methods
    private void addAuthHeader(ConnectionProperties properties, HttpRequest httpRequest) {
        // Basic credentials in the form user:password; the bytes come from getBytes() with the
        // platform default charset, so non-ASCII credentials depend on the JVM encoding.
        String userToken = properties.getUsername() + ":" + properties.getPassword();
        httpRequest.addHeader("Authorization", "Basic " + DatatypeConverter.printBase64Binary(userToken.getBytes()));
    }

    /**
     * Each call returns a new client from the factory, built with the shared SSL socket factory;
     * callers own and close it.
     */
    private HttpClient buildHttpClient(ConnectionProperties properties) {
        HttpClient httpClient = httpClientsFactory.createHttpClient(sslSocketFactory);

        return httpClient;
    }

    private Document fetchResultDocument(HttpResponse response, byte[] data, TrackedObjectType objectType) {
        // Delegates using the type's title, which only appears in error messages.
        return fetchResultDocument(response, data, objectType.getTitle());
    }

    private Document fetchResultDocument(HttpResponse response, byte[] data, String objectTypeTitle) {
        // Fails fast on a non-200 status or a body that is not XML, before any parsing.
        this.checkResponse(data, response.getStatusLine().getStatusCode(), objectTypeTitle);

        Document responseDocument = this.parseDocument(data);
        // The envelope carries the real query result as escaped text inside an attribute whose
        // name contains "Return".
        List<Element> resultElements = SimpleQueryRequestUtils.selectElem(responseDocument, "//attribute[contains(@name,'Return')]");

        // processErrorResponse always throws, so the get(0) below runs only when a Return
        // attribute exists.
        if (resultElements.isEmpty()) {
            processErrorResponse(responseDocument);
        }

        // The attribute's string value is the unescaped XML text, so it is parsed a second time to
        // get the queryResult document.
        return parseDocument(resultElements.get(0).getStringValue().getBytes(StandardCharsets.UTF_8));
    }

    private byte[] fetchResult(HttpResponse response, byte[] data, TrackedObjectType objectType) {
        // Same status and XML prefix check as the DOM path.
        this.checkResponse(data, response.getStatusLine().getStatusCode(), objectType.getTitle());

        // On the StAX path the Return payload is pulled straight from the raw bytes; a null result
        // means none was found.
        byte[] result = StAXParserUtils.fetchResult(data, objectType);

        if (result == null) {
            // The response is parsed with dom4j only to extract the server's error message;
            // processErrorResponse then throws.
            Document responseDocument = this.parseDocument(data);
            processErrorResponse(responseDocument);
        }

        return result;
    }

    /**
     * Never returns normally: it throws ProApiException with the server message when one is found,
     * and a RuntimeException otherwise.
     */
    private void processErrorResponse(Document responseDocument) {
        String errorMessage;
        String stacktrace = "";

        // An HmiCoreException message is preferred; when present, no stack trace text is appended.
        List<Element> errorElements = SimpleQueryRequestUtils.selectElem(responseDocument, "//instance[contains(@typeid,'com.sap.aii.utilxi.hmi.api.HmiCoreException')]/attribute[contains(@name,'LocalizedMessage')]/value");
        if (CollectionUtils.isNotEmpty(errorElements)) {
            errorMessage = (String) errorElements.get(0).getData();
        } else {
            // Otherwise an HmiMethodFault is expected. Its message and its RootCauseAsString value
            // are both read, and the root cause is appended after a colon and newline.
            errorMessage = (String) SimpleQueryRequestUtils.selectElem(responseDocument, "//instance[contains(@typeid,'com.sap.aii.utilxi.hmi.api.HmiMethodFault')]/attribute[contains(@name,'LocalizedMessage')]/value").get(0).getData();
            stacktrace = ":\n" + SimpleQueryRequestUtils.selectElem(responseDocument, "//instance[contains(@typeid,'com.sap.aii.utilxi.hmi.api.HmiMethodFault')]/attribute[contains(@name,'RootCauseAsString')]/value").get(0).getData();
        }

        // A blank message falls through to the generic missing-Return error below.
        if (StringUtils.isNotBlank(errorMessage)) {
            throw new ProApiException(String.format("Error occurred on remote server: %s%s", errorMessage, stacktrace));
        }

        throw new RuntimeException("Response was obtained, but 'attribute' element with 'Return' name didn't found.");
    }

    private void checkResponse(byte[] content, int statusCode, String objectTypeTitle) {
        // The whole body is decoded as UTF-8 so it can be prefix-checked and logged.
        String stringifiedData = new String(content, StandardCharsets.UTF_8);

        // The body must begin exactly with "<?xml"; leading whitespace or any other prefix is
        // treated as an error, just like a non-200 status.
        if ((statusCode != 200) || !stringifiedData.startsWith("<?xml")) {
            // The full response body goes only to the log, while the thrown message tells the
            // caller to check the logs.
            String errorMsg = String.format("Error while requesting %s objects metadata through Simple Query API. Response: \n%s", objectTypeTitle, stringifiedData);
            log.error(errorMsg);
            throw new RuntimeException(String.format("Internal error while requesting %s objects metadata through Simple Query API. See logs to get more information.", objectTypeTitle));
        }
    }

    /**
     * Parses bytes into a dom4j Document with external general entities, external parameter
     * entities and external DTD loading switched off. Any failure, including from setFeature, is
     * logged and rethrown as a RuntimeException.
     */
    private Document parseDocument(byte[] xmlDocument) {
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(xmlDocument);
            SAXReader reader = new SAXReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return reader.read(bais);
        } catch (Exception ex) {
            String errorMsg = String.format("Error while parsing xml document: %s", ex.getMessage());
            log.error(errorMsg, ex);
            throw new RuntimeException(errorMsg, ex);
        } finally {
            IOUtils.closeQuietly(bais);
        }
    }

    /**
     * Turns the queryResult document into one ProObject per matrix row. Each row's cells follow
     * the column order requested in the query, and elementsCount is the number of columns. Cells 4
     * and 5 hold references, while the rest are plain values read into elementValues by index.
     */
    private List<ProObject> parseResponse(
        Document document, RegistryType registryType, TrackedObjectType objectType, int elementsCount, String timezoneId
    ) {
        List<ProObject> proObjects = new ArrayList<>();

        // Only the first matrix element is read.
        List<Element> elements = SimpleQueryRequestUtils.selectElem(document, "/queryResult/matrix");
        if (elements.isEmpty()) {
            throw new RuntimeException("Response was obtained, but 'matrix' element didn't found.");
        }

        List<Element> rows = new ArrayList<>();
        // Non-element children are skipped so that row and cell positions count elements only.
        for (Object element : elements.get(0).elements()) {
            if (element instanceof Element) {
                rows.add((Element) element);
            }
        }
        for (Element row : rows) {
            // Both sets are created fresh for each row, so links never carry over between objects.
            Set<String> linkedObjects = new HashSet<>();
            Set<ESRepositoryObject> linkedObjectsToSynchronize = new HashSet<>();

            String readObjectParameters = null;
            String swcName = null;
            String swcVersionId = null;

            List<Element> cells = new ArrayList<>();
            for (Object cell : row.elements()) {
                if (cell instanceof Element) {
                    cells.add((Element) cell);
                }
            }
            // Slots 4 and 5 stay null because those cells are handled by the reference branches
            // below.
            String[] elementValues = new String[elementsCount];

            for (int i = 0; i < elementsCount; i++) {
                // Cell 4 is RA_XILINK: its vc element supplies the software component caption and
                // GUID, and the whole cell builds the read parameters.
                if (i == 4) {
                    List<Element> vcElementSearchResult = SimpleQueryRequestUtils.selectElem(cells.get(i), "./qref/ref/vc");
                    if (vcElementSearchResult.isEmpty()) {
                        throw new RuntimeException("Response was obtained, but 'vc' element didn't found.");
                    }

                    swcName = vcElementSearchResult.get(0).attributeValue("caption");
                    swcVersionId = vcElementSearchResult.get(0).attributeValue("swcGuid");
                    readObjectParameters = getRequestParameters(cells.get(i), registryType);
                } else if (i == 5) {
                    // Cell 5 is RA_LINK_LIST: each ref inside the array becomes one linked id; an
                    // empty array leaves both sets empty.
                    List<Element> refElements = SimpleQueryRequestUtils.selectElem(cells.get(i), "./array/ref");

                    for (Element refElement : refElements) {
                        Attribute swcGuidAttribute = refElement.element("vc").attribute("swcGuid");
                        Attribute oidAttribute = refElement.element("key").attribute("oid");
                        String linkedTrackedObjectExternalId = oidAttribute.getValue();
                        // The id combines the key's oid with the vc's swcGuid, or with null when
                        // the vc has no swcGuid.
                        linkedObjects.add(IrtUtils.joinIds(linkedTrackedObjectExternalId, swcGuidAttribute != null ? swcGuidAttribute.getValue() : null));

                        // Linked objects to synchronize are gathered for every repository row, but
                        // among directory rows only for ICO, receiver agreement and sender
                        // agreement rows.
                        if (RegistryType.REPOSITORY.equals(registryType) || TrackedObjectType.ICO.equals(objectType) || TrackedObjectType.RECEIVER_AGREEMENT.equals(objectType) || TrackedObjectType.SENDER_AGREEMENT.equals(objectType)) {
                            Attribute typeIdAttribute = refElement.element("key").attribute("typeID");

                            List<Element> nameAndNamespace = refElement.element("key").elements("elem");
                            // A typeID that maps to no TrackedObjectType gives null, which the
                            // check below rejects.
                            TrackedObjectType trackedObjectType = SimpleQueryRequestUtils.getObjectTypeByXiTypeId(typeIdAttribute.getValue());
                            // only repository objects with a non-blank name and namespace are collected for synchronization
                            if (nameAndNamespace.size() > 1 && trackedObjectType != null && RegistryType.REPOSITORY.equals(TrackedObjectType.getRegistryTypeByObjectType(trackedObjectType)) &&
                                StringUtils.isNotBlank(nameAndNamespace.get(0).getStringValue()) && StringUtils.isNotBlank(nameAndNamespace.get(1).getStringValue())) {
                                // Only the oid, type, name, namespace and software component GUID
                                // are known from the reference; every other field is null.
                                ESRepositoryObject esRepositoryObject = new ESRepositoryObject(
                                    oidAttribute.getValue(), null, SimpleQueryRequestUtils.getObjectTypeByXiTypeId(typeIdAttribute.getValue()),
                                    null, null, null, null, nameAndNamespace.get(0).getStringValue(), nameAndNamespace.get(1).getStringValue(),
                                    null, swcGuidAttribute != null ? swcGuidAttribute.getValue() : null, null, null
                                );
                                linkedObjectsToSynchronize.add(esRepositoryObject);
                            }
                        }
                    }
                } else {
                    // Plain cells hold a simple element whose first child element carries the
                    // value as its text.
                    Element simpleElement = cells.get(i).element("simple");
                    if (simpleElement == null) {
                        log.warn("Response was obtained, but 'simple' element didn't found in 'c' element.");
                        // A missing simple element is logged as a warning, and the column is left
                        // null.
                        elementValues[i] = null;
                    } else {
                        elementValues[i] = ((Element) simpleElement.elements().get(0)).getStringValue();
                    }
                }
            }

            Date lastChangeDate;
            try {
                // Cell 3 is MODIFYDATE in XML Schema dateTime form. A fresh DatatypeFactory is
                // obtained for each row.
                GregorianCalendar calendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(elementValues[3]).toGregorianCalendar();
                // The zone named by timezoneId is set on the calendar before getTime resolves the
                // instant. An id that TimeZone does not recognise gives GMT.
                calendar.setTimeZone(TimeZone.getTimeZone(timezoneId));
                lastChangeDate = calendar.getTime();
            } catch (DatatypeConfigurationException ex) {
                String errorMsg = String.format("Error occurred while parsing date value from xml document: %s", ex.getMessage());
                log.error(errorMsg, ex);
                throw new ProApiException(errorMsg, ex);
            }
            ProObject proObject;
            // Maps positional columns to constructor arguments. Index 0 is the object id, 1 the
            // version id and 2 the modifying user, and type-specific values start at index 6
            // except where noted.
            switch (objectType) {
                case PARTY:
                    // PARTY has 7 columns, so index 6 is its only type-specific value.
                    proObject = new PartyObject(elementValues[0], elementValues[1], objectType, lastChangeDate, elementValues[2], readObjectParameters, linkedObjects, elementValues[6]);
                    break;
                case COMPONENT:
                case SYSTEM:
                    // COMPONENT and SYSTEM share one class; only the service type condition in the
                    // query tells them apart.
                    proObject = new ComponentObject(elementValues[0], elementValues[1], objectType, lastChangeDate, elementValues[2], readObjectParameters, linkedObjects, elementValues[6], elementValues[7]);
                    break;
                case CHANNEL:
                    proObject = new ChannelObject(elementValues[0], elementValues[1], objectType, lastChangeDate, elementValues[2], readObjectParameters, linkedObjects, elementValues[6], elementValues[7], elementValues[8]);
                    break;
                case ICO:
                    proObject = new ICOObject(
                        elementValues[0], elementValues[1], objectType, lastChangeDate, elementValues[2], readObjectParameters, linkedObjects, elementValues[6], elementValues[7], elementValues[8], elementValues[9], elementValues[10], elementValues[11], linkedObjectsToSynchronize
                    );
                    break;
                case RECEIVER_DETERMINATION:
                    proObject = new ReceiverDeterminationObject(
                        elementValues[0], elementValues[1], objectType, lastChangeDate, elementValues[2], readObjectParameters, linkedObjects, elementValues[6], elementValues[7], elementValues[8], elementValues[9], elementValues[10], elementValues[11], linkedObjectsToSynchronize
                    );
                    break;
                case INTERFACE_DETERMINATION:
                    proObject = new InterfaceDeterminationObject(
                        elementValues[0], elementValues[1], objectType, lastChangeDate, elementValues[2], readObjectParameters, linkedObjects, elementValues[6], elementValues[7], elementValues[8], elementValues[9], elementValues[10], elementValues[11]
                    );
                    break;
                case SENDER_AGREEMENT:
                    // Sender agreements skip index 6 (FORAAE) and use 7 to 12.
                    proObject = new SAObject(elementValues[0], elementValues[1], objectType, lastChangeDate, elementValues[2], readObjectParameters, linkedObjects, elementValues[7], elementValues[8], elementValues[9], elementValues[10], elementValues[11], elementValues[12], linkedObjectsToSynchronize);
                    break;
                case RECEIVER_AGREEMENT:
                    proObject = new RAObject(
                        elementValues[0], elementValues[1], objectType, lastChangeDate, elementValues[2], readObjectParameters, linkedObjects, elementValues[6], elementValues[7], elementValues[8], elementValues[9], elementValues[10], elementValues[11], linkedObjectsToSynchronize
                    );
                    break;
                case SCENARIO:
                    proObject = new ScenarioObject(
                        elementValues[0], elementValues[1], objectType, lastChangeDate, elementValues[2], readObjectParameters, linkedObjects, elementValues[6], elementValues[7]
                    );
                    break;
                case PRO_IFLOW:
                    proObject = new IntegrationFlowObject(elementValues[0], elementValues[1], objectType, lastChangeDate, elementValues[2], readObjectParameters, linkedObjects, elementValues[6]);
                    break;
                case FOLDER:
                case CONTEXT_OBJECTS:
                case DATA_TYPE:
                case DATA_TYPE_ENCHANCEMENT:
                case EXTERNAL_DEFINITION:
                case FUNCTION_LIBRARY:
                case FUNCTION_MODULE:
                case IDOC:
                case IMPORTED_ARCHIVE:
                case MAPPING_TEMPLATE:
                case MESSAGE_MAPPING:
                case OPERATION:
                case ARCHIVE_PROGRAM:
                case OPERATION_MAPPING:
                case RFC_MESSAGE:
                case SERVICE_INTERFACE:
                    // Index 6 and 7 are the name and namespace columns, or FOLDERNAME and
                    // NAMESPACE for FOLDER. The software component name and GUID come from cell 4.
                    proObject = new ESRepositoryObject(
                        elementValues[0], elementValues[1], objectType, lastChangeDate, elementValues[2], readObjectParameters, linkedObjects, elementValues[6], elementValues[7], swcName, swcVersionId, null, linkedObjectsToSynchronize
                    );
                    break;
                case DIR_FOLDER:
                    // Passes FOLDERREF (7) and FOLDERNAME (8) and leaves out index 6 and NAMESPACE
                    // at 9.
                    proObject = new IntegrationDirectoryFolder(
                        elementValues[0], elementValues[1], objectType, lastChangeDate, elementValues[2], readObjectParameters, linkedObjects, elementValues[7], elementValues[8]
                    );
                    break;
                case EXTERNAL_MESSAGE:
                    // SUBNAME from index 8 is passed as a single-element list.
                    proObject = new ESRepositoryObject(
                        elementValues[0], elementValues[1], objectType, lastChangeDate, elementValues[2],
                        readObjectParameters, linkedObjects, elementValues[6], elementValues[7],
                        swcName, swcVersionId, Collections.singletonList(elementValues[8]), linkedObjectsToSynchronize
                    );
                    break;
                case MESSAGE_TYPE:
                    // XMLPAYLOADNS from index 8 is passed after the name and namespace.
                    proObject = new MessageTypeObject(
                        elementValues[0], elementValues[1], objectType, lastChangeDate, elementValues[2],
                        readObjectParameters, linkedObjects, elementValues[6], elementValues[7], elementValues[8],
                        swcName, swcVersionId, null, linkedObjectsToSynchronize
                    );
                    break;
                default:
                    // Types with no case here fail, even though query accepts them and sends a
                    // request for them.
                    throw new ProApiException("Unexpected object type: " + objectType);
            }

            proObjects.add(proObject);
        }

        return proObjects;
    }

    /**
     * Builds the read query string for one object from the RA_XILINK cell. For example, key elems
     * "A" and "urn:x" join to "A|urn:x", encode to "A%7Curn%3Ax", and give
     * method=PLAIN&TYPE=<typeID>&KEY=A%7Curn%3Ax&VC=DIR&UC=false&release=7.0 for a directory
     * object.
     */
    private String getRequestParameters(Element element, RegistryType registryType) {
        // parseResponse already checked this path, but it is checked again here because this
        // method stands alone.
        List<Element> vcElements = SimpleQueryRequestUtils.selectElem(element, "./qref/ref/vc");
        if (vcElements.isEmpty()) {
            throw new RuntimeException("Response was obtained, but 'vc' element didn't found.");
        }

        List<Element> keyElements = SimpleQueryRequestUtils.selectElem(element, "./qref/ref/key");
        if (keyElements.isEmpty()) {
            throw new RuntimeException("Response was obtained, but 'key' element didn't found.");
        }

        Element vcElement = vcElements.get(0);
        Element keyElement = keyElements.get(0);

        // Only element children count as key parts; at least one is required.
        List<Element> elements = new ArrayList<>();
        for (Object elem : keyElement.elements()) {
            if (elem instanceof Element) {
                elements.add((Element) elem);
            }
        }
        if (elements.isEmpty()) {
            throw new RuntimeException("Response was obtained, but 'elem' elements didn't found.");
        }

        List<String> keyParams = new ArrayList<>();
        for (Element elem : elements) {
            keyParams.add(elem.getStringValue());
        }
        // Key parts are joined with a pipe in document order, so their order decides the KEY
        // value.
        String key = StringUtils.join(keyParams, "|");
        String encoding = "UTF-8";
        try {
            // URL-encoding turns the pipe and other reserved characters into percent escapes so
            // the key fits in one query parameter.
            key = URLEncoder.encode(key, encoding);
        } catch (UnsupportedEncodingException ex) {
            // If the encoding were not supported, the error is only logged and the unencoded key
            // is used.
            log.error(String.format("Exception during encoding string %s with encoding %s", key, encoding), ex);
        }

        // Directory objects need only the type and key. Repository objects also carry the vc's
        // swcGuid and sp attributes; a missing attribute is formatted as the text "null".
        return registryType.equals(RegistryType.INTEGRATION_DIRECTORY) ?
            String.format(
                DIR_REQUEST_PARAMETERS_TEMPLATE,
                keyElement.attributeValue("typeID"),
                key
            ) :
                String.format(
                    ESR_REQUEST_PARAMETERS_TEMPLATE,
                    keyElement.attributeValue("typeID"),
                    key,
                    vcElement.attributeValue("swcGuid"),
                    vcElement.attributeValue("sp")
                );
    }
    //endregion
}
