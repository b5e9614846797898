/*
 * Turns a CSV report of transport configuration parameters, given as bytes, into a DTO that holds
 * one typed row object per valid data line. The public entry point decodes the bytes, skips the
 * header, reads each line's object type from the first column and checks the column count that
 * type's registry expects. It then validates and converts the other columns through a chain of
 * overloads that all end in one generic check-then-convert method. Every check reports into one
 * shared Validator, so a bad line is skipped while later lines are still checked. After the last
 * line, any recorded error aborts the parse with an IllegalArgumentException; otherwise the
 * collected rows are returned.
 */
package com.garravan.irt.devops.transport.transportconfiguration.configparamsreport;

import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.SecurityContentReferenceType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.csv.CsvColumn;
import com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.csv.CsvRow;
import com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.dto.AbstractReportRowDto;
import com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.dto.ApiMgmtReportRowDto;
import com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.dto.CloudIntegrationReportRowDto;
import com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.dto.IntegrationDirectoryReportRowDto;
import com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.dto.TransportConfigurationPropertiesReportDto;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.csv.CsvColumn.NEW_TARGET_VALUE;
import static com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.csv.CsvColumn.OLD_TARGET_VALUE;
import static com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.csv.CsvColumn.SOURCE_VALUE;
import static com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.csv.CsvColumn.TARGET_OBJECT_NAME;
import static com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.csv.CsvRow.columnIndex;
import static com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.csv.TransportConfigurationPropertiesCsvReport.PARAMETERS_REPORT_CSV_PARSER;
import static com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.csv.TransportConfigurationPropertiesCsvReport.SUPPORTED_TRANSPORT_CONFIGURATION_PARAMETERS;
import static com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.csv.TransportConfigurationPropertiesCsvReport.SUPPORTED_TYPES;
import static java.lang.Boolean.TRUE;

/**
 * Parser for the transport configuration properties CSV report.
 * The parser reads the CSV report, validates it and maps each CSV row to the appropriate report row DTO depending on the supported registry type
 */
public class TransportConfigurationPropertiesReportParser {

    private static final Logger log = LoggerFactory.getLogger(TransportConfigurationPropertiesReportParser.class);

