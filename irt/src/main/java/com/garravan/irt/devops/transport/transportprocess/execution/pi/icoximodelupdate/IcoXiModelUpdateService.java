/*
 * Repairs Integrated Configurations (ICOs) in an open Integration Directory changelist after a
 * web-service upload left them incomplete, by editing their XI model directly. For each ICO in the
 * request's error map, the main method opens the ICO's XI object for editing. It can copy the
 * adapter engine type and name from a receiver channel in the same changelist onto a
 * wildcard-sender ICO, and it can restore receiver interface or mapping conditions from the
 * web-service model. Two configuration flags switch these repairs, which both change the same
 * edited object before one update call writes it back. Any failure stops the remaining ICOs with
 * an ApplicationException.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.Condition;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.progress.NoOpProgressLogger;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.errorinfo.IgnoredReceiverInterfaceOrMappingConditionInfo;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.errorinfo.WsErrorInfo;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.errorinfo.WsErrorType;
import com.garravan.irt.pro.ejbclient.ChangeListMgmtBeanClient;
import com.garravan.irt.pro.ejbclient.ObjectAccessBeanClient;
import com.garravan.irt.pro.ejbclient.dto.ChangeListDataWithObjects;
import com.sap.aii.ib.bom.cpa.generic.AttributeKey;
import com.sap.aii.ib.bom.gen.ILinkRole;
import com.sap.aii.ib.bom.gen.ObjectLink;
import com.sap.aii.ib.bom.gen.XiKey;
import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.aii.ib.bom.gen.XiTypeId;
import com.sap.aii.ib.core.clmgmt.EChangeListState;
import com.sap.aii.ib.sbeans.clmgmt.ChangeListMgmtHome;
import com.sap.aii.ibdir.bom.aio.AllInOne;
import com.sap.aii.ibdir.bom.aio.ReceiverConfiguration;
import com.sap.aii.ibdir.bom.cpa.Channel;
import com.sap.aii.ibdir.bom.mapping.MappingRelationItem;
import com.sap.aii.utilxi.misc.api.ResourceException;
import com.sap.guid.GUID;
import com.sap.guid.IGUID;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Service;

/**
 * Spring creates this bean only when the listed XI classes are on the classpath, so callers must
 * cope with it being absent.
 */
@Service
@ConditionalOnClass({
    ChangeListMgmtHome.class,
    IGUID.class,
    ResourceException.class,
    AllInOne.class})
public class IcoXiModelUpdateService {

    private static final Logger log = LoggerFactory.getLogger(IcoXiModelUpdateService.class);

    private final ChangeListMgmtBeanClient changeListMgmtBeanClient;
    private final ObjectAccessBeanClient objectAccessBeanClient;
    // When false, conditions that the web-service upload ignored are not restored; the property
    // defaults to true.
    private final boolean enableConditionRecovery;
    // When false, adapter engine attributes of wildcard-sender ICOs are not updated; the property
    // defaults to true.
    private final boolean enableWildcardSenderIcoAdapterEngineUpdate;

    public IcoXiModelUpdateService(
        ChangeListMgmtBeanClient changeListMgmtBeanClient,
        ObjectAccessBeanClient objectAccessBeanClient,
        @Value(value = "${irt.devops.pi.ico-xi-model-update.enable-condition-recovery:true}") boolean enableConditionRecovery,
        @Value(value = "${irt.devops.pi.ico-xi-model-update.enable-wico-adapter-engine-update:true}") boolean enableWildcardSenderIcoAdapterEngineUpdate
    ) {
        this.changeListMgmtBeanClient = changeListMgmtBeanClient;
        this.objectAccessBeanClient = objectAccessBeanClient;
        this.enableConditionRecovery = enableConditionRecovery;
        this.enableWildcardSenderIcoAdapterEngineUpdate = enableWildcardSenderIcoAdapterEngineUpdate;
    }

    // Same as the two-argument overload, but progress messages go to a logger that discards them.
    public void updateIcoXiModelIfNeeds(UpdateIcoXiModelRequest request) {
        updateIcoXiModelIfNeeds(request, new NoOpProgressLogger());
    }

