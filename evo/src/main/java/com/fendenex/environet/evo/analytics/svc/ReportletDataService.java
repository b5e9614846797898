package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.DataSetQueryBuilder;
import com.fendenex.environet.evo.query.Query;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Service class to transform reportlet definitions containing data definitions and
 * potentially historical data (for charts and tables) into data containing the
 * data points themselves as well as coloring limits and other data that
 * the GUI graphing library needs.
 */
@Service
public class ReportletDataService
{
    @Lazy
    private final DataSetService dataSetService;
    @Lazy
    private final PointService pointService;

    public static final String TIME_STAMP_LABEL = "Timestamp";

    /**
     * Matches a "{...}" token whose body holds no '{'. The reluctant quantifier stops at the first
     * '}', so "{A}{B}" gives two matches, "A" and "B".
     */
    private static final String TEMPLATE_PATTERN = "\\{([^{]+?)}";

    private static final String DATE_VAR = "DATE";

    private static final String TITLE_VAR = "TITLE";

    public ReportletDataDto getReportletData(ReportletDto reportletDto)
    {
        // A null title is substituted as "" by the TITLE variable, while the empty string given
        // here is used as is.
        return getReportletData(reportletDto,"");
    }

    public ReportletDataDto getReportletData(ReportletDto reportletDto,String reportTitle)
    {
        ReportletDataDto reportletDataDto = null;
        if(reportletDto != null)
        {
            ReportletChartType chartType = CommonUtils.enumLookup(reportletDto.getChartType(), ReportletChartType.class);
            // enumLookup's result is switched on directly. An unmatched type leaves the result
            // null, and a null type would throw.
            switch (chartType)
            {
                case BAR_CHART:
                    reportletDataDto = getBarChartData(reportletDto);
                    break;

                case GAUGE:
                case HALF_GAUGE:
                    reportletDataDto = getGaugeData(reportletDto);
                    break;

                case PIE_CHART:
                    reportletDataDto = getPieChartData(reportletDto);
                    break;

                case SCATTER_PLOT:
                    reportletDataDto = getScatterPlotData(reportletDto);
                    break;

                case SIMPLE_VALUE:
                    reportletDataDto = getSimpleValueData(reportletDto);
                    break;

                case TABLE:
                    reportletDataDto = getTableData(reportletDto);
                    break;

                case TIME_SERIES:
                    reportletDataDto = getTimeSeriesData(reportletDto);
                    break;

                case USER_IMAGE:
                    reportletDataDto = getUserImageData(reportletDto);
                    break;

                case USER_TEXT:
                    reportletDataDto = getUserTextData(reportletDto,reportTitle);
                    break;

                case QUICK_LABEL:
                    reportletDataDto = new ReportletDataDto();
                    reportletDataDto.setStringData(reportletDto.getUserData());
                    break;
            }
        }
        return reportletDataDto;
    }

    /**
     * Replaces {TITLE} and {DATE} or {DATE=pattern} tokens in the template. Unknown or malformed
     * tokens are kept verbatim. A null or blank template gives "".
     */
    public String performTextVariableSubstitution(String templateText,String reportTitle)
    {
        StringBuilder builder = new StringBuilder();
        if(!StringUtils.isNullOrBlank(templateText))
        {
            Pattern pattern = Pattern.compile(TEMPLATE_PATTERN);
            // get a matcher object
            Matcher matcher = pattern.matcher(templateText);
            int i = 0;
            while(matcher.find())
            {
                String textToReplace = matcher.group(1);
                String replacementText = resolveTemplateVar(reportTitle,textToReplace);
                // A variable that resolves to its own text was not recognised. The whole match,
                // braces included, is then put back, so "{FOO}" stays "{FOO}".
                if(replacementText.equals(textToReplace))
                {
                    replacementText = matcher.group(0);
                }
                // Copies the literal text between the previous match and this one before appending
                // the replacement.
                builder.append(templateText, i, matcher.start());
                builder.append(replacementText);
                i = matcher.end();
            }
            // Appends the tail after the last match. When nothing matched, i is 0 and the whole
            // template is copied unchanged.
            builder.append(templateText.substring(i));
        }
        return builder.toString();
    }

    private ReportletDataDto getBarChartData(ReportletDto reportletDto)
    {
        ReportletDataDto reportletDataDto = new ReportletDataDto();
        reportletDataDto.setChartType(reportletDto.getChartType());

        // No entry needed for alarm range for bar charts
        setRanges(reportletDto, null, reportletDataDto);

        List<String> categories = new ArrayList<>();
        reportletDataDto.setCategories(categories);

        // Lookup map for series/names the first time the series is encountered.
        Map<String, ReportletDataDto.Series> entrySeriesMap = new HashMap<>();

        List<ReportletDto.DataDefinition> dataDefList = reportletDto.getDataDefinitions();
        if(dataDefList != null)
        {
            // get data sets
            for(ReportletDto.DataDefinition dataDef : dataDefList)
            {
                List<DataSetDto> dataSetDtos = getDataSets(reportletDto, dataDef);

                // Ensure data set list is sorted by point name or display name
                dataSetDtos.sort(Comparator.comparing(this::getDataSetDisplayLabel));

                // For each data set, populate series/category data structures
                for(int i =0; i < dataSetDtos.size(); i++)
                {
                    DataSetDto dataSetDto = dataSetDtos.get(i);
                    if (dataSetDto.getEntries() != null)
                    {
                        // Create category for this data set
                        categories.add(getDataSetDisplayLabel(dataSetDto));

                        // Create/Add to a dataseries for this entry
                        for (DataSetDto.Entry entry : dataSetDto.getEntries())
                        {
                            String seriesName = getEntryDisplayLabel(entry);
                            ReportletDataDto.Series series;
                            // Series are shared across data sets by entry label, so entries with
                            // the same label from different data sets form one series.
                            if (entrySeriesMap.containsKey(seriesName))
                            {
                                series = entrySeriesMap.get(seriesName);
                            } else
                            {
                                // Create a new data series object for this entry series
                                series = new ReportletDataDto.Series();
                                series.setName(seriesName);

                                // Add entry descriptor information from current entry in data set list, if a gui point id is defined
                                series.setYPoint(getEntryPointDto(entry));

                                entrySeriesMap.put(seriesName, series);
                                reportletDataDto.addSeries(series);
                            }

                            if (CollectionUtils.isNotEmpty(entry.getValues()))
                            {
                                ReportletDataDto.DataPoint dataPoint = new ReportletDataDto.DataPoint();
                                dataPoint.setName(getDataSetDisplayLabel(dataSetDto));

                                // Bar charts do not have a time-series
                                dataPoint.setY(getValueAsNumber(entry.getValues().get(0).getValue()));

                                // The x value is the index of the data set's category
                                dataPoint.setX((double) (categories.size() - 1));
                                series.addData(dataPoint);
                            }
                        }
                    }
                }
            }
        }
        return reportletDataDto;
    }

