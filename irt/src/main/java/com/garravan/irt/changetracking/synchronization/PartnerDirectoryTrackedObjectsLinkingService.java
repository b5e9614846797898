/*
 * Builds parent-child links after a synchronization run, both between integration flows and
 * partner directory parameters and among the parameters themselves. The entry method takes one of
 * two paths. A forced rebuild handles every latest binary and string parameter of the agent and
 * deletes links chosen by the inherited aggregateLinksToDelete before relinking. Otherwise only
 * the parameters the run reported as created or updated are relinked. For each parameter type,
 * linkTrackedObjects first passes each iFlow's resolved sender URLs to the external resources
 * linker, then builds the receiver determination hierarchy by matching pids. One set of processed
 * links is shared through a whole pass, so addLinkToTrackedObject skips links already handled
 * earlier in that pass.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.commons.Utils;
import com.garravan.irt.changetracking.synchronization.cpilinking.IFlowExternalResourcesLinker;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryParameterNameManagerUtils;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.service.iflowconfiguration.IFlowParameterResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.BINARY_PARAMETER;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.STRING_PARAMETER;

/**
 * Spring service bean. trackedObjectDao reaches the parent class through the constructor, while
 * the three fields below serve only iFlow-to-parameter linking and payload lookup.
 */
@Service
public class PartnerDirectoryTrackedObjectsLinkingService extends TrackedObjectsLinkingService {

    private static final Logger log = LoggerFactory.getLogger(PartnerDirectoryTrackedObjectsLinkingService.class);

    /**
     * Loads blob store entries together with their payloads for inbound conversion endpoint
     * parameters; see fetchBlobStoreEntriesByPayloadIds.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;
    /**
     * For each iFlow with sender URLs, gets the filtered parameters, the existing links and the
     * shared processed set, plus a counter for new links.
     */
    private final IFlowExternalResourcesLinker iFlowExternalResourcesLinker;
    /**
     * Supplies each iFlow's sender URLs with parameters resolved; an iFlow that yields none is
     * skipped in both linking methods.
     */
    private final IFlowParameterResolver iFlowParameterResolver;

    /**
     * trackedObjectDao goes to the parent class, and the methods below use it from there as
     * trackedObjectDao.
     */
    public PartnerDirectoryTrackedObjectsLinkingService(
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        IFlowExternalResourcesLinker iFlowExternalResourcesLinker,
        IFlowParameterResolver iFlowParameterResolver
    ) {
        super(trackedObjectDao);
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.iFlowExternalResourcesLinker = iFlowExternalResourcesLinker;
        this.iFlowParameterResolver = iFlowParameterResolver;
    }

    /**
     * When called through the Spring bean, the whole pass runs in one transaction, so a runtime
     * exception rolls back the deletions and links written so far; the private helpers have no
     * boundary of their own.
     */
    @Transactional
    public void buildLinksBetweenPartnerDirectoryTrackedObjects(CttSynchronizationResult synchronizationResult,
                                                                List<TrackedObject> iflowTrackedObjects,
                                                                Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
                                                                Agent agent) {

        log.debug("#buildLinksBetweenPartnerDirectoryTrackedObjects: start linking pd objects, agent={}", agent);

        boolean batchMode = true;
        // A forced rebuild re-examines all latest parameters of each type and deletes links first;
        // otherwise only ids reported as created or updated are relinked. Both branches pass true
        // as the batch mode flag.
        if (synchronizationResult.isRebuildLinksForcefully()) {
            updateLinksBetweenAllLatestObjects(synchronizationResult,
                processedIFlowToAdditionalObjectLinks,
                agent,
                iflowTrackedObjects,
                true
            );
        } else {
            updateChangedTrackedObjectsLinks(synchronizationResult, agent, iflowTrackedObjects, true);
        }

    }

