/*
 * JPA entity mapping for a reportlet: a chart's type, ranges, thresholds, axis labels, font and
 * sort settings, plus the data definitions that feed it. Each DataDefinition holds category
 * filters and an ordered list of Entry rows. Both collections cascade every operation and use
 * orphan removal, so saving or deleting a ReportletEntity carries its definitions and their
 * entries with it. Lombok generates the accessors, equals, hashCode and toString.
 */
package com.fendenex.environet.evo.analytics.data.entity;

import com.fendenex.environet.evo.analytics.svc.FontColor;
import com.fendenex.environet.evo.analytics.svc.FontFamily;
import com.fendenex.environet.evo.analytics.svc.FontStyle;
import com.fendenex.environet.evo.analytics.svc.FontWeight;
import com.fendenex.environet.evo.analytics.svc.ReportletChartType;
import com.fendenex.environet.evo.analytics.svc.ReportletSortMethod;
import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.query.DataSetQuery;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString
@Entity
@Table(name = "reportlet")
public class ReportletEntity extends BaseEntity {
    @Entity
    @Data
    @EqualsAndHashCode(callSuper = true)
    @ToString
    @Table(name = "reportlet_data_def")
    public static class DataDefinition extends BaseIdentifierEntity {
        @Entity
        @Data
        @EqualsAndHashCode(callSuper = true)
        @ToString
        @Table(name = "reportlet_data_def_entry")
        public static class Entry extends BaseIdentifierEntity {
            private String name;
            private String label;
            /**
             * The name is quoted so the database takes it as a delimited identifier, since
             * FUNCTION can be a reserved word in SQL.
             */
            @Column(name = "\"function\"")
            private String function;
            /**
             * Enums in this file are stored by constant name, so renaming a constant leaves
             * existing rows unreadable, while reordering the constants is harmless.
             */
            @Enumerated(EnumType.STRING)
            private DataSetQuery.TimeFrame timeframe;
            /**
             * These are primitives, so a value that was never set reads as 0, not null.
             */
            private long userTimeFrameStart;
            private long userTimeFrameEnd;
            @Enumerated(EnumType.STRING)
            private DataSetQuery.RollUp rollUp;
            @Enumerated(EnumType.STRING)
            private DataSetQuery.RollUpFunction rollUpFunction;
            private boolean isNotDisplayed;
        }

        private String axis;
        @Enumerated(EnumType.STRING)
        private DataSetQuery.Category category;
        /**
         * The ids are kept in their own table, keyed by the owning definition's id, rather than in
         * a column of this row.
         */
        @ElementCollection
        @CollectionTable(name = "reportlet_data_def_catid", joinColumns = @JoinColumn(name = "reportlet_data_def_id"))
        private List<String> categoryIds;
        private String categorySelectorLocation;
        private String categorySelectorRack;
        private String categorySelectorAsset;
        private String categorySelectorAssetEnclosure;
        private String categorySelectorDevice;
        private String categorySelectorGroup;
        private String categorySelectorCircuit;
        private String categorySelectorTenant;
        private String categorySelectorMaintenance;
        private String categorySelectorAlarm;
        private String categorySelectorPoint;
        private String categorySelectorAlarmTimeFrame;

        /**
         * Entry rows carry the foreign key, which may not be null, so an entry cannot exist
         * without a definition. The pos column stores each entry's list index, so the order
         * survives a reload. Removing an entry from the list deletes its row.
         */
        @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
        @JoinColumn(name = "reportlet_data_def_id", referencedColumnName = "id", nullable = false)
        @OrderColumn(name = "pos")
        private List<Entry> entries;
    }

    @Enumerated(EnumType.STRING)
    private ReportletChartType chartType;
    private String title;
    private String userGrouping;
    private double minRange;
    private double maxRange;
    private double warningLow;
    private double warningHigh;
    private double errorLow;
    private double errorHigh;
    private String xAxisLabel;
    private String yAxis1Label;
    private String yAxis2Label;
    private String userData;
    @Enumerated(EnumType.STRING)
    private FontFamily fontFamily;
    @Enumerated(EnumType.STRING)
    private FontColor fontColor;
    /**
     * This is a boxed Integer, unlike the numeric fields above, so an unset size stays null
     * instead of becoming 0.
     */
    private Integer fontSize;
    @Enumerated(EnumType.STRING)
    private FontWeight fontWeight;
    @Enumerated(EnumType.STRING)
    private FontStyle fontStyle;
    private boolean isHorizontal;
    private String groupBy;
    private String sortByField;
    @Enumerated(EnumType.STRING)
    private ReportletSortMethod sortByMethod;

    /**
     * No position column is mapped here, so the order of the definitions in this list is not
     * stored, unlike the order of entries.
     */
    @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "reportlet_id", referencedColumnName = "id", nullable = false)
    private List<DataDefinition> dataDefinitions;
}
