package com.fendenex.environet.evo.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.jaxrs.CsvParseException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Parse CSV files into DTOs.
 * </p>
 */
public abstract class CommonCsvParser<T extends BaseDto>
{

    /**
     * Base for CSV importers. A subclass supplies a FieldSetter that maps each header name and
     * cell text onto a DTO.
     */
    protected final static String INNER_FIELD_SEPARATOR = ";";
    protected final static String LIST_FIELD_SEPARATOR = "&";
    protected final static String HIDDEN_FIELD = "********"; // placeholder shown instead of a password

    /**
     * Convert a list of string values into a single comma-separated string for CSV. Any embedded commas
     * become double commas.
     *
     * @param listValues -
     *            the values to put into the list.
     * @return the string representing the embedded list.
     */
    protected String createCsvFieldValueFromList (List<String> listValues) {
        // Example: ["a,b", "c"] becomes "a,,b,c".
        StringBuilder csvListField = new StringBuilder();
        if (listValues != null) {
            for (String listValue : listValues) {
                if (listValue != null) {
                    if (csvListField.length() > 0) {
                        csvListField.append(",");
                    }
                    csvListField.append(listValue.replace(",", ",,"));
                }
            }
        }
        return csvListField.toString();
    }

    /**
     * Parse a list of strings from the CSV list field. Any double commas are considered embedded commas.
     *
     * @param csvListField -
     *            the CSV field to parse.
     * @return the list of values embedded in the CSV list field.
     */
    protected List<String> getListValuesFromCsvFieldValue (String csvListField) {
        // A null field returns null, not an empty list, and callers must handle both.
        List<String> listValues = null;
        if (csvListField != null) {
            /*
             * We have to be careful in considering embedded commas; we need to place a replacement pattern in
             * its place so that we don't confuse "the array delimiter" with "the embedded comma". This is
             * somewhat arbitrary but we need a small pattern that can be converted back to comma and is not
             * likely to be part of the text.
             */
            String embeddedCommaReplacementPattern = "##^^@@";
            // Doubled commas are protected first so that the split only breaks on single commas.
            // Example: "a,,b,c" becomes ["a,b", "c"]. Text that already contains the marker would
            // be turned into commas.
            String csvListFieldTemp = csvListField.replace(",,", embeddedCommaReplacementPattern);
            listValues = new ArrayList<>();
            // String.split drops trailing empty strings, so "a,b," gives two values, and an empty
            // field gives one empty value.
            for (String tempListValue : csvListFieldTemp.split(",")) {
                listValues.add(tempListValue.replace(embeddedCommaReplacementPattern, ",").trim());
            }
        }
        return listValues;
    }

    // ================================================================================
    // VALIDATION METHODS
    // ================================================================================

    /*
     * Step 1: Validate the header row and pull off the header columns.
     */
    protected void validateHeaderRow (String[] headers, String[] requiredHeaders) {
        // Header names are compared case-insensitively. "Name" and "name" count as duplicates, and
        // a required "ID" is satisfied by "id".
        List<String> seenHeadersList = new ArrayList<>();

        // check that there are no duplicate headers
        for (String header : headers) {
            String headerToLower = header.toLowerCase();
            if (seenHeadersList.contains(headerToLower)) {
                throw new CsvParseException(MessageKeys.CSV_PARSE_DUPLICATE_HEADER, header);
            }
            seenHeadersList.add(headerToLower);
        }
        // check that required headers are present
        if (requiredHeaders != null) {
            for (String requiredHeader : requiredHeaders) {
                String requiredHeaderToLower = requiredHeader.toLowerCase();
                if (!seenHeadersList.contains(requiredHeaderToLower)) {
                    throw new CsvParseException(MessageKeys.CSV_PARSE_MISSING_HEADER, requiredHeader);
                }
            }
        }
    }