    private ReportletDataDto getGaugeData(ReportletDto reportletDto)
    {
        ReportletDataDto reportletDataDto = new ReportletDataDto();
        reportletDataDto.setChartType(reportletDto.getChartType());

        // Use the first encountered entry for the data set as the entry for the reportlet
        DataSetDto.Entry entry = getSingleValueReportletEntry(reportletDto);
        // Without a value the range is still set, but from the reportlet only, and no series is
        // added.
        if(entry != null && CollectionUtils.isNotEmpty(entry.getValues()))
        {
            setRanges(reportletDto, entry, reportletDataDto);

            ReportletDataDto.Series series = new ReportletDataDto.Series();
            series.setName(getEntryDisplayLabel(entry));

            // Note that gauges take only the first entry value
            series.setYPoint(getEntryPointDto(entry));
            ReportletDataDto.DataPoint dataPoint = new ReportletDataDto.DataPoint();

            // Gauges do not have a time-series
            dataPoint.setY(getValueAsNumber(entry.getValues().get(0).getValue()));
            series.addData(dataPoint);
            reportletDataDto.addSeries(series);
        }
        else
        {
            setRanges(reportletDto, null, reportletDataDto);
        }

        return reportletDataDto;
    }

    private ReportletDataDto getPieChartData(ReportletDto reportletDto)
    {
        ReportletDataDto reportletDataDto = new ReportletDataDto();
        reportletDataDto.setChartType(reportletDto.getChartType());

        // For this single-series chart, there will only ever be one series.
        List<ReportletDto.DataDefinition> dataDefList = reportletDto.getDataDefinitions();
        if(dataDefList != null && !dataDefList.isEmpty())
        {
            ReportletDataDto.Series series = new ReportletDataDto.Series();
            series.setName(reportletDto.getTitle());
            reportletDataDto.addSeries(series);

            // get data sets (only interested in the first entry for pie-chart)
            List<DataSetDto> dataSetDtos = getDataSets(reportletDto, dataDefList.get(0));
            for(DataSetDto dataSetDto : dataSetDtos)
            {
                if(dataSetDto.getEntries() != null && !dataSetDto.getEntries().isEmpty())
                {
                    DataSetDto.Entry entry = dataSetDto.getEntries().get(0);
                    // The series name is overwritten for each data set, so the last data set's
                    // first entry label wins over the title.
                    series.setName(getEntryDisplayLabel(entry));

                    // Add entry descriptor information from current entry in data set list, if a gui point id is defined
                    series.setYPoint(getEntryPointDto(entry));

                    ReportletDataDto.DataPoint dataPoint = new ReportletDataDto.DataPoint();
                    dataPoint.setName(getDataSetDisplayLabel(dataSetDto));

                    // Since 'getValues()' list can be null/empty, set the default value of zero in advance.
                    dataPoint.setY(0.0);

                    // Pie charts do not have a time-series
                    if(CollectionUtils.isNotEmpty(entry.getValues()))
                    {
                        dataPoint.setY(getValueAsNumber(entry.getValues().get(0).getValue()));
                    }
                    series.addData(dataPoint);
                }
            }
        }
        return reportletDataDto;
    }

