/*
 * Converts one message mapping entry into flow steps: an optional binding content modifier, then
 * the message mapping component, both linked in sequence onto the shared conversion result. The
 * returned vertex is the mapping step, which becomes the parent for whatever the caller adds next.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping;

import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionHandlerOperations;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageMappingEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;

import java.util.Map;

public class MessageMappingHandler extends ConversionHandlerOperations {

    /**
     * Delegate for the binding modifier, created once per handler instance.
     */
    private final MappingParametersHandler mappingParametersHandler = new MappingParametersHandler();

    public CPIFlowComponent handleMessageMapping(
        MessageMappingEntity messageMappingEntity,
        MainProcessConversionResult resultFromPreviousStage,
        CPIFlowComponent parentVertex,
        RoutingInfo routingInfo,
        Map<String, OperationMappingEntity.MessageMappingParametersBinding> messageMappingParametersBindingMap
    ) {
        // The design object id must be non-null; its name labels both the modifier and the
        // mapping.
        DesignObjectID messageMappingDesignObjectID = messageMappingEntity.getMessageMappingId();
        String messageMappingName = messageMappingDesignObjectID.getName();

        // Runs first so that any parameter binding is set before the mapping step; if no binding
        // matches, the parent passes through unchanged.
        parentVertex = mappingParametersHandler.addContentModifierWithBindingIfNecessary(
            resultFromPreviousStage,
            messageMappingEntity,
            parentVertex,
            routingInfo,
            messageMappingParametersBindingMap,
            messageMappingName
        );

        parentVertex = addNextVertex(
            resultFromPreviousStage,
            parentVertex,
            createMessageMapping(messageMappingName, resultFromPreviousStage, routingInfo)
        );
        return parentVertex;
    }

    private CPIFlowComponent createMessageMapping(
        String messageMappingName,
        MainProcessConversionResult resultFromPreviousStage,
        RoutingInfo routingInfo
    ) {
        // Numbered by counting existing message mapping components, so the third mapping named Foo
        // becomes MM3: Foo.
        CPIFlowComponent messageMappingComponent = new CPIFlowComponent(
            CPIComponentType.MESSAGE_MAPPING,
            String.format("MM%d: %s", resultFromPreviousStage.calculateCountOfComponentsByType(CPIComponentType.MESSAGE_MAPPING) + 1, messageMappingName),
            routingInfo
        );
        Map<String, Object> messageMappingComponentProperties = messageMappingComponent.getProperties();
        messageMappingComponentProperties.put(
            "mappinguri",
            String.format("dir://mmap/src/main/resources/mapping/%s.mmap", messageMappingName)
        );
        messageMappingComponentProperties.put("mappingname", messageMappingName);
        messageMappingComponentProperties.put("mappingType", "MessageMapping");
        messageMappingComponentProperties.put("mappingpath", String.format("src/main/resources/mapping/%s", messageMappingName));
        // The version values are fixed literals; componentVersion 1.1 matches the 1.1.0 in the
        // variant URI below.
        messageMappingComponentProperties.put("componentVersion", "1.1");
        messageMappingComponentProperties.put("activityType", "Mapping");
        messageMappingComponentProperties.put(
            "cmdVariantUri",
            "ctype::FlowstepVariant/cname::MessageMapping/version::1.1.0"
        );
        return messageMappingComponent;
    }
}
