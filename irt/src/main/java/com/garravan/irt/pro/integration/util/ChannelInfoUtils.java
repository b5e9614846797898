/*
 * Turns a directory communication channel into a ChannelInfo and works out where IRT save or SAP
 * log modules belong in its module chain. buildChannelInfoFromCommunicationChannel copies the
 * adapter data, tags recognised modules, and uses filteredProcessSteps to sort every process step
 * into standard, IRT, EDI or custom ModuleEntity records. addModules then inserts new stage module
 * entities and appends their parameter groups, taking each insertion index from
 * calculateModulePosition. That method picks the sender or receiver default chains from
 * DEFAULT_MODULES, and checkModuleChain finds one of those chains by module name and occurrence
 * before shifting the index around PGP or ResponseOnewayBean modules. The placement methods read
 * the chain and parameter groups stored in the ChannelInfo, so
 * buildChannelInfoFromCommunicationChannel must fill them first.
 */
package com.garravan.irt.pro.integration.util;

import com.garravan.commons.Utils;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.GenericProperty;
import com.garravan.integration.directory.dto.ModuleProcess;
import com.garravan.integration.directory.dto.ParameterGroup;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.integration.directory.dto.RestrictedGenericProperty;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.ChannelInfo.GarravanModuleType;
import com.garravan.irt.common.model.ChannelInfo.ModuleEntity;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.ChannelModule;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.util.CompoundPropertyParser;
import com.garravan.irt.devops.pitocpimigration.utils.AdapterSpecificAttributesUtils;
import com.garravan.irt.pro.integration.util.IntegrationConstants.AdditionalModule;
import com.garravan.irt.pro.integration.util.IntegrationConstants.DefaultAdapters;
import com.garravan.irt.pro.integration.util.IntegrationConstants.SapLogModule;
import com.garravan.irt.pro.integration.util.IntegrationConstants.SaveModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.garravan.irt.pro.integration.util.IntegrationConstants.DefaultAdapters.DEFAULT_MODULES;

/**
 * Stateless helpers: every method is static and the only field is the logger.
 */
public class ChannelInfoUtils {
    private static final Logger log = LoggerFactory.getLogger(ChannelInfoUtils.class);

