/*
 * Builds one report row per configuration parameter and turns it into header and value lists for
 * CSV output. Each factory fills a column-to-value map and records the registry type taken from
 * the tracked object type. getValuesList then picks the column list for that registry type and
 * reads the map in that order, so its values line up by position with the headers from
 * getColumnHeaders. The columns written depend on the registry type, not on which factory was
 * called. Values set for columns outside that list are dropped, and listed columns that were never
 * set come out as empty strings.
 */
package com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.csv;

import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.SecurityContentReferenceType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import com.google.common.collect.ImmutableList;
import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import static com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.csv.CsvColumn.*;

@EqualsAndHashCode
@ToString
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class CsvRow implements Serializable {

    /**
     * Integration Directory column order, 12 columns, with the non-transportable and credentials
     * flags but no security content reference. Each entry's position is the zero-based index that
     * columnIndex returns.
     */
    static final ImmutableList<CsvColumn> PRO_INTEGRATION_DIRECTORY_COLUMNS = ImmutableList.of(
        OBJECT_TYPE,
        SOURCE_OBJECT_NAME,
        TARGET_OBJECT_NAME,
        PARAMETER_TYPE,
        PARAMETER_NAME,
        NON_TRANSPORTABLE,
        CREDENTIALS_PARAMETER,
        INHERIT_FROM_SOURCE,
        INHERIT_FROM_TARGET,
        SOURCE_VALUE,
        OLD_TARGET_VALUE,
        NEW_TARGET_VALUE
    );

    /**
     * Cloud Integration order, 11 columns: the security content reference takes the place of the
     * two flag columns, so SOURCE_VALUE moves from index 9 to index 8.
     */
    static final ImmutableList<CsvColumn> CPI_COLUMNS = ImmutableList.of(
        OBJECT_TYPE,
        SOURCE_OBJECT_NAME,
        TARGET_OBJECT_NAME,
        PARAMETER_TYPE,
        PARAMETER_NAME,
        SECURITY_CONTENT_REFERENCE,
        INHERIT_FROM_SOURCE,
        INHERIT_FROM_TARGET,
        SOURCE_VALUE,
        OLD_TARGET_VALUE,
        NEW_TARGET_VALUE
    );

    /**
     * API Management order, the shortest at 10 columns, with neither flags nor security content
     * reference.
     */
    static final ImmutableList<CsvColumn> API_MGMT_COLUMNS = ImmutableList.of(
        OBJECT_TYPE,
        SOURCE_OBJECT_NAME,
        TARGET_OBJECT_NAME,
        PARAMETER_TYPE,
        PARAMETER_NAME,
        INHERIT_FROM_SOURCE,
        INHERIT_FROM_TARGET,
        SOURCE_VALUE,
        OLD_TARGET_VALUE,
        NEW_TARGET_VALUE
    );

    /**
     * Decides which column list getValuesList and its callers see, so it must be set before values
     * are read. The private constructor leaves it unset, and each factory assigns it from the
     * tracked object type.
     */
    private RegistryType registryType;

    /**
     * Values keyed by column. setColumnValue never stores null, and a column with no entry is read
     * back as an empty string in getValuesList.
     */
    private final Map<CsvColumn, String> rowValuesMap = new HashMap<>();

    /**
     * Booleans are written as Yes or No. trackedObjectType and parameterType are dereferenced, so
     * null for either throws NullPointerException, while the string values may be null or blank.
     */
    public static CsvRow createForPiIntegrationDirectory(
        TrackedObjectType trackedObjectType,
        String sourceObjectName,
        String targetObjectName,
        TransportConfigurationParameterMetadataType parameterType,
        String parameterName,
        boolean nonTransportable,
        boolean credentialsParameter,
        boolean inheritFromSource,
        boolean inheritFromTarget,
        String sourceValue,
        String oldTargetValue,
        String newTargetValue) {
        CsvRow csvRow = new CsvRow();
        csvRow.registryType = trackedObjectType.registryType();
        csvRow.setColumnValue(OBJECT_TYPE, trackedObjectType.getTitle());
        csvRow.setColumnValue(SOURCE_OBJECT_NAME, sourceObjectName);
        csvRow.setColumnValue(TARGET_OBJECT_NAME, targetObjectName);
        csvRow.setColumnValue(PARAMETER_TYPE, parameterType.getTitle());
        csvRow.setColumnValue(PARAMETER_NAME, parameterName);
        csvRow.setColumnValue(NON_TRANSPORTABLE, nonTransportable ? "Yes" : "No");
        csvRow.setColumnValue(CREDENTIALS_PARAMETER, credentialsParameter ? "Yes" : "No");
        csvRow.setColumnValue(INHERIT_FROM_SOURCE, inheritFromSource ? "Yes" : "No");
        csvRow.setColumnValue(INHERIT_FROM_TARGET, inheritFromTarget ? "Yes" : "No");
        csvRow.setColumnValue(SOURCE_VALUE, sourceValue);
        csvRow.setColumnValue(OLD_TARGET_VALUE, oldTargetValue);
        csvRow.setColumnValue(NEW_TARGET_VALUE, newTargetValue);
        return csvRow;
    }

    /**
     * Same steps as the Integration Directory factory, except that it stores the security content
     * reference type's name in place of the two flags. That argument is dereferenced, so it must
     * not be null.
     */
    public static CsvRow createForCpi(
        TrackedObjectType trackedObjectType,
        String sourceObjectName,
        String targetObjectName,
        TransportConfigurationParameterMetadataType parameterType,
        String parameterName,
        SecurityContentReferenceType securityContentReferenceType,
        boolean inheritFromSource,
        boolean inheritFromTarget,
        String sourceValue,
        String oldTargetValue,
        String newTargetValue) {
        CsvRow csvRow = new CsvRow();
        csvRow.registryType = trackedObjectType.registryType();
        csvRow.setColumnValue(OBJECT_TYPE, trackedObjectType.getTitle());
        csvRow.setColumnValue(SOURCE_OBJECT_NAME, sourceObjectName);
        csvRow.setColumnValue(TARGET_OBJECT_NAME, targetObjectName);
        csvRow.setColumnValue(PARAMETER_TYPE, parameterType.getTitle());
        csvRow.setColumnValue(PARAMETER_NAME, parameterName);
        csvRow.setColumnValue(SECURITY_CONTENT_REFERENCE, securityContentReferenceType.getName());
        csvRow.setColumnValue(INHERIT_FROM_SOURCE, inheritFromSource ? "Yes" : "No");
        csvRow.setColumnValue(INHERIT_FROM_TARGET, inheritFromTarget ? "Yes" : "No");
        csvRow.setColumnValue(SOURCE_VALUE, sourceValue);
        csvRow.setColumnValue(OLD_TARGET_VALUE, oldTargetValue);
        csvRow.setColumnValue(NEW_TARGET_VALUE, newTargetValue);
        return csvRow;
    }

    /**
     * Sets only the columns that API Management rows show, with the same Yes or No encoding for
     * the two inherit flags.
     */
    public static CsvRow createForApiMgmt(
        TrackedObjectType trackedObjectType,
        String sourceObjectName,
        String targetObjectName,
        TransportConfigurationParameterMetadataType parameterType,
        String parameterName,
        boolean inheritFromSource,
        boolean inheritFromTarget,
        String sourceValue,
        String oldTargetValue,
        String newTargetValue) {
        CsvRow csvRow = new CsvRow();
        csvRow.registryType = trackedObjectType.registryType();
        csvRow.setColumnValue(OBJECT_TYPE, trackedObjectType.getTitle());
        csvRow.setColumnValue(SOURCE_OBJECT_NAME, sourceObjectName);
        csvRow.setColumnValue(TARGET_OBJECT_NAME, targetObjectName);
        csvRow.setColumnValue(PARAMETER_TYPE, parameterType.getTitle());
        csvRow.setColumnValue(PARAMETER_NAME, parameterName);
        csvRow.setColumnValue(INHERIT_FROM_SOURCE, inheritFromSource ? "Yes" : "No");
        csvRow.setColumnValue(INHERIT_FROM_TARGET, inheritFromTarget ? "Yes" : "No");
        csvRow.setColumnValue(SOURCE_VALUE, sourceValue);
        csvRow.setColumnValue(OLD_TARGET_VALUE, oldTargetValue);
        csvRow.setColumnValue(NEW_TARGET_VALUE, newTargetValue);
        return csvRow;
    }


    /**
     * Maps the registry's column list to header text in the same order, e.g. API_MANAGEMENT starts
     * with Object type, Source object name, Target object name.
     */
    public static ImmutableList<String> getColumnHeaders(final RegistryType registryType) {
        ImmutableList<CsvColumn> csvColumns = CsvRow.resolveCsvColumns(registryType);
        return ImmutableList.copyOf(
            csvColumns
                .stream()
                .map(CsvColumn::getColumnHeader)
                .collect(Collectors.toList())
        );
    }

    /**
     * Walks this row's column list and looks up each value. For example, a Cloud Integration row
     * yields 11 strings whose sixth is the security content reference name, even though the map
     * has no flag entries.
     */
    public ImmutableList<String> getValuesList() {
        ImmutableList<CsvColumn> csvColumns = CsvRow.resolveCsvColumns(this.registryType);
        return ImmutableList.copyOf(
            csvColumns
                .stream()
                .map(csvColumn -> rowValuesMap.getOrDefault(csvColumn, ""))
                .collect(Collectors.toList())
        );
    }

    /**
     * Any registry type other than the three handled throws IllegalArgumentException, and
     * getColumnHeaders, getValuesList and columnIndex all share that failure.
     */
    public static ImmutableList<CsvColumn> resolveCsvColumns(final RegistryType registryType) {
        final ImmutableList<CsvColumn> csvColumns;
        switch (registryType) {
            case INTEGRATION_DIRECTORY -> csvColumns = PRO_INTEGRATION_DIRECTORY_COLUMNS;
            case CLOUD_INTEGRATION -> csvColumns = CPI_COLUMNS;
            case API_MANAGEMENT -> csvColumns = API_MGMT_COLUMNS;
            default -> throw new IllegalArgumentException("Unsupported registry type: " + registryType);
        }
        return csvColumns;
    }

    public static int columnIndex(final CsvColumn csvColumn, final RegistryType registryType) {
        // indexOf gives the zero-based position. For example, SOURCE_VALUE is 9 for
        // INTEGRATION_DIRECTORY, 8 for CLOUD_INTEGRATION and 7 for API_MANAGEMENT.
        int index = CsvRow.resolveCsvColumns(registryType).indexOf(csvColumn);
        // -1 means the column is absent for this registry, e.g. NON_TRANSPORTABLE under
        // CLOUD_INTEGRATION. Throwing here keeps a caller from indexing a parsed CSV line with -1.
        if (index == -1) {
            throw new IllegalArgumentException(String.format("Column %s is not supported for registry type %s", csvColumn.getColumnHeader(), registryType.getTitle()));
        }
        return index;
    }

    private void setColumnValue(CsvColumn csvColumn, String value) {
        // defaultIfBlank turns null, empty and whitespace-only input into an empty string, so a
        // value of three spaces is stored as an empty string and output never holds null.
        rowValuesMap.put(csvColumn, StringUtils.defaultIfBlank(value, ""));
    }

}
