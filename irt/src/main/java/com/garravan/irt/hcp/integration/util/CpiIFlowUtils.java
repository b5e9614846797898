package com.garravan.irt.hcp.integration.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.MessageFlow;
import org.camunda.bpm.model.xml.instance.DomElement;
import org.camunda.bpm.model.xml.instance.ModelElementInstance;

/**
 * Reading of Cloud Integration iFlow models.
 */
public final class CpiIFlowUtils {

    private CpiIFlowUtils() {
    }

    /**
     * The properties of a message flow (a channel) of the iFlow, such as ComponentType, direction or
     * the adapter's settings: each extension property's first child is the key and its second child
     * the value; a property without a value maps to null. The flow is looked up by its id in the
     * given model, so a flow read from another instance of the same iFlow gives that model's values.
     */
    public static Map<String, String> getProperties(MessageFlow messageFlow, BpmnModelInstance bpmnModelInstance) {
        MessageFlow modelMessageFlow = messageFlow;
        if (bpmnModelInstance != null && messageFlow.getId() != null) {
            ModelElementInstance modelElement = bpmnModelInstance.getModelElementById(messageFlow.getId());
            if (modelElement instanceof MessageFlow) {
                modelMessageFlow = (MessageFlow) modelElement;
            }
        }

        Map<String, String> properties = new HashMap<>();
        ExtensionElements extensionElements = modelMessageFlow.getExtensionElements();
        if (extensionElements == null) {
            return properties;
        }
        for (ModelElementInstance propertyElement : extensionElements.getElements()) {
            List<DomElement> childElements = propertyElement.getDomElement().getChildElements();
            if (childElements.isEmpty()) {
                continue;
            }
            String value = childElements.size() > 1 ? childElements.get(1).getTextContent() : null;
            properties.put(childElements.get(0).getTextContent(), value);
        }
        return properties;
    }
}
