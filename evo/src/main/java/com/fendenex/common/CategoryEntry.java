package com.fendenex.common;

import com.fendenex.environet.evo.query.DataSetQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The entries (columns) each data set category offers besides point values.
 */
public final class CategoryEntry {

    private CategoryEntry() {
    }

    /** An entry of a category. */
    public interface Entry {
        String name();

        /** The system feature the entry needs, or null when it is always available. */
        default String getFeature() {
            return null;
        }

        /** True when the name is this entry's name, ignoring case. */
        default boolean equalsName(String entryName) {
            return entryName != null && name().equalsIgnoreCase(entryName.trim());
        }
    }

    public enum CIRCUIT implements Entry {
        NAME, STATUS, CHANNEL, FEED, POLES, RACK, TENANT_NAME, TENANT_ID, LOCATION, DEVICE, CIRCUIT_TYPE, PHASE,
        DIRECTION, AMPS, VOLTS_LN, VOLTS_LL, BREAKER_SIZE, KW, KWH, KVA, POWER_FACTOR, LOAD
    }

    public static List<Entry> getCategoryEntries(DataSetQuery.Category category) {
        List<Entry> entries = new ArrayList<>();
        if (category == DataSetQuery.Category.CIRCUIT) {
            entries.addAll(Arrays.asList(CIRCUIT.values()));
        }
        return entries;
    }

    public static boolean categoryHasEntry(String entryName, DataSetQuery.Category category) {
        for (Entry entry : getCategoryEntries(category)) {
            if (entry.equalsName(entryName)) {
                return true;
            }
        }
        return false;
    }
}