    public void updateIcoXiModelIfNeeds(UpdateIcoXiModelRequest request, ProgressLogger progressLogger) {
        log.debug("#updateIcoXiModelIfNeeds(UpdateIcoXiModelRequest request, ProgressLogger progressLogger): {}", request);
        // If neither repair is enabled, there is nothing to do, so the method returns before the
        // changelist is even read.
        if (!request.isUpdateNeeded() || (!enableConditionRecovery && !enableWildcardSenderIcoAdapterEngineUpdate)) {
            return;
        }

        progressLogger.logProgress(
            String.format(
                "%d Integrated Configuration(s) had warnings/errors during upload that require execution of XI model update because Integration Directory WS API doesn't support these cases",
                request.getIcoHeaderToWsErrorsInfo().size()
            )
        );
        if (!enableWildcardSenderIcoAdapterEngineUpdate) {
            progressLogger.logProgress("Wildcard sender ICO adapter engine name update is skipped by configuration parameter");
        }
        if (!enableConditionRecovery) {
            progressLogger.logProgress("Ignored conditions recovery is skipped by configuration parameter");
        }
        // Flushes the summary lines so they are visible before the slower per-ICO work starts.
        progressLogger.syncResult();

        IcoXiModelUpdateContext icoXiModelUpdateContext = request.getIcoXiModelUpdateContext();

        // The changelist is read with its object references so ICOs and channels can be located by
        // key below.
        ChangeListDataWithObjects changeListDataWithObjects = changeListMgmtBeanClient.findChangelistById(
            icoXiModelUpdateContext.getChangeListId().getChangeListID(),
            RegistryType.INTEGRATION_DIRECTORY,
            icoXiModelUpdateContext.getAgent()
        );

        // Editing and updating objects requires an OPEN changelist; any other state aborts the
        // whole request before any ICO is touched.
        if (!changeListDataWithObjects.getChangeListData().getChangeListState().equals(EChangeListState.OPEN)) {
            String errorMsg = String.format(
                "Unexpected state occurred during an attempt to update ICO(s) XI model: changelist %s is not OPEN, actual state: %s",
                changeListDataWithObjects.getChangeListData().getChangeListID(),
                changeListDataWithObjects.getChangeListData().getChangeListState()
            );
            progressLogger.logProgress(errorMsg);
            throw new ApplicationException(errorMsg);
        }

        // Indexes the changelist's ICO references by the message header decoded from their keys.
        // Collectors.toMap throws IllegalStateException if two references decode to the same
        // header.
        Map<MessageHeaderID, XiReference> icoHeaderToXiReferenceMap = changeListDataWithObjects.getObjectRefsInChangelist()
            .stream()
            .filter(xiReference -> XiTypeId.ALL_IN_ONE.equals(xiReference.getTypeId()))
            .collect(Collectors.toMap(this::icoXiRefToMessageHeaderId, Function.identity()));
        // Channel references are indexed by their raw XI key, which is the form in which ICO link
        // targets are compared against them in the adapter engine step.
        Map<XiKey, XiReference> channelXiKeyToXiReferenceMap = changeListDataWithObjects.getObjectRefsInChangelist()
            .stream()
            .filter(xiReference -> XiTypeId.CHANNEL.equals(xiReference.getTypeId()))
            .collect(Collectors.toMap(XiReference::getKey, Function.identity()));
        // process ICOs with errors
        request.getIcoHeaderToWsErrorsInfo().forEach((icoHeader, wsErrorsInfo) -> {
            log.trace("Processing ICO {}", icoHeader);

            progressLogger.logProgress(
                String.format(
                    "Processing ICO %s with %d WS upload errors/warnings:",
                    icoHeader,
                    wsErrorsInfo.size()
                )
            );
            wsErrorsInfo.forEach(wsErrorInfo -> progressLogger.logProgress(String.format("\t%s", wsErrorInfo.getErrorMessage())));

            // Every ICO with errors must be part of the changelist. The exception is thrown
            // outside the try block, so it is not wrapped, and ICOs handled earlier in this loop
            // have already been passed to update.
            if (!icoHeaderToXiReferenceMap.containsKey(icoHeader)) {
                String errorMessage = String.format(
                    "Unexpected state occurred during an attempt to update xi model of ICO %s: couldn't find that ICO in opened changelist %s",
                    icoHeader,
                    changeListDataWithObjects.getChangeListData().getChangeListID()
                );
                progressLogger.logProgress(errorMessage);
                throw new ApplicationException(errorMessage);
            }
            try {
                XiReference icoXiReference = icoHeaderToXiReferenceMap.get(icoHeader);
                // The edited object is shared by both repair steps, which change it in place;
                // nothing is written until the single update call below.
                AllInOne icoXiObject = (AllInOne) objectAccessBeanClient.edit(
                    icoXiReference,
                    RegistryType.INTEGRATION_DIRECTORY,
                    icoXiModelUpdateContext.getAgent()
                ).getXiObject();

                // The adapter engine step runs first, then condition recovery; each one checks its
                // own error type and returns without changes if it has nothing to do.
                if (enableWildcardSenderIcoAdapterEngineUpdate) {
                    updateAdapterEngineForWildcardSenderIcoIfNeeds(
                        icoXiObject,
                        channelXiKeyToXiReferenceMap,
                        icoHeader,
                        wsErrorsInfo,
                        icoXiModelUpdateContext.getAgent(),
                        progressLogger
                    );
                }
                if (enableConditionRecovery) {
                    recoverReceiverInterfaceConditionsForSingleBranchesIfNeeds(
                        icoXiObject,
                        icoHeader,
                        icoXiModelUpdateContext.getIcoReceiverInterfaces().get(icoHeader),
                        wsErrorsInfo,
                        progressLogger
                    );
                }

                // Writes the changed ICO into the changelist whose ID was read above; the ID is
                // cast to GUID for this call.
                objectAccessBeanClient.update(
                    icoXiObject,
                    (GUID) changeListDataWithObjects.getChangeListData().getChangeListID(),
                    RegistryType.INTEGRATION_DIRECTORY,
                    icoXiModelUpdateContext.getAgent()
                );
                progressLogger.logProgress(String.format("XI model update completed for ICO %s", icoHeader));
            } catch (Throwable ex) {
                String errorMsg = String.format(
                    "Error occurred during XI model update for ICO %s: %s",
                    icoHeader,
                    ex.getMessage()
                );
                progressLogger.logProgress(errorMsg);
                throw new ApplicationException(errorMsg, ex);
            } finally {
                // Log changes progress after updating each model to make progress more real-time
                progressLogger.syncResult();
            }
        });
    }