    /*
     * Step 2: Split the CSV content into the string rows.
     */
    protected List<String[]> fromCsv (String csv) throws IOException {
        List<String[]> csvRows;
        // Empty lines and quoting follow opencsv rules, and parse errors are rethrown as
        // IOException. The byte order mark that toCsv writes is not part of the first header.
        try (CSVReader csvReader = new CSVReader(new StringReader(csv.startsWith("\uFEFF") ? csv.substring(1) : csv))) {
            csvRows = csvReader.readAll();
        } catch (CsvException e) {
            throw new IOException(e.getMessage(), e);
        }
        // Row 0 is the header, so fewer than two rows means there is no data to import.
        if (csvRows == null || csvRows.size() < 2) { // require a header and at least one row
            throw new CsvParseException(MessageKeys.CSV_PARSE_EMPTY_FILE);
        }

        for (String[] row : csvRows) { // trim white space and CR from column values
            for (int i = 0; i < row.length; i++) {
                row[i] = row[i].trim();
            }
        }

        return csvRows;
    }

    /*
     * Serialize list to CSV
     */
    protected String toCsv (final List<String[]> csvRows) throws IOException {
        StringWriter stringWriter = new StringWriter();
        CSVWriter csvWriter = new CSVWriter(stringWriter);
        csvWriter.writeAll(csvRows);
        csvWriter.close();
        // The UTF-8 byte order mark lets spreadsheet programs detect the encoding. The bytes are
        // decoded as UTF-8, so they always become U+FEFF.
        byte[] BOM = { (byte)0xEF, (byte)0xBB, (byte)0xBF };
        return new String(BOM, StandardCharsets.UTF_8) + stringWriter.toString();
    }

    protected String getCsvValue (Object object) {
        if (object == null) {
            return "";
        }
        else if (object instanceof String) {
            return (String) object;
        }
        else {
            return String.valueOf(object);
        }
    }

    protected boolean isIgnoredPassword (String value) {
        // True only for one or more asterisks, as in HIDDEN_FIELD. Such a value should be taken as
        // "password unchanged". A null value throws.
        return value.trim().matches("^\\*+$");
    }

    /**
     * Blank becomes "0"; otherwise the original text is returned unchanged once it parses as an
     * int. Example: "12" passes, while "1.5" and "99999999999" fail as out of int range.
     */
    protected String getNumericFormula(String formulaValue, String fieldName) {
        if (StringUtils.isNullOrBlank(formulaValue)) {
            return "0";
        }
        try {
            Integer.parseInt(formulaValue); // throws exception if not a number
            return formulaValue;
        } catch (NumberFormatException ne) {
            throw new CsvParseException(MessageKeys.CSV_PARSE_INVALID_FORMULA, fieldName);
        }
    }

    /**
     * Same as getNumericFormula, but any text that Double.parseDouble accepts passes, including
     * "1e3" and "NaN".
     */
    protected String getDecimalFormula(String formulaValue, String fieldName) {
        if (StringUtils.isNullOrBlank(formulaValue)) {
            return "0";
        }
        try {
            Double.parseDouble(formulaValue); // throws exception if not a number
            return formulaValue;
        } catch (NumberFormatException ne) {
            throw new CsvParseException(MessageKeys.CSV_PARSE_INVALID_FORMULA, fieldName);
        }
    }

    /**
     * Per-row outcome of an import. Row numbers are 1-based file lines, so the first data row is
     * 2.
     */
    public static class CsvParseResult<T extends BaseDto>
    {
        private List<Row<T>> rows = new ArrayList<>();

        public List<Row<T>> getRows () {
            return rows;
        }

        public void setRows (List<Row<T>> rows) {
            this.rows = rows;
        }

        public void addRow (Row<T> row) {
            rows.add(row);
        }

        public void addRow (int rowNumber, T dto, String message, boolean failed) {
            Row<T> row = new Row<>(rowNumber, dto, message, failed);
            rows.add(row);
        }

        public static class Row<T extends BaseDto>
        {
            private int rowNumber;
            private T dto;
            private String message;
            private boolean failed;

            public Row (int rowNumber, T dto, String message, boolean failed) {
                super();
                this.rowNumber = rowNumber;
                this.dto = dto;
                // The message is never null, so the view can show it directly.
                this.message = message != null ? message : "";
                this.failed = failed;
            }

