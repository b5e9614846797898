/*
 * Validates one ICO, sender agreement or receiver agreement and records the findings, each with a
 * severity and a message, in the object's deserialized additional data. analyze is the only entry
 * point: it clears the previous results, resolves how messages are retrieved, and collects the
 * sender channel and the receiver channels. It then runs the validators in a fixed order, each
 * appending to the same shared results list. The module and parameter-group consistency check runs
 * only when the SAP log module approach applies. Last, it sets the object's error and warning
 * flags from the final list.
 */
package com.garravan.irt.service;

import com.garravan.integration.directory.dto.ParameterGroup;
import com.garravan.integration.directory.dto.RestrictedGenericProperty;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.integrationobjectanalyzer.IntegrationObjectValidationResult;
import com.garravan.irt.common.model.integrationobjectanalyzer.Severity;
import com.garravan.irt.common.model.integrationobjectanalyzer.ValidationType;
import com.garravan.irt.pro.integration.util.ChannelInfoUtils;
import com.garravan.irt.pro.integration.util.IntegrationConstants;
import com.garravan.irt.util.ProIcoOptionsResolver;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only fields are static constants, so a single instance can serve every
 * call; all per-call state travels through the method parameters and the shared results list.
 */
@Service
public class IntegrationObjectAnalyzer {

    private static final Logger log = LoggerFactory.getLogger(IntegrationObjectAnalyzer.class);

    /**
     * Object types the analyzer handles; analyze returns at once for any other type, leaving its
     * stored results and flags as they were.
     */
    private static final List<IntegrationObjectType> ALLOWED_FOR_INTEGRATION_OBJECT_ANALYZER = Arrays.asList(
        IntegrationObjectType.ICO, IntegrationObjectType.SENDER_AGREEMENT, IntegrationObjectType.RECEIVER_AGREEMENT
    );

    /**
     * Maps the parameter-group IDs that validateParameterGroups inspects to the processing stage
     * used to work out each group's expected log.condition value; groups whose ID is not a key
     * here are skipped. It is filled once in the static block below and only read afterwards.
     */
    private static final Map<String, MessageProcessingStage> LOG_STAGES = new HashMap<>();

    static {
        LOG_STAGES.put("irtLogStage1", MessageProcessingStage.BEFORE_SENDER_MAPPING);
        LOG_STAGES.put("irtLogStage2", MessageProcessingStage.AFTER_SENDER_MAPPING);
        LOG_STAGES.put("irtLogStage3", MessageProcessingStage.SYNC_SERVICE_RESPONSE);
        LOG_STAGES.put("irtLogStage4", MessageProcessingStage.AFTER_RESULT_MAPPING);
    }

