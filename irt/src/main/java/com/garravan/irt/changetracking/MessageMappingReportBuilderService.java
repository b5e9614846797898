/*
 * Produces Excel reports for message mappings, each returned as a file name paired with a byte
 * stream: a documentation report for one mapping, a comparison of two or more mappings, and an
 * old-versus-new comparison of the mappings inside two versions of an iFlow. Each public entry
 * point loads its tracked objects by id within one organization, checks their types, and resolves
 * each mapping's payload bytes. PRO mappings read their internal payload from the blob store,
 * while CPI mappings go through TrackedObjectsService. The bytes, together with the bundled xlsx
 * template, go to MessageMappingExcelReportBuilder, and the resulting bytes are wrapped in a
 * ByteArrayOutputStream. IOException from reading the template or writing the stream is rethrown
 * as ApplicationException.
 */
package com.garravan.irt.changetracking;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.changetracking.report.MessageMappingExcelReportBuilder;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.MessageMappingReportBuilderServiceFacade;
import com.garravan.irt.common.facade.dto.BuildComparisonReportOfMessageMappingsRequest;
import com.garravan.irt.common.facade.dto.BuildComparisonReportOfOldAndNewMessageMappingsRequest;
import com.garravan.irt.common.facade.dto.PairOfMessageMappings;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.mchange.v1.io.InputStreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * Spring service with no mutable state of its own: it holds only injected collaborators and the
 * template resource, so every call builds its report from scratch.
 */
