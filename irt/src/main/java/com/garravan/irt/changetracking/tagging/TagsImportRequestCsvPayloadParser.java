/*
 * Parses a semicolon-separated UTF-8 CSV payload from a tag import request into data rows. For
 * each field it also finds the column indexes whose values make up that field: tag name,
 * integration object name and, on PRO, sender and receiver channel names. The first row read fixes
 * every index array. A header row is then dropped, and each other row has its placeholder cells
 * blanked and is kept in reading order.
 */
package com.garravan.irt.changetracking.tagging;

import com.garravan.irt.changetracking.tagging.dto.ParseCsvPayloadResult;
import com.garravan.irt.changetracking.tagging.dto.TagsImportRequest;
import com.garravan.irt.common.model.enumeration.Platform;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvValidationException;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Service
@Slf4j
class TagsImportRequestCsvPayloadParser extends AbstractCsvPayloadParser {

    /**
     * Any opencsv read or validation failure is rethrown as IllegalArgumentException with the
     * original message and cause. A bad column setting also fails as IllegalArgumentException,
     * while the first row is handled. An empty payload yields no rows and leaves all four index
     * arrays empty.
     */
    ParseCsvPayloadResult parseCsvPayload(TagsImportRequest importRequest) {
        // The byte order mark is stripped before decoding, so it cannot end up in the first header
        // title and spoil lookup by name.
        byte[] csvPayload = checkAndRemoveBOMIfNeeds(importRequest.getCsvPayload());
        try (CSVReader csvReader = new CSVReaderBuilder(new StringReader(new String(csvPayload, StandardCharsets.UTF_8)))
            .withCSVParser(new CSVParserBuilder().withSeparator(';').build()).build()) {
            String[] csvRowValues;
            List<String[]> csvRows = new ArrayList<>();
            boolean isHeaderRowProcessed = false;
            // Starting empty means that for non-PRO requests the channel arrays stay empty, which
            // the aggregator checks before adding channel links.
            int[] tagNameColumnIndexes = {};
            int[] integrationObjectNameColumnIndexes = {};
            int[] senderChannelNameColumnIndexes = {};
            int[] receiverChannelNameColumnIndexes = {};
            while ((csvRowValues = csvReader.readNext()) != null) {
                // Indexes come from the first row even without a header, but then lookup by name
                // is off and only numeric entries work. For example, {"Tag"} with no header
                // throws, while {"0"} gives {0}.
                if (!isHeaderRowProcessed) {
                    isHeaderRowProcessed = true;
                    tagNameColumnIndexes = determineColumnIndexes(
                        csvRowValues,
                        importRequest.isHasHeader(),
                        importRequest.getTagNameColumnNamesOrIndexes(),
                        "Couldn't determine the indexes of columns related to Tag Name, " +
                            "probably the value of parameter 'tagNameColumnNamesOrIndexes' is not correct"
                    );
                    integrationObjectNameColumnIndexes = determineColumnIndexes(
                        csvRowValues,
                        importRequest.isHasHeader(),
                        importRequest.getIntegrationObjectNameColumnNamesOrIndexes(),
                        "Couldn't determine indexes of columns related to Integration Object name, " +
                            "probably the value of parameter 'integrationObjectNameColumnNamesOrIndexes' is not correct"
                    );
                    if (importRequest.getAgentPlatform().equals(Platform.PRO)) {
                        senderChannelNameColumnIndexes = determineColumnIndexes(
                            csvRowValues,
                            importRequest.isHasHeader(),
                            importRequest.getSenderChannelNameColumnNamesOrIndexes(),
                            "Couldn't determine indexes of columns related to Sender Channel name, " +
                                "probably the value of parameter 'senderChannelNameColumnNamesOrIndexes' is not correct"
                        );
                        receiverChannelNameColumnIndexes = determineColumnIndexes(
                            csvRowValues,
                            importRequest.isHasHeader(),
                            importRequest.getReceiverChannelNameColumnNamesOrIndexes(),
                            "Couldn't determine indexes of columns related to Receiver Channel name, " +
                                "probably the value of parameter 'receiverChannelNameColumnNamesOrIndexes' is not correct"
                        );
                    }
                    // With a header, the first row serves only for index lookup and is not stored.
                    // Without one, it falls through and becomes the first data row.
                    if (importRequest.isHasHeader()) {
                        continue;
                    }
                }
                trimValuesIfNeeds(csvRowValues);
                csvRows.add(csvRowValues);
            }
            ParseCsvPayloadResult result = new ParseCsvPayloadResult(
                csvRows,
                tagNameColumnIndexes,
                integrationObjectNameColumnIndexes,
                senderChannelNameColumnIndexes,
                receiverChannelNameColumnIndexes
            );
            log.debug("Parsing {} rows, result: {}", csvRows.size(), result);
            return result;
        } catch (IOException | CsvValidationException ex) {
            throw new IllegalArgumentException("Error occurred during parsing of provided csv payload: " + ex.getMessage(), ex);
        }
    }

