/*
 * Fills an Excel template with Apache POI to build reports of message mapping transformations,
 * either for one mapping or as a side-by-side comparison of several. Each public entry reads the
 * template bytes into a workbook, fills one or more sheets, and returns the written workbook as
 * bytes; any IOException becomes an ApplicationException. The sheet layout is fixed: rows 0 to 6
 * hold per-mapping header data, with column 0 as labels, and each target path gets its own row
 * from row 7 on. Mapping columns start at column 1, and an optional "Diff" column follows the last
 * mapping column. initTargetTable must run first, because it creates the extra cells and rows that
 * later steps reach with getRow/getCell. deleteFirstRow must run last, because it shifts every row
 * up by one.
 */
package com.garravan.irt.changetracking.report;

import com.garravan.commons.Assert;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.dto.BuildComparisonReportOfMessageMappingsRequest;
import com.garravan.irt.common.facade.dto.BuildComparisonReportOfOldAndNewMessageMappingsRequest;
import com.garravan.irt.common.facade.dto.PairOfMessageMappings;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.IrtUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.SetUtils;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageMappingExcelReportBuilder {

    private static final Logger log = LoggerFactory.getLogger(MessageMappingExcelReportBuilder.class);

    /**
     * Longest text put into one cell; getStringForWritingToCell cuts longer values to this many
     * characters and appends "...", so a cell holds at most 16003 characters.
     */
    private static final int MAX_STR_LENGTH = 16000;

// row number from zero where start writing target paths and functions of mapping
    private static final int TARGET_TABLE_START_ROW = 7;

// column number from zero where start writing functions of mappings
    private static final int TARGET_TABLE_START_COLUMN = 1;

    private static final String GENERAL_ERROR_MESSAGE = "Cannot build excel report of message mappings comparison: ";

    private MessageMappingExcelReportBuilder() {
    }

    /**
     * Keeps only the template's first sheet. With exactly one pair, that sheet is filled in place.
     * Otherwise each pair gets a clone of the still untouched first sheet, so every clone starts
     * from the clean template. The template sheet is then dropped if any clone exists. An empty
     * pair list returns the bare template sheet.
     */
    public static byte[] buildComparisonReportOfOldAndNewMessageMappings(BuildComparisonReportOfOldAndNewMessageMappingsRequest request,
                                                                         byte[] messageMappingsComparisonReportTemplate) {
        Assert.notNull(request, "BuildComparisonReportOfOldAndNewMessageMappingsRequest should not be null");
        try (InputStream reportInputStream = new ByteArrayInputStream(messageMappingsComparisonReportTemplate);
             XSSFWorkbook messageMappingsReportWorkbook = new XSSFWorkbook(reportInputStream);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // Extra sheets are removed before cloning, so clones are appended right after sheet 0
            // and the final workbook holds only report sheets.
            deleteDefaultSheets(messageMappingsReportWorkbook, 1);
            if (request.getPairsOfMessageMappings().size() == 1) {
                PairOfMessageMappings pairOfMessageMappings = request.getPairsOfMessageMappings().get(0);
                buildReportForOldAndNewMessageMappings(
                    messageMappingsReportWorkbook.getSheetAt(0),
                    pairOfMessageMappings.getOldMessageMapping(), pairOfMessageMappings.getOldMessageMappingPayload(),
                    pairOfMessageMappings.getNewMessageMapping(), pairOfMessageMappings.getNewMessageMappingPayload(),
                    request.isDoRemoveIFlowNameFromReport()
                );
            } else {
                request.getPairsOfMessageMappings().forEach(
                    pair -> {
                        // The sheet name comes from the old or new mapping name, whichever is
                        // present, and falls back to "messageMapping".
                        String sheetName = pair.getOldOrNewObjectName().orElse("messageMapping");
                        XSSFSheet reportSheet = getNewSheetForMessageMapping(messageMappingsReportWorkbook, sheetName);
                        buildReportForOldAndNewMessageMappings(
                            reportSheet,
                            pair.getOldMessageMapping(), pair.getOldMessageMappingPayload(),
                            pair.getNewMessageMapping(), pair.getNewMessageMappingPayload(),
                            request.isDoRemoveIFlowNameFromReport()
                        );
                    }
                );
                if (messageMappingsReportWorkbook.getNumberOfSheets() > 1) {
                    messageMappingsReportWorkbook.removeSheetAt(0);
                }
            }
            messageMappingsReportWorkbook.write(outputStream);
            return outputStream.toByteArray();
        } catch (IOException ex) {
            log.debug(GENERAL_ERROR_MESSAGE, ex);
            throw new ApplicationException(GENERAL_ERROR_MESSAGE, ex);
        }
    }

    /**
     * Builds a single sheet with one column per mapping in the request map, followed by a Diff
     * column. The map must not be empty, because the object type is read from its first key.
     */
    public static byte[] buildComparisonReportOfMessageMappings(BuildComparisonReportOfMessageMappingsRequest request,
                                                                byte[] messageMappingsComparisonReportTemplate) {
        Assert.notNull(request, "BuildComparisonReportOfMessageMappingsRequest should not be null");
        try (InputStream reportInputStream = new ByteArrayInputStream(messageMappingsComparisonReportTemplate);
             XSSFWorkbook messageMappingReportWorkbook = new XSSFWorkbook(reportInputStream);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            XSSFSheet reportSheet = messageMappingReportWorkbook.getSheetAt(0);
            buildReportForMessageMappings(reportSheet, request.getMessageMappingToPayloadMap(), request.isDoRemoveIFlowNameFromReport());
            messageMappingReportWorkbook.write(outputStream);
            return outputStream.toByteArray();
        } catch (IOException ex) {
            log.debug(GENERAL_ERROR_MESSAGE, ex);
            throw new ApplicationException(GENERAL_ERROR_MESSAGE, ex);
        }
    }

    /**
     * Report for one mapping with one function column and no Diff column, written into the
     * template's first sheet.
     */
    public static byte[] buildMessageMappingReport(TrackedObject messageMapping,
                                                   byte[] internalPayload,
                                                   byte[] messageMappingsComparisonReportTemplate) {
        log.debug("#buildMessageMappingReport(TrackedObject messageMapping, byte[] internalPayload, byte[] messageMappingsComparisonReportTemplate): {},", messageMapping);
        Assert.notNull(messageMapping, "MessageMapping should not be null");
        Assert.notNull(internalPayload, "InternalPayload should not be null");
        try (InputStream reportInputStream = new ByteArrayInputStream(messageMappingsComparisonReportTemplate);
             XSSFWorkbook messageMappingReportWorkbook = new XSSFWorkbook(reportInputStream);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            XSSFSheet reportSheet = messageMappingReportWorkbook.getSheetAt(0);
            buildReportForOneMessageMapping(reportSheet, messageMapping, internalPayload);
            messageMappingReportWorkbook.write(outputStream);
            return outputStream.toByteArray();
        } catch (IOException ex) {
            log.debug("Cannot build message mapping excel report: ", ex);
            throw new ApplicationException("Cannot build message mapping excel report: ", ex);
        }
    }

    /**
     * Always removes at the same index, because each removal shifts later sheets down. Example:
     * with 4 sheets and expectedCountOfSheets 1, index 1 is removed three times, leaving one
     * sheet.
     */
    private static void deleteDefaultSheets(XSSFWorkbook workbook, int expectedCountOfSheets) {
        if (workbook.getNumberOfSheets() > expectedCountOfSheets) {
            int numberOfSheets = workbook.getNumberOfSheets();
            for (int ind = expectedCountOfSheets; ind < numberOfSheets; ++ind) {
                workbook.removeSheetAt(expectedCountOfSheets);
            }
        }
    }

    /**
     * cloneSheet appends the copy at the end of the workbook. Its index is looked up so the sheet
     * can be renamed with a name built from the mapping name and the workbook.
     */
    private static XSSFSheet getNewSheetForMessageMapping(XSSFWorkbook workbook, String messageMappingName) {
        XSSFSheet sheet = workbook.cloneSheet(0);
        int index = workbook.getSheetIndex(sheet);
        workbook.setSheetName(index, ReportNameProvider.getNameOfNewSheetFromMessageMappingName(workbook, messageMappingName));
        return sheet;
    }

    /**
     * Fills the sheet in place. For CPI_MESSAGE_MAPPING the top row is removed afterwards, which
     * takes the "IFlow name" label written by initTargetTable with it.
     */
    public static void buildReportForOneMessageMapping(XSSFSheet reportSheet,
                                                       TrackedObject messageMapping,
                                                       byte[] payload) {
        Map<String, String> targetPathToFunctions = MessageMappingParser.parseMessageMappingTransformations(payload);
        List<String> targetPaths = new ArrayList<>(targetPathToFunctions.keySet());
        initTargetTable(reportSheet, targetPaths.size(), 1, false, messageMapping.getObjectType());
        addTargetPaths(reportSheet, targetPaths);
        addFunctionInformationOfMessageMapping(reportSheet, targetPaths, targetPathToFunctions, messageMapping, 1);
        if (TrackedObjectType.CPI_MESSAGE_MAPPING.equals(messageMapping.getObjectType())) {
            deleteFirstRow(reportSheet, targetPaths.size());
        }
    }

    /**
     * Removes row 0 and moves the rows below it up by one. endRow is the last data row: with 3
     * paths it is 7 + 3 - 1 = 9, so rows up to 9 move up. With no paths the range ends at 8, which
     * still covers the single template data row 7.
     */
    private static void deleteFirstRow(XSSFSheet reportSheet, int targetPathsSize) {
        reportSheet.removeRow(reportSheet.getRow(0));
        int endRow = targetPathsSize > 0 ? TARGET_TABLE_START_ROW + targetPathsSize - 1 : TARGET_TABLE_START_ROW + 1;
        reportSheet.shiftRows(0, endRow, -1);
    }

    /**
     * Old values go in column 1 and new values in column 2, then the Diff column. Either mapping
     * may be null, as happens for an added or removed mapping. Its column then keeps only the
     * template styling, and every path in the other mapping is flagged in Diff.
     */
    private static void buildReportForOldAndNewMessageMappings(XSSFSheet reportSheet,
                                                               TrackedObject oldMessageMapping, byte[] oldPayload,
                                                               TrackedObject newMessageMapping, byte[] newPayload,
                                                               boolean doRemoveIFlowNameFromReport) {
        Map<String, String> oldTargetPathToFunctions = MessageMappingParser.parseMessageMappingTransformations(oldPayload);
        Map<String, String> newTargetPathToFunctions = MessageMappingParser.parseMessageMappingTransformations(newPayload);
        // Rows follow the union of both path sets: first the old mapping's paths in its key order,
        // then the paths found only in the new mapping.
        List<String> targetPaths = new ArrayList<>(SetUtils.union(oldTargetPathToFunctions.keySet(), newTargetPathToFunctions.keySet()));
        // The object type comes from whichever side is present, so a one-sided pair still gets the
        // right header labels.
        TrackedObjectType objectType = oldMessageMapping != null ? oldMessageMapping.getObjectType() : newMessageMapping.getObjectType();
        initTargetTable(reportSheet, targetPaths.size(), 2, true, objectType);
        // Overwrites the heading that initTargetTable copied into both mapping columns. The column
        // 2 cell exists only after initTargetTable has run.
        reportSheet.getRow(TARGET_TABLE_START_ROW - 1).getCell(TARGET_TABLE_START_COLUMN).setCellValue("Old mapping");
        reportSheet.getRow(TARGET_TABLE_START_ROW - 1).getCell(TARGET_TABLE_START_COLUMN + 1).setCellValue("New mapping");
        addTargetPaths(reportSheet, targetPaths);
        addFunctionInformationOfMessageMapping(reportSheet, targetPaths, oldTargetPathToFunctions, oldMessageMapping, 1);
        addFunctionInformationOfMessageMapping(reportSheet, targetPaths, newTargetPathToFunctions, newMessageMapping, 2);
        fillDiffColumn(reportSheet, targetPaths, Arrays.asList(oldTargetPathToFunctions, newTargetPathToFunctions));
        if (doRemoveIFlowNameFromReport) {
            deleteFirstRow(reportSheet, targetPaths.size());
        }
    }

    /**
     * Parses every payload and gathers all target paths in first-seen order, then writes one
     * column per mapping and a Diff column.
     */
    private static void buildReportForMessageMappings(XSSFSheet reportSheet,
                                                      Map<TrackedObject, byte[]> messageMappingToInternalPayloadMap,
                                                      boolean doRemoveIFlowNameFromReport) {
        // A HashMap, so columns are numbered in this map's iteration order. The Diff step reads
        // values() from the same map, so its column count matches.
        Map<TrackedObject, Map<String, String>> messageMappingToTargetPathToFunctionsMapMap = new HashMap<>();
        Set<String> paths = new LinkedHashSet<>();

        for (Map.Entry<TrackedObject, byte[]> messageMappingToInternalPayload : messageMappingToInternalPayloadMap.entrySet()) {
            Map<String, String> targetPathToFunctions = MessageMappingParser.parseMessageMappingTransformations(messageMappingToInternalPayload.getValue());
            messageMappingToTargetPathToFunctionsMapMap.put(messageMappingToInternalPayload.getKey(), targetPathToFunctions);
            paths.addAll(targetPathToFunctions.keySet());
        }

        List<String> targetPaths = new ArrayList<>(paths);
        initTargetTable(reportSheet, targetPaths.size(), messageMappingToInternalPayloadMap.size(), true,
            messageMappingToInternalPayloadMap.keySet().toArray(new TrackedObject[0])[0].getObjectType());
        addTargetPaths(reportSheet, targetPaths);
        int numberOfMessageMapping = 1;
        for (Map.Entry<TrackedObject, Map<String, String>> messageMappingToTargetPathToFunctionsMap :
            messageMappingToTargetPathToFunctionsMapMap.entrySet()) {

            addFunctionInformationOfMessageMapping(reportSheet, targetPaths, messageMappingToTargetPathToFunctionsMap.getValue(),
                messageMappingToTargetPathToFunctionsMap.getKey(), numberOfMessageMapping);
            numberOfMessageMapping++;
        }

        fillDiffColumn(reportSheet, targetPaths, new ArrayList<>(messageMappingToTargetPathToFunctionsMapMap.values()));
        if (doRemoveIFlowNameFromReport) {
            deleteFirstRow(reportSheet, targetPaths.size());
        }
    }

    /**
     * Expands the one-column, one-data-row template into countOfColumns mapping columns, an
     * optional Diff column, and one data row per target path. It copies styles and widths from the
     * template's column 1 and row 7. Example: 3 paths, 2 columns and a Diff column give columns 0
     * to 3 and data rows 7 to 9.
     */
    private static void initTargetTable(XSSFSheet reportSheet, int targetPathsSize, int countOfColumns,
                                        boolean initDiffColumn, TrackedObjectType trackedObjectType) {
        // Only these two types get their header labels overwritten; other types keep the
        // template's labels.
        if (TrackedObjectType.MAPPING.equals(trackedObjectType) || TrackedObjectType.CPI_MESSAGE_MAPPING.equals(trackedObjectType)) {
            reportSheet.getRow(TARGET_TABLE_START_ROW - 7).getCell(TARGET_TABLE_START_COLUMN - 1).setCellValue("IFlow name");
            reportSheet.getRow(TARGET_TABLE_START_ROW - 6).getCell(TARGET_TABLE_START_COLUMN - 1).setCellValue("Name");
            reportSheet.getRow(TARGET_TABLE_START_ROW - 5).getCell(TARGET_TABLE_START_COLUMN - 1).setCellValue("Package name");
        }
        // These styles are captured before any cell is created, so every added cell copies the
        // template's original formatting.
        CellStyle sourceFunctionCellStyle = reportSheet.getRow(TARGET_TABLE_START_ROW)
                                                       .getCell(TARGET_TABLE_START_COLUMN)
                                                       .getCellStyle();
        CellStyle mappingCellStyle = reportSheet.getRow(TARGET_TABLE_START_ROW - 1)
                                                .getCell(TARGET_TABLE_START_COLUMN)
                                                .getCellStyle();
        CellStyle nameAndVersionAndTargetCellStyle = reportSheet.getRow(TARGET_TABLE_START_ROW - 7)
                                                                .getCell(TARGET_TABLE_START_COLUMN - 1)
                                                                .getCellStyle();
        // Starts at 1 because the template already contains the first mapping column (column 1).
        for (int column = 1; column < countOfColumns; ++column) {
            reportSheet.setColumnWidth(TARGET_TABLE_START_COLUMN + column,
                reportSheet.getColumnWidth(TARGET_TABLE_START_COLUMN));
            for (int row = 0; row < TARGET_TABLE_START_ROW - 1; ++row) {
                // Header rows 0 to 5 of each added column get empty styled cells, so later
                // setCellValue calls on them find a cell to write to.
                XSSFCell cell = reportSheet.getRow(row).createCell(TARGET_TABLE_START_COLUMN + column);
                cell.setCellStyle(nameAndVersionAndTargetCellStyle);
            }
            // The added column's heading repeats the text of column 1's heading in row 6.
            XSSFCell cell = reportSheet.getRow(TARGET_TABLE_START_ROW - 1)
                                       .createCell(TARGET_TABLE_START_COLUMN + column);
            cell.setCellValue(reportSheet.getRow(TARGET_TABLE_START_ROW - 1)
                                         .getCell(TARGET_TABLE_START_COLUMN)
                                         .getStringCellValue());
            cell.setCellStyle(mappingCellStyle);

            cell = reportSheet.getRow(TARGET_TABLE_START_ROW)
                              .createCell(TARGET_TABLE_START_COLUMN + column);
            cell.setCellStyle(sourceFunctionCellStyle);
        }
        if (initDiffColumn) {
            // A new style object cloned from the path cell's style, rather than the shared style
            // itself, is used for the Diff data cell.
            CellStyle diffCellStyle = reportSheet.getWorkbook().createCellStyle();
            diffCellStyle.cloneStyleFrom(reportSheet.getRow(TARGET_TABLE_START_ROW)
                                                    .getCell(TARGET_TABLE_START_COLUMN - 1)
                                                    .getCellStyle());
            XSSFCell cell = reportSheet.getRow(TARGET_TABLE_START_ROW - 1)
                                       .createCell(TARGET_TABLE_START_COLUMN + countOfColumns);
            cell.setCellStyle(nameAndVersionAndTargetCellStyle);
            cell.setCellValue("Diff");
            cell = reportSheet.getRow(TARGET_TABLE_START_ROW)
                              .createCell(TARGET_TABLE_START_COLUMN + countOfColumns);
            cell.setCellStyle(diffCellStyle);
        }
        // A height of -1 resets the row to the default height, so wrapped long function text is
        // not clipped to a fixed template height.
        reportSheet.getRow(TARGET_TABLE_START_ROW).setHeight((short) -1);
        // Copies the fully prepared row 7 down, so every data row already has all its styled cells
        // before values are written. With zero or one path nothing is copied.
        for (int row = 1; row < targetPathsSize; ++row) {
            reportSheet.copyRows(TARGET_TABLE_START_ROW, TARGET_TABLE_START_ROW, TARGET_TABLE_START_ROW + row,
                new CellCopyPolicy());
            reportSheet.getRow(TARGET_TABLE_START_ROW + row).setHeight((short) -1);
        }
    }

    /**
     * Writes each path into column 0 of its row, in list order, so row 7 + i belongs to
     * targetPaths.get(i) for every later step.
     */
    private static void addTargetPaths(XSSFSheet reportSheet, List<String> targetPaths) {
        for (int row = 0; row < targetPaths.size(); ++row) {
            reportSheet.getRow(row + TARGET_TABLE_START_ROW)
                       .getCell(TARGET_TABLE_START_COLUMN - 1)
                       .setCellValue(getStringForWritingToCell(targetPaths.get(row)));
        }
    }

    /**
     * numberOfMessageMapping is 1-based and maps to sheet column numberOfMessageMapping, since
     * TARGET_TABLE_START_COLUMN is 1. A null mapping leaves the column untouched.
     */
    private static void addFunctionInformationOfMessageMapping(XSSFSheet reportSheet, List<String> targetPaths,
                                                               Map<String, String> targetPathToFunctions,
                                                               TrackedObject messageMapping,
                                                               int numberOfMessageMapping) {
        if (messageMapping == null) {
            return;
        }
        // The name must contain "|". For "A|B", row 0 gets "A" and row 1 gets "B", and a URL
        // hyperlink to "B" is attached to that row 1 cell.
        String[] nameParts = messageMapping.getName().split("\\|");
        reportSheet.getRow(TARGET_TABLE_START_ROW - 7).getCell(TARGET_TABLE_START_COLUMN + numberOfMessageMapping - 1)
                   .setCellValue(nameParts[0]);
        CreationHelper helper = reportSheet.getWorkbook().getCreationHelper();
        // 1 is the URL hyperlink type
        Hyperlink ticketHyperLink = helper.createHyperlink(1);
        // The second name part is used both as the link address and as the visible text of the
        // same cell.
        ticketHyperLink.setAddress(nameParts[1]);
        reportSheet.getRow(TARGET_TABLE_START_ROW - 6).getCell(TARGET_TABLE_START_COLUMN + numberOfMessageMapping - 1).setCellValue(nameParts[1]);
        reportSheet.getRow(TARGET_TABLE_START_ROW - 6).getCell(TARGET_TABLE_START_COLUMN + numberOfMessageMapping - 1).setHyperlink(ticketHyperLink);
        reportSheet.getRow(TARGET_TABLE_START_ROW - 5).getCell(TARGET_TABLE_START_COLUMN + numberOfMessageMapping - 1).setCellValue(messageMapping.getSwcName());
        // Rows 3 and 4 hold the last change date, formatted by IrtUtils, and the author.
        reportSheet.getRow(TARGET_TABLE_START_ROW - 4).getCell(TARGET_TABLE_START_COLUMN + numberOfMessageMapping - 1)
                   .setCellValue(IrtUtils.getFormattedDate(messageMapping.getLastChangeDate(), null));
        reportSheet.getRow(TARGET_TABLE_START_ROW - 3).getCell(TARGET_TABLE_START_COLUMN + numberOfMessageMapping - 1)
                   .setCellValue(messageMapping.getChangeBy());
        // Only paths present in this mapping get a value. Missing paths leave the cell blank,
        // which keeps rows aligned with the shared path list.
        for (int row = 0; row < targetPaths.size(); ++row) {
            if (targetPathToFunctions.containsKey(targetPaths.get(row))) {
                reportSheet.getRow(row + TARGET_TABLE_START_ROW)
                           .getCell(TARGET_TABLE_START_COLUMN + numberOfMessageMapping - 1)
                           .setCellValue(getStringForWritingToCell(targetPathToFunctions.get(targetPaths.get(row))));
            }
        }
    }

    /**
     * For each path, collects the distinct function strings across all mappings. A mapping lacking
     * the path adds null, which counts as a distinct value. Example: old "f(a)" and new absent
     * give {"f(a)", null}, size 2, so the row gets "x". Identical strings give size 1 and leave
     * the row blank.
     */
    private static void fillDiffColumn(XSSFSheet reportSheet, List<String> targetPaths,
                                       List<Map<String, String>> targetPathToFunctionsMapList) {
        Map<String, Set<String>> targetPathToSourceFunctions = new HashMap<>();
        for (String targetPath : targetPaths) {
            Set<String> sourceFunctions = new HashSet<>();
            for (Map<String, String> targetPathToFunctions : targetPathToFunctionsMapList) {
                sourceFunctions.add(targetPathToFunctions.get(targetPath));
            }
            targetPathToSourceFunctions.put(targetPath, sourceFunctions);
        }
        // The map count plus 1 equals the Diff column index, TARGET_TABLE_START_COLUMN +
        // countOfColumns, only when one map is passed per mapping column.
        int diffColumnNumber = targetPathToFunctionsMapList.size() + 1;
        for (int row = 0; row < targetPaths.size(); ++row) {
            if (targetPathToSourceFunctions.get(targetPaths.get(row)).size() > 1) {
                reportSheet.getRow(row + TARGET_TABLE_START_ROW).getCell(TARGET_TABLE_START_COLUMN + diffColumnNumber - 1)
                           .setCellValue("x");
            }
        }
    }

    /**
     * Makes values fit in a cell: null becomes an empty string, and text over MAX_STR_LENGTH keeps
     * its first 16000 characters followed by "...".
     */
    private static String getStringForWritingToCell(String str) {
        if (str == null) {
            return "";
        }
        if (str.length() > MAX_STR_LENGTH) {
            return str.substring(0, MAX_STR_LENGTH) + "...";
        }
        return str;
    }
}
