/*
 * Turns the custom modules of a PI communication channel into Groovy script steps of a CPI flow
 * graph. Each module in the channel's module chain that is neither an IRT module nor a standard
 * adapter module is looked up among the configured replacements by name. Its parameters are
 * copied, and an optional content modifier plus a script component are appended after the given
 * parent vertex. Vertices and edges go into the shared conversion result, while replacements,
 * skips and password parameters are logged to the shared migration log. Calls for the before and
 * after positions each extend the chain from whatever vertex they are given.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.commons.Utils;
import com.garravan.integration.directory.dto.ModuleProcess;
import com.garravan.integration.directory.dto.ParameterGroup;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.integration.directory.dto.RestrictedGenericProperty;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationParameterMetadata;
import com.garravan.irt.devops.pitocpimigration.dto.GroovyScriptForModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;
import com.garravan.irt.pro.integration.util.ChannelInfoUtils;
import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringEscapeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@AllArgsConstructor
public class ModulesReplacementHandler {

    /**
     * Configured module-to-script mappings; searched in list order, so the first entry whose
     * normalized name matches wins.
     */
    private final List<ModuleReplacement> moduleReplacements;
    private final MigrationLogData migrationLogData;
    /**
     * Graph being built; every created vertex and edge is added here, and each used script
     * collection name is recorded.
     */
    private final MainProcessConversionResult conversionResult;
    /**
     * Passed unchanged to every component created, so all of them carry the same routing branch
     * and receiver.
     */
    private final RoutingInfo routingInfo;

    public CPIFlowComponent replaceCustomModulesWithGroovyScripts(
        ChannelData channelData,
        CPIFlowComponent parentVertex,
        GroovyScriptForModuleReplacement.Position position
    ) {
        // Without a channel nothing is appended and the caller's vertex stays the end of the
        // chain.
        if (channelData == null) {
            return parentVertex;
        }

        List<ProcessStep> filteredProcessSteps = new ArrayList<>();
        List<ChannelInfo.ModuleEntity> moduleEntities = new ArrayList<>();

        // Both lists start empty and are handed over to be filled; the loop below walks whatever
        // moduleEntities then holds.
        ChannelInfoUtils.filteredProcessSteps(
            channelData.getCommunicationChannel(),
            filteredProcessSteps,
            moduleEntities
        );

        String adapterName = channelData.getCommunicationChannel().getAdapterMetadata().getName();
        AdapterType adapterType = AdapterType.createFromAdapterMetadataName(adapterName);

        ModuleProcess moduleProcess = channelData.getCommunicationChannel().getModuleProcess();

        // Indexes the module process parameter groups by id so each module can fetch its own
        // group.
        Map<String, ParameterGroup> parameterGroupMap = Utils.buildIdToObjectMap(
            moduleProcess.getParameterGroup(),
            ParameterGroup::getParameterGroupID
        );

        // Flips to true at the first standard adapter module; custom modules seen after that count
        // as after the defaults.
        boolean defaultModulesFound = false;
        for (ChannelInfo.ModuleEntity moduleEntity : moduleEntities) {
            if (ChannelInfo.GarravanModuleType.IRT_MODULE.equals(moduleEntity.getGarravanModuleType())) {
                continue;
            }

            if (ChannelInfo.GarravanModuleType.STANDARD_ADAPTER_MODULE.equals(moduleEntity.getGarravanModuleType())) {
                defaultModulesFound = true;
                continue;
            }

            // Keeps only modules on the requested side of the defaults. For chain [A, standard,
            // B], BEFORE_DEFAULT_MODULES handles only A and AFTER_DEFAULT_MODULES only B; with no
            // standard module at all, every custom module counts as before.
            if (defaultModulesFound && GroovyScriptForModuleReplacement.Position.BEFORE_DEFAULT_MODULES.equals(position)
                || !defaultModulesFound && GroovyScriptForModuleReplacement.Position.AFTER_DEFAULT_MODULES.equals(position)
            ) {
                continue;
            }

            ModuleReplacement moduleReplacement = findModuleReplacementByModuleName(moduleEntity.getModuleName(), moduleReplacements);
            // An unmatched module adds no step; the chain continues from the same vertex and a
            // warning asks for manual handling.
            if (moduleReplacement == null) {
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.MODULES_REPLACEMENT,
                    String.format("Module %s is skipped. Add it manually or use Modules Replacement feature.", moduleEntity.getModuleName()),
                    channelData.getCommunicationChannel().getCommunicationChannelID().toString()
                );
                continue;
            }

            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.INFO,
                MigrationLogStage.MODULES_REPLACEMENT,
                String.format("Module %s is replaced with script %s", moduleReplacement.getModuleName(), moduleReplacement.getCpiScript().getScriptName()),
                channelData.getCommunicationChannel().getCommunicationChannelID().toString()
            );

            GroovyScriptForModuleReplacement groovyScriptForModuleReplacement = new GroovyScriptForModuleReplacement();
            // Records where the module actually sits, which equals the requested position whenever
            // one of the two side values was passed.
            groovyScriptForModuleReplacement.setPosition(!defaultModulesFound ?
                GroovyScriptForModuleReplacement.Position.BEFORE_DEFAULT_MODULES :
                GroovyScriptForModuleReplacement.Position.AFTER_DEFAULT_MODULES
            );
            groovyScriptForModuleReplacement.setScriptCollectionName(moduleReplacement.getCpiScript().getScriptCollectionName());
            groovyScriptForModuleReplacement.setScriptName(MigrationUtils.getScriptNameFromFullScriptName(moduleReplacement.getCpiScript().getScriptName()));
            groovyScriptForModuleReplacement.setScriptFunctionName(moduleReplacement.getCpiScript().getScriptFunctionName());
            groovyScriptForModuleReplacement.setModuleName(moduleReplacement.getModuleName());

            ParameterGroup parameterGroup = parameterGroupMap.get(moduleEntity.getParameterGroupID());
            // With no parameter group the parameter map stays empty, so no content modifier is
            // created for this module.
            if (parameterGroup != null) {

                for (RestrictedGenericProperty property : parameterGroup.getParameter()) {

                    // Password parameters are not carried over: the name is kept with an empty
                    // value and a manual action is logged for it.
                    if (ProChannelTransportConfigurationParameterMetadata.isParameterPasswordForModuleProperty(adapterType, property.getName())) {

                        groovyScriptForModuleReplacement.getParameters().put(property.getName(), "");

                        MigrationLogger.addMessage(
                            migrationLogData,
                            MigrationLogType.MANUAL_ACTION_REQUIRED,
                            MigrationLogStage.MODULES_REPLACEMENT,
                            String.format("Please provide a value of the password parameter '%s' related to the '%s' module", property.getName(), moduleEntity.getModuleName()),
                            channelData.getCommunicationChannel().getCommunicationChannelID().toString()
                        );

                    } else {
                        groovyScriptForModuleReplacement.getParameters().put(property.getName(), property.getValue());
                    }
                }

            }
            // Each replacement is attached after the previous one, so scripts follow module order
            // and the returned vertex is the last one appended.
            parentVertex = createGroovyScriptComponentForModuleReplacementResult(
                conversionResult,
                groovyScriptForModuleReplacement,
                parentVertex,
                routingInfo
            );
            conversionResult.getLinkedScriptCollectionNames().add(groovyScriptForModuleReplacement.getScriptCollectionName());
        }
        return parentVertex;
    }

    /**
     * Compares names after stripping "localejbs/" on both sides, so "localejbs/MyModule" in the
     * channel matches a replacement named "MyModule"; returns null if nothing matches.
     */
    private ModuleReplacement findModuleReplacementByModuleName(String moduleName, List<ModuleReplacement> moduleReplacements) {
        moduleName = normalizeModuleName(moduleName);
        for (ModuleReplacement moduleReplacement : moduleReplacements) {
            String currentModuleName = normalizeModuleName(moduleReplacement.getModuleName());
            if (currentModuleName.equals(moduleName)) {
                return moduleReplacement;
            }
        }
        return null;
    }

    private String normalizeModuleName(String moduleName) {
        // String.replace removes every occurrence of the text, not just a leading one.
        return moduleName.replace("localejbs/", "");
    }

    private CPIFlowComponent createGroovyScriptComponentForModuleReplacementResult(
        MainProcessConversionResult resultFromPreviousStage,
        GroovyScriptForModuleReplacement groovyScriptForModuleReplacement,
        CPIFlowComponent previousComponent,
        RoutingInfo routingInfo
    ) {
        // When there are parameters, a content modifier holding them is placed directly before the
        // script, giving previous, then modifier, then script; without parameters the script links
        // straight to the previous component.
        if (!groovyScriptForModuleReplacement.getParameters().isEmpty()) {
            ContentModifier contentModifier = buildContentModifier(groovyScriptForModuleReplacement.getParameters());
            CPIFlowComponent nextParentVertex = CPIFlowComponentUtils.createContentModifier(
                contentModifier,
                String.format("Params for %s", groovyScriptForModuleReplacement.getModuleName()),
                routingInfo
            );
            resultFromPreviousStage.addVertex(nextParentVertex);
            resultFromPreviousStage.addEdge(previousComponent, nextParentVertex, new SequenceFlowEdge());
            previousComponent = nextParentVertex;
        }
        CPIFlowComponent nextParentVertex = CPIFlowComponentUtils.createGroovyScriptComponent(
            groovyScriptForModuleReplacement.getScriptCollectionName(),
            groovyScriptForModuleReplacement.getScriptName(),
            groovyScriptForModuleReplacement.getScriptFunctionName(),
            groovyScriptForModuleReplacement.getModuleName(),
            routingInfo
        );
        resultFromPreviousStage.addVertex(nextParentVertex);
        resultFromPreviousStage.addEdge(previousComponent, nextParentVertex, new SequenceFlowEdge());
        // The script vertex, not the modifier, is returned so the next step attaches after the
        // script.
        return nextParentVertex;
    }

    /**
     * Each parameter becomes one "Create constant" row keyed by its name. Names and values are
     * XML-escaped.
     */
    private ContentModifier buildContentModifier(Map<String, String> parameters) {
        // Rows follow the map's iteration order. For {"mode": "a<b"} the row's Value cell holds
        // a&lt;b and its Name cell holds mode.
        StringBuilder propertyTableBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            propertyTableBuilder.append(
                String.format("<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>%s</cell><cell id='Datatype'></cell></row>", StringEscapeUtils.escapeXml10(entry.getValue()), StringEscapeUtils.escapeXml10(entry.getKey()))
            );
        }

        // Only the property table carries data; the body type is constant and the header table and
        // wrap content are left empty.
        return ContentModifier.builder()
            .bodyType(ContentModifierBodyType.CONSTANT)
            .propertyTable(propertyTableBuilder.toString())
            .headerTable("")
            .wrapContent("")
            .build();
    }
}
