/*
 * Applies a batch of edited parameter-report rows to the transport configurations of one binary
 * landscape, and may save them. Rows are grouped by source object name and type, and each group's
 * tracked object is looked up one at a time. Then, in parallel, each group's current configuration
 * is loaded and its parameter metadata and per-target values are changed in memory, with changes,
 * warnings and errors collected. The per-object results are merged into one result. The changed
 * configuration objects are saved only outside preview mode, and only if no group produced an
 * error, so the in-memory edits are what gets persisted.
 */
package com.garravan.irt.devops.transport.transportconfiguration.batchupdate;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectNameAndType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadata;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.request.GetCurrentTransportConfigurationRequest;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationServiceLocator;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.batchupdate.dto.BatchTransportConfigurationUpdateRequest;
import com.garravan.irt.devops.transport.transportconfiguration.batchupdate.dto.BatchTransportConfigurationUpdateResult;
import com.garravan.irt.devops.transport.transportconfiguration.batchupdate.dto.UpdatedParameterInfo;
import com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.dto.AbstractReportRowDto;
import com.garravan.irt.util.IrtCipher;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class BatchUpdateTransportConfigurationsService {

    /**
     * Only rows with one of these parameter types are processed. Rows of any other type are
     * dropped by the filter in updateTransportConfigurationParameters without a warning, error or
     * change entry.
     */
    private static final ImmutableList<TransportConfigurationParameterMetadataType> TRANSPORT_CONFIGURATION_PARAMETERS_SUPPORTED_FOR_UPDATE = ImmutableList.of(
            TransportConfigurationParameterMetadataType.API_PROXY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA,
            TransportConfigurationParameterMetadataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_PARAMETER_METADATA,
            TransportConfigurationParameterMetadataType.KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_PARAMETER_METADATA,
            TransportConfigurationParameterMetadataType.PRO_DIRECTORY_OBJECT_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA,
            TransportConfigurationParameterMetadataType.PRO_CHANNEL_MODULE_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA,
            TransportConfigurationParameterMetadataType.PRO_CHANNEL_ADAPTER_SPECIFIC_ATTRIBUTE_TRANSPORT_CONFIGURATION_PARAMETER_METADATA
    );

    /**
     * Used only to resolve each source object by name, type and source agent in
     * findSourceTrackedObject.
     */
    private final TrackedObjectDao trackedObjectDao;
    private final LandscapeSearchService landscapeSearchService;
    /**
     * Only its saveTransportConfiguration is called, once per configuration with changes, after
     * all groups have been evaluated.
     */
    private final TransportConfigurationServiceLocator transportConfigurationServiceLocator;
    private final TransportConfigurationSimpleService transportConfigurationSimpleService;

    /**
     * Everything runs inside one Spring transaction, so by Spring's default rules an unchecked
     * exception from a later save rolls back the saves made before it in the loop.
     */
    @Transactional
    public BatchTransportConfigurationUpdateResult updateTransportConfigurations(BatchTransportConfigurationUpdateRequest request) {
        log.debug("#updateTransportConfigurations: request={}", request);

        // The same false flag goes to the validator and to the landscape lookup.
        boolean batchMode = false;
        // Landscape and source-object checks go through this validator, which builds
        // IllegalArgumentException instances. Per-parameter problems are collected as error
        // strings in the result instead.
        Validator<IllegalArgumentException> requestValidator = new Validator<>(IllegalArgumentException::new, batchMode, "Batch transport configuration update request is not valid: ");
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(request.getLandscapeId(), request.getOrganizationId(), batchMode);
        requestValidator.requireObjectIsNotNull(landscape, String.format("Landscape with id %s wasn't found", request.getLandscapeId()));
        // Only a landscape that exists and satisfies isBinary gets past this point, before any
        // report row is touched.
        requestValidator.requireObjectMatchesCriteria(landscape, Landscape::isBinary, "Landscape defined in request is not binary");

        // to organize parallel processing we need to
        // 1) group parameters by source object name and tracked object type
        // 2) then resolve actual tracked objects and find current transport configuration for source object
        // 3) then process changes for each transport configuration independently
        Map<TrackedObjectNameAndType, List<AbstractReportRowDto>> parametersGroupedBySourceObjectNameAndType = request.getParametersReport().getReportRows().stream()
            .collect(Collectors.groupingBy(rowDto -> new TrackedObjectNameAndType(rowDto.getSourceObjectName(), rowDto.getObjectType())));

        // The first map runs sequentially and is collected into a list before parallelStream. So
        // every source-object lookup and its validation finish, one group at a time, before any
        // configuration is loaded. Only the loading and comparison stage runs in parallel.
        List<TransportConfigurationPreparedForUpdate> transportConfigurationsPreparedForUpdate = parametersGroupedBySourceObjectNameAndType.entrySet().stream()
                .map(entry -> {
                    TrackedObjectNameAndType sourceObjectNameAndType = entry.getKey();
                    List<AbstractReportRowDto> parametersReportRowDtos = entry.getValue();
                    // Requires exactly one matching tracked object for the name and type pair; see
                    // findSourceTrackedObject.
                    TrackedObject sourceTrackedObject = findSourceTrackedObject(sourceObjectNameAndType, landscape, requestValidator);
                    return new TrackedObjectAndReportRowDtos(sourceTrackedObject, parametersReportRowDtos);
                })
                .collect(Collectors.toList())
                .parallelStream()
                .map(item -> {
                    TrackedObject sourceTrackedObject = item.getSourceTrackedObject();
                    List<AbstractReportRowDto> parametersReportRowDtos = item.getReportRowDtos();
                    // Passwords are not replaced with a stub here, so the stored, possibly
                    // encrypted, values reach the credentials comparison as they are. Validation,
                    // related-object and target-value extras are switched off because only the
                    // parameter data is needed.
                    CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService
                            .getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(
                                    GetCurrentTransportConfigurationRequest.builder()
                                            .organizationId(landscape.getOrganizationId())
                                            .landscapeId(landscape.getId())
                                            .trackedObjectId(sourceTrackedObject.getId())
                                            .trackedObjectType(sourceTrackedObject.getObjectType())
                                            .replacePasswordsWithStub(false)
                                            .checkValidationErrors(false)
                                            .addLinksToValidationErrors(false)
                                            .initRelatedObjectInfo(false)
                                            .initCurrentTargetObjectsValueInfo(false)
                                            .build()
                            );
                    // Only the landscape's first target item is considered. Every value read and
                    // written for this object uses that item id as the key.
                    BatchTransportConfigurationUpdateResult resultForCurrentObject = updateTransportConfigurationParameters(
                            currentTransportConfiguration, parametersReportRowDtos, landscape.getFirstTargetLandscapeItemId()
                    );
                    // Keeps the very TransportConfigurationData instance that
                    // updateTransportConfigurationParameters changed in place, so saving it later
                    // writes those edits.
                    return new TransportConfigurationPreparedForUpdate(
                            currentTransportConfiguration.getTransportConfigurationData(),
                            sourceTrackedObject.getId(),
                            resultForCurrentObject
                    );
                })
                .collect(Collectors.toList());

        // Merging happens on the calling thread after the parallel stage has finished, so the
        // per-object results are never combined concurrently.
        BatchTransportConfigurationUpdateResult consolidatedResult = new BatchTransportConfigurationUpdateResult();
        transportConfigurationsPreparedForUpdate.forEach(transportConfigurationPreparedForUpdate ->
                consolidatedResult.merge(transportConfigurationPreparedForUpdate.getResultForOneObject())
        );

        // One error from any object blocks every save, while warnings do not. In preview mode the
        // computed changes are returned but nothing is saved.
        if (!request.isPreviewMode() && consolidatedResult.getErrors().isEmpty()) {
            // Configurations with an empty change list are not saved at all.
            transportConfigurationsPreparedForUpdate.stream()
                    .filter(transportConfigurationPreparedForUpdate -> !transportConfigurationPreparedForUpdate.getResultForOneObject().getChanges().isEmpty())
                    .forEach(transportConfigurationPreparedForUpdate -> transportConfigurationServiceLocator.saveTransportConfiguration(
                            landscape.getId(),
                            transportConfigurationPreparedForUpdate.getTrackedObjectId(),
                            transportConfigurationPreparedForUpdate.getTransportConfigurationData(),
                            null,
                            false,
                            false,
                            landscape.getOrganizationId(),
                            request.getUsernameWhoPerformsUpdate()
                    ));
            // Set whenever this branch runs, even if every configuration was filtered out for
            // having no changes.
            consolidatedResult.setPersisted(true);
        }

        return consolidatedResult;
    }

    /**
     * Builds a map from parameter key to parameter, then applies each supported report row to it,
     * changing the parameter objects in place. Collectors.toMap throws IllegalStateException if
     * two parameters share a key. The metadata map must contain an entry for
     * targetLandscapeItemId, or isExists is called on null and throws NullPointerException.
     */
    private BatchTransportConfigurationUpdateResult updateTransportConfigurationParameters(CurrentTransportConfiguration currentTransportConfiguration,
                                                                                           List<AbstractReportRowDto> parametersReportRowDtos,
                                                                                           String targetLandscapeItemId) {
        Map<String, TransportConfigurationParameterData> transportConfigurationParameters = currentTransportConfiguration.getTransportConfigurationData().getAllParameters()
                .stream()
                .collect(
                        Collectors.toMap(
                                transportConfigurationParameterData ->
                                        transportConfigurationParameterData.getTransportConfigurationParameterMetadata().getParameterKey(),
                                Function.identity()
                        )
                );
        BatchTransportConfigurationUpdateResult updateResult = new BatchTransportConfigurationUpdateResult();
        boolean targetObjectExists = currentTransportConfiguration.getLandscapeItemToTransportConfigurationObjectMetadataMap()
                .get(targetLandscapeItemId)
                .isExists();

        // For each row the steps run in a fixed order: apply the source flag, then the target
        // flag, then reject credentials that inherit from source, then the static value. The
        // static-value step reads the flags as the first two steps left them.
        parametersReportRowDtos.stream()
                .filter(reportRowDto -> TRANSPORT_CONFIGURATION_PARAMETERS_SUPPORTED_FOR_UPDATE.contains(reportRowDto.getParameterType()))
                .forEach(reportRowDto -> {
                    // The rebuilt key must equal the getParameterKey value of a configuration
                    // parameter, or the row is only reported as a warning.
                    String parameterKey = buildParameterKeyFromParameterNameInReport(reportRowDto);
                    if (!transportConfigurationParameters.containsKey(parameterKey)) {
                        updateResult.getWarnings().add(
                                String.format(
                                        "Couldn't find transport configuration parameter with key %s for %s %s",
                                        parameterKey,
                                        reportRowDto.getObjectType().getTitle(),
                                        reportRowDto.getSourceObjectName()
                                )
                        );
                        // A missing key skips just this row. Since warnings do not block saving,
                        // the other rows of the batch can still be persisted.
                        return;
                    }

                    TransportConfigurationParameterData foundTransportConfigurationParameter = transportConfigurationParameters.get(parameterKey);
                    TransportConfigurationParameterMetadata foundTransportConfigurationParameterMetadata = foundTransportConfigurationParameter.getTransportConfigurationParameterMetadata();

                    // The source flag is applied before the credentials check below. If that check
                    // then records an error, the change never reaches storage, because errors stop
                    // all saves.
                    updateInheritFromSourceIfNeeds(foundTransportConfigurationParameterMetadata, updateResult, reportRowDto);
                    updateInheritFromTargetIfNeeds(foundTransportConfigurationParameterMetadata, updateResult, reportRowDto, targetObjectExists);

                    // A false return means an error was recorded, so the static value of this
                    // credentials parameter is left untouched.
                    if (!validateIfCredentialsParameterIsNotInheritedFromSource(updateResult, foundTransportConfigurationParameterMetadata, reportRowDto)) {
                        return;
                    }

                    updateStaticValueIfNeeds(foundTransportConfigurationParameter, updateResult, reportRowDto, targetLandscapeItemId);
                });

        return updateResult;
    }

    /**
     * Copies the row's 'inherit from target' flag onto the metadata. This happens only for
     * parameters marked inheritable from target; for any other parameter the row's target flag is
     * ignored silently. Conflicting flags, or a target flag with no target object, produce an
     * error and leave the metadata unchanged.
     */
    private void updateInheritFromTargetIfNeeds(TransportConfigurationParameterMetadata foundTransportConfigurationParameterMetadata,
                                                BatchTransportConfigurationUpdateResult updateResult,
                                                AbstractReportRowDto reportRowDto,
                                                boolean targetObjectExists) {
        if (!foundTransportConfigurationParameterMetadata.isInheritableFromTarget()) {
            return;
        }

        // Both flags are checked from the row itself. By this point the source flag may already
        // have been copied by updateInheritFromSourceIfNeeds.
        if (reportRowDto.isInheritFromSource() && reportRowDto.isInheritFromTarget()) {
            updateResult.getErrors().add(
                    String.format(
                            "%s '%s' for %s '%s' has invalid inheritance configuration: both flags 'inherit from source' and " +
                                    "'inherit from target' are enabled but only one is allowed at the same time",
                            reportRowDto.getParameterType().getTitle(),
                            reportRowDto.getParameterName(),
                            reportRowDto.getObjectType().getTitle(),
                            reportRowDto.getSourceObjectName()
                    )
            );
            return;
        }

        // The target-existence check applies only when the row asks for target inheritance.
        // Turning the flag off is allowed even without a target object.
        if (!targetObjectExists && reportRowDto.isInheritFromTarget()) {
            updateResult.getErrors().add(
                    String.format(
                            "%s '%s' for %s '%s' has invalid inheritance configuration: flag 'inherit from target' is enabled but " +
                                    "target object doesn't exist",
                            reportRowDto.getParameterType().getTitle(),
                            reportRowDto.getParameterName(),
                            reportRowDto.getObjectType().getTitle(),
                            reportRowDto.getSourceObjectName()
                    )
            );
            return;
        }

        // update step
        if (foundTransportConfigurationParameterMetadata.isInheritFromTarget() ^ reportRowDto.isInheritFromTarget()) {
            foundTransportConfigurationParameterMetadata.setInheritFromTarget(reportRowDto.isInheritFromTarget());
            updateResult.getChanges().add(
                    new UpdatedParameterInfo(
                            reportRowDto.getObjectType(),
                            reportRowDto.getSourceObjectName(),
                            reportRowDto.getTargetObjectName(),
                            reportRowDto.getParameterType().getTitle(),
                            reportRowDto.getParameterName(),
                            String.format(
                                    "Flag 'inherit from target' is %s",
                                    foundTransportConfigurationParameterMetadata.isInheritFromTarget() ? "enabled" : "disabled"
                            )
                    )
            );
        }
    }

    /**
     * Unlike the target flag, the source flag is copied for any parameter, with no inheritable
     * check. A change entry is added only when the stored flag differs from the row's flag.
     */
    private void updateInheritFromSourceIfNeeds(TransportConfigurationParameterMetadata foundTransportConfigurationParameterMetadata,
                                                BatchTransportConfigurationUpdateResult updateResult,
                                                AbstractReportRowDto reportRowDto) {
        // update step
        if (foundTransportConfigurationParameterMetadata.isInheritFromSource() == reportRowDto.isInheritFromSource()) {
            return;
        }

        foundTransportConfigurationParameterMetadata.setInheritFromSource(reportRowDto.isInheritFromSource());
        updateResult.getChanges().add(
                new UpdatedParameterInfo(
                        reportRowDto.getObjectType(),
                        reportRowDto.getSourceObjectName(),
                        reportRowDto.getTargetObjectName(),
                        reportRowDto.getParameterType().getTitle(),
                        reportRowDto.getParameterName(),
                        String.format(
                                "Flag 'inherit from source' is %s",
                                foundTransportConfigurationParameterMetadata.isInheritFromSource() ? "enabled" : "disabled"
                        )
                )
        );
    }

    /**
     * Updates the configured value for the target item only when the parameter takes neither
     * source nor target inheritance after the flag updates. A stored null or blank value counts as
     * an empty string. The new value is also trimmed, but the old one is not. For example, a
     * stored "abc " and a new "abc " compare as "abc " against "abc", so a change is recorded.
     */
    private void updateStaticValueIfNeeds(TransportConfigurationParameterData foundTransportConfigurationParameter,
                                          BatchTransportConfigurationUpdateResult updateResult,
                                          AbstractReportRowDto reportRowDto,
                                          String targetLandscapeItemId) {
        TransportConfigurationParameterMetadata foundTransportConfigurationParameterMetadata = foundTransportConfigurationParameter.getTransportConfigurationParameterMetadata();

        if (foundTransportConfigurationParameterMetadata.isInheritFromSource()) {
            return;
        }
        // Target inheritance suppresses a static value only for parameters that can inherit from
        // target. Elsewhere a stale true flag is ignored here.
        if (foundTransportConfigurationParameterMetadata.isInheritableFromTarget() && foundTransportConfigurationParameterMetadata.isInheritFromTarget()) {
            return;
        }

        boolean parameterIsCredentials = foundTransportConfigurationParameterMetadata.isCredentials();
        String oldValue = StringUtils.defaultIfBlank(foundTransportConfigurationParameter.getLandscapeItemIdToValue().get(targetLandscapeItemId), "");
        String newValue = StringUtils.defaultIfBlank(reportRowDto.getNewTargetValue(), "").trim();
        if (parameterIsCredentials) {
            compareStaticValueUpdateForCredentialsCase(
                    updateResult, foundTransportConfigurationParameter, reportRowDto, targetLandscapeItemId, oldValue, newValue
            );
        } else {
            compareStaticValueUpdateForNonCredentialsCase(
                    updateResult, foundTransportConfigurationParameter, reportRowDto, targetLandscapeItemId, oldValue, newValue
            );
        }
    }

    /**
     * Records an error and returns false when a credentials parameter's row asks for 'inherit from
     * source'. Otherwise it returns true with no side effect.
     */
    private boolean validateIfCredentialsParameterIsNotInheritedFromSource(BatchTransportConfigurationUpdateResult updateResult,
                                                                           TransportConfigurationParameterMetadata foundTransportConfigurationParameterMetadata,
                                                                           AbstractReportRowDto reportRowDto) {
        if (foundTransportConfigurationParameterMetadata.isCredentials() && reportRowDto.isInheritFromSource()) {
            updateResult.getErrors().add(
                    String.format(
                            "Parameter with type %s and name %s for %s %s has invalid inheritance configuration: " +
                                    "'inherit from source' is enabled but parameter is declared as password in adapter metadata. " +
                                    "It's not possible to inherit passwords from source object, only inheritance from target or static value is allowed",
                            reportRowDto.getParameterType().getTitle(),
                            reportRowDto.getParameterName(),
                            reportRowDto.getObjectType().getTitle(),
                            reportRowDto.getSourceObjectName()
                    )
            );
            return false;
        }
        return true;
    }

    /**
     * Compares plaintext, because the stored value is decrypted when it is neither blank nor a
     * stub. The old value therefore falls into exactly one of three groups: stub, empty, or
     * encrypted. For example, a stored encryption of "s3" with a new "s3" counts as equal. A stub
     * with a new "x" is unequal: "x" is stored encrypted, and the message says it wasn't persisted
     * before.
     */
    private void compareStaticValueUpdateForCredentialsCase(BatchTransportConfigurationUpdateResult updateResult,
                                                            TransportConfigurationParameterData foundTransportConfigurationParameter,
                                                            AbstractReportRowDto reportRowDto,
                                                            String targetLandscapeItemId,
                                                            String oldValue,
                                                            String newValue) {
        // password parameters are never inherited here, so we only
        // replace encrypted value of pwd with new one (or clear it)
        // if new value is a stub, nothing is done

        boolean oldValueIsCredentialsStub = isCredentialsStub(oldValue);
        boolean newValueIsCredentialsStub = isCredentialsStub(newValue);

        // A placeholder sent back in the report means the user did not type a new password, so the
        // stored value, whatever it is, stays as it is.
        if (newValueIsCredentialsStub) {
            // a stub keeps the stored value as is
            return;
        }

        boolean oldValueIsNotCredentialsStubAndNotBlank = !oldValueIsCredentialsStub && StringUtils.isNotBlank(oldValue);
        boolean oldValueIsBlank = StringUtils.isBlank(oldValue);
        boolean areValuesEqual;
        if (oldValueIsNotCredentialsStubAndNotBlank) {
            areValuesEqual = StringUtils.equals(IrtCipher.decrypt(oldValue), newValue);
        } else if (oldValueIsBlank) {
            // An empty stored value equals only an empty new value, so re-sending an empty
            // password records no change.
            areValuesEqual = StringUtils.isBlank(newValue);
        } else {
            // A stored stub never equals a non-stub new value, so any new real value or empty
            // value replaces it.
            areValuesEqual = false;
        }

        if (!areValuesEqual) {
            boolean newValueIsNotBlank = StringUtils.isNotBlank(newValue);
            boolean newValueIsBlank = StringUtils.isBlank(newValue);
            // Non-blank values are stored encrypted, which keeps the stored form that the decrypt
            // call above expects on the next comparison.
            if (newValueIsNotBlank) {
                // Encrypt non-blank value
                foundTransportConfigurationParameter.getLandscapeItemIdToValue().put(
                        targetLandscapeItemId, IrtCipher.encrypt(newValue)
                );
            } else {
                // Here newValue is the empty string, because blank input was already turned into
                // "" and trimmed, so the value is cleared rather than stored as null.
                foundTransportConfigurationParameter.getLandscapeItemIdToValue().put(targetLandscapeItemId, newValue);
            }

            // The message is chosen from the old value's group and the new value's blankness. The
            // equality check above has already excluded an empty old value paired with an empty
            // new value.
            String changeInfo;
            if (oldValueIsNotCredentialsStubAndNotBlank && newValueIsNotBlank) {
                changeInfo = "Configured credentials value is changed";
            } else if (oldValueIsCredentialsStub && newValueIsNotBlank) {
                changeInfo = "Configured credentials value is defined (previously wasn't persisted)";
            } else if (oldValueIsBlank && newValueIsNotBlank) {
                changeInfo = "Configured credentials value is defined (previously was empty)";
            } else if (oldValueIsNotCredentialsStubAndNotBlank && newValueIsBlank) {
                changeInfo = "Configured credentials value is set to empty string";
            } else if (oldValueIsCredentialsStub && newValueIsBlank) {
                changeInfo = "Configured credentials value is set to empty string (previously wasn't persisted)";
            } else {
                changeInfo = "Configured credentials value change was detected";
            }

            updateResult.getChanges().add(
                    new UpdatedParameterInfo(
                            reportRowDto.getObjectType(),
                            reportRowDto.getSourceObjectName(),
                            reportRowDto.getTargetObjectName(),
                            reportRowDto.getParameterType().getTitle(),
                            reportRowDto.getParameterName(),
                            changeInfo
                    )
            );
        }
    }

    /**
     * Compares the stored value with the trimmed new value as plain strings and stores the new
     * value when they differ. For example, a stored empty value and a new "8080" store "8080" and
     * record "Configured value is changed from '' to '8080'".
     */
    private void compareStaticValueUpdateForNonCredentialsCase(BatchTransportConfigurationUpdateResult updateResult,
                                                               TransportConfigurationParameterData foundTransportConfigurationParameter,
                                                               AbstractReportRowDto reportRowDto,
                                                               String targetLandscapeItemId,
                                                               String oldValue,
                                                               String newValue) {
        // simple compare case for non-password parameters

        boolean areValuesEqual = StringUtils.equals(oldValue, newValue);

        if (!areValuesEqual) {
            foundTransportConfigurationParameter.getLandscapeItemIdToValue().put(targetLandscapeItemId, newValue);

            String changeInfo = String.format("Configured value is changed from '%s' to '%s'", oldValue, newValue);

            updateResult.getChanges().add(
                    new UpdatedParameterInfo(
                            reportRowDto.getObjectType(),
                            reportRowDto.getSourceObjectName(),
                            reportRowDto.getTargetObjectName(),
                            reportRowDto.getParameterType().getTitle(),
                            reportRowDto.getParameterName(),
                            changeInfo
                    )
            );
        }
    }

    /**
     * Searches the landscape's organization for objects with this exact name and type under the
     * landscape's source agent, limited by isLastObjects(true). The validator must accept a
     * non-empty list that holds exactly one element, and that element is returned.
     */
    private TrackedObject findSourceTrackedObject(TrackedObjectNameAndType sourceObjectNameAndType,
                                                  Landscape landscape,
                                                  Validator<IllegalArgumentException> requestValidator) {
        List<TrackedObject> foundTrackedObjects = trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(landscape.getOrganizationId())
                        .objectNames(Collections.singletonList(sourceObjectNameAndType.getName()))
                        .objectTypes(Collections.singletonList(sourceObjectNameAndType.getTrackedObjectType()))
                        .agentId(landscape.getSourceAgentId())
                        .isLastObjects(true)
                        .build()
        );
        // Runs before the size check, so an empty result is reported as not found rather than as
        // an inconsistency.
        requestValidator.requireCollectionIsNotEmpty(
                foundTrackedObjects, String.format(
                        "%s source object %s wasn't found",
                        sourceObjectNameAndType.getTrackedObjectType().getTitle(),
                        sourceObjectNameAndType.getName()
                )
        );
        requestValidator.requireCollectionSizeMatchesCriteria(
                foundTrackedObjects, qntyOfObjects -> qntyOfObjects == 1, String.format(
                        "Inconsistency detected: more than %d objects with name %s and type %s were found but only 1 was expected",
                        foundTrackedObjects.size(),
                        sourceObjectNameAndType.getName(),
                        sourceObjectNameAndType.getTrackedObjectType().getTitle()
                )
        );
        return foundTrackedObjects.get(0);
    }

    /**
     * Keys must match getParameterKey of the configuration's metadata, or the row ends up as a
     * 'couldn't find' warning.
     */
    private String buildParameterKeyFromParameterNameInReport(AbstractReportRowDto reportRowDto) {
        // rebuilds the parameter key of the transport configuration from the parameter type and the name shown in the report
        String parameterKey;
        switch (reportRowDto.getParameterType()) {
            case PRO_CHANNEL_ADAPTER_SPECIFIC_ATTRIBUTE_TRANSPORT_CONFIGURATION_PARAMETER_METADATA -> {
                // For example, name "attr" gives
                // "PRO_CHANNEL_ADAPTER_SPECIFIC_ATTRIBUTE_TRANSPORT_CONFIGURATION_PARAMETER_METADATA||attr",
                // while "ns|attr" gives the type name, then "|ns|attr".
                if (!reportRowDto.getParameterName().contains("|")) {
                    // name without separator: key gets an empty middle part
                    parameterKey = String.format("%s||%s", reportRowDto.getParameterType().name(), reportRowDto.getParameterName());
                } else {
                    parameterKey = String.format("%s|%s", reportRowDto.getParameterType().name(), reportRowDto.getParameterName());
                }
            }
            case API_PROXY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA,
                 KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_PARAMETER_METADATA -> {
                // parameter key for API proxy and key value map types is the name only
                parameterKey = reportRowDto.getParameterName();
            }
            // Covers the CPI iFlow and both remaining PRO types in the supported list: the enum
            // constant name, a pipe, then the report name.
            default -> parameterKey = String.format("%s|%s", reportRowDto.getParameterType().name(), reportRowDto.getParameterName());
        }
        return parameterKey;
    }

    /**
     * Matching is exact and case-sensitive. A new value is compared after trimming, but the stored
     * value is compared as it is.
     */
    private boolean isCredentialsStub(String value) {
        return "<non-blank pwd>".equals(value)
                || "<non-blank value>".equals(value);
    }

    /**
     * Pairs a resolved source object with its report rows, so that lookup results can be passed
     * from the sequential stage into the parallel stage.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    private static class TrackedObjectAndReportRowDtos {
        private TrackedObject sourceTrackedObject;
        private List<AbstractReportRowDto> reportRowDtos;
    }

    /**
     * Carries the changed configuration data and the tracked object id needed to save it, together
     * with that object's own result, which is used both for the consolidated merge and for the
     * per-object no-change filter.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    private static class TransportConfigurationPreparedForUpdate {
        private TransportConfigurationData transportConfigurationData;
        private String trackedObjectId;
        private BatchTransportConfigurationUpdateResult resultForOneObject;
    }
}