    public static TransportConfigurationPropertiesReportDto parseTransportConfigurationPropertiesReport(byte[] csv) {

        // Rows are gathered here but are returned only if no line recorded an error; a single bad
        // line means no rows are returned.
        List<AbstractReportRowDto> reportRows = new ArrayList<>();
        // The bytes are decoded as UTF-8 and withSkipLines(1) drops the header row before the loop
        // starts.
        try (CSVReader reader = new CSVReaderBuilder(new StringReader(new String(csv, StandardCharsets.UTF_8)))
                .withCSVParser(PARAMETERS_REPORT_CSV_PARSER)
                .withSkipLines(1)
                .build()) {

            String[] nextLine;
            int lineCounter = 0;
            // One Validator is shared by every check in the parse, so the messages from all lines
            // gather in one place and are raised together at the end.
            Validator<IllegalArgumentException> csvValidator = new Validator<>(IllegalArgumentException::new, true, "");
            // The three lookup sets are built once per parse, not once per row, and are used to
            // reject values that are not listed as supported.
            Set<String> supportedObjectTypeTitles = SUPPORTED_TYPES.stream().map(TrackedObjectType::getTitle).collect(Collectors.toSet());
            Set<String> supportedParameterTypeTitles = SUPPORTED_TRANSPORT_CONFIGURATION_PARAMETERS.stream().map(TransportConfigurationParameterMetadataType::getTitle).collect(Collectors.toSet());
            Set<String> allSecurityContentReferenceTypeNames = Arrays.stream(SecurityContentReferenceType.values()).map(SecurityContentReferenceType::getName).collect(Collectors.toSet());

            while ((nextLine = reader.readNext()) != null) {
                try {
                    lineCounter++;
                    int countOfValues = nextLine.length;
                    // A row with no values at all is skipped silently, without counting as an
                    // error.
                    if (countOfValues == 0) {
                        continue;
                    }

                    // The object type comes first because it fixes the registry type, and the
                    // registry type decides the column layout and index of every other column. An
                    // unsupported title such as "Foo" records "Line n: <header> value Foo is not
                    // supported" and yields null.
                    TrackedObjectType objectType = parseAndValidateColumnValue(
                        CsvColumn.OBJECT_TYPE.getColumnHeader(),
                        nextLine[0],
                        lineCounter,
                        csvValidator,
                        supportedObjectTypeTitles,
                        TrackedObjectType::fromTitle
                    );

                    // A null type already has its error recorded, and the row cannot be read
                    // further without a layout, so the line is dropped.
                    if (objectType == null) {
                        continue;
                    }

                    // The row's length must match the column list for its registry exactly. For
                    // example, if that list has 11 columns, a row with 10 values records an error
                    // showing both counts and the raw items, and the row is skipped before any
                    // other column is indexed.
                    int expectedCountOfValues = CsvRow.resolveCsvColumns(objectType.registryType()).size();
                    boolean countOfItemsOnTheRowIsValid = csvValidator.requireConditionIsMetAndReturnValidationResult(
                        () -> countOfValues == expectedCountOfValues,
                        String.format("Line %d: count of items on the line is %d but expected %d. Items:\n%s", lineCounter, countOfValues, expectedCountOfValues, Arrays.toString(nextLine))
                    );

                    if (!countOfItemsOnTheRowIsValid) {
                        continue;
                    }

                    // Each column below is checked even when an earlier one failed, so every
                    // problem in a row is recorded in a single pass. The flag only delays the skip
                    // until after the registry-specific columns have also been checked.
                    boolean rowIsValid = true;
                    String sourceObjectName = parseAndValidateColumnValue(
                        nextLine,
                        CsvColumn.SOURCE_OBJECT_NAME,
                        lineCounter,
                        csvValidator,
                        objectType.registryType()
                    );

                    if (sourceObjectName == null) {
                        rowIsValid = false;
                    }

                    // fromTitle only runs after the title is found in the supported set, so it
                    // never sees an unlisted title.
                    TransportConfigurationParameterMetadataType parameterType = parseAndValidateColumnValue(
                        nextLine,
                        CsvColumn.PARAMETER_TYPE,
                        lineCounter,
                        csvValidator,
                        supportedParameterTypeTitles,
                        objectType.registryType(),
                        TransportConfigurationParameterMetadataType::fromTitle);

                    if (parameterType == null) {
                        rowIsValid = false;
                    }

                    String parameterName = parseAndValidateColumnValue(
                        nextLine,
                        CsvColumn.PARAMETER_NAME,
                        lineCounter,
                        csvValidator,
                        objectType.registryType()
                    );

                    if (parameterName == null) {
                        rowIsValid = false;
                    }

                    Boolean inheritFromSource = parseAndValidateBooleanColumnValue(
                        nextLine,
                        CsvColumn.INHERIT_FROM_SOURCE,
                        lineCounter,
                        csvValidator,
                        objectType.registryType()
                    );

                    if (inheritFromSource == null) {
                        rowIsValid = false;
                    }

                    // The target-inheritance column is read and required only when the parameter
                    // type says it can inherit from the target. Otherwise it stays null, and
                    // TRUE.equals(null) later passes false to the row DTO.
                    Boolean inheritFromTarget = null;
                    if (parameterType != null && parameterType.isInheritableFromTarget()) {
                        inheritFromTarget = parseAndValidateBooleanColumnValue(
                            nextLine,
                            CsvColumn.INHERIT_FROM_TARGET,
                            lineCounter,
                            csvValidator,
                            objectType.registryType()
                        );
                        if (inheritFromTarget == null) {
                            rowIsValid = false;
                        }
                    }

                    AbstractReportRowDto reportRow;
                    // Each registry type has its own trailing column and DTO. Integration
                    // Directory rows need a credentials flag, Cloud Integration rows need a
                    // security content reference, and API Management rows have neither.
                    switch (objectType.registryType()) {
                        case INTEGRATION_DIRECTORY:
                            Boolean isCredentialsParameter = parseAndValidateBooleanColumnValue(
                                nextLine,
                                CsvColumn.CREDENTIALS_PARAMETER,
                                lineCounter,
                                csvValidator,
                                objectType.registryType()
                            );

                            if (isCredentialsParameter == null) {
                                rowIsValid = false;
                            }

                            if (!rowIsValid) {
                                continue;
                            }

                            // The target object name and the three value columns are passed
                            // through as raw strings without any blank or membership check, so
                            // empty values are allowed there.
                            reportRow = new IntegrationDirectoryReportRowDto(
                                objectType,
                                sourceObjectName,
                                nextLine[columnIndex(TARGET_OBJECT_NAME, objectType.registryType())],
                                parameterType,
                                parameterName,
                                TRUE.equals(isCredentialsParameter),
                                inheritFromSource,
                                TRUE.equals(inheritFromTarget),
                                nextLine[columnIndex(SOURCE_VALUE, objectType.registryType())],
                                nextLine[columnIndex(OLD_TARGET_VALUE, objectType.registryType())],
                                nextLine[columnIndex(NEW_TARGET_VALUE, objectType.registryType())]
                            );
                            break;
                        case CLOUD_INTEGRATION:
                            // The accepted set contains the names of every
                            // SecurityContentReferenceType constant, and fromName only runs after
                            // the value is found in that set.
                            SecurityContentReferenceType securityContentReferenceType = parseAndValidateColumnValue(
                                nextLine,
                                CsvColumn.SECURITY_CONTENT_REFERENCE,
                                lineCounter,
                                csvValidator,
                                allSecurityContentReferenceTypeNames,
                                objectType.registryType(),
                                SecurityContentReferenceType::fromName
                            );

                            if (securityContentReferenceType == null) {
                                rowIsValid = false;
                            }

                            if (!rowIsValid) {
                                continue;
                            }

                            reportRow = new CloudIntegrationReportRowDto(
                                objectType,
                                sourceObjectName,
                                nextLine[columnIndex(TARGET_OBJECT_NAME, objectType.registryType())],
                                parameterType,
                                parameterName,
                                securityContentReferenceType,
                                inheritFromSource,
                                TRUE.equals(inheritFromTarget),
                                nextLine[columnIndex(SOURCE_VALUE, objectType.registryType())],
                                nextLine[columnIndex(OLD_TARGET_VALUE, objectType.registryType())],
                                nextLine[columnIndex(NEW_TARGET_VALUE, objectType.registryType())]
                            );
                            break;
                        case API_MANAGEMENT:
                            // API Management rows have no extra column, so the flag from the
                            // common columns alone decides whether the row is kept.
                            if (!rowIsValid) {
                                continue;
                            }

                            reportRow = new ApiMgmtReportRowDto(
                                objectType,
                                sourceObjectName,
                                nextLine[columnIndex(TARGET_OBJECT_NAME, objectType.registryType())],
                                parameterType,
                                parameterName,
                                inheritFromSource,
                                TRUE.equals(inheritFromTarget),
                                nextLine[columnIndex(SOURCE_VALUE, objectType.registryType())],
                                nextLine[columnIndex(OLD_TARGET_VALUE, objectType.registryType())],
                                nextLine[columnIndex(NEW_TARGET_VALUE, objectType.registryType())]
                            );
                            break;
                        default:
                            // This exception is caught by the per-row handler, so an unexpected
                            // registry type becomes one recorded line error rather than stopping
                            // the loop.
                            throw new IllegalArgumentException(String.format("Registry type %s is not supported", objectType.registryType()));
                    }
                    reportRows.add(reportRow);
                } catch (Exception ex) {
                    // The condition always fails, so this call is used here to record the error
                    // message. A row that throws, for example because columnIndex points past the
                    // end of a short row, becomes one more collected error and parsing goes on
                    // with the next line.
                    csvValidator.requireConditionIsMet(() -> false,
                        String.format("Error occurred during parsing of the line %s: %s", lineCounter, ex.getMessage()));
                }
            }
            // Raises the collected errors, if any, after every line has been checked. The outer
            // catch then wraps the exception again with the report-level message.
            csvValidator.throwIfAtLeastOneErrorRegistered();
        } catch (Exception ex) {
            // Only the exception's message is logged here; the exception itself is kept as the
            // cause of the rethrown one.
            String errorMessage = String.format("Error occurred when parsing the transport configuration properties report: %s", ex.getMessage());
            log.error(errorMessage);
            throw new IllegalArgumentException(errorMessage, ex);
        }
        return new TransportConfigurationPropertiesReportDto(reportRows);
    }