    private ReportletDataDto getScatterPlotData(ReportletDto reportletDto)
    {
        ReportletDataDto reportletDataDto = new ReportletDataDto();
        reportletDataDto.setChartType(reportletDto.getChartType());

        // No entry needed for alarm range for scatter charts
        setRanges(reportletDto, null, reportletDataDto);

        List<String> ignoredDataSets = new ArrayList<>();
        reportletDataDto.setIgnoredDataSets(ignoredDataSets);

        // Lookup maps for X-axis, Y-axis values and point labels
        SortedMap<String,String> valuesX = new TreeMap<>();
        SortedMap<String,String> valuesY = new TreeMap<>();
        SortedMap<String,String> valueLabels = new TreeMap<>();

        String xLabel = reportletDto.getXAxisLabel();
        String yLabel = reportletDto.getYAxis1Label();
        PointDto xPoint = null;
        PointDto yPoint = null;

        List<ReportletDto.DataDefinition> dataDefList = reportletDto.getDataDefinitions();
        if(dataDefList != null)
        {
            // case where user has a single data definition with an entry for x and an entry for y
            if (dataDefList.size()==1)
            {
                //get data set
                ReportletDto.DataDefinition dataDef = dataDefList.get(0);
                List<DataSetDto> dataSetDtos = getDataSets(reportletDto, dataDef);
                if (!dataSetDtos.isEmpty())
                {
                    for (DataSetDto dataSetDto : dataSetDtos)
                    {
                        // Exactly two entries are required: entry 0 supplies x and entry 1
                        // supplies y. Sets with any other count are reported in ignoredDataSets.
                        if (dataSetDto.getEntries() != null && dataSetDto.getEntries().size() == 2)
                        {
                            // correlation key is used to match x and y axis values from the two entries
                            List<DataSetDto.Entry> entryList = dataSetDto.getEntries();

                            // Each data set gets its own correlation key
                            DataSetDto.Entry xEntry = entryList.get(0);
                            // A random key pairs the x and y values from the same data set. Since
                            // random keys sort arbitrarily in the TreeMap, point order follows no
                            // meaningful sequence.
                            String correlationKey = CommonUtils.generateUUID();
                            valueLabels.put(correlationKey, getDataSetDisplayLabel(dataSetDto));

                            // Note: two separate 'if' statements, because the x and y axes are independent.  If the
                            // user specifies two entries for the data set, that should not imply that the entries
                            // have values.
                            if (CollectionUtils.isNotEmpty(xEntry.getValues()))
                            {
                                DataSetDto.Entry.Value value = xEntry.getValues().get(0);
                                valuesX.put(correlationKey, value.getValue());

                                // Add entry descriptor information from current entry in data set list, if a gui point id is defined
                                xPoint = getEntryPointDto(xEntry);

                                // Axis name will be the entry label, unless given override by user
                                if (StringUtils.isNullOrBlank(xLabel))
                                {
                                    xLabel = getEntryDisplayLabel(xEntry);
                                }
                            }

                            DataSetDto.Entry yEntry = entryList.get(1);
                            if (CollectionUtils.isNotEmpty(yEntry.getValues()))
                            {
                                DataSetDto.Entry.Value value = yEntry.getValues().get(0);
                                valuesY.put(correlationKey, value.getValue());

                                // Add entry descriptor information from current entry in data set list, if a gui point id is defined
                                yPoint = getEntryPointDto(yEntry);

                                // Axis name will be the entry label, unless given override by user
                                if (StringUtils.isNullOrBlank(yLabel))
                                {
                                    yLabel = getEntryDisplayLabel(yEntry);
                                }
                            }
                        } else
                        {
                            EvoLogger.info("Reportlet " + reportletDto.getTitle() + " data error: scatter plot data set does not have two entries so will be ignored");
                            //Data set does not have exactly two entries, so skip
                            ignoredDataSets.add(getDataSetDisplayLabel(dataSetDto));
                        }
                    }
                }
            }
            // case where user has a data definition for x
            // and a data definition for y
            else if (dataDefList.size()==2)
            {
                for(int i =0; i < dataDefList.size(); i++)
                {
                    ReportletDto.DataDefinition dataDef = dataDefList.get(i);
                    List<DataSetDto> dataSetDtos = getDataSets(reportletDto, dataDef);

                    // store the correlation key as the timestamp value of the entry
                    if (CollectionUtils.isNotEmpty(dataSetDtos))
                    {
                        // only the first data set and its first entry are used
                        DataSetDto dataSetDto = dataSetDtos.get(0);
                        List<DataSetDto.Entry> entryList = dataSetDto.getEntries();

                        if (CollectionUtils.isNotEmpty(entryList) && CollectionUtils.isNotEmpty(entryList.get(0).getValues()) )
                        {
                            DataSetDto.Entry entry = entryList.get(0);
                            List<DataSetDto.Entry.Value> valueList = entry.getValues();
                            // Add entry descriptor information from current entry in data set list, if a gui point id is defined
                            PointDto entryPoint = getEntryPointDto(entry);
                            for (DataSetDto.Entry.Value value : valueList)
                            {
                                // The first definition supplies x and the second y. They are
                                // joined on the GUI timestamp, so values from the same second
                                // collapse into one key.
                                if (i==0)
                                {
                                    valuesX.put(getGuiTimestamp(value), value.getValue());
                                    // Labels are keyed by timestamp from the x side only. A y-only
                                    // timestamp gets no label.
                                    valueLabels.put(getGuiTimestamp(value), getGuiTimestamp(value));
                                    xPoint = entryPoint;

                                    // Axis name will be the entry label, unless given override by user
                                    if (StringUtils.isNullOrBlank(xLabel))
                                    {
                                        xLabel = getEntryDisplayLabel(entry);
                                    }
                                }
                                else
                                {
                                    valuesY.put(getGuiTimestamp(value), value.getValue());
                                    yPoint = entryPoint;

                                    // Axis name will be the entry label, unless given override by user
                                    if (StringUtils.isNullOrBlank(yLabel))
                                    {
                                        yLabel = getEntryDisplayLabel(entry);
                                    }
                                }
                            }
                        } else
                        {
                            EvoLogger.info("Reportlet " + reportletDto.getTitle() + " data error: scatter plot data set must have one entry");
                            //Data set has no entry with values, so skip
                            ignoredDataSets.add(getDataSetDisplayLabel(dataSetDto));
                        }
                    }
                }
            } // end of for both x and y data defs

            // build the series which ties the x and y axes together - the last value is substituted for a missing value
            if(valuesX.isEmpty() || valuesY.isEmpty())
            {
                // nothing to do
            }
            else
            {
                Iterator<String> iterX = valuesX.keySet().iterator();
                Iterator<String> iterY = valuesY.keySet().iterator();
                // The fill values start as the first value of each map, so a missing match before
                // any step falls back to the earliest value.
                String xPreviousValue = valuesX.get(valuesX.firstKey());
                String yPreviousValue = valuesY.get(valuesY.firstKey());
                // maps that the merged data is transferred onto
                SortedMap<String,String> newValuesX = new TreeMap<>();
                SortedMap<String,String> newValuesY = new TreeMap<>();
                SortedMap<String,String> newValueLabels = new TreeMap<>();

                // walk the keys of both maps, filling missing values with the previous value of the other axis
                while (  iterX.hasNext() || iterY.hasNext() )
                {
                    // if x has a value but y is missing a corresponding value, we will put it here with the last value of Y
                    if (iterX.hasNext())
                    {
                        String xKey = iterX.next();
                        // Updates the running x value before the y branch in this same pass may
                        // use it as a fill value.
                        xPreviousValue = valuesX.get(xKey);
                        newValuesX.put(xKey, xPreviousValue);

                        // if we have a match on the y value, put it into the map
                        if (valuesY.get(xKey)!=null)
                        {
                            newValuesY.put(xKey, valuesY.get(xKey));
                        }
                        else // if we don't have a match on the y value, fill with the previous value
                        {
                            newValuesY.put(xKey, yPreviousValue);
                        }
                        if (valueLabels.get(xKey)!= null)
                        {
                            newValueLabels.put(xKey, valueLabels.get(xKey));
                        }
                    } // end has x

                    if (iterY.hasNext())
                    {
                        String yKey = iterY.next();
                        yPreviousValue = valuesY.get(yKey);
                        newValuesY.put(yKey, yPreviousValue);

                        // if we have a match on the x value, put it into the map
                        if (valuesX.get(yKey)!=null)
                        {
                            newValuesX.put(yKey, valuesX.get(yKey));
                        }
                        else // if we don't have a match on the x value, fill with the previous value
                        {
                            newValuesX.put(yKey, xPreviousValue);
                        }
                        if (valueLabels.get(yKey)!= null)
                        {
                            newValueLabels.put(yKey, valueLabels.get(yKey));
                        }
                    } // end has y

                } // end iter

                // Create the single scatter plot series object
                ReportletDataDto.Series series = new ReportletDataDto.Series();
                series.setName(xLabel + " - " + yLabel);
                series.setXPoint(xPoint);
                series.setYPoint(yPoint);

                // The series for scatter charts contains all of the 'x' data points, each of which contains 'x' and 'y' axis values
                for(String key : newValuesX.keySet())
                {
                    double valueX = getValueAsNumber(newValuesX.get(key));
                    double valueY = getValueAsNumber(newValuesY.get(key));
                    String label = newValueLabels.get(key);

                    ReportletDataDto.DataPoint dataPoint = new ReportletDataDto.DataPoint();
                    dataPoint.setX(valueX);
                    dataPoint.setY(valueY);
                    dataPoint.setName(label);
                    series.addData(dataPoint);
                }
                reportletDataDto.addSeries(series);
            } // end is process data
        }

        return reportletDataDto;

    }