    /**
     * Runs the validators in sequence against one shared results list that lives inside the
     * object's additional data. The list is changed in place, and the error and warning flags are
     * derived from it once all validators are done.
     */
    public void analyze(IntegrationObject integrationObject) {

        // Unsupported types are rejected before the results list is cleared, so their earlier
        // results are kept.
        if (!ALLOWED_FOR_INTEGRATION_OBJECT_ANALYZER.contains(integrationObject.getObjectType())) {
            return;
        }

        Agent agent = integrationObject.getAgent();

        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
        ProIntegrationObjectData.AdditionalData additionalData = proIntegrationObjectData.getDeserializedAdditionalData();

        // The validators append to this list rather than build a new one, so it is cleared first;
        // without the clear, every rerun would pile duplicate results onto the old ones.
        List<IntegrationObjectValidationResult> validationResults = additionalData.getValidationResults();
        validationResults.clear();

        // The retrieving way is resolved once from the agent and the object and handed to every
        // validator, because it decides several severities and messages.
        ProMessagesRetrievingWay proMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(agent, integrationObject);

        // Sender channel first, then all receiver channels; this order sets the order of the
        // per-channel results, and a missing sender or empty receiver list just leaves those
        // entries out.
        List<ChannelInfo> channelInfoList = new ArrayList<>();

        if (additionalData.getSenderChannel() != null) {
            channelInfoList.add(additionalData.getSenderChannel());
        }

        if (CollectionUtils.isNotEmpty(additionalData.getReceiverChannels())) {
            channelInfoList.addAll(additionalData.getReceiverChannels());
        }

        // These validators run in this order, and their results land in the list in the same
        // order: test-without-modules, scenario type, ICO logging (ICO only), then default adapter
        // modules.
        possibilityToTestWithoutModulesValidation(validationResults, channelInfoList, proMessagesRetrievingWay);

        scenarioTypeValidation(validationResults, additionalData, integrationObject.getObjectType(), proMessagesRetrievingWay);

        if (IntegrationObjectType.ICO.equals(integrationObject.getObjectType())) {
            loggingSettingsValidation(validationResults, proIntegrationObjectData, agent, proMessagesRetrievingWay);
        }

        defaultAdapterModulesValidation(validationResults, channelInfoList, integrationObject.getObjectType(), additionalData, proMessagesRetrievingWay);

        // Stays empty when the retrieving way is null, which then turns off the consistency check
        // below.
        Optional<IntegrationConstants.ModuleType> moduleType = Optional.ofNullable(proMessagesRetrievingWay)
            .map(IntegrationConstants.ModuleType::fromProMessageRetrievingWay);

        // A channel stays a candidate only if it is not marked to stop and is marked to continue;
        // both checks are made by the integration object data, keyed by channel ID.
        List<ChannelInfo> channelsCandidatesForValidation = channelInfoList.stream()
            .filter(channelInfo -> !proIntegrationObjectData.checkIfNeedToStopProcessingOfTheChannel(channelInfo.getChannelID()))
            .filter(channelInfo -> proIntegrationObjectData.checkIfNeedToContinueProcessingOfTheChannel(channelInfo.getChannelID()))
            .collect(Collectors.toList());

        // The consistency check needs a defined scenario type, the SAP log module approach and at
        // least one candidate channel, because the expected modules and log.condition values
        // depend on that type.
        if (ProcessingType.UNDEFINED != additionalData.getScenarioProcessingType() &&
            moduleType.isPresent() &&
            IntegrationConstants.ModuleType.SAP_LOG_MODULE.equals(moduleType.get()) &&
            !CollectionUtils.isEmpty(channelsCandidatesForValidation)
        ) {
            checkConsistencyBetweenScenarioTypeAndModuleConfig(
                validationResults,
                channelsCandidatesForValidation,
                integrationObject
            );
        }

        // The flags are computed only after every validator has run, so they reflect all results;
        // a list holding only SUCCESS or INFORMATION entries sets both to false.
        proIntegrationObjectData.setHasValidationErrors(
            validationResults.stream()
                .anyMatch(integrationObjectValidationResult -> Severity.ERROR.equals(integrationObjectValidationResult.getSeverity()))
        );

        proIntegrationObjectData.setHasValidationWarnings(
            validationResults.stream()
                .anyMatch(integrationObjectValidationResult -> Severity.WARNING.equals(integrationObjectValidationResult.getSeverity()))
        );

    }