    /**
     * Resolves the entries in order into a parallel array, so a multi-part name keeps its
     * configured part order. The first failing entry aborts, with a message that joins the
     * field-level text and the part-level detail. An empty entry array gives an empty result.
     */
    private int[] determineColumnIndexes(
        String[] csvRowValues,
        boolean tryToFindByColumnName,
        String[] columnNamesOrIndexes,
        String errorMessage
    ) {
        int[] columnIndexes = new int[columnNamesOrIndexes.length];
        // Each slot is either overwritten or an exception is thrown first, so -1 never reaches the
        // caller.
        Arrays.fill(columnIndexes, -1);
        for (int namePartInd = 0; namePartInd < columnNamesOrIndexes.length; namePartInd++) {
            try {
                columnIndexes[namePartInd] = determineColumnIndex(
                    csvRowValues,
                    tryToFindByColumnName,
                    columnNamesOrIndexes[namePartInd],
                    String.format(
                        "Couldn't determine column index for the part of the name with index %d (columnNameOrIndex = %s)",
                        namePartInd,
                        columnNamesOrIndexes[namePartInd]
                    )
                );
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException(String.format("%s: %s", errorMessage, ex.getMessage()));
            }
        }
        return columnIndexes;
    }

    /**
     * Numeric entries take priority, so "3" always means the fourth column, even if a header is
     * titled "3". A numeric index is not checked against the row length here.
     */
    private int determineColumnIndex(String[] csvRowValues, boolean tryToFindByColumnName, String columnNameOrIndex, String errorMessage) {
        int columnIndex = -1;
        if (checkIfParameterIsIndex(columnNameOrIndex)) {
            columnIndex = Integer.parseInt(columnNameOrIndex);
        } else if (tryToFindByColumnName) {
            // This is an exact, case-sensitive match, and with duplicate titles the leftmost
            // column wins.
            columnIndex = Arrays.asList(csvRowValues).indexOf(columnNameOrIndex);
        }
        if (columnIndex == -1) {
            throw new IllegalArgumentException(errorMessage);
        }
        return columnIndex;
    }

    /**
     * A parse failure, such as non-digits or a value beyond int range, makes the entry a name.
     * Negative numbers like "-1" are treated as names too.
     */
    private boolean checkIfParameterIsIndex(String param) {
        try {
            return Integer.parseInt(param) >= 0;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Cells keep their text as read, untrimmed. Only a cell whose trimmed text is "-" or "N/A" is
     * replaced in place by an empty string, so " N/A " becomes "" but " x " stays " x ".
     */
    private void trimValuesIfNeeds(String[] csvRowValues) {
        if (csvRowValues == null) {
            return;
        }

        for (int ind = 0; ind < csvRowValues.length; ind++) {
            String trimmedValue = csvRowValues[ind].trim();
            if (trimmedValue.equals("-") || trimmedValue.equals("N/A")) {
                csvRowValues[ind] = "";
            }
        }
    }

}