    private ReportletDataDto getSimpleValueData(ReportletDto reportletDto)
    {
        ReportletDataDto reportletDataDto = new ReportletDataDto();
        reportletDataDto.setChartType(reportletDto.getChartType());

        // Use the first encountered entry for the data set as the entry for the simple value reportlet
        DataSetDto.Entry entry = getSingleValueReportletEntry(reportletDto);

        // If an entry was found, and there's a value, then add that data to the reportlet DTO
        if(entry != null && CollectionUtils.isNotEmpty(entry.getValues()))
        {
            setRanges(reportletDto, entry, reportletDataDto);

            List<String> values = new ArrayList<>();
            entry.getValues().forEach(value -> values.add(value.getValue()));
            reportletDataDto.setStringData(StringUtils.join(values,", ",true));

            ReportletDataDto.Series series = new ReportletDataDto.Series();
            series.setName(getEntryDisplayLabel(entry));

            // Add entry descriptor information from current entry in data set list, if a gui point id is defined
            series.setYPoint(getEntryPointDto(entry));

            reportletDataDto.addSeries(series);
        }
        else
        {
            setRanges(reportletDto, null, reportletDataDto);
            // An empty string is set here so the client receives "" instead of null when there is
            // no value.
            reportletDataDto.setStringData("");
        }
        return reportletDataDto;
    }