    /**
     * Reads a free-text column. Passing a null set makes the membership check pass, so only a
     * blank value is rejected, and the identity function returns the text unchanged.
     */
    private static String parseAndValidateColumnValue(String[] nextLine, CsvColumn csvColumn, int lineCounter, Validator<IllegalArgumentException> csvValidator, RegistryType registryType) {
        return parseAndValidateColumnValue(
            csvColumn.getColumnHeader(),
            nextLine[columnIndex(csvColumn, registryType)],
            lineCounter,
            csvValidator,
            null,
            Function.identity()
        );
    }

    /**
     * Accepts exactly "Yes" or "No", case-sensitive: "Yes" gives true and "No" gives false. A
     * value such as "yes" is recorded as not supported and yields null, as does a blank value.
     */
    private static Boolean parseAndValidateBooleanColumnValue(String[] nextLine, CsvColumn csvColumn, int lineCounter, Validator<IllegalArgumentException> csvValidator, RegistryType registryType) {
        return parseAndValidateColumnValue (
            csvColumn.getColumnHeader(),
            nextLine[columnIndex(csvColumn, registryType)],
            lineCounter,
            csvValidator,
            SetUtils.hashSet("Yes", "No"),
            val -> val.equals("Yes")
        );
    }

    /**
     * Same as the free-text overload, but the value must be in supportedValues before
     * objectCreator turns it into a T. The column's position comes from its index in the
     * registry's layout.
     */
    private static <T> T parseAndValidateColumnValue(String[] nextLine, CsvColumn csvColumn, int lineCounter, Validator<IllegalArgumentException> csvValidator, Set<String> supportedValues, RegistryType registryType, Function<String, T> objectCreator) {
        return parseAndValidateColumnValue(
            csvColumn.getColumnHeader(),
            nextLine[columnIndex(csvColumn, registryType)],
            lineCounter,
            csvValidator,
            supportedValues,
            objectCreator
        );
    }

