/*
 * Turns raw IFlow BPMN XML bytes into a parsed BPMN model wrapper, and writes that model back out
 * as XML. create first renames duplicate loop ids in the text. parseIFlowModel then edits the text
 * so the BPMN library can read it: key and value tags inside properties gain the ifl prefix, a
 * default target namespace is added, an extensionElements block before the collaboration is cut
 * out and kept, documentation may be moved forward, and bare edges get waypoints.
 * validateAndSerializeModel reverses these edits on the serialized model, reinserting the kept
 * block and restoring bpmn2 prefixes. Message flows are indexed by source and target element id at
 * creation.
 */
package com.garravan.irt.common.model.ctt;

import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.util.xml.XmlPrettyPrinter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.impl.BpmnModelInstanceImpl;
import org.camunda.bpm.model.bpmn.instance.MessageFlow;
import org.camunda.bpm.model.xml.type.ModelElementType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances come only from create, since the constructor is private; every field also has a public
 * setter, so the state can change after creation.
 */
public class IFlowBpmnModelInstance {

    private static final Logger log = LoggerFactory.getLogger(IFlowBpmnModelInstance.class);

    /**
     * Holds the input text after duplicate loop ids were renamed, not the raw bytes given to
     * create; getMinifiedOriginalModelXml reads it.
     */
    private String originalIflowModelXml;
    private BpmnModelInstance modelInstance;
    private ModelElementType keyElementType;
    private ModelElementType valueElementType;
    private Collection<MessageFlow> messageFlows;
    /**
     * Keyed by the id of each message flow's source element. Flows whose source or source id is
     * null are left out, and when two flows share a source id the later one in iteration order
     * replaces the earlier.
     */
    private Map<String, MessageFlow> sourceIdToMessageFlow;
    /**
     * Built by the same rule as the source map, but keyed by target element id.
     */
    private Map<String, MessageFlow> targetIdToMessageFlow;
    /**
     * The extensionElements block cut from before the collaboration during parsing, or null when
     * there was none; validateAndSerializeModel puts it back in front of the collaboration.
     */
    private String extensionElementsBlockBeforeCollaboration;
    /**
     * Lookbehind and lookahead make each match only the body between an opening and closing
     * ifl:property tag; DOTALL lets a body span lines, and the lazy quantifier keeps each property
     * a separate match.
     */
    private static final Pattern PROPERTY_PATTERN = Pattern.compile("(?<=<ifl:property>).*?(?=<\\/ifl:property>)", Pattern.DOTALL);

    /**
     * Decodes the bytes as UTF-8. Any exception from the text rewriting, parsing or type
     * registration is wrapped in ApplicationModelException, with the cause's message appended.
     */
    public static IFlowBpmnModelInstance create(byte[] bpmnModelXml) {
        try {
            // Duplicate loop ids are renamed on the text before parsing, and this renamed text,
            // not the input, is what gets stored.
            String originalIflowModelXml = handleDuplicateElements(new String(bpmnModelXml, StandardCharsets.UTF_8));
            BpmnModelParsingResult bpmnModelParsingResult = parseIFlowModel(originalIflowModelXml);
            BpmnModelInstance modelInstance = bpmnModelParsingResult.getBpmnModelInstance();
            // Registers generic key and value element types under the ifl namespace on this model
            // instance; the returned types are stored and exposed through getters.
            ModelElementType keyElementType = ((BpmnModelInstanceImpl) modelInstance).registerGenericType("http:///com.sap.ifl.model/Ifl.xsd", "key");
            ModelElementType valueElementType = ((BpmnModelInstanceImpl) modelInstance).registerGenericType("http:///com.sap.ifl.model/Ifl.xsd", "value");
            modelInstance.getDefinitions().getRootElements().forEach(rootElement -> {
                if(rootElement.getExtensionElements() != null) {
                    rootElement.getExtensionElements().getElements();
                }
            });
            Collection<MessageFlow> messageFlows = modelInstance.getModelElementsByType(MessageFlow.class);

            Map<String, MessageFlow> sourceIdToMessageFlow = new HashMap<>();
            Map<String, MessageFlow> targetIdToMessageFlow = new HashMap<>();

            for(MessageFlow messageFlow : messageFlows) {
                if (messageFlow.getSource() != null && messageFlow.getSource().getId() != null) {
                    sourceIdToMessageFlow.put(messageFlow.getSource().getId(), messageFlow);
                }
                if (messageFlow.getTarget() != null && messageFlow.getTarget().getId() != null) {
                    targetIdToMessageFlow.put(messageFlow.getTarget().getId(), messageFlow);
                }
            }

            return new IFlowBpmnModelInstance(
                    originalIflowModelXml,
                    modelInstance,
                    keyElementType,
                    valueElementType,
                    messageFlows,
                    sourceIdToMessageFlow,
                    targetIdToMessageFlow,
                    bpmnModelParsingResult.getExtensionElementsBlockBeforeCollaboration()
            );
        } catch (Exception ex) {
            throw new ApplicationModelException("Couldn't parse IFlow BPMN model: " + ex.getMessage(), ex);
        }
    }