    private void updateAdapterEngineForWildcardSenderIcoIfNeeds(
        AllInOne icoXiObject,
        Map<XiKey, XiReference> channelXiKeyToXiReferenceMap,
        MessageHeaderID icoHeader,
        List<WsErrorInfo> wsErrorsInfo,
        Agent agent,
        ProgressLogger progressLogger
    ) {
        // Only an INCONSISTENT_ADAPTER_ENGINE error from the upload triggers this step, and only
        // for ICOs with a wildcard sender.
        boolean isAdapterEngineInconsistent = wsErrorsInfo.stream()
            .anyMatch(wsErrorInfo -> wsErrorInfo.getType() == WsErrorType.INCONSISTENT_ADAPTER_ENGINE);
        if (!icoXiObject.hasSenderWildcard()) {
            log.debug("ICO {} is not wildcard sender, skipping adapter engine update", icoHeader);
            return;
        }
        if (!isAdapterEngineInconsistent) {
            log.debug("ICO {} has consistent adapter engine, skipping adapter engine update", icoHeader);
            return;
        }

        // With no channels in the changelist there is no source for engine data, so the ICO is
        // left unchanged rather than failing.
        if (channelXiKeyToXiReferenceMap.isEmpty()) {
            String progressMsg = String.format(
                "Changelist related to ICO %s doesn't contain any channels, skipping adapter engine update",
                icoHeader
            );
            progressLogger.logProgress(progressMsg);
            log.debug(progressMsg);
            return;
        }
        // Follows each receiverChannel link of the ICO to its target key and keeps the first one
        // that is a channel in this changelist. Link roles are tried in the order getLinkRoles
        // returns them, and only that first match supplies the engine data.
        XiReference receiverChannelXiReference = Arrays.stream(icoXiObject.getLinkRoles("receiverChannel"))
            .map(icoXiObject::getObjectLink)
            .map(ObjectLink::getTargetKey)
            .filter(channelXiKeyToXiReferenceMap::containsKey)
            .findFirst()
            .map(channelXiKeyToXiReferenceMap::get)
            .orElse(null);
        if (receiverChannelXiReference == null) {
            String progressMsg = String.format(
                "ICO %s doesn't have receiver channels in the same changelist, skipping adapter engine update",
                icoHeader
            );
            progressLogger.logProgress(progressMsg);
            log.debug(progressMsg);
            return;
        }

        progressLogger.logProgress(String.format("Processing adapter engine update for wildcard ICO %s", icoHeader));
        progressLogger.syncResult();
        // The channel is only a source of values here, so it is read rather than opened for
        // editing.
        Channel channel = (Channel) objectAccessBeanClient.read(
            receiverChannelXiReference,
            RegistryType.INTEGRATION_DIRECTORY,
            agent
        ).getXiObject();
        // Builds a readable channel name for messages by joining the key elements with a pipe,
        // e.g. elements A, B and C become A|B|C.
        String channelName = StringUtils.join(receiverChannelXiReference.getKey().getKeyElements(), "|");
        try {
            // Each attribute key pairs a name with a namespace; put replaces any value already
            // stored under the same key on the ICO.
            AttributeKey adapterEngineTypeAttributeKey = new AttributeKey("WICO_ADAPTER_ENGINE_TYPE", "http://sap.com/xi/wico");
            AttributeKey adapterEngineNameAttributeKey = new AttributeKey("WICO_ADAPTER_ENGINE_NAME", "http://sap.com/xi/wico");

            icoXiObject.getAttributes().put(adapterEngineTypeAttributeKey, channel.getEngineType());
            icoXiObject.getAttributes().put(adapterEngineNameAttributeKey, channel.getEngineName());

            String progressMsg = String.format(
                "Adapter engine type and name are updated for ICO %s to: '%s' '%s' from its receiver communication channel %s",
                icoHeader,
                channel.getEngineType(),
                channel.getEngineName(),
                channelName
            );
            progressLogger.logProgress(progressMsg);
            // Log changes progress after updating adapterEngine for each ICO to make progress more real-time
            progressLogger.syncResult();
            log.debug(progressMsg);
        } catch (Exception ex) {
            String errorMsg = String.format(
                "Couldn't update adapter engine type and name of the ICO to '%s' '%s' from its receiver communication channel %s: %s",
                channel.getEngineType(),
                channel.getEngineName(),
                channelName,
                ex.getMessage()
            );
            // The caller's Throwable handler wraps this exception again, so the final message
            // carries both the ICO prefix and this text.
            throw new ApplicationException(errorMsg, ex);
        }
    }

