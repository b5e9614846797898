/*
 * Parses an operation mapping XML payload with JDOM2 and derives from it the sync or async mode
 * and the bindings of message mapping parameters. The payload constructor parses the document,
 * then sets the mode, then fills the binding map keyed by property id, and it turns parse errors
 * into a RuntimeException. The deprecated factory sets programs, mode and components directly and
 * leaves the document and bindings null. The getters for programs, components and bindings create
 * empty defaults lazily, so they never return null.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;

@Getter
@ToString
public class OperationMappingEntity {

    /**
     * Matches a value that starts with "CE:" and captures the text up to the first "{". For
     * example, "CE:Sender{x}" yields "Sender". [\S\s]* lets the tail run across line breaks.
     */
    private static final String OM_PARAM_NAME_REGEX = "^CE:(.*?)\\{[\\S\\s]*$";
    /**
     * Same shape for values that start with "KO:", which are static values; "KO:42{x}" yields
     * "42".
     */
    private static final String OM_STATIC_VALUE_REGEX = "^KO:(.*?)\\{[\\S\\s]*$";
    private static final String K_POS_VALUE_REGEX = ".*#(\\d+)";

    @JsonIgnore
    private Document operationMappingDocument;
    private List<MappingProgram> mappingPrograms;
    private OperationMappingType operationMappingType;
    @Setter
    private OperationMappingAdditionalComponents additionalComponents;
    private Map<String, MessageMappingParametersBinding> messageMappingParametersBindingMap;

    public enum OperationMappingType {
        SYNC, ASYNC
    }

    public OperationMappingEntity(byte[] payload) {
        try {
            operationMappingDocument = XmlJdom2Utils.getDocument(payload);
            // This has to come after the parse because it queries the document. A RESPONSE_TRAFO
            // link role makes the mapping SYNC, and its absence makes it ASYNC.
            operationMappingType = this.hasResponseTrafoElements() ? OperationMappingType.SYNC : OperationMappingType.ASYNC;
            defineOmAndMmParameterValues();
        } catch (IOException | JDOMException ex) {
            throw new RuntimeException("Can't parse operation mapping payload: ", ex);
        }
    }

    /**
     * The document and binding map stay null here, and getMessageMappingParametersBindingMap later
     * replaces the null map with an empty one.
     */
    @Deprecated
    public static OperationMappingEntity of(List<MappingProgram> mappingPrograms, OperationMappingType operationMappingType, OperationMappingAdditionalComponents additionalComponents) {
        OperationMappingEntity operationMappingEntity = new OperationMappingEntity();
        operationMappingEntity.mappingPrograms = mappingPrograms;
        operationMappingEntity.operationMappingType = operationMappingType;
        operationMappingEntity.additionalComponents = additionalComponents;
        return operationMappingEntity;
    }

    /**
     * Returns the stored list itself, so elements a caller adds remain on this entity.
     */
    public List<MappingProgram> getMappingPrograms() {
        if (mappingPrograms == null) {
            mappingPrograms = new ArrayList<>();
        }
        return mappingPrograms;
    }

    public OperationMappingAdditionalComponents getAdditionalComponents() {
        if (additionalComponents == null) {
            additionalComponents = OperationMappingAdditionalComponents
                .builder()
                .build();
        }
        return additionalComponents;
    }

    private boolean hasResponseTrafoElements() {
        Namespace ns = operationMappingDocument.getRootElement().getNamespace();
        // %1$s repeats the root element's namespace prefix at every step. For example, prefix "p1"
        // gives "p1:xiObj/p1:generic/p1:lnks/p1:lnkRole[@role='RESPONSE_TRAFO']".
        return XmlJdom2Utils.getSingleElementByXPath(operationMappingDocument,
            String.format("%1$s:xiObj/%1$s:generic/%1$s:lnks/%1$s:lnkRole[@role='RESPONSE_TRAFO']", ns.getPrefix()), ns
        ).isPresent();
    }

    public Map<String, MessageMappingParametersBinding> getMessageMappingParametersBindingMap() {
        if (messageMappingParametersBindingMap == null) {
            messageMappingParametersBindingMap = new HashMap<>();
        }
        return messageMappingParametersBindingMap;
    }

    // Binds each message mapping parameter either to an operation mapping parameter or to a static value
    private void defineOmAndMmParameterValues() {
        List<Element> properties = XmlJdom2Utils.getElementsByXPath(operationMappingDocument, "//properties/property");

        // Replaces any earlier map, so the bindings reflect only the current document.
        messageMappingParametersBindingMap = new HashMap<>();
        for (Element property : properties) {
            String mmParamName = property.getAttributeValue("name");
            // getValue returns the element's full text content, which is then tested against the
            // two prefixes.
            String omParamName = property.getValue();
            String propertyId = property.getAttributeValue("id");

            // Properties that share an id are merged into one binding. A repeated mm parameter
            // name under the same id overwrites the earlier entry.
            MessageMappingParametersBinding messageMappingParametersBinding = messageMappingParametersBindingMap.computeIfAbsent(propertyId,
                k -> new MessageMappingParametersBinding(propertyId)
            );

            // The binding was already created above, so a property matching neither pattern still
            // leaves an empty binding for its id.
            if (omParamName.matches(OM_PARAM_NAME_REGEX)) {
                omParamName = omParamName.replaceAll(OM_PARAM_NAME_REGEX, "$1");
                messageMappingParametersBinding.getMmParamNameToOmParamName().put(mmParamName, omParamName);
            } else if (omParamName.matches(OM_STATIC_VALUE_REGEX)) {
                String staticValue = omParamName.replaceAll(OM_STATIC_VALUE_REGEX, "$1");
                messageMappingParametersBinding.getMmParamNameToOmStaticValue().put(mmParamName, staticValue);
            }
        }
    }

    @Getter
    @Setter
    @NoArgsConstructor
    public static class MessageMappingParametersBinding {
        private String propertyId;
        private Map<String, String> mmParamNameToOmParamName;
        private Map<String, String> mmParamNameToOmStaticValue;

        /**
         * This constructor creates both maps; the no-arg constructor leaves them null.
         */
        public MessageMappingParametersBinding(String propertyId) {
            this.propertyId = propertyId;
            this.mmParamNameToOmParamName = new HashMap<>();
            this.mmParamNameToOmStaticValue = new HashMap<>();
        }
    }

    /**
     * Leaves every field null, and only the deprecated factory or the additionalComponents setter
     * fills them afterwards.
     */
    public OperationMappingEntity() {
    }
}
