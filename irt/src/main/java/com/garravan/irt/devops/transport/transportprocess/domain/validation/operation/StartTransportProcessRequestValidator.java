/*
 * Checks whether a request to start a transport import or rollback may proceed, returning normally
 * when it may and throwing ApplicationException at the first rule it breaks. The request must
 * already carry its resolved Transport, and the user's permission is checked next. The code then
 * branches on the rollback flag. Import runs status, validity, batch, target-item and
 * transport-group checks, then the denying-rule and license validators. Rollback checks only the
 * PI-landscape restriction and the target item's rollback flag. The class holds no state apart
 * from three collaborators set through the constructor.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.camel.Body;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class StartTransportProcessRequestValidator {

    private static final Logger log = LoggerFactory.getLogger(StartTransportProcessRequestValidator.class);

    /**
     * Runs before any landscape rule, so a user without permission gets that error even when other
     * rules would also fail.
     */
    private final TransportPermissionsValidator transportPermissionsValidator;

    /**
     * Used only on the import path, after all of the method's own import checks have passed.
     */
    private final DenyingRulesValidator denyingRulesValidator;

    private final TransportLicenseValidator transportLicenseValidator;

    /**
     * Camel binds the message body to the parameter; completing without an exception means the
     * request is accepted. The transport's landscape and the target landscape item are
     * dereferenced without null checks, so both must be present.
     */
    public void validateStartTransportRequest(@Body StartTransportProcessRequest startTransportProcessRequest) {
        log.debug(
            "Starting validation of fully initialized transport request: {} (transport id: {})",
            startTransportProcessRequest.getRequestId(),
            startTransportProcessRequest.getTransportId()
        );
        Transport transport = startTransportProcessRequest.getTransport();
        // The transport is expected to be loaded onto the request before this runs; a null value
        // is reported by the request's transport id.
        if (transport == null) {
            throw new ApplicationException(String.format("Cannot find Transport by id %s", startTransportProcessRequest.getTransportId()));
        }
        transportPermissionsValidator.requireThatUserAllowedToDoTransport(startTransportProcessRequest);
        Landscape landscape = transport.getLandscape();
        LandscapeItem targetLandscapeItem = startTransportProcessRequest.getTargetLandscapeItem();
        // Both flags are computed before the branch because the batch check and the rollback check
        // each use them.
        boolean isPiLandscape = Platform.PRO.equals(landscape.getPlatform());
        // The && short-circuits, so the registry type in the deserialized additional data is read
        // only when integrated transport management is enabled.
        boolean isWsTransportOfDirectoryObjects = landscape.isUseIntegratedTransportManagement()
            && RegistryType.INTEGRATION_DIRECTORY.equals(transport.getDeserializedAdditionalData().getRegistryType());
        if (!startTransportProcessRequest.isRollback()) {
            if (!TransportStatus.IN_PROGRESS.equals(transport.getStatus())) {
                throw new ApplicationException(String.format("This Transport is in %s status but it is possible to perform import only for transport which are in IN_PROGRESS status", transport.getStatus()));
            }
            // getValid is a Boolean: null counts as valid and only an explicit false rejects the
            // transport.
            if (transport.getValid() != null && !transport.getValid()) {
                throw new ApplicationException("This Transport is not valid. It is impossible to perform Import operation. Please fix the validation errors");
            }
            if (startTransportProcessRequest.isBatchImport()) {
                // && binds tighter than ||, so this reads as not binary, or (PRO and not a WS
                // directory transport). For example, a binary PRO landscape without integrated
                // management is rejected, a binary non-PRO landscape passes, and any non-binary
                // landscape is rejected.
                if (!landscape.isBinary() || isPiLandscape && !isWsTransportOfDirectoryObjects) {
                    throw new ApplicationException(
                        String.format(
                            "It's possible to use batch import only for transports related to binary landscapes " +
                                "(for PI landscapes - only Integration Directory transports through web service, " +
                                "i.e. landscape should have integrated transport management enabled). Transport %s " +
                                "(and related landscape %s) doesn't match that criteria.",
                            transport.getTechnicalTransportId(), landscape.getName()
                        )
                    );
                }
            }
            // The decision comes from the item's own flag and is not recomputed here; the message
            // lists the conditions shown to the user.
            if (!targetLandscapeItem.isPossibilityToImportTo()) {
                throw new ApplicationException(
                    "You can start import only if: \n" +
                        "1. Target Landscape Item is not the same as Source Landscape Item.\n" +
                        "2. At least one of Transport Items was successfully imported to the previous system"
                );
            }
            // The group rules apply only when other transports share this transport's group id.
            if (CollectionUtils.isNotEmpty(transport.getTransportsWithTheSameGroupId())) {
                // Batch import with any sibling is refused before sibling statuses are examined;
                // the message lists each sibling as "technical id (id)".
                if (startTransportProcessRequest.isBatchImport()) {
                    throw new ApplicationException(
                        String.format(
                            "Batch import is not allowed, it's not supported for groups of transports " +
                                "(when multiple transports created for one ticket). Transport %s (%s) has " +
                                "other transports with the same groupId: [%s]",
                            transport.getTechnicalTransportId(),
                            transport.getId(),
                            transport.getTransportsWithTheSameGroupId().stream()
                                     .map(transportWithTheSameGroup -> String.format(
                                         "%s (%s)",
                                         transportWithTheSameGroup.getTechnicalTransportId(),
                                         transportWithTheSameGroup.getId()
                                     ))
                                     .collect(Collectors.joining(", "))
                        )
                    );
                }
                // Every offending sibling is collected instead of failing on the first, so a
                // single exception names them all. For example, with two siblings, one IMPORTED
                // and one in some other status, only the second is listed.
                List<String> validationErrors = new ArrayList<>();
                for (Transport transportWithTheSameGroupId : transport.getTransportsWithTheSameGroupId()) {
                    // Membership uses equals, so a sibling with a null status also counts as an
                    // error.
                    if (!Arrays.asList(TransportStatus.IMPORTED, TransportStatus.IN_PROGRESS, TransportStatus.CANCELED).contains(transportWithTheSameGroupId.getStatus())) {
                        validationErrors.add(
                            String.format("Transport %s is in %s status", transportWithTheSameGroupId.getTechnicalTransportId(), transportWithTheSameGroupId.getStatus())
                        );
                    }
                }
                // When no sibling is listed, execution falls through to the denying-rule check.
                if (CollectionUtils.isNotEmpty(validationErrors)) {
                    throw new ApplicationException(
                        String.format(
                            "All transports in the group should be in IN_PROGRESS, IMPORTED or CANCELED status:\n" + StringUtils.join(
                                validationErrors,
                                ",\n"
                            ) + ".\n So it is not possible to start Transport %s",
                            transport.getTechnicalTransportId()
                        )
                    );
                }
            }
            // Runs after the cheaper in-memory checks; the request's batch SQL session flag is
            // passed through unchanged.
            denyingRulesValidator.requireThatTicketsDontHaveObjectsWhoseTransportIsDenied(
                transport.getTickets(), startTransportProcessRequest.isUseBatchSqlSession()
            );
            // The second argument is true when the request has a non-blank replication process id.
            transportLicenseValidator.requireThatSourceObjectsRelatedToTransportAreLicensed(
                transport, StringUtils.isNotBlank(startTransportProcessRequest.getReplicationProcessId())
            );
        } else {
            // Rollback skips the status, validity, group, denying-rule and license checks. On PRO
            // landscapes it is allowed only for WS directory transports; other platforms are not
            // limited by this rule.
            if (isPiLandscape && !isWsTransportOfDirectoryObjects) {
                throw new ApplicationException(
                    "It is possible to perform rollback for PRO system only " +
                        "if landscape uses integrated transport management and transport contains integration directory objects"
                );
            }
            if (!targetLandscapeItem.isPossibilityToRollback()) {
                throw new ApplicationException(
                    "You can start rollback only if: \n" +
                        "1. Landscape Item is not the same as Source Landscape Item.\n" +
                        "2. Landscape Item is last processed item.\n" +
                        "3. At least one of Transport Items was successfully imported."
                );
            }
        }
        // Reached only when no check threw.
        log.debug(
            "Transport request {} (transport id: {}) passed validation before process registration",
            startTransportProcessRequest.getRequestId(),
            startTransportProcessRequest.getTransportId()
        );
    }

    /**
     * Collaborators are supplied through constructor injection by Spring.
     */
    public StartTransportProcessRequestValidator(final TransportPermissionsValidator transportPermissionsValidator,
                                                 final DenyingRulesValidator denyingRulesValidator,
                                                 final TransportLicenseValidator transportLicenseValidator) {
        this.transportPermissionsValidator = transportPermissionsValidator;
        this.denyingRulesValidator = denyingRulesValidator;
        this.transportLicenseValidator = transportLicenseValidator;
    }
}