    /**
     * Copies adapter type, direction, protocols and channel ID from the channel, then walks each
     * process step paired with its parameter group to record which known modules are configured.
     * Default adapter-specific attributes that hold a value are kept, and filteredProcessSteps
     * supplies the module entities and the custom or EDI steps. The returned ChannelInfo carries
     * the module entities and parameter groups that calculateModulePosition and
     * getModuleIndicesInTheChain later read.
     */
    public static ChannelInfo buildChannelInfoFromCommunicationChannel(CommunicationChannel communicationChannelModel) {
        ChannelInfo channelInfo = new ChannelInfo();
        AdapterType adapterType = AdapterType.createFromAdapterMetadataName(communicationChannelModel.getAdapterMetadata().getName());
        // The direction is mapped by constant name, so valueOf throws IllegalArgumentException if
        // ChannelDirection has no constant with the same name as the channel's direction.
        channelInfo.setDirection(ChannelDirection.valueOf(communicationChannelModel.getDirection().name()));
        channelInfo.setAdapterType(adapterType);
        channelInfo.setAdapterEngineName(communicationChannelModel.getAdapterEngineName());
        channelInfo.setMessageProtocol(communicationChannelModel.getMessageProtocol());
        channelInfo.setMessageProtocolVersion(communicationChannelModel.getMessageProtocolVersion());
        channelInfo.setTransportProtocol(communicationChannelModel.getTransportProtocol());
        channelInfo.setTransportProtocolVersion(communicationChannelModel.getTransportProtocolVersion());
        channelInfo.setChannelID(communicationChannelModel.getCommunicationChannelID());
        // Processing type is derived only for sender channels; receiver channels leave it unset.
        if (channelInfo.getDirection().equals(ChannelDirection.SENDER)) {
            channelInfo.setProcessingType(IntegrationDirectoryUtils.identifyProcessingTypeBySenderCommunicationChannel(communicationChannelModel));
        }
        // A LinkedHashSet keeps modules in the order they are first met in the chain and drops
        // repeats, so two stage 1 save modules yield a single entry.
        channelInfo.setConfiguredModules(new LinkedHashSet<>());
        channelInfo.setContainsPasswordParameters(communicationChannelModel.containsPassword());

        // Steps come back in chain order, each paired with the group named by its parameter group
        // ID; that group may be null.
        Map<ProcessStep, ParameterGroup> processStepToParameterGroupMap = getProcessStepToParameterGroupMapFromModuleProcess(communicationChannelModel.getModuleProcess());
        for (Map.Entry<ProcessStep, ParameterGroup> processStepToParameterGroupMapEntry : processStepToParameterGroupMap.entrySet()) {
            // The else-if chain gives each step at most one tag: save module stages 1 to 4 are
            // tested before SAP log stages 1 to 4, and the response beans are then compared by
            // exact name with no parameter checks. A step matching none is not tagged here, but
            // filteredProcessSteps still classifies it.
            if (IntegrationConstants.SaveModule.isValidModule(processStepToParameterGroupMapEntry.getKey(), processStepToParameterGroupMapEntry.getValue(), 1)) {
                channelInfo.getConfiguredModules().add(ChannelModule.IRT_MODULE_STAGE_1);
            } else if (IntegrationConstants.SaveModule.isValidModule(processStepToParameterGroupMapEntry.getKey(), processStepToParameterGroupMapEntry.getValue(), 2)) {
                channelInfo.getConfiguredModules().add(ChannelModule.IRT_MODULE_STAGE_2);
            } else if (IntegrationConstants.SaveModule.isValidModule(processStepToParameterGroupMapEntry.getKey(), processStepToParameterGroupMapEntry.getValue(), 3)) {
                channelInfo.getConfiguredModules().add(ChannelModule.IRT_MODULE_STAGE_3);
            } else if (IntegrationConstants.SaveModule.isValidModule(processStepToParameterGroupMapEntry.getKey(), processStepToParameterGroupMapEntry.getValue(), 4)) {
                channelInfo.getConfiguredModules().add(ChannelModule.IRT_MODULE_STAGE_4);
            } else if (IntegrationConstants.SapLogModule.isValidModule(processStepToParameterGroupMapEntry.getKey(), processStepToParameterGroupMapEntry.getValue(), 1)) {
                channelInfo.getConfiguredModules().add(ChannelModule.SAP_LOG_MODULE_STAGE_1);
            } else if (IntegrationConstants.SapLogModule.isValidModule(processStepToParameterGroupMapEntry.getKey(), processStepToParameterGroupMapEntry.getValue(), 2)) {
                channelInfo.getConfiguredModules().add(ChannelModule.SAP_LOG_MODULE_STAGE_2);
            } else if (IntegrationConstants.SapLogModule.isValidModule(processStepToParameterGroupMapEntry.getKey(), processStepToParameterGroupMapEntry.getValue(), 3)) {
                channelInfo.getConfiguredModules().add(ChannelModule.SAP_LOG_MODULE_STAGE_3);
            } else if (IntegrationConstants.SapLogModule.isValidModule(processStepToParameterGroupMapEntry.getKey(), processStepToParameterGroupMapEntry.getValue(), 4)) {
                channelInfo.getConfiguredModules().add(ChannelModule.SAP_LOG_MODULE_STAGE_4);
            } else if ("AF_Modules/RequestResponseBean".equals(processStepToParameterGroupMapEntry.getKey().getModuleName())) {
                channelInfo.getConfiguredModules().add(ChannelModule.REQUEST_RESPONSE_BEAN_MODULE);
            } else if ("AF_Modules/ResponseOnewayBean".equals(processStepToParameterGroupMapEntry.getKey().getModuleName())) {
                channelInfo.getConfiguredModules().add(ChannelModule.RESPONSE_ONE_WAY_BEAN_MODULE);
                // The group is absent when no parameter group carries the step's ID; the bean is
                // then tagged without copying any parameters.
                if (processStepToParameterGroupMapEntry.getValue() != null) {
                    for (RestrictedGenericProperty property : processStepToParameterGroupMapEntry.getValue().getParameter()) {
                        channelInfo.getResponseOneWayBeanParameters().put(property.getName(), property.getValue());
                    }
                }
            } else if ("AF_Modules/RequestOnewayBean".equals(processStepToParameterGroupMapEntry.getKey().getModuleName())) {
                channelInfo.getConfiguredModules().add(ChannelModule.REQUEST_ONE_WAY_BEAN_MODULE);
            } else if ("AF_Modules/WaitResponseBean".equals(processStepToParameterGroupMapEntry.getKey().getModuleName())) {
                channelInfo.getConfiguredModules().add(ChannelModule.WAIT_RESPONSE_BEAN_MODULE);
            } else if ("AF_Modules/NotifyResponseBean".equals(processStepToParameterGroupMapEntry.getKey().getModuleName())) {
                channelInfo.getConfiguredModules().add(ChannelModule.NOTIFY_RESPONSE_BEAN_MODULE);
            }
        }

        // Only attributes that AdapterSpecificAttributesUtils counts as defaults for this adapter
        // type, and whose property value and inner value are both non-null, are copied.
        for (GenericProperty genericProperty : communicationChannelModel.getAdapterSpecificAttribute()) {
            if (AdapterSpecificAttributesUtils.isDefault(adapterType, genericProperty.getName())) {
                if (genericProperty.getPropertyValue() != null && genericProperty.getPropertyValue().getValue() != null) {
                    channelInfo.getDefaultAdapterSpecificAttributes().put(genericProperty.getName(), genericProperty.getPropertyValue().getValue());
                }
            }
        }
        // filteredProcessSteps fills both lists: one ModuleEntity per process step, and the subset
        // of steps that are neither default, payload-neutral EDI, nor IRT modules.
        List<ProcessStep> filteredProcessSteps = new ArrayList<>();
        List<ModuleEntity> moduleEntities = new ArrayList<>();
        filteredProcessSteps(communicationChannelModel, filteredProcessSteps, moduleEntities);
        // True exactly when at least one custom or EDI step was found.
        channelInfo.setHasCustomOrEdiModules(CollectionUtils.isNotEmpty(filteredProcessSteps));
        channelInfo.setCustomOrEdiProcessSteps(filteredProcessSteps);
        channelInfo.setModuleEntities(moduleEntities);
        // Kept so that getModuleIndicesInTheChain can later check module parameters by looking up
        // a group by its ID.
        channelInfo.setParameterGroups(communicationChannelModel.getModuleProcess().getParameterGroup());
        return channelInfo;
    }