    /**
     * For each candidate channel, reports missing logging modules (CONFIGURED_MODULES) and wrong
     * logging parameter groups (PARAMETER_GROUPS). It then adds one summary result per type when
     * that type has no ERROR or WARNING. Both checks share one severity, taken from the agent
     * flag.
     */
    private void checkConsistencyBetweenScenarioTypeAndModuleConfig(List<IntegrationObjectValidationResult> validationResults,
                                                                    List<ChannelInfo> channelInfos,
                                                                    IntegrationObject integrationObject) {

        // With the agent's manual-only flag on, problems are not repaired automatically later, so
        // they are raised as ERROR; otherwise they are WARNING.
        boolean onlyManualModulesAndLoggingConfigurationUpdate = integrationObject.getAgent()
                .getDeserializedAdditionalData()
                .isOnlyManualModulesAndLoggingConfigurationUpdate();

        Severity severity =  onlyManualModulesAndLoggingConfigurationUpdate
                ? Severity.ERROR
                : Severity.WARNING;

        ProIntegrationObjectData.AdditionalData additionalData = integrationObject.getProIntegrationObjectData()
                .getDeserializedAdditionalData();
        // Both bridge flags and the 3rd-stage flag change which stage modules findMissingModules
        // expects, for example no stage-4 module on the sender when the scenario is the first step
        // of an async/sync bridge.
        boolean isAsyncSyncBridge = ProcessingType.isAsyncSyncBridgeScenario(additionalData.getScenarioProcessingType());
        boolean isSecondStepOfAsyncSyncBridge = additionalData.getParentScenarioInTheBridge() != null;

        // A missing recording configuration counts as not recording the 3rd stage.
        boolean record3rdStageMessage = Optional.ofNullable(integrationObject.getRecordingConfiguration())
                .map(IntegrationObject.RecordingConfiguration::isRecord3rdStageMessage)
                .orElse(false);

        // Every channel gets both checks, so a single channel can add one module result plus up to
        // two parameter results per log-stage group.
        channelInfos.forEach(
            channelInfo -> {
                List<ChannelInfo.ModuleEntity> missingModuleEntities = findMissingModules(channelInfo, isAsyncSyncBridge, isSecondStepOfAsyncSyncBridge, record3rdStageMessage);
                if (!missingModuleEntities.isEmpty()) {
                    String errorMessage = createErrorMessageForMissingModules(channelInfo, missingModuleEntities, onlyManualModulesAndLoggingConfigurationUpdate);
                    addValidationResult(ValidationType.CONFIGURED_MODULES, severity, errorMessage, validationResults);
                }

                validateParameterGroups(
                    validationResults,
                    channelInfo,
                    additionalData.getScenarioProcessingType(),
                        severity
                );
            }
        );

        // The results list was cleared at the start of analyze, and the earlier validators add no
        // PARAMETER_GROUPS entries, so this tests only what the loop above added.
        boolean parameterGroupsContainErrorsOrWarnings = checkResultIfContainsErrorsOrWarningsForSpecificValidationType(validationResults, ValidationType.PARAMETER_GROUPS);

        if (!parameterGroupsContainErrorsOrWarnings) {
            addValidationResult(
                ValidationType.PARAMETER_GROUPS,
                Severity.SUCCESS,
                "Parameter groups of logging modules are aligned with the current scenario type",
                validationResults
            );
        }

        // The CONFIGURED_MODULES summary depends on both outcomes: no module problems and no
        // parameter problems gives SUCCESS; no module problems but bad parameter groups adds a
        // result with the shared severity, saying whether the modules will be fixed automatically.
        boolean configuredModulesContainErrorsOrWarnings = checkResultIfContainsErrorsOrWarningsForSpecificValidationType(validationResults, ValidationType.CONFIGURED_MODULES);

        if (!configuredModulesContainErrorsOrWarnings) {
            if (!parameterGroupsContainErrorsOrWarnings) {
                addValidationResult(
                    ValidationType.CONFIGURED_MODULES,
                    Severity.SUCCESS,
                    "Configured logging modules are aligned with the current scenario type",
                    validationResults
                );
            } else {
                StringBuilder errorMessageBuilder = new StringBuilder(
                    "Configured logging modules are aligned with the current scenario type but their parameter groups have critical errors");
                if (onlyManualModulesAndLoggingConfigurationUpdate) {
                    errorMessageBuilder.append(". These modules will not be automatically updated and fixed when creating recording request or running a test case because the Agent has a flag 'Allow only manual modules and logging configuration update' enabled.");
                } else {
                    errorMessageBuilder.append(". These modules will be automatically updated and fixed when creating recording request or running a test case.");
                }
                addValidationResult(
                    ValidationType.CONFIGURED_MODULES,
                    severity,
                    errorMessageBuilder.toString(),
                    validationResults
                );
            }
        }
    }

    /**
     * True when any result of the given type has ERROR or WARNING severity; SUCCESS and
     * INFORMATION entries of that type don't count.
     */
    private boolean checkResultIfContainsErrorsOrWarningsForSpecificValidationType(List<IntegrationObjectValidationResult> validationResults, ValidationType validationType) {
        return validationResults.stream()
            .anyMatch(
                validationResult -> hasErrorForSpecifiedValidationTypes(
                    validationResult,
                    validationType,
                    Arrays.asList(Severity.ERROR, Severity.WARNING)
                )
            );
    }

    /**
     * Null-safe match on both the validation type and membership of the severity in the given
     * list; a null result never matches.
     */
    private boolean hasErrorForSpecifiedValidationTypes(IntegrationObjectValidationResult validationResult, ValidationType validationTypeToCheck, List<Severity> severities) {
        if (validationResult != null) {
            Severity severity = validationResult.getSeverity();
            return validationTypeToCheck.equals(validationResult.getValidationType()) && severities.contains(severity);
        }
        return false;
    }

    /**
     * Builds one message listing every missing module as name|parameterGroupID, followed by a
     * sentence saying whether the modules will be added automatically.
     */
    private String createErrorMessageForMissingModules(ChannelInfo channelInfo,
                                                       List<ChannelInfo.ModuleEntity> missingModuleEntities,
                                                       boolean onlyManualModulesAndLoggingConfigurationUpdate) {
        StringBuilder errorMessageForMissingModules = new StringBuilder();

        // Any direction other than SENDER is labelled Receiver.
        String directionOfChannel = channelInfo.getDirection().equals(ChannelDirection.SENDER) ? "Sender" : "Receiver";

        // The header ends with %n, the platform line separator, while the entries are joined with
        // a literal newline.
        errorMessageForMissingModules.append(
            String.format(
                "%s channel %s doesn't have the following logging modules in the chain: %n",
                directionOfChannel,
                channelInfo.getChannelID()
            )
        );

        // For example, two missing entries A with group g1 and B with group g2 give "A|g1,\nB|g2",
        // and the closing sentence is appended straight after the last entry.
        errorMessageForMissingModules.append(
            missingModuleEntities.stream()
                .map(moduleEntity -> String.format("%s|%s", moduleEntity.getModuleName(), moduleEntity.getParameterGroupID()))
                .collect(Collectors.joining(",\n"))
        );

        if (onlyManualModulesAndLoggingConfigurationUpdate) {
            errorMessageForMissingModules.append(". These modules will not be automatically added to the channel when creating recording request or running a test case because the Agent has a flag 'Allow only manual modules and logging configuration update' enabled.");
        } else {
            errorMessageForMissingModules.append(". These modules will be automatically added to the channel when creating recording request or running a test case.");
        }

        return errorMessageForMissingModules.toString();
    }

