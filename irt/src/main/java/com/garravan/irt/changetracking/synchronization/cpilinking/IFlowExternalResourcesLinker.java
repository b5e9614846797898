/*
 * Creates link records between one integration flow and the external objects it depends on, using
 * lookup data gathered in a shared linking context. createIFlowLinks runs three passes in a fixed
 * order: artifact references matched by bundle symbolic name, partner directory objects matched by
 * the flow's resolved sender URLs, and security content matched by resolved credential names. Each
 * pass builds an iFlow-to-object link and asks the DAO to store it only when that link is not
 * already known. The same processed-link set and new-link counter are shared across every pass and
 * every flow handled with the same context, so a link written once is not written again during
 * that run.
 */
package com.garravan.irt.changetracking.synchronization.cpilinking;

import com.garravan.irt.changetracking.synchronization.dto.IFlowLinkingContext;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.cpiobjectmodel.CpiEndpointMetadata;
import com.garravan.irt.common.model.ctt.CpiArtifactReference;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.service.iflowconfiguration.IFlowParameterResolver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Stateless apart from its two injected collaborators; all per-run state lives in the context and
 * the sets passed by the caller, so one instance can serve many flows in turn.
 */
@Service
public class IFlowExternalResourcesLinker {

    private static final Logger log = LoggerFactory.getLogger(IFlowExternalResourcesLinker.class);

    /**
     * Used to persist new links and, when artifact-reference warnings change, to update the flow
     * object itself.
     */
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Resolves sender URLs and credential names that may contain flow parameters into concrete
     * values before they are matched.
     */
    private final IFlowParameterResolver iFlowParameterResolver;

    /**
     * Entry point for one flow; the caller must supply a context whose maps and lists are already
     * filled, because this method only reads them and adds to the sets, counter and warnings it
     * holds.
     */
    public void createIFlowLinks(
            TrackedObject iFlow,
            IFlowLinkingContext iFlowLinkingContext,
            Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
            boolean batchMode
    ) {
        log.debug("#createIFlowLinks: iFlow to process={}", iFlow.getName());

        // Keyed first by object type and then by name; the artifact pass uses it to look up
        // referenced objects by bundle symbolic name.
        Map<TrackedObjectType, Map<String, TrackedObject>> objectTypeToMapOfObjectNameToObjectMap = iFlowLinkingContext.getObjectTypeToMapOfObjectNameToObjectMap();
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks = iFlowLinkingContext.getProcessedTrackedObjectLinks();
        List<String> linkingObjectsWarnings = iFlowLinkingContext.getLinkingObjectsWarnings();
        Set<String> idsOfProcessedIFlows = iFlowLinkingContext.getIdsOfProcessedIFlows();
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks = iFlowLinkingContext.getExistentTrackedObjectLinks();

        List<TrackedObject> interfaceDeterminationObjects = iFlowLinkingContext.getInterfaceDeterminationObjects();
        List<TrackedObject> securityContentObjects = iFlowLinkingContext.getSecurityContentObjects();
        Map<String, TrackedObject> payloadIdToInboundConversionTrackedObject = iFlowLinkingContext.getPayloadIdToInboundConversionTrackedObject();
        List<BlobStoreEntry> inboundConversionEndpointValues = iFlowLinkingContext.getInboundConversionEndpointValues();
        // Shared mutable counter, so after several flows it holds the total number of links
        // written, not only those of this flow.
        MutableInt newLinksCounter = iFlowLinkingContext.getNewLinksCounter();

        // Artifact references come first and, unlike the later passes, may update and save the
        // flow object when its recorded not-found or not-supported lists change.
        processArtifactReferences(processedTrackedObjectLinks, linkingObjectsWarnings, iFlow, existentTrackedObjectLinks, objectTypeToMapOfObjectNameToObjectMap, newLinksCounter, batchMode);

        processPartnerDirDependencies(
                processedTrackedObjectLinks,
                processedIFlowToAdditionalObjectLinks,
                iFlow,
                existentTrackedObjectLinks,
                interfaceDeterminationObjects,
                payloadIdToInboundConversionTrackedObject,
                inboundConversionEndpointValues,
                newLinksCounter,
                batchMode
        );

        processSecurityContentDependencies(
                processedTrackedObjectLinks,
                processedIFlowToAdditionalObjectLinks,
                iFlow,
                existentTrackedObjectLinks,
                securityContentObjects,
                newLinksCounter,
                batchMode
        );

        // The flow id is recorded only after all three passes finish; if one of them throws, the
        // flow is not marked as processed.
        idsOfProcessedIFlows.add(iFlow.getId());
    }