    /**
     * Classifies every process step of the channel and appends results to the two caller-owned
     * lists, never clearing them. Default module names are gathered from every chain variant for
     * the channel's direction, so a module from any variant counts as default. When the entity
     * list starts empty, its indices match the order of the process steps, which lets later code
     * treat an entity index as a chain position.
     */
    public static void filteredProcessSteps(
        CommunicationChannel communicationChannelModel,
        List<ProcessStep> filteredProcessStep,
        List<ModuleEntity> moduleEntities
    ) {
        // The metadata name selects the DEFAULT_MODULES entry; an adapter without its own entry
        // falls back to the one under "DEFAULT".
        String adapterName = communicationChannelModel.getAdapterMetadata().getName();
        Set<String> defaultModules = new HashSet<>();

        Pair<List<List<DefaultAdapters.Module>>, List<List<DefaultAdapters.Module>>> defaultModulesPair = DEFAULT_MODULES.containsKey(adapterName)
            ? DEFAULT_MODULES.get(adapterName) : DEFAULT_MODULES.get("DEFAULT");
        // Sender channels use the left list of chain variants and every other direction uses the
        // right list.
        if (CommunicationChannelDirection.SENDER.equals(communicationChannelModel.getDirection())) {
            for (List<DefaultAdapters.Module> defaultInboundModules : defaultModulesPair.getLeft()) {
                defaultModules.addAll(DefaultAdapters.Module.extractModuleNames(defaultInboundModules));
            }
        } else {
            for (List<DefaultAdapters.Module> defaultOutboundModules : defaultModulesPair.getRight()) {
                defaultModules.addAll(DefaultAdapters.Module.extractModuleNames(defaultOutboundModules));
            }
        }
        // Each step yields exactly one ModuleEntity, appended in chain order.
        for (ProcessStep processStep : communicationChannelModel.getModuleProcess().getProcessStep()) {
            // Default modules and EDI modules listed as not changing payloads are both tagged
            // STANDARD_ADAPTER_MODULE and kept out of the filtered list.
            if (!defaultModules.contains(processStep.getModuleName())
                && !AdditionalModule.EDI_MODULES_WHICH_DONT_MODIFY_PAYLOADS.contains(processStep.getModuleName())) {
                // The save module is matched by exact name; the logger bean counts as an IRT
                // module only when its parameter group ID begins with "irtLogStage", otherwise it
                // falls through to the custom or EDI branch.
                if (processStep.getModuleName().equals("IRT/SaveModule")) {
                    moduleEntities.add(new ModuleEntity(processStep, GarravanModuleType.IRT_MODULE));
                } else if (processStep.getModuleName().equals("localejbs/AF_Modules/MessageLoggerBean")
                    && processStep.getParameterGroupID().startsWith("irtLogStage")) {
                    moduleEntities.add(new ModuleEntity(processStep, GarravanModuleType.IRT_MODULE));
                } else {
                    // Remaining steps go to the filtered list whether custom or EDI, with
                    // EDI_MODULES deciding the entity type.
                    filteredProcessStep.add(processStep);
                    moduleEntities.add(new ModuleEntity(
                        processStep,
                        AdditionalModule.EDI_MODULES.contains(processStep.getModuleName()) ? GarravanModuleType.EDI_MODULE : GarravanModuleType.CUSTOM_MODULE
                    ));
                }
            } else {
                // Entities of this type are what checkModuleChain later locates by name when it
                // matches a default chain.
                moduleEntities.add(new ModuleEntity(processStep, GarravanModuleType.STANDARD_ADAPTER_MODULE));
            }
        }
    }