    /**
     * Full rebuild: for each binary or string parameter entry in the result, loads every latest
     * object of that type, deletes the links that aggregateLinksToDelete selects, then relinks all
     * of those objects.
     */
    private void updateLinksBetweenAllLatestObjects(CttSynchronizationResult synchronizationResult,
                                                    Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
                                                    Agent agent,
                                                    List<TrackedObject> iflowTrackedObjects,
                                                    boolean batchMode) {

        // Shared across all object types in the loop, so a link persisted while handling binary
        // parameters is not added again while handling string parameters.
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks = new HashSet<>();
        for (Map.Entry<String, CttSynchronizationResultItem> entry : synchronizationResult.getObjectsInfo().entrySet()) {

            String objectType = entry.getKey();
            CttSynchronizationResultItem resultItem = entry.getValue();
            // Only binary and string parameters are linked. Unlike the incremental path, an entry
            // with no created or updated ids is still processed here.
            if (!resultItem.getObjectType().equals(BINARY_PARAMETER)
                && !resultItem.getObjectType().equals(STRING_PARAMETER)) {
                log.debug("linking was skipped for objectType {}", objectType);
                continue;
            }

            // No id filter is set, so this returns every latest, non-deleted parameter of the type
            // for the agent, not only the ones this run changed.
            List<TrackedObject> latestTrackedObjects = trackedObjectDao.searchByCriteria(
                createTrackedObjectSearchCriteria(resultItem.getObjectType(), agent),
                batchMode
            );

            // The delete set is computed before linkTrackedObjects runs for this type, so links
            // written in this iteration cannot be part of it.
            Set<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinksToDelete = aggregateLinksToDelete(
                latestTrackedObjects,
                processedIFlowToAdditionalObjectLinks,
                processedTrackedObjectLinks,
                agent,
                batchMode
            );

            // The guard avoids a DAO call when there is nothing to delete.
            if (CollectionUtils.isNotEmpty(trackedObjectToTrackedObjectLinksToDelete)) {
                log.debug("proceed to delete {} links", trackedObjectToTrackedObjectLinksToDelete.size());
                trackedObjectDao.deleteTrackedObjectLinksUsingCompositeKey(
                    trackedObjectToTrackedObjectLinksToDelete,
                    batchMode
                );
            }
            // All latest objects of the type are treated as changed here, so every one of them is
            // relinked to the iFlows and to the hierarchy.
            linkTrackedObjects(
                processedTrackedObjectLinks,
                iflowTrackedObjects,
                latestTrackedObjects,
                resultItem.getObjectType(),
                agent,
                batchMode
            );
        }
        log.debug("{} were totally processed", processedTrackedObjectLinks.size());
    }

    /**
     * Incremental pass: for each binary or string parameter entry with created or updated ids,
     * loads just those objects and relinks them.
     */
    private void updateChangedTrackedObjectsLinks(CttSynchronizationResult synchronizationResult,
                                                  Agent agent,
                                                  List<TrackedObject> iflowTrackedObjects,
                                                  boolean batchMode) {

        // Shared across object types in the loop, as in the full rebuild, so duplicates between
        // types are filtered in addLinkToTrackedObject.
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks = new HashSet<>();
        for (Map.Entry<String, CttSynchronizationResultItem> entry : synchronizationResult.getObjectsInfo().entrySet()) {

            String objectType = entry.getKey();
            CttSynchronizationResultItem resultItem = entry.getValue();
            // Skips entries that are neither binary nor string parameters, or that have neither
            // created nor updated ids.
            if (shouldSkipPdParameterLinking(resultItem)) {
                log.debug("linking was skipped for objectType {}", objectType);
                continue;
            }

            // Copied into a new list so that the following addAll does not change the result
            // item's own list. For example, 2 created ids plus 1 updated pair, taken through
            // Pair::getRight, give 3 ids to fetch.
            List<String> trackedObjectIds = new ArrayList<>(resultItem.getCreatedObjectIds());
            trackedObjectIds.addAll(Utils.getValuesList(resultItem.getUpdatedObjectIds(), Pair::getRight));
            log.debug("{} objects of type {} were created or updated", trackedObjectIds.size(), objectType);

            //The fetched objects here are lastObjects -> latest objects at the end of sync and changed objects were created and updated during sync
            List<TrackedObject> changedTrackedObjects = trackedObjectDao.searchByCriteria(
                createTrackedObjectSearchCriteria(
                    trackedObjectIds,
                    resultItem.getObjectType(),
                    agent
                ),
                batchMode
            );

            // An empty fetch skips only this object type, so object types later in the map are
            // still linked in this run.
            if (CollectionUtils.isEmpty(changedTrackedObjects)) {
                log.debug("no changed partnerDirectory objects were fetched, agent={}", agent);
                continue;
            }
            // Called only with a non-empty list, after the empty check above.
            linkTrackedObjects(
                processedTrackedObjectLinks,
                iflowTrackedObjects,
                changedTrackedObjects,
                resultItem.getObjectType(),
                agent,
                batchMode
            );
        }
        log.debug("linked objects ={}", processedTrackedObjectLinks.size());
    }