    /**
     * Trims each line and joins the lines with nothing in between, so "<a>\n  <b/>\n</a>" becomes
     * "<a><b/></a>". Text that spans lines is joined without a space, and an empty input yields an
     * empty string.
     */
    public static String minifyXmlModel(String xmlModel) throws IOException {
        try (BufferedReader br = new BufferedReader(new StringReader(xmlModel))) {
            StringBuilder buffer = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                buffer.append(line.trim());
            }
            return buffer.toString();
        }
    }

    /**
     * Minifies the stored renamed text, not a serialization of the current model, so edits made to
     * modelInstance do not show here.
     */
    public String getMinifiedOriginalModelXml() throws IOException {
        return minifyXmlModel(originalIflowModelXml);
    }

    /**
     * Validation runs first, so an invalid model throws before any text is produced. The steps
     * after it undo, on the serialized string, the text edits parseIFlowModel made before reading.
     */
    public byte[] validateAndSerializeModel() {
        Bpmn.validateModel(modelInstance);
        String bpmnStringModel = XmlPrettyPrinter.prettyPrintDomSource(modelInstance.getDocument().getDomSource(), true);

        if (StringUtils.isNotBlank(extensionElementsBlockBeforeCollaboration)) {
            // String.replace inserts the block before every "<bpmn2:collaboration" occurrence;
            // closing tags start with "</" and are not hit.
            bpmnStringModel = bpmnStringModel.replace("<bpmn2:collaboration", extensionElementsBlockBeforeCollaboration + "<bpmn2:collaboration");
        }

        // Inverse of the prefixing done before parsing: inside each property body, ifl:key and
        // ifl:value tags go back to key and value.
        bpmnStringModel = removeIflNamespaceFromKeyAndValueProperties(bpmnStringModel);

        // Each of these rewrites gives the tag the bpmn2 prefix and drops an inline default BPMN
        // namespace declaration where present. The regexes have no DOTALL, so a match never
        // crosses a line break.
        bpmnStringModel = bpmnStringModel.replaceAll("<participant(.*)( xmlns=\"http://www\\.omg\\.org/spec/BPMN/20100524/MODEL\")(.*?)>", "<bpmn2:participant$1$3>");
        bpmnStringModel = bpmnStringModel.replaceAll("</participant>", "</bpmn2:participant>");

        // The first form covers a tag that carries the default namespace declaration, the second a
        // bare tag; both map to the prefixed tag.
        bpmnStringModel = bpmnStringModel.replaceAll("<extensionElements xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\">", "<bpmn2:extensionElements>");
        bpmnStringModel = bpmnStringModel.replaceAll("<extensionElements>", "<bpmn2:extensionElements>");
        bpmnStringModel = bpmnStringModel.replaceAll("</extensionElements>", "</bpmn2:extensionElements>");

        bpmnStringModel = bpmnStringModel.replaceAll("<messageFlow(.*)( xmlns=\"http://www\\.omg\\.org/spec/BPMN/20100524/MODEL\")(.*?)>", "<bpmn2:messageFlow$1$3>");
        bpmnStringModel = bpmnStringModel.replaceAll("</messageFlow>", "</bpmn2:messageFlow>");

        bpmnStringModel = bpmnStringModel.replaceAll("<messageEventDefinition(.*)( xmlns=\"http://www\\.omg\\.org/spec/BPMN/20100524/MODEL\")(.*?)>", "<bpmn2:messageEventDefinition$1$3>");
        bpmnStringModel = bpmnStringModel.replaceAll("</messageEventDefinition>", "</bpmn2:messageEventDefinition>");

        return bpmnStringModel.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Applies the text edits in a fixed order and then reads the result. The cut extensionElements
     * block is returned beside the model because it is no longer in the parsed text.
     */
    private static BpmnModelParsingResult parseIFlowModel(String iflowModelXml) throws IOException {
        log.debug("#parseIFlowModel(String iflowModelXml)");
        // Prefixes key and value tags inside properties with ifl, matching the ifl names under
        // which create registers the generic key and value types.
        iflowModelXml = addIflNamespaceForKeyAndValueProperties(iflowModelXml);
        // Looks for a targetNamespace attribute inside the opening definitions tag only; [^>]*
        // keeps the search from running past that tag's '>'.
        Pattern pattern = Pattern.compile("<bpmn2:definitions[^>]*targetNamespace=[^>]*");
        Matcher matcher = pattern.matcher(iflowModelXml);
        if (!matcher.find()) {
            // add targetNamespace here
            iflowModelXml = iflowModelXml.replaceFirst(
                    "<bpmn2:definitions",
                    "<bpmn2:definitions targetNamespace=\"http://com.sap.it.ifl.tooling/default/flow\""
            );
        }

        // Both searches take the first occurrence. The block is cut only when an extensionElements
        // tag starts before the collaboration; with no collaboration the index is -1, so nothing
        // is cut.
        int collaborationStartIndex = iflowModelXml.indexOf("<bpmn2:collaboration");
        int startIndexExtensionElements = iflowModelXml.indexOf("<bpmn2:extensionElements>");

        String extensionElementsBlockBeforeCollaboration = null;
        if (startIndexExtensionElements >= 0 && startIndexExtensionElements < collaborationStartIndex) {
            // The end is the last closing extensionElements tag starting at or before the
            // collaboration, plus that tag's length of 26. E.g. opening at 50, closing at 400 and
            // collaboration at 430 give a cut from 50 up to 426, and the text is rejoined without
            // it.
            int endIndexExtensionElements = iflowModelXml.lastIndexOf("</bpmn2:extensionElements>", collaborationStartIndex) + "</bpmn2:extensionElements>".length();
            extensionElementsBlockBeforeCollaboration = iflowModelXml.substring(startIndexExtensionElements, endIndexExtensionElements);
            iflowModelXml = iflowModelXml.substring(0, startIndexExtensionElements) + iflowModelXml.substring(endIndexExtensionElements);
        }

        if (iflowModelXml.contains("<bpmn2:documentation")) {
            String documentationBlockRegex = "([\\P{M}\\p{M}]*)(<bpmn2:collaboration[^>]+>)((?:(?!<bpmn2:(?!extensionElements)|<\\/bpmn2:collaboration>)[\\P{M}\\p{M}])*?)(<bpmn2:documentation[\\P{M}\\p{M}]*?<\\/bpmn2:documentation>)([\\P{M}\\p{M}]*)";
            String blockBetweenCollaborationAndDocumentation = documentationBlockRegex.replaceAll(documentationBlockRegex, "$3");
            if (StringUtils.isNotBlank(blockBetweenCollaborationAndDocumentation)) {
                // On a match, the order $1$2$4$3$5 moves the documentation element to directly
                // after the collaboration opening tag. It goes ahead of the text between them,
                // which may hold extensionElements but no other bpmn2 element; the BPMN schema
                // lists documentation before extensionElements.
                iflowModelXml = iflowModelXml.replaceAll(documentationBlockRegex, "$1$2$4$3$5");
            }
        }
        
        
        // BPMN DI requires at least two waypoints on an edge, so self-closing edges are given two
        // at 0,0 before reading.
        iflowModelXml = addWaypointsToBPMNEdge(iflowModelXml);

        // The rewritten text is re-encoded as UTF-8 for the BPMN reader; try-with-resources closes
        // the stream.
        try (ByteArrayInputStream modelBais = new ByteArrayInputStream(iflowModelXml.getBytes(StandardCharsets.UTF_8))) {
            return new BpmnModelParsingResult(Bpmn.readModelFromStream(modelBais), extensionElementsBlockBeforeCollaboration);
        }
    }
    
    /**
     * Only self-closing BPMNEdge tags whose attributes contain no '/' or '>' match, so edges that
     * already have children are left alone. Each match is reopened with '>' and followed by two
     * waypoints and a closing tag.
     */
    private static String addWaypointsToBPMNEdge(String xml) {

        String waypointXml =
                "\n" +
                "                <di:waypoint x=\"0.0\" xsi:type=\"dc:Point\" y=\"0.0\"/>\n" +
                "                <di:waypoint x=\"0.0\" xsi:type=\"dc:Point\" y=\"0.0\"/>\n" +
                "           </bpmndi:BPMNEdge>";

        String patternString = "<bpmndi:BPMNEdge[^>/]*?/>";
        Pattern pattern = Pattern.compile(patternString);

        Matcher matcher = pattern.matcher(xml);

        StringBuilder result = new StringBuilder(xml);
        // Matcher positions refer to the unchanged xml while result grows. Each replacement adds
        // replacement.length() - match.length() characters, which is the waypoint text length N
        // minus the removed '/'. After two edges, later start and end indexes are therefore
        // shifted by 2*(N-1).
        int offset = 0;

        while (matcher.find()) {
            String match = matcher.group();
            String replacement = match.replace("/>", ">") + waypointXml;
            result.replace(matcher.start() + offset, matcher.end() + offset, replacement);
            offset += replacement.length() - match.length();
        }
        
        return result.toString();
    }

    /**
     * Renames duplicated 'standardLoopCharacteristics' ids individually, updates the '<value>' references to them
     * accordingly, and then renames duplicated 'loopCondition' ids.
     */
    private static String handleDuplicateElements(String originalIflowModelXml) {
        // The map filled by the standardLoopCharacteristics pass is what lets the value pass
        // rename references. E.g. two elements with id "L" yield L -> [L_1, L_2]. The
        // loopCondition pass gets a separate new map, so no references to its ids are updated.
        Map<String, List<String>> duplicateValueToNewValues = new HashMap<>();
        String newXml = handleDuplicateIds(originalIflowModelXml, "standardLoopCharacteristics", duplicateValueToNewValues);
        newXml = handleDuplicateLoopIdValues(duplicateValueToNewValues, newXml);
        return handleDuplicateIds(newXml, "loopCondition", new HashMap<>());
    }

    /**
     * Renames every occurrence of each duplicate id to id_1, id_2 and so on in document order, and
     * records the new names in the given map. The ids are quoted before being put into the regex.
     */
    private static String handleDuplicateIds(String originalIflowModelXml, String tagName, Map<String, List<String>> duplicateToNewValues) {
        Set<String> duplicateIds = getDuplicateIds(originalIflowModelXml, tagName);
        // An empty set means no id is repeated, and the text is then returned unchanged.
        if (CollectionUtils.isEmpty(duplicateIds)) {
            return originalIflowModelXml;
        }
        String newXml = originalIflowModelXml;
        // Each id gets its own pass over the text as rebuilt by the previous pass. A renamed id
        // such as L_1 cannot match a later quoted id L, because the pattern requires the closing
        // quote right after it.
        for (String duplicateId : duplicateIds) {
            List<String> newValues = new ArrayList<>();
            // The list is stored before matching and filled in place, so the caller sees the new
            // names in document order.
            duplicateToNewValues.put(duplicateId, newValues);

            // find all duplicated ids
            Pattern pattern = Pattern.compile(String.format("%s id=\"(%s)\"", tagName, Pattern.quote(duplicateId)));
            Matcher matcher = pattern.matcher(newXml);

            // add number postfixes to them
            int i = 1;
            StringBuffer stringBuffer = new StringBuffer();
            while (matcher.find()) {
                String newValue = String.format("%s_%d", matcher.group(1), i);
                newValues.add(newValue);

                matcher.appendReplacement(stringBuffer, String.format("%s id=\"%s\"", tagName, newValue));
                i++;
            }
            // appendTail keeps the text after the last match.
            matcher.appendTail(stringBuffer);
            newXml = stringBuffer.toString();
        }
        return newXml;
    }

    /**
     * Returns set of ids of 'tagName' elements that are duplicated in 'originalIflowModelXml'
     */
    private static Set<String> getDuplicateIds(String originalIflowModelXml, String tagName) {
        // The pattern needs the tag name, one space and then id, so an element whose id is not its
        // first attribute is not seen. Since the pattern is not anchored on '<', a prefixed tag
        // such as bpmn2:standardLoopCharacteristics also matches.
        Pattern pattern = Pattern.compile(String.format("%s id=\"([^\"]*)\"", tagName));
        Matcher matcher = pattern.matcher(originalIflowModelXml);
        List<String> ids = new ArrayList<>();
        // LinkedHashSet keeps ids in the order they were first seen repeated, and holds each once
        // however often it recurs.
        Set<String> duplicateIds = new LinkedHashSet<>();
        while (matcher.find()) {
            String id = matcher.group(1);
            if (ids.contains(id)) {
                duplicateIds.add(id);
            }
            ids.add(id);
        }

        return duplicateIds;
    }

    /**
     * Uses the list from handleDuplicateIds for each id: the i-th <value> holding the old id gets
     * the i-th new name, so references pair with elements purely by document order.
     */
    private static String handleDuplicateLoopIdValues(Map<String, List<String>> duplicateValueToNewValues, String newXml) {
        if (MapUtils.isEmpty(duplicateValueToNewValues)) {
            return newXml;
        }

        for (Map.Entry<String, List<String>> entry : duplicateValueToNewValues.entrySet()) {
            String duplicateValue = entry.getKey();
            List<String> newValues = entry.getValue();

            Pattern pattern = Pattern.compile(String.format("<value>(%s)</value>", duplicateValue));
            Matcher matcher = pattern.matcher(newXml);

            int i = 0;
            StringBuffer stringBuffer = new StringBuffer();
            while (matcher.find()) {
                // If there are more such <value> entries than renamed elements, get throws
                // IndexOutOfBoundsException, which create turns into ApplicationModelException;
                // extra new names are simply not used.
                String newValue = newValues.get(i);

                matcher.appendReplacement(stringBuffer, String.format("<value>%s</value>", newValue));
                i++;
            }
            matcher.appendTail(stringBuffer);
            newXml = stringBuffer.toString();
        }

        return newXml;
    }


    /**
     * Carries the parsed model, together with the cut extensionElements block (which may be null),
     * from parseIFlowModel back to create.
     */
    private static class BpmnModelParsingResult {

        private BpmnModelInstance bpmnModelInstance;
        private String extensionElementsBlockBeforeCollaboration;

        public BpmnModelParsingResult(BpmnModelInstance bpmnModelInstance, String extensionElementsBlockBeforeCollaboration) {
            this.bpmnModelInstance = bpmnModelInstance;
            this.extensionElementsBlockBeforeCollaboration = extensionElementsBlockBeforeCollaboration;
        }

        public BpmnModelInstance getBpmnModelInstance() {
            return bpmnModelInstance;
        }

        public String getExtensionElementsBlockBeforeCollaboration() {
            return extensionElementsBlockBeforeCollaboration;
        }

        public void setBpmnModelInstance(BpmnModelInstance bpmnModelInstance) {
            this.bpmnModelInstance = bpmnModelInstance;
        }

        public void setExtensionElementsBlockBeforeCollaboration(String extensionElementsBlockBeforeCollaboration) {
            this.extensionElementsBlockBeforeCollaboration = extensionElementsBlockBeforeCollaboration;
        }
    }


    /**
     * Used before parsing: bare key and value tags inside property bodies get the ifl prefix.
     */
    private static String addIflNamespaceForKeyAndValueProperties(String iflowModelXml) {
        return replaceNamespaceForKeyAndValueProperties(
                iflowModelXml,
                "key",
                "ifl:key",
                "value",
                "ifl:value"
        );
    }

    /**
     * Used after serialization to return property key and value tags to their unprefixed names.
     */
    private static String removeIflNamespaceFromKeyAndValueProperties(String iflowModelXml) {
        return replaceNamespaceForKeyAndValueProperties(
                iflowModelXml,
                "ifl:key",
                "key",
                "ifl:value",
                "value"
        );
    }
    
    /**
     * Tag replacement inside each property body. Only the opening, closing and empty key and value
     * tags change; the text they hold is kept as written.
     */
    public static String replaceNamespaceForKeyAndValueProperties(
            String iflowModelXml,
            String oldKey,
            String newKey,
            String oldValue,
            String newValue) {
        
        // Text outside property bodies, including any key or value tags there, passes through
        // appendTail unchanged.
        Matcher matcher = PROPERTY_PATTERN.matcher(iflowModelXml);
            
        StringBuffer stringBuffer = new StringBuffer();
        
        while(matcher.find()) {
            String matcherGroupValue = matcher.group();
            // The lookahead after the name requires whitespace, '/' or '>', so a longer name such
            // as keyword or values is left alone; key tags are renamed before value tags.
            String replacement =  matcherGroupValue
                    .replaceAll("(</?)" + Pattern.quote(oldKey) + "(?=[\\s/>])", "$1" + newKey)
                    .replaceAll("(</?)" + Pattern.quote(oldValue) + "(?=[\\s/>])", "$1" + newValue);
            // quoteReplacement keeps any '$' or backslash in the body literal instead of being
            // read as a group reference.
            matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(replacement));
        }
        
        matcher.appendTail(stringBuffer);
        iflowModelXml = stringBuffer.toString();
        return iflowModelXml;
    }
    
    private IFlowBpmnModelInstance(
            final String originalIflowModelXml,
            final BpmnModelInstance modelInstance,
            final ModelElementType keyElementType,
            final ModelElementType valueElementType,
            final Collection<MessageFlow> messageFlows,
            final Map<String, MessageFlow> sourceIdToMessageFlow,
            final Map<String, MessageFlow> targetIdToMessageFlow,
            final String extensionElementsBlockBeforeCollaboration) {
        this.originalIflowModelXml = originalIflowModelXml;
        this.modelInstance = modelInstance;
        this.keyElementType = keyElementType;
        this.valueElementType = valueElementType;
        this.messageFlows = messageFlows;
        this.sourceIdToMessageFlow = sourceIdToMessageFlow;
        this.targetIdToMessageFlow = targetIdToMessageFlow;
        this.extensionElementsBlockBeforeCollaboration = extensionElementsBlockBeforeCollaboration;
    }

    public String getOriginalIflowModelXml() {
        return originalIflowModelXml;
    }

    public BpmnModelInstance getModelInstance() {
        return modelInstance;
    }

    public ModelElementType getKeyElementType() {
        return keyElementType;
    }

    public ModelElementType getValueElementType() {
        return valueElementType;
    }

    public Collection<MessageFlow> getMessageFlows() {
        return messageFlows;
    }

    public Map<String, MessageFlow> getSourceIdToMessageFlow() {
        return sourceIdToMessageFlow;
    }

    public Map<String, MessageFlow> getTargetIdToMessageFlow() {
        return targetIdToMessageFlow;
    }

    public String getExtensionElementsBlockBeforeCollaboration() {
        return extensionElementsBlockBeforeCollaboration;
    }

    /**
     * Changing this text affects only getMinifiedOriginalModelXml; the parsed model is not
     * rebuilt.
     */
    public void setOriginalIflowModelXml(final String originalIflowModelXml) {
        this.originalIflowModelXml = originalIflowModelXml;
    }

    /**
     * Replacing the model does not rebuild messageFlows or the two id maps, which keep pointing at
     * elements of the previous model; validateAndSerializeModel serializes whichever model is set.
     */
    public void setModelInstance(final BpmnModelInstance modelInstance) {
        this.modelInstance = modelInstance;
    }

    public void setKeyElementType(final ModelElementType keyElementType) {
        this.keyElementType = keyElementType;
    }

    public void setValueElementType(final ModelElementType valueElementType) {
        this.valueElementType = valueElementType;
    }

    public void setMessageFlows(final Collection<MessageFlow> messageFlows) {
        this.messageFlows = messageFlows;
    }

    public void setSourceIdToMessageFlow(final Map<String, MessageFlow> sourceIdToMessageFlow) {
        this.sourceIdToMessageFlow = sourceIdToMessageFlow;
    }

    public void setTargetIdToMessageFlow(final Map<String, MessageFlow> targetIdToMessageFlow) {
        this.targetIdToMessageFlow = targetIdToMessageFlow;
    }

    public void setExtensionElementsBlockBeforeCollaboration(final String extensionElementsBlockBeforeCollaboration) {
        this.extensionElementsBlockBeforeCollaboration = extensionElementsBlockBeforeCollaboration;
    }
}
