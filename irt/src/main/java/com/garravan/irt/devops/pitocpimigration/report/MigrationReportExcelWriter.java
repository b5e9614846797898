/*
 * Builds an XLSX workbook in memory and returns it as bytes. The PI landscape sheet is always
 * created, and a second CPI sheet is created only when the constructor is asked for it. Each sheet
 * gets a header in row 0, and its data rows are appended one per call from a column-to-text map,
 * ordered by the column array that also built the header. A cell's CRLF-separated lines raise the
 * row height, and writeReport serializes the workbook and closes it, so it must be the last call.
 */
package com.garravan.irt.devops.pitocpimigration.report;

import com.garravan.irt.devops.pitocpimigration.utils.MigrationOverviewReportColumn;
import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

@Data
@AllArgsConstructor
@Slf4j
public class MigrationReportExcelWriter {
    /**
     * Cell text is split on this separator to count how many visual lines a value needs.
     */
    public static final String BREAK_LINE = "\r\n";
    private static final String PI_LANDSCAPE_SHEET_TITLE = "PI Landscape";
    private static final String MIGRATION_OVERVIEW_SHEET_TITLE = "Migration Overview";
    /**
     * Each counter holds the index of the next free row in its sheet, so repeated calls append
     * rows downward without overwriting.
     */
    private int overviewRowCounter;
    private int cpiRowCounter;
    private XSSFWorkbook workbook;
    private XSSFSheet overviewSheet;
    private XSSFSheet cpiSheet;
    /**
     * A single style instance serves every multiline row in both sheets, since workbooks limit how
     * many styles they can hold.
     */
    private XSSFCellStyle cellStyle;

    /**
     * Data counters start at 1 because createHeader fills row 0. When addCpiSheet is false,
     * cpiSheet stays null.
     */
    public MigrationReportExcelWriter(boolean addCpiSheet) {
        this.workbook = new XSSFWorkbook();
        this.overviewSheet = workbook.createSheet(PI_LANDSCAPE_SHEET_TITLE);
        createHeader(overviewSheet, MigrationOverviewReportColumn.getPiLandscapeColumns());

        if (addCpiSheet) {
            this.cpiSheet = workbook.createSheet(MIGRATION_OVERVIEW_SHEET_TITLE);
            createHeader(cpiSheet, MigrationOverviewReportColumn.getCpiColumns());
        }

        this.cellStyle = workbook.createCellStyle();
        this.overviewRowCounter = 1;
        this.cpiRowCounter = 1;
    }

    /**
     * On an IOException the error is only logged, and whatever bytes were buffered are still
     * returned. Because the workbook is closed here, no rows should be added afterwards.
     */
    public byte[] writeReport() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            workbook.write(bos);
        } catch (IOException e) {
            log.error("Error when generating migration overview report: ", e);
        } finally {
            try {
                bos.close();
                workbook.close();
            } catch (IOException e) {
                log.error("Error when generating migration overview report: ", e);
            }
        }

        return bos.toByteArray();
    }

    private void createHeader(XSSFSheet sheet, MigrationOverviewReportColumn[] columns) {
        Row headerRow = sheet.createRow(0);
        for (int i = 0; i < columns.length; i++) {
            Cell cell = headerRow.createCell(i);
            cell.setCellValue(columns[i].getColumnName());
            // column width is given in units of 1/256 of a character width
            sheet.setColumnWidth(i, 256 * columns[i].getColumnWidth());
        }
    }

    /**
     * Cells are filled in the order given by getPiLandscapeColumns, matching the header built in
     * the constructor.
     */
    public void createOverviewRow(Map<MigrationOverviewReportColumn, String> rowData) {
        XSSFRow newRow = getOverviewSheet().createRow(this.overviewRowCounter);
        createNewRow(rowData, newRow, MigrationOverviewReportColumn.getPiLandscapeColumns());
        this.overviewRowCounter++;
    }

    /**
     * Requires the writer to have been built with addCpiSheet true, otherwise getCpiSheet()
     * returns null.
     */
    public void createCpiRow(Map<MigrationOverviewReportColumn, String> rowData) {
        XSSFRow newRow = getCpiSheet().createRow(this.cpiRowCounter);
        createNewRow(rowData, newRow, MigrationOverviewReportColumn.getCpiColumns());
        this.cpiRowCounter++;
    }

    private void createNewRow(Map<MigrationOverviewReportColumn, String> rowData,
                              XSSFRow newRow,
                              MigrationOverviewReportColumn[] columns) {
        int maxLines = 1;
        for (int j = 0; j < columns.length; j++) {
            // A missing or null map entry becomes an empty string, so every column still gets a
            // cell.
            String cellValue = Strings.nullToEmpty(rowData.get(columns[j]));
            XSSFCell newCell = newRow.createCell(j);
            newCell.setCellValue(cellValue);
            // For example, "a\r\nb\r\nc" yields 3 lines, and an empty value yields 1. Trailing
            // empty segments are dropped by split, so "a\r\n" counts as 1.
            int lines = cellValue.split(BREAK_LINE).length;
            if (lines > maxLines) {
                maxLines = lines;
            }
        }
        if (maxLines > 1) {
            increaseRowSizeWhenMultilineCells(newRow, columns, maxLines);
        }
    }

    private void increaseRowSizeWhenMultilineCells(XSSFRow newRow, MigrationOverviewReportColumn[] columns, int maxCellLines) {
        // Wrapping must be on for Excel to show the embedded line breaks on separate lines.
        cellStyle.setWrapText(true);
        for (int j = 0; j < columns.length; j++) {
            newRow.getCell(j).setCellStyle(this.cellStyle);
        }
        // Row height is the overview sheet's default row height times the line count, e.g. a
        // 15-point default with 3 lines gives 45 points.
        float defaultRowHeightInPoints = this.overviewSheet.getDefaultRowHeightInPoints();
        newRow.setHeightInPoints(defaultRowHeightInPoints * maxCellLines);
    }
}