    private void recoverReceiverInterfaceConditionsForSingleBranchesIfNeeds(
        AllInOne icoXiObject,
        MessageHeaderID icoHeader,
        List<ReceiverInterfaces> icoReceiverInterfacesWsModel,
        List<WsErrorInfo> wsErrorsInfo,
        ProgressLogger progressLogger
    ) {
        // Selects only errors for ignored conditions and casts them to the subtype that carries
        // receiver, operation and interface or mapping. This relies on every error of that type
        // being an instance of that class, otherwise a ClassCastException is thrown.
        List<IgnoredReceiverInterfaceOrMappingConditionInfo> ignoredReceiverInterfaceOrMappingConditionInfo = wsErrorsInfo.stream()
            .filter(wsErrorInfo -> wsErrorInfo.getType() == WsErrorType.IGNORED_RECEIVER_INTERFACE_OR_MAPPING_CONDITION)
            .map(wsErrorInfo -> (IgnoredReceiverInterfaceOrMappingConditionInfo) wsErrorInfo)
            .collect(Collectors.toList());

        // Without ignored conditions nothing is recovered, and the web-service model list is not
        // read at all.
        if (ignoredReceiverInterfaceOrMappingConditionInfo.isEmpty()) {
            return;
        }

        progressLogger.logProgress(
            String.format(
                "Processing receiver interface condition recovery for ICO %s",
                icoHeader
            )
        );
        // Log progress before condition recovery of each ICO to make progress more real-time
        progressLogger.syncResult();

        // Builds receiver to operation to interface-or-mapping to rules from the web-service
        // model. Collectors.toMap throws IllegalStateException if one receiver appears in two
        // ReceiverInterfaces entries.
        Map<CommunicationComponentID, Map<String, Map<DesignObjectID, List<IntegratedConfigurationReceiverInterfaceRule>>>> receiverInterfaceRulesPerReceiverOperationAndInterface = icoReceiverInterfacesWsModel.stream()
            .collect(Collectors.toMap(ReceiverInterfaces::getReceiver, this::groupReceiverInterfaceRulesRulesPerOperationAndInterfaceOrOperationMapping));
        // Builds the same three-level shape from the error infos, keyed by receiver, operation
        // (empty string when none) and interface or mapping. Two errors for the same receiver,
        // operation and object make the inner toMap throw IllegalStateException.
        Map<CommunicationComponentID, Map<String, Map<DesignObjectID, IgnoredReceiverInterfaceOrMappingConditionInfo>>> ignoredReceiverInterfaceOrMappingConditionInfoMap = ignoredReceiverInterfaceOrMappingConditionInfo.stream()
            .collect(
                Collectors.groupingBy(
                    IgnoredReceiverInterfaceOrMappingConditionInfo::getReceiver,
                    Collectors.groupingBy(
                        IgnoredReceiverInterfaceOrMappingConditionInfo::getOperationOrEmptyString,
                        HashMap::new,
                        Collectors.toMap(IgnoredReceiverInterfaceOrMappingConditionInfo::getReceiverInterfaceOrMapping, Function.identity())
                    )
                )
            );

        // Computed once per ICO because it controls the fallback lookup for every mapping item
        // below.
        boolean doesHaveDummySenderOperation = doesHaveDummySenderOperation(icoXiObject);

        for (ReceiverConfiguration receiverConfig : icoXiObject.getReceiverConfigs()) {
            // The receiver ID is rebuilt from the XI receiver party and service so it can be
            // compared with the receiver keys taken from the error infos and the web-service
            // model.
            CommunicationComponentID receiverId = CommunicationComponentID.builder()
                .partyID(receiverConfig.getReceiverParty())
                .componentID(receiverConfig.getReceiverService())
                .build();

            if (!ignoredReceiverInterfaceOrMappingConditionInfoMap.containsKey(receiverId)) {
                continue;
            }

            // operation here is logical XI model operation
            for (MappingRelationItem mappingRelationItem : receiverConfig.getMappingRelationItems()) {
                // Items that already have a condition are skipped, so recovery never overwrites a
                // condition present in the XI model.
                if (mappingRelationItem.getCondition() != null) {
                    continue;
                }

                String operationForLookupInWsModel = mappingRelationItem.getOperation();
                DesignObjectID interfaceOrMappingId;
                // interface matching mode
                if (mappingRelationItem.getNumberOfInbounds() == 1) {
                    interfaceOrMappingId = interfaceOrMappingXiRefToDesignObjectId(mappingRelationItem.getInbounds()[0]);
                } else {  // operation mapping mode
                    interfaceOrMappingId = interfaceOrMappingXiRefToDesignObjectId(mappingRelationItem.getRepMap());
                }
                // Two operation variables are kept because the error info and the web-service
                // model may name the operation differently; only the error-info lookup key can
                // change below.
                String operationForLookupInErrorInfo = operationForLookupInWsModel;

                // If the error info has no entry for this operation, an ICO with a dummy sender
                // operation is retried under the empty-string key. For example, an item with
                // operation opA and no opA entry is looked up under the empty key, while the
                // web-service model is still searched under opA.
                if (!ignoredReceiverInterfaceOrMappingConditionInfoMap.get(receiverId).containsKey(operationForLookupInErrorInfo)) {
                    // ICOs with dummy sender operation are looked up in error info by empty operation
                    if (!doesHaveDummySenderOperation) {
                        continue;
                    }
                    operationForLookupInErrorInfo = ""; // in errorInfo operation name for dummy sender operation is replaced with empty string
                    if (!ignoredReceiverInterfaceOrMappingConditionInfoMap.get(receiverId).containsKey(operationForLookupInErrorInfo) ||
                        !ignoredReceiverInterfaceOrMappingConditionInfoMap.get(receiverId)
                            .get(operationForLookupInErrorInfo)
                            .containsKey(interfaceOrMappingId)) {
                        continue;
                    }
                }

                // Covers the case where the operation key was found directly; the item must also
                // match one of the reported interfaces or mappings.
                if (!ignoredReceiverInterfaceOrMappingConditionInfoMap.get(receiverId)
                    .get(operationForLookupInErrorInfo)
                    .containsKey(interfaceOrMappingId)) {
                    continue;
                }
                IgnoredReceiverInterfaceOrMappingConditionInfo ignoredConditionInfo = ignoredReceiverInterfaceOrMappingConditionInfoMap.get(
                    receiverId
                ).get(operationForLookupInErrorInfo).get(interfaceOrMappingId);

                // Formats the ID as name|namespace for messages only; the map lookups use the
                // DesignObjectID itself.
                String interfaceOrMappingIdString = StringUtils.join(Arrays.asList(interfaceOrMappingId.getName(), interfaceOrMappingId.getNamespace()), "|");
                // Unlike a missing error entry, which only skips the item, a condition that was
                // reported as ignored but is absent from the web-service model aborts the ICO.
                if (!receiverInterfaceRulesPerReceiverOperationAndInterface.containsKey(receiverId) ||
                    !receiverInterfaceRulesPerReceiverOperationAndInterface.get(receiverId).containsKey(operationForLookupInWsModel) ||
                    !receiverInterfaceRulesPerReceiverOperationAndInterface.get(receiverId).get(operationForLookupInWsModel).containsKey(interfaceOrMappingId)
                ) {
                    String errorMsg = String.format(
                        "Unexpected state occurred during receiver interface conditions recovery for ICO %s: it wasn't possible to find either receiver '%s' " +
                            "with operation '%s' and interface/mapping '%s' in the directory ws model prepared for transport",
                        icoHeader,
                        receiverId,
                        operationForLookupInWsModel,
                        interfaceOrMappingIdString
                    );
                    throw new ApplicationException(errorMsg);
                }
                // Only the condition of the first rule grouped under this receiver, operation and
                // object is used; grouping never produces an empty list, so get(0) always has an
                // element.
                Condition directoryWsModelCondition = receiverInterfaceRulesPerReceiverOperationAndInterface.get(receiverId)
                    .get(operationForLookupInWsModel)
                    .get(interfaceOrMappingId)
                    .get(0)
                    .getCondition();

                try {
                    // The web-service condition is converted to the XI form and set on the item;
                    // any conversion failure is wrapped with the full context below.
                    mappingRelationItem.setCondition(WsToXiConditionMapper.mapCondition(directoryWsModelCondition));
                    String progressMsg = String.format(
                        "Recovered condition '%s' for ICO '%s', receiver '%s', operation '%s', %s '%s'.",
                        ignoredConditionInfo.getCondition(),
                        icoHeader,
                        receiverId,
                        operationForLookupInWsModel,
                        ignoredConditionInfo.isRelatedObjectInterface() ? "receiver interface" : "mapping",
                        interfaceOrMappingIdString
                    );
                    progressLogger.logProgress(progressMsg);
                    log.debug(progressMsg);
                } catch (Exception ex) {
                    String errorMsg = String.format(
                        "Couldn't convert condition %s from WS to XI model for ICO '%s', receiver '%s', operation '%s', %s '%s'. Cause: %s",
                        ignoredConditionInfo.getCondition(),
                        icoHeader,
                        receiverId,
                        operationForLookupInWsModel,
                        ignoredConditionInfo.isRelatedObjectInterface() ? "receiver interface" : "mapping",
                        interfaceOrMappingIdString,
                        ex.getMessage()
                    );
                    throw new ApplicationException(errorMsg, ex);
                }
            }
        }
    }

