/*
 * Compares two stored versions of tracked objects and returns the differences as a structured
 * DiffReport, a unified text diff, or an HTML OpenAPI diff. Each entry point loads the two tracked
 * objects or payload entries for one organization and checks that they exist and share a type.
 * Most then put the lower revision first, load the matching blob-store payloads and pick a
 * FileType from the registry and object type. The structured path can first reduce IFlow payloads
 * through CpiObjectService, and the IFlow-parts path reduces payloads with an XSLT stylesheet. The
 * parts path then splits the report's diff lines into per-element lists keyed by element name or
 * id.
 */
package com.garravan.irt.testing.comparison;

import com.garravan.commons.Utils;
import com.garravan.commons.XMLUtils;
import com.garravan.commons.ZipUtils;
import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.changetracking.CpiObjectService;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.response.ComparisonResultIFlowsPartsResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.XsltUtils;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.transport.diff.VersionToUploadVsCurrentTargetVersionCpiPayloadComparator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openapitools.openapidiff.core.OpenApiCompare;
import org.openapitools.openapidiff.core.model.ChangedOpenApi;
import org.openapitools.openapidiff.core.output.HtmlRender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Spring singleton whose collaborators are all injected through the constructor at the end of the
 * class; the only other instance state is the injected stylesheet resource, so calls share nothing
 * mutable.
 */
