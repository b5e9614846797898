package com.fendenex.environet.evo.metadata.jaxrs.dto;

import com.fendenex.common.CategoryEntry;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Metadata of a data set category: its entries and what kind of values each has.
 */
@Data
@XmlRootElement
public class DataSetCategoryMetadataDto {

    @Data
    @NoArgsConstructor
    public static class Entry {
        private String name;
        private boolean numeric;
        private boolean historical;
        private boolean collection;
        private boolean partiallyMatchesFilter;

        /** A built-in entry: not numeric, not historical, not a collection. */
        public Entry(CategoryEntry.Entry entry) {
            this.name = entry.name();
        }
    }

    private String category;
    private String categoryId;
    private String displayName;
    private List<Entry> entries;

    public void addEntry(Entry entry) {
        if (entries == null) {
            entries = new ArrayList<>();
        }
        entries.add(entry);
    }

    public void addEntries(List<Entry> newEntries) {
        if (newEntries == null) {
            return;
        }
        if (entries == null) {
            entries = new ArrayList<>();
        }
        entries.addAll(newEntries);
    }
}