    /**
     * Runs two steps on the same changed objects and the same processed set: iFlow dependencies
     * first, then the receiver determination hierarchy.
     */
    private void linkTrackedObjects(Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                    List<TrackedObject> iflowTrackedObjects,
                                    List<TrackedObject> changedTrackedObjects,
                                    TrackedObjectType objectType,
                                    Agent agent,
                                    boolean batchMode) {

        // iFlow-to-parameter links are handled first, through the external resources linker.
        synchronizeIFlowsWithPartnerDirectoryDependencies(
            processedTrackedObjectLinks,
            iflowTrackedObjects,
            changedTrackedObjects,
            objectType,
            agent,
            batchMode
        );

        // Then parameter-to-parameter links are built. It gets the same processed set, so links
        // recorded by the previous step are visible here.
        createReceiverDeterminationHierarchy(
            changedTrackedObjects,
            processedTrackedObjectLinks,
            agent,
            batchMode
        );
    }

    // Binary parameters are linked as interface determinations, the rest as inbound conversion endpoints
    private void synchronizeIFlowsWithPartnerDirectoryDependencies(Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                                                   List<TrackedObject> iflowTrackedObjects,
                                                                   List<TrackedObject> changedPartnerDirectoryObjects,
                                                                   TrackedObjectType objectType,
                                                                   Agent agent,
                                                                   boolean batchMode) {

        // Ids of the changed parameters, used to load the links in which they already appear as
        // children.
        List<String> changedPartnerDirectoryIds = changedPartnerDirectoryObjects
            .stream()
            .map(AbstractEntity::getId)
            .collect(Collectors.toList());

        // Wrapped in a HashSet and passed on to the linker together with the processed set for
        // every iFlow.
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks = new HashSet<>(
            trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(
                changedPartnerDirectoryIds,
                batchMode
            )
        );

        // The object type of the whole batch decides the route; any type other than binary goes to
        // inbound conversion endpoint linking.
        if (objectType.equals(BINARY_PARAMETER)) {
            processIFlowAndInterfaceDeterminationLinking(
                processedTrackedObjectLinks,
                changedPartnerDirectoryObjects,
                iflowTrackedObjects,
                existentTrackedObjectLinks,
                batchMode
            );
        } else {
            processIFlowAndInboundConversionEndpointLinking(
                processedTrackedObjectLinks,
                changedPartnerDirectoryObjects,
                iflowTrackedObjects,
                existentTrackedObjectLinks,
                agent,
                batchMode
            );
        }
    }

