package com.garravan.irt.devops.pitocpimigration.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Values of iFlow parameters to replace during migration. Each row holds one value per system,
 * keyed by agent id: in a migrated parameter, the value of the PI system's cell is replaced by the
 * value of the target Cloud Integration system's cell.
 */
@ToString
@NoArgsConstructor
public class ParameterValueReplacementTable {

    @Setter
    private List<Row> rows;

    /**
     * Never null: a missing list is replaced by an empty one, which is kept.
     */
    public List<Row> getRows() {
        if (rows == null) {
            rows = new ArrayList<>();
        }
        return rows;
    }

    /**
     * The cells of one row by agent id, in the order they were added.
     */
    public static class Row extends LinkedHashMap<String, Cell> {
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Cell {

        private String value;
    }
}
