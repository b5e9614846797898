/*
 * Turns an uploaded rule CSV into validated rule rows plus a normalised text form to store. The
 * upload is read through separate input streams: first to detect the delimiter, falling back to
 * trying each supported delimiter on sample lines, then to parse records with that delimiter. An
 * optional header line is skipped and each record's tag is prefixed with the agent's system id.
 * Each object type is checked against the platform's supported set, and parameters are filtered by
 * a per-type validator and compiled as regexes. Any broken rule aborts the whole upload with a
 * NamingConventionRulesException.
 */
package com.garravan.irt.devops.namingvalidation.domain;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.namingvalidation.constants.NamingConventionRulesConstants;
import com.garravan.irt.devops.namingvalidation.domain.validators.NamingConventionRuleCsvRowValidator;
import com.garravan.irt.devops.namingvalidation.exception.NamingConventionRulesException;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvValidationException;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.IntStream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Create Csv rows for further processing
 *
 */
@Slf4j
@Getter
@ToString
@RequiredArgsConstructor
public class NamingConventionRuleCsvRowCreator {

    /**
     * Object types the target platform accepts; a row's type must be in this set and in the
     * constants' supported list.
     */
    private final Set<TrackedObjectType> supportedObjectTypesByPlatform;

    public NamingConventionRulesCsvRowsWithCsvFile createNamingConventionRulesCsvRowsWithCsv(MultipartFile file,
                                                                                             Agent agent)
            throws CsvValidationException, IOException {
        NamingConventionRulesCsvRowsWithCsvFile namingConventionRulesCsvRowsWithCsvFile = new NamingConventionRulesCsvRowsWithCsvFile();
        StringBuilder namingConventionRulesCsvRowsToStore = new StringBuilder();
        List<NamingConventionRuleCsvRow> innerNamingConventionRulesCsvRows = new ArrayList<>();
        String[] csvRecord;
        // Delimiter detection consumes its own streams, so the parse below starts from a fresh
        // stream of the same file.
        char csvDelimiter = getCsvDelimiter(file);
        BufferedReader bufferedReaderCsv = new BufferedReader(new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8));
        boolean noContent = true;
        try (CSVReader csvReader = new CSVReaderBuilder(bufferedReaderCsv)
                .withCSVParser(new CSVParserBuilder()
                        .withEscapeChar('|')
                        .withSeparator(csvDelimiter)
                        .build())
                .build()) {
            String tagWithAgentSystemIdPrefix = agent.getSystemId();
            // mark the start of the file so it can be read again when there is no header
            bufferedReaderCsv.mark((int) Math.min(file.getSize() + 1, Integer.MAX_VALUE));
            // The header check consumes the first line; if it turns out to be a rule, the reset
            // rewinds the reader so that line is parsed again in the loop below.
            if (!checkExistenceOfHeader(csvReader)) {
                // reset reader back to top of file, because some rules start without header
                bufferedReaderCsv.reset();
            }
            while ((csvRecord = csvReader.readNext()) != null) {
                noContent = false;
                boolean tagNameExists = StringUtils.isNotEmpty(csvRecord[0]);
                if (!tagNameExists) {
                    log.error("Tag name doesn't exist in the csv, record :{}", Arrays.toString(csvRecord));
                    throw new NamingConventionRulesException(
                            "Tag name doesn't exist in the csv, record :" + Arrays.toString(csvRecord)
                    );
                }
                // The length check keeps a one-field record from failing with an index error and
                // reports it as a missing type instead.
                boolean typeExists = csvRecord.length > 1 && StringUtils.isNotEmpty(csvRecord[1]);
                if (!typeExists) {
                    log.error("Tag type doesn't exist in the csv, record :{}", Arrays.toString(csvRecord));
                    throw new NamingConventionRulesException(
                            "Tag type doesn't exist in the csv, record :" + Arrays.toString(csvRecord)
                    );
                }
                // Writing back into csvRecord changes the list view built next and the stored row
                // too, e.g. system id "S1" and tag "T" give "S1:T" in both.
                csvRecord[0] = tagWithAgentSystemIdPrefix + ":" + csvRecord[0];
                List<String> namingConventionRuleCsvRowValues = Arrays.asList(csvRecord);
                NamingConventionRuleCsvRow namingConventionRuleCsvRow = mapArrayToNamingConventionRuleCsvRow(namingConventionRuleCsvRowValues, csvRecord[0]);
                innerNamingConventionRulesCsvRows.add(namingConventionRuleCsvRow);
                // The stored row keeps the first two columns and only the parameters that survived
                // filtering. They are joined by ';' whatever delimiter the upload used, which is
                // the separator the converter reads back.
                String[] csvRowToStore = ArrayUtils.addAll(
                        Arrays.copyOfRange(csvRecord, 0, 2),
                        namingConventionRuleCsvRow.getParams().toArray(new String[]{})
                );
                namingConventionRulesCsvRowsToStore.append(String.join(";", csvRowToStore)).append("\n");
            }
        }
        // Set only after at least one record enters the loop, so a file holding just a header line
        // also counts as empty.
        if (noContent) {
            log.error("Empty csv submitted.");
            throw new NamingConventionRulesException("Empty csv submitted.");
        }
        namingConventionRulesCsvRowsWithCsvFile.setNamingConventionRulesCsvRows(innerNamingConventionRulesCsvRows);
        namingConventionRulesCsvRowsWithCsvFile.setNamingConventionRulesCsvToStore(namingConventionRulesCsvRowsToStore.toString());
        return namingConventionRulesCsvRowsWithCsvFile;
    }

    /**
     * Builds a technical rule row. The type name must be a TrackedObjectType constant, otherwise
     * valueOf throws IllegalArgumentException. It must also be supported by both the platform and
     * the constants, otherwise a NamingConventionRulesException is thrown.
     */
    private NamingConventionRuleCsvRow mapArrayToNamingConventionRuleCsvRow(
            List<String> namingConventionRuleCsvRowValues,
            String tagWithAgentSystemIdPrefix) {
        String objectType = namingConventionRuleCsvRowValues.get(1);
        if (supportedObjectTypesByPlatform.contains(TrackedObjectType.valueOf(objectType)) &&
                NamingConventionRulesConstants.SUPPORTED_OBJECT_TYPES.contains(TrackedObjectType.valueOf(objectType))) {
            NamingConventionRuleCsvRowValidatorFactory namingConventionRuleCsvRowHandlerFactory =
                    new NamingConventionRuleCsvRowValidatorFactory();
            NamingConventionRuleCsvRowValidator namingConventionRuleCsvRowValidator =
                    namingConventionRuleCsvRowHandlerFactory
                            .instantiateRowValidatorPerObjectType(TrackedObjectType.valueOf(objectType));
            // The per-type validator decides which of the columns after the type become
            // parameters; each of those must then compile as a regex.
            List<String> regexParams = namingConventionRuleCsvRowValidator
                    .filterValidAmountOfParams(namingConventionRuleCsvRowValues.subList(2, namingConventionRuleCsvRowValues.size()));
            regexParams.forEach(this::checkValidityOfRegexParam);
            NamingConventionRuleCsvRow namingConventionRuleCsvRow = NamingConventionRuleCsvRow.builder()
                    .objectType(objectType)
                    .technical(true)
                    .name(tagWithAgentSystemIdPrefix)
                    .params(regexParams).build();
            log.debug("conversion from csv row to pojo : {}", namingConventionRuleCsvRow);
            return namingConventionRuleCsvRow;
        } else {
            log.error("Object type is not supported for selected platform, type :{}", objectType);
            throw new NamingConventionRulesException(
                    "Object type is not supported for selected platform, type :" + objectType);
        }
    }

    /**
     * The detector samples up to 800 rows; if its choice is not one of the supported delimiters, a
     * second stream is read line by line to pick one.
     */
    private char getCsvDelimiter(MultipartFile file) throws IOException {
        CsvParserSettings settings = new CsvParserSettings();
        settings.detectFormatAutomatically();
        settings.setFormatDetectorRowSampleCount(800);
        CsvParser parser = new CsvParser(settings);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8));
        parser.beginParsing(bufferedReader);
        char csvDelimiter = parser.getDetectedFormat().getDelimiter();
        parser.stopParsing();
        // when the detected delimiter is not a supported one, decide it from sample rows
        if (!NamingConventionRulesConstants.SUPPORTED_DELIMITERS.contains(csvDelimiter)) {
            try (BufferedReader sampleReader = new BufferedReader(new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8))) {
                csvDelimiter = decideDelimiterFromSampleRows(sampleReader);
            }
        }
        return csvDelimiter;
    }

    /**
     * Supported delimiters are tried in their listed order against one shared reader, so lines
     * read while testing one delimiter are not seen by the next. For each delimiter at most
     * DELIMITER_VALIDATION_ATTEMPTS plus one lines are split. The first line whose split forms a
     * valid row fixes the delimiter, and the null check then stops the remaining delimiters from
     * reading. The AtomicReference serves as a mutable holder the lambda can write to.
     */
    private Character decideDelimiterFromSampleRows(BufferedReader bufferedReader) {
        AtomicReference<Character> delimiter = new AtomicReference<>();
        NamingConventionRulesConstants.SUPPORTED_DELIMITERS.forEach(innerDelimiter -> {
            String line;
            int attempts = 0;
            try {
                while (!Optional.ofNullable(delimiter.get()).isPresent()
                        && (line = bufferedReader.readLine()) != null
                        && attempts <= NamingConventionRulesConstants.DELIMITER_VALIDATION_ATTEMPTS) {
                    String[] csvRecord = line.split(String.valueOf(innerDelimiter));
                    if (validDelimiterResult(csvRecord)) {
                        delimiter.set(innerDelimiter);
                        break;
                    }
                    attempts++;
                }
            } catch (IOException iOException) {
                log.error(iOException.getMessage());
                // A read error aborts detection completely rather than moving on to the next
                // delimiter.
                throw new NamingConventionRulesException("No appropriate delimiter found.");
            }
        });
        // Reached when no delimiter produced a valid row within its attempts or the input ran out.
        if (!Optional.ofNullable(delimiter.get()).isPresent()) {
            log.error("No appropriate delimiter found.");
            throw new NamingConventionRulesException("No appropriate delimiter found.");
        }
        return delimiter.get();
    }

    /**
     * A split line counts as a valid row when column 1 names a supported object type and that
     * type's validator keeps at least one parameter from the remaining columns.
     */
    private boolean validDelimiterResult(String[] csvRecord) {
        boolean validDelimiterResult = false;
        try {
            // indexOf gives -1 for a type outside the supported list, so get throws. That case, an
            // unknown type name or a line with fewer than two columns all land in the catch and
            // yield false.
            TrackedObjectType trackedObjectType = NamingConventionRulesConstants.SUPPORTED_OBJECT_TYPES
                    .get(NamingConventionRulesConstants.SUPPORTED_OBJECT_TYPES.indexOf(TrackedObjectType.valueOf(csvRecord[1])));
            NamingConventionRuleCsvRowValidatorFactory namingConventionRuleCsvRowValidatorFactory =
                    new NamingConventionRuleCsvRowValidatorFactory();
            NamingConventionRuleCsvRowValidator namingConventionRuleCsvRowValidator =
                    namingConventionRuleCsvRowValidatorFactory
                            .instantiateRowValidatorPerObjectType(trackedObjectType);
            List<String> regexParams = namingConventionRuleCsvRowValidator.filterValidAmountOfParams(
                    Arrays.asList(Arrays.copyOfRange(csvRecord, 2, csvRecord.length))
            );
            if (!regexParams.isEmpty()) {
                validDelimiterResult = true;
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return validDelimiterResult;
    }


    /**
     * Compiling rejects malformed regex syntax. The second pattern then rejects parameters with a
     * line feed or tab, since a line feed would split the row in the newline-separated stored
     * text.
     */
    private void checkValidityOfRegexParam(String regexParam) {
        try {
            Pattern.compile(regexParam);
            Pattern pattern = Pattern.compile("(\n)|(\t)");
            if (pattern.matcher(regexParam).find()) {
                throw new NamingConventionRulesException(
                        "Found mismatches in csv structure regex param contains tab or line, group :" + regexParam
                );
            }
        } catch (PatternSyntaxException exception) {
            log.error(exception.getMessage() + " recordCsv {} ", regexParam);
            throw new NamingConventionRulesException(exception.getMessage() + " recordCsv : " + regexParam);
        }
    }

    /**
     * Reads the first record and treats it as a header when its second column is not the name of
     * any supported object type, e.g. "Name;Type;..." is a header while "T;CHANNEL;..." is a rule.
     * The record passes the mandatory column checks first either way, so a header must also have
     * both leading columns filled and an allowed column count.
     */
    private boolean checkExistenceOfHeader(CSVReader csvReader) throws CsvValidationException, IOException, NamingConventionRulesException {
        String[] nextLine;
        boolean containsHeader = false;
        if ((nextLine = csvReader.readNext()) != null) {
            checkMandatoryCsvColumns(nextLine);
            if (Optional.ofNullable(nextLine[1]).isPresent() &&
                    NamingConventionRulesConstants.SUPPORTED_OBJECT_TYPES.stream()
                            .noneMatch(trackedObjectType -> nextLine[1].equals(trackedObjectType.name()))) {
                containsHeader = true;
                String header = String.join(",", nextLine);
                log.debug("csv contains header -- names : {} ", header);
            }
        }
        return containsHeader;
    }

    /**
     * Columns 0 and 1 must exist and be non-empty, and the total number of columns must be one of
     * the allowed counts in the constants.
     */
    private void checkMandatoryCsvColumns(String[] csvRecord) {
        IntStream.range(0, 2).forEach(column -> {
            if (csvRecord.length <= column || StringUtils.isEmpty(csvRecord[column])) {
                log.error("Csv mandatory columns are empty, csvRecord : {} ", Arrays.toString(csvRecord));
                throw new NamingConventionRulesException(
                        "Csv mandatory columns are empty, csvRecord :" + Arrays.toString(csvRecord)
                );
            }
        });
        if (!NamingConventionRulesConstants.POSSIBLE_EXPECTED_COUNT_OF_COLUMNS_IN_CSV.contains(csvRecord.length)) {
            log.error("Csv structure is different than expected, csvRecord : {} ", Arrays.toString(csvRecord));
            throw new NamingConventionRulesException(
                    "Csv structure is different than expected, csvRecord :" + Arrays.toString(csvRecord)
            );
        }
    }
}