    /**
     * Both partner directory passes need the same resolved sender URLs, so they are resolved once
     * here and shared by both.
     */
    private void processPartnerDirDependencies(
            Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
            Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
            TrackedObject iFlow,
            Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
            List<TrackedObject> interfaceDeterminationObjects,
            Map<String, TrackedObject> payloadIdToInboundConversionTrackedObject,
            List<BlobStoreEntry> inboundConversionEndpointValues,
            MutableInt newLinksCounter,
            boolean batchMode
    ) {
        log.debug("start processPartnerDirDependencies for iflow {}", iFlow);
        List<String> senderUrlsWithResolvedParams = iFlowParameterResolver.retrieveSenderUrlsWithResolvedParamsFromIFlow(iFlow, batchMode);

        // A null or empty URL list ends the method, so a flow without sender URLs gets no
        // interface determination or inbound conversion links.
        if (CollectionUtils.isEmpty(senderUrlsWithResolvedParams)) {
            log.debug("senderUrlsWithResolvedIFlowParam list is empty for iflow {}", iFlow.getName());
            return;
        }

        processInterfaceDeterminationObjects(processedTrackedObjectLinks, processedIFlowToAdditionalObjectLinks,
                senderUrlsWithResolvedParams,
                interfaceDeterminationObjects,
                iFlow,
                existentTrackedObjectLinks,
                newLinksCounter,
                batchMode
        );

        processInboundConversionEndpoints(
                processedTrackedObjectLinks, processedIFlowToAdditionalObjectLinks,
                senderUrlsWithResolvedParams,
                inboundConversionEndpointValues,
                payloadIdToInboundConversionTrackedObject,
                iFlow,
                existentTrackedObjectLinks,
                newLinksCounter,
                batchMode
        );
    }