    /**
     * Inserts IRT stage modules into moduleEntities and appends their parameter groups, chosen by
     * direction, module kind and scenario. Sender channels get stage 1 before sender mapping and,
     * unless the scenario is an async-sync bridge (EO or EOIO), stage 4 after result mapping.
     * Receiver channels get stage 2 after sender mapping, or stage 4 in that slot when
     * secondStepOfAsyncSyncBridge is set; stage 3 at the synchronous response is added only when
     * add3rdStageModule is set and this is not that second step. Insertion indices are computed
     * from the chain stored in channelInfo, not from the list passed in.
     */
    public static void addModules(
        List<ModuleEntity> moduleEntities,
        List<ParameterGroup> parameterGroups,
        ChannelInfo channelInfo,
        IntegrationConstants.ModuleType moduleType,
        IntegrationObjectType objectType,
        ProcessingType scenarioProcessingType,
        boolean add3rdStageModule,
        boolean secondStepOfAsyncSyncBridge
    ) {
        if (ChannelDirection.SENDER.equals(channelInfo.getDirection())) {
            // In a bridge scenario the sender gets no stage 4; on the receiver side only
            // secondStepOfAsyncSyncBridge changes which stage is used.
            boolean asyncSyncBridgeScenarioDetermined = scenarioProcessingType.equals(ProcessingType.ASYNC_SYNC_BRIDGE_EO)
                || scenarioProcessingType.equals(ProcessingType.ASYNC_SYNC_BRIDGE_EOIO);
            // Any module type other than SAP_LOG_MODULE takes the save module branch.
            if (moduleType.equals(IntegrationConstants.ModuleType.SAP_LOG_MODULE)) {
                moduleEntities.add(
                    calculateModulePosition(channelInfo, MessageProcessingStage.BEFORE_SENDER_MAPPING),
                    new ModuleEntity(SapLogModule.getStage1(), GarravanModuleType.IRT_MODULE)
                );
                // Parameter groups are only appended, never positioned, because modules reach
                // their groups by ID rather than by index.
                parameterGroups.add(SapLogModule.getStage1ParameterGroup(scenarioProcessingType));
                if (!asyncSyncBridgeScenarioDetermined) {
                    moduleEntities.add(
                        calculateModulePosition(channelInfo, MessageProcessingStage.AFTER_RESULT_MAPPING),
                        new ModuleEntity(SapLogModule.getStage4(), GarravanModuleType.IRT_MODULE)
                    );
                    parameterGroups.add(SapLogModule.getStage4ParameterGroup(scenarioProcessingType));
                }
            } else {
                moduleEntities.add(
                    calculateModulePosition(channelInfo, MessageProcessingStage.BEFORE_SENDER_MAPPING),
                    new ModuleEntity(SaveModule.getStage1(), GarravanModuleType.IRT_MODULE)
                );
                // Save module stages 1 and 2 take the object type for their parameter group and
                // stages 3 and 4 take no argument, while every SAP log group takes the processing
                // type.
                parameterGroups.add(SaveModule.getStage1ParameterGroup(objectType));
                if (!asyncSyncBridgeScenarioDetermined) {
                    moduleEntities.add(
                        calculateModulePosition(channelInfo, MessageProcessingStage.AFTER_RESULT_MAPPING),
                        new ModuleEntity(SaveModule.getStage4(), GarravanModuleType.IRT_MODULE)
                    );
                    parameterGroups.add(SaveModule.getStage4ParameterGroup());
                }
            }
        } else {
            if (moduleType.equals(IntegrationConstants.ModuleType.SAP_LOG_MODULE)) {
                // The after-sender-mapping slot hosts stage 2 normally, or stage 4 when this call
                // is the second step of a bridge.
                moduleEntities.add(
                    calculateModulePosition(channelInfo, MessageProcessingStage.AFTER_SENDER_MAPPING),
                    new ModuleEntity(!secondStepOfAsyncSyncBridge ? SapLogModule.getStage2() : SapLogModule.getStage4(), GarravanModuleType.IRT_MODULE)
                );
                parameterGroups.add(
                    !secondStepOfAsyncSyncBridge ? SapLogModule.getStage2ParameterGroup(scenarioProcessingType) : SapLogModule.getStage4ParameterGroup(
                        scenarioProcessingType)
                );
                if (!secondStepOfAsyncSyncBridge && add3rdStageModule) {
                    moduleEntities.add(
                        calculateModulePosition(channelInfo, MessageProcessingStage.SYNC_SERVICE_RESPONSE),
                        new ModuleEntity(SapLogModule.getStage3(), GarravanModuleType.IRT_MODULE)
                    );
                    parameterGroups.add(SapLogModule.getStage3ParameterGroup(scenarioProcessingType));
                }
            } else {
                moduleEntities.add(
                    calculateModulePosition(channelInfo, MessageProcessingStage.AFTER_SENDER_MAPPING),
                    new ModuleEntity(!secondStepOfAsyncSyncBridge ? SaveModule.getStage2() : SaveModule.getStage4(), GarravanModuleType.IRT_MODULE)
                );
                parameterGroups.add(
                    !secondStepOfAsyncSyncBridge ? SaveModule.getStage2ParameterGroup(objectType) : SaveModule.getStage4ParameterGroup()
                );
                if (!secondStepOfAsyncSyncBridge && add3rdStageModule) {
                    moduleEntities.add(
                        calculateModulePosition(channelInfo, MessageProcessingStage.SYNC_SERVICE_RESPONSE),
                        new ModuleEntity(SaveModule.getStage3(), GarravanModuleType.IRT_MODULE)
                    );
                    parameterGroups.add(SaveModule.getStage3ParameterGroup());
                }
            }
        }
    }