@Service
public class TrackedObjectsComparisonService implements TrackedObjectsComparisonServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(TrackedObjectsComparisonService.class);

    /**
     * Loads tracked-object metadata (type, registry, revision, payload ids, additional data) by
     * id, scoped to an organization.
     */
    private final TrackedObjectDao trackedObjectDao;
    /**
     * Loads the stored payload entries that tracked objects point to; entries arrive compressed
     * and are decompressed here before diffing.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;
    /**
     * Produces the structured DiffReport used by every compareAndBuildReport overload.
     */
    private final DiffHelper diffHelper;
    /**
     * Produces the unified text diff between two zip archives for compareUsingJavaDiffUtils.
     */
    private final DiffUtilsComparisonService diffUtilsComparisonService;
    /**
     * Attaches child resource objects to an IFlow tracked object and reduces IFlow payloads before
     * a simplified comparison.
     */
    private final CpiObjectService cpiObjectService;

    /**
     * Read through getInputStream on each simplifyPartOfIFlow call, so every transformation gets
     * its own stream and closes it.
     */
    @Value("classpath:StylesheetForSimplifyingIFlowParts.xsl")
    private Resource stylesheetForSimplifyingIFlowPartsResource;

    /**
     * Compares the full payloads, or the internal payloads when asked, without IFlow
     * simplification; all checks and loading happen in the private compareVersions.
     */
    @Override
    public DiffReport compareVersions(String firstObjectId,
                                      String secondObjectId,
                                      boolean compareInternalPayloads,
                                      boolean keepOrderOfTrackedObjects,
                                      String organizationId) throws IOException {
        return compareVersions(firstObjectId, secondObjectId, compareInternalPayloads, false, keepOrderOfTrackedObjects, organizationId);
    }

    /**
     * Same flow with simplification on and internal payloads off; the private method rejects
     * objects that are not CPI_IFLOW.
     */
    @Override
    public DiffReport compareSimplifiedIFlowPayloadVersions(String firstObjectId, String secondObjectId, boolean keepOrderOfTrackedObjects, String organizationId) throws IOException {
        return compareVersions(firstObjectId, secondObjectId, false, true, keepOrderOfTrackedObjects, organizationId);
    }

    /**
     * Takes blob-store payload ids, not tracked-object ids, so no type check or revision ordering
     * happens: the old and new sides stay as the caller passed them.
     */
    @Override
    public ComparisonResultIFlowsPartsResponse compareSimplifiedIFlowPartsPayloadVersions(String oldPayloadId,
                                                                                          String newPayloadId,
                                                                                          Set<String> elementNames,
                                                                                          String organizationId) throws IOException {
        log.debug("#compareSimplifiedIFlowPartsPayloadVersions(String oldPayloadId, String newPayloadId, Set<String> elementNames, String organizationId): {}, {}, {}, {}", oldPayloadId, newPayloadId, elementNames, organizationId);
        // Every DAO call in this class passes false here.
        final boolean batchMode = false;
        // Spring's Assert throws IllegalArgumentException with the given message, so blank ids
        // fail before any database access.
        Assert.isTrue(StringUtils.isNotBlank(oldPayloadId), "Old payload id must be not null!");
        Assert.isTrue(StringUtils.isNotBlank(newPayloadId), "New payload id must be not null!");

        BlobStoreEntry oldPayload = blobStoreEntryDao.getByIdAndOrganizationId(oldPayloadId, organizationId, batchMode);
        // An id that exists only under another organization also lands here, because the lookup is
        // scoped to organizationId.
        Assert.notNull(oldPayload, String.format("Old version payload with id %s not found in the database!", oldPayloadId));

        BlobStoreEntry newPayload = blobStoreEntryDao.getByIdAndOrganizationId(newPayloadId, organizationId, batchMode);
        Assert.notNull(newPayload, String.format("New version payload with id %s not found in the database!", newPayloadId));

        // decompress changes the entries in place; it must run before getPayload, or the XSLT
        // would receive compressed bytes.
        oldPayload.decompress();
        newPayload.decompress();

        return compareSimplifiedIFlowPartsPayloadVersions(oldPayload.getPayload(), newPayload.getPayload(), elementNames);
    }

    @Override
    public ComparisonResultIFlowsPartsResponse compareSimplifiedIFlowPartsPayloadVersions(byte[] oldPayload,
                                                                                          byte[] newPayload,
                                                                                          Set<String> elementNames) {
        // A null side skips the stylesheet and reaches the diff as null, so a part present in only
        // one version can still be compared.
        byte[] oldFile = oldPayload != null ? simplifyPartOfIFlow(oldPayload, elementNames) : null;
        byte[] newFile = newPayload != null ? simplifyPartOfIFlow(newPayload, elementNames) : null;

        // Fixed to XML because the stylesheet output is always XML, whatever the source payload
        // was.
        DiffReport diffReport = compareAndBuildReport(
            oldFile,
            newFile,
            FileType.XML
        );

        ComparisonResultIFlowsPartsResponse comparisonResultIFlowsPartsResponse = new ComparisonResultIFlowsPartsResponse();
        // Each side of the report is grouped on its own with the same element names, so the old
        // map holds only old-version lines and the new map only new-version lines.
        comparisonResultIFlowsPartsResponse.setOldElementNameToDiffLinesMap(createElementNameToDiffLinesMap(diffReport.getOldVersion(), elementNames));
        comparisonResultIFlowsPartsResponse.setNewElementNameToDiffLinesMap(createElementNameToDiffLinesMap(diffReport.getNewVersion(), elementNames));

        return comparisonResultIFlowsPartsResponse;
    }

    /**
     * Returns an HTML report built by openapi-diff. Unlike the other entry points there is no
     * keep-order flag: the lower revision always becomes the old specification.
     */
    @Override
    public String compareSwaggerSpecifications(String firstObjectId, String secondObjectId, String organizationId) {
        log.debug("#compareVersions(String firstObjectId, String secondObjectId, String organizationId): {}, {}, {}", firstObjectId, secondObjectId, organizationId);
        final boolean batchMode = false;
        Assert.isTrue(StringUtils.isNotBlank(firstObjectId), "First object id must be not null!");
        Assert.isTrue(StringUtils.isNotBlank(secondObjectId), "Second object id must be not null!");

        TrackedObject firstTrackedObject = trackedObjectDao.getByIdAndOrganizationId(firstObjectId, organizationId, batchMode);
        Assert.notNull(firstTrackedObject, String.format("First object with id %s not found in the database!", firstObjectId));

        TrackedObject secondTrackedObject = trackedObjectDao.getByIdAndOrganizationId(secondObjectId, organizationId, batchMode);
        Assert.notNull(secondTrackedObject, String.format("Second object with id %s not found in the database!", secondObjectId));

        Assert.isTrue(
            firstTrackedObject.getObjectType().equals(secondTrackedObject.getObjectType()),
            String.format("Selected object must have the same type! First: %s, second: %s", firstTrackedObject.getObjectType(), secondTrackedObject.getObjectType())
        );

        // Puts the lower revision first; with equal revisions the caller's order is kept. Example:
        // revisions 7 and 4 are swapped so that 4 is compared against 7.
        if (secondTrackedObject.getRevision() < firstTrackedObject.getRevision()) {
            TrackedObject buf = firstTrackedObject;
            firstTrackedObject = secondTrackedObject;
            secondTrackedObject = buf;
        }
        // Both payloads come back from one search, and the id-keyed map lets each side pick its
        // own entry regardless of result order.
        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
        blobStoreEntrySearchCriteria.setBlobStoreEntryIds(Arrays.asList(
            firstTrackedObject.getPayloadId(),
            secondTrackedObject.getPayloadId()
        ));
        List<BlobStoreEntry> blobStoreEntries = blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode);
        Map<String, BlobStoreEntry> payloadIdToPayloadMap = Utils.buildIdToObjectMap(
            blobStoreEntries,
            AbstractEntity::getId
        );

        BlobStoreEntry oldVersionBlobStoreEntry = payloadIdToPayloadMap.get(firstTrackedObject.getPayloadId());
        BlobStoreEntry newVersionBlobStoreEntry = payloadIdToPayloadMap.get(secondTrackedObject.getPayloadId());

        // Specifications are decoded as UTF-8 text because OpenApiCompare.fromContents takes
        // strings.
        String oldSpecification = new String(oldVersionBlobStoreEntry.getDecompressedPayload(), StandardCharsets.UTF_8);
        String newSpecification = new String(newVersionBlobStoreEntry.getDecompressedPayload(), StandardCharsets.UTF_8);
        String diffString;

        // try-with-resources closes the writer and then the byte stream after the report has been
        // read into diffString.
        try (
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStreamWriter resultWriter = new OutputStreamWriter(baos)
        ) {
            ChangedOpenApi diff = OpenApiCompare.fromContents(oldSpecification, newSpecification);
            // The report title is the newer object's displayed name, since the swap above made the
            // second object the higher revision.
            HtmlRender render = new HtmlRender(secondTrackedObject.getDisplayedName(), "");
            render.render(diff, resultWriter);
            diffString = baos.toString("UTF-8");
        } catch (Exception ex) {
            // Any failure, including a specification that cannot be parsed, becomes an
            // ApplicationException whose message tells the user to fall back to the JSON viewer.
            throw new ApplicationException("Cannot compare swagger specifications, use JSON viewer: " + ExceptionUtils.getMessage(ex), ex);
        }
        return diffString;
    }

    /**
     * Overload for callers that already hold the payloads, where one side may be missing (e.g. an
     * object that exists only in the new version). With simplification on, each non-null tracked
     * object is simplified; the new side also takes an explicit technical name and package name. A
     * side whose tracked object is null keeps its raw payload.
     */
    public DiffReport compareAndBuildReport(TrackedObject oldTrackedObject,
                                            TrackedObject newTrackedObject,
                                            byte[] oldPayload,
                                            byte[] newPayload,
                                            String newIFlowTechnicalName,
                                            String newPackageName,
                                            FileType fileType,
                                            List<String> itemIgnoreList,
                                            ComparisonParameters comparisonParameters,
                                            List<CollectionItemIdentificationRule> collectionItemIdentificationRules,
                                            boolean compareSimplifiedIFlowModel) {
        final boolean batchMode = false;
        // One null side is allowed, but with both null there is nothing to tell which side exists,
        // so the call is rejected.
        if (oldTrackedObject == null && newTrackedObject == null) {
            throw new IllegalArgumentException("Both old and new tracked objects are null. At least one of them must be not null to process comparison");
        }

        // Defaults to the raw payloads; they are replaced only by the simplified bytes below.
        byte[] oldFile = oldPayload;
        byte[] newFile = newPayload;

        if (compareSimplifiedIFlowModel) {
            if (oldTrackedObject != null) {
                // Child resource objects are attached before simplifyIFlow is called, so the
                // tracked object it receives already carries them.
                oldTrackedObject.setChildObjects(cpiObjectService.getResourceTrackedObjects(
                    oldTrackedObject,
                    batchMode,
                    false
                ));
                oldFile = cpiObjectService.simplifyIFlow(oldPayload, oldTrackedObject);
            }

            if (newTrackedObject != null) {
                newTrackedObject.setChildObjects(cpiObjectService.getResourceTrackedObjects(
                    newTrackedObject,
                    batchMode,
                    false
                ));

                // The new side uses the overload that takes a technical name and package name, so
                // the simplified new payload is built with those values, not only with what the
                // tracked object carries.
                newFile = cpiObjectService.simplifyIFlow(newPayload, newTrackedObject, newIFlowTechnicalName, newPackageName);
            }
        }

        return compareAndBuildReport(oldFile, newFile, fileType, itemIgnoreList, comparisonParameters, collectionItemIdentificationRules);
    }

    /**
     * Uses DiffHelper's short form, with no ignore list, parameters or identification rules from
     * this class.
     */
    public DiffReport compareAndBuildReport(byte[] oldVersionPayload, byte[] newVersionPayload, FileType fileType) {
        return diffHelper.compareAndBuildReport(oldVersionPayload, newVersionPayload, fileType);
    }

    /**
     * Passes every option to DiffHelper unchanged; the null lists and default parameters used by
     * compareVersions arrive here.
     */
    public DiffReport compareAndBuildReport(byte[] oldVersionPayload,
                                            byte[] newVersionPayload,
                                            FileType fileType,
                                            List<String> itemIgnoreList,
                                            ComparisonParameters comparisonParameters,
                                            List<CollectionItemIdentificationRule> collectionItemIdentificationRules) {
        return diffHelper.compareAndBuildReport(
            oldVersionPayload,
            newVersionPayload,
            fileType,
            itemIgnoreList,
            comparisonParameters,
            collectionItemIdentificationRules
        );
    }

    /**
     * Produces a unified text diff by reducing both versions to zip archives. Archive-typed
     * objects are diffed from their stored archives. Other objects have their single payload
     * wrapped in a one-entry zip so the same archive diff applies. Missing payload entries are
     * reported as ApplicationException, not through Assert.
     */
    @Override
    public String compareUsingJavaDiffUtils(String firstObjectId,
                                            String secondObjectId,
                                            boolean keepOrderOfTrackedObjects,
                                            boolean compareInternalPayloads,
                                            String organizationId) {
        final boolean batchMode = false;
        Assert.isTrue(StringUtils.isNotBlank(firstObjectId), "First object id must be not null!");
        Assert.isTrue(StringUtils.isNotBlank(secondObjectId), "Second object id must be not null!");
        TrackedObject firstTrackedObject = trackedObjectDao.getByIdAndOrganizationId(firstObjectId, organizationId);
        Assert.notNull(firstTrackedObject, String.format("First object with id %s not found in the database!", firstObjectId));

        TrackedObject secondTrackedObject = trackedObjectDao.getByIdAndOrganizationId(secondObjectId, organizationId);
        Assert.notNull(secondTrackedObject, String.format("Second object with id %s not found in the database!", secondObjectId));

        Assert.isTrue(
            firstTrackedObject.getObjectType().equals(secondTrackedObject.getObjectType()),
            String.format("Selected object must have the same type! First: %s, second: %s", firstTrackedObject.getObjectType(), secondTrackedObject.getObjectType())
        );

        // The revision swap is skipped when the caller asks to keep the order, so old and new then
        // follow the argument order.
        if (!keepOrderOfTrackedObjects && secondTrackedObject.getRevision() < firstTrackedObject.getRevision()) {
            TrackedObject buf = firstTrackedObject;
            firstTrackedObject = secondTrackedObject;
            secondTrackedObject = buf;
        }

        // Only the first object's type is checked; the type-equality assertion above guarantees
        // the second has the same type, so both sides read the same kind of archive id.
        final boolean objectHasArchivePayload = TrackedObjectType.API_PROXY.equals(firstTrackedObject.getObjectType()) ||
            TrackedObjectType.getCpiObjectWithArchiveTypes().contains(firstTrackedObject.getObjectType());
        final String oldPayloadId;
        final String newPayloadId;
        // Archive types take precedence: for them compareInternalPayloads is ignored and the
        // archive ids in the deserialized additional data replace the payload ids.
        if (objectHasArchivePayload) {
            oldPayloadId = TrackedObjectType.API_PROXY.equals(firstTrackedObject.getObjectType()) ?
                firstTrackedObject.getDeserializedAdditionalData().getApiProxyArchiveId() :
                firstTrackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId();
            newPayloadId = TrackedObjectType.API_PROXY.equals(secondTrackedObject.getObjectType()) ?
                secondTrackedObject.getDeserializedAdditionalData().getApiProxyArchiveId() :
                secondTrackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId();
        } else if (compareInternalPayloads) {
            // Both internal payload ids must be present; comparing an internal payload with a
            // regular one is not attempted.
            if (StringUtils.isBlank(firstTrackedObject.getInternalPayloadId()) || StringUtils.isBlank(secondTrackedObject.getInternalPayloadId())) {
                throw new ApplicationException("Couldn't compare internal payloads because as they don't exist at least for one of selected tracked objects");
            }
            oldPayloadId = firstTrackedObject.getInternalPayloadId();
            newPayloadId = secondTrackedObject.getInternalPayloadId();
        } else {
            oldPayloadId = firstTrackedObject.getPayloadId();
            newPayloadId = secondTrackedObject.getPayloadId();
        }
        // Each side is loaded on its own, so the error message says which version is missing.
        BlobStoreEntry oldBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(oldPayloadId, organizationId, batchMode);
        if (oldBlobStoreEntry == null) {
            throw new ApplicationException(String.format("Can't find older version payload by id %s", oldPayloadId));
        }

        BlobStoreEntry newBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(newPayloadId, organizationId, batchMode);
        if (newBlobStoreEntry == null) {
            throw new ApplicationException(String.format("Can't find newer version payload by id %s", newPayloadId));
        }

        try {
            byte[] oldArchive, newArchive;
            // Both single-file archives use the old entry's name, so the two zips hold an entry
            // with the same name even if the new entry's name differs.
            if (!objectHasArchivePayload) {
                String entryName = oldBlobStoreEntry.getNameWithExtension();

                byte[] oldDecompressedPayload = oldBlobStoreEntry.getDecompressedPayload();
                byte[] newDecompressedPayload = newBlobStoreEntry.getDecompressedPayload();

                // No target content type is passed here. For a partner-directory BINARY_PARAMETER,
                // contentType.equals(null) is false, so the type falls back to TEXT. Example:
                // content type "text/xml" yields TEXT on this path.
                FileType fileType = defineFileType(oldBlobStoreEntry, firstTrackedObject.getObjectType(), firstTrackedObject.getRegistryType(), firstTrackedObject.getDeserializedAdditionalData().getContentType(), null);

                // Both XML sides are pretty-printed the same way before zipping, so the line-based
                // diff compares text formatted under one rule on each side.
                if (FileType.XML == fileType) {
                    oldDecompressedPayload = XMLUtils.prettyPrintXML(new String(oldDecompressedPayload, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    newDecompressedPayload = XMLUtils.prettyPrintXML(new String(newDecompressedPayload, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                }

                oldArchive = ZipUtils.compress(oldDecompressedPayload, entryName);
                newArchive = ZipUtils.compress(newDecompressedPayload, entryName);
            } else {
                // Archive payloads are passed to the zip diff as stored, after decompression only.
                oldArchive = oldBlobStoreEntry.getDecompressedPayload();
                newArchive = newBlobStoreEntry.getDecompressedPayload();
            }
            return diffUtilsComparisonService.buildUnifiedDiffBetweenTwoZipArchives(oldArchive, newArchive);
        } catch (IOException ex) {
            // Only IOException from zipping, pretty-printing or diffing is wrapped here; other
            // runtime exceptions pass through unchanged.
            throw new ApplicationException("Couldn't compare payloads:" + ex.getMessage(), ex);
        }
    }


    /**
     * With no content types given, partner-directory objects always resolve to TEXT.
     */
    @Override
    public FileType defineFileType(BlobStoreEntry blobStoreEntry, TrackedObjectType trackedObjectType, RegistryType trackedObjectRegistryType) {
        return defineFileType(blobStoreEntry, trackedObjectType, trackedObjectRegistryType, null, null);
    }

    /**
     * Picks the FileType from the registry type first and the object type second, with TEXT as the
     * result when no branch sets one. The registry type must not be null, because a Java switch on
     * a null enum throws NullPointerException. Branches that read the entry's extension need a
     * non-null blobStoreEntry.
     */
    public FileType defineFileType(BlobStoreEntry blobStoreEntry,
                                   TrackedObjectType trackedObjectType,
                                   RegistryType trackedObjectRegistryType,
                                   String contentType,
                                   String targetContentType) {
        FileType fileType = FileType.TEXT;
        switch (trackedObjectRegistryType) {
            case INTEGRATION_DIRECTORY:
            case REPOSITORY:
                fileType = FileType.XML;
                break;
            case CLOUD_INTEGRATION:
                switch (trackedObjectType) {
                    case PACKAGE:
                    case CPI_IFLOW:
                    case VALUE_MAPPING:
                    case CPI_MESSAGE_MAPPING:
                    case CPI_FUNCTION_LIBRARIES:
                    case SCHEMA:
                        fileType = FileType.XML;
                        break;
                    case FILE_DOCUMENT:
                    case URL_DOCUMENT:
                        // Document objects are typed by extension. Unlike API_MANAGEMENT, an
                        // unknown extension here gives BINARY, not TEXT. Example: "pdf" yields
                        // BINARY and "json" yields JSON.
                        switch (blobStoreEntry.determineExtension()) {
                            case "xml":
                                fileType = FileType.XML;
                                break;
                            case "json":
                                fileType = FileType.JSON;
                                break;
                            case "txt":
                                fileType = FileType.TEXT;
                                break;
                            default:
                                fileType = FileType.BINARY;
                        }
                        break;
                    case MAPPING:
                        fileType = defineFileTypeForMapping(blobStoreEntry);
                        break;
                    case CPI_IFLOW_CONFIGURATION:
                        fileType = FileType.JSON;
                        break;
                    case ARCHIVE:
                        fileType = FileType.BINARY;
                        break;
                    // Other cloud-integration object types keep the TEXT default.
                    default:
                        break;
                }
                break;
            case PARTNER_DIRECTORY:
                // Partner-directory objects depend on content types rather than on the extension.
                fileType = defineFileTypeForPartnerDirectoryObjects(trackedObjectType, contentType, targetContentType);
                break;
            case API_MANAGEMENT:
                // Proxies are XML and documentation is JSON. Other API-management objects go by
                // extension, and an unrecognised extension keeps TEXT.
                if (trackedObjectType.equals(TrackedObjectType.API_PROXY)) {
                    fileType = FileType.XML;
                } else if (trackedObjectType.equals(TrackedObjectType.API_DOCUMENTATION)) {
                    fileType = FileType.JSON;
                } else {
                    switch (blobStoreEntry.determineExtension()) {
                        case "xml":
                            fileType = FileType.XML;
                            break;
                        case "json":
                            fileType = FileType.JSON;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case API_HUB:
                // SOAP APIs and API packages are XML, the OData and REST variants are JSON, and
                // any other hub type keeps TEXT.
                switch (trackedObjectType) {
                    case API_PACKAGE:
                    case SOAP_API:
                        fileType = FileType.XML;
                        break;
                    case ODATA_API:
                    case ODATAV4_API:
                    case REST_API:
                        fileType = FileType.JSON;
                        break;
                    default:
                        break;
                }
                break;
            case IRT_REGISTRY:
                // Registry-level objects; the default sets TEXT explicitly, matching the initial
                // value.
                switch (trackedObjectType) {
                    case SHARED_SCHEMA:
                        fileType = FileType.XML;
                        break;
                    case SHARED_MAPPING:
                        fileType = defineFileTypeForMapping(blobStoreEntry);
                        break;
                    case SHARED_ARCHIVE:
                        fileType = FileType.BINARY;
                        break;
                    case CPI_TRANSPORT_CONFIGURATION:
                    case PRO_TRANSPORT_CONFIGURATION:
                    case API_MANAGEMENT_TRANSPORT_CONFIGURATION:
                        fileType = FileType.JSON;
                        break;
                    default:
                        fileType = FileType.TEXT;
                        break;
                }
                break;
            // Both registries store JSON for every object type.
            case SECURITY_CONTENT:
            case CLOUD_TPM:
                fileType = FileType.JSON;
                break;
            // Any other registry keeps the TEXT default.
            default:
                break;
        }
        return fileType;
    }

    /**
     * Only binary parameters get a content-type-based type, and only when both sides carry the
     * same non-blank content type. Example: "application/json" on both sides uses the comparator's
     * mapping. "application/json" against "text/xml", or a blank value, gives TEXT.
     */
    private FileType defineFileTypeForPartnerDirectoryObjects(TrackedObjectType trackedObjectType, String contentType, String targetContentType) {
        FileType fileType = FileType.TEXT;
        if (trackedObjectType.equals(TrackedObjectType.BINARY_PARAMETER)) {
            if (StringUtils.isNotBlank(contentType) && contentType.equals(targetContentType)) {
                fileType = VersionToUploadVsCurrentTargetVersionCpiPayloadComparator.getFileType(contentType);
            }
        }
        return fileType;
    }

    /**
     * xsl and xslt stylesheets are compared as XML and every other mapping as text. Matching is
     * exact, so the result depends on the exact string determineExtension returns.
     */
    private FileType defineFileTypeForMapping(BlobStoreEntry oldVersionBlobStoreEntry) {
        FileType fileType;
        switch (oldVersionBlobStoreEntry.determineExtension()) {
            case "xslt":
            case "xsl":
                fileType = FileType.XML;
                break;
            default:
                fileType = FileType.TEXT;
                break;
        }
        return fileType;

    }

    /**
     * Main structured comparison. It validates the ids and options, orders the two objects by
     * revision, loads both payloads in one search and decompresses them. It then picks the file
     * type from the old entry, optionally simplifies both IFlows, and hands the bytes to
     * DiffHelper with registry-specific parameters.
     */
    private DiffReport compareVersions(String firstObjectId,
                                       String secondObjectId,
                                       boolean compareInternalPayloads,
                                       boolean compareSimplifiedIFlowModel,
                                       boolean keepOrderOfTrackedObjects,
                                       String organizationId) throws IOException {
        log.debug("#compareVersions(String firstObjectId, String secondObjectId, boolean compareInternalPayloads): {}, {}, {}, {}", firstObjectId, secondObjectId, compareInternalPayloads, organizationId);
        final boolean batchMode = false;
        Assert.isTrue(StringUtils.isNotBlank(firstObjectId), "First object id must be not null!");
        Assert.isTrue(StringUtils.isNotBlank(secondObjectId), "Second object id must be not null!");

        TrackedObject firstTrackedObject = trackedObjectDao.getByIdAndOrganizationId(firstObjectId, organizationId);
        Assert.notNull(firstTrackedObject, String.format("First object with id %s not found in the database!", firstObjectId));

        TrackedObject secondTrackedObject = trackedObjectDao.getByIdAndOrganizationId(secondObjectId, organizationId);
        Assert.notNull(secondTrackedObject, String.format("Second object with id %s not found in the database!", secondObjectId));

        Assert.isTrue(
            firstTrackedObject.getObjectType().equals(secondTrackedObject.getObjectType()),
            String.format("Selected object must have the same type! First: %s, second: %s", firstTrackedObject.getObjectType(), secondTrackedObject.getObjectType())
        );

        // The type assertion above means checking the first object covers both.
        if (compareSimplifiedIFlowModel && !TrackedObjectType.CPI_IFLOW.equals(firstTrackedObject.getObjectType())) {
            throw new ApplicationException("Simplified payloads can be compared only for IFlow objects!");
        }

        // Simplification works on the regular IFlow payload, so the two options cannot be
        // combined.
        if (compareSimplifiedIFlowModel && compareInternalPayloads) {
            throw new ApplicationException("Internal payloads cannot be simplified!");
        }

        // Same ordering rule as the text diff: the lower revision becomes the old side unless
        // keepOrderOfTrackedObjects is true.
        if (!keepOrderOfTrackedObjects && secondTrackedObject.getRevision() < firstTrackedObject.getRevision()) {
            TrackedObject buf = firstTrackedObject;
            firstTrackedObject = secondTrackedObject;
            secondTrackedObject = buf;
        }

        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
        // Internal payloads are compared only when both objects have one.
        if (compareInternalPayloads) {
            if (StringUtils.isBlank(firstTrackedObject.getInternalPayloadId()) || StringUtils.isBlank(secondTrackedObject.getInternalPayloadId())) {
                throw new ApplicationException("Couldn't compare internal payloads because as they don't exist at least for one of selected tracked objects");
            }
            blobStoreEntrySearchCriteria.setBlobStoreEntryIds(Arrays.asList(
                firstTrackedObject.getInternalPayloadId(),
                secondTrackedObject.getInternalPayloadId()
            ));
        } else {
            blobStoreEntrySearchCriteria.setBlobStoreEntryIds(Arrays.asList(
                firstTrackedObject.getPayloadId(),
                secondTrackedObject.getPayloadId()
            ));
        }

        // One query returns both entries; the map lets each side pick its entry by id instead of
        // by result position.
        List<BlobStoreEntry> blobStoreEntries = blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode);
        Map<String, BlobStoreEntry> payloadIdToPayloadMap = Utils.buildIdToObjectMap(
            blobStoreEntries,
            AbstractEntity::getId
        );

        BlobStoreEntry oldVersionBlobStoreEntry;
        BlobStoreEntry newVersionBlobStoreEntry;

        if (compareInternalPayloads) {
            oldVersionBlobStoreEntry = payloadIdToPayloadMap.get(firstTrackedObject.getInternalPayloadId());
            newVersionBlobStoreEntry = payloadIdToPayloadMap.get(secondTrackedObject.getInternalPayloadId());
        } else {
            oldVersionBlobStoreEntry = payloadIdToPayloadMap.get(firstTrackedObject.getPayloadId());
            newVersionBlobStoreEntry = payloadIdToPayloadMap.get(secondTrackedObject.getPayloadId());
        }

        // The payload bytes are decompressed in place here; getPayload below reads them
        // afterwards.
        oldVersionBlobStoreEntry.decompress();
        newVersionBlobStoreEntry.decompress();

        TrackedObjectType trackedObjectType = firstTrackedObject.getObjectType();
        RegistryType trackedObjectRegistryType = firstTrackedObject.getRegistryType();

        // The type comes from the first object's type and registry and the old entry's extension.
        // Both content types are passed, so partner-directory binary parameters get a specific
        // type only when the two sides agree. The chosen type is also used for simplified IFlows,
        // which are CLOUD_INTEGRATION CPI_IFLOW and therefore XML.
        FileType fileType = defineFileType(oldVersionBlobStoreEntry, trackedObjectType, trackedObjectRegistryType, firstTrackedObject.getDeserializedAdditionalData().getContentType(), secondTrackedObject.getDeserializedAdditionalData().getContentType());
        byte[] oldFile;
        byte[] newFile;

        // Both objects get their child resource objects before their payloads are simplified, in
        // the same order as the single-object overload above.
        if (compareSimplifiedIFlowModel) {
            firstTrackedObject.setChildObjects(cpiObjectService.getResourceTrackedObjects(
                firstTrackedObject,
                batchMode,
                false
            ));
            secondTrackedObject.setChildObjects(cpiObjectService.getResourceTrackedObjects(
                secondTrackedObject,
                batchMode,
                false
            ));

            // The old side uses the simplifyIFlow overload without a technical or package name; it
            // runs for both sides here, so both versions are simplified the same way.
            oldFile = cpiObjectService.simplifyIFlow(oldVersionBlobStoreEntry.getPayload(), firstTrackedObject);
            newFile = cpiObjectService.simplifyIFlow(newVersionBlobStoreEntry.getPayload(), secondTrackedObject);
        } else {
            oldFile = oldVersionBlobStoreEntry.getPayload();
            newFile = newVersionBlobStoreEntry.getPayload();
        }

        // Whitespace trimming in XML is switched off only for integration-directory registries;
        // every other registry keeps the default parameters.
        ComparisonParameters comparisonParameters = new ComparisonParameters();
        if (trackedObjectRegistryType.isIntegrationDirectory()) {
            comparisonParameters.setTrimWhitespacesInXml(false);
        }

        // No ignore list or collection identification rules are used on this path.
        return compareAndBuildReport(
            oldFile, newFile,
            fileType,
            null,
            comparisonParameters,
            null
        );
    }

    /**
     * Transforms an IFlow payload with the classpath stylesheet. The requested element names are
     * passed as the stylesheet parameter "elementNames", and the returned bytes are the
     * transformed XML. Both streams are closed in finally whether or not the transformation
     * succeeds.
     */
    private byte[] simplifyPartOfIFlow(byte[] iFlowPayload, Set<String> elementNames) {
        InputStream xmlFile = null;
        InputStream xsltFile = null;
        byte[] simplifiedIFlow;
        try {
            xmlFile = new ByteArrayInputStream(iFlowPayload);
            xsltFile = stylesheetForSimplifyingIFlowPartsResource.getInputStream();
            Map<String, Object> parameters = new HashMap<>();
            // The parameter name must match the one the stylesheet declares, or the names never
            // reach the transformation.
            parameters.put("elementNames", elementNames);
            simplifiedIFlow = XsltUtils.applyXsltToXml(
                xsltFile,
                xmlFile,
                parameters
            );
        } catch (IOException | TransformerException ex) {
            // The failure is logged and rethrown with its cause, so callers see one
            // ApplicationException type for both IO and XSLT errors.
            log.error("Error occurred while simplifying part of IFlow payload: " + ex.getMessage());
            throw new ApplicationException("Error occurred while simplifying part of IFlow payload: " + ex.getMessage(), ex);
        } finally {
            // A failure while closing a stream is also rethrown as ApplicationException.
            try {
                if (xmlFile != null) xmlFile.close();
                if (xsltFile != null) xsltFile.close();
            } catch (IOException ex) {
                throw new ApplicationException(ex);
            }
        }
        return simplifiedIFlow;
    }

    /**
     * Groups one side's diff lines of the simplified parts document by element, using a small
     * state machine. currentElement is null between elements. It names the open element while its
     * lines are collected, or is "extensionElements" while an extension block is read. Extension
     * blocks and collaboration or process lines are gathered apart and merged in under their owner
     * id at the end. The DiffLine objects of the report are changed in place.
     */
    private Map<String, List<DiffLine>> createElementNameToDiffLinesMap(List<DiffLine> diffLines, Set<String> elementNames) {
        // Result map: element name or owner id to the lines shown for it.
        Map<String, List<DiffLine>> elementNameToDiffLinesMap = new HashMap<>();
        // Extension-block lines keyed by the id taken from the block's opening line.
        Map<String, List<DiffLine>> parentIdToExtensionElementsDiffLinesMap = new HashMap<>();
        // Lines whose last path segment is a collaboration or process id, kept in order so that
        // index 0 is the opening line and index 1 the closing line.
        Map<String, List<DiffLine>> idToCollaborationOrProcessesDiffLinesMap = new HashMap<>();

        // Only the last documentation line seen is kept; each later one replaces it.
        DiffLine documentation = null;
        String currentExtensionElementsId = null;
        String documentationId = null;
        // Ids of owners whose extension elements were requested; they decide which lines are
        // collected as collaboration or process lines.
        Set<String> collaborationAndProcessesIds = new HashSet<>();

        // strip the "|extensionElements" (18 chars) and "|documentation" (14 chars) suffixes to get the owner id
        for (String elementName : elementNames) {
            if (elementName.endsWith("|extensionElements")) {
                // Example: "P1|extensionElements" adds "P1", which is then matched against path
                // segments and extension-block ids.
                collaborationAndProcessesIds.add(elementName.substring(0, elementName.length() - 18));
            }
            if (elementName.endsWith("|documentation")) {
                // Only the last "|documentation" name in the set is used if there are several.
                documentationId = elementName.substring(0, elementName.length() - 14);
            }
        }

        String currentElement = null;
        for (DiffLine diffLine : diffLines) {
            // Lines of the document root and "<customFakeElement/>" lines are dropped and never
            // reach any group.
            if (diffLine.getElementName().equals("/simplifiedIFlow") || diffLine.getSourceLine().equals("<customFakeElement/>")) {
                continue;
            }

            String[] path = diffLine.getElementName().split("/");
            // The last segment of the element path names the line's element. Example:
            // "/simplifiedIFlow/A/B" gives "B".
            String processedElement = path[path.length - 1];

            // The extension-block checks come before the generic closing check, so a line inside a
            // block never ends the block unless it is exactly "</extensionElements>".
            if ("extensionElements".equals(currentElement) && "</extensionElements>".equals(diffLine.getSourceLine())) {
                // The list exists because the block's opening line created it with
                // computeIfAbsent.
                parentIdToExtensionElementsDiffLinesMap.get(currentExtensionElementsId).add(diffLine);
                currentElement = null;
            } else if ("extensionElements".equals(currentElement)) {
                parentIdToExtensionElementsDiffLinesMap.get(currentExtensionElementsId).add(diffLine);
            } else if (currentElement != null && diffLine.getSourceLine().startsWith(String.format("</%s", currentElement))) {
                // A line that starts with "</" followed by the open element's name ends that
                // element, and the line belongs to it.
                elementNameToDiffLinesMap.get(currentElement).add(diffLine);
                currentElement = null;
            } else if (currentElement == null && processedElement.equals("documentation")) {
                // A documentation line is held back and attached later under its owner id, only if
                // one was requested.
                documentation = diffLine;
            } else if (currentElement == null && collaborationAndProcessesIds.contains(processedElement)) {
                // Outside any element, lines for a requested owner id are collected in order,
                // expected as an opening and a closing line.
                idToCollaborationOrProcessesDiffLinesMap.computeIfAbsent(processedElement, k -> new ArrayList<>()).add(diffLine);
            } else if (currentElement == null && (diffLine.getSourceLine().contains("/>") || diffLine.getSourceLine().contains("</"))) {
                // A line that is complete on its own, self-closing or carrying its closing tag,
                // forms a one-line group. Example: "<a x=\"1\"/>" for element "a".
                elementNameToDiffLinesMap.put(processedElement, Collections.singletonList(diffLine));
            } else if (currentElement == null && processedElement.equals("extensionElements")) {
                currentElement = processedElement;
                // The opening line must contain a quoted attribute, otherwise index 1 does not
                // exist. Its first quoted value becomes the block id. Example: <extensionElements
                // parent="P1"> gives "P1".
                currentExtensionElementsId = diffLine.getSourceLine().split("\"")[1];
                // The opening line is rewritten to a bare tag, which changes the line in the
                // caller's DiffReport as well.
                diffLine.setSourceLine("<extensionElements>");
                parentIdToExtensionElementsDiffLinesMap.computeIfAbsent(currentExtensionElementsId, k -> new ArrayList<>()).add(diffLine);
            } else {
                // Any other line outside an element opens a new multi-line group, which collects
                // lines until its closing tag is matched.
                if (currentElement == null) {
                    currentElement = processedElement;
                    elementNameToDiffLinesMap.put(currentElement, new ArrayList<>());
                }
                elementNameToDiffLinesMap.get(currentElement).add(diffLine);
            }
        }

        // The held documentation line is added only when both a documentation owner was requested
        // and a documentation line was seen.
        if (documentationId != null && documentation != null) {
            elementNameToDiffLinesMap.computeIfAbsent(documentationId, k -> new ArrayList<>()).add(documentation);
        }

        // Removes extension blocks whose lines all have DiffType.NONE, so only blocks with at
        // least one change are merged in. Filtering the entry set removes the entries from the map
        // itself.
        CollectionUtils.filter(parentIdToExtensionElementsDiffLinesMap.entrySet(), entry -> {
            for (DiffLine diffLine : entry.getValue()) {
                if (!DiffType.NONE.equals(diffLine.getDiffType())) {
                    return true;
                }
            }
            return false;
        });
        // The same rule applies to collaboration and process groups: a group without any changed
        // line is dropped.
        CollectionUtils.filter(idToCollaborationOrProcessesDiffLinesMap.entrySet(), entry -> {
            for (DiffLine diffLine : entry.getValue()) {
                if (!DiffType.NONE.equals(diffLine.getDiffType())) {
                    return true;
                }
            }
            return false;
        });

        // Merges the kept groups under each requested owner id, in the order the set returns the
        // ids.
        for (String collaborationOrProcessesId : collaborationAndProcessesIds) {
            // When both groups survived, the extension block is placed between the owner's opening
            // and closing lines.
            if (idToCollaborationOrProcessesDiffLinesMap.containsKey(collaborationOrProcessesId) && parentIdToExtensionElementsDiffLinesMap.containsKey(collaborationOrProcessesId)) {
                List<DiffLine> collaborationOrProcessesDiffLines = elementNameToDiffLinesMap.computeIfAbsent(collaborationOrProcessesId, k -> new ArrayList<>());
                // Needs at least two collected owner lines; lines after index 1 are not copied in
                // this case.
                collaborationOrProcessesDiffLines.add(idToCollaborationOrProcessesDiffLinesMap.get(collaborationOrProcessesId).get(0));
                collaborationOrProcessesDiffLines.addAll(parentIdToExtensionElementsDiffLinesMap.get(collaborationOrProcessesId));
                collaborationOrProcessesDiffLines.add(idToCollaborationOrProcessesDiffLinesMap.get(collaborationOrProcessesId).get(1));
            } else if (idToCollaborationOrProcessesDiffLinesMap.containsKey(collaborationOrProcessesId)) {
                // Without a changed extension block, all the owner's collected lines are added as
                // they are.
                elementNameToDiffLinesMap.computeIfAbsent(collaborationOrProcessesId, k -> new ArrayList<>()).addAll(idToCollaborationOrProcessesDiffLinesMap.get(collaborationOrProcessesId));
            } else if (parentIdToExtensionElementsDiffLinesMap.containsKey(collaborationOrProcessesId)) {
                // Without changed owner lines, only the extension block is added under the owner
                // id.
                elementNameToDiffLinesMap.computeIfAbsent(collaborationOrProcessesId, k -> new ArrayList<>()).addAll(parentIdToExtensionElementsDiffLinesMap.get(collaborationOrProcessesId));
            }
        }

        return elementNameToDiffLinesMap;
    }

    /**
     * Constructor injection; Spring supplies all five collaborators. The stylesheet resource is
     * injected into its field separately.
     */
    public TrackedObjectsComparisonService(
        final TrackedObjectDao trackedObjectDao,
        final BlobStoreEntryDao blobStoreEntryDao,
        final DiffHelper diffHelper,
        final DiffUtilsComparisonService diffUtilsComparisonService,
        final CpiObjectService cpiObjectService
    ) {
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.diffHelper = diffHelper;
        this.diffUtilsComparisonService = diffUtilsComparisonService;
        this.cpiObjectService = cpiObjectService;
    }
}