    private ReportletDataDto getTableData(ReportletDto reportletDto)
    {
        ReportletDataDto reportletDataDto = new ReportletDataDto();
        reportletDataDto.setChartType(reportletDto.getChartType());

        ReportletDataDto.TableData tableData = new ReportletDataDto.TableData();
        reportletDataDto.setTableData(tableData);

        List<ReportletDto.DataDefinition> dataDefList = reportletDto.getDataDefinitions();
        // Only the first data definition is used
        if(CollectionUtils.isNotEmpty(dataDefList))
        {
            ReportletDto.DataDefinition dataDef = dataDefList.get(0);

            // The table is time-based for a single category with a time roll-up that is not 'ALL'
            boolean isTimeBasedRows = false;

            // Rows are time-based only for exactly one category id with a roll-up other than ALL.
            // Otherwise each data set becomes one row.
            if (dataDef.getCategoryIds() != null &&
                    dataDef.getCategoryIds().size() == 1 &&
                    dataDef.hasRollupSettingOtherThanAll())
            {
                isTimeBasedRows = true;
            }

            // get data sets
            List<DataSetDto> dataSetDtos = getDataSets(reportletDto, dataDef);

            if(!dataSetDtos.isEmpty())
            {
                if(isTimeBasedRows)
                {
                    // Since we always expect just a single category for time-based tables, use 'get(0)'
                    // rather than looping through to build up table headers based on data set entries
                    DataSetDto dataSetDto = dataSetDtos.get(0);
                    tableData.addHeader(TIME_STAMP_LABEL); // 'Timestamp' header
                    TreeMap<String,List<String>> tableContentMap = new TreeMap<>();

                    // Assumes getEntries() is non-null for time-based tables. Column i+1 holds
                    // entry i, because column 0 is the timestamp.
                    for(int i = 0; i< dataSetDto.getEntries().size(); i++)
                    {
                        DataSetDto.Entry entry = dataSetDto.getEntries().get(i);
                        tableData.addHeader(getEntryDisplayLabel(entry)); // 'Label 1', 'Label 2' headers
                        if(entry.getValues() != null)
                        {
                            // Rows are keyed by the formatted timestamp. Values whose formatted
                            // text is identical, such as sub-second differences, share a row, and
                            // the later value overwrites the earlier one.
                            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG, LocaleService.getUserLocale());

                            for(DataSetDto.Entry.Value entryValue : entry.getValues())
                            {
                                String timestamp = entryValue.getTimestamp();

                                if(timestamp != null)
                                {
                                    Date date = DateTimeUtils.getDateFromIso8601String(timestamp);
                                    timestamp = dateFormat.format(date);

                                    // Get the value for this entry
                                    String value = entryValue.getValue();
                                    if (!tableContentMap.containsKey(timestamp))
                                    {
                                        // create a new row of empty values, since not all entries may have the same values
                                        List<String> newRowList = new ArrayList<>(dataSetDto.getEntries().size() + 1);
                                        for (int k = 0; k < dataSetDto.getEntries().size() + 1; k++)
                                        {
                                            newRowList.add("");
                                        }
                                        newRowList.set(0, timestamp);
                                        tableContentMap.put(timestamp, newRowList);
                                    }
                                    // look up row in the map, and assign the column value
                                    List<String> rowValues = tableContentMap.get(timestamp);
                                    rowValues.set(i + 1, value);
                                }
                            }
                        }
                    }
                    // copy the table content map into the table data structure
                    for(String key : tableContentMap.keySet())
                    {
                        List<String> row = tableContentMap.get(key);
                        // fill the value of row with blank values to match the header size if there are any blanks left
                        for(int i = row.size(); i< tableData.getHeaders().size(); i++)
                        {
                            row.add("");
                        }
                        tableData.addRow(row);

                    }

                    // The map's order is by formatted string and not by time, so rows are sorted
                    // again here by parsed date.
                    sortTimeTableContent(reportletDto, tableData.getRows());
                }
                else
                {
                    // Map each data definition entry label to its column index
                    HashMap<String, Integer> entryColumnIndexMap = new HashMap<>();

                    // Create the table headers from the data entry labels, for display in UI
                    List<String> headers = new ArrayList<>();
                    tableData.setHeaders(headers);
                    for(ReportletDto.DataDefinition.Entry entry : dataDef.getEntries())
                    {
                        String entryDisplayLabel = getEntryDisplayLabel(entry);
                        headers.add(entryDisplayLabel);
                        entryColumnIndexMap.put(entryDisplayLabel, headers.size() - 1);
                    }

                    for(DataSetDto dataSetDto : dataSetDtos)
                    {
                        List<String> rowContent = new ArrayList<>();
                        if(dataSetDto.getEntries() != null)
                        {
                            for(DataSetDto.Entry entry : dataSetDto.getEntries())
                            {
                                // Note: column value could end up as an empty string if 'getValues()' list is null/empty
                                String value = "";
                                if(CollectionUtils.isNotEmpty(entry.getValues()))
                                {
                                    // If tabular reportlet is over a time-frame, then multiple values could exist,
                                    // so join entry values into a single comma delimited string
                                    List<String> valueList = new ArrayList<>();
                                    for(DataSetDto.Entry.Value v : entry.getValues())
                                    {
                                        valueList.add(v.getValue());
                                    }
                                    // Multiple values over a time frame are joined into one comma
                                    // separated cell. The calculation step below cannot parse such
                                    // a cell as a number, so it skips it.
                                    value = StringUtils.join(valueList,",",false);
                                }

                                // Match up values with columns based on data definition entry labels/order
                                String entryDisplayLabel = getEntryDisplayLabel(entry);
                                // Assumes each data set entry label matches a header from the data
                                // definition. An unmatched label gives null, and unboxing it
                                // throws NullPointerException.
                                int columnIndex = entryColumnIndexMap.get(entryDisplayLabel);
                                // Pads the row with blanks up to the target column so that set()
                                // does not go out of bounds when entries arrive out of header
                                // order.
                                if(columnIndex > (rowContent.size() - 1))
                                {
                                    // Must fill in empty entries up to the index of this most recent value
                                    int startIndex = rowContent.size();
                                    for(int i = startIndex; i <= columnIndex; i++)
                                    {
                                        rowContent.add("");
                                    }
                                }
                                rowContent.set(columnIndex, value);
                            }
                        }

                        // fill the value of row with blank values to match the header size
                        for(int i = rowContent.size(); i< tableData.getHeaders().size(); i++)
                        {
                            rowContent.add("");
                        }

                        tableData.addRow(rowContent);
                    }
                }

            }

            // The calculations definition is read from user data: ";" separates definitions and
            // "," separates label, function and the entry labels, e.g. "Total,SUM,Power,Energy". A
            // definition needs at least three parts; shorter ones are skipped.
            if(reportletDto.getUserData() != null && tableData.getHeaders() != null) {
                String calculationsDef = reportletDto.getUserData();

                if(calculationsDef.trim().length() > 0)
                {
                    // User Data is being used for the calculations definition.  See the REST DTO for details of the format.
                    String[] calculationsDefParts = calculationsDef.split(";");

                    List<String[]> calculatedValues = new ArrayList<>();
                    int columnCount = tableData.getHeaders().size();
                    for (String calcDef : calculationsDefParts) {
                        String[] calcDefParts = calcDef.split(",");
                        if (calcDefParts.length > 2) {
                            String label = calcDefParts[0];
                            String function = calcDefParts[1];
                            String[] entriesToCalculate = Arrays.copyOfRange(calcDefParts, 2, calcDefParts.length);

                            // applies only to columns for which values were calculated
                            Double[] calculatedAvgs = new Double[columnCount];
                            Double[] calculatedSums = new Double[columnCount];
                            Double[] calculatedMins = new Double[columnCount];
                            Double[] calculatedMaxs = new Double[columnCount];
                            Integer[] calculatedPrecisions = new Integer[columnCount];

                            for (String entry : entriesToCalculate)
                            {
                                int count = 0;
                                int precision = 0;
                                double sum = 0.0;
                                double min = Double.MAX_VALUE;
                                double max = -Double.MAX_VALUE;

                                int relevantColumnIndex = -1;

                                // Figure out which column index matches the current entry.
                                for(int i = 0; i < tableData.getHeaders().size(); i++)
                                {
                                    String header = tableData.getHeaders().get(i);
                                    if (header != null && header.equals(entry))
                                    {
                                        relevantColumnIndex = i;
                                        break;
                                    }
                                }

                                // An entry label that matches no header is ignored. Only matched
                                // columns get non-null cells, which later render as blanks.
                                if (relevantColumnIndex > -1) // if the user's selected to calculate a column not in the table, nothing to do
                                {
                                    for (List<String> tableRows : tableData.getRows()) {

                                        if (relevantColumnIndex < tableRows.size()) {
                                            String valueStr = tableRows.get(relevantColumnIndex);
                                            try {
                                                // Non-numeric cells such as timestamps or blanks
                                                // throw and are skipped, so count covers parsable
                                                // cells only.
                                                double val = Double.parseDouble(valueStr);
                                                // Precision is the largest number of decimal places
                                                // seen in the column. For example, "1.5" and "2.25"
                                                // give 2, so the result is formatted to two places.
                                                precision = Math.max(precision, StringUtils.getValuePrecision(valueStr));

                                                count++;
                                                sum += val;
                                                if (val < min) {
                                                    min = val;
                                                }
                                                if (val > max) {
                                                    max = val;
                                                }
                                            } catch (NumberFormatException e) {

                                                // ignore non-double values like date values
                                            }
                                        }

                                    }

                                    // With no numeric cells, avg is NaN, min and max are stored
                                    // as null so they show blank, and sum is 0.
                                    double avg = count > 0 ? (sum / count) : Double.NaN;

                                    // Each array has an element for each column; only the calculated columns can be non-null.
                                    calculatedAvgs[relevantColumnIndex] = avg;
                                    calculatedSums[relevantColumnIndex] = sum;
                                    calculatedMins[relevantColumnIndex] = count > 0 ? min : null;
                                    calculatedMaxs[relevantColumnIndex] = count > 0 ? max : null;

                                    calculatedPrecisions[relevantColumnIndex] = precision;
                                }
                            }

                            // Build the calculated summary row for the bottom of the table.
                            // The label is put in the first column, since the calculations are across columns, not rows.
                            String[] calculatedValuesArray = new String[columnCount];
                            Double[] arrayToUse = null;
                            // An unknown function name leaves arrayToUse null, so the summary row
                            // holds only the label.
                            switch (function.toUpperCase())
                            {
                                case "AVG":
                                    arrayToUse = calculatedAvgs;
                                    break;
                                case "SUM":
                                    arrayToUse = calculatedSums;
                                    break;
                                case "MIN":
                                    arrayToUse = calculatedMins;
                                    break;
                                case "MAX":
                                    arrayToUse = calculatedMaxs;
                                    break;
                            }

                            if (arrayToUse != null)
                            {
                                for (int i = 0; i < arrayToUse.length; i++)
                                {
                                    Double val = arrayToUse[i];
                                    if (val != null)
                                    {
                                        if (val.isNaN())
                                        {
                                            calculatedValuesArray[i] = "NaN";
                                        }
                                        else if (val.isInfinite())
                                        {
                                            calculatedValuesArray[i] = val < 0 ? "-Infinity" : "Infinity";
                                        }
                                        else
                                        {
                                            calculatedValuesArray[i] = StringUtils.formatWithPrecision(val,calculatedPrecisions[i]);
                                        }
                                    }
                                }

                            }
                            // The label goes in column 0. If column 0 also has a calculated value,
                            // the two are joined as "label value".
                            if (calculatedValuesArray[0] != null && !calculatedValuesArray[0].equals("") )
                            {
                                calculatedValuesArray[0] = label + " " + calculatedValuesArray[0];
                            } else
                            {
                                calculatedValuesArray[0] = label;
                            }

                            calculatedValues.add(calculatedValuesArray);
                        }
                    }
                    if (calculatedValues.size() > 0)
                    {
                        for(int i =0; i< calculatedValues.size(); i++)
                        {
                            String[] valsArray = calculatedValues.get(i);
                            ArrayList<String> valsList = new ArrayList<String>();
                            for(String val : valsArray){

                                if(val == null){

                                    val = "";
                                }

                                valsList.add(val);

                            }


                            tableData.addSummaryRow(valsList);
                        }

                    }
                }
            }
        }