    /**
     * Resolves the insertion index for a stage by trying the default chain variants for the
     * channel's adapter in order and returning the first result from checkModuleChain that is not
     * -1. Before-sender-mapping and after-result-mapping read the left variants;
     * after-sender-mapping and sync-service-response read the right ones. If every variant fails,
     * an IllegalStateException lists each tried chain, its modules joined by "|" and the chains
     * joined by ";" and a newline.
     */
    private static int calculateModulePosition(ChannelInfo channelInfo, MessageProcessingStage stage) {
        // Here the DEFAULT_MODULES key is the adapter type's title, whereas filteredProcessSteps
        // keys by the adapter metadata name; both fall back to "DEFAULT".
        String adapterName = channelInfo.getAdapterType().getTitle();
        log.debug("STAGE {}, ADAPTER {}", stage.name(), adapterName);
        List<ModuleEntity> moduleEntities = channelInfo.getModuleEntities();
        List<ParameterGroup> parameters = channelInfo.getParameterGroups();
        int position = 0;
        boolean defaultModulesIdentified = false;
        List<String> checkedDefaultModules = new ArrayList<>();
        // The four cases differ only in which side of the pair they read and in the wording of the
        // error; later variants are not tried once one yields a position.
        switch (stage) {
            case BEFORE_SENDER_MAPPING -> {
                List<List<DefaultAdapters.Module>> defaultModulesVariants = DEFAULT_MODULES.containsKey(adapterName)
                    ? DEFAULT_MODULES.get(adapterName).getLeft() : DEFAULT_MODULES.get("DEFAULT").getLeft();
                for (List<DefaultAdapters.Module> defaultModulesVariant : defaultModulesVariants) {
                    position = checkModuleChain(moduleEntities, parameters, defaultModulesVariant, MessageProcessingStage.BEFORE_SENDER_MAPPING);
                    if (position != -1) {
                        defaultModulesIdentified = true;
                        break;
                    } else {
                        // Failed variants are remembered only to build the exception message.
                        checkedDefaultModules.add(StringUtils.join(defaultModulesVariant, "|"));
                    }
                }
                if (!defaultModulesIdentified) {
                    throw new IllegalStateException("None of the default modules chains is found in the sender module chain for adapter '"
                        + adapterName + "'.\nChecked chains: [\n" + StringUtils.join(checkedDefaultModules, ";\n") + "\n].");
                }
            }
            case AFTER_SENDER_MAPPING -> {
                List<List<DefaultAdapters.Module>> defaultModulesVariants = DEFAULT_MODULES.containsKey(adapterName)
                    ? DEFAULT_MODULES.get(adapterName).getRight() : DEFAULT_MODULES.get("DEFAULT").getRight();
                for (List<DefaultAdapters.Module> defaultModulesVariant : defaultModulesVariants) {
                    position = checkModuleChain(moduleEntities, parameters, defaultModulesVariant, MessageProcessingStage.AFTER_SENDER_MAPPING);
                    if (position != -1) {
                        defaultModulesIdentified = true;
                        break;
                    } else {
                        checkedDefaultModules.add(StringUtils.join(defaultModulesVariant, "|"));
                    }
                }
                if (!defaultModulesIdentified) {
                    throw new IllegalStateException("None of the default modules chains is found in the receiver module chain for adapter '"
                        + adapterName + "'.\nChecked chains: [\n" + StringUtils.join(checkedDefaultModules, ";\n") + "\n].");
                }
            }
            case SYNC_SERVICE_RESPONSE -> {
                List<List<DefaultAdapters.Module>> defaultModulesVariants = DEFAULT_MODULES.containsKey(adapterName)
                    ? DEFAULT_MODULES.get(adapterName).getRight() : DEFAULT_MODULES.get("DEFAULT").getRight();
                for (List<DefaultAdapters.Module> defaultModulesVariant : defaultModulesVariants) {
                    position = checkModuleChain(moduleEntities, parameters, defaultModulesVariant, MessageProcessingStage.SYNC_SERVICE_RESPONSE);
                    if (position != -1) {
                        defaultModulesIdentified = true;
                        break;
                    } else {
                        checkedDefaultModules.add(StringUtils.join(defaultModulesVariant, "|"));
                    }
                }
                if (!defaultModulesIdentified) {
                    throw new IllegalStateException("None of the default modules chains is found in the receiver module chain for adapter '"
                        + adapterName + "'.\nChecked chains: [\n" + StringUtils.join(checkedDefaultModules, ";\n") + "\n].");
                }
            }
            case AFTER_RESULT_MAPPING -> {
                List<List<DefaultAdapters.Module>> defaultModulesVariants = DEFAULT_MODULES.containsKey(adapterName)
                    ? DEFAULT_MODULES.get(adapterName).getLeft() : DEFAULT_MODULES.get("DEFAULT").getLeft();
                for (List<DefaultAdapters.Module> defaultModulesVariant : defaultModulesVariants) {
                    position = checkModuleChain(moduleEntities, parameters, defaultModulesVariant, MessageProcessingStage.AFTER_RESULT_MAPPING);
                    if (position != -1) {
                        defaultModulesIdentified = true;
                        break;
                    } else {
                        checkedDefaultModules.add(StringUtils.join(defaultModulesVariant, "|"));
                    }
                }
                if (!defaultModulesIdentified) {
                    throw new IllegalStateException("None of the default modules chains is found in the sender module chain for adapter '"
                        + adapterName + "'.\nChecked chains: [\n" + StringUtils.join(checkedDefaultModules, ";\n") + "\n].");
                }
            }
        }
        // For the four handled stages this is the position from the first matching variant, since
        // each of them throws when none matches.
        return position;
    }

