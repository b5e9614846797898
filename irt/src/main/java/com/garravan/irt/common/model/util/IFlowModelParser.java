/*
 * Reads and rewrites integration-flow bundles. parseIFlow turns BPMN XML into sender metadata,
 * receiver metadata, finishing step ids and an id-to-name map. The zip methods copy a bundle entry
 * by entry into a new archive and store the bytes back on the IFlowModel. changeUrls edits one
 * BPMN model in a fixed order: message start events, timer start events, mocked receivers and
 * service tasks, outbound ProcessDirect and JMS flows, then correlation linking.
 * IFlowModelParsingData carries state between these steps, chiefly which sender owns a
 * ProcessDirect address or JMS queue and which old endpoint became which new one. Extension
 * properties are key/value pairs read by position from each property element's first and second
 * child.
 */
package com.garravan.irt.common.model.util;

import com.garravan.commons.Assert;
import com.garravan.commons.Function;
import com.garravan.commons.Utils;
import com.garravan.irt.common.model.GroovyCallActivity;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.ParsedIFlowData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.XsltMappingCallActivity;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.cpiobjectmodel.ReceiverMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.ctt.IFlowBpmnModelInstance;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.model.testcaserunning.SourceOfDataForTestCaseRunning;
import com.garravan.irt.common.util.Java8ManifestWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.CallActivity;
import org.camunda.bpm.model.bpmn.instance.Collaboration;
import org.camunda.bpm.model.bpmn.instance.EndEvent;
import org.camunda.bpm.model.bpmn.instance.ExclusiveGateway;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.FlowElement;
import org.camunda.bpm.model.bpmn.instance.FlowNode;
import org.camunda.bpm.model.bpmn.instance.MessageEventDefinition;
import org.camunda.bpm.model.bpmn.instance.MessageFlow;
import org.camunda.bpm.model.bpmn.instance.Participant;
import org.camunda.bpm.model.bpmn.instance.SequenceFlow;
import org.camunda.bpm.model.bpmn.instance.ServiceTask;
import org.camunda.bpm.model.bpmn.instance.StartEvent;
import org.camunda.bpm.model.bpmn.instance.SubProcess;
import org.camunda.bpm.model.bpmn.instance.TimerEventDefinition;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnDiagram;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnEdge;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnPlane;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnShape;
import org.camunda.bpm.model.bpmn.instance.dc.Bounds;
import org.camunda.bpm.model.bpmn.instance.di.Waypoint;
import org.camunda.bpm.model.xml.ModelInstance;
import org.camunda.bpm.model.xml.instance.DomElement;
import org.camunda.bpm.model.xml.instance.ModelElementInstance;
import org.camunda.bpm.model.xml.type.ModelElementType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All methods are static and keep nothing between calls; per-call state lives in
 * IFlowModelParsingData instances created inside the methods and passed down the helpers.
 */
public class IFlowModelParser {

    private static final Logger log = LoggerFactory.getLogger(IFlowModelParser.class);

    /**
     * Returns true only for the five listed adapter types, and false for null because the list
     * holds no null. The rewrite switches and getUrlFromMessageFlow check this before switching on
     * the type, so a type added here but not to those switches is left unchanged by them.
     */
    public static boolean isComponentTypeSimple(String componentType) {
        return Arrays.asList("HTTPS", "SOAP", "ProcessDirect", "IDOC", "JMS").contains(componentType);
    }

    /**
     * The steps have a fixed order. First one pass over the primary processes indexes senders,
     * receivers and candidate finishing steps. After that, correlation linking and finishing-step
     * filtering run, and both depend on every start event having been indexed already.
     */
    public static ParsedIFlowData parseIFlow(byte[] bpmnModelXml, String iFlowTechnicalName) {
        log.debug("#parseIFlow(byte[] bpmnModelXml, String iFlowTechnicalName): {}", iFlowTechnicalName);
        try {
            // The throw is inside the try, so the caller receives it wrapped as
            // ApplicationModelException, not as a bare IllegalArgumentException.
            if (bpmnModelXml == null) {
                throw new IllegalArgumentException(String.format("BPMN model of IFlow %s is empty", iFlowTechnicalName));
            }
            IFlowBpmnModelInstance iflowBpmnModelInstance = IFlowBpmnModelInstance.create(bpmnModelXml);
            IFlowModelParsingData iFlowModelParsingData = new IFlowModelParsingData();
            // Processes that carry a processType extension parameter with a value are left out, so
            // they contribute no senders, receivers or finishing steps to the result.
            List<org.camunda.bpm.model.bpmn.instance.Process> processes = ListUtils.select(iflowBpmnModelInstance.getModelInstance().getModelElementsByType(org.camunda.bpm.model.bpmn.instance.Process.class), IFlowModelParser::isPrimaryProcess);

            // Filled per end event by collectFinishingModelStepIds. Entries are then pruned in
            // filterFinishingStepIds and the remaining lists flattened into the result.
            Map<String, List<String>> endEventIdToLastLoggedStepIds = new HashMap<>();

            // Fetched once for the whole model and reused for every process, because
            // collectFinishingModelStepIds scans all sequence flows to find those that end at a
            // given end event.
            Collection<SequenceFlow> sequenceFlows = iflowBpmnModelInstance.getModelInstance().getModelElementsByType(SequenceFlow.class);
            for (org.camunda.bpm.model.bpmn.instance.Process process : processes) {
                for (StartEvent startEvent : process.getChildElementsByType(StartEvent.class)) {
                    // Computed before the branch so that both the non-message path and the message
                    // path attach the same ids of the enclosing process to their sender.
                    List<String> idsRelatedToProcess = getIdsRelatedToProcess(startEvent, iflowBpmnModelInstance.getSourceIdToMessageFlow());
                    // A start event without a message definition, such as a timer, is recorded
                    // with empty properties, its own name and the type NotStandard. Because the
                    // properties are empty, it gets no url and is added to neither the address map
                    // nor the queue map.
                    if (CollectionUtils.isEmpty(startEvent.getChildElementsByType(MessageEventDefinition.class))) {
                        SenderMetadata senderMetadata = buildSenderMetadata(iFlowTechnicalName, startEvent.getId(), Collections.emptyMap(), startEvent.getName());
                        senderMetadata.setComponentType("NotStandard");
                        senderMetadata.setInitialComponentType("NotStandard");
                        senderMetadata.getIdsRelatedToThisProcess().addAll(idsRelatedToProcess);
                        iFlowModelParsingData.getStartEventIdToSenderMetadataMap().put(startEvent.getId(), senderMetadata);
                        continue;
                    }

                    // The message flow that targets the start event holds the sender adapter
                    // configuration. Without one the start event is skipped and yields no sender
                    // metadata at all.
                    MessageFlow messageFlow = getMessageFlowByTargetRefId(startEvent.getId(), iflowBpmnModelInstance.getTargetIdToMessageFlow());
                    if (messageFlow == null) {
                        log.debug("Couldn't find message flow for iflow {} and start event {}", iFlowTechnicalName, startEvent.getId());
                        continue;
                    }

                    Map<String, String> extensionPropertiesMap = getExtensionPropertiesMap(messageFlow);

                    // The sender name comes from the participant at the source of the message
                    // flow, not from the start event. A source that is not a Participant fails the
                    // assignment, and the whole parse is rethrown as ApplicationModelException.
                    Participant senderParticipant = iflowBpmnModelInstance.getModelInstance().getModelElementById(messageFlow.getSource().getId());
                    SenderMetadata senderMetadata = buildSenderMetadata(iFlowTechnicalName, startEvent.getId(), extensionPropertiesMap, senderParticipant.getName());
                    // Here both type fields are equal. They differ only in processMessageEvent,
                    // where the type read from the rewritten properties is set apart from the
                    // original one.
                    senderMetadata.setInitialComponentType(senderMetadata.getComponentType());


                    // ProcessDirect addresses and JMS queues are indexed so that
                    // defineIfCorrelationIdNeedsToBeUsed can match an end event's outbound target
                    // to a start event of this flow. A later start event with the same address or
                    // queue replaces the earlier one in these maps.
                    switch (senderMetadata.getComponentType()) {
                        case "ProcessDirect":
                            iFlowModelParsingData.getProcessDirectUrlToSenderMetadataMap().put(senderMetadata.getUrl(), senderMetadata);
                            break;
                        case "JMS":
                            iFlowModelParsingData.getQueueNameToSenderMetadataMap().put(senderMetadata.getUrl(), senderMetadata);
                            break;
                    }
                    iFlowModelParsingData.getStartEventIdToSenderMetadataMap().put(startEvent.getId(), senderMetadata);
                    senderMetadata.getIdsRelatedToThisProcess().addAll(idsRelatedToProcess);
                    // The incoming message flow id is added on top of the process element ids, so
                    // the related-id list also covers the sender's entry edge.
                    senderMetadata.getIdsRelatedToThisProcess().add(messageFlow.getId());
                }
                // End events are matched by their outgoing message flow. One with no flow, or
                // whose flow has no extension elements, yields no receiver metadata.
                for (EndEvent endEvent : process.getChildElementsByType(EndEvent.class)) {
                    MessageFlow messageFlow = getMessageFlowBySourceRefId(endEvent.getId(), iflowBpmnModelInstance.getSourceIdToMessageFlow());
                    if (messageFlow == null) {
                        log.debug("Couldn't find message flow for iflow {} and end event {}", iFlowTechnicalName, endEvent.getId());
                        continue;
                    }

                    // This guard is needed because getExtensionPropertiesMap iterates the
                    // extension elements without checking for null.
                    if (messageFlow.getExtensionElements() == null) {
                        log.debug("Couldn't find extension elements for iflow {} and end event {}", iFlowTechnicalName, endEvent.getId());
                        continue;
                    }

                    Map<String, String> extensionPropertiesMap = getExtensionPropertiesMap(messageFlow);
                    ReceiverMetadata receiverMetadata = buildReceiverMetadata(extensionPropertiesMap);
                    iFlowModelParsingData.getEndEventIdToReceiverMetadataMap().put(endEvent.getId(), receiverMetadata);
                }

                // Finishing steps come from end events of the process and of its direct
                // subprocesses. End events nested more than one subprocess deep are not visited.
                collectFinishingModelStepIds(process.getChildElementsByType(EndEvent.class), iflowBpmnModelInstance.getSourceIdToMessageFlow(), sequenceFlows, endEventIdToLastLoggedStepIds);
                for (SubProcess subProcess : process.getChildElementsByType(SubProcess.class)) {
                    collectFinishingModelStepIds(subProcess.getChildElementsByType(EndEvent.class), iflowBpmnModelInstance.getSourceIdToMessageFlow(), sequenceFlows, endEventIdToLastLoggedStepIds);
                }
            }
            // This call runs after every start event is indexed, because it looks up senders by
            // the addresses and queues collected in the loop. Its hasLink flags then drive the
            // filtering on the next call.
            defineIfCorrelationIdNeedsToBeUsed(iflowBpmnModelInstance, iFlowModelParsingData);
            List<SenderMetadata> senderMetadataList = new ArrayList<>(iFlowModelParsingData.getStartEventIdToSenderMetadataMap().values());
            List<ReceiverMetadata> receiverMetadataList = new ArrayList<>(iFlowModelParsingData.getEndEventIdToReceiverMetadataMap().values());

            // Removes the finishing steps of every end event whose process start event was marked
            // as linking to another process of this flow.
            List<String> finishingStepIds = filterFinishingStepIds(iflowBpmnModelInstance, iFlowModelParsingData, endEventIdToLastLoggedStepIds);

            // Names are keyed by id for every flow node anywhere in the model, subprocess contents
            // included, and for every message flow. A missing name is stored as null.
            Map<String, String> modelStepIdToName = new HashMap<>();
            Collection<FlowNode> flowNodes = iflowBpmnModelInstance.getModelInstance().getModelElementsByType(FlowNode.class);
            for (FlowNode flowNode : flowNodes) {
                modelStepIdToName.put(flowNode.getId(), flowNode.getName());
            }
            Collection<MessageFlow> messageFlows = iflowBpmnModelInstance.getModelInstance().getModelElementsByType(MessageFlow.class);
            for (MessageFlow messageFlow : messageFlows) {
                modelStepIdToName.put(messageFlow.getId(), messageFlow.getName());
            }
            // Only the literal string true in the collaboration's extension properties sets the
            // flag.
            boolean hasParallelMulticastAndNotUpdatedManuallyYet = isHasParallelMulticastAndNotUpdatedManuallyYet(iflowBpmnModelInstance);

            // The sender and receiver lists are copied from HashMap values, so their order follows
            // hash iteration, not document order.
            return new ParsedIFlowData(senderMetadataList, receiverMetadataList, finishingStepIds, modelStepIdToName, hasParallelMulticastAndNotUpdatedManuallyYet);
        } catch (Exception ex) {
            // Every failure, the null-input check included, reaches the caller as
            // ApplicationModelException with the original cause attached.
            throw new ApplicationModelException(String.format("Couldn't extract sender metadata for IFlow %s: %s", iFlowTechnicalName, ex.getMessage()), ex);
        }
    }

