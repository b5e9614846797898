/*
 * Decides whether a channel's module configuration already matches what adding a module of the
 * requested type would produce, so the caller can skip channels that need no change. For each side
 * it picks the expected stage modules and their parameter groups from the module type, object type
 * and scenario processing type, and treats every other module in IRT_MODULES as unexpected. A
 * channel passes only when its configured modules include all expected ones and none of the
 * unexpected ones, and its parameter groups hold every expected group. All members are static and
 * the constructor is private.
 */
package com.garravan.irt.testing.piscenariopreparation;

import com.garravan.integration.directory.dto.ParameterGroup;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.ChannelModule;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.pro.dto.prodcomponent.AddProModuleRequest;
import com.garravan.irt.pro.integration.util.IntegrationConstants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.collections4.SetUtils;

class IrtModuleConfigurationValidator {

    /**
     * Pool of modules the checks know about; any module in it that is not expected for a channel
     * counts against that channel.
     */
    final static Set<ChannelModule> IRT_MODULES = SetUtils.hashSet(ChannelModule.getIrtModules());

    /**
     * Checks the sender channel stored in the request's main integration object. A child scenario
     * of an async/sync bridge is always reported valid, so its sender side is never rewritten. A
     * bridge scenario other than sync/async expects stage 1 only; non-bridge and sync/async bridge
     * scenarios expect stages 1 and 4. Example: a plain scenario with the IRT module type passes
     * only when IRT stages 1 and 4 are configured, no other module from IRT_MODULES is present,
     * and both stage parameter groups are there.
     */
    public static boolean validateSenderModuleConfiguration(AddProModuleRequest addProModuleRequest) {
        IntegrationObject integrationObject = addProModuleRequest.getIntegrationObject();
        ProIntegrationObjectData objectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        IntegrationConstants.ModuleType moduleType = addProModuleRequest.getModuleType();
        IntegrationObjectType objectType = integrationObject.getObjectType();
        ProcessingType scenarioProcessingType = objectData.getDeserializedAdditionalData().getScenarioProcessingType();
        boolean isBridgeScenario = objectData.isPartOfTheBridgeScenario();
        boolean isSyncAsyncBridgeScenario = objectData.isSyncAsyncBridge();
        boolean secondStepOfAsyncSyncBridge = objectData.isChildScenarioOfAsyncSyncBridge();

        if (secondStepOfAsyncSyncBridge) {
            return true;
        }

        ChannelModule firstStageModule = getFirstStageModule(moduleType);
        ChannelModule forthStageModule = getForthStageModule(moduleType);
        ParameterGroup firstStageModuleParameterGroup = getFirstStageModuleParameterGroup(
                moduleType,
                objectType,
                scenarioProcessingType
        );
        ParameterGroup forthStageModuleParameterGroup = getForthStageModuleParameterGroup(moduleType, scenarioProcessingType);

        Set<ChannelModule> expectedModules;
        List<ParameterGroup> expectedParameters;
        if (isBridgeScenario && !isSyncAsyncBridgeScenario) {
            expectedModules = SetUtils.hashSet(firstStageModule);
            expectedParameters = Collections.singletonList(firstStageModuleParameterGroup);
        } else {
            expectedModules = SetUtils.hashSet(firstStageModule, forthStageModule);
            expectedParameters = Arrays.asList(firstStageModuleParameterGroup, forthStageModuleParameterGroup);
        }

        // Everything in the pool that is not expected becomes forbidden on the channel.
        Set<ChannelModule> unexpectedModules = SetUtils.difference(IRT_MODULES, expectedModules);

        ChannelInfo senderChannelInfo = objectData.getDeserializedAdditionalData().getSenderChannel();

        return ChannelModule.containsAllModules(senderChannelInfo.getConfiguredModules(), expectedModules)
                && ChannelModule.notContainsAnyModules(senderChannelInfo.getConfiguredModules(), unexpectedModules)
                && containsParameterGroups(senderChannelInfo.getParameterGroups(), expectedParameters);
    }

