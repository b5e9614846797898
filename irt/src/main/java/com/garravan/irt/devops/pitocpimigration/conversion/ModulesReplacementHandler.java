/*
 * Turns the custom modules of one communication channel into Groovy script steps in the main
 * process graph. For each module on the requested side of the standard adapter module, it looks up
 * a configured replacement by module name, logs a warning when there is none, and otherwise
 * appends an optional Content Modifier carrying the module parameters and then the script, each
 * linked to the previous step by a sequence flow edge. The returned vertex is the end of that
 * chain, so callers continue from it. The shared conversion result, log data and routing info come
 * from the constructor and are mutated on every call.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.ModuleProcess;
import com.garravan.integration.directory.dto.ParameterGroup;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.integration.directory.dto.RestrictedGenericProperty;
import com.garravan.irt.common.model.ChannelInfo.GarravanModuleType;
import com.garravan.irt.common.model.ChannelInfo.ModuleEntity;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils.createGroovyScriptComponent;
import static java.lang.String.format;

public class ModulesReplacementHandler {

    private final List<ModuleReplacement> moduleReplacements;
    private final MigrationLogData migrationLogData;
    private final MainProcessConversionResult conversionResult;
    private final RoutingInfo routingInfo;

    public CPIFlowComponent replaceCustomModulesWithGroovyScripts(
        ChannelData channelData,
        CPIFlowComponent parentVertex,
        GroovyScriptForModuleReplacement.Position position
    ) {
        // With no channel there is nothing to replace: no vertex is added and the chain continues
        // from the same parent.
        if (channelData == null) {
            return parentVertex;
        }
        CommunicationChannel communicationChannel = channelData.getCommunicationChannel();
        // Both lists are output parameters filled by filteredProcessSteps; only the module
        // entities are used below.
        List<ProcessStep> filteredProcessSteps = new ArrayList<>();
        List<ModuleEntity> moduleEntities = new ArrayList<>();

        ChannelInfoUtils.filteredProcessSteps(communicationChannel, filteredProcessSteps, moduleEntities);
        String adapterName = communicationChannel.getAdapterMetadata().getName();
        // The adapter type is used only to tell which module parameters hold passwords.
        AdapterType adapterType = AdapterType.createFromAdapterMetadataName(adapterName);
        ModuleProcess moduleProcess = communicationChannel.getModuleProcess();
        // Lets each module find its parameters by group ID.
        Map<String, ParameterGroup> parameterGroupMap = buildIdToObjectMap(moduleProcess.getParameterGroup(), ParameterGroup::getParameterGroupID);

        // Flips to true at the first standard adapter module and stays true, splitting the list
        // into modules before and after the default ones.
        boolean defaultModulesFound = false;
        for (ModuleEntity moduleEntity : moduleEntities) {
            if (GarravanModuleType.IRT_MODULE.equals(moduleEntity.getGarravanModuleType())) {
                continue;
            }
            if (GarravanModuleType.STANDARD_ADAPTER_MODULE.equals(moduleEntity.getGarravanModuleType())) {
                defaultModulesFound = true;
                continue;
            }
            // && binds tighter than ||, so this skips modules on the side not asked for. With
            // BEFORE requested and the order custom A, standard, custom B, only A is handled; with
            // AFTER only B is.
            if (defaultModulesFound && GroovyScriptForModuleReplacement.Position.BEFORE_DEFAULT_MODULES.equals(position)
                || !defaultModulesFound && GroovyScriptForModuleReplacement.Position.AFTER_DEFAULT_MODULES.equals(position)) {
                continue;
            }
            // Modules with no configured replacement are logged as warnings and left out of the
            // graph.
            ModuleReplacement moduleReplacement = findModuleReplacementByModuleName(moduleEntity.getModuleName(), moduleReplacements);
            if (moduleReplacement == null) {
                MigrationLogger.addMessage(
                    this.migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.MODULES_REPLACEMENT,
                    format("Module %s is skipped. Add it manually or use Modules Replacement feature.", moduleEntity.getModuleName()),
                    communicationChannel.getCommunicationChannelID().toString()
                );
                continue;
            }
            MigrationLogger.addMessage(
                this.migrationLogData,
                MigrationLogType.INFO,
                MigrationLogStage.MODULES_REPLACEMENT,
                format("Module %s is replaced with script %s", moduleReplacement.getModuleName(), moduleReplacement.getCpiScript().getScriptName()),
                communicationChannel.getCommunicationChannelID().toString()
            );
            GroovyScriptForModuleReplacement groovyScriptForModuleReplacement = new GroovyScriptForModuleReplacement();
            // Taken from where the module sits relative to the standard module, not from the
            // position argument.
            groovyScriptForModuleReplacement.setPosition(!defaultModulesFound ?
                GroovyScriptForModuleReplacement.Position.BEFORE_DEFAULT_MODULES : GroovyScriptForModuleReplacement.Position.AFTER_DEFAULT_MODULES);
            groovyScriptForModuleReplacement.setScriptCollectionName(moduleReplacement.getCpiScript().getScriptCollectionName());
            groovyScriptForModuleReplacement.setScriptName(MigrationUtils.getScriptNameFromFullScriptName(moduleReplacement.getCpiScript().getScriptName()));
            groovyScriptForModuleReplacement.setScriptFunctionName(moduleReplacement.getCpiScript().getScriptFunctionName());
            groovyScriptForModuleReplacement.setModuleName(moduleReplacement.getModuleName());
            // A module with no parameter group gets no parameters and therefore no Content
            // Modifier.
            ParameterGroup parameterGroup = parameterGroupMap.get(moduleEntity.getParameterGroupID());
            if (parameterGroup != null) {
                for (RestrictedGenericProperty property : parameterGroup.getParameter()) {
                    if (ProChannelTransportConfigurationParameterMetadata.isParameterPasswordForModuleProperty(adapterType, property.getName())) {
                        // The password value is not carried over: an empty value is written and a
                        // manual-action entry asks the user to supply it.
                        groovyScriptForModuleReplacement.getParameters().put(property.getName(), "");
                        MigrationLogger.addMessage(
                            this.migrationLogData,
                            MigrationLogType.MANUAL_ACTION_REQUIRED,
                            MigrationLogStage.MODULES_REPLACEMENT,
                            String.format(
                                "Please provide a value of the password parameter '%s' related to the '%s' module",
                                property.getName(),
                                moduleEntity.getModuleName()
                            ),
                            communicationChannel.getCommunicationChannelID().toString()
                        );
                    } else {
                        groovyScriptForModuleReplacement.getParameters().put(property.getName(), property.getValue());
                    }
                }
            }
            // Reassigning parentVertex chains each script after the previous one, so scripts keep
            // the order of the modules in the channel.
            parentVertex = createGroovyScriptComponentForModuleReplacementResult(
                this.conversionResult,
                groovyScriptForModuleReplacement,
                parentVertex,
                this.routingInfo,
                communicationChannel.getDirection().equals(CommunicationChannelDirection.RECEIVER) &&
                    GroovyScriptForModuleReplacement.Position.BEFORE_DEFAULT_MODULES.equals(position)
            );
            // Recorded so the flow references this script collection; the set keeps each name
            // once.
            this.conversionResult.getLinkedScriptCollectionNames().add(groovyScriptForModuleReplacement.getScriptCollectionName());
        }
        return parentVertex;
    }

    private ModuleReplacement findModuleReplacementByModuleName(String moduleName, List<ModuleReplacement> moduleReplacements) {
        // Both sides are normalized, so "localejbs/X" in the channel matches a replacement
        // configured as "X" and the reverse; the first match in list order wins.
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
        // Removes every occurrence of the text, not only a leading prefix.
        return moduleName.replace("localejbs/", "");
    }

    /**
     * Adds one or two vertices: a Content Modifier when there are parameters, then the script.
     * Each is added to the graph before its edge, since JGraphT's addEdge rejects vertices not yet
     * in the graph. Returns the script vertex as the new end of the chain.
     */
    private CPIFlowComponent createGroovyScriptComponentForModuleReplacementResult(
        MainProcessConversionResult resultFromPreviousStage,
        GroovyScriptForModuleReplacement groovyScriptForModuleReplacement,
        CPIFlowComponent previousComponent,
        RoutingInfo routingInfo,
        boolean putInOutboundConversionLocalProcess
    ) {
        // An empty parameter map means no Content Modifier, and the script links straight to the
        // previous component.
        if (!groovyScriptForModuleReplacement.getParameters().isEmpty()) {
            ContentModifier contentModifier = buildContentModifier(groovyScriptForModuleReplacement.getParameters());
            CPIFlowComponent nextParentVertex = CPIFlowComponentUtils.createContentModifier(
                contentModifier,
                format("Params for %s", groovyScriptForModuleReplacement.getModuleName()),
                routingInfo
            );
            nextParentVertex.setPutInOutboundConversionLocalProcess(putInOutboundConversionLocalProcess);
            resultFromPreviousStage.addVertex(nextParentVertex);
            resultFromPreviousStage.addEdge(
                previousComponent,
                nextParentVertex,
                new SequenceFlowEdge()
            );
            // The script must follow the Content Modifier, so the chain moves forward before the
            // script is attached.
            previousComponent = nextParentVertex;
        }
        CPIFlowComponent nextParentVertex = createGroovyScriptComponent(
            groovyScriptForModuleReplacement.getScriptCollectionName(),
            groovyScriptForModuleReplacement.getScriptName(),
            groovyScriptForModuleReplacement.getScriptFunctionName(),
            groovyScriptForModuleReplacement.getModuleName(),
            routingInfo
        );
        nextParentVertex.setPutInOutboundConversionLocalProcess(putInOutboundConversionLocalProcess);

        resultFromPreviousStage.addVertex(nextParentVertex);
        resultFromPreviousStage.addEdge(
            previousComponent,
            nextParentVertex,
            new SequenceFlowEdge()
        );

        return nextParentVertex;
    }

    /**
     * Builds one Create/constant property row per parameter, name and value XML-escaped.
     */
    private ContentModifier buildContentModifier(Map<String, String> parameters) {
        StringBuilder propertyTableBuilder = new StringBuilder();
        // Rows follow the map's iteration order; escaping turns a value such as a&b into a&amp;b
        // so it cannot break the table markup.
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            propertyTableBuilder.append(
                format(
                    "<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>%s</cell><cell id='Datatype'></cell></row>",
                    StringEscapeUtils.escapeXml10(entry.getValue()),
                    StringEscapeUtils.escapeXml10(entry.getKey())
                )
            );
        }
        // Only properties are set; the header table and wrapped content are left as empty strings.
        return ContentModifier.builder()
            .bodyType(ContentModifierBodyType.CONSTANT)
            .propertyTable(propertyTableBuilder.toString())
            .headerTable("")
            .wrapContent("")
            .build();
    }

    /**
     * The conversion result passed here is the graph every call extends, and the log data collects
     * all messages from every call.
     */
    public ModulesReplacementHandler(final List<ModuleReplacement> moduleReplacements,
                                     final MigrationLogData migrationLogData,
                                     final MainProcessConversionResult conversionResult,
                                     final RoutingInfo routingInfo) {
        this.moduleReplacements = moduleReplacements;
        this.migrationLogData = migrationLogData;
        this.conversionResult = conversionResult;
        this.routingInfo = routingInfo;
    }
}