    private MessageHeaderID icoXiRefToMessageHeaderId(XiReference icoXiReference) {
        // Key elements are read by position and must number at least six, otherwise an
        // ArrayIndexOutOfBoundsException is thrown; for example the elements P1, C1, urn:a,
        // SI_Out, P2, C2 give sender P1/C1, interface SI_Out in urn:a, and receiver P2/C2.
        String[] icoHeaderElements = icoXiReference.getKey().getKeyElements();
        // in the XI key the interface namespace precedes the interface name
        return MessageHeaderID.builder()
            .senderPartyID(icoHeaderElements[0])
            .senderComponentID(icoHeaderElements[1])
            .interfaceName(icoHeaderElements[3])
            .interfaceNamespace(icoHeaderElements[2])
            .receiverPartyID(icoHeaderElements[4])
            .receiverComponentID(icoHeaderElements[5])
            .build();
    }

    private CommunicationComponentID componentXiRefToCommunicationComponentId(XiReference componentXiReference) {
        String[] componentIdElements = componentXiReference.getKey().getKeyElements();
        return CommunicationComponentID.builder()
            .partyID(componentIdElements[0])
            .componentID(componentIdElements[1])
            .build();
    }

    // The first two key elements are name and namespace; a third element, when present, becomes
    // the software component version and is otherwise left null. For example, key elements SI_In,
    // urn:b give an ID with no version.
    private DesignObjectID interfaceOrMappingXiRefToDesignObjectId(XiReference interfaceOrMappingXiReference) {
        String[] interfaceIdOrMappingElements = interfaceOrMappingXiReference.getKey().getKeyElements();
        return DesignObjectID.builder()
            .name(interfaceIdOrMappingElements[0])
            .namespace(interfaceIdOrMappingElements[1])
            .softwareComponentVersionID(interfaceIdOrMappingElements.length == 3 ? interfaceIdOrMappingElements[2]: null)
            .build();
    }


