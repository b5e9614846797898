/*
 * Inserts content modifier steps that set exchange properties ahead of a mapping step. The
 * parameters path turns operation mapping parameters into constant rows whose values point at
 * externalized properties, registering each value in the external properties map and renaming on
 * clashes. The binding path turns a message mapping's parameter binding into rows that copy
 * another property or set a static value. Both return the parent unchanged when there is nothing
 * to set, otherwise the newly linked modifier, so callers can chain unconditionally.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping;

import com.garravan.integration.directory.dto.ChannelProperty;
import com.garravan.integration.directory.dto.IntegerProperty;
import com.garravan.integration.directory.dto.MappingParameters;
import com.garravan.integration.directory.dto.RestrictedGenericProperty;
import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionHandlerOperations;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageMappingEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class MappingParametersHandler extends ConversionHandlerOperations {

    public CPIFlowComponent addContentModifierWithParametersIfNecessary(
        MainProcessConversionResult conversionResult,
        MappingParameters mappingParameters,
        CPIFlowComponent parentVertex,
        RoutingInfo routingInfo
    ) {
        // Skipped when the parameters are null or all three lists (string, integer, channel) are
        // empty; the parent is then returned as is.
        if (hasMappingParameters(mappingParameters)) {
            ContentModifier contentModifier = buildContentModifier(conversionResult.getIflowExternalProperties(), mappingParameters);
            // Counted before the new modifier is linked, so with two content modifiers already
            // present the name is CM3: set params.
            String contentModifierName = String.format("CM%d: set params", conversionResult.calculateCountOfComponentsByType(CPIComponentType.CONTENT_MODIFIER) + 1);
            parentVertex = addNextVertex(
                conversionResult,
                parentVertex,
                CPIFlowComponentUtils.createContentModifier(contentModifier, contentModifierName, routingInfo)
            );
        }
        return parentVertex;
    }

    public CPIFlowComponent addContentModifierWithBindingIfNecessary(
        MainProcessConversionResult conversionResult,
        MessageMappingEntity messageMappingEntity,
        CPIFlowComponent parentVertex,
        RoutingInfo routingInfo,
        Map<String, OperationMappingEntity.MessageMappingParametersBinding> messageMappingParametersBindingMap,
        String messageMappingName
    ) {
        // Bindings are keyed by the entity's type and kpos joined with #, so type T with kpos 3
        // gives T#3; a missing key yields null, which the check below treats as no binding.
        OperationMappingEntity.MessageMappingParametersBinding messageMappingParametersBinding = messageMappingParametersBindingMap.get(
            String.format("%s#%d", messageMappingEntity.getType(), messageMappingEntity.getKpos())
        );

        if (hasMessageMappingParametersBinding(messageMappingParametersBinding)) {
            // Argument order selects the overload: the first map becomes property-copy rows and
            // the second becomes constant rows.
            ContentModifier contentModifier = buildContentModifier(
                messageMappingParametersBinding.getMmParamNameToOmParamName(),
                messageMappingParametersBinding.getMmParamNameToOmStaticValue()
            );
            // Numbering follows the same rule as above, so the first modifier in a flow is CM1:
            // binding for the mapping name.
            String contentModifierName = String.format("CM%d: binding for %s", conversionResult.calculateCountOfComponentsByType(CPIComponentType.CONTENT_MODIFIER) + 1, messageMappingName);
            parentVertex = addNextVertex(
                conversionResult,
                parentVertex,
                CPIFlowComponentUtils.createContentModifier(contentModifier, contentModifierName, routingInfo)
            );
        }
        return parentVertex;
    }

    private boolean hasMappingParameters(MappingParameters mappingParameters) {
        return mappingParameters != null
            && (CollectionUtils.isNotEmpty(mappingParameters.getString()) || CollectionUtils.isNotEmpty(mappingParameters.getInteger()) || CollectionUtils.isNotEmpty(mappingParameters.getChannel()));
    }

    /**
     * True only if the binding exists and at least one of its two maps has entries.
     */
    private boolean hasMessageMappingParametersBinding(OperationMappingEntity.MessageMappingParametersBinding messageMappingParametersBinding) {
        return messageMappingParametersBinding != null && (MapUtils.isNotEmpty(messageMappingParametersBinding.getMmParamNameToOmStaticValue())
            || MapUtils.isNotEmpty(messageMappingParametersBinding.getMmParamNameToOmParamName()));
    }

    /**
     * Builds a constant-body modifier whose property table holds one externalized row per string,
     * integer and channel parameter, in that order; headers and wrap content stay empty.
     */
    private ContentModifier buildContentModifier(Map<String, String> iflowExternalProperties, MappingParameters mappingParameters) {
        StringBuilder propertyTableBuilder = new StringBuilder();
        if (mappingParameters != null) {
            for (RestrictedGenericProperty property : mappingParameters.getString()) {
                String propertyName = MigrationUtils.buildPropertyName(property.getName());
                String propertyValue = property.getValue();
                handleExternalProperty(iflowExternalProperties, propertyName, propertyValue, propertyTableBuilder);
            }

            for (IntegerProperty property : mappingParameters.getInteger()) {
                String propertyName = MigrationUtils.buildPropertyName(property.getName());
                String propertyValue = String.valueOf(property.getValue());
                handleExternalProperty(iflowExternalProperties, propertyName, propertyValue, propertyTableBuilder);
            }

            for (ChannelProperty property : mappingParameters.getChannel()) {
                String propertyName = MigrationUtils.buildPropertyName(property.getName());
                String propertyValue = property.getValue().toString();
                handleExternalProperty(iflowExternalProperties, propertyName, propertyValue, propertyTableBuilder);
            }
        }
        // Rows are concatenated without a wrapper, so null parameters give an empty property
        // table.
        return ContentModifier.builder()
            .bodyType(ContentModifierBodyType.CONSTANT)
            .propertyTable(propertyTableBuilder.toString())
            .headerTable("")
            .wrapContent("")
            .build();
    }

    /**
     * Builds a constant-body modifier from a binding, with both keys and referenced names passed
     * through buildPropertyName, so a referenced operation mapping parameter resolves to the same
     * property name that the parameter rows above create.
     */
    private ContentModifier buildContentModifier(Map<String, String> mmParamNameToOmParamName, Map<String, String> mmParamNameToOmStaticValue) {
        StringBuilder propertyTableBuilder = new StringBuilder();

        for (Map.Entry<String, String> entry : mmParamNameToOmParamName.entrySet()) {
            String propertyName = MigrationUtils.buildPropertyName(entry.getKey());
            String propertyValue = MigrationUtils.buildPropertyName(entry.getValue());
            appendPropertyWithPropertyValue(propertyTableBuilder, propertyName, propertyValue);
        }

        // Static values come after the copies, so a name present in both maps gets both rows, with
        // the constant row last.
        for (Map.Entry<String, String> entry : mmParamNameToOmStaticValue.entrySet()) {
            String propertyName = MigrationUtils.buildPropertyName(entry.getKey());
            appendPropertyWithStaticValue(propertyTableBuilder, propertyName, entry.getValue());
        }

        return ContentModifier.builder()
            .bodyType(ContentModifierBodyType.CONSTANT)
            .propertyTable(propertyTableBuilder.toString())
            .headerTable("")
            .wrapContent("")
            .build();
    }

    /**
     * Row of type constant whose value is the external property name in double braces, the
     * placeholder form for an externalized parameter, rather than the literal value.
     */
    private void appendExternalizedProperty(StringBuilder propertyTableBuilder, String propertyName, String externalPropertyName) {
        propertyTableBuilder.append(
            String.format(
                "<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>{{%s}}</cell><cell id='Default'></cell><cell id='Name'>%s</cell><cell id='Datatype'></cell></row>",
                externalPropertyName,
                propertyName
            )
        );
    }

    /**
     * Row of type property: the named property takes the value of the property named in
     * propertyValue.
     */
    private void appendPropertyWithPropertyValue(StringBuilder propertyTableBuilder, String propertyName, String propertyValue) {
        propertyTableBuilder.append(
            String.format(
                "<row><cell id='Action'>Create</cell><cell id='Type'>property</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>%s</cell><cell id='Datatype'></cell></row>",
                propertyValue,
                propertyName
            )
        );
    }

    /**
     * Row of type constant carrying the literal static value.
     */
    private void appendPropertyWithStaticValue(StringBuilder propertyTableBuilder, String propertyName, String propertyValue) {
        propertyTableBuilder.append(
            String.format(
                "<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>%s</cell><cell id='Datatype'></cell></row>",
                propertyValue,
                propertyName
            )
        );
    }

    /**
     * Resolves a unique external name, writes the row that references it, then records the name
     * and value in the map so later parameters see it while choosing their own names.
     */
    private void handleExternalProperty(
        Map<String, String> iflowExternalProperties,
        String propertyName,
        String propertyValue,
        StringBuilder propertyTableBuilder
    ) {
        String externalPropertyName = defineExternalPropertyName(iflowExternalProperties, propertyName, propertyValue);
        appendExternalizedProperty(propertyTableBuilder, propertyName, externalPropertyName);
        // The put comes after the row is written; a reused name only rewrites the same value, so
        // existing entries keep their values.
        iflowExternalProperties.put(externalPropertyName, propertyValue);
    }

    /**
     * Keeps the plain property name unless the map already holds it with a different value, then
     * tries name_2, name_3 and so on until a free or same-valued name appears. Example: the map
     * has P=a, so a new P=b becomes P_2, while a later P=a reuses P.
     */
    private String defineExternalPropertyName(Map<String, String> iflowExternalProperties, String propertyName, String propertyValue) {
        String externalPropertyName = propertyName;
        int suffix = 1;
        while (iflowExternalProperties.containsKey(externalPropertyName) && !propertyValue.equals(iflowExternalProperties.get(externalPropertyName))) {
            externalPropertyName = String.format("%s_%d", propertyName, ++suffix);
        }
        return externalPropertyName;
    }
}