            public int getRowNumber () {
                return rowNumber;
            }

            public void setRowNumber (int rowNumber) {
                this.rowNumber = rowNumber;
            }

            public T getDto () {
                return dto;
            }

            public void setDto (T dto) {
                this.dto = dto;
            }

            public String getMessage () {
                return message;
            }

            public void setMessage (String message) {
                this.message = message;
            }

            public boolean failed () {
                return this.failed;
            }

            public void setFailed (boolean failed) {
                this.failed = failed;
            }

        }
    }

    protected interface FieldSetter<T extends BaseDto>
    {

        void setDtoField (T dto, String fieldName, String fieldValue);

    }

    /**
     * Paths are separated by ";" and each must exist in groupPathMap. Two paths under the same
     * first "/" segment are rejected, so each root can appear at most once. Example: "A/x;A/y"
     * fails.
     */
    protected List<String> parseGroups (final String delimitedGroupList, final Map<String, String> groupPathMap) {
        String[] groups = delimitedGroupList.split(";");
        List<String> groupIdList = new ArrayList<>();
        Set<String> rootGroupNames = new HashSet<>();
        for (String path : groups) {
            String groupId = groupPathMap.get(path);
            if (groupId == null) {
                // Unknown paths fail the whole list on the first miss.
                throw new InvalidParameterException(MessageKeys.GROUP_PATH_NOT_FOUND, new Object[] { path });
            }
            String rootGroupName = path.split("/")[0];
            if (!rootGroupNames.add(rootGroupName)) {
                throw new InvalidParameterException(MessageKeys.GROUP_DUPLICATE_ROOT, new Object[0]);
            }
            groupIdList.add(groupId);
        }
        return groupIdList;
    }

    public CsvParseResult<T> parseCsv (final Class<T> dtoClass, final String csv, final String[] requiredHeaders,
                                       final FieldSetter<T> setter) throws IOException {
        CsvParseResult<T> parseResult = new CsvParseResult<>();

        // basic validation
        if (csv == null) {
            throw new InvalidParameterException(MessageKeys.CSV_PARSE_NULL_FILE, new Object[0]);
        }
        else if (csv.trim().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.CSV_PARSE_EMPTY_FILE, new Object[0]);
        }

        // Step 2. Split up the rows of the CSV
        List<String[]> csvRows = fromCsv(csv);

        // Step 3. Pull off the header columns
        String[] headerRow = csvRows.get(0);

        // Step 4. Validate the header columns. Throws exceptions when header is malformed.
        validateHeaderRow(headerRow, requiredHeaders);

        // Step 5. Apply all of the rows from the CSV onto the DTO
        for (int rowNum = 1; rowNum < csvRows.size(); rowNum++) {

            // Declared outside the try so that a failed row can still report the partly filled
            // DTO, or null if construction failed.
            T objectDto = null;
            try {
                // get row values (make sure row is long enough)
                String[] csvRow = csvRows.get(rowNum);

                // creating the new DTO
                objectDto = dtoClass.getDeclaredConstructor().newInstance();

                // For each column in the CSV, set it on the DTO
                for (int i = 0; i < Math.min(csvRow.length, headerRow.length); i++) {
                    String fieldName = headerRow[i];
                    String fieldValue = csvRow[i];

                    try {
                        setter.setDtoField(objectDto, fieldName, fieldValue);
                    } catch (NumberFormatException ex) {
                        throw new InvalidParameterException(MessageKeys.CSV_PARSE_INVALID_NUMBER, ex, new Object[] { fieldName });
                    } catch (InvalidParameterException | CsvParseException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE, ex, new Object[] { fieldName });
                    }
                }

                // adding to results
                parseResult.addRow(rowNum + 1, objectDto, "", false);
            } catch (Exception e) {
                // swallowing exception so that import can proceed
                parseResult.addRow(rowNum + 1, objectDto, e.getLocalizedMessage(), true); // show the message to user
                EvoLogger.warning("Could not import row: " + (rowNum + 1) + "; " + e.getMessage(), e);
            }
        }

        return parseResult;
    }
}
