package com.fendenex.environet.evo.charts.dto;

import lombok.Data;

/**
 * A render request for the Highcharts export server.
 */
@Data
public class HighchartsRequestDto {

    /** Extra resources for the renderer: the CSS the chart uses. */
    @Data
    public static class HighchartsResourcesDto {
        private String css;
    }

    private HighchartsDto infile;
    private double scale;
    private HighchartsResourcesDto resources;
}