    /**
     * Rebuilds the zipped bundle entry by entry, keeping the entry order. The .iflw model is
     * renamed and its endpoints rewritten, and the manifest gets new names and resource
     * references. The .project file is handed to CpiObjectModel, and every other entry is copied
     * byte for byte. The IFlowModel passed in is mutated and returned.
     */
    public static IFlowModel replacePartsOfIFlowIfNeeds(IFlowModel iFlowModel, IFlowModelReplacementParameters iFlowModelReplacementParameters) {
        log.debug("#replacePartsOfIFlowIfNeeds(IFlowModel iFlowModel, IFlowModelReplacementParameters iFlowModelReplacementParameters): {}, {}",
                iFlowModel, iFlowModelReplacementParameters);

        // This check runs before the try, so a missing bundle is not wrapped in
        // ApplicationModelException.
        Assert.notNull(iFlowModel.getBundledModel(), "Bundled model must be not null!");
        try (ByteArrayInputStream bais = new ByteArrayInputStream(iFlowModel.getBundledModel());
             ZipInputStream zipIn = new ZipInputStream(bais);
             ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ZipOutputStream zipOut = new ZipOutputStream(baos)) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();
                // Entries are matched by suffix, so a .iflw file at any folder depth qualifies.
                if (sourceFileName.endsWith(".iflw")) {
                    // Takes the file name after the last slash and drops .iflw. For example, a
                    // path ending in /Old.iflw gives Old. targetFileName then replaces every
                    // occurrence of Old in the full path, folder names included, with the new
                    // technical name.
                    String sourceIflowBpmnModelFileNameWithoutExtension = StringUtils.substringAfterLast(sourceFileName, "/").replace(".iflw", "");
                    String targetFileName = sourceFileName.replace(sourceIflowBpmnModelFileNameWithoutExtension, iFlowModelReplacementParameters.getNewTechnicalName());

                    // ZipInputStream reports end of stream at each entry boundary, so this reads
                    // only the current .iflw entry.
                    byte[] targetIFlowBpmnModel = IOUtils.toByteArray(zipIn);
                    // changeUrls also replaces the model's sender metadata list as a side effect.
                    // It returns the input bytes unchanged when it made no edit.
                    targetIFlowBpmnModel = changeUrls(iFlowModel, targetIFlowBpmnModel, iFlowModelReplacementParameters);

                    zipOut.putNextEntry(new ZipEntry(targetFileName));
                    zipOut.write(targetIFlowBpmnModel);
                } else if (sourceFileName.endsWith("MANIFEST.MF")) {
                    // The manifest is parsed into a Manifest object so its main attributes can be
                    // edited. It is then written back with Java8ManifestWriter under the same
                    // entry name.
                    Manifest manifest = parseManifestFile(zipIn);
                    CpiObjectModel.replacePartsOfCpiObjectInManifest(
                            manifest,
                            iFlowModelReplacementParameters.getNewTechnicalName(),
                            iFlowModelReplacementParameters.getNewDisplayedName(),
                            iFlowModelReplacementParameters.getOldTechnicalName()
                    );
                    // Applies the reference renames collected through
                    // addReferenceResourcesReplacementInfo. With an empty list, or no
                    // Require-Capability attribute, the manifest keeps its references.
                    replaceResourcesInfoInManifest(manifest, iFlowModelReplacementParameters.getReferenceResourcesReplacementInfoList());
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    Java8ManifestWriter.write(manifest, zipOut);
                } else if (sourceFileName.equals(".project")) {
                    // The helper receives both streams and the entry name and writes the .project
                    // entry itself, so this branch does not call putNextEntry. Only an entry named
                    // exactly .project at the archive root matches.
                    CpiObjectModel.replacePartsOfCpiObjectInProjectFile(
                            zipIn,
                            iFlowModelReplacementParameters.getOldTechnicalName(),
                            iFlowModelReplacementParameters.getNewTechnicalName(),
                            zipOut,
                            sourceFileName
                    );
                } else {
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(entry);
                }
                // Closing both entries after every branch moves the input to the next entry and
                // completes the output entry before the next putNextEntry.
                zipIn.closeEntry();
                zipOut.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            // finish writes the zip central directory. Taking baos bytes before this call would
            // give an archive that cannot be opened.
            zipOut.finish();
            iFlowModel.setBundledModel(baos.toByteArray());
            return iFlowModel;
        } catch (Exception ex) {
            log.error("Error occurred while replacing sender side by HTTPS adapter: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while replacing sender side by HTTPS adapter: " + ex.getMessage(), ex);
        }
    }

    /**
     * Copies the bundle unchanged except for the manifest, whose bundle-type attribute is set to
     * IntegrationFlow. Attributes.put overwrites any existing value. The BPMN model itself is not
     * touched.
     */
    public static void transformRestOrSoapApiToIFlow(IFlowModel iFlowModel) {
        Assert.notNull(iFlowModel.getBundledModel(), "Bundled model must be not null!");
        try (ByteArrayInputStream bais = new ByteArrayInputStream(iFlowModel.getBundledModel());
             ZipInputStream zipIn = new ZipInputStream(bais);
             ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ZipOutputStream zipOut = new ZipOutputStream(baos)) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();
                if (sourceFileName.endsWith("MANIFEST.MF")) {
                    Manifest manifest = parseManifestFile(zipIn);
                    Attributes mainAttributes = manifest.getMainAttributes();
                    mainAttributes.put(new Attributes.Name("SAP-BundleType"), "IntegrationFlow");
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    Java8ManifestWriter.write(manifest, zipOut);
                } else {
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(entry);
                }
                zipIn.closeEntry();
                zipOut.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            zipOut.finish();
            iFlowModel.setBundledModel(baos.toByteArray());
        } catch (Exception ex) {
            log.error("Error occurred while transforming to IFlow: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while transforming to IFlow: " + ex.getMessage(), ex);
        }
    }

    /**
     * Replaces the content of every entry whose path ends with resourceName by newPayload and
     * keeps the entry's path. Suffix matching means a short name can hit several entries: a.xsl
     * also matches lib/data.xsl, and each match receives the same payload.
     */
    public static void replaceResource(IFlowModel iFlowModel, String resourceName, byte[] newPayload) {
        Assert.notNull(iFlowModel.getBundledModel(), "Bundled model must be not null!");
        try (ByteArrayInputStream bais = new ByteArrayInputStream(iFlowModel.getBundledModel());
             ZipInputStream zipIn = new ZipInputStream(bais);
             ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ZipOutputStream zipOut = new ZipOutputStream(baos)) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();
                // The old bytes of a matched entry are never read. closeEntry below skips past
                // them.
                if (sourceFileName.endsWith(resourceName)) {
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(newPayload);
                } else {
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(entry);
                }
                zipIn.closeEntry();
                zipOut.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            zipOut.finish();
            iFlowModel.setBundledModel(baos.toByteArray());
        } catch (Exception ex) {
            log.error("Error occurred while replacing resource in the IFlow: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while replacing resource in the IFlow: " + ex.getMessage(), ex);
        }
    }

    /**
     * Renames the matching entry and rewrites references to it as plain text. References are
     * rewritten in every .iflw model, and also in .mmap files when the resource is a script. For
     * MAPPING the names are substituted without extension; for other types the full file names are
     * used.
     */
    public static void renameResource(IFlowModel iFlowModel, TrackedObjectType resourceObjectType, String oldResourceName, String newResourceName) {
        log.debug("#renameResource, resourceObjectType = {}, oldResourceName = {}, newResourceName = {}", resourceObjectType, oldResourceName, newResourceName);
        Assert.notNull(iFlowModel.getBundledModel(), "Bundled model must be not null!");
        // These extension-less forms are used only in the MAPPING branch below.
        String oldResourceNameWithoutExtension = TrackedObject.extractNameWithoutExtension(oldResourceName);
        String newResourceNameWithoutExtension = TrackedObject.extractNameWithoutExtension(newResourceName);

        try (ByteArrayInputStream bais = new ByteArrayInputStream(iFlowModel.getBundledModel());
             ZipInputStream zipIn = new ZipInputStream(bais);
             ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ZipOutputStream zipOut = new ZipOutputStream(baos)) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();
                // This branch is checked first, so an entry matching oldResourceName is only
                // renamed and its bytes are copied as they are, even when it also ends with .iflw
                // or .mmap.
                if (sourceFileName.endsWith(oldResourceName)) {
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    // String.replace changes every occurrence of the old name in the path, not
                    // only the file name at its end.
                    zipOut.putNextEntry(new ZipEntry(sourceFileName.replace(oldResourceName, newResourceName)));
                    zipOut.write(entry);
                } else if (sourceFileName.endsWith(".iflw") || TrackedObjectType.SCRIPT.equals(resourceObjectType) && sourceFileName.endsWith(".mmap")) {
                    // The entry is decoded as UTF-8 text so substring replacement can run, then
                    // encoded back as UTF-8 bytes.
                    String bpmnModel = IOUtils.toString(zipIn, StandardCharsets.UTF_8);
                    if (TrackedObjectType.MAPPING.equals(resourceObjectType)) {   //mapping replace
                        bpmnModel = bpmnModel.replace(oldResourceNameWithoutExtension, newResourceNameWithoutExtension);
                    } else {
                        bpmnModel = bpmnModel.replace(oldResourceName, newResourceName);
                    }
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(bpmnModel.getBytes(StandardCharsets.UTF_8));
                } else {
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(entry);
                }
                zipIn.closeEntry();
                zipOut.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            zipOut.finish();
            iFlowModel.setBundledModel(baos.toByteArray());
        } catch (Exception ex) {
            log.error("Error occurred while replacing resource in the IFlow: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while replacing resource in the IFlow: " + ex.getMessage(), ex);
        }
    }

    /**
     * Copies the bundle and rewrites only the Require-Capability references in the manifest, using
     * the parameters' replacement list. Names, the .project file and the model are left alone. The
     * same IFlowModel is mutated and returned.
     */
    public static IFlowModel replaceResourcesInfoInManifestIfNeeds(IFlowModel iFlowModel, IFlowModelReplacementParameters iFlowModelReplacementParameters) {
        log.debug("#replaceResourcesInfoInManifest(IFlowModel iFlowModel, IFlowModelReplacementParameters iFlowModelReplacementParameters): {}, {}",
                iFlowModel, iFlowModelReplacementParameters);

        Assert.notNull(iFlowModel.getBundledModel(), "Bundled model must be not null!");
        try (ByteArrayInputStream bais = new ByteArrayInputStream(iFlowModel.getBundledModel());
             ZipInputStream zipIn = new ZipInputStream(bais);
             ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ZipOutputStream zipOut = new ZipOutputStream(baos)) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();
                if (sourceFileName.endsWith("MANIFEST.MF")) {
                    Manifest manifest = parseManifestFile(zipIn);
                    replaceResourcesInfoInManifest(manifest, iFlowModelReplacementParameters.getReferenceResourcesReplacementInfoList());
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    Java8ManifestWriter.write(manifest, zipOut);
                } else {
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(entry);
                }
                zipIn.closeEntry();
                zipOut.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            zipOut.finish();
            iFlowModel.setBundledModel(baos.toByteArray());
            return iFlowModel;
        } catch (Exception ex) {
            log.error("Error occurred while replacing resource references: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while replacing resource references: " + ex.getMessage(), ex);
        }
    }

    /**
     * Maps each message flow id to the endpoint that getUrlFromMessageFlow reads. Flows of other
     * types, or without the endpoint property, are left out. There is no try block here, so
     * exceptions from model creation reach the caller as thrown.
     */
    public static Map<String, String> parseMessageFlowIdToUrlMap(byte[] bpmnModelXml) {
        log.debug("#parseMessageFlowIdToUrlMap(byte[] bpmnModelXml)");
        IFlowBpmnModelInstance iflowBpmnModelInstance = IFlowBpmnModelInstance.create(bpmnModelXml);
        Map<String, String> messageFlowIdToUrlMap = new HashMap<>();

        iflowBpmnModelInstance.getMessageFlows().forEach(messageFlow -> {
            Optional<String> url = getUrlFromMessageFlow(messageFlow);
            url.ifPresent(value -> messageFlowIdToUrlMap.put(messageFlow.getId(), value));
        });
        return messageFlowIdToUrlMap;
    }

    /**
     * Returns the call activities whose subActivityType is GroovyScript, each with its script and
     * function name from the same property list. All properties are scanned before deciding, so
     * their order in the list does not matter.
     */
    public static List<GroovyCallActivity> getGroovyScriptCallActivityIds(byte[] bpmnModelXml) {
        log.debug("#getGroovyScriptCallActivityIds(byte[] bpmnModelXml)");
        IFlowBpmnModelInstance iflowBpmnModelInstance = IFlowBpmnModelInstance.create(bpmnModelXml);
        List<GroovyCallActivity> groovyScriptCallActivities = new ArrayList<>();

        for (CallActivity callActivity : iflowBpmnModelInstance.getModelInstance().getModelElementsByType(CallActivity.class)) {
            // processData is the function name kept when the activity has no non-blank
            // scriptFunction property.
            String callActivityId = null, scriptName = null, methodName = "processData";

            for (ModelElementInstance extensionPropertyElement : callActivity.getExtensionElements().getElements()) {
                String extensionPropertyKey = getExtensionPropertyKey(extensionPropertyElement);
                String extensionPropertyValue = getExtensionPropertyValue(extensionPropertyElement);

                if ("subActivityType".equals(extensionPropertyKey) && "GroovyScript".equals(extensionPropertyValue)) {
                    callActivityId = callActivity.getId();
                } else if ("script".equals(extensionPropertyKey)) {
                    // Keeps only the text before the first dot: process.groovy gives process, and
                    // a.b.groovy gives a.
                    scriptName = extensionPropertyValue.split("\\.")[0];
                } else if ("scriptFunction".equals(extensionPropertyKey) && StringUtils.isNotBlank(extensionPropertyValue)) {
                    methodName = extensionPropertyValue;
                }
            }

            // callActivityId stays null unless the subtype matched, so activities of other
            // subtypes are dropped even if they carry script properties.
            if (callActivityId != null) {
                groovyScriptCallActivities.add(new GroovyCallActivity(callActivityId, scriptName, methodName));
            }
        }

        return groovyScriptCallActivities;
    }

    /**
     * Runs the same scan as the Groovy variant but selects XSLTMapping activities. The mappingname
     * value is kept whole, without stripping any extension, and is null when the property is
     * absent.
     */
    public static List<XsltMappingCallActivity> getXsltMappingCallActivities(byte[] bpmnModelXml) {
        log.debug("#getXsltMappingCallActivities(byte[] bpmnModelXml)");
        IFlowBpmnModelInstance iflowBpmnModelInstance = IFlowBpmnModelInstance.create(bpmnModelXml);
        List<XsltMappingCallActivity> xsltMappingCallActivities = new ArrayList<>();

        for (CallActivity callActivity : iflowBpmnModelInstance.getModelInstance().getModelElementsByType(CallActivity.class)) {
            String callActivityId = null, xsltMappingName = null;

            for (ModelElementInstance extensionPropertyElement : callActivity.getExtensionElements().getElements()) {
                String extensionPropertyKey = getExtensionPropertyKey(extensionPropertyElement);
                String extensionPropertyValue = getExtensionPropertyValue(extensionPropertyElement);

                if ("subActivityType".equals(extensionPropertyKey) && "XSLTMapping".equals(extensionPropertyValue)) {
                    callActivityId = callActivity.getId();
                } else if ("mappingname".equals(extensionPropertyKey)) {
                    xsltMappingName = extensionPropertyValue;
                }
            }

            if (callActivityId != null) {
                xsltMappingCallActivities.add(new XsltMappingCallActivity(callActivityId, xsltMappingName));
            }
        }

        return xsltMappingCallActivities;
    }

    /**
     * A process counts as primary when it has no extension elements, or none of them is a
     * processType property with a value. getParameterByName passes over a processType key whose
     * value is missing.
     */
    private static boolean isPrimaryProcess(org.camunda.bpm.model.bpmn.instance.Process process) {
        return process.getExtensionElements() == null || getParameterByName(process.getExtensionElements(), "processType") == null;
    }

    /**
     * Records the steps that finish each end event. A message end event records its outgoing
     * message flow id, or its own id when it has none. Any other end event records the source of
     * each sequence flow that targets it. A list is created per end event even if it stays empty,
     * and repeated calls append to the same lists.
     */
    private static void collectFinishingModelStepIds(Collection<EndEvent> endEvents, Map<String, MessageFlow> sourceIdToMessageFlow, Collection<SequenceFlow> sequenceFlows, Map<String, List<String>> endEventIdToLastLoggedStepIds) {
        for (EndEvent endEvent : endEvents) {
            List<String> lastLoggedStepIds = endEventIdToLastLoggedStepIds.computeIfAbsent(endEvent.getId(), k -> new ArrayList<>());
            if (CollectionUtils.isNotEmpty(endEvent.getChildElementsByType(MessageEventDefinition.class))) {
                MessageFlow messageFlow = getMessageFlowBySourceRefId(endEvent.getId(), sourceIdToMessageFlow);
                if (messageFlow != null) {
                    lastLoggedStepIds.add(messageFlow.getId());
                } else {
                    lastLoggedStepIds.add(endEvent.getId());
                }
                continue;
            }
            for (SequenceFlow sequenceFlow : sequenceFlows) {
                // Exclusive gateway sources are not recorded, so an end event reached only from
                // gateways ends up with an empty list.
                if (endEvent.getId().equals(sequenceFlow.getTarget().getId()) && !(sequenceFlow.getSource() instanceof ExclusiveGateway)) {
                    lastLoggedStepIds.add(sequenceFlow.getSource().getId());
                }
            }
        }
    }

    /**
     * Deletes entries through the iterator, which is the permitted way to remove from a map during
     * iteration. End events with no start event in a process of the model are kept. The surviving
     * lists are concatenated in HashMap iteration order.
     */
    private static List<String> filterFinishingStepIds(IFlowBpmnModelInstance iflowBpmnModelInstance, IFlowModelParsingData iFlowModelParsingData, Map<String, List<String>> endEventIdToLastLoggedStepIds) {
        List<String> finishingStepIds = new ArrayList<>();
        for (Iterator<Map.Entry<String, List<String>>> iterator = endEventIdToLastLoggedStepIds.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, List<String>> entry = iterator.next();
            String endEventId = entry.getKey();
            Map<String, String> endEventIdToStartEventId = getEndEventIdToStartEventIdMap(iflowBpmnModelInstance.getModelInstance());
            String startEventId = endEventIdToStartEventId.get(endEventId);
            if (startEventId == null) {
                continue;
            }
            SenderMetadata senderMetadata = iFlowModelParsingData.getStartEventIdToSenderMetadataMap().get(startEventId);
            // Removal depends only on the hasLink flag set by defineIfCorrelationIdNeedsToBeUsed.
            // With one sender or none that method returns early, so nothing is removed.
            if (senderMetadata != null && senderMetadata.isHasLinkToAnotherProcessInTheIFlow()) {
                iterator.remove();
            }
        }
        for (Collection<String> finishingStepIdsForEndEvent : endEventIdToLastLoggedStepIds.values()) {
            finishingStepIds.addAll(finishingStepIdsForEndEvent);
        }
        return finishingStepIds;
    }

    /**
     * Returns the source url unchanged when url changes are off. Otherwise the url is mapped
     * through the parameter mapping rules: with the target landscape item when
     * doUseSystemDescriptionToCreateNewUrl is set, and with null as the second argument when it is
     * not.
     */
    static String createNewUrl(IFlowModelReplacementParameters iFlowModelReplacementParameters, String sourceUrl) {
        if (!iFlowModelReplacementParameters.isNeedToChangeUrls()) {
            return sourceUrl;
        }
        if (iFlowModelReplacementParameters.doUseSystemDescriptionToCreateNewUrl) {
            return iFlowModelReplacementParameters.getCommonObjectNameMappingRules().getTargetUrlPathUsingLandscapeItem(sourceUrl, iFlowModelReplacementParameters.getTargetLandscapeItem());
        }
        return iFlowModelReplacementParameters.getCommonObjectNameMappingRules().getTargetUrlPath(sourceUrl, null);
    }

    /**
     * Queue-name counterpart of createNewUrl, with the same switch between landscape-based and
     * plain mapping rules.
     */
    static String createNewQueueName(IFlowModelReplacementParameters iFlowModelReplacementParameters, String queueName) {
        if (!iFlowModelReplacementParameters.isNeedToChangeUrls()) {
            return queueName;
        }
        if (iFlowModelReplacementParameters.doUseSystemDescriptionToCreateNewUrl) {
            return iFlowModelReplacementParameters.getCommonObjectNameMappingRules().getTargetQueueNameUsingLandscapeItem(queueName, iFlowModelReplacementParameters.getTargetLandscapeItem());
        }
        return iFlowModelReplacementParameters.getCommonObjectNameMappingRules().getTargetQueueName(queueName);
    }

    /**
     * Overload whose new value comes from defineNewParameterValue. That is the mapped source url
     * recorded for this message flow when url changes are on, or the property's current value when
     * they are off.
     */
    private static void replacePropertyResponsibleForUrl(IFlowModelReplacementParameters iFlowModelReplacementParameters,
                                                         IFlowBpmnModelInstance iflowBpmnModelInstance,
                                                         MessageFlow messageFlow,
                                                         String propertyNameToReplace) {
        replacePropertyResponsibleForUrl(
                iflowBpmnModelInstance,
                messageFlow,
                propertyNameToReplace,
                modelElementInstance -> defineNewParameterValue(
                        iFlowModelReplacementParameters,
                        messageFlow,
                        modelElementInstance,
                        sourceValue -> createNewUrl(iFlowModelReplacementParameters, sourceValue)
                )
        );
    }

    /**
     * Overload for a replacement value already computed by the caller. The element handed to the
     * fetcher is ignored.
     */
    private static void replacePropertyResponsibleForUrl(IFlowBpmnModelInstance iflowBpmnModelInstance,
                                                         MessageFlow messageFlow,
                                                         String propertyNameToReplace,
                                                         String newUrl) {
        replacePropertyResponsibleForUrl(
                iflowBpmnModelInstance,
                messageFlow,
                propertyNameToReplace,
                modelElementInstance -> newUrl
        );
    }

    /**
     * Rewrites one property, then turns ClientCertificate sender authentication into RoleBased and
     * drops clientCertificates. The name map is built once before the update. The authentication
     * elements it holds are still the ones attached to the flow, because only the named property
     * was swapped, unless that property is senderAuthType itself.
     */
    private static void replacePropertyResponsibleForUrl(IFlowBpmnModelInstance iflowBpmnModelInstance,
                                                         MessageFlow messageFlow,
                                                         String propertyNameToReplace,
                                                         Function<ModelElementInstance, String> newValueFetcher) {
        Map<String, ModelElementInstance> propertyNameToModelInstanceMap = getPropertyNameToModelElementInstanceMap(messageFlow);
        updatePropertyValue(
                iflowBpmnModelInstance,
                messageFlow,
                propertyNameToReplace,
                newValueFetcher,
                propertyNameToModelInstanceMap
        );

        ModelElementInstance senderAuthTypeProperty = propertyNameToModelInstanceMap.get("senderAuthType");
        if (senderAuthTypeProperty != null) {
            String senderAuthTypeValue = getExtensionPropertyValue(senderAuthTypeProperty);
            // Only the exact value ClientCertificate triggers the switch. The new senderAuthType
            // is appended at the end of the property list, not placed where the old one was.
            if ("ClientCertificate".equals(senderAuthTypeValue)) {
                messageFlow.getExtensionElements().removeChildElement(senderAuthTypeProperty);
                addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "senderAuthType", "RoleBased");

                ModelElementInstance clientCertificatesProperty = propertyNameToModelInstanceMap.get("clientCertificates");
                if (clientCertificatesProperty != null) {
                    messageFlow.getExtensionElements().removeChildElement(clientCertificatesProperty);
                }
            }
        }
    }

    /**
     * Delegates to the url variant, not to the queue core below, so the client-certificate
     * handling also applies on this path. The new queue name comes from createNewQueueName.
     */
    private static void replacePropertyResponsibleForQueueName(IFlowModelReplacementParameters iFlowModelReplacementParameters,
                                                              IFlowBpmnModelInstance iflowBpmnModelInstance,
                                                              MessageFlow messageFlow,
                                                              String propertyNameToReplace) {
        replacePropertyResponsibleForUrl(
                iflowBpmnModelInstance,
                messageFlow,
                propertyNameToReplace,
                modelElementInstance -> defineNewParameterValue(
                        iFlowModelReplacementParameters,
                        messageFlow,
                        modelElementInstance,
                        sourceValue -> createNewQueueName(iFlowModelReplacementParameters, sourceValue)
                )
        );
    }

    /**
     * This fixed-value overload reaches the queue core below, which changes only the named
     * property and leaves authentication properties as they are.
     */
    private static void replacePropertyResponsibleForQueueName(IFlowBpmnModelInstance iflowBpmnModelInstance,
                                                              MessageFlow messageFlow,
                                                              String propertyNameToReplace,
                                                              String newQueueName) {
        replacePropertyResponsibleForQueueName(
                iflowBpmnModelInstance,
                messageFlow,
                propertyNameToReplace,
                modelElementInstance -> newQueueName
        );
    }

    /**
     * Unlike the url core, this changes only the named property. senderAuthType and
     * clientCertificates stay as they were.
     */
    private static void replacePropertyResponsibleForQueueName(IFlowBpmnModelInstance iflowBpmnModelInstance,
                                                              MessageFlow messageFlow,
                                                              String propertyNameToReplace,
                                                              Function<ModelElementInstance, String> newValueFetcher) {
        Map<String, ModelElementInstance> propertyNameToModelInstanceMap = getPropertyNameToModelElementInstanceMap(messageFlow);
        updatePropertyValue(
                iflowBpmnModelInstance,
                messageFlow,
                propertyNameToReplace,
                newValueFetcher,
                propertyNameToModelInstanceMap
        );
    }

    /**
     * Keys come from the first child element of each property. Properties without children are
     * left out, and when a key repeats, the element listed last wins.
     */
    private static Map<String, ModelElementInstance> getPropertyNameToModelElementInstanceMap(MessageFlow messageFlow) {
        Map<String, ModelElementInstance> propertyNameToModelElementInstanceMap = new HashMap<>();
        for (ModelElementInstance modelElementInstance : messageFlow.getExtensionElements().getElements()) {
            String extensionPropertyKey = getExtensionPropertyKey(modelElementInstance);
            if (extensionPropertyKey != null) {
                propertyNameToModelElementInstanceMap.put(extensionPropertyKey, modelElementInstance);
            }
        }
        return propertyNameToModelElementInstanceMap;
    }

    /**
     * Throws ApplicationModelException when the property does not exist, so a flow without its
     * address or queue property stops the whole rewrite. The new value is computed before the old
     * element is removed, because the fetcher may still read it.
     */
    private static void updatePropertyValue(IFlowBpmnModelInstance iflowBpmnModelInstance,
                                            MessageFlow messageFlow,
                                            String propertyNameToReplace,
                                            Function<ModelElementInstance, String> newValueFetcher,
                                            Map<String, ModelElementInstance> propertyNameToModelInstanceMap) {
        ModelElementInstance propertyToReplace = propertyNameToModelInstanceMap.get(propertyNameToReplace);
        if (propertyToReplace == null) {
            throw new ApplicationModelException(String.format("Cannot find property with name %s", propertyNameToReplace));
        }
        String newValue = newValueFetcher.apply(propertyToReplace);

        messageFlow.getExtensionElements().removeChildElement(propertyToReplace);
        // The replacement is appended, so the property moves to the end of the list and the
        // original property order is lost.
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), propertyNameToReplace, newValue);
    }

    /**
     * When url changes are on, the value is looked up in messageFlowIdToSourceUrlMap by flow id,
     * not read from the element. A flow missing from that map throws here. When url changes are
     * off, the element's current value is returned, so the property is rewritten with its own
     * value.
     */
    private static String defineNewParameterValue(IFlowModelReplacementParameters iFlowModelReplacementParameters,
                                                  MessageFlow messageFlow,
                                                  ModelElementInstance modelElementInstance,
                                                  Function<String, String> createNewParameterFunction) {
        String newValue;
        if (iFlowModelReplacementParameters.isNeedToChangeUrls()) {
            String sourceValue = iFlowModelReplacementParameters.getMessageFlowIdToSourceUrlMap().get(messageFlow.getId());
            if (sourceValue == null) {
                throw new ApplicationModelException(String.format("Source iFlow doesn't contain message flow with id %s", messageFlow.getId()));
            }
            newValue = createNewParameterFunction.apply(sourceValue);
        } else {
            newValue = getExtensionPropertyValue(modelElementInstance);
        }
        return newValue;
    }

    /**
     * Rewrites one BPMN model for a copy of the flow and returns the new XML, or the input bytes
     * when no branch may have edited it. The steps depend on their order. Start events fill the
     * address, queue and old-to-new maps, and the outbound loop and correlation linking read those
     * maps afterwards.
     */
    private static byte[] changeUrls(IFlowModel iFlowModel, byte[] bpmnModelXml, IFlowModelReplacementParameters iFlowModelReplacementParameters) throws Exception {
        IFlowBpmnModelInstance iflowBpmnModelInstance = IFlowBpmnModelInstance.create(bpmnModelXml);

        // Every process is processed here, including those that parseIFlow filters out with
        // isPrimaryProcess.
        List<org.camunda.bpm.model.bpmn.instance.Process> integrationProcesses = (List<org.camunda.bpm.model.bpmn.instance.Process>) iflowBpmnModelInstance.getModelInstance().getModelElementsByType(org.camunda.bpm.model.bpmn.instance.Process.class);
        Assert.notEmpty(integrationProcesses, "No primary integration processes found in the iflow " + iFlowModelReplacementParameters.getOldTechnicalName());

        // Seeded with the model's initial sender metadata keyed by start event id, so link flags
        // from an earlier parse decide how each start event is rewritten.
        IFlowModelParsingData iFlowModelParsingData = new IFlowModelParsingData(iFlowModel);
        // Set whenever a branch may edit the model. A message start event sets it even when
        // processMessageEvent then finds no flow, which still causes re-serialization.
        boolean urlOrQueueNameWasChanged = false;
        // message start events
        for (org.camunda.bpm.model.bpmn.instance.Process integrationProcess : integrationProcesses) {
            // Every process must have at least one start event, otherwise Assert.notEmpty stops
            // the rewrite, which the zip caller wraps as ApplicationModelException.
            List<StartEvent> startEvents = (List<StartEvent>) integrationProcess.getChildElementsByType(StartEvent.class);
            Assert.notEmpty(startEvents, "Start event is not found!");
            for (StartEvent startEvent : startEvents) {
                if (CollectionUtils.isEmpty(startEvent.getChildElementsByType(MessageEventDefinition.class))) {
                    continue;
                }
                urlOrQueueNameWasChanged = true;
                processMessageEvent(iFlowModelReplacementParameters, iflowBpmnModelInstance, startEvent, iFlowModelParsingData);
            }
        }

        // timer events
        for (org.camunda.bpm.model.bpmn.instance.Process integrationProcess : integrationProcesses) {

            // Timers are handled in a second pass after all message start events. By then the
            // participants claimed by message flows are recorded, and processTimerEvent avoids
            // reusing them.
            List<StartEvent> startEvents = (List<StartEvent>) integrationProcess.getChildElementsByType(StartEvent.class);
            Assert.notEmpty(startEvents, "Start event is not found!");
            for (StartEvent startEvent : startEvents) {
                if (CollectionUtils.isEmpty(startEvent.getChildElementsByType(TimerEventDefinition.class))) {
                    continue;
                }
                if (iFlowModelReplacementParameters.isNeedToReplaceSenderAndReceivers()) {
                    urlOrQueueNameWasChanged = true;
                    processTimerEvent(iFlowModelReplacementParameters, iflowBpmnModelInstance, startEvent, iFlowModelParsingData);
                } else {
                    // Without sender replacement the timer stays as it is. It is only recorded as
                    // a NotStandard sender under the new technical name, so it still appears in
                    // the sender list written at the end.
                    SenderMetadata senderMetadata = buildSenderMetadata(iFlowModelReplacementParameters.getNewTechnicalName(), startEvent.getId(), new HashMap<>(), startEvent.getName());
                    senderMetadata.setComponentType("NotStandard");
                    senderMetadata.setInitialComponentType("NotStandard");
                    iFlowModelParsingData.getStartEventIdToSenderMetadataMap().put(startEvent.getId(), senderMetadata);
                }
            }
        }

        // Receivers and service tasks are redirected to the mock HTTP receiver only when senders
        // are replaced and the run uses mock data.
        if (iFlowModelReplacementParameters.isNeedToReplaceSenderAndReceivers() && SourceOfDataForTestCaseRunning.RUN_WITH_MOCK_DATA.equals(iFlowModelReplacementParameters.getSourceOfDataForTestCaseRunning())) {

            // Built once before the loop. Each end event resolves to a start event of its own
            // process: the last one iterated when the process has several.
            Map<String, String> endEventIdToStartEventId = getEndEventIdToStartEventIdMap(iflowBpmnModelInstance.getModelInstance());
            for (EndEvent endEvent : iflowBpmnModelInstance.getModelInstance().getModelElementsByType(EndEvent.class)) {

                MessageFlow messageFlow = getMessageFlowBySourceRefId(endEvent.getId(), iflowBpmnModelInstance.getSourceIdToMessageFlow());
                if (messageFlow == null) {
                    continue;
                }

                boolean hasLinkToAnotherProcessInTheIFlow = false;
                // The initial metadata, not the metadata just rebuilt, decides whether this end
                // event feeds another process. An end event whose process has no start event
                // counts as unlinked.
                String startEventId = endEventIdToStartEventId.get(endEvent.getId());
                if (startEventId != null) {
                    SenderMetadata initialSenderMetadata = iFlowModelParsingData.getStartEventIdToInitialSenderMetadataList().get(startEventId);
                    hasLinkToAnotherProcessInTheIFlow = initialSenderMetadata != null && initialSenderMetadata.isHasLinkToAnotherProcessInTheIFlow();
                }

                log.debug("endEventId = {}, startEventId = {}, hasLinkToAnotherProcessInTheIFlow = {}", endEvent.getId(), startEventId, hasLinkToAnotherProcessInTheIFlow);
                // Unlinked end events get their flow replaced by an HTTP receiver whose address is
                // the model's connector url followed by the message flow id. Linked ones keep
                // their original adapter.
                if (!hasLinkToAnotherProcessInTheIFlow) {
                    setHttpsReceiverExtensionElements(iflowBpmnModelInstance, messageFlow, iFlowModel);
                }
            }

            handleServiceTasksForMockedIFlow(iFlowModel, iflowBpmnModelInstance);
        }

        // outbound message flow
        for (MessageFlow messageFlow : iflowBpmnModelInstance.getMessageFlows()) {
            Map<String, String> extensionPropertiesMap = getExtensionPropertiesMap(messageFlow);
            String componentType = extensionPropertiesMap.get("ComponentType");
            String direction = extensionPropertiesMap.get("direction");

            // Only outbound ProcessDirect and JMS flows are handled. A target already indexed to a
            // start event of this model is left for correlation linking; any other target is
            // remapped through the parameters.
            if ("Receiver".equals(direction) && ("ProcessDirect".equals(componentType) || "JMS".equals(componentType))) {
                if ("ProcessDirect".equals(componentType)) {
                    // The lookup uses the flow's current address. Start events rewritten earlier
                    // were indexed under their old address, so an outbound flow that still names
                    // it finds its internal partner.
                    String url = extensionPropertiesMap.get("address");
                    SenderMetadata linkedSenderMetadata = iFlowModelParsingData.getProcessDirectUrlToSenderMetadataMap().get(url);

                    if (linkedSenderMetadata == null) {
                        urlOrQueueNameWasChanged = true;

                        // New properties need the key and value child types registered on the
                        // property element type. The call adds them only once.
                        initializePropertyElementType(iflowBpmnModelInstance);
                        replacePropertyResponsibleForUrl(iFlowModelReplacementParameters, iflowBpmnModelInstance, messageFlow, "address");
                    }
                } else {
                    // JMS is matched on the outbound queue property, which processMessageEvent
                    // indexes under the old inbound queue name of the start event.
                    String queueName = extensionPropertiesMap.get("QueueName_outbound");
                    SenderMetadata linkedSenderMetadata = iFlowModelParsingData.getQueueNameToSenderMetadataMap().get(queueName);

                    if (linkedSenderMetadata == null) {
                        urlOrQueueNameWasChanged = true;

                        initializePropertyElementType(iflowBpmnModelInstance);
                        replacePropertyResponsibleForQueueName(iFlowModelReplacementParameters, iflowBpmnModelInstance, messageFlow, "QueueName_outbound");
                    }
                }
            }
        }

        // Runs last so it sees the final address and queue maps. It points internal outbound flows
        // at the new endpoints recorded in oldUrlToNewUrl.
        defineIfCorrelationIdNeedsToBeUsed(iflowBpmnModelInstance, iFlowModelParsingData);
        // Overwrites the model's sender list with the senders built during this rewrite,
        // NotStandard timers included.
        iFlowModel.setSenderMetadataList(new ArrayList<>(iFlowModelParsingData.getStartEventIdToSenderMetadataMap().values()));
        if (urlOrQueueNameWasChanged) {
            // Serialization happens only when an edit may have occurred, so an untouched model
            // keeps its exact original bytes.
            return iflowBpmnModelInstance.validateAndSerializeModel();
        }
        return bpmnModelXml;
    }

    /**
     * Rewrites the sender adapter of one message start event and records its new metadata. With
     * sender replacement on, the flow gets a generated test endpoint. With only url changes on,
     * simple types are remapped through the mapping rules. Old ProcessDirect addresses and JMS
     * queues are indexed for the outbound and correlation steps.
     */
    private static void processMessageEvent(IFlowModelReplacementParameters iFlowModelReplacementParameters, IFlowBpmnModelInstance iflowBpmnModelInstance, StartEvent startEvent, IFlowModelParsingData iFlowModelParsingData) {
        MessageFlow messageFlow = getMessageFlowByTargetRefId(startEvent.getId(), iflowBpmnModelInstance.getTargetIdToMessageFlow());
        if (messageFlow == null) {
            log.debug("Couldn't find message flow for iflow {} and start event {}", iFlowModelReplacementParameters.getNewTechnicalName(), startEvent.getId());
            return;
        }

        List<String> idsRelatedToProcess = getIdsRelatedToProcess(startEvent, iflowBpmnModelInstance.getSourceIdToMessageFlow());

        initializePropertyElementType(iflowBpmnModelInstance);
        // The original type is read before any rewrite. After makeHttpsMessageFlow replaces the
        // property list, the type would read HTTPS.
        String initialComponentType = getParameterByName(messageFlow.getExtensionElements(), "ComponentType");
        SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning = iFlowModelReplacementParameters.getSourceOfDataForTestCaseRunning();
        String oldProcessDirectUrl = null;
        String oldQueueName = null;
        if (iFlowModelReplacementParameters.isNeedToReplaceSenderAndReceivers()) {
            SenderMetadata initialSenderMetadata = iFlowModelParsingData.getStartEventIdToInitialSenderMetadataList().get(startEvent.getId());
            // For ProcessDirect, SOAP, IDOC and JMS, a start event reached from another process of
            // this flow is never converted to HTTPS, even in mock runs. It keeps its adapter and
            // only gets a new endpoint.
            boolean linkedByAnotherProcessInTheIFlow = initialSenderMetadata != null && initialSenderMetadata.isLinkedByAnotherProcessInTheIFlow();
            // The test url is built from the old technical name and the message flow id, so each
            // start event gets its own endpoint.
            String newUrl = CpiIntegrationConstants.buildIrtTestObjectUrl(iFlowModelReplacementParameters.getOldTechnicalName() + "/" + messageFlow.getId(), sourceOfDataForTestCaseRunning);
            log.debug("startEvent = {}, linkedByAnotherProcessInTheIFlow = {}, newUrl = {}", startEvent.getId(), linkedByAnotherProcessInTheIFlow, newUrl);

            if (isComponentTypeSimple(initialComponentType)) {
                switch (initialComponentType) {
                    case "HTTPS":
                        // Carries a trailing wildcard of the original HTTPS path over to the new
                        // url. In mock runs the whole adapter is then rebuilt as HTTPS; otherwise
                        // only urlPath changes.
                        newUrl = addStarSignToUrlIfNecessary(initialSenderMetadata, newUrl);
                        if (SourceOfDataForTestCaseRunning.RUN_WITH_MOCK_DATA.equals(sourceOfDataForTestCaseRunning)) {
                            makeHttpsMessageFlow(newUrl, iflowBpmnModelInstance, messageFlow);
                        } else {
                            replacePropertyResponsibleForUrl(iflowBpmnModelInstance, messageFlow, "urlPath", newUrl);
                        }
                        break;
                    case "ProcessDirect":
                        if (!linkedByAnotherProcessInTheIFlow && SourceOfDataForTestCaseRunning.RUN_WITH_MOCK_DATA.equals(sourceOfDataForTestCaseRunning)) {
                            makeHttpsMessageFlow(newUrl, iflowBpmnModelInstance, messageFlow);
                        } else {
                            // The old and new addresses are paired so that
                            // defineIfCorrelationIdNeedsToBeUsed can point internal callers at the
                            // new address. The new value is read back from the model after the
                            // replacement.
                            oldProcessDirectUrl = getParameterByName(messageFlow.getExtensionElements(), "address");
                            replacePropertyResponsibleForUrl(iflowBpmnModelInstance, messageFlow, "address", newUrl);
                            String newProcessDirectUrl = getParameterByName(messageFlow.getExtensionElements(), "address");
                            iFlowModelParsingData.getOldUrlToNewUrl().put(oldProcessDirectUrl, newProcessDirectUrl);
                        }
                        break;
                    case "SOAP":
                    case "IDOC":
                        if (!linkedByAnotherProcessInTheIFlow && SourceOfDataForTestCaseRunning.RUN_WITH_MOCK_DATA.equals(sourceOfDataForTestCaseRunning)) {
                            makeHttpsMessageFlow(newUrl, iflowBpmnModelInstance, messageFlow);
                        } else {
                            replacePropertyResponsibleForUrl(iflowBpmnModelInstance, messageFlow, "address", newUrl);
                        }
                        break;
                    case "JMS":
                        if (!linkedByAnotherProcessInTheIFlow && SourceOfDataForTestCaseRunning.RUN_WITH_MOCK_DATA.equals(sourceOfDataForTestCaseRunning)) {
                            makeHttpsMessageFlow(newUrl, iflowBpmnModelInstance, messageFlow);
                        } else {
                            oldQueueName = getParameterByName(messageFlow.getExtensionElements(), "QueueName_inbound");
                            // Unlike the other types, JMS derives its new queue name from the old
                            // queue name, not from newUrl.
                            String newQueueName = CpiIntegrationConstants.buildIrtTestQueueName(oldQueueName, sourceOfDataForTestCaseRunning);
                            replacePropertyResponsibleForQueueName(iflowBpmnModelInstance, messageFlow, "QueueName_inbound", newQueueName);
                            iFlowModelParsingData.getOldUrlToNewUrl().put(oldQueueName, newQueueName);
                        }
                        break;
                }
            } else {
                // Any type outside the simple list, null included, is rebuilt as an HTTPS sender
                // whenever sender replacement is on.
                makeHttpsMessageFlow(newUrl, iflowBpmnModelInstance, messageFlow);
            }
        } else if (iFlowModelReplacementParameters.isNeedToChangeUrls() && isComponentTypeSimple(initialComponentType)) {
            switch (initialComponentType) {
                case "HTTPS":
                    replacePropertyResponsibleForUrl(iFlowModelReplacementParameters, iflowBpmnModelInstance, messageFlow, "urlPath");
                    break;
                case "ProcessDirect":
                    oldProcessDirectUrl = getParameterByName(messageFlow.getExtensionElements(), "address");
                    replacePropertyResponsibleForUrl(iFlowModelReplacementParameters, iflowBpmnModelInstance, messageFlow, "address");
                    String newProcessDirectUrl = getParameterByName(messageFlow.getExtensionElements(), "address");
                    iFlowModelParsingData.getOldUrlToNewUrl().put(oldProcessDirectUrl, newProcessDirectUrl);
                    break;
                case "SOAP":
                case "IDOC":
                    replacePropertyResponsibleForUrl(iFlowModelReplacementParameters, iflowBpmnModelInstance, messageFlow, "address");
                    break;
                case "JMS":
                    oldQueueName = getParameterByName(messageFlow.getExtensionElements(), "QueueName_inbound");
                    replacePropertyResponsibleForQueueName(iFlowModelReplacementParameters, iflowBpmnModelInstance, messageFlow, "QueueName_inbound");
                    String newQueueName = getParameterByName(messageFlow.getExtensionElements(), "QueueName_inbound");
                    iFlowModelParsingData.getOldUrlToNewUrl().put(oldQueueName, newQueueName);
                    break;
                default:
                    break;
            }
        }

        // Built from the properties after the rewrite, so url and component type describe the new
        // endpoint, while initialComponentType keeps the original type. The name is the message
        // flow name, whereas parseIFlow uses the participant name.
        SenderMetadata senderMetadata = buildSenderMetadata(
                CpiIntegrationConstants.buildIrtTestObjectName(
                        iFlowModelReplacementParameters.getOldTechnicalName(),
                        sourceOfDataForTestCaseRunning
                ),
                startEvent.getId(),
                getExtensionPropertiesMap(messageFlow),
                messageFlow.getName()
        );
        senderMetadata.setInitialComponentType(initialComponentType);
        senderMetadata.getIdsRelatedToThisProcess().addAll(idsRelatedToProcess);
        senderMetadata.getIdsRelatedToThisProcess().add(messageFlow.getId());
        iFlowModelParsingData.getStartEventIdToSenderMetadataMap().put(startEvent.getId(), senderMetadata);

        // Indexed under the old address or queue, so outbound flows that still hold the old value
        // match this sender in changeUrls.
        if (oldProcessDirectUrl != null) {
            iFlowModelParsingData.getProcessDirectUrlToSenderMetadataMap().put(oldProcessDirectUrl, senderMetadata);
        }
        if (oldQueueName != null) {
            iFlowModelParsingData.getQueueNameToSenderMetadataMap().put(oldQueueName, senderMetadata);
        }
        // Marks this source participant as taken so that processTimerEvent does not reuse it for a
        // timer.
        iFlowModelParsingData.getParticipantIdsRelatedToMessageIflows().add(messageFlow.getSource().getId());
    }

    private static String addStarSignToUrlIfNecessary(SenderMetadata initialSenderMetadata, String newUrl) {
        if (initialSenderMetadata == null || initialSenderMetadata.getUrl() == null) {
            return newUrl;
        }
        if (initialSenderMetadata.getUrl().endsWith("/*")) {
            newUrl = String.format("%s/*", newUrl);
        } else if (initialSenderMetadata.getUrl().endsWith("*")) {
            newUrl = String.format("%s*", newUrl);
        }
        return newUrl;
    }


    /**
     * Turns a timer start event into a message start event fed by a new HTTPS message flow. It
     * swaps the event definition and then reuses a free EndpointSender participant or creates one
     * with a shape. Last it adds the flow, its diagram edge and the sender metadata. Only the
     * first diagram plane and the first collaboration are used.
     */
    private static void processTimerEvent(IFlowModelReplacementParameters iFlowModelReplacementParameters, IFlowBpmnModelInstance iflowBpmnModelInstance, StartEvent startEvent, IFlowModelParsingData iFlowModelParsingData) {
        BpmnModelInstance modelInstance = iflowBpmnModelInstance.getModelInstance();
        // get(0) throws when the model has no diagram or no collaboration, so the conversion needs
        // both.
        BpmnPlane mainBpmnPlane = ((List<BpmnDiagram>) modelInstance.getModelElementsByType(BpmnDiagram.class)).get(0).getBpmnPlane();
        Collaboration mainBpmnCollaboration = ((List<Collaboration>) modelInstance.getModelElementsByType(Collaboration.class)).get(0);

        startEvent.setName("Start");
        for (TimerEventDefinition timerEventDefinition : startEvent.getChildElementsByType(TimerEventDefinition.class)) {
            startEvent.removeChildElement(timerEventDefinition);
        }
        // The timer definitions are removed and one message definition added, so later passes and
        // parses see a message start event.
        startEvent.addChildElement(modelInstance.newInstance(MessageEventDefinition.class));
        // The event's whole property list is replaced by the message-start properties, dropping
        // any timer settings.
        setMessageStartEventExtensionElements(iflowBpmnModelInstance, startEvent);

        BpmnShape startEventShape = null;
        for (BpmnShape bpmnShape : mainBpmnPlane.getChildElementsByType(BpmnShape.class)) {
            if (bpmnShape.getBpmnElement().getId().equals(startEvent.getId())) {
                startEventShape = bpmnShape;
                break;
            }
        }

        if (startEventShape == null) {
            throw new ApplicationModelException("Start Event shape wasn't found. IFlow: " + iFlowModelReplacementParameters.getOldTechnicalName());
        }

        Participant endpointSender = null;
        boolean endpointSenderAlreadyExists = false;
        for (Participant participant : modelInstance.getModelElementsByType(Participant.class)) {
            // A participant is reused when its type attribute is EndpointSender and no message
            // start event has claimed it.
            if (participant.getAttributeValueNs("http:///com.sap.ifl.model/Ifl.xsd", "type").equals("EndpointSender")
                    && !iFlowModelParsingData.getParticipantIdsRelatedToMessageIflows().contains(participant.getId())) {
                endpointSender = participant;
                endpointSenderAlreadyExists = true;
                break;
            }
        }

        BpmnShape senderEndpointShape = null;
        if (endpointSenderAlreadyExists) {
            for (BpmnShape bpmnShape : mainBpmnPlane.getChildElementsByType(BpmnShape.class)) {
                if (bpmnShape.getBpmnElement().getId().equals(endpointSender.getId())) {
                    senderEndpointShape = bpmnShape;
                    break;
                }
            }
        } else {
            endpointSender = modelInstance.newInstance(Participant.class);
            endpointSender.setName("Sender");
            endpointSender.setAttributeValueNs("http:///com.sap.ifl.model/Ifl.xsd", "type", "EndpointSender");
            setSenderParticipantExtensionElements(iflowBpmnModelInstance, endpointSender);
            // The participant is added to the collaboration so it is serialized with the model. A
            // shape with fixed bounds is placed on the main plane for it.
            mainBpmnCollaboration.getParticipants().add(endpointSender);

            senderEndpointShape = modelInstance.newInstance(BpmnShape.class);
            senderEndpointShape.setBpmnElement(endpointSender);
            if (senderEndpointShape.getBounds() == null)
                senderEndpointShape.setBounds(modelInstance.newInstance(Bounds.class));

            // Fixed size and position. setWaypoints later starts the edge at the middle of this
            // shape's right side.
            senderEndpointShape.getBounds().setHeight(140);
            senderEndpointShape.getBounds().setWidth(100);
            senderEndpointShape.getBounds().setX(40);
            senderEndpointShape.getBounds().setY(100);

            mainBpmnPlane.addChildElement(senderEndpointShape);
        }

        // Reached when a reused participant has no shape on the main plane.
        if (senderEndpointShape == null) {
            throw new ApplicationModelException("Sender Endpoint shape wasn't found. IFlow: " + iFlowModelReplacementParameters.getOldTechnicalName());
        }

        MessageFlow senderMessageFlow = (MessageFlow) modelInstance.newInstance(modelInstance.getModel().getTypeForName("http://www.omg.org/spec/BPMN/20100524/MODEL", "messageFlow"));
        // The new id is one above the largest trailing number among all message flow ids, with 1
        // as the floor. MessageFlow_3 and MessageFlow_12 give MessageFlow_13, and a model without
        // flows gives MessageFlow_2.
        int maxMessageFlowId = 1;
        for (MessageFlow mFlow : iflowBpmnModelInstance.getMessageFlows()) {
            // The greedy regex keeps the digits after the last underscore; MessageFlow_12 becomes
            // 12. An id that does not end in an underscore and digits fails parseInt and aborts
            // the rewrite.
            int mFlowIdNumber = Integer.parseInt(mFlow.getId().replaceAll(".*_(\\d*)", "$1"));
            if (mFlowIdNumber > maxMessageFlowId) {
                maxMessageFlowId = mFlowIdNumber;
            }
        }

        // The new message flow comes from a participant, not from a flow element, so it is not
        // among these ids and is added explicitly below.
        List<String> idsRelatedToProcess = getIdsRelatedToProcess(startEvent, iflowBpmnModelInstance.getSourceIdToMessageFlow());

        senderMessageFlow.setId("MessageFlow_" + (maxMessageFlowId + 1));
        senderMessageFlow.setName("HTTPS");
        senderMessageFlow.setSource(endpointSender);
        senderMessageFlow.setTarget(startEvent);

        // The url includes the new flow's id, so the id must be set before this line.
        String urlPath = CpiIntegrationConstants.buildIrtTestObjectUrl(iFlowModelReplacementParameters.getOldTechnicalName() + "/" + senderMessageFlow.getId(), iFlowModelReplacementParameters.getSourceOfDataForTestCaseRunning());
        setHttpsAdapterExtensionElements(iflowBpmnModelInstance, senderMessageFlow, urlPath);

        // The name given here is the sender participant's id, not a display name.
        SenderMetadata senderMetadata = buildSenderMetadata(
                CpiIntegrationConstants.buildIrtTestObjectName(
                        iFlowModelReplacementParameters.getOldTechnicalName(),
                        iFlowModelReplacementParameters.getSourceOfDataForTestCaseRunning()),
                startEvent.getId(),
                getExtensionPropertiesMap(senderMessageFlow),
                senderMessageFlow.getSource().getId()
        );
        // Recorded as Timer, while the component type read from the new properties is HTTPS.
        senderMetadata.setInitialComponentType("Timer");
        senderMetadata.getIdsRelatedToThisProcess().addAll(idsRelatedToProcess);
        senderMetadata.getIdsRelatedToThisProcess().add(senderMessageFlow.getId());
        iFlowModelParsingData.getStartEventIdToSenderMetadataMap().put(startEvent.getId(), senderMetadata);

        // The flow joins the collaboration here. The diagram edge below connects the two shapes
        // found or created above.
        mainBpmnCollaboration.getMessageFlows().add(senderMessageFlow);

        BpmnEdge senderMessageFlowEdge = modelInstance.newInstance(BpmnEdge.class);
        senderMessageFlowEdge.setBpmnElement(senderMessageFlow);
        senderMessageFlowEdge.setSourceElement(senderEndpointShape);
        senderMessageFlowEdge.setTargetElement(startEventShape);
        setWaypoints(modelInstance, senderMessageFlowEdge, senderEndpointShape, startEventShape);
        mainBpmnPlane.addChildElement(senderMessageFlowEdge);
    }

    /**
     * Renames the flow and replaces its entire property list with an HTTPS sender configuration,
     * so all settings of the previous adapter are discarded.
     */
    private static void makeHttpsMessageFlow(String newUrl, IFlowBpmnModelInstance iflowBpmnModelInstance, MessageFlow messageFlow) {
        messageFlow.setName("HTTPS");
        setHttpsAdapterExtensionElements(iflowBpmnModelInstance, messageFlow, newUrl);
    }

    /**
     * Redirects every service task that has a message flow to the mock HTTP receiver. An
     * ExternalCall task just gets its flow's properties replaced. Any other task becomes an
     * ExternalCall, its flow is reversed if it pointed into the task, and its endpoint is the task
     * id, with ignore-branch-id set for Send tasks.
     */
    private static void handleServiceTasksForMockedIFlow(IFlowModel iFlowModel, IFlowBpmnModelInstance iflowBpmnModelInstance) {

        for (ServiceTask serviceTask : iflowBpmnModelInstance.getModelInstance().getModelElementsByType(ServiceTask.class)) {

            // Outgoing flows are looked up first. An incoming flow is used only when there is
            // none, and a task with neither is skipped.
            MessageFlow messageFlow = getMessageFlowBySourceRefId(serviceTask.getId(), iflowBpmnModelInstance.getSourceIdToMessageFlow());
            boolean needToChangeDirection = false;
            if (messageFlow == null) {

                messageFlow = getMessageFlowByTargetRefId(serviceTask.getId(), iflowBpmnModelInstance.getTargetIdToMessageFlow());
                if (messageFlow == null) {
                    continue;
                }

                needToChangeDirection = true;
            }

            // Read before the task's properties are replaced, so the Send check below still sees
            // the original type.
            String activityType = getParameterByName(serviceTask.getExtensionElements(), "activityType");
            if ("ExternalCall".equals(activityType)) {
                // ExternalCall tasks keep their flow direction and use the message flow id as
                // endpoint.
                setHttpsReceiverExtensionElements(iflowBpmnModelInstance, messageFlow, iFlowModel);
                continue;
            }

            // turn any other service task into an external call to the mocked HTTP receiver
            serviceTask.setExtensionElements(iflowBpmnModelInstance.getModelInstance().newInstance(ExtensionElements.class));
            initializePropertyElementType(iflowBpmnModelInstance);
            addPropertyAsExtensionElement(iflowBpmnModelInstance, serviceTask.getExtensionElements(), "componentVersion", "1.0");
            addPropertyAsExtensionElement(iflowBpmnModelInstance, serviceTask.getExtensionElements(), "activityType", "ExternalCall");
            // These three properties make up the task's whole new property list, so any earlier
            // task configuration is dropped.
            addPropertyAsExtensionElement(iflowBpmnModelInstance, serviceTask.getExtensionElements(), "cmdVariantUri", "ctype::FlowstepVariant/cname::ExternalCall/version::1.0.4");

            if (needToChangeDirection) {
                // Only flows that pointed into the task are reversed, so afterwards every handled
                // flow runs from the task to its participant.
                makeReceiverFromSender(iflowBpmnModelInstance, messageFlow);
            }
            setHttpsReceiverExtensionElements(iflowBpmnModelInstance, messageFlow, iFlowModel, serviceTask.getId(), "Send".equals(activityType));
        }
    }

    /**
     * Swaps the flow's source and target; the cast requires the original source to be a
     * Participant. That participant's properties are replaced by one type property.
     */
    private static void makeReceiverFromSender(IFlowBpmnModelInstance iflowBpmnModelInstance, MessageFlow messageFlow) {
        Participant newTarget = (Participant) messageFlow.getSource();
        messageFlow.setSource(messageFlow.getTarget());
        messageFlow.setTarget(newTarget);

        newTarget.setExtensionElements(iflowBpmnModelInstance.getModelInstance().newInstance(ExtensionElements.class));
        addPropertyAsExtensionElement(iflowBpmnModelInstance, newTarget.getExtensionElements(), "ifl:type", "EndpointRecevier");
    }

    private static MessageFlow getMessageFlowByTargetRefId(String targetRefId, Map<String, MessageFlow> targetIdToMessageFlow) {
        return targetIdToMessageFlow.get(targetRefId);
    }

    private static MessageFlow getMessageFlowBySourceRefId(String sourceRefId, Map<String, MessageFlow> sourceIdToMessageFlow) {
        return sourceIdToMessageFlow.get(sourceRefId);
    }

    /**
     * Finds message end events whose ProcessDirect address or JMS queue matches a start event of
     * the same model. It marks the called sender as linked and the calling process's sender as
     * having a link. When oldUrlToNewUrl holds the target, the end event's outbound property is
     * rewritten to the new value.
     */
    private static void defineIfCorrelationIdNeedsToBeUsed(IFlowBpmnModelInstance iflowBpmnModelInstance, IFlowModelParsingData iFlowModelParsingData) {
        if (CollectionUtils.size(iFlowModelParsingData.getStartEventIdToSenderMetadataMap()) <= 1) {
            // with a single start event no process of the iflow can be linked by another one
            return;
        }

        Map<String, String> endEventIdToStartEventId = getEndEventIdToStartEventIdMap(iflowBpmnModelInstance.getModelInstance());
        for (EndEvent endEvent : iflowBpmnModelInstance.getModelInstance().getModelElementsByType(EndEvent.class)) {
            if (CollectionUtils.isEmpty(endEvent.getChildElementsByType(MessageEventDefinition.class))) {
                continue;
            }

            MessageFlow messageFlow = getMessageFlowBySourceRefId(endEvent.getId(), iflowBpmnModelInstance.getSourceIdToMessageFlow());
            if (messageFlow == null) {
                log.debug("Cannot find messageFlow by endEventId {}", endEvent.getId());
                continue;
            }

            Map<String, String> extensionPropertiesMap = getExtensionPropertiesMap(messageFlow);
            String componentType = extensionPropertiesMap.get("ComponentType");

            if (!"ProcessDirect".equals(componentType) && !"JMS".equals(componentType)) {
                continue;
            }

            String propertyName;
            String url;
            SenderMetadata linkedSenderMetadata;

            // ProcessDirect is matched on the address and JMS on the outbound queue, each against
            // the map filled from start events.
            if ("ProcessDirect".equals(componentType)) {
                propertyName = "address";
                url = extensionPropertiesMap.get(propertyName);
                linkedSenderMetadata = iFlowModelParsingData.getProcessDirectUrlToSenderMetadataMap().get(url);
            } else {
                propertyName = "QueueName_outbound";
                url = extensionPropertiesMap.get(propertyName);
                linkedSenderMetadata = iFlowModelParsingData.getQueueNameToSenderMetadataMap().get(url);
            }

            if (linkedSenderMetadata == null) {
                continue;
            }

            // The called sender is flagged even when the calling side cannot be resolved below.
            linkedSenderMetadata.setLinkedByAnotherProcessInTheIFlow(true);

            // The caller is found through its process: the end event maps to a start event of the
            // same process, and that start event to its sender.
            String startEventId = endEventIdToStartEventId.get(endEvent.getId());
            SenderMetadata senderMetadata = iFlowModelParsingData.getStartEventIdToSenderMetadataMap().get(startEventId);
            if (senderMetadata == null) {
                log.warn("Cannot find senderMetadata using endEventId {} and startEventId {}", endEvent.getId(), startEventId);
                continue;
            }
            senderMetadata.setHasLinkToAnotherProcessInTheIFlow(true);
            // In parseIFlow this map is always empty, so only changeUrls rewrites here.
            if (iFlowModelParsingData.getOldUrlToNewUrl() != null && iFlowModelParsingData.getOldUrlToNewUrl().containsKey(url)) {
                replaceProperty(propertyName, messageFlow, iflowBpmnModelInstance, iFlowModelParsingData.getOldUrlToNewUrl().get(url));
            }
        }
    }

    /**
     * Replaces every property with the given key by a new one with the same key and newValue,
     * appended at the end. Unlike updatePropertyValue, it does nothing when the key is missing.
     */
    private static void replaceProperty(String propertyNameToReplace, MessageFlow messageFlow, IFlowBpmnModelInstance iflowBpmnModelInstance, String newValue) {
        for (ModelElementInstance modelElementInstance : messageFlow.getExtensionElements().getElements()) {
            String extensionPropertyKey = getExtensionPropertyKey(modelElementInstance);
            if (propertyNameToReplace.equals(extensionPropertyKey)) {
                messageFlow.getExtensionElements().removeChildElement(modelElementInstance);
                addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), propertyNameToReplace, newValue);
            }
        }
    }

    /**
     * Pairs every end event directly inside a process with a start event of that process. With
     * several start events the last one iterated overwrites the others. End events in
     * subprocesses, or in processes without start events, get no entry.
     */
    private static Map<String, String> getEndEventIdToStartEventIdMap(BpmnModelInstance modelInstance) {
        Map<String, String> endEventIdToStartEventId = new HashMap<>();
        for (org.camunda.bpm.model.bpmn.instance.Process process : modelInstance.getModelElementsByType(org.camunda.bpm.model.bpmn.instance.Process.class)) {
            for (StartEvent startEvent : process.getChildElementsByType(StartEvent.class)) {
                for (EndEvent endEvent : process.getChildElementsByType(EndEvent.class)) {
                    endEventIdToStartEventId.put(endEvent.getId(), startEvent.getId());
                }
            }
        }
        return endEventIdToStartEventId;
    }

    /**
     * Lists the ids of all flow elements directly in the start event's process, plus the outgoing
     * message flow of each. Elements nested inside subprocesses are not listed. A start event
     * whose parent is not a Process gives an empty list.
     */
    private static List<String> getIdsRelatedToProcess(StartEvent startEvent, Map<String, MessageFlow> sourceIdToMessageFlow) {
        List<String> idsRelatedToProcess = new ArrayList<>();
        ModelElementInstance parentElement = startEvent.getParentElement();
        if (parentElement instanceof org.camunda.bpm.model.bpmn.instance.Process) {
            org.camunda.bpm.model.bpmn.instance.Process parentProcess = (org.camunda.bpm.model.bpmn.instance.Process) parentElement;
            for (FlowElement flowElement : parentProcess.getFlowElements()) {
                idsRelatedToProcess.add(flowElement.getId());
                MessageFlow messageFlow = getMessageFlowBySourceRefId(flowElement.getId(), sourceIdToMessageFlow);
                if (messageFlow != null) {
                    idsRelatedToProcess.add(messageFlow.getId());
                }
            }
        }
        return idsRelatedToProcess;
    }

    /**
     * Builds a key-to-value map with the first child as key and the second as value. Properties
     * without children are skipped, and a missing value is logged and stored as null. A repeated
     * key keeps the last value. The message flow must have extension elements.
     */
    private static Map<String, String> getExtensionPropertiesMap(MessageFlow messageFlow) {
        Map<String, String> extensionPropertiesMap = new HashMap<>();
        for (ModelElementInstance extensionPropertyElement : messageFlow.getExtensionElements().getElements()) {
            List<DomElement> childElements = extensionPropertyElement.getDomElement().getChildElements();

            if (CollectionUtils.isEmpty(childElements)) {
                continue;
            }

            String extensionPropertyKey = getExtensionPropertyKey(childElements);
            String extensionPropertyValue = getExtensionPropertyValue(childElements);
            if (extensionPropertyValue == null) {
                log.warn("message flow {}, {} doesn't have value", messageFlow.getId(), extensionPropertyKey);
            }
            extensionPropertiesMap.put(extensionPropertyKey, extensionPropertyValue);
        }
        return extensionPropertiesMap;
    }

    private static String getExtensionPropertyKey(ModelElementInstance extensionPropertyElement) {
        List<DomElement> childElements = extensionPropertyElement.getDomElement().getChildElements();
        return getExtensionPropertyKey(childElements);
    }

    /**
     * The key is the text of the first child element, or null when there are no children.
     */
    private static String getExtensionPropertyKey(List<DomElement> childElements) {
        if (CollectionUtils.isEmpty(childElements)) {
            return null;
        }
        return childElements.get(0).getTextContent();
    }

    private static String getExtensionPropertyValue(ModelElementInstance extensionPropertyElement) {
        List<DomElement> childElements = extensionPropertyElement.getDomElement().getChildElements();
        return getExtensionPropertyValue(childElements);
    }

    /**
     * The value is the text of the second child. With fewer than two children it is null, so a
     * property with only a key reads as having no value.
     */
    private static String getExtensionPropertyValue(List<DomElement> childElements) {
        if (CollectionUtils.size(childElements) < 2) {
            return null;
        }
        return childElements.get(1).getTextContent();
    }

    /**
     * The url comes from urlPath for HTTPS, from address for SOAP, IDOC and ProcessDirect, and
     * from the inbound queue for JMS. For other types it stays unset. CSRF protection is true only
     * when xsrfProtection is exactly 1; a missing property reads as empty and gives false.
     */
    private static SenderMetadata buildSenderMetadata(String iFlowTechnicalName,
                                                      String startEventId,
                                                      Map<String, String> extensionPropertiesMap,
                                                      String name) {

        SenderMetadata senderMetadata = new SenderMetadata();
        senderMetadata.setStartEventId(startEventId);
        senderMetadata.setIFlowTechnicalName(iFlowTechnicalName);
        senderMetadata.setName(name);
        senderMetadata.setComponentType(extensionPropertiesMap.get("ComponentType"));
        senderMetadata.setSystem(extensionPropertiesMap.get("system"));
        senderMetadata.setSenderAuthType(extensionPropertiesMap.get("senderAuthType"));
        senderMetadata.setCsrfProtected("1".equals(extensionPropertiesMap.getOrDefault("xsrfProtection", "")));
        if (senderMetadata.getComponentType() != null) {
            switch (senderMetadata.getComponentType()) {
                case "HTTPS":
                    senderMetadata.setUrl(extensionPropertiesMap.get("urlPath"));
                    break;
                case "SOAP":
                case "IDOC":
                case "ProcessDirect":
                    senderMetadata.setUrl(extensionPropertiesMap.get("address"));
                    break;
                case "JMS":
                    senderMetadata.setUrl(extensionPropertiesMap.get("QueueName_inbound"));
                    break;
            }
        }
        return senderMetadata;
    }

    /**
     * Receiver counterpart using receiver property names. HTTP, not HTTPS, reads
     * httpAddressWithoutQuery; SOAP, IDOC and ProcessDirect read address; JMS reads the outbound
     * queue. Other types leave the url unset.
     */
    private static ReceiverMetadata buildReceiverMetadata(Map<String, String> extensionPropertiesMap) {

        ReceiverMetadata receiverMetadata = new ReceiverMetadata();
        receiverMetadata.setComponentType(extensionPropertiesMap.get("ComponentType"));
        if (receiverMetadata.getComponentType() != null) {
            switch (receiverMetadata.getComponentType()) {
                case "HTTP":
                    receiverMetadata.setUrl(extensionPropertiesMap.get("httpAddressWithoutQuery"));
                    break;
                case "SOAP":
                case "IDOC":
                case "ProcessDirect":
                    receiverMetadata.setUrl(extensionPropertiesMap.get("address"));
                    break;
                case "JMS":
                    receiverMetadata.setUrl(extensionPropertiesMap.get("QueueName_outbound"));
                    break;
            }
        }
        return receiverMetadata;
    }

    /**
     * Returns the first value in document order whose key matches and whose value is non-null. A
     * matching key without a value is passed over, and null is returned when nothing matches.
     */
    private static String getParameterByName(ExtensionElements extensionElements, String parameterName) {
        for (ModelElementInstance modelElementInstance : extensionElements.getElements()) {
            String extensionPropertyKey = getExtensionPropertyKey(modelElementInstance);
            String extensionPropertyValue = getExtensionPropertyValue(modelElementInstance);
            if (parameterName.equals(extensionPropertyKey) && extensionPropertyValue != null) {
                return extensionPropertyValue;
            }
        }
        return null;
    }

    /**
     * Replaces the flow's entire property list with a fixed HTTPS sender configuration whose only
     * variable is urlPath: direction Sender, role-based authentication, CSRF protection off and an
     * empty client certificate list.
     */
    private static void setHttpsAdapterExtensionElements(IFlowBpmnModelInstance iflowBpmnModelInstance, MessageFlow messageFlow, String urlPath) {
        messageFlow.setExtensionElements(iflowBpmnModelInstance.getModelInstance().newInstance(ExtensionElements.class));
        initializePropertyElementType(iflowBpmnModelInstance);
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "Description", null);
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "xsrfProtection", "0");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "direction", "Sender");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "clientCertificates", "");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "MessageProtocol", "None");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "ComponentType", "HTTPS");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "userRole", "ESBMessaging.send");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "urlPath", urlPath);
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "Name", "HTTPS");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "MessageProtocolVersion", "1.3.0");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "system", "Sender");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "TransportProtocolVersion", "1.3.0");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "ComponentSWCVName", "external");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "componentVersion", "1.3");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "cmdVariantUri", "ctype::AdapterVariant/cname::sap:HTTPS/tp::HTTPS/mp::None/direction::Sender/version::1.3.0");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "ComponentSWCVId", "1.2");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "ComponentNS", "sap");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "TransportProtocol", "HTTPS");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "senderAuthType", "RoleBased");
    }

    /**
     * Uses the message flow id as the endpoint and never sets ignore-branch-id.
     */
    private static void setHttpsReceiverExtensionElements(IFlowBpmnModelInstance iflowBpmnModelInstance, MessageFlow messageFlow, IFlowModel iFlowModel) {
        setHttpsReceiverExtensionElements(iflowBpmnModelInstance, messageFlow, iFlowModel, messageFlow.getId(), false);
    }

    /**
     * Replaces the flow's properties with a fixed HTTP receiver that POSTs to
     * getCloudConnectorUrl() followed by endpoint. proxyType follows isOnPremise, and locationID
     * comes from the model. The flow's own name becomes the adapter name, or HTTP when the name is
     * empty.
     */
    private static void setHttpsReceiverExtensionElements(IFlowBpmnModelInstance iflowBpmnModelInstance, MessageFlow messageFlow, IFlowModel iFlowModel, String endpoint, boolean ignoreBranchId) {
        messageFlow.setExtensionElements(iflowBpmnModelInstance.getModelInstance().newInstance(ExtensionElements.class));
        initializePropertyElementType(iflowBpmnModelInstance);
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "Description", null);
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "methodSourceExpression", null);
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "ComponentNS", "sap");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "publicKeyAlias", null);
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "httpMethod", "POST");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "Name", StringUtils.isNotEmpty(messageFlow.getName()) ? messageFlow.getName() : "HTTP");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "TransportProtocolVersion", "1.7.2");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "ComponentSWCVName", "external");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "proxyPort", null);

        // The ${header...} expressions are written literally into the property and are not
        // resolved here. Without the flag the query holds five name=value pairs joined by &.
        StringBuilder httpAddressQueryBuilder = new StringBuilder();
        httpAddressQueryBuilder.append("split-index=${header.CamelSplitIndex}");
        httpAddressQueryBuilder.append("&multicast-index=${header.CamelMulticastIndex}");
        httpAddressQueryBuilder.append("&garravan-split-index=${header.GarravanSplitIndex}");
        httpAddressQueryBuilder.append("&garravan-multicast-index=${header.GarravanMulticastIndex}");
        httpAddressQueryBuilder.append("&correlation-id=${header.sap_mplcorrelationid}");
        // Set only for service tasks whose original activity type was Send.
        if (ignoreBranchId) {
            httpAddressQueryBuilder.append("&ignore-branch-id=true");
        }
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "httpAddressQuery", httpAddressQueryBuilder.toString());

        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "httpRequestTimeout", "60000");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "MessageProtocol", "None");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "ComponentSWCVId", "1.7.2");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "direction", "Receiver");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "ComponentType", "HTTP");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "httpShouldSendBody", "false");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "proxyType", iFlowModel.isOnPremise() ? "sapcc" : "default");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "componentVersion", "1.7");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "proxyHost", null);
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "system", messageFlow.getId());
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "authenticationMethod", "None");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "locationID", iFlowModel.getLocationId());
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "TransportProtocol", "HTTP");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "cmdVariantUri", "ctype::AdapterVariant/cname::sap:HTTP/tp::HTTP/mp::None/direction::Receiver/version::1.7.2");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "credentialName", null);
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "MessageProtocolVersion", "1.7.2");
        // The connector url and the endpoint are concatenated with no separator inserted between
        // them.
        addPropertyAsExtensionElement(iflowBpmnModelInstance, messageFlow.getExtensionElements(), "httpAddressWithoutQuery", iFlowModel.getCloudConnectorUrl() + endpoint);
    }

    /**
     * Replaces the participant's properties with two: basic authentication off and the endpoint
     * sender type.
     */
    private static void setSenderParticipantExtensionElements(IFlowBpmnModelInstance iflowBpmnModelInstance, Participant participant) {
        participant.setExtensionElements(iflowBpmnModelInstance.getModelInstance().newInstance(ExtensionElements.class));
        initializePropertyElementType(iflowBpmnModelInstance);
        addPropertyAsExtensionElement(iflowBpmnModelInstance, participant.getExtensionElements(), "enableBasicAuthentication", "false");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, participant.getExtensionElements(), "ifl:type", "EndpointSender");
    }

    /**
     * Gives a converted start event the property list of a message start event, dropping any
     * properties it had before.
     */
    private static void setMessageStartEventExtensionElements(IFlowBpmnModelInstance iflowBpmnModelInstance, StartEvent startEvent) {
        startEvent.setExtensionElements(iflowBpmnModelInstance.getModelInstance().newInstance(ExtensionElements.class));
        initializePropertyElementType(iflowBpmnModelInstance);
        addPropertyAsExtensionElement(iflowBpmnModelInstance, startEvent.getExtensionElements(), "cmdVariantUri", "ctype::FlowstepVariant/cname::MessageStartEvent/version::1.0");
        addPropertyAsExtensionElement(iflowBpmnModelInstance, startEvent.getExtensionElements(), "componentVersion", "1.0");
    }

    /**
     * Registers the key and value element types as children of the property element type, only
     * while that child list is empty, so repeated calls add nothing.
     */
    private static void initializePropertyElementType(IFlowBpmnModelInstance iflowBpmnModelInstance) {
        ModelElementType propertyElementType = iflowBpmnModelInstance.getModelInstance().getModel().getTypeForName("http:///com.sap.ifl.model/Ifl.xsd", "property");
        if (CollectionUtils.isEmpty(propertyElementType.getChildElementTypes())) {
            propertyElementType.getChildElementTypes().addAll(Arrays.asList(
                    iflowBpmnModelInstance.getKeyElementType(),
                    iflowBpmnModelInstance.getValueElementType()
            ));
        }
    }

    /**
     * Appends a property element whose key child comes first and value child second, the positions
     * getExtensionPropertyKey and getExtensionPropertyValue read.
     */
    private static void addPropertyAsExtensionElement(IFlowBpmnModelInstance iflowBpmnModelInstance, ExtensionElements extensionElements, String propertyName, String propertyValue) {
        ModelElementInstance propertyElement = extensionElements.addExtensionElement("http:///com.sap.ifl.model/Ifl.xsd", "property");
        ModelElementInstance keyElement = iflowBpmnModelInstance.getKeyElementType().newInstance(iflowBpmnModelInstance.getModelInstance());
        ModelElementInstance valueElement = iflowBpmnModelInstance.getValueElementType().newInstance(iflowBpmnModelInstance.getModelInstance());
        propertyElement.addChildElement(keyElement);
        propertyElement.addChildElement(valueElement);
        keyElement.setTextContent(propertyName);
        valueElement.setTextContent(propertyValue);
    }

    /**
     * Draws a straight edge from the middle of the source's right side to the middle of the
     * target's left side. For the new sender shape at x 40, width 100, y 100 and height 140, the
     * first waypoint is (140, 170).
     */
    private static void setWaypoints(ModelInstance modelInstance, BpmnEdge edge, BpmnShape source, BpmnShape target) {

        Bounds sourceBounds = source.getBounds();
        Bounds targetBounds = target.getBounds();

        double sourceX = sourceBounds.getX();
        double sourceY = sourceBounds.getY();
        double sourceWidth = sourceBounds.getWidth();
        double sourceHeight = sourceBounds.getHeight();

        double targetX = targetBounds.getX();
        double targetY = targetBounds.getY();
        double targetHeight = targetBounds.getHeight();

        Waypoint waypoint1 = modelInstance.newInstance(Waypoint.class);
        waypoint1.setX(sourceX + sourceWidth);
        waypoint1.setY(sourceY + sourceHeight / 2);
        edge.addChildElement(waypoint1);

        Waypoint waypoint2 = modelInstance.newInstance(Waypoint.class);
        waypoint2.setX(targetX);
        waypoint2.setY(targetY + targetHeight / 2);
        edge.addChildElement(waypoint2);

    }

    /**
     * Reads the manifest from the current zip entry. Any read error becomes IllegalStateException,
     * which the zip methods then wrap as ApplicationModelException.
     */
    private static Manifest parseManifestFile(InputStream manifestFile) {
        Manifest manifest;
        try {
            manifest = new Manifest(manifestFile);
        } catch (Exception ex) {
            log.error("Cannot retrieve 'Bundle-Name' from MANIFEST.MF: ", ex);
            throw new IllegalStateException("Cannot retrieve 'Bundle-Name' from MANIFEST.MF", ex);
        }
        return manifest;
    }

    /**
     * Reads a flow's endpoint by component type: urlPath for HTTPS, address for ProcessDirect,
     * SOAP and IDOC. Flows without a component type, or of any other type, give an empty Optional.
     */
    private static Optional<String> getUrlFromMessageFlow(MessageFlow messageFlow) {
        String initialComponentType = getParameterByName(messageFlow.getExtensionElements(), "ComponentType");
        if (initialComponentType == null) {
            return Optional.empty();
        }

        if (isComponentTypeSimple(initialComponentType)) {
            String propertyName;

            switch (initialComponentType) {
                case "HTTPS":
                    propertyName = "urlPath";
                    break;
                case "ProcessDirect":
                case "SOAP":
                case "IDOC":
                    propertyName = "address";
                    break;
                case "JMS":
                    // JMS alone has a fallback: the inbound queue is tried first, then the
                    // outbound one, so both directions yield a queue name.
                    String queueName = getParameterByName(messageFlow.getExtensionElements(), "QueueName_inbound");
                    if (queueName == null) {
                        queueName = getParameterByName(messageFlow.getExtensionElements(), "QueueName_outbound");
                    }
                    return Optional.ofNullable(queueName);
                default:
                    return Optional.empty();
            }
            return Optional.ofNullable(getParameterByName(messageFlow.getExtensionElements(), propertyName));

        }
        return Optional.empty();
    }

    /**
     * Rewrites the comma-separated Require-Capability attribute. Each clause's name before the
     * first semicolon, in the form type.name, is swapped when listed, and the rest of the clause
     * is kept. With scriptcollection A renamed to B, scriptcollection.A;filter:=x becomes
     * scriptcollection.B;filter:=x. Clauses without a semicolon are copied as they are.
     */
    private static void replaceResourcesInfoInManifest(Manifest manifest, List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList) {
        final Attributes.Name requireCapabilityAttributeName = new Attributes.Name("Require-Capability");
        String resourcesOldValue = manifest.getMainAttributes().getValue(requireCapabilityAttributeName);

        if (referenceResourcesReplacementInfoList.isEmpty() || StringUtils.isBlank(resourcesOldValue)) {
            return;
        }

        // Collectors.toMap throws IllegalStateException if two entries share both type and old
        // name.
        Map<String, String> typeAndOldNameToTypeAndNewName = referenceResourcesReplacementInfoList.stream()
                .collect(Collectors.toMap(
                        referenceInfo -> String.format("%s.%s", referenceInfo.getResourceType(), referenceInfo.getOldTechnicalName()),
                        referenceInfo -> String.format("%s.%s", referenceInfo.getResourceType(), referenceInfo.getNewTechnicalName())
                ));

        StringBuilder resourcesNewValue = new StringBuilder();
        String[] resources = resourcesOldValue.split(",");
        for (String resource : resources) {
            int indexOfFirstSeparator = resource.indexOf(';');
            if (indexOfFirstSeparator != -1) {
                String oldName = resource.substring(0, indexOfFirstSeparator);
                String technicalInfo = resource.substring(indexOfFirstSeparator);

                // Names not in the map keep their old value through getOrDefault.
                resourcesNewValue.append(typeAndOldNameToTypeAndNewName.getOrDefault(oldName, oldName))
                        .append(technicalInfo);
            } else {
                resourcesNewValue.append(resource);
            }
            resourcesNewValue.append(",");
        }
        // Cuts off the comma appended after the last clause before writing the attribute back.
        manifest.getMainAttributes().put(requireCapabilityAttributeName, resourcesNewValue.substring(0, resourcesNewValue.length() - 1));
    }

    /**
     * Returns true as soon as any collaboration has this property set to the literal true.
     * Otherwise it returns false.
     */
    private static boolean isHasParallelMulticastAndNotUpdatedManuallyYet(IFlowBpmnModelInstance iflowBpmnModelInstance) {
        Collection<Collaboration> collaborations = iflowBpmnModelInstance.getModelInstance().getModelElementsByType(Collaboration.class);
        for (Collaboration collaboration : collaborations) {
            for (ModelElementInstance element : collaboration.getExtensionElements().getElements()) {
                String extensionPropertyKey = getExtensionPropertyKey(element);
                String extensionPropertyValue = getExtensionPropertyValue(element);
                if ("hasParallelMulticastAndNotUpdatedManuallyYet".equals(extensionPropertyKey)
                        && "true".equals(extensionPropertyValue)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Holds a manifest type prefix with the old and new technical names. It has no setters and,
     * within this class, is built only by addReferenceResourcesReplacementInfo.
     */
    @Getter
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @ToString
    private static class ReferenceResourcesReplacementInfo {
        private String resourceType;
        private String oldTechnicalName;
        private String newTechnicalName;
    }

    /**
     * Scratch state shared by the parse and rewrite steps of one call. The collections start empty
     * and are changed through the getters, which return the live collections.
     */
    public static class IFlowModelParsingData {
        /**
         * Participant ids already used as sources of message start events. processTimerEvent skips
         * these when it looks for a participant to reuse.
         */
        List<String> participantIdsRelatedToMessageIflows;
        /**
         * Maps an old ProcessDirect address or JMS queue to its replacement. Correlation linking
         * reads it to point internal calls at the new target.
         */
        Map<String, String> oldUrlToNewUrl;
        /**
         * Sender per start event id. Its values become the returned or stored sender list.
         */
        Map<String, SenderMetadata> startEventIdToSenderMetadataMap;
        Map<String, ReceiverMetadata> endEventIdToReceiverMetadataMap;
        /**
         * Senders indexed by address and by queue. In changeUrls they are keyed by the values
         * before the rewrite.
         */
        Map<String, SenderMetadata> processDirectUrlToSenderMetadataMap;
        Map<String, SenderMetadata> queueNameToSenderMetadataMap;
        /**
         * Sender metadata from an earlier parse, keyed by start event id. Filled only by the
         * IFlowModel constructor and read for the linked flags.
         */
        Map<String, SenderMetadata> startEventIdToInitialSenderMetadataList;

        /**
         * Calls the no-argument constructor first so the collections exist before this map is
         * filled.
         */
        public IFlowModelParsingData(IFlowModel iFlowModel) {
            this();

            startEventIdToInitialSenderMetadataList.putAll(
                    Utils.buildIdToObjectMap(iFlowModel.getInitialSenderMetadataList(), SenderMetadata::getStartEventId)
            );
        }

        public IFlowModelParsingData() {
            participantIdsRelatedToMessageIflows = new ArrayList<>();
            oldUrlToNewUrl = new HashMap<>();
            startEventIdToSenderMetadataMap = new HashMap<>();
            endEventIdToReceiverMetadataMap = new HashMap<>();
            processDirectUrlToSenderMetadataMap = new HashMap<>();
            queueNameToSenderMetadataMap = new HashMap<>();
            startEventIdToInitialSenderMetadataList = new HashMap<>();
        }

        public List<String> getParticipantIdsRelatedToMessageIflows() {
            return participantIdsRelatedToMessageIflows;
        }

        public Map<String, String> getOldUrlToNewUrl() {
            return oldUrlToNewUrl;
        }

        public Map<String, SenderMetadata> getStartEventIdToSenderMetadataMap() {
            return startEventIdToSenderMetadataMap;
        }

        public Map<String, ReceiverMetadata> getEndEventIdToReceiverMetadataMap() {
            return endEventIdToReceiverMetadataMap;
        }

        public Map<String, SenderMetadata> getProcessDirectUrlToSenderMetadataMap() {
            return processDirectUrlToSenderMetadataMap;
        }

        public Map<String, SenderMetadata> getQueueNameToSenderMetadataMap() {
            return queueNameToSenderMetadataMap;
        }

        public Map<String, SenderMetadata> getStartEventIdToInitialSenderMetadataList() {
            return startEventIdToInitialSenderMetadataList;
        }

        @Override
        public String toString() {
            return "IFlowModelParser.IFlowModelParsingData(" +
                    "participantIdsRelatedToMessageIflows=" + getParticipantIdsRelatedToMessageIflows() +
                    ", oldUrlToNewUrl=" + getOldUrlToNewUrl() +
                    ", startEventIdToSenderMetadataMap=" + getStartEventIdToSenderMetadataMap() +
                    ", endEventIdToReceiverMetadataMap=" + getEndEventIdToReceiverMetadataMap() +
                    ", processDirectUrlToSenderMetadataMap=" + getProcessDirectUrlToSenderMetadataMap() +
                    ", queueNameToSenderMetadataMap=" + getQueueNameToSenderMetadataMap() +
                    ", startEventIdToInitialSenderMetadataList=" + getStartEventIdToInitialSenderMetadataList() +
                    ")";
        }
    }

    /**
     * Mutable settings for one copy or rewrite of a flow: names, sender and receiver replacement
     * for test runs, url remapping and manifest resource renames. Both constructors start with an
     * empty rename list, so addReferenceResourcesReplacementInfo can be called right away.
     */
    public static class IFlowModelReplacementParameters {
        /**
         * When true, start events get generated test endpoints. In mock runs, receivers and
         * service tasks are redirected as well.
         */
        private boolean needToReplaceSenderAndReceivers;
        private String oldTechnicalName;
        private String newTechnicalName;
        private String newDisplayedName;
        private SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning;
        /**
         * When true, endpoints are remapped through the mapping rules from
         * messageFlowIdToSourceUrlMap. When false, createNewUrl and createNewQueueName return
         * their input.
         */
        private boolean needToChangeUrls;
        /**
         * Read directly as a field by createNewUrl and createNewQueueName. It selects the
         * landscape-based mapping.
         */
        private boolean doUseSystemDescriptionToCreateNewUrl;
        private ParameterMappingRules commonObjectNameMappingRules;
        /**
         * Source url per message flow id. It must hold every flow that defineNewParameterValue
         * rewrites while url changes are on.
         */
        private Map<String, String> messageFlowIdToSourceUrlMap;
        private LandscapeItem targetLandscapeItem;
        private List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList;

        public IFlowModelReplacementParameters() {
            this.referenceResourcesReplacementInfoList = new ArrayList<>();
        }

        public IFlowModelReplacementParameters(
                boolean needToReplaceSenderAndReceivers,
                String oldTechnicalName,
                String newTechnicalName,
                String newDisplayedName,
                SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning,
                boolean needToChangeUrls,
                boolean doUseSystemDescriptionToCreateNewUrl,
                ParameterMappingRules commonObjectNameMappingRules,
                Map<String, String> messageFlowIdToSourceUrlMap,
                LandscapeItem targetLandscapeItem
        ) {
            this.needToReplaceSenderAndReceivers = needToReplaceSenderAndReceivers;
            this.oldTechnicalName = oldTechnicalName;
            this.newTechnicalName = newTechnicalName;
            this.newDisplayedName = newDisplayedName;
            this.sourceOfDataForTestCaseRunning = sourceOfDataForTestCaseRunning;
            this.needToChangeUrls = needToChangeUrls;
            this.doUseSystemDescriptionToCreateNewUrl = doUseSystemDescriptionToCreateNewUrl;
            this.commonObjectNameMappingRules = commonObjectNameMappingRules;
            this.messageFlowIdToSourceUrlMap = messageFlowIdToSourceUrlMap;
            this.targetLandscapeItem = targetLandscapeItem;
            this.referenceResourcesReplacementInfoList = new ArrayList<>();
        }

        /**
         * Maps the tracked type to the lowercase prefix used in Require-Capability names. Any
         * other type throws IllegalArgumentException and adds nothing.
         */
        public void addReferenceResourcesReplacementInfo(TrackedObjectType resourceType, String oldTechnicalName, String newTechnicalName) {
            String type;
            switch (resourceType) {
                case SCRIPT_COLLECTION:
                    type = "scriptcollection";
                    break;
                case CPI_MESSAGE_MAPPING:
                    type = "messagemapping";
                    break;
                case CPI_FUNCTION_LIBRARIES:
                    type = "functionlibraries";
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected object type " + resourceType);
            }
            referenceResourcesReplacementInfoList.add(ReferenceResourcesReplacementInfo.builder().
                    resourceType(type).
                    oldTechnicalName(oldTechnicalName).
                    newTechnicalName(newTechnicalName).
                    build());
        }

        public boolean isNeedToReplaceSenderAndReceivers() {
            return needToReplaceSenderAndReceivers;
        }

        public String getOldTechnicalName() {
            return oldTechnicalName;
        }

        public String getNewTechnicalName() {
            return newTechnicalName;
        }

        public String getNewDisplayedName() {
            return newDisplayedName;
        }

        public SourceOfDataForTestCaseRunning getSourceOfDataForTestCaseRunning() {
            return sourceOfDataForTestCaseRunning;
        }

        public boolean isNeedToChangeUrls() {
            return needToChangeUrls;
        }

        public boolean isDoUseSystemDescriptionToCreateNewUrl() {
            return doUseSystemDescriptionToCreateNewUrl;
        }

        public ParameterMappingRules getCommonObjectNameMappingRules() {
            return commonObjectNameMappingRules;
        }

        public Map<String, String> getMessageFlowIdToSourceUrlMap() {
            return messageFlowIdToSourceUrlMap;
        }

        public LandscapeItem getTargetLandscapeItem() {
            return targetLandscapeItem;
        }

        public List<ReferenceResourcesReplacementInfo> getReferenceResourcesReplacementInfoList() {
            return referenceResourcesReplacementInfoList;
        }

        public void setNeedToReplaceSenderAndReceivers(final boolean needToReplaceSenderAndReceivers) {
            this.needToReplaceSenderAndReceivers = needToReplaceSenderAndReceivers;
        }

        public void setOldTechnicalName(final String oldTechnicalName) {
            this.oldTechnicalName = oldTechnicalName;
        }

        public void setNewTechnicalName(final String newTechnicalName) {
            this.newTechnicalName = newTechnicalName;
        }

        public void setNewDisplayedName(final String newDisplayedName) {
            this.newDisplayedName = newDisplayedName;
        }

        public void setSourceOfDataForTestCaseRunning(final SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning) {
            this.sourceOfDataForTestCaseRunning = sourceOfDataForTestCaseRunning;
        }

        public void setNeedToChangeUrls(final boolean needToChangeUrls) {
            this.needToChangeUrls = needToChangeUrls;
        }

        public void setDoUseSystemDescriptionToCreateNewUrl(final boolean doUseSystemDescriptionToCreateNewUrl) {
            this.doUseSystemDescriptionToCreateNewUrl = doUseSystemDescriptionToCreateNewUrl;
        }

        public void setCommonObjectNameMappingRules(final ParameterMappingRules commonObjectNameMappingRules) {
            this.commonObjectNameMappingRules = commonObjectNameMappingRules;
        }

        public void setMessageFlowIdToSourceUrlMap(final Map<String, String> messageFlowIdToSourceUrlMap) {
            this.messageFlowIdToSourceUrlMap = messageFlowIdToSourceUrlMap;
        }

        public void setTargetLandscapeItem(final LandscapeItem targetLandscapeItem) {
            this.targetLandscapeItem = targetLandscapeItem;
        }

        /**
         * The given list is stored as it is, so later calls to
         * addReferenceResourcesReplacementInfo add to the caller's list.
         */
        public void setReferenceResourcesReplacementInfoList(final List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList) {
            this.referenceResourcesReplacementInfoList = referenceResourcesReplacementInfoList;
        }

        @Override
        public String toString() {
            return "IFlowModelParser.IFlowModelReplacementParameters(" +
                    "needToReplaceSenderAndReceivers=" + isNeedToReplaceSenderAndReceivers() +
                    ", oldTechnicalName=" + getOldTechnicalName() +
                    ", newTechnicalName=" + getNewTechnicalName() +
                    ", newDisplayedName=" + getNewDisplayedName() +
                    ", sourceOfDataForTestCaseRunning=" + getSourceOfDataForTestCaseRunning() +
                    ", needToChangeUrls=" + isNeedToChangeUrls() +
                    ", doUseSystemDescriptionToCreateNewUrl=" + isDoUseSystemDescriptionToCreateNewUrl() +
                    ", commonObjectNameMappingRules=" + getCommonObjectNameMappingRules() +
                    ", messageFlowIdToSourceUrlMap=" + getMessageFlowIdToSourceUrlMap() +
                    ", targetLandscapeItem=" + getTargetLandscapeItem() +
                    ", referenceResourcesReplacementInfoList=" + getReferenceResourcesReplacementInfoList() +
                    ")";
        }
    }
}
