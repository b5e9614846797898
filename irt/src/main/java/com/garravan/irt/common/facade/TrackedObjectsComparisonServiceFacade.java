/*
 * Declares comparisons of two versions of tracked object content. Raw byte arrays are compared by
 * FileType into a DiffReport, id-based methods take object ids instead, and two methods give
 * String output for swagger specifications and a plain-text diff. The byte-array overloads of
 * compareAndBuildReport grow from three to six to eleven parameters. defineFileType can supply
 * their FileType argument.
 */
package com.garravan.irt.common.facade;

import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.dto.response.ComparisonResultIFlowsPartsResponse;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface TrackedObjectsComparisonServiceFacade {

    /**
     * Byte-array variant. The id-based overload further down takes payload ids and an organization
     * instead, and only that one declares IOException.
     */
    ComparisonResultIFlowsPartsResponse compareSimplifiedIFlowPartsPayloadVersions(
        byte[] iFlowPartsVersion1ArchiveContent,
        byte[] iFlowPartsVersion2ArchiveContent,
        Set<String> iFlowPartIds
    );

    DiffReport compareAndBuildReport(
        byte[] firstContent,
        byte[] secondContent,
        FileType fileType
    );

    /**
     * Adds XPaths to ignore, ComparisonParameters, and rules for identifying collection items, all
     * typed from the shared diff library.
     */
    DiffReport compareAndBuildReport(
        byte[] firstContent,
        byte[] secondContent,
        FileType fileType,
        List<String> ignoredXpaths,
        ComparisonParameters comparisonParameters,
        List<CollectionItemIdentificationRule> collectionItemIdentificationRules
    );

    /**
     * Fullest variant: the two TrackedObjects are passed along with their already-read contents,
     * plus organization, user id and copyOwnerUser.
     */
    DiffReport compareAndBuildReport(
        TrackedObject firstVersionTrackedObject,
        TrackedObject secondVersionTrackedObject,
        byte[] firstContent,
        byte[] secondContent,
        String organizationId,
        String userTechnicalId,
        FileType fileType,
        List<String> ignoredXpaths,
        ComparisonParameters comparisonParameters,
        List<CollectionItemIdentificationRule> collectionItemIdentificationRules,
        boolean copyOwnerUser
    );

    /**
     * Derives a FileType from a BlobStoreEntry together with the object's TrackedObjectType and
     * RegistryType; the result fits the fileType parameter of compareAndBuildReport.
     */
    FileType defineFileType(BlobStoreEntry blobStoreEntry, TrackedObjectType trackedObjectType, RegistryType registryType);

    /**
     * This and the next two id-based comparisons declare IOException, which callers must handle;
     * the swagger and plain-text methods after them do not.
     */
    DiffReport compareVersions(String firstObjectId, String secondObjectId, boolean compareInternalPayloads, boolean keepOrderOfTrackedObjects, String organizationId) throws IOException;

    DiffReport compareSimplifiedIFlowPayloadVersions(String firstObjectId, String secondObjectId, boolean keepOrderOfTrackedObjects, String organizationId) throws IOException;

    ComparisonResultIFlowsPartsResponse compareSimplifiedIFlowPartsPayloadVersions(String oldPayloadId, String newPayloadId, Set<String> elementNames, String organizationId) throws IOException;

    String compareSwaggerSpecifications(String firstObjectId, String secondObjectId, String organizationId);

    /**
     * The flag order differs from compareVersions: keepOrderOfTrackedObjects comes before
     * compareInternalPayloads here, and both are booleans.
     */
    String compareUsingJavaDiffUtils(String firstObjectId, String secondObjectId, boolean keepOrderOfTrackedObjects, boolean compareInternalPayloads, String organizationId);
}