    /**
     * Produces a parameter message in two forms: a null found property gives the "doesn't have"
     * form, and a present one gives the "has invalid" form, which also shows the actual value next
     * to the expected one.
     */
    private String createErrorMessageForExpectedParameter(ChannelInfo channelInfo, String parameterName,
                                                          ParameterGroup parameterGroup, ProcessingType scenarioProcessingType,
                                                          RestrictedGenericProperty foundParameterProperty,
                                                          String expectedParamValue) {
        String directionOfChannel = channelInfo.getDirection().equals(ChannelDirection.SENDER) ? "Sender" : "Receiver";

        if (foundParameterProperty == null) {
            return String.format("%s channel %s doesn't have %s parameter for parameter group %s and scenario type %s. Expected value: %s",
                directionOfChannel, channelInfo.getChannelID(), parameterName, parameterGroup.getParameterGroupID(), scenarioProcessingType, expectedParamValue
            );
        }

        return String.format("%s channel %s has invalid %s parameter for parameter group %s and scenario type %s. Expected value: %s. Actual value: %s",
                directionOfChannel, channelInfo.getChannelID(), parameterName, parameterGroup.getParameterGroupID(), scenarioProcessingType, expectedParamValue,
                foundParameterProperty.getValue()
        );
    }

    /**
     * Works out which stage modules the channel should carry for this scenario shape, then returns
     * those not present on the channel. An empty result means nothing is missing.
     */
    private List<ChannelInfo.ModuleEntity> findMissingModules(ChannelInfo channelInfo, boolean isAsyncSyncBridge, boolean isSecondStepOfAsyncSyncBridge, boolean record3rdStageMessage) {
        List<ChannelInfo.ModuleEntity> expectedModules = new ArrayList<>();

        // Sender, not the second bridge step: stage 1 always, plus stage 4 unless the scenario is
        // an async/sync bridge; a second-step sender expects nothing.
        if (ChannelDirection.SENDER.equals(channelInfo.getDirection())) {
            if (!isSecondStepOfAsyncSyncBridge) {
                expectedModules.add(new ChannelInfo.ModuleEntity(IntegrationConstants.SapLogModule.getStage1(), ChannelInfo.GarravanModuleType.IRT_MODULE));
                if (!isAsyncSyncBridge) {
                    expectedModules.add(new ChannelInfo.ModuleEntity(IntegrationConstants.SapLogModule.getStage4(), ChannelInfo.GarravanModuleType.IRT_MODULE));
                }
            }
        } else {
            // Receiver: stage 4 on the second bridge step, stage 2 otherwise; stage 3 is added
            // only when 3rd-stage recording is on and this is not the second step. For example, a
            // plain receiver with recording on expects stage 2 and stage 3.
            if (isSecondStepOfAsyncSyncBridge) {
                expectedModules.add(new ChannelInfo.ModuleEntity(IntegrationConstants.SapLogModule.getStage4(), ChannelInfo.GarravanModuleType.IRT_MODULE));
            } else {
                expectedModules.add(new ChannelInfo.ModuleEntity(IntegrationConstants.SapLogModule.getStage2(), ChannelInfo.GarravanModuleType.IRT_MODULE));
            }
            if (record3rdStageMessage && !isSecondStepOfAsyncSyncBridge) {
                expectedModules.add(new ChannelInfo.ModuleEntity(IntegrationConstants.SapLogModule.getStage3(), ChannelInfo.GarravanModuleType.IRT_MODULE));
            }
        }

        // ListUtils.subtract returns a new list of the expected entries not matched in the
        // channel's list, so the result depends on ModuleEntity equality; for example, a sender
        // carrying only stage 1 in a non-bridge scenario yields just stage 4.
        return ListUtils.subtract(expectedModules, channelInfo.getModuleEntities());
    }