    /**
     * Links iFlows to string parameters whose param id is InboundConversionEndpoint, passing the
     * parameters' blob store payloads to the linker along with the sender URLs.
     */
    private void processIFlowAndInboundConversionEndpointLinking(Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                                                 List<TrackedObject> changedParentDirectoryParams,
                                                                 List<TrackedObject> iFlows,
                                                                 Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
                                                                 Agent agent,
                                                                 boolean batchMode) {

        // The param id is parsed from the object name and compared case-sensitively. A binary
        // parameter, or any other param id, is dropped.
        List<TrackedObject> inboundConversionEndpoints = changedParentDirectoryParams
            .stream()
            .filter(changedParentDirectoryParam -> {
                String changedParentDirectoryParamId = PartnerDirectoryParameterNameManagerUtils.retrieveParamIdFromName(changedParentDirectoryParam.getName());
                return changedParentDirectoryParam.getObjectType().equals(STRING_PARAMETER)
                    && changedParentDirectoryParamId.equals("InboundConversionEndpoint");
            })
            .collect(Collectors.toList());

        // An early return here skips both the blob store query and the per-iFlow sender URL
        // resolution.
        if (CollectionUtils.isEmpty(inboundConversionEndpoints)) {
            log.debug("not found inboundConversionEndpoints");
            return;
        }

        // Keyed by payload id so the linker can map blob store entries back to their tracked
        // objects. Collectors.toMap throws IllegalStateException if two endpoints share a payload
        // id.
        Map<String, TrackedObject> payloadIdToInboundConversionTrackedObject = inboundConversionEndpoints
            .stream()
            .collect(Collectors.toMap(TrackedObject::getPayloadId, Function.identity()));

        // The map's keys are the payload ids, and they are used as blob store entry ids in the
        // lookup.
        List<BlobStoreEntry> inboundConversionEndpointBlobStoreEntries = fetchBlobStoreEntriesByPayloadIds(
            payloadIdToInboundConversionTrackedObject.keySet(),
            agent,
            batchMode
        );

        // One counter for all iFlows, so the final log line shows the total across every iFlow.
        MutableInt newLinksCounter = new MutableInt();

        for (TrackedObject iFlow: iFlows) {
            // Sender URLs are resolved separately for each iFlow; an empty or null list means the
            // iFlow is skipped.
            List<String> senderUrlsWithResolvedParams = iFlowParameterResolver.retrieveSenderUrlsWithResolvedParamsFromIFlow(iFlow, batchMode);
            if (CollectionUtils.isEmpty(senderUrlsWithResolvedParams)) {
                log.debug("#processIFlowAndInboundConversionEndpointLinking, senderUrlsWithResolvedParams list of iflow {} is empty", iFlow.getName());
                continue;
            }
            // null is passed as the second argument. The blob entries, the payload-id map and the
            // existing links are shared by every iFlow in this loop.
            iFlowExternalResourcesLinker.processInboundConversionEndpoints(
                processedTrackedObjectLinks,
                null,
                senderUrlsWithResolvedParams,
                inboundConversionEndpointBlobStoreEntries,
                payloadIdToInboundConversionTrackedObject,
                iFlow,
                existentTrackedObjectLinks,
                newLinksCounter,
                batchMode
            );
        }

        log.debug("inboundConversionEndpoint newLinksCounter ={}", newLinksCounter.getValue());
    }

    /**
     * Links iFlows to binary parameters whose param id is interfaceDetermination. No blob store
     * lookup is done on this path.
     */
    private void processIFlowAndInterfaceDeterminationLinking(Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                                              List<TrackedObject> binaryParameters,
                                                              List<TrackedObject> iFlows,
                                                              Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
                                                              boolean batchMode) {
        log.debug("#processIFlowAndInterfaceDeterminationLinking: binaryParamTrackedObjects count ={}", binaryParameters.size());

        // Only the param id parsed from the name is checked here, not the object type; the caller
        // routes only BINARY_PARAMETER batches to this method.
        List<TrackedObject> interfaceDeterminationObjects = binaryParameters
            .stream()
            .filter(binaryParameter -> {
                String paramId = PartnerDirectoryParameterNameManagerUtils.retrieveParamIdFromName(binaryParameter.getName());
                return paramId.equals("interfaceDetermination");
            })
            .collect(Collectors.toList());

        // Returns before any sender URL resolution when the batch holds no interface determination
        // parameter.
        if (CollectionUtils.isEmpty(interfaceDeterminationObjects)) {
            log.debug("not found interfaceDeterminationParamTrackedObjects");
            return;
        }

        // One counter shared across all iFlows for the summary log line.
        MutableInt newLinksCounter = new MutableInt();
        for (TrackedObject iFlow: iFlows) {
            List<String> senderUrlsWithResolvedParams = iFlowParameterResolver.retrieveSenderUrlsWithResolvedParamsFromIFlow(iFlow, batchMode);
            if (CollectionUtils.isEmpty(senderUrlsWithResolvedParams)) {
                log.debug("#processIFlowAndInterfaceDeterminationLinking, senderUrlsWithResolvedParams list of iflow {} is empty", iFlow.getName());
                continue;
            }
            iFlowExternalResourcesLinker.processInterfaceDeterminationObjects(
                processedTrackedObjectLinks,
                null,
                senderUrlsWithResolvedParams,
                interfaceDeterminationObjects,
                iFlow,
                existentTrackedObjectLinks,
                newLinksCounter,
                batchMode
            );
        }

        log.debug("interfaceDetermination newLinksCounter ={}", newLinksCounter.getValue());
    }