    /**
     * Pairs each process step with its parameter group by looking up the step's group ID in a map
     * built from the process's groups. The LinkedHashMap keeps chain order; a step whose ID names
     * no group gets the lookup's result for a missing key, which callers treat as possibly null.
     */
    private static Map<ProcessStep, ParameterGroup> getProcessStepToParameterGroupMapFromModuleProcess(ModuleProcess moduleProcess) {
        Map<String, ParameterGroup> parameterGroupIdToParameterGroupMap = Utils.buildIdToObjectMap(moduleProcess.getParameterGroup(), ParameterGroup::getParameterGroupID);
        Map<ProcessStep, ParameterGroup> result = new LinkedHashMap<>();
        for (ProcessStep processStep : moduleProcess.getProcessStep()) {
            result.put(processStep, parameterGroupIdToParameterGroupMap.get(processStep.getParameterGroupID()));
        }
        return result;
    }

    /**
     * Finds out the index of IRT module in the module chain for the given default module chain and stage.
     * Returns -1 if the default module chain is not found in the module chain.
     */
    private static int checkModuleChain(
            List<ModuleEntity> moduleEntities,
            List<ParameterGroup> parameters,
            List<DefaultAdapters.Module> defaultModuleChain,
            MessageProcessingStage stage
    ) {
        // Stays -1 unless some matched default module declares a position for this stage; a -1
        // result then looks the same as a missing chain, and the caller moves on to the next
        // variant.
        int irtModulePosition = -1;
        Map<DefaultAdapters.Module, Integer> moduleOccurrenceCountMap = new HashMap<>();
        int firstDefaultModulePosition = -1;
        // Holds the index of the last module in the variant's order, which need not be the highest
        // index in the chain.
        int lastDefaultModulePosition = -1;
        // checking that all default modules are found in the module chain of a communication channel
        for (DefaultAdapters.Module defaultModule : defaultModuleChain) {
            // remember occurrence number of processed default module
            if (!moduleOccurrenceCountMap.containsKey(defaultModule)) {
                // first occurrence of a module starts from 0
                moduleOccurrenceCountMap.put(defaultModule, 0);
            } else {
                // every next occurrence increases an occurrence counter
                moduleOccurrenceCountMap.put(defaultModule, moduleOccurrenceCountMap.get(defaultModule) + 1);
            }
            // find out if occurrence number of the processed default module is present in the module chain, the method takes
            // into account module names and returns its position in the module chain
            // respectively to the ordinal number of its occurrence in the both of module chains
            int defaultModulePosition = getModuleIndexInTheChain(moduleEntities, defaultModule, moduleOccurrenceCountMap.get(defaultModule) + 1);
            // Matching uses name and occurrence count only; the relative order of different
            // default modules is not checked. Example: variant [A, B, A] against chain [A, X, A,
            // B] finds A at 0, B at 3 and the second A at 2. Any default module that cannot be
            // found ends the check at once with -1.
            if (defaultModulePosition != -1) {
                // the module is found as part of the module chain
                if (firstDefaultModulePosition == -1) {
                    // store the position of the first default module
                    firstDefaultModulePosition = defaultModulePosition;
                }
                // store last default module position, it's used below to place IRT module relatively PGP modules
                lastDefaultModulePosition = defaultModulePosition;
                DefaultAdapters.IRTModulePosition targetPosition = null;
                // If several positions of one module share the stage number, the last in the list
                // is used; across modules, the last matched module that declares the stage sets
                // the index.
                for (DefaultAdapters.IRTModulePosition modulePosition : defaultModule.getIrtModulePositions()) {
                    // find out IRT module position relatively the processed default module
                    if (stage.getStageNumber().equals(modulePosition.getStageNumber())) {
                        targetPosition = modulePosition;
                    }
                }
                // FIRST_STAGE_BEFORE puts the module at the chain head (0), THIRD_STAGE_AFTER and
                // FOURTH_STAGE_AFTER append it at the end (the list size), any other
                // before-position takes the default module's own index so the module is inserted
                // ahead of it, and an after-position takes the next index. Example: a default
                // module at 3 in a five-entry chain gives 3 or 4, and 5 for the end positions.
                if (targetPosition != null) {
                    // if IRT module position relatively the processed default module has been found then define its index in the module chain
                    irtModulePosition = DefaultAdapters.IRTModulePosition.FIRST_STAGE_BEFORE.equals(targetPosition) ? 0
                        : DefaultAdapters.IRTModulePosition.THIRD_STAGE_AFTER.equals(targetPosition)
                            || DefaultAdapters.IRTModulePosition.FOURTH_STAGE_AFTER.equals(targetPosition) ? moduleEntities.size()
                            : targetPosition.isBeforePosition() ? defaultModulePosition : defaultModulePosition + 1;
                }
            } else {
                return -1;
            }
        }

        // all default modules are found, position of IRT module is adjusted depending on a stage
        switch (stage) {
            case BEFORE_SENDER_MAPPING:
                // Only the first expression in PGP_DECRYPTION_MODULES that matches any entry is
                // used because of the break below; later expressions are ignored even if they
                // would also match.
                for (String pgpDecryptionModuleExpression : AdditionalModule.PGP_DECRYPTION_MODULES) {
                    List<Integer> pgpDecryptionModuleIndices = getModuleIndicesInTheChain(
                            moduleEntities,
                            parameters,
                            pgpDecryptionModuleExpression
                    );
                    if (CollectionUtils.isNotEmpty(pgpDecryptionModuleIndices)) {
                        // if a collection of indices of different PGP decryption modules has been found and the first index which is the
                        // lowest one is equal to computed position of IRT module then new position will be next after the first PGP
                        // decryption module
                        if (pgpDecryptionModuleIndices.get(0) == irtModulePosition) {
                            // Example: stage 1 computed at 0 with a decryption module at 0 moves
                            // stage 1 to 1, so it is inserted after that module. If the first
                            // decryption module sits anywhere else, the computed index is kept.
                            irtModulePosition = pgpDecryptionModuleIndices.get(0) + 1;
                        }
                        break;
                    }
                }
                break;
            case AFTER_SENDER_MAPPING:
                for (String pgpEncryptionModuleExpression : AdditionalModule.PGP_ENCRYPTION_MODULES) {
                    List<Integer> pgpEncryptionModuleIndices = getModuleIndicesInTheChain(
                            moduleEntities,
                            parameters,
                            pgpEncryptionModuleExpression
                    );
                    if (CollectionUtils.isNotEmpty(pgpEncryptionModuleIndices)) {
                        // if a collection of indices of different PGP encryption modules has been found, then IRT module takes the index
                        // of the last PGP encryption module located before the last default module
                        int lastNeededPgpModuleIndex = -1;
                        // Indices arrive in ascending chain order, so the loop stops at the first
                        // one at or past the last default module. Example: encryption modules at
                        // 1, 4 and 7 with the last default module at 5 give 4, and stage 2 is
                        // inserted just before the module at 4; if none lies before 5, the
                        // position is unchanged.
                        for (Integer pgpModuleIndex : pgpEncryptionModuleIndices) {
                            if (pgpModuleIndex < lastDefaultModulePosition) {
                                lastNeededPgpModuleIndex = pgpModuleIndex;
                            } else {
                                break;
                            }
                        }
                        if (lastNeededPgpModuleIndex != -1) {
                            irtModulePosition = lastNeededPgpModuleIndex;
                        }
                        break;
                    }
                }
                break;
            case SYNC_SERVICE_RESPONSE:
                // Stays -1 when the chain has no ResponseOnewayBean, which leaves the
                // default-chain position in place.
                int responseOneWayBeanModulePosition = -1;
                int i = 0;
                // simple search of the ResponseOnewayBean module by its name, module parameters are not checked
                for (ModuleEntity module : moduleEntities) {
                    if ("AF_Modules/ResponseOnewayBean".equals(module.getModuleName())) {
                        // we need last index of the module in the chain of modules
                        responseOneWayBeanModulePosition = i;
                    }
                    i++;
                }
                if (responseOneWayBeanModulePosition != -1) {
                    // Inserting at the bean's index places stage 3 directly ahead of the last
                    // ResponseOnewayBean. Example: beans at 2 and 6 yield 6.
                    irtModulePosition = responseOneWayBeanModulePosition;
                }
                break;
            case AFTER_RESULT_MAPPING:
                for (String pgpDecryptionModuleExpression : AdditionalModule.PGP_DECRYPTION_MODULES) {
                    List<Integer> pgpDecryptionModuleIndices = getModuleIndicesInTheChain(
                            moduleEntities,
                            parameters,
                            pgpDecryptionModuleExpression
                    );
                    if (CollectionUtils.isNotEmpty(pgpDecryptionModuleIndices)) {
                        // if the last PGP decryption module is located after the last default module, then IRT module position will be
                        // next after the last PGP decryption module
                        if (pgpDecryptionModuleIndices.get(pgpDecryptionModuleIndices.size() - 1) > lastDefaultModulePosition) {
                            // Example: last default module at 3 and decryption modules at 2 and 5
                            // give 6, just after the module at 5; when every decryption module
                            // lies at or before the last default module, the position is
                            // unchanged.
                            irtModulePosition = pgpDecryptionModuleIndices.get(pgpDecryptionModuleIndices.size() - 1) + 1;
                        }
                        break;
                    }
                }
                break;
        }
        // The index refers to the chain as it stands, so List.add at this index in addModules
        // shifts the entry there, and all after it, one place right.
        return irtModulePosition;
    }