    /**
     * Checks the log.location and log.condition parameters of each log-stage parameter group on
     * the channel; each failing parameter adds its own PARAMETER_GROUPS result with the given
     * severity.
     */
    private void validateParameterGroups(List<IntegrationObjectValidationResult> validationResults,
                                         ChannelInfo channelInfo, ProcessingType scenarioProcessingType, Severity severity) {

        channelInfo.getParameterGroups()
            .forEach(
                parameterGroup -> {

                    // The return only skips this group inside the forEach lambda; the remaining
                    // groups are still checked.
                    if (!LOG_STAGES.containsKey(parameterGroup.getParameterGroupID())) {
                        return;
                    }

                    // The first parameter named log.location is used, and null stands for its
                    // absence, which selects the "doesn't have" message form.
                    final RestrictedGenericProperty locationParameterProperty = (RestrictedGenericProperty) parameterGroup
                        .getParameter()
                        .stream()
                        .filter(restrictedGenericProperty -> restrictedGenericProperty.getName().equals("log.location"))
                        .findFirst().orElse(null);

                    // log.location must equal the group's own ID; for example, group irtLogStage2
                    // passes only when log.location is irtLogStage2.
                    if (locationParameterProperty == null ||
                        !locationParameterProperty.getValue().equals(parameterGroup.getParameterGroupID())
                    ) {
                        addValidationResult(
                            ValidationType.PARAMETER_GROUPS,
                                severity,
                            createErrorMessageForExpectedParameter(channelInfo, "log.location", parameterGroup, scenarioProcessingType, locationParameterProperty, parameterGroup.getParameterGroupID()),
                            validationResults
                        );
                    }

                    // The expected condition comes from the scenario type together with the stage
                    // mapped to this group; for example, irtLogStage2 resolves with
                    // AFTER_SENDER_MAPPING.
                    String expectedLogCondition = ProcessingType.resolveLogConditionValue(scenarioProcessingType, LOG_STAGES.get(parameterGroup.getParameterGroupID()));

                    RestrictedGenericProperty logConditionParameter = (RestrictedGenericProperty) parameterGroup
                        .getParameter()
                        .stream()
                        .filter(restrictedGenericProperty -> restrictedGenericProperty.getName().equals("log.condition"))
                        .findFirst().orElse(null);

                    // Location and condition are checked independently, so one group can add two
                    // results.
                    if (logConditionParameter == null ||
                            !logConditionParameter.getValue().equals(expectedLogCondition)
                    ) {
                        addValidationResult(
                            ValidationType.PARAMETER_GROUPS,
                            severity,
                            createErrorMessageForExpectedParameter(channelInfo, "log.condition", parameterGroup, scenarioProcessingType, logConditionParameter, expectedLogCondition),
                            validationResults
                        );
                    }

                }
            );

    }

    /**
     * The result is added to the list before its fields are set; this is harmless because the list
     * holds the same object, which is completed straight afterwards.
     */
    private void addValidationResult(ValidationType validationType, Severity severity, String message, List<IntegrationObjectValidationResult> validationResults) {
        IntegrationObjectValidationResult integrationObjectValidationResult = new IntegrationObjectValidationResult(validationType);
        validationResults.add(integrationObjectValidationResult);
        integrationObjectValidationResult.setSeverity(severity);
        integrationObjectValidationResult.setMessage(message);
    }

