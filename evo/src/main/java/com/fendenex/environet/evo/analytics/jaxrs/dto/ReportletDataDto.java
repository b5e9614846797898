/*
 * Carries a reportlet's output to clients as chart series with categories, table rows, plain text,
 * a value range and a chart type; Lombok's @Data supplies the accessors and JAXB reads the fields
 * directly. Each add method creates its list on first use, so a list stays null until something is
 * added. Each index getter returns null instead of failing when the list is absent or too short.
 */
package com.fendenex.environet.evo.analytics.jaxrs.dto;

import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * Holds the chart, table or text data of a reportlet.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class ReportletDataDto {

    private List<Series> series;

    private List<String> categories;

    private List<String> ignoredDataSets;

    private TableData tableData;

    private String stringData;

    private Range range;

    private String chartType;

    /**
     * The list is created on the first call; a null argument is still appended.
     */
    public void addSeries(Series seriesToAdd) {
        if (series == null) {
            series = new ArrayList<>();
        }
        series.add(seriesToAdd);
    }

    /**
     * Two series with idx 2 gives null, as does a null list; a negative idx passes the size check
     * and reaches List.get.
     */
    public Series getSeriesAtIndex(int idx) {
        if (series != null  &&  series.size() > idx) {
            return series.get(idx);
        }
        return null;
    }

    /**
     * Inner class which represents a named "series" of data points.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Series {

        private String name;

        private List<DataPoint> data;

        private PointDto xPoint;

        private PointDto yPoint;

        /**
         * The list is created lazily here, so data stays null for a series that never receives a
         * point.
         */
        public void addData(DataPoint dataPoint) {
            if (data == null) {
                data = new ArrayList<>();
            }
            data.add(dataPoint);
        }

        /**
         * The bounds rule matches getSeriesAtIndex: null when data is missing or idx is at or past
         * its size.
         */
        public DataPoint getDataPointAtIndex(int idx) {
            if (data != null  &&  data.size() > idx) {
                return data.get(idx);
            }
            return null;
        }
    }

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DataPoint {

        private String name;

        private Double x;

        private Double y;
    }

    /**
     * Class which describes a data set's upper and lower range and its warning and error limits.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Range {

        private Double minRange;

        private Double maxRange;

        private Double errorLow;

        private Double warnLow;

        private Double warnHigh;

        private Double errorHigh;
    }


    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class TableData {

        private List<String> headers;

        private List<List<String>> rows;

        private List<List<String>> summaryRows;

        public void addHeader(String header) {
            if (headers == null) {
                headers = new ArrayList<>();
            }
            headers.add(header);
        }

        /**
         * Unlike addHeader, a null row is skipped, yet the list is still created, so after
         * addRow(null) rows is empty rather than null.
         */
        public void addRow(List<String> row) {
            if (rows == null) {
                rows = new ArrayList<>();
            }
            if (row != null) {
                rows.add(row);
            }
        }

        /**
         * This behaves like addRow: the list is always created, and a null summary row is dropped.
         */
        public void addSummaryRow(List<String> summaryRow) {
            if (summaryRows == null) {
                summaryRows = new ArrayList<>();
            }
            if (summaryRow != null) {
                summaryRows.add(summaryRow);
            }
        }
    }
}
