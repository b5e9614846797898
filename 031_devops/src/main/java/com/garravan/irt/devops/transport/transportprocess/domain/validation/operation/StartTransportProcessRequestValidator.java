/*
 * Checks a start-transport request just before its process is registered, and throws on the first
 * rule that fails. The single entry method first requires an already loaded Transport. It then
 * delegates the user check to TransportPermissionsValidator and branches on the rollback flag.
 * Imports check the transport's status, validity, batch-import eligibility, target item readiness
 * and group siblings, then hand off to DenyingRulesValidator and TransportLicenseValidator.
 * Rollbacks check only the PRO/web-service condition and the target item's rollback flag. The
 * @Body annotation lets a Camel route pass its message body in as the request.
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

import lombok.RequiredArgsConstructor;
import org.apache.camel.Body;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class StartTransportProcessRequestValidator {

    private static final Logger log = LoggerFactory.getLogger(StartTransportProcessRequestValidator.class);

    /**
     * Injected through the Lombok-generated constructor. The permissions validator runs for both
     * imports and rollbacks; the denying-rules and license validators run only for imports.
     */
    private final TransportPermissionsValidator transportPermissionsValidator;
    private final DenyingRulesValidator denyingRulesValidator;
    private final TransportLicenseValidator transportLicenseValidator;

    /**
     * Returns normally only when every applicable rule passes; any failure surfaces as an
     * exception, so callers must not register the process unless this returns.
     */
    public void validateStartTransportRequest(@Body StartTransportProcessRequest startTransportProcessRequest) {
        log.debug(
            "Starting validation of fully initialized transport request: {} (transport id: {})",
            startTransportProcessRequest.getRequestId(), startTransportProcessRequest.getTransportId()
        );
        // The request carries the Transport already resolved from its id, so null here means the
        // lookup found nothing; it is rejected before any field of it is read.
        Transport transport = startTransportProcessRequest.getTransport();
        if (null == transport) {
            throw new ApplicationException(String.format("Cannot find Transport by id %s", startTransportProcessRequest.getTransportId()));
        }
        // Permissions are checked before any status rule, so an unauthorised user is rejected
        // whatever state the transport is in.
        transportPermissionsValidator.requireThatUserAllowedToDoTransport(startTransportProcessRequest);
        Landscape landscape = transport.getLandscape();
        LandscapeItem targetLandscapeItem = startTransportProcessRequest.getTargetLandscapeItem();
        // A landscape counts as PI here only when its platform equals Platform.PRO.
        boolean isPiLandscape = Platform.PRO.equals(landscape.getPlatform());
        // True only when the landscape uses integrated transport management and the transport's
        // registry type is INTEGRATION_DIRECTORY; PRO landscapes need this for both batch import
        // and rollback.
        boolean isWsTransportOfDirectoryObjects = landscape.isUseIntegratedTransportManagement()
            && RegistryType.INTEGRATION_DIRECTORY.equals(transport.getDeserializedAdditionalData().getRegistryType());

        // The import branch applies every rule below; the else branch holds the much shorter
        // rollback rules.
        if (!startTransportProcessRequest.isRollback()) {
            // Import may start only from IN_PROGRESS; every other status, including a null one, is
            // rejected with that status in the message.
            if (!TransportStatus.IN_PROGRESS.equals(transport.getStatus())) {
                throw new ApplicationException(
                    String.format(
                        "This Transport is in %s status but it is possible to perform import only for transport which are in IN_PROGRESS status",
                        transport.getStatus()
                    )
                );
            }
            // A null validity flag passes; only an explicit false blocks the import.
            if (transport.getValid() != null && !transport.getValid()) {
                throw new ApplicationException("This Transport is not valid. It is impossible to perform Import operation. Please fix the validation errors");
            }
            if (startTransportProcessRequest.isBatchImport()) {
                // Non-binary landscapes always fail. A binary non-PRO landscape passes. A binary
                // PRO landscape passes only with integrated transport management and Integration
                // Directory objects.
                if (!landscape.isBinary() || (isPiLandscape && !isWsTransportOfDirectoryObjects)) {
                    throw new ApplicationException(
                        String.format(
                            "It's possible to use batch import only for transports related to binary landscapes (for PI landscapes - only Integration Directory transports through web service, i.e. landscape should have integrated transport management enabled). " +
                                "Transport %s (and related landscape %s) doesn't match that criteria.",
                            transport.getTechnicalTransportId(), landscape.getName()
                        )
                    );
                }
            }
            // Whether importing into the target item is possible is decided by the LandscapeItem
            // itself; this only turns a false into a readable error.
            if (!targetLandscapeItem.isPossibilityToImportTo()) {
                throw new ApplicationException(
                    "You can start import only if: \n" +
                        "1. Target Landscape Item is not the same as Source Landscape Item.\n" +
                        "2. At least one of Transport Items was successfully imported to the previous system"
                );
            }

            // Sibling transports sharing this transport's group id change the rules: batch import
            // is refused outright, and its message lists each sibling as "technicalId (id)" joined
            // by commas.
            if (CollectionUtils.isNotEmpty(transport.getTransportsWithTheSameGroupId())) {
                if (startTransportProcessRequest.isBatchImport()) {
                    throw new ApplicationException(
                        String.format(
                            "Batch import is not allowed, it's not supported for groups of transports (when multiple transports created for one ticket). " +
                                "Transport %s (%s) has other transports with the same groupId: [%s]",
                            transport.getTechnicalTransportId(), transport.getId(),
                            transport.getTransportsWithTheSameGroupId().stream()
                                .map(transportWithTheSameGroup -> String.format("%s (%s)", transportWithTheSameGroup.getTechnicalTransportId(), transportWithTheSameGroup.getId()))
                                .collect(Collectors.joining(", "))
                        )
                    );
                } else {
                    // For a normal import every sibling is checked rather than stopping at the
                    // first, so one exception names all blocking siblings. A sibling that is
                    // IMPORTED, IN_PROGRESS or CANCELED passes; any other status adds a line.
                    List<String> validationErrors = new ArrayList<>();
                    for (Transport transportWithTheSameGroupId : transport.getTransportsWithTheSameGroupId()) {
                        if (
                            !Arrays.asList(TransportStatus.IMPORTED, TransportStatus.IN_PROGRESS, TransportStatus.CANCELED)
                                .contains(transportWithTheSameGroupId.getStatus())
                        ) {
                            validationErrors.add(
                                String.format(
                                    "Transport %s is in %s status",
                                    transportWithTheSameGroupId.getTechnicalTransportId(),
                                    transportWithTheSameGroupId.getStatus()
                                )
                            );
                        }
                    }
                    if (CollectionUtils.isNotEmpty(validationErrors)) {
                        throw new ApplicationException(
                            String.format(
                                "All transports in the group should be in IN_PROGRESS, IMPORTED or CANCELED status:\n" + StringUtils.join(validationErrors, ",\n") +
                                    ".\n So it is not possible to start Transport %s",
                                transport.getTechnicalTransportId()
                            )
                        );
                    }
                }
            }

            // The delegated denying-rules and license checks run last, after every check on the
            // transport and its request; the denying-rules check gets the transport's tickets and
            // the request's batch SQL session flag.
            denyingRulesValidator.requireThatTicketsDontHaveObjectsWhoseTransportIsDenied(transport.getTickets(), startTransportProcessRequest.isUseBatchSqlSession());
            transportLicenseValidator.requireThatSourceObjectsRelatedToTransportAreLicensed(transport);
        } else {
            // Rollback skips the status, validity and group rules; a PRO landscape must meet the
            // same integrated-management and Integration Directory condition that batch import
            // uses.
            if (isPiLandscape && !isWsTransportOfDirectoryObjects) {
                throw new ApplicationException(
                    "It is possible to perform rollback for PRO system only if landscape uses integrated transport management and transport contains integration directory objects"
                );
            }
            // Like the import check, rollback eligibility is decided by the target LandscapeItem,
            // and a false becomes this error.
            if (!targetLandscapeItem.isPossibilityToRollback()) {
                throw new ApplicationException(
                    "You can start rollback only if: \n" +
                        "1. Landscape Item is not the same as Source Landscape Item.\n" +
                        "2. Landscape Item is last processed item.\n" +
                        "3. At least one of Transport Items was successfully imported."
                );
            }
        }
        // Reached only when no rule above has thrown.
        log.debug(
            "Transport request {} (transport id: {}) passed validation before process registration",
            startTransportProcessRequest.getRequestId(), startTransportProcessRequest.getTransportId()
        );
    }

}