    // Groups one receiver's rules by operation and then by the interface or mapping they use,
    // keeping every matching rule in a list. Collectors.groupingBy throws NullPointerException if
    // a rule's operation is null.
    private Map<String, Map<DesignObjectID, List<IntegratedConfigurationReceiverInterfaceRule>>> groupReceiverInterfaceRulesRulesPerOperationAndInterfaceOrOperationMapping(
        ReceiverInterfaces receiverInterfaces
    ) {
        Map<String, Map<DesignObjectID, List<IntegratedConfigurationReceiverInterfaceRule>>> groupedEntries = receiverInterfaces.getReceiverInterfaceRule()
            .stream()
            .collect(
                Collectors.groupingBy(
                    IntegratedConfigurationReceiverInterfaceRule::getOperation,
                    Collectors.groupingBy(
                        receiverInterfaceRule -> {
                            // a single receiver interface means interface matching, otherwise the mapping is used
                            if (receiverInterfaceRule.getInterface().size() == 1) {
                                return DesignObjectID.builder()
                                    .name(receiverInterfaceRule.getInterface().get(0).getName())
                                    .namespace(receiverInterfaceRule.getInterface().get(0).getNamespace())
                                    .build();
                            }
                            // When the rule lists zero or several interfaces, the rule's mapping
                            // name and namespace form the key instead.
                            return DesignObjectID.builder()
                                .name(receiverInterfaceRule.getMapping().getName())
                                .namespace(receiverInterfaceRule.getMapping().getNamespace())
                                .build();
                        }
                    )
                )
            );
        return groupedEntries;
    }

    private boolean doesHaveDummySenderOperation(AllInOne icoXiObject) {
        // no sender operation link roles means the ICO uses a dummy sender operation
        ILinkRole[] senderOperationLinkRoles = icoXiObject.getLinkRoles("senderOperation");
        return senderOperationLinkRoles.length == 0;
    }
}