    /**
     * Looks at the module types of all channels, not only the candidate ones, and reports
     * separately on custom and EDI modules; the severity depends on whether ICO message logging is
     * the retrieving way.
     */
    private void possibilityToTestWithoutModulesValidation(List<IntegrationObjectValidationResult> validationResults,
                                                           List<ChannelInfo> channelInfoList,
                                                           ProMessagesRetrievingWay proMessagesRetrievingWay) {
        // One custom module on any channel sets this, and the EDI flag below is set the same way;
        // both can be true at once.
        boolean hasChannelWithCustomModules = channelInfoList.stream()
            .flatMap(channelInfo -> channelInfo.getModuleEntities().stream())
            .anyMatch(moduleEntity -> ChannelInfo.GarravanModuleType.CUSTOM_MODULE.equals(moduleEntity.getGarravanModuleType()));

        boolean hasChannelWithEdiModules = channelInfoList.stream()
            .flatMap(channelInfo -> channelInfo.getModuleEntities().stream())
            .anyMatch(moduleEntity -> ChannelInfo.GarravanModuleType.EDI_MODULE.equals(moduleEntity.getGarravanModuleType()));

        // Custom modules are a WARNING under ICO message logging because changes they make are not
        // verified on the outbound side; with any other approach the note is INFORMATION.
        if (hasChannelWithCustomModules) {
            IntegrationObjectValidationResult validationResult = new IntegrationObjectValidationResult(ValidationType.TEST_WITHOUT_MODULES);
            validationResults.add(validationResult);
            if (proMessagesRetrievingWay.isPiMessageLog()) {
                validationResult.setSeverity(Severity.WARNING);
                validationResult.setMessage("Scenario has channels having non-default adapter modules. Be careful using ICO logging, if custom modules modify a message payload or dynamic properties, that change won't be verified on outbound side. In case of the inbound channel, BI stage of the message will be captured after processing of all modules in sender channel. Keep it in mind when planning the testing process.");
            } else {
                validationResult.setSeverity(Severity.INFORMATION);
                validationResult.setMessage(String.format(
                        "Scenario has channels having non-default adapter modules. If some of them modify a message payload or dynamic properties, these changes will be captured because current messages logging approach is %s.",
                        proMessagesRetrievingWay.getTitle()));
            }
        }

        // EDI modules are an ERROR under ICO message logging and INFORMATION otherwise, so a
        // scenario with both custom and EDI modules gets two TEST_WITHOUT_MODULES results.
        if (hasChannelWithEdiModules) {
            IntegrationObjectValidationResult validationResult = new IntegrationObjectValidationResult(ValidationType.TEST_WITHOUT_MODULES);
            validationResults.add(validationResult);
            if (proMessagesRetrievingWay.isPiMessageLog()) {
                validationResult.setSeverity(Severity.ERROR);
                validationResult.setMessage("Scenario has channels having EDI adapter modules. ICO logging approach won't work properly because EDI modules will modify a message payload or dynamic properties and this change won't be verified on the outbound side. In case of the inbound channel, BI stage of the message will be captured after processing of all modules in sender channel. Use Sap Log Module approach for this scenario.");
            } else {
                validationResult.setSeverity(Severity.INFORMATION);
                validationResult.setMessage(String.format(
                        "Scenario has channels having EDI adapter modules. EDI modules can modify a message payload or dynamic properties, these changes will be captured because current messages logging approach is %s.",
                        proMessagesRetrievingWay.getTitle()));
            }
        }

        // A single SUCCESS result is added only when neither kind of module was found, which
        // includes the case of having no channels at all.
        if (!hasChannelWithCustomModules && !hasChannelWithEdiModules) {
            IntegrationObjectValidationResult validationResult = new IntegrationObjectValidationResult(ValidationType.TEST_WITHOUT_MODULES);
            validationResults.add(validationResult);
            validationResult.setMessage("Scenario doesn't have non-default adapter modules. It's safe to use ICO logging if logging of BI and AM stages is enabled.");
            validationResult.setSeverity(Severity.SUCCESS);
        }
    }

    /**
     * Always adds exactly one SCENARIO_TYPE result: ERROR when the type is null, an explanation
     * when it is UNDEFINED, SUCCESS with the type's short name otherwise.
     */
    private void scenarioTypeValidation(List<IntegrationObjectValidationResult> validationResults,
                                        ProIntegrationObjectData.AdditionalData additionalData,
                                        IntegrationObjectType integrationObjectType,
                                        ProMessagesRetrievingWay proMessagesRetrievingWay) {

        IntegrationObjectValidationResult validationResult = new IntegrationObjectValidationResult(ValidationType.SCENARIO_TYPE);
        validationResults.add(validationResult);

        if (additionalData.getScenarioProcessingType() == null) {
            validationResult.setSeverity(Severity.ERROR);
            validationResult.setMessage("Scenario type is undefined (it has null value). Select it manually.");
        } else if (ProcessingType.UNDEFINED.equals(additionalData.getScenarioProcessingType())) {
            // An UNDEFINED type is only a WARNING under ICO message logging and an ERROR under
            // other approaches; the message explains the likely cause for the object type.
            validationResult.setSeverity(proMessagesRetrievingWay.isPiMessageLog() ? Severity.WARNING : Severity.ERROR);
            switch (integrationObjectType) {
                case SENDER_AGREEMENT:
                case ICO:
                    // With no sender channel, the message depends on whether the sender side is
                    // the wildcard and whether related agreement IDs exist.
                    if (additionalData.getSenderChannel() == null) {
                        if (additionalData.getWildcardSide() == ChannelDirection.SENDER) {
                            if (CollectionUtils.isEmpty(additionalData.getRelatedAgreementIds())) {
                                validationResult.setMessage("Scenario type is undefined because related sender channel wasn't found. Current scenario is wildcard sender ICO without any matching sender agreements. Absence of resolved sender channel is expected in that case. It's not possible to record or test that ICO. It's required to have matching sender agreement in the Integration Directory.");
                            } else {
                                validationResult.setMessage("Scenario type is undefined because related sender channel wasn't found. Current scenario is wildcard sender ICO but it has matching sender agreement. It was expected to parse sender channel from that sender agreement, for some reason it wasn't done. Try to process forcible synchronization. If it doesn't help report an issue.");
                            }
                        } else {
                            validationResult.setMessage("Scenario type is undefined because related sender channel wasn't found. Current scenario is not a wildcard sender ICO or receiver agreement, so it must have a sender channel. Try to process forcible synchronization. If it doesn't help report an issue.");
                        }
                    } else {
                        // With a sender channel present, the message names its channel ID, adapter
                        // type title and message protocol.
                        validationResult.setMessage(String.format("Scenario type is undefined because related sender channel %s (adapter type: %s, message protocol: %s) doesn't restrict it. It's ok for some adapters and message protocols. Select it manually according to related service interface/operation mapping.",
                                additionalData.getSenderChannel().getChannelID().toString(),
                                additionalData.getSenderChannel().getAdapterType().getTitle(),
                                additionalData.getSenderChannel().getMessageProtocol()
                            )
                        );
                    }
                    break;
                // For a receiver agreement, the message depends on whether any related wildcard
                // receiver ICOs are recorded.
                case RECEIVER_AGREEMENT:
                    if (CollectionUtils.isEmpty(additionalData.getRelatedWildcardIcos())) {
                        validationResult.setMessage("Scenario type is undefined because no wildcard receiver ICOs found for current receiver agreement");
                    } else {
                        validationResult.setMessage("Scenario type is undefined because it's either undefined on related wildcard receiver ICO or it's not properly copied from wildcard receiver ICO. Select it manually according to service interface/operation mapping on wildcard receiver ICO.");
                    }
                    break;
                default: break;
            }

        } else {
            validationResult.setSeverity(Severity.SUCCESS);
            validationResult.setMessage(String.format("Scenario type is detected as %s", additionalData.getScenarioProcessingType().getShortName()));
        }
    }