@Service
public class MessageMappingReportBuilderService implements MessageMappingReportBuilderServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(MessageMappingReportBuilderService.class);

    /**
     * Message formats for lookup failures; the id that could not be resolved is substituted for
     * %s.
     */
    private static final String CANNOT_FIND_PAYLOAD = "Cannot find payload with id: %s";
    private static final String CANNOT_FIND_TRACKED_OBJECT = "Cannot find tracked object with id %s";
    private static final String CANNOT_BUILD_REPORT_FOR_IFLOWS = "Cannot build iFlow message mappings excel report: ";

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectsService trackedObjectsService;

    /**
     * A single xlsx template serves every report kind; each call opens a new stream on it, so
     * every report starts from the unmodified template bytes.
     */
    private final Resource messageMappingsComparisonReportTemplate;

    /**
     * Spring injects the collaborators through the constructor and resolves the template from the
     * classpath.
     */
    public MessageMappingReportBuilderService(TrackedObjectDao trackedObjectDao,
                                              BlobStoreEntryDao blobStoreEntryDao,
                                              TrackedObjectsService trackedObjectsService,
                                              @Value("classpath:MessageMappingsComparisonReportTemplate.xlsx") Resource messageMappingsComparisonReportTemplate) {
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.trackedObjectsService = trackedObjectsService;
        this.messageMappingsComparisonReportTemplate = messageMappingsComparisonReportTemplate;
    }

    /**
     * Builds a comparison report for the given mapping ids on one platform and names the file
     * "<name>_comp.xlsx". The file name comes from whichever mapping is first in the map's
     * iteration order, split on "|". A CPI mapping renamed "|Orders" splits to ["", "Orders"], so
     * the blank first part gives "Orders_comp.xlsx". A PRO name "MM_Orders" has no bar and is used
     * whole.
     */
    @Override
    public MutablePair<String, ByteArrayOutputStream> buildMessageMappingsComparisonReport(List<String> messageMappingObjectIds,
                                                                                           Platform platform,
                                                                                           boolean keepOrderOfTrackedObjects,
                                                                                           String organizationId) {
        log.debug("#buildMessageMappingsComparisonReport(List<String> messageMappingObjectIds, String organizationId): {}, {}", messageMappingObjectIds, organizationId);
        // try-with-resources closes the template stream even when building the report throws.
        try (InputStream messageMappingsComparisonReportTemplateIS = messageMappingsComparisonReportTemplate.getInputStream()) {
            boolean batchMode = false;
            // Every lookup on this path runs with batchMode false.
            Map<TrackedObject, byte[]> messageMappingToInnerPayloadMap = prepareDataForBuildingOfComparisonReport(organizationId, messageMappingObjectIds, platform, batchMode);
            byte[] report = buildComparisonReport(messageMappingToInnerPayloadMap, InputStreamUtils.getBytes(messageMappingsComparisonReportTemplateIS), messageMappingObjectIds, keepOrderOfTrackedObjects);
            // Relies on prepareDataForBuildingOfComparisonReport having returned a non-empty map;
            // the PRO branch returns a HashMap, so this key is not tied to the order of the
            // requested ids.
            TrackedObject messageMapping = (TrackedObject) messageMappingToInnerPayloadMap.keySet().toArray()[0];
            String[] nameParts = messageMapping.getName().split("\\|");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(report);
            String fileName = StringUtils.isNotBlank(nameParts[0]) ? nameParts[0] : nameParts[1];
            return new MutablePair<>(String.format("%s_comp.xlsx", fileName), outputStream);
        } catch (IOException ex) {
            // Covers failures both in reading the template bytes and in writing the report into
            // the output stream.
            log.debug("Cannot build excel report of message mappings comparison: ", ex);
            throw new ApplicationException("Cannot build excel report of message mappings comparison: ", ex);
        }
    }

    /**
     * Picks the report shape. Exactly two ids whose first two mappings share a name are treated as
     * two versions of one mapping, and they get the old/new layout. Anything else, such as three
     * ids or two differently named mappings, gets the side-by-side layout for all mappings.
     */
    private byte[] buildComparisonReport(Map<TrackedObject, byte[]> messageMappingToInnerPayloadMap,
                                         byte[] messageMappingsComparisonReportTemplate,
                                         List<String> messageMappingObjectIds,
                                         boolean keepOrderOfTrackedObjects) {
        TrackedObject[] messageMappings = messageMappingToInnerPayloadMap.keySet().toArray(new TrackedObject[0]);

        // Names are compared after the CPI "|" prefixing, so two CPI_MESSAGE_MAPPING objects named
        // "X" both read "|X" and still match.
        if (messageMappingObjectIds.size() == 2 && messageMappings[0].getName().equals(messageMappings[1].getName())) {
            return MessageMappingExcelReportBuilder.buildComparisonReportOfOldAndNewMessageMappings(
                    prepareRequestForBuildingComparisonReportOfOldAndNewMessageMappings(
                            messageMappings,
                            messageMappingToInnerPayloadMap,
                            messageMappingObjectIds,
                            keepOrderOfTrackedObjects
                    ),
                    messageMappingsComparisonReportTemplate
            );
        } else {
            // doRemoveIFlowNameFromReport is true only when every mapping is CPI_MESSAGE_MAPPING.
            // A single MAPPING or PRO mapping in the set turns it false.
            BuildComparisonReportOfMessageMappingsRequest request = BuildComparisonReportOfMessageMappingsRequest.builder()
                    .messageMappingToPayloadMap(messageMappingToInnerPayloadMap)
                    .doRemoveIFlowNameFromReport(messageMappingToInnerPayloadMap.keySet().stream()
                            .allMatch(trackedObject -> TrackedObjectType.CPI_MESSAGE_MAPPING.equals(trackedObject.getObjectType()))
                    )
                    .build();

            return MessageMappingExcelReportBuilder.buildComparisonReportOfMessageMappings(
                    request,
                    messageMappingsComparisonReportTemplate
            );
        }
    }

    /**
     * Decides which of the two mappings is "old" (index 0) and which is "new", swapping the array
     * entries in place when needed. If keepOrderOfTrackedObjects is false, the lower revision
     * becomes old: revisions [5, 3] swap, so old is rev 3 and new is rev 5, and equal revisions
     * stay as they are. If it is true, the mapping whose id equals the first requested id becomes
     * old: ids ["b","a"] with array [a, b] swap, so old is b.
     */
    private BuildComparisonReportOfOldAndNewMessageMappingsRequest prepareRequestForBuildingComparisonReportOfOldAndNewMessageMappings(
            TrackedObject[] messageMappings,
            Map<TrackedObject, byte[]> messageMappingToInnerPayloadMap,
            List<String> messageMappingObjectIds,
            boolean keepOrderOfTrackedObjects
    ) {
        if ((!keepOrderOfTrackedObjects && messageMappings[1].getRevision() < messageMappings[0].getRevision())
                || (keepOrderOfTrackedObjects && !messageMappings[0].getId().equals(messageMappingObjectIds.get(0)))) {
            TrackedObject buf = messageMappings[1];
            messageMappings[1] = messageMappings[0];
            messageMappings[0] = buf;
        }

        // Payloads are looked up by the reordered TrackedObject keys, so each payload stays with
        // its own mapping after a swap. The iFlow-name flag is taken from the old mapping's type
        // alone.
        return BuildComparisonReportOfOldAndNewMessageMappingsRequest.builder()
                .pairsOfMessageMappings(Collections.singletonList(
                        PairOfMessageMappings.builder()
                                .oldMessageMapping(messageMappings[0])
                                .oldMessageMappingPayload(messageMappingToInnerPayloadMap.get(messageMappings[0]))
                                .newMessageMapping(messageMappings[1])
                                .newMessageMappingPayload(messageMappingToInnerPayloadMap.get(messageMappings[1]))
                                .build())
                )
                .doRemoveIFlowNameFromReport(TrackedObjectType.CPI_MESSAGE_MAPPING.equals(messageMappings[0].getObjectType()))
                .build();
    }

    /**
     * Builds the documentation report for one mapping and names it "<name>_doc.xlsx", using the
     * same "|" split rule as the comparison report. Only PRO and CPI are accepted; any other
     * platform makes prepareDataForBuildingOfMessageMappingReport throw IllegalArgumentException.
     */
    @Override
    public MutablePair<String, ByteArrayOutputStream> buildMessageMappingReport(String messageMappingObjectId,
                                                                                Platform platform,
                                                                                String organizationId) {
        log.debug("#buildMessageMappingReport(String messageMappingObjectId, String organizationId): {}, {}", messageMappingObjectId, organizationId);
        try (InputStream messageMappingsComparisonReportTemplateIS = messageMappingsComparisonReportTemplate.getInputStream()) {
            boolean batchMode = false;
            Pair<TrackedObject, byte[]> messageMappingToInnerPayload = prepareDataForBuildingOfMessageMappingReport(organizationId, messageMappingObjectId, platform, batchMode);
            // The pair's key is the mapping (after any CPI renaming) and its right side is the
            // decompressed payload.
            byte[] report = MessageMappingExcelReportBuilder.buildMessageMappingReport(messageMappingToInnerPayload.getKey(), messageMappingToInnerPayload.getRight(), InputStreamUtils.getBytes(messageMappingsComparisonReportTemplateIS));
            String[] nameParts = messageMappingToInnerPayload.getKey().getName().split("\\|");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(report);
            String fileName = StringUtils.isNotBlank(nameParts[0]) ? nameParts[0] : nameParts[1];
            return new MutablePair<>(String.format("%s_doc.xlsx", fileName), outputStream);
        } catch (IOException ex) {
            log.debug("Cannot build message mapping excel report: ", ex);
            throw new ApplicationException("Cannot build message mapping excel report: ", ex);
        }
    }

    /**
     * Here the ids identify two iFlow tracked objects, not mappings. Both are loaded and
     * validated, then put in old/new order. The message mappings inside each are gathered into one
     * request, and the rendering is delegated to buildMessageMappingsReportForCpiMessageMappings.
     */
    @Override
    public MutablePair<String, ByteArrayOutputStream> buildMessageMappingsReportForIFlows(String firstIFlowId, String secondIFlowId, boolean keepOrderOfTrackedObjects, String organizationId) {
        log.debug("#buildMessageMappingsReportForIFlows(String firstIFlowId, String secondIFlowId, boolean keepOrderOfTrackedObjects, String organizationId): {}, {}, {}, {}", firstIFlowId, secondIFlowId, keepOrderOfTrackedObjects, organizationId);
        boolean batchMode = false;
        BuildComparisonReportOfOldAndNewMessageMappingsRequest request = prepareRequestForBuildingMessageMappingsReportForIFlows(firstIFlowId, secondIFlowId, keepOrderOfTrackedObjects, organizationId, batchMode);
        return buildMessageMappingsReportForCpiMessageMappings(request, organizationId);
    }

    /**
     * Public entry for callers that already hold a prepared old/new request. It renders the
     * request against the template and names the file "<request file
     * name>_message_mapping_doc.xlsx", using whatever getFileName returns.
     */
    public MutablePair<String, ByteArrayOutputStream> buildMessageMappingsReportForCpiMessageMappings(BuildComparisonReportOfOldAndNewMessageMappingsRequest request, String organizationId) {
        log.debug("#buildMessageMappingsReportForCpiMessageMappings(BuildComparisonReportOfOldAndNewMessageMappingsRequest request, String organizationId): {}, {}", request, organizationId);
        try (InputStream messageMappingsComparisonReportTemplateIS = messageMappingsComparisonReportTemplate.getInputStream()) {
            byte[] report = MessageMappingExcelReportBuilder.buildComparisonReportOfOldAndNewMessageMappings(
                    request,
                    InputStreamUtils.getBytes(messageMappingsComparisonReportTemplateIS)
            );

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(report);
            return new MutablePair<>(String.format("%s_message_mapping_doc.xlsx", request.getFileName()), outputStream);
        } catch (IOException ex) {
            log.debug(CANNOT_BUILD_REPORT_FOR_IFLOWS, ex);
            throw new ApplicationException(CANNOT_BUILD_REPORT_FOR_IFLOWS, ex);
        }
    }

    /**
     * Loads both objects within the organization and requires, through Assert, that both ids are
     * non-blank, that both objects exist, and that they share type and name. Only then does it
     * order them. If keepOrderOfTrackedObjects is false and the second has the lower revision,
     * they swap: first rev 7 and second rev 4 give old = second. Equal revisions, or keepOrder
     * true, keep the order of the arguments.
     */
    private Pair<TrackedObject, TrackedObject> getOldVersionAndNewVersion(String firstIFlowId, String secondIFlowId, boolean keepOrderOfTrackedObjects, String organizationId, boolean batchMode) {
        Assert.isTrue(StringUtils.isNotBlank(firstIFlowId), "First object id must be not null!");
        Assert.isTrue(StringUtils.isNotBlank(secondIFlowId), "Second object id must be not null!");
        TrackedObject oldTrackedObject = trackedObjectDao.getByIdAndOrganizationId(firstIFlowId, organizationId, batchMode);
        Assert.notNull(oldTrackedObject, String.format(CANNOT_FIND_TRACKED_OBJECT, firstIFlowId));
        TrackedObject newTrackedObject = trackedObjectDao.getByIdAndOrganizationId(secondIFlowId, organizationId, batchMode);
        Assert.notNull(newTrackedObject, String.format(CANNOT_FIND_TRACKED_OBJECT, secondIFlowId));
        Assert.isTrue(oldTrackedObject.getObjectType() == newTrackedObject.getObjectType(), String.format("Selected objects must have the same types! First: %s, second: %s", oldTrackedObject.getObjectType(), newTrackedObject.getObjectType()));
        Assert.isTrue(oldTrackedObject.getName().equals(newTrackedObject.getName()), String.format("Selected objects must have the same names! First: %s, second: %s", oldTrackedObject.getName(), newTrackedObject.getName()));
        if (!keepOrderOfTrackedObjects && newTrackedObject.getRevision() < oldTrackedObject.getRevision()) {
            TrackedObject buf = oldTrackedObject;
            oldTrackedObject = newTrackedObject;
            newTrackedObject = buf;
        }
        return new ImmutablePair<>(oldTrackedObject, newTrackedObject);
    }

    /**
     * Prefixes the name of each CPI_MESSAGE_MAPPING with "<iFlowName>|" by changing the entity in
     * place; MAPPING objects keep their names. Callers in this class pass "", so "Orders" becomes
     * "|Orders". That blank first part is what makes the file-name logic fall back to the second
     * part.
     */
    private void addIFlowNameToCpiMessageMappingName(List<TrackedObject> messageMappings, String iFlowName) {
        for (TrackedObject messageMapping : messageMappings) {
            if (TrackedObjectType.CPI_MESSAGE_MAPPING.equals(messageMapping.getObjectType())) {
                messageMapping.setName(String.format("%s|%s", iFlowName, messageMapping.getName()));
            }
        }
    }

    /**
     * Resolves and orders the two iFlows by id, then builds the request from the entities.
     */
    private BuildComparisonReportOfOldAndNewMessageMappingsRequest prepareRequestForBuildingMessageMappingsReportForIFlows(String firstIFlowId, String secondIFlowId, boolean keepOrderOfTrackedObjects, String organizationId, boolean batchMode) {
        Pair<TrackedObject, TrackedObject> oldAndNewVersions = getOldVersionAndNewVersion(firstIFlowId, secondIFlowId, keepOrderOfTrackedObjects, organizationId, batchMode);
        TrackedObject oldIFlow = oldAndNewVersions.getLeft();
        TrackedObject newIFlow = oldAndNewVersions.getRight();
        return prepareRequestForBuildingMessageMappingsReportForIFlows(oldIFlow, newIFlow, batchMode);
    }

    /**
     * Collects a mapping-to-payload map for each iFlow version, passing the same flags to both
     * calls so the two sides are gathered alike. The request is then created with the old iFlow's
     * name and false for the final argument.
     */
    private BuildComparisonReportOfOldAndNewMessageMappingsRequest prepareRequestForBuildingMessageMappingsReportForIFlows(TrackedObject oldIFlow, TrackedObject newIFlow, boolean batchMode) {
        Assert.notNull(oldIFlow, "Old version of iFlow must be not null!");
        Assert.notNull(newIFlow, "New version of iFlow must be not null!");
        Map<TrackedObject, byte[]> oldMessageMappingToPayloadMap = trackedObjectsService.getMessageMappingsAndPayloads(oldIFlow, true, batchMode);
        Map<TrackedObject, byte[]> newMessageMappingToPayloadMap = trackedObjectsService.getMessageMappingsAndPayloads(newIFlow, true, batchMode);
        return BuildComparisonReportOfOldAndNewMessageMappingsRequest.create(
                oldMessageMappingToPayloadMap,
                newMessageMappingToPayloadMap,
                oldIFlow.getName(),
                false
        );
    }

    /**
     * Loads the mappings for a comparison and returns each with its payload bytes. The search is
     * limited to the organization and the requested ids. PRO accepts only MESSAGE_MAPPING; CPI
     * accepts MAPPING or CPI_MESSAGE_MAPPING; any other platform passes an empty type list.
     */
    private Map<TrackedObject, byte[]> prepareDataForBuildingOfComparisonReport(String organizationId, List<String> messageMappingObjectIds, Platform platform, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(messageMappingObjectIds);
        if (Platform.PRO.equals(platform)) {
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.MESSAGE_MAPPING));
        } else if (Platform.CPI.equals(platform)) {
            trackedObjectSearchCriteria.setObjectTypes(Arrays.asList(TrackedObjectType.MAPPING, TrackedObjectType.CPI_MESSAGE_MAPPING));
        } else {
            trackedObjectSearchCriteria.setObjectTypes(Collections.emptyList());
        }
        List<TrackedObject> messageMappings = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        // A CPI MAPPING only counts as a message mapping when its name ends in ".mmap". For
        // example, CPI ids for "a.mmap" (MAPPING), "b.xsl" (MAPPING) and "c" (CPI_MESSAGE_MAPPING)
        // leave two objects, because b is dropped.
        if (Platform.CPI.equals(platform)) {
            messageMappings = messageMappings.stream()
                    .filter(
                            messageMapping -> TrackedObjectType.CPI_MESSAGE_MAPPING.equals(messageMapping.getObjectType())
                                    || messageMapping.getName().endsWith(".mmap")
                    )
                    .collect(Collectors.toList());

            // Renaming happens before payloads are fetched, so the later name checks and file
            // names see the "|" prefix.
            addIFlowNameToCpiMessageMappingName(messageMappings, "");
        }

        // Counts the objects left after the search and the CPI filter. Ids that were not found, or
        // were filtered out, do not count toward the two required.
        if (messageMappings.size() < 2) {
            throw new ApplicationException(String.format("Select 2 or more message mappings!"));
        }
        Map<TrackedObject, byte[]> messageMappingToInnerPayloadMap;
        // PRO payloads come from the blob store through internal payload ids, CPI payloads come
        // from TrackedObjectsService, and any other platform gets an empty map.
        if (Platform.PRO.equals(platform)) {
            messageMappingToInnerPayloadMap = getPayloadsForProMessageMapping(messageMappings, organizationId, batchMode);
        } else if (Platform.CPI.equals(platform)) {
            messageMappingToInnerPayloadMap = trackedObjectsService.getObjectToPayloadMap(
                    messageMappings,
                    organizationId,
                    batchMode
            );
        } else {
            messageMappingToInnerPayloadMap = new HashMap<>();
        }
        return messageMappingToInnerPayloadMap;
    }

    /**
     * Loads and validates one mapping for its platform, applies the CPI name prefix, and fetches
     * its payload. PRO reads the internal payload id and CPI reads the plain payload id. A missing
     * blob store entry raises ApplicationException naming that id.
     */
    private Pair<TrackedObject, byte[]> prepareDataForBuildingOfMessageMappingReport(String organizationId, String messageMappingObjectId, Platform platform, boolean batchMode) {
        TrackedObject messageMapping;
        if (Platform.PRO.equals(platform)) {
            messageMapping = getMessageMappingForPro(organizationId, messageMappingObjectId, batchMode);
        } else if (Platform.CPI.equals(platform)) {
            messageMapping = getMessageMappingForCpi(organizationId, messageMappingObjectId, batchMode);
            addIFlowNameToCpiMessageMappingName(Collections.singletonList(messageMapping), "");
        } else {
            throw new IllegalArgumentException("Message mapping report is available only for PRO and CPI systems");
        }

        String payloadId = Platform.PRO.equals(platform) ? messageMapping.getInternalPayloadId() : messageMapping.getPayloadId();

        BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId, batchMode);
        if (payload == null) {
            throw new ApplicationException(String.format(CANNOT_FIND_PAYLOAD, payloadId));
        }
        return new ImmutablePair<>(messageMapping, payload.getDecompressedPayload());
    }

    /**
     * Works in two passes around one batch query. First, every mapping must have a non-blank
     * internal payload id, so a single gap aborts the call before any blob is read. Then all
     * payloads are fetched by those ids in one search and indexed by entity id. Second, each
     * mapping must find its payload in that index, or the call fails naming the missing id. The
     * result is a HashMap, so its iteration order follows hashing rather than the order of the
     * input list.
     */
    private Map<TrackedObject, byte[]> getPayloadsForProMessageMapping(List<TrackedObject> messageMappings,
                                                                       String organizationId,
                                                                       boolean batchMode) {
        for (TrackedObject messageMapping : messageMappings) {
            if (StringUtils.isBlank(messageMapping.getInternalPayloadId())) {
                log.debug("Cannot build excel report of message mappings comparison, because one or more message mappings don't have internal payload");
                throw new ApplicationException("Cannot build excel report of message mappings comparison, because one or more message mappings don't have internal payload");
            }
        }
        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
        blobStoreEntrySearchCriteria.setBlobStoreEntryIds(Utils.getValuesList(messageMappings, TrackedObject::getInternalPayloadId));
        Map<String, BlobStoreEntry> internalPayloadIdToInternalPayload = Utils.buildIdToObjectMap(blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode), AbstractEntity::getId);
        Map<TrackedObject, byte[]> messageMappingToInnerPayloadMap = new HashMap<>();
        for (TrackedObject messageMapping : messageMappings) {
            if (!internalPayloadIdToInternalPayload.containsKey(messageMapping.getInternalPayloadId())) {
                log.debug(String.format(CANNOT_FIND_PAYLOAD, messageMapping.getInternalPayloadId()));
                throw new ApplicationException(String.format(CANNOT_FIND_PAYLOAD, messageMapping.getInternalPayloadId()));
            }
            // Stores the decompressed bytes, so the report builder gets plain payload content.
            messageMappingToInnerPayloadMap.put(messageMapping, internalPayloadIdToInternalPayload.get(messageMapping.getInternalPayloadId()).getDecompressedPayload());
        }
        return messageMappingToInnerPayloadMap;
    }

    /**
     * Accepts only an existing MESSAGE_MAPPING in the organization that has a non-blank internal
     * payload id. Checking the id here means the later blob lookup always has an id to use.
     */
    private TrackedObject getMessageMappingForPro(String organizationId,
                                                  String messageMappingObjectId,
                                                  boolean batchMode) {
        TrackedObject messageMapping = trackedObjectDao.getByIdAndOrganizationId(messageMappingObjectId, organizationId, batchMode);
        if (messageMapping == null) {
            throw new ApplicationException(String.format("Cannot find tracked object with id: %s", messageMappingObjectId));
        }
        if (!TrackedObjectType.MESSAGE_MAPPING.equals(messageMapping.getObjectType())) {
            throw new ApplicationException("Message mapping excel report can be built only for message mapping");
        }
        if (StringUtils.isBlank(messageMapping.getInternalPayloadId())) {
            throw new ApplicationException("Cannot build message mapping excel report, because message mapping doesn't have internal payload");
        }
        return messageMapping;
    }

    /**
     * Accepts an existing CPI_MESSAGE_MAPPING, or a MAPPING whose name ends in ".mmap". This
     * matches the filter used for CPI comparisons, so the single report and the comparison report
     * accept the same CPI objects.
     */
    private TrackedObject getMessageMappingForCpi(String organizationId,
                                                  String messageMappingObjectId,
                                                  boolean batchMode) {
        TrackedObject messageMapping = trackedObjectDao.getByIdAndOrganizationId(messageMappingObjectId, organizationId, batchMode);
        if (messageMapping == null) {
            throw new ApplicationException(String.format("Cannot find tracked object with id: %s", messageMappingObjectId));
        }
        if (
                !TrackedObjectType.MAPPING.equals(messageMapping.getObjectType())
                        && !TrackedObjectType.CPI_MESSAGE_MAPPING.equals(messageMapping.getObjectType())
        ) {
            throw new ApplicationException("Message mapping excel report can be built only for message mapping");
        }
        // The ".mmap" check uses the stored name, which is read before the "|" prefixing done by
        // the caller.
        if (TrackedObjectType.MAPPING.equals(messageMapping.getObjectType()) && !messageMapping.getName().endsWith(".mmap")) {
            throw new ApplicationException("Message mapping excel report can be built only for mapping with 'mmap' extension");
        }
        return messageMapping;
    }
}
