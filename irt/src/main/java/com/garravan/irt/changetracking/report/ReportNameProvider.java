/*
 * Builds an Excel sheet name from a "prefix|name" message mapping name, stripping "mapping/" and
 * ".mmap", replacing slashes with dots, and returning the result unchanged when it is under 32
 * characters. Longer names are shortened to the first characters, "...", and the last ten, with a
 * " (n)" counter from 2 upward until the workbook has no sheet of that name.
 */
package com.garravan.irt.changetracking.report;

import com.garravan.irt.common.exception.ApplicationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportNameProvider {

    private static final Logger log = LoggerFactory.getLogger(ReportNameProvider.class);

    private static final String START_OF_MESSAGE_MAPPING_NAME = "mapping/";
    private static final String EXTENSION_OF_MESSAGE_MAPPING_NAME = ".mmap";
    private static final String TRIMMED_SHEET_NAME_TEMPLATE = "%s...%s";
    private static final String TRIMMED_SHEET_NAME_WITH_DUPLICATES_TEMPLATE = "%s...%s (%d)";

    private static final int EXTENSION_OF_MESSAGE_MAPPING_NAME_LENGTH = EXTENSION_OF_MESSAGE_MAPPING_NAME.length();

    private ReportNameProvider() {
    }

    public static String getNameOfNewSheetFromMessageMappingName(XSSFWorkbook workbook, String messageMappingName) {
        // Exactly two parts are required; split drops trailing empty parts, so "a|" yields one
        // part and throws.
        String[] nameParts = messageMappingName.split("\\|");
        if (nameParts.length != 2) {
            throw new ApplicationException(String.format("Message name with one '|' is expected, but was %s", messageMappingName));
        }
        String shortName = nameParts[1];
        // "x|mapping/a/b.mmap" becomes "a/b", then "a.b"; the prefix is stripped only when the
        // extension is also present.
        if (shortName.startsWith(START_OF_MESSAGE_MAPPING_NAME) && shortName.endsWith(EXTENSION_OF_MESSAGE_MAPPING_NAME)) {
            shortName = shortName.substring(
                START_OF_MESSAGE_MAPPING_NAME.length(),
                shortName.length() - EXTENSION_OF_MESSAGE_MAPPING_NAME_LENGTH
            );
        } else if (shortName.endsWith(EXTENSION_OF_MESSAGE_MAPPING_NAME)) {
            shortName = shortName.substring(0, shortName.length() - EXTENSION_OF_MESSAGE_MAPPING_NAME_LENGTH);
        }

        shortName = StringUtils.replace(shortName, "/", ".");
        // Excel limits sheet names to 31 characters, and names this short are returned without
        // checking the workbook for an existing sheet.
        if (shortName.length() < 32) {
            return shortName;
        }

        String trimmedName = getTrimmedName(shortName, 0);
        if (workbook.getSheet(trimmedName) == null) {
            return trimmedName;
        }
        // The counter starts at 2, so the first duplicate becomes "(2)".
        int index = 2;
        while (true) {
            trimmedName = getTrimmedName(shortName, index);
            if (workbook.getSheet(trimmedName) == null) {
                return trimmedName;
            }
            index++;
        }
    }

    private static String getTrimmedName(String name, int orderNumberOfDuplicates) {
        // The head shrinks by the counter width so the total stays 31: 18+3+10 with no counter;
        // 14+3+10+" (2)" for 2; 13 chars for 10.
        int lengthOfEnd = orderNumberOfDuplicates > 0 ? String.valueOf(orderNumberOfDuplicates).length() + 3 : 0;
        String endOfName = name.substring(name.length() - 10);
        return orderNumberOfDuplicates > 0
            ? String.format(TRIMMED_SHEET_NAME_WITH_DUPLICATES_TEMPLATE, name.substring(0, 18 - lengthOfEnd), endOfName, orderNumberOfDuplicates)
            : String.format(TRIMMED_SHEET_NAME_TEMPLATE, name.substring(0, 18), endOfName);
    }

}