    /**
     * Checks one receiver channel. Outside a bridge second step it expects stage 2, plus stage 3
     * when the request asks for the third-stage module. For a second-step object it expects stage
     * 4 alone and ignores the third-stage flag. Module type, object type and processing type are
     * read from the request's main integration object.
     */
    public static boolean validateReceiverModuleConfiguration(
            AddProModuleRequest addProModuleRequest,
            boolean secondStepOfAsyncSyncBridge,
            ChannelInfo receiverChannelInfo
    ) {
        IntegrationObject integrationObject = addProModuleRequest.getIntegrationObject();
        ProIntegrationObjectData objectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        IntegrationConstants.ModuleType moduleType = addProModuleRequest.getModuleType();
        IntegrationObjectType objectType = integrationObject.getObjectType();
        ProcessingType scenarioProcessingType = objectData.getDeserializedAdditionalData().getScenarioProcessingType();
        boolean add3rdStageModule = addProModuleRequest.isAdd3rdStageModule();

        ChannelModule secondStageModule = getSecondStageModule(moduleType);
        ChannelModule thirdStageModule = getThirdStageModule(moduleType);
        ChannelModule forthStageModule = getForthStageModule(moduleType);
        ParameterGroup secondStageModuleParameterGroup = getSecondStageModuleParameterGroup(
                moduleType,
                objectType,
                scenarioProcessingType
        );
        ParameterGroup thirdStageModuleParameterGroup = getThirdStageModuleParameterGroup(
                moduleType,
                scenarioProcessingType
        );
        ParameterGroup forthStageModuleParameterGroup = getForthStageModuleParameterGroup(moduleType, scenarioProcessingType);

        Set<ChannelModule> expectedModules;
        List<ParameterGroup> expectedParameters;
        if (!secondStepOfAsyncSyncBridge && add3rdStageModule) {
            expectedModules = SetUtils.hashSet(secondStageModule, thirdStageModule);
            expectedParameters = Arrays.asList(secondStageModuleParameterGroup, thirdStageModuleParameterGroup);
        } else if (!secondStepOfAsyncSyncBridge) {
            expectedModules = SetUtils.hashSet(secondStageModule);
            expectedParameters = Collections.singletonList(secondStageModuleParameterGroup);
        } else {
            expectedModules = SetUtils.hashSet(forthStageModule);
            expectedParameters = Collections.singletonList(forthStageModuleParameterGroup);
        }

        Set<ChannelModule> unexpectedModules = SetUtils.difference(IRT_MODULES, expectedModules);

        // Applies the same three-part test as the sender side, but against the channel passed in
        // rather than one read from the request.
        Set<ChannelModule> configuredModules = receiverChannelInfo.getConfiguredModules();
        return ChannelModule.containsAllModules(configuredModules, expectedModules)
                && ChannelModule.notContainsAnyModules(configuredModules, unexpectedModules)
                && containsParameterGroups(receiverChannelInfo.getParameterGroups(), expectedParameters);
    }

    /**
     * Each expected group needs one actual group with the same ID that holds every expected
     * parameter with an equal name and value. The actual group may carry extra parameters, and
     * extra groups may exist. Names and values compare null-safely, so two nulls match, and an
     * empty expected list passes. Example: expected group G with a=1 matches an actual G holding
     * a=1 and b=2, but not an actual G holding a=2.
     */
    public static boolean containsParameterGroups(List<ParameterGroup> actualParameterGroups, List<ParameterGroup> expectedParameterGroups) {
        return expectedParameterGroups.stream().allMatch(expectedParameterGroup -> {
            return actualParameterGroups.stream().anyMatch(actualParameterGroup -> {
                boolean parametersAreEqual = expectedParameterGroup.getParameter().stream().allMatch(expectedParameter ->
                        actualParameterGroup.getParameter().stream().anyMatch(actualParameter ->
                                StringUtils.equals(actualParameter.getName(), expectedParameter.getName())
                                        &&
                                        StringUtils.equals(actualParameter.getValue(), expectedParameter.getValue())
                        )
                );
                // The ID is dereferenced on the actual group, so actual groups must have a
                // non-null ID.
                return actualParameterGroup.getParameterGroupID().equals(expectedParameterGroup.getParameterGroupID())
                        && parametersAreEqual;
            });
        });
    }