    private static <T> T parseAndValidateColumnValue(String columnName, String columnValue, int lineCounter, Validator<IllegalArgumentException> csvValidator, Set<String> supportedValues, Function<String, T> objectCreator) {
        if (!checkIfColumnValueDefined(columnValue, columnName, csvValidator, lineCounter)){
            return null;
        }

        if (!checkIfColumnValueValid(columnValue, columnName, supportedValues, csvValidator, lineCounter)){
            return null;
        }
        return objectCreator.apply(columnValue);
    }

    /**
     * Returns the Validator's result instead of throwing, so the caller can go on checking the
     * other columns of the same row.
     */
    private static boolean checkIfColumnValueDefined(String columnValue, String columnName, Validator<IllegalArgumentException> csvValidator, int lineCounter) {
        return csvValidator.requireStringIsNotBlankAndReturnValidationResult(
            columnValue,
            String.format("Line %d: %s value is empty", lineCounter, columnName)
        );
    }

    private static boolean checkIfColumnValueValid(String columnValue, String columnName, Set<String> supportedValues, Validator<IllegalArgumentException> csvValidator, int lineCounter) {
        // A null or empty set means the column has no fixed list of allowed values, so any
        // non-blank text is accepted.
        if (CollectionUtils.isEmpty(supportedValues)) {
            return true;
        }

        // Membership uses exact string equality, so case and surrounding spaces must match a
        // supported title or name.
        return csvValidator.requireConditionIsMetAndReturnValidationResult(
            () -> supportedValues.contains(columnValue),
            String.format("Line %d: %s value %s is not supported", lineCounter, columnName, columnValue)
        );
    }

}
