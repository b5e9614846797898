/*
 * Builds a CSV report of a transport's configuration parameters for a binary landscape.
 * exportToCsv loads the transport and its landscape for the organization. generateReportModel asks
 * TransportConfigurationSimpleService for the stored or current configuration of each supported
 * source item and turns it into rows. Each row compares a parameter's source value, its target
 * value before transport and its new target value. buildCsv writes a header chosen by the
 * transport's registry type, then one line per row, and returns UTF-8 bytes.
 */
package com.garravan.irt.devops.transport.transportconfiguration.configparamsreport;

import com.garravan.irt.common.model.Landscape;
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
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class TransportConfigurationPropertiesReportExportService {

    /**
     * Final collaborators set by the Lombok-generated constructor; they are the service's only
     * state.
     */
    private final TransportDao transportDao;
    private final TrackedObjectDao trackedObjectDao;
    private final LandscapeDao landscapeDao;
    private final TransportConfigurationSimpleService transportConfigurationSimpleService;

    /**
     * Returns the CSV report as UTF-8 bytes; the transport is looked up by transportTechnicalId
     * within organizationId, and its landscape is checked against Landscape::isBinary.
     */
    public byte[] exportToCsv(String transportTechnicalId, String organizationId) {
        log.debug("processing export of transport configuration parameters to CSV, transport technical id: {}, organization id: {}", transportTechnicalId, organizationId);

        // Validate input params
        Validator<IllegalArgumentException> requestValidator = new Validator<>(IllegalArgumentException::new, false, "Export request is not valid: ");
        Transport transport = transportDao.getTransportByIdOrTechnicalId(transportTechnicalId, organizationId, false);
        requestValidator.requireObjectIsNotNull(transport, "Couldn't find transport by technical id " + transportTechnicalId);
        // The landscape is fetched by the transport's own landscape id, scoped to the same
        // organization id.
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(transport.getLandscapeId(), organizationId, false);
        requestValidator
            .requireObjectMatchesCriteria(landscape, Landscape::isBinary, "Landscape related to requested transport is not binary");
        // Report model generation
        TransportConfigurationPropertiesCsvReport transportConfigurationPropertiesCsvReport = generateReportModel(transport, landscape);
        // Header columns depend on the registry type stored in the transport's additional data,
        // while the rows keep the order generateReportModel produced.
        return buildCsv(transportConfigurationPropertiesCsvReport.getRows(), transport.getDeserializedAdditionalData().getRegistryType());
    }

    /**
     * Rows follow the order of the transport items. The parallel stream comes from a list, so it
     * is ordered, and flatMap and toList keep that encounter order even while the DAO and service
     * calls run concurrently.
     */
    private TransportConfigurationPropertiesCsvReport generateReportModel(Transport transport, Landscape landscape) {
        // peek attaches each source item's tracked object to the item itself; this has to happen
        // before the service call below reads it through getTrackedObject. Items that are not
        // source items, or whose tracked object type is not in SUPPORTED_TYPES, add no rows.
        List<CsvRow> csvRows = transport.getTransportItems().parallelStream()
            .filter(TransportItem::isSourceTransportItem)
            .peek(sourceTransportItem -> sourceTransportItem.setTrackedObject(trackedObjectDao.getByIdAndOrganizationId(sourceTransportItem.getTrackedObjectId(), landscape.getOrganizationId())))
            .filter(sourceTransportItem -> TransportConfigurationPropertiesCsvReport.SUPPORTED_TYPES.contains(sourceTransportItem.getTrackedObjectType()))
            .map(sourceTransportItem -> {
                // The configuration data type comes from the item's tracked object type, and the
                // landscape's source and first target items decide which pair of systems is
                // compared.
                CurrentTransportConfiguration transportConfiguration = transportConfigurationSimpleService
                    .getStoredOrCurrentTransportConfiguration(sourceTransportItem.getTrackedObject(), landscape.getSourceLandscapeItem(), landscape.getFirstTargetLandscapeItem(),
                    sourceTransportItem, TransportConfigurationDataType.fromTrackedObjectType(sourceTransportItem.getTrackedObjectType()),
                    true, true);
                return createCsvRowsFromTransportConfiguration(transportConfiguration, landscape);
            })
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
        return new TransportConfigurationPropertiesCsvReport(csvRows);
    }

    /**
     * Object metadata is looked up by the source and first target landscape item ids. Both entries
     * are dereferenced for every row, so a missing entry throws NullPointerException as soon as a
     * row is built.
     */
    List<CsvRow> createCsvRowsFromTransportConfiguration(CurrentTransportConfiguration transportConfiguration, Landscape landscape) {
        Map<String, TransportConfigurationParameterMetadataAndValue> targetObjectParameterValuesBeforeTransport = transportConfiguration.getTargetObjectParameterValuesBeforeTransport();
        TransportConfigurationObjectMetadata sourceObjectMetadata = transportConfiguration.getLandscapeItemToTransportConfigurationObjectMetadataMap().get(landscape.getSourceLandscapeItemId());
        TransportConfigurationObjectMetadata targetObjectMetadata = transportConfiguration.getLandscapeItemToTransportConfigurationObjectMetadataMap().get(landscape.getFirstTargetLandscapeItemId());
        // A configuration type that maps to no object type stops the export with
        // IllegalStateException before any row is made.
        TrackedObjectType objectType = TransportConfigurationDataType.toTrackedObjectType(transportConfiguration.getTransportConfigurationData().getType());
        if (objectType == null) {
            throw new IllegalStateException(String.format(
                "Couldn't resolve object type from transport configuration type: %s",
                transportConfiguration.getTransportConfigurationData().getType())
            );
        }
        // Only parameters whose metadata type is in SUPPORTED_TRANSPORT_CONFIGURATION_PARAMETERS
        // become rows; with none of them, the result is an empty list.
        List<CsvRow> csvRows = transportConfiguration.getTransportConfigurationData().getAllParameters().stream()
            .filter(parameter -> TransportConfigurationPropertiesCsvReport.SUPPORTED_TRANSPORT_CONFIGURATION_PARAMETERS.contains(parameter.getTransportConfigurationParameterMetadata().getType()))
            .map(parameter -> {
                TransportConfigurationParameterMetadata parameterMetadata = parameter.getTransportConfigurationParameterMetadata();
                // Source and new target values come from the same per-landscape-item map of the
                // parameter; an id that is absent from the map gives null in that column.
                String sourceValue = parameter.getLandscapeItemIdToValue().get(landscape.getSourceLandscapeItemId());
                String newTargetValue = parameter.getLandscapeItemIdToValue().get(landscape.getFirstTargetLandscapeItemId());
                // The placeholder stays only when the target had no parameter under this key
                // before transport; if an entry exists, its value is used even when that value is
                // null.
                String oldTargetValue = "[not found]";
                TransportConfigurationParameterMetadataAndValue oldTargetParameter = targetObjectParameterValuesBeforeTransport.get(parameterMetadata.getParameterKey());
                if (Optional.ofNullable(oldTargetParameter).isPresent()) {
                    oldTargetValue = oldTargetParameter.getValue();
                }
                String parameterName = extractParameterName(parameter);
                // The object type picks the row layout. Channels also carry the non-transportable
                // and credentials flags, and integration flows add the security content reference
                // type. API proxies and key value maps share one layout, and any other type throws
                // IllegalStateException.
                switch (objectType) {
                    case CHANNEL:
                        boolean isPassword = parameterMetadata.isCredentials();
                        return CsvRow.createForPiIntegrationDirectory(
                            objectType,
                            sourceObjectMetadata.getObjectName(),
                            targetObjectMetadata.getObjectName(),
                            parameterMetadata.getType(),
                            parameterName,
                            parameterMetadata.isNonTransportable(),
                            isPassword,
                            parameterMetadata.isInheritFromSource(),
                            parameterMetadata.isInheritFromTarget(),
                            sourceValue,
                            oldTargetValue,
                            newTargetValue
                        );
                    case CPI_IFLOW:
                        // The cast expects every parameter of an integration flow to have CPI
                        // iflow metadata; any other metadata class throws ClassCastException.
                        return CsvRow.createForCpi(
                            objectType,
                            sourceObjectMetadata.getObjectName(),
                            targetObjectMetadata.getObjectName(),
                            parameterMetadata.getType(),
                            parameterName,
                            ((CpiIflowTransportConfigurationParameterMetadata) parameterMetadata).getSecurityContentReferenceType(),
                            parameterMetadata.isInheritFromSource(),
                            parameterMetadata.isInheritFromTarget(),
                            sourceValue,
                            oldTargetValue,
                            newTargetValue
                        );
                    case API_PROXY:
                    case KEY_VALUE_MAP:
                        return CsvRow.createForApiMgmt(
                            objectType,
                            sourceObjectMetadata.getObjectName(),
                            targetObjectMetadata.getObjectName(),
                            parameterMetadata.getType(),
                            parameterName,
                            parameterMetadata.isInheritFromSource(),
                            parameterMetadata.isInheritFromTarget(),
                            sourceValue,
                            oldTargetValue,
                            newTargetValue
                        );
                    default:
                        throw new IllegalStateException("Unexpected object type: " + objectType);
                }
            }).collect(Collectors.toList());
        return csvRows;
    }

    /**
     * Writes the header line, then one line per row in list order; passing false to writeNext
     * makes opencsv quote a value only when it needs quoting.
     */
    private byte[] buildCsv(List<CsvRow> csvRows, RegistryType registryType) {
        try (StringWriter reportStringWriter = new StringWriter();) {
            // Prepare report using CSVWriterBuilder
            try (ICSVWriter csvWriter = new CSVWriterBuilder(reportStringWriter).withParser(TransportConfigurationPropertiesCsvReport.PARAMETERS_REPORT_CSV_PARSER).build()) {
                // Write report headers
                csvWriter.writeNext(CsvRow.getColumnHeaders(registryType).toArray(new String[]{}), false);
                // Write parameters information to report
                for (CsvRow csvRow : csvRows) {
                    csvWriter.writeNext(csvRow.getValuesList().toArray(new String[]{}), false);
                }
                // return byte array of written data
                return reportStringWriter.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception ex) {
            // Any failure while writing or closing is logged and rethrown as
            // IllegalStateException, with the original exception kept as the cause.
            String errorMessage = String.format("Error occurred during preparation transport configuration properties CSV report: %s", ex.getMessage());
            log.error(errorMessage);
            throw new IllegalStateException(errorMessage, ex);
        }
    }

    /**
     * Builds the name shown in the report. Module properties get their group id as a prefix, so
     * group G and name N give G|N. Adapter-specific attributes get their namespace as a prefix
     * only when it isn't blank, and a blank namespace leaves the plain name. Every other metadata
     * type uses its plain parameter name.
     */
    private String extractParameterName(TransportConfigurationParameterData parameter) {
        String parameterName = parameter.getTransportConfigurationParameterMetadata().getParameterName();
        if (parameter.getTransportConfigurationParameterMetadata().getType() == TransportConfigurationParameterMetadataType.PRO_CHANNEL_MODULE_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA) {
            ProChannelModulePropertyTransportConfigurationParameterMetadata parameterMetadata = (ProChannelModulePropertyTransportConfigurationParameterMetadata) parameter.getTransportConfigurationParameterMetadata();
            parameterName = String.format("%s|%s", parameterMetadata.getParameterGroupId(), parameterMetadata.getParameterName());
        } else if (parameter.getTransportConfigurationParameterMetadata().getType() == TransportConfigurationParameterMetadataType.PRO_CHANNEL_ADAPTER_SPECIFIC_ATTRIBUTE_TRANSPORT_CONFIGURATION_PARAMETER_METADATA) {
            ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata parameterMetadata = (ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata) parameter.getTransportConfigurationParameterMetadata();
            if (StringUtils.isNotBlank(parameterMetadata.getNamespace())) {
                parameterName = String.format("%s|%s", parameterMetadata.getNamespace(), parameterMetadata.getParameterName());
            } else {
                parameterName = parameterMetadata.getParameterName();
            }
        }
        return parameterName;
    }
}
