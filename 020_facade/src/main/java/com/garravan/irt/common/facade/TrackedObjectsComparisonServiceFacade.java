/*
 * Declares the comparison contract for diffing two versions of tracked content. Inputs are raw
 * byte payloads, optionally with the owning TrackedObject records, version labels, content-type
 * lists, comparison parameters and collection item identification rules, and most calls return a
 * DiffReport. defineFileType returns the same FileType that the report overloads take as input.
 */
package com.garravan.irt.common.facade;

import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.dto.response.ComparisonResultIFlowsPartsResponse;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;
import java.util.Set;

public interface TrackedObjectsComparisonServiceFacade {

    /**
     * Unlike the other byte-based calls, this returns a parts-level response rather than a
     * DiffReport, and takes a set of part type strings as an extra input.
     */
    ComparisonResultIFlowsPartsResponse compareSimplifiedIFlowPartsPayloadVersions(byte[] oldPayloadContent, byte[] newPayloadContent, Set<String> partTypes);

    DiffReport compareAndBuildReport(byte[] oldPayloadContent, byte[] newPayloadContent, FileType fileType);

    /**
     * Extends the three-argument overload with content-type strings, ComparisonParameters and the
     * rules for identifying items inside collections.
     */
    DiffReport compareAndBuildReport(byte[] oldPayloadContent,
                                     byte[] newPayloadContent,
                                     FileType fileType,
                                     List<String> contentTypes,
                                     ComparisonParameters comparisonParameters,
                                     List<CollectionItemIdentificationRule> collectionItemIdentificationRules);

    /**
     * Widest overload: it carries both TrackedObject records and their version strings next to the
     * payloads, plus a list of additional file improvement names and a reportAsSingle flag.
     */
    DiffReport compareAndBuildReport(
            TrackedObject oldTrackedObject,
            TrackedObject newTrackedObject,
            byte[] oldObjectPayload,
            byte[] newObjectPayload,
            String oldVersion,
            String newVersion,
            FileType fileType,
            List<String> additionalFileImprovements,
            ComparisonParameters comparisonParameters,
            List<CollectionItemIdentificationRule> collectionItemIdentificationRules,
            boolean reportAsSingle
    );

    FileType defineFileType(BlobStoreEntry blobStoreEntry, TrackedObjectType type, RegistryType registryType, String fileName, String iflowId);

    /**
     * Works on lists of external configuration entries instead of byte payloads, with left and
     * right as the two sides.
     */
    DiffReport compareIFlowConfigurations(List<CpiExternalConfiguration> leftExternalConfigurations, List<CpiExternalConfiguration> rightExternalConfigurations);
}
