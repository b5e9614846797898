/*
 * Holds the rows of a configuration-parameter report along with settings shared across it: a
 * placeholder for a missing old target value, a semicolon-separated CSV parser, and the tracked
 * object types and parameter metadata types the report covers. Rows are built by the CsvRow
 * factories, and the column layout each row uses is decided in CsvRow rather than here.
 */
package com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.csv;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import com.google.common.collect.ImmutableList;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.API_PROXY;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CHANNEL;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_IFLOW;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.KEY_VALUE_MAP;
import static com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType.API_PROXY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
import static com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
import static com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType.KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
import static com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType.PRO_CHANNEL_ADAPTER_SPECIFIC_ATTRIBUTE_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
import static com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType.PRO_CHANNEL_MODULE_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
import static com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType.PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
import static com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType.PRO_DIRECTORY_OBJECT_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;

public class TransportConfigurationPropertiesCsvReport implements Serializable {

    /**
     * Placeholder for an old target value. Because it is not blank, CsvRow.setColumnValue stores
     * it unchanged instead of turning it into an empty string.
     */
    public static final String DEFAULT_OLD_TARGET_PARAMETER_VALUE = "[not found]";

    /**
     * Splits report lines on semicolons rather than commas, and leaves all other parser settings
     * at the opencsv builder defaults.
     */
    public static final CSVParser PARAMETERS_REPORT_CSV_PARSER = new CSVParserBuilder()
        .withSeparator(';')
        .build();

    /**
     * Tracked object types the report accepts, four in all.
     */
    public static final ImmutableList<TrackedObjectType> SUPPORTED_TYPES = ImmutableList.of(
        CHANNEL,
        CPI_IFLOW,
        API_PROXY,
        KEY_VALUE_MAP
    );

    /**
     * Parameter metadata types the report accepts: one each for API proxies, iflows and key value
     * maps, and four covering directory objects and channels.
     */
    public static final ImmutableList<TransportConfigurationParameterMetadataType> SUPPORTED_TRANSPORT_CONFIGURATION_PARAMETERS = ImmutableList.of(
        API_PROXY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA,
        CPI_IFLOW_TRANSPORT_CONFIGURATION_PARAMETER_METADATA,
        KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_PARAMETER_METADATA,
        PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA,
        PRO_DIRECTORY_OBJECT_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA,
        PRO_CHANNEL_MODULE_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA,
        PRO_CHANNEL_ADAPTER_SPECIFIC_ATTRIBUTE_TRANSPORT_CONFIGURATION_PARAMETER_METADATA
    );

    /**
     * Not final, because getRows replaces a null list with a new one.
     */
    private List<CsvRow> rows;

    public TransportConfigurationPropertiesCsvReport(final List<CsvRow> rows) {
        this.rows = rows;
    }

    /**
     * Returns the stored list itself, not a copy, so callers that add to it change this report. A
     * null list passed to the constructor is replaced with an empty ArrayList on the first call.
     */
    public List<CsvRow> getRows() {
        if (rows == null) {
            rows = new ArrayList<>();
        }
        return rows;
    }
}
