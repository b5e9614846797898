/*
 * Carries one instance of a data set category, such as a circuit, to the client: its names and
 * location, its tenant lists, and one Entry per selected entry, each with its limits, roll-up
 * settings, status and timed values. The lists start null and the add methods create them on first
 * use.
 */
package com.fendenex.environet.evo.analytics.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.ComponentStatus;
import com.fendenex.environet.evo.query.DataSetQuery;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The data of one instance of a data set category: its identity and the entries selected for it.
 */
@Data
@XmlRootElement
public class DataSetDto {

    /** One selected entry of the instance with its values. */
    @Data
    @NoArgsConstructor
    public static class Entry {

        /** One value of an entry and when it was taken (ISO 8601). */
        @Data
        @NoArgsConstructor
        public static class Value {
            private String value;
            private String timestamp;

            /**
             * Value with its timestamp; the no-argument constructor comes from Lombok for data
             * binding.
             */
            public Value(String value, String timestamp) {
                this.value = value;
                this.timestamp = timestamp;
            }
        }

        private String id;
        private String name;
        private String label;
        private String pointId;
        private String units;
        /**
         * Status of this entry, as ComponentStatus; the status of the whole instance is the
         * ComponentStatusDto field of DataSetDto.
         */
        private ComponentStatus status;
        private String alarmLowLimit;
        private String alarmHighLimit;
        private String warnLowLimit;
        private String warnHighLimit;
        private DataSetQuery.RollUp rollUp;
        private DataSetQuery.RollUpFunction rollUpFunction;
        private DataSetQuery.TimeFrame timeframe;
        /**
         * Bounds of a user time frame, copied from the selector; both stay 0 when no selector is
         * given.
         */
        private long userTimeFrameStart;
        private long userTimeFrameEnd;
        private boolean notDisplayed;
        private String function;
        private DataSetQuery.Category category;
        /**
         * Values in the order they were set; may be null when none were set.
         */
        private List<Value> values;

        /** An entry for the selector, taking over its name, label, time frame and roll-up. */
        public Entry(DataSetQuery.EntrySelector entrySelector, DataSetQuery.Category category) {
            // The category is set even without a selector; a null selector leaves every other
            // field at its default (null, 0 or false), so such an entry has no name.
            this.category = category;
            if (entrySelector != null) {
                this.name = entrySelector.getEntryName();
                this.label = entrySelector.getEntryLabel();
                this.rollUp = entrySelector.getRollUp();
                this.rollUpFunction = entrySelector.getRollUpFunction();
                this.timeframe = entrySelector.getTimeframe();
                this.userTimeFrameStart = entrySelector.getUserTimeFrameStart();
                this.userTimeFrameEnd = entrySelector.getUserTimeFrameEnd();
                this.notDisplayed = entrySelector.isNotDisplayed();
                this.function = entrySelector.getFunction();
            }
        }
    }

    /**
     * Category as text, unlike Entry.category, which is the enum.
     */
    private String category;
    private String categoryId;
    private String displayName;
    private String path;
    private String circuitName;
    private String deviceName;
    private String siteName;
    private List<Entry> entries;
    private List<String> tenantIds;
    private List<String> tenantNames;

    /**
     * Created on first use, so tenantIds stays null until a tenant is added, as do tenantNames and
     * entries; duplicates are kept in the order added.
     */
    public void addTenantId(String tenantId) {
        if (tenantIds == null) {
            tenantIds = new ArrayList<>();
        }
        tenantIds.add(tenantId);
    }

    public void addTenantName(String tenantName) {
        if (tenantNames == null) {
            tenantNames = new ArrayList<>();
        }
        tenantNames.add(tenantName);
    }

    public void addEntry(Entry entry) {
        if (entries == null) {
            entries = new ArrayList<>();
        }
        entries.add(entry);
    }

    private java.lang.String rackName;

    private com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto status;
}