    /**
     * Gathers credential names from both the sender and the receiver endpoint metadata, because
     * either side may reference stored security material.
     */
    public void processSecurityContentDependencies(
            Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
            Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
            TrackedObject iFlow,
            Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
            List<TrackedObject> securityContentObjects,
            MutableInt newLinksCounter,
            boolean batchMode
    ) {
        List<CpiEndpointMetadata> cpiEndpointMetadataList = new ArrayList<>();

        cpiEndpointMetadataList.addAll(iFlow.getDeserializedAdditionalData().getSenderMetadataList());
        cpiEndpointMetadataList.addAll(iFlow.getDeserializedAdditionalData().getReceiverMetadataList());

        // Blank names are dropped before resolution; any exception from the resolver is logged and
        // turns that entry into null, which the next filter removes. One bad parameter therefore
        // skips only that credential and does not abort the pass.
        List<String> credentialNames = cpiEndpointMetadataList.stream()
                .map(CpiEndpointMetadata::getCredentialName)
                .filter(StringUtils::isNotBlank)
                .map(credentialName -> {
                    try {
                        return iFlowParameterResolver.resolveIFlowParameter(iFlow.getName(), credentialName, iFlow.getAgentId(), iFlow.getOrganizationId(), batchMode);
                    } catch (Exception ex) {
                        log.warn("Can't resolve value {} for iflow {}", credentialName, iFlow.getName());
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // Without any resolved name nothing can match, so the object scan is skipped.
        if (CollectionUtils.isEmpty(credentialNames)) {
            return;
        }
        processSecurityContentObjects(
                processedTrackedObjectLinks,
                processedIFlowToAdditionalObjectLinks,
                credentialNames,
                securityContentObjects,
                iFlow,
                existentTrackedObjectLinks,
                newLinksCounter,
                batchMode
        );
    }

    /**
     * Links the flow to each interface determination object that shares at least one URL with the
     * flow's sender URLs. For example, sender URLs ["/a", "/b"] and object URLs ["/b", "/c"] are
     * not disjoint, so that object is linked.
     */
    public void processInterfaceDeterminationObjects(
            Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
            Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
            List<String> senderUrls,
            List<TrackedObject> interfaceDeterminationObjects,
            TrackedObject iFlow,
            Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
            MutableInt newLinksCounter,
            boolean batchMode
    ) {
        log.debug("#processInterfaceDeterminationObjects for iFlow={}", iFlow.getName());
        // Objects with a null or empty URL list are removed first, so Collections.disjoint only
        // ever sees a populated list.
        interfaceDeterminationObjects.stream()
                .filter(interfaceDeterminationObject -> CollectionUtils.isNotEmpty(interfaceDeterminationObject.getDeserializedAdditionalData().getInterfaceDeterminationUrls()))
                .filter(interfaceDeterminationObject -> !Collections.disjoint(senderUrls, interfaceDeterminationObject.getDeserializedAdditionalData().getInterfaceDeterminationUrls()))
                .toList()
                .forEach(interfaceDeterminationObject ->
                        linkIFlowWithPartnerDirectoryObject(
                                processedTrackedObjectLinks, processedIFlowToAdditionalObjectLinks,
                                iFlow,
                                interfaceDeterminationObject,
                                newLinksCounter,
                                existentTrackedObjectLinks,
                                batchMode
                        ));
    }

    /**
     * Each entry's payload holds an endpoint as text; an entry matches when its decoded payload
     * equals one of the sender URLs exactly, and the matched entry's id selects the tracked object
     * to link.
     */
    public void processInboundConversionEndpoints(
            Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
            Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
            List<String> senderUrls,
            List<BlobStoreEntry> inboundConversionEndpointValues,
            Map<String, TrackedObject> payloadIdToInboundConversionTrackedObject,
            TrackedObject iFlow,
            Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
            MutableInt newLinksCounter,
            boolean batchMode
    ) {
        log.debug("#processInboundConversionEndpoints for iFlow={}", iFlow.getName());
        inboundConversionEndpointValues.stream()
                .filter(inboundConversionEndpointValue -> {
                    byte[] decompressedPayload = inboundConversionEndpointValue.getDecompressedPayload();
                    // The payload is decoded as UTF-8; leading or trailing whitespace is kept, so
                    // "/a " would not match a sender URL "/a".
                    String payloadText = new String(decompressedPayload, StandardCharsets.UTF_8);
                    return StringUtils.isNotBlank(payloadText) && senderUrls.contains(payloadText);
                })
                .forEach(inboundConversionEndpointValue -> {
                    TrackedObject inboundConversionTrackedObject = payloadIdToInboundConversionTrackedObject.get(inboundConversionEndpointValue.getId());
                    // An entry whose id has no mapped tracked object is skipped silently, without
                    // a warning.
                    if (!Optional.ofNullable(inboundConversionTrackedObject).isPresent()) {
                        return;
                    }
                    linkIFlowWithPartnerDirectoryObject(
                            processedTrackedObjectLinks, processedIFlowToAdditionalObjectLinks,
                            iFlow,
                            inboundConversionTrackedObject,
                            newLinksCounter,
                            existentTrackedObjectLinks,
                            batchMode
                    );
                });
    }

    /**
     * Matching is by exact, case-sensitive equality between the object's name and a resolved
     * credential name; an object matching several names is still linked once.
     */
    private void processSecurityContentObjects(
            Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
            Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
            List<String> credentialNames,
            List<TrackedObject> securityContentObjects,
            TrackedObject iFlow,
            Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
            MutableInt newLinksCounter,
            boolean batchMode
    ) {
        // Every matching object gets its link checked and recorded, so duplicates in the object
        // list would reach the same link twice, and the processed set keeps the second one from
        // being written.
        securityContentObjects.stream()
                .filter(securityContentObject -> credentialNames.contains(securityContentObject.getName()))
                .forEach(securityContentObject ->
                        linkIFlowWithSecurityContentObject(
                                processedTrackedObjectLinks, processedIFlowToAdditionalObjectLinks,
                                iFlow,
                                securityContentObject,
                                newLinksCounter,
                                existentTrackedObjectLinks,
                                batchMode
                        ));
    }

    /**
     * Builds or reuses the link, then records it in the shared processed set and the caller's
     * per-flow set.
     */
    private void linkIFlowWithPartnerDirectoryObject(
            Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
            Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
            TrackedObject iFlow,
            TrackedObject partnerDirObject,
            MutableInt newLinksCounter,
            Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
            boolean batchMode
    ) {
        TrackedObjectToTrackedObjectLink link = linkIFlowWithAdditionalObjects(processedTrackedObjectLinks, iFlow, partnerDirObject, newLinksCounter, existentTrackedObjectLinks, batchMode);
        storeProcessedIFlowLinksCollections(processedTrackedObjectLinks, processedIFlowToAdditionalObjectLinks, link);
    }

    /**
     * Handles security content the same way as partner directory objects; the two are kept as
     * separate methods.
     */
    private void linkIFlowWithSecurityContentObject(
            Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
            Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
            TrackedObject iFlow,
            TrackedObject securityContentObject,
            MutableInt newLinksCounter,
            Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
            boolean batchMode
    ) {
        TrackedObjectToTrackedObjectLink link = linkIFlowWithAdditionalObjects(processedTrackedObjectLinks, iFlow, securityContentObject, newLinksCounter, existentTrackedObjectLinks, batchMode);
        storeProcessedIFlowLinksCollections(processedTrackedObjectLinks, processedIFlowToAdditionalObjectLinks, link);
    }

    /**
     * Returns the link whether or not it was written. It is written only when it is neither in the
     * existing-link set nor in the processed set; a null processed set disables the second check.
     * Example: a link absent from both sets is written and the counter goes from 3 to 4; a link
     * already processed earlier in the run leaves the counter at 3.
     */
    private TrackedObjectToTrackedObjectLink linkIFlowWithAdditionalObjects(
            Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
            TrackedObject iFlow,
            TrackedObject additionalObject,
            MutableInt newLinksCounter,
            Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
            boolean batchMode
    ) {
        // Links are compared by value through the two ids, so a freshly built instance can be
        // looked up in the sets.
        TrackedObjectToTrackedObjectLink link = new TrackedObjectToTrackedObjectLink(iFlow.getId(), additionalObject.getId());
        if (existentTrackedObjectLinks.contains(link)) {
            log.debug("link {} already exists", link);
        } else {
            if (processedTrackedObjectLinks == null || !processedTrackedObjectLinks.contains(link)) {
                trackedObjectDao.addLinkToTrackedObject(link, batchMode);
                log.debug("new link was added: {}", link);
                newLinksCounter.increment();
            }
        }
        return link;
    }

    /**
     * Records the link even when it already existed, so the caller's per-flow set lists every
     * object the flow depends on, not only newly written links. Either set may be null and is then
     * skipped.
     */
    private void storeProcessedIFlowLinksCollections(
            Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
            Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
            TrackedObjectToTrackedObjectLink link
    ) {
        if (processedTrackedObjectLinks != null) {
            processedTrackedObjectLinks.add(link);
        }
        if (processedIFlowToAdditionalObjectLinks != null) {
            processedIFlowToAdditionalObjectLinks.add(link);
        }
    }

    /**
     * Resolves each artifact reference to a tracked object, writes missing links, and keeps the
     * flow's lists of unresolved references in step with the current run.
     */
    private void processArtifactReferences(
            Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
            List<String> linkingObjectsWarnings,
            TrackedObject iFlow,
            Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks, Map<TrackedObjectType,
            Map<String, TrackedObject>> objectTypeToMapOfObjectNameToObjectMap,
            MutableInt newLinksCounter,
            boolean batchMode
    ) {
        log.debug("start processArtifactReferences for iflow {}", iFlow.getName());
        TrackedObject.AdditionalData iFlowAdditionalData = iFlow.getDeserializedAdditionalData();
        Set<CpiArtifactReference> references = iFlowAdditionalData.getArtifactReferences();
        Set<CpiArtifactReference> notFoundReferences = new HashSet<>();
        Set<CpiArtifactReference> notSupportedReferences = new HashSet<>();
        // Each reference ends in exactly one of three outcomes: unsupported type, no object with
        // that bundle symbolic name, or linked.
        for (CpiArtifactReference reference : references) {
            if (!TrackedObjectType.supportsCpiReferenceType(reference.getType())) {
                notSupportedReferences.add(reference);
                continue;
            }
            TrackedObjectType referenceType = TrackedObjectType.determineCpiExternalResourcesTypeByCpiReferenceType(reference.getType());

            // A type with no inner map falls back to an empty map, so the lookup gives null and
            // the reference counts as not found instead of throwing.
            TrackedObject referenceObject = objectTypeToMapOfObjectNameToObjectMap.getOrDefault(referenceType, new HashMap<>()).get(reference.getBundleSymbolicName());
            if (referenceObject == null) {
                notFoundReferences.add(reference);
                continue;
            }

            TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink(iFlow.getId(), referenceObject.getId());

            // This pass adds the link to the processed set before the write check, and writes
            // based only on the existing-link set, without consulting the processed set.
            processedTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);

            if (!existentTrackedObjectLinks.contains(trackedObjectToTrackedObjectLink)) {
                trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
                newLinksCounter.increment();
            }
        }
        // Tracks whether the flow's stored data changed, so the flow object is saved at most once
        // and only when needed.
        boolean updateIFlowTrackedObject = false;
        // A non-empty result replaces the stored not-found list and adds a warning; an empty
        // result clears a previously stored list, so references that now resolve stop being
        // reported.
        if (!notFoundReferences.isEmpty()) {
            String errorMessage = String.format(
                    "Couldn't find linked external resources for IFlow with name %s: %s",
                    iFlow.getName(),
                    notFoundReferences.stream()
                            .map(reference -> String.format("%s %s", reference.getType(), reference.getName()))
                            .collect(Collectors.joining(", "))
            );
            linkingObjectsWarnings.add(errorMessage);
            iFlowAdditionalData.setNotFoundArtifactReferences(notFoundReferences);
            updateIFlowTrackedObject = true;
            log.warn(errorMessage);
        } else if (!iFlowAdditionalData.getNotFoundArtifactReferences().isEmpty()) {
            iFlowAdditionalData.getNotFoundArtifactReferences().clear();
            updateIFlowTrackedObject = true;
        }
        // Same replace-or-clear rule as above, applied to references of unsupported types.
        if (!notSupportedReferences.isEmpty()) {
            String errorMessage = String.format(
                    "IFlow with name %s has references that are not supported: %s",
                    iFlow.getName(),
                    notSupportedReferences.stream()
                            .map(reference -> String.format("%s %s", reference.getType(), reference.getName()))
                            .collect(Collectors.joining(", "))
            );
            iFlowAdditionalData.setNotSupportedArtifactReferences(notSupportedReferences);
            linkingObjectsWarnings.add(errorMessage);
            updateIFlowTrackedObject = true;
            log.warn(errorMessage);
        } else if (!iFlowAdditionalData.getNotSupportedArtifactReferences().isEmpty()) {
            iFlowAdditionalData.getNotSupportedArtifactReferences().clear();
            updateIFlowTrackedObject = true;
        }
        // The additional data is serialized before the update so the saved flow carries the
        // changed reference lists.
        if (updateIFlowTrackedObject) {
            iFlow.serializeAdditionalData();
            trackedObjectDao.update(iFlow);
        }
    }

    /**
     * Both collaborators are required; no null checks are made here.
     */
    public IFlowExternalResourcesLinker(final TrackedObjectDao trackedObjectDao, final IFlowParameterResolver iFlowParameterResolver) {
        this.trackedObjectDao = trackedObjectDao;
        this.iFlowParameterResolver = iFlowParameterResolver;
    }
}