    /**
     * Called only for ICOs; adds at most one ICO_LOGGING result describing whether BI and AM
     * logging is on, and adds none when the options are unknown and ICO message logging is not the
     * retrieving way.
     */
    private void loggingSettingsValidation(List<IntegrationObjectValidationResult> validationResults,
                                           ProIntegrationObjectData proIntegrationObjectData,
                                           Agent agent,
                                           ProMessagesRetrievingWay proMessagesRetrievingWay) {
        ProIntegrationObjectData.AdditionalData additionalData = proIntegrationObjectData.getDeserializedAdditionalData();
        IntegrationObjectValidationResult validationResult = new IntegrationObjectValidationResult(ValidationType.ICO_LOGGING);

        // Without logging information in the model, nothing can be checked, so under ICO message
        // logging only an INFORMATION note is added.
        if (!proIntegrationObjectData.isLoggingConfigurationPresentedInModel() && proMessagesRetrievingWay.isPiMessageLog()) {
            validationResult.setSeverity(Severity.INFORMATION);
            validationResult.setMessage("Can't check logging settings because this scenario doesn't provide information about logging." +
                    "Please check manually that logging is enabled for BI and AM steps.");
            validationResults.add(validationResult);
            return;
        }

        // A null result means no logging options could be resolved for this scenario.
        String loggingOptions = ProIcoOptionsResolver.resolveLoggingOptions(agent, proIntegrationObjectData);
        // Under ICO message logging, the severity follows the global-configuration flag: TRUE
        // gives INFORMATION, FALSE gives WARNING, and null gives WARNING with a different message.
        if (loggingOptions == null) {
            if (proMessagesRetrievingWay.isPiMessageLog()) {
                if (Boolean.TRUE.equals(additionalData.getUseGlobalLoggingConfiguration())) {
                    validationResult.setSeverity(Severity.INFORMATION);
                    validationResult.setMessage("Can't check logging settings automatically. Global configuration is used for the scenario. " +
                            "Please configure global logging configuration on the Agent or check manually that logging is enabled for BI and AM steps.");
                } else if (Boolean.FALSE.equals(additionalData.getUseGlobalLoggingConfiguration())) {
                    validationResult.setSeverity(Severity.WARNING);
                    validationResult.setMessage("Logging settings are empty for the scenario though it doesn't use Global configuration." +
                            "It's unexpected state. Please check manually that logging is enabled for BI and AM steps.");
                } else {
                    validationResult.setSeverity(Severity.WARNING);
                    validationResult.setMessage("Can't check logging settings automatically (most likely global configuration is used for the scenario but this scenario doesn't provide such information). " +
                            "Please check manually that logging is enabled for BI and AM steps.");
                }
                validationResults.add(validationResult);
            }
            // Under other approaches, unresolved options add no result at all.
            return;
        }

        // Success needs both substrings somewhere in the options string; with only one of them,
        // the code falls through to the not-enabled branches.
        if (loggingOptions.contains("BI=2") && loggingOptions.contains("AM=2")) {
            validationResult.setSeverity(Severity.SUCCESS);
            validationResult.setMessage("ICO logging for BI and AM is enabled");
            validationResults.add(validationResult);
            return;
        }

        // Under ICO message logging, missing BI/AM logging is an ERROR when the agent allows only
        // manual updates, and a WARNING when the settings will be updated automatically.
        if (proMessagesRetrievingWay.isPiMessageLog()) {
            boolean onlyManualModulesAndLoggingConfigurationUpdate = agent.getDeserializedAdditionalData()
                    .isOnlyManualModulesAndLoggingConfigurationUpdate();
            if (onlyManualModulesAndLoggingConfigurationUpdate) {
                validationResult.setSeverity(Severity.ERROR);
                validationResult.setMessage("ICO logging for BI and AM is not enabled. These settings will not be automatically updated when creating recording request or running a test case because the Agent has a flag 'Allow only manual modules and logging configuration update' enabled. It's a blocking issue for future messages capturing.");
            } else {
                validationResult.setSeverity(Severity.WARNING);
                validationResult.setMessage("ICO logging for BI and AM is not enabled. These settings will be automatically updated when creating recording request or running a test case.");
            }
        } else {
            // Under other approaches, the missing logging is INFORMATION only, with the approach's
            // title in the message.
            validationResult.setSeverity(Severity.INFORMATION);
            validationResult.setMessage(String.format("ICO logging for BI and AM is not enabled but it doesn't matter because configured logging approach is %s",
                    proMessagesRetrievingWay.getTitle()));
        }

        validationResults.add(validationResult);
    }

