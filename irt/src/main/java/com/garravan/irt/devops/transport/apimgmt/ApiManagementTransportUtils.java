/*
 * Derives target ids and display names for API management objects moved into a landscape, and
 * converts a TargetEndPoint XML document to and from a flat string map with keys such as
 * "targetEndpoint.url" and "targetEndpoint.properties[name]". parseTargetEndPointProperties reads
 * the XML bytes into that map. updateTargetEndPointProperties takes an edited map and applies it
 * to a fresh parse of the same bytes: first the four fixed fields, then matching property values,
 * then empty values become null, elements are reordered and the XML is written out again. Parsing
 * and writing share XML_MAPPER. The naming methods delegate to the landscape's common object name
 * mapping rules.
 */
package com.garravan.irt.devops.transport.apimgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.ObjectMapperUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiManagementTransportUtils {

    private static final Logger log = LoggerFactory.getLogger(ApiManagementTransportUtils.class);

    /**
     * Keys in the Jackson-parsed map: the "properties" element holds "property", which is a single
     * map or a list of maps, each with "name" and "value" entries.
     */
    private static final String PROPERTIES = "properties";
    private static final String PROPERTY = "property";
    private static final String VALUE = "value";

    /**
     * Each pair links a flat key used in the property map to the top-level XML element it reads
     * from and writes to.
     */
    private static final String TARGET_ENDPOINT_URL = "targetEndpoint.url";
    private static final String URL = "url";
    private static final String TARGET_ENDPOINT_TARGET_API_PROXY_NAME = "targetEndpoint.targetAPIProxyName";
    private static final String TARGET_API_PROXY_NAME = "targetAPIProxyName";
    private static final String TARGET_ENDPOINT_PROVIDER_ID = "targetEndpoint.provider_id";
    private static final String PROVIDER_ID = "provider_id";
    private static final String TARGET_ENDPOINT_RELATIVE_PATH = "targetEndpoint.relativePath";
    private static final String RELATIVE_PATH = "relativePath";

    /**
     * Shared by parsing and writing so that both directions use the same XML mapper configuration.
     */
    private static final ObjectMapper XML_MAPPER = ObjectMapperUtils.getXmlObjectMapperWithLf4SpacesIndenter();

    /**
     * Not instantiable; every member used from outside is static.
     */
    private ApiManagementTransportUtils() {

    }

    /**
     * When versioned is false the rules receive a null version, so a stored version is ignored;
     * for example, versioned true with version "2" passes "2", versioned false passes null. The
     * landscape item is passed to the rules only when the landscape is not binary.
     */
    public static String createNewApiManagementObjectId(
        String apiManagementObjectName,
        LandscapeItem landscapeItem,
        TrackedObjectType objectType,
        Landscape landscape,
        boolean versioned,
        String version
    ) {
        ParameterMappingRules parameterMappingRules = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();
        String versionIfVersionedFlagIsTrue = versioned ? version : null;
        if (landscape.isBinary()) {
            return parameterMappingRules.getTargetTechnicalName(
                apiManagementObjectName,
                versionIfVersionedFlagIsTrue,
                objectType
            );
        } else {
            return parameterMappingRules.getTargetTechnicalName(
                apiManagementObjectName,
                versionIfVersionedFlagIsTrue,
                objectType,
                landscapeItem
            );
        }
    }

    /**
     * The displayed name is derived from the title, falling back to the id when the title is null;
     * for example, title null and id "Orders" maps "Orders". As with ids, the landscape item is
     * passed to the rules only for non-binary landscapes.
     */
    public static String createNewApiProxyName(
        String apiProxyId,
        String apiProxyTitle,
        LandscapeItem landscapeItem,
        TrackedObjectType objectType,
        Landscape landscape
    ) {
        if (landscape.isBinary()) {
            return landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules().getTargetDisplayedName(
                apiProxyTitle != null ? apiProxyTitle : apiProxyId,
                objectType
            );
        } else {
            return landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules().getTargetDisplayedName(
                apiProxyTitle != null ? apiProxyTitle : apiProxyId,
                objectType,
                landscapeItem
            );
        }
    }

    /**
     * Builds both target values for one source object: the id always comes from the technical-name
     * rules, while the name depends on the object type.
     */
    public static ApiManagementObjectIdAndName getNewApiManagementObjectIdAndName(
        TrackedObject sourceTrackedObject,
        Landscape landscape,
        LandscapeItem landscapeItem
    ) {
        TrackedObject.AdditionalData sourceTrackedObjectDeserializedAdditionalData = sourceTrackedObject.getDeserializedAdditionalData();
        // The source object's name is its current id and is the input to both mappings.
        String oldApiManagementObjectId = sourceTrackedObject.getName();
        String newApiManagementObjectId = ApiManagementTransportUtils.createNewApiManagementObjectId(
            oldApiManagementObjectId,
            landscapeItem,
            sourceTrackedObject.getObjectType(),
            landscape,
            sourceTrackedObject.getDeserializedAdditionalData().isVersioned(),
            sourceTrackedObject.getVersion()
        );
        String newApiManagementObjectName;
        // Only API proxies get a separate display name derived from their title.
        if (TrackedObjectType.API_PROXY.equals(sourceTrackedObject.getObjectType())) {
            newApiManagementObjectName = ApiManagementTransportUtils.createNewApiProxyName(
                oldApiManagementObjectId,
                sourceTrackedObjectDeserializedAdditionalData.getApiProxyTitle(),
                landscapeItem,
                sourceTrackedObject.getObjectType(),
                landscape
            );
        } else {
            // For every other type the display name is simply the new id.
            newApiManagementObjectName = newApiManagementObjectId;
        }
        return new ApiManagementObjectIdAndName(newApiManagementObjectId, newApiManagementObjectName);
    }

    /**
     * Collects names that start with the given prefix; the set keeps one copy when several tracked
     * objects share a name.
     */
    public static Set<String> getNamesOfVirtualObjects(Collection<TrackedObject> trackedObjects, String virtualObjectPrefix) {
        Set<String> namesOfVirtualObjects = new HashSet<>();
        for (TrackedObject trackedObject: trackedObjects) {
            if (trackedObject.getName().startsWith(virtualObjectPrefix)) {
                namesOfVirtualObjects.add(trackedObject.getName());
            }
        }
        return namesOfVirtualObjects;
    }

    /**
     * The result holds the four fixed keys, set to "" when the element is absent, plus one key per
     * property element. Parse errors are logged and rethrown as ApplicationException.
     */
    public static Map<String, String> parseTargetEndPointProperties(byte[] xmlFile) {
        try {
            Map<String, String> targetEndPointProperties = new HashMap<>();
            // The root element is not a key; its child elements become the top-level entries.
            Map<String, Object> targetEndPoint = XML_MAPPER.readValue(xmlFile, Map.class);

            addTargetEndpointParameter(targetEndPointProperties, targetEndPoint, URL, TARGET_ENDPOINT_URL);
            addTargetEndpointParameter(targetEndPointProperties, targetEndPoint, TARGET_API_PROXY_NAME, TARGET_ENDPOINT_TARGET_API_PROXY_NAME);
            addTargetEndpointParameter(targetEndPointProperties, targetEndPoint, PROVIDER_ID, TARGET_ENDPOINT_PROVIDER_ID);
            addTargetEndpointParameter(targetEndPointProperties, targetEndPoint, RELATIVE_PATH, TARGET_ENDPOINT_RELATIVE_PATH);
            // Properties are added after the fixed keys, so a property key can never collide with
            // them because of the "properties[...]" form.
            addProperties(targetEndPointProperties, targetEndPoint);

            return targetEndPointProperties;
        } catch (IOException ex) {
            log.error("Couldn't parse api target endpoint file " + ex.getMessage(), ex);
            throw new ApplicationException("Couldn't parse api target endpoint file " + ex.getMessage(), ex);
        }
    }

    /**
     * The original bytes are parsed again so that elements the map does not cover, such as name or
     * isDefault, survive the round trip. Update must run before sorting because sorting builds a
     * new map.
     */
    public static byte[] updateTargetEndPointProperties(byte[] xmlFile, Map<String, String> targetEndPointProperties) {
        try {
            Map<String, Object> targetEndPoint = XML_MAPPER.readValue(xmlFile, Map.class);

            updateTargetEndPoint(targetEndPoint, targetEndPointProperties);
            targetEndPoint = sortTargetEndPointElements(targetEndPoint);

            // Output is encoded as UTF-8, the same charset used when reading the old file for its
            // declaration.
            String newXmlFile = writeTargetEndPointPropertiesToFile(xmlFile, targetEndPoint);
            return newXmlFile.getBytes(StandardCharsets.UTF_8);
        } catch (IOException ex) {
            log.error("Couldn't update api target endpoint file " + ex.getMessage(), ex);
            throw new ApplicationException("Couldn't update api target endpoint file " + ex.getMessage(), ex);
        }
    }

    /**
     * The parsed map has lost the root element and the XML declaration, so both are restored here:
     * the root name is set on the writer and the declaration text is copied from the old file.
     */
    private static String writeTargetEndPointPropertiesToFile(byte[] oldXmlFile, Map<String, Object> targetEndPoint) throws IOException {
        String xmlFileStr = new String(oldXmlFile, StandardCharsets.UTF_8);
        // keep the original XML declaration, if there was one
        Pattern xmlDeclarationPattern = Pattern.compile("<\\?xml.+\\?>");
        Matcher matcher = xmlDeclarationPattern.matcher(xmlFileStr);
        String newXmlFile;
        if (matcher.find()) {
            // The copied declaration is followed by the platform line separator before the
            // serialized body.
            newXmlFile = matcher.group() + System.lineSeparator();
        } else {
            newXmlFile = "";
        }
        newXmlFile += XML_MAPPER
            .writerWithDefaultPrettyPrinter()
            .withRootName("TargetEndPoint")
            .writeValueAsString(targetEndPoint);

        return newXmlFile;
    }

    /**
     * Works on a copy so the caller's map is not changed by the removals below. Each fixed field
     * is consumed and removed, leaving only property keys for updateProperties.
     */
    private static void updateTargetEndPoint(Map<String, Object> targetEndPoint, Map<String, String> targetEndPointProperties) {
        Map<String, String> localTargetEndPointProperties = new HashMap<>(targetEndPointProperties);

        updateTargetEndpointUrlAndDeleteItFromMap(localTargetEndPointProperties, targetEndPoint);
        updateTargetEndpointTargetAPIProxyNameAndDeleteItFromMap(localTargetEndPointProperties, targetEndPoint);
        updateTargetEndpointProviderIdAndDeleteItFromMap(localTargetEndPointProperties, targetEndPoint);
        updateTargetEndpointRelativePathAndDeleteItFromMap(localTargetEndPointProperties, targetEndPoint);

        updateProperties(localTargetEndPointProperties, targetEndPoint);

        // Empty elements are parsed as "", and these are turned into null before writing. Putting
        // a new value under an existing key does not add entries, so the loop keeps iterating over
        // the same keys.
        for (Map.Entry<String, Object> targetEndPointEntry: targetEndPoint.entrySet()) {
            if ("".equals(targetEndPointEntry.getValue())) {
                targetEndPoint.put(targetEndPointEntry.getKey(), null);
            }
        }

    }

    /**
     * Returns a new insertion-ordered map: the listed elements first, in list order, then all
     * remaining elements in their existing order. For example, keys relativePath, description, url
     * come out as url, relativePath, description.
     */
    private static Map<String, Object> sortTargetEndPointElements(Map<String, Object> targetEndPoint) {
        Map<String, Object> sortedTargetEndPoint = new LinkedHashMap<>();

        List<String> elementNames = Arrays.asList("name", "url", "provider_id", "additionalAPIProviders", "targetAPIProxyName", "isDefault", "relativePath");

        for (String elementName: elementNames) {
            if (targetEndPoint.containsKey(elementName)) {
                sortedTargetEndPoint.put(elementName, targetEndPoint.get(elementName));
            }
        }

        for (Map.Entry<String, Object> element: targetEndPoint.entrySet()) {
            String elementName = element.getKey();
            if (!sortedTargetEndPoint.containsKey(elementName)) {
                sortedTargetEndPoint.put(elementName, element.getValue());
            }
        }

        return sortedTargetEndPoint;
    }

    /**
     * Returns the property maps themselves, not copies, so changes made by updateProperties land
     * directly in targetEndPoint. One property element parses as a Map, several as a List; both
     * cases are handled.
     */
    private static List<Map<String, String>> getProperties(Map<String, Object> targetEndPoint) {
        log.trace("target endpoint: {}", targetEndPoint);
        List<Map<String, String>> properties = new ArrayList<>();
        // An empty properties element parses as "", so that value is rejected before the cast to
        // Map.
        if (targetEndPoint.containsKey(PROPERTIES) && !"".equals(targetEndPoint.get(PROPERTIES)) && targetEndPoint.get(PROPERTIES) != null && ((Map) targetEndPoint.get(PROPERTIES)).get(PROPERTY) != null) {
            Object propertiesContainer = ((Map) targetEndPoint.get(PROPERTIES)).get(PROPERTY);

            if (propertiesContainer instanceof List) {
                properties.addAll((List<Map<String, String>>) propertiesContainer);
            } else if (propertiesContainer instanceof Map) {
                properties.add((Map<String, String>) propertiesContainer);
            }
            // An absent, empty or null properties element yields an empty list rather than null.
            return properties;
        } else {
            return properties;
        }
    }


    private static void addTargetEndpointParameter(
        Map<String, String> targetEndPointProperties,
        Map<String, Object> targetEndPoint,
        String apiProxyParameterName,
        String parameterName) {
        // A missing element is stored as ""; an element that is present is cast to String, and a
        // null value is stored as null.
        targetEndPointProperties.put(parameterName, targetEndPoint.containsKey(apiProxyParameterName) ? (String) targetEndPoint.get(apiProxyParameterName) : "");
    }

    private static void addProperties(Map<String, String> targetEndPointProperties, Map<String, Object> targetEndPoint) {
        List<Map<String, String>> properties = getProperties(targetEndPoint);
        for (Map<String, String> property: properties) {
            // For example, a property named "timeout" with value "30" is stored as
            // "targetEndpoint.properties[timeout]" mapped to "30".
            targetEndPointProperties.put(String.format("targetEndpoint.properties[%s]", property.get("name")), property.get(VALUE));
        }
    }

    /**
     * A blank or missing url removes the element entirely; the key is then dropped from the
     * working copy.
     */
    private static void updateTargetEndpointUrlAndDeleteItFromMap(Map<String, String> targetEndPointProperties, Map<String, Object> targetEndPoint) {
        if (StringUtils.isNotBlank(targetEndPointProperties.get(TARGET_ENDPOINT_URL))) {
            targetEndPoint.put(URL, targetEndPointProperties.get(TARGET_ENDPOINT_URL));
        } else {
            targetEndPoint.remove(URL);
        }
        targetEndPointProperties.remove(TARGET_ENDPOINT_URL);
    }

    /**
     * Same pattern as the url: a blank value removes the targetAPIProxyName element.
     */
    private static void updateTargetEndpointTargetAPIProxyNameAndDeleteItFromMap(Map<String, String> targetEndPointProperties, Map<String, Object> targetEndPoint) {
        if (StringUtils.isNotBlank(targetEndPointProperties.get(TARGET_ENDPOINT_TARGET_API_PROXY_NAME))) {
            targetEndPoint.put(TARGET_API_PROXY_NAME, targetEndPointProperties.get(TARGET_ENDPOINT_TARGET_API_PROXY_NAME));
        } else {
            targetEndPoint.remove(TARGET_API_PROXY_NAME);
        }
        targetEndPointProperties.remove(TARGET_ENDPOINT_TARGET_API_PROXY_NAME);
    }

    /**
     * Unlike the other fixed fields, a blank provider id is not removed but written as "NONE", so
     * the element is always present after an update.
     */
    private static void updateTargetEndpointProviderIdAndDeleteItFromMap(Map<String, String> targetEndPointProperties, Map<String, Object> targetEndPoint) {
        if (StringUtils.isNotBlank(targetEndPointProperties.get(TARGET_ENDPOINT_PROVIDER_ID))) {
            targetEndPoint.put(PROVIDER_ID, targetEndPointProperties.get(TARGET_ENDPOINT_PROVIDER_ID));
        } else {
            targetEndPoint.put(PROVIDER_ID, "NONE");
        }
        targetEndPointProperties.remove(TARGET_ENDPOINT_PROVIDER_ID);
    }

    /**
     * A blank relative path removes the relativePath element.
     */
    private static void updateTargetEndpointRelativePathAndDeleteItFromMap(Map<String, String> targetEndPointProperties, Map<String, Object> targetEndPoint) {
        if (StringUtils.isNotBlank(targetEndPointProperties.get(TARGET_ENDPOINT_RELATIVE_PATH))) {
            targetEndPoint.put(RELATIVE_PATH, targetEndPointProperties.get(TARGET_ENDPOINT_RELATIVE_PATH));
        } else {
            targetEndPoint.remove(RELATIVE_PATH);
        }
        targetEndPointProperties.remove(TARGET_ENDPOINT_RELATIVE_PATH);
    }

    /**
     * Only existing properties are updated; a key naming a property absent from the XML is
     * ignored, and no new property is created. Keys not in the "targetEndpoint.properties[...]"
     * form are skipped.
     */
    private static void updateProperties(Map<String, String> targetEndPointProperties, Map<String, Object> targetEndPoint) {
        List<Map<String, String>> properties = getProperties(targetEndPoint);

        // The greedy group runs to the last "]", so "targetEndpoint.properties[a]b]" yields the
        // name "a]b".
        String propertyNameTemplate = "targetEndpoint\\.properties\\[(.+)\\]";
        Pattern pattern = Pattern.compile(propertyNameTemplate);

        for (Map.Entry<String, String> targetEndPointProperty: targetEndPointProperties.entrySet()) {
            Matcher matcher = pattern.matcher(targetEndPointProperty.getKey());
            String name = matcher.find() ? matcher.group(1) : null;
            if (name == null) {
                continue;
            }

            for (Map<String, String> property: properties) {
                // Property maps without a name entry are skipped, and only the first property with
                // a matching name gets the new value.
                if (property.containsKey("name") && property.get("name").equals(name)) {
                    property.put(VALUE, targetEndPointProperty.getValue());
                    break;
                }
            }

        }
    }

    /**
     * Mutable holder pairing the mapped target id with the target display name.
     */
    public static class ApiManagementObjectIdAndName {

        private String apiManagementObjectId;
        private String apiManagementObjectName;

        public String getApiManagementObjectId() {
            return apiManagementObjectId;
        }

        public String getApiManagementObjectName() {
            return apiManagementObjectName;
        }

        public void setApiManagementObjectId(String apiManagementObjectId) {
            this.apiManagementObjectId = apiManagementObjectId;
        }

        public void setApiManagementObjectName(String apiManagementObjectName) {
            this.apiManagementObjectName = apiManagementObjectName;
        }

        public ApiManagementObjectIdAndName(String apiManagementObjectId, String apiManagementObjectName) {
            this.apiManagementObjectId = apiManagementObjectId;
            this.apiManagementObjectName = apiManagementObjectName;
        }
    }
}