        return reportletDataDto;
    }

    private ReportletDataDto getTimeSeriesData(ReportletDto reportletDto)
    {
        ReportletDataDto reportletDataDto = new ReportletDataDto();
        reportletDataDto.setChartType(reportletDto.getChartType());

        // No entry needed for alarm range for time-series charts
        setRanges(reportletDto, null, reportletDataDto);

        List<ReportletDto.DataDefinition> dataDefList = reportletDto.getDataDefinitions();
        if(dataDefList != null)
        {
            for(ReportletDto.DataDefinition dataDef : dataDefList)
            {
                // get data sets
                List<DataSetDto> dataSetDtos = getDataSets(reportletDto, dataDef);

                // NOTE: since a single data set from the reportlet definition may produce more than a single chart, more than one series will be created
                for(DataSetDto dataSetDto : dataSetDtos)
                {
                    // Each entry with values in a data set results in its own series
                    if(dataSetDto.getEntries() != null)
                    {
                        for (DataSetDto.Entry entry : dataSetDto.getEntries())
                        {
                            ReportletDataDto.Series series = new ReportletDataDto.Series();
                            series.setName(getEntryDisplayLabel(entry));

                            // Add entry descriptor information from current entry in data set list, if a gui point id is defined
                            series.setYPoint(getEntryPointDto(entry));

                            // Entries with null values produce no series at all, while an empty
                            // list still produces an empty series.
                            if (entry.getValues() != null)
                            {
                                for (DataSetDto.Entry.Value entryValue : entry.getValues())
                                {
                                    ReportletDataDto.DataPoint dataPoint = new ReportletDataDto.DataPoint();
                                    // Assumes every value has a parsable ISO 8601 timestamp. A
                                    // null date here would throw when getTime() is called.
                                    Date timestampAsDate = DateTimeUtils.getDateFromIso8601String(entryValue.getTimestamp());
                                    dataPoint.setX((double) timestampAsDate.getTime());
                                    dataPoint.setY(getValueAsNumber(entryValue.getValue()));
                                    series.addData(dataPoint);
                                }
                                reportletDataDto.addSeries(series);
                            }
                        }
                    }
                }
            }
        }

        return reportletDataDto;
    }

    private ReportletDataDto getUserImageData(ReportletDto reportletDto)
    {
        ReportletDataDto reportletDataDto = new ReportletDataDto();
        reportletDataDto.setChartType(reportletDto.getChartType());
        String userData = reportletDto.getUserData();
        if(userData != null) {
            // user data is either the Base64 image itself or a reference to a stored file
            if(Base64.isBase64(userData)) {
                reportletDataDto.setStringData(userData);
            } else {
                reportletDataDto.setStringData(FileStore.retrieveBase64File(userData));
            }
        }

        return reportletDataDto;
    }

    private ReportletDataDto getUserTextData(ReportletDto reportletDto, String reportTitle)
    {
        ReportletDataDto reportletDataDto = new ReportletDataDto();
        reportletDataDto.setChartType(reportletDto.getChartType());

        String templateText = getUserText(reportletDto);
        // The title is HTML-escaped before substitution because the template text has already been
        // escaped in getUserText and is emitted as HTML.
        reportletDataDto.setStringData(performTextVariableSubstitution(templateText,escapeHtml(reportTitle, false)));

        return reportletDataDto;
    }

    private String getUserText(ReportletDto textVisualization)
    {
        String text = textVisualization.getUserData() == null ? "" : textVisualization.getUserData();
        // Escaping runs before "\n" becomes "<br/>", so the inserted tags are not themselves
        // escaped.
        text = escapeHtml(text, false);
        // convert newlines to HTML line breaks
        text = text.replaceAll("\n", "<br/>");
        if(textVisualization.getChartType().equals(ReportletChartType.USER_TEXT.name()))
        {
            ReportletDto.FontData styleData = textVisualization.getFontData();
            String html = "<span style=\"font-family: '%s'; " +
                    "font-size: %s; " +
                    "color: %s; " +
                    "font-weight: %s; " +
                    "font-style: %s\">" +
                    "%s" +
                    "</span>";
            // Style values are escaped including apostrophes because they are placed inside a
            // quoted style attribute. The font family also sits inside single quotes.
            text = String.format(html, escapeHtml(styleData.getFamily(), true), escapeHtml(styleData.getSize(), true),
                    escapeHtml(styleData.getColor(), true), escapeHtml(styleData.getWeight(), true),
                    escapeHtml(styleData.getStyle(), true), text);
        }
        return text;
    }

    /**
     * Escapes &, <, >, " and optionally '. A null input returns null, which String.format would
     * render as "null".
     */
    private static String escapeHtml(Object value, boolean escapeApostrophe)
    {
        if(value == null)
        {
            return null;
        }
        String str = value.toString();
        StringBuilder sb = new StringBuilder(str.length());
        for(char c : str.toCharArray())
        {
            switch(c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append(escapeApostrophe ? "&#39;" : "'"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Get the list of data sets for all of the entries in the Data Definition of the originating Reportlet.
     *
     * @param reportletDto an LSON database representation of a reportlet
     * @param dataDef an individual data definition from the list of all data definitions configured for the reportlet
     * @return a list of data sets with all of the entries, representing time-frames, roll-up periods, roll-up functions,
     * and users' selected reportlet functions applied.
     *
     * Note: the way the list is currently constructed, assumes that all entries in a given data definition have
     * the same data set filtering and sorting information as any other entry.
     */
    private List<DataSetDto> getDataSets(ReportletDto reportletDto, ReportletDto.DataDefinition dataDef)
    {
        DataSetQuery dataSetQuery = getDataSetQuery(reportletDto, dataDef);
        return dataSetService.getDataSets(dataSetQuery).getResults();
    }

    private DataSetQuery getDataSetQuery(ReportletDto reportletDto, ReportletDto.DataDefinition dataDef)
    {
        DataSetQuery dataSetQuery = new DataSetQuery();
        dataSetQuery.setCategory(DataSetQuery.Category.lookup(dataDef.getCategory()));

        // If explicit IDs considered most specific/accurate selection method
        if(CollectionUtils.isNotEmpty(dataDef.getCategoryIds()))
        {
            dataSetQuery.addFilter(new Query.QueryInFilter("categoryId", dataDef.getCategoryIds()), Query.QueryGroupFilter.QueryGroupJunction.AND);
        }

        // Otherwise IDs must be looked up using a 'Category Selector'
        else if (dataDef.getCategorySelector() != null)
        {
            addDataDefSelectorsToQuery(dataSetQuery, dataDef);
        }

        // order
        String sortByField = reportletDto.getSortByField();
        if(!StringUtils.isNullOrBlank(sortByField))
        {
            Query.OrderBy orderBy = new Query.OrderBy();
            // Any method other than DESCENDING, including null or unknown, sorts ascending.
            if(ReportletSortMethod.DESCENDING.equals(CommonUtils.enumLookup(reportletDto.getSortByMethod(), ReportletSortMethod.class)))
            {
                orderBy.setOrderDir(Query.OrderBy.OrderDir.DESC);
            }
            else
            {
                orderBy.setOrderDir(Query.OrderBy.OrderDir.ASC);
            }

            // sort by entry values when the sort field names an entry
            List<String> labels = new ArrayList<>();
            // Assumes getEntries() is non-null whenever a sort field is set.
            for(ReportletDto.DataDefinition.Entry entry : dataDef.getEntries())
            {
                // Note: a label might be null, so default to name if null
                labels.add(entry.getLabel() != null ? entry.getLabel() : entry.getName());
            }
            // A sort field that names an entry (by label, or by name when the label is null) is
            // qualified with "entries."; any other field is used as given.
            if(labels.contains(sortByField))
            {
                orderBy.setOrderBy("entries." + sortByField);
            }
            else
            {
                orderBy.setOrderBy(sortByField);
            }

            List<Query.OrderBy> orderByList = new ArrayList<>();
            orderByList.add(orderBy);
            dataSetQuery.setOrderByList(orderByList);
        }
        dataSetQuery.setEntrySelectors(createEntrySelectors(dataDef));
        return dataSetQuery;
    }

    // Pass the category selector values on to the data set query as selector filters
    private void addDataDefSelectorsToQuery(DataSetQuery dataSetQuery, ReportletDto.DataDefinition dataDef)
    {
        Map<String, String> map = new HashMap<>();
        ReportletDto.DataDefinition.CategorySelector categorySelector = dataDef.getCategorySelector();
        map.put("sala", categorySelector.getAlarm());
        map.put("salt", categorySelector.getAlarmTime());
        map.put("sass", categorySelector.getAsset());
        map.put("saen", categorySelector.getAssetEnclosure());
        map.put("scir", categorySelector.getCircuit());
        map.put("sdev", categorySelector.getDevice());
        map.put("sgro", categorySelector.getGroup());
        map.put("sloc", categorySelector.getLocation());
        map.put("spoi", categorySelector.getPoint());
        map.put("srac", categorySelector.getRack());
        map.put("sten", categorySelector.getTenant());
        map.put("smai", categorySelector.getMaintenance());
        DataSetQueryBuilder.addSelectorFilters(dataSetQuery, map);
    }

    // Populate data set user filter selectors
    private List<DataSetQuery.EntrySelector> createEntrySelectors(ReportletDto.DataDefinition dataDef)
    {
        ArrayList<DataSetQuery.EntrySelector> esList = new ArrayList<>();
        if(dataDef != null)
        {
            List<ReportletDto.DataDefinition.Entry> entries = dataDef.getEntries();
            if(entries != null)
            {
                for(ReportletDto.DataDefinition.Entry entry : entries)
                {
                    DataSetQuery.EntrySelector es = new DataSetQuery.EntrySelector();
                    // Note: a label might be null, so default to name if null
                    es.setEntryLabel(entry.getLabel() != null ? entry.getLabel() : entry.getName());
                    es.setEntryName(entry.getName());
                    es.setFunction(entry.getFunction());
                    es.setNotDisplayed(entry.isNotDisplayed());
                    es.setRollUp(DataSetQuery.RollUp.lookup(entry.getRollUp()));
                    es.setRollUpFunction(DataSetQuery.RollUpFunction.lookup(entry.getRollUpFunction()));
                    es.setTimeframe(DataSetQuery.TimeFrame.lookup(entry.getTimeframe()));
                    // 0 when no user time frame is set
                    es.setUserTimeFrameEnd(entry.getUserTimeFrameEnd() != null ? entry.getUserTimeFrameEnd().getTime() : 0L);
                    es.setUserTimeFrameStart(entry.getUserTimeFrameStart() != null ? entry.getUserTimeFrameStart().getTime() : 0L);
                    esList.add(es);
                }
            }
        }
        return esList;
    }

    private String getDataSetDisplayLabel(DataSetDto dataSetDto)
    {
        // The path is preferred, and the display name is used when the path is blank.
        return StringUtils.isNullOrBlank(dataSetDto.getPath()) ? dataSetDto.getDisplayName() : dataSetDto.getPath();
    }

    private String getEntryDisplayLabel(DataSetDto.Entry entry)
    {
        String label = entry.getLabel();
        if(StringUtils.isNullOrBlank(label))
        {
            label = entry.getName();
        }
        return label;
    }

    private String getEntryDisplayLabel(ReportletDto.DataDefinition.Entry entry)
    {
        String label = entry.getLabel();
        if(StringUtils.isNullOrBlank(label))
        {
            label = entry.getName();
        }
        return label;
    }

    private PointDto getEntryPointDto(DataSetDto.Entry entry)
    {
        PointDto pointDto = null;

        // All entries should have a pointId, but that may not always be true.
        if(entry != null && entry.getPointId() != null)
        {
            // The point lookup is skipped when the entry has no point id, and null is returned.
            pointDto = pointService.getPoint(entry.getPointId(), true);
        }

        return pointDto;
    }

    /**
     * Returns 0 for a null or non-numeric value and logs a warning, so a bad value plots as zero
     * and does not fail the chart.
     */
    private double getValueAsNumber(String valueStr)
    {
        double value = 0;
        try
        {
            value = Double.parseDouble(valueStr);
        }
        catch(NullPointerException | NumberFormatException e)
        {
            EvoLogger.warning("Cannot parse value '" + valueStr + "' as a double", e);
        }
        return value;
    }

    /**
     * Update the reportletDataDto with the min and max range from the reportletDto, and with the error and warning
     * limits from the reportletDto, or from the entry if no limits are set in the reportletDto.
     *
     * @param entry entry to provide alarm values (if possible) or null if not interested in alarms.
     * @param reportletDataDto store alarms in this DTO.
     */
    private void setRanges(ReportletDto reportletDto, DataSetDto.Entry entry, ReportletDataDto reportletDataDto)
    {
        double min = reportletDto.getMinRange();
        double errorLow = reportletDto.getErrorLow();
        double warnLow = reportletDto.getWarningLow();
        double warnHigh = reportletDto.getWarningHigh();
        double errorHigh = reportletDto.getErrorHigh();
        double max = reportletDto.getMaxRange();

        // ensure that error and warning ranges are specified by the user otherwise try to get from entry: event definition
        if(((errorLow >= errorHigh) && (warnLow >= warnHigh)) && (entry != null))
        {
            errorLow = getNumericLimitValue(entry.getAlarmLowLimit(), false , min, max);
            errorHigh = getNumericLimitValue(entry.getAlarmHighLimit(), true, min, max);
            warnLow = getNumericLimitValue(entry.getWarnLowLimit(), false , min, max);
            warnHigh = getNumericLimitValue(entry.getWarnHighLimit(), true, min, max);
        }

        ReportletDataDto.Range range = new ReportletDataDto.Range();
        range.setMaxRange(max);
        range.setMinRange(min);
        range.setErrorLow(errorLow);
        range.setErrorHigh(errorHigh);
        range.setWarnLow(warnLow);
        range.setWarnHigh(warnHigh);
        reportletDataDto.setRange(range);
    }

    /**
     * Parses an alarm or warning limit string. When the text is absent or not numeric, a high
     * limit falls back to maxRange and a low limit to minRange.
     */
    private double getNumericLimitValue(String stringLimit, boolean isHighLimit, double minRange, double maxRange)
    {
        // When the reportlet range is empty (min == max, e.g. 0 and 0), a missing limit falls back
        // to an open bound at minus or plus infinity instead of a single collapsed value.
        if(minRange == maxRange)
        {
            minRange = Double.NEGATIVE_INFINITY;
            maxRange = Double.POSITIVE_INFINITY;
        }
        double value = (isHighLimit ? maxRange : minRange);

        // A null, "infinity" or "-infinity" limit keeps the range default for that side. The sign
        // of the text is ignored, so "-infinity" on a high limit still yields maxRange.
        if(stringLimit != null && !"infinity".equalsIgnoreCase(stringLimit) && !"-infinity".equalsIgnoreCase(stringLimit))
        {
            try
            {
                value = Double.parseDouble(stringLimit);
            }
            // if there's a bad number for the warning/alarm range, keep the range default
            catch(NumberFormatException e)
            {
                // no-op, use min/max range
            }
        }

        return value;
    }

    // Returns the first entry of the first data set of the first data definition, or null if there is none
    private DataSetDto.Entry getSingleValueReportletEntry(ReportletDto reportletDto)
    {
        // Returns null when there is no definition, no data set or no entry.
        DataSetDto.Entry entry = null;
        List<ReportletDto.DataDefinition> dataDefList = reportletDto.getDataDefinitions();
        List<DataSetDto> dataSetDtos = null;
        if(CollectionUtils.isNotEmpty(dataDefList))
        {
            ReportletDto.DataDefinition dataDef = dataDefList.get(0);
            dataSetDtos = getDataSets(reportletDto, dataDef);
        }

        List<DataSetDto.Entry> entries = null;
        if(CollectionUtils.isNotEmpty(dataSetDtos))
        {
            entries = dataSetDtos.get(0).getEntries();
        }

        if(CollectionUtils.isNotEmpty(entries))
        {
            // the first one is the canonical one
            entry = entries.get(0);
        }
        return entry;
    }

    private static String getGuiTimestamp(DataSetDto.Entry.Value value)
    {
        String timestamp = value.getTimestamp();
        // Returns the raw ISO string when it cannot be parsed, and null or empty input unchanged.
        if(timestamp != null && !timestamp.isEmpty())
        {
            Date guiDate = DateTimeUtils.getDateFromIso8601String(timestamp);
            if (guiDate == null)
            {
                EvoLogger.warning(String.format("Error parsing reportlet entry timestamp '%s' as an ISO 8601 date string", timestamp));
            }
            else
            {
                timestamp = DateTimeUtils.getGuiDisplayDateToSeconds(guiDate);
            }
        }
        return timestamp;
    }

    private void sortTimeTableContent(ReportletDto reportletDto, List<List<String>> tableRows)
    {
        // Sort the rows by the timestamp in the first column: ascending only when ASCENDING is selected,
        // otherwise descending.
        List<ReportletDto.DataDefinition> dataDefs = reportletDto.getDataDefinitions();
        if(CollectionUtils.isNotEmpty(dataDefs) && tableRows != null)
        {
            ReportletSortMethod sortByMethod = CommonUtils.enumLookup(reportletDto.getSortByMethod(), ReportletSortMethod.class);
            // same format as used to generate the timestamps in getTableData()
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG, LocaleService.getUserLocale());
            // The timestamps are parsed back to dates because the formatted strings do not sort
            // chronologically as text. The TreeMap ordering used to build the rows is therefore
            // only provisional.
            tableRows.sort((lhList, rhList) ->
            {
                int result = 0;
                String lhs = lhList.get(0);
                String rhs = rhList.get(0);
                if(lhs.equals(rhs))
                {
                    // result == 0
                }
                else
                {
                    try
                    {
                        Date lhDate = dateFormat.parse(lhs);
                        Date rhDate = dateFormat.parse(rhs);
                        if(lhDate.before(rhDate))
                        {
                            result = -1;
                        }
                        else if(lhDate.after(rhDate))
                        {
                            result = 1;
                        }
                    } catch(ParseException e)
                    {
                        // rows whose timestamps cannot be parsed are treated as equal
                    }
                }
                // Any sort method other than ASCENDING, including null or an unknown name,
                // reverses the comparison, so descending is the default.
                return ReportletSortMethod.ASCENDING.equals(sortByMethod) ? result : (result * -1);
            });
        }
    }

    private String resolveTemplateVar(String reportTitle, String varText)
    {
        String resolvedText;
        String varName = varText;
        String varArgument = "";

        if (varText.contains("="))
        {
            // "DATE=a=b" splits into three fields and is returned unchanged. A trailing '=' as in
            // "DATE=" is dropped by split, giving one field, and is also returned unchanged.
            String[] fields = varText.split("=");
            varName = fields[0];

            if (fields.length != 2)
            {
                return varText;
            }
            varArgument = fields[1];
        }

        switch (varName)
        {
            case DATE_VAR:

                resolvedText = resolveDateVar(varArgument);
                // An unusable pattern makes resolveDateVar echo the pattern back. The whole token
                // text is then returned so the caller restores the braces.
                if (resolvedText.equals(varArgument))
                {
                    resolvedText = varText;
                }

                break;

            case TITLE_VAR:
                resolvedText = reportTitle == null ? "" : reportTitle;
                break;

            default:
                resolvedText = varText;
                break;
        }

        return resolvedText;
    }

    private String resolveDateVar(String dateFormat)
    {
        String resolvedText;
        if (dateFormat == null || dateFormat.length()==0)
        {
            // With no pattern given, the current time is rendered as an ISO 8601 timestamp.
            resolvedText = DateTimeUtils.getIso8601TimeStamp(System.currentTimeMillis());
        }
        else
        {
            try
            {
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                Date resultdate = new Date();
                resolvedText = sdf.format(resultdate);
            }
            catch(Exception ex)
            {
                resolvedText = dateFormat;
            }
        }
        return resolvedText;
    }

    public ReportletDataService(@Lazy DataSetService dataSetService, @Lazy PointService pointService)
    {
        this.dataSetService = dataSetService;
        this.pointService = pointService;
    }
}
