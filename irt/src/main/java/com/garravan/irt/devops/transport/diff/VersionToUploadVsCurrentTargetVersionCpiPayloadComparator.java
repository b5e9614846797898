/*
 * Builds a diff report for a CPI transport item by rendering the payload it would upload under its
 * renamed target identity, loading the object currently in the target system under that same
 * identity, and passing both to the comparison facade. The target names come from the transport
 * configuration utilities, and the file type used for diffing comes from the object type and, for
 * binary parameters, the content types on both sides.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.ctt.TechnicalNameAndDisplayedName;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.cpi.CpiObjectModelFactory;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class VersionToUploadVsCurrentTargetVersionCpiPayloadComparator implements TransportItemComparator<DiffReport> {

    /**
     * Maps content types to diff file types; lookup is by exact, case-sensitive string match
     * against these lists, for example "xsd" resolves to XML and "crt" to TEXT.
     */
    private static final Map<FileType, List<String>> FILE_TYPE_EXTENSIONS = new EnumMap<FileType, List<String>>(FileType.class) {{
        put(FileType.XML, Arrays.asList("xml", "xsd", "xsl"));
        put(FileType.JSON, Collections.singletonList("json"));
        put(FileType.TEXT, Arrays.asList("zip", "gz", "zlib", "crt", "text"));
    }};

    private final TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade;
    private final CpiObjectModelFactory cpiObjectModelFactory;

    @Override
    public DiffReport compare(
            CompareObjectsRequest compareObjectsRequest,
            TransportEntitiesContext transportEntitiesContext,
            boolean batchMode
    ) {
        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);
        // Only CPI targets are supported; any other target platform aborts before any names or
        // payloads are computed.
        if (!Platform.CPI.equals(transportEntitiesContext.getTargetAgent().getPlatform())) {
            throw new ApplicationException(String.format("CPI platform was expected but %s was received", transportEntitiesContext.getTargetAgent().getPlatform()));
        }

        TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();

        Landscape landscape = transportEntitiesContext.getLandscape();

        // Derives the technical and displayed names the object will carry on the target landscape
        // item, so both sides of the diff refer to the renamed object rather than the source name.
        TechnicalNameAndDisplayedName newTechnicalNameAndNewDisplayedName = CpiTransportConfigurationUtils.getNewTechnicalNameAndNewDisplayedName(
                sourceTrackedObject.getName(),
                sourceTrackedObject.getDisplayedName(),
                transportEntitiesContext.getTargetLandscapeItem(),
                sourceTrackedObject.getObjectType(),
                landscape
        );

        // Partner directory and security content objects belong to no package, so for them the
        // package name passed to the comparison stays empty.
        String newPackageTechnicalName = "";
        if (!TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(sourceTrackedObject.getObjectType())) {
            newPackageTechnicalName = CpiTransportConfigurationUtils.createNewTechnicalName(
                    sourceTrackedObject.getSwcName(),
                    transportEntitiesContext.getTargetLandscapeItem(),
                    TrackedObjectType.PACKAGE,
                    landscape
            );
        }

        String newObjectId = newTechnicalNameAndNewDisplayedName.getTechnicalName();
        // The upload payload is rendered with the new id and displayed name, so the comparison is
        // not flooded with differences caused only by renaming.
        byte[] newPayload = cpiObjectModelFactory.create(transportEntitiesContext, newObjectId, newTechnicalNameAndNewDisplayedName.getDisplayedName(), batchMode).getModelXml().getRight();

        // The target is searched under the new id, matching the name the upload would use.
        TrackedObject existingTargetTrackedObject = transportEntitiesContext.findTargetTrackedObject(newObjectId, false, batchMode);

        // When nothing is found in the target system, existingBpmnModel and targetContentType stay
        // null, and the facade receives a null existing model.
        Optional<CpiObjectModel> cpiObjectModelFromTargetSystem = cpiObjectModelFactory.loadFromTargetSystem(transportEntitiesContext, existingTargetTrackedObject, newObjectId);
        byte[] existingBpmnModel = null;
        String targetContentType = null;
        if (cpiObjectModelFromTargetSystem.isPresent()) {
            existingBpmnModel = cpiObjectModelFromTargetSystem.get().getModelXml().getRight();
            targetContentType = cpiObjectModelFromTargetSystem.get().getContentType();
        }
        FileType fileType = createFileTypeFromTrackedObject(sourceTrackedObject, targetContentType);

        // The final flag turns on simplified payload diffing only when the request asks for the
        // SIMPLIFIED_PAYLOAD_DIFF comparison mode.
        return trackedObjectsComparisonServiceFacade.compareAndBuildReport(
                existingTargetTrackedObject,
                transportEntitiesContext.getPrevTrackedObject(),
                existingBpmnModel,
                newPayload,
                newObjectId,
                newPackageTechnicalName,
                fileType,
                null,
                null,
                null,
                ComparisonMode.SIMPLIFIED_PAYLOAD_DIFF.equals(compareObjectsRequest.getComparisonMode())
        );
    }


    /**
     * Returns the first file type whose extension list contains the content type, for example "gz"
     * gives TEXT; a content type that matches no list raises an ApplicationException.
     */
    public static FileType getFileType(String contentType) {
        return FILE_TYPE_EXTENSIONS.entrySet().stream()
                .filter(entry -> entry.getValue().contains(contentType))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElseThrow(() -> new ApplicationException("Couldn't find appropriate filetype for contentType {}", contentType));
    }

    /**
     * Security content is checked first and always diffs as JSON. A binary parameter whose source
     * content type differs from the target one diffs as TEXT, for example source "json" against
     * target "xml"; when both are "xsd", the shared type maps to XML. String parameters use TEXT
     * and every other type uses XML.
     */
    private FileType createFileTypeFromTrackedObject(TrackedObject trackedObject, String targetContentType) {
        if (TrackedObjectType.isSecurityContentObject(trackedObject.getObjectType())) {
            return FileType.JSON;
        }
        FileType fileType;
        if (trackedObject.getObjectType().equals(TrackedObjectType.BINARY_PARAMETER)) {
            if (!trackedObject.getDeserializedAdditionalData().getContentType().equals(targetContentType)) {
                return FileType.TEXT;
            }
            fileType = getFileType(targetContentType);
        } else if (trackedObject.getObjectType().equals(TrackedObjectType.STRING_PARAMETER)) {
            fileType = FileType.TEXT;
        } else {
            fileType = FileType.XML;
        }
        return fileType;
    }
}
