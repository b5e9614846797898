/*
 * Builds XLSX workbooks in memory with the Apache POI streaming workbook and returns them as byte
 * arrays, either for a whole report or for one reportlet. For a report, the containers come back
 * sorted from the data helper. Each reportlet that is not a quick label gets its own sheet, with a
 * name that is cleaned, made unique and kept to 31 characters. renderReport picks a content
 * builder by chart type. The tabular builders fetch data from the reportlet data service, shape it
 * into a 2D string grid and pass it to create2DContent. setCellValue then stores each cell as a
 * number or as text.
 */
package com.fendenex.environet.evo.render;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletContainerDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.ReportletChartType;
import com.fendenex.environet.evo.analytics.svc.ReportletDataService;
import com.fendenex.environet.evo.jaxrs.FileRenderingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class XlsReportRenderer
{
	// Color Constants
	private static final HSSFColor BLACK = HSSFColor.HSSFColorPredefined.BLACK.getColor();
	private static final HSSFColor BLUE = HSSFColor.HSSFColorPredefined.BLUE.getColor();
	private static final HSSFColor GREY_50_PERCENT = HSSFColor.HSSFColorPredefined.GREY_50_PERCENT.getColor();
	private static final HSSFColor GREEN = HSSFColor.HSSFColorPredefined.GREEN.getColor();
	private static final HSSFColor ORANGE = HSSFColor.HSSFColorPredefined.ORANGE.getColor();
	private static final HSSFColor RED = HSSFColor.HSSFColorPredefined.RED.getColor();
	private static final HSSFColor VIOLET = HSSFColor.HSSFColorPredefined.VIOLET.getColor();
	private static final HSSFColor WHITE = HSSFColor.HSSFColorPredefined.WHITE.getColor();
	private static final HSSFColor YELLOW = HSSFColor.HSSFColorPredefined.YELLOW.getColor();

	private final RendererDataHelper rendererDataHelper;
	private final RendererImageHelper rendererImageHelper;
	/**
	 * Marked lazy here and on the constructor parameter, so Spring injects a lazy-resolution proxy
	 * and resolves the real service on first use.
	 */
	@Lazy private final ReportletDataService reportletDataService;

	/**
	 * Renders every non-quick-label reportlet of the report onto its own sheet, in the order
	 * returned by sortReportletContainers. It returns the written workbook bytes and wraps any
	 * IOException in FileRenderingException.
	 */
	public byte[] createXlsForReport(ReportDto reportDto)
	{
		final ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();

		try (SXSSFWorkbook workbook = new SXSSFWorkbook()) {

			// Counts only the sheets actually created, so default names such as "Sheet 2" stay
			// consecutive even when quick labels are skipped.
			int sheetNumber = 1;

			// Holds lower-cased names because Excel compares sheet names without regard to case,
			// so "Flow" and "flow" must count as a clash.
			final ArrayList<String> sheetNames = new ArrayList<>();
			// Remembers how often each base name has been seen, so the numeric suffix for a repeat
			// starts after the last one used.
			final HashMap<String, Integer> duplicateSheetNamesCountMap = new HashMap<>();
			final List<ReportletContainerDto> sortedContainerList = rendererDataHelper.sortReportletContainers(reportDto);
			for (ReportletContainerDto container : sortedContainerList) {

				final ReportletDto reportletDto = container.getReportlet();

				// Quick labels produce no sheet in either export path.
				final ReportletChartType chartType = CommonUtils.enumLookup(reportletDto.getChartType(), ReportletChartType.class);

				if (!ReportletChartType.QUICK_LABEL.equals(chartType)) {

					String sheetName = getSheetName(reportletDto, "Sheet " + sheetNumber);

					// Deal with duplicate sheet names
					int count = 1;
					// Example with three reportlets titled "Flow": the first stores count 1 and
					// keeps "Flow". The second gets count 2, finds "flow" taken and becomes "Flow
					// (2)". The third gets count 3 and becomes "Flow (3)".
					if (duplicateSheetNamesCountMap.containsKey(sheetName)) {
						count = duplicateSheetNamesCountMap.get(sheetName) + 1;
					}
					duplicateSheetNamesCountMap.put(sheetName, count);
					String tempSheetName = sheetName;
					// The loop keeps raising the suffix until the lower-cased candidate is not
					// already taken.
					while (sheetNames.contains(tempSheetName.toLowerCase(Locale.ROOT))) {
						tempSheetName = sheetName + " (" + count + ")";
						// Check length
						int countRemoved = 1;
						// Appending the suffix can push a name past Excel's 31-character limit. In
						// that case, characters are dropped from the end of the base name one at a
						// time. Example: a 31-character base name with " (2)" is cut to 27
						// characters plus the 4-character suffix.
						while (tempSheetName.length() > 31) {
							tempSheetName = sheetName.substring(0, sheetName.length() - countRemoved++) + " (" + count + ")";
						}

						count++;
					}
					sheetName = tempSheetName;

					sheetNames.add(sheetName.toLowerCase(Locale.ROOT));

					sheetNumber++;
					// POI rejects a sheet name that already exists in the workbook, so the
					// de-duplication above must run before this call.
					final Sheet sheet = workbook.createSheet(sheetName);
					// The report title is passed through for text variable substitution in
					// user-text reportlets.
					renderReport(reportletDto, chartType, workbook, sheet, reportDto.getTitle());
				}
			}

			// Ensures the file always has at least one sheet, for example when the report has no
			// containers or only quick labels.
			if (workbook.getNumberOfSheets() == 0) {
				workbook.createSheet("No Content");
			}

			// Writing happens inside the try-with-resources block, because the workbook is closed
			// when the block exits.
			workbook.write(fileBytes);
		} catch (IOException e) {
			throw new FileRenderingException("Error creating XLSX file.", e);
		}

		return fileBytes.toByteArray();
	}



	/**
	 * Exports a single reportlet as a one-sheet workbook. It returns an empty byte array when the
	 * reportlet is null or is a quick label.
	 */
	public byte[] createXlsForReportlet(ReportletDto reportletDto) {

		final ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();

		if (reportletDto != null) {

			final ReportletChartType chartType = CommonUtils.enumLookup(reportletDto.getChartType(), ReportletChartType.class);

			if (!chartType.equals(ReportletChartType.QUICK_LABEL)) {

				final SXSSFWorkbook workbook = new SXSSFWorkbook();

				// Reportlet download
				String sheetName = getSheetName(reportletDto, "Sheet 1");
				final SXSSFSheet sheet = workbook.createSheet(sheetName);

				try {
					// An empty report title is passed, so text substitution in user-text
					// reportlets has no report title to insert.
					renderReport(reportletDto, chartType, workbook, sheet, "");
					workbook.write(fileBytes);
				} catch (IOException e) {
					throw new FileRenderingException("Error creating XLSX file.", e);
				}
				finally {
					// Failures while closing are ignored so that they neither hide a rendering
					// exception nor discard bytes already written.
					try { workbook.close(); } catch (IOException e) { /* Do nothing */ }
				}
			}
		}

		return fileBytes.toByteArray();
	}


	/**
	 * Derives a sheet name from the reportlet title and falls back to defaultName when the title
	 * is null or blank after cleaning.
	 */
	private String getSheetName(ReportletDto reportletDto, String defaultName) {

		String sheetName = reportletDto.getTitle();

		if (sheetName != null) {
			// The whitelist drops every character not listed, including those Excel forbids in
			// sheet names such as : / \ ? * [ ]. Example: "Flow: Site/A" becomes "Flow SiteA".
			sheetName = sheetName.replaceAll("[^A-Za-z0-9 !@#$%&()_\\-+=,.]", "");
			if (sheetName.trim().equals("")) {
				sheetName = defaultName;
			}
		}
		else {
			sheetName = defaultName;
		}

		// Excel allows at most 31 characters in a sheet name.
		if (sheetName.length() > 31) {
			// Truncate to the maximum sheet name length
			sheetName = sheetName.substring(0, 31);
		}

		return sheetName;
	}


	/**
	 * Dispatches on chart type to the matching content builder. A type with no branch here leaves
	 * the sheet empty. The title argument is used only by the user-text builder.
	 */
	private void renderReport(ReportletDto reportletDto, ReportletChartType chartType, Workbook workbook, Sheet sheet, String title) {

		if (chartType.equals(ReportletChartType.TABLE)) {
			final String[][] fullContent = rendererDataHelper.getTableContent(reportletDto);
			create2DContent(sheet, fullContent);
		}
		else if (chartType.equals(ReportletChartType.SIMPLE_VALUE)) {
			createSimpleValueContent(reportletDto, sheet);
		}
		else if (chartType.equals(ReportletChartType.USER_TEXT)) {
			createUserTextContent(title, reportletDto, sheet);
		}
		else if (chartType.equals(ReportletChartType.BAR_CHART)) {
			createBarChartContent(reportletDto, sheet);
		}
		else if (chartType.equals(ReportletChartType.GAUGE)) {
			createGaugeContent(reportletDto, sheet);
		}
		else if (chartType.equals(ReportletChartType.TIME_SERIES)) {
			createTimeSeriesChartContent(reportletDto, sheet);
		}
		else if (chartType.equals(ReportletChartType.PIE_CHART)) {
			createPieChartContent(reportletDto, sheet);
		}
		else if (chartType.equals(ReportletChartType.SCATTER_PLOT)) {
			createScatterPlotContent(reportletDto, sheet);
		}
		else if (chartType.equals(ReportletChartType.USER_IMAGE)) {
			createUserImageContent(reportletDto, workbook, sheet);
		}
	}


	/**
	 * Writes one value into cell A1 and colours the cell by the reportlet data's warning and error
	 * thresholds. It throws when the sheet is null and writes nothing when the value is null.
	 */
	private void createSimpleValueContent(ReportletDto reportletDto, Sheet sheet) {

		if (sheet == null) {
			throw new FileRenderingException("Sheet cannot be null.");
		}

		if (reportletDto != null) {

			final ReportletDataDto reportletDataDto = reportletDataService.getReportletData(reportletDto);

			String textContent = reportletDataDto.getStringData();

			if (textContent != null) {

				Row row = sheet.createRow(0);
				Cell cell = row.createCell(0);

				// The cell gets its own style so that the workbook's shared default style is not
				// changed.
				final CellStyle cellStyle = sheet.getWorkbook().createCellStyle();
				cell.setCellStyle(cellStyle);

				//  Set different color background depending on warning thresholds
				try {
					double numericValue = Double.parseDouble(textContent);
					final ReportletDataDto.Range range = reportletDataDto.getRange();
					if (range != null) {
						// Error bounds are checked before warning bounds, so error wins when both
						// apply. Example: with errorLow 10 and warnLow 20, a value of 5 turns red
						// and 15 turns orange.
						if (range.getErrorLow()  != null && numericValue < range.getErrorLow()) {
							cellStyle.setFillForegroundColor(RED.getIndex());
							cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
						}
						else if (range.getErrorHigh()  != null && numericValue > range.getErrorHigh()) {
							cellStyle.setFillForegroundColor(RED.getIndex());
							cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
						}
						else if (range.getWarnLow()  != null && numericValue < range.getWarnLow()) {
							cellStyle.setFillForegroundColor(ORANGE.getIndex());
							cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
						}
						else if (range.getWarnHigh()  != null && numericValue > range.getWarnHigh()) {
							cellStyle.setFillForegroundColor(ORANGE.getIndex());
							cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
						}
					}
				} catch (NumberFormatException e) {
					// Don't do unless we can actually parse the number out.
				}

				// Add labels if required
				if (reportletDto.getXAxisLabel() != null && !reportletDto.getXAxisLabel().trim().isEmpty()) {
					textContent = reportletDto.getXAxisLabel() + " " + textContent;
				}
				if (reportletDto.getYAxis1Label() != null && !reportletDto.getYAxis1Label().trim().isEmpty()) {
					textContent = textContent + " " + reportletDto.getYAxis1Label();
				}

				setCellValue(cell, textContent);
			}
		}
	}


	/**
	 * Writes user-entered text after variable substitution, placing one line per row in column A.
	 * It throws when the sheet is null.
	 */
	private void createUserTextContent(String reportTitle, ReportletDto reportletDto, Sheet sheet) {

		if (sheet == null) {
			throw new FileRenderingException("Sheet cannot be null.");
		}

		if (reportletDto != null) {

			String textContent = reportletDataService.performTextVariableSubstitution(reportletDto.getUserData(), reportTitle);
			// Convert any html newline chars to actual newline chars
			textContent = textContent.replace("<br/>", "\n");
			textContent = textContent.replace("<br>", "\n");
			// Removing carriage returns stops CRLF line endings from leaving a trailing \r on each
			// line.
			textContent = textContent.replace("\r", "");

			// String.split drops trailing empty strings, so blank lines at the end produce no
			// rows.
			final String[] textContentParts = textContent.split("\n");
			for (int i = 0; i < textContentParts.length; i++) {
				final String cellText = textContentParts[i] != null ? textContentParts[i] : "";

				Row row = sheet.createRow(i);
				Cell cell = row.createCell(0);
				setCellValue(cell, cellText);
			}
		}
	}

	/**
	 * Lays the bar data out as a grid. Row 0 holds category names from column 1 on, and each
	 * following row holds a series name followed by its values under the matching categories.
	 */
	private void createBarChartContent(ReportletDto reportletDto, Sheet sheet) {

		if (reportletDto != null && sheet != null) {

			final ReportletDataDto reportletDataDto = reportletDataService.getReportletData(reportletDto);

			if (reportletDataDto.getSeries() != null && !reportletDataDto.getSeries().isEmpty()) {

				// The grid is one row larger than the series count and one column larger than the
				// category count. The top-left cell stays null and is written as an empty string.
				String[][] fullContent = new String[reportletDataDto.getSeries().size() + 1][reportletDataDto.getCategories().size() + 1];

				// Get the header row
				for (int j = 0; j < reportletDataDto.getCategories().size(); j++) {
					fullContent[0][j + 1] = reportletDataDto.getCategories().get(j);
				}

				// Get series data
				for (int i = 0; i < reportletDataDto.getSeries().size(); i++) {

					ReportletDataDto.Series series = reportletDataDto.getSeriesAtIndex(i);

					fullContent[i + 1][0] = series.getName();

					for (ReportletDataDto.DataPoint dataPoint : series.getData()) {
						// A point's x value is its category index, and adding 1 skips the name
						// column. Example: x 0.0 goes to column 1 and x 2.0 goes to column 3.
						// Categories with no point stay empty.
						fullContent[i + 1][(int)(dataPoint.getX() + 1.0)] = String.valueOf(dataPoint.getY());
					}
				}

				create2DContent(sheet, fullContent);
			}
		}
	}


	/**
	 * Writes a single row holding the first series' name and the y value of its first point. The
	 * value cell is left empty when that series has no point.
	 */
	private void createGaugeContent(ReportletDto reportletDto, Sheet sheet) {

		if (reportletDto != null && sheet != null) {

			final ReportletDataDto reportletDataDto = reportletDataService.getReportletData(reportletDto);

			final int numColumns = 2;

			final ReportletDataDto.Series series = reportletDataDto.getSeriesAtIndex(0);

			if (series != null) {

				String[][] fullContent = new String[1][numColumns];

				fullContent[0][0] = series.getName();

				final ReportletDataDto.DataPoint dataPoint = series.getDataPointAtIndex(0);
				if (dataPoint != null) {
					fullContent[0][1] = String.valueOf(dataPoint.getY());
				}

				create2DContent(sheet, fullContent);
			}
		}
	}


	/**
	 * Merges all series into one table keyed by x value truncated to a long. Row 0 is the header,
	 * followed by one row per distinct x in ascending order, with series i in column i + 1.
	 */
	private void createTimeSeriesChartContent(ReportletDto reportletDto, Sheet sheet) {

		if (reportletDto != null && sheet != null) {

			final ReportletDataDto reportletDataDto = reportletDataService.getReportletData(reportletDto);

			String[][] fullContent = new String[0][0];

			if (CollectionUtils.isNotEmpty(reportletDataDto.getSeries())) {

				final HashMap<Long, List<String>> rowMap = new HashMap<>();

				// We'll use -1 to store the "header row"
				long headerRowKey = -1;
				// The key -1 sorts before any non-negative timestamp in the TreeMap below, so the
				// header comes out as the first row.
				rowMap.put(headerRowKey, makeHeaderRow(reportletDataDto.getSeries()));

				for (int i = 0; i < reportletDataDto.getSeries().size(); i++) {

					ReportletDataDto.Series series = reportletDataDto.getSeriesAtIndex(i);

					if (CollectionUtils.isNotEmpty(series.getData())) {

						for (int j = 0; j < series.getData().size(); j++) {

							ReportletDataDto.DataPoint dataPoint = series.getDataPointAtIndex(j);

							long key = (long)(dataPoint.getX().doubleValue()); // truncate to long for use as the row key

							// See if we've got a list of column data for this x value
							List<String> columns = rowMap.get(key);

							// The first series to reach a given x creates that row: a formatted
							// timestamp followed by one empty string per series. Gaps in a series
							// therefore show as blank cells.
							if (columns == null) {

								// It doesn't already exist so create it
								columns = new ArrayList<>();
								columns.add(DateTimeUtils.getGuiDisplayDateToSeconds(key));

								// Add an empty column for each series that exists
								for (int k = 0; k < reportletDataDto.getSeries().size(); k++) {
									columns.add("");
								}

								rowMap.put(key, columns);
							}

							// Now put the Y value in the appropriate series column
							String cellValue = String.valueOf(dataPoint.getY());

							// Example: series A has points at x 1000 and 2000, and series B only
							// at 2000. The rows become header, then [t1000, yA, ""], then [t2000,
							// yA, yB]. A repeated x within one series overwrites the earlier
							// value.
							columns.set(i + 1, cellValue);
						}
					}
				}

				// Now convert the Hashmap to a 2D array of strings
				fullContent = new String[rowMap.size()][rowMap.get(headerRowKey).size()];
				final TreeMap<Long, List<String>> tm = new TreeMap<>(rowMap);
				int row = 0;
				for (final Map.Entry<Long, List<String>> entry : tm.entrySet()) {
					// Convert each row's list of columns to an array
					fullContent[row] = entry.getValue().toArray(fullContent[row]);
					row++;
				}
			}

			create2DContent(sheet, fullContent);
		}
	}


	/**
	 * Builds the time-series header, "Timestamp" followed by each series name in list order, which
	 * matches the column each series fills.
	 */
	private List<String> makeHeaderRow(List<ReportletDataDto.Series> seriesList) {

		ArrayList<String> headerRow = new ArrayList<>();

		headerRow.add("Timestamp");
		for (ReportletDataDto.Series series : seriesList) {
			headerRow.add(series.getName());
		}

		return headerRow;
	}


	/**
	 * Tabulates the first series as category name, value and share of the total. The first
	 * column's heading is taken from the first data definition's category. When the series or its
	 * data is null, nothing is written.
	 */
	private void createPieChartContent(ReportletDto reportletDto, Sheet sheet) {

		if (reportletDto != null && sheet != null) {

			final ReportletDataDto reportletDataDto = reportletDataService.getReportletData(reportletDto);

			final ReportletDataDto.Series series = reportletDataDto.getSeriesAtIndex(0);

			String[][] fullContent;

			// Only the first series and the first data definition are used
			if (series != null && series.getData() != null) {

				final int numRows = series.getData().size() + 1;
				final int numColumns = 3;

				fullContent = new String[numRows][numColumns];

				// Get the titles from the data definition
				ReportletDto.DataDefinition dataDef = null;
				if (reportletDto.getDataDefinitions() != null && !reportletDto.getDataDefinitions().isEmpty()) {
					dataDef = reportletDto.getDataDefinitions().get(0);
				}

				fullContent[0][0] = dataDef != null ? dataDef.getCategory() : "";
				fullContent[0][1] = series.getName();

				// Example: values 2, 3 and 5 give a total of 10 and the header "Percentage of
				// total (10.000)". The rows then show 20.000, 30.000 and 50.000.
				double total = 0.0;
				for (int i = 0; i < series.getData().size(); i++) {
					total += series.getDataPointAtIndex(i).getY();
				}
				fullContent[0][2] = String.format("Percentage of total (%.3f)", total);

				// Get the data
				for (int i = 0; i < series.getData().size(); i++) {

					final ReportletDataDto.DataPoint dataPoint = series.getDataPointAtIndex(i);

					final String key = dataPoint.getName();
					final String num = String.valueOf(dataPoint.getY());

					fullContent[i + 1][0] = key;
					fullContent[i + 1][1] = num;
					// A zero total leaves the percentage cells empty instead of dividing by zero.
					if (total == 0.0) {
						fullContent[i + 1][2] = "";
					}
					else {
						double percent = (dataPoint.getY() / total) * 100.0;
						fullContent[i + 1][2] = String.format("%.3f", percent);
					}
				}
			}
			else {
				fullContent = new String[0][0];
			}

			create2DContent(sheet, fullContent);
		}
	}


	/**
	 * Writes the first series' points as rows of label, x and y beneath a header row. The series
	 * name is split on " - " into the x and y column headings, so a name like "Depth -
	 * Temperature" yields two headings.
	 */
	private void createScatterPlotContent(ReportletDto reportletDto, Sheet sheet) {

		if (reportletDto != null && sheet != null) {

			final ReportletDataDto reportletDataDto = reportletDataService.getReportletData(reportletDto);

			final ReportletDataDto.Series series = reportletDataDto.getSeriesAtIndex(0);

			if (series == null || series.getData() == null) {
				return;
			}

			final List<String> xValues = new ArrayList<>();
			final List<String> yValues = new ArrayList<>();
			final List<String> labels = new ArrayList<>();

			final String[] seriesNameParts = series.getName().split(" - ");
			final String xLabel = seriesNameParts[0];
			final String yLabel = seriesNameParts[1];

			// Get the data
			for (int j = 0; j < series.getData().size(); j++) {
				final ReportletDataDto.DataPoint dataPoint = series.getDataPointAtIndex(j);

				xValues.add(String.valueOf(dataPoint.getX()));
				yValues.add(String.valueOf(dataPoint.getY()));
				labels.add(dataPoint.getName());
			}

			final int numRows = xValues.size() + 1;
			final int numColumns = 3;

			String[][] fullContent;

			// One extra row is reserved when some data sets were left out, so the grid can hold
			// the notice.
			if (reportletDataDto.getIgnoredDataSets() != null && !reportletDataDto.getIgnoredDataSets().isEmpty()) {
				// If there is a row saying that some data was not plotted
				fullContent = new String[numRows + 1][numColumns];
			}
			else {
				fullContent = new String[numRows][numColumns];
			}

			// Get the titles
			fullContent[0][0] = "";
			fullContent[0][1] = xLabel;
			fullContent[0][2] = yLabel;

			// Get the data
			for (int i = 0; i < xValues.size(); i++) {
				fullContent[i + 1][0] = labels.get(i);
				fullContent[i + 1][1] = xValues.get(i);
				fullContent[i + 1][2] = yValues.get(i);
			}

			// Check for missing data
			if (reportletDataDto.getIgnoredDataSets() != null && !reportletDataDto.getIgnoredDataSets().isEmpty()) {
				String message = "Items not included due to missing data: " + StringUtils.join(reportletDataDto.getIgnoredDataSets(), ", ", true);
				// numRows is the point count plus one, so this index is the reserved last row.
				// Example: with 3 points, the data fill rows 1 to 3 and the notice goes in row 4,
				// column A.
				fullContent[numRows][0] = message;
			}

			create2DContent(sheet, fullContent);
		}
	}


	/**
	 * Writes row i of the grid to sheet row i, one cell per array entry. Nothing is written when
	 * the sheet or grid is null, the grid has no rows, or its first row has no columns.
	 */
	private void create2DContent(final Sheet sheet, String[][] fullContent) {

		if (sheet != null && fullContent != null && fullContent.length > 0 && fullContent[0].length > 0) {

			for (int i = 0; i < fullContent.length; i++) {

				final Row row = sheet.createRow(i);

				for (int j = 0; j < fullContent[i].length; j++) {
					final Cell cell = row.createCell(j);
					final String value = fullContent[i][j];
					setCellValue(cell, value);
				}
			}
		}
	}


	/**
	 * Stores text that Double.parseDouble accepts, such as "12.5" or "1e3", as a numeric cell.
	 * Anything else is stored as a string, and null becomes an empty string.
	 */
	private void setCellValue(Cell cell, String value) {

		if (value == null) {
			cell.setCellValue("");
		} else if (value.matches("^0[^.].*$")) {
			// strings beginning with zero (e.g. codes with leading zeros) shouldn't be numbers
			cell.setCellValue(value);
		} else {
			try {
				double doubleValue = Double.parseDouble(value);
				cell.setCellValue(doubleValue);
			} catch (NumberFormatException ignored) {
				cell.setCellValue(value);
			}
		}
	}

	/**
	 * Embeds the reportlet's user image as a JPEG picture. Its top-left corner is anchored at
	 * zero-based column 1 and row 1 (cell B2), and resize() scales it to the image's own size.
	 * When the helper returns no bytes, nothing is drawn.
	 */
	private void createUserImageContent(ReportletDto reportletDto, Workbook workbook, Sheet sheet) {

		if (reportletDto != null && workbook != null && sheet != null) {

			byte[] bytes = rendererImageHelper.getUserImageForReportlet(reportletDto);

			if (bytes != null) {

				int pictureIdx = workbook.addPicture(bytes, Workbook.PICTURE_TYPE_JPEG);

				CreationHelper helper = workbook.getCreationHelper();
				Drawing drawing = sheet.createDrawingPatriarch();

				ClientAnchor anchor = helper.createClientAnchor();
				anchor.setCol1(1);
				anchor.setRow1(1);

				Picture pict = drawing.createPicture(anchor, pictureIdx);
				pict.resize();
			}
		}
	}

	public XlsReportRenderer(
			RendererDataHelper rendererDataHelper,
			RendererImageHelper rendererImageHelper,
			@Lazy ReportletDataService reportletDataService)
	{
		this.rendererDataHelper = rendererDataHelper;
		this.rendererImageHelper = rendererImageHelper;
		this.reportletDataService = reportletDataService;
	}
}
