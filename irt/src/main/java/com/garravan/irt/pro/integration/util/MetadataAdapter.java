package com.garravan.irt.pro.integration.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Maps the metadata of a stored message, a map of names to values, to a list of entry elements,
 * each with a key and a value. Read back, the entries form a map sorted by key; a repeated key
 * keeps its last value.
 */
public class MetadataAdapter extends XmlAdapter<MetadataAdapter.Entries, Map<String, String>> {

    @Override
    public Map<String, String> unmarshal(Entries entries) {
        if (entries == null) {
            return null;
        }
        Map<String, String> values = new TreeMap<>();
        for (Entry entry : entries.getEntry()) {
            values.put(entry.getKey(), entry.getValue());
        }
        return values;
    }

    @Override
    public Entries marshal(Map<String, String> values) {
        if (values == null) {
            return null;
        }
        Entries entries = new Entries();
        values.forEach((key, value) -> entries.getEntry().add(new Entry(key, value)));
        return entries;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "MetadataEntries")
    public static class Entries {

        @XmlElement(name = "entry")
        private List<Entry> entry;

        public List<Entry> getEntry() {
            if (entry == null) {
                entry = new ArrayList<>();
            }
            return entry;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "MetadataEntry", propOrder = {"key", "value"})
    public static class Entry {

        @XmlElement(name = "key")
        private String key;

        @XmlElement(name = "value")
        private String value;

        public Entry() {
        }

        public Entry(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}