    /**
     * Adds exactly one DEFAULT_ADAPTER_MODULES result. It passes when ChannelInfoUtils.addModules
     * runs for every channel without throwing, and otherwise reports the exception message.
     */
    private void defaultAdapterModulesValidation(List<IntegrationObjectValidationResult> validationResults,
                                                 List<ChannelInfo> channelInfoList,
                                                 IntegrationObjectType objectType,
                                                 ProIntegrationObjectData.AdditionalData additionalData,
                                                 ProMessagesRetrievingWay proMessagesRetrievingWay) {
        IntegrationObjectValidationResult objectValidationResult = new IntegrationObjectValidationResult(ValidationType.DEFAULT_ADAPTER_MODULES);
        validationResults.add(objectValidationResult);

        // An UNDEFINED type makes the check impossible; this is an ERROR under the SAP log module
        // or agent component approaches, and a WARNING otherwise.
        if (ProcessingType.UNDEFINED.equals(additionalData.getScenarioProcessingType())) {
            if (proMessagesRetrievingWay.isSapLogModuleOrAgentComponent()) {
                objectValidationResult.setSeverity(Severity.ERROR);
                objectValidationResult.setMessage("Can't validate default adapter modules because scenario type is undefined");
            } else {
                objectValidationResult.setSeverity(Severity.WARNING);
                objectValidationResult.setMessage("Can't validate default adapter modules because scenario type is undefined. Issue is not blocking because ICO logging is used for current integration object.");
            }
            return;
        }

        // The first exception stops the loop, so later channels are not tried, and that
        // exception's message becomes the result.
        try {
            boolean secondStepOfAsyncSyncBridge = additionalData.getParentScenarioInTheBridge() != null;
            boolean add3rdStageModule = false;
            ProcessingType scenarioProcessingType = additionalData.getScenarioProcessingType();

            for (ChannelInfo channelInfo : channelInfoList) {
                // The module and parameter-group lists are passed as fresh ArrayList copies, so
                // entries appended to those lists don't land in the channel's own lists; the
                // channel itself is still passed.
                ChannelInfoUtils.addModules(
                    new ArrayList<>(channelInfo.getModuleEntities()),
                    new ArrayList<>(channelInfo.getParameterGroups()),
                    channelInfo,
                    IntegrationConstants.ModuleType.SAP_LOG_MODULE,
                    objectType,
                    scenarioProcessingType,
                    false,
                        secondStepOfAsyncSyncBridge
                );
            }

            objectValidationResult.setSeverity(Severity.SUCCESS);
            objectValidationResult.setMessage("Expected default adapter modules are found");
        } catch (Exception ex) {
            // Any exception is logged with its stack trace and turned into a result rather than
            // passed on, so analyze always goes on to set the flags.
            log.error("Default adapter modules validation failed: ", ex);

            // Severity mirrors the UNDEFINED case: ERROR under the SAP log module or agent
            // component approaches, WARNING otherwise. ExceptionUtils.getMessage gives the short
            // class name followed by the exception message.
            objectValidationResult.setSeverity(proMessagesRetrievingWay.isSapLogModuleOrAgentComponent() ?
                    Severity.ERROR : Severity.WARNING);
            objectValidationResult.setMessage(ExceptionUtils.getMessage(ex));
        }
    }
}
