/*
 * Builds a CSV report of a transport's configuration parameters, comparing each parameter's source
 * value with the first target's values before and after the transport. exportToCsv loads the
 * transport and its landscape within one organization and rejects a missing transport or a
 * landscape that is not binary. generateReportModel then loads each supported source item's
 * tracked object, asks TransportConfigurationSimpleService for its stored or current
 * configuration, and createCsvRowsFromTransportConfiguration turns each supported parameter into a
 * CsvRow. buildCsv writes a header chosen by registry type, then the rows, and returns UTF-8
 * bytes. Besides the injected DAOs, the only state touched is the tracked object set on each
 * transport item.
 */
package com.garravan.irt.devops.transport.transportconfiguration.configparamsreport;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProChannelModulePropertyTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.common.util.classloader.ClassLoaderPreservingHandlerFactory;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.csv.CsvRow;
import com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.csv.TransportConfigurationPropertiesCsvReport;
import com.opencsv.CSVWriterBuilder;
import com.opencsv.ICSVWriter;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class TransportConfigurationPropertiesReportExportService {

    private final TransportDao transportDao;
    private final TrackedObjectDao trackedObjectDao;
    private final LandscapeDao landscapeDao;
    private final TransportConfigurationSimpleService transportConfigurationSimpleService;

    /**
     * Returns the finished CSV as bytes. Validation failures are raised through a Validator built
     * with IllegalArgumentException::new and the "Export request is not valid: " message prefix.
     */
    public byte[] exportToCsv(String transportTechnicalId, String organizationId) {
        log.debug(
            "processing export of transport configuration parameters to CSV, transport technical id: {}, organization id: {}",
            transportTechnicalId,
            organizationId
        );

        // The same flag goes to the validator and to both DAO lookups, so they all run in the same
        // mode.
        boolean batchMode = false;

        Validator<IllegalArgumentException> requestValidator = new Validator<>(
            IllegalArgumentException::new,
            batchMode,
            "Export request is not valid: "
        );

        // Looks the transport up by either its id or its technical id, scoped to the organization,
        // and fails before the landscape is touched if nothing is found.
        Transport transport = transportDao.getTransportByIdOrTechnicalId(transportTechnicalId, organizationId, batchMode);
        requestValidator.requireObjectIsNotNull(
            transport,
            "Couldn't find transport by technical id " + transportTechnicalId
        );

        // Looks the landscape up through the transport's landscape id within the same
        // organization. The next check accepts it only when isBinary returns true.
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(transport.getLandscapeId(), organizationId, batchMode);
        requestValidator.requireObjectMatchesCriteria(landscape, Landscape::isBinary, "Landscape related to requested transport is not binary");

        TransportConfigurationPropertiesCsvReport transportConfigurationPropertiesCsvReport = generateReportModel(transport, landscape);
        // The registry type stored in the transport's additional data decides which header columns
        // buildCsv writes.
        return buildCsv(transportConfigurationPropertiesCsvReport.getRows(), transport.getDeserializedAdditionalData().getRegistryType());
    }

    private TransportConfigurationPropertiesCsvReport generateReportModel(Transport transport, Landscape landscape) {
        // Only the source item and the first target item are compared, so further targets of the
        // landscape never appear in the report.
        LandscapeItem sourceLandscapeItem = landscape.getSourceLandscapeItem();
        LandscapeItem firstTargetLandscapeItem = landscape.getFirstTargetLandscapeItem();
        // Items are processed in a parallel stream, so the DAO and service calls for different
        // items may run concurrently. peek stores the tracked object on each source item before
        // the type filter, which means an item that is then dropped still costs one lookup.
        List<CsvRow> csvRows = transport.getTransportItems().parallelStream()
            .filter(TransportItem::isSourceTransportItem)
            .peek(sourceTransportItem -> sourceTransportItem.setTrackedObject(
                trackedObjectDao.getByIdAndOrganizationId(sourceTransportItem.getTrackedObjectId(), landscape.getOrganizationId())
            ))
            .filter(sourceTransportItem -> TransportConfigurationPropertiesCsvReport.SUPPORTED_TYPES.contains(
                sourceTransportItem.getTrackedObjectType()
            ))
            .map(ClassLoaderPreservingHandlerFactory.createFunction(sourceTransportItem -> {
                // The data type is derived from the item's tracked object type, and the same type
                // is converted back in createCsvRowsFromTransportConfiguration to choose the row
                // layout.
                CurrentTransportConfiguration transportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
                    sourceTransportItem.getTrackedObject(),
                    sourceLandscapeItem,
                    firstTargetLandscapeItem,
                    sourceTransportItem,
                    TransportConfigurationDataType.fromTrackedObjectType(sourceTransportItem.getTrackedObjectType()),
                    true,
                    true
                );
                return createCsvRowsFromTransportConfiguration(
                    transportConfiguration,
                    landscape
                );
            }))
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
        return new TransportConfigurationPropertiesCsvReport(csvRows);
    }

    /**
     * Produces one row per supported parameter, in the order of getAllParameters. An empty
     * parameter list yields an empty list, not an error.
     */
    List<CsvRow> createCsvRowsFromTransportConfiguration(
        CurrentTransportConfiguration transportConfiguration,
        Landscape landscape
    ) {
        // Keyed by parameter key, this map holds the values the target object had before the
        // transport. It supplies the old-target column.
        Map<String, TransportConfigurationParameterMetadataAndValue> targetObjectParameterValuesBeforeTransport = transportConfiguration.getTargetObjectParameterValuesBeforeTransport();
        // Object names are looked up by landscape item id, and every row uses both of them.
        TransportConfigurationObjectMetadata sourceObjectMetadata = transportConfiguration.getLandscapeItemToTransportConfigurationObjectMetadataMap().get(landscape.getSourceLandscapeItemId());
        TransportConfigurationObjectMetadata targetObjectMetadata = transportConfiguration.getLandscapeItemToTransportConfigurationObjectMetadataMap().get(landscape.getFirstTargetLandscapeItemId());
        // If the data type cannot be mapped back to a tracked object type, the method throws
        // before any row is built.
        TrackedObjectType objectType = TransportConfigurationDataType.toTrackedObjectType(transportConfiguration.getTransportConfigurationData().getType());
        if (objectType == null) {
            throw new IllegalStateException(String.format("Couldn't resolve object type from transport configuration type: %s", transportConfiguration.getTransportConfigurationData().getType()));
        }
        // Parameters whose metadata type is not in SUPPORTED_TRANSPORT_CONFIGURATION_PARAMETERS
        // are silently left out of the report.
        List<CsvRow> csvRows = transportConfiguration.getTransportConfigurationData().getAllParameters().stream()
            .filter(parameter -> TransportConfigurationPropertiesCsvReport.SUPPORTED_TRANSPORT_CONFIGURATION_PARAMETERS.contains(parameter.getTransportConfigurationParameterMetadata().getType()))
            .map(parameter -> {
                TransportConfigurationParameterMetadata parameterMetadata = parameter.getTransportConfigurationParameterMetadata();
                // The source value and the new target value come from the same per-landscape-item
                // map on the parameter. Either is null when that landscape item has no entry.
                String sourceValue = parameter.getLandscapeItemIdToValue().get(landscape.getSourceLandscapeItemId());
                String newTargetValue = parameter.getLandscapeItemIdToValue().get(landscape.getFirstTargetLandscapeItemId());
                // Marks parameters that the target lacked before the transport. For example, a key
                // absent from the before map prints "[not found]", while a present key whose value
                // is null prints as null.
                String oldTargetValue = "[not found]";
                TransportConfigurationParameterMetadataAndValue oldTargetParameter = targetObjectParameterValuesBeforeTransport.get(parameterMetadata.getParameterKey());
                if (Optional.ofNullable(oldTargetParameter).isPresent()) {
                    oldTargetValue = oldTargetParameter.getValue();
                }

                String parameterName = extractParameterName(parameter);

                // Row layout depends on object type, and every row of one call shares the same
                // type.
                switch (objectType) {
                    // Only channel rows carry the non-transportable and credentials flags.
                    case CHANNEL:
                        boolean isPassword = parameterMetadata.isCredentials();
                        return CsvRow.createForPiIntegrationDirectory(objectType, sourceObjectMetadata.getObjectName(),
                            targetObjectMetadata.getObjectName(), parameterMetadata.getType(), parameterName,
                            parameterMetadata.isNonTransportable(), isPassword, parameterMetadata.isInheritFromSource(),
                            parameterMetadata.isInheritFromTarget(), sourceValue, oldTargetValue, newTargetValue);
                    // The cast assumes every supported parameter of an integration flow
                    // configuration is CPI iflow metadata, because only that class exposes the
                    // security content reference type.
                    case CPI_IFLOW:
                        return CsvRow.createForCpi(objectType, sourceObjectMetadata.getObjectName(), targetObjectMetadata.getObjectName(),
                            parameterMetadata.getType(), parameterName, ((CpiIflowTransportConfigurationParameterMetadata) parameterMetadata).getSecurityContentReferenceType(),
                            parameterMetadata.isInheritFromSource(), parameterMetadata.isInheritFromTarget(),
                            sourceValue, oldTargetValue, newTargetValue);
                    // API proxies and key value maps share one row layout that has no credential
                    // or security columns.
                    case API_PROXY:
                    case KEY_VALUE_MAP:
                        return CsvRow.createForApiMgmt(objectType, sourceObjectMetadata.getObjectName(), targetObjectMetadata.getObjectName(),
                            parameterMetadata.getType(), parameterName, parameterMetadata.isInheritFromSource(),
                            parameterMetadata.isInheritFromTarget(), sourceValue, oldTargetValue, newTargetValue);
                    // Reached when a type passes SUPPORTED_TYPES but has no case here; the whole
                    // export then fails.
                    default:
                        throw new IllegalStateException("Unexpected object type: " + objectType);
                }
            }).collect(Collectors.toList());
        return csvRows;
    }

    /**
     * Header and rows go to an in-memory writer whose parser comes from the report class, so
     * separator and escaping rules are defined there.
     */
    private byte[] buildCsv(List<CsvRow> csvRows, RegistryType registryType) {
        try (
            StringWriter reportStringWriter = new StringWriter();
            ICSVWriter csvWriter = new CSVWriterBuilder(reportStringWriter)
                .withParser(TransportConfigurationPropertiesCsvReport.PARAMETERS_REPORT_CSV_PARSER).build()
        ) {
            // With false as the second argument, opencsv quotes a field only when its content
            // requires it, not every field.
            csvWriter.writeNext(CsvRow.getColumnHeaders(registryType).toArray(new String[0]), false);
            for (CsvRow csvRow : csvRows) {
                csvWriter.writeNext(csvRow.getValuesList().toArray(new String[0]), false);
            }
            // Convert to bytes only after all rows are written; the try-with-resources closes the
            // writer afterwards.
            return reportStringWriter.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception ex) {
            // Every failure, checked or runtime, is logged and rethrown as an
            // IllegalStateException that keeps the cause.
            String errorMessage = String.format("Error occurred during preparation transport configuration properties CSV report: %s", ex.getMessage());
            log.error(errorMessage);
            throw new IllegalStateException(errorMessage, ex);
        }
    }

    /**
     * Builds the parameter-name column. Most metadata types keep their plain parameter name, and
     * only the two channel-specific kinds are prefixed.
     */
    private String extractParameterName(TransportConfigurationParameterData parameter) {
        String parameterName = parameter.getTransportConfigurationParameterMetadata().getParameterName();
        if (parameter.getTransportConfigurationParameterMetadata().getType() == TransportConfigurationParameterMetadataType.PRO_CHANNEL_MODULE_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA) {
            ProChannelModulePropertyTransportConfigurationParameterMetadata parameterMetadata = (ProChannelModulePropertyTransportConfigurationParameterMetadata) parameter.getTransportConfigurationParameterMetadata();
            // Module properties are prefixed with their group id, so group "1" and name "timeout"
            // give "1|timeout". Identical names in different groups therefore stay distinct.
            parameterName = String.format("%s|%s", parameterMetadata.getParameterGroupId(), parameterMetadata.getParameterName());
        } else if (parameter.getTransportConfigurationParameterMetadata().getType() == TransportConfigurationParameterMetadataType.PRO_CHANNEL_ADAPTER_SPECIFIC_ATTRIBUTE_TRANSPORT_CONFIGURATION_PARAMETER_METADATA) {
            ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata parameterMetadata = (ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata) parameter.getTransportConfigurationParameterMetadata();
            // Adapter-specific attributes get their namespace as a prefix only when it is not
            // blank. Namespace "ns" with name "url" gives "ns|url", and a blank namespace gives
            // "url".
            if (StringUtils.isNotBlank(parameterMetadata.getNamespace())) {
                parameterName = String.format("%s|%s", parameterMetadata.getNamespace(), parameterMetadata.getParameterName());
            } else {
                parameterName = parameterMetadata.getParameterName();
            }
        }
        return parameterName;
    }
}