    /**
     * Looks up blob store entries, with payloads, by id within the agent's organization, using the
     * given payload ids as entry ids.
     */
    private List<BlobStoreEntry> fetchBlobStoreEntriesByPayloadIds(Set<String> payloadIds,
                                                                   Agent agent,
                                                                   boolean batchMode) {

        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(agent.getOrganizationId());
        // The set is copied into a list because the criteria take a list of ids.
        blobStoreEntrySearchCriteria.setBlobStoreEntryIds(new ArrayList<>(payloadIds));
        return blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode);
    }

    /**
     * Links changed parameters into the receiver determination hierarchy. A changed receiver
     * determination becomes the parent of the parameters whose pids match, and any other changed
     * parameter becomes the child of the receiver determinations whose pids match.
     */
    private void createReceiverDeterminationHierarchy(List<TrackedObject> changedPartnerDirectoryParams,
                                                      Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                                      Agent agent,
                                                      boolean batchMode) {

        log.debug(
            "proceed to createReceiverDeterminationHierarchy of {} objects, already processedTrackedObjectLinks count={}",
            changedPartnerDirectoryParams.size(),
            processedTrackedObjectLinks.size()
        );

        // A new ArrayList of these ids is built for each of the two DAO calls below.
        List<String> changedPartnerDirectoryParamObjectIds = changedPartnerDirectoryParams.stream().map(AbstractEntity::getId).toList();
        // Links whose parent is a changed parameter, grouped as parent id to child ids. It is used
        // when a changed receiver determination is the parent, so its existing children are not
        // linked again.
        Map<String, List<String>> existingChangedPDParamIdToChildrenForParent = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(new ArrayList<>(changedPartnerDirectoryParamObjectIds), batchMode)
            .stream()
            .collect(Collectors.groupingBy(TrackedObjectToTrackedObjectLink::getParentId, Collectors.mapping(TrackedObjectToTrackedObjectLink::getChildId, Collectors.toList())));
        // Links whose child is a changed parameter, grouped by their parent id. For example,
        // receiver determination R already linked to changed P1 and P2 gives R to [P1, P2], which
        // is checked before linking R to a changed parameter.
        Map<String, List<String>> existingChangedPDParamIdToChildrenForChildren = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(new ArrayList<>(changedPartnerDirectoryParamObjectIds), batchMode)
            .stream()
            .collect(Collectors.groupingBy(TrackedObjectToTrackedObjectLink::getParentId, Collectors.mapping(TrackedObjectToTrackedObjectLink::getChildId, Collectors.toList())));

        //take all binary parameter
        List<TrackedObject> binaryDirectoryParams = trackedObjectDao.searchByCriteria(
            createBinaryTrackedObjectSearchCriteria(agent),
            batchMode
        );

        //take receiver determination objects
        List<TrackedObject> receiverDeterminationParams = binaryDirectoryParams
            .stream()
            .filter(binaryDirectoryParam -> {
                // Here the param id is taken from the tracked object, while changed parameters
                // below parse it from their name.
                String paramId = PartnerDirectoryParameterNameManagerUtils.retrieveParamIdFromTrackedObject(binaryDirectoryParam);
                // Blank or null param ids are dropped before the equals check.
                if (!StringUtils.isNotBlank(paramId)) {
                    return false;
                }
                return paramId.equals("receiverDetermination");
            })
            .collect(Collectors.toList());

        // link each changed partner directory parameter
        for (TrackedObject changedPartnerDirectoryParam : changedPartnerDirectoryParams) {
            // Both the param id and the pid of the changed parameter are parsed from its name.
            String changedPartnerDirectoryParamId = PartnerDirectoryParameterNameManagerUtils.retrieveParamIdFromName(changedPartnerDirectoryParam.getName());
            String changedPartnerDirectoryPid = PartnerDirectoryParameterNameManagerUtils.retrievePidFromName(changedPartnerDirectoryParam.getName());

            // A changed receiver determination links downward to matching parameters; any other
            // changed parameter links upward to matching receiver determinations.
            if (changedPartnerDirectoryParamId.equals("receiverDetermination")) {
                // Uses the parent-keyed map, because the changed object is the parent here.
                executeLinkingAsReceiverDetermination(
                    changedPartnerDirectoryParam,
                    changedPartnerDirectoryPid,
                    existingChangedPDParamIdToChildrenForParent,
                    processedTrackedObjectLinks,
                    agent,
                    batchMode
                );
            } else {
                // Uses the child-side map, keyed by the receiver determination id, because the
                // changed object is the child here.
                executeLinkingAsPartnerDirectoryParamObject(
                    changedPartnerDirectoryParam,
                    changedPartnerDirectoryPid,
                    existingChangedPDParamIdToChildrenForChildren,
                    processedTrackedObjectLinks,
                    receiverDeterminationParams,
                    batchMode
                );
            }
        }
    }

    /**
     * Finds the receiver determinations whose pid equals the changed parameter's pid, or is that
     * pid with its last segment removed, and links each one as parent of the changed parameter.
     */
    private void executeLinkingAsPartnerDirectoryParamObject(TrackedObject partnerDirectoryParamObject,
                                                             String changedPartnerDirectoryPid,
                                                             Map<String, List<String>> existingChangedPDParamIdToChildrenForChildren,
                                                             Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                                             List<TrackedObject> receiverDeterminationParams,
                                                             boolean batchMode) {

        log.debug("#executeLinkingAsPartnerDirectoryParamObject: partnerDirectoryParamObject={}", partnerDirectoryParamObject);
        // Runs over the receiver determinations found once per
        // createReceiverDeterminationHierarchy call; each match becomes a parent link to the
        // changed parameter.
        receiverDeterminationParams
            .stream()
            .filter(receiverDeterminationParamTrackedObject -> {

                // A receiver determination without a pid cannot match anything and is skipped.
                String receiverDeterminationPidToMatch = PartnerDirectoryParameterNameManagerUtils.retrievePidFromTrackedObject(receiverDeterminationParamTrackedObject);
                if (StringUtils.isBlank(receiverDeterminationPidToMatch)) {
                    return false;
                }
                //match the pid followed by one more "~"-separated segment
                String matchingPattern = String.format("^%s~[^~]+$", Pattern.quote(receiverDeterminationPidToMatch));
                // Pattern.quote makes the pid literal, so regex characters in it have no effect.
                // For example, with receiver pid A~B, changed pid A~B~C matches, while A~B~C~D and
                // A~BX~C do not.
                Pattern pattern = Pattern.compile(matchingPattern);
                // The changed parameter's pid is tested against the receiver determination's
                // pattern, and the child-side map is looked up by the receiver determination's id.
                return matchConditions(
                    receiverDeterminationParamTrackedObject,
                    partnerDirectoryParamObject,
                    changedPartnerDirectoryPid,
                    receiverDeterminationPidToMatch,
                    existingChangedPDParamIdToChildrenForChildren,
                    pattern
                );
            })
            .collect(Collectors.toList())
            .forEach(receiverDeterminationParam ->
                addLinkToTrackedObject(
                    receiverDeterminationParam.getId(), // parent
                    partnerDirectoryParamObject.getId(), // children
                    processedTrackedObjectLinks,
                    batchMode
                )
            );
    }

    /**
     * Links a changed receiver determination as parent of every other latest parameter of the
     * agent whose pid equals its pid or extends it by one segment.
     */
    private void executeLinkingAsReceiverDetermination(TrackedObject receiverDeterminationObject,
                                                       String receiverDeterminationParamPid,
                                                       Map<String, List<String>> existingChangedPDParamIdToChildrenForParent,
                                                       Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                                       Agent agent,
                                                       boolean batchMode) {
        log.debug("#executeLinkingAsReceiverDetermination: receiverDeterminationObject={}", receiverDeterminationObject);
        // Loads all latest binary and string parameters of the agent, and it does so once for each
        // changed receiver determination.
        List<TrackedObject> allPartnerDirectoryParams = trackedObjectDao.searchByCriteria(
            createPartnerDirectoryParamsTrackedObjectSearchCriteria(agent),
            batchMode
        );

        // Built from the receiver determination's own pid; candidate pids are tested against it.
        // With pid A~B, the candidates A~B and A~B~X qualify.
        String receiverDeterminationPidMatchingPattern = String.format("^%s~[^~]+$", Pattern.quote(receiverDeterminationParamPid));
        Pattern pattern = Pattern.compile(receiverDeterminationPidMatchingPattern);
        // The receiver determination itself is excluded by id, since its pid would pass the
        // equality check and it would be linked to itself.
        allPartnerDirectoryParams
            .stream()
            .filter(partnerDirectoryParamToExclude -> !partnerDirectoryParamToExclude.getId().equals(receiverDeterminationObject.getId()))
            .filter(partnerDirectoryParamToMatch -> {
                // Candidates without a pid are dropped before matching.
                String partnerDirectoryPid = PartnerDirectoryParameterNameManagerUtils.retrievePidFromTrackedObject(partnerDirectoryParamToMatch);
                if (StringUtils.isBlank(partnerDirectoryPid)) {
                    return false;
                }

                // The existing-links map is keyed by parent id, so the lookup uses the receiver
                // determination's id.
                return matchConditions(
                    receiverDeterminationObject,
                    partnerDirectoryParamToMatch,
                    partnerDirectoryPid,
                    receiverDeterminationParamPid,
                    existingChangedPDParamIdToChildrenForParent,
                    pattern
                );
            })
            .toList()
            .forEach(partnerDirectoryParamToMatch -> addLinkToTrackedObject(
                    receiverDeterminationObject.getId(),
                    partnerDirectoryParamToMatch.getId(),
                    processedTrackedObjectLinks,
                    batchMode
                )
            );
    }

    /**
     * True when the parameter's pid fits the pattern or equals the receiver determination's pid,
     * and the map lists no existing link from that receiver determination to the parameter. For
     * example, pids A~B and A~B~C with no recorded link give true.
     */
    private boolean matchConditions(TrackedObject receiverDeterminationObject,
                                    TrackedObject partnerDirectoryParamToMatch,
                                    String partnerDirectoryParamPid,
                                    String receiverDeterminationParamPid,
                                    Map<String, List<String>> existingChangedPDParamIdToChildrenForParent,
                                    Pattern pattern) {
        // find with ^ and $ and no MULTILINE flag succeeds only when the whole pid fits the
        // pattern.
        Matcher matcher = pattern.matcher(partnerDirectoryParamPid);
        // Null when the receiver determination has no link recorded in the map; this counts as not
        // linked.
        List<String> existingParentIdLinks = existingChangedPDParamIdToChildrenForParent.get(receiverDeterminationObject.getId());
        boolean regexComparisonSuccessful = matcher.find();
        // Equality covers a parameter that shares the receiver determination's exact pid, which
        // the one-extra-segment pattern does not match.
        boolean equalityOfPid = receiverDeterminationParamPid.equals(partnerDirectoryParamPid);
        // The map holds only links loaded before this pass. Links added during the pass are caught
        // by the processed-set check in addLinkToTrackedObject.
        boolean notAlreadyLinked = CollectionUtils.isEmpty(existingParentIdLinks)
            || !existingParentIdLinks.contains(partnerDirectoryParamToMatch.getId());

        return (regexComparisonSuccessful || equalityOfPid) && notAlreadyLinked;
    }

    /**
     * Persists the link unless an equal link is already in the processed set, then records it. The
     * check relies on the link type's equals and hashCode.
     */
    private void addLinkToTrackedObject(String parentId,
                                        String childId,
                                        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                        boolean batchMode) {
        TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = createTrackedObjectToTrackedObjectLink(parentId, childId);
        if (processedTrackedObjectLinks.contains(trackedObjectToTrackedObjectLink)) {
            log.debug("trackedObjectToTrackedObjectLink {} is already processed", trackedObjectToTrackedObjectLink);
            return;
        }

        // The link is recorded only after the DAO call returns, so a failed write is not marked as
        // processed.
        trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
        log.debug("persisted trackedObjectToTrackedObjectLink={}", trackedObjectToTrackedObjectLink);
        processedTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);
    }

    /**
     * Builds a transient link object; the creation date is the current time, and nothing is
     * persisted here.
     */
    private TrackedObjectToTrackedObjectLink createTrackedObjectToTrackedObjectLink(String parentId, String linkId) {
        TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink();
        trackedObjectToTrackedObjectLink.setParentId(parentId);
        trackedObjectToTrackedObjectLink.setCreationDate(new Date());
        trackedObjectToTrackedObjectLink.setChildId(linkId);
        return trackedObjectToTrackedObjectLink;
    }

    /**
     * Returns true for any type other than binary or string parameter. For a parameter type, it
     * returns true only when both id lists are empty, e.g. 0 created and 0 updated ids.
     */
    private boolean shouldSkipPdParameterLinking(CttSynchronizationResultItem resultItem) {
        if (!resultItem.getObjectType().equals(BINARY_PARAMETER)
            && !resultItem.getObjectType().equals(STRING_PARAMETER)) {
            return true;
        }
        return CollectionUtils.isEmpty(resultItem.getCreatedObjectIds())
            && CollectionUtils.isEmpty(resultItem.getUpdatedObjectIds());
    }

    /**
     * Partner directory objects of one type, restricted to the given ids, on top of the agent's
     * common filters.
     */
    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(List<String> trackedObjectIds, TrackedObjectType trackedObjectType, Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = initTrackedObjectSearchCriteria(agent);
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.PARTNER_DIRECTORY));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(trackedObjectType));
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
        return trackedObjectSearchCriteria;
    }

    /**
     * The same filter without ids; the full rebuild uses it to load every latest object of the
     * type.
     */
    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(TrackedObjectType trackedObjectType, Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = initTrackedObjectSearchCriteria(agent);
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.PARTNER_DIRECTORY));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(trackedObjectType));
        return trackedObjectSearchCriteria;
    }

    /**
     * Both binary and string parameters, used to find candidate children of a receiver
     * determination.
     */
    private TrackedObjectSearchCriteria createPartnerDirectoryParamsTrackedObjectSearchCriteria(Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = initTrackedObjectSearchCriteria(agent);
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.PARTNER_DIRECTORY));
        trackedObjectSearchCriteria.setObjectTypes(Arrays.asList(BINARY_PARAMETER, STRING_PARAMETER));
        return trackedObjectSearchCriteria;
    }

    /**
     * Only binary parameters; receiver determinations are then picked out of these by param id.
     */
    private TrackedObjectSearchCriteria createBinaryTrackedObjectSearchCriteria(Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = initTrackedObjectSearchCriteria(agent);
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.PARTNER_DIRECTORY));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(BINARY_PARAMETER));
        return trackedObjectSearchCriteria;
    }

    /**
     * Common base for every query here: the agent's organization and agent id, only latest
     * objects, and no deleted ones.
     */
    private TrackedObjectSearchCriteria initTrackedObjectSearchCriteria(Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        return trackedObjectSearchCriteria;
    }
}
