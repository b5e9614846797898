/*
 * Turns one operation mapping into a chain of CPI flow components hung off a given parent vertex.
 * Each public method takes the current tail vertex, appends zero or more components to the shared
 * conversion result through addNextVertex, and returns the new tail, so a caller must feed each
 * returned vertex into its next call to keep the chain linear. Optional extra steps come in two
 * groups: an XML modifier and a content modifier, or a splitter and a filter, each added in a
 * fixed order. Mapping programs of the requested direction are dispatched by kind to the message
 * mapping or archive program handler. Generated step names carry a number equal to the count of
 * that component type already in the result plus one.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionHandlerOperations;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import com.garravan.irt.devops.pitocpimigration.dto.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ArchiveProgramEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageMappingEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.MappingProgram;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingAdditionalComponents;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.Filter;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.Splitter;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.XmlModifier;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;
import lombok.RequiredArgsConstructor;

import java.util.List;

@RequiredArgsConstructor
public class OperationMappingHandler extends ConversionHandlerOperations {

    /**
     * Delegates that build the vertices for message mappings and for archive (XSLT or Java)
     * programs; both receive and return the chain tail in the same way as this class.
     */
    private final MessageMappingHandler messageMappingHandler;
    private final ArchiveProgramHandler archiveProgramHandler;

    /**
     * Adds only the programs marked REQUEST; if none match, the given parent is returned
     * unchanged.
     */
    public CPIFlowComponent addRequestMappingPrograms(
        MainProcessConversionResult conversionResult,
        ConversionInputData conversionInputData,
        CPIFlowComponent parentVertex,
        OperationMappingEntity operationMappingEntity,
        RoutingInfo routingInfo
    ) {
        return handleMappingPrograms(
            conversionResult, conversionInputData, parentVertex, operationMappingEntity, routingInfo, MappingProgram.Type.REQUEST
        );
    }

    /**
     * Same as the request variant but keeps only RESPONSE programs, so one operation mapping can
     * feed both directions from a single program list.
     */
    public CPIFlowComponent addResponseMappingPrograms(
        MainProcessConversionResult conversionResult,
        ConversionInputData conversionInputData,
        CPIFlowComponent parentVertex,
        OperationMappingEntity operationMappingEntity,
        RoutingInfo routingInfo
    ) {
        return handleMappingPrograms(
            conversionResult, conversionInputData, parentVertex, operationMappingEntity, routingInfo, MappingProgram.Type.RESPONSE
        );
    }

    /**
     * The XML modifier is chained before the content modifier because each addNextVertex call
     * makes the new component the parent of the next; with neither present the input vertex is
     * returned as is.
     */
    public CPIFlowComponent addAdditionalComponentBeforeMappingPrograms(
        MainProcessConversionResult resultFromPreviousStage,
        CPIFlowComponent parentVertex,
        OperationMappingEntity operationMappingEntity,
        RoutingInfo routingInfo
    ) {
        // The additional components object is dereferenced without a check, so it must be non-null
        // even when no extra step is wanted.
        OperationMappingAdditionalComponents additionalComponents = operationMappingEntity.getAdditionalComponents();

        if (additionalComponents.getXmlModifier().isPresent()) {
            parentVertex = addNextVertex(
                resultFromPreviousStage,
                parentVertex,
                createXmlModifier(additionalComponents.getXmlModifier().get(), resultFromPreviousStage, routingInfo)
            );
        }

        if (additionalComponents.getContentModifier().isPresent()) {
            // The count is taken from the result before this component is added, e.g. with two
            // content modifiers already present the name becomes "CM3: build multistructure".
            String contentModifierName = String.format(
                "CM%d: build multistructure",
                resultFromPreviousStage.calculateCountOfComponentsByType(CPIComponentType.CONTENT_MODIFIER) + 1
            );
            parentVertex = addNextVertex(
                resultFromPreviousStage,
                parentVertex,
                CPIFlowComponentUtils.createContentModifier(additionalComponents.getContentModifier().get(), contentModifierName, routingInfo)
            );
        }

        return parentVertex;
    }

    /**
     * Splitter first, then filter, so when both exist the filter follows the splitter in the
     * chain.
     */
    public CPIFlowComponent addAdditionalComponentAfterMappingPrograms(
        MainProcessConversionResult resultFromPreviousStage,
        CPIFlowComponent parentVertex,
        OperationMappingEntity operationMappingEntity,
        RoutingInfo routingInfo
    ) {
        OperationMappingAdditionalComponents additionalComponents = operationMappingEntity.getAdditionalComponents();

        if (additionalComponents.getSplitter().isPresent()) {
            parentVertex = addNextVertex(
                resultFromPreviousStage,
                parentVertex,
                createSplitter(additionalComponents.getSplitter().get(), resultFromPreviousStage, routingInfo)
            );
        }

        if (additionalComponents.getFilter().isPresent()) {
            parentVertex = addNextVertex(
                resultFromPreviousStage,
                parentVertex,
                createFilter(additionalComponents.getFilter().get(), resultFromPreviousStage, routingInfo)
            );
        }

        return parentVertex;
    }

    /**
     * Walks the programs in list order and threads the tail through each handler call, so the
     * resulting steps keep the list's order. A program that is neither a message mapping nor an
     * archive program adds no vertex.
     */
    public CPIFlowComponent handleMappingPrograms(
        MainProcessConversionResult resultFromPreviousStage,
        ConversionInputData conversionInputData,
        CPIFlowComponent parentVertex,
        OperationMappingEntity operationMappingEntity,
        RoutingInfo routingInfo,
        MappingProgram.Type mappingProgramType
    ) {
        List<MappingProgram> mappingPrograms = operationMappingEntity.getMappingPrograms();

        for (MappingProgram mappingProgram : mappingPrograms) {
            // The program type is compared with equals, so it must be non-null for every program
            // in the list.
            if (!mappingProgram.getType().equals(mappingProgramType)) {
                continue;
            }

            if (mappingProgram instanceof MessageMappingEntity) {
                // The operation's parameter binding map is passed along so the message mapping
                // step can resolve its parameters.
                parentVertex = messageMappingHandler.handleMessageMapping(
                    (MessageMappingEntity) mappingProgram,
                    resultFromPreviousStage,
                    parentVertex,
                    routingInfo,
                    operationMappingEntity.getMessageMappingParametersBindingMap()
                );
            } else if (mappingProgram instanceof ArchiveProgramEntity) {
                ArchiveProgramEntity archiveProgramEntity = (ArchiveProgramEntity) mappingProgram;
                // The program kind comes from the full name; the comparisons below are exact and
                // case-sensitive.
                String archiveProgramType = MigrationUtils.extractMappingProgramType(archiveProgramEntity.getFullName());

                if (archiveProgramType.equals("xsl")) {
                    parentVertex = archiveProgramHandler.createXsltMapping(
                        archiveProgramEntity, resultFromPreviousStage, parentVertex, routingInfo
                    );
                } else if (archiveProgramType.equals("class")) {
                    // The script resource is looked up by the same full name and may be null when
                    // the map has no entry; createJavaMapping is called either way.
                    CpiScriptResource cpiScriptResource = conversionInputData.getArchiveProgramNameToCpiScriptResourceMap().get(archiveProgramEntity.getFullName());
                    parentVertex = archiveProgramHandler.createJavaMapping(
                        archiveProgramEntity, resultFromPreviousStage, parentVertex, routingInfo, cpiScriptResource
                    );

                    // Only a found resource records its script collection name in the result, so
                    // the collection lists just the collections actually referenced.
                    if (cpiScriptResource != null) {
                        resultFromPreviousStage.getLinkedScriptCollectionNames().add(cpiScriptResource.getScriptCollectionName());
                    }
                } else {
                    // Any kind other than "xsl" or "class" stops the conversion with an exception
                    // instead of being skipped.
                    throw new ApplicationException("Unsupported mapping program type: " + archiveProgramType);
                }
            }
        }

        return parentVertex;
    }

    /**
     * Builds an XML modifier vertex whose two removal flags come from the model, plus fixed
     * component version and variant metadata.
     */
    private CPIFlowComponent createXmlModifier(
        XmlModifier xmlModifier,
        MainProcessConversionResult resultFromPreviousStage,
        RoutingInfo routingInfo
    ) {
        // Numbered from the existing XML modifier count, e.g. zero existing gives "Remove
        // declaration 1".
        String xmlModifierName = String.format(
            "Remove declaration %d",
            resultFromPreviousStage.calculateCountOfComponentsByType(CPIComponentType.XML_MODIFIER) + 1
        );
        CPIFlowComponent cpiFlowComponent = new CPIFlowComponent(
            CPIComponentType.XML_MODIFIER,
            xmlModifierName,
            routingInfo
        );
        cpiFlowComponent.getProperties().put("removeExternalDTDs", xmlModifier.getRemoveExternalDTDs());
        cpiFlowComponent.getProperties().put("removeXmlDeclaration", xmlModifier.getRemoveXmlDeclaration());
        cpiFlowComponent.getProperties().put("componentVersion", "1.0");
        cpiFlowComponent.getProperties().put("activityType", "XmlModifier");
        cpiFlowComponent.getProperties().put("cmdVariantUri", "ctype::FlowstepVariant/cname::XmlModifier/version::1.0.0");
        return cpiFlowComponent;
    }

    /**
     * Builds a general splitter vertex; only the expression type and split expression come from
     * the model, and all other settings are fixed strings.
     */
    private CPIFlowComponent createSplitter(
        Splitter splitter,
        MainProcessConversionResult resultFromPreviousStage,
        RoutingInfo routingInfo
    ) {
        CPIFlowComponent cpiFlowComponent = new CPIFlowComponent(
            CPIComponentType.SPLITTER,
            String.format(
                "Split per document %d",
                resultFromPreviousStage.calculateCountOfComponentsByType(CPIComponentType.SPLITTER) + 1
            ),
            routingInfo
        );
        // The expression type enum is stored as its string value, not its enum name.
        cpiFlowComponent.getProperties().put("exprType", splitter.getExpressionType().getStringValue());
        cpiFlowComponent.getProperties().put("splitExprValue", splitter.getSplitExprValue());
        // Grouping is left as an empty string, and the remaining options are written as text
        // literals, such as "10" threads with parallel processing set to "false".
        cpiFlowComponent.getProperties().put("grouping", "");
        cpiFlowComponent.getProperties().put("Streaming", "true");
        cpiFlowComponent.getProperties().put("StopOnExecution", "true");
        cpiFlowComponent.getProperties().put("ParallelProcessing", "false");
        cpiFlowComponent.getProperties().put("SplitterThreads", "10");
        cpiFlowComponent.getProperties().put("componentVersion", "1.5");
        cpiFlowComponent.getProperties().put("activityType", "Splitter");
        cpiFlowComponent.getProperties().put("cmdVariantUri", "ctype::FlowstepVariant/cname::GeneralSplitter/version::1.5.0");
        cpiFlowComponent.getProperties().put("splitType", "GeneralSplitter");
        cpiFlowComponent.getProperties().put("timeOut", "300");
        return cpiFlowComponent;
    }

    /**
     * Builds a filter vertex from the model's XPath type and wrap-content setting, numbered like
     * the other generated steps.
     */
    private CPIFlowComponent createFilter(
        Filter filter,
        MainProcessConversionResult resultFromPreviousStage,
        RoutingInfo routingInfo
    ) {
        CPIFlowComponent cpiFlowComponent = new CPIFlowComponent(
            CPIComponentType.FILTER,
            String.format(
                "Remove multistructure %d",
                resultFromPreviousStage.calculateCountOfComponentsByType(CPIComponentType.FILTER) + 1
            ),
            routingInfo
        );
        // As with the splitter, the XPath type is stored through its string value.
        cpiFlowComponent.getProperties().put("xpathType", filter.getXpathType().getStringValue());
        cpiFlowComponent.getProperties().put("wrapContent", filter.getWrapContent());
        cpiFlowComponent.getProperties().put("componentVersion", "1.1");
        cpiFlowComponent.getProperties().put("activityType", "Filter");
        cpiFlowComponent.getProperties().put("cmdVariantUri", "ctype::FlowstepVariant/cname::Filter/version::1.1.0");
        return cpiFlowComponent;
    }
}
