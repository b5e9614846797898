/*
 * Turns a message mapping XML payload into an ordered map from each target path to a readable,
 * indented text describing how that target is computed. getTransformationBlock finds the first
 * transformation block, either in the XML itself or inside a Base64 and possibly zipped blob under
 * content/XiTrafo/MetaData/blob, and wraps it in a root element so Jackson can read it into nested
 * maps. getBrickBlocks turns that into a list of bricks, and parseBrickBlocks renders each one by
 * recursing through parseArgumentBrickElement, parseSrcType and parseFuncType, indenting two
 * spaces per nesting level. Output is built in a StringBuilder passed down the calls, and the only
 * static state is the shared mapper.
 */
package com.garravan.irt.changetracking.report;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.garravan.commons.ZipUtils;
import com.garravan.irt.common.exception.ApplicationException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageMappingParser {

    private static final Logger log = LoggerFactory.getLogger(MessageMappingParser.class);

    private static final String TRANSFORMATION_ELEMENT = "transformation";
    private static final String BRICK_ELEMENT = "brick";
    private static final String OBJECT_UID_ELEMENT = "object_uid";
    private static final String BINDINGS_ELEMENT = "bindings";
    private static final String PARAM_ELEMENT = "param";
    private static final String PROPERTIES_ELEMENT = "properties";
    private static final String PROPERTY_ELEMENT = "property";
    private static final String VALUE_ELEMENT = "value";
    private static final String ARG_ELEMENT = "arg";
    private static final String NAME_ELEMENT = "name";

    /**
     * Reads XML into untyped nested maps, where a repeated element becomes a List and a single one
     * a Map, which is why most methods below check for both shapes.
     */
    private static final ObjectMapper XML_MAPPER = new XmlMapper();

    private MessageMappingParser() {
    }

    /**
     * A null payload gives an empty map, and entries keep brick order. An IOException logs the
     * whole payload and is rethrown as ApplicationException, while the IllegalArgumentException
     * from getTransformationBlock is not caught here.
     */
    public static Map<String, String> parseMessageMappingTransformations(byte[] internalPayload) {
        if (internalPayload == null) {
            return new LinkedHashMap<>();
        }
        try {
            // The root wrapper makes transformation a top-level key, and "<root/>" reads as an
            // empty map, which getBrickBlocks treats as having no bricks.
            Map<String, Object> transformationElements = XML_MAPPER.readValue(
                getTransformationBlock(internalPayload),
                Map.class
            );
            List<Map<String, Object>> bricks = getBrickBlocks(transformationElements);
            return parseBrickBlocks(bricks);
        } catch (IOException ex) {
            log.error(String.format("Cannot parse message mapping: %s %n File:%n %s", ex, new String(internalPayload, StandardCharsets.UTF_8)));
            throw new ApplicationException("Cannot parse message mapping: ", ex);
        }
    }

    /**
     * Tries the raw XML first and then the decoded blob, returning "<root/>" when either holds a
     * self-closing transformation tag.
     */
    @SuppressWarnings("unchecked")
    private static String getTransformationBlock(byte[] internalPayload) throws IOException {
        String xmlFile = new String(internalPayload, StandardCharsets.UTF_8);

        // Checked before the regex because the pattern only matches an explicit closing tag.
        String emptyTag = "<transformation/>";
        if (xmlFile.contains(emptyTag)) {
            return "<root/>";
        }
        // The lazy [\s\S]*? matches across line breaks and stops at the first closing tag, so only
        // the first transformation block is kept.
        Pattern pattern = Pattern.compile("<transformation>[\\s\\S]*?</transformation>");
        Matcher matcher = pattern.matcher(xmlFile);
        if (matcher.find()) {
            return String.format("<root>%s</root>", matcher.group());
        }
        // Fall back to the transformation embedded in the encoded blob metadata
        String internalFile = getInternalMetaDataForCpiMessageMapping(xmlFile);
        // When the metadata lookup returned "", this check and the regex both fail, so the method
        // throws below.
        if (internalFile.contains(emptyTag)) {
            return "<root/>";
        }
        matcher = pattern.matcher(internalFile);
        if (!matcher.find()) {
            log.error(String.format(
                "Cannot parse message mapping, because xml file doesn't contain 'transformation' block. File:%n %s",
                xmlFile
            ));
            throw new IllegalArgumentException("Cannot parse message mapping, because xml file doesn't contain 'transformation' block");
        }
        return String.format("<root>%s</root>", matcher.group());
    }

    /**
     * The getOrDefault chain lets any missing level resolve to an empty map, which leads to the
     * warning and an empty result.
     */
    @SuppressWarnings("unchecked")
    private static String getInternalMetaDataForCpiMessageMapping(String xmlFile) throws IOException {
        Map<String, Object> elements = XML_MAPPER.readValue(xmlFile, Map.class);

        Map<String, String> metaData = (Map<String, String>) ((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) elements.getOrDefault(
            "content",
            new HashMap<>()
        )).getOrDefault("XiTrafo", new HashMap<>())).getOrDefault("MetaData", new HashMap<>())).getOrDefault("blob", new HashMap<>());
        // Both attributes are required; returning "" makes the caller throw its missing-block
        // error.
        if (!metaData.containsKey("zipped") || !metaData.containsKey("type")) {
            log.warn("Couldn't fetch internal payload attributes \"zipped\" and \"type\".");
            return "";
        }

        boolean isZipped = Boolean.parseBoolean(metaData.get("zipped"));
        String payloadType = metaData.get("type");

        // The blob's text content sits under the empty key because the element also carries
        // attributes; it is trimmed before decoding.
        String archive = StringUtils.trim(metaData.getOrDefault("", ""));
        if (StringUtils.isBlank(archive)) {
            log.warn("Couldn't fetch value of blob attribute.");
            return "";
        }

        byte[] internalPayload = null;
        // The five-character "!zip!" marker is removed before Base64 decoding; other text is
        // decoded whole.
        if (archive.startsWith("!zip!")) {
            internalPayload = Base64.getDecoder().decode(archive.substring(5));
        } else {
            internalPayload = Base64.getDecoder().decode(archive);
        }
        // The two checks are independent, so zipped="true" together with type "zip" runs
        // ZipUtils.decompress twice, in sequence.
        if (isZipped) {
            internalPayload = ZipUtils.decompress(internalPayload);
        }
        if (payloadType.equals("zip")) {
            internalPayload = ZipUtils.decompress(internalPayload);
        }
        return new String(internalPayload, StandardCharsets.UTF_8);
    }

    /**
     * An empty map (from "<root/>") gives no bricks; a single brick arrives as a Map and several
     * as a List, and any other value leaves the list empty.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> getBrickBlocks(Map<String, Object> transformationElements) {
        List<Map<String, Object>> bricks = new ArrayList<>();
        if (transformationElements.isEmpty()) {
            return bricks;
        }
        if (((Map<String, Object>) transformationElements.get(TRANSFORMATION_ELEMENT)).get(BRICK_ELEMENT) instanceof List) {
            bricks.addAll((List<Map<String, Object>>) ((Map<String, Object>) transformationElements.get(TRANSFORMATION_ELEMENT)).get(BRICK_ELEMENT));
        } else if (((Map<String, Object>) transformationElements.get(TRANSFORMATION_ELEMENT)).get(BRICK_ELEMENT) instanceof Map) {
            bricks.add((Map<String, Object>) ((Map<String, Object>) transformationElements.get(TRANSFORMATION_ELEMENT)).get(BRICK_ELEMENT));
        }
        return bricks;
    }

    /**
     * Each value is an optional "SwitchedOff" prefix followed by the rendered argument tree. A
     * repeated target path replaces the earlier value but keeps its first position in the
     * LinkedHashMap.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, String> parseBrickBlocks(List<Map<String, Object>> bricks) {
        Map<String, String> targetPathToFunctions = new LinkedHashMap<>();
        for (Map<String, Object> breakBlock : bricks) {
            String targetPath = (String) breakBlock.get("path");
            StringBuilder sourceString = new StringBuilder();
            parseSwitchedOffProperty(sourceString, breakBlock);
            if (breakBlock.containsKey("arg")) {
                // The space is added only after the SwitchedOff prefix, giving e.g. "SwitchedOff
                // concat(".
                if (StringUtils.isNotBlank(sourceString)) {
                    sourceString.append(" ");
                }
                // Only the brick nested under arg is rendered, starting at indentation level 0.
                Map<String, Object> argument = (Map<String, Object>) ((Map<String, Object>) breakBlock.get(ARG_ELEMENT)).get(BRICK_ELEMENT);
                parseArgumentBrickElement(sourceString, argument, 0);
                // Every rendered line ends with a separator; only the last one is cut, so
                // multi-line values keep their inner breaks.
                if (StringUtils.endsWith(sourceString, System.lineSeparator())) {
                    sourceString.delete(sourceString.lastIndexOf(System.lineSeparator()), sourceString.length());
                }
            }
            targetPathToFunctions.put(targetPath, sourceString.toString());
        }
        return targetPathToFunctions;
    }

    /**
     * object_uid "ab1" becomes link "LINK_AB1". Src and Func bricks place the link themselves, and
     * any other type writes only an indented link line, or nothing when there is no link.
     */
    @SuppressWarnings("unchecked")
    private static void parseArgumentBrickElement(StringBuilder sourceString, Map<String, Object> argument, int level) {
        String link = null;
        if (argument.containsKey(OBJECT_UID_ELEMENT) && StringUtils.isNotBlank((String) argument.get(OBJECT_UID_ELEMENT))) {
            link = String.format("LINK_%s", StringUtils.upperCase((String) argument.get(OBJECT_UID_ELEMENT)));
        }

        if ("Src".equals(argument.get("type"))) {
            parseSrcType(sourceString, argument, link, level);
        } else if ("Func".equals(argument.get("type"))) {
            parseFuncType(sourceString, argument, link, level);
        } else if (link != null) {
            sourceString.append(StringUtils.repeat(" ", 2 * level)).append(link).append(System.lineSeparator());
        }
    }

    private static void parseSrcType(StringBuilder sourceString, Map<String, Object> argument, String link, int level) {
        sourceString.append(StringUtils.repeat(" ", 2 * level));
        String path = (String) argument.get("path");
        String context = (String) argument.get("context");
        if (context != null && path.startsWith(context)) {
            sourceString.append(context).append("*").append(path.substring(context.length()));
        } else {
            sourceString.append(path);
        }
        if (link != null) {
            sourceString.append(" ").append(link);
        }
        sourceString.append(System.lineSeparator());
    }

    /**
     * Without arg children this gives one line, "name(...)". With children, each child is rendered
     * one level deeper and the closing parenthesis gets its own line at this level, e.g. level 0
     * with two Src args: "f(", "  /x", "  /y", ")".
     */
    @SuppressWarnings("unchecked")
    private static void parseFuncType(StringBuilder sourceString, Map<String, Object> argument, String link, int level) {
        String name = getFuncName(argument);
        sourceString.append(StringUtils.repeat(" ", 2 * level)).append(name).append("(");
        parseFuncParams(sourceString, argument);
        // The link goes right after "(" when there are no parameters, and after a space when there
        // are.
        if (link != null && StringUtils.endsWith(sourceString, "(")) {
            sourceString.append(link);
        } else if (link != null) {
            sourceString.append(" ").append(link);
        }

        if (argument.get(ARG_ELEMENT) != null) {
            List<Map<String, Object>> args = new ArrayList<>();
            if (argument.get(ARG_ELEMENT) instanceof List) {
                args.addAll((List<Map<String, Object>>) argument.get(ARG_ELEMENT));
            } else {
                args.add((Map<String, Object>) argument.get(ARG_ELEMENT));
            }
            sourceString.append(System.lineSeparator());
            for (Map<String, Object> innerArgument : args) {
                parseArgumentBrickElement(sourceString, (Map<String, Object>) innerArgument.get(BRICK_ELEMENT), level + 1);
            }

            sourceString.append(StringUtils.repeat(" ", 2 * level)).append(")");
            sourceString.append(System.lineSeparator());
        } else {
            sourceString.append(")").append(System.lineSeparator());
        }
    }

    /**
     * A missing or "dflt" namespace gives the bare fname; otherwise "ns:fname".
     */
    private static String getFuncName(Map<String, Object> argument) {
        String namespace = (String) argument.get("fns");
        return (namespace == null || "dflt".equals(namespace)) ? (String) argument.get("fname") : String.format("%s:%s", namespace, argument.get("fname"));
    }

    /**
     * The parameter text is appended straight after the opening parenthesis, as in
     * "f(Parameters(a=1)".
     */
    @SuppressWarnings("unchecked")
    private static void parseFuncParams(StringBuilder sourceString, Map<String, Object> argument) {
        if (argument.get(BINDINGS_ELEMENT) != null) {
            List<Map<String, Object>> params = new ArrayList<>();
            if (((Map<String, Object>) argument.get(BINDINGS_ELEMENT)).get(PARAM_ELEMENT) instanceof List) {
                params.addAll((List<Map<String, Object>>) ((Map<String, Object>) argument.get(BINDINGS_ELEMENT)).get(PARAM_ELEMENT));
            } else {
                params.add((Map<String, Object>) ((Map<String, Object>) argument.get(BINDINGS_ELEMENT)).get(PARAM_ELEMENT));
            }
            sourceString.append(parseBindings(params));
        }
    }

    /**
     * Runs only when properties is a Map. Each property named switchedOff whose text content is
     * "true" appends "SwitchedOff", once per match.
     */
    @SuppressWarnings("unchecked")
    private static void parseSwitchedOffProperty(StringBuilder sourceString, Map<String, Object> breakBlock) {
        if (!breakBlock.containsKey(PROPERTIES_ELEMENT) || !(breakBlock.get(PROPERTIES_ELEMENT) instanceof Map<?, ?>)) {
            return;
        }
        List<Map<String, Object>> properties = new ArrayList<>();
        if (((Map<String, Object>) breakBlock.get(PROPERTIES_ELEMENT)).get(PROPERTY_ELEMENT) instanceof Map) {
            properties.add((Map<String, Object>) ((Map<String, Object>) breakBlock.get(PROPERTIES_ELEMENT)).get(PROPERTY_ELEMENT));
        } else if (((Map<String, Object>) breakBlock.get(PROPERTIES_ELEMENT)).get(PROPERTY_ELEMENT) instanceof List) {
            properties.addAll((List<Map<String, Object>>) ((Map<String, Object>) breakBlock.get(PROPERTIES_ELEMENT)).get(PROPERTY_ELEMENT));
        }
        for (Map<String, Object> property : properties) {
            if ("switchedOff".equals(property.get(NAME_ELEMENT)) && "true".equals(property.get(""))) {
                sourceString.append("SwitchedOff");
            }
        }
    }

    /**
     * Builds "Parameters(a=1, b=2)". Each value is shown in one of three forms: calend properties,
     * a nested properties list, or the plain value, where a null prints as "null".
     */
    @SuppressWarnings("unchecked")
    private static String parseBindings(List<Map<String, Object>> params) {
        StringBuilder paramsStr = new StringBuilder("Parameters(");
        for (int ind = 0; ind < params.size(); ind++) {
            Map<String, Object> param = params.get(ind);
            paramsStr.append(param.get(NAME_ELEMENT)).append("=");
            // The key "name" is the same one NAME_ELEMENT reads.
            if ("calend".equals(param.get("name"))) {
                parseCalendBindings(param, paramsStr);
            } else if ((param.get(VALUE_ELEMENT) instanceof Map<?, ?>)
                && ((Map<String, Object>) param.get(VALUE_ELEMENT)).containsKey(PROPERTIES_ELEMENT)
            ) {
                parsePropertiesBindings(param, paramsStr);
            } else {
                paramsStr.append(param.get(VALUE_ELEMENT));
            }
            // The comma goes between items, never after the last one.
            if (ind < params.size() - 1) {
                paramsStr.append(", ");
            }
        }
        paramsStr.append(")");
        return paramsStr.toString();
    }

    /**
     * Entries of calend_props are written as key=value in map order inside parentheses, e.g.
     * "(a=1, b=2)".
     */
    @SuppressWarnings("unchecked")
    private static void parseCalendBindings(Map<String, Object> param, StringBuilder paramsStr) {
        Map<String, Object> calendProps = (Map<String, Object>) ((Map<String, Object>) param.get(VALUE_ELEMENT)).get("calend_props");
        paramsStr.append("(");
        List<String> properties = new ArrayList<>();
        for (Map.Entry<String, Object> property : calendProps.entrySet()) {
            properties.add(String.format("%s=%s", property.getKey(), property.getValue()));
        }
        paramsStr.append(StringUtils.join(properties, ", "));
        paramsStr.append(")");
    }

    /**
     * A missing or non-map properties element gives "()". Each property renders name=value, taking
     * the value element when present and otherwise the element's text content.
     */
    @SuppressWarnings("unchecked")
    private static void parsePropertiesBindings(Map<String, Object> param, StringBuilder paramsStr) {
        Map<String, Map<String, Object>> propertiesMap = ((Map<String, Object>) param.get(VALUE_ELEMENT)).get(PROPERTIES_ELEMENT) instanceof Map<?, ?>
            ? (Map<String, Map<String, Object>>) ((Map<String, Object>) param.get(VALUE_ELEMENT)).get(PROPERTIES_ELEMENT)
            : new HashMap<>();
        List<Map<String, Object>> propertyElements = new ArrayList<>();
        // The casts through Object are needed because the declared value type is Map, so the List
        // check requires a wider static type.
        if (propertiesMap.containsKey(PROPERTY_ELEMENT) && (Object) propertiesMap.get(PROPERTY_ELEMENT) instanceof List<?>) {
            propertyElements.addAll((List<Map<String, Object>>) (Object) propertiesMap.get(PROPERTY_ELEMENT));
        } else if (propertiesMap.containsKey(PROPERTY_ELEMENT)) {
            propertyElements.add(propertiesMap.get(PROPERTY_ELEMENT));
        }
        paramsStr.append("(");
        List<String> properties = new ArrayList<>();
        for (Map<String, Object> property : propertyElements) {
            properties.add(String.format(
                "%s=%s",
                property.get(NAME_ELEMENT),
                property.containsKey(VALUE_ELEMENT) ? property.get(VALUE_ELEMENT) : property.get("")
            ));
        }
        paramsStr.append(StringUtils.join(properties, ", "));
        paramsStr.append(")");
    }

}
