/*
 * Turns the DynamicConfiguration records of a SOAP envelope, or a list of configuration items,
 * into one compact string. On the envelope path, the XML is first read into nested maps only to
 * check that Header holds a non-empty DynamicConfiguration. The records are then cut out of the
 * raw text and parsed as a list of maps. Both entry points drop reserved names in the fixed
 * namespace, key each remaining entry by name and namespace, and pass the map to a shared encoder.
 * The result is null when no entry remains.
 */
package com.garravan.irt.pro.integration.util;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicConfigurationUtils {

    private static final Logger log = LoggerFactory.getLogger(DynamicConfigurationUtils.class);

    /**
     * Shared Jackson XML mapper used by every parse here. An element's attributes become map
     * entries and its text sits under the empty-string key, which is how the loops below read
     * values.
     */
    private static final XmlMapper xmlMapper = new XmlMapper();

    /**
     * Property names that both parse methods drop when the namespace is the fixed one. Names
     * outside that filter, such as Stage here, pass through.
     */
    public static final String STAGE_PARAMETER_NAME = "Stage";
    public static final String MODE_PARAMETER_NAME = "Mode";
    public static final String STOPMESSAGE_PARAMETER_NAME = "StopMessage";
    public static final String START_DATE_MILIS_PARAMETER_NAME = "StartDateMilis";
    public static final String TEST_SYSTEM_ID_PARAMETER_NAME = "TestSystemId";
    public static final String FIRST_STAGE_MESSAGE_ID_PARAMETER_NAME = "FirstStageMsgId";
    public static final String SAVE_KEY_PARAMETER_NAME = "Save";
    public static final String OBJECT_TYPE_PARAMETER_NAME = "ObjectType";
    public static final String INBOUND_ID_PARAMETER_NAME = "InboundID";
    public static final String TESTCASE_PROCESSING_TYPE_PARAMETER_NAME = "TestCaseProcessingType";
    public static final String TESTRUN_ID_PARAMETER_NAME = "TestrunID";
    public static final String MESSAGE_ID_PARAMETER_NAME = "MessageID";
    public static final String JMS_USERNAME_PARAMETER_NAME = "Username";
    public static final String JMS_PASSWORD_PARAMETER_NAME = "Password";

    public static final String CONTENT_TYPE_PARAMETER_NAME = "ContentType";

    /**
     * Encoding markers. Entries are joined with ';', a key is name + '#endKN#' + namespace, and a
     * key is joined to its value with '#endK#'. For example, name A, namespace urn:x and value 1
     * give 'A#endKN#urn:x#endK#1'.
     */
    public static final String DYNAMIC_PROPERTY_SEPARATOR = ";";
    public static final String DYNAMIC_PROPERTY_KEY_SEPARATOR = "#endKN#";
    public static final String DYNAMIC_PROPERTY_KEY_VALUE_SEPARATOR = "#endK#";

    /**
     * The envelope map is used only as a gate. The records come from
     * retrieveDynamicConfigurationList, which reparses the raw string, so a failure there yields
     * an empty list and a null result rather than an exception.
     */
    public static String parseDynamicConfigurations(String soapEnvelopString) throws IOException {
        Map<String, Map<String, Map<String, Map<String, Object>>>> soapEnvelop = xmlMapper.readValue(soapEnvelopString, Map.class);
        Map<String, Map<String, Object>> dynamicConfigurations = soapEnvelop.get("Header").get("DynamicConfiguration");
        // MapUtils.isEmpty also covers a missing DynamicConfiguration element, where get returns
        // null.
        if (MapUtils.isEmpty(dynamicConfigurations)) {
            return null;
        }
        List<Map<String, String>> dynamicConfigurationList = retrieveDynamicConfigurationList(soapEnvelopString);
        Map<String, String> dynamicProperties = new HashMap<>();
        for (Map<String, String> record : dynamicConfigurationList) {
            String propertyNamespace = record.get("namespace");
            String propertyName = record.get("name");
            // The record's value is its element text, read from the empty-string key. The
            // namespace and name come from the record's attributes.
            String propertyValue = record.get("");
            // A reserved name is skipped only in the fixed namespace; the same name in any other
            // namespace is kept. The match is case-sensitive, which is why both TestrunID and
            // TestRunId are listed.
            if (propertyNamespace.equals("http://garravan.com/irt/")
                    && (propertyName.equals(SAVE_KEY_PARAMETER_NAME)
                    || propertyName.equals(TEST_SYSTEM_ID_PARAMETER_NAME)
                    || propertyName.equals(MODE_PARAMETER_NAME)
                    || propertyName.equals(INBOUND_ID_PARAMETER_NAME)
                    || propertyName.equals(TESTRUN_ID_PARAMETER_NAME)
                    || propertyName.equals(MESSAGE_ID_PARAMETER_NAME)
                    || propertyName.equals(START_DATE_MILIS_PARAMETER_NAME)
                    || propertyName.equals(OBJECT_TYPE_PARAMETER_NAME)
                    || propertyName.equals(JMS_USERNAME_PARAMETER_NAME)
                    || propertyName.equals(JMS_PASSWORD_PARAMETER_NAME)
                    || propertyName.equals(STOPMESSAGE_PARAMETER_NAME)
                    || propertyName.equals(FIRST_STAGE_MESSAGE_ID_PARAMETER_NAME)
                    || propertyName.equals(TESTCASE_PROCESSING_TYPE_PARAMETER_NAME)
                    || propertyName.equals(CONTENT_TYPE_PARAMETER_NAME)
                    || propertyName.equals("UseExpectedThirdStageMessage")
                    || propertyName.equals("InboundMessageId")
                    || propertyName.equals("TestRunId"))) {
                continue;
            }
            // Joining name and namespace keeps equal names from different namespaces apart. A
            // repeated name and namespace pair keeps the last value, and a null or empty value is
            // stored as an empty string.
            dynamicProperties.put(propertyName + DYNAMIC_PROPERTY_KEY_SEPARATOR + propertyNamespace, StringUtils.defaultIfEmpty(propertyValue, ""));
        }
        return compressDynamicConfiguration(dynamicProperties);
    }

    /**
     * Applies the same filter and key scheme as the envelope method, but to items that are already
     * built. There is no early return here, so a null or empty list reaches the encoder and yields
     * null.
     */
    public static String parseDynamicConfigurationsForOldSystem(List<DynamicConfigurationItem> dynamicConfigurations) {
        Map<String, String> dynamicProperties = new HashMap<>();
        if (dynamicConfigurations != null) {
            for (DynamicConfigurationItem dynamicConfigurationItem : dynamicConfigurations) {
                String propertyNamespace = dynamicConfigurationItem.getNamespace();
                String propertyName = dynamicConfigurationItem.getName();
                String propertyValue = dynamicConfigurationItem.getValue();
                if (propertyNamespace.equals("http://garravan.com/irt/")
                        && (propertyName.equals(SAVE_KEY_PARAMETER_NAME)
                        || propertyName.equals(TEST_SYSTEM_ID_PARAMETER_NAME)
                        || propertyName.equals(MODE_PARAMETER_NAME)
                        || propertyName.equals(INBOUND_ID_PARAMETER_NAME)
                        || propertyName.equals(TESTRUN_ID_PARAMETER_NAME)
                        || propertyName.equals(MESSAGE_ID_PARAMETER_NAME)
                        || propertyName.equals(START_DATE_MILIS_PARAMETER_NAME)
                        || propertyName.equals(OBJECT_TYPE_PARAMETER_NAME)
                        || propertyName.equals(JMS_USERNAME_PARAMETER_NAME)
                        || propertyName.equals(JMS_PASSWORD_PARAMETER_NAME)
                        || propertyName.equals(STOPMESSAGE_PARAMETER_NAME)
                        || propertyName.equals(FIRST_STAGE_MESSAGE_ID_PARAMETER_NAME)
                        || propertyName.equals(TESTCASE_PROCESSING_TYPE_PARAMETER_NAME)
                        || propertyName.equals(CONTENT_TYPE_PARAMETER_NAME)
                        || propertyName.equals("UseExpectedThirdStageMessage")
                        || propertyName.equals("InboundMessageId")
                        || propertyName.equals("TestRunId"))) {
                    continue;
                }
                dynamicProperties.put(propertyName + DYNAMIC_PROPERTY_KEY_SEPARATOR + propertyNamespace, StringUtils.defaultIfEmpty(propertyValue, ""));
            }
        }
        return compressDynamicConfiguration(dynamicProperties);
    }

    /**
     * Isolates the block by rewriting text before parsing. Opening and closing tags whose name
     * contains DynamicConfiguration, with any prefix or attributes, become plain tags. The span up
     * to the first closing tag is cut out, and prefixed Record tags are renamed record. Any
     * exception, including a missing block where indexOf gives -1 to substring, is logged and
     * returns an empty list.
     */
    public static List<Map<String, String>> retrieveDynamicConfigurationList(String soapEnvelopString) {
        try {
            // A lone tag such as <ns:DynamicConfiguration a="1"> becomes <DynamicConfiguration>,
            // so the later indexOf can find a fixed string.
            String dynamicConfigurationString = soapEnvelopString.replaceAll("<[^/]*DynamicConfiguration.*?>", "<DynamicConfiguration>");
            dynamicConfigurationString = dynamicConfigurationString.replaceAll("</[^>]*DynamicConfiguration.*?>", "</DynamicConfiguration>");
            // Only the first block is used. Substring stops before the closing tag, so the tag is
            // appended back to keep the fragment well-formed.
            dynamicConfigurationString = dynamicConfigurationString.substring(
                dynamicConfigurationString.indexOf("<DynamicConfiguration"),
                dynamicConfigurationString.indexOf("</DynamicConfiguration>")
            ) + "</DynamicConfiguration>";
            // [^/>] keeps the match inside a single tag, so '<ns:Record a="x"' becomes '<record
            // a="x"' and the attributes stay.
            dynamicConfigurationString = dynamicConfigurationString.replaceAll("<[^/>]*Record", "<record");
            dynamicConfigurationString = dynamicConfigurationString.replaceAll("</[^>]*Record", "</record");
            // Each record element becomes one map of its attributes plus its text, which the
            // callers read by key.
            return xmlMapper.readValue(dynamicConfigurationString, List.class);
        } catch (Exception e) {
            log.error("Error occurred while trying to retrieve DynamicConfiguration: ", e);
            return new ArrayList<>();
        }
    }

    /**
     * Writes key, '#endK#', value and ';' for each entry in HashMap iteration order, so the order
     * of entries in the result is not fixed. The last character, the trailing ';', is removed. An
     * empty map gives null rather than an empty string.
     */
    private static String compressDynamicConfiguration(Map<String, String> dynamicProperties) {
        StringBuilder compressedResultBuilder = new StringBuilder();
        for (Map.Entry<String, String> property : dynamicProperties.entrySet()) {
            compressedResultBuilder
                    .append(property.getKey())
                    .append(DYNAMIC_PROPERTY_KEY_VALUE_SEPARATOR)
                    .append(property.getValue())
                    .append(DYNAMIC_PROPERTY_SEPARATOR);
        }
        if (compressedResultBuilder.length() > 0) {
            return compressedResultBuilder.substring(0, compressedResultBuilder.length() - 1);
        }
        return null;
    }
}
