/*
 * Builds the Highcharts options for one reportlet: chart type and size, title, axis titles, and
 * one series for each data series with one point map for each data point. The reportlet supplies
 * the type, labels and gauge range, and the data supplies categories and values. When the data,
 * its categories or its series are null, the matching part is simply left out or left empty.
 */
package com.fendenex.environet.evo.charts.svc;

import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.ReportletChartType;
import com.fendenex.environet.evo.charts.dto.HighchartsDto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Turns a reportlet and its data into Highcharts options for the export server.
 */
@Service
public class HighchartsService {

    public HighchartsDto convertToHighchart(ReportletDto reportlet, ReportletDataDto data, Integer width, Integer height) {
        ReportletChartType chartType;
        try {
            // valueOf needs the exact constant name, throws IllegalArgumentException for an
            // unknown one and NullPointerException for null. In both cases the type falls back to
            // BAR_CHART, so "Pie" in the wrong case renders as "column", or "bar" when horizontal.
            chartType = ReportletChartType.valueOf(reportlet.getChartType());
        } catch (IllegalArgumentException | NullPointerException e) {
            chartType = ReportletChartType.BAR_CHART;
        }
        HighchartsDto chart = new HighchartsDto();
        HighchartsDto.ChartDto options = new HighchartsDto.ChartDto();
        options.setType(getHighchartsType(chartType, reportlet.isHorizontal()));
        // Width and height are passed through as given, including null.
        options.setWidth(width);
        options.setHeight(height);
        chart.setChart(options);

        Map<String, Object> title = new LinkedHashMap<>();
        title.put("text", reportlet.getTitle() == null ? "" : reportlet.getTitle());
        chart.setTitle(title);

        Map<String, Object> xAxis = new LinkedHashMap<>();
        // Map.of rejects null values, so a missing label becomes "" instead of throwing.
        xAxis.put("title", Map.of("text", reportlet.getXAxisLabel() == null ? "" : reportlet.getXAxisLabel()));
        // A time series gets a datetime x axis and no categories, so points are placed by their x
        // values. Other types list the data's categories when present.
        if (chartType == ReportletChartType.TIME_SERIES) {
            xAxis.put("type", "datetime");
        } else if (data != null && data.getCategories() != null) {
            xAxis.put("categories", data.getCategories());
        }
        chart.setXAxis(xAxis);

        Map<String, Object> yAxis = new LinkedHashMap<>();
        yAxis.put("title", Map.of("text", reportlet.getYAxis1Label() == null ? "" : reportlet.getYAxis1Label()));
        // Only the two gauge types get min and max; the values come from the reportlet's range and
        // may be null.
        if (chartType == ReportletChartType.GAUGE || chartType == ReportletChartType.HALF_GAUGE) {
            yAxis.put("min", reportlet.getMinRange());
            yAxis.put("max", reportlet.getMaxRange());
        }
        chart.setYAxis(yAxis);

        List<Map<String, Object>> series = new ArrayList<>();
        if (data != null && data.getSeries() != null) {
            for (ReportletDataDto.Series dataSeries : data.getSeries()) {
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("name", dataSeries.getName());
                List<Object> points = new ArrayList<>();
                if (dataSeries.getData() != null) {
                    for (ReportletDataDto.DataPoint point : dataSeries.getData()) {
                        Map<String, Object> p = new LinkedHashMap<>();
                        // Name and x are written only when set, while y is always written, even as
                        // null. For example, a point with name "Rack A", no x and y 4.2 becomes
                        // {name: "Rack A", y: 4.2}.
                        if (point.getName() != null) {
                            p.put("name", point.getName());
                        }
                        if (point.getX() != null) {
                            p.put("x", point.getX());
                        }
                        p.put("y", point.getY());
                        points.add(p);
                    }
                }
                s.put("data", points);
                series.add(s);
            }
        }
        chart.setSeries(series);
        return chart;
    }

    /**
     * TIME_SERIES maps to "line", PIE_CHART to "pie", SCATTER_PLOT to "scatter", and both gauges
     * to "gauge". All other types, including TABLE, SIMPLE_VALUE and USER_TEXT, become "column",
     * or "bar" when horizontal.
     */
    private String getHighchartsType(ReportletChartType chartType, boolean horizontal) {
        switch (chartType) {
            case TIME_SERIES:
                return "line";
            case PIE_CHART:
                return "pie";
            case SCATTER_PLOT:
                return "scatter";
            case GAUGE:
            case HALF_GAUGE:
                return "gauge";
            default:
                return horizontal ? "bar" : "column";
        }
    }
}