    /**
     * Returns the index of the moduleNumber-th entry whose name equals the module's name, counting
     * from 1, or -1 when there are fewer such entries. Example: names [A, B, A] with moduleNumber
     * 2 for A return 2. A moduleNumber of 0 or less never matches, since foundCount is incremented
     * before the comparison.
     */
    private static int getModuleIndexInTheChain(List<ModuleEntity> moduleEntities, DefaultAdapters.Module module, int moduleNumber) {
        int index = 0;
        int foundCount = 0;
        for (ModuleEntity moduleEntityFromTheChain : moduleEntities) {
            // checking module name and its occurrence number
            if (moduleEntityFromTheChain.getModuleName().equals(module.getModuleName())) {
                if (moduleNumber == ++foundCount) {
                    return index;
                }
            }
            index++;
        }
        return -1;
    }

    /**
     * Collects, in ascending order, the indices of chain entries that match an expression of the
     * form name or name?parameters. With parameters, an entry also needs a parameter group with
     * its ID in which every listed parameter exists with an equal value. Without parameters, or
     * when they parse to an empty map, the name alone decides.
     */
    private static List<Integer> getModuleIndicesInTheChain(List<ModuleEntity> moduleEntities, List<ParameterGroup> parameters, String moduleExpression) {
        List<Integer> resultList = new ArrayList<>();
        int index = 0;
        // split takes a regular expression, hence the escaped "?"; anything after a second "?" is
        // ignored.
        String[] moduleExpressionParts = moduleExpression.split("\\?"); // dividing module expression on the module name and parameters parts
        String moduleName = moduleExpressionParts[0];
        // The parameter part is handed to CompoundPropertyParser with ";" and "=" as its
        // separators.
        Map<String, String> moduleParameters = moduleExpressionParts.length > 1 ? CompoundPropertyParser.parse(
            moduleExpressionParts[1],
            ";",
            "="
        ) : null;
        for (ModuleEntity moduleEntityFromTheChain : moduleEntities) {
            // first step is checking of a module name
            if (moduleEntityFromTheChain.getModuleName().equals(moduleName)) {
                if (MapUtils.isNotEmpty(moduleParameters)) {
                    // the module name is found so it needs to check parameters, first we identify processable module
                    // parameters and then check their conformance
                    ParameterGroup parametersOfModuleFromTheChain = IterableUtils.find(
                        parameters,
                        parameterGroup -> parameterGroup.getParameterGroupID().equals(moduleEntityFromTheChain.getParameterGroupID())
                    );
                    // IterableUtils.find returns the first group whose ID matches, or null; with
                    // null the entry is not counted even though its name matched.
                    if (parametersOfModuleFromTheChain != null) {
                        boolean isMatched = true;
                        for (Map.Entry<String, String> parameter : moduleParameters.entrySet()) {
                            if (!isMatched) {
                                break;
                            }
                            // The probe property carries only the name, so indexOf finds the
                            // parameter only if RestrictedGenericProperty's equals matches on
                            // name; the first such parameter's value must then equal the expected
                            // value exactly.
                            int parameterIndex = parametersOfModuleFromTheChain.getParameter().indexOf(
                                RestrictedGenericProperty.builder()
                                    .name(parameter.getKey())
                                    .build()
                            );
                            // A missing parameter or a differing value fails the whole entry, so
                            // all listed parameters must match.
                            if (parameterIndex == -1 || !parameter.getValue().equals(parametersOfModuleFromTheChain.getParameter().get(parameterIndex).getValue())) {
                                isMatched = false;
                            }
                        }
                        if (isMatched) {
                            resultList.add(index);
                        }
                    }
                } else {
                    // processable module name is found while module parameters are not specified in the expression
                    resultList.add(index);
                }
            }
            index++;
        }
        return resultList;
    }
}