    /**
     * The IRT_MODULE type maps to the IRT stage module, and every other module type maps to the
     * SAP log stage module of the same number.
     */
    private static ChannelModule getFirstStageModule(IntegrationConstants.ModuleType moduleType) {
        return moduleType == IntegrationConstants.ModuleType.IRT_MODULE ? ChannelModule.IRT_MODULE_STAGE_1 : ChannelModule.SAP_LOG_MODULE_STAGE_1;
    }

    private static ChannelModule getSecondStageModule(IntegrationConstants.ModuleType moduleType) {
        return moduleType == IntegrationConstants.ModuleType.IRT_MODULE ? ChannelModule.IRT_MODULE_STAGE_2 : ChannelModule.SAP_LOG_MODULE_STAGE_2;
    }

    private static ChannelModule getThirdStageModule(IntegrationConstants.ModuleType moduleType) {
        return moduleType == IntegrationConstants.ModuleType.IRT_MODULE ? ChannelModule.IRT_MODULE_STAGE_3 : ChannelModule.SAP_LOG_MODULE_STAGE_3;
    }

    private static ChannelModule getForthStageModule(IntegrationConstants.ModuleType moduleType) {
        return moduleType == IntegrationConstants.ModuleType.IRT_MODULE ? ChannelModule.IRT_MODULE_STAGE_4 : ChannelModule.SAP_LOG_MODULE_STAGE_4;
    }

    /**
     * Stage 1 and 2 groups depend on the object type for the IRT module and on the processing type
     * for the SAP log module.
     */
    private static ParameterGroup getFirstStageModuleParameterGroup(
            IntegrationConstants.ModuleType moduleType, IntegrationObjectType objectType, ProcessingType scenarioProcessingType) {
        return moduleType == IntegrationConstants.ModuleType.IRT_MODULE ?
                IntegrationConstants.SaveModule.getStage1ParameterGroup(objectType) :
                IntegrationConstants.SapLogModule.getStage1ParameterGroup(scenarioProcessingType);

    }

    private static ParameterGroup getSecondStageModuleParameterGroup(
            IntegrationConstants.ModuleType moduleType, IntegrationObjectType objectType, ProcessingType scenarioProcessingType) {
        return moduleType == IntegrationConstants.ModuleType.IRT_MODULE ?
                IntegrationConstants.SaveModule.getStage2ParameterGroup(objectType) :
                IntegrationConstants.SapLogModule.getStage2ParameterGroup(scenarioProcessingType);
    }

    /**
     * Stages 3 and 4 of the IRT module each use one fixed group and ignore the processing type,
     * which only the SAP log module uses.
     */
    private static ParameterGroup getThirdStageModuleParameterGroup(
            IntegrationConstants.ModuleType moduleType, ProcessingType scenarioProcessingType) {
        return moduleType == IntegrationConstants.ModuleType.IRT_MODULE ?
                IntegrationConstants.SaveModule.getStage3ParameterGroup() :
                IntegrationConstants.SapLogModule.getStage3ParameterGroup(scenarioProcessingType);
    }

    private static ParameterGroup getForthStageModuleParameterGroup(IntegrationConstants.ModuleType moduleType, ProcessingType scenarioProcessingType) {
        return moduleType == IntegrationConstants.ModuleType.IRT_MODULE ?
                IntegrationConstants.SaveModule.getStage4ParameterGroup() :
                IntegrationConstants.SapLogModule.getStage4ParameterGroup(scenarioProcessingType);
    }

    /**
     * Private so that the static helper class cannot be instantiated.
     */
    private IrtModuleConfigurationValidator() {
    }
}
