package com.fendenex.environet.evo.charts.dto;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * A chart in the Highcharts options format, as the export server renders it.
 */
@Data
public class HighchartsDto {

    /** The "chart" options: type, size and styling mode. */
    @Data
    public static class ChartDto {
        private String type;
        private Integer width;
        private Integer height;
        private Boolean styledMode;
    }

    private ChartDto chart;
    private Map<String, Object> title;
    @JsonProperty("xAxis")
    private Map<String, Object> xAxis;
    @JsonProperty("yAxis")
    private Map<String, Object> yAxis;
    private List<Map<String, Object>> series;
}
