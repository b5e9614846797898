/*
 * Routes a transport item comparison request to one of thirteen injected comparator strategies. It
 * first builds a transport context from the item id and organization. It then reads the target
 * platform and decides whether the import has already completed. The comparator is chosen by
 * platform, then by comparison mode, and then by import state. A completed import selects an
 * "imported version vs version before import" comparator. Otherwise it selects a "version to
 * upload vs current target version" comparator. Unsupported platform and mode combinations raise
 * IllegalArgumentException.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.devops.transport.TransportEntitiesContextFactory;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class TransportItemComparisonService {

    private static final Logger log = LoggerFactory.getLogger(TransportItemComparisonService.class);

    private final TransportEntitiesContextFactory transportEntitiesContextFactory;

    private final VersionToUploadVsCurrentTargetVersionPiComparator versionToUploadVsCurrentTargetVersionPiComparator;
    private final VersionToUploadVsCurrentTargetVersionCpiPayloadComparator versionToUploadVsCurrentTargetVersionCpiPayloadComparator;
    private final VersionToUploadVsCurrentTargetVersionCpiIFlowConfigurationComparator versionToUploadVsCurrentTargetVersionCpiIFlowConfigurationComparator;
    private final VersionToUploadVsCurrentTargetVersionCpiBpmnViewerComparator versionToUploadVsCurrentTargetVersionCpiBpmnViewerComparator;
    private final VersionToUploadVsCurrentTargetVersionCpiBundleComparator versionToUploadVsCurrentTargetVersionCpiBundleComparator;
    private final VersionToUploadVsCurrentTargetVersionCpiMessageMappingComparator versionToUploadVsCurrentTargetVersionCpiMessageMappingComparator;
    private final VersionToUploadVsCurrentTargetVersionApiMgmtComparator versionToUploadVsCurrentTargetVersionApiMgmtComparator;
    private final VersionToUploadVsCurrentTargetVersionApiMgmtBundleComparator versionToUploadVsCurrentTargetVersionApiMgmtBundleComparator;
    private final ImportedVersionVsVersionBeforeImportPayloadDiffComparator importedVersionVsVersionBeforeImportPayloadDiffComparator;
    private final ImportedVersionVsVersionBeforeImportCpiIFlowConfigurationComparator importedVersionVsVersionBeforeImportCpiIFlowConfigurationComparator;
    private final ImportedVersionVsVersionBeforeImportCpiBpmnViewerComparator importedVersionVsVersionBeforeImportCpiBpmnViewerComparator;
    private final ImportedVersionVsVersionBeforeImportCpiMessageMappingComparator importedVersionVsVersionBeforeImportCpiMessageMappingComparator;
    private final ImportedVersionVsVersionBeforeImportCpiOrApiMgmtBundleDiffComparator importedVersionVsVersionBeforeImportCpiOrApiMgmtBundleDiffComparator;

    /**
     * Returns Object because the chosen comparators produce different result types; for example,
     * the payload diff comparator returns a DiffReport and the API Management bundle comparator
     * returns a String.
     */
    public Object compareObjects(CompareObjectsRequest compareObjectsRequest, String organizationId) {
        log.debug("#compareObjects(CompareObjectsRequest compareObjectsRequest, String organizationId): {}, {}", compareObjectsRequest, organizationId);

        final boolean batchMode = false;
        // The context is always built with batch mode off, and the comparator is also called with
        // false. An interactive request therefore never uses the batch path.
        TransportEntitiesContext transportEntitiesContext = transportEntitiesContextFactory.create(
            compareObjectsRequest.getTransportItemId(),
            organizationId,
            false
        );

        // The platform comes from the target agent, not the source, because the comparison
        // concerns what lands on the target system.
        Platform platform = transportEntitiesContext.getTargetAgent().getPlatform();
        TransportItem targetTransportItem = transportEntitiesContext.getTargetTransportItem();

        // The import counts as complete when the item was imported successfully. It also counts as
        // complete when another transport handled the item and the item still carries a tracked
        // object id. For example, HANDLED_BY_ANOTHER_TRANSPORT with a null tracked object id is
        // treated as not yet imported, so the upload-vs-current comparators run instead of ones
        // that would load the imported object.
        final boolean isImportCompleted = targetTransportItem.getStatus().equals(TransportItemStatus.IMPORTED_SUCCESSFULLY) ||
            (targetTransportItem.getStatus().equals(TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT) && targetTransportItem.getTrackedObjectId() != null);

        return chooseComparator(compareObjectsRequest.getComparisonMode(), platform, isImportCompleted).compare(
            compareObjectsRequest, transportEntitiesContext, false
        );
    }

    /**
     * Dispatches on platform first; each platform helper then checks which modes it allows. Any
     * platform other than PRO, CPI or API_MANAGEMENT is rejected with IllegalArgumentException.
     */
    private TransportItemComparator<?> chooseComparator(ComparisonMode comparisonMode, Platform platform, boolean isImportCompleted) {
        TransportItemComparator<?> transportItemComparator;
        switch (platform) {
            case PRO:
                transportItemComparator = choosePiComparator(comparisonMode, isImportCompleted);
                break;
            case CPI:
                transportItemComparator = chooseCpiComparator(comparisonMode, isImportCompleted);
                break;
            case API_MANAGEMENT:
                transportItemComparator = chooseApiMgmtComparator(comparisonMode,  isImportCompleted);
                break;
            default:
                throw new IllegalArgumentException("Unexpected platform: " + platform);
        }
        return transportItemComparator;
    }

    /**
     * PRO supports only PAYLOAD_DIFF. The mode is checked against a one-element allowed list
     * before a comparator is picked, and the import state alone then decides between the two
     * PI-capable comparators.
     */
    private TransportItemComparator<?> choosePiComparator(ComparisonMode comparisonMode, boolean isImportCompleted) {
        Validator<IllegalArgumentException> requestValidator = new Validator<>(IllegalArgumentException::new, false, "");
        List<ComparisonMode> allowedPiModes = Collections.singletonList(ComparisonMode.PAYLOAD_DIFF);
        requestValidator.requireObjectMatchesCriteria(comparisonMode, allowedPiModes::contains, "Comparison mode must be PAYLOAD_DIFF for PRO platform");
        return isImportCompleted ? importedVersionVsVersionBeforeImportPayloadDiffComparator : versionToUploadVsCurrentTargetVersionPiComparator;
    }

    /**
     * CPI supports five modes. PAYLOAD_DIFF and SIMPLIFIED_PAYLOAD_DIFF share the same pair of
     * comparators, and the simplified flag is applied later inside the comparator. Any other mode
     * falls to the default branch and throws.
     */
    private TransportItemComparator<?> chooseCpiComparator(ComparisonMode comparisonMode, boolean isImportCompleted) {
        TransportItemComparator<?> transportItemComparator;
        switch (comparisonMode) {
            case PAYLOAD_DIFF:
            case SIMPLIFIED_PAYLOAD_DIFF:
                transportItemComparator = isImportCompleted ? importedVersionVsVersionBeforeImportPayloadDiffComparator : versionToUploadVsCurrentTargetVersionCpiPayloadComparator;
                break;
            case IFLOW_CONFIGURATION_DIFF:
                transportItemComparator = isImportCompleted ? importedVersionVsVersionBeforeImportCpiIFlowConfigurationComparator : versionToUploadVsCurrentTargetVersionCpiIFlowConfigurationComparator;
                break;
            case BPMN_VIEWER_DIFF:
                transportItemComparator = isImportCompleted ? importedVersionVsVersionBeforeImportCpiBpmnViewerComparator : versionToUploadVsCurrentTargetVersionCpiBpmnViewerComparator;
                break;
            case BUNDLE_DIFF:
                transportItemComparator = isImportCompleted ? importedVersionVsVersionBeforeImportCpiOrApiMgmtBundleDiffComparator : versionToUploadVsCurrentTargetVersionCpiBundleComparator;
                break;
            case MESSAGE_MAPPING_DIFF:
                transportItemComparator = isImportCompleted ? importedVersionVsVersionBeforeImportCpiMessageMappingComparator : versionToUploadVsCurrentTargetVersionCpiMessageMappingComparator;
                break;
            default:
                throw new IllegalArgumentException("Unexpected mode for CPI: " + comparisonMode);
        }
        return transportItemComparator;
    }

    /**
     * API Management accepts only PAYLOAD_DIFF and BUNDLE_DIFF. The mode is checked against that
     * two-element list first, and the switch then picks between them.
     */
    private TransportItemComparator<?> chooseApiMgmtComparator(ComparisonMode comparisonMode, boolean isImportCompleted) {
        Validator<IllegalArgumentException> requestValidator = new Validator<>(IllegalArgumentException::new, false, "");
        List<ComparisonMode> allowedApiMgmtModes = Arrays.asList(ComparisonMode.PAYLOAD_DIFF, ComparisonMode.BUNDLE_DIFF);
        requestValidator.requireObjectMatchesCriteria(comparisonMode, allowedApiMgmtModes::contains, "Comparison mode must be either PAYLOAD_DIFF or BUNDLE_DIFF for Api Mgmt platform");

        TransportItemComparator<?> transportItemComparator;
        switch (comparisonMode) {
            // After import, the payload diff reuses the platform-neutral imported-version
            // comparator, the same one PRO and CPI use.
            case PAYLOAD_DIFF:
                transportItemComparator = isImportCompleted ? importedVersionVsVersionBeforeImportPayloadDiffComparator : versionToUploadVsCurrentTargetVersionApiMgmtComparator;
                break;
            // After import, the bundle diff reuses the comparator shared with CPI.
            case BUNDLE_DIFF:
                transportItemComparator = isImportCompleted ? importedVersionVsVersionBeforeImportCpiOrApiMgmtBundleDiffComparator : versionToUploadVsCurrentTargetVersionApiMgmtBundleComparator;
                break;
            default:
                throw new IllegalArgumentException("Unexpected mode for API Mgmt: " + comparisonMode);
        }
        return transportItemComparator;
    }

}
